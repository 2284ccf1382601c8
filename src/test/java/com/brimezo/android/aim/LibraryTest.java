/*
 * Exercises the library screen against a card of empty files whose names hold title, singer and
 * album between # signs, with underscores for spaces. LibraryActivity's file list and sort mode,
 * and MyApp's playlist, outlive a single activity, so each test starts from reset static state.
 * Tests drive row and menu dialogs by position, then check files on disk, list rows, the shared
 * playlist and started intents.
 */
package com.brimezo.android.aim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    static final String DIR = "/sdcard/media/music/";

    @Before
    public void setUp() throws Exception {
        Screens.sdcard(Environment.MEDIA_MOUNTED, 50000);
        // These statics persist across tests in the same process, so a leftover sort mode or list
        // would change what the next test sees.
        LibraryActivity.mSortBy = 0;
        LibraryActivity.mFileList.clear();
        MyApp.mPlayList.clear();
        song("Zebra_Song#Amy_Cole#Wild#.mp3", 3670016);
        song("apple_Tree#Zed#Alpha#.mp3", 1536);
        song("Moon#Bob#Beta#.mp3", 1023);
        // The .txt file must be skipped: every listing check expects exactly the three songs.
        song("notes.txt", 10);
    }

    @After
    public void tearDown() {
        Screens.removeSdcard();
    }

    static File song(String name, long size) throws Exception {
        new File(DIR).mkdirs();
        File file = new File(DIR + name);
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        // setLength gives the file the requested size without writing any content.
        raf.setLength(size);
        raf.close();
        return file;
    }

    static LibraryActivity library() {
        return Screens.fromHome(R.id.btn_library);
    }

    static String column(int position, String key) {
        return LibraryActivity.mFileList.get(position).get(key).toString();
    }

    static void titles(String... titles) {
        assertEquals(titles.length, LibraryActivity.mFileList.size());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], column(i, "music_name"));
    }

    // L1
    @Test
    public void listsSongsParsedSortedAndSized() {
        LibraryActivity library = library();
        // The default sort ignores case; a plain ordering would put the capitalised Moon and Zebra
        // Song before apple Tree.
        titles("apple Tree", "Moon", "Zebra Song");
        assertEquals("Zed", column(0, "singer_name"));
        assertEquals("Alpha", column(0, "album_name"));
        // Sizes use binary units: 1536 / 1024 = 1.5K, 3670016 / 1048576 = 3.5M, and 1023, below
        // 1024, stays in bytes.
        assertEquals("1.5K", column(0, "music_size"));
        assertEquals("1023B", column(1, "music_size"));
        assertEquals("3.5M", column(2, "music_size"));
        assertEquals(View.GONE, library.findViewById(R.id.tv_empty).getVisibility());

        for (File f : new File(DIR).listFiles()) f.delete();
        // Clearing the static list as well as the folder leaves no earlier rows for the reopened
        // screen.
        LibraryActivity.mFileList.clear();
        library = library();
        assertEquals(View.VISIBLE, library.findViewById(R.id.tv_empty).getVisibility());

        Screens.sdcard(Environment.MEDIA_REMOVED, 50000);
        library();
        assertTrue(ShadowToast.showedToast("Please prepare SD card first!"));
    }

    // L2
    @Test
    public void menuRefreshesSortsAndPointsToFileManager() throws Exception {
        LibraryActivity library = library();
        song("Banana#Carl#Gamma#.mp3", 2048);
        Screens.menu(library, R.id.menu_refresh);
        // Refresh rescans the folder, so the file written after opening now sorts between apple
        // Tree and Moon.
        titles("apple Tree", "Banana", "Moon", "Zebra Song");

        Screens.menu(library, R.id.menu_sort);
        Screens.pick(1);
        // Option 1 reverses the title order.
        titles("Zebra Song", "Moon", "Banana", "apple Tree");
        Screens.menu(library, R.id.menu_sort);
        Screens.pick(2);
        // Option 2 follows the albums Alpha, Beta, Gamma, Wild; neither the titles nor the sizes
        // (1536, 1023, 2048, 3670016) give this order.
        titles("apple Tree", "Moon", "Banana", "Zebra Song");

        Screens.menu(library, R.id.menu_info);
        Screens.click(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog prompt = Screens.dialog();
        assertEquals(library.getString(R.string.dialog_install_prompt_title), shadowOf(prompt).getTitle().toString());
        // Info's positive button leads to an install prompt, whose own positive button opens the
        // file manager link.
        Screens.click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse(Constants.URI_AFM), shadowOf(library).getNextStartedActivity().getData());
        // where no app takes market: URIs, OK does nothing
        shadowOf(library.getApplication()).checkActivities(true);
        Screens.menu(library, R.id.menu_info);
        Screens.click(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
        Screens.click(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(library).getNextStartedActivity());
    }

    void option(LibraryActivity library, int position, int option) {
        Screens.tapRow(library.mFileListView, position);
        // Tapping a row opens its options dialog, and option picks an entry by position. The tests
        // use 0 Play All, 1 Add to Playlist, 2 Play, 3 Edit Tags, 4 Set As, 5 Send To and 6 Delete
        // File.
        Screens.pick(option);
    }

    // L3: Play All, Add to Playlist, Play
    @Test
    public void rowOptionsFillPlaylistAndOpenPlayer() {
        LibraryActivity library = library();
        option(library, 1, 1);
        assertEquals("Add one song to playlist!", ShadowToast.getTextOfLatestToast());
        option(library, 1, 1);
        // A second add of the same song is refused, so the playlist keeps one entry.
        assertEquals("The song is already on playlist!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, MyApp.mPlayList.size());

        option(library, 2, 2);
        Intent play = shadowOf(library).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        // Play appends the song and starts the player at its playlist index. Moon already sits at
        // 0, so Zebra Song lands at 1.
        assertEquals(1, play.getIntExtra(Constants.BUNDLE_SONG_POSITION, -1));
        assertEquals("Zebra Song", MyApp.mPlayList.get(1).get("music_name"));

        option(library, 2, 0);
        play = shadowOf(library).getNextStartedActivity();
        assertEquals(2, play.getIntExtra(Constants.BUNDLE_SONG_POSITION, -1));
        // Play All replaces the playlist with the whole file list and starts at the tapped row,
        // index 2.
        assertEquals(LibraryActivity.mFileList, MyApp.mPlayList);
    }

    // L3: Edit Tags
    @Test
    public void editTagsRenamesFileRowAndPlaylistEntry() {
        LibraryActivity library = library();
        option(library, 1, 1);
        option(library, 1, 3);
        AlertDialog edit = Screens.dialog();
        EditText title = (EditText) edit.findViewById(R.id.et_title);
        assertEquals("Moon", title.getText().toString());
        assertEquals("Bob", ((EditText) edit.findViewById(R.id.et_singer)).getText().toString());
        title.setText("Full Moon");
        Screens.click(edit, DialogInterface.BUTTON_POSITIVE);
        // Saving renames the file from the edited tags, turning the space back into an underscore.
        // It also updates both the row and the matching playlist entry, path included.
        assertTrue(new File(DIR + "Full_Moon#Bob#Beta#.mp3").exists());
        assertFalse(new File(DIR + "Moon#Bob#Beta#.mp3").exists());
        assertEquals("Full Moon", column(1, "music_name"));
        assertEquals("Full Moon", MyApp.mPlayList.get(0).get("music_name"));
        assertEquals(DIR + "Full_Moon#Bob#Beta#.mp3", MyApp.mPlayList.get(0).get("FILE_PATH"));

        new File(DIR + "Full_Moon#Bob#Beta#.mp3").delete();
        option(library, 1, 3);
        Screens.click(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
        // With the file gone the rename cannot happen, so saving reports a failure instead.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Modify failed"));
    }

    // L3: Set As
    @Test
    public void setAsCopiesSongAndSetsDefaults() {
        // Registering this provider under the media store authority captures the rows that Set As
        // inserts, so each setting's URI can be traced back to its row.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        LibraryActivity library = library();
        String[] dirs = { "ringtones", "notifications", "alarms" };
        String[] settings = { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT };
        for (int i = 0; i < 3; i++) {
            option(library, 0, 4);
            Screens.pick(i);
            File copy = new File("/sdcard/media/audio/" + dirs[i] + "/apple_Tree#Zed#Alpha#.mp3");
            assertTrue(copy.exists());
            assertEquals(1536, copy.length());
            Uri uri = Uri.parse(Settings.System.getString(library.getContentResolver(), settings[i]));
            // The provider hands out ids from 1, so id minus one indexes rows. That row must point
            // at the copy and carry the spaced title.
            ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("apple Tree", row.getAsString(MediaStore.MediaColumns.TITLE));
        }
        assertEquals("Default alarm changed!", ShadowToast.getTextOfLatestToast());
    }

    // L3: Send To, Delete File
    @Test
    public void sendToSharesFileAndDeleteRemovesEverywhere() {
        LibraryActivity library = library();
        option(library, 2, 5);
        Intent send = shadowOf(library).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(DIR + "Zebra_Song#Amy_Cole#Wild#.mp3")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        option(library, 1, 1);
        // Moon was put on the playlist first so that the delete can be seen removing it from there
        // too.
        option(library, 1, 6);
        AlertDialog confirm = Screens.dialog();
        assertEquals("Are you sure you want to delete music Moon from sdcard permanently?", shadowOf(confirm).getMessage().toString());
        Screens.click(confirm, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(DIR + "Moon#Bob#Beta#.mp3").exists());
        titles("apple Tree", "Zebra Song");
        assertTrue(MyApp.mPlayList.isEmpty());
    }
}
