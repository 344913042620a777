package com.ibm.jsse2;

import java.nio.ByteBuffer;

/** A channel of TLS records, and the readers of their big-endian encodings. */
interface RecordChannel {

    static int getInt32(ByteBuffer buffer) {
        return buffer.getInt();
    }

    static byte[] getBytes8(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.get() & 0xFF];
        buffer.get(bytes);
        return bytes;
    }

    static byte[] getBytes16(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.getShort() & 0xFFFF];
        buffer.get(bytes);
        return bytes;
    }
}
