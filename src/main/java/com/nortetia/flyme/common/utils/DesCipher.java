/*
 * Wraps DES encryption of strings as Base64 text, with the raw bytes of the constructor's string
 * as the key. encrypt and decrypt turn UTF-8 text into Base64 and back through encryptBytes and
 * decryptBytes. Those build a fresh key and Cipher on each call, so an instance holds no state
 * beyond the key. The string methods swallow failures and return their input unchanged, while the
 * byte methods rethrow the original exception through sneakyThrow.
 */
package com.nortetia.flyme.common.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesCipher {
    private String key = "";
    private static String charsetName = "UTF-8";

    public DesCipher(String key) {
        this.key = key;
    }

    public String decrypt(String value) {
        // Null or empty input is returned as is; Base64.DEFAULT decoding tolerates the line breaks
        // that encrypt adds.
        if (value != null && value.length() > 0) {
            try {
                byte[] data = decryptBytes(Base64.decode(value, Base64.DEFAULT));
                value = new String(data, charsetName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    public byte[] decryptBytes(byte[] buffer) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            // key.getBytes uses the platform charset; DESKeySpec needs at least 8 bytes and uses
            // only the first 8.
            byte[] keyData = key.getBytes();
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyData));
            Cipher temp = Cipher.getInstance("DES");
            temp.init(Cipher.DECRYPT_MODE, secretKey);
            return temp.doFinal(buffer);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public String encrypt(String value) {
        if (value != null && value.length() > 0) {
            try {
                // Base64.DEFAULT wraps long output and ends it with a newline, so stored values
                // carry a trailing line break.
                byte[] data = Base64.encode(encryptBytes(value.getBytes(charsetName)), Base64.DEFAULT);
                value = new String(data, charsetName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    public byte[] encryptBytes(byte[] buffer) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] keyData = key.getBytes();
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyData));
            Cipher temp = Cipher.getInstance("DES");
            temp.init(Cipher.ENCRYPT_MODE, secretKey);
            return temp.doFinal(buffer);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows the original exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked exception escapes undeclared; the RuntimeException
        // return type only lets callers write "throw sneakyThrow(e)", and the method never
        // returns.
        throw (T) thrown;
    }
}
