/*
 * Keeps one process-wide account state and turns it into auth query strings for requests. The
 * state is the user identity (id, name, type, profile, zyeid) plus a server session id and a
 * per-session RSA key. At startup, refreshLoginState parses the stored encrypted login response,
 * then restores the user from preferences, then a backup file, then legacy stores, and writes
 * whichever source succeeded back to the others. Login, switch and logout paths change userInfo,
 * call rebuildAuthParams, persist, and wrap the change in before/after notifications. A separate
 * CRC-checked file records the last login contact and the phone numbers used to log in.
 */
package com.torbedor.iReader.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.ta.utdid2.device.UTDevice;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.Common;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStateReset;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.LoginSessionStore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.InternalBookManager;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.tools.AesUtil;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.DesUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.RsaUtil;
import com.torbedor.iReader.tools.RsaUtil2;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account management singleton.
 * Holds the current user's identity, session and profile, and persists them
 * to preferences and backup files.
 */
public class Account {

    /**
     * parseLoginResponse uses this key to recover the wrapped AES or DES key, and appendAuthParams
     * uses it to encrypt the query when no session key exists yet.
     */
    public static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCAqSnnZ9BVOZjIMTkATIn29nM0hLOsQsXlPbqrGE4CUmDCncVBHdkfEIF73tSKjhYfLuPH1gDtHRKeCC1DQ4uYJL83oeHtXSldGUlfuv9rh0Q/2Hxl3iG8TUc1drTKTZFfkQWWseTb3vAx8Ggse9xZNTjI6enOEjNyGlAIF+RKrwIDAQAB";
    /**
     * Both file names are joined directly to PATH.getBackupDir(): one for the user record, one for
     * the login history.
     */
    private static final String USER_BACKUP_FILE = "ireader2.db";
    private static final String LOGIN_BACKUP_FILE = "ireaderlg.db";
    private static final String SIGN_SECRET = "YOUR_SIGN_SECRET";
    private static final int RETRY_COUNT = 3;
    /**
     * Bit tested in the decrypted flag value; when it is set, parseLoginResponse skips the
     * device-list check.
     */
    private static final int ACCOUNT_FLAG_MASK = 1;
    private static final long REQUEST_TIMEOUT = 120000L;
    /**
     * Created lazily in getInstance under the class lock.
     */
    private static Account instance;
    private static final String UTDID_KEY = "utdid";
    /**
     * Cached by rebuildAuthParams; it goes stale until that method runs again after any change to
     * session or user fields.
     */
    private String authParams;
    /**
     * sessionId and rsaPublicKey both come from the decrypted login response; hasSession needs
     * both non-empty, and a parse failure resets both to empty.
     */
    private String sessionId;
    private String rsaPublicKey;
    /**
     * Device hashes from the last parsed response; every parse replaces it with a new list.
     */
    private ArrayList<String> deviceList;
    private ProfileListener profileListener;
    /**
     * Set to false after the first refreshLoginState, so loginValid records only the user-restore
     * result of that first call.
     */
    private boolean firstLoad = true;
    private boolean refreshing = false;
    private boolean loginValid = true;
    /**
     * restoreUserInfo replaces this object wholesale; other methods change its fields in place.
     */
    private UserInfo userInfo = new UserInfo();

    private Account() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * The null check and construction run inside the class lock, so concurrent first calls get the
     * same instance.
     */
    public static Account getInstance() {
        synchronized (Account.class) {
            if (instance == null) {
                instance = new Account();
            }
        }
        return instance;
    }

    public String getUserId() {
        return userInfo.userId;
    }

    public String getUserName() {
        return userInfo.userName;
    }

    public String getZyeid() {
        return userInfo.zyeid;
    }

    public String getUserType() {
        return userInfo.userType;
    }

    public String getNickname() {
        return userInfo.nickname;
    }

    public String getPhone() {
        return userInfo.phone;
    }

