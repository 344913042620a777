/*
 * Handles the NewSessionTicket message that lets a TLS session be resumed with a pre-shared key.
 * On the server, NewSessionTicketProducer checks that the session can be resumed and that the
 * client offered the PSK-with-DHE mode. It then derives a PSK from the resumption master secret
 * and a fresh nonce, stores it in a child KeySchedule in the server session cache, and writes the
 * ticket straight to the handshake output. On the client, NewSessionTicketConsumer parses the
 * ticket and checks its lifetime, derives the same PSK from the ticket's nonce, and caches a
 * matching child schedule. Both sides share deriveKey and MAX_LIFETIME.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Locale;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLHandshakeException;

/**
 * Holds the shared handler singletons, created once in the static initializer below, plus the PSK
 * derivation used by both directions.
 */
final class SessionTickets {

    /**
     * 604800 seconds is seven days. It caps both a received ticket lifetime and the local session
     * timeout used as the lifetime of a sent ticket.
     */
    private static final int MAX_LIFETIME = 604800;

    static final ExtensionConsumer consumer;
    static final HandshakeProducer handshakeProducer;
    static final ExtensionProducer extensionProducer;
    private static final String[] strings;

    /**
     * Models one ticket message. The first constructor builds an outgoing ticket; the second
     * parses and checks an incoming one, raising a fatal alert on malformed input.
     */
    static final class NewSessionTicket extends Handshaking.ConnectionContext {
        final int lifetime;
        /**
         * A random 32-bit value chosen by the sender; it is stored with the PSK on both sides.
         */
        final int ticketAgeAdd;
        final byte[] nonce;
        /**
         * Opaque identity bytes. The server fills it with the new KeyContext id, and the client
         * stores it as the PSK identity.
         */
        final byte[] ticket;
        final TicketExtensions extensions;
        private static final String[] strings;

        // Strings are kept masked in two tables and unmasked when the class loads.
        static {
            String[] decoded = new String[6];
            int index = 0;
            String encoded = "";
            int encodedLength = encoded.length();
            char chunkLength = '\t';
            int offset = -1;
            int seed = 51;
            boolean secondPart = false;

            // Each entry is one length character followed by that many characters. Every character
            // is XORed with the seed combined with one of seven keys picked by its position modulo
            // 7. A second table with its own seed is read after the first.
            while (true) {
                if (encodedLength == 0) break;
                offset += 1;
                char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
                int pos = 0;

                do {
                    int key = pos % 7 == 0 ? 12
                            : pos % 7 == 1 ? 102
                            : pos % 7 == 2 ? 25
                            : pos % 7 == 3 ? 94
                            : pos % 7 == 4 ? 92
                            : pos % 7 == 5 ? 2
                            : 11;

                    chars[pos] = (char) (chars[pos] ^ (seed ^ key));
                    pos += 1;
                } while (pos < chars.length);

                decoded[index++] = new String(chars).intern();
                offset += chunkLength;

                if (offset < encodedLength) {
                    chunkLength = encoded.charAt(offset);
                    continue;
                }

                if (secondPart) {
                    break;
                }

                encoded = "";
                encodedLength = encoded.length();
                chunkLength = '4';
                offset = -1;
                seed = 84;
                secondPart = true;
            }

            strings = decoded;
        }

        /**
         * Outgoing form: the caller supplies the nonce and identity, and the age-add value is
         * drawn from the given random source, so each ticket gets its own.
         */
        NewSessionTicket(KeyMaterial keyMaterial, int lifetime, SecureRandom random,
                         byte[] nonce, byte[] ticket) {
            super(keyMaterial);
            this.lifetime = lifetime;
            this.ticketAgeAdd = random.nextInt();
            this.nonce = nonce;
            this.ticket = ticket;
            this.extensions = new TicketExtensions(this);

        }

