/*
 * Buffers handshake output in memory, writing big-endian fixed-width integers and byte strings
 * with length prefixes. flush copies the buffer to the wrapped stream, clears it, and flushes that
 * stream.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Collects handshake bytes in TLS encodings; {@link #flush} hands them on. */
final class HandshakeOutStream extends ByteArrayOutputStream {
    private final OutputStream out;

    HandshakeOutStream(OutputStream out) {
        this.out = out;
    }

    void putInt8(int value) {
        // write(int) keeps only the low 8 bits, so putInt16(0x0102) writes 0x01 then 0x02.
        write(value);
    }

    void putInt16(int value) {
        putInt8(value >>> 8);
        putInt8(value);
    }

    void putInt24(int value) {
        putInt8(value >>> 16);
        putInt16(value);
    }

    void putInt32(int value) {
        putInt16(value >>> 16);
        putInt16(value);
    }

    void putBytes8(byte[] bytes) {
        putInt8(bytes.length);
        write(bytes, 0, bytes.length);
    }

    void putBytes16(byte[] bytes) {
        putInt16(bytes.length);
        write(bytes, 0, bytes.length);
    }

    @Override
    public void flush() throws IOException {
        // The reset after writeTo keeps the same bytes from going out again on the next flush.
        writeTo(out);
        reset();
        out.flush();
    }
}
