/*
 * Covers the home screen under Robolectric: the terms dialog on first launch, what accepting or
 * declining leaves in shared preferences, the buttons that open other screens, and the share,
 * license and about menu entries. Started intents are read from the activity's shadow rather than
 * run. Some tests then turn on intent resolution to check that an unhandled market link starts
 * nothing.
 */
package com.brimezo.android.aim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    boolean firstLaunch() {
        // A missing key reads as true, so a fresh install counts as a first launch until the terms
        // are accepted.
        return Screens.app().getSharedPreferences("Mp3MusicDl_prefs", 0).getBoolean("is_first_launch", true);
    }

    @Test
    public void termsShowOnFirstLaunchUntilAccepted() {
        Screens.launch();
        AlertDialog terms = Screens.dialog();
        assertTrue(terms.isShowing());
        assertEquals("Terms Of Service", shadowOf(terms).getTitle().toString());
        Screens.click(terms, DialogInterface.BUTTON_POSITIVE);
        assertFalse(firstLaunch());

        // Resetting first means a null below proves the second launch showed no dialog, rather
        // than finding the first launch's terms dialog again.
        ShadowAlertDialog.reset();
        Screens.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void declinedTermsCloseHomeAndStay() {
        CoverActivity cover = (CoverActivity) Screens.launch();
        Screens.click(Screens.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cover.isFinishing());
        // Declining closes home without storing acceptance, so the flag is still true.
        assertTrue(firstLaunch());
    }

    @Test
    public void buttonsOpenTheirScreens() {
        CoverActivity cover = Screens.home();
        cover.findViewById(R.id.btn_search).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(cover).getNextStartedActivity().getComponent().getClassName());
        cover.findViewById(R.id.btn_chart).performClick();
        assertEquals(OuterChartActivity.class.getName(), shadowOf(cover).getNextStartedActivity().getComponent().getClassName());
        cover.findViewById(R.id.btn_library).performClick();
        assertEquals(LibraryActivity.class.getName(), shadowOf(cover).getNextStartedActivity().getComponent().getClassName());
        Screens.idleFor(1000);
        // After a second of idle time, the latest toast is a tip.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tips:"));

        cover.findViewById(R.id.btn_rate).performClick();
        Intent rate = shadowOf(cover).getNextStartedActivity();
        assertEquals(Uri.parse(Constants.URI_RATE), rate.getData());
        // where no app takes market: URIs, the button does nothing
        shadowOf(cover.getApplication()).checkActivities(true);
        cover.findViewById(R.id.btn_rate).performClick();
        assertNull(shadowOf(cover).getNextStartedActivity());
    }

    @Test
    public void menuSharesAndShowsTermsAndAbout() {
        CoverActivity cover = Screens.home();
        Screens.menu(cover, R.id.menu_share);
        Intent chooser = shadowOf(cover).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent travels inside the chooser's EXTRA_INTENT, so the subject and body are
        // read from there.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(cover.getString(R.string.share_msg_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(cover.getString(R.string.share_msg_body), share.getStringExtra(Intent.EXTRA_TEXT));

        Screens.menu(cover, R.id.menu_license);
        AlertDialog terms = Screens.dialog();
        assertTrue(terms.isShowing());
        // The license text is the first child of the dialog's custom view.
        TextView content = (TextView) ((ViewGroup) shadowOf(terms).getView()).getChildAt(0);
        assertEquals(cover.getString(R.string.dialog_license_content), content.getText().toString());
        terms.dismiss();

        Screens.menu(cover, R.id.menu_about);
        Screens.click(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
        // About's positive button opens the rating link; its negative button opens the link behind
        // URI_MORE.
        assertEquals(Uri.parse(Constants.URI_RATE), shadowOf(cover).getNextStartedActivity().getData());
        Screens.menu(cover, R.id.menu_about);
        Screens.click(Screens.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Uri.parse(Constants.URI_MORE), shadowOf(cover).getNextStartedActivity().getData());
        // where no app takes market: URIs, the About buttons do nothing
        shadowOf(cover.getApplication()).checkActivities(true);
        Screens.menu(cover, R.id.menu_about);
        Screens.click(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
        Screens.menu(cover, R.id.menu_about);
        Screens.click(Screens.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(cover).getNextStartedActivity());
    }
}
