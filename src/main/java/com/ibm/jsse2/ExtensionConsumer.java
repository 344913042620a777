package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Consumes a received message body. */
interface ExtensionConsumer {
    void consume(HandshakeMessage message, ByteBuffer buffer) throws IOException;
}
