/*
 * Hosts the SDK download page under a single checked tab. onCreate builds the page and lays the
 * tab above the page's main view. Each lifecycle callback is forwarded to the page, and the tab's
 * red dot is refreshed from shouldShowHint at creation and on every resume.
 */
package com.bridetra.sdk.download.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.bridetra.sdk.download.DKDownloadPlatform;
import com.bridetra.sdk.download.ui.page.DownloadTaskList;
import com.bridetra.sdk.download.ui.widget.TabView;

/** A game-centre host: the download tab above the SDK's download page. */
public class DemoActivity extends Activity {
    /**
     * ExampleRun reads this field directly to reach the page's list view, so it is
     * package-visible.
     */
    final DownloadTaskList page = new DownloadTaskList();
    private TabView tab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DKDownloadPlatform.getInstance(this);
        page.onCreate(this);
        tab = new TabView(this);
        tab.setTitle(page.getPageTitle(), 0);
        tab.check(true);
        tab.changeRedDotShow(page.shouldShowHint());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(tab);
        // Height 0 with weight 1 makes the page take all the vertical space left below the tab.
        root.addView(page.getMainView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        page.onResume();
        tab.changeRedDotShow(page.shouldShowHint());
    }

    @Override
    protected void onPause() {
        page.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        page.onDestroy();
        super.onDestroy();
    }
}
