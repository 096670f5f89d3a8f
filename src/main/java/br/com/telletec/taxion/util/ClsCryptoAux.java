/*
 * Splits the server's session string once, in inicialize, into a token and a public key. The key
 * is used for RSA encryption of outgoing text, and a device-bound AES key protects local values.
 * The two halves are independent: the AES methods do not read the fields, while the RSA one needs
 * publicKey set by inicialize. Only token and publicKey are instance state; the AES key is derived
 * again on every call.
 */
package br.com.telletec.taxion.util;

import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import br.com.telletec.taxion.ui.AppSingleton;

/**
 * Crypto helper of the app. The server session value is "token|Base64 of the server's X.509 RSA
 * public key": the token goes with every request, the key encrypts the login. The local AES key
 * (stored password) comes from the device id and the package name, so it is the same on every run.
 */
public class ClsCryptoAux implements Serializable {

    private static final long serialVersionUID = 731202L;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private String token;
    private String publicKey;

    public void inicialize(String session) {
        // The split is at the first '|'. A session without one makes indexOf return -1 and
        // substring throw. Example: "t1|k1" gives token "t1" and publicKey "k1".
        int pos = session.indexOf('|');
        token = session.substring(0, pos);
        publicKey = session.substring(pos + 1);
    }

    public String getTokenSalt() {
        return token;
    }

    /**
     * RSA/ECB/PKCS1Padding with the session's key, in blocks of (key bytes - 11) of the UTF-8 text;
     * the cipher blocks are joined and Base64-encoded.
     */
    public String getEncryptRSA(String text) throws GeneralSecurityException {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
        // Bytes per RSA block: the modulus bytes minus the 11 that PKCS#1 v1.5 padding needs. For
        // a 2048-bit key that is 256 - 11 = 245, so a 300-byte text becomes blocks of 245 and 55
        // bytes and 512 cipher bytes.
        int block = (((RSAPublicKey) key).getModulus().bitLength() + 7) / 8 - 11;
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] data = text.getBytes(UTF8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        // A do-while, so an empty text still yields one encrypted block holding zero data bytes.
        do {
            byte[] enc = cipher.doFinal(data, i, Math.min(block, data.length - i));
            out.write(enc, 0, enc.length);
            i += block;
        } while (i < data.length);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * AES/CBC/PKCS5Padding with a random IV; answers Base64 of IV + cipher.
     */
    public String getEncryptAES(String plain) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, localKey(), new IvParameterSpec(iv));
            byte[] enc = cipher.doFinal(plain.getBytes(UTF8));
            // Copies the IV into the front of a buffer sized for both, then appends the cipher
            // text. Example: 5 UTF-8 bytes pad to 16 cipher bytes, giving 32 bytes in all and 44
            // Base64 characters.
            byte[] out = Arrays.copyOf(iv, iv.length + enc.length);
            System.arraycopy(enc, 0, out, iv.length, enc.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getDecryptAES(String enc) {
        try {
            byte[] data = Base64.decode(enc, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Reads the IV from the first 16 bytes and decrypts the rest, matching the layout
            // getEncryptAES writes.
            cipher.init(Cipher.DECRYPT_MODE, localKey(), new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), UTF8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private SecretKeySpec localKey() throws GeneralSecurityException {
        String id = Settings.Secure.getString(AppSingleton.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // SHA-256 of "package|ANDROID_ID", whose first 16 bytes make an AES-128 key. A value
        // stored under another device id or package name therefore cannot be decrypted with it.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((AppSingleton.getContext().getPackageName() + "|" + id).getBytes(UTF8));
        return new SecretKeySpec(hash, 0, 16, "AES");
    }
}