        /**
         * Parsing form: reads fields in wire order (lifetime, age add, 8-bit-length nonce,
         * 16-bit-length ticket, extensions), checking remaining bytes before each variable part.
         */
        NewSessionTicket(KeyMaterial keyMaterial, ByteBuffer buffer) throws IOException {
            super(keyMaterial);

            // 14 is the smallest legal body: 4 + 4 for the two ints, 1 for an empty nonce's
            // length, 2 + 1 for a one-byte ticket, and 2 for the extensions length.
            if (buffer.remaining() < 14) {
                throw keyMaterial.connection.fatal(Alert.ILLEGAL_PARAMETER, strings[4]);
            }

            this.lifetime = RecordChannel.getInt32(buffer);
            this.ticketAgeAdd = RecordChannel.getInt32(buffer);
            this.nonce = RecordChannel.getBytes8(buffer);

            // After the nonce, at least 2 ticket-length bytes, 1 ticket byte and 2
            // extension-length bytes must remain.
            if (buffer.remaining() < 5) {
                throw keyMaterial.connection.fatal(Alert.ILLEGAL_PARAMETER, strings[1]);
            }

            this.ticket = RecordChannel.getBytes16(buffer);

            // An empty ticket is rejected even though its length prefix parsed.
            if (this.ticket.length == 0) {
                throw keyMaterial.connection.fatal(Alert.ILLEGAL_PARAMETER, strings[5]);
            }

            if (buffer.remaining() < 2) {
                throw keyMaterial.connection.fatal(Alert.ILLEGAL_PARAMETER, strings[1]);
            }

            // Only extensions enabled for this message type are handed to the parser.
            SSLExtension[] supported = keyMaterial.extensionRegistry.getEnabledExtensions(Handshaking.NEW_SESSION_TICKET);
            this.extensions = new TicketExtensions(this, buffer, supported);
        }

        @Override
        public Handshaking handshakeType() {
            return Handshaking.NEW_SESSION_TICKET;
        }

        @Override
        public int messageLength() {
            // An empty extension block still costs its 2-byte zero length, matching what send
            // writes. Example: 1-byte nonce, 32-byte ticket, no extensions gives 8 + 1 + 1 + 32 +
            // 2 + 2 = 46.
            int extenLen = this.extensions.length();

            if (extenLen == 0) {
                extenLen = 2;
            }

            return 8 + this.nonce.length + 1 + this.ticket.length + 2 + extenLen;
        }

        @Override
        public void send(HandshakeOutStream output) throws IOException {
            output.putInt32(this.lifetime);
            output.putInt32(this.ticketAgeAdd);
            output.putBytes8(this.nonce);
            output.putBytes16(this.ticket);

            // Writes an explicit zero length instead of delegating, so the encoding matches
            // messageLength.
            if (this.extensions.length() == 0) {
                output.putInt16(0);

                return;
            }

            this.extensions.send(output);
        }

        @Override
        public String toString() {
            // A fixed English locale keeps number formatting in the log output independent of the
            // platform default.
            MessageFormat formatter = new MessageFormat(strings[2], Locale.ENGLISH);
            Object[] args = {this.lifetime, strings[0], Utilities.toHexString(this.nonce), Utilities.toHexString(this.ticket),
                    Utilities.indent(this.extensions.toString(), strings[3])};
            return formatter.format(args);
        }
    }

    private static final class NewSessionTicketConsumer implements ExtensionConsumer {
        private static final String[] strings;

