package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

/** The TLS extensions this part of the provider handles, by wire id and name. */
enum SSLExtension {
    CH_EXTENDED_MASTER_SECRET(0x0017, "extended_master_secret"),
    SH_EXTENDED_MASTER_SECRET(0x0017, "extended_master_secret"),
    PSK_KEY_EXCHANGE_MODES(0x002D, "psk_key_exchange_modes");

    final int id;
    final String name;

    SSLExtension(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Consumes the body of an extension of a handshake message. */
    interface ExtensionConsumer {
        void consume(HandshakeMessage message, Handshaking.ConnectionContext context, ByteBuffer buffer)
                throws IOException;
    }

    /** The parsed value of an extension. */
    interface ExtensionValue {
    }
}
