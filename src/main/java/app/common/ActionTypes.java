package app.common;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * JSON Web Tokens of the integration requests: the request parameters signed as an HS256 token
 * with the integration's secret, and the payload of a token read back (e.g. the email claim of an
 * SSO id_token).
 */
public final class ActionTypes {

    private static final int B64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    private ActionTypes() {
    }

    /**
     * header.payload.signature, the claims being the given parameters.
     */
    public static String sign(Map<String, String> claims, String secret) {
        try {
            String header = encode(new JSONObject().put("alg", "HS256").put("typ", "JWT").toString());
            JSONObject body = new JSONObject();
            if (claims != null) {
                for (Map.Entry<String, String> claim : claims.entrySet()) {
                    body.put(claim.getKey(), claim.getValue());
                }
            }
            String content = header + "." + encode(body.toString());
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((secret != null ? secret : "").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signature = mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
            return content + "." + Base64.encodeToString(signature, B64);
        } catch (Exception e) {
            throw new IllegalStateException("cannot sign the request", e);
        }
    }

    /**
     * The payload JSON of a token (its signature is not checked); "{}" for a malformed token.
     */
    public static String decodePayload(String jwt) {
        if (jwt == null) {
            return "{}";
        }
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) {
            return "{}";
        }
        try {
            return new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "{}";
        }
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), B64);
    }
}