        // Strings are kept masked in two tables and unmasked when the class loads.
        static {
            String[] decoded = new String[6];
            int index = 0;
            String encoded = "";
            int encodedLength = encoded.length();
            char chunkLength = '\r';
            int offset = -1;
            int seed = 116;
            boolean secondPart = false;

            while (true) {
                if (encodedLength == 0) break;
                offset += 1;
                char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
                int pos = 0;

                do {
                    int key = pos % 7 == 0 ? 67
                            : pos % 7 == 1 ? 42
                            : pos % 7 == 2 ? 88
                            : pos % 7 == 3 ? 89
                            : pos % 7 == 4 ? 117
                            : pos % 7 == 5 ? 19
                            : 67;

                    chars[pos] = (char) (chars[pos] ^ (seed ^ key));
                    pos += 1;
                } while (pos < chars.length);

                decoded[index++] = new String(chars).intern();
                offset += chunkLength;

                if (offset < encodedLength) {
                    chunkLength = encoded.charAt(offset);
                    continue;
                }

                if (secondPart) {
                    break;
                }

                encoded = "";
                encodedLength = encoded.length();
                chunkLength = '6';
                offset = -1;
                seed = 60;
                secondPart = true;
            }

            strings = decoded;
        }

        @Override
        public void consume(HandshakeMessage message,
                            ByteBuffer buffer) throws IOException {
            // The caller must pass a KeyMaterial; any other message type fails this cast.
            KeyMaterial keyMaterial = (KeyMaterial) message;
            NewSessionTicket ticket = new NewSessionTicket(keyMaterial, buffer);

            if (SSLLogger.isOn && SSLLogger.isOn(strings[3])) {
                SSLLogger.fine(strings[2], ticket);
            }

            // The lifetime is read as a signed int, so any wire value with the top bit set, such
            // as 0x80000000, comes out negative and is dropped here. An out-of-range ticket is
            // ignored rather than treated as a fatal error.
            if (ticket.lifetime <= 0 || ticket.lifetime > MAX_LIFETIME) {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[0])) {
                    SSLLogger.fine(strings[1] + ticket.lifetime, ticket);
                }

                return;
            }

            // Client tickets go to the client session cache; the server side uses the server
            // cache.
            SessionContextImpl sessionContext = (SessionContextImpl) keyMaterial.context.engineGetClientSessionContext();

