package com.ibm.jsse2;

/** Reads settings from system properties. */
final class PropertyUtil {

    private PropertyUtil() {
    }

    /** The property as a boolean; an unnamed or unset property gives the default. */
    static boolean getBoolean(String name, boolean defaultValue) {
        String value = name == null ? null : System.getProperty(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
