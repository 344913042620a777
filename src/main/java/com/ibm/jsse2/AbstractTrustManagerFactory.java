/*
 * Builds JSSE trust manager factories that each hand out a single X509 trust manager. That manager
 * is built from a caller's KeyStore, from a keystore located through system properties, or, for
 * the PKIX subclass, from cert-path parameters. Both engineInit overloads store the manager
 * returned by a subclass's createTrustManager and set a flag, which engineGetTrustManagers
 * requires. loadKeyStore reads the properties in a privileged action, resolves a URL or file path,
 * opens it with privilege, then creates and loads the KeyStore with an optional provider and
 * password. Messages, logger categories and map keys come from tables decoded once per class when
 * it loads.
 */
package com.ibm.jsse2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertPathParameters;
import java.security.cert.PKIXBuilderParameters;
import java.util.HashMap;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/**
 * Base SPI that holds one trust manager and an init flag. Each subclass supplies both
 * createTrustManager overloads, and each engineInit overload routes to one of them.
 */
abstract class AbstractTrustManagerFactory extends TrustManagerFactorySpi {
    private static final String noFileMarker;
    private static final String unusedString;
    private X509TrustManager trustManager = null;
    /**
     * Set only after createTrustManager returns, so an init that throws leaves both fields as they
     * were, and a later init replaces the earlier manager.
     */
    private boolean initialized = false;
    /**
     * Filled by the static block below, and every use site reads a fixed index, so changing the
     * decoding order would change every message, category and property key that uses this table.
     */
    private static final String[] strings;
    
