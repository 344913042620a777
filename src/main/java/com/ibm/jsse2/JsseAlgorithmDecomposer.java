package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmDecomposer;

import java.util.HashSet;
import java.util.Set;

class JsseAlgorithmDecomposer extends AlgorithmDecomposer {
    private final boolean skipLegacy;
    private static final String[] algorithmNames;

    // Decodes the packed algorithm name table.
    static {
        String[] decoded = new String[65];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0007';
        int offset = -1;
        decode: while (true) {
            if (packedLength == 0) { algorithmNames = decoded; break; }
            int key = 123;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int mode = -1;
            while (true) {
                int currentMode = mode;
                int modeCopy = mode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int position = 0;
                int limit = charCount;
                char[] buffer = chars;
                int keyCopy = key;
                int pending;
                if (charCount <= 1) {
                    pending = 0;
                } else {
                    pending = 1;
                }
                while (true) {
                    if (pending != 0) {
                        int limitCopy = limit;
                        char[] bufferCopy = buffer;
                        int keyValue = keyCopy;
                        limit = limitCopy;
                        if (limitCopy <= position) {
                            String name = new String(buffer).intern();
                            int limitValue = limit;
                            switch (currentMode) {
                                case 0:
                                    decoded[count++] = name;
                                    if ((offset += chunkLength) < packedLength) {
                                        chunkLength = packed.charAt(offset);
                                        break;
                                    }
                                    algorithmNames = decoded;
                                    break decode;
                                default:
                                    decoded[count++] = name;
                                    if ((offset += chunkLength) < packedLength) {
                                        chunkLength = packed.charAt(offset);
                                        continue decode;
                                    }
                                    packed = "";
                                    packedLength = "".length();
                                    chunkLength = '\r';
                                    offset = -1;
                                    break;
                            }
                            key = 42;
                            offset++;
                            chunk = packed.substring(offset, offset + chunkLength);
                            mode = 0;
                            break;
                        }
                        pending = 0;
                        continue;
                    }
                    int mixKey = keyCopy;
                    char[] source = buffer;
                    int index = position;
                    while (true) {
                        char[] target = source;
                        int targetIndex = index;
                        int keyPart = mixKey;
                        char encoded = source[index];
                        int mask;
                        switch (position % 7) {
                            case 0:
                                mask = 73;
                                break;
                            case 1:
                                mask = 17;
                                break;
                            case 2:
                                mask = 39;
                                break;
                            case 3:
                                mask = 82;
                                break;
                            case 4:
                                mask = 109;
                                break;
                            case 5:
                                mask = 105;
                                break;
                            default:
                                mask = 8;
                                break;
                        }
                        target[targetIndex] = (char) (encoded ^ (keyPart ^ mask));
                        position++;
                        if (keyCopy != 0) {
                            pending = 1;
                            break;
                        }
                        mixKey = keyCopy;
                        source = buffer;
                        index = keyCopy;
                    }
                }
            }
        }
    }

    JsseAlgorithmDecomposer(boolean skipLegacy) {
        this.skipLegacy = skipLegacy;
    }

    JsseAlgorithmDecomposer() {
        this(false);
    }

    private Set<String> keyExchangeAlgorithms(
        CipherSuite.KeyExchangeAlgorithm keyExchange) {
        Set<String> set = new HashSet<>();

        try
        {
        switch (keyExchange) {
        case K_NULL:
            if (!skipLegacy) {
                set.add(algorithmNames[21]);
            }

            break;
        case K_RSA:
            set.add(algorithmNames[17]);
            break;
        case K_RSA_EXPORT:
            set.add(algorithmNames[12]);
            set.add(algorithmNames[61]);

            break;

        case K_DH_RSA:
            set.add(algorithmNames[12]);
            set.add(algorithmNames[14]);
            set.add(algorithmNames[64]);
            set.add(algorithmNames[26]);

            break;

        case K_DH_DSS:
            set.add(algorithmNames[11]);
            set.add(algorithmNames[32]);
            set.add(algorithmNames[10]);
            set.add(algorithmNames[63]);
            set.add(algorithmNames[57]);

            break;

        case K_DHE_DSS:
            set.add(algorithmNames[13]);
            set.add(algorithmNames[27]);
            set.add(algorithmNames[10]);
            set.add(algorithmNames[7]);
            set.add(algorithmNames[63]);
            set.add(algorithmNames[2]);

            break;

        case K_DHE_RSA:
            set.add(algorithmNames[12]);
            set.add(algorithmNames[10]);
            set.add(algorithmNames[5]);
            set.add(algorithmNames[63]);
            set.add(algorithmNames[50]);

            break;

        case K_DH_ANON:
            if (!skipLegacy) {
                set.add(algorithmNames[18]);
                set.add(algorithmNames[10]);
                set.add(algorithmNames[63]);
                set.add(algorithmNames[1]);
            }

            break;

        case K_ECDH_ECDSA:
            set.add(algorithmNames[59]);
            set.add(algorithmNames[51]);
            set.add(algorithmNames[60]);

            break;

        case K_ECDH_RSA:
            set.add(algorithmNames[31]);
            set.add(algorithmNames[12]);
            set.add(algorithmNames[54]);

            break;

        case K_ECDHE_RSA:
            set.add(algorithmNames[37]);
            set.add(algorithmNames[12]);
            set.add(algorithmNames[23]);

            break;

        case K_ECDHE_ECDSA:
            set.add(algorithmNames[9]);
            set.add(algorithmNames[19]);
            set.add(algorithmNames[36]);

            break;

        case K_ECDH_ANON:
            if (!skipLegacy) {
                set.add(algorithmNames[31]);
                set.add(algorithmNames[33]);
                set.add(algorithmNames[44]);
            }

            break;

        case K_KRB5:
            if (!skipLegacy) {
                set.add(algorithmNames[3]);
            }

            break;

        case K_KRB5_EXPORT:
            if (!skipLegacy) {
                set.add(algorithmNames[38]);
            }

            break;
        }

        } catch (IllegalArgumentException e) {
            throw passThroughError(e);
        }
        return set;
    }

