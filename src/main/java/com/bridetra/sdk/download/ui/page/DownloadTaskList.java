/*
 * Shows a download list page that mirrors the download manager's tasks. onCreate inflates the
 * layout, registers a scheduler listener and a broadcast receiver, and fills mLangyaDatas.
 * onResume refills that list and binds a fresh LangyaAdapter to it; the listener callbacks go
 * through langyaAdapter, so they rely on onResume having run. Scheduler events redraw a single
 * row, while the broadcast rebuilds the whole list, and onDestroy unregisters the receiver.
 */
package com.bridetra.sdk.download.ui.page;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.download.DownloadTask;
import com.bridetra.sdk.download.ui.IPageView;
import com.bridetra.sdk.download.ui.adapter.LangyaAdapter;
import com.bridetra.sdk.download.ui.widget.StickyListHeadersListView;
import com.bridetra.sdk.download.utils.PackageUtil;
import com.bridetra.sdk.download.utils.ResourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadTaskList implements IPageView {
	private StickyListHeadersListView listView;
	private LangyaAdapter langyaAdapter;
	/**
	 * Rows shown by the adapter. Every LangyaAdapter gets this same instance, so initData clears
	 * and refills it in place rather than replacing it.
	 */
	private List<DownloadEntity> mLangyaDatas = new ArrayList<DownloadEntity>();
	private Activity mActivity;
	private View mView;
	/**
	 * Entries that were installed while they were listed. initData keeps these rows even though
	 * their package is now installed; this class only ever adds to it.
	 */
	private List<DownloadEntity> mInstalledCache = new ArrayList<DownloadEntity>();
	private DataChangeReciever dataChangeReciever;
	@Override
	public void onCreate(Activity activity) {
		mActivity = activity;
		Aria.download(activity).addSchedulerListener(
				new Aria.DownloadSchedulerListener() {
					// Most callbacks just redraw the task's row with updateState. onTaskComplete
					// checks the APK first, and onTaskRunning and onTaskInstalled call setProgress
					// instead.
					@Override
					public void onPre(DownloadTask task) {
						langyaAdapter.updateState(task.getDownloadEntity());
					}

					@Override
					public void onTaskPre(DownloadTask task) {
						super.onTaskPre(task);
						langyaAdapter.updateState(task.getDownloadEntity());
					}

					@Override
					public void onTaskAdd(DownloadTask task) {
						langyaAdapter.updateState(task.getDownloadEntity());
					}

					@Override
					public void onTaskStart(DownloadTask task) {
						langyaAdapter.updateState(task.getDownloadEntity());
					}

					@Override
					public void onTaskResume(DownloadTask task) {
						langyaAdapter.updateState(task.getDownloadEntity());
					}

					@Override
					public void onTaskStop(DownloadTask task) {
						langyaAdapter.updateState(task.getDownloadEntity());
					}

					@Override
					public void onTaskCancel(DownloadTask task) {
						langyaAdapter.updateState(task.getDownloadEntity());
					}

					@Override
					public void onTaskFail(DownloadTask task) {
						langyaAdapter.updateState(task.getDownloadEntity());
					}

					@Override
					public void onTaskComplete(DownloadTask task) {
						// A finished file that fails the APK check gets state 7 and is written
						// back with update() before its row is redrawn, so the adapter sees the
						// new state.
						if (!PackageUtil.isApkValid(mActivity, task.getDownloadPath())) {
							task.getDownloadEntity().setState(7);
							task.getDownloadEntity().update();
						}
						langyaAdapter.updateState(task.getDownloadEntity());
					}

					@Override
					public void onTaskRunning(DownloadTask task) {
						langyaAdapter.setProgress(listView,
								task.getDownloadEntity());
					}

					@Override
					public void onTaskInstalled(DownloadTask task) {
						langyaAdapter.setProgress(listView,
								task.getDownloadEntity());
						// Only tasks already on this page are cached. The next initData then keeps
						// their rows after install instead of dropping them.
						if (mLangyaDatas.size() > 0
								&& mLangyaDatas.contains(task
										.getDownloadEntity())) {
							mInstalledCache.add(task.getDownloadEntity());
						}
					}
					
					@Override
					public void onTaskChecking(DownloadTask task) {
						 langyaAdapter.updateState(task.getDownloadEntity());
					}
				});
		dataChangeReciever = new DataChangeReciever();
		IntentFilter datachangeFilter=new IntentFilter();
		// A broadcast with this action asks for a full rebuild of the list; DataChangeReciever
		// handles it.
		datachangeFilter.addAction("com.arialyy.simple.baiduui.pauseChange");
		activity.registerReceiver(dataChangeReciever, datachangeFilter);
		// Inflated with a null parent, so the view is not attached here; whoever calls getMainView
		// places it.
		mView = activity.getLayoutInflater().inflate(ResourceUtil.getLayoutId(mActivity, "dk_page_download_list_default"), null);
		listView = (StickyListHeadersListView) mView.findViewById(ResourceUtil.getId(mActivity, "manager_activity_download_list"));
		listView.setEmptyView(mView.findViewById(ResourceUtil.getId(mActivity, "download_null")));
		// Filling the data here lets shouldShowHint answer before the first onResume.
		initData();
	}

	@Override
	public void onResume() {
		initData();
		// Each resume creates a new adapter that wraps the refilled list, and notifyDataSetChanged
		// then redraws it.
		langyaAdapter = new LangyaAdapter(mActivity, mLangyaDatas);
		listView.setAdapter(langyaAdapter);
		langyaAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onDestroy() {
		// The null check and the reset make a second onDestroy a no-op instead of a second
		// unregister.
		if(dataChangeReciever!=null){
			mActivity.unregisterReceiver(dataChangeReciever);
			dataChangeReciever = null;
		}
	}

	@Override
	public void onNotify() {
	}

	@Override
	public String getPageTitle() {
		return "下载";
	}

	@Override
	public View getMainView() {
		return mView;
	}

	@Override
	public boolean shouldShowHint() {
		return mLangyaDatas != null && mLangyaDatas.size() > 0;
	}

	
	/**
	 * Rebuilds the list in two passes: unfinished tasks first, skipping state 5, then finished
	 * ones. A finished entry is listed with state 3 when its file exists and its package is not
	 * installed; otherwise it is listed only if onTaskInstalled cached it. Example: a finished APK
	 * whose app is absent shows with state 3, and once the app is installed the row stays only if
	 * the install happened while the row was shown.
	 */
	private void initData() {
		mLangyaDatas.clear();
		List<DownloadEntity> nocompleteds = Aria.download(mActivity)
				.getEntityUncompleteAndInstalled();
		if (nocompleteds != null) {
			for (DownloadEntity de : nocompleteds) {
				if(de.getState() != 5){
					mLangyaDatas.add(de);
				}
			}
		}

		List<DownloadEntity> completeds = Aria.download(mActivity)
				.getCompleteAndInstalled();
		if (completeds != null) {
			for(int i = 0 ; i < completeds.size(); i++){
				File file = new File(completeds.get(i).getDownloadPath());
				// downloaded but not yet installed, or installed while this page was showing
				if (file.isFile() && file.exists() && !PackageUtil.isInstalled(mActivity,completeds.get(i).getPackageName())) {
					// The state is set on the object only, with no update() call, unlike
					// onTaskComplete.
					completeds.get(i).setState(3);
					mLangyaDatas.add(completeds.get(i));
				}else if(mInstalledCache.contains(completeds.get(i))){
					mLangyaDatas.add(completeds.get(i));
				}
			}
		}
	}

	private void updateData() {
		if(langyaAdapter != null && mLangyaDatas != null){
			langyaAdapter.notifyDataSetChanged();
		}
	}
	
	
	public class DataChangeReciever extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebuilds the list from the download manager and redraws it. The adapter null check
			// covers a broadcast that arrives before the first onResume.
			if ("com.arialyy.simple.baiduui.pauseChange".equals(intent.getAction())) {
				initData();
				if(langyaAdapter != null){
					langyaAdapter.notifyDataSetChanged();					
				}
			}
		}
		
	}
}
