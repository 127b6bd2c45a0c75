/*
 * Posts the download manager's system notifications. The failed and finished summaries are
 * recomputed from Aria's stored task states and posted, or cancelled when their count is zero. The
 * installed notice opens the app when tapped. All notifications go through show, which builds each
 * one on a single channel with a shared title. stateChangedCallback separately pushes an entity's
 * state to Aria's listeners.
 */
package com.bridetra.sdk.download.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.download.DownloadTask;
import com.arialyy.aria.core.download.DownloadTaskEntity;
import com.arialyy.aria.core.queue.DownloadTaskQueue;

import java.util.List;

/**
 * 下载相关的系统通知，每类通知只占一个固定id，新的计数覆盖旧的
 */
public class Notifier {
	private static final String CHANNEL_ID = "dk_download";
	private static final int ID_FAILED = 1001;
	private static final int ID_FINISHED = 1002;
	private static final int ID_INSTALLED = 1003;

	/**
	 * 已暂停(6)和失败(7)的任务合成一条通知，没有时取消
	 */
	public static void updateNotificationForFailedDownload(Context context) {
		int count = 0;
		List<DownloadEntity> stopped = Aria.download(context).getEntityByState(6);
		// A null list from getEntityByState counts as zero. With 2 paused and 1 failed task, the
		// text is formatted with 3.
		if (stopped != null) {
			count += stopped.size();
		}
		List<DownloadEntity> failed = Aria.download(context).getEntityByState(7);
		if (failed != null) {
			count += failed.size();
		}
		if (count == 0) {
			getManager(context).cancel(ID_FAILED);
			return;
		}
		show(context, ID_FAILED, String.format(ResourceUtil.getString(context, "dk_dl_notify_failed"), count), null);
	}

	/**
	 * 已下载完成(3)但还未安装的任务合成一条通知，没有时取消
	 */
	public static void updateDownloadFinishedNotification(Context context) {
		int count = 0;
		List<DownloadEntity> completeds = Aria.download(context).getEntityByState(3);
		if (completeds != null) {
			for (DownloadEntity entity : completeds) {
				// Finished tasks whose package is already installed are not counted.
				if (!PackageUtil.isInstalled(context, entity.getPackageName())) {
					count++;
				}
			}
		}
		if (count == 0) {
			getManager(context).cancel(ID_FINISHED);
			return;
		}
		show(context, ID_FINISHED, String.format(ResourceUtil.getString(context, "dk_dl_notify_finished"), count), null);
	}

	/**
	 * 安装完成通知，点击打开该应用
	 */
	public static void showInstalledNotification(Context context, DownloadEntity entity) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(entity.getPackageName());
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE);
		// The label is the file name with every ".apk" removed, so game.apk shows as game.
		String name = entity.getFileName().replace(".apk", "");
		show(context, ID_INSTALLED, String.format(ResourceUtil.getString(context, "dk_dl_notify_installed"), name), pendingIntent);
	}

	/**
	 * 把实体的新状态通知给下载监听者；队列里没有该任务时先建一个
	 */
	public static void stateChangedCallback(DownloadEntity entity) {
		// The queue lookup reuses a task that Aria is already tracking for this entity.
		DownloadTask task = DownloadTaskQueue.getInstance().getTask(entity);
		if (task == null) {
			task = DownloadTaskQueue.getInstance().createTask(Notifier.class.getName(), new DownloadTaskEntity(entity), false);
		}
		task.notifyDownloadStateChanged();
	}

	private static NotificationManager getManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static void show(Context context, int id, String text, PendingIntent contentIntent) {
		NotificationManager manager = getManager(context);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel whose id already exists does not add a second channel, so every
			// post can make this call.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					ResourceUtil.getString(context, "dk_dl_notify_channel"), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(ResourceUtil.getString(context, "dk_dl_notify_title"))
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		manager.notify(id, builder.build());
	}
}
