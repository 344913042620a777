/*
 * Reads and writes the extension block of a NewSessionTicket: a 16-bit total length, then entries
 * of a 16-bit id and 16-bit-length data. Parsing keeps only ids in the supported list, keyed by
 * SSLExtension in declaration order. length and send encode what was kept.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;

/** The extension block of a NewSessionTicket message. */
final class TicketExtensions {
    private final Map<SSLExtension, byte[]> extensions = new EnumMap<>(SSLExtension.class);

    /**
     * Starts with no extensions, so length() gives 0.
     */
    TicketExtensions(Handshaking.ConnectionContext message) {
    }

    /** Parses the block, keeping the extensions that are supported. */
    TicketExtensions(Handshaking.ConnectionContext message, ByteBuffer buffer, SSLExtension[] supported)
            throws IOException {
        // Masking reads the length unsigned, 0 to 65535.
        int length = buffer.getShort() & 0xFFFF;
        if (length > buffer.remaining()) {
            throw message.keyMaterial.connection.fatal(Alert.ILLEGAL_PARAMETER,
                    "extensions longer than the message");
        }
        // The slice starts at the block and is limited to it, so an entry that overruns throws
        // BufferUnderflowException instead of reading past the block.
        ByteBuffer block = buffer.slice();
        block.limit(length);
        // Moves the outer buffer past the whole block, unknown entries included.
        buffer.position(buffer.position() + length);
        while (block.hasRemaining()) {
            int id = block.getShort() & 0xFFFF;
            byte[] data = RecordChannel.getBytes16(block);
            // Two constants share id 0x0017, so one such entry is stored under both when both are
            // supported.
            for (SSLExtension extension : supported) {
                if (extension.id == id) {
                    extensions.put(extension, data);
                }
            }
        }
    }

    /** The encoded length of the block, 0 when it is empty. */
    int length() {
        if (extensions.isEmpty()) {
            return 0;
        }
        // One entry with 5 data bytes gives 2 + 4 + 5 = 11.
        int length = 2;
        for (byte[] data : extensions.values()) {
            length += 4 + data.length;
        }
        return length;
    }

    void send(HandshakeOutStream output) {
        // Subtracting the 2 length bytes makes the prefix cover the entries only: 11 becomes 9.
        output.putInt16(length() - 2);
        for (Map.Entry<SSLExtension, byte[]> entry : extensions.entrySet()) {
            output.putInt16(entry.getKey().id);
            output.putBytes16(entry.getValue());
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<SSLExtension, byte[]> entry : extensions.entrySet()) {
            sb.append(entry.getKey().name).append(": ")
                    .append(Utilities.toHexString(entry.getValue())).append('\n');
        }
        return sb.toString();
    }
}
