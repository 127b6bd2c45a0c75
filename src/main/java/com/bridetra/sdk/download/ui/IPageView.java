/*
 * Contract for one page of the download manager; DemoActivity drives a page through onCreate,
 * onResume, onPause and onDestroy.
 */
package com.bridetra.sdk.download.ui;

import android.app.Activity;
import android.view.View;

/**
 * 下载管理中的一个页面：跟随宿主 Activity 的生命周期，并提供标题、主视图和是否显示提示。
 */
public interface IPageView {

	public void onCreate(Activity activity);

	public void onResume();

	public void onPause();

	public void onDestroy();

	public void onNotify();

	public String getPageTitle();

	public View getMainView();

	public boolean shouldShowHint();

}
