/*
 * Keeps one process-wide record of the current user and wraps the account, award and upload
 * requests made through NetApi. Login state is read from WkApplication.getServer(): a usable UHID
 * plus a non-empty token count as logged in, and the per-user directories and database name switch
 * with it. registerUser hands a new UHID and token to the server object, then calls syncAccount.
 * syncAccount runs syncUserToken, fetchUserInfo and syncShopInfo in that order and stops at the
 * first step that does not succeed. Results are copied into the shared UserProfile, shop data goes
 * to CategoryCache, and logout discards the profile and clears stored data.
 */
package com.melrara.wifimaster.Native.account;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bluefay.log.Logger;
import com.bluefay.util.DeviceUtils;
import com.bluefay.util.StringUtils;
import com.elbebex.core.WkApplication;
import com.elbebex.core.WkSecretKey;
import com.elbebex.core.WkSettings;
import com.elbebex.core.model.WkUserInfo;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.CategoryCache;
import com.melrara.wifimaster.Native.Struct.AwardInfo;
import com.melrara.wifimaster.Native.Struct.ShopInfo;
import com.melrara.wifimaster.Native.Struct.UserProfile;
import com.melrara.wifimaster.Native.api.NetApi;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.Native.data.storage.cache.StoreProvider;
import com.melrara.wifimaster.util.AppUtils;
import com.melrara.wifimaster.util.ShopJsonMapper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One shared instance holds the current user's profile in memory. Per-user paths and the database
 * name are built from StringUtils.md5Hex(uhid) while logged in, and from "default" otherwise.
 */
public class AccountManager {
    private static AccountManager instance = null;
    /**
     * Key and IV used to decrypt the phone number and nickname fields. Both are read from settings
     * once, when the class is loaded, and fall back to an empty string.
     */
    private static final String cipherKey = WkSettings.getStringValue("cons_sp", "cons_jfsjk", "");
    private static final String cipherIv = WkSettings.getStringValue("cons_sp", "cons_cxcmd", "");

    private String interfaceName = "AccountInterface";

    /**
     * Starts as an empty profile. Methods here change its fields in place, and only logout swaps
     * in a new object, which also resets checkedIn.
     */
    private UserProfile userInfo = new UserProfile();

    private AccountManager() { }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * Delegates to AppUtils.checkResponse with the arguments in the other order. Used by the
     * methods that need a yes-or-no answer.
     */
    private boolean checkResponse(JSONObject response, Context context) {
        return AppUtils.checkResponse(context, response);
    }

    // 1 on success, -2 when the session is lost, -1 without a response, 0 otherwise
    private int parseResultCode(JSONObject response) {
        if (response == null) {
            return -1;
        }

        // The code is read twice: as a string for the session comparison, and as an int, where a
        // missing or non-numeric value becomes -1 so that it never counts as success. Example: a
        // code of 0 or "0" gives 1, while "H.APHOST.0019" reads as -1 and falls through to the
        // string check.
        String retCode = response.optString(AppConstants.RET_CODE_KEY);
        int code = response.optInt(AppConstants.RET_CODE_KEY, -1);

        if (code == 0) {
            return 1;
        }

        if (retCode.equals("H.APHOST.0019")) {
            // Broadcasts the login-expired action before returning, so listeners learn of it even
            // when the caller ignores the result. The stored session itself is not cleared here.
            AppUtils.sendAction(WkApplication.getAppContext(), AppConstants.ACTION_LOGIN_EXPIRED);
            return -2;
        }

        return 0;
    }

    /**
     * Returns a directory path ending with the file separator: APMasterKey under
     * AppUtils.getBasePath(), then the hashed UHID or "default". mkdir creates only one level, so
     * the APMasterKey directory is made before the per-user directory inside it.
     */
    public String getMasterKeyPath() {
        String path = AppUtils.getBasePath() + File.separator + "APMasterKey";
        File directory = new File(path);
        if (directory.exists() == false) {
            directory.mkdir();
        }

        String masterKeyPath;

        if (isLoggedIn()) {
            String uhid = WkApplication.getServer().getUHID();
            uhid = StringUtils.md5Hex(uhid);
            masterKeyPath = path + File.separator + uhid + File.separator;
            directory = new File(masterKeyPath);
            if (directory.exists() == false) {
                directory.mkdir();
            }
        } else {
            masterKeyPath = path + File.separator + "default" + File.separator;
            directory = new File(masterKeyPath);
            if (directory.exists() == false) {
                directory.mkdir();
            }
        }

        return masterKeyPath;
    }

