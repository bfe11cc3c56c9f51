package signing;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import logging.LogTags;

/**
 * Signs short strings with a shared key (HMAC-SHA256, Base64 without line breaks), so the receiver
 * that knows the same key can check that a value was sent by this app.
 */
public class SignatureHelper {
    private static final String ALGORITHM = "HmacSHA256";

    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Returns null when no key is set or the value cannot be signed.
     */
    public String sign(String value) {
        if (key == null || value == null) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            byte[] signature = mac.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in sign", e);
            return null;
        }
    }
}
