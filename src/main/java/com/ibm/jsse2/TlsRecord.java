package com.ibm.jsse2;

import java.nio.ByteBuffer;

/** A protected TLS record, header included. */
final class TlsRecord {
    final ByteBuffer data;

    TlsRecord(ByteBuffer data) {
        this.data = data;
    }
}
