/*
 * Checks TLS 1.3 NewSessionTicket handling. A parsed ticket must frame back to the same bytes, and
 * ticket extensions are filtered by the client's configured set. A server-made ticket must
 * round-trip through the client parser. Malformed bodies must raise an illegal_parameter alert,
 * and the consumer and producer must leave state untouched when a ticket cannot be used or backed.
 * Helpers build fresh client and server contexts, parse hex through the parsing constructor, and
 * capture what write() emits through a HandshakeOutStream over a byte sink. Each test builds its
 * own contexts, so only the SecureRandom and HexFormat constants are shared.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class SessionTicketsTest {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HexFormat HEX = HexFormat.of();
    /** Lifetime 3600, age add 0x01020304, nonce 00, ticket DEADBEEF, no extensions. */
    private static final String TICKET = "00000e10" + "01020304" + "0100" + "0004deadbeef";

    /**
     * postHandshake starts true so later checks can see whether consuming a ticket clears it. The
     * extensions map decides which ticket extensions the parser keeps.
     */
    private static ClientHandshakeContext client(Map<Handshaking, SSLExtension[]> extensions) {
        Transport connection = new Transport();
        connection.postHandshake = true;
        return new ClientHandshakeContext(new TlsContext(RANDOM), connection, new HandshakeConfig(extensions));
    }

    private static ServerHandshakeContext server(boolean rejoinable) {
        ServerHandshakeContext shc = new ServerHandshakeContext(new TlsContext(RANDOM), new Transport(),
                new HandshakeConfig(Map.of()), new HandshakeOutStream(new ByteArrayOutputStream()));
        // The rejoinable flag given to the key context decides whether the producer issues a
        // ticket; false makes produce() return null, as the producer test checks.
        shc.keySchedule = new KeySchedule(null, new KeyContext(rejoinable, RANDOM));
        shc.cipherSuite = CipherSuite.TLS_AES_128_GCM_SHA256;
        return shc;
    }

    private static SessionTickets.NewSessionTicket parse(KeyMaterial handshake, String hex) throws Exception {
        return new SessionTickets.NewSessionTicket(handshake, ByteBuffer.wrap(HEX.parseHex(hex)));
    }

    /** The framed message that write() hands on. */
    private static byte[] written(Handshaking.ConnectionContext message) throws Exception {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        HandshakeOutStream output = new HandshakeOutStream(sink);
        message.write(output);
        output.flush();
        return sink.toByteArray();
    }

    /**
     * Prepends the handshake header, type 04 and a three-byte body length. For TICKET plus "0000"
     * (18 bytes) it gives 04000012 followed by the body.
     */
    private static byte[] framed(String body) {
        int length = body.length() / 2;
        return HEX.parseHex(String.format("04%06x", length) + body);
    }

    @Test
    void parsedTicketIsWrittenBackToTheSameBytes() throws Exception {
        SessionTickets.NewSessionTicket ticket = parse(client(Map.of()), TICKET + "0000");

        assertEquals(3600, ticket.lifetime);
        assertEquals(0x01020304, ticket.ticketAgeAdd);
        assertArrayEquals(HEX.parseHex("deadbeef"), ticket.ticket);
        // 18 = 4 lifetime + 4 age add + 2 nonce (length byte and one byte) + 6 ticket (two-byte
        // length and four bytes) + 2 empty extension list length.
        assertEquals(18, ticket.messageLength());
        assertArrayEquals(framed(TICKET + "0000"), written(ticket));
    }

    @Test
    void onlySupportedTicketExtensionsAreKept() throws Exception {
        ClientHandshakeContext chc = client(
                Map.of(Handshaking.NEW_SESSION_TICKET, new SSLExtension[] {SSLExtension.PSK_KEY_EXCHANGE_MODES}));
        // The 14-byte extension list holds an 0x002a entry of 8 bytes and an 0x002d entry of 6
        // bytes. Only 0x002d matches the configured PSK_KEY_EXCHANGE_MODES, so the rewritten list
        // is 6 bytes and the message 16 + 2 + 6 = 24.
        SessionTickets.NewSessionTicket ticket = parse(chc, TICKET + "000e" + "002a000400004000" + "002d00020101");

        assertEquals(24, ticket.messageLength());
        assertArrayEquals(framed(TICKET + "0006002d00020101"), written(ticket));
    }

    @Test
    void producedTicketIsSentAndParsedBack() throws Exception {
        byte[] nonce = {0};
        // The identity from a fresh key context becomes the ticket bytes, so the parsed ticket can
        // be compared with it.
        byte[] identity = new KeyContext(true, RANDOM).getId();
        SessionTickets.NewSessionTicket sent = new SessionTickets.NewSessionTicket(server(true), 7200, RANDOM,
                nonce, identity);

        byte[] bytes = written(sent);
        // messageLength counts only the body, so it is the written size minus the 4-byte handshake
        // header.
        assertEquals(sent.messageLength(), bytes.length - 4);
        // Starting the hex at offset 4 strips the header, since the parsing constructor takes the
        // body alone.
        SessionTickets.NewSessionTicket received = parse(client(Map.of()), HEX.formatHex(bytes, 4, bytes.length));
        assertEquals(7200, received.lifetime);
        assertEquals(sent.ticketAgeAdd, received.ticketAgeAdd);
        assertArrayEquals(nonce, received.nonce);
        assertArrayEquals(identity, received.ticket);
    }

    @Test
    void malformedTicketsAreIllegalParameters() {
        String[] malformed = {
            TICKET.substring(0, 26),             // shorter than the smallest ticket
            "00000e10" + "01020304" + "0100" + "0000" + "00000000", // empty ticket
            "00000e10" + "01020304" + "04aabbccdd" + "0001ff",      // too short for a ticket after the nonce
            TICKET,                              // no extensions
        };
        // A fresh client per case keeps each recorded alert tied to that one parse.
        for (String hex : malformed) {
            ClientHandshakeContext chc = client(Map.of());
            assertThrows(SSLException.class, () -> parse(chc, hex), hex);
            assertEquals(Alert.ILLEGAL_PARAMETER, chc.connection.alert, hex);
        }
    }

    @Test
    void consumerIgnoresTicketsItCannotUse() throws Exception {
        // A lifetime of zero and one of 0x00093a81 (604801 seconds, one past seven days) must both
        // be passed over.
        String[] lifetimes = {"00000000", "00093a81"};
        for (String lifetime : lifetimes) {
            ClientHandshakeContext chc = client(Map.of());
            SessionTickets.consumer.consume(chc, ByteBuffer.wrap(HEX.parseHex(lifetime + TICKET.substring(8) + "0000")));
            // The test reads postHandshake staying true as the ticket being ignored.
            assertTrue(chc.connection.postHandshake, lifetime);
        }

        ClientHandshakeContext longTimeout = client(Map.of());
        // A client session timeout of 604801 seconds makes an otherwise valid 3600-second ticket
        // be ignored too.
        longTimeout.context.engineGetClientSessionContext().sessionTimeout = 604801;
        SessionTickets.consumer.consume(longTimeout, ByteBuffer.wrap(HEX.parseHex(TICKET + "0000")));
        assertTrue(longTimeout.connection.postHandshake);

        ClientHandshakeContext noSecret = client(Map.of());
        // A key schedule built with a null first argument must lead to no child key and no cached
        // session.
        noSecret.connection.keySchedule = new KeySchedule(null, new KeyContext(true, RANDOM));
        SessionTickets.consumer.consume(noSecret, ByteBuffer.wrap(HEX.parseHex(TICKET + "0000")));
        assertTrue(noSecret.connection.postHandshake);
        assertTrue(noSecret.connection.keySchedule.children.isEmpty());
        assertTrue(noSecret.context.engineGetClientSessionContext().sessions.isEmpty());
    }

    @Test
    void producerSendsNoTicketItCannotBack() throws Exception {
        // Without a rejoinable key context, produce() returns null, clears ticketPending, sets
        // ticketRequested and writes nothing.
        ServerHandshakeContext notRejoinable = server(false);
        notRejoinable.connection.ticketPending = true;
        assertNull(SessionTickets.handshakeProducer.produce(notRejoinable));
        assertFalse(notRejoinable.connection.ticketPending);
        assertTrue(notRejoinable.connection.ticketRequested);
        assertEquals(0, notRejoinable.output.size());

        PskExtensions.PskKeyExchangeModesExtension[] modes = {
            null,
            new PskExtensions.PskKeyExchangeModesExtension(PskExtensions.PskKeyExchangeMode.PSK_KE),
            new PskExtensions.PskKeyExchangeModesExtension(PskExtensions.PskKeyExchangeMode.PSK_DHE_KE),
        };
        // In all three cases, no modes extension, PSK_KE only and PSK_DHE_KE, the producer returns
        // null, adds no child key and writes nothing.
        for (PskExtensions.PskKeyExchangeModesExtension mode : modes) {
            ServerHandshakeContext shc = server(true);
            if (mode != null) {
                shc.requestedExtensions.put(SSLExtension.PSK_KEY_EXCHANGE_MODES, mode);
            }
            assertNull(SessionTickets.handshakeProducer.produce(shc));
            assertTrue(shc.keySchedule.children.isEmpty());
            assertEquals(0, shc.output.size());
        }
    }

    @Test
    void ticketExtensionsAreNotProduced() {
        // The ticket extension producer is expected to throw rather than build anything.
        assertThrows(ProviderException.class, () -> SessionTickets.extensionProducer.produce(server(true), null));
    }
}
