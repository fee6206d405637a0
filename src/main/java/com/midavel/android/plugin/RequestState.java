/*
 * Outcomes of a request. toString renders each outcome as a lowercase snake_case code instead of
 * the constant's name, for example NotAuthData as no_auth_data.
 */
package com.midavel.android.plugin;

public enum RequestState {
	None, Success, StatusFail, NotPortal, NotAuthData, UriFormatNotSupported, NoConnection
	, NotExecutedRequest, WrongCordovaVersion;

	@Override
	public String toString() {
		switch(this) {
			case None: return "none";
			case Success: return "success";
			case StatusFail: return "failure";
			case NotPortal: return "not_portal";
			case NotAuthData: return "no_auth_data";
			case UriFormatNotSupported: return "uri_format";
			case NoConnection: return "no_connection";
			case NotExecutedRequest: return "not_executed";
			case WrongCordovaVersion: return "wrong_cordova_version";
			// Cannot be reached while every constant has a case. A new constant added without a
			// case makes toString throw.
			default: throw new IllegalArgumentException("this");
		}
	}
}
