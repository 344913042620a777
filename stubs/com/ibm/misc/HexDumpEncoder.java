/*
 * Stub: stands in for the maker's hex dump encoder, which cannot be had.
 * Own code that hands on to the JDK's encoder of the same members.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class HexDumpEncoder {
    private final sun.security.util.HexDumpEncoder encoder = new sun.security.util.HexDumpEncoder();

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        encoder.encodeBuffer(in, out);
    }

    public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException {
        encoder.encodeBuffer(buffer, out);
    }
}
