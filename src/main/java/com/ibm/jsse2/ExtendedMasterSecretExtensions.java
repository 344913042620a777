/*
 * Sends, checks and records an extension whose body must be empty, and reconciles it with session
 * resumption on both the client and the server. On the client, the ClientHello producer records
 * the extension in the context's extensions map, and the ServerHello consumer later requires that
 * entry before accepting the server's copy. On the server, the ClientHello consumer validates the
 * peer's copy, records it and may drop a resumption. The ServerHello producer then echoes the
 * extension when the peer session's extendedMasterSecret flag is set. Consumers share the
 * handshake context's resuming and resumedSession fields and the HandshakeConfig flags, and end
 * the handshake through connectionContext.fatal.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLProtocolException;

final class ExtendedMasterSecretExtensions {
   /**
    * Shared, stateless handler instances, one per handshake role; every call works only on the
    * context passed in, so they can serve concurrent connections.
    */
   static final ExtensionProducer chNetworkProducer = new ClientHelloProducer();
   static final SSLExtension.ExtensionConsumer chOnLoadConsumer = new ClientHelloConsumer();
   static final HandshakeConsumer heOnLoadConsumer = new ServerFinishedConsumer();
   static final ExtensionProducer shNetworkProducer = new ServerHelloProducer();
   static final SSLExtension.ExtensionConsumer shOnLoadConsumer = new ServerHelloConsumer();
   static final HandshakeConsumer feOnLoadConsumer = new ClientFinishedConsumer();
   static final ExtensionDescriber describer = new ExtendedMasterSecretDescriber();

   // Decodes length-prefixed, XOR-masked strings from packed into target starting at index; returns the next free index.
   private static int unpack(String[] target, int index, String packed, char firstLength, int seed, int[] mask) {
      int length = packed.length();
      char chunkLength = firstLength;
      int position = -1;
      while (true) {
         if (length == 0) return index;
         position++;
         // Assumes the stored lengths fit inside packed; a length that runs past the end makes
         // substring throw during class initialization.
         char[] chars = packed.substring(position, position + chunkLength).toCharArray();
         int i = 0;
         do {
            // The mask index is the position within the current chunk, so the seven-entry pattern
            // restarts at every string.
            chars[i] = (char) (chars[i] ^ (seed ^ mask[i % 7]));
            i++;
         } while (i < chars.length);
         target[index++] = new String(chars).intern();
         // The scan ends once position reaches or passes the end, and the returned index lets a
         // second call keep filling the same array.
         if ((position += chunkLength) >= length) {
            return index;
         }
         chunkLength = packed.charAt(position);
      }
   }

   private static final class ExtendedMasterSecretDescriber implements ExtensionDescriber {
      @Override
      public String describe(ByteBuffer buffer) {
         try {
            // The extension is parsed only for validation; a body with leftover bytes makes
            // describe return the exception message instead of a rendering.
            return new ExtendedMasterSecretExtension(buffer).toString();
         } catch (IOException e) {
            return e.getMessage();
         }
      }
   }

   private static final class ClientFinishedConsumer implements HandshakeConsumer {
      private static final String[] MESSAGES;

      static {
         String[] messages = new String[3];
         unpack(messages, 0, "", '>', 127, new int[] {86, 98, 54, 62, 33, 119, 53});
         MESSAGES = messages;
      }

      @Override
      public void consume(HandshakeMessage message, Handshaking.ConnectionContext context) throws IOException {
         // Client-side consumer, so the message is taken to be the client context; any other
         // subtype fails here with ClassCastException.
         ClientHandshakeContext chc = (ClientHandshakeContext)message;

         try {
            // Fails every handshake while the extension is enabled and fallback is disallowed,
            // before any resumption check runs.
            if (HandshakeConfig.extendedMasterSecretEnabled && !HandshakeConfig.fallbackAllowed) {
               throw chc.connectionContext.fatal(Alert.HANDSHAKE_FAILURE, MESSAGES[1]);
            }

            if (chc.resuming && chc.resumedSession != null) {
               if (chc.resumedSession.extendedMasterSecret) {
                  throw chc.connectionContext.fatal(Alert.HANDSHAKE_FAILURE, MESSAGES[0]);
               }

               // When disabled or strictly required, the key-material check below is skipped for
               // this resumption.
               if (!HandshakeConfig.extendedMasterSecretEnabled || HandshakeConfig.requireExtendedMasterSecret) {
                  return;
               }

               if (chc.keyMaterial.isValid()) {
                  throw chc.connectionContext.fatal(Alert.HANDSHAKE_FAILURE, MESSAGES[2]);
               }
            }
         } catch (IOException e) {
            // asIOException returns its argument unchanged, so the original exception, including
            // one built by fatal, is rethrown as is.
            throw asIOException(e);
         }
      }

      private static IOException asIOException(IOException e) {
         return e;
      }
   }

   private static final class ServerFinishedConsumer implements HandshakeConsumer {
      private static final String[] MESSAGES;

      static {
         String[] messages = new String[7];
         int[] mask = new int[] {42, 75, 35, 8, 5, 30, 122};
         // The second call starts at the count the first one returned, so both packed inputs fill
         // one array in order.
         int count = unpack(messages, 0, "", '\u001e', 82, mask);
         unpack(messages, count, "", ',', 108, mask);
         MESSAGES = messages;
      }

      @Override
      public void consume(HandshakeMessage message, Handshaking.ConnectionContext context) throws IOException {
         ServerHandshakeContext shc = (ServerHandshakeContext)message;

         try {
            if (shc.handshakeExtensions.contains(SSLExtension.CH_EXTENDED_MASTER_SECRET) && HandshakeConfig.extendedMasterSecretEnabled) {
               // Reached only when the client offered the extension and it is enabled. With valid
               // key material and fallback disallowed, the else branch ends the handshake instead.
               if (!shc.keyMaterial.isValid() || HandshakeConfig.fallbackAllowed) {
                  if (shc.resuming && shc.resumedSession != null) {
                     if (shc.resumedSession.extendedMasterSecret) {
                        throw shc.connectionContext.fatal(Alert.HANDSHAKE_FAILURE, MESSAGES[6]);
                     }

                     // When not strictly required, a resumed non-extended session is refused
                     // outright; only in strict mode does the code fall back to a full handshake.
                     if (!HandshakeConfig.requireExtendedMasterSecret) {
                        throw shc.connectionContext.fatal(Alert.HANDSHAKE_FAILURE, MESSAGES[3]);
                     }

                     // Both fields are cleared together so nothing later still treats the dropped
                     // session as resumable.
                     shc.resuming = false;
                     shc.resumedSession = null;
                     if (SSLLogger.isOn && SSLLogger.isOn(MESSAGES[1])) {
                        SSLLogger.fine(MESSAGES[4]);
                     }
                  }
               } else {
                  throw shc.connectionContext.fatal(Alert.HANDSHAKE_FAILURE, MESSAGES[5]);
               }
            } else if (SSLLogger.isOn && SSLLogger.isOn(MESSAGES[2])) {
               SSLLogger.fine(MESSAGES[0] + SSLExtension.CH_EXTENDED_MASTER_SECRET.name);
            }

         } catch (IOException e) {
            throw asIOException(e);
         }
      }

      private static IOException asIOException(IOException e) {
         return e;
      }
   }

   private static final class ServerHelloConsumer implements SSLExtension.ExtensionConsumer {
      private static final String[] MESSAGES;

      static {
         String[] messages = new String[2];
         unpack(messages, 0, "", 'P', 111, new int[] {126, 8, 47, 76, 22, 116, 90});
         MESSAGES = messages;
      }

      @Override
      public void consume(HandshakeMessage message, Handshaking.ConnectionContext context, ByteBuffer buffer) throws IOException {
         ClientHandshakeContext chc = (ClientHandshakeContext)message;
         // Holds what the client recorded when it produced its ClientHello; absence means the
         // server answered an extension the client never sent.
         ExtendedMasterSecretExtension extendedMasterSecretExt = (ExtendedMasterSecretExtension)chc.extensions.get(SSLExtension.CH_EXTENDED_MASTER_SECRET);

         try {
            if (extendedMasterSecretExt == null) {
               throw chc.connectionContext.fatal(Alert.UNSUPPORTED_EXTENSION, MESSAGES[1]);
            }
         } catch (IOException e) {
            throw asIOException(e);
         }

         try {
            // Constructed only to reject a non-empty body; a parse error becomes an
            // UNEXPECTED_MESSAGE alert.
            new ExtendedMasterSecretExtension(buffer);
         } catch (IOException e) {
            throw chc.connectionContext.fatal(Alert.UNEXPECTED_MESSAGE, e);
         }

         try {
            // A server may not add the extension to a resumption of a session created without it,
            // so that case fails with UNSUPPORTED_EXTENSION.
            if (chc.resuming && chc.resumedSession != null && !chc.resumedSession.extendedMasterSecret) {
               throw chc.connectionContext.fatal(Alert.UNSUPPORTED_EXTENSION, MESSAGES[0]);
            }
         } catch (IOException e) {
            throw asIOException(e);
         }

         // Recorded only after every check passes, so the map never marks an answer that was
         // rejected.
         chc.extensions.put(SSLExtension.SH_EXTENDED_MASTER_SECRET, ExtendedMasterSecretExtension.INSTANCE);
      }

      private static IOException asIOException(IOException e) {
         return e;
      }
   }

   private static final class ServerHelloProducer implements ExtensionProducer {
      @Override
      public byte[] produce(HandshakeMessage message, Handshaking.ConnectionContext context) throws IOException {
         ServerHandshakeContext shc = (ServerHandshakeContext)message;
         // Echoes the extension only for sessions flagged as using it. The empty array is the
         // extension's whole body, matching the parser's rule that no bytes may remain.
         if (shc.peerSession.extendedMasterSecret) {
            shc.extensions.put(SSLExtension.SH_EXTENDED_MASTER_SECRET, ExtendedMasterSecretExtension.INSTANCE);
            return new byte[0];
         } else {
            return null;
         }
      }
   }

   private static final class ClientHelloConsumer implements SSLExtension.ExtensionConsumer {
      private static final String[] MESSAGES;

      static {
         String[] messages = new String[4];
         int[] mask = new int[] {43, 79, 48, 95, 109, 43, 69};
         int count = unpack(messages, 0, "", 'K', 95, mask);
         unpack(messages, count, "", '\u001e', 87, mask);
         MESSAGES = messages;
      }

      @Override
      public void consume(HandshakeMessage message, Handshaking.ConnectionContext context, ByteBuffer buffer) throws IOException {
         ServerHandshakeContext shc = (ServerHandshakeContext)message;

         try {
            // All three conditions must hold; otherwise the extension is ignored, and with logging
            // on its name is reported.
            if (shc.handshakeExtensions.contains(SSLExtension.CH_EXTENDED_MASTER_SECRET) && HandshakeConfig.extendedMasterSecretEnabled && shc.keyMaterial.isValid()) {
               try {
                  new ExtendedMasterSecretExtension(buffer);
               } catch (IOException e) {
                  throw shc.connectionContext.fatal(Alert.UNEXPECTED_MESSAGE, e);
               }

               // A client offering the extension while resuming a session made without it gets a
               // full handshake: the resumption is abandoned rather than failed.
               if (shc.resuming && shc.resumedSession != null && !shc.resumedSession.extendedMasterSecret) {
                  shc.resuming = false;
                  shc.resumedSession = null;
                  if (SSLLogger.isOn && SSLLogger.isOn(MESSAGES[3])) {
                     SSLLogger.fine(MESSAGES[0]);
                  }
               }

               shc.extensions.put(SSLExtension.CH_EXTENDED_MASTER_SECRET, ExtendedMasterSecretExtension.INSTANCE);
            } else if (SSLLogger.isOn && SSLLogger.isOn(MESSAGES[1])) {
               SSLLogger.fine(MESSAGES[2] + SSLExtension.CH_EXTENDED_MASTER_SECRET.name);
            }

         } catch (IOException e) {
            throw asIOException(e);
         }
      }

      private static IOException asIOException(IOException e) {
         return e;
      }
   }

   private static final class ClientHelloProducer implements ExtensionProducer {
      private static final String[] MESSAGES;

      static {
         String[] messages = new String[2];
         unpack(messages, 0, "", '\r', 80, new int[] {1, 37, 120, 45, 76, 112, 117});
         MESSAGES = messages;
      }

      @Override
      public byte[] produce(HandshakeMessage message, Handshaking.ConnectionContext context) throws IOException {
         ClientHandshakeContext chc = (ClientHandshakeContext)message;

         try {
            if (chc.handshakeExtensions.contains(SSLExtension.CH_EXTENDED_MASTER_SECRET) && HandshakeConfig.extendedMasterSecretEnabled && chc.connectionContext.sessionState.isValid()) {
               // When a prior session exists without the flag, the extension is withheld so that
               // the resumption stays consistent with that session.
               if (chc.peerSession != null && !chc.peerSession.extendedMasterSecret) {
                  return null;
               } else {
                  // This entry is what the ServerHello consumer later checks before accepting the
                  // server's copy.
                  chc.extensions.put(SSLExtension.CH_EXTENDED_MASTER_SECRET, ExtendedMasterSecretExtension.INSTANCE);
                  return new byte[0];
               }
            } else {
               if (SSLLogger.isOn && SSLLogger.isOn(MESSAGES[0])) {
                  SSLLogger.fine(MESSAGES[1]);
               }

               return null;
            }
         } catch (IOException e) {
            throw asIOException(e);
         }
      }

      private static IOException asIOException(IOException e) {
         return e;
      }
   }

   static final class ExtendedMasterSecretExtension implements SSLExtension.ExtensionValue {
      /**
       * Holds no data, so one shared instance stands for every occurrence in the extensions maps.
       */
      static final ExtendedMasterSecretExtension INSTANCE;
      private static final String[] MESSAGES;

      static {
         String[] messages = new String[2];
         unpack(messages, 0, "", '8', 38, new int[] {63, 124, 90, 48, 19, 37, 18});
         MESSAGES = messages;
         INSTANCE = new ExtendedMasterSecretExtension();
      }

      private ExtendedMasterSecretExtension() {
      }

      /**
       * Accepts only an empty remaining buffer; any leftover byte raises SSLProtocolException,
       * which callers turn into an alert or a description.
       */
      private ExtendedMasterSecretExtension(ByteBuffer buffer) throws IOException {
         if (buffer.hasRemaining()) {
            throw new SSLProtocolException(MESSAGES[0]);
         }
      }

      @Override
      public String toString() {
         // Every instance renders the same fixed text, since the extension carries no fields.
         return MESSAGES[1];
      }
   }
}