    /**
     * Same layout as getMasterKeyPath, but rooted at the app's private data directory from
     * ApplicationInfo.dataDir and again ending with a separator. There is no intermediate level,
     * so a single mkdir call creates it.
     */
    public String getDataPath(Context context) {
        String rootPath = context.getApplicationInfo().dataDir;
        String dataPath;

        if (isLoggedIn()) {
            String uhid = WkApplication.getServer().getUHID();
            uhid = StringUtils.md5Hex(uhid);
            dataPath = rootPath + File.separator + uhid + File.separator;
            File directory = new File(dataPath);
            if (directory.exists() == false) {
                directory.mkdir();
            }
        } else {
            dataPath = rootPath + File.separator + "default" + File.separator;
            File directory = new File(dataPath);
            if (directory.exists() == false) {
                directory.mkdir();
            }
        }

        return dataPath;
    }

    /**
     * Follows the same naming as the paths: StringUtils.md5Hex(uhid) + ".db" when logged in, otherwise
     * "default.db". Logging in or out therefore switches which database is used.
     */
    public String getDbName() {
        String dbName;

        if (isLoggedIn()) {
            String uhid = WkApplication.getServer().getUHID();
            uhid = StringUtils.md5Hex(uhid);
            dbName = uhid + ".db";
        } else {
            dbName = "default.db";
        }

        return dbName;
    }

    public UserProfile getUserInfo() {
        return userInfo;
    }

    /**
     * Both parts are required: a UHID that is non-empty and not equal, ignoring case, to
     * AppConstants.INVALID_UHID, and a non-empty user token. A valid UHID with an empty token
     * still counts as logged out.
     */
    private boolean hasValidSession() {
        String uhid = WkApplication.getServer().getUHID();
        if (uhid == null || uhid.length() == 0 || uhid.equalsIgnoreCase(AppConstants.INVALID_UHID)) {
            return false;
        }

        if (TextUtils.isEmpty(WkApplication.getServer().getUserToken())) {
            return false;
        }

        return true;
    }

    public boolean isLoggedIn() {
        return hasValidSession();
    }

    /**
     * Replaces the profile first, then clears the server's user info, the local data through
     * DataInterface and the StoreProvider store. With the server info gone, later calls to the
     * path and database methods resolve to "default".
     */
    public void logout(Context context) {
        userInfo = new UserProfile();

        WkApplication.getServer().clearUserInfo();

        DataInterface.getInstance(context).clearLocalData();

        StoreProvider.getStore(context).clear();
    }

    /**
     * Contacts the server only while not yet checked in. Once true, the flag stays true until the
     * profile object is replaced, for example by logout. A failed request returns false.
     */
    public boolean checkIn(Context context) {
        if (userInfo.checkedIn == false) {
            NetApi api = NetApi.getInstance(context);
            JSONObject response = api.checkIn();
            Logger.debug("xxxx....checkIn");
            if (checkResponse(response, context)) {
                    userInfo.checkedIn = true;
            }
        }

        return userInfo.checkedIn;
    }

    /**
     * Runs the three sync steps in order and returns the first result that is not success: 0 when
     * the token cannot be synced, otherwise the fetchUserInfo code, otherwise the syncShopInfo
     * code. Example: a session that expires during the profile fetch returns -2, and the shop info
     * is not requested.
     */
    public int syncAccount(Context context) {
        if (!syncUserToken(context)) {
            return 0;
        }

        int resultCode = fetchUserInfo(context);
        if (resultCode != 1) {
            return resultCode;
        } else {
            return syncShopInfo(context);
        }
    }

