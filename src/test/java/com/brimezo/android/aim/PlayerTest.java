/*
 * Plays three song files through the real player service under Robolectric, whose media player is
 * given each file's duration so time can be advanced through whole songs. Each test picks a
 * library row option and hands the resulting intent to play(). On first use, play() builds the
 * service and registers its binder so PlayActivity's bind reaches it. Tests then press player
 * buttons and check the service, static playlist, repeat and shuffle modes, notification, cover
 * files and call handling.
 */
package com.brimezo.android.aim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    static final String DIR = "/sdcard/media/music/";
    static final String[] SONGS = { "Blue_Sky_Morning#Ann_Lee#Blue_Sky#.mp3", "Iron_Roads#Black_Pine#Timber#.mp3",
            "Sakura_Station#Yuki_Mori#Spring_Line#.mp3" };
    /**
     * Song lengths in milliseconds for the three files in sorted order; 200000 ms shows as 3:20.
     */
    static final int[] DURATIONS = { 125000, 200000, 90000 };

    StubServer stub;
    LibraryActivity library;
    ServiceController<PlayService> service;
    ActivityController<PlayActivity> player;

    @Before
    public void setUp() throws Exception {
        stub = Screens.online();
        Screens.sdcard(Environment.MEDIA_MOUNTED, 50000);
        LibraryActivity.mSortBy = 0;
        // Repeat and shuffle live in static fields that survive between tests, so each test starts
        // with both off.
        MyApp.mRepeatMode = MyApp.RepeatMode.OFF;
        MyApp.mIsShuffle = false;
        for (int i = 0; i < SONGS.length; i++) {
            // The files hold no audio; the media info registered for each path is what gives the
            // player a duration.
            LibraryTest.song(SONGS[i], 1048576);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DIR + SONGS[i]), new ShadowMediaPlayer.MediaInfo(DURATIONS[i], 0));
        }
        new File(DIR + "album").mkdirs();
        library = LibraryTest.library();
    }

    @After
    public void tearDown() {
        stub.stop();
        Screens.removeSdcard();
        // The exit test already destroys the service, after which MyApp.mService is null, so a
        // second destroy is skipped.
        if (MyApp.mService != null) service.destroy();
    }

    /** Picks a library row's option, then starts the player that it opens, as the host does. */
    PlayActivity play(int row, int option) {
        Screens.tapRow(library.mFileListView, row);
        Screens.pick(option);
        Intent intent = shadowOf(library).getNextStartedActivity();
        // Only the first call builds the service; later calls reuse it through MyApp.mService.
        if (MyApp.mService == null) {
            // the host: the service that PlayActivity starts and binds
            Intent bind = new Intent(library, PlayService.class).putExtras(intent);
            service = Robolectric.buildService(PlayService.class, bind).create();
            shadowOf(library.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(library, PlayService.class), service.get().onBind(bind));
        }
        player = Robolectric.buildActivity(PlayActivity.class, intent).setup();
        Screens.idleFor(1000);
        return player.get();
    }

    String text(PlayActivity play, int id) {
        return ((TextView) play.findViewById(id)).getText().toString();
    }

    Notification playNotif() {
        NotificationManager nm = (NotificationManager) Screens.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(Constants.NOTIF_ID_PLAY);
    }

    int background(PlayActivity play, int id) {
        // Returns the drawable resource id that the view's background was created from, which is
        // how play, pause, repeat and shuffle states are told apart.
        return shadowOf(play.findViewById(id).getBackground()).getCreatedFromResId();
    }

    // P1
    @Test
    public void playsChosenSongWithDetailsProgressAndNotification() {
        // Row 1 of the title-sorted list is Iron Roads, and option 2 plays just that song.
        PlayActivity play = play(1, 2);
        assertTrue(MyApp.mService.isPlaying());
        assertEquals("Iron Roads", text(play, R.id.tv_song_title));
        assertEquals("Black Pine", text(play, R.id.tv_song_singer));
        assertEquals("Timber", text(play, R.id.tv_song_album));
        assertEquals("3:20", text(play, R.id.tv_total_time));
        Screens.idleFor(3000);
        int progress = ((SeekBar) play.findViewById(R.id.sb_play_progress)).getProgress();
        assertTrue(progress >= 3000);
        // The elapsed label is minutes:seconds with two-digit seconds; a progress of 3200 ms, say,
        // reads 0:03.
        assertEquals("0:0" + progress / 1000, text(play, R.id.tv_elapsed_time));
        Notification notif = playNotif();
        assertNotNull(notif);
        assertTrue((notif.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(PlayActivity.class.getName(), shadowOf(notif.contentIntent).getSavedIntent().getComponent().getClassName());

        play.findViewById(R.id.btn_play).performClick();
        assertFalse(MyApp.mService.isPlaying());
        // Pausing removes the notification and swaps the button to the play image.
        assertNull(playNotif());
        assertEquals(R.drawable.play, background(play, R.id.btn_play));
        play.findViewById(R.id.btn_play).performClick();
        assertTrue(MyApp.mService.isPlaying());
        assertEquals(R.drawable.pause, background(play, R.id.btn_play));
    }

    // P2
    @Test
    public void previousAndNextWrapAndEmptyPlaylistToasts() {
        PlayActivity play = play(0, 0);
        // Previous from the first song wraps to the last, and next from the last wraps back to the
        // first.
        play.findViewById(R.id.btn_previous).performClick();
        assertEquals("Sakura Station", text(play, R.id.tv_song_title));
        assertTrue(MyApp.mService.isPlaying());
        play.findViewById(R.id.btn_next).performClick();
        assertEquals("Blue Sky Morning", text(play, R.id.tv_song_title));
        play.findViewById(R.id.btn_next).performClick();
        assertEquals("Iron Roads", text(play, R.id.tv_song_title));

        play.findViewById(R.id.btn_shuffle).performClick();
        for (int i = 0; i < 5; i++) {
            play.findViewById(R.id.btn_next).performClick();
            // With shuffle on, the next song is random, so only the range of positions 0 to 2 is
            // checked.
            assertTrue(MyApp.mService.getPosition() >= 0 && MyApp.mService.getPosition() < 3);
        }

        // Pausing the player lets the test act on the library. Deleting row 0 three times removes
        // every song, and each delete also drops it from the playlist.
        player.pause();
        for (int i = 0; i < 3; i++) {
            Screens.tapRow(library.mFileListView, 0);
            Screens.pick(6);
            Screens.click(Screens.dialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        }
        player.resume();
        Screens.idle();
        play.findViewById(R.id.btn_next).performClick();
        assertEquals("Playlist is empty!", ShadowToast.getTextOfLatestToast());
    }

    // P3
    @Test
    public void repeatAndShuffleModesCycleAndDecideTheNextSong() {
        PlayActivity play = play(0, 0);
        String[] toasts = { "Repeat current song", "Repeat all songs", "Repeat is off" };
        int[] images = { R.drawable.repeat_one, R.drawable.repeat_all, R.drawable.repeat_off };
        MyApp.RepeatMode[] modes = { MyApp.RepeatMode.ONE, MyApp.RepeatMode.ALL, MyApp.RepeatMode.OFF };
        assertEquals(R.drawable.repeat_off, background(play, R.id.btn_repeat));
        for (int i = 0; i < 3; i++) {
            play.findViewById(R.id.btn_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(images[i], background(play, R.id.btn_repeat));
            assertEquals(modes[i], MyApp.mRepeatMode);
        }
        play.findViewById(R.id.btn_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.shuffle_on, background(play, R.id.btn_shuffle));
        play.findViewById(R.id.btn_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.shuffle_off, background(play, R.id.btn_shuffle));

        // off: the next song, and none after the last
        Screens.idleFor(DURATIONS[0]);
        // Idling 125000 ms runs song 0 to its end; with repeat off, the service moves on to
        // position 1 and keeps playing.
        assertEquals(1, MyApp.mService.getPosition());
        assertTrue(MyApp.mService.isPlaying());
        play.findViewById(R.id.btn_next).performClick();
        // After next, song 2 (90000 ms) is the last; when it ends with repeat off, playback stops
        // at position 2.
        Screens.idleFor(DURATIONS[2]);
        assertFalse(MyApp.mService.isPlaying());
        assertEquals(2, MyApp.mService.getPosition());
        // one: the same song again
        play.findViewById(R.id.btn_repeat).performClick();
        // With repeat now set to one, play restarts song 2 and its end starts it again.
        play.findViewById(R.id.btn_play).performClick();
        Screens.idleFor(DURATIONS[2]);
        assertTrue(MyApp.mService.isPlaying());
        assertEquals(2, MyApp.mService.getPosition());
        // all: wraps to the first
        play.findViewById(R.id.btn_repeat).performClick();
        // With repeat set to all, the end of song 2 wraps to position 0.
        Screens.idleFor(DURATIONS[2]);
        assertTrue(MyApp.mService.isPlaying());
        assertEquals(0, MyApp.mService.getPosition());
    }

    // P4
    @Test
    public void draggingTheBarSeeks() {
        PlayActivity play = play(0, 2);
        SeekBar bar = (SeekBar) play.findViewById(R.id.sb_play_progress);
        // Calling the bar's listener with fromUser true acts as a user drag to 60000 ms. The
        // service seeks there, and the label and bar follow, with 60000 ms reading 1:00.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        Screens.idle();
        assertEquals(60000, MyApp.mService.safeGetPosition());
        assertEquals("1:00", text(play, R.id.tv_elapsed_time));
        assertEquals(60000, bar.getProgress());
    }

    // P5
    @Test
    public void albumCoverIsShownFetchedAndSaved() throws Exception {
        // A name with only a title and a singer has no album, so no cover can be looked up for it.
        LibraryTest.song("Demo#Nobody#.mp3", 1048576);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DIR + "Demo#Nobody#.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Screens.menu(library, R.id.menu_refresh);
        // After refresh the sorted rows are Blue Sky Morning, Demo, Iron Roads and Sakura Station,
        // so row 3 plays Sakura Station with the whole list.
        PlayActivity play = play(3, 0);
        Screens.idleFor(3000);
        assertEquals("Sakura Station", text(play, R.id.tv_song_title));
        assertTrue(new File(DIR + "album/Spring_Line#Yuki_Mori#.jpg").length() > 0);
        assertNotNull(((ImageView) play.findViewById(R.id.iv_song_album)).getDrawable());

        File cached = new File(DIR + "album/Timber#Black_Pine#.jpg");
        // A cover already in the folder is used with the stub stopped, so Iron Roads shows it
        // without a fetch and without the edit message.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", cached);
        stub.stop();
        play.findViewById(R.id.btn_previous).performClick();
        Screens.idleFor(3000);
        assertEquals("Iron Roads", text(play, R.id.tv_song_title));
        assertNotNull(((ImageView) play.findViewById(R.id.iv_song_album)).getDrawable());
        assertEquals("", text(play, R.id.tv_edit_msg));

        play.findViewById(R.id.btn_previous).performClick();
        Screens.idleFor(3000);
        assertEquals("Demo", text(play, R.id.tv_song_title));
        assertNull(((ImageView) play.findViewById(R.id.iv_song_album)).getDrawable());
        assertEquals("Try to edit tags correctly to show album", text(play, R.id.tv_edit_msg));

        // a cover whose connection closes midway is not kept
        byte[] page = ("<img init_src=\"http://127.0.0.1:" + StubServer.PORT + "/cover/90/0.jpg\">").getBytes();
        try (java.net.ServerSocket site = Screens.cutOffSite(StubServer.PORT, page, 1000)) {
            play.findViewById(R.id.btn_previous).performClick();
            Screens.idleFor(3000);
        }
        assertEquals("Blue Sky Morning", text(play, R.id.tv_song_title));
        assertFalse(new File(DIR + "album/Blue_Sky#Ann_Lee#.jpg").exists());
    }

    // P6
    @Test
    public void playlistDialogPlaysRemovesAndClears() {
        PlayActivity play = play(0, 0);
        play.findViewById(R.id.btn_playlist).performClick();
        android.app.AlertDialog playlist = Screens.dialog();
        // The list view is looked up once and used again after the dialog is reopened, so the
        // dialog must reuse its view between shows.
        ListView list = (ListView) play.mPlayListDialogView.findViewById(R.id.playlist);
        assertEquals(3, list.getCount());
        Screens.tapRow(list, 0);
        // Option 1 removes the tapped entry; removing the playing song moves playback to the next
        // one, Iron Roads.
        Screens.pick(1);
        assertEquals(2, MyApp.mPlayList.size());
        assertEquals("Iron Roads", MyApp.mService.getSongDetail()[0]);
        assertTrue(MyApp.mService.isPlaying());

        // Play after a pause, which stopped the progress loop
        play.findViewById(R.id.btn_play).performClick();
        Screens.tapRow(list, 1);
        // Option 0 plays the tapped entry, now Sakura Station at index 1, and closes the dialog.
        Screens.pick(0);
        assertEquals("Sakura Station", MyApp.mService.getSongDetail()[0]);
        assertTrue(MyApp.mService.isPlaying());
        assertFalse(playlist.isShowing());
        Screens.idleFor(2000);
        assertEquals("Sakura Station", text(play, R.id.tv_song_title));
        // The title, and a progress of at least 1000 ms after two seconds, show that screen
        // updates resumed after the pause.
        assertTrue(((SeekBar) play.findViewById(R.id.sb_play_progress)).getProgress() >= 1000);

        play.findViewById(R.id.btn_playlist).performClick();
        Screens.tapRow(list, 0);
        Screens.pick(1);
        // Removing Iron Roads, which sits before the playing song, shifts Sakura Station from
        // position 1 to 0 without changing what plays.
        assertEquals(0, MyApp.mService.getPosition());
        assertEquals("Sakura Station", MyApp.mService.getSongDetail()[0]);

        Screens.click(playlist, android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(MyApp.mPlayList.isEmpty());
        assertFalse(MyApp.mService.isPlaying());
        assertTrue(play.isFinishing());
    }

    // P7
    @Test
    public void exitStopsServiceAndClearsNotificationAndPlaylist() {
        PlayActivity play = play(0, 0);
        assertNotNull(playNotif());
        play.findViewById(R.id.btn_exit).performClick();
        assertTrue(play.isFinishing());
        Intent stopped = shadowOf(play.getApplication()).getNextStoppedService();
        assertEquals(PlayService.class.getName(), stopped.getComponent().getClassName());
        // The test finishes the lifecycle itself: the activity is taken down and the service
        // destroyed. After that the notification, playlist and MyApp.mService are all cleared.
        player.pause().stop().destroy();
        service.destroy();
        assertNull(playNotif());
        assertTrue(MyApp.mPlayList.isEmpty());
        assertNull(MyApp.mService);
    }

    // P8
    @Test
    public void callsPauseAndIdleResumes() {
        play(0, 2);
        TelephonyManager tm = (TelephonyManager) Screens.app().getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses playback, an answered call keeps it paused, and going idle
        // resumes.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(MyApp.mService.isPlaying());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(MyApp.mService.isPlaying());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(MyApp.mService.isPlaying());

        // Going off-hook straight from idle also pauses, and idle resumes.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(MyApp.mService.isPlaying());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(MyApp.mService.isPlaying());

        // A song paused by the user before a call stays paused when the call ends.
        MyApp.mService.pause();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(MyApp.mService.isPlaying());
    }
}
