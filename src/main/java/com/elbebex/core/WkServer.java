/*
 * Holds the per-process state every back-end request needs and turns a payload into a signed
 * request. The constructor loads the device id, user id and token from WkSettings, and ensureDHID
 * and the user setters keep the fields and the stored values in step. signParams and getRequest
 * encrypt a payload with WkSecretKey and sign the envelope with WkMessageDigest, and getResponse
 * checks an answer's signature before decrypting it. Until init or ensureDHID runs, the device id
 * is the empty string and is sent as such.
 */
package com.elbebex.core;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bluefay.log.Logger;
import com.bluefay.msg.MsgApplication;
import com.elbebex.core.model.WkUserInfo;
import com.elbebex.core.protobuf.PBResponse;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The app's side of the back end: its id and keys, the device id (DHID), the signed-in user's session
 * (kept in WkSettings) and the signing and wrapping of requests.
 */
public class WkServer {

    /** the app's id and keys, this project's own (generated for it); the back end holds the same ones */
    public static final String APP_ID = "A0001";
    public static final String AES_KEY = "cs4JPr1rF6AMRKzF";
    public static final String AES_IV = "PHvPPlQ3jUd8tJXX";
    public static final String MD5_KEY = "QmKJSilQ77Q7CyRwBAzBSA6JDBXdKvFF";
    public static final String CHANNEL_ID = "official";

    /** the request parameter that carries the encrypted parameters */
    public static final String ENCRYPTED_KEY = "ed";

    private static final String KEY_DHID = "dhid";
    private static final String KEY_UHID = "uhid";
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_USER_INFO = "user_info";

    /**
     * Read once in the constructor; the setters below then update both this field and the stored
     * value.
     */
    private String mDHID;
    private String mUHID;
    private String mUserToken;

    public WkServer() {
        mDHID = WkSettings.getStringValuePrivate(KEY_DHID, "");
        mUHID = WkSettings.getStringValuePrivate(KEY_UHID, "");
        mUserToken = WkSettings.getStringValuePrivate(KEY_USER_TOKEN, "");
    }

    /** whether the user accepted the agreement (written by the agreement dialog) */
    public static boolean isAgree() {
        // Reads the app's default preferences, not WkSettings' file, and answers false when the
        // flag was never written.
        return PreferenceManager.getDefaultSharedPreferences(MsgApplication.getAppContext())
                .getBoolean("user_login_agree", false);
    }

    /** after the agreement: gives this device its id */
    public void init() {
        // With renew false, only a device that has no id yet gets one.
        ensureDHID("", false);
    }

    /** makes the device id when there is none (or when renew is asked); true when there is one */
    public synchronized boolean ensureDHID(String pid, boolean renew) {
        // With renew false an existing id is kept, so the id stays the same across launches once
        // it has been made.
        if (renew || !hasDHID()) {
            // A random UUID with its dashes removed: 32 lower-case hex characters.
            mDHID = UUID.randomUUID().toString().replace("-", "");
            WkSettings.setStringValuePrivate(KEY_DHID, mDHID);
        }
        // Always true here, since either an id already existed or one was just made.
        return hasDHID();
    }

    public boolean hasDHID() {
        return !TextUtils.isEmpty(mDHID);
    }

    public String getDHID() {
        return mDHID;
    }

    public String getAppId() {
        return APP_ID;
    }

    public String getAesKey() {
        return AES_KEY;
    }

    public String getAesIv() {
        return AES_IV;
    }

    public String getMd5Key() {
        return MD5_KEY;
    }

    public String getChannelID() {
        return CHANNEL_ID;
    }

    public String getUHID() {
        return mUHID;
    }

    /**
     * An empty string, as clearUserInfo passes, is stored as is and not removed.
     */
    public void setUHID(String uhid) {
        mUHID = uhid;
        WkSettings.setStringValuePrivate(KEY_UHID, uhid);
    }

    public String getUserToken() {
        return mUserToken;
    }

    /**
     * info must not be null; the next getPublicParams picks up the new uhid and token.
     */
    public void setUserInfo(WkUserInfo info) {
        setUHID(info.mUHID);
        mUserToken = info.mUserToken;
        WkSettings.setStringValuePrivate(KEY_USER_TOKEN, mUserToken);
        WkSettings.setStringValuePrivate(KEY_USER_INFO, info.toString());
    }

