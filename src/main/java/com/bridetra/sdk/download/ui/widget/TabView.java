/*
 * A tab label made of a title, an underline and a red dot, which every constructor inflates from
 * dk_view_tab into this FrameLayout. Callers set the text and a tab index with setTitle, switch
 * the selected look with check, and show the dot with changeRedDotShow. getIndex returns the index
 * from the last setTitle, or 0 if setTitle was never called.
 */
package com.bridetra.sdk.download.ui.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bridetra.sdk.download.utils.ResourceUtil;

public class TabView extends FrameLayout {

    private TextView title;
    private View line;
    private View dot;
    private int index;
    private Context mContext;

    public TabView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public TabView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TabView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        // attachToRoot is true, so the inflated children go inside this view and the findViewById
        // calls below can find them. Ids are looked up by name at run time.
        LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context,"dk_view_tab"),this,true);
        title = (TextView) findViewById(ResourceUtil.getId(context,"dk_tab_title"));
        line = findViewById(ResourceUtil.getId(context,"dk_tab_line"));
        dot = findViewById(ResourceUtil.getId(context,"dk_tab_dot"));
    }

    public void setTitle(String title, int index) {
        this.title.setText(title);
        this.index = index;
    }

    /**
     * Both branches hide the dot with INVISIBLE, so checking or unchecking a tab clears any dot
     * set by changeRedDotShow. Only the text color and the underline differ between the two
     * branches.
     */
    public void check(boolean isCheck) {
        if (isCheck) {
            title.setTextColor(mContext.getResources().getColor(ResourceUtil.getColorId(mContext,"dk_donwload_tab_select")));
            line.setVisibility(VISIBLE);
            dot.setVisibility(INVISIBLE);
        } else {
            title.setTextColor(mContext.getResources().getColor(ResourceUtil.getColorId(mContext,"dk_donwload_tab_normal")));
            line.setVisibility(INVISIBLE);
            dot.setVisibility(INVISIBLE);
        }
    }

    /**
     * Hides with GONE, which frees the dot's space, unlike check, which uses INVISIBLE.
     */
    public void changeRedDotShow(boolean isShow) {
        if (isShow) {
            dot.setVisibility(VISIBLE);
        } else {
            dot.setVisibility(GONE);
        }
    }

    public int getIndex() {
        return index;
    }
}
