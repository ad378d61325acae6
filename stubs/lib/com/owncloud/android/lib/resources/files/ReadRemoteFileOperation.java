package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

import java.util.ArrayList;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertyNameSet;
import org.apache.jackrabbit.webdav.property.DavPropertySet;

/**
 * Stand-in for the ownCloud Android library's operation that reads one remote file: a WebDAV
 * PROPFIND, Depth 0, of the client's WebDAV root plus the path, giving the file's quota.
 */
public class ReadRemoteFileOperation {

	private static final DavPropertyName QUOTA_USED = DavPropertyName
			.create("quota-used-bytes");
	private static final DavPropertyName QUOTA_AVAILABLE = DavPropertyName
			.create("quota-available-bytes");
	private final String mRemotePath;

	public ReadRemoteFileOperation(String remotePath) {
		mRemotePath = remotePath;
	}

	public RemoteOperationResult execute(OwnCloudClient client) {
		// Asks for the two quota properties only, where the library's operation asks for the
		// file's full property set.
		DavPropertyNameSet names = new DavPropertyNameSet();
		names.add(QUOTA_USED);
		names.add(QUOTA_AVAILABLE);
		PropFindMethod propfind = null;
		try {
			propfind = new PropFindMethod(client.getWebdavUri() + mRemotePath, names,
					DavConstants.DEPTH_0);
			// Any other status gives a bare failure, whereas the library's result keeps the HTTP
			// code.
			if (client.executeMethod(propfind) != HttpStatus.SC_MULTI_STATUS) {
				return new RemoteOperationResult(false, null);
			}
			DavPropertySet properties = propfind.getResponseBodyAsMultiStatus()
					.getResponses()[0].getProperties(HttpStatus.SC_OK);
			ArrayList<Object> data = new ArrayList<Object>();
			data.add(new RemoteFile(bytes(properties.get(QUOTA_USED)),
					bytes(properties.get(QUOTA_AVAILABLE))));
			return new RemoteOperationResult(true, data);
		} catch (Exception e) {
			return new RemoteOperationResult(false, null);
		} finally {
			if (propfind != null) {
				propfind.releaseConnection();
			}
		}
	}

	private static long bytes(DavProperty<?> property) {
		return property == null ? 0 : Long.parseLong(property.getValue().toString());
	}
}
