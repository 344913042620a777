/*
 * Signs and verifies through a wrapped Signature, with an optional dual-digest mode chosen in the
 * constructor. In that mode, update calls hash data into two separate MessageDigest objects
 * instead of the signature. Sign or verify then joins the two outputs into one 36-byte block and
 * feeds it to the signature in a single update. The digestsReset flag is shared by update,
 * combinedDigest and resetDigests, so initSign only resets digests that hold data. Callers init
 * first, then update, then sign or verify.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import jdk.internal.access.SharedSecrets;

/**
 * A Signature wrapper that supports dual digests (MD5/SHA-1).
 */
final class DualDigestSignature
{
    /**
     * Set only by the constructor; when true, update bypasses the signature, so both digest fields
     * must be non-null.
     */
    boolean dualDigestEnabled = false;

    /**
     * True when neither digest holds unhashed input, either after a reset or after combinedDigest
     * finished them; every update clears it.
     */
    private boolean digestsReset;

    /**
     * In dual-digest mode this class passes it only the 36-byte joined digest, never the raw data.
     */
    private Signature signature;

    private MessageDigest md5;
    private MessageDigest sha1;

    static
    {
        // Decodes the obfuscated string table: each part is a run of chunks,
        // every chunk after the first prefixed by its length.
        final String[] as = new String[16];

        int i = 0;
        java.lang.String s = "";
        int length = s.length();
        int chunk = 9;
        int pos = -1;
        int key = 106;
        boolean secondPart = false;
        while(true)
        {
            if (length == 0) break;
            char[] chars = s.substring(++pos, pos + chunk).toCharArray();
            int k = 0;
            do
            {
                int mask;
                switch(k % 7)
                {
                case 0:
                    mask = 87;
                    break;
                case 1:
                    mask = 119;
                    break;
                case 2:
                    mask = 126;
                    break;
                case 3:
                    mask = 38;
                    break;
                case 4:
                    mask = 122;
                    break;
                case 5:
                    mask = 34;
                    break;
                default:
                    mask = 4;
                    break;
                }
                chars[k] = (char)(chars[k] ^ (key ^ mask));
                k++;
            } while(k < chars.length);
            as[i++] = new String(chars).intern();
            if((pos += chunk) < length)
            {
                chunk = s.charAt(pos);
                continue;
            }
            if(secondPart)
                break;
            s = "";
            length = s.length();
            chunk = 9;
            pos = -1;
            key = 18;
            secondPart = true;
        }
        // Publishes the table once; the constructor, log lines and exception messages below index
        // into it by position.
        strings = as;
    }
    DualDigestSignature(String algorithm)
        throws NoSuchAlgorithmException
    {
            signature = JsseCrypto.getSignature(algorithm);
            // Dual-digest mode is switched on only when the requested name equals one table entry;
            // every other algorithm hashes inside the signature itself.
            if(algorithm.equals(strings[14]))
            {
                dualDigestEnabled = true;
                md5 = JsseCrypto.getDefaultDigest();
                sha1 = JsseCrypto.getAlternateDigest();
                // Fresh digests start empty, so the first initSign can skip resetting them.
                digestsReset = true;
            }
    }

    /**
     * Leaves digestsReset unchanged, so whether initSign resets the new digests depends on the
     * flag's current value.
     */
    void setDigests(MessageDigest md5, MessageDigest sha1)
    {
            this.md5 = md5;
            this.sha1 = sha1;
    }

    private void resetDigests()
    {
        try
        {
            // Skipping when the flag is set avoids resetting digests that hold no data.
            if(!digestsReset)
            {
                md5.reset();
                sha1.reset();
                digestsReset = true;
            }
        }
        catch(ProviderException e)
        {
            // wrapException returns its argument unchanged, so this rethrows the same
            // ProviderException.
            throw wrapException(e);
        }
    }

    void initVerify(PublicKey key)
        throws InvalidKeyException
    {
            try
            {
                    signature.initVerify(key);
                    // Logging happens only when the logger is on globally and for this category;
                    // otherwise the method returns right after init.
                    if(!SSLLogger.isOn || !SSLLogger.isOn(strings[7]))
                        return;
                    SSLLogger.finest(strings[2] + key.getAlgorithm() + strings[11] + signature.getProvider());
            }
            catch(InvalidKeyException e)
            {
                throw wrapException(e);
            }
    }

    void initVerify(PublicKey key, AlgorithmParameterSpec params)
        throws ProviderException, InvalidAlgorithmParameterException, InvalidKeyException
    {
        // Passes parameters at init time through the JDK's internal signature access; unlike the
        // other init methods it adds no null check, digest reset or logging.
        SharedSecrets.getJavaSecuritySignatureAccess().initVerify(signature, key, params);
    }

    void initSign(PrivateKey key)
        throws InvalidKeyException
    {
            try
            {
                // A null key is refused before any digest state is touched.
                if(key == null)
                    throw new InvalidKeyException(strings[12]);
            }
            catch(ProviderException e)
            {
                throw wrapException(e);
            }
            try
            {
                // Resetting here drops data hashed before this init, so a new signing run starts
                // from empty digests.
                if(dualDigestEnabled)
                    resetDigests();
            }
            catch(ProviderException e)
            {
                throw wrapException(e);
            }
            try
            {
                    signature.initSign(key);
                    if(!SSLLogger.isOn)
                        return;
                    if(SSLLogger.isOn(strings[0]))
                        SSLLogger.finest(strings[3] + key.getAlgorithm() + strings[5] + signature.getProvider());
            }
            catch(ProviderException e)
            {
                // Rethrows with the algorithm and provider name in the message and the original
                // exception kept as the cause.
                throw new ProviderException(strings[10] + signature.getAlgorithm() + strings[9] + signature.getProvider().getName() + strings[13], e);
            }
    }

