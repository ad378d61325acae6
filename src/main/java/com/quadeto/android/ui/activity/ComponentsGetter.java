/*
 * Declares what an activity hosting file screens must supply, so that fragments and helpers can
 * reach the download and upload services, account storage and file operations without knowing the
 * concrete activity.
 */
package com.quadeto.android.ui.activity;

import com.quadeto.android.datamodel.FileDataStorageManager;
import com.quadeto.android.files.FileOperationsHelper;
import com.quadeto.android.files.services.FileDownloader;
import com.quadeto.android.files.services.FileUploader;

/**
 * This interface allows any activity (or, in general, any context) to 
 * access important class in the components and data layer, like the 
 * FileDownloaderBinder, FileUploaderBinder and the FileDataStorageManager
 * of the main account.
 * 
 */
public interface ComponentsGetter {

    /**
     * Provides a binder object that offers a high level API to operator download
     * file operations. 
     * 
     * @return a binder object to operate download file operations 
     */
	public FileDownloader.FileDownloaderBinder getFileDownloaderBinder();

    /**
     * Provides a binder object that offers a high level API to operator upload
     * file operations. 
     * 
     * @return a binder object to operate upload file operations 
     */
	public FileUploader.FileUploaderBinder getFileUploaderBinder();

    /**
     * Provides a helper object to access and modify the main OC account.
     * 
     * @return a object to access and modify the main OC account. 
     */
	public FileDataStorageManager getStorageManager();

	/**
	 * Provides the helper object through which implementers expose file operations.
	 */
	public FileOperationsHelper getFileOperationsHelper();
}
