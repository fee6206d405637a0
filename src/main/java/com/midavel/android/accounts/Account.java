/*
 * Holds one server login: a server URL passed through Utils.removeUrlPath, a login and a password,
 * plus an optional avatar URL and push notification ID. Equality and hash code use only server URL
 * and login, and the display methods build strings from host, protocol and a port suffix from
 * Utils.formatPortIfNotDefault.
 */
package com.midavel.android.accounts;

import com.midavel.android.Utils;

import java.io.Serializable;
import java.net.URL;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Account implements Serializable {

    public URL serverUrl = null;
    public String login = null;
    public String password = null;

    public URL avatarUrl = null;

    public String pushNotificationId = null;

    public Account(URL serverUrl, String login, String password) {
        // The stored URL is the result of removeUrlPath, so equality and display use that form,
        // not the URL passed in.
        this.serverUrl = Utils.removeUrlPath(serverUrl);
        this.login = login;
        this.password = password;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Account) {
            Account account = (Account) o;
            // Password, avatar and push ID are ignored, so list remove and indexOf match a record
            // that has the same server and login but newer details.
            return this.serverUrl.equals(account.serverUrl) && this.login.equals(account.login);
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return new HashCodeBuilder()
                .append(serverUrl)
                .append(login)
                .toHashCode();
    }

    @Override
    public String toString() {
        return String.format("\"%s\" at \"%s\" via \"%s\"%s",
                login,
                serverUrl.getHost(),
                serverUrl.getProtocol().toUpperCase(),
                Utils.formatPortIfNotDefault(serverUrl, " (port %s)"));
    }

    public String getServerWithPort() {
        return String.format("%s%s", serverUrl.getHost(), Utils.formatPortIfNotDefault(serverUrl, ":%s"));
    }

    public String getPrettyServerUrl() {
        return String.format("%s://%s%s",
                serverUrl.getProtocol(),
                serverUrl.getHost(),
                Utils.formatPortIfNotDefault(serverUrl, ":%s"));
    }
}
