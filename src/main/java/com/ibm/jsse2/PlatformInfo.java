package com.ibm.jsse2;

/** Which kind of platform this runs on. */
final class PlatformInfo {

    private PlatformInfo() {
    }

    /** z/OS keeps its key stores elsewhere. */
    static boolean isAlternatePlatform() {
        return System.getProperty("os.name", "").startsWith("z/OS");
    }
}
