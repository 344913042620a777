package com.ibm.jsse2;

/** TLS record content types. */
enum ContentType {
    HANDSHAKE((byte) 22);

    final byte id;

    ContentType(byte id) {
        this.id = id;
    }
}
