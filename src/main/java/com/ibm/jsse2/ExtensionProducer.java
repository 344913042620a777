package com.ibm.jsse2;

import java.io.IOException;

/** Produces the body of an extension for a handshake message; null when it is not sent. */
interface ExtensionProducer {
    byte[] produce(HandshakeMessage message, Handshaking.ConnectionContext context) throws IOException;
}
