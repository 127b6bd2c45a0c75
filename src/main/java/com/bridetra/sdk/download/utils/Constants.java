/*
 * Builds the download folder path under external storage once, when the class loads.
 */
package com.bridetra.sdk.download.utils;

import android.os.Environment;

public class Constants {
	public static final String DOWNLOAD_FOLDER = Environment
			.getExternalStorageDirectory() + "/bridetra/sdk/download/";
}
