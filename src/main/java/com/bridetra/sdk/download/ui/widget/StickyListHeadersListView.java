/*
 * A ListView for a StickyListHeadersAdapter. setAdapter wraps the adapter so that every list row
 * is a Row holding an optional group header above the adapter's item view. After the rows are
 * drawn, dispatchDraw paints a separate header for the first visible position over the top of the
 * list. The only shared state is the cached sticky header view, which is reused as convertView on
 * each draw and dropped whenever the adapter changes.
 */
package com.bridetra.sdk.download.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * 带分组标题的列表：每行在 getHeaderId 与上一行不同时在条目上方显示分组标题，
 * 第一个可见行的标题固定绘制在列表顶部，下一组的标题到达时把它顶上去。
 */
public class StickyListHeadersListView extends ListView {

    /**
     * The unwrapped adapter, kept so the list can ask for header ids and header views; it is null
     * when no adapter is set.
     */
    private StickyListHeadersAdapter mAdapter;
    /** 固定在顶部的标题，不加入视图树，只在 dispatchDraw 中绘制 */
    private View mStickyHeader;

    public StickyListHeadersListView(Context context) {
        super(context);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(StickyListHeadersAdapter adapter) {
        mAdapter = adapter;
        // The cached header came from the previous adapter, so it must not be offered as
        // convertView to the new one.
        mStickyHeader = null;
        super.setAdapter(adapter == null ? null : new WrapperAdapter(adapter));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The rows are drawn first so that the sticky header ends up painted over them.
        super.dispatchDraw(canvas);
        int position = getFirstVisiblePosition();
        // There is nothing to draw when no adapter is set, when there are no child rows, or when
        // the first visible position lies beyond the adapter's items.
        if (mAdapter == null || getChildCount() == 0 || position >= mAdapter.getCount()) {
            return;
        }
        mStickyHeader = mAdapter.getHeaderView(position, mStickyHeader, this);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // The header is measured at the content width and at its own natural height, then laid out
        // at the origin; the translate below positions it.
        mStickyHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = mStickyHeader.getMeasuredHeight();
        mStickyHeader.layout(0, 0, width, height);

        int top = getPaddingTop();
        View next = getChildAt(1);
        // Example: with header height 40, top padding 0, and the second visible row starting a new
        // group at 25, top = min(0, 25 - 40) = -15, so the header is drawn 15 px above the list
        // edge.
        if (next != null && position + 1 < mAdapter.getCount()
                && mAdapter.getHeaderId(position + 1) != mAdapter.getHeaderId(position)) {
            // 下一组的标题顶到当前标题时，当前标题随之上移
            top = Math.min(top, next.getTop() - height);
        }
        int save = canvas.save();
        canvas.translate(getPaddingLeft(), top);
        mStickyHeader.draw(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * 列表的一行：上面是分组标题（本行不需要时为 GONE），下面是适配器自己的条目视图。
     * 标签转给条目视图，所以 getChildAt(i).getTag() 取到的是适配器设置的 ViewHolder。
     */
    private static class Row extends LinearLayout {
        private View header;
        private View item;

        Row(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        @Override
        public Object getTag() {
            return item == null ? null : item.getTag();
        }

        @Override
        public void setTag(Object tag) {
            item.setTag(tag);
        }
    }

    /**
     * 把适配器的条目和分组标题装进 Row；回收的条目和标题作为 convertView 交还给适配器。
     */
    private class WrapperAdapter extends BaseAdapter {
        private final StickyListHeadersAdapter adapter;

        WrapperAdapter(StickyListHeadersAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            // Delegating the view types makes ListView recycle Rows by the adapter's type, so the
            // item offered back as convertView matches the type being requested.
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        // 观察者直接挂在原适配器上，它的 notifyDataSetChanged 会刷新列表和空视图
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
            View item = adapter.getView(position, row.item, row);
            // When the adapter returns a view other than the recycled one, that view replaces the
            // old item, so a Row never holds two items.
            if (item != row.item) {
                if (row.item != null) {
                    row.removeView(row.item);
                }
                row.item = item;
                row.addView(item);
            }
            // A header shows only where the group changes. With header ids 1, 1, 2, positions 0
            // and 2 show a header and position 1 hides its header view, which the row keeps for
            // later reuse.
            if (position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1)) {
                View header = adapter.getHeaderView(position, row.header, row);
                if (header != row.header) {
                    if (row.header != null) {
                        row.removeView(row.header);
                    }
                    row.header = header;
                    row.addView(header, 0);
                }
                header.setVisibility(VISIBLE);
            } else if (row.header != null) {
                row.header.setVisibility(GONE);
            }
            return row;
        }
    }
}
