/*
 * Pairs each bulk cipher with the Cipher transformation used to create it and with how it protects
 * records. Several constants share a transformation, such as both AES CBC sizes, so nothing here
 * records key size.
 */
package com.ibm.jsse2;

/** The bulk ciphers of the cipher suites, with their JCA transformations. */
enum BulkCipher {
    /**
     * The null cipher has no transformation, so its field is null; it is still classed as a stream
     * cipher.
     */
    B_NULL(null, CipherType.STREAM_CIPHER),
    B_RC4_40("RC4", CipherType.STREAM_CIPHER),
    B_RC4_128("RC4", CipherType.STREAM_CIPHER),
    B_DES_40("DES/CBC/NoPadding", CipherType.BLOCK_CIPHER),
    B_DES("DES/CBC/NoPadding", CipherType.BLOCK_CIPHER),
    B_3DES("DESede/CBC/NoPadding", CipherType.BLOCK_CIPHER),
    B_AES_128("AES/CBC/NoPadding", CipherType.BLOCK_CIPHER),
    B_AES_256("AES/CBC/NoPadding", CipherType.BLOCK_CIPHER),
    B_AES_128_GCM("AES/GCM/NoPadding", CipherType.AEAD_CIPHER),
    B_AES_256_GCM("AES/GCM/NoPadding", CipherType.AEAD_CIPHER);

    final String transformation;
    final CipherType cipherType;

    BulkCipher(String transformation, CipherType cipherType) {
        this.transformation = transformation;
        this.cipherType = cipherType;
    }
}
