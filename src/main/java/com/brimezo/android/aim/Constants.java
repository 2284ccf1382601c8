/*
 * Holds package-private keys, ids and store URIs that the app's activities share. CoverActivity
 * passes the dialog ids to showDialog and matches them again in onCreateDialog. It opens the
 * market URIs with an ACTION_VIEW intent.
 */
package com.brimezo.android.aim;

final class Constants {
        static final String ALBUM_NAME = "album_name";
        static final String BUNDLE_ALBUM_NAME = "BUNDLE_ALBUM_NAME";
        static final String BUNDLE_CHART_CODE = "CHART_CODE";
        static final String BUNDLE_MUSIC_LINK = "BUNDLE_MUSIC_LINK";
        static final String BUNDLE_MUSIC_NAME = "BUNDLE_MUSIC_NAME";
        static final String BUNDLE_NEW_TASK = "BUNDLE_NEW_TASK";
        static final String BUNDLE_SINGER_NAME = "BUNDLE_SINGER_NAME";
        static final String BUNDLE_SONG_POSITION = "BUNDLE_SONG_POSITION";
        /**
         * Dialog ids travel through showDialog into an onCreateDialog switch, so each must differ
         * from every other id handled by the same activity. If two were equal, the earlier case
         * would win. Switch labels also need compile-time constants, which static final int gives.
         */
        static final int DIALOG_ABOUT = 16;
        static final int DIALOG_CONFIRM_DELETE = 13;
        static final int DIALOG_EDIT_TAG = 18;
        static final int DIALOG_INFO = 19;
        static final int DIALOG_INSTALL_PROMPT = 20;
        static final int DIALOG_LIBRARY_OPTION = 14;
        static final int DIALOG_LICENSE = 15;
        static final int DIALOG_NO_RESULT = 11;
        static final int DIALOG_PLAYLIST = 21;
        static final int DIALOG_PLAYLIST_OPTION = 22;
        static final int DIALOG_SEARCH_OPTION = 12;
        static final int DIALOG_SET_AS = 17;
        static final int DIALOG_SORT_BY = 23;
        static final String FILE_PATH = "FILE_PATH";
        static final String LINK_LOADED = "link_loaded";
        static final int MENU_ABOUT = 3;
        static final int MENU_LICENSE = 2;
        static final int MENU_SHARE = 1;
        static final String MUSIC_LINK = "music_link";
        static final String MUSIC_NAME = "music_name";
        static final String MUSIC_NUMBER = "MUSIC_NUMBER";
        static final String MUSIC_SIZE = "music_size";
        static final int NOTIF_ID_PLAY = 30;
        static final String SEARCH_ENGINE = "SEARCH_ENGINE";
        static final String SINGER_NAME = "singer_name";
        /**
         * These market-scheme strings go through Uri.parse into ACTION_VIEW intents. On a device
         * with no app for the market scheme, startActivity throws, and CoverActivity catches that
         * and does nothing.
         */
        static final String URI_AFM = "market://search?q=pname:com.adao.android.afm";
        static final String URI_MORE = "market://search?q=pub:\"Example Publisher\"";
        static final String URI_RATE = "market://details?id=com.brimezo.android.aim";
}
