package com.ibm.jsse2;

import java.security.SecureRandom;

/** The identity of a session: random when one is wanted, else empty. */
final class KeyContext {
    private final byte[] id;

    KeyContext(boolean withId, SecureRandom random) {
        id = new byte[withId ? 32 : 0];
        random.nextBytes(id);
    }

    byte[] getId() {
        return id.clone();
    }
}
