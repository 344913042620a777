package com.ibm.jsse2;

import java.security.SecureRandom;

/** The context connections are made in: its session caches and its random source. */
final class TlsContext {
    private final SessionContextImpl clientSessions = new SessionContextImpl();
    private final SessionContextImpl serverSessions = new SessionContextImpl();
    private final SecureRandom random;

    TlsContext(SecureRandom random) {
        this.random = random;
    }

    SessionContextImpl engineGetClientSessionContext() {
        return clientSessions;
    }

    SessionContextImpl engineGetServerSessionContext() {
        return serverSessions;
    }

    SecureRandom getSecureRandom() {
        return random;
    }
}