    private Set<String> bulkCipherAlgorithms(BulkCipher bulkCipher) {
        Set<String> set = new HashSet<>();

        try
        {
        if (bulkCipher.transformation != null) {
            set.addAll(super.decompose(bulkCipher.transformation));
        }

        } catch (IllegalArgumentException e) {
            throw passThroughError(e);
        }
        try
        {
        switch (bulkCipher) {
        case B_NULL:
            set.add(algorithmNames[43]);

            break;
        case B_RC4_40:
            set.add(algorithmNames[49]);

            break;
        case B_RC4_128:
            set.add(algorithmNames[30]);

            break;
        case B_DES_40:
            set.add(algorithmNames[53]);
            set.add(algorithmNames[58]);

            break;
        case B_DES:
            set.add(algorithmNames[22]);

            break;
        case B_3DES:
            set.add(algorithmNames[24]);

            break;
        case B_AES_128:
            set.add(algorithmNames[6]);

            break;
        case B_AES_256:
            set.add(algorithmNames[55]);

            break;
        case B_AES_128_GCM:
            set.add(algorithmNames[20]);

            break;
        case B_AES_256_GCM:
            set.add(algorithmNames[29]);
        }

        } catch (IllegalArgumentException e) {
            throw passThroughError(e);
        }
        return set;
    }

    private Set<String> macAlgorithms(CipherSuite.MacAlgorithm macAlg, BulkCipher bulkCipher)
    {
        Set<String> set = new HashSet<String>();

        try {
            if ((macAlg != CipherSuite.MacAlgorithm.M_NULL) || (bulkCipher.cipherType == CipherType.AEAD_CIPHER)) {

                if (macAlg == CipherSuite.MacAlgorithm.M_MD5) {
                    set.add(algorithmNames[39]);
                    set.add(algorithmNames[46]);
                }

                if (macAlg == CipherSuite.MacAlgorithm.M_SHA) {
                    set.add(algorithmNames[62]);
                    set.add(algorithmNames[4]);
                    set.add(algorithmNames[35]);
                }

                if (macAlg == CipherSuite.MacAlgorithm.M_SHA256) {
                    set.add(algorithmNames[34]);
                    set.add(algorithmNames[56]);
                    set.add(algorithmNames[47]);

                }

                if (macAlg == CipherSuite.MacAlgorithm.M_SHA384) {
                    set.add(algorithmNames[15]);
                    set.add(algorithmNames[45]);
                    set.add(algorithmNames[42]);
                }

            } else {
                set.add(algorithmNames[8]);
            }
        } catch (IllegalArgumentException e) {
            throw passThroughError(e);
        }

        return set;

    }


    private Set<String> hashAlgorithms(CipherSuite.HashAlgorithm hashAlg)
    {
        Set<String> set = new HashSet<String>();

        try {
            if (hashAlg == CipherSuite.HashAlgorithm.H_SHA256) {
                set.add(algorithmNames[41]);
                set.add(algorithmNames[40]);
                set.add(algorithmNames[28]);
            }

            if (hashAlg == CipherSuite.HashAlgorithm.H_SHA384) {
                set.add(algorithmNames[48]);
                set.add(algorithmNames[0]);
                set.add(algorithmNames[25]);

             }

        } catch (IllegalArgumentException e) {
        throw passThroughError(e);
        }
        return set;
    }

    private Set<String> cipherSuiteAlgorithms(CipherSuite.KeyExchangeAlgorithm keyExchange, BulkCipher bulkCipher,
                                              CipherSuite.MacAlgorithm macAlg, CipherSuite.HashAlgorithm hashAlg)
    {
        Set<String> set = new HashSet<>();

        // key exchange algorithm
        try {
            if (keyExchange != null) {
                set.addAll(keyExchangeAlgorithms(keyExchange));
            }

            if (skipLegacy) {
                return set;
            }

            if (bulkCipher != null) {
                set.addAll(bulkCipherAlgorithms(bulkCipher));

            }

            if (macAlg != null) {
                set.addAll(macAlgorithms(macAlg, bulkCipher));
            }

            if (hashAlg != null) {
                set.addAll(hashAlgorithms(hashAlg));
            }
        } catch (IllegalArgumentException e) {
        throw passThroughError(e);

        }
        return set;
    }

    @Override
    public Set<String> decompose(String algorithm)
    {
        try {
            if ((algorithm.startsWith(algorithmNames[52])) ||
                    (algorithm.startsWith(algorithmNames[16]))) {
                CipherSuite cipherSuite = null;
                try {
                    cipherSuite = CipherSuite.fromName(algorithm);
                } catch (IllegalArgumentException e) {
                }
                try {
                    if ((cipherSuite != null) && (cipherSuite != CipherSuite.TLS_EMPTY_RENEGOTIATION_INFO_SCSV)) {

                        return cipherSuiteAlgorithms(cipherSuite.keyExchange, cipherSuite.bulkCipher, cipherSuite.macAlg, cipherSuite.hashAlg);
                    }
                } catch (IllegalArgumentException e) {
                    throw passThroughError(e);
                }
            }
        } catch (IllegalArgumentException e) {
            throw passThroughError(e);
        }
        return super.decompose(algorithm);
    }

    private static IllegalArgumentException passThroughError(IllegalArgumentException e) {
        return e;
    }

}
