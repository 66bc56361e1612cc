/*
 * Holds a user's profile strings, of which only mobile number, UHID and SIM serial number survive
 * a round trip: toString writes those three as a JSON object and decode reads them back into a new
 * instance. Fields that are null are left out of the JSON, and keys missing from the input leave
 * the fields null.
 */
package com.elbebex.core.model;

import com.bluefay.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class WkUserInfo {

    public static final String MALE = "M";
    public static final String FEMALE = "F";

    public String mNickName;
    public String mMobileNumber;
    public String mAvatar;
    public String mSex;
    public String mSIMSerialNumber;
    public String mUserToken;
    public String mUHID;

    public String mCountryCode;

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("mobile", mMobileNumber);
            json.put("uhid", mUHID);
            json.put("sim", mSIMSerialNumber);
            return json.toString();

        } catch (JSONException e) {
            Logger.error(e);
        }
        return "";
    }

    /**
     * Returns null both for null or empty input and for text that is not a valid JSON object, so
     * callers cannot tell these cases apart.
     */
    public static WkUserInfo decode(String data) {
        if (data == null || data.length() == 0) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(data);
            WkUserInfo info = new WkUserInfo();
            if (json.has("mobile")) {
                info.mMobileNumber = json.getString("mobile");
            }
            if (json.has("uhid")) {
                info.mUHID = json.getString("uhid");
            }
            if (json.has("sim")) {
                info.mSIMSerialNumber = json.getString("sim");
            }
            return info;
        } catch (JSONException e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * The constant is compared on the left, so a null sex simply yields false.
     */
    public static final boolean isMale(String sex) {
        return MALE.equals(sex);
    }

    public static final boolean isFemale(String sex) {
        return FEMALE.equals(sex);
    }
}
