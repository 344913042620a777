/*
 * Checks the first certificate of a chain against a check type fixed when the checker is made with
 * create. validate picks one of four routines by checkType. Each routine tests key usage bits,
 * extended key usage purposes and an OID through CertificateUtil.hasOid, then removes the critical
 * extension OIDs it has handled from a set shared with validate. Any critical OID left afterwards
 * fails validation. Only when every step passes are the ValidationListener listeners told, in list
 * order.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Every message, OID and type name comes from the Messages table that the static block builds, so
 * checks compare against table entries rather than literals.
 */
class CertChecker {
	private static final String ENTRY_57;

	private static final String ENTRY_41;

	private static final String ENTRY_5;

	private static final String ENTRY_3;

	private static final String ENTRY_31;

	private static final String ENTRY_50;

	private static final String ENTRY_9;

	private static final String ENTRY_42;

	private static final String ENTRY_48;

	private static final String ENTRY_6;

	private static final String ENTRY_46;

	private static final String ENTRY_8;

	/**
	 * Index into the boolean array from X509Certificate.getKeyUsage, which follows the X.509
	 * KeyUsage bit order.
	 */
	private static final int DIGITAL_SIGNATURE_BIT = 0;

	private static final int KEY_ENCIPHERMENT_BIT = 2;

	private static final int KEY_AGREEMENT_BIT = 4;

	/**
	 * Algorithm groups used by checkAlgorithmUsage to choose which key usage bit to require.
	 */
	private static final Collection<String> digitalSignatureTypes;

	private static final Collection<String> keyEnciphermentTypes;

	private static final Collection<String> keyAgreementTypes;

	private final String checkName;

	/**
	 * Compared with table entries in validate to choose the check routine, and in
	 * checkCaCertificate to skip its OID test.
	 */
	private final String checkType;

	private static final String[] Messages;

	static {
		// The table has 61 slots, and entries up to index 60 are read below.
		String[] decoded = new String[61];
		int decodedCount = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		// The length of the first segment is set here, while each later length is read from the
		// character that follows the previous segment.
		char segmentLength = 21;
		int index = -1;
		int key = 47;
		boolean lastPart = false;
		for (;;) {
			if (encodedLength == 0) break;
			index++;
			char[] chars = encoded.substring(index, index + segmentLength)
					.toCharArray();
			int position = 0;
			// every segment decodes at least its first character
			do {
				char value = chars[position];

				// The XOR mask cycles with period seven over the position within the segment:
				// position 9, for example, takes the case 2 mask.
				switch (position % 7) {
				case 0:
					value ^= 0x1b;

					break;
				case 1:
					value ^= 0x2b;

					break;
				case 2:
					value ^= 0x4b;

					break;
				case 3:
					value ^= 0x5c;

					break;
				case 4:
					value ^= 0x45;

					break;
				case 5:
					value ^= 0x8;

					break;
				default:
					value ^= 0x5b;

					break;
				}
				// After the positional mask, each character is also XORed with the key of the
				// current block, so the same text yields different output in the two blocks.
				chars[position] = (char) (value ^ key);
				position++;
			} while (position < chars.length);
			// Each segment becomes one table entry, in the order the segments appear.
			decoded[decodedCount++] = new String(chars).intern();
			index += segmentLength;
			if (index < encodedLength) {
				// The length character is consumed by the index increment at the top of the next
				// pass, so the substring starts just after it.
				segmentLength = encoded.charAt(index);
				continue;
			}
			// lastPart limits the loop to two blocks: after the second block ends, the loop exits.
			if (lastPart) {
				break;
			}

			// the second block uses its own first length and key
			encoded = "";
			encodedLength = encoded.length();
			segmentLength = '%';
			index = -1;
			key = 63;
			lastPart = true;
		}
		Messages = decoded;
		ENTRY_57 = Messages[57];
		ENTRY_41 = Messages[41];
		ENTRY_5 = Messages[5];
		ENTRY_3 = Messages[3];
		ENTRY_31 = Messages[31];
		ENTRY_50 = Messages[50];
		ENTRY_9 = Messages[9];
		ENTRY_42 = Messages[42];
		ENTRY_48 = Messages[48];
		ENTRY_6 = Messages[6];
		ENTRY_46 = Messages[46];
		ENTRY_8 = Messages[8];
		// Arrays.asList gives fixed-size lists, and contains uses equals, so algorithm names must
		// match exactly.
		digitalSignatureTypes = Arrays.asList(Messages[29], Messages[25],
				Messages[12], Messages[30], Messages[10], Messages[18]);
		keyEnciphermentTypes = Arrays.asList(new String[] { Messages[14] });
		keyAgreementTypes = Arrays.asList(new String[] { Messages[39],
				Messages[60], Messages[4], Messages[32] });
	}

