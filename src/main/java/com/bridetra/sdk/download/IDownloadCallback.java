package com.bridetra.sdk.download;

/**
 * Called by DownloadWapper once the start flow has ended, whether the user confirmed or declined.
 */
public interface IDownloadCallback {


	/**
	 * 下载后的操作
	 * @param action 操作结束时为 finish
	 */
	void onDownloadAction(String action);
}
