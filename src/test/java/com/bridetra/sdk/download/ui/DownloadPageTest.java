/*
 * Renders DownloadTaskList the way a host would, with one finished task and one running task. It
 * checks the rows, section headers, live progress, and what the row button and delete icon do;
 * LangyaAdapter and TabView are also tested on their own. In the page tests row 0 is the running
 * task and row 1 the finished one, each under a header ending in "(1)". FileServer supplies both
 * APKs, and idleUntil keeps the main looper running while downloads and image loading go on
 * elsewhere.
 */
package com.bridetra.sdk.download.ui;

import static com.bridetra.sdk.download.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;
import com.bridetra.sdk.download.DKDownloadPlatform;
import com.bridetra.sdk.download.R;
import com.bridetra.sdk.download.ui.adapter.LangyaAdapter;
import com.bridetra.sdk.download.ui.page.DownloadTaskList;
import com.bridetra.sdk.download.ui.widget.StickyListHeadersListView;
import com.bridetra.sdk.download.ui.widget.TabView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadPageTest {
    private FileServer server;
    private Activity activity;
    private DownloadTaskList page;
    private ListView list;
    private File done;
    private File run;
    /**
     * Empty unless a test sets it before showPage; it is passed to startDownload for the running
     * task.
     */
    private String icon = "";

    @Before
    public void setUp() throws Exception {
        reset();
        done = new File(app().getFilesDir(), "done.apk");
        run = new File(app().getFilesDir(), "run.apk");
        server = new FileServer();
        network(ConnectivityManager.TYPE_WIFI);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A finished task (its APK on disk) and a running one, then the page as a host shows it. */
    private void showPage() throws Exception {
        DKDownloadPlatform dk = DKDownloadPlatform.getInstance(activity);
        // The server delay is still 0 at this point, so this download completes quickly.
        dk.startDownload(activity, "com.game.done", done.getPath(), "", "1", "完成", server.put("done.apk", apk("com.game.done", 1)), "1", "", "");
        // getNextStartedActivity removes the activity start recorded after completion, so later
        // checks see only activities started by taps.
        idleUntil(() -> entity("com.game.done").getState() == 3 && shadowOf((Application) app()).getNextStartedActivity() != null);
        // From here each 1 KB chunk waits 10 ms. run.apk is 2 << 20 = 2097152 bytes, or 2048
        // chunks, so it needs about 20 seconds and stays running through each test.
        server.chunkDelayMs = 10;
        dk.startDownload(activity, "com.game.run", run.getPath(), icon, "2", "奔跑", server.put("run.apk", new byte[2 << 20]), "1", "", "");
        // Waiting for progress above 0 makes sure the task is actually transferring before the
        // page reads its state.
        idleUntil(() -> entity("com.game.run").getCurrentProgress() > 0);
        page = new DownloadTaskList();
        // The page is created and resumed before its view becomes the content, and its rows appear
        // only after the main looper idles.
        page.onCreate(activity);
        page.onResume();
        activity.setContentView(page.getMainView());
        list = page.getMainView().findViewById(R.id.manager_activity_download_list);
        idleUntil(() -> list.getChildCount() == 2);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static DownloadEntity entity(String pkg) {
        return Aria.download(app()).getEntity(pkg);
    }

    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private View view(int row, int id) {
        return list.getChildAt(row).findViewById(id);
    }

    private void tap(int row) throws InterruptedException {
        // Each tap waits 600 ms first, so taps within one test are at least that far apart.
        Thread.sleep(600);
        view(row, R.id.btn_game_download_text).performClick();
    }

    @Test
    public void listsTasksUnderHeadersAndFollowsProgress() throws Exception {
        icon = server.put("icon.png", Files.readAllBytes(Paths.get("src/main/res/drawable/dk_download_nothing_icon.png")));
        showPage();
        assertEquals(activity.getString(R.string.dk_dl_label_downloading) + "(1)", text(0, R.id.text1));
        assertEquals("奔跑", text(0, R.id.manager_activity_download_list_item_name));
        assertTrue(text(0, R.id.manager_activity_download_list_item_text_percent).endsWith("B/s"));
        assertEquals(activity.getString(R.string.dk_dl_label_pause), text(0, R.id.btn_game_download_text));
        assertEquals(activity.getString(R.string.dk_dl_label_complete) + "(1)", text(1, R.id.text1));
        assertEquals("完成", text(1, R.id.manager_activity_download_list_item_name));
        assertTrue(text(1, R.id.manager_activity_download_list_item_text_percent).endsWith("  " + activity.getString(R.string.dk_dl_label_pre_install)));
        assertEquals(activity.getString(R.string.dk_dl_install), text(1, R.id.btn_game_download_text));

        String before = text(0, R.id.manager_activity_download_list_item_text_progress);
        ProgressBar bar = (ProgressBar) view(0, R.id.manager_activity_download_list_item_progress);
        int percent = bar.getProgress();
        // Both the progress text and the bar must change, which shows the page keeps following the
        // running task after it is first drawn.
        idleUntil(() -> !before.equals(text(0, R.id.manager_activity_download_list_item_text_progress)) && bar.getProgress() > percent);
        // The icon URL must end up in ImageLoader's disk cache, which shows the row requested it.
        idleUntil(() -> ImageLoader.getInstance().getDiskCache().get(icon).exists());
    }

    @Test
    public void rowsKeepTheirTasksAfterCancelAndRebind() {
        DownloadEntity a = row("a", 2), b = row("b", 6), c = row("c", 3);
        List<DownloadEntity> rows = new ArrayList<DownloadEntity>(Arrays.asList(a, b, c));
        LangyaAdapter adapter = new LangyaAdapter(activity, rows);
        StickyListHeadersListView listView = new StickyListHeadersListView(activity);
        // Position 2, at state 3, hides the progress bar. Rebinding that same view to position 1,
        // at state 6, must show it again, so recycled rows don't keep stale visibility.
        View row = adapter.getView(2, null, listView);
        assertEquals(View.GONE, row.findViewById(R.id.manager_activity_download_list_item_progress).getVisibility());
        adapter.getView(1, row, listView);
        assertEquals(View.VISIBLE, row.findViewById(R.id.manager_activity_download_list_item_progress).getVisibility());
        // After a moves to state 8, updateState(a) is expected to drop it from the list the
        // adapter was given. setProgress on b and c must then still work at their shifted
        // positions.
        a.setState(8);
        adapter.updateState(a);
        adapter.setProgress(listView, b);
        adapter.setProgress(listView, c);
        assertEquals(Arrays.asList(b, c), rows);
    }

    private static DownloadEntity row(String name, int state) {
        DownloadEntity e = new DownloadEntity();
        e.setDownloadUrl("http://127.0.0.1/" + name);
        e.setState(state);
        return e;
    }

    @Test
    public void runningRowPausesResumesAndDeletes() throws Exception {
        showPage();
        tap(0);
        DownloadEntity e = entity("com.game.run");
        // The state is read right after the click with no idle in between, while the label change
        // is waited for separately.
        assertEquals(6, e.getState());
        assertTrue(e.isManualPause());
        idleUntil(() -> text(0, R.id.btn_game_download_text).equals(activity.getString(R.string.dk_dl_label_resume)));
        // The progress at the moment of pausing is the baseline the resumed download must pass.
        long paused = e.getCurrentProgress();

        tap(0);
        assertEquals(2, entity("com.game.run").getState());
        assertFalse(entity("com.game.run").isManualPause());
        idleUntil(() -> entity("com.game.run").getCurrentProgress() > paused
                && text(0, R.id.btn_game_download_text).equals(activity.getString(R.string.dk_dl_label_pause)));
        // The newest request carried a Range header, so the resume continued from an offset
        // instead of starting over.
        assertTrue(server.ranges.get(server.ranges.size() - 1).startsWith("bytes="));

        view(0, R.id.img_delete_download).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The left button dismisses the delete dialog and keeps the task. The right button, used
        // below, removes the entity and its file, leaving only the finished row under the complete
        // header.
        dialog.findViewById(R.id.dialog_button_left).performClick();
        assertFalse(dialog.isShowing());
        assertNotNull(entity("com.game.run"));

        view(0, R.id.img_delete_download).performClick();
        Thread.sleep(300); // a progress tick of the running task is queued meanwhile
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_right).performClick();
        assertNull(entity("com.game.run"));
        assertFalse(run.exists());
        // Idling lets the list refresh, including the progress tick queued before the delete.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getChildCount());
        assertEquals("完成", text(0, R.id.manager_activity_download_list_item_name));
        assertEquals(activity.getString(R.string.dk_dl_label_complete) + "(1)", text(0, R.id.text1));
    }

    @Test
    public void finishedRowInstallsThenOpensInstalledApp() throws Exception {
        showPage();
        Application app = (Application) app();
        tap(1);
        // The package is not installed yet, so tapping the finished row starts an ACTION_VIEW of
        // its APK file.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(done.getPath(), install.getData().getPath());

        // Once install() registers the package with a launcher activity, the same tap is expected
        // to start that package's ACTION_MAIN.
        install("com.game.done", 1, done.getPath());
        tap(1);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, open.getAction());
        assertEquals("com.game.done", open.getComponent().getPackageName());
    }

    @Test
    public void tabShowsSelectionAndRedDot() {
        TabView tab = new TabView(activity);
        TextView title = tab.findViewById(R.id.dk_tab_title);
        View line = tab.findViewById(R.id.dk_tab_line);
        View dot = tab.findViewById(R.id.dk_tab_dot);
        // check switches the title color and whether the underline is VISIBLE or INVISIBLE; the
        // red dot switches between VISIBLE and GONE on its own.
        tab.check(true);
        assertEquals(activity.getColor(R.color.dk_donwload_tab_select), title.getCurrentTextColor());
        assertEquals(View.VISIBLE, line.getVisibility());
        tab.changeRedDotShow(true);
        assertEquals(View.VISIBLE, dot.getVisibility());
        tab.check(false);
        assertEquals(activity.getColor(R.color.dk_donwload_tab_normal), title.getCurrentTextColor());
        assertEquals(View.INVISIBLE, line.getVisibility());
        tab.changeRedDotShow(false);
        assertEquals(View.GONE, dot.getVisibility());
    }
}
