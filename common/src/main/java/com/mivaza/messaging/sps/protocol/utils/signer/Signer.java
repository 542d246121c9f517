package com.mivaza.messaging.sps.protocol.utils.signer;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a firmware image under fresh keys and signs it (encrypt-then-MAC). The output is a
 * random 16-byte IV followed by the AES-128-CTR encrypted image. The keys map holds the AES key,
 * the HMAC-SHA256 key XORed with the AES key, and the HMAC of the whole output.
 */
public class Signer {

    private static final int KEY_SIZE = 16;

    private final InputStream inputStream;
    private final OutputStream outputStream;
    private final Map<String, byte[]> keys = new HashMap<>();

    Signer(InputStream inputStream, OutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    public void signAndEncrypt() throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] aesKey = new byte[KEY_SIZE];
        byte[] hmacKey = new byte[KEY_SIZE];
        byte[] iv = new byte[KEY_SIZE];
        random.nextBytes(aesKey);
        random.nextBytes(hmacKey);
        random.nextBytes(iv);

        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(inputStream.readAllBytes());

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
        mac.update(iv);
        byte[] signature = mac.doFinal(encrypted);

        outputStream.write(iv);
        outputStream.write(encrypted);
        outputStream.flush();

        byte[] hmacKeyXor = new byte[KEY_SIZE];
        for (int i = 0; i < KEY_SIZE; i++) {
            hmacKeyXor[i] = (byte) (hmacKey[i] ^ aesKey[i]);
        }
        keys.put("AES_ENCRYPTION_KEY", aesKey);
        keys.put("HMAC_KEY_XOR_ENCRYPTION", hmacKeyXor);
        keys.put("MAC_IMAGE_SIGNATURE", signature);
    }

    public Map<String, byte[]> getSignerKeysMap() {
        return keys;
    }
}
