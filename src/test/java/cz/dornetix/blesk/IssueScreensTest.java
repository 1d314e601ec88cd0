/*
 * Runs the e-paper archive list (IssueListActivity) and the reader (IssueActivity) against one
 * issue that is served before each test. The issue is 501, number 280 of 2026, and its content
 * document lists four pages that all reuse one PNG from stubs/sample. The tests find the issue's
 * cover by R.id.image_panel1 in the list rows and read the reader's label from R.id.issue_page.
 * Whether an issue downloads and opens depends on the subscription set on AccountServer; the test
 * that grants one puts back no subscription in a finally block.
 */
package cz.dornetix.blesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import cz.dornetix.blesk.tools.CNCData;
import cz.dornetix.blesk.tools.DataManager;
import cz.dornetix.tools.StandInTest;
import standin.AccountServer;
import standin.StandInServer;

/** The e-paper archive and reader on their screens. */
@RunWith(RobolectricTestRunner.class)
public class IssueScreensTest extends StandInTest {
    /**
     * The host for the issue list and the issue content; the page images are served from
     * img.media-portal.example.
     */
    private static final String HOST = "www.news.example";

    @Before
    public void serveIssue() throws Exception {
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, "cz.dornetix.blesk.FacebookInitProvider");
        // The list has a single issue. Its number 280 and year 2026 reappear in the content path
        // served below.
        serve(HOST, "/kategorie/3464?mode=list&idtitul=29&limit=14", "<list><vydani id=\"501\" date_unix=\"2026-12-01 06:00:00\" vydani_cislo=\"280\" vydani_rok=\"2026\""
                + " thumb=\"https://img.media-portal.example/501.jpg\" image=\"https://img.media-portal.example/501b.jpg\"/></list>");
        StringBuilder pages = new StringBuilder("<issue>");
        // Every page serves the same PNG bytes, so only the page count of four matters to the
        // reader.
        byte[] png = Files.readAllBytes(Paths.get("stubs/sample/img.media-portal.example/photo101.png"));
        for (int i = 1; i <= 4; i++) {
            pages.append("<page src=\"https://img.media-portal.example/p").append(i).append(".png\"/>");
            serve("img.media-portal.example", "/p" + i + ".png", png);
        }
        serve(HOST, "/archiv-vydani/fpf/29/2026/280/0?content", pages.append("</issue>").toString());
    }

    private View cover(IssueListActivity list) {
        // Returns the cover view of the first attached row that has one, or null when no row shows
        // a cover.
        RecyclerView issues = list.findViewById(R.id.recycler_view);
        for (int i = 0; i < issues.getChildCount(); i++) {
            View cover = issues.getChildAt(i).findViewById(R.id.image_panel1);
            if (cover != null) return cover;
        }
        return null;
    }

    private String page(Activity reader) {
        return ((TextView) reader.findViewById(R.id.issue_page)).getText().toString();
    }

    @Test
    public void aFailedRefreshKeepsTheIssuesAndSaysWhy() throws Exception {
        IssueListActivity list = Robolectric.buildActivity(IssueListActivity.class).setup().get();
        settle();
        assertTrue(cover(list) != null);
        // Neither the server nor the cache has the list.
        StandInServer.contentFile(HOST, "/kategorie/3464?mode=list&idtitul=29&limit=14").delete();
        Files.delete(new java.io.File(context.getCacheDir(), DataManager.FILE_ISSUE_LIST).toPath());

        SwipeRefreshLayout refresh = list.findViewById(R.id.swipe_refresh);
        // SwipeRefreshLayout has no public call that runs its refresh listener. The test therefore
        // reads the private mListener field and calls onRefresh itself, as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        settle();
        // The issue already on screen stays after the failed reload, and the latest dialog carries
        // DataManager's message for error code -4.
        assertTrue(cover(list) != null);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(DataManager.getErrorMessage(-4, context)));
    }

    @Test
    public void ePaperStaysClosedWithoutTheArchiveSubscription() throws Exception {
        IssueListActivity list = Robolectric.buildActivity(IssueListActivity.class).setup().get();
        settle();
        // Without a subscription, tapping the cover shows a dialog and downloads nothing.
        cover(list).performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(App.getDataManager().getDownloadedIssues(context).isEmpty());

        // The reader itself lets no one without a subscription in.
        java.util.ArrayList<cz.dornetix.blesk.model.Issue> issues = new java.util.ArrayList<>();
        // Reads the issue list to get an Issue that can be handed straight to the reader under
        // "iss".
        App.getDataManager().getIssueList(false, issues, context);
        Intent open = new Intent(context, IssueActivity.class).putExtra("iss", issues.get(0));
        // Given that Issue without a subscription, the reader is already finishing by the end of
        // setup.
        assertTrue(Robolectric.buildActivity(IssueActivity.class, open).setup().get().isFinishing());
    }

    @Test
    public void ePaperDownloadsOpensOnItsSavedPageAndIsDeleted() throws Exception {
        String device = cz.dornetix.tools.Tools.getDeviceId(context);
        // An active yearly subscription with the last flag set to true, which the download needs
        // in order to go ahead.
        AccountServer.setSubscription(device, CNCData.SUBSCRIPTION_ACTIVE, "premium_year", "2030-01-31", true);
        CNCData.checkSubscription(context);
        try {
            IssueListActivity list = Robolectric.buildActivity(IssueListActivity.class).setup().get();
            settle();
            cover(list).performClick();
            // Waits for up to 100 settle rounds until the download records the issue.
            for (int i = 0; i < 100 && App.getDataManager().getDownloadedIssues(context).isEmpty(); i++) settle();
            assertEquals(1, App.getDataManager().getDownloadedIssues(context).size());
            // The cell's progress ring (in hundredths of a percent) went with the pages to the end.
            assertEquals(10000, ((cz.dornetix.blesk.ui.CirclePercentProgressbar) cover(list)
                    .findViewById(R.id.issue_progressbar_1)).getProgress());

            cz.dornetix.blesk.tools.Tools.resetClickAllowed();
            // Tapping a cover that is already downloaded opens IssueActivity instead of
            // downloading again.
            cover(list).performClick();
            Intent open = shadowOf(list).getNextStartedActivity();
            assertEquals(IssueActivity.class.getName(), open.getComponent().getClassName());

            ActivityController<IssueActivity> reader = Robolectric.buildActivity(IssueActivity.class, open).setup();
            // In portrait the reader starts on page 1 of 4, and pager index 3 shows page 4 of 4.
            assertEquals(context.getString(R.string.issue_page, 1, 4), page(reader.get()));
            ((ViewPager) reader.get().findViewById(R.id.view_pager)).setCurrentItem(3);
            assertEquals(context.getString(R.string.issue_page, 4, 4), page(reader.get()));
            // Taking the reader through pause, stop and destroy after page 4 leaves 4 as the saved
            // page for the next opening.
            reader.pause().stop().destroy();

            // In landscape the saved last page opens as the single back page: spread 2 of pages 0, 1-2, 3.
            RuntimeEnvironment.setQualifiers("+land");
            IssueActivity spread = Robolectric.buildActivity(IssueActivity.class, open).setup().get();
            assertEquals(2, ((ViewPager) spread.findViewById(R.id.view_pager)).getCurrentItem());
            assertEquals(context.getString(R.string.issue_page, 4, 4), page(spread));
            ((ViewPager) spread.findViewById(R.id.view_pager)).setCurrentItem(1);
            // Spread 1 shows pages 2 and 3 of 4 under the double-page label.
            assertEquals(context.getString(R.string.issue_page_double, 2, 3, 4), page(spread));

            // The button of a downloaded issue deletes it.
            RecyclerView issues = list.findViewById(R.id.recycler_view);
            View button = null;
            // Takes button_1 from the first row that has one; the loop stops as soon as it is
            // found.
            for (int i = 0; i < issues.getChildCount() && button == null; i++) button = issues.getChildAt(i).findViewById(R.id.button_1);
            button.performClick();
            settle();
            assertTrue(App.getDataManager().getDownloadedIssues(context).isEmpty());
        } finally {
            AccountServer.setSubscription(device, CNCData.SUBSCRIPTION_NONE, null, null, false);
            CNCData.checkSubscription(context);
        }
    }
}
