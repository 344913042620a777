package com.ibm.jsse2;

import java.io.IOException;

/** Produces a handshake message; returns its encoding, or null when it was written out itself or not sent. */
interface HandshakeProducer {
    byte[] produce(HandshakeMessage message) throws IOException;
}
