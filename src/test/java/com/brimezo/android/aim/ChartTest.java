/*
 * Drives the chart screens under Robolectric against a stub server. It covers opening each chart,
 * paging by the footer, recovering from a down server, rotating mid-load and jumping from a chart
 * row into search. Helpers chain from home to the chart list to one chart. Rows are read through
 * InnerChartActivity's static list, so a reopen replaces what an earlier chart left there.
 * tearDown stops whichever stub the field holds, including one a test restarted.
 */
package com.brimezo.android.aim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChartTest {

    StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = Screens.online();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** Home, then Charts. */
    static OuterChartActivity openCharts() {
        return Screens.fromHome(R.id.btn_chart);
    }

    /** Home, Charts, then the chart with the given entry id. */
    static InnerChartActivity openChart(int entryId) {
        OuterChartActivity charts = openCharts();
        charts.findViewById(entryId).performClick();
        return Screens.next(charts);
    }

    static Map<?, ?> row(InnerChartActivity chart, int position) {
        return (Map<?, ?>) chart.mChartListView.getItemAtPosition(position);
    }

    @Test
    public void chartListOpensEachChartWithItsCode() {
        OuterChartActivity charts = openCharts();
        assertEquals(charts.getString(R.string.activity_chart_title), charts.getTitle().toString());
        String[] codes = { "en_pop", "jk_pop", "us", "uk", "ja", "ch", "co", "la", "jz", "ra", "ro", "el", "en",
                "fr", "ge", "sp", "it", "jp", "sk" };
        // Guards the loop below: without this check, a chart id added with no code here would go
        // untested.
        assertEquals(codes.length, OuterChartActivity.CHART_IDS.length);
        for (int i = 0; i < codes.length; i++) {
            charts.findViewById(OuterChartActivity.CHART_IDS[i]).performClick();
            assertEquals(codes[i], shadowOf(charts).getNextStartedActivity().getStringExtra(Constants.BUNDLE_CHART_CODE));
        }
    }

    @Test
    public void pagedChartNumbersOnAcrossPagesAndFixedChartHasNoFooter() {
        InnerChartActivity chart = openChart(R.id.tv_en_pop);
        assertEquals(10, InnerChartActivity.mChartList.size());
        assertEquals(1, row(chart, 0).get("MUSIC_NUMBER"));
        assertEquals("Paper Moon Nights", row(chart, 0).get("music_name"));
        assertEquals("Ivy Lane", row(chart, 0).get("singer_name"));
        assertEquals(View.VISIBLE, chart.mChartListFooterView.getVisibility());
        // A footer tap appends the second page. The list grows from 10 to 12 rows and index 10 is
        // numbered 11, so numbering continues rather than restarting at 1.
        chart.mChartListFooterView.performClick();
        Screens.idle();
        assertEquals(12, InnerChartActivity.mChartList.size());
        assertEquals(11, row(chart, 10).get("MUSIC_NUMBER"));
        assertEquals("Echoes of You", row(chart, 10).get("music_name"));

        chart = openChart(R.id.tv_ja);
        assertEquals(2, InnerChartActivity.mChartList.size());
        assertEquals("Sakura Station", row(chart, 0).get("music_name"));
        // A chart with only two rows has no further page, so its footer is hidden.
        assertEquals(View.GONE, chart.mChartListFooterView.getVisibility());

        chart = openChart(R.id.tv_ro);
        assertEquals(4, InnerChartActivity.mChartList.size());
        assertEquals("Eisenherz", row(chart, 3).get("music_name"));
        assertEquals(4, row(chart, 3).get("MUSIC_NUMBER"));
    }

    @Test
    public void unreachableChartSiteShowsToastAndTheFailedPageComesOnTheNextTap() throws Exception {
        stub.stop();
        openChart(R.id.tv_en_pop);
        assertEquals(0, InnerChartActivity.mChartList.size());
        // Either toast passes because the message depends on the Wi-Fi state, which the test does
        // not set.
        assertTrue(ShadowToast.showedToast(Screens.app().getString(R.string.toast_msg_network_error_wifi_off))
                || ShadowToast.showedToast(Screens.app().getString(R.string.toast_msg_network_error_wifi_on)));

        stub = StubServer.start();
        InnerChartActivity chart = openChart(R.id.tv_en_pop);
        // Stopping the stub after the first page has loaded makes only the footer's page request
        // fail. The count staying at 10 shows that nothing partial was appended.
        stub.stop();
        chart.mChartListFooterView.performClick();
        Screens.idle();
        assertEquals(10, InnerChartActivity.mChartList.size());
        stub = StubServer.start();
        chart.mChartListFooterView.performClick();
        Screens.idle();
        // The retried tap gets the same second page, with Echoes of You at index 10 as in the
        // normal run, so a failed page is not skipped.
        assertEquals(12, InnerChartActivity.mChartList.size());
        assertEquals("Echoes of You", row(chart, 10).get("music_name"));
    }

    @Test
    public void rotatingWhileAChartLoadsLoadsItOnce() {
        OuterChartActivity charts = openCharts();
        charts.findViewById(R.id.tv_en_pop).performClick();
        // The held tasks run only after recreate, so the chart is rotated while its load is still
        // pending.
        java.util.List<Runnable> held = Screens.holdTasks();
        ActivityController<InnerChartActivity> chart = Robolectric.buildActivity(InnerChartActivity.class,
                shadowOf(charts).getNextStartedActivity()).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        chart.recreate();
        Screens.runHeld(held);
        // The loading dialog from before the rotation must be gone. Exactly ten rows, numbered 1
        // to 10, show that the page arrived once.
        assertFalse(loading.isShowing());
        assertEquals(10, InnerChartActivity.mChartList.size());
        assertEquals(10, row(chart.get(), 9).get("MUSIC_NUMBER"));
    }

    @Test
    public void chartRowOpensSearchForThatSong() {
        InnerChartActivity chart = openChart(R.id.tv_jk_pop);
        ListView list = chart.mChartListView;
        // Index 2 of the jk_pop chart is Seoul Lights by Min Ji. The search opened from it must
        // use that title as its query and return only rows matching both title and singer.
        Screens.tapRow(list, 2);
        SearchActivity search = Screens.next(chart);
        assertEquals("Seoul Lights", search.mSearchName);
        assertFalse(SearchActivity.mMusicList.isEmpty());
        for (Map<String, Object> row : SearchActivity.mMusicList) {
            assertEquals("Seoul Lights", row.get("music_name"));
            assertEquals("Min Ji", row.get("singer_name"));
        }
    }
}
