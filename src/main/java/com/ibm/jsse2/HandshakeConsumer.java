package com.ibm.jsse2;

import java.io.IOException;

/** Consumes a handshake message once it has been loaded. */
interface HandshakeConsumer {
    void consume(HandshakeMessage message, Handshaking.ConnectionContext context) throws IOException;
}
