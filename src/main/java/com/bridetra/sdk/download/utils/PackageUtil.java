/*
 * Package manager helpers: checking whether a package is installed via getPackageInfo, launching
 * an installed app, opening the system installer for an APK file, and checking that a file parses
 * as an APK.
 */
package com.bridetra.sdk.download.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

public class PackageUtil {

	public static boolean isInstalled(Context context, String packageName) {
		return getInstalledInfo(context, packageName) != null;
	}

	/**
	 * 已安装时返回包信息，未安装返回null
	 */
	public static PackageInfo getInstalledInfo(Context context, String packageName) {
		try {
			// Flags 0 asks only for basic package info; a missing package throws
			// NameNotFoundException, which is mapped to null.
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static void openApp(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// NEW_TASK lets this start from a non-Activity context such as the application.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 调起系统安装界面
	 */
	public static void installApk(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 文件存在且能被解析为apk时返回true
	 */
	public static boolean isApkValid(Context context, String path) {
		// The existence check avoids asking the package manager to parse a path that is not there.
		if (!new File(path).exists()) {
			return false;
		}
		return context.getPackageManager().getPackageArchiveInfo(path, 0) != null;
	}
}
