/*
 * Static helpers that remove, read or write one key in a named private SharedPreferences file,
 * opening the file by name on each call. When a key is missing, the readers return "", -1, false
 * or 0. The writers use commit, which writes synchronously, and their Boolean result reports
 * whether the save succeeded.
 */
package com.bridetra.sdk.download.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreUtil {
	/**
	 * commit finishes the removal on disk before returning, but its success result is not passed
	 * on.
	 */
	public static void removeKey(String name,Context mContext,String key){
		SharedPreferences pre = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pre.edit();
		edit.remove(key);
		edit.commit();
	}

	public static String getString(String name,Context mContext,String key){
		SharedPreferences pre = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
		// A missing key and a stored empty string both return "".
		return pre.getString(key, "");
	}

	public static int getInt(String name,Context mContext,String key){
		SharedPreferences pre = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);	
		// -1 stands for a missing key, so a stored -1 cannot be told apart from an absent one.
		return pre.getInt(key, -1);
	}
	
	public static Boolean getBoolean(String name,Context mContext,String key){
		SharedPreferences pre = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);	
		return pre.getBoolean(key, false);
	}
	
	public static float getFloat(String name,Context mContext,String key){
		SharedPreferences pre = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);	
		return pre.getFloat(key, 0);
	}
	
	public static Boolean putString(String name,Context mContext,String key,String value){
		SharedPreferences pre = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pre.edit();
		edit.putString(key, value);
		// commit blocks the calling thread until the write completes and returns false if it
		// fails.
		return edit.commit();
	}
	
	public static Boolean putFloat(String name,Context mContext,String key,float value){
		SharedPreferences pre = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pre.edit();
		edit.putFloat(key, value);
		return edit.commit();
	}
	
	public static Boolean putInt(String name,Context mContext,String key,int value){
		SharedPreferences pre = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pre.edit();
		edit.putInt(key, value);
		return edit.commit();
	}

	/**
	 * The Boolean value is unboxed for putBoolean, so a null value throws NullPointerException.
	 */
	public static Boolean putBoolean(String name,Context mContext,String key,Boolean value){
		SharedPreferences pre = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);	
		SharedPreferences.Editor edit = pre.edit();
		edit.putBoolean(key, value);
		return edit.commit();
	}
}
