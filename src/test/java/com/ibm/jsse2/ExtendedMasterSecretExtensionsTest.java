/*
 * Tests the extended master secret handlers on hand-built client and server handshake contexts.
 * The cases cover offering the extension, echoing it, recording it from hellos, refusing malformed
 * or unoffered data, and deciding whether a resumption may go on. A fatal failure is checked
 * through the connection's alert and closed flag. The switches extendedMasterSecretEnabled,
 * fallbackAllowed and requireExtendedMasterSecret are static fields of HandshakeConfig. Tests
 * change them in place, and restoreDefaults puts them back after each test.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.ExtendedMasterSecretExtensions.*;
import static com.ibm.jsse2.SSLExtension.CH_EXTENDED_MASTER_SECRET;
import static com.ibm.jsse2.SSLExtension.SH_EXTENDED_MASTER_SECRET;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ExtendedMasterSecretExtensionsTest {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    @AfterEach
    void restoreDefaults() {
        // These settings are shared by every test. Without the reset, a test that disables the
        // extension or fallback would change the outcome of the tests that run after it.
        HandshakeConfig.extendedMasterSecretEnabled = true;
        HandshakeConfig.fallbackAllowed = true;
        HandshakeConfig.requireExtendedMasterSecret = false;
    }

    private static ClientHandshakeContext client() {
        // Built with an empty property map. Each test sets the versions and extension lists on the
        // context by hand.
        return new ClientHandshakeContext(new TlsContext(RANDOM), new Transport(), new HandshakeConfig(Map.of()));
    }

    /** A server handshake that may use the extension, with its key material settled. */
    private static ServerHandshakeContext server() {
        ServerHandshakeContext shc = new ServerHandshakeContext(new TlsContext(RANDOM), new Transport(),
                new HandshakeConfig(Map.of()), null);
        // Marks the ClientHello extension as enabled and sets TLS 1.2 as the version. The
        // unsettled case below clears the version to show that the consumer then records nothing.
        shc.handshakeExtensions.add(CH_EXTENDED_MASTER_SECRET);
        shc.keyMaterial.version = ProtocolVersion.TLS12;
        return shc;
    }

    private static KeySchedule session(boolean extendedMasterSecret) {
        // The cases vary only the extendedMasterSecret flag of the session.
        KeySchedule session = new KeySchedule(null, new KeyContext(true, RANDOM));
        session.extendedMasterSecret = extendedMasterSecret;
        return session;
    }

    /**
     * Makes the handshake look like a resumption of a session made with or without the extended
     * master secret.
     */
    private static void resume(KeyMaterial handshake, boolean extendedMasterSecret) {
        handshake.resuming = true;
        handshake.resumedSession = session(extendedMasterSecret);
    }

    /**
     * A fatal failure must both throw and leave its alert recorded with the connection closed, as
     * Transport.fatal does.
     */
    private static void assertFatal(Alert alert, KeyMaterial handshake, Executable handler) {
        assertThrows(SSLException.class, handler);
        assertEquals(alert, handshake.connection.alert);
        assertTrue(handshake.connection.closed);
    }

    @Test
    void clientHelloProducerOffersExtension() throws Exception {
        ClientHandshakeContext chc = client();
        chc.handshakeExtensions.add(CH_EXTENDED_MASTER_SECRET);
        chc.connection.sessionState.version = ProtocolVersion.TLS12;

        // The extension carries no data, so the producer returns an empty array and records the
        // extension as offered.
        assertArrayEquals(new byte[0], chNetworkProducer.produce(chc, null));
        assertTrue(chc.extensions.containsKey(CH_EXTENDED_MASTER_SECRET));

        ClientHandshakeContext resumingLegacy = client();
        resumingLegacy.handshakeExtensions.add(CH_EXTENDED_MASTER_SECRET);
        resumingLegacy.connection.sessionState.version = ProtocolVersion.TLS12;
        // A resumable peer session made without the extended master secret makes the producer
        // return null, sending nothing.
        resumingLegacy.peerSession = session(false);
        assertNull(chNetworkProducer.produce(resumingLegacy, null));

        // With the feature off, nothing is produced or recorded even though the handshake lists
        // the extension.
        HandshakeConfig.extendedMasterSecretEnabled = false;
        ClientHandshakeContext disabled = client();
        disabled.handshakeExtensions.add(CH_EXTENDED_MASTER_SECRET);
        disabled.connection.sessionState.version = ProtocolVersion.TLS12;
        assertNull(chNetworkProducer.produce(disabled, null));
        assertTrue(disabled.extensions.isEmpty());
    }

    @Test
    void clientHelloConsumerRecordsExtension() throws Exception {
        ServerHandshakeContext shc = server();
        // duplicate gives each call its own position, so reading never moves the shared EMPTY
        // buffer.
        chOnLoadConsumer.consume(shc, null, EMPTY.duplicate());
        assertTrue(shc.extensions.containsKey(CH_EXTENDED_MASTER_SECRET));

        ServerHandshakeContext legacy = server();
        resume(legacy, false);
        chOnLoadConsumer.consume(legacy, null, EMPTY.duplicate());
        // A resumed session that lacks the extended master secret makes the consumer drop the
        // resumption. It clears both resuming and resumedSession.
        assertFalse(legacy.resuming);
        assertNull(legacy.resumedSession);

        ServerHandshakeContext unsettled = server();
        unsettled.keyMaterial.version = null;
        chOnLoadConsumer.consume(unsettled, null, EMPTY.duplicate());
        assertTrue(unsettled.extensions.isEmpty());

        ServerHandshakeContext malformed = server();
        // One byte of data where the extension must be empty is a fatal unexpected_message.
        assertFatal(Alert.UNEXPECTED_MESSAGE, malformed,
                () -> chOnLoadConsumer.consume(malformed, null, ByteBuffer.wrap(new byte[] {0})));
    }

    @Test
    void serverHelloProducerEchoesExtension() throws Exception {
        ServerHandshakeContext shc = server();
        shc.peerSession = session(true);
        // The extension is echoed only when the peer session used the extended master secret.
        assertArrayEquals(new byte[0], shNetworkProducer.produce(shc, null));
        assertTrue(shc.extensions.containsKey(SH_EXTENDED_MASTER_SECRET));

        ServerHandshakeContext legacy = server();
        legacy.peerSession = session(false);
        assertNull(shNetworkProducer.produce(legacy, null));
        assertTrue(legacy.extensions.isEmpty());
    }

    @Test
    void serverHelloConsumerAcceptsOnlyWhatWasOffered() throws Exception {
        ClientHandshakeContext chc = client();
        // The client records what it offered in extensions. The ServerHello consumer needs that
        // entry to accept the echo.
        chc.extensions.put(CH_EXTENDED_MASTER_SECRET, ExtendedMasterSecretExtension.INSTANCE);
        shOnLoadConsumer.consume(chc, null, EMPTY.duplicate());
        assertTrue(chc.extensions.containsKey(SH_EXTENDED_MASTER_SECRET));

        ClientHandshakeContext notOffered = client();
        // An echo of an extension the client never offered is a fatal unsupported_extension.
        assertFatal(Alert.UNSUPPORTED_EXTENSION, notOffered,
                () -> shOnLoadConsumer.consume(notOffered, null, EMPTY.duplicate()));

        ClientHandshakeContext malformed = client();
        malformed.extensions.put(CH_EXTENDED_MASTER_SECRET, ExtendedMasterSecretExtension.INSTANCE);
        assertFatal(Alert.UNEXPECTED_MESSAGE, malformed,
                () -> shOnLoadConsumer.consume(malformed, null, ByteBuffer.wrap(new byte[] {0})));

        ClientHandshakeContext legacy = client();
        legacy.extensions.put(CH_EXTENDED_MASTER_SECRET, ExtendedMasterSecretExtension.INSTANCE);
        resume(legacy, false);
        // When resuming a session without the extended master secret, the echo is refused and the
        // ServerHello entry is never recorded.
        assertFatal(Alert.UNSUPPORTED_EXTENSION, legacy,
                () -> shOnLoadConsumer.consume(legacy, null, EMPTY.duplicate()));
        assertFalse(legacy.extensions.containsKey(SH_EXTENDED_MASTER_SECRET));
    }

    @Test
    void serverFinishedConsumerChecksResumption() throws Exception {
        ServerHandshakeContext fresh = server();
        // Called with no extension present. A fresh handshake under the defaults passes without an
        // alert.
        heOnLoadConsumer.consume(fresh, null);
        assertNull(fresh.connection.alert);

        ServerHandshakeContext resumedWithSecret = server();
        resume(resumedWithSecret, true);
        // On the server, a resumption fails whether or not the old session had the secret.
        assertFatal(Alert.HANDSHAKE_FAILURE, resumedWithSecret,
                () -> heOnLoadConsumer.consume(resumedWithSecret, null));

        ServerHandshakeContext legacy = server();
        resume(legacy, false);
        assertFatal(Alert.HANDSHAKE_FAILURE, legacy, () -> heOnLoadConsumer.consume(legacy, null));

        // With requireExtendedMasterSecret on, the server drops a legacy resumption for a full
        // handshake instead of failing.
        HandshakeConfig.requireExtendedMasterSecret = true;
        ServerHandshakeContext dropped = server();
        resume(dropped, false);
        heOnLoadConsumer.consume(dropped, null);
        assertFalse(dropped.resuming);
        assertNull(dropped.resumedSession);

        // requireExtendedMasterSecret is still on from above. With fallback also disallowed, even
        // a fresh handshake without the extension fails.
        HandshakeConfig.fallbackAllowed = false;
        ServerHandshakeContext noFallback = server();
        assertFatal(Alert.HANDSHAKE_FAILURE, noFallback, () -> heOnLoadConsumer.consume(noFallback, null));
    }

    @Test
    void clientFinishedConsumerChecksResumption() throws Exception {
        ClientHandshakeContext fresh = client();
        feOnLoadConsumer.consume(fresh, null);
        assertNull(fresh.connection.alert);

        ClientHandshakeContext resumedWithSecret = client();
        resume(resumedWithSecret, true);
        assertFatal(Alert.HANDSHAKE_FAILURE, resumedWithSecret,
                () -> feOnLoadConsumer.consume(resumedWithSecret, null));

        ClientHandshakeContext legacy = client();
        resume(legacy, false);
        // The client legacy case also needs TLS 1.2 as the version before the check fails.
        legacy.keyMaterial.version = ProtocolVersion.TLS12;
        assertFatal(Alert.HANDSHAKE_FAILURE, legacy, () -> feOnLoadConsumer.consume(legacy, null));

        HandshakeConfig.requireExtendedMasterSecret = true;
        ClientHandshakeContext required = client();
        resume(required, false);
        required.keyMaterial.version = ProtocolVersion.TLS12;
        // With requireExtendedMasterSecret on, the client lets a legacy resumption pass without an
        // alert.
        feOnLoadConsumer.consume(required, null);
        assertNull(required.connection.alert);

        HandshakeConfig.fallbackAllowed = false;
        ClientHandshakeContext noFallback = client();
        // Both settings changed above still hold, so a fresh client handshake fails as well.
        assertFatal(Alert.HANDSHAKE_FAILURE, noFallback, () -> feOnLoadConsumer.consume(noFallback, null));
    }

    @Test
    void describerNeverThrows() {
        // Empty data and one unexpected byte must both be described without an exception.
        assertDoesNotThrow(() -> describer.describe(EMPTY.duplicate()));
        assertDoesNotThrow(() -> describer.describe(ByteBuffer.wrap(new byte[] {1})));
    }
}
