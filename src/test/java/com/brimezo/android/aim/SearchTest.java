/*
 * Robolectric tests of the search screen against the local StubServer. Each test starts the stub
 * on port 18765 with background tasks run inline, drives the screens through the Screens helpers,
 * and checks the rows in SearchActivity.mMusicList, toasts, dialogs, media players and files under
 * /sdcard. setUp registers a create listener, so every MediaPlayer the app makes is added to
 * players, newest last. tearDown stops the stub and removes /sdcard only when the tests created
 * it.
 */
package com.brimezo.android.aim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * These are the two mirror links that StubServer.fileLink builds for catalogue id 22 on PORT
     * 18765; SAKURA_FILE is where the download test expects that song to be saved.
     */
    static final String SAKURA_A = "http://127.0.0.1:18765/files/a/22.mp3";
    static final String SAKURA_B = "http://127.0.0.1:18765/files/b/22.mp3";
    static final String SAKURA_FILE = "/sdcard/media/music/Sakura_Station#Yuki_Mori#Spring_Line#.mp3";

    StubServer stub;
    final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() throws Exception {
        stub = Screens.online();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        stub.stop();
        Screens.removeSdcard();
    }

    String text(int id) {
        return Screens.app().getString(id);
    }

    // S1
    @Test
    public void searchListsRowsFromTwoSitesAndPagesOn() throws Exception {
        // The first search must give 4 rows from exactly 2 engines. The engines set is never
        // cleared, so the later check of 3 counts engines from both searches together.
        SearchActivity search = Screens.search("rain");
        Set<Object> engines = new HashSet<Object>();
        for (HashMap<String, Object> row : SearchActivity.mMusicList) engines.add(row.get("SEARCH_ENGINE"));
        assertEquals(2, engines.size());
        assertEquals(4, SearchActivity.mMusicList.size());
        HashMap<String, Object> row = SearchActivity.mMusicList.get(0);
        assertEquals("Rainy Day Blues", row.get("music_name"));
        assertEquals("4.4M", row.get("music_size"));
        assertEquals("Lena Hart", row.get("singer_name"));
        assertEquals("Smoke Rings", row.get("album_name"));
        Screens.searchAgain(search, "rain");
        for (HashMap<String, Object> r : SearchActivity.mMusicList) engines.add(r.get("SEARCH_ENGINE"));
        assertEquals(3, engines.size());

        // A broad query must fill 40 rows before any footer tap. After the failed tap, the retry
        // must add 26 rows to those 40.
        Screens.searchAgain(search, "e");
        assertEquals(40, SearchActivity.mMusicList.size());
        // a next page that fails comes again on the next footer tap
        stub.stop();
        search.mMusicListFooterView.performClick();
        Screens.idle();
        assertEquals(text(R.string.toast_msg_network_error_wifi_off), ShadowToast.getTextOfLatestToast());
        // stop() ends the old HttpServer, so a new StubServer is bound to the same port and kept
        // in stub for tearDown.
        stub = StubServer.start();
        search.mMusicListFooterView.performClick();
        Screens.idle();
        assertEquals(40 + 2 * 13, SearchActivity.mMusicList.size());

        // A query of only spaces must leave the 66 rows as they were.
        Screens.searchAgain(search, "   ");
        assertEquals(40 + 2 * 13, SearchActivity.mMusicList.size());

        // A query that no catalogue row matches must open a dialog with the no-result message.
        Screens.searchAgain(search, "zzz");
        AlertDialog noResult = Screens.dialog();
        assertTrue(noResult.isShowing());
        assertEquals(text(R.string.dialog_search_msg_no_result_wifi_off), shadowOf(noResult).getMessage().toString());

        // With no server running, a new search must empty the list and show the network-error
        // toast.
        stub.stop();
        Screens.searchAgain(search, "rain");
        assertEquals(0, SearchActivity.mMusicList.size());
        assertEquals(text(R.string.toast_msg_network_error_wifi_off), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Taps a row, which opens a list dialog, then picks the option at the given index; in these
     * tests option 0 starts a preview and option 1 a download.
     */
    void pickRow(SearchActivity search, int position, int option) {
        Screens.tapRow(search.mMusicListView, position);
        Screens.pick(option);
    }

    /**
     * Presses the negative button of the latest dialog, then polls the player's shadow state every
     * 20 ms, up to 50 times (about one second), and fails if the state never reaches END.
     */
    void stopPreview(MediaPlayer player) throws InterruptedException {
        Screens.click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        for (int wait = 0; wait < 50 && shadowOf(player).getState() != ShadowMediaPlayer.State.END; wait++) Thread.sleep(20);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void leavingWhileSearchingEndsTheSearch() {
        CoverActivity cover = Screens.home();
        cover.findViewById(R.id.btn_search).performClick();
        // The search screen gets its own ActivityController instead of Screens.start, so the test
        // can pause, stop and destroy it.
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(cover).getNextStartedActivity()).setup();
        // From here background tasks are only queued, so the search task has not run when the
        // activity is destroyed; runHeld then runs it and idles the looper.
        java.util.List<Runnable> held = Screens.holdTasks();
        Screens.searchAgain(controller.get(), "rain");
        Dialog searching = ShadowDialog.getLatestDialog();
        controller.pause().stop().destroy();
        Screens.runHeld(held);
        // After the late task finishes, the progress dialog must be gone and no rows may be kept.
        assertFalse(searching.isShowing());
        assertTrue(SearchActivity.mMusicList.isEmpty());
    }

    // S3
    @Test
    public void previewTriesEachLinkInTurnAndStops() throws Exception {
        // Setting link A as the data source throws an IOException, and link B plays for 200000 ms,
        // so a preview that works can only be playing B.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SAKURA_A), new IOException("no such file"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SAKURA_B), new ShadowMediaPlayer.MediaInfo(200000, 0));
        SearchActivity search = Screens.search("sakura");
        assertEquals(2, SearchActivity.mMusicList.size());
        // For both rows, the newest player must be on B and playing, and music_link must hold A
        // then B joined by ';;'.
        for (int i = 0; i < 2; i++) {
            pickRow(search, i, 0);
            MediaPlayer player = players.get(players.size() - 1);
            assertEquals(DataSource.toDataSource(SAKURA_B), shadowOf(player).getDataSource());
            assertTrue(player.isPlaying());
            assertTrue(SearchActivity.mMusicList.get(i).get("music_link").toString().startsWith(SAKURA_A + ";;" + SAKURA_B));
            stopPreview(player);
        }

        // Preview on the first row, then a tap on the second before the first row's links are resolved
        search = Screens.search("sakura");
        Screens.tapRow(search.mMusicListView, 0);
        // clickOnItem is called without Screens.idle, so whatever the pick posted to the main
        // looper is still pending when row 1 is tapped; tapRow idles afterwards.
        shadowOf(Screens.dialog()).clickOnItem(0);
        Screens.tapRow(search.mMusicListView, 1);
        // Even with the second tap in between, row 0's links must be loaded and its preview must
        // still end on B.
        assertEquals(true, SearchActivity.mMusicList.get(0).get("link_loaded"));
        assertTrue(SearchActivity.mMusicList.get(0).get("music_link").toString().startsWith(SAKURA_A + ";;" + SAKURA_B));
        assertEquals(DataSource.toDataSource(SAKURA_B), shadowOf(players.get(players.size() - 1)).getDataSource());
        stopPreview(players.get(players.size() - 1));

        // Now both links fail, so the preview must end with the preview-failed toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SAKURA_B), new IOException("no such file"));
        pickRow(search, 0, 0);
        assertEquals(text(R.string.toast_msg_preview_failed_wifi_off), ShadowToast.getTextOfLatestToast());
    }

    // S4
    @Test
    public void downloadSavesSongWithNotificationOnce() {
        // 50000 free blocks out of the 100000 registered for the SD card are enough for the
        // download; the later 100 are not.
        Screens.sdcard(Environment.MEDIA_MOUNTED, 50000);
        SearchActivity search = Screens.search("sakura");
        pickRow(search, 0, 1);
        // The screen started by the download pick is a LibraryActivity, and starting it is what
        // writes the file.
        LibraryActivity library = Screens.next(search);
        File song = new File(SAKURA_FILE);
        assertTrue(song.exists());
        // 3670016 is 3.5 × 1048576, so Song.size would show this song as 3.5M.
        assertEquals(3670016, song.length());
        NotificationManager nm = (NotificationManager) Screens.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notif = shadowOf(nm).getAllNotifications().get(0);
        // The notification's RemoteViews are inflated into a throwaway FrameLayout, so its name
        // and status text can be read.
        View notifView = notif.contentView.apply(Screens.app(), new FrameLayout(Screens.app()));
        assertEquals("Sakura Station", ((TextView) notifView.findViewById(R.id.download_name)).getText().toString());
        assertEquals("Completed", ((TextView) notifView.findViewById(R.id.download_status)).getText().toString());
        assertEquals(Intent.ACTION_MEDIA_MOUNTED, shadowOf(library.getApplication()).getBroadcastIntents().get(0).getAction());

        // Row 1 must be refused as the same song, with a toast and no second notification.
        pickRow(search, 1, 1);
        Screens.next(search);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Same song already exists"));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // The low-space pick and the removed-card pick must each end in their toast. The earlier
        // next call already took the pending intent, so a null here means neither pick started a
        // screen.
        Screens.sdcard(Environment.MEDIA_MOUNTED, 100);
        pickRow(search, 0, 1);
        assertEquals("There is not enough free space on your SD card!", ShadowToast.getTextOfLatestToast());
        Screens.sdcard(Environment.MEDIA_REMOVED, 50000);
        pickRow(search, 0, 1);
        assertEquals("Please prepare SD card first!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void downloadCutOffMidwayLeavesNoFile() throws Exception {
        Screens.sdcard(Environment.MEDIA_MOUNTED, 50000);
        SearchActivity search = Screens.search("sakura");
        pickRow(search, 0, 1);
        // The download intent is taken but not started yet, so its link can first be pointed at
        // the cut-off site.
        Intent download = shadowOf(search).getNextStartedActivity();
        // Port 0 lets the system choose a free port. The site announces 2097152 bytes but sends
        // only 65536 before closing. Leaving the try closes the ServerSocket, and accept then
        // throws, which ends the site's thread.
        try (ServerSocket site = Screens.cutOffSite(0, new byte[65536], 2097152)) {
            download.putExtra("BUNDLE_MUSIC_LINK", "http://127.0.0.1:" + site.getLocalPort() + "/22.mp3");
            Screens.start(download);
        }
        // After the short body, no file may remain at the song's path.
        assertFalse(new File(SAKURA_FILE).exists());
    }

    // S5
    @Test
    public void menuOpensLibrary() {
        SearchActivity search = Screens.search("sakura");
        Screens.menu(search, R.id.menu_library);
        Intent library = shadowOf(search).getNextStartedActivity();
        // The library menu item must be handled and must send an intent that names
        // LibraryActivity.
        assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
    }
}
