package com.ibm.jsse2;

/**
 * What handshake producers and consumers receive: the state of the handshake
 * in progress.
 */
interface HandshakeMessage {
}