    /**
     * Returns the parseResultCode value. The profile is changed only when the result is 1.
     */
    public int fetchUserInfo(Context context) {
        NetApi api = NetApi.getInstance(context);
        JSONObject response = api.fetchUserInfo();

        int resultCode = parseResultCode(response);
        if (resultCode != 1) {
            return resultCode;
        }

        // Fields absent from the response take the defaults given here: 1 for level and the
        // privilege levels, 0 for counters, gender and hostType, and false for checkIn.
        userInfo.uhid = response.optString("uhid");
        userInfo.level = response.optInt("level", 1);
        userInfo.expBonus = response.optInt("expBonus", 0);
        userInfo.checkedIn = response.optBoolean("checkIn",false);
        userInfo.cashPriLevel = response.optInt("cashPriLevel", 1);
        userInfo.checkInPriLevel = response.optInt("checkInPriLevel", 1);
        userInfo.pointPriLevel = response.optInt("pointPriLevel", 1);
        userInfo.pointMarketUrl = response.optString("pointMarketUrl");
        userInfo.gender = response.optInt("gender", 0);
        // Encrypted fields are decrypted with the class key and IV, then trimmed before they are
        // stored. The nickname below is handled the same way.
        userInfo.phoneNumber = WkSecretKey.decryptAES(response.optString("phoneEd"), cipherKey, cipherIv).trim();
        Logger.debug("xxxx....mobile1 " + userInfo.phoneNumber);
        userInfo.curLevelExp = response.optInt("curLevelExp", 0);
        userInfo.nextLevelExp = response.optInt("nextLevelExp", 0);
        userInfo.expTotal = response.optInt("expTotal", 0);
        userInfo.coin = response.optInt("coin", 0);
        userInfo.point = response.optInt("point", 0);
        userInfo.nickname = WkSecretKey.decryptAES(response.optString("nickNameEd"), cipherKey, cipherIv).trim();
        userInfo.avatarUrl = response.optString("headurl");
        userInfo.msgUnreadCount = response.optInt("msgUnreadCnt", 0);
        userInfo.hostType = response.optInt("hostType", 0);
        // the home screen shows the new unread count
        context.sendBroadcast(new Intent(AppConstants.ACTION_UPDATE_STATUS).setPackage(context.getPackageName())
                .putExtra(AppConstants.EXTRA_STATUS, userInfo.msgUnreadCount));
        return 1;
    }

    /**
     * Runs fetchUserInfo on the calling thread and ignores its result code, so the callback runs
     * after both success and failure. A null callback is allowed.
     */
    public void refreshUserInfo(Context context, final Callback callback) {
        fetchUserInfo(context);
        if (callback != null) {
            callback.onDone();
        }
    }

