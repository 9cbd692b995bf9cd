/*
 * Accepts every cookie from any host by delegating to the standard ACCEPT_ALL policy.
 */
package de.dallevan.musiksammler.cookies;

import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;

public final class AcceptAllCookiePolicy implements CookiePolicy {

	@Override
	public boolean shouldAccept(URI uri, HttpCookie cookie) {
		return ACCEPT_ALL.shouldAccept(uri, cookie);
	}

}
