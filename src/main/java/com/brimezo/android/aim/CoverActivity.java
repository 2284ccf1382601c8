/*
 * Acts as the start screen: onCreate binds four buttons to open the search, chart and library
 * screens or a store rating page, then checks a saved flag to decide whether to show the terms
 * dialog. Dialogs are built on demand in onCreateDialog from the ids in Constants. The terms
 * dialog's buttons write the is_first_launch flag, which showLicense reads back, so both must use
 * the same preferences name and key. The options menu sends a plain-text share intent or opens the
 * terms or about dialog.
 */
package com.brimezo.android.aim;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

public class CoverActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, because those lookups search
        // this content view.
        setContentView(R.layout.cover);

        /* search button */
        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent searchIntent = new Intent();
                searchIntent.setClass(getApplicationContext(),
                        SearchActivity.class);
                startActivity(searchIntent);
            }
        });

        /* chart button */
        findViewById(R.id.btn_chart).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent chartIntent = new Intent();
                chartIntent.setClass(getApplicationContext(),
                        OuterChartActivity.class);
                startActivity(chartIntent);
            }
        });

        /* library button */
        findViewById(R.id.btn_library).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Declared final so the delayed Runnable below can capture it. The application
                // context keeps working for the toast after the library screen has come to the
                // front.
                final Context accessApp = getApplicationContext();

                Intent libraryIntent = new Intent();
                libraryIntent.setClass(accessApp, LibraryActivity.class);
                startActivity(libraryIntent);

                /* show tips after a short delay */
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Toast.makeText(accessApp,
                                "Tips: click any downloaded song to show options dialog.",
                                Toast.LENGTH_LONG).show();
                    }
                }, 1000);
            }
        });

        /* rate button */
        findViewById(R.id.btn_rate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Uri uri = Uri.parse(Constants.URI_RATE);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // startActivity throws when no installed app handles the market URI. Catching here
                // stops that click from crashing the activity.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    /*
                     * if rating is failed, do nothing
                     */
                }
            }
        });

        // Runs on every onCreate, including recreation after a configuration change. The dialog
        // appears only while the stored flag is still true.
        showLicense();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cover_option_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item ids come from the cover_option_menu resource. Any id not matched falls through to
        // the superclass.
        switch (item.getItemId()) {
        case R.id.menu_share:
            Intent it = new Intent(Intent.ACTION_SEND);
            it.putExtra(Intent.EXTRA_EMAIL, "");
            it.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.share_msg_subject));
            it.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_msg_body));
            it.setType("text/plain");
            // createChooser shows the app picker every time, and any app that accepts text/plain
            // can be listed, not only mail clients.
            startActivity(Intent.createChooser(it, "Choose Email Client"));
            return true;
        case R.id.menu_license:
            showDialog(Constants.DIALOG_LICENSE);
            return true;
        case R.id.menu_about:
            showDialog(Constants.DIALOG_ABOUT);
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The activity calls this only the first time showDialog is used with a given id. It keeps
        // the returned dialog and reshows it on later calls, so the views inflated here are
        // reused.
        final LayoutInflater inflater = LayoutInflater.from(this);
        Dialog dialog;

        switch (id) {
        case Constants.DIALOG_LICENSE:
            final View licenseView = inflater.inflate(R.layout.license, null);
            dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle("Terms Of Service")
                    .setView(licenseView)
                    .setPositiveButton("Accept",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    /*
                                     * set this indicator false, license won't
                                     * pop out after starting up
                                     */
                                    SharedPreferences prefs = getSharedPreferences(
                                            "Mp3MusicDl_prefs", 0);
                                    SharedPreferences.Editor editor = prefs
                                            .edit();
                                    // Storing false makes showLicense skip the dialog on later
                                    // launches. commit writes synchronously before finish or any
                                    // later read.
                                    editor.putBoolean("is_first_launch", false);
                                    editor.commit();
                                }

                            })
                    .setNegativeButton("Decline",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    SharedPreferences prefs = getSharedPreferences(
                                            "Mp3MusicDl_prefs", 0);
                                    SharedPreferences.Editor editor = prefs
                                            .edit();
                                    // Storing true keeps the dialog coming back on the next
                                    // launch. finish then closes the start screen, so the user
                                    // cannot go past the terms without accepting.
                                    editor.putBoolean("is_first_launch", true);
                                    editor.commit();
                                    finish();
                                }

                            }).create();
            break;
        case Constants.DIALOG_ABOUT:
            final View aboutView = inflater.inflate(R.layout.about, null);
            dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.menu_about)
                    .setView(aboutView)
                    .setPositiveButton(
                            getString(R.string.dialog_about_positive_button_label),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    final Uri uri = Uri
                                            .parse(Constants.URI_RATE);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    // as the rate button: nothing happens where no app takes the URI
                                    try {
                                        startActivity(intent);
                                    } catch (Exception e) {
                                    }
                                }
                            })
                    .setNegativeButton(
                            getString(R.string.dialog_about_negative_button_label),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    final Uri uri = Uri
                                            .parse(Constants.URI_MORE);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    // as the rate button: nothing happens where no app takes the URI
                                    try {
                                        startActivity(intent);
                                    } catch (Exception e) {
                                    }
                                }
                            }).create();
            break;

        default:
            // Ids not handled here go to the superclass, which returns null.
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Show the license on first launch.
     */
    void showLicense() {
        SharedPreferences prefs = getSharedPreferences("Mp3MusicDl_prefs", 0);
        // The default of true covers a fresh install where the key was never written, so the first
        // launch always shows the terms.
        boolean is_first_launch = prefs.getBoolean("is_first_launch", true);
        if (is_first_launch) {
            showDialog(Constants.DIALOG_LICENSE);
        }
    }

}
