package com.ibm.jsse2;

import javax.net.ssl.SSLException;

/** A TLS connection: its session state, its tickets and its fatal alerts. */
final class Transport {
    KeySchedule keySchedule;
    boolean ticketPending;
    boolean ticketRequested;
    final ProtocolState sessionState = new ProtocolState();

    /** The fatal alert that closed this connection, if any. */
    Alert alert;
    boolean closed;
    boolean postHandshake;

    boolean isReady() {
        return !closed && !postHandshake;
    }

    void finishPostHandshake() {
        postHandshake = false;
    }

    /** Records a fatal alert and closes; returns the exception for the caller to throw. */
    SSLException fatal(Alert alert, String message) {
        return fatal(alert, message, null);
    }

    SSLException fatal(Alert alert, Throwable cause) {
        return fatal(alert, cause.getMessage(), cause);
    }

    private SSLException fatal(Alert alert, String message, Throwable cause) {
        this.alert = alert;
        closed = true;
        return new SSLException(alert + ": " + message, cause);
    }

    /** The channel that carries a connection's records. */
    static final class TransportChannel {
        final Transport connection;
        boolean closed;

        TransportChannel(Transport connection) {
            this.connection = connection;
        }

        void close() {
            closed = true;
        }
    }
}
