package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/** The sessions of one side of a context that may be resumed, by identity. */
final class SessionContextImpl {
    /** In seconds; a day unless set. */
    int sessionTimeout = 86400;
    final Map<ByteBuffer, KeySchedule> sessions = new HashMap<>();

    int getSessionTimeout() {
        return sessionTimeout;
    }

    void put(KeySchedule session) {
        sessions.put(ByteBuffer.wrap(session.keyContext.getId()), session);
    }
}
