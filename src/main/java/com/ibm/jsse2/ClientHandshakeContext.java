package com.ibm.jsse2;

/** The client side of a handshake. */
final class ClientHandshakeContext extends KeyMaterial {

    ClientHandshakeContext(TlsContext context, Transport connection, HandshakeConfig extensionRegistry) {
        super(context, connection, extensionRegistry);
    }
}
