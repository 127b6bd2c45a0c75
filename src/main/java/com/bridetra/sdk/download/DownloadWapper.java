/*
 * Static helpers that gate a download on free space, network state and a Wi-Fi confirmation dialog
 * before handing it to the Aria downloader. The argument-based startDownLoad checks space and
 * network, then calls startDown directly on Wi-Fi or from the dialog's confirm button. It reports
 * finish to an optional IDownloadCallback after either dialog button or an immediate start.
 * startDown reuses, cancels or installs an existing task for the package, then starts the new task
 * or queues it when the run pool is full. The entity-based start and retry paths, including
 * downloadPatch, skip the space check and go through showNonWIFIAlert.
 */
package com.bridetra.sdk.download;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.AriaManager;
import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.download.DownloadTarget;
import com.arialyy.aria.core.queue.DownloadTaskQueue;
import com.bridetra.sdk.download.utils.NetWorkUtil;
import com.bridetra.sdk.download.utils.PackageUtil;
import com.bridetra.sdk.download.utils.ResourceUtil;
import com.bridetra.sdk.download.utils.SDCardUtil;

import java.io.File;

public class DownloadWapper {

	public static void startDownLoad(final Context context, final String packageName, final String downloadPath, String iconUrl, String gameID, String name, final String downloadUrl, final String versionCode, final String fileSize, final String md5){
		// Passes null for both listener and callback, so no queue notice and no finish report are
		// produced.
		startDownLoad(context, packageName, downloadPath, iconUrl, gameID, name, downloadUrl, versionCode, fileSize, md5, null, null);
	}

	public static void downloadPatch(final Context context, final String packageName, final String downloadPath, String iconUrl, String gameID, String name, final String downloadUrl, final String versionCode, final String fileSize, final String md5, final String orignalUrl){
		// The patch entity carries the original URL but no name or file size, and goes through the
		// entity-based start, which does not check free space.
		DownloadEntity patchEntity = new DownloadEntity();
		patchEntity.setDownloadUrl(downloadUrl);
		patchEntity.setDownloadPath(downloadPath);
		patchEntity.setOrignalUrl(orignalUrl);
		patchEntity.setVersionCode(versionCode);
		patchEntity.setDownloadPath(downloadPath);
		patchEntity.setIconUrl(iconUrl);
		patchEntity.setGameID(gameID);
		patchEntity.setPackageName(packageName);
		patchEntity.setMd5(md5);
		startDownLoad(context, patchEntity);
	}

