package com.owncloud.android.lib.common;

import android.net.Uri;

import org.apache.commons.httpclient.HttpClient;

/**
 * Stand-in for the ownCloud Android library's client, written from this project's callers: a
 * commons-httpclient HttpClient for one server, whose WebDAV root is its address plus
 * /remote.php/webdav.
 */
public class OwnCloudClient extends HttpClient {

	private final Uri mBaseUri;

	/**
	 * Holds no credentials, so its requests carry no authentication, unlike the library's client.
	 */
	public OwnCloudClient(Uri baseUri) {
		mBaseUri = baseUri;
	}

	public Uri getBaseUri() {
		return mBaseUri;
	}

	public Uri getWebdavUri() {
		return Uri.parse(mBaseUri + "/remote.php/webdav");
	}
}
