import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of the passwords that the manager hands to the validators and tests.
 */
public class EgCrypt {

    private static final byte[] KEY = "eg-agent-pwd-key".getBytes();

    /** Printable cipher text of text; salted appends ~EG~ and a varying suffix first. */
    public static String encrypt(String text, boolean salted) {
        if (salted) {
            text = text + "~EG~" + System.nanoTime();
        }
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text, with any ~EG~ suffix; text that is not cipher text comes back as it is. */
    public static String decrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