    void initSign(PrivateKey key, SecureRandom random)
        throws InvalidKeyException
    {
            try
            {
                if(key == null)
                    throw new InvalidKeyException(strings[1]);
            }
            catch(ProviderException e)
            {
                throw wrapException(e);
            }
            try
            {
                if(dualDigestEnabled)
                    resetDigests();
            }
            catch(ProviderException e)
            {
                throw wrapException(e);
            }
            try
            {
                    signature.initSign(key, random);
                    if(!SSLLogger.isOn)
                        return;
                    if(SSLLogger.isOn(strings[7]))
                        SSLLogger.finest(strings[2] + key.getAlgorithm() + strings[4] + signature.getProvider());
            }
            catch(ProviderException e)
            {
                throw new ProviderException(strings[6] + signature.getAlgorithm() + strings[8] + signature.getProvider().getName() + strings[15], e);
            }
    }

    void initSign(PrivateKey key, AlgorithmParameterSpec params, SecureRandom random)
        throws ProviderException, InvalidAlgorithmParameterException, InvalidKeyException
    {
            try
            {
                if(key == null)
                    throw new InvalidKeyException(strings[1]);
            }
            catch(ProviderException e)
            {
                throw wrapException(e);
            }
            try
            {
                if(dualDigestEnabled)
                    resetDigests();
            }
            catch(ProviderException e)
            {
                throw wrapException(e);
            }
            // Parameters go through the JDK's internal access hook; the null check and digest
            // reset above still run first.
            SharedSecrets.getJavaSecuritySignatureAccess().initSign(signature, key, params, random);
    }

    void update(byte b)
        throws SignatureException
    {
            try
            {
                if(dualDigestEnabled)
                {
                    // Marks the digests as holding data so the next initSign resets them.
                    digestsReset = false;
                    md5.update(b);
                    sha1.update(b);
                } else
                {
                    signature.update(b);
                }
            }
            catch(SignatureException e)
            {
                throw wrapException(e);
            }
    }

    void update(byte[] data)
        throws SignatureException
    {
        // Covers the whole array; a null array fails here on data.length.
        update(data, 0, data.length);
    }

    void update(byte[] data, int offset, int length)
        throws SignatureException
    {
            try
            {
                if(dualDigestEnabled)
                {
                    digestsReset = false;
                    md5.update(data, offset, length);
                    sha1.update(data, offset, length);
                } else
                {
                    signature.update(data, offset, length);
                }
            }
            catch(SignatureException e)
            {
                throw wrapException(e);
            }
    }

    private byte[] combinedDigest()
        throws DigestException
    {
            if(dualDigestEnabled)
            {
                // Bytes 0 to 15 take the md5 field's output and bytes 16 to 35 the sha1 field's;
                // digest(buf, off, len) throws DigestException if a digest needs more room than it
                // is given.
                byte[] digest = new byte[36];
                md5.digest(digest, 0, 16);
                sha1.digest(digest, 16, 20);
                // MessageDigest.digest resets each digest after finishing, so both are empty again
                // for the next message.
                digestsReset = true;
                return digest;
            } else
            {
                // sign and verify call this only in dual mode, so they never receive this null.
                return null;
            }
    }

    byte[] sign()
        throws SignatureException
    {
            if(dualDigestEnabled)
                try
                {
                    byte[] digest = combinedDigest();
                    signature.update(digest);
                }
                catch(GeneralSecurityException e)
                {
                    // Digest failures surface as a SignatureException with the original as cause,
                    // matching the method's declared exception.
                    throw (SignatureException)(new SignatureException()).initCause(e);
                }
            // In dual mode the signature has seen only the 36 joined bytes; otherwise it signs
            // whatever update passed to it.
            return signature.sign();
    }

    boolean verify(byte[] signatureBytes)
        throws SignatureException
    {
            if(dualDigestEnabled)
                try
                {
                    byte[] digest = combinedDigest();
                    signature.update(digest);
                }
                catch(GeneralSecurityException e)
                {
                    throw (SignatureException)(new SignatureException()).initCause(e);
                }
            return signature.verify(signatureBytes, 0, signatureBytes.length);
    }

    boolean verify(byte[] signatureBytes, int offset, int length)
        throws SignatureException
    {
        // Dual mode copies the range into its own array, for example offset 4 and length 128 give
        // bytes 4 to 131, then verifies through the one-argument path that feeds the joined digest
        // first.
        if(dualDigestEnabled)
            return verify(Arrays.copyOfRange(signatureBytes, offset, offset + length));
        return signature.verify(signatureBytes, offset, length);
    }

    Signature getSignature()
    {
        return signature;
    }

    Provider getProvider()
    {
        return signature.getProvider();
    }

    void setParameter(AlgorithmParameterSpec params)
        throws InvalidAlgorithmParameterException
    {
        signature.setParameter(params);
    }

    /**
     * Returns its argument unchanged; the catch blocks use it to rethrow the same exception.
     */
    private static <T extends Exception> T wrapException(T exception)
    {
            return exception;
    }

    private static final String[] strings;
}
