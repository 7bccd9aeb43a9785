/*
 * A lazily built singleton mirrors the two stored choices in fields: getters read the fields only,
 * setters write field and preferences together, and loadPrefs refreshes the fields from storage.
 */
package sdk;

import com.torbedor.iReader.DB.SPHelper;

/**
 * Which outside platforms the server's remote config chooses for push and for location; the
 * choice is kept in the preferences so that it holds after a restart.
 */
public class ThirdPlatformConfig {
    private static final String KEY_PUSH = "third_platform_push";
    private static final String KEY_LBS = "third_platform_lbs";
    private static ThirdPlatformConfig instance;
    private String pushPlatform;
    private String lbsPlatform;

    private ThirdPlatformConfig() {
        loadPrefs();
    }

    /**
     * Synchronized so concurrent first calls create one instance.
     */
    public static synchronized ThirdPlatformConfig getInstance() {
        if (instance == null) {
            instance = new ThirdPlatformConfig();
        }
        return instance;
    }

    /** Reads the stored choices again. */
    public void loadPrefs() {
        // Empty when nothing has been stored.
        pushPlatform = SPHelper.getInstance().getString(KEY_PUSH, "");
        lbsPlatform = SPHelper.getInstance().getString(KEY_LBS, "");
    }

    public String getPushPlatform() {
        return pushPlatform;
    }

    public void setPushPlatform(String platform) {
        pushPlatform = platform;
        // Stored as well, so a new instance after a restart reads this value back.
        SPHelper.getInstance().setString(KEY_PUSH, platform);
    }

    public String getLbsPlatform() {
        return lbsPlatform;
    }

    public void setLbsPlatform(String platform) {
        lbsPlatform = platform;
        SPHelper.getInstance().setString(KEY_LBS, platform);
    }
}