	public static void startDownLoad(final Context context, final String packageName, final String downloadPath,
									 final String iconUrl, final String gameID, final String name,
									 final String downloadUrl,
									 final String versionCode, final String fileSize,
									 final String md5,
									 final Aria.DownloadSchedulerListener listener,
									 final IDownloadCallback downloadCallback
	){

		//空间不足时，return
		if (!SDCardUtil.spaceIsEnough(context, fileSize)) {
			// Returns without calling the callback, so a caller waiting for finish hears nothing
			// when space is short; the network check below behaves the same way.
			return;
		}

		//没有网络
		if (!NetWorkUtil.networkValid(context)) {
			return;
		}

		// On mobile data the download waits for the dialog: the left button only dismisses and
		// reports finish, the right one starts and then reports finish, and cancelling the dialog
		// runs neither listener, so no finish is sent.
		if (!NetWorkUtil.networkIsWifi(context)) {
			//弹框提示
			final Dialog confirmDialog = new Dialog(context, ResourceUtil.getStyleId(context, "dk_dl_style_dialog_style_zoom"));
			confirmDialog.setCancelable(true);

			View contentView = View.inflate(context, ResourceUtil.getLayoutId(context, "dk_custom_delete_confirm_dialog_layout"), null);
			TextView progress_message_body = (TextView) contentView.findViewById(ResourceUtil.getId(context, "progress_message_body"));
			progress_message_body.setText("当前网络非wifi环境，是否下载？");
			TextView buttonLeft = (TextView) contentView.findViewById(ResourceUtil.getId(context, "dialog_button_left"));
			TextView buttonRight = (TextView) contentView.findViewById(ResourceUtil.getId(context, "dialog_button_right"));
			buttonLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDialog.dismiss();
					doDlCallback(downloadCallback);
				}
			});
			buttonRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//开始下载游戏
					startDown(context, packageName, downloadPath, iconUrl, gameID, name, downloadUrl, versionCode, md5, listener);

					confirmDialog.dismiss();
					doDlCallback(downloadCallback);

				}
			});
			confirmDialog.addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			confirmDialog.show();
		} else {
			//开始下载游戏
			startDown(context, packageName, downloadPath, iconUrl, gameID, name, downloadUrl, versionCode, md5, listener);
			doDlCallback(downloadCallback);

		}

		
	}

	/**
	 * Always sends the same action string, so callers cannot tell a started download from a
	 * declined one.
	 */
	private static void doDlCallback(IDownloadCallback downloadCallback) {
		if (downloadCallback != null) {
			downloadCallback.onDownloadAction("finish");
		}
	}
	
	public static void startDown(Context context, final String packageName, final String downloadPath, String iconUrl, String gameID, String name, final String downloadUrl, final String versionCode, final String md5, Aria.DownloadSchedulerListener listener) {
		DownloadEntity downloadEntity = Aria.download(context).getEntity(packageName);
		// A non-empty versionCode that differs from the stored task's version cancels the old task
		// and builds a new one; for example stored 5 and requested 6 cancels and restarts, while
		// an empty versionCode skips the comparison.
		if (!TextUtils.isEmpty(versionCode) && downloadEntity != null && !downloadEntity.getVersionCode().equals(versionCode)) {
			Aria.download(context).loadPackageName(packageName).cancel();
		} else {
			// Otherwise a stored task in state 3 whose file still exists is installed from disk
			// instead of downloaded again; if the file is gone, a fresh task is built below.
			if (downloadEntity != null && downloadEntity.getState() == 3) {
				File file = new File(downloadEntity.getDownloadPath());
				if(file.exists()){
					PackageUtil.installApk(context, downloadEntity.getDownloadPath());
					return;
				}
			}
		}

		DownloadTarget downloadTarget = Aria.download(context)
				.load(downloadUrl)
				.setVersionCode(versionCode)
				.setDownloadPath(downloadPath)
				.setIconUrl(iconUrl)
				.setGameID(gameID)
				.setDownloadName(name)
				.setPackageName(packageName)
				.setMd5(md5);

		//若达到最大下载数，则把任务加入缓存队列
		int exeSize = DownloadTaskQueue.getInstance().getExecutePool().size();
		// With a maximum of 2 tasks and 2 executing, the task is queued with add and the listener,
		// if any, receives the cached task looked up by its URL; with 1 executing it starts at
		// once and the listener is not called.
		if (exeSize >= AriaManager.getInstance(AriaManager.APP).getDownloadConfig().getMaxTaskNum()) {
			Toast.makeText(context, "添加任务：" + name, Toast.LENGTH_SHORT).show();
			downloadTarget.add();
			if (listener != null) {
				listener.onTaskAdd(DownloadTaskQueue.getInstance().getCachePool().getTask(downloadUrl));
			}
		} else {
			Toast.makeText(context, "开始下载：" + name, Toast.LENGTH_SHORT).show();
			downloadTarget.start();
		}
	}
	
	/**
	 * Starts here only when showNonWIFIAlert returns false, that is on Wi-Fi; on mobile data the
	 * dialog's confirm button performs the same chained start.
	 */
	public static void startDownLoad(final Context context, final DownloadEntity entity) {
		if (showNonWIFIAlert(context, entity, false)) return;
		Aria.download(context)
			.load(entity.getDownloadUrl())
			.setDownloadPath(entity.getDownloadPath())
			.setMd5(entity.getMd5())
			.setOrignal(entity.getOrignalUrl())
			.setPackageName(entity.getPackageName())
			.start();
		
	}
	
	/**
	 * Retry sets only URL, path and MD5; the original URL and package name are not set again on
	 * this path.
	 */
	public static void reStartDownLoad(final Context context, final DownloadEntity entity) {	
		if (showNonWIFIAlert(context, entity, true)) return;
		Aria.download(context)
                .load(entity.getDownloadUrl())
		           .setDownloadPath(entity.getDownloadPath())
		           .setMd5(entity.getMd5())
		           .reTry();
	}

	//wifi情况下返回false；无网络时返回true；非wifi情况下弹窗并返回true，确认后按retry重试或开始下载
	private static boolean showNonWIFIAlert(final Context context, final DownloadEntity entity, final boolean retry) {
		//没有网络
		if (!NetWorkUtil.networkValid(context)) {
			// With no network it returns true without a dialog, so the caller does nothing and the
			// entity stays unchanged.
			return true;
		}

		if (!NetWorkUtil.networkIsWifi(context)) {
			//弹框提示
			final Dialog confirmDialog = new Dialog(context, ResourceUtil.getStyleId(context, "dk_dl_style_dialog_style_zoom"));
			confirmDialog.setCancelable(true);
			
			View contentView = View.inflate(context, ResourceUtil.getLayoutId(context, "dk_custom_delete_confirm_dialog_layout"), null);
			TextView progress_message_body = (TextView) contentView.findViewById(ResourceUtil.getId(context, "progress_message_body"));
	        progress_message_body.setText(ResourceUtil.getStringId(context, "dk_no_network_dialog_hint"));
	        TextView buttonLeft = (TextView) contentView.findViewById(ResourceUtil.getId(context, "dialog_button_left"));
	        TextView buttonRight = (TextView) contentView.findViewById(ResourceUtil.getId(context, "dialog_button_right"));
	        buttonLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDialog.dismiss();
					// Declining sets the entity's state to 6 and stores it through update.
					if(entity != null) {
						entity.setState(6);
						entity.update();
					}
				}
			});
	        buttonRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//开始下载游戏
					DownloadTarget target = Aria.download(context)
							.load(entity.getDownloadUrl())
							.setDownloadPath(entity.getDownloadPath())
							.setMd5(entity.getMd5());
					// The retry flag selects the chain the caller would have run: reTry for
					// reStartDownLoad, or start with original URL and package name for
					// startDownLoad.
					if (retry) {
						target.reTry();
					} else {
						target.setOrignal(entity.getOrignalUrl())
								.setPackageName(entity.getPackageName())
								.start();
					}
					confirmDialog.dismiss();
				}
			});
			confirmDialog.addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			confirmDialog.show();
			
			// True tells the caller to stop here; any download starts later from the confirm
			// button.
			return true;
		} else {
			return false;
		}
		
	}
	
	
	
}
