package com.ibm.jsse2;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

/** A session and its secrets; sessions resumed from it through tickets are its children. */
final class KeySchedule {
    final KeyContext keyContext;
    final List<KeySchedule> children = new ArrayList<>();

    CipherSuite suite;
    SecretKey resumptionMasterSecret;
    boolean extendedMasterSecret;
    boolean invalidated;

    SecretKey preSharedKey;
    int ticketAgeAdd;
    byte[] pskIdentity;
    private BigInteger ticketNonce = BigInteger.ZERO;

    KeySchedule(KeySchedule parent, KeyContext keyContext) {
        this.keyContext = keyContext;
        if (parent != null) {
            suite = parent.suite;
            extendedMasterSecret = parent.extendedMasterSecret;
        }
    }

    CipherSuite getSuite() {
        return suite;
    }

    SecretKey getResumptionMasterSecret() {
        return resumptionMasterSecret;
    }

    void addChild(KeySchedule child) {
        children.add(child);
    }

    void setPreSharedKey(SecretKey preSharedKey) {
        this.preSharedKey = preSharedKey;
    }

    void setTicketAgeAdd(int ticketAgeAdd) {
        this.ticketAgeAdd = ticketAgeAdd;
    }

    void setPskIdentity(byte[] pskIdentity) {
        this.pskIdentity = pskIdentity;
    }

    /** A session can be resumed when it has an identity and is still valid. */
    boolean isRejoinable() {
        return keyContext.getId().length != 0 && !invalidated;
    }

    /** Each ticket of a session gets a nonce of its own. */
    BigInteger nextTicketNonce() {
        BigInteger nonce = ticketNonce;
        ticketNonce = ticketNonce.add(BigInteger.ONE);
        return nonce;
    }
}
