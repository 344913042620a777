package com.ibm.jsse2;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;

abstract class TlsRecordChannel implements RecordChannel, Closeable {
    Transport.TransportChannel transport;
    ProtocolState state;
    final TlsContext context;

    /* read by multiple synchronized methods */
    boolean closed;

    ProtocolVersion protocolVersion;

    /** Maximum fragment size used to communicate via this record channel. */
    int maxFragmentSize;

    /** Message of the exception thrown by {@link #read}, decoded at class load. */
    private static final String UNSUPPORTED_READ_MESSAGE;

    static {
        char[] chars = "".toCharArray();
        int index = 0;
        // a string of at most one char is decoded before the length check
        boolean decodeFirst = chars.length <= 1;
        if (chars.length == 0) decodeFirst = false;
        while (decodeFirst || index < chars.length) {
            int key;
            switch (index % 7) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 62;
                    break;
                case 4:
                    key = 127;
                    break;
                case 5:
                    key = 72;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (117 ^ key));
            index++;
            decodeFirst = false;
        }
        UNSUPPORTED_READ_MESSAGE = new String(chars).intern();
    }

    TlsRecordChannel(TlsContext context, Transport.TransportChannel transport) {
        this.transport = transport;
        this.protocolVersion = ProtocolVersion.TLS10;
        this.context = context;
        closed = false;
        maxFragmentSize = 16384;
    }

    void setProtocolVersion(ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    boolean isReady() {
        return transport.connection != null && transport.connection.isReady();
    }
    
    boolean isEncrypted() {
        return false;
    }
    
    @Override
    public synchronized void close() throws IOException {
        if (!closed) {
            closed = true;
            transport.close();
        }
    }

    synchronized boolean isClosed() {
        return closed;
    }

    /**
     * Switches to a new underlying transport; the current one will be closed.
     * 
     * @param newTransport the new transport
     */
    void setTransport(Transport.TransportChannel newTransport) {
        this.transport.close();
        this.transport = newTransport;
    }

    /**
     * Sets the maximum fragment size to be used when sending data via this
     * channel.
     * 
     * @param maxFragmentSize the maximum fragment size
     */
    void setMaxFragmentSize(int maxFragmentSize) {
        this.maxFragmentSize = maxFragmentSize;
    }

    int read(ByteBuffer[] dataBuffers, int offset, int length)
        throws IOException
    {
        throw new UnsupportedOperationException(UNSUPPORTED_READ_MESSAGE);
    }
    
    int available() throws IOException {
        throw new UnsupportedOperationException();
    }

    void setInput(InputStream is) {
        throw new UnsupportedOperationException();
    }

    /**
     * Encrypts data from the given buffers into TLS records.
     *
     * @param inBuffers the buffers containing the data to protect
     * @param offset the index of the first buffer to use
     * @param length the number of buffers to use
     *
     * @return the generated TLS records
     */
    abstract TlsRecord[] encrypt(ByteBuffer[] inBuffers, int offset, int length)
        throws IOException, BadPaddingException;
    
    void setOutput(OutputStream os) {
        throw new UnsupportedOperationException();
    }

    int getPacketLength(int packetSize) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Converts an SSL V2 compatible ClientHello record into a TLS
     * ClientHello handshake message.
     *
     * V2 record layout, relative to the buffer position:
     *
     * Offset  Length  Description
     *     0        2  Record length (15 bits).
     *     2        1  Message type.
     *     3        2  Version.
     *     5        2  Cipher spec length Y.
     *     7        2  Session ID length X.
     *     9        2  Challenge length C.
     *    11        Y  Cipher specs (3 octets each).
     *    11+Y      X  Session ID.
     *    11+Y+X    C  Challenge.
     *
     * The returned buffer holds the handshake message: type, 3-byte length,
     * version, 32-byte random made from the challenge, session ID length,
     * cipher suite list (2 octets each) and one null compression method.
     */

    static ByteBuffer toHandshakeRecord(ByteBuffer srcBuffer) {
        int srcPos = srcBuffer.position();

        int reclen = srcBuffer.get() & 0x7f;
        reclen = (reclen << 8) | (srcBuffer.get() & 0x00ff);
        reclen += 2;

        srcBuffer.position(srcPos + 3);

        byte major = srcBuffer.get();
        byte minor = srcBuffer.get();

        int ciphlen = srcBuffer.get() & 0x00ff;
        ciphlen = (ciphlen << 8) + (srcBuffer.get() & 0x00ff);

        int sesslen = srcBuffer.get() & 0x00ff;
        sesslen = (sesslen << 8) + (srcBuffer.get() & 0x00ff);

        int challen = srcBuffer.get() & 0x00ff;
        challen = (challen << 8) + (srcBuffer.get() & 0x00ff);

        if (reclen > srcBuffer.limit() - srcPos) {
            throw new BufferUnderflowException();
        }
        if (sesslen > 0xFF || ciphlen % 3 != 0
                || 11 + ciphlen + sesslen + challen > reclen) {
            throw new IllegalArgumentException();
        }

        byte[] newrec = new byte[48 + sesslen + ciphlen * 2/3];

        /*
         * fill the header of the record
         */
        newrec[0] = ContentType.HANDSHAKE.id;
        newrec[1] = major;
        newrec[2] = minor;

        /*
         * fill in handshake message header
         */
        newrec[5] = 1;
        newrec[9] = major;
        newrec[10] = minor;

        /*
         * The challenge becomes the 32-byte random: a shorter one is
         * padded with leading zeros, a longer one keeps its last 32 bytes.
         */
        int pos = 11;
        int challengePos = srcPos + 11 + sesslen + ciphlen;
        if (challen < 32) {
            int dif = 32 - challen;
            for (int i = 0; i < dif; i++) {
                newrec[pos++] = 0x00;
            }
            srcBuffer.position(challengePos);
            srcBuffer.get(newrec, pos, challen);
            pos += challen;
        } else {
            int forward = challen - 32;
            srcBuffer.position(challengePos + forward);
            srcBuffer.get(newrec, pos, 32);
            pos += 32;
        }

        /*
         * session ID length and bytes; the cipher list follows them
         */
        int sessionPos = challengePos - sesslen;
        newrec[pos++] = (byte)(sesslen & 0x00FF);
        srcBuffer.position(sessionPos);
        srcBuffer.get(newrec, pos, sesslen);
        pos += sesslen;
        srcBuffer.position(sessionPos - ciphlen);

        /*
         * copy Cipher Suites
         */
        int baseOff = pos;
        pos += 2;
        for (int ciph = 0; ciph < ciphlen;) {

            byte byte1 = srcBuffer.get();

            /*
             * 3-byte V2 cipher specs starting with 0x00 become 2-byte
             * cipher suites; all others are skipped.
             */
            if (byte1 == 0x00) {
                newrec[pos++] = srcBuffer.get();
                newrec[pos++] = srcBuffer.get();
            } else {
                srcBuffer.get();
                srcBuffer.get();
            }
            ciph += 3;
        }

        int cslen = pos - baseOff - 2;
        newrec[baseOff++] = (byte)((cslen >>> 8) & 0x00FF);
        newrec[baseOff++] = (byte)(cslen & 0x00FF);

        /*
         * fill in compress method.
         */
        newrec[pos++] = 1;    // 1. length
        newrec[pos++] = 0;    // 0. compression method
        int fraglen = pos - 5;

        // fill in record length
        newrec[3] = (byte)((fraglen >>> 8) & 0x00FF);
        newrec[4] = (byte)(fraglen & 0x00FF);

        // fill in handshake message length
        fraglen = pos - 9;
        newrec[6] = (byte)((fraglen >>> 16) & 0x00FF);
        newrec[7] = (byte)((fraglen >>> 8) & 0x00FF);
        newrec[8] = (byte)(fraglen & 0x00FF);

        // set the position
        srcBuffer.position(srcPos + reclen);

        // return relevant portion of the array as a ByteBuffer
        return ByteBuffer.wrap(newrec, 5, pos - 5);
    }

    /**
     * Return the first record in DataBuffer.
     *
     * @param headerSize size of the record header
     */
    static ByteBuffer extractRecord(ByteBuffer[] inBuffers, int offset, int length,
            int headerSize) {
        // Get the complete record length from the last two header bytes.
        int length2Skip = 0;
        int pos = -1;
        boolean found = false;
        for (int i = offset;
                 (i < offset + length) && (length2Skip < headerSize) && !found;
                 i++) {
            int remaining = inBuffers[i].remaining();
            int position = inBuffers[i].position();
            for (int j = 0;
                     (j < remaining) && (length2Skip < headerSize);
                     j++) {
                byte byte1 = inBuffers[i].get(position + j);
                if (length2Skip == (headerSize - 2)) {
                    pos = (byte1 & 0x000000FF) << 8;
                } else if (length2Skip == (headerSize - 1)) {
                    pos |= (byte1 & 0x000000FF);
                    found = true;

                    // Once we have the position, no further check necessary.
                    break;
                }

                length2Skip++;
            }
        }

        if (!found) {
            throw new BufferUnderflowException();
        }

        // Now, we know how large the complete record buffer
        // should be.
        int wholeLen = headerSize + pos;

        // Check the buffer, would it cover a complete record?
        int availableLen = 0;
        for (int i = offset; i < offset + length; i++) {
            availableLen += inBuffers[i].remaining();
            if (availableLen >= wholeLen) {
                break;
            }
        }
        // check the data size before generating the returned buffer
        if (availableLen < wholeLen) {
            throw new BufferUnderflowException();
        }

        // Produce the returned ByteBuffer. That means copying the data.
        byte[] extractedRecord = new byte[wholeLen];
        int offset2fill = 0;
        int len2fill = wholeLen;

        for (int i = offset; i < offset + length; i++) {

            if (!inBuffers[i].hasRemaining()) {
                continue;
            }

            int amount = Math.min(len2fill, inBuffers[i].remaining());
            inBuffers[i].get(extractedRecord, offset2fill, amount);
            offset2fill += amount;
            len2fill -= amount;

            if (len2fill > 0) {
                continue;
            }

            break;
        }

        return ByteBuffer.wrap(extractedRecord);
    }
}
