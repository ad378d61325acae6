package com.owncloud.android.lib.common.operations;

import java.util.ArrayList;

/**
 * Stand-in for the ownCloud Android library's operation result: whether the operation succeeded,
 * and what it read.
 */
public class RemoteOperationResult {

	private final boolean mSuccess;
	private final ArrayList<Object> mData;

	/**
	 * Keeps no result code or exception, only success and data.
	 */
	public RemoteOperationResult(boolean success, ArrayList<Object> data) {
		mSuccess = success;
		mData = data;
	}

	public boolean isSuccess() {
		return mSuccess;
	}

	public ArrayList<Object> getData() {
		return mData;
	}
}
