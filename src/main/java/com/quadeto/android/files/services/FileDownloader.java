/*
 * Declares an empty class whose only member is an empty static nested binder class.
 */
package com.quadeto.android.files.services;

public class FileDownloader {

	public static class FileDownloaderBinder {
	}
}
