package com.ibm.jsse2;

/** How a bulk cipher protects records. */
enum CipherType {
    STREAM_CIPHER,
    BLOCK_CIPHER,
    AEAD_CIPHER
}
