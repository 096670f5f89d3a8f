/*
 * Checks ClsCryptoAux's RSA encryption against a separate JDK decryption. A fresh 2048-bit public
 * key goes into inicialize behind a token, the helper goes through Java serialization and back,
 * and then a short text and a long text must each decrypt to themselves.
 */
package br.com.telletec.taxion.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClsCryptoAuxTest {

    /** The login cipher, also after the helper went through a Bundle, opens with the session's private key. */
    @Test
    public void encryptRSAOpensWithPrivateKey() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        ClsCryptoAux crypto = new ClsCryptoAux();
        // The argument is the token, a bar, then the Base64 X.509 encoding of the public key. The
        // assertion below shows that the part before the bar becomes the token salt.
        crypto.inicialize("tk42|" + Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(crypto);
        ClsCryptoAux restored = (ClsCryptoAux) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("tk42", restored.getTokenSalt());

        StringBuilder longText = new StringBuilder("ZW1haWw=\\c2VuaGE=\\");
        while (longText.length() < 400) longText.append("çã-gcm-id-");
        Cipher dec = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        dec.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        for (String text : new String[] {"ZW1haWw=\\c2VuaGE=", longText.toString()}) {
            byte[] enc = Base64.getDecoder().decode(restored.getEncryptRSA(text));
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            // Each 256-byte block is decrypted and the pieces are joined before the UTF-8 decode,
            // so a letter split across blocks still comes back whole.
            for (int i = 0; i < enc.length; i += 256) plain.write(dec.doFinal(enc, i, 256));
            assertEquals(text, new String(plain.toByteArray(), StandardCharsets.UTF_8));
        }
    }
}