            // A cache timeout above seven days makes the ticket unusable, so it is discarded
            // rather than cached.
            if (sessionContext.getSessionTimeout() > MAX_LIFETIME) {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[0])) {
                    SSLLogger.fine(strings[4]);
                }

                return;
            }

            KeySchedule keySchedule = keyMaterial.connection.keySchedule;
            SecretKey resumptionMasterSecret = keySchedule.getResumptionMasterSecret();

            // Without the resumption master secret no PSK can be derived, so the ticket is
            // dropped.
            if (resumptionMasterSecret == null) {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[0])) {
                    SSLLogger.fine(strings[5]);
                }

                return;
            }

            // Uses the connection's negotiated hash and the received nonce, mirroring the server's
            // derivation, so both sides reach the same PSK.
            SecretKey psk = SessionTickets.deriveKey(keySchedule.getSuite().hashAlg, resumptionMasterSecret,
                    ticket.nonce);
            KeyContext keyContext = new KeyContext(true, keyMaterial.context.getSecureRandom());
            // The child schedule is linked to the current one before the PSK, age add and identity
            // are set on it and it is put in the cache.
            KeySchedule newSchedule = new KeySchedule(keySchedule, keyContext);

            keySchedule.addChild(newSchedule);
            newSchedule.setPreSharedKey(psk);
            newSchedule.setTicketAgeAdd(ticket.ticketAgeAdd);
            newSchedule.setPskIdentity(ticket.ticket);
            sessionContext.put(newSchedule);
            // Reached only after the ticket is stored; every early return above skips this call.
            keyMaterial.connection.finishPostHandshake();
        }
    }

    // Strings are kept masked and unmasked when the class loads.
    static {
        // Builds this class's strings first; deriveKey reads them, and the handler singletons are
        // created only afterwards.
        String[] decoded = new String[3];
        int index = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u0014';
        int offset = -1;
        int seed = 27;

        // Same length-prefixed, position-keyed XOR layout, with a single table.
        while (true) {
            if (encodedLength == 0) break;
            offset += 1;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;

            do {
                int key = pos % 7 == 0 ? 88
                        : pos % 7 == 1 ? 9
                        : pos % 7 == 2 ? 103
                        : pos % 7 == 3 ? 113
                        : pos % 7 == 4 ? 4
                        : pos % 7 == 5 ? 49
                        : 103;

                chars[pos] = (char) (chars[pos] ^ (seed ^ key));
                pos += 1;
            } while (pos < chars.length);

            decoded[index++] = new String(chars).intern();
            offset += chunkLength;

            if (offset >= encodedLength) {
                break;
            }

            chunkLength = encoded.charAt(offset);
        }

        strings = decoded;
        consumer = new NewSessionTicketConsumer();
        handshakeProducer = new NewSessionTicketProducer();
        extensionProducer = new UnsupportedExtensionProducer();
    }

    private static final class NewSessionTicketProducer implements HandshakeProducer {
        private static final String[] strings;

        // Strings are kept masked in two tables and unmasked when the class loads.
        static {
            String[] decoded = new String[7];
            int index = 0;
            String encoded = "";
            int encodedLength = encoded.length();
            char chunkLength = '\r';
            int offset = -1;
            int seed = 124;
            boolean secondPart = false;

            while (true) {
                if (encodedLength == 0) break;
                offset += 1;
                char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
                int pos = 0;

                do {
                    int key = pos % 7 == 0 ? 45
                            : pos % 7 == 1 ? 27
                            : pos % 7 == 2 ? 76
                            : pos % 7 == 3 ? 47
                            : pos % 7 == 4 ? 58
                            : pos % 7 == 5 ? 118
                            : 15;

                    chars[pos] = (char) (chars[pos] ^ (seed ^ key));
                    pos += 1;
                } while (pos < chars.length);

                decoded[index++] = new String(chars).intern();
                offset += chunkLength;

                if (offset < encodedLength) {
                    chunkLength = encoded.charAt(offset);
                    continue;
                }

                if (secondPart) {
                    break;
                }

                encoded = "";
                encodedLength = encoded.length();
                chunkLength = '\r';
                offset = -1;
                seed = 47;
                secondPart = true;
            }

            strings = decoded;
        }

        @Override
        public byte[] produce(HandshakeMessage message) throws IOException {
            // The caller must pass a ServerHandshakeContext.
            ServerHandshakeContext serverContext = (ServerHandshakeContext) message;

            // A pending ticket request becomes an active one for the duration of this call. It is
            // cleared at the end only on the path that writes a ticket.
            if (serverContext.connection.ticketPending) {
                serverContext.connection.ticketPending = false;
                serverContext.connection.ticketRequested = true;
            }

            // Non-resumable sessions never get a ticket; null means nothing was produced.
            if (!serverContext.keySchedule.isRejoinable()) {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[5])) {
                    SSLLogger.fine(strings[6]);
                }

                return null;
            }

            PskExtensions.PskKeyExchangeModesExtension modes = (PskExtensions.PskKeyExchangeModesExtension) serverContext.requestedExtensions.get(SSLExtension.PSK_KEY_EXCHANGE_MODES);

            // A ticket is sent only if the client listed the PSK-with-DHE mode. A missing
            // extension counts as not listed.
            if (modes == null || !modes.contains(PskExtensions.PskKeyExchangeMode.PSK_DHE_KE)) {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[0])) {
                    SSLLogger.fine(strings[1]);
                }

                return null;
            }

            SessionContextImpl sessionContext = (SessionContextImpl) serverContext.context.engineGetServerSessionContext();
            // The new KeyContext supplies the id that becomes both the ticket bytes and the stored
            // PSK identity.
            KeyContext keyContext = new KeyContext(true, serverContext.context.getSecureRandom());
            SecretKey resumptionMasterSecret = serverContext.keySchedule.getResumptionMasterSecret();

            if (resumptionMasterSecret == null) {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[0])) {
                    SSLLogger.fine(strings[3]);
                }

                return null;
            }

            // A fresh nonce from the current schedule makes each ticket's PSK differ even though
            // they share one resumption master secret.
            byte[] nonce = serverContext.keySchedule.nextTicketNonce().toByteArray();
            SecretKey psk = SessionTickets.deriveKey(serverContext.cipherSuite.hashAlg, resumptionMasterSecret,
                    nonce);
            // The cache timeout becomes the advertised lifetime, and it must not exceed seven
            // days.
            int sessionTimeout = sessionContext.getSessionTimeout();

            if (sessionTimeout > MAX_LIFETIME) {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[0])) {
                    SSLLogger.fine(strings[4]);
                }

                return null;
            }

            // The constructor draws ticketAgeAdd, so the ticket must exist before that value is
            // copied into the new schedule below.
            NewSessionTicket ticket = new NewSessionTicket(serverContext, sessionTimeout, serverContext.context.getSecureRandom(),
                    nonce, keyContext.getId());

            if (SSLLogger.isOn && SSLLogger.isOn(strings[0])) {
                SSLLogger.fine(strings[2], ticket);
            }

            // Links a child schedule holding the PSK, identity and age add, then caches it before
            // the ticket is written, so a later resumption can find it.
            KeySchedule newSchedule = new KeySchedule(serverContext.keySchedule, keyContext);

            serverContext.keySchedule.addChild(newSchedule);
            newSchedule.setPreSharedKey(psk);
            newSchedule.setPskIdentity(keyContext.getId());
            newSchedule.setTicketAgeAdd(ticket.ticketAgeAdd);
            sessionContext.put(newSchedule);
            // The message is written and flushed here directly, not returned to the caller.
            ticket.write(serverContext.output);
            serverContext.output.flush();

            if (serverContext.connection.ticketRequested) {
                serverContext.connection.ticketRequested = false;
            }

            // Always null, on every path; output already happened above when a ticket was sent.
            return null;
        }
    }

    /**
     * Registered as the extension producer; any call throws ProviderException, so no extension is
     * ever produced through it.
     */
    private static final class UnsupportedExtensionProducer implements ExtensionProducer {
        private static final String text;

        // The message is kept masked and unmasked when the class loads.
        static {
            char[] chars = "".toCharArray();
            int seed = 48;
            int pos = 0;

            if (chars.length > 0)
            do {
                int key = pos % 7 == 0 ? 111
                        : pos % 7 == 1 ? 120
                        : pos % 7 == 2 ? 97
                        : pos % 7 == 3 ? 53
                        : pos % 7 == 4 ? 34
                        : pos % 7 == 5 ? 34
                        : 55;

                chars[pos] = (char) (chars[pos] ^ (seed ^ key));
                pos += 1;
            } while (pos < chars.length);

            text = new String(chars).intern();
        }

        @Override
        public byte[] produce(HandshakeMessage message,
                              Handshaking.ConnectionContext connectionContext) throws IOException {
            throw new ProviderException(text);
        }
    }

    /**
     * Expands the resumption master secret with an HKDF info block made of a fixed label, the
     * ticket nonce and the output length. The output length is the hash length, such as 32 bytes
     * for a 32-byte hash.
     */
    private static SecretKey deriveKey(CipherSuite.HashAlgorithm hashAlgorithm, SecretKey resumptionMasterSecret,
                                       byte[] nonce) throws IOException {
        try {
            Hmac hmac = new Hmac(hashAlgorithm.name);
            // The label is turned into bytes with ISO-8859-1, mapping each character to one byte.
            byte[] hkdfInfo = KeyExpander.createHkdfInfo(strings[1].getBytes(StandardCharsets.ISO_8859_1),
                    nonce, hashAlgorithm.hashLength);

            return hmac.expand(resumptionMasterSecret, hkdfInfo, hashAlgorithm.hashLength,
                    strings[2]);
        } catch (GeneralSecurityException gse) {
            // Crypto failures surface as a handshake exception, keeping the original as its cause.
            throw (SSLHandshakeException) new SSLHandshakeException(strings[0]).initCause(gse);
        }
    }
}