    public String getAvatar() {
        return userInfo.avatar;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Returns null when the user record is incomplete. Otherwise it returns an MD5 of the user
     * name with SIGN_SECRET on both sides; the digest depends only on those two values.
     */
    public String getSignature(String requestId) {
        if (!isLoggedIn()) {
            return null;
        }
        return MD5.getMD5(String.format("%s&%s&%s", SIGN_SECRET, getUserName(), SIGN_SECRET));
    }

    /**
     * Both values are needed because appendAuthParams sends the id and signs with the key, so
     * having only one counts as no session.
     */
    public boolean hasSession() {
        return !TextUtils.isEmpty(sessionId) && !TextUtils.isEmpty(rsaPublicKey);
    }

    /**
     * Appends usr, then zysid if a session exists, then zyeid if set, each with a leading '&', so
     * baseUrl is expected to carry a query already. The result is RsaUtil2 output, not a plain
     * URL. Example: base "a?x=1", user "u", no session and no zyeid gives the encryption of
     * "a?x=1&usr=u" with PUBLIC_KEY.
     */
    public String appendAuthParams(String baseUrl) {
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        sb.append("&usr=");
        sb.append(userInfo.userName);

        if (hasSession()) {
            sb.append("&zysid=");
            sb.append(sessionId);
        }
        if (hasZyeid()) {
            sb.append("&zyeid=");
            sb.append(userInfo.zyeid);
        }

        String result;
        if (hasSession()) {
            result = RsaUtil2.sign(sb.toString(), rsaPublicKey);
        } else {
            result = RsaUtil2.encrypt(sb.toString(), PUBLIC_KEY);
        }
        return result;
    }

    /**
     * True when userId, userName and userType are all non-empty; the session is not consulted.
     */
    public boolean isLoggedIn() {
        return userInfo.isComplete();
    }

    /** A user name is stored (an account exists on this device, logged in or not). */
    public boolean hasAccount() {
        return !TextUtils.isEmpty(userInfo.userName);
    }

    /**
     * Returns true when the checkRealName preference is off; when it is on, returns true only if a
     * phone number is stored.
     */
    public boolean needsRealNameCheck() {
        if (!SPHelper.getInstance().getBoolean("checkRealName", false)) {
            return true;
        }
        return !StringUtil.isEmpty(userInfo.phone);
    }

    public boolean hasZyeid() {
        return !TextUtils.isEmpty(userInfo.zyeid);
    }

    public boolean isAccountValid() {
        return loginValid;
    }

    /**
     * The session is parsed before user info is restored, so the rebuildAuthParams calls inside
     * restoreUserInfo see the restored session. The callback receives (session and user both
     * present, user present); only the first call sets loginValid.
     */
    public void refreshLoginState(Context ctx, LoginResultCallback callback) {
        boolean hasSession = checkSessionFromPrefs(ctx);
        boolean hasUser = restoreUserInfo(ctx);

        if (firstLoad) {
            loginValid = hasUser;
            firstLoad = false;
        }

        if (callback != null) {
            callback.onResult(hasSession && hasUser, hasUser);
        }
    }

    /**
     * Expects a JSON envelope holding Data plus AesKey or DesKey. The key is Base64-decoded and
     * RSA-decrypted with PUBLIC_KEY, then used to decrypt Data into JSON holding flag,
     * device_list, session_id and rsa_public_key. isBackup true means the text came from storage,
     * so it is not written back. Any exception empties both session fields; the device-check
     * return leaves them unchanged.
     */
    public void parseLoginResponse(String encryptedData, boolean isBackup) {
        if (TextUtils.isEmpty(encryptedData)) {
            return;
        }

        try {
            JSONObject responseObj = new JSONObject(encryptedData);
            String desKeyB64 = responseObj.optString(ServerResponseKeys.DES_KEY_FIELD);
            String aesKeyB64 = responseObj.optString(ServerResponseKeys.AES_KEY_FIELD);
            String dataB64 = responseObj.getString(ServerResponseKeys.DATA_KEY);

            String responseContent;
            // AES is used whenever AesKey is present; DesKey is read only as the fallback.
            if (!TextUtils.isEmpty(aesKeyB64)) {
                byte[] aesKeyRaw = BASE64.decode(aesKeyB64);
                String aesKey = RsaUtil.decryptKey(aesKeyRaw, PUBLIC_KEY);
                responseContent = AesUtil.decrypt(dataB64, aesKey);
            } else {
                byte[] desKeyRaw = BASE64.decode(desKeyB64);
                String desKey = RsaUtil.decryptKey(desKeyRaw, PUBLIC_KEY);
                responseContent = DesUtil.decrypt(dataB64, desKey);
            }

            JSONObject dataObj = new JSONObject(responseContent);

            // A missing flag means the device check applies; a missing device_list throws and
            // lands in the catch.
            deviceList = new ArrayList<>();
            boolean needDeviceCheck = true;
            if (dataObj.has(ServerResponseKeys.FLAG_KEY)) {
                int flags = dataObj.getInt(ServerResponseKeys.FLAG_KEY);
                if ((flags & ACCOUNT_FLAG_MASK) != 0) {
                    needDeviceCheck = false;
                }
            }

            JSONArray devArray = dataObj.getJSONArray(ServerResponseKeys.DEVICE_LIST_KEY);
            int devCount = devArray.length();
            for (int i = 0; i < devCount; i++) {
                String devHash = devArray.optString(i);
                if (devHash != null) {
                    deviceList.add(devHash);
                }
            }

            // The current device hash is the first DEVICE_LIMIT (10) characters of the MD5 of the
            // trimmed model number. An empty model string leaves it null, which skips the check
            // entirely.
            String modelStr = DeviceInfor.mModelNumber;
            String currentDeviceHash = null;
            if (!TextUtils.isEmpty(modelStr)) {
                String trimmed = modelStr.trim();
                if (!TextUtils.isEmpty(trimmed)) {
                    currentDeviceHash = MD5.getMD5(trimmed);
                }
                if (!TextUtils.isEmpty(currentDeviceHash)) {
                    currentDeviceHash = currentDeviceHash.substring(0, ServerResponseKeys.DEVICE_LIMIT);
                }
            }

            // A session bound to other devices is dropped when this device's model hash is not listed
            if (needDeviceCheck && !TextUtils.isEmpty(currentDeviceHash)
                    && !deviceList.contains(currentDeviceHash)) {
                // Clears both stored copies so the rejected response is not restored on the next
                // start; sessionId and rsaPublicKey are not touched here.
                SPHelper.getInstance().setString("AT", "");
                LoginSessionStore.clearSession(1);
                return;
            }

            // getString throws if either field is absent, and the catch then resets both to empty.
            sessionId = dataObj.getString(ServerResponseKeys.SESSION_ID_KEY);
            rsaPublicKey = dataObj.getString(ServerResponseKeys.RSA_PUBLIC_KEY_KEY);

            // Stores the still-encrypted envelope, not the decrypted payload, in both the AT
            // preference and LoginSessionStore slot 1.
            if (!isBackup) {
                SPHelper.getInstance().setString("AT", responseObj.toString());
                LoginSessionStore.saveSession(1, responseObj.toString());
            }
        } catch (Throwable e) {
            sessionId = "";
            rsaPublicKey = "";
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * null is stored as empty, so hasZyeid and rebuildAuthParams treat it as unset. Auth params
     * are rebuilt before the value is written to preferences and the backup file.
     */
    public void setZyeid(String newZyeid) {
        if (newZyeid == null) {
            userInfo.zyeid = "";
        } else {
            userInfo.zyeid = newZyeid;
        }

        rebuildAuthParams();
        saveUserInfo(userInfo);
        saveUserInfoToFile(userInfo);
    }

    /**
     * Listeners receive the old and new names both before and after the change; nickname, avatar,
     * phone and the session stay as they were.
     */
    public void switchUser(String newUserName, String newUserType) {
        String oldUser = userInfo.userName;

        AccountChangeNotifier.getInstance().notifyBeforeAccountChange(oldUser, newUserName);

        userInfo.userName = newUserName;
        userInfo.userType = newUserType;
        rebuildAuthParams();
        saveUserInfo(userInfo);
        saveUserInfoToFile(userInfo);

        AccountChangeNotifier.getInstance().notifyAfterAccountChange(oldUser, newUserName);
    }

    /**
     * Applies a fresh login by setting identity and profile fields, then parsing the login
     * response. Parsing must come before rebuildAuthParams so the zysid form is built. isBackup
     * false makes the response persist.
     */
    public void updateUserInfo(String newAvatar, String newUserName, String newUserType, String newNick, String loginResponse, String newPhone) {
        String oldUser = userInfo.userName;

        AccountChangeNotifier.getInstance().notifyBeforeAccountChange(oldUser, newUserName);

        userInfo.userName = newUserName;
        userInfo.userType = newUserType;
        userInfo.nickname = newNick;
        userInfo.phone = newPhone;

        String processedAvatar = newAvatar;
        try {
            // For avatar URLs on that host path, everything from the last "/40" on is replaced
            // with "/100", so ".../abc/40" becomes ".../abc/100". If "/40" is absent, lastIndexOf
            // gives -1, substring throws, and the original URL is kept.
            boolean isQQAvatar = !StringUtil.isEmpty(newAvatar) && newAvatar.contains("q.qlogo.cn/qqapp");
            if (isQQAvatar) {
                int lastIdx = newAvatar.lastIndexOf("/40");
                String baseUrl = newAvatar.substring(0, lastIdx);
                processedAvatar = baseUrl + "/100";
            }
        } catch (Throwable e) {
            if (e != null) {
                LOG.E("log", e.getMessage());
            }
        }

        userInfo.avatar = processedAvatar;

        parseLoginResponse(loginResponse, false);
        rebuildAuthParams();
        saveUserInfo(userInfo);
        saveUserInfoToFile(userInfo);

        AccountChangeNotifier.getInstance().notifyAfterAccountChange(oldUser, newUserName);

        // The ad strategy reloads only after listeners are notified, keyed by the new user name.
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        if (adProxy != null) {
            adProxy.loadAdStrategy(getUserName());
        }

        // The load report is posted to the UI thread rather than run on the caller's thread.
        if (InternalBookManager.getInstance().needsLoadReport()) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void run() {
                    InternalBookManager.getInstance().reportLoadEvent();
                }
            });
        }
    }

