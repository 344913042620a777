package com.ibm.jsse2;

import java.io.IOException;

/** The protocol state of a channel or handshake: valid once a version is settled. */
final class ProtocolState {
    ProtocolVersion version;

    boolean isValid() throws IOException {
        return version != null;
    }
}
