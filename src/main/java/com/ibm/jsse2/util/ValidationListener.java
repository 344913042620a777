package com.ibm.jsse2.util;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Told of each certificate chain that passed a check. */
interface ValidationListener {
    /** The listeners that checks tell; callers add to it. */
    List<ValidationListener> listeners = new CopyOnWriteArrayList<>();

    void onValidate(String checkType, X509Certificate[] certs);
}
