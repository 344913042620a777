/*
 * Checks two conversions on raw TLS input. An SSLv2-format ClientHello is turned into a TLS
 * handshake message, and one TLS record spread over several buffers is pulled into one buffer.
 * v2Hello places a V2 hello after a 3-byte prefix and before one spare byte, then positions the
 * buffer past the prefix. This lets tests confirm the converter reads exactly the record and no
 * more. expectedHello builds the handshake bytes the converter must emit for the fixed session id.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TlsRecordChannelTest {
    /**
     * Three 3-byte V2 cipher specs. Only 00002F and 000035, whose first byte is zero, appear in
     * the expected hello as suites 0x002F and 0x0035.
     */
    private static final byte[] SPECS = {0, 0, 0x2F, 7, 0, (byte) 0xC0, 0, 0, 0x35};
    private static final byte[] SESSION_ID = {(byte) 0xAA, (byte) 0xBB, (byte) 0xCC};
    private static final byte[] PREFIX = {9, 9, 9};

    /** A V2 ClientHello behind a prefix and before one more byte; its length field says extraLength bytes more. */
    private static ByteBuffer v2Hello(byte[] specs, byte[] sessionId, byte[] challenge, int extraLength) {
        // The 9 counts the message type, the two version bytes and three two-byte lengths. With
        // SPECS, SESSION_ID and a 16-byte challenge this is 9 + 9 + 3 + 16 = 37.
        int bodyLength = 9 + specs.length + sessionId.length + challenge.length + extraLength;
        // Room is left for prefix, two length bytes, the real body and one trailing byte;
        // extraLength is claimed in the header but never allocated, which makes a truncated
        // record.
        ByteBuffer buffer = ByteBuffer.allocate(PREFIX.length + 2 + bodyLength - extraLength + 1);
        // Setting bit 0x8000 marks the two-byte V2 record header.
        buffer.put(PREFIX).putShort((short) (0x8000 | bodyLength)).put((byte) 1).put((byte) 3).put((byte) 1)
                .putShort((short) specs.length).putShort((short) sessionId.length)
                .putShort((short) challenge.length).put(specs).put(sessionId).put(challenge);
        buffer.position(PREFIX.length);
        return buffer;
    }

    private static byte[] challenge(int length) {
        byte[] challenge = new byte[length];
        for (int i = 0; i < length; i++) {
            challenge[i] = (byte) (i + 1);
        }
        return challenge;
    }

    private static byte[] expectedHello(byte[] random) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 2 version + 32 random + 1 id length + 3 id + 2 suites length + 4 suites + 2 compression
        // bytes = 46.
        int bodyLength = 2 + 32 + 1 + SESSION_ID.length + 2 + 4 + 2;
        out.writeBytes(new byte[] {1, 0, 0, (byte) bodyLength, 3, 1});
        out.writeBytes(random);
        out.write(SESSION_ID.length);
        out.writeBytes(SESSION_ID);
        out.writeBytes(new byte[] {0, 4, 0, 0x2F, 0, 0x35, 1, 0});
        return out.toByteArray();
    }

    private static byte[] remainingBytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    @Test
    void convertsV2ClientHelloWithShortChallenge() {
        ByteBuffer source = v2Hello(SPECS, SESSION_ID, challenge(16), 0);
        byte[] random = new byte[32];
        // A 16-byte challenge is right-aligned in the 32-byte random, with 16 leading zeros.
        System.arraycopy(challenge(16), 0, random, 16, 16);

        assertArrayEquals(expectedHello(random), remainingBytes(TlsRecordChannel.toHandshakeRecord(source)));
        // The position stops one short of the limit, so the converter consumed exactly the record
        // and left the spare byte.
        assertEquals(source.limit() - 1, source.position());
    }

    @Test
    void longChallengeKeepsItsLast32Bytes() {
        ByteBuffer source = v2Hello(SPECS, SESSION_ID, challenge(40), 0);

        // A 40-byte challenge keeps bytes 8 to 39 as the random.
        assertArrayEquals(expectedHello(Arrays.copyOfRange(challenge(40), 8, 40)),
                remainingBytes(TlsRecordChannel.toHandshakeRecord(source)));
    }

    @Test
    void malformedV2ClientHellosAreRefused() {
        // The header claims 2 bytes more than the buffer holds, so reading runs out.
        ByteBuffer truncated = v2Hello(SPECS, SESSION_ID, challenge(16), 2);
        assertThrows(BufferUnderflowException.class, () -> TlsRecordChannel.toHandshakeRecord(truncated));
        assertThrows(BufferUnderflowException.class,
                () -> TlsRecordChannel.toHandshakeRecord(ByteBuffer.wrap(new byte[] {(byte) 0x80, 40, 1, 3})));

        // A 256-byte session id and 4 bytes of cipher specs, not a multiple of 3, must both be
        // refused.
        assertThrows(IllegalArgumentException.class,
                () -> TlsRecordChannel.toHandshakeRecord(v2Hello(SPECS, new byte[256], challenge(16), 0)));
        assertThrows(IllegalArgumentException.class,
                () -> TlsRecordChannel.toHandshakeRecord(v2Hello(new byte[4], SESSION_ID, challenge(16), 0)));
        ByteBuffer pastRecord = v2Hello(SPECS, SESSION_ID, challenge(16), 0);
        // Offset 3 + 9 is the challenge length field (prefix 3, header 2, type 1, version 2, two
        // lengths 4). Setting it to 17 reaches one byte past the 16 the record holds.
        pastRecord.putShort(PREFIX.length + 9, (short) 17);
        assertThrows(IllegalArgumentException.class, () -> TlsRecordChannel.toHandshakeRecord(pastRecord));
    }

    @Test
    void extractsFirstRecordAcrossBuffers() {
        ByteBuffer[] buffers = {
            ByteBuffer.wrap(new byte[] {42}),
            ByteBuffer.wrap(new byte[] {22, 3}),
            ByteBuffer.wrap(new byte[] {3, 0, 5, 1, 2}),
            ByteBuffer.wrap(new byte[] {3, 4, 5, 23, 3}),
        };

        // Starting at index 1 and spanning 3 buffers, the 5-byte header and 5-byte body are
        // joined. Buffer 0 stays untouched and the next record's 23, 3 remain in buffer 3.
        ByteBuffer record = TlsRecordChannel.extractRecord(buffers, 1, 3, 5);

        assertArrayEquals(new byte[] {22, 3, 3, 0, 5, 1, 2, 3, 4, 5}, remainingBytes(record));
        assertEquals(1, buffers[0].remaining());
        assertEquals(2, buffers[3].remaining());
    }

    @Test
    void incompleteRecordsGiveUnderflow() {
        ByteBuffer[] shortHeader = {ByteBuffer.wrap(new byte[] {22, 3, 3, 0})};
        // Only 4 of the 5 header bytes are present.
        assertThrows(BufferUnderflowException.class, () -> TlsRecordChannel.extractRecord(shortHeader, 0, 1, 5));

        ByteBuffer[] shortBody = {ByteBuffer.wrap(new byte[] {22, 3, 3, 0, 5}), ByteBuffer.wrap(new byte[] {1, 2})};
        assertThrows(BufferUnderflowException.class, () -> TlsRecordChannel.extractRecord(shortBody, 0, 2, 5));
        // The header is whole but only 2 of 5 body bytes exist, and the first buffer's position is
        // left at 0, so nothing is consumed.
        assertEquals(0, shortBody[0].position());
    }
}
