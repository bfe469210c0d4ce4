/*
 * Gathers server login settings from preferences, decrypts and hashes the stored credentials, and
 * logs in through SessionClient, keeping one session in a singleton. buildConnectionParams
 * assembles a nine-slot array, which loginOnline and loginWith map into ConnectionParams before
 * createSession logs in and stores the session. getOrLogin reuses that session until logout clears
 * it. A per-user connection mode is cached in a static map and persisted as its ordinal. The mode,
 * together with the import and auto-sync flags, decides whether createResult logs in at all and
 * whether shouldUseCache allows the cache.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

import app.feature2.ConnectionResult;
import app.feature2.FeatureProvider;
import app.net.status.LoginData;
import app.net.status.SessionClient;
import app.remote.ConnectionParams;
import app.ui2.UiHelper;
import app.layer.LayerException;
import logging.Logger;
import org.tinylog.Level;
import lombok.SneakyThrows;
import de.garverex.android.map.R;

public class ConnectionManager {
    /**
     * The mode is persisted as its ordinal, so reordering or inserting constants changes the
     * meaning of values already saved.
     */
    public static enum ConnectionMode {ONLINE, IMPORT, OFFLINE};

    private final static Map<String, ConnectionMode> modeCache = new HashMap<>(4);

    private static ConnectionManager instance = null;

    /**
     * Keeps only the low 8 bits of the char. For example 'A' (0x41) stays 0x41, but U+20AC becomes
     * 0xAC, so characters above U+00FF can collide with others.
     */
    public static byte toByte(char c) {
        byte b = (byte) (c & 0xFF);
        return b;
    }

    /**
     * A null mode is cached as null and stored as -1, which loadMode treats as no mode.
     */
    public static void setMode(Context ctx, String username, ConnectionMode mode) {
        modeCache.put(username, mode);
        int m = mode != null ? mode.ordinal() : -1;

        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt(modeKey(username), m).apply();
    }

    private static ConnectionMode loadMode(Context ctx, String username) {
        // Preferences are read only while the cache has no entry for the user. A stored value
        // outside the ordinal range, such as -1, leaves the user without a mode.
        if (modeCache.get(username) == null) {
            int m = PreferenceManager.getDefaultSharedPreferences(ctx).getInt(modeKey(username), -1);
            ConnectionMode[] values = ConnectionMode.values();
            if (m >= 0 && m < values.length) {
                modeCache.put(username, values[m]);
            }
        }
        return modeCache.get(username);
    }

    public static boolean ensureServerConfigured(Activity activity) {
        if (!hasServer(activity)) {
            UiHelper.showShortToastTextAsync(activity, activity.getString(R.string.server_missing) + " " + activity.getString(R.string.server_missing_detail) + " (" + activity.getString(R.string.server_missing_hint) + " " + activity.getString(R.string.server_missing_hint_detail) + ")");
            return false;
        }
        return true;
    }

    /**
     * Logs in only when the user is not offline and import mode is off. In either of those two
     * cases the result carries a null SessionClient and offlineOrImport is true.
     */
    public static ConnectionResult createResult(Context activity, String username, int check, String msg) {
        boolean offlineOrImport = false;
        if (ConnectionManager.isOffline(activity, username) || ConnectionManager.isImportEnabled(activity)) {
            offlineOrImport = true;
        }

        SessionClient cl = null;

        if (!offlineOrImport) {
            cl = ConnectionManager.getInstance().getOrLogin(activity, check);
        }
        ConnectionResult result = new ConnectionResult(offlineOrImport, cl, username, msg);
        return result;
    }

    public static ConnectionMode getMode(Context ctx, String username) {
        loadMode(ctx, username);
        ConnectionMode mode = modeCache.get(username);
        return mode;
    }

    /**
     * An unknown mode never matches, so isOffline is false for a user without a saved mode.
     */
    public static boolean isMode(Context ctx, String username, ConnectionMode mode) {
        loadMode(ctx, username);
        ConnectionMode m = modeCache.get(username);
        return m != null && m == mode;
    }

    public static String modeKey(String userid) {
        return "de.riwa.con_mode_key." + userid;
    }

    public static boolean hasServer(Context ctx) {
        String host = getServerUrl(ctx);
        return host != null && host.trim().length() > 0;
    }

    public static boolean isOffline(Context ctx, String username) {
        return isMode(ctx, username, ConnectionMode.OFFLINE);
    }

    public static boolean isImportEnabled(Context ctx) {
        // Import mode defaults to off when the preference was never written, while auto sync below
        // defaults to on.
        boolean importEnabled = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(ctx.getString(R.string.pref_import_mode_key), false);
        return importEnabled;
    }

    public static boolean isAutoSyncEnabled(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(ctx.getString(R.string.pref_auto_sync_key), true);
    }

    public static String getOrCreateMachineKey(Context ctx, final String mk) {
        return FeatureProvider.putStringPreference(ctx, "de.riwa.con_client_machine_key", mk);
    }

    /**
     * Slot layout: 0 is the server URL, 1 the user, 2 the sub user, 3 and 4 the SHA-1/Base64 of
     * the decrypted user and admin passwords, and 5 the clear password. Slots 6 to 8 hold the
     * machine key, device model and OS text, filled only when FeatureProvider.getVersionCode
     * reports 1200 or more. Any slot not filled stays null.
     */
    @SuppressWarnings("deprecation")
    public static String[] buildConnectionParams(Context ctx) throws NoSuchAlgorithmException {
        String[] params = new String[9];

        String host = getServerUrl(ctx);
        params[0] = host;
        params[1] = getUser(ctx);
        params[2] = getSubUser(ctx);
        String clearPwd = new LegacyDesCipher().decrypt(getPassword(ctx));
        params[3] = sha1Base64(clearPwd);
        String peristencyPwd = new LegacyDesCipher().decrypt(getAdminPassword(ctx));
        params[4] = sha1Base64(peristencyPwd);
        if (host != null) {
            // The clear password is put in slot 5 only when the URL starts with "https:" in any
            // letter case; for other schemes slot 5 stays null.
            if (host.toLowerCase().startsWith("https:")) {

                params[5] = clearPwd;
            }
        }
        if (FeatureProvider.getVersionCode(ctx) >= 1200) {
            String mkEnc = getStoredMachineKey(ctx);
            // On first use a random UUID becomes the machine key. It is stored encrypted through
            // getOrCreateMachineKey, and slot 6 receives the decrypted form of whatever value that
            // call returns.
            if (StringUtils.isEmpty(mkEnc)) {
                String mk = UUID.randomUUID().toString();
                String enc = new LegacyDesCipher().encrypt(mk);
                mkEnc = getOrCreateMachineKey(ctx, enc);
            }
            params[6] = new LegacyDesCipher().decrypt(mkEnc);
            params[7] = Build.MODEL;
            params[8] = getOsVersion();
        }

        return params;
    }

    /**
     * Applies the proxy settings before logging in. The client becomes the shared session only if
     * login returns without throwing.
     */
    private SessionClient createSession(Context ctx, String[] params, ConnectionParams cp) throws LayerException {
        SessionClient c = new SessionClient(params[0]);

        LoginData ld = getProxySettings(ctx);
        c.setLoginData(ld);
        c.login(ctx, cp);

        session = c;
        return session;
    }

    /**
     * Proxy host, port and exception list are read only when proxy usage is switched on; otherwise
     * a default LoginData is used.
     */
    public static LoginData getProxySettings(Context participant) {
        LoginData ld;
        boolean usage = FeatureProvider.getBooleanPreference(participant, "de.riwa.proxy_usage_key");

        if (usage) {
            String host = FeatureProvider.getStringPreference(participant, "de.riwa.proxy_host_key");
            int port = FeatureProvider.getIntPreference(participant, "de.riwa.proxy_port_key");
            String exception = FeatureProvider.getStringPreference(participant, "de.riwa.proxy_exception_key");

            ld = new LoginData(usage, host, port, exception);
        } else {
            ld = new LoginData();
        }
        return ld;
    }

    private String getAndroidId(Context ctx) {
        String android_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing ANDROID_ID is sent as "0" rather than null.
        if (android_id == null) android_id = "0";
        return android_id;
    }

    private static String getOsVersion() {
        String version;
        try {
            String release = Build.VERSION.RELEASE;
            int sdkVersion = Build.VERSION.SDK_INT;
            // Produces text of the form "Android <release> (<sdk int>)". On failure an empty
            // string is sent instead.
            version = "Android " + release + " (" + sdkVersion + ")";
        } catch (Exception ex) {
            version = "";
            Logger.error("Unknown machine OS." + ex.getMessage());
        }
        return version;
    }

    public static String getPassword(Context context) {
        return FeatureProvider.getStringPreference(context, "de.riwa.con_pwd_key");
    }

    public static String getStoredMachineKey(Context context) {
        return FeatureProvider.getStringPreference(context, "de.riwa.con_client_machine_key");
    }

    public static String getAdminPassword(Context context) {
        return FeatureProvider.getStringPreference(context, "de.riwa.con_adminpwd_key");
    }

    public static String getServerUrl(Context context) {
        return FeatureProvider.getStringPreference(context, "de.riwa.con_server_key");
    }

    public static String getUser(Context context) {
        return FeatureProvider.getStringPreference(context, "de.riwa.con_user_key");
    }

    public static String getSubUser(Context context) {
        return FeatureProvider.getStringPreference(context, "de.riwa.con_sub_user_key");
    }

    /**
     * A null password is hashed as the empty string. Each char is narrowed to one byte with toByte
     * before SHA-1. Base64 flag 0 is the default mode, which appends a line break that trim
     * removes.
     */
    public static String sha1Base64(String password) throws NoSuchAlgorithmException {
        String userPassword;
        if (password == null) {
            userPassword = "";
        } else {
            userPassword = password;
        }

        MessageDigest md = MessageDigest.getInstance("sha-1");
        char[] pwd = userPassword.toCharArray();

        byte[] bytes;
        {
            final int length = pwd.length;
            bytes = new byte[length];
            for (int byteIndex = 0; byteIndex < length; ++byteIndex) {
                bytes[byteIndex] = toByte(pwd[byteIndex]);
            }
        }

        byte[] hash = md.digest(bytes);
        md.reset();
        String s = Base64.encodeToString(hash, 0);
        if (s != null) s = s.trim();
        return s;
    }

    /**
     * User, password and server must all be non-blank; a value of only whitespace counts as blank.
     */
    public static boolean isConfigured(Context context) {
        String user = getUser(context);
        if (user == null || user.trim().length() == 0) return false;
        String pwd = getPassword(context);
        if (pwd == null || pwd.trim().length() == 0) return false;
        String server = getServerUrl(context);
        if (server == null || server.trim().length() == 0) return false;
        return true;
    }

    /**
     * For example: import on gives false; import off, user offline and auto sync off gives false;
     * every other combination gives true.
     */
    public static boolean shouldUseCache(Context ctx, String username) {
        boolean useCache = true;
        if (ConnectionManager.isImportEnabled(ctx)) {
            useCache = false;
        } else if (ConnectionManager.isOffline(ctx, username) && !isAutoSyncEnabled(ctx)) {
            useCache = false;
        }
        return useCache;
    }

    /**
     * The one shared login. It is set only by createSession and cleared only by logout.
     */
    private SessionClient session = null;
    private final Lock lock = new ReentrantLock();

    public SessionClient loginOnline(Context ctx, int loadMode) throws LayerException, NoSuchAlgorithmException {
        String android_id = getAndroidId(ctx);
        String[] params = ConnectionManager.buildConnectionParams(ctx);
        // Slots 1 to 4 come from the stored settings, while the device id and load mode come from
        // the caller.
        ConnectionParams cp = new ConnectionParams(params[1], params[2], params[3], params[4], android_id, loadMode, params[5], params[6], params[7], params[8]);
        return createSession(ctx, params, cp);
    }

    public SessionClient loginWith(Context ctx, int loadMode, String username, String usersubscription, String userpassword) throws LayerException, NoSuchAlgorithmException {
        String android_id = getAndroidId(ctx);
        String[] params = ConnectionManager.buildConnectionParams(ctx);

        // The caller's name, subscription and password replace slots 1 to 3, with the password
        // hashed here. The admin hash, machine key and device data still come from preferences.
        ConnectionParams cp = new ConnectionParams(username, usersubscription, sha1Base64(userpassword), params[4], android_id, loadMode, params[5], params[6], params[7], params[8]);
        return createSession(ctx, params, cp);
    }

    public void logout() {
        if (session != null) {
            SessionClient old = null;
            try {
                Logger.log(Level.TRACE, "logging out!");

                old = session;
                old.logout();
            } catch (Exception ex) {
                Logger.error("logout " + ex.getMessage());
            } finally {
                // The session is cleared in finally, so the next getOrLogin logs in again even if
                // the server logout threw.
                session = null;
            }
        }
    }

    @SneakyThrows
    public SessionClient getOrLogin(final Context ctx, int loadMode) {
        if (session == null) {
            lock.lock();
            try {
                if (session == null) {
                    loginOnline(ctx, loadMode);
                }
            } catch (NoSuchAlgorithmException e) {
                throw new LayerException(e.getMessage());
            } finally {
                lock.unlock();
            }
        }
        return session;
    }

    public boolean isLoggedIn() {
        if (session != null) {
            return true;
        }
        return false;
    }

    private ConnectionManager() {
    }

    /**
     * Creates the single instance lazily on the first call.
     */
    public static ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }
}
