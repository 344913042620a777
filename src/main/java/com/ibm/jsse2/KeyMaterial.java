package com.ibm.jsse2;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/** The state of one handshake, as its producers and consumers see it. */
abstract class KeyMaterial implements HandshakeMessage {
    final Transport connection;
    final Transport connectionContext;
    final TlsContext context;
    final HandshakeConfig extensionRegistry;

    ProtocolVersion protocolVersion;
    CipherSuite cipherSuite;
    KeyDeriver keyDeriver;

    /** The extensions this handshake may use. */
    final Set<SSLExtension> handshakeExtensions = EnumSet.noneOf(SSLExtension.class);
    /** The extensions negotiated so far. */
    final Map<SSLExtension, SSLExtension.ExtensionValue> extensions = new EnumMap<>(SSLExtension.class);
    final ProtocolState keyMaterial = new ProtocolState();

    boolean resuming;
    KeySchedule resumedSession;
    KeySchedule peerSession;

    KeyMaterial(TlsContext context, Transport connection, HandshakeConfig extensionRegistry) {
        this.context = context;
        this.connection = connection;
        this.connectionContext = connection;
        this.extensionRegistry = extensionRegistry;
    }
}
