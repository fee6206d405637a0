/*
 * Wraps one private SharedPreferences file, named after the app package, behind typed getters and
 * setters for server addresses, login state, page URLs, display metrics and cached site maps. Each
 * getter reads one key with a fixed default (null, an empty string, false or 0). Each setter opens
 * an editor, writes one key and commits at once, so the object holds no state beyond the Context.
 * Site maps are stored as JSON text under a key built from their server URL, while
 * saveSiteMapFields spreads a site map's fields across the individual keys. The account is stored
 * only as its hash code and looked up again through AccountStorage.
 */
package com.midavel.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.SiteMap;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Guice keeps one instance per injector; since every value lives in the preferences file, separate
 * instances would still read and write the same data.
 */
@Singleton
public class Pref {
    @Inject
    public Pref(Context context) {
        // The Context is kept only to reach the preferences file; nothing is read or written
        // during construction.
        mContext = context;
    }

    public SharedPreferences getDefaultSharedPreferences() {
        // The file is looked up on every call rather than held in a field, and every key in this
        // class lives in this one file; MODE_PRIVATE limits it to this app.
        return this.mContext.getSharedPreferences(this.mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns null both when the key is absent and when the stored text is not a valid URL. In the
     * second case the MalformedURLException is only printed, so callers cannot tell the two apart;
     * getServerString returns the raw text instead.
     */
    public URL getServer() {
        String string = this.getDefaultSharedPreferences().getString("server", null);
        if (string != null) {
            try {
                return new URL(string);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getServerString() {
        return this.getDefaultSharedPreferences().getString("server", null);
    }

    public String getServerProtocol() {
        return this.getDefaultSharedPreferences().getString("serverProtocol", null);
    }

    public String getServerPort() {
        // Unlike most getters here, the default is an empty string rather than null, so an absent
        // port reads as an empty string.
        return this.getDefaultSharedPreferences().getString("serverPort", "");
    }

    public void setServer(URL value) {
        // A null URL is put as null, which SharedPreferences.Editor treats as removing the key, so
        // getServer returns null again afterwards.
        this.getDefaultSharedPreferences().edit().putString("server", value != null ? value.toString() : null).commit();
    }

    public String getLastVersion() {
        return this.getDefaultSharedPreferences().getString("lastVersion", null);
    }

    public void setLastVersion(String value) {
        // The setters below share this pattern: open an editor, put one value, commit. commit
        // writes synchronously and blocks the calling thread until the file is written, so each
        // setter costs one disk write; its boolean result is not used.
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putString("lastVersion", value);
        editor.commit();
    }

    public String getUserName() {
        return this.getDefaultSharedPreferences().getString("userName", null);
    }

    public void setUserName(String value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putString("userName", value);
        editor.commit();
    }

    public String getLastSuccessUrl() {
        return this.getDefaultSharedPreferences().getString("lastSuccessUrl", "");
    }

    public void setLastSuccessUrl(String value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putString("lastSuccessUrl", value);
        editor.commit();
    }

    public String getPassword() {
        return this.getDefaultSharedPreferences().getString("password", null);
    }

    public void setPassword(String value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putString("password", value);
        editor.commit();
    }

    public String getPushNotificationId() {
        return this.getDefaultSharedPreferences().getString("pushNotificationId", null);
    }

    public void setPushNotificationId(String value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putString("pushNotificationId", value);
        editor.commit();
    }

    public String getLastMenuPageUrl() {
        return this.getDefaultSharedPreferences().getString("lastMenuPageUrl", null);
    }

    public void setLastMenuPageUrl(String value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putString("lastMenuPageUrl", value);
        editor.commit();
    }

    public String getLastContentPageUrl() {
        return this.getDefaultSharedPreferences().getString("lastContentPageUrl", null);
    }

    public void setLastContentPageUrl(String value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putString("lastContentPageUrl", value);
        editor.commit();
    }

    public UserAccount getAccount() {
        // Only an int is stored: the account's hashCode. When nothing has been saved, the default
        // 0 is passed to AccountStorage.find, so the result in that case depends on how find
        // handles 0.
        int hashCode = this.getDefaultSharedPreferences().getInt("account", 0);
        return AccountStorage.find(hashCode);
    }

    public void setAccount(UserAccount value) {
        // value must be non-null, because hashCode is called on it. The round trip works only
        // while AccountStorage can map the same hash back to an account.
        this.getDefaultSharedPreferences().edit().putInt("account", value.hashCode()).commit();
    }

    public String getCheckUrl() {
        return this.getDefaultSharedPreferences().getString("checkUrl", null);
    }

    public void setCheckUrl(String value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putString("checkUrl", value);
        editor.commit();
    }

    public boolean getAuthStatus() {
        // The key is "status", not "authStatus"; it reads false until it is first set.
        return this.getDefaultSharedPreferences().getBoolean("status", false);
    }

    public void setAuthStatus(boolean value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putBoolean("status", value);
        editor.commit();
    }

    public boolean getAutoAuth() {
        return this.getDefaultSharedPreferences().getBoolean("autoAuth", false);
    }

    public void setAutoAuth(boolean value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putBoolean("autoAuth", value);
        editor.commit();
    }

    public String getSessidMd5() {
        return this.getDefaultSharedPreferences().getString("sessidMd5", null);
    }

    public void setSessidMd5(String value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putString("sessidMd5", value);
        editor.commit();
    }

    public String getMainUrl() {
        return this.getDefaultSharedPreferences().getString("mainUrl", null);
    }

    public void setMainUrl(String value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putString("mainUrl", value);
        editor.commit();
    }

    public String getLeftUrl() {
        return this.getDefaultSharedPreferences().getString("leftUrl", null);
    }

    public void setLeftUrl(String value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putString("leftUrl", value);
        editor.commit();
    }

    public String getRightUrl() {
        return this.getDefaultSharedPreferences().getString("rightUrl", null);
    }

    public void setRightUrl(String value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putString("rightUrl", value);
        editor.commit();
    }

    public String getBitrixMobileLanguage() {
        // Stored under the short key "lang".
        return this.getDefaultSharedPreferences().getString("lang", null);
    }

    public void setBitrixMobileLanguage(String value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putString("lang", value);
        editor.commit();
    }

    public String getGoogleToken() {
        return this.getDefaultSharedPreferences().getString("googleToken", null);
    }

    public void setGoogleToken(String value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putString("googleToken", value);
        editor.commit();
    }

    public String getLastResponse() {
        return this.getDefaultSharedPreferences().getString("lastResponse", null);
    }

    public void setLastResponse(String value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putString("lastResponse", value);
        editor.commit();
    }

    public boolean getModernStyleFlag() {
        return this.getDefaultSharedPreferences().getBoolean("modernStyleFlag", false);
    }

    public void setModernStyleFlag(boolean value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putBoolean("modernStyleFlag", value);
        editor.commit();
    }

    public String getDisplayScale() {
        // Display scale, width and height are kept as strings rather than numbers.
        return this.getDefaultSharedPreferences().getString("displayScale", null);
    }

    public void setDisplayScale(String value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putString("displayScale", value);
        editor.commit();
    }

    public String getDisplayWidth() {
        return this.getDefaultSharedPreferences().getString("displayWidth", null);
    }

    public void setDisplayWidth(String value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putString("displayWidth", value);
        editor.commit();
    }

    public String getDisplayHeight() {
        return this.getDefaultSharedPreferences().getString("displayHeight", null);
    }

    public void setDisplayHeight(String value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putString("displayHeight", value);
        editor.commit();
    }

    public String getServerCatalog() {
        return this.getDefaultSharedPreferences().getString("serverCatalog", null);
    }

    public void setServerCatalog(String value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putString("serverCatalog", value);
        editor.commit();
    }

    public String getServerSettings() {
        return this.getDefaultSharedPreferences().getString("serverSettings", null);
    }

    public void setServerSettings(String value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putString("serverSettings", value);
        editor.commit();
    }

    public String getServerHash() {
        return this.getDefaultSharedPreferences().getString("serverHash", null);
    }

    public void setServerHash(String value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putString("serverHash", value);
        editor.commit();
    }

    /**
     * The server hash and settings, and their "last" counterparts, are separate keys.
     * saveSiteMapFields updates only serverHash and serverSettings and leaves the lastServerHash
     * and lastServerSettings values untouched.
     */
    public String getLastServerHash() {
        return this.getDefaultSharedPreferences().getString("lastServerHash", null);
    }

    public void setLastServerHash(String value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putString("lastServerHash", value);
        editor.commit();
    }

    public String getLastServerSettings() {
        return this.getDefaultSharedPreferences().getString("lastServerSettings", null);
    }

    public void setLastServerSettings(String value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putString("lastServerSettings", value);
        editor.commit();
    }

    /**
     * Copies seven SiteMap values into their own keys. Because each setter commits separately,
     * this makes seven writes rather than one batch, and a null server removes the server key.
     */
    public void saveSiteMapFields(SiteMap siteMap) {
        this.setServer(siteMap.getServer());
        // The checkout URL path is stored under the serverCatalog key.
        this.setServerCatalog(siteMap.getCheckoutUrlPath());
        this.setLeftUrl(siteMap.getLeft());
        this.setRightUrl(siteMap.getRight());
        this.setMainUrl(siteMap.getMain());
        this.setServerSettings(siteMap.getSettings());
        this.setServerHash(siteMap.getHash());
    }

    public String getHomeDir() {
        return this.getDefaultSharedPreferences().getString("homeDir", null);
    }

    public void setHomeDir(String value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        editor.putString("homeDir", value);
        editor.commit();
    }

    public boolean getProgressDownloadFileDialog_IsAutoOpen() {
        return this.getDefaultSharedPreferences().getBoolean("ProgressDownloadFileDialog_IsAutoOpen", false);
    }

    public void setProgressDownloadFileDialog_IsAutoOpen(Boolean value) {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        // The Boolean parameter is unboxed for putBoolean, so passing null throws
        // NullPointerException.
        editor.putBoolean("ProgressDownloadFileDialog_IsAutoOpen", value);
        editor.commit();
    }

    public SiteMap getSiteMap(URL server) {
        // Reads the JSON text that saveSiteMap stored for this server. When the key is absent, the
        // empty default is parsed instead.
        String siteMapJsonStr = this.getDefaultSharedPreferences().getString(this.getSiteMapKey(server), "");
        JSONObject siteMapJson = null;
        try {
            siteMapJson = new JSONObject(siteMapJsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(siteMapJson != null) {
            // The server passed in is given to SiteMap alongside the parsed object.
            return new SiteMap(server, siteMapJson);
        }

        return null;
    }

    public void saveSiteMap(SiteMap siteMap) throws JSONException {
        SharedPreferences.Editor editor = this.getDefaultSharedPreferences().edit();
        // The key comes from the site map's own server, so there is one entry per server and
        // saving again for the same server replaces it. A JSONException from toJson propagates
        // before anything is put or committed.
        editor.putString(getSiteMapKey(siteMap.getServer()), siteMap.toJson().toString());
        editor.commit();
    }

    private String getSiteMapKey(URL server) {
        // A server URL whose text is S gives the key "sitemap:S", and a null server formats as
        // "sitemap:null".
        return String.format("%s:%s", SITEMAP_BASE_KEY, server);
    }

    /**
     * This prefix keeps site-map entries apart from the fixed keys in the same file.
     */
    private static final String SITEMAP_BASE_KEY = "sitemap";
    private Context mContext;
}
