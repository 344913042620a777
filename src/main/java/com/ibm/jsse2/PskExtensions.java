/*
 * Holds a parsed psk_key_exchange_modes extension as a set of modes, usable as an
 * SSLExtension.ExtensionValue.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/** Pre-shared key extensions (RFC 8446, 4.2.9). */
final class PskExtensions {

    enum PskKeyExchangeMode {
        PSK_KE,
        PSK_DHE_KE
    }

    /** The psk_key_exchange_modes a client offers. */
    static final class PskKeyExchangeModesExtension implements SSLExtension.ExtensionValue {
        private final Set<PskKeyExchangeMode> modes = EnumSet.noneOf(PskKeyExchangeMode.class);

        /**
         * The EnumSet drops duplicates; with no modes given, contains is false for both.
         */
        PskKeyExchangeModesExtension(PskKeyExchangeMode... modes) {
            this.modes.addAll(Arrays.asList(modes));
        }

        boolean contains(PskKeyExchangeMode mode) {
            return modes.contains(mode);
        }
    }
}