    /**
     * Hands the UHID and token (kept in userInfo.userToken) to the server object, then runs a full
     * sync. If the sync does not return 1, the server's user info is cleared and false is
     * returned. The profile fields set before the empty-UHID check stay set even when that check
     * fails.
     */
    public boolean registerUser(Context context, String authCode) {
        NetApi api = NetApi.getInstance(context);
        JSONObject response = api.fetchByAuthCode(authCode);
        Logger.debug("xxxx....userRegister");
        if (checkResponse(response, context)) {
            String uhid = response.optString("uhid");

            userInfo.uhid = uhid;
            userInfo.userToken = response.optString("userToken");
            userInfo.phoneNumber = WkSecretKey.decryptAES(response.optString("mobileEd"), cipherKey, cipherIv).trim();
            Logger.debug("xxxx....mobile "+userInfo.phoneNumber);

            if (TextUtils.isEmpty(uhid)) {
                return false;
            }

            // The server object must hold the new UHID and token before syncAccount runs, because
            // isLoggedIn and the path and database methods read them from there.
            WkUserInfo wkUserInfo = new WkUserInfo();
            wkUserInfo.mMobileNumber = userInfo.phoneNumber;
            wkUserInfo.mUHID = uhid;
            wkUserInfo.mUserToken = userInfo.userToken;
            wkUserInfo.mSIMSerialNumber = DeviceUtils.getSimSerialNumber(context);
            WkApplication.getServer().setUserInfo(wkUserInfo);
            int resultCode = syncAccount(context);
            if (resultCode != 1) {
                WkApplication.getServer().clearUserInfo();
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean editUserInfo(Context context, String nickname, String sex, String avatar) {
        // Turns the display label into a numeric code string: the first of the two literals gives
        // "1", the second gives "2", and anything else gives "0". sex must not be null. The same
        // code is parsed into the profile's gender once the server accepts the change.
        sex = sex.equals("男") ? "1" : (sex.equals("女") ? "2" : "0");

        NetApi api = NetApi.getInstance(context);
        JSONObject response = api.updateProfile(nickname, sex, avatar);
        Logger.debug("xxxx....editUserInfo");
        if (checkResponse(response, context)) {
            userInfo.nickname = nickname;
            userInfo.gender = Integer.parseInt(sex);
            userInfo.avatarUrl = avatar;
            return true;
        }
        return false;
    }

    /**
     * Collects awards from "cash", "point" and "dayPoint" in that order and skips elements that
     * are not objects. A rejected response gives an empty list. Each award's page is the points
     * mall (pointMarketUrl) of the last profile fetch.
     */
    public ArrayList<AwardInfo> getPendingBonuses(Context context) {
        ArrayList<AwardInfo> bonusInfos = new ArrayList<AwardInfo>();

        NetApi api = NetApi.getInstance(context);
        JSONObject response = api.fetchPendingBonuses();
        Logger.debug("xxxx....getPendingBonus");
        if (checkResponse(response, context)) {
            JSONArray array = response.optJSONArray("cash");
            if (array != null) {
                for (int i=0; i<array.length(); ++i) {
                    JSONObject node = array.optJSONObject(i);
                    if (node == null) {
                        continue;
                    }

                    AwardInfo awardInfo = new AwardInfo();
                    awardInfo.type = AwardInfo.TYPE_CASH;
                    awardInfo.id = AppUtils.parseIntSafe(node.optString("level"));
                    // Integer division by 100: a "bonus" of "1250" gives amount 12 and description
                    // "12元人民币".
                    awardInfo.amount = AppUtils.parseIntSafe(node.optString("bonus"))/100;
                    awardInfo.description = awardInfo.amount + "元人民币";
                    awardInfo.title = "现金等级奖励";
                    awardInfo.url = userInfo.pointMarketUrl;
                    awardInfo.status = AwardInfo.STATUS_CLAIMABLE;
                    bonusInfos.add(awardInfo);
                }
            }

            array = response.optJSONArray("point");
            if (array != null) {
                for (int i=0; i<array.length(); ++i) {
                    JSONObject node = array.optJSONObject(i);
                    if (node == null) {
                        continue;
                    }

                    AwardInfo awardInfo = new AwardInfo();
                    awardInfo.type = AwardInfo.TYPE_POINTS;
                    awardInfo.id = AppUtils.parseIntSafe(node.optString("level"));
                    // Unlike cash awards, point amounts are used as parsed, with no division.
                    awardInfo.amount = AppUtils.parseIntSafe(node.optString("bonus"));
                    // Point awards keep the server's text unchanged as description.
                    awardInfo.description = node.optString("bonus");
                    awardInfo.title = "积点等级奖励";
                    awardInfo.url = userInfo.pointMarketUrl;
                    awardInfo.status = AwardInfo.STATUS_CLAIMABLE;
                    bonusInfos.add(awardInfo);
                }
            }

            array = response.optJSONArray("dayPoint");
            if (array != null) {
                for (int i=0; i<array.length(); ++i) {
                    JSONObject node = array.optJSONObject(i);
                    if (node == null) {
                        continue;
                    }

                    AwardInfo awardInfo = new AwardInfo();
                    awardInfo.type = AwardInfo.TYPE_DAY_POINTS;
                    awardInfo.id = AppUtils.parseIntSafe(node.optString("level"));
                    // Daily awards read their value from "pointValue" instead of "bonus".
                    awardInfo.amount = AppUtils.parseIntSafe(node.optString("pointValue"));
                    awardInfo.description = node.optString("pointValue");
                    awardInfo.title = "每日积点奖励";
                    awardInfo.url = userInfo.pointMarketUrl;
                    awardInfo.status = AwardInfo.STATUS_CLAIMABLE;
                    bonusInfos.add(awardInfo);
                }
            }
        }

        return bonusInfos;
    }

    /**
     * Returns whether the server accepted the claim; userInfo is left unchanged.
     */
    public boolean claimCashAward(Context context, String level) {
        NetApi api = NetApi.getInstance(context);
        JSONObject response = api.setCashPriLevel(level);
        Logger.debug("xxxx....claimCashAward");
        if (checkResponse(response, context)) {
            return true;
        }
        return false;
    }

    /**
     * Same pattern as claimCashAward, through the point-level request.
     */
    public boolean claimPointAward(Context context, String level) {
        NetApi api = NetApi.getInstance(context);
        JSONObject response = api.setPointPriLevel(level);
        Logger.debug("xxxx....claimPointAward");
        if (checkResponse(response, context)) {
            return true;
        }
        return false;
    }

    /**
     * Same pattern again, sending the level through api.updateCashPriLevel.
     */
    public boolean claimDayPointAward(Context context, String level) {
        NetApi api = NetApi.getInstance(context);
        JSONObject response = api.updateCashPriLevel(level);
        Logger.debug("xxxx....claimDayPointAward");
        if (checkResponse(response, context)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the uploaded file's url, or an empty string when the response is rejected. An
     * accepted response without a url key also gives an empty string.
     */
    public String uploadImage(Context context, String path) {
        NetApi api = NetApi.getInstance(context);
        JSONObject response = api.uploadImage(path);
        Logger.debug("xxxx....uploadImg");
        if(checkResponse(response, context)) {
            return response.optString("url");
        }
        return "";
    }

    /**
     * hostType must be a decimal integer string, because it is parsed and stored in userInfo.hostType.
     */
    public boolean updateUserInfo(Context context, String nickname, String sex, String avatar, String hostType) {
        NetApi api = NetApi.getInstance(context);
        JSONObject response = api.updateShopProfile(nickname, sex, avatar, hostType);
        Logger.debug("xxxx....updateUserInfo");
        if(checkResponse(response, context)) {
            userInfo.hostType = Integer.parseInt(hostType);
            return true;
        }
        return false;
    }

    /**
     * Skips the request when the current token equals the one saved in private settings after the
     * last accepted sync. Example: after a sync with token T, later calls with T return true at
     * once. A new token triggers one request and is saved only if the response is accepted. An
     * empty current token returns false without a request.
     */
    public boolean syncUserToken(Context context) {
        String userToken = WkApplication.getServer().getPublicParams().get("userToken");
        if (TextUtils.isEmpty(userToken)) {
            return false;
        }

        String syncedUserToken = WkSettings.getStringValuePrivate("synced_user_token", null);
        if (TextUtils.equals(userToken, syncedUserToken)) {
            return true;
        }

        NetApi api = NetApi.getInstance(context);
        JSONObject response = api.syncUserToken();
        if (checkResponse(response, context)) {
            WkSettings.setStringValuePrivate("synced_user_token", userToken);
            return true;
        }

        return false;
    }

    /**
     * Returns the parseResultCode value on failure. On success, a missing or empty "data" object
     * still returns 1 and clears the cached shop info. A data object that ShopJsonMapper cannot
     * turn into a ShopInfo also clears it. After any successful sync, the cache therefore holds
     * only the shop from this response or nothing.
     */
    private int syncShopInfo(Context context) {
        NetApi api = NetApi.getInstance(context);
        JSONObject response = api.fetchGuideInfo();

        int resultCode = parseResultCode(response);
        if (resultCode != 1) {
            return resultCode;
        }

        JSONObject shopNode = response.optJSONObject("data");
        if (shopNode == null || shopNode.length() == 0) {
            CategoryCache.clearShopInfo();
            return 1;
        }

        ShopInfo shopInfo = ShopJsonMapper.parseShopInfo(shopNode, null);
        if (shopInfo != null) {
            CategoryCache.setShopInfo(shopInfo);
        } else {
            CategoryCache.clearShopInfo();
        }

        return 1;
    }

    /**
     * Single completion hook for refreshUserInfo, with no result argument.
     */
    public interface Callback {
        void onDone();
    }
}
