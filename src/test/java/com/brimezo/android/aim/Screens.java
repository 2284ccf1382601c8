package com.brimezo.android.aim;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.StubServer;

/** Drives the app as Android and a user would: the launcher intent, then each intent a screen sends. */
final class Screens {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher activity of AndroidManifest.xml. */
    static Activity launch() {
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** The home screen with its terms accepted, as a user passes it. */
    static CoverActivity home() {
        CoverActivity cover = (CoverActivity) launch();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        if (terms != null && terms.isShowing()) {
            click(terms, DialogInterface.BUTTON_POSITIVE);
        }
        return cover;
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        assertNotNull("no intent was sent", intent);
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the screen that the given one asked for last. */
    static <T extends Activity> T next(Activity from) {
        return start(shadowOf(from).getNextStartedActivity());
    }

    static void menu(Activity activity, int itemId) {
        assertTrue(activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(itemId)));
        idle();
    }

    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Picks an entry of the latest list dialog. */
    static void pick(int index) {
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    static void tapRow(ListView list, int position) {
        shadowOf(list).populateItems();
        assertTrue(list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position)));
        idle();
    }

    /** Starts the stub sites; background tasks then run in turn as they are started. */
    static StubServer online() throws java.io.IOException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return StubServer.start();
    }

    /** Holds the background tasks started from now on, as a busy device does, until runHeld. */
    static java.util.List<Runnable> holdTasks() {
        java.util.List<Runnable> held = new java.util.ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    static void runHeld(java.util.List<Runnable> held) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        held.forEach(Runnable::run);
        idle();
    }

    /**
     * A site on this machine whose connections close midway: each answer announces the given
     * length and sends only the given body.
     */
    static java.net.ServerSocket cutOffSite(int port, byte[] body, int length) throws java.io.IOException {
        java.net.ServerSocket site = new java.net.ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try (java.net.Socket s = site.accept()) {
                    java.io.BufferedReader request = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
                    for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) { }
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n"
                            + "Connection: close\r\nContent-Length: " + length + "\r\n\r\n").getBytes());
                    s.getOutputStream().write(body);
                } catch (java.io.IOException e) {
                    return;
                }
            }
        }).start();
        return site;
    }

    /** Home, then the screen that the given home button opens. */
    static <T extends Activity> T fromHome(int buttonId) {
        CoverActivity cover = home();
        cover.findViewById(buttonId).performClick();
        return next(cover);
    }

    /** Home, Search, then a search for the name as a user types it. */
    static SearchActivity search(String name) {
        return searchAgain(Screens.<SearchActivity>fromHome(R.id.btn_search), name);
    }

    static SearchActivity searchAgain(SearchActivity search, String name) {
        ((android.widget.EditText) search.findViewById(R.id.et_name)).setText(name);
        search.findViewById(R.id.btn_search).performClick();
        idle();
        return search;
    }

    /** What a device gives: an SD card mounted at /sdcard with the given free space. */
    static void sdcard(String state, int freeBlocks) {
        ShadowEnvironment.setExternalStorageState(state);
        ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, freeBlocks, freeBlocks);
        if (System.getProperty("aim.sdcard.made") == null) {
            System.setProperty("aim.sdcard.made", String.valueOf(!new File("/sdcard").exists()));
        }
    }

    /** Removes the /sdcard folders that the tests made on this machine. */
    static void removeSdcard() {
        if ("true".equals(System.getProperty("aim.sdcard.made"))) {
            delete(new File("/sdcard"));
        }
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
