/*
 * Checks before a download that external storage is mounted and has room for a file whose size
 * comes as text such as "12MB", showing a toast when it does not.
 */
package com.bridetra.sdk.download.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.Toast;

import java.io.File;

public class SDCardUtil {

	/**
	 * 判断sd是否够存放apk
	 */
	public static boolean spaceIsEnough(Context context,String fileSize) {

		// A null or empty size counts as enough space, and the storage check is skipped.
		if(TextUtils.isEmpty(fileSize)){
			return true;
		}
		if(!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
			Toast.makeText(context, "sdcard不可用", Toast.LENGTH_SHORT).show();
			return false;
		}
		// Drops the last two characters as a unit suffix: "12MB" becomes "12", which parses to
		// 12.0 and is compared below as 12 * 1048576 = 12,582,912 bytes. Text that is not a number
		// after trimming makes parseFloat throw NumberFormatException.
		fileSize = fileSize.substring(0, fileSize.length() - 2);
		float fSize = Float.parseFloat(fileSize);

		File sdcard_filedir = Environment.getExternalStorageDirectory();//得到sdcard的目录作为一个文件对象
		long usableSpace = sdcard_filedir.getUsableSpace();//获取文件目录对象剩余空间
		//将一个long类型的文件大小formatFileSize转成xx MB这样的字符串
		String usableSpace_str = Formatter.formatFileSize(context, usableSpace);
		
		//小于fsize, 提示无法下载
		//usableSpace单位为bytes, fsize单位M, 1M=1024*1024 byte
		if (usableSpace < fSize * 1048576) {
			Toast.makeText(context, "sdcard剩余空间不足,无法满足下载；剩余空间为：" + usableSpace_str, Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

}