	private CertChecker(String name, String type) {
		checkName = name;
		checkType = type;
	}

	static CertChecker create(String name, String type) {
		return new CertChecker(name, type);
	}

	/**
	 * certs must have at least one element, because only certs[0] is read. The algorithm argument
	 * is cast to String only for the Messages[1] type.
	 */
	void validate(X509Certificate[] certs, Object algorithm, boolean dropOids)
			throws CertificateException {
		// This type returns before any check, so listeners are not notified for it.
		if (checkType.equals(Messages[24])) {
			return;
		}

		Set<String> criticalOids = getCriticalExtensionOids(certs[0]);
		try {
			if (checkType.equals(Messages[1])) {
				checkAlgorithmUsage(certs[0], (String) algorithm, criticalOids);
			} else if (checkType.equals(Messages[17])) {
				checkEndEntity(certs[0], criticalOids);
			} else if (checkType.equals(Messages[27])) {
				checkCaCertificate(certs[0], criticalOids);
			} else if (checkType.equals(Messages[13])) {
				checkCaCertificate(certs[0], criticalOids);
			} else if (checkType.equals(Messages[54])) {
				checkCaCertificate(certs[0], criticalOids);
			} else if (checkType.equals(Messages[45])) {
				checkExtendedUsage(certs[0], criticalOids);
			} else {
				// An unknown type fails with the type name appended to the message.
				throw new CertificateException(Messages[23] + checkType);
			}
		} catch (CertificateException ex) {
			throw wrap(ex);
		}
		try {
			if (dropOids) {
				dropUnsupportedOids(criticalOids);
			}
			// Any critical extension that no routine removed fails validation, and the exception
			// message lists the leftover OIDs.
			if (!criticalOids.isEmpty()) {
				throw new CertificateException(criticalOids.toString());
			}
		} catch (CertificateException ex) {
			throw wrap(ex);
		}
		// Reached only after every check passes, so listeners see successful validations only.
		for (ValidationListener validationListener : ValidationListener.listeners) {
			validationListener.onValidate(checkType, certs);
		}
	}

	private Set<String> getCriticalExtensionOids(X509Certificate certificate) {
		// A null result means the certificate has no critical extensions, and it is replaced with
		// an empty set so the removals and the isEmpty test need no null checks.
		Set<String> set = certificate.getCriticalExtensionOIDs();

		if (set == null) {
			set = Collections.emptySet();
		}
		return set;
	}

	private void dropUnsupportedOids(Set<String> criticalOids)
			throws CertificateException {
		criticalOids.remove(Messages[7]);
	}

	private boolean hasExtendedKeyUsage(X509Certificate certificate,
			Set<String> criticalOids, String purpose) throws CertificateException {
		// A null list means the extension is absent, and that is taken as allowing every purpose.
		// A list that holds Messages[16] also matches any purpose.
		List<String> list = certificate.getExtendedKeyUsage();
		if (list == null) {
			return true;
		}
		if (list.contains(purpose) || list.contains(Messages[16])) {
			return true;
		}
		return false;
	}

	private boolean hasKeyUsage(X509Certificate certificate, int bit)
			throws CertificateException {
		boolean[] keyUsage = certificate.getKeyUsage();
		// An absent extension allows every usage. A short array denies the bit: asking for bit 4
		// when the array length is 3 returns false.
		if (keyUsage == null) {
			return true;
		}
		if (keyUsage.length <= bit) {
			return false;
		}
		if (keyUsage[bit] == false) {
			return false;
		}
		return true;
	}

	private void checkEndEntity(X509Certificate certificate, Set<String> criticalOids)
			throws CertificateException {
		try {
			if (!hasKeyUsage(certificate, DIGITAL_SIGNATURE_BIT)) {
				throw new ValidationException(Messages[36],
						ValidationException.REASON, certificate);
			}
		} catch (CertificateException ex) {
			throw wrap(ex);
		}
		try {
			if (!hasExtendedKeyUsage(certificate, criticalOids, Messages[58])) {
				throw new ValidationException(Messages[53],
						ValidationException.REASON, certificate);
			}
		} catch (CertificateException ex) {
			throw wrap(ex);
		}
		try {
			if (!CertificateUtil.hasOid(certificate, Messages[51])) {
				throw new ValidationException(Messages[40],
						ValidationException.REASON, certificate);
			}
		} catch (CertificateException ex) {
			throw wrap(ex);
		}
		// These removals mark extensions as handled for the end-entity check before validate tests
		// whether any are left.
		criticalOids.remove(Messages[49]);
		criticalOids.remove(Messages[35]);
		criticalOids.remove(Messages[44]);
		dropUnsupportedOids(criticalOids);
	}

