/*
 * Resolves resources by name and type at run time, using getIdentifier against the app's own
 * package name. SDK resources are therefore found only once they are merged into the host app's
 * package.
 */
package com.bridetra.sdk.download.utils;

import android.content.Context;

/**
 * 按名称在应用自身的包里查找资源id
 */
public class ResourceUtil {

	public static String getString(Context context, String name) {
		// getIdentifier returns 0 for an unknown name, and getString(0) then throws
		// Resources.NotFoundException.
		return context.getResources().getString(getStringId(context, name));
	}

	public static int getStringId(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	public static int getLayoutId(Context context, String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}

	public static int getId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	public static int getStyleId(Context context, String name) {
		return context.getResources().getIdentifier(name, "style", context.getPackageName());
	}

	public static int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static int getColorId(Context context, String name) {
		return context.getResources().getIdentifier(name, "color", context.getPackageName());
	}
}
