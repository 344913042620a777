package com.ibm.jsse2;

import java.util.EnumMap;
import java.util.Map;

/** The server side of a handshake. */
final class ServerHandshakeContext extends KeyMaterial {
    KeySchedule keySchedule;
    /** The extensions the client asked for. */
    final Map<SSLExtension, SSLExtension.ExtensionValue> requestedExtensions = new EnumMap<>(SSLExtension.class);
    final HandshakeOutStream output;

    ServerHandshakeContext(TlsContext context, Transport connection, HandshakeConfig extensionRegistry,
                           HandshakeOutStream output) {
        super(context, connection, extensionRegistry);
        this.output = output;
    }
}