	private void checkAlgorithmUsage(X509Certificate certificate,
			String algorithm, Set<String> criticalOids) throws CertificateException {
		// the required key usage bit depends on the algorithm group
		try {
			// The groups are tried in this order, so an algorithm found in more than one group is
			// judged by the first match.
			if (keyEnciphermentTypes.contains(algorithm)) {
				if (!hasKeyUsage(certificate, KEY_ENCIPHERMENT_BIT)) {
					throw new ValidationException(Messages[34],
							ValidationException.REASON, certificate);
				}
			} else if (digitalSignatureTypes.contains(algorithm)) {
				if (!hasKeyUsage(certificate, DIGITAL_SIGNATURE_BIT)) {
					throw new ValidationException(Messages[15],
							ValidationException.REASON, certificate);
				}
			} else if (keyAgreementTypes.contains(algorithm)) {
				if (!hasKeyUsage(certificate, KEY_AGREEMENT_BIT)) {
					throw new ValidationException(Messages[59],
							ValidationException.REASON, certificate);
				}
			} else {
				// An algorithm in no group is rejected with its name appended to the message, and
				// a null algorithm gives "null".
				throw new CertificateException(Messages[2] + algorithm);
			}
		} catch (CertificateException ex) {
			throw wrap(ex);
		}
		try {
			// The test passes if any one of the three purposes is allowed. A certificate without
			// the extension passes on the first call.
			if (!hasExtendedKeyUsage(certificate, criticalOids, Messages[22])
					&& !hasExtendedKeyUsage(certificate, criticalOids, Messages[20])
					&& !hasExtendedKeyUsage(certificate, criticalOids, Messages[0])) {
				throw new ValidationException(Messages[52],
						ValidationException.REASON, certificate);
			}
		} catch (CertificateException ex) {
			throw wrap(ex);
		}
		try {
			if (!CertificateUtil.hasOid(certificate, Messages[38]))
				throw new ValidationException(Messages[11],
						ValidationException.REASON, certificate);
		} catch (CertificateException ex) {
			throw wrap(ex);
		}
		criticalOids.remove(Messages[47]);
		criticalOids.remove(Messages[57]);
		criticalOids.remove(Messages[26]);
		dropUnsupportedOids(criticalOids);
	}

	private void checkCaCertificate(X509Certificate certificate,
			Set<String> criticalOids) throws CertificateException {
		try {
			if (!hasKeyUsage(certificate, DIGITAL_SIGNATURE_BIT)) {
				throw new ValidationException(Messages[15],
						ValidationException.REASON, certificate);
			}
		} catch (CertificateException ex) {
			throw wrap(ex);
		}
		try {
			if (!hasExtendedKeyUsage(certificate, criticalOids, Messages[19])) {
				throw new ValidationException(Messages[28],
						ValidationException.REASON, certificate);
			}
		} catch (CertificateException ex) {
			throw wrap(ex);
		}
		try {
			// For the Messages[55] type the OID test is skipped, and Messages[26] stays in the set
			// unless it is removed elsewhere.
			if (!checkType.equals(Messages[55])) {
				if (CertificateUtil.hasOid(certificate, Messages[33]))
					criticalOids.remove(Messages[26]);
				else
					throw new ValidationException(Messages[37],
							ValidationException.REASON, certificate);
			}
		} catch (CertificateException ex) {
			throw wrap(ex);
		}
		criticalOids.remove(Messages[47]);
		criticalOids.remove(Messages[57]);
		dropUnsupportedOids(criticalOids);
	}

	private void checkExtendedUsage(X509Certificate certificate,
			Set<String> criticalOids) throws CertificateException {
		try {
			if (!hasKeyUsage(certificate, DIGITAL_SIGNATURE_BIT)) {
				throw new ValidationException(Messages[15],
						ValidationException.REASON, certificate);
			}
		} catch (CertificateException ex) {
			throw wrap(ex);
		}
		try {
			// This extension must be present here, because hasExtendedKeyUsage alone would accept
			// a certificate that lacks it.
			if (certificate.getExtendedKeyUsage() == null) {
				throw new ValidationException(Messages[21],
						ValidationException.REASON, certificate);
			}
		} catch (CertificateException ex) {
			throw wrap(ex);
		}
		try {
			if (!hasExtendedKeyUsage(certificate, criticalOids, Messages[56])) {
				throw new ValidationException(Messages[43],
						ValidationException.REASON, certificate);
			}
		} catch (CertificateException ex) {
			throw wrap(ex);
		}
		criticalOids.remove(Messages[47]);
		criticalOids.remove(Messages[57]);
		dropUnsupportedOids(criticalOids);
	}

	/**
	 * Returns the exception it is given, so each catch rethrows the original unchanged.
	 */
	private static CertificateException wrap(CertificateException ce) {
		return ce;
	}
}