    /**
     * Signing out keeps the device id; only the user's id, token and stored info become empty.
     */
    public void clearUserInfo() {
        setUHID("");
        mUserToken = "";
        WkSettings.setStringValuePrivate(KEY_USER_TOKEN, "");
        WkSettings.setStringValuePrivate(KEY_USER_INFO, "");
    }

    /** the parameters every request carries; a new map each time */
    public HashMap<String, String> getPublicParams() {
        // Before sign-in, uhid and userToken go out as empty strings.
        HashMap<String, String> params = new HashMap<>();
        params.put("appId", APP_ID);
        params.put("chanId", CHANNEL_ID);
        params.put("dhid", mDHID);
        params.put("uhid", mUHID);
        params.put("userToken", mUserToken);
        return params;
    }

    /** the request for pid: the parameters encrypted, with the app id, pid, DHID and the signature */
    public HashMap<String, String> signParams(String pid, HashMap<String, String> params) {
        // JSONObject turns the map into one JSON object, which is then percent-encoded with
        // Uri.encode, encrypted and hex-encoded.
        String data = new JSONObject(params).toString();
        HashMap<String, String> signed = new HashMap<>();
        signed.put("appId", APP_ID);
        signed.put("pid", pid);
        signed.put("dhid", mDHID);
        // encryptAES answers null on failure, so ed can be null, and sign then leaves it out of
        // the signature.
        signed.put(ENCRYPTED_KEY, WkSecretKey.encryptAES(Uri.encode(data, "UTF-8"), AES_KEY, AES_IV));
        // Signed last, over appId, pid, dhid and ed taken in name order.
        signed.put("sign", WkMessageDigest.sign(signed, MD5_KEY));
        return signed;
    }

    /**
     * A protobuf request for pid: the message encrypted, with the app id, pid, DHID and the signature,
     * as a form.
     */
    public byte[] getRequest(String pid, byte[] body) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("appId", APP_ID);
            params.put("pid", pid);
            params.put("dhid", mDHID);
            // The protobuf bytes are encrypted directly, with no JSON or URL-encoding step, then
            // hex-encoded like ed in signParams.
            params.put(ENCRYPTED_KEY, WkMessageDigest.toHex(WkSecretKey.encrypt(body, AES_KEY, AES_IV)));
            params.put("sign", WkMessageDigest.sign(params, MD5_KEY));
            StringBuilder sb = new StringBuilder();
            // HashMap order is unspecified, which does no harm: every field is named, and sign
            // sorts by name.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // URLEncoder gives form encoding, with a space as +; a null value would throw here
                // and end in the catch, returning null.
                sb.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            return sb.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * The answer to a protobuf request: a form with the result code ("retcd", 0 is success), the
     * encrypted message (on failure a ResponseProto.Response) and the back end's signature.
     */
    public PBResponse getResponse(String pid, byte[] data, byte[] body) {
        HashMap<String, String> params = new HashMap<>();
        try {
            // Splits the form on &; a pair without = or with nothing before it is dropped, and a
            // repeated name keeps its last value.
            for (String pair : new String(data, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            // The signature covers every received field except sign, in name order, so an added,
            // missing or changed field fails the check; a missing sign fails too, because
            // equals(null) is false.
            if (!WkMessageDigest.sign(params, MD5_KEY).equals(params.get("sign"))) {
                // A signature mismatch ends here, before anything is decrypted.
                return new PBResponse(-1, "-3", "sign");
            }
            // A missing or non-numeric retcd, a missing ed, or a decryption failure throws and
            // falls through to the catch.
            return new PBResponse(Integer.parseInt(params.get("retcd")),
                    WkSecretKey.decrypt(WkMessageDigest.fromHex(params.get(ENCRYPTED_KEY)), AES_KEY, AES_IV));
        } catch (Exception e) {
            Logger.error(e);
            // Every parse, decode or decrypt failure ends here with "-2" and the exception's text,
            // while a bad signature used "-3".
            return new PBResponse(-1, "-2", String.valueOf(e));
        }
    }
}
