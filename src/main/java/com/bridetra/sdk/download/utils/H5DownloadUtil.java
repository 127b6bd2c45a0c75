/*
 * Reconciles a stored download state with the installed package and with the version that an H5
 * page offers.
 */
package com.bridetra.sdk.download.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

public class H5DownloadUtil {
	/**
	 * If the package is installed, returns 4 when compareInstalledVersion finds the H5 version
	 * newer, and 5 otherwise. If it is not installed, returns -1 when both version codes are given
	 * and differ. Otherwise it maps 21 and 22 to 2, turns 3 into 7 when the APK check fails, and
	 * returns any other state unchanged.
	 */
	public static int getState(Context context, int state, String packageName,
							   String downloadPath, String nativeVersionCode,
							   String h5VersionCode) {
		PackageInfo packageInfo = PackageUtil.getInstalledInfo(context,	packageName);
		int returnState = state;
		if (packageInfo != null) {
			if (compareInstalledVersion(packageInfo, h5VersionCode) > 0) {
				returnState = 4;
			} else {
				returnState = 5;
			}
		} else {
			if ((nativeVersionCode != null && h5VersionCode != null) && !nativeVersionCode.equals(h5VersionCode)) {
				return -1;
			} else {
				switch (state) {
				case 21:
				case 22:
					returnState = 2;
					break;
				case 3:
					if (PackageUtil.isApkValid(context, downloadPath)) {
						returnState = 3;
					} else {
						returnState = 7;
					}
					break;
				default:
				}
			}
		}
		return returnState;
	}

	/**
	 * Returns 1 only when the H5 version is newer: against installed code 10, "12" gives 1 and
	 * "10" gives 0.
	 */
	public static int compareInstalledVersion(PackageInfo packageInfo,String h5VersionCode) {
		try {
			int vCode = Integer.parseInt(h5VersionCode);
			if (vCode <= packageInfo.versionCode) {
				return 0;
			} else {
				return 1;
			}
		} catch (Exception e) {
			// not numeric: fall back to comparing against the version name; a missing H5 version
			// is not newer
			int result = h5VersionCode == null ? 0 : h5VersionCode.compareToIgnoreCase(packageInfo.versionName);
			// The text comparison goes character by character: "1.9" against "1.10" compares '9'
			// with '1', which gives 1.
			if (result > 0) {
				return 1;
			} else {
				return 0;
			}

		}
	}
}
