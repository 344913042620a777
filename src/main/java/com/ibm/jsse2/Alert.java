package com.ibm.jsse2;

/** The fatal alerts that the handshake sends. */
enum Alert {
    UNEXPECTED_MESSAGE,
    HANDSHAKE_FAILURE,
    ILLEGAL_PARAMETER,
    UNSUPPORTED_EXTENSION
}
