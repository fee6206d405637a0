/*
 * Holds one user's login data for a server, plus state taken from a successful authorization. An
 * account's identity is its server URL plus login: equals and hashCode use only those two, so
 * accounts that differ only in password or type are equal. storeAuthorization fills in the avatar,
 * push ID and last page URLs from an authorization response.
 */
package com.midavel.android.accounts;

import com.midavel.android.Utils;
import com.midavel.android.app.SiteMap;
import com.midavel.android.auth.Authorization;
import com.midavel.android.helpers.UrlRecognizer;

import java.net.URL;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UserAccount
{
	public Authorization.AuthType accountType = null;

	public URL serverUrl = null;

	public String login = null;

	public String password = null;

	public URL avatarUrl = null;

	public String pushNotificationId = null;

	public String lastMenuPageUrl = null;

	public String lastContentPageUrl = null;

	public boolean askedForAndroidContactsSync = false;

	private UserAccount()
	{
	}

	public UserAccount(Authorization.AuthType accountType, URL serverUrl, String login, String password)
	{
		this.accountType = accountType;
		this.serverUrl = serverUrl;
		this.login = login;
		this.password = password;
	}

	public UserAccount(URL serverUrl, String login, String password)
	{
		this.serverUrl = serverUrl;
		this.login = login;
		this.password = password;
	}

	/**
	 * accountType is not copied and stays null.
	 */
	public UserAccount(Account compatAccount)
	{
		this(compatAccount.serverUrl, compatAccount.login, compatAccount.password);

		this.avatarUrl = compatAccount.avatarUrl;
		this.pushNotificationId = compatAccount.pushNotificationId;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;

		if (obj instanceof UserAccount)
		{
			UserAccount another = (UserAccount) obj;

			// Requires non-null serverUrl and login on this object. URL.equals compares the two
			// URLs and may resolve host names to do so.
			result = this.serverUrl.equals(another.serverUrl) &&
					this.login.equals(another.login);
		}

		return result;
	}

	@Override
	public int hashCode()
	{
		return new HashCodeBuilder()
				.append(this.serverUrl.toString()).append(this.login)
				.toHashCode();
	}

	@Override
	public String toString()
	{
		// Produces, for example, "user" at "example.com" via "HTTPS", followed by the port text
		// from Utils.formatPortIfNotDefault.
		return String.format("\"%s\" at \"%s\" via \"%s\"%s",
				this.login,
				this.serverUrl.getHost(),
				this.serverUrl.getProtocol().toUpperCase(),
				Utils.formatPortIfNotDefault(this.serverUrl, " (port %s)"));
	}

	public String getServerWithPort()
	{
		// Returns the host followed by the ":%s" port text from Utils, e.g. example.com plus that
		// suffix.
		return String.format("%s%s", this.serverUrl.getHost(), Utils.formatPortIfNotDefault(this.serverUrl, ":%s"));
	}

	public void storeAuthorization(Authorization.Response authResponse)
	{
		this.avatarUrl = Authorization.getAvatarUrl(this.serverUrl, authResponse);

		this.pushNotificationId = Authorization.getPushNotificationID(authResponse);

		// The page URLs come from the site map in the response JSON and are resolved against
		// serverUrl. Earlier values are overwritten.
		SiteMap siteMap = new SiteMap(this.serverUrl, authResponse.responseJson);
		this.lastMenuPageUrl = UrlRecognizer.getFinalURL(siteMap.getLeft(), this.serverUrl);
		this.lastContentPageUrl = UrlRecognizer.getFinalURL(siteMap.getMain(), this.serverUrl);
	}
}
