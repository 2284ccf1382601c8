/*
 * Lists the MP3 files in the download folder, whose names carry title, artist and album separated
 * by "#", and offers actions on each song. On creation it can start a DownloadTask from the
 * launching intent's extras, then fills the static mFileList through populate, which sortBy
 * reorders by the static mSortBy key. A tap stores the row index in mPressedFileId, and the option
 * dialog and the dialogs it opens (edit tags, set as, delete) all read that index. Those dialogs
 * also keep MyApp.mPlayList and, on delete, the player service position in step with the library.
 * Most list changes are posted to mHandler, so they run after the current callback returns.
 */
package com.brimezo.android.aim;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.GetMethod;

public class LibraryActivity extends Activity {
	/**
	 * Static, so it outlives any one activity instance. Each row map holds FILE_PATH, MUSIC_NAME,
	 * SINGER_NAME, ALBUM_NAME and MUSIC_SIZE as strings. The playlist holds these same map objects
	 * or maps equal to them, and matches rows through HashMap content equality.
	 */
	static final ArrayList<HashMap<String, Object>> mFileList = new ArrayList<HashMap<String, Object>>();

	/**
	 * Static, so the chosen order holds for later instances in the same process; the values match
	 * the Sort By dialog's item indexes.
	 */
	static int mSortBy = 0; // sort by: 0 - title, 1 - artist, 2 - album
	final Handler mHandler = new Handler();
	ListView mFileListView;
	SimpleAdapter mFileListAdapter;
	/**
	 * Index into mFileList of the last tapped row. Every option dialog, onPrepareDialog and setAs
	 * read it.
	 */
	int mPressedFileId;
	String mDestFileName;
	NotificationManager mNotifMgr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library);
		setTitle(R.string.activity_library_title);

		mNotifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mFileListView = (ListView) findViewById(R.id.file_list);
		mFileListView.setItemsCanFocus(false);
		mFileListView.setFastScrollEnabled(true);
		mFileListView.setEmptyView(findViewById(R.id.tv_empty));
		// The key array and the view id array pair up by position. The adapter reads mFileList
		// directly, so every change to that list must be followed by notifyDataSetChanged.
		mFileListAdapter = new SimpleAdapter(this, mFileList,
				R.xml.library_row, new String[] { Constants.MUSIC_NAME, Constants.MUSIC_SIZE,
						Constants.SINGER_NAME, Constants.ALBUM_NAME }, new int[] {
						R.id.music_name, R.id.music_size, R.id.singer_name,
						R.id.album_name });
		mFileListView.setAdapter(mFileListAdapter);

		mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// For a SimpleAdapter the row id equals its position, so this is an index into
				// mFileList. The size check drops a tap on a row that has since left the list.
				mPressedFileId = (int) id;
				if (mPressedFileId < mFileList.size()) {
					showDialog(Constants.DIALOG_LIBRARY_OPTION);
				}
			}
		});

		if (isSdCardMounted()) {
			// File names are appended straight after DOWNLOAD_DIR, here and in the edit and
			// download paths, so it must end with a separator.
			File musicDir = new File(MyApp.DOWNLOAD_DIR);
			if (!musicDir.exists())
				musicDir.mkdirs();
			Bundle bd = getIntent().getExtras();
			if (bd != null) {
				boolean isNewTask = bd.getBoolean(Constants.BUNDLE_NEW_TASK, false);
				// Only a launch marked as a new task starts a download. A plain launch, such as a
				// tap on the download notification, just shows the list.
				if (isNewTask) {
					// The three fields become parts of a file name, so replaceSpecialChar must
					// give each one a non-null string.
					String name = replaceSpecialChar(
							bd.getString(Constants.BUNDLE_MUSIC_NAME));
					String link = bd.getString(Constants.BUNDLE_MUSIC_LINK);
					String singerName = replaceSpecialChar(
							bd.getString(Constants.BUNDLE_SINGER_NAME));
					String albumName = replaceSpecialChar(
							bd.getString(Constants.BUNDLE_ALBUM_NAME));
					// Builds name#singer#album#.mp3 in the download folder. For example, "My
					// Song", "A" and "B" give "My_Song#A#B#.mp3". populate parses this layout
					// back, turning '_' into spaces.
					StringBuffer filePath = new StringBuffer(
							MyApp.DOWNLOAD_DIR).append(name).append("#").append(singerName)
							.append("#").append(albumName).append("#").append(
									".mp3");
					// An existing file with this name means the song is already in the library.
					// Downloading again would write over it, so a toast is shown instead.
					boolean existed = new File(filePath.toString()).exists();
					if (!existed) {
						final DownloadTask downloadTask = new DownloadTask(name,
								link, singerName, albumName, filePath
										.toString());
						downloadTask.execute();
					} else {
						Toast.makeText(
								this,
								"Same song already exists in library, rename or delete the existed song, then try it again!",
								Toast.LENGTH_LONG).show();
					}
				}
			}
			// Posted so the folder is read after onCreate returns. The download runs in parallel
			// and its file appears only after a later populate.
			mHandler.post(new Runnable() {
				public void run() {
					populate();
				}
			});
		} else {
			Toast.makeText(this, "Please prepare SD card first!",
					Toast.LENGTH_LONG).show();
		}


	}

	/////////////////////////////////////////////////////////////////
	// Function   	: isSdCardMounted
	// Description	: check if sd card mount
	// Return type	: boolean
	/////////////////////////////////////////////////////////////////
	boolean isSdCardMounted() {
		// Only the MEDIA_MOUNTED state counts, so read-only or absent storage gives false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/////////////////////////////////////////////////////////////////
	// Parameter	: StrBuf - the original string to process
	// Return type	: the string after process
	// Description	: replace special character i.e. " ", /, :, *, ?, <, >, |, " with "_"
	/////////////////////////////////////////////////////////////////
	String replaceSpecialChar(String StrBuf) {
		// Maps each character in the set, space included, to '_' and keeps all others. For
		// example, "AC/DC: Live" becomes "AC_DC__Live". The input must not be null, because
		// length() is called on it.
		StringBuffer newStr = new StringBuffer();
		char c = ' ';
		char[] specialChar = { '/', ':', '*', '?', '<', '>', '|', '"', ' ' };

		for (int i=0; i<StrBuf.length(); i++) {
			c = StrBuf.charAt(i);
			for (int j=0;j<specialChar.length;j++) {
				if (c == specialChar[j])
					c = '_';
			}
			newStr.append(c);
		}
		return newStr.toString();
	}


	////////////// Create optional menu /////////////////
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.library_option_menu, menu);
		// The inflated items are handled by onOptionsItemSelected below.
		return super.onCreateOptionsMenu(menu);
	}

	//determine which menu item is pressed
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// Refresh re-reads the whole folder; sorting follows inside populate.
			if (isSdCardMounted()) {
				mHandler.post(new Runnable() {
					public void run() {
						populate();
					}
				});
			} else {
				Toast
						.makeText(this, "Please prepare SD card first!",
								Toast.LENGTH_LONG).show();
			}
			res = true;
			break;

		case R.id.menu_sort:
			showDialog(Constants.DIALOG_SORT_BY);
			res = true;
			break;

		case R.id.menu_info:
			showDialog(Constants.DIALOG_INFO);
			res = true;
			break;

		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}



	/**
	 * With managed dialogs the activity builds each id once and reuses it. Content that depends on
	 * the tapped row is therefore set in onPrepareDialog, not here.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

		case Constants.DIALOG_SORT_BY:
			// The -1 passed below leaves no row checked when the dialog is first built.
			final CharSequence[] sortByItems = { "Sort By Title",
					"Sort By Artist", "Sort By Album" };
			dialog = new AlertDialog.Builder(this).setSingleChoiceItems(
					sortByItems, -1, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
							// The item index maps straight onto mSortBy: 0 is title, 1 is artist
							// and 2 is album.
							if (item == 0) { // sort by title
								mSortBy = 0;
							}
							if (item == 1) { // sort by artist
								mSortBy = 1;
							}
							if (item == 2) { // sort by album
								mSortBy = 2;
							}

							// sortBy posts its work, so the sort and the redraw happen after this
							// click handler returns.
							sortBy();
						}
					}).create();
			break;

		case Constants.DIALOG_INFO:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.dialog_info_title).setMessage(
							R.string.dialog_info_msg).setPositiveButton(
							getString(R.string.dialog_info_btn_label),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// getLaunchIntentForPackage returns null when the named
									// package isn't installed, which leads to the install prompt
									// instead.
									PackageManager pm = getPackageManager();
									Intent intent = pm
											.getLaunchIntentForPackage(getString(R.string.pkg_name_afm));
									if (intent == null)
										showDialog(Constants.DIALOG_INSTALL_PROMPT);
									else {
										// NEW_TASK starts the other app in its own task, not on
										// top of this one.
										intent
												.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
									}
								}
							}).create();

			break;
		case Constants.DIALOG_INSTALL_PROMPT:
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.dialog_install_prompt_title).setMessage(
					R.string.dialog_install_prompt_msg).setPositiveButton(
					R.string.dialog_positive_button_label,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							Uri uri = Uri.parse(Constants.URI_AFM);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							// nothing happens where no app takes the market: URI
							try {
								startActivity(intent);
							} catch (Exception e) {
							}
						}
					}).setNegativeButton(R.string.dialog_negative_button_label,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).create();
			
			break;
		case Constants.DIALOG_LIBRARY_OPTION:
			// The position of each label sets the item index tested in the click handler below,
			// from 0 for Play All to 6 for Delete File.
			final CharSequence[] terms = { "Play All", "Add to Playlist",
					"Play", "Edit Tags", "Set As", "Send To", "Delete File" };
			dialog = new AlertDialog.Builder(this).setItems(terms,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
							if (item == 0) {// Play All
								// Play All replaces the playlist with the whole library in its
								// current order. Because the two lists then line up,
								// mPressedFileId is also the start position in the playlist.
								// addAll returns false for an empty library, and then nothing
								// starts.
								mHandler.post(new Runnable() {
									public void run() {
										MyApp.mPlayList.clear();
										if (MyApp.mPlayList.addAll(mFileList)) {
											Intent intent = new Intent(
													LibraryActivity.this,
													PlayActivity.class);
											intent.putExtra(
													Constants.BUNDLE_SONG_POSITION,
													mPressedFileId);
											startActivity(intent);
										}
									}
								});
							}
							if (item == 1) {// Add to playlist
								mHandler.post(new Runnable() {
									public void run() {
										// contains compares maps by content, so a song already on
										// the playlist is not added twice.
										HashMap<String, Object> hm = mFileList
												.get(mPressedFileId);
										if (!MyApp.mPlayList.contains(hm)) {
											MyApp.mPlayList.add(hm);
											Toast
													.makeText(
															LibraryActivity.this,
															"Add one song to playlist!",
															Toast.LENGTH_SHORT)
													.show();
										} else {
											Toast
													.makeText(
															LibraryActivity.this,
															"The song is already on playlist!",
															Toast.LENGTH_SHORT)
													.show();
										}
									}
								});

							}
							if (item == 2) {// Play
								mHandler.post(new Runnable() {
									public void run() {
										HashMap<String, Object> hm = mFileList
												.get(mPressedFileId);
										if (!MyApp.mPlayList.contains(hm)) {
											MyApp.mPlayList.add(hm);
											Toast
													.makeText(
															LibraryActivity.this,
															"Add one song to playlist!",
															Toast.LENGTH_SHORT)
													.show();
										}
										// indexOf after the possible add gives the song's slot:
										// its existing one or the new last one.
										int itemId = MyApp.mPlayList
												.indexOf(hm);
										Intent intent = new Intent(
												LibraryActivity.this,
												PlayActivity.class);
										intent.putExtra(
												Constants.BUNDLE_SONG_POSITION,
												itemId);
										startActivity(intent);
									}
								});
							}
							if (item == 3) {// Edit Tags
								showDialog(Constants.DIALOG_EDIT_TAG);
							}
							if (item == 4) {// Set As
								showDialog(Constants.DIALOG_SET_AS);
							}
							if (item == 5) {// Send To
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_SEND);
								intent.putExtra(
										Intent.EXTRA_STREAM,
										Uri.fromFile(new File(mFileList.get(
												mPressedFileId).get(
												Constants.FILE_PATH).toString())));
								intent.setType("*/*");
								startActivity(intent);
							}
							if (item == 6) {// Delete File
								showDialog(Constants.DIALOG_CONFIRM_DELETE);
							}
						}
					}).create();
			break;
		case Constants.DIALOG_EDIT_TAG:
			LayoutInflater li = LayoutInflater.from(this);
			// Inflated once, when the dialog is built. onPrepareDialog refills the three fields
			// from the tapped row each time the dialog is shown.
			final View editTagView = li.inflate(R.layout.edit_tag, null);

			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.dialog_edit_tag_title).setView(editTagView)
					.setPositiveButton(getString(R.string.dialog_positive_button_label),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									mHandler.post(new Runnable() {
										public void run() {
											EditText etTitle = (EditText) editTagView
													.findViewById(R.id.et_title);
											EditText etSinger = (EditText) editTagView
													.findViewById(R.id.et_singer);
											EditText etAlbum = (EditText) editTagView
													.findViewById(R.id.et_album);
											// Trimmed, so leading and trailing spaces never reach
											// the file name.
											String newMusicName = etTitle
													.getText().toString().trim();
											String newSingerName = etSinger
													.getText().toString().trim();
											String newAlbumName = etAlbum.getText()
													.toString().trim();
											HashMap<String, Object> hm = mFileList
													.get(mPressedFileId);
											String oldFilePath = hm.get(Constants.FILE_PATH)
													.toString();
											// Uses the same name#singer#album#.mp3 layout as a
											// download, with spaces turned into '_' so populate
											// reads them back as spaces.
											StringBuffer newFilePath = new StringBuffer(
													MyApp.DOWNLOAD_DIR);
											newFilePath.append(newMusicName.replace(
													' ', '_')).append("#").append(
															newSingerName.replace(' ',
																	'_')).append(
																			"#").append(
																					newAlbumName
																							.replace(
																									' ',
																									'_')).append(
																											"#")
													.append(".mp3");
											File srcFile = new File(oldFilePath);
											File descFile = new File(newFilePath
													.toString());
											// On a failed rename nothing in memory changes and the
											// user is told the expected name format.
											if (srcFile.renameTo(descFile)) {
												// The playlist is searched before hm is changed,
												// because indexOf compares by content. A separate
												// but equal map on the playlist would stop matching
												// once hm was updated.
												int itemId = MyApp.mPlayList
														.indexOf(hm);
												if (itemId >= 0) {
													HashMap<String, Object> playHm = MyApp.mPlayList
															.get(itemId);
													playHm.put(Constants.FILE_PATH,
															newFilePath.toString());
													playHm.put(Constants.MUSIC_NAME,
															newMusicName);
													playHm.put(Constants.SINGER_NAME,
															newSingerName);
													playHm.put(Constants.ALBUM_NAME,
															newAlbumName);
												}
												// The row keeps its old MUSIC_SIZE, which is still
												// right because the rename keeps the content, and
												// the list is not re-sorted until the next sort or
												// refresh.
												hm.put(Constants.FILE_PATH, newFilePath
														.toString());
												hm.put(Constants.MUSIC_NAME, newMusicName);
												hm.put(Constants.SINGER_NAME, newSingerName);
												hm.put(Constants.ALBUM_NAME, newAlbumName);
												mFileListAdapter
														.notifyDataSetChanged();
											} else {
												Toast
														.makeText(
																LibraryActivity.this,
																"Modify failed, Please use File Manager to modify mp3 file name as follow format: songName#singerName#albumName#.mp3 ",
																Toast.LENGTH_LONG)
														.show();
											}

										}
									});
								}
							})
					.setNegativeButton(getString(R.string.dialog_negative_button_label),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							}).create();
			break;
		case Constants.DIALOG_SET_AS:
			// Item indexes 0, 1 and 2 map to the ringtone, notification and alarm types handed to
			// setAs.
			final CharSequence[] setAsItems = {"Ringtone", "Notification", "Alarm"};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Set As");
			builder.setSingleChoiceItems(setAsItems, -1, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	dialog.dismiss();
					if (item == 0) {// Ringtone
						setAs(RingtoneManager.TYPE_RINGTONE);
					}
					if (item == 1) {// Notification
						setAs(RingtoneManager.TYPE_NOTIFICATION);
					}
					if (item == 2) {// Alarm
						setAs(RingtoneManager.TYPE_ALARM);
					}						
			    }
			});
			dialog = builder.create();
			break;
			
		case Constants.DIALOG_CONFIRM_DELETE:

			// The empty message is replaced with the song name by onPrepareDialog each time the
			// dialog is shown.
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.dialog_confirm_delete_title))
					.setMessage(
							"")
					.setPositiveButton(
							getString(R.string.dialog_confirm_delete_btn_label_delete),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									mHandler.post(new Runnable() {
										public void run() {
											HashMap<String, Object> hm = mFileList
													.get(mPressedFileId);
											String filePath = hm.get(Constants.FILE_PATH)
													.toString();

											File file = new File(filePath);
											// The playlist, the service and the list are touched
											// only when the file was actually deleted.
											boolean deleted = file.delete();
											if (deleted) {
												// Worked case for the branch below: playlist [A, B,
												// C], service at 2 (C). Deleting A (itemId 0) sets
												// the position to 1, still C. Deleting C itself
												// (itemId 2) stops playback, moves the position to
												// 1, and restarts only if it was playing, hasNext is
												// true and prepare succeeds. With no service pos is
												// -1, which no itemId of 0 or more can match.
												int itemId = MyApp.mPlayList
														.indexOf(hm);
												if (itemId >= 0) {
													MyApp.mPlayList
															.remove(itemId);
													Toast.makeText(
															LibraryActivity.this,
															"Remove one song from playlist!",
															Toast.LENGTH_SHORT)
															.show();
													// Keep the service position pointing at the same
													// song. Removing an entry before it shifts it down
													// by one index. With no player running there is no
													// position to keep.
													int pos = MyApp.mService != null ? MyApp.mService
															.getPosition() : -1;
													if (itemId < pos) {
														MyApp.mService
																.setPosition(pos - 1);
													}
													if (itemId == pos) {
														boolean isPlaying = MyApp.mService
																.isPlaying();
														MyApp.mService.stop();
														int playListSize = MyApp.mPlayList.size();
														if (playListSize > 0) {
															MyApp.mService.setPosition(pos - 1);
															if (MyApp.mService.hasNext() &&isPlaying) {
																if(MyApp.mService.prepare()){
																	MyApp.mService
																			.start();
																}
															} 
														}
													}
												}
												// remove(Object) uses equals, so it drops the first
												// row with the same content as hm.
												mFileList.remove(hm);
												mFileListAdapter
														.notifyDataSetChanged();
											}
										}
									});
								}
							})
					.setNegativeButton(getString(R.string.dialog_negative_button_label),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();

			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case Constants.DIALOG_CONFIRM_DELETE:
			// update the message of dialog every time when show it
			StringBuffer sbMsg = new StringBuffer(
					"Are you sure you want to delete music ");
			// When the stored index is out of range, the question is asked without a song name.
			if (mFileList.size() > mPressedFileId) {
				String musicName = mFileList.get(mPressedFileId).get(
						Constants.MUSIC_NAME).toString();
				sbMsg.append(musicName).append(" from sdcard permanently?");
			} else
				sbMsg.append("from sdcard permanently?");

			AlertDialog aDlg = (AlertDialog) dialog;
			aDlg.setMessage(sbMsg);
			break;
		case Constants.DIALOG_EDIT_TAG:
			AlertDialog d = (AlertDialog) dialog;
			EditText titleEt = (EditText) d.findViewById(R.id.et_title);
			EditText singerEt = (EditText) d.findViewById(R.id.et_singer);
			EditText albumEt = (EditText) d.findViewById(R.id.et_album);
			// Guards the same index; when it is out of range the fields keep whatever they last
			// showed.
			if (mFileList.size() > mPressedFileId) {
				HashMap<String, Object> hm = mFileList.get(mPressedFileId);
				String musicName = hm.get(Constants.MUSIC_NAME).toString();
				String singerName = hm.get(Constants.SINGER_NAME).toString();
				String albumName = hm.get(Constants.ALBUM_NAME).toString();
				titleEt.setText(musicName);
				singerEt.setText(singerName);
				albumEt.setText(albumName);
			}
			break;
		default:
			break;
		}
		// The base call keeps the default preparation for every dialog id.
		super.onPrepareDialog(id, dialog);
	}

	///////////////////////////////////////////////////////////////////
	// Function   	: populate
	// Description	: search & show all mp3 files under the specific folder
	// Return type	: void
	///////////////////////////////////////////////////////////////////
	void populate() {
		// listFiles returns null for a missing or unreadable folder. In that case, and for an
		// empty folder, the method returns and leaves mFileList unchanged.
		File[] mp3Files = new File(MyApp.DOWNLOAD_DIR).listFiles();
		if (mp3Files != null && mp3Files.length > 0) {
			mFileList.clear();
			// Tells the view the list is empty before any rows are added, so it never shows rows
			// that have been cleared.
			mFileListAdapter.notifyDataSetChanged();
			String filePath, replacedFilePath, fileSize;

			for (File mp3File : mp3Files) {
				filePath = mp3File.getAbsolutePath();
				// The extension check ignores case, so ".MP3" files are listed too.
				if (filePath.toLowerCase().endsWith(".mp3")) {
					// unescape special characters
					replacedFilePath = filePath.replace('_', ' ');
					// Takes the part after the last '/' and drops the last four characters,
					// ".mp3". split("#") discards trailing empty strings, so "My Song#A#B#" gives
					// three columns and a name without '#' gives one.
					String[] columns = replacedFilePath
							.substring(
									replacedFilePath.lastIndexOf("/") + 1,
									replacedFilePath.length()
											- 4)
							.split("#");
					fileSize = getFormatedFileSize(mp3File.length());

					HashMap<String, Object> hm = new HashMap<String, Object>();
					// Missing columns are stored as "" so the comparators, the tag editor and the
					// adapter never meet a null.
					if (columns.length == 1) {
						hm.put(Constants.SINGER_NAME, "");
						hm.put(Constants.ALBUM_NAME, "");
					}
					if (columns.length == 2) {
						hm.put(Constants.SINGER_NAME, columns[1]);
						hm.put(Constants.ALBUM_NAME, "");
					}
					if (columns.length >= 3) {
						hm.put(Constants.SINGER_NAME, columns[1]);
						hm.put(Constants.ALBUM_NAME, columns[2]);
					}

					hm.put(Constants.FILE_PATH, filePath);
					hm.put(Constants.MUSIC_NAME, columns[0]);
					hm.put(Constants.MUSIC_SIZE, fileSize);
					mFileList.add(hm);
					mFileListAdapter.notifyDataSetChanged();
				}
			}

			// Reorders by the key in mSortBy; sortBy also refreshes the view and plays the list
			// animation.
			sortBy();
		}
	}

	///////////////////////////////////////////////////////
	// Function		: sortBy()
	// Description	: sort the file list by which key word(Title, Album, Artist)
	// Return type	: void
	///////////////////////////////////////////////////////
	void sortBy() {
		// Posted, so the reorder runs after the caller returns, on the thread whose looper
		// mHandler uses.
		mHandler.post(new Runnable() {
			public void run() {
				if (mSortBy == 0) {
					Collections.sort(mFileList,
							new Comparator<HashMap<String, Object>>() {
								public int compare(HashMap<String, Object> m1,
										HashMap<String, Object> m2) {
									String title1 = m1.get(Constants.MUSIC_NAME)
											.toString();
									String title2 = m2.get(Constants.MUSIC_NAME)
											.toString();
									// Compares lower-cased strings, so case is ignored.
									// Collections.sort is stable, so rows with equal keys keep
									// their previous order.
									return title1.toLowerCase().compareTo(title2.toLowerCase());
								}
							});
				}
				if (mSortBy == 1) {
					Collections.sort(mFileList,
							new Comparator<HashMap<String, Object>>() {
								public int compare(HashMap<String, Object> m1,
										HashMap<String, Object> m2) {
									String artist1 = m1.get(Constants.SINGER_NAME)
											.toString();
									String artist2 = m2.get(Constants.SINGER_NAME)
											.toString();
									return artist1.toLowerCase().compareTo(artist2.toLowerCase());
								}
							});
				}
				if (mSortBy == 2) {
					Collections.sort(mFileList,
							new Comparator<HashMap<String, Object>>() {
								public int compare(HashMap<String, Object> m1,
										HashMap<String, Object> m2) {
									String album1 = m1.get(Constants.ALBUM_NAME)
											.toString();
									String album2 = m2.get(Constants.ALBUM_NAME)
											.toString();
									return album1.toLowerCase().compareTo(album2.toLowerCase());
								}
							});
				}
				// The adapter must be told the list changed, because the sort moved rows in place.
				mFileListAdapter.notifyDataSetChanged();
				setListViewAnimation(mFileListView);
			}
		});
	}

	/////////////////////////////////////////////////////////////////
	// Parameter	: get file size in byte
	// Return type	: formated(short format) file size
	// Description	: format file size
	/////////////////////////////////////////////////////////////////
	String getFormatedFileSize(long size) {
		String fileSize;
		// For example, 1572864 bytes gives 1.5 and "1.5M", 2048 gives "2.0K" and 500 gives "500B".
		// Fractions come from roundDouble.
		if (size >= 1048576L) {
			fileSize = roundDouble((double) size / 1048576L, 2) + "M";
		} else if (size < 1048576L && size >= 1024L) {
			fileSize = roundDouble((double) size / 1024L, 2) + "K";
		} else {
			fileSize = size + "B";
		}
		return fileSize;
	}

	/////////////////////////////////////////////////////////////////
	// Function   	: roundDouble
	// Description	: Round Double(e.g.. n.nn)
	// Return type	: Rounded Double
	/////////////////////////////////////////////////////////////////
	Double roundDouble(double val, int precision) {
		// Rounds half up to the given number of decimals. For example, 1.23456 with precision 2
		// gives floor(123.456 + 0.5) / 100 = 1.23. The boxed Double prints as "1.23" or "2.0".
		double factor = Math.pow(10, precision);
		return Math.floor(val * factor + 0.5) / factor;
	}

	///////////////////////////////////////////////////////////////
	// Function		: setListViewAnimation()
	// Description	: play a beautiful animation for ListView
	// Return type	: void
	///////////////////////////////////////////////////////////////
	void setListViewAnimation(ListView lv) {
		// Each row fades in and slides down from one row height above its place over 300 ms. The
		// 0.5 delay starts each row half an animation (150 ms) after the one before. The
		// controller runs on the list's next layout, which the preceding notifyDataSetChanged
		// triggers.
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(300);
		set.addAnimation(animation);

		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f
		);
		animation.setDuration(300);
		set.addAnimation(animation);

		LayoutAnimationController controller = 
			new LayoutAnimationController(set, 0.5f);
		lv.setLayoutAnimation(controller);
		set.startNow();
	}

	/////////////////////////////////////////////////////////////////
	// Function   	: copyFile
	// Description	: copy mp3 file from sdcard folder to another sdcard folder
	// 					used by Ringtone, Notification, Alarm.
	// Return type	: void
	/////////////////////////////////////////////////////////////////
	void copyFile(File src, File dst) throws Exception {
		// The source channel is opened first, so a missing source throws before the destination is
		// created.
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = null;
		try {
			outChannel = new FileOutputStream(dst).getChannel();
			int size = 8 * 1024;
			long sz = inChannel.size(), pos = 0;
			while (pos < sz) {
				// transferTo may move fewer bytes than asked, so the position advances by the
				// returned count, up to 8 KiB per call, until the whole size is copied. An empty
				// source skips the loop and leaves an empty destination.
				pos += inChannel.transferTo(pos, size, outChannel);
			}
		} finally {
			// Both channels are closed even when the copy throws.
			inChannel.close();
			if (outChannel != null) {
				outChannel.close();
			}
		}
	}

	///////////////////////////////////////////////////////////////////
	// Function   	: setAs
	// Description	: set selected music as Default Ringtone/Notification/Alarm
	//					action: a RingtoneManager type - ringtone, notification, otherwise alarm
	// Return type	: void
	///////////////////////////////////////////////////////////////////
	void setAs(final int action) {
		// Any type other than TYPE_RINGTONE and TYPE_NOTIFICATION, such as the TYPE_ALARM sent by
		// the Set As dialog, means alarm.
		mHandler.post(new Runnable() {
			public void run() {
				try {
					HashMap<String, Object> hm = mFileList.get(mPressedFileId);
					String musicName = hm.get(Constants.MUSIC_NAME).toString();
					String fullFilePath = hm.get(Constants.FILE_PATH).toString();
					File oriFile = new File(fullFilePath);

					File dir;
					// Each type has its own folder, created on first use.
					if(action == RingtoneManager.TYPE_RINGTONE){
						dir = new File("/sdcard/media/audio/ringtones/");
					}
					else if(action == RingtoneManager.TYPE_NOTIFICATION){
						dir = new File("/sdcard/media/audio/notifications/");
					}
					else{
						dir = new File("/sdcard/media/audio/alarms/");
					}
					if (!dir.exists()) {
						dir.mkdirs();
					}
					// The copy keeps the library file name, so setting the same song again writes
					// over the earlier copy.
					File dstFile = new File(dir, fullFilePath.substring(fullFilePath.lastIndexOf("/") + 1));

					copyFile(oriFile, dstFile);
					// Describes a new media row that points at the copy and is flagged only for
					// the chosen type.
					ContentValues values = new ContentValues();
					values.put(MediaStore.MediaColumns.DATA, dstFile.getAbsolutePath());
					values.put(MediaStore.MediaColumns.TITLE, musicName);
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, musicName);
					values.put(MediaStore.MediaColumns.SIZE, dstFile.length());
					values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

					if(action == RingtoneManager.TYPE_RINGTONE){
						values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
					}
					else if(action == RingtoneManager.TYPE_NOTIFICATION){
						values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
					}
					else{
						values.put(MediaStore.Audio.Media.IS_ALARM, true);
					}

					// getContentUriForPath picks the media table for the volume that holds the
					// copy.
					Uri uri = MediaStore.Audio.Media.getContentUriForPath(dstFile.getAbsolutePath());
					Uri newUri = LibraryActivity.this.getContentResolver().insert(uri, values);

					// The new row's URI becomes the system default for the chosen type.
					if(action == RingtoneManager.TYPE_RINGTONE){
						RingtoneManager.setActualDefaultRingtoneUri(LibraryActivity.this, RingtoneManager.TYPE_RINGTONE, newUri);
						Toast.makeText(LibraryActivity.this, "Default ringtone changed!", Toast.LENGTH_SHORT).show();
					}
					else if(action == RingtoneManager.TYPE_NOTIFICATION){
						RingtoneManager.setActualDefaultRingtoneUri(LibraryActivity.this, RingtoneManager.TYPE_NOTIFICATION, newUri);
						Toast.makeText(LibraryActivity.this, "Default notification changed!", Toast.LENGTH_SHORT).show();
					}
					else{
						RingtoneManager.setActualDefaultRingtoneUri(LibraryActivity.this, RingtoneManager.TYPE_ALARM, newUri);
						Toast.makeText(LibraryActivity.this, "Default alarm changed!", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					if(action == RingtoneManager.TYPE_RINGTONE){
						Toast.makeText(LibraryActivity.this, "Set ringtone failed!", Toast.LENGTH_SHORT).show();
					}
					else if(action == RingtoneManager.TYPE_NOTIFICATION){
						Toast.makeText(LibraryActivity.this, "Set notification failed!", Toast.LENGTH_SHORT).show();
					}
					else{
						Toast.makeText(LibraryActivity.this, "Set alarm failed!", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/////////////////////////////////////////////////////////////////
	// Function   	: class DownloadTask
	// Description	: background thread to download mp3
	/////////////////////////////////////////////////////////////////
	class DownloadTask extends
			AsyncTask<Void, Integer, Boolean> {
		String musicName;
		String musicLink;
		String singerName;
		String albumName;
		String filePath;
		/**
		 * Whole seconds since the epoch at creation; every update of this task's notification
		 * reuses this id.
		 */
		int notifId = (int)(System.currentTimeMillis()/1000);
		RemoteViews contentView;
		Notification notif;

		public DownloadTask(String name, String link, String singerName, String albumName, String filePath) {
			this.musicName = name;
			this.musicLink = link;
			this.singerName = singerName;
			this.albumName = albumName;
			this.filePath = filePath;
		}

		@Override
		protected void onPreExecute() {
			notif = new Notification(
							R.drawable.download_notif, null,
							System.currentTimeMillis());
			contentView= new RemoteViews(getPackageName(),R.layout.download_notif);
			contentView.setTextViewText(R.id.download_name, musicName.replace("_", " "));
			contentView.setTextViewText(R.id.download_status, "Downloading");
			// A placeholder maximum with zero progress, kept until the first onProgressUpdate
			// sends the real length.
			contentView.setProgressBar(R.id.download_progress, 8*1024*1024, 0, false);
			notif.contentView = contentView;

			// Tapping the notification opens a fresh LibraryActivity without extras, so it shows
			// the list and starts no download.
			Intent notifIntent = new Intent(LibraryActivity.this,
					LibraryActivity.class);
			notifIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(
					LibraryActivity.this, 0, notifIntent, 0);
			notif.contentIntent = contentIntent;

			mNotifMgr.notify(notifId, notif);
			Toast toast = Toast.makeText(
					LibraryActivity.this,
					"\"" + musicName.replace("_", " ")
							+ "\" was scheduled to be downloaded, check progress in status bar!",
					Toast.LENGTH_LONG);
			toast.show();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// doInBackground returns only true or false, so the unboxing here always has a value.
			if (!success) {
				contentView.setTextViewText(R.id.download_status, "Failed");
				contentView.setTextColor(R.id.download_status, getResources().getColor(R.color.red));
			} else {
				contentView.setTextViewText(R.id.download_status, "Completed");
				contentView.setTextColor(R.id.download_status, getResources().getColor(R.color.green));
			}
			// Auto-cancel removes the finished notification once the user taps it.
			notif.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotifMgr.notify(notifId, notif);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
	        // progress[0] is the total length and progress[1] is the bytes read so far, in the
	        // order download passes them.
	        contentView.setProgressBar(R.id.download_progress, progress[0], progress[1], false);
	        mNotifMgr.notify(notifId, notif);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The link may hold several alternative URLs separated by ";;". They are tried in
			// order until one download succeeds, and an OutOfMemoryError stops the remaining ones.
			String[] links = musicLink.split(";;");
			for (String link : links){
				try{
					if(download(link))return true;
				}catch(OutOfMemoryError ex){
					return false;
				}
			}
			return false;
		}
		
		/////////////////////////////////////////////////////////////////
		// Function   	: download
		// Description	: download the mp3 to sdcard
		// Return type	: boolean:	true-success
		//								false-failure
		/////////////////////////////////////////////////////////////////
		boolean download(String link)throws OutOfMemoryError {
			BufferedInputStream is = null;
			BufferedOutputStream bos = null;
			GetMethod getMethod = null;
			try {
				getMethod = new GetMethod(link);
				MyApp.HTTP_CLIENT.executeMethod(getMethod);
				// A text or image content type means the server sent a page or a picture, not
				// audio. A response without the header is still accepted.
				Header header = getMethod.getResponseHeader("Content-Type");
				if(header != null){
					String s = header.getValue().trim();
					if(s.startsWith("text/")||s.startsWith("image/")){
						return false;
					}
				}
				// getResponseContentLength gives -1 when the length is unknown, so such responses
				// also fail the size check below.
				int fullLen = (int)getMethod.getResponseContentLength();
				// files smaller than 1M are rejected
				if(fullLen < 1048576){
					return false;
				}
				is = new BufferedInputStream(getMethod
						.getResponseBodyAsStream(), 8192);

				// The target file is created only here, so every earlier return leaves nothing on
				// disk.
				bos = new BufferedOutputStream(new FileOutputStream(
						filePath));

				int current = 0;
				byte[] arr = new byte[8192];
				int count = 0;
				int round = 0;

				while ((current = is.read(arr)) > 0) {
					bos.write(arr, 0, current);
					count += current;
					round++;
					// Progress is published every 120 reads, so at most 120 × 8192 = 983040 bytes
					// pass between updates.
					if(round == 120){
						publishProgress(fullLen, count);
						round =0;
					}
				}
				// A connection that closes midway ends the stream short of its length.
				if (count < fullLen) {
					throw new IOException("Download ended at " + count + " of " + fullLen + " bytes");
				}
				// A final update shows the bar full, since the last stretch of reads may not reach
				// 120.
				publishProgress(fullLen, count);
				// The media store entry is written only after the whole file is on disk.
				updateDb();
				return true;
			} catch (Exception e) {
				// A partial file would be listed as a song and block a new download of it.
				if (bos != null) {
					new File(filePath).delete();
				}
				return false;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
					}
				}

				// The connection is released whatever the outcome, including early returns.
				if (getMethod != null) {
					getMethod.releaseConnection();
				}
			}
		}

		/////////////////////////////////////////////////////////////////
		// Function   	: updateDb
		// Description	: update the database with newly downloaded mp3 file
		// Return type	: void
		/////////////////////////////////////////////////////////////////
		void updateDb() {
			File file = new File(filePath);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, filePath);
			values.put(MediaStore.MediaColumns.TITLE, musicName);
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, musicName);
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			values.put(MediaStore.Audio.Media.ARTIST, singerName);
			values.put(MediaStore.Audio.Media.ALBUM, albumName);
			values.put(MediaStore.Audio.Media.IS_MUSIC, true);
			Context ctx = getApplicationContext();
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(filePath);
			// Errors from the update are ignored. In every case the finally block broadcasts
			// MEDIA_MOUNTED for the storage root, which asks the media scanner to scan it again.
			if (uri != null) {
				try {
					ctx.getContentResolver().update(uri, values,
							MediaStore.MediaColumns.DATA + "=? ",
							new String[] { filePath });
				} catch (Exception ex) {
				} finally {
					ctx.sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_MOUNTED, Uri
									.parse("file://"
											+ Environment
													.getExternalStorageDirectory())));
				}
			}
		}
	}
}
