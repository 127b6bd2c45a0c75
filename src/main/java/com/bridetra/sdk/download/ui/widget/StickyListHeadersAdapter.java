/*
 * Adds to a list adapter a header view and a header id for each item position.
 */
package com.bridetra.sdk.download.ui.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {

	public View getHeaderView(int position, View convertView, ViewGroup parent);
	public long getHeaderId(int position);

}
