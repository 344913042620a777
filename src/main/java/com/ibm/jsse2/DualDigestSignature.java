package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import jdk.internal.access.SharedSecrets;

/**
 * A Signature wrapper that supports dual digests (MD5/SHA-1).
 */
final class DualDigestSignature
{
    boolean dualDigestEnabled = false;

    private boolean digestsReset;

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
        strings = as;
    }
    DualDigestSignature(java.lang.String s)
        throws NoSuchAlgorithmException
    {
            signature = JsseCrypto.getSignature(s);
            if(s.equals(strings[14]))
            {
                dualDigestEnabled = true;
                md5 = JsseCrypto.getDefaultDigest();
                sha1 = JsseCrypto.getAlternateDigest();
                digestsReset = true;
            }
    }

    void setDigests(MessageDigest messagedigest, MessageDigest messagedigest1)
    {
            md5 = messagedigest;
            sha1 = messagedigest1;
    }

    private void resetDigests()
    {
        try
        {
            if(!digestsReset)
            {
                md5.reset();
                sha1.reset();
                digestsReset = true;
            }
        }
        catch(ProviderException providerexception)
        {
            throw wrapException(providerexception);
        }
    }

    void initVerify3(PublicKey publickey)
        throws InvalidKeyException
    {
            try
            {
                    signature.initVerify(publickey);
                    if(!com.ibm.jsse2.SSLLogger.isOn || !com.ibm.jsse2.SSLLogger.isOn(strings[7]))
                        return;
                    SSLLogger.finest(strings[2] + publickey.getAlgorithm() + strings[11] + signature.getProvider());
            }
            catch(InvalidKeyException invalidkeyexception)
            {
                throw wrapException(invalidkeyexception);
            }
    }

    void initVerify2(PublicKey publickey, AlgorithmParameterSpec algorithmparameterspec)
        throws ProviderException, InvalidAlgorithmParameterException, InvalidKeyException
    {
        SharedSecrets.getJavaSecuritySignatureAccess().initVerify(signature, publickey, algorithmparameterspec);
    }

    void initSign4(PrivateKey privatekey)
        throws InvalidKeyException
    {
            try
            {
                if(privatekey == null)
                    throw new InvalidKeyException(strings[12]);
            }
            catch(ProviderException providerexception)
            {
                throw wrapException(providerexception);
            }
            try
            {
                if(dualDigestEnabled)
                    resetDigests();
            }
            catch(ProviderException providerexception1)
            {
                throw wrapException(providerexception1);
            }
            try
            {
                    signature.initSign(privatekey);
                    if(!com.ibm.jsse2.SSLLogger.isOn)
                        return;
                    if(com.ibm.jsse2.SSLLogger.isOn(strings[0]))
                        SSLLogger.finest(strings[3] + privatekey.getAlgorithm() + strings[5] + signature.getProvider());
            }
            catch(ProviderException providerexception3)
            {
                throw new ProviderException(strings[10] + signature.getAlgorithm() + strings[9] + signature.getProvider().getName() + strings[13], providerexception3);
            }
    }

    void initSign2(PrivateKey privatekey, SecureRandom securerandom)
        throws InvalidKeyException
    {
            try
            {
                if(privatekey == null)
                    throw new InvalidKeyException(strings[1]);
            }
            catch(ProviderException providerexception)
            {
                throw wrapException(providerexception);
            }
            try
            {
                if(dualDigestEnabled)
                    resetDigests();
            }
            catch(ProviderException providerexception2)
            {
                throw wrapException(providerexception2);
            }
            try
            {
                    signature.initSign(privatekey, securerandom);
                    if(!com.ibm.jsse2.SSLLogger.isOn)
                        return;
                    if(com.ibm.jsse2.SSLLogger.isOn(strings[7]))
                        SSLLogger.finest(strings[2] + privatekey.getAlgorithm() + strings[4] + signature.getProvider());
            }
            catch(ProviderException providerexception5)
            {
                throw new ProviderException(strings[6] + signature.getAlgorithm() + strings[8] + signature.getProvider().getName() + strings[15], providerexception5);
            }
    }

    void initSign3(PrivateKey privatekey, AlgorithmParameterSpec algorithmparameterspec, SecureRandom securerandom)
        throws ProviderException, InvalidAlgorithmParameterException, InvalidKeyException
    {
            try
            {
                if(privatekey == null)
                    throw new InvalidKeyException(strings[1]);
            }
            catch(ProviderException providerexception)
            {
                throw wrapException(providerexception);
            }
            try
            {
                if(dualDigestEnabled)
                    resetDigests();
            }
            catch(ProviderException providerexception1)
            {
                throw wrapException(providerexception1);
            }
            SharedSecrets.getJavaSecuritySignatureAccess().initSign(signature, privatekey, algorithmparameterspec, securerandom);
    }

    void update(byte byte0)
        throws SignatureException
    {
            try
            {
                if(dualDigestEnabled)
                {
                    digestsReset = false;
                    md5.update(byte0);
                    sha1.update(byte0);
                } else
                {
                    signature.update(byte0);
                }
            }
            catch(SignatureException signatureexception)
            {
                throw wrapException(signatureexception);
            }
    }

    void update(byte abyte0[])
        throws SignatureException
    {
        update(abyte0, 0, abyte0.length);
    }

    void update(byte abyte0[], int i, int j)
        throws SignatureException
    {
            try
            {
                if(dualDigestEnabled)
                {
                    digestsReset = false;
                    md5.update(abyte0, i, j);
                    sha1.update(abyte0, i, j);
                } else
                {
                    signature.update(abyte0, i, j);
                }
            }
            catch(SignatureException signatureexception)
            {
                throw wrapException(signatureexception);
            }
    }

    private byte[] combinedDigest()
        throws DigestException
    {
            if(dualDigestEnabled)
            {
                byte abyte0[] = new byte[36];
                md5.digest(abyte0, 0, 16);
                sha1.digest(abyte0, 16, 20);
                digestsReset = true;
                return abyte0;
            } else
            {
                return null;
            }
    }

    byte[] sign()
        throws SignatureException
    {
            if(dualDigestEnabled)
                try
                {
                    byte abyte0[] = combinedDigest();
                    signature.update(abyte0);
                }
                catch(GeneralSecurityException generalsecurityexception1)
                {
                    throw (SignatureException)(new SignatureException()).initCause(generalsecurityexception1);
                }
            return signature.sign();
    }

    boolean verify(byte abyte0[])
        throws SignatureException
    {
            if(dualDigestEnabled)
                try
                {
                    byte abyte1[] = combinedDigest();
                    signature.update(abyte1);
                }
                catch(GeneralSecurityException generalsecurityexception)
                {
                    throw (SignatureException)(new SignatureException()).initCause(generalsecurityexception);
                }
            return signature.verify(abyte0, 0, abyte0.length);
    }

    boolean verify(byte abyte0[], int i, int j)
        throws SignatureException
    {
        if(dualDigestEnabled)
            return verify(java.util.Arrays.copyOfRange(abyte0, i, i + j));
        return signature.verify(abyte0, i, j);
    }

    Signature getSignature()
    {
        return signature;
    }

    java.security.Provider getProvider()
    {
        return signature.getProvider();
    }

    void setParameter(AlgorithmParameterSpec algorithmparameterspec)
        throws InvalidAlgorithmParameterException
    {
        signature.setParameter(algorithmparameterspec);
    }

    private static <T extends Exception> T wrapException(T exception)
    {
            return exception;
    }

    private static final String strings[];
}
