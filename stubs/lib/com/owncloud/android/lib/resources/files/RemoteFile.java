package com.owncloud.android.lib.resources.files;

/**
 * Stand-in for the ownCloud Android library's remote file: the quota that the server reports for it.
 */
public class RemoteFile {

	private final long mQuotaUsedBytes;
	private final long mQuotaAvailableBytes;

	/**
	 * Keeps only quota, not the library's path, size or ETag.
	 */
	public RemoteFile(long quotaUsedBytes, long quotaAvailableBytes) {
		mQuotaUsedBytes = quotaUsedBytes;
		mQuotaAvailableBytes = quotaAvailableBytes;
	}

	public long getmQuotaUsedBytes() {
		return mQuotaUsedBytes;
	}

	public long getmQuotaAvailableBytes() {
		return mQuotaAvailableBytes;
	}
}