    // Decodes the string table
    static {
        // Entries are stored from index 0 in decoding order. A source that yields more than 30
        // chunks would throw ArrayIndexOutOfBoundsException during class loading.
        String[] decoded = new String[30];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 12;
        int position = -1;
        int key = 120;
        boolean lastPart = false;
        // Each pass steps over one length character, copies chunkLength characters, XORs them and
        // stores the result. The character just after the chunk then gives the next length. For
        // example, with a first length of 12 from position 0, chars 0 to 11 are decoded, position
        // becomes 12, charAt(12) gives length L, and the next pass decodes from 13 to 13+L.
        while (true) {
            // A source of zero length stops the loop before any substring call, so no entry is
            // decoded from it.
            if (dataLength == 0) break;
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 103;
                        break;
                    case 1:
                        mask = 94;
                        break;
                    case 2:
                        mask = 103;
                        break;
                    case 3:
                        mask = 44;
                        break;
                    case 4:
                        mask = 62;
                        break;
                    case 5:
                        mask = 19;
                        break;
                    default:
                        mask = 61;
                        break;
                }
                // The mask cycles through seven values by index mod 7 and is combined with the
                // current key. For example, index 9 gives 9 % 7 = 2, so mask 103, and the
                // character is XORed with 120 ^ 103.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interning lets equal decoded values share one instance, which matters only for
            // identity comparisons. The code itself compares with equals.
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            // After the first source runs out, the loop switches once to a second source with
            // chunk length 4 and key 42. lastPart makes running out of that second source final.
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = 4;
            position = -1;
            key = 42;
            lastPart = true;
        }
        strings = decoded;
        // Two fixed entries are kept in named constants. noFileMarker is the path value for which
        // loadKeyStore opens no stream.
        unusedString = strings[24];
        noFileMarker = strings[16];
    } 
   
   
    @Override
    protected void engineInit(KeyStore store) throws KeyStoreException {
          // A null store means the factory builds its own keystore from system properties through
          // loadKeyStore.
          if (store == null) {
              try {
                  store=loadKeyStore(strings[0]);  
               } catch (SecurityException e) {
                   if (SSLLogger.isOn && SSLLogger.isOn(strings[0]))
                       SSLLogger.fine(strings[14] + e);
                   throw e;
               } catch (Error e) {
                   if (SSLLogger.isOn && SSLLogger.isOn(strings[0]))
                       SSLLogger.fine(strings[8] + e);
                   throw e;
               } catch (RuntimeException e) {
                   if (SSLLogger.isOn && SSLLogger.isOn(strings[0]))
                       SSLLogger.fine(strings[17] + e);
                   throw e;
               } catch (Exception e) {
                   if (SSLLogger.isOn && SSLLogger.isOn(strings[0]))
                       SSLLogger.fine(strings[22] + e);
                   throw new KeyStoreException(strings[10] + e);
               }
           }
    
           // The store can still be null here, because loadKeyStore returns null when the type
           // value is empty. The subclass decides what a null store means.
           trustManager = createTrustManager(store);
           initialized=true;
    }
    abstract X509TrustManager createTrustManager(KeyStore store) throws KeyStoreException;
    abstract X509TrustManager createTrustManager(ManagerFactoryParameters mfp) throws InvalidAlgorithmParameterException;
    @Override
    protected void engineInit(ManagerFactoryParameters mfp) throws InvalidAlgorithmParameterException {
        // No checks are made here. Validating and rejecting mfp is left to the subclass, whose
        // InvalidAlgorithmParameterException goes straight to the caller.
        trustManager=createTrustManager(mfp);
        initialized=true;
    }
    @Override
    protected TrustManager[] engineGetTrustManagers() {
        // Calling before either engineInit overload has completed fails with IllegalStateException
        // rather than returning an empty array.
        if (!initialized) {
            throw new IllegalStateException(strings[15]);
        }
        
        // Each call returns a new one-element array, and every array holds the same manager
        // instance.
        return new TrustManager[] { trustManager } ;
    }
    private static boolean fileExists(final File file) {
        
        // Runs the existence check with this code's own permissions, so under a security manager
        // the caller does not need read permission on the keystore path.
        return ((Boolean) AccessController.doPrivileged(new PrivilegedAction () {
            @Override
            public Object run() {
                
                if (file.exists()) {
                    return Boolean.TRUE;
                }
                else
                    return Boolean.FALSE;
                
            }
            
        })).booleanValue();
    }
    static URI fileToUri(final File file) throws Exception {
        
        // Checked exceptions thrown inside run reach the caller wrapped in
        // PrivilegedActionException, not as IOException.
        return (URI) AccessController.doPrivileged(new PrivilegedExceptionAction() {
            @Override
            public Object run() throws IOException {
                return file.toURI();
            }
        });
    }
    static InputStream openUrlStream(final URL fileURL) throws Exception {
        
        // The stream is opened with this code's permissions. The caller owns it and must close it,
        // which loadKeyStore does in its finally block.
        return (InputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {
            @Override
            public Object run() throws IOException {
                return fileURL.openStream();
            }
        });
    }
    /**
     * Returns a loaded KeyStore, or null when the type value is empty. Throws when a named or
     * default file does not exist. Once a stream has been opened, it is closed on every exit path
     * below.
     */
    static KeyStore loadKeyStore(String provider) throws Exception {
        
            KeyStore store=null;
            InputStream inStream=null;
            String pathname = null;
            String ksProvider = null;
            String ksPassword=null;
            String ksType=null;
            // Filled inside the privileged action so that the System.getProperty reads do not need
            // caller permission. All later lookups read this map instead of calling
            // System.getProperty again.
            HashMap<String,String> props = new HashMap<String,String>();
            
            // Get the file separator character for the platform            
            final String sep = File.separator;
            
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
              private static final String[] propertyNames;

              // Decodes the property name table
              static {
                  // Uses the same decoding scheme as the outer table, with its own masks: key 9
                  // and a first chunk length of 18 for the first source, then key 124 and length
                  // 17 for the second.
                  String[] decoded = new String[12];
                  int count = 0;
                  String data = "";
                  int dataLength = data.length();
                  int chunkLength = 18;
                  int position = -1;
                  int key = 9;
                  boolean lastPart = false;
                  while (true) {
                      if (dataLength == 0) break;
                      position++;
                      char[] chars = data.substring(position, position + chunkLength).toCharArray();
                      int index = 0;
                      do {
                          int mask;
                          switch (index % 7) {
                              case 0:
                                  mask = 103;
                                  break;
                              case 1:
                                  mask = 8;
                                  break;
                              case 2:
                                  mask = 108;
                                  break;
                              case 3:
                                  mask = 121;
                                  break;
                              case 4:
                                  mask = 92;
                                  break;
                              case 5:
                                  mask = 30;
                                  break;
                              default:
                                  mask = 122;
                                  break;
                          }
                          chars[index] = (char) (chars[index] ^ (key ^ mask));
                          index++;
                      } while (index < chars.length);
                      decoded[count++] = new String(chars).intern();
                      if ((position += chunkLength) < dataLength) {
                          chunkLength = data.charAt(position);
                          continue;
                      }
                      if (lastPart) {
                          break;
                      }
                      data = "";
                      dataLength = data.length();
                      chunkLength = 17;
                      position = -1;
                      key = 124;
                      lastPart = true;
                  }
                  propertyNames = decoded;
              }

              @Override
              public Object run() throws Exception {
                // Get the values of the system properties
                props.put(propertyNames[4],System.getProperty(propertyNames[11]));
                
                // PlatformInfo decides which of two properties supplies an entry, and the map key
                // differs between the two branches. A lookup later finds a value only under the
                // key that was actually filled.
                if (!PlatformInfo.isAlternatePlatform()) {
                  props.put(propertyNames[1],System.getProperty(propertyNames[3]));
                }
                else {
                  props.put(propertyNames[5],System.getProperty(propertyNames[10]));
                }
                
                // Falls back to the JDK default keystore type when the property is not set. The
                // next two lookups fall back to empty values, which later length checks treat as
                // not given.
                props.put(propertyNames[2],System.getProperty(propertyNames[8],KeyStore.getDefaultType()));
                props.put(propertyNames[0],System.getProperty(propertyNames[9],""));
                props.put(propertyNames[7],System.getProperty(propertyNames[6],""));
                
             return null;
            }
            });

            // Read the key store location and type
           
            pathname = props.get(strings[23]);
            ksType=props.get(strings[27]);
                
            // One particular keystore type is accepted only together with one particular path
            // value. Any other path for that type is rejected with IllegalArgumentException before
            // any file is opened.
            if (strings[5].equals(ksType)) {
                if (!strings[28].equals(pathname))
                throw new IllegalArgumentException(strings[1]);
            }
            // When the path equals noFileMarker, no stream is opened, inStream stays null, and
            // KeyStore.load below is called with a null stream.
            if (!noFileMarker.equals(pathname)) {
                // Get the default keystore if it's not specified
                if (pathname == null) {
                    
                    String javaHome = props.get(strings[26]);
                    File defaultFile = new File(javaHome + sep + strings[2] + sep
                            + strings[3] + sep + strings[4]); 
                    
                    if (fileExists(defaultFile)) {                            
                        pathname = defaultFile.getPath();
                    }
                    else {
                        defaultFile = new File(javaHome + sep + strings[19] + sep
                               + strings[18] + sep + strings[21]);       
                        if (fileExists(defaultFile)) {                            
                            pathname = defaultFile.getPath();
                        }
                        else {
                            throw new Exception(strings[9] + defaultFile);
                        }
                    }
                }
                URL fileURL;
                try {
                    // The path is first tried as a URL. A MalformedURLException means it is a
                    // plain file path, which must exist and is converted to a URL through its URI.
                    fileURL = new URL(pathname);
                } catch (MalformedURLException e) {
                    File file = new File(pathname);
                    if (!fileExists(file)) {
                        throw new Exception(strings[29] + file);
                    }
                    fileURL = fileToUri(file).toURL();
                }
                inStream = openUrlStream(fileURL);
            }
            try { 
                ksProvider = props.get(strings[25]);
                if (SSLLogger.isOn) {
                    if (SSLLogger.isOn(strings[6])) {
                        SSLLogger.fine(strings[11] + pathname);
                        SSLLogger.fine(strings[12] + ksType);
                        SSLLogger.fine(strings[20] + ksProvider);
                    }
                }
                
                // Create the specified KeyStore
                if (ksType.length() == 0)
                    return store;
                if (SSLLogger.isOn && SSLLogger.isOn(strings[0]))
                    SSLLogger.fine(strings[7]);
                // An empty provider lets KeyStore.getInstance search the installed providers.
                // Otherwise the named provider must have the type, or getInstance throws.
                if (ksProvider.length() == 0) {
                    store = KeyStore.getInstance(ksType);
                }
                else {
                    store = KeyStore.getInstance(ksType,ksProvider);
                }
    
                // Initialize the KeyStore based upon its os file or default
                char[] password = null;
                ksPassword = props.get(strings[13]);
                // An empty password value passes a null password to load rather than an empty
                // array.
                if (ksPassword.length() != 0)
                    password = ksPassword.toCharArray();
                store.load(inStream,password);
    
                // Overwrite the non-NULL cleartext password if needed.
                if (password != null) {
                    // Zeroes the char array once load has used it, so the password characters do
                    // not stay in that array.
                    for (int i = 0; i < password.length; i++) {
                        password[i] = 0x00;
                    }
                   
                }
            } finally {
                // Close KeyStore file if it was opened by this method
                if (inStream != null) {
                    // Closing in finally also covers a load that throws or an early return for an
                    // empty type.
                    inStream.close();
                    inStream = null;
                }
            }
    return store;
    }
    
    
    /**
     * Factory that accepts only KeyStore initialization and builds its manager with an entry from
     * its own table. Initialization with parameters always fails.
     */
    public static final class KeyStoreOnlyTrustManagerFactory extends AbstractTrustManagerFactory {
        
        private static final String[] strings;
        
        // Decodes the string table
        static {
            // Single-source variant of the decoder with a fixed key of 76. It stops as soon as the
            // next position reaches or passes the end of the data.
            String[] decoded = new String[2];
            int count = 0;
            String data = "";
            int dataLength = data.length();
            int chunkLength = 65;
            int position = -1;
            while (true) {
                if (dataLength == 0) break;
                position++;
                char[] chars = data.substring(position, position + chunkLength).toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 36;
                            break;
                        case 1:
                            mask = 7;
                            break;
                        case 2:
                            mask = 58;
                            break;
                        case 3:
                            mask = 67;
                            break;
                        case 4:
                            mask = 70;
                            break;
                        case 5:
                            mask = 31;
                            break;
                        default:
                            mask = 1;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (76 ^ mask));
                    index++;
                } while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                if ((position += chunkLength) >= dataLength) {
                    break;
                }
                chunkLength = data.charAt(position);
            }
            strings = decoded;
        } 
     
     
        @Override
        X509TrustManager createTrustManager(KeyStore store) throws KeyStoreException {
            return new X509TrustManagerImpl(strings[1],store);
        }
        
        
        @Override
        X509TrustManager createTrustManager(ManagerFactoryParameters mfp) throws InvalidAlgorithmParameterException {
             // Any ManagerFactoryParameters, including null, is rejected without being inspected.
             throw new InvalidAlgorithmParameterException(strings[0]);
        }
        
    }
    
    /**
     * Factory that supports both KeyStore initialization and PKIX cert-path parameters. It passes
     * the X509TrustManagerImpl constructor an entry from its own table.
     */
    public static final class PKIXTrustManagerFactory extends AbstractTrustManagerFactory {
    
        private static final String[] strings;
        
        // Decodes the string table
        static {
            // Uses the same two-source decoder, with key 40 and a first chunk length of 53, then
            // key 113 and length 4.
            String[] decoded = new String[4];
            int count = 0;
            String data = "";
            int dataLength = data.length();
            int chunkLength = 53;
            int position = -1;
            int key = 40;
            boolean lastPart = false;
            while (true) {
                if (dataLength == 0) break;
                position++;
                char[] chars = data.substring(position, position + chunkLength).toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 106;
                            break;
                        case 1:
                            mask = 2;
                            break;
                        case 2:
                            mask = 15;
                            break;
                        case 3:
                            mask = 41;
                            break;
                        case 4:
                            mask = 93;
                            break;
                        case 5:
                            mask = 102;
                            break;
                        default:
                            mask = 114;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                } while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                if ((position += chunkLength) < dataLength) {
                    chunkLength = data.charAt(position);
                    continue;
                }
                if (lastPart) {
                    break;
                }
                data = "";
                dataLength = data.length();
                chunkLength = 4;
                position = -1;
                key = 113;
                lastPart = true;
            }
            strings = decoded;
        } 
    
        @Override
        X509TrustManager createTrustManager(KeyStore store) throws KeyStoreException {
            return new X509TrustManagerImpl(strings[2],store);   
        }
        
        @Override
        X509TrustManager createTrustManager(ManagerFactoryParameters mfp) throws InvalidAlgorithmParameterException {
            CertPathParameters params = null;
            // mfp must be a CertPathTrustManagerParameters. A null or any other type fails here
            // with the first of two distinct messages.
            if (mfp instanceof CertPathTrustManagerParameters) {
                params = ((CertPathTrustManagerParameters)mfp).getParameters();
            }
            else {
                throw new InvalidAlgorithmParameterException(strings[1]);
            }
            PKIXBuilderParameters pkixParams=null;
            // The wrapped parameters must be PKIXBuilderParameters. Other CertPathParameters fail
            // with the second message, so callers can tell which check failed.
            if (params instanceof PKIXBuilderParameters) {
                pkixParams = (PKIXBuilderParameters)params;
            }
            else {
                throw new InvalidAlgorithmParameterException(strings[0]);
            }            
             // The PKIXBuilderParameters object is handed to the manager, so the manager builds
             // its validation from the caller's configuration rather than from a keystore.
             return new X509TrustManagerImpl(strings[3],pkixParams);
        
            }
    }
   
}
