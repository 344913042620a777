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
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.KeyStoreBuilderParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509ExtendedKeyManager;

abstract class KeyManagerFactoryImpl extends KeyManagerFactorySpi {

	X509ExtendedKeyManager keyManager;

	boolean initialized;

	private static final String[] strings;

	private static char[] password;

	private static String storeType;

	private final static String noFileMarker;

	private final static String noStoreTypeMarker;

	// Decodes the string table from two encoded parts.
	static {
		String[] decoded = new String[33];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = '\f';
		int offset = -1;
		int seed = 39;
		boolean secondPart = false;
		while (true) {
			if (encodedLength == 0) break;
			offset = offset + 1;
			String chunk = encoded.substring(offset, offset + chunkLength);
			char[] chars = chunk.toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 107;
					break;
				case 1:
					mask = 7;
					break;
				case 2:
					mask = 81;
					break;
				case 3:
					mask = 11;
					break;
				case 4:
					mask = 76;
					break;
				case 5:
					mask = 78;
					break;
				default:
					mask = 10;
					break;
				}
				chars[index] = (char) (chars[index] ^ (seed ^ mask));
				index++;
			} while (index < chars.length);
			String decodedString = new String(chars).intern();
			decoded[count++] = decodedString;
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
			chunkLength = '\u0003';
			offset = -1;
			seed = 75;
			secondPart = true;
		}
		strings = decoded;
		noStoreTypeMarker = strings[32];
		noFileMarker = strings[28];
		password = null;
	}

	@Override
	protected KeyManager[] engineGetKeyManagers() {
		if (!initialized) {
			throw new IllegalStateException(strings[20]);
		}

		return new KeyManager[] { keyManager };
	}

	static boolean fileExists(final File file) {
		return ((Boolean) AccessController
				.doPrivileged(new PrivilegedAction<Object>() {
					@Override
					public Object run() {
						if (file.exists())
							return Boolean.TRUE;
						else
							return Boolean.FALSE;
					}
				})).booleanValue();
	}

	static URI toUri(final File file) throws Exception {
		return ((URI) AccessController
				.doPrivileged(new PrivilegedExceptionAction() {
					@Override
					public Object run() throws IOException {
						return file.toURI();
					}
				}));
	}

	static InputStream openStream(final URL fileURL) throws Exception {
		return (InputStream) AccessController
				.doPrivileged(new PrivilegedExceptionAction<Object>() {
					@Override
					public Object run() throws IOException {
						return fileURL.openStream();
					}
				});
	}

	/**
	 * Load a KeyStore based on the system properties available to the store
	 * type and location.
	 */
	static KeyStore loadKeyStore(final String defaultStorePropName)
			throws Exception {
		KeyStore keystore = null;
		InputStream stream = null;
		Map<String, String> props = new HashMap<>();
		final String fileSeparator = File.separator;

		AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
			private static final String[] anonStrings;

			// Decodes the string table from two encoded parts.
			static {
				String[] decoded = new String[13];
				int count = 0;
				String encoded = "";
				int encodedLength = encoded.length();
				char chunkLength = '\t';
				int offset = -1;
				int seed = 46;
				boolean secondPart = false;
				while (true) {
					if (encodedLength == 0) break;
					offset = offset + 1;
					String chunk = encoded.substring(offset, offset + chunkLength);
					char[] chars = chunk.toCharArray();
					int index = 0;
					do {
						int mask;
						switch (index % 7) {
						case 0:
							mask = 102;
							break;
						case 1:
							mask = 104;
							break;
						case 2:
							mask = 8;
							break;
						case 3:
							mask = 92;
							break;
						case 4:
							mask = 106;
							break;
						case 5:
							mask = 32;
							break;
						default:
							mask = 25;
							break;
						}
						chars[index] = (char) (chars[index] ^ (seed ^ mask));
						index++;
					} while (index < chars.length);
					String decodedString = new String(chars).intern();
					decoded[count++] = decodedString;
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
					chunkLength = '\u001e';
					offset = -1;
					seed = 85;
					secondPart = true;
				}
				anonStrings = decoded;
			}

			@Override
			public Object run() throws Exception {

				props.put(anonStrings[3], System.getProperty(anonStrings[6], ""));
				if (PlatformInfo.isAlternatePlatform()) {
					props.put(anonStrings[10], System.getProperty(anonStrings[2]));
				} else {
					props.put(anonStrings[5], System.getProperty(anonStrings[0]));
				}

				props.put(anonStrings[8],
						System.getProperty(anonStrings[9], KeyStore.getDefaultType()));
				props.put(anonStrings[4], System.getProperty(anonStrings[1], ""));
				props.put(anonStrings[12],
						System.getProperty(anonStrings[11], anonStrings[7]));

				return null;
			}
		});

		String storeLocation = props.get(strings[23]);
		String keyStoreType = props.get(strings[0]);
		storeType = keyStoreType;
		try {
			if (noStoreTypeMarker.equals(keyStoreType) &&
			    !(strings[7].equals(storeLocation)))
				throw new IllegalArgumentException(strings[5]);

			// For the marker location, the KeyStore is created without
			// loading anything from a location.
			if (!(noFileMarker.equals(storeLocation))) {

				if (storeLocation.length() == 0) {
					// Default the store location.
					String baseDirectory = props.get(strings[21]);

					File keyStoreFile = new File(baseDirectory + fileSeparator
							+ strings[2]
							+ fileSeparator + strings[14]
							+ fileSeparator + strings[1]);
					if (fileExists(keyStoreFile)) {
						storeLocation = keyStoreFile.getPath();
					} else {
						File alternateFile = new File(baseDirectory + fileSeparator
								+ strings[31]
								+ fileSeparator + strings[13]
								+ fileSeparator + strings[18]);
						if (fileExists(alternateFile)) {
							storeLocation = alternateFile.getPath();
						} else {
							throw new Exception(strings[15]
									+ alternateFile);
						}
					}
				}

				URL keyStoreURL;
				// Try to convert the given location to an URL from a String
				// first.
				try {
					keyStoreURL = new URL(storeLocation);

				} catch (MalformedURLException e) {
					// Did not work try a File.
					File keyStoreFile = new File(storeLocation);
					if (fileExists(keyStoreFile)) {
						keyStoreURL = toUri(keyStoreFile).toURL();
					} else {
						throw new Exception(
								strings[4]
										+ keyStoreFile);
					}
				}

				stream = openStream(keyStoreURL);
			}

			String keyStoreProvider = props.get(strings[6]);

			if (SSLLogger.isOn && SSLLogger.isOn(strings[11])) {
				SSLLogger.finest(strings[29] + storeLocation);
				SSLLogger.finest(strings[30] + keyStoreType);
				SSLLogger.finest(strings[22] + keyStoreProvider);
			}

			if (keyStoreType.length() == 0) {
				// No store type: return without a KeyStore.
				return keystore;
			}

			if (SSLLogger.isOn 
					&& SSLLogger.isOn(strings[11])) {
				SSLLogger.finest(strings[19]);
			}

			// Try to create the keystore.
			if (keyStoreProvider.length() == 0) {
				keystore = KeyStore.getInstance(keyStoreType);
			} else {
				keystore = KeyStore.getInstance(keyStoreType, keyStoreProvider);
			}

			// Try to load it.
			String keyStorePass = props.get(strings[8]);
			if (keyStorePass.length() != 0) {
				password = keyStorePass.toCharArray();
			}

			if (noStoreTypeMarker.equals(keyStoreType) &&
			    keyStorePass.equals(strings[17])) {
				keystore.load(stream, null);
			} else {
				keystore.load(stream, password);
			}

		} finally {
			if (stream != null) {
				stream.close();
				stream = null;
			}
		}

		return keystore;
	}

	public static final class StoreKeyManagerFactory extends
			KeyManagerFactoryImpl {

		private static final String[] strings;

		// Decodes the string table from two encoded parts.
		static {
			String[] decoded = new String[8];
			int count = 0;
			String encoded = "";
			int encodedLength = encoded.length();
			char chunkLength = '=';
			int offset = -1;
			int seed = 41;
			boolean secondPart = false;
			while (true) {
				if (encodedLength == 0) break;
				offset = offset + 1;
				String chunk = encoded.substring(offset, offset + chunkLength);
				char[] chars = chunk.toCharArray();
				int index = 0;
				do {
					int mask;
					switch (index % 7) {
					case 0:
						mask = 3;
						break;
					case 1:
						mask = 100;
						break;
					case 2:
						mask = 79;
						break;
					case 3:
						mask = 9;
						break;
					case 4:
						mask = 64;
						break;
					case 5:
						mask = 108;
						break;
					default:
						mask = 13;
						break;
					}
					chars[index] = (char) (chars[index] ^ (seed ^ mask));
					index++;
				} while (index < chars.length);
				String decodedString = new String(chars).intern();
				decoded[count++] = decodedString;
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
				chunkLength = '5';
				offset = -1;
				seed = 82;
				secondPart = true;
			}
			strings = decoded;
		}

		@Override
		protected void engineInit(KeyStore ks, char[] password)
				throws KeyStoreException, NoSuchAlgorithmException,
				UnrecoverableKeyException {

			// If user passed a null KeyStore we need to
			// build one based on any properties that might
			// be available.
			if (ks == null) {
				try {

					ks = loadKeyStore(strings[1]);
					password = KeyManagerFactoryImpl.password;

				} catch (SecurityException e) {
					if (SSLLogger.isOn && SSLLogger.isOn(strings[5])) {
						SSLLogger.finest(strings[0] + e);
					}
					throw e;
				} catch (Error e) {
					if (SSLLogger.isOn && SSLLogger.isOn(strings[5])) {
						SSLLogger.finest(strings[7] + e);
					}
					throw e;
				} catch (RuntimeException e) {
					if (SSLLogger.isOn && SSLLogger.isOn(strings[5])) {
						SSLLogger.finest(strings[4] + e);
					}
					throw e;
				} catch (Exception e) {
					if (SSLLogger.isOn && SSLLogger.isOn(strings[5])) {
						SSLLogger.finest(strings[6] + e);
					}
					throw new KeyStoreException(strings[3] + e);
				}
			}

			keyManager = new KeyStoreKeyManager(ks, password);
			initialized = true;
		}

		@Override
		protected void engineInit(ManagerFactoryParameters mfp)
				throws InvalidAlgorithmParameterException {

			throw new InvalidAlgorithmParameterException(strings[2]);

		}
	}

	public static final class BuilderKeyManagerFactory extends
			KeyManagerFactoryImpl {

		private static final String[] strings;

		// Decodes the string table from two encoded parts.
		static {
			String[] decoded = new String[9];
			int count = 0;
			String encoded = "";
			int encodedLength = encoded.length();
			char chunkLength = '3';
			int offset = -1;
			int seed = 91;
			boolean secondPart = false;
			while (true) {
				if (encodedLength == 0) break;
				offset = offset + 1;
				String chunk = encoded.substring(offset, offset + chunkLength);
				char[] chars = chunk.toCharArray();
				int index = 0;
				do {
					int mask;
					switch (index % 7) {
					case 0:
						mask = 83;
						break;
					case 1:
						mask = 122;
						break;
					case 2:
						mask = 34;
						break;
					case 3:
						mask = 90;
						break;
					case 4:
						mask = 8;
						break;
					case 5:
						mask = 46;
						break;
					default:
						mask = 14;
						break;
					}
					chars[index] = (char) (chars[index] ^ (seed ^ mask));
					index++;
				} while (index < chars.length);
				String decodedString = new String(chars).intern();
				decoded[count++] = decodedString;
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
				chunkLength = ',';
				offset = -1;
				seed = 45;
				secondPart = true;
			}
			strings = decoded;
		}

		@Override
		protected void engineInit(KeyStore ks, char[] password)
				throws KeyStoreException, NoSuchAlgorithmException,
				UnrecoverableKeyException {

			// If user passed a null KeyStore we need to
			// build one based on any properties that might
			// be available.
			if (ks == null) {
				try {

					ks = loadKeyStore(strings[2]);
					password = KeyManagerFactoryImpl.password;

				} catch (SecurityException e) {
					if (SSLLogger.isOn && SSLLogger.isOn(strings[3])) {
						SSLLogger.finest(strings[5] + e);
					}
					throw e;
				} catch (Error e) {
					if (SSLLogger.isOn && SSLLogger.isOn(strings[3])) {
						SSLLogger.finest(strings[1] + e);
					}
					throw e;
				} catch (RuntimeException e) {
					if (SSLLogger.isOn && SSLLogger.isOn(strings[3])) {
						SSLLogger.finest(strings[0] + e);
					}
					throw e;
				} catch (Exception e) {
					if (SSLLogger.isOn && SSLLogger.isOn(strings[3])) {
						SSLLogger.finest(strings[7] + e);
					}
					throw new KeyStoreException(
						strings[8] + e);
				}
			}

			// Build a Builder around the KeyStore.
			KeyStore.Builder builder;
			try {
				builder = KeyStore.Builder.newInstance(ks,
						new KeyStore.PasswordProtection(password));
				keyManager = new BuilderKeyManager(builder);
			} catch (RuntimeException e) {
				throw new KeyStoreException(strings[4], e);
			}

			initialized = true;
		}

		@Override
		protected void engineInit(ManagerFactoryParameters mfp)
				throws InvalidAlgorithmParameterException {

			if (!(mfp instanceof KeyStoreBuilderParameters)) {
				throw new InvalidAlgorithmParameterException(strings[6]);
			}
			// Take the Builder list from the parameters.
			List<KeyStore.Builder> builders = ((KeyStoreBuilderParameters) mfp).getParameters();
			keyManager = new BuilderKeyManager(builders);
			initialized = true;
		}
	}

	static final KeyManager[] createKeyManagers() throws Exception {

		KeyStore keystore = null;

		try {
			// Build KeyStore based on any properties
			// that may be available and the default
			// store type.
			keystore = loadKeyStore(strings[9]);
		} catch (SecurityException e) {
			if (SSLLogger.isOn && SSLLogger.isOn(strings[11])) {
				SSLLogger.finest(strings[24] + e);
			}
			throw e;
		} catch (Error e) {
			if (SSLLogger.isOn && SSLLogger.isOn(strings[11])) {
				SSLLogger.finest(strings[16] + e);
			}
			throw e;
		} catch (RuntimeException e) {
			if (SSLLogger.isOn && SSLLogger.isOn(strings[11])) {
				SSLLogger.finest(strings[3] + e);
			}
			throw e;
		} catch (Exception e) {
			if (SSLLogger.isOn && SSLLogger.isOn(strings[11])) {
				SSLLogger.finest(strings[12] + e);
			}
			throw new KeyStoreException(strings[26] + e);
		}

		KeyManagerFactory factory = null;

		if (SSLLogger.isOn && SSLLogger.isOn(strings[11])) {
			SSLLogger.finest(strings[27] + KeyManagerFactory.getDefaultAlgorithm());
		}

		factory = KeyManagerFactory.getInstance(KeyManagerFactory
				.getDefaultAlgorithm());

		// For the matching store type no password is passed.
		if (strings[25].equals(storeType)) {
			factory.init(keystore, null);
		} else {
			factory.init(keystore, password);
		}

		return factory.getKeyManagers();
	}
	
}
