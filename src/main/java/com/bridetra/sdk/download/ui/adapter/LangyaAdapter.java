/*
 * Shows the download tasks in a list with sticky headers, split into an unfinished group and a
 * finished group, where states 3 and 5 count as finished. Rows bind from the shared mPlanDetails
 * list. mPositions maps each download URL to its row index, so setProgress can redraw only the one
 * visible row that changed. updateState and removeTaskInList reorder or shrink the list, rebuild
 * that map and then call notifyDataSetChanged. BtClickListener turns the row button into pause,
 * resume, install or open actions, with a shared 500 ms click guard.
 */
package com.bridetra.sdk.download.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.util.CommonUtil;
import com.bridetra.sdk.download.DownloadWapper;
import com.bridetra.sdk.download.ui.widget.StickyListHeadersAdapter;
import com.bridetra.sdk.download.ui.widget.StickyListHeadersListView;
import com.bridetra.sdk.download.ui.widget.XCRoundRectImageView;
import com.bridetra.sdk.download.utils.DLMTAEvent;
import com.bridetra.sdk.download.utils.MTAUtils;
import com.bridetra.sdk.download.utils.NetWorkUtil;
import com.bridetra.sdk.download.utils.PackageUtil;
import com.bridetra.sdk.download.utils.PicassoUtil;
import com.bridetra.sdk.download.utils.ResourceUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LangyaAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * The Activity is used for resource lookups, dialogs, Aria calls and package actions, not only
     * for inflation.
     */
    private Activity mContext;
    /**
     * The same list object the caller passed in, so every remove, add and swap here also changes
     * the caller's list.
     */
    private List<DownloadEntity> mPlanDetails;
    /**
     * Maps download URL to index in mPlanDetails. If two entries share a URL, the later index
     * wins, since put overwrites (for example, URLs [a, b, a] map a to 2).
     */
    private Map<String, Integer> mPositions = new ConcurrentHashMap<String, Integer>();
    private LayoutInflater inflater;
    /**
     * Built once in the constructor and reused for the red downloaded-size part of every row's
     * progress text.
     */
    private ForegroundColorSpan foregroundColorSpan = null;

    /**
     * Both counters are reset and recounted by a full scan on every header bind, so they only hold
     * the value from the latest header drawn.
     */
    private int completeNum = 0;
    private int noCompleteNum = 0;

    public static boolean isFlowDown = false;

    /**
     * rebuildPositions must run here, or setProgress would find no rows until the first reorder.
     */
    public LangyaAdapter(Activity context, List<DownloadEntity> mPlanDetails) {
        this.mContext = context;
        foregroundColorSpan = new ForegroundColorSpan(mContext.getResources().getColor(
                ResourceUtil.getColorId(mContext, "dk_title_color_red")));
        this.inflater = LayoutInflater.from(context);
        this.mPlanDetails = mPlanDetails;
        rebuildPositions();
    }

    /**
     * Maps each download URL to its current index in mPlanDetails, after any reorder or removal.
     */
    private void rebuildPositions() {
        mPositions.clear();
        for (int i = 0; i < mPlanDetails.size(); i++) {
            mPositions.put(mPlanDetails.get(i).getDownloadUrl(), i);
        }
    }

    /**
     * Synchronized with updateState, so a progress update can't read the map while a reorder is
     * half done. It stores the new entity at its row, so later full binds show the same progress,
     * then refreshes only that row.
     */
    public synchronized void setProgress(StickyListHeadersListView listview, DownloadEntity task) {
        String key = task.getDownloadUrl();
        int position = -1;
        if (mPositions.containsKey(key)) {
            position = mPositions.get(key);
        }
        if (position == -1) {
            return;
        }
        // Guards against a stale map entry that points past the end of the list.
        if (position >= mPlanDetails.size())
            return;
        mPlanDetails.set(position, task);
        updateView(listview, position);
    }

    /**
     * Converts the adapter position to a child index among the views now on screen. For example,
     * position 7 with first visible 5 gives child 2. Rows above the screen give a negative offset
     * and are skipped. Rows below the screen make getChildAt return null, which updateItemView
     * ignores.
     */
    private void updateView(StickyListHeadersListView mListView, int postion) {
        int visiblePosition = mListView.getFirstVisiblePosition();
        if (postion - visiblePosition >= 0) {
            View view = mListView.getChildAt(postion - visiblePosition);
            updateItemView(view, postion);
        }
    }

    /**
     * 更新界面
     */
    private void updateItemView(View view, int position) {
        if (view == null) {
            return;
        }
        // A view found through getChildAt may carry no holder yet, so one is built and attached
        // here rather than assuming getView made it.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            initHolder(view, holder);
            view.setTag(holder);
        }
        setData(holder, position);
    }

    /**
     * 初始化holder
     */
    private void initHolder(View convertView, ViewHolder holder) {
        holder.img_plan = (XCRoundRectImageView) convertView.findViewById(ResourceUtil.getId(
                mContext, "manager_activity_download_list_item_icon"));
        holder.text_plan_name = (TextView) convertView.findViewById(ResourceUtil.getId(mContext,
                "manager_activity_download_list_item_name"));
        holder.state_tv = (TextView) convertView.findViewById(ResourceUtil.getId(mContext,
                "manager_activity_download_list_item_text_percent"));
        holder.progress_tv = (TextView) convertView.findViewById(ResourceUtil.getId(mContext,
                "manager_activity_download_list_item_text_progress"));
        holder.progressBar = (ProgressBar) convertView.findViewById(ResourceUtil.getId(mContext,
                "manager_activity_download_list_item_progress"));
        holder.downloadBtn = (Button) convertView.findViewById(ResourceUtil.getId(mContext,
                "btn_game_download_text"));
        holder.img_delete_download = (ImageView) convertView.findViewById(ResourceUtil.getId(
                mContext, "img_delete_download"));
    }

    /**
     * 更新任务数据
     */
    public synchronized void updateState(DownloadEntity entity) {
        // State 8 drops the task's rows by URL, and the early return skips the reorder below.
        if (entity.getState() == 8) {
            // Walking backwards keeps the entries still to visit in place. Every entry whose URL
            // matches is dropped, not just the first; the map is rebuilt afterwards, as a removal
            // shifts the entries after it.
            for (int i = mPlanDetails.size() - 1; i >= 0; i--) {
                DownloadEntity entity1 = mPlanDetails.get(i);
                if (entity1.getDownloadUrl().equals(entity.getDownloadUrl())) {
                    mPlanDetails.remove(i);
                }
            }
            rebuildPositions();
            notifyDataSetChanged();
            return;
        } else if (entity.getState() == 3
                || entity.getState() == 5
                || entity.getState() == 10) {
            // remove uses equals and drops only the first match, then add puts the entity at the
            // tail. An entity not in the list is simply appended.
            mPlanDetails.remove(entity);
            mPlanDetails.add(entity);
            rebuildPositions();
            notifyDataSetChanged();
            return;
        }

        // The looked-up position is only a presence check. An entity whose URL is not in the map
        // leaves the order unchanged.
        int position = -1;
        if (mPositions.containsKey(entity.getDownloadUrl())) {
            position = mPositions.get(entity.getDownloadUrl());
        }
        if (position == -1)
            return;
        if (position >= mPlanDetails.size())
            return;

        int size = mPlanDetails.size();

        // 把已完成的任务换到未完成任务的后面
        for (int i = size - 1; i >= 0; i--) {
            DownloadEntity entity1 = mPlanDetails.get(i);
            if (entity1.getState() == 3
                    || entity1.getState() == 5) {
                continue;
            } else {
                for (int j = i - 1; j >= 0; j--) {
                    DownloadEntity entity2 = mPlanDetails.get(j);
                    if (entity2.getState() == 3
                            || entity2.getState() == 5) {
                        mPlanDetails.set(i, entity2);
                        mPlanDetails.set(j, entity1);
                        break;
                    }
                }
            }
        }

        // Swaps move entries between indexes, so the URL map must be rebuilt before setProgress
        // runs again.
        rebuildPositions();

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPlanDetails.size();
    }

    @Override
    public Object getItem(int position) {
        return mPlanDetails.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so it changes whenever updateState reorders or removes rows.
        return position;
    }

    /**
     * Standard holder reuse: inflate and wire up the holder only for a new view, otherwise take
     * the holder from the recycled view's tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(ResourceUtil.getLayoutId(mContext,
                    "dk_dl_manager_activity_download_list_item"), parent, false);
            initHolder(convertView, holder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        setData(holder, position);
        return convertView;
    }

    /**
     * 设置数据
     */
    private void setData(ViewHolder holder, final int position) {
        // Reads the entity at bind time. The row listeners below capture this item and this
        // position.
        final DownloadEntity item = mPlanDetails.get(position);
        if (item != null) {

            long totalSize = item.getFileSize();

            PicassoUtil.getInstance(mContext).getImageLoader()
                    .displayImage(item.getIconUrl(), holder.img_plan);

            long currentSize = item.getCurrentProgress();
            // Done in long arithmetic before the cast, with a zero-size guard against division by
            // zero. For example, 512 of 2048 bytes gives 51200 / 2048 = 25.
            int percent = 0;
            if (totalSize == 0)
                percent = 0;
            else
                percent = (int) (currentSize * 100 / totalSize);

            holder.progressBar.setProgress(percent);

            // replace removes every ".apk" in the name, not just a trailing one.
            holder.text_plan_name.setText(item.getFileName().replace(".apk", ""));

            String current = covertCurrentSize(currentSize);
            String total = "";
            // A file size of exactly 1 hides the size text and shows "0.0B" as the total. The else
            // branch sets the text and makes it visible again for recycled rows.
            if (String.valueOf(totalSize).equals("1")) {
                total = "0.0B";
                SpannableString sp = new SpannableString(current + "/" + total);
                // The red color covers only the downloaded-size part before the slash.
                sp.setSpan(foregroundColorSpan, 0, current.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                holder.progress_tv.setVisibility(View.INVISIBLE);

            } else {
                total = CommonUtil.formatFileSize(totalSize);
                SpannableString sp = new SpannableString(current + "/" + total);
                sp.setSpan(foregroundColorSpan, 0, current.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                holder.progress_tv.setVisibility(View.VISIBLE);
                holder.progress_tv.setText(sp);
            }

            // Reset to gray and a shown progress bar on every bind, because only the downloading
            // states switch the text to blue, the finished states hide the bar, and recycled rows
            // would otherwise keep the old look.
            setPercentTVColorGray(holder.state_tv);
            holder.progressBar.setVisibility(View.VISIBLE);
            String text = "";
            // Each state sets the button label, the status line and the button style. Unlisted
            // states leave the label empty and the status text as it was.
            switch (item.getState()) {
            case -1:
                text = ResourceUtil.getString(mContext, "dk_dl_label_download_begin");
                holder.state_tv.setText(ResourceUtil
                        .getStringId(mContext, "dk_dl_label_waiting_state"));
                setBtnStateColorNormal(holder.downloadBtn);
                break;
            case 1:
                text = ResourceUtil.getString(mContext, "dk_dl_label_waiting");
                setBtnStateColorNormal(holder.downloadBtn);
                holder.state_tv.setText(ResourceUtil
                        .getStringId(mContext, "dk_dl_label_waiting_state"));
                break;
            case 2:
            case 21:
            case 22:
                text = ResourceUtil.getString(mContext, "dk_dl_label_pause");
                setBtnStateColorNormal(holder.downloadBtn);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.state_tv.setText(item.getConvertSpeed());
                setPercentTVColorBlue(holder.state_tv);
                break;
            // The installed check comes first, so an installed app shows "open" even when its
            // state is 10.
            case 3:
            case 10:
                if (item.isInstalled()) {
                    text = ResourceUtil.getString(mContext, "dk_dl_label_open");
                    holder.state_tv.setText(total
                            + "  "
                            + ResourceUtil.getString(mContext, "dk_dl_label_installed"));
                    setBtnStateColorGreen(holder.downloadBtn);
                } else if (item.getState() == 10) {
                    text = ResourceUtil.getString(mContext, "dk_dl_checking");
                    holder.state_tv
                            .setText(total + "  " + ResourceUtil.getString(mContext, "dk_dl_checking"));
                    setBtnStateColorBlue(holder.downloadBtn);
                } else {
                    text = ResourceUtil.getString(mContext, "dk_dl_install");
                    holder.state_tv.setText(total
                            + "  "
                            + ResourceUtil.getString(mContext, "dk_dl_label_pre_install"));
                    setBtnStateColorBlue(holder.downloadBtn);
                }
                // Progress is set to 100 before the bar and the size text are hidden, so the
                // stored value is full.
                holder.progressBar.setProgress(100);
                holder.progressBar.setVisibility(View.GONE);

                holder.progress_tv.setVisibility(View.GONE);
                break;
            case 5:
                text = ResourceUtil.getString(mContext, "dk_dl_label_open");
                holder.state_tv.setText(total + "  "
                        + ResourceUtil.getString(mContext, "dk_dl_label_installed"));
                setBtnStateColorGreen(holder.downloadBtn);
                holder.progressBar.setProgress(100);
                holder.progressBar.setVisibility(View.GONE);

                holder.progress_tv.setVisibility(View.GONE);
                break;
            case 6:
                text = ResourceUtil.getString(mContext, "dk_dl_label_resume");
                holder.state_tv
                        .setText(ResourceUtil.getStringId(mContext, "dk_dl_label_pausing"));
                setBtnStateColorBlue(holder.downloadBtn);
                break;
            case 7:
                text = ResourceUtil.getString(mContext, "dk_dl_label_try_again");
                setBtnStateColorNormal(holder.downloadBtn);
                holder.state_tv.setText(ResourceUtil.getStringId(mContext, "dk_dl_label_failed"));
                break;
            default:
                break;
            }
            holder.downloadBtn.setText(text);
            // A new listener is made on every bind, so a recycled row acts on the entity bound
            // now, not the one it showed before.
            holder.downloadBtn.setOnClickListener(new BtClickListener(item));
            // The delete action captures the position from this bind and later removes by that
            // index.
            holder.img_delete_download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteConfirmDialog(item, position);
                }
            });
        }
    }

    /**
     * Grey-text outline style, used for the waiting, downloading, never-started and failed states.
     */
    private void setBtnStateColorNormal(Button button) {
        button.setBackgroundResource(ResourceUtil
                .getDrawableId(mContext, "dk_download_buttonshape"));
        button.setTextColor(mContext.getResources().getColor(
                ResourceUtil.getColorId(mContext, "dk_color_333333")));
    }

    /**
     * White text on the selected background, used for resume, install and checking.
     */
    private void setBtnStateColorBlue(Button button) {
        button.setBackgroundResource(ResourceUtil.getDrawableId(mContext,
                "dk_download_buttonshape_selected"));
        button.setTextColor(mContext.getResources().getColor(
                ResourceUtil.getColorId(mContext, "dk_color_ffffff")));
    }

    /**
     * White text on the "open" background, used when the app is installed.
     */
    private void setBtnStateColorGreen(Button button) {
        button.setBackgroundResource(ResourceUtil.getDrawableId(mContext,
                "dk_download_buttonshape_open"));
        button.setTextColor(mContext.getResources().getColor(
                ResourceUtil.getColorId(mContext, "dk_color_ffffff")));
    }

    /**
     * Default status-line colour, reset on every bind.
     */
    private void setPercentTVColorGray(TextView textView) {
        textView.setTextColor(mContext.getResources().getColor(
                ResourceUtil.getColorId(mContext, "dk_donwload_gray_tv")));
    }

    /**
     * Used only while the status line shows the download speed.
     */
    private void setPercentTVColorBlue(TextView textView) {
        textView.setTextColor(mContext.getResources().getColor(
                ResourceUtil.getColorId(mContext, "dk_donwload_blue")));
    }

    /**
     * The left button only closes the dialog. The right button reports the event, cancels the task
     * in Aria, removes the row and closes the dialog.
     */
    private void showDeleteConfirmDialog(final DownloadEntity item, final int position) {
        final Dialog dialog = new Dialog(mContext, ResourceUtil.getStyleId(mContext,
                "dk_dl_style_dialog_style_zoom"));
        dialog.setCancelable(true);
        View view = View.inflate(mContext, ResourceUtil.getLayoutId(mContext,
                "dk_custom_delete_confirm_dialog_layout"), null);
        TextView buttonLeft = ((TextView) view
                .findViewById(ResourceUtil.getId(mContext, "dialog_button_left")));
        TextView buttonRight = ((TextView) view
                .findViewById(ResourceUtil.getId(mContext, "dialog_button_right")));
        buttonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 只是Dialog的dismiss掉
                dialog.dismiss();
            }
        });

        buttonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //MTA数据打点
                MTAUtils.sendMTAReportUtil(mContext, DLMTAEvent.DM_CLICK_DEL_TASK);
                removeTaskInList(item, position);
                dialog.dismiss();
            }
        });

        dialog.addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
    }

    /**
     * 从队列移除当前任务
     */
    private void removeTaskInList(DownloadEntity item, int position) {
        // The Aria task is cancelled before the row is removed, while item still describes it.
        Aria.download(mContext).load(item).cancel();
        mPlanDetails.remove(position);
        // Later rows shift down one after the removal, so the URL map must be rebuilt or
        // setProgress would update the wrong rows.
        rebuildPositions();
        notifyDataSetChanged();
    }

    /**
     * Caches the row's child views in the view tag, so rebinding skips findViewById.
     */
    class ViewHolder {
        // 图标
        XCRoundRectImageView img_plan;
        // 标题
        TextView text_plan_name;
        // 进度
        ProgressBar progressBar;
        // 下载按钮
        Button downloadBtn;
        //状态
        TextView state_tv;
        //文件大小进度
        TextView progress_tv;

        ImageView img_delete_download;

    }

    /**
     * Negative progress shows as "0" with no unit, and any other value goes through Aria's size
     * formatter.
     */
    private String covertCurrentSize(long currentSize) {
        if (currentSize < 0) {
            return "0";
        }
        return CommonUtil.formatFileSize(currentSize);
    }

    /**
     * Each action saves the new state and manual-pause flag with update() before asking Aria to
     * start or pause.
     */
    private class BtClickListener implements View.OnClickListener {
        private DownloadEntity entity;

        BtClickListener(DownloadEntity entity) {
            this.entity = entity;
        }

        @Override
        public void onClick(View v) {
            // isFastClick returns true when at least 500 ms have passed, so a click that comes
            // sooner is ignored.
            if (!isFastClick()) {
                return;
            }
            switch (entity.getState()) {
            // Waiting and downloading both go to state 6 with manual pause set, then pause the
            // Aria task by URL.
            case 1: // 等待中
                entity.setManualPause(true); //手动暂停
                entity.setState(6);
                entity.update();
                stop(entity);
                break;
            case 2: // 下载中
            case 21:
            case 22:
                // 单机暂停按钮时，手动停止为true
                MTAUtils.sendMTAReportUtil(mContext, DLMTAEvent.DM_CLICK_PAUSE_INDOWNLOAD_TAB);
                entity.setManualPause(true); //手动暂停
                entity.setState(6);
                entity.update();
                stop(entity);
                break;
            // States -1, 6 and 7 all mark the task as state 2, save it, then start it. If start
            // finds no network it does nothing, but the saved state stays 2.
            case -1:
            case 6:
                entity.setManualPause(false);
                entity.setState(2);
                entity.update();
                start(entity);
                break;
            case 7:
                entity.setManualPause(false);
                entity.setState(2);
                entity.update();
                start(entity);
                break;
            // Opens the app if it is installed. Otherwise it installs the file if the APK is
            // valid, and downloads again if it is not.
            case 3:
                if (PackageUtil.isInstalled(mContext, entity.getPackageName())) {
                    PackageUtil.openApp(mContext, entity.getPackageName());
                } else {
                    if (PackageUtil.isApkValid(mContext, entity.getDownloadPath())) {
                        //MTA数据打点
                        MTAUtils.sendMTAReportUtil(mContext, DLMTAEvent.DM_CLICL_INSTALL_DOWNLOAD_TAB);
                        PackageUtil.installApk(mContext, entity.getDownloadPath());
                    } else {
                        entity.setState(2);
                        entity.setManualPause(false);
                        entity.update();
                        start(entity);
                    }
                }
                break;
            // State 5 only opens the app, and does nothing if the package is no longer installed.
            case 5:
                if (PackageUtil.isInstalled(mContext, entity.getPackageName())) {
                    PackageUtil.openApp(mContext, entity.getPackageName());
                }
                break;
            default:
                break;
            }

        }
    };

    /**
     * lastClickTime is static, so the 500 ms window is shared by every adapter and row. It is
     * updated even when a click is rejected. For example, clicks at 0, 300 and 600 ms give true,
     * false, false, because 600 - 300 < 500.
     */
    public static boolean isFastClick() {
        boolean flag = false;
        long curClickTime = System.currentTimeMillis();
        if ((curClickTime - lastClickTime) >= MIN_CLICK_DELAY_TIME) {
            flag = true;
        }
        lastClickTime = curClickTime;
        return flag;
    }

    private static final int MIN_CLICK_DELAY_TIME = 500;

    /**
     * Starts at 0, so the first click always passes, since the current time is far more than 500
     * ms past zero.
     */
    private static long lastClickTime;

    /**
     * Without a valid network the request is dropped with no message.
     */
    private void start(DownloadEntity item) {
        if (!NetWorkUtil.networkValid(mContext)) {
            return;
        }
        DownloadWapper.startDownLoad(mContext, item);
    }

    /**
     * Pauses by URL, while removeTaskInList cancels by loading the entity itself.
     */
    private void stop(DownloadEntity item) {
        Aria.download(mContext).load(item.getDownloadUrl()).pause();
    }

    /**
     * The header text shows the group name and its size, recounted by scanning the whole list on
     * each header bind.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(ResourceUtil.getLayoutId(mContext, "proj_plans_header"),
                    parent, false);
            holder.text = (TextView) convertView.findViewById(ResourceUtil.getId(mContext, "text1"));
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        String text = null;
        if (getHeaderId(position) == 1) {
            text = ResourceUtil.getString(mContext, "dk_dl_label_complete");
            completeNum = 0;
            for (DownloadEntity download : mPlanDetails) {
                if (download.getState() == 3
                        || download.getState() == 5) {
                    completeNum++;
                }
            }
            holder.text.setText(text + "(" + completeNum + ")");
        } else {
            text = ResourceUtil.getString(mContext, "dk_dl_label_downloading");
            noCompleteNum = 0;
            for (DownloadEntity download : mPlanDetails) {
                if (download.getState() == 3
                        || download.getState() == 5) {

                } else {
                    noCompleteNum++;
                }
            }
            holder.text.setText(text + "(" + noCompleteNum + ")");
        }

        return convertView;

    }

    /**
     * 根据position上实体的完成状态判断要显示哪个标签
     */
    @Override
    public long getHeaderId(int position) {
        // Rows with the same header id share one sticky header. This relies on updateState keeping
        // finished rows after unfinished ones, so each group stays together.
        if (mPlanDetails.get(position).getState() == 3
                || mPlanDetails.get(position).getState() == 5) {
            return 1;// 已完成
        } else
            return 0;// 未完成
    }

    /**
     * Caches the header's single TextView in the view tag, like ViewHolder does for rows.
     */
    class HeaderViewHolder {
        TextView text;
    }

}
