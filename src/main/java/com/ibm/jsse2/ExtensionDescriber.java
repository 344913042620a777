package com.ibm.jsse2;

import java.nio.ByteBuffer;

/** Describes an encoded extension for debug output. */
interface ExtensionDescriber {
    String describe(ByteBuffer buffer);
}