    /**
     * Reads nick, avatar and phone; optString yields empty strings for missing keys, so absent
     * fields overwrite stored ones with empty values. Only preferences are saved, because the
     * backup file holds no profile fields.
     */
    public void updateProfile(String jsonData) {
        if (TextUtils.isEmpty(jsonData)) {
            return;
        }

        try {
            JSONObject profileObj = new JSONObject(jsonData);
            String newNick = profileObj.optString("nick");
            String avatarUrl = profileObj.optString(ProfileKeys.AVATAR_KEY);
            String phoneNum = profileObj.optString(ProfileKeys.PHONE_KEY);

            String processedUrl;
            // Same avatar rewrite as in updateUserInfo; on failure the raw avatar value is read
            // again.
            try {
                processedUrl = avatarUrl;
                if (!StringUtil.isEmpty(avatarUrl) && avatarUrl.contains("q.qlogo.cn/qqapp")) {
                    int lastIdx = avatarUrl.lastIndexOf("/40");
                    String basePath = avatarUrl.substring(0, lastIdx);
                    processedUrl = basePath + "/100";
                }
            } catch (Throwable e) {
                processedUrl = profileObj.optString(ProfileKeys.AVATAR_KEY);
                LOG.E("log", e.getMessage());
            }

            userInfo.avatar = processedUrl;
            userInfo.nickname = newNick;
            userInfo.phone = phoneNum;

            saveUserInfo(userInfo);

            if (!TextUtils.isEmpty(newNick)) {
                userInfo.nickname = newNick;
            }

            // The listener receives the rewritten avatar URL, not the raw one.
            if (profileListener != null) {
                profileListener.onProfileChanged(newNick, processedUrl);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the last login and the list of phone numbers used to log in.
     */
    public void saveLoginHistory(String contact, LoginType ltype) {
        // An empty contact or a null type is recorded as an empty Phone entry, which
        // loadLastLoginAccount later treats as no last account.
        if (TextUtils.isEmpty(contact) || ltype == null) {
            contact = "";
            ltype = LoginType.Phone;
        }

        try {
            String filePath = PATH.getBackupDir() + LOGIN_BACKUP_FILE;
            JSONObject lastObj = new JSONObject();
            lastObj.put("uid", contact);
            lastObj.put("type", ltype.ordinal());

            // Only the phones array is carried over from the old file; the previous last entry is
            // always replaced.
            JSONObject existingData = readLoginBackup();
            JSONArray phoneList = null;
            if (existingData != null) {
                phoneList = existingData.optJSONArray("phones");
            }
            if (phoneList == null) {
                phoneList = new JSONArray();
            }

            // Phone logins add the contact once, matching stored elements with equals; other login
            // types leave the list unchanged.
            if (ltype == LoginType.Phone && !TextUtils.isEmpty(contact)) {
                boolean uniquePhone = true;
                for (int i = 0; i < phoneList.length(); i++) {
                    if (contact.equals(phoneList.get(i))) {
                        uniquePhone = false;
                        break;
                    }
                }

                if (uniquePhone) {
                    phoneList.put(contact);
                }
            }

            JSONObject backupRoot = new JSONObject();
            backupRoot.put("last", lastObj);
            backupRoot.put("phones", phoneList);

            String backupStr = backupRoot.toString();
            byte[] backupBytes = backupStr.getBytes("utf-8");
            // readLoginBackup reads this back with FileLoadDataCRC, sizing its buffer at the file
            // size minus 2.
            Common.FileSaveDataCRC(filePath, backupBytes, backupBytes.length);
        } catch (Throwable t) {
            if (t != null) {
                LOG.E("log", t.getMessage());
            }
        }
    }

    public LoginAccount getLastLoginAccount() {
        return loadLastLoginAccount();
    }

    /**
     * Returns null when the file is missing or unreadable, when there is no last object, or when
     * its uid is empty; the type is passed on as the stored ordinal.
     */
    private LoginAccount loadLastLoginAccount() {
        JSONObject backupRoot = readLoginBackup();
        if (backupRoot == null) {
            return null;
        }

        JSONObject lastObj = backupRoot.optJSONObject("last");
        if (lastObj != null) {
            String contact = lastObj.optString("uid");
            int typeVal = lastObj.optInt("type");
            if (!TextUtils.isEmpty(contact)) {
                return new LoginAccount(contact, typeVal);
            }
        }

        return null;
    }

    /**
     * Files of 2 bytes or less count as absent. The buffer is the file size less 2, the length
     * given to the CRC loader. Decoding or JSON errors return null.
     */
    private JSONObject readLoginBackup() {
        String filePath = PATH.getBackupDir() + LOGIN_BACKUP_FILE;
        int fileSize = (int) FILE.getSize(filePath);
        if (fileSize <= 2) {
            return null;
        }

        fileSize -= 2;
        byte[] fileData = new byte[fileSize];
        Common.FileLoadDataCRC(filePath, fileData, fileSize);

        try {
            String jsonStr = new String(fileData, "utf-8");
            return new JSONObject(jsonStr);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Computes a hash of the user name.
     */
    public int computeUserHash() {
        // Multiplies 1701 by each signed byte of the user name in int arithmetic, then takes the
        // remainder by 65535. Example: name "A" (byte 65) gives 1701*65 = 110565, and 110565 %
        // 65535 = 45030. Bytes above 127 are negative and multiplication wraps, so the result can
        // be negative.
        byte[] uidBytes = getUserName().getBytes();
        int hash = 1701;
        for (int i = 0; i < uidBytes.length; i++) {
            hash = hash * uidBytes[i];
        }
        return hash % 65535;
    }

    /**
     * Clears the session and the stored login response but keeps userInfo, so the user name
     * remains and isLoggedIn can still return true. Listeners are told the new name is empty.
     * rebuildAuthParams runs after clearing, so authParams falls back to the zyeid or plain form.
     */
    public void logout() {
        String oldUser = getUserName();

        AccountChangeNotifier.getInstance().notifyBeforeAccountChange(oldUser, "");

        rsaPublicKey = "";
        sessionId = "";

        AppStateReset.reset();

        SPHelper.getInstance().setString("AT", "");
        LoginSessionStore.clearSession(1);

        rebuildAuthParams();
        APP.setSwitchUser(true);

        AccountChangeNotifier.getInstance().notifyAfterAccountChange(oldUser, "");
    }

    /**
     * With clearCredentials, also wipes profile fields from memory, preferences and the user
     * backup file; userId is kept.
     */
    public void logoutWithCleanup(boolean clearCredentials) {
        logout();
        if (clearCredentials) {
            userInfo.clear();
            new AccountRegister().currentUserName();
        }
    }

    public String getAuthParams() {
        return authParams;
    }

    /**
     * Uses the session RSA key from the last parsed response, which is empty when there is no
     * session.
     */
    public String encryptWithKey(String content) {
        return RsaUtil.encrypt(content, rsaPublicKey);
    }

    public void addAccountChangeListener(IAccountChangeCallback listener) {
        AccountChangeNotifier.getInstance().addCallback(listener);
    }

    public void removeAccountChangeListener(IAccountChangeCallback listener) {
        AccountChangeNotifier.getInstance().removeCallback(listener);
    }

    public void setProfileListener(ProfileListener listener) {
        this.profileListener = listener;
    }

    /**
     * Produces 18 digits: 12 digits of local time (two-digit year, month, day, hour, minute,
     * second) followed by 6 random digits. Random is seeded from the current millisecond, so two
     * calls in the same millisecond get the same suffix.
     */
    @SuppressLint("DefaultLocale")
    private String generateRequestId() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        Random rng = new Random(System.currentTimeMillis());
        int microId = Math.abs(rng.nextInt()) % 1000000;
        return String.format("%02d%02d%02d%02d%02d%02d%06d",
                year % 100, month, day, hour, minute, second, microId);
    }

    private boolean checkSessionFromPrefs(Context ctx) {
        return restoreSessionFromPrefs(ctx);
    }

    /**
     * Tries preferences, then the backup file, then legacy stores; the first complete record
     * becomes userInfo and is written to the stores it did not come from. The same restoredInfo is
     * reused, so fields from an earlier source stay unless a later source overwrites them. If
     * nothing is complete, a record with a device id and an empty name is installed and saved, and
     * false is returned.
     */
    private boolean restoreUserInfo(Context ctx) {
        UserInfo restoredInfo = new UserInfo();

        loadFromSharedPrefs(ctx, restoredInfo);
        if (restoredInfo.isComplete()) {
            userInfo = restoredInfo;
            rebuildAuthParams();
            saveUserInfoToFile(restoredInfo);
            return true;
        }

        loadFromBackupFile(ctx, restoredInfo);
        if (restoredInfo.isComplete()) {
            userInfo = restoredInfo;
            rebuildAuthParams();
            saveUserInfo(restoredInfo);
            return true;
        }

        loadFromExpiredVersion(ctx, restoredInfo);
        if (restoredInfo.isComplete()) {
            userInfo = restoredInfo;
            rebuildAuthParams();
            saveUserInfo(restoredInfo);
            saveUserInfoToFile(restoredInfo);
            return true;
        }

        // The all-f default applies only when the device id lookup yields an empty string.
        if (StringUtil.isEmpty(restoredInfo.userId)) {
            restoredInfo.userId = getUtdid(ctx);
            if (TextUtils.isEmpty(restoredInfo.userId)) {
                restoredInfo.userId = "ffffffffffffffffffffffff";
            }
        }
        if (StringUtil.isEmpty(restoredInfo.userName)) {
            restoredInfo.userName = "";
        }

        userInfo = restoredInfo;
        rebuildAuthParams();
        saveUserInfo(restoredInfo);
        saveUserInfoToFile(restoredInfo);

        return false;
    }

    /**
     * Writes every field to preferences. zyeid is stored as Base64 of a JSON {user, zyeid} pair,
     * transformed by Common.DataEncode keyed with the IMEI hash code. loadFromSharedPrefs reverses
     * this and keeps the zyeid only if the stored user matches. Always returns true.
     */
    private boolean saveUserInfo(UserInfo info) {
        SPHelper.getInstance().setString("UserName", info.userName);
        SPHelper.getInstance().setString("Password", "123456");
        SPHelper.getInstance().setString("UserType", info.userType);
        SPHelper.getInstance().setString("UserID", info.userId);
        SPHelper.getInstance().setString("Nickname", info.nickname);
        SPHelper.getInstance().setString("UserAvatar", info.avatar);
        SPHelper.getInstance().setString("UserPhone", info.phone);

        if (info.zyeid != null) {
            try {
                JSONObject zyeidObj = new JSONObject();
                zyeidObj.put(UserKeys.USER_KEY, info.userName);
                zyeidObj.put(UserKeys.ZYEID_KEY, info.zyeid);
                String zyeidStr = zyeidObj.toString();

                byte[] zyeidBytes = zyeidStr.getBytes("utf-8");
                Common.DataEncode(zyeidBytes, zyeidBytes.length, DeviceInfor.getIMEI().hashCode());
                String encodedZyeid = BASE64.encode(zyeidBytes);
                SPHelper.getInstance().setString("UserZy", encodedZyeid);
            } catch (Throwable e) {
                LOG.E("log", e.getMessage());
            }
        }
        return true;
    }

    /**
     * Writes CRLF-separated key=value lines with ZyEid last and no trailing CRLF;
     * loadFromBackupFile reads them by position, so the order must stay fixed. Returns false only
     * when storage is unavailable, encoding fails or the save throws.
     */
    private boolean saveUserInfoToFile(UserInfo info) {
        if (!StorageUtil.isAvailable()) {
            return false;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("UserName=" + info.userName + "\r\n");
        sb.append("Password=123456" + "\r\n");
        sb.append("UserType=" + info.userType + "\r\n");
        sb.append("UserID=" + info.userId + "\r\n");
        sb.append("ZyEid=" + info.zyeid);

        String filePath = PATH.getBackupDir() + USER_BACKUP_FILE;
        byte[] fileData;
        try {
            String fileContent = sb.toString();
            fileData = fileContent.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            LOG.E("account", "getBytes error");
            return false;
        }

        try {
            int saveResult = Common.FileSaveDataCRC(filePath, fileData, fileData.length);
            if (saveResult < 0) {
                FILE.delete(filePath);
            }
            return true;
        } catch (Throwable ex) {
            if (ex != null) {
                LOG.E("log", ex.getMessage());
            }
        }
        return false;
    }

    /**
     * The AT preference comes first; when it is empty, LoginSessionStore slot 1 is read and copied
     * back into AT. Parsing uses isBackup true so the text is not saved again. Because
     * parseLoginResponse returns early on empty input, hasSession can reflect values set before
     * this call.
     */
    private boolean restoreSessionFromPrefs(Context ctx) {
        try {
            String sessionData = SPHelper.getInstance().getString("AT", "");

            if (StringUtil.isEmpty(sessionData) && LoginSessionStore.hasSession(1)) {
                sessionData = LoginSessionStore.readSession(1);
                if (!StringUtil.isEmpty(sessionData)) {
                    SPHelper.getInstance().setString("AT", sessionData);
                }
            }

            parseLoginResponse(sessionData, true);
            return hasSession();
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
            return false;
        }
    }

    /**
     * Builds one of three forms: zysid first when there is a session, zyeid first when there is
     * only a zyeid, or just usr, rgt and p1. rgt carries userType and p1 carries userId. Example:
     * no session, zyeid "e", user "u", type "1", id "d" gives "zyeid=e&usr=u&rgt=1&p1=d".
     */
    private void rebuildAuthParams() {
        if (hasSession()) {
            StringBuilder sb = new StringBuilder();
            sb.append("zysid=");
            sb.append(sessionId);
            sb.append("&");
            sb.append("usr=");
            sb.append(userInfo.userName);
            sb.append("&");
            sb.append("rgt=");
            sb.append(userInfo.userType);
            sb.append("&");
            sb.append("p1=");
            sb.append(userInfo.userId);
            authParams = sb.toString();
        } else if (hasZyeid()) {
            StringBuilder sb = new StringBuilder();
            sb.append("zyeid=");
            sb.append(userInfo.zyeid);
            sb.append("&");
            sb.append("usr=");
            sb.append(userInfo.userName);
            sb.append("&");
            sb.append("rgt=");
            sb.append(userInfo.userType);
            sb.append("&");
            sb.append("p1=");
            sb.append(userInfo.userId);
            authParams = sb.toString();
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("usr=");
            sb.append(userInfo.userName);
            sb.append("&");
            sb.append("rgt=");
            sb.append(userInfo.userType);
            sb.append("&");
            sb.append("p1=");
            sb.append(userInfo.userId);
            authParams = sb.toString();
        }
    }

    /**
     * Reads the oldest stores: name and type from the IREADER_USER_REQ_INFOR preferences. If still
     * incomplete, it also reads an 18-byte id file and a line-based file named by the hash code of
     * "iReader_user" plus ".db".
     */
    private void loadFromExpiredVersion(Context ctx, UserInfo info) {
        int rmsHash = "iReader_user".hashCode();
        String rmsFilePath = PATH.getBackupDir() + rmsHash + ".db";

        SharedPreferences sp = ctx.getSharedPreferences("IREADER_USER_REQ_INFOR", APP.getPreferenceMode());
        info.userName = sp.getString("USER_NAME", "");
        info.userType = sp.getString("USER_TYPE", "");

        PreferenceManager.getDefaultSharedPreferences(ctx);

        info.userId = getUtdid(ctx);

        if (info.isComplete()) {
            return;
        }

        String legacyRmsPath = StorageUtil.getRootPath() + "RMS/iReader_id.rms";
        // The id file is used only when userId is empty and the file is exactly 18 bytes; bytes 4
        // to 17 become the id.
        if (info.userId.length() == 0 && FILE.getSize(legacyRmsPath) == 18) {
            byte[] rmsBuffer = new byte[18];
            if (FILE.readData(legacyRmsPath, 0, 18, rmsBuffer, 0)) {
                try {
                    info.userId = new String(rmsBuffer, 4, 14, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    LOG.E("log", uee.getMessage());
                }
            }
        }

        if (!FILE.isExist(rmsFilePath)) {
            return;
        }

        BufferedReader bufReader = null;
        try {
            bufReader = new BufferedReader(new FileReader(rmsFilePath));
            while (true) {
                String line = bufReader.readLine();
                if (line == null) {
                    break;
                }
                // A line may set userName from a <username> pair or, if that is absent, userType
                // from an <Rgt> pair; later lines override earlier ones.
                int startIdx = line.indexOf("<username>");
                int endIdx = line.indexOf("</username>");
                if (startIdx >= 0 && endIdx >= 0) {
                    info.userName = line.substring(startIdx + "<username>".length(), endIdx);
                    continue;
                }

                startIdx = line.indexOf("<Rgt>");
                endIdx = line.indexOf("</Rgt>");
                if (startIdx >= 0 && endIdx >= 0) {
                    info.userType = line.substring(startIdx + "<Rgt>".length(), endIdx);
                }
            }
        } catch (Throwable readEx) {
            LOG.E("ireader2", "loadFromExpireVersion file error");
        }
        // The reader is closed after the try block, so a read error still releases it.
        if (bufReader != null) {
            try {
                bufReader.close();
            } catch (Throwable ignored) {
            }
        }
    }

    private void loadFromBackupFile(Context ctx, UserInfo info) {
        if (!StorageUtil.isAvailable()) {
            return;
        }

        String filePath = PATH.getBackupDir() + USER_BACKUP_FILE;
        int fileSize = (int) FILE.getSize(filePath);
        if (fileSize <= 2) {
            return;
        }

        fileSize -= 2;
        byte[] fileData = new byte[fileSize];
        try {
            // A negative load result leaves info untouched; an exception is only logged, and
            // parsing continues with whatever the buffer holds.
            int loadResult = Common.FileLoadDataCRC(filePath, fileData, fileData.length);
            if (loadResult < 0) {
                return;
            }
        } catch (Throwable t) {
            if (t != null) {
                LOG.E("log", t.getMessage());
            }
        }

        String fileContent;
        try {
            fileContent = new String(fileData, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return;
        }

        String[] lines = fileContent.split("\r\n");
        // Fewer than four lines leaves info as the earlier sources filled it.
        if (lines.length < 4) {
            return;
        }

        info.userName = lines[0].substring(lines[0].indexOf('=') + 1);
        info.userType = lines[2].substring(lines[2].indexOf('=') + 1);
        info.userId = getUtdid(ctx);

        if (lines.length == 5) {
            info.zyeid = lines[4].substring(lines[4].indexOf('=') + 1);
        }
    }

    /**
     * Fills info from preferences. zyeid is taken only after decoding, and only if its stored user
     * equals the loaded userName, so a zyeid saved for another account is ignored.
     */
    private void loadFromSharedPrefs(Context ctx, UserInfo info) {
        info.userId = getUtdid(ctx);
        info.userName = SPHelper.getInstance().getString("UserName", "");
        info.userType = SPHelper.getInstance().getString("UserType", "");
        info.nickname = SPHelper.getInstance().getString("Nickname", "");
        info.avatar = SPHelper.getInstance().getString("UserAvatar", "");
        info.phone = SPHelper.getInstance().getString("UserPhone", "");

        String encodedZyeid = SPHelper.getInstance().getString("UserZy", "");
        if (TextUtils.isEmpty(encodedZyeid)) {
            return;
        }

        byte[] zyeidBytes = BASE64.decode(encodedZyeid);
        if (zyeidBytes == null) {
            return;
        }

        try {
            // Uses the same IMEI hash code as the DataEncode call in saveUserInfo; a failure is
            // only logged.
            Common.DataDecode(zyeidBytes, zyeidBytes.length, DeviceInfor.getIMEI().hashCode());
        } catch (Throwable t) {
            if (t != null) {
                LOG.E("log", t.getMessage());
            }
        }

        try {
            String decodedStr = new String(zyeidBytes, "utf-8");
            JSONObject zyeidObj = new JSONObject(decodedStr);
            String username = zyeidObj.optString(UserKeys.USER_KEY);
            String zyeid = zyeidObj.optString(UserKeys.ZYEID_KEY);

            if (username.equals(info.userName)) {
                info.zyeid = zyeid;
            }
        } catch (Throwable ex) {
            if (ex != null) {
                LOG.E("log", ex.getMessage());
            }
        }
    }

    /**
     * Cached in the utdid preference after the first lookup, URL-encoded before caching. If the
     * lookup throws, the fixed all-f id is cached instead, so later calls return it without
     * retrying.
     */
    private String getUtdid(Context ctx) {
        SPHelper sp = SPHelper.getInstance();
        String utdid = sp.getString(UTDID_KEY, "");
        if (TextUtils.isEmpty(utdid)) {
            try {
                utdid = UTDevice.getUtdid(ctx);
                utdid = Util.urlEncode(utdid);
            } catch (Throwable t) {
                LOG.E("log", t.getMessage());
                utdid = "ffffffffffffffffffffffff";
            }
            sp.setString(UTDID_KEY, utdid);
        }
        return utdid;
    }

    /**
     * Issues a GET to URL_USER_INFOR and returns the channel to the caller. Event 0 reports
     * failure, and only event 5 is handled as a response. A JSON code of 200 logs the account out
     * before onSuccess; an empty body calls neither callback.
     */
    public HttpChannel fetchUserInfo(final AccountCallback callback) {
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setListener(new HttpEventListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onHttpEvent(HttpRequestTask task, int eventType, Object param) {
                if (eventType == 0) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                    return;
                }
                if (eventType != 5) {
                    return;
                }

                String response = (String) param;
                if (StringUtil.isEmpty(response)) {
                    return;
                }

                try {
                    JSONObject dataObj = new JSONObject(response);
                    int errCode = dataObj.optInt("code");
                    if (errCode == 200) {
                        Account.getInstance().logout();
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else if (callback != null) {
                        callback.onFailure();
                    }
                } catch (JSONException e) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                    LOG.E("log", e.getMessage());
                }
            }
        });
        httpChannel.get2(URL.appendURLParamNoSign(URL.URL_USER_INFOR));
        return httpChannel;
    }

    public void release() {

    }

    /**
     * Result hooks for fetchUserInfo; both are invoked on whatever thread delivers the HTTP event.
     */
    public interface AccountCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Field names of the JSON pair stored under the UserZy preference.
     */
    class UserKeys {
        public static final String USER_KEY = "user";
        public static final String ZYEID_KEY = "zyeid";

        UserKeys() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    /**
     * Same key names that saveLoginHistory and loadLastLoginAccount write and read as literals.
     */
    class LoginHistoryKeys {
        public static final String LAST_KEY = "last";
        public static final String PHONES_KEY = "phones";
        public static final String UID_KEY = "uid";
        public static final String TYPE_KEY = "type";

        LoginHistoryKeys() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    /**
     * Mutable record shared by reference through userInfo; fields start as empty strings rather
     * than null.
     */
    class UserInfo {
        public String userId = "";
        public String userName = "";
        public String userType = "";
        public String nickname = "";
        public String avatar = "";
        public String zyeid = "";
        public String phone = "";

        UserInfo() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        /**
         * userId, userName and userType must all be set; nickname, avatar, phone and zyeid are
         * optional.
         */
        public boolean isComplete() {
            return !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userType);
        }

        /**
         * Leaves userId and the UserID preference in place, so the device id survives. Deletes the
         * user backup file but not the login-history file.
         */
        public void clear() {
            userName = "";
            userType = "";
            nickname = "";
            avatar = "";
            zyeid = "";
            phone = "";
            SPHelper.getInstance().setString("UserName", "");
            SPHelper.getInstance().setString("Password", "");
            SPHelper.getInstance().setString("UserType", "");
            SPHelper.getInstance().setString("Nickname", "");
            SPHelper.getInstance().setString("UserAvatar", "");
            SPHelper.getInstance().setString("UserPhone", "");
            SPHelper.getInstance().setString("UserZy", "");
            FILE.delete(PATH.getBackupDir() + USER_BACKUP_FILE);
        }
    }

    /**
     * Keys that updateProfile reads from the profile JSON.
     */
    class ProfileKeys {
        static final String NICK_KEY = "nick";
        static final String AVATAR_KEY = "avatar";
        static final String PHONE_KEY = "phone";

        ProfileKeys() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    /**
     * Field names in the login envelope and its decrypted payload. DEVICE_LIMIT is the length of
     * the device hash prefix compared against device_list.
     */
    class ServerResponseKeys {
        static final String AES_KEY_FIELD = "AesKey";
        static final String DES_KEY_FIELD = "DesKey";
        static final String DATA_KEY = "Data";
        static final String FLAG_KEY = "flag";
        static final String DEVICE_LIST_KEY = "device_list";
        static final String SESSION_ID_KEY = "session_id";
        static final String RSA_PUBLIC_KEY_KEY = "rsa_public_key";
        static final int DEVICE_LIMIT = 10;

        ServerResponseKeys() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }
}
