package com.ibm.jsse2;

import java.io.IOException;

/** Handshake message types. */
enum Handshaking {
    NEW_SESSION_TICKET((byte) 4);

    final byte id;

    Handshaking(byte id) {
        this.id = id;
    }

    /** A handshake message built on the state of a handshake. */
    abstract static class ConnectionContext {
        final KeyMaterial keyMaterial;

        ConnectionContext(KeyMaterial keyMaterial) {
            this.keyMaterial = keyMaterial;
        }

        abstract Handshaking handshakeType();

        abstract int messageLength();

        abstract void send(HandshakeOutStream output) throws IOException;

        /** Writes the message framed as type, 24-bit length and body. */
        void write(HandshakeOutStream output) throws IOException {
            output.putInt8(handshakeType().id);
            output.putInt24(messageLength());
            send(output);
        }
    }
}
