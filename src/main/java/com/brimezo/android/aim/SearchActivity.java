/*
 * Searches for music by a typed or passed-in name, scrapes HTML result pages from three engines,
 * lists the hits and lets the user preview or download a chosen row. doSearch picks one of three
 * engine pairs and resets paging; SearchTask fetches one page from both engines of the pair in the
 * background and publishes each parsed row into the shared static mMusicList, which a
 * SimpleAdapter shows, while tapping the list footer loads the next page. Tapping a row opens an
 * option dialog; a row whose links are not yet loaded first goes through ParseLinkTask, which
 * fetches its detail page and stores ";;"-joined mp3 links in the row. PreviewTask then plays
 * those links with a MediaPlayer, or startDownload hands the row to LibraryActivity. The tasks
 * talk to the activity through the shared fields mClickedItemPos, mSearchPage, mSearchEngine and
 * mIsDownload.
 */
package com.brimezo.android.aim;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.methods.GetMethod;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableRow;
import org.htmlparser.util.NodeList;

public class SearchActivity extends Activity {

	/**
	 * Result rows keyed by Constants names, static so every instance of this activity shares one
	 * list. Rows are added only in onProgressUpdate on the UI thread, and ParseLinkTask later
	 * rewrites the link fields of a row in place.
	 */
	static final ArrayList<HashMap<String, Object>> mMusicList = new ArrayList<HashMap<String, Object>>();

	/**
	 * Handles to the running tasks; each task clears its own reference when it ends, so null means
	 * nothing is tracked.
	 */
	WeakReference<SearchTask> mSearchTaskRef;

	WeakReference<ParseLinkTask> mParseLinkTaskRef;

	WeakReference<PreviewTask> mPreviewTaskRef;

	Button mSearchBtn;

	ListView mMusicListView;

	SimpleAdapter mMusicListAdapter;

	View mMusicListFooterView;

	/**
	 * Position of the last tapped row; read by the option dialog when an item is picked, so a
	 * reused dialog acts on the latest tap.
	 */
	int mClickedItemPos;

	/**
	 * One-based page of the current search; page 1 gets a blocking progress dialog, and later
	 * pages are appended through the footer.
	 */
	int mSearchPage;

	/**
	 * Selects the engine pair that doInBackground queries: 0 uses engines 0 and 1, 1 uses 0 and 2,
	 * and 2 uses 1 and 2. Starting at 2 means the first search always uses pair 0 or 1.
	 */
	int mSearchEngine = 2;

	String mSearchName;

	/**
	 * Preview or download choice from the option dialog; ParseLinkTask copies it when constructed,
	 * so it must be set before the task is created.
	 */
	boolean mIsDownload = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		setTitle(R.string.activity_search_title);

		mMusicListView = (ListView) findViewById(R.id.music_list);
		mMusicListView.setItemsCanFocus(true);
		// The footer acts as a "load more" button. onPreExecute makes it unclickable while a page
		// loads, and onPostExecute makes it clickable again.
		mMusicListFooterView = LayoutInflater.from(this).inflate(R.xml.list_footer, null);
		mMusicListFooterView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Counted up before the task starts so the engine URLs ask for the next page; a
				// failed load counts it back in onPostExecute.
				mSearchPage++;
				// Only the reference is dropped here; a previous task is not cancelled.
				if (mSearchTaskRef != null) {
					mSearchTaskRef.clear();
					mSearchTaskRef = null;
				}
				mSearchTaskRef = new WeakReference<SearchTask>(new SearchTask());
				mSearchTaskRef.get().execute();
			}
		});
		// The footer is added before setAdapter, which older ListView versions require, and it
		// takes the position equal to the row count.
		mMusicListView.addFooterView(mMusicListFooterView);
		// Only the four shown keys are bound to row views; the link, loaded flag and engine index
		// ride along in each row map without being displayed.
		mMusicListAdapter = new SimpleAdapter(this, mMusicList, R.xml.search_row,
				new String[] { Constants.MUSIC_NAME, Constants.MUSIC_SIZE, Constants.SINGER_NAME, Constants.ALBUM_NAME }, new int[] { R.id.music_name,
						R.id.music_size, R.id.singer_name, R.id.album_name });
		mMusicListView.setAdapter(mMusicListAdapter);
		mMusicListView.setFastScrollEnabled(true);
		mMusicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mClickedItemPos = position;
				// A position equal to the list size is the footer, so it opens no option dialog.
				if (mClickedItemPos < mMusicList.size()) {
					showDialog(Constants.DIALOG_SEARCH_OPTION);
				}
			}
		});

		final EditText nameEt = (EditText) findViewById(R.id.et_name);
		mSearchBtn = (Button) findViewById(R.id.btn_search);
		mSearchBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Trimmed so a name made only of blanks becomes empty and doSearch ignores it.
				mSearchName = nameEt.getText().toString().trim();
				doSearch();
			}
		});

		// When another screen passes a name, the field is filled and the search starts without a
		// tap.
		String musicName = getIntent().getStringExtra(Constants.BUNDLE_MUSIC_NAME);
		if (musicName != null) {
			mSearchName = musicName.trim();
			nameEt.setText(mSearchName);
			doSearch();
		}

	}

	/**
	 * Starts a fresh search only for a non-empty name. It draws a new engine pair that differs
	 * from the previous one, so consecutive searches alternate between pairs. For example, with
	 * the current value 2 a draw of 2 is rejected and a draw of 0 then selects engines 0 and 1. It
	 * also resets the page to 1 and empties the list before the new task runs.
	 */
	void doSearch() {
		if (mSearchName != null && !mSearchName.equals("")) {
			int engine = 0;
			do {
				// Each draw matches the current value with probability 1/3, so the loop takes 1.5
				// draws on average.
				engine = (new Random()).nextInt(3);
			} while (engine == mSearchEngine);
			mSearchEngine = engine;
			mSearchPage = 1;
			if (mSearchTaskRef != null) {
				mSearchTaskRef.clear();
				mSearchTaskRef = null;
			}
			// Cleared and announced to the adapter before the task starts, so rows from the
			// previous search never mix with the new ones.
			if (mMusicList.size() != 0) {
				mMusicList.clear();
				mMusicListAdapter.notifyDataSetChanged();
			}
			mSearchTaskRef = new WeakReference<SearchTask>(new SearchTask());
			mSearchTaskRef.get().execute();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.search_option_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_library: {
			Intent intent = new Intent(this, LibraryActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		// Only the search task is cancelled here; running link and preview tasks are left alone.
		super.onDestroy();
		if (mSearchTaskRef != null) {
			// A search still running is cancelled, so it fills no list and touches no view of
			// this screen.
			SearchTask task = mSearchTaskRef.get();
			if (task != null) {
				task.cancel(true);
				if (task.searchDialog != null) {
					task.searchDialog.dismiss();
				}
			}
			mSearchTaskRef.clear();
			mSearchTaskRef = null;
		}
	}

	/**
	 * Loads one result page from the two engines of the current pair, one after the other, on a
	 * background thread. Each parsed row goes through publishProgress so it appears as soon as it
	 * is read. br and httpGet hold the request in progress so releaseResource can close it, and
	 * each engine method overwrites them.
	 */
	class SearchTask extends AsyncTask<Void, HashMap, Boolean> {

		ProgressDialog searchDialog;

		BufferedReader br;

		GetMethod httpGet;

		@Override
		protected void onPreExecute() {
			// Only the first page hides the list and blocks with a non-cancelable dialog; later
			// pages show only the spinner in the footer.
			if (mSearchPage == 1) {
				if (mMusicListView.getVisibility() == View.VISIBLE) {
					mMusicListView.setVisibility(View.GONE);
				}
				searchDialog = new ProgressDialog(SearchActivity.this);
				searchDialog.setTitle(R.string.dialog_search_title);
				searchDialog.setMessage(getString(R.string.dialog_search_msg_searching));
				searchDialog.setIndeterminate(true);
				searchDialog.setCancelable(false);
				searchDialog.show();
			}
			// The footer's spinner and label are looked up by id; the same views are reset in
			// onPostExecute.
			View listFooterPb = findViewById(R.id.list_footer_pb);
			TextView listFooterTv = (TextView) findViewById(R.id.list_footer_tv);
			listFooterPb.setVisibility(View.VISIBLE);
			listFooterTv.setText(R.string.tv_list_footer_load);
			mMusicListFooterView.setClickable(false);
			mSearchBtn.setEnabled(false);
		}

		@Override
		protected void onProgressUpdate(HashMap... progress) {
			// After a cancel, rows still queued from the background are dropped instead of being
			// added.
			if (isCancelled()) {
				return;
			}
			// The list stays hidden until the first row arrives, and that row closes the
			// first-page dialog.
			mMusicListView.setVisibility(View.GONE);
			mMusicList.add(progress[0]);
			mMusicListAdapter.notifyDataSetChanged();
			if (mSearchPage == 1 && searchDialog != null && searchDialog.isShowing()) {
				searchDialog.dismiss();
			}
			mMusicListView.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			// On the first page an empty list means either both engines failed, which shows a
			// network toast worded by Wi-Fi state, or they loaded but matched nothing, which shows
			// the no-result dialog. Non-empty results need nothing more, because the first row
			// already closed the dialog.
			if (mSearchPage == 1) {
				if (mMusicList.size() == 0) {
					if ((searchDialog != null) && (searchDialog.isShowing())) {
						searchDialog.dismiss();
					}
					if (!isSuccess) {
						if (isWiFiOn()) {
							Toast.makeText(SearchActivity.this, R.string.toast_msg_network_error_wifi_on,
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(SearchActivity.this, R.string.toast_msg_network_error_wifi_off,
									Toast.LENGTH_LONG).show();
						}
					} else {
						// No dialog is shown once the activity is finishing.
						if (!isFinishing()) {
							showDialog(Constants.DIALOG_NO_RESULT);
						}
					}
				}
			} else {
				// For later pages a successful load with zero rows shows nothing; only a failure
				// is reported.
				if (!isSuccess) {
					// Counted back, so the next footer tap fetches the failed page again.
					mSearchPage--;
					if (isWiFiOn()) {
						Toast.makeText(SearchActivity.this, R.string.toast_msg_network_error_wifi_on,
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(SearchActivity.this, R.string.toast_msg_network_error_wifi_off,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			// Reached on every outcome, so the footer and search button are always usable again.
			View listFooterPb = findViewById(R.id.list_footer_pb);
			TextView listFooterTv = (TextView) findViewById(R.id.list_footer_tv);
			listFooterPb.setVisibility(View.GONE);
			listFooterTv.setText(R.string.tv_list_footer_more);
			mMusicListFooterView.setClickable(true);
			mSearchBtn.setEnabled(true);
			if (mSearchTaskRef != null) {
				mSearchTaskRef.clear();
				mSearchTaskRef = null;
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isSuccess = false;
			if (mSearchEngine == 0) {
				boolean isSuccess0 = parseOuterHtml0();
				boolean isSuccess1 = parseOuterHtml1();
				isSuccess = isSuccess0 || isSuccess1;
			}
			if (mSearchEngine == 1) {
				boolean isSuccess0 = parseOuterHtml0();
				boolean isSuccess2 = parseOuterHtml2();
				isSuccess = isSuccess0 || isSuccess2;
			}
			if (mSearchEngine == 2) {
				boolean isSuccess1 = parseOuterHtml1();
				boolean isSuccess2 = parseOuterHtml2();
				isSuccess = isSuccess1 || isSuccess2;
			}
			return isSuccess;
		}

		/**
		 * Builds the page URL from string resources and fixed parameters, adding the current time
		 * in seconds, the GBK-encoded name and the page number. It then reads the whole GBK body
		 * and keeps table rows whose id starts with "musicmc_". Its rows carry only a detail-page
		 * URL, so LINK_LOADED is false and ParseLinkTask must fetch the mp3 links before preview
		 * or download. A failing row is skipped, while a failing request or parse returns false.
		 */
		Boolean parseOuterHtml0() {
			try {
				Parser parser = new Parser();
				StringBuffer outerUri = new StringBuffer(getString(R.string.engine0_url1));
				outerUri.append("/music.so?class=1&st=&ac=&pf=mp3&p=&w=02009900");
				outerUri.append("&_asf=" + getString(R.string.engine0_url2));
				outerUri.append("&_ast=" + System.currentTimeMillis() / 1000);
				outerUri.append("&query=" + URLEncoder.encode(mSearchName, "GBK"));
				outerUri.append("&page=" + mSearchPage);
				httpGet = new GetMethod(outerUri.toString());
				MyApp.HTTP_CLIENT.executeMethod(httpGet);
				br = new BufferedReader(new InputStreamReader(httpGet.getResponseBodyAsStream(), "GBK"), 32 * 1024);
				StringBuffer outerHtml = new StringBuffer();
				String outerHtmlLine;
				while ((outerHtmlLine = br.readLine()) != null) {
					// readLine strips line breaks, so lines are joined with nothing between them.
					outerHtml.append(outerHtmlLine);
				}
				parser.setInputHTML(outerHtml.toString());
				NodeFilter nodeFilter = new NodeFilter() {

					private static final long serialVersionUID = -8593633937824020288L;

					public boolean accept(Node node) {
						if (node instanceof TableRow) {
							TableRow tableRow = (TableRow) node;
							String rowId = tableRow.getAttribute("id");
							if ((rowId != null) && (rowId.startsWith("musicmc_"))) {
								return true;
							}
						}
						return false;
					}
				};
				NodeList tableRowList = parser.parse(nodeFilter);
				int tableRowListSize = tableRowList.size();
				for (int j = 0; j < tableRowListSize; j++) {
					try {
						TableRow tableRow = (TableRow) tableRowList.elementAt(j);
						TableColumn[] tableCols = tableRow.getColumns();
						String musicName = ((LinkTag) tableCols[1].getFirstChild()).getLinkText();
						String singerName = ((LinkTag) tableCols[2].getFirstChild()).getLinkText();
						String albumName = ((LinkTag) tableCols[3].getFirstChild()).getLinkText();
						String sizeColText = tableCols[8].getStringText();
						// Keeps text up to and including the first "M": "3.2M x" gives "3.2M".
						// With no "M", indexOf gives -1, so the substring is empty and the row is
						// kept with an empty size.
						String musicSize = sizeColText.substring(0, sizeColText.indexOf("M") + 1).trim();
						// Sizes such as "0.5M" or "0M" are dropped, as in the other two engines.
						if (musicSize.startsWith("0")) {
							continue;
						}
						String onClickAttrValue = ((LinkTag) tableCols[6].getFirstChild()).getAttribute("onclick");
						// Takes the onclick text from just after its first single quote to two
						// characters before its first comma, which drops the closing quote. For
						// onclick f('/a/b',1) this yields "/a/b", appended to the engine base URL.
						String innerHtmlUri = getString(R.string.engine0_url1)
								+ onClickAttrValue.substring(onClickAttrValue.indexOf("'") + 1,
										onClickAttrValue.indexOf(",") - 1);
						HashMap<String, Object> musicRow = new HashMap<String, Object>();
						musicRow.put(Constants.MUSIC_NAME, musicName);
						musicRow.put(Constants.SINGER_NAME, singerName);
						musicRow.put(Constants.ALBUM_NAME, albumName);
						musicRow.put(Constants.MUSIC_SIZE, musicSize);
						musicRow.put(Constants.MUSIC_LINK, innerHtmlUri);
						musicRow.put(Constants.LINK_LOADED, false);
						musicRow.put(Constants.SEARCH_ENGINE, 0);
						publishProgress(musicRow);
					} catch (Exception e) {
						continue;
					}
				}
			} catch (Exception e) {
				return false;
			} finally {
				releaseResource();
			}
			return true;
		}

		/**
		 * Fetches the page with the GBK-encoded name in w and the page number in p, and keeps rows
		 * whose onmouseover equals one exact script string. Rows from this engine carry direct mp3
		 * links found in their first column, so LINK_LOADED is true and preview or download needs
		 * no extra request. Rows with no link, a size starting with "0" or a layout that throws
		 * are skipped.
		 */
		Boolean parseOuterHtml1() {
			try {
				Parser outerParser = new Parser();
				StringBuffer outerUri = new StringBuffer(getString(R.string.engine1_url1));
				outerUri.append("&t=1").append("&w=" + URLEncoder.encode(mSearchName, "GBK")).append(
						"&p=" + mSearchPage);
				httpGet = new GetMethod(outerUri.toString());
				MyApp.HTTP_CLIENT.executeMethod(httpGet);
				br = new BufferedReader(new InputStreamReader(httpGet.getResponseBodyAsStream(), "GBK"), 32 * 1024);
				StringBuffer outerHtml = new StringBuffer();
				String outerHtmlLine;
				while ((outerHtmlLine = br.readLine()) != null) {
					outerHtml.append(outerHtmlLine);
				}
				outerParser.setInputHTML(outerHtml.toString());
				NodeFilter nodeFilter = new NodeFilter() {

					private static final long serialVersionUID = -3646769782104328229L;

					public boolean accept(Node node) {
						if (node instanceof TableRow) {
							TableRow tableRow = (TableRow) node;
							String attrValue = tableRow.getAttribute("onmouseover");
							if ((attrValue != null) && (attrValue.equals("soso.ie6hover(this,1)"))) {
								return true;
							}
						}
						return false;
					}
				};
				NodeList tableRowList = outerParser.parse(nodeFilter);
				Pattern pattern = Pattern.compile("http://.*\\.mp3", Pattern.CASE_INSENSITIVE);
				int tableRowListSize = tableRowList.size();
				for (int j = 0; j < tableRowListSize; j++) {
					try {
						TableRow tableRow = (TableRow) tableRowList.elementAt(j);
						TableColumn[] tableCols = tableRow.getColumns();
						String musicName = ((LinkTag) tableCols[1].getFirstChild()).getLinkText();
						// Singer and album stay empty when their column has no child node.
						String singerName = "";
						Node singerNode = tableCols[2].getFirstChild();
						if (singerNode != null) {
							singerName = ((LinkTag) singerNode).getLinkText();
						}
						String albumName = "";
						Node albumNode = tableCols[3].getFirstChild();
						if (albumNode != null) {
							albumName = ((LinkTag) albumNode).getLinkText();
						}
						String musicSize = tableCols[10].toPlainTextString().trim();
						if (musicSize.startsWith("0")) {
							continue;
						}
						String dataStr = tableCols[0].getStringText();
						String[] dataStrArray = dataStr.split(";");
						StringBuffer matchedLinks = new StringBuffer();
						Matcher matcher;
						for (int m = 0; m < dataStrArray.length; m++) {
							matcher = pattern.matcher(dataStrArray[m]);
							while (matcher.find()) {
								String rawLink = matcher.group();
								matchedLinks.append(rawLink).append(";;");
							}
						}
						String musicLink = matchedLinks.toString();
						if (musicLink.equals("")) {
							continue;
						}
						HashMap<String, Object> musicRow = new HashMap<String, Object>();
						musicRow.put(Constants.MUSIC_NAME, musicName);
						musicRow.put(Constants.SINGER_NAME, singerName);
						musicRow.put(Constants.ALBUM_NAME, albumName);
						musicRow.put(Constants.MUSIC_SIZE, musicSize);
						musicRow.put(Constants.MUSIC_LINK, musicLink);
						musicRow.put(Constants.LINK_LOADED, true);
						musicRow.put(Constants.SEARCH_ENGINE, 1);
						publishProgress(musicRow);
					} catch (Exception e) {
						continue;
					}
				}
			} catch (Exception e) {
				return false;
			} finally {
				releaseResource();
			}
			return true;
		}

		/**
		 * Queries with a UTF-8 name, 20 results per page and a start offset of (page - 1) * 20;
		 * page 3, for example, gives start=40 and keyfrom=music.page3. It keeps rows whose
		 * onmouseover sets the hover class, reading name, singer and album from child index 2 of
		 * columns 1 to 3. The detail URL is built from the onclick arguments of column 5, so
		 * LINK_LOADED is false.
		 */
		Boolean parseOuterHtml2() {
			try {
				Parser parser = new Parser();
				StringBuffer outerUri = new StringBuffer(getString(R.string.engine2_url1));
				outerUri.append("/search?ue=utf8&t=mp3&len=20");
				outerUri.append("&q=").append(URLEncoder.encode(mSearchName, "UTF-8")).append(
						"&start=" + (mSearchPage - 1) * 20).append("&keyfrom=music.page" + mSearchPage);
				httpGet = new GetMethod(outerUri.toString());
				MyApp.HTTP_CLIENT.executeMethod(httpGet);
				br = new BufferedReader(new InputStreamReader(httpGet.getResponseBodyAsStream(), "UTF-8"), 32 * 1024);
				StringBuffer outerHtml = new StringBuffer();
				String outerHtmlLine;
				while ((outerHtmlLine = br.readLine()) != null) {
					outerHtml.append(outerHtmlLine);
				}
				parser.setInputHTML(outerHtml.toString());
				NodeFilter nodeFilter = new NodeFilter() {

					private static final long serialVersionUID = 2223314395766005033L;

					public boolean accept(Node node) {
						if (node instanceof TableRow) {
							TableRow tableRow = (TableRow) node;
							String attrValue = tableRow.getAttribute("onmouseover");
							if ((attrValue != null) && (attrValue.equals("this.className='rowHover';"))) {
								return true;
							}
						}
						return false;
					}
				};
				NodeList tableRowList = parser.parse(nodeFilter);
				int tableRowListSize = tableRowList.size();
				for (int j = 0; j < tableRowListSize; j++) {
					try {
						TableRow tableRow = (TableRow) tableRowList.elementAt(j);
						TableColumn[] tableCols = tableRow.getColumns();
						// Singer and album are taken only when that child is a link; the name must
						// be one, or the row is skipped through the catch.
						String musicName = ((LinkTag) tableCols[1].getChild(2)).getLinkText();
						String singerName = "";
						Node singerNode = tableCols[2].getChild(2);
						if (singerNode instanceof LinkTag) {
							singerName = ((LinkTag) singerNode).getLinkText();
						}
						String albumName = "";
						Node albumNode = tableCols[3].getChild(2);
						if (albumNode instanceof LinkTag) {
							albumName = ((LinkTag) albumNode).getLinkText();
						}
						String musicSize = tableCols[8].getStringText().trim();
						if (musicSize.startsWith("0")) {
							continue;
						}
						StringBuffer innerHtmlUri = new StringBuffer(getString(R.string.engine2_url2));
						String attrValue = ((LinkTag) tableCols[5].getFirstChild()).getAttribute("onclick");
						// Splits the text between the first "(" and the first ")" on commas. Each
						// of the first four arguments is cut to the text between its first and
						// last double quote, and fewer than four arguments throw, which skips the
						// row. For example, f("a","b","c","d") gives
						// ?q=a&pos=c&d=b&keyfrom=d&t2=<millis>.
						String[] paramArray = attrValue.substring(attrValue.indexOf("(") + 1, attrValue.indexOf(")"))
								.split(",");
						for (int k = 0; k < 4; k++) {
							String value = paramArray[k];
							value = value.substring(value.indexOf("\"") + 1, value.lastIndexOf("\""));
							paramArray[k] = value;
						}
						innerHtmlUri.append("?q=").append(paramArray[0]).append("&pos=").append(paramArray[2]).append(
								"&d=").append(paramArray[1]).append("&keyfrom=").append(paramArray[3]).append(
								"&t2=" + System.currentTimeMillis());
						HashMap<String, Object> musicRow = new HashMap<String, Object>();
						musicRow.put(Constants.MUSIC_NAME, musicName);
						musicRow.put(Constants.SINGER_NAME, singerName);
						musicRow.put(Constants.ALBUM_NAME, albumName);
						musicRow.put(Constants.MUSIC_SIZE, musicSize);
						// Stored as a StringBuffer; readers call toString on the value, so both
						// kinds work.
						musicRow.put(Constants.MUSIC_LINK, innerHtmlUri);
						musicRow.put(Constants.LINK_LOADED, false);
						musicRow.put(Constants.SEARCH_ENGINE, 2);
						publishProgress(musicRow);
					} catch (Exception e) {
						continue;
					}
				}
			} catch (Exception e) {
				return false;
			} finally {
				releaseResource();
			}
			return true;
		}

		/**
		 * Closes the reader and returns the connection of the last request; it runs in each
		 * engine's finally block, so a failure still frees the connection before the next engine
		 * starts.
		 */
		void releaseResource() {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
			if (httpGet != null) {
				httpGet.releaseConnection();
			}
		}
	}

	/**
	 * Fetches the detail page of one row in the background and collects its mp3 links into
	 * musicLink. On success it stores them in the row, then either starts a preview or hands the
	 * row to startDownload, depending on the choice captured at construction.
	 */
	class ParseLinkTask extends AsyncTask<String, Void, Boolean> {

		BufferedReader br;

		GetMethod httpGet;

		String musicLink;

		/**
		 * The row and the choice this task was started for. The user may tap another row, which
		 * moves mClickedItemPos, before it ends.
		 */
		int clickedItemPos = mClickedItemPos;

		boolean isDownload = mIsDownload;

		@Override
		protected void onPreExecute() {
			if (mIsDownload) {
				Toast.makeText(SearchActivity.this, R.string.toast_parse_link_download, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(SearchActivity.this, R.string.toast_parse_link_preview, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			// Writes the links into the row at the captured position and marks it loaded, so later
			// taps on that row skip this fetch; a list that has since shrunk below that position
			// is left untouched.
			if (isSuccess) {
				if (mMusicList.size() > clickedItemPos) {
					HashMap<String, Object> clickedRow = mMusicList.get(clickedItemPos);
					clickedRow.put(Constants.MUSIC_LINK, musicLink);
					clickedRow.put(Constants.LINK_LOADED, true);
					mMusicListAdapter.notifyDataSetChanged();
					if (isDownload) {
						startDownload(clickedItemPos);
					} else {
						// No preview is started once the activity is finishing.
						if (!isFinishing()) {
							mPreviewTaskRef = new WeakReference<PreviewTask>(new PreviewTask(clickedItemPos));
							mPreviewTaskRef.get().execute();
						}
					}
				}
			} else {
				if (isWiFiOn()) {
					Toast.makeText(SearchActivity.this, R.string.toast_msg_network_error_wifi_on, Toast.LENGTH_LONG)
							.show();
				} else {
					Toast.makeText(SearchActivity.this, R.string.toast_msg_network_error_wifi_off, Toast.LENGTH_LONG)
							.show();
				}
			}
			// Clears the activity's reference to this task, whatever the outcome.
			if (mParseLinkTaskRef != null) {
				mParseLinkTaskRef.clear();
				mParseLinkTaskRef = null;
			}
		}

		@Override
		protected Boolean doInBackground(String... innerHtmlUris) {
			boolean result = false;
			if (mMusicList.size() > clickedItemPos) {
				// The engine index is stored as an Integer, so it is read back through toString
				// and parseInt. Engine 1 rows are stored already loaded, so the dialog never sends
				// them here, and any index other than 0 or 2 leaves the result false.
				int searchEngine = Integer.parseInt(mMusicList.get(clickedItemPos).get(Constants.SEARCH_ENGINE).toString());
				if (searchEngine == 0) {
					result = parseInnerHtml0(innerHtmlUris[0]);
				}
				if (searchEngine == 2) {
					result = parseInnerHtml2(innerHtmlUris[0]);
				}
			}
			return result;
		}

		/**
		 * Reads the GBK page and collects the href of every link ending in ".mp3", ignoring case.
		 * Repeats are dropped while first-seen order is kept: hrefs A, B, A give "A;;B;;". No link
		 * gives an empty string and a false result.
		 */
		boolean parseInnerHtml0(String innerHtmlUri) {
			try {
				Parser parser = new Parser();
				httpGet = new GetMethod(innerHtmlUri);
				MyApp.HTTP_CLIENT.executeMethod(httpGet);
				br = new BufferedReader(new InputStreamReader(httpGet.getResponseBodyAsStream(), "GBK"), 4 * 1024);
				StringBuffer innerHtml = new StringBuffer();
				String innerHtmlLine;
				while ((innerHtmlLine = br.readLine()) != null) {
					innerHtml.append(innerHtmlLine);
				}
				parser.setInputHTML(innerHtml.toString());
				NodeFilter nodeFilter = new NodeFilter() {

					private static final long serialVersionUID = 1229903421308141039L;

					public boolean accept(Node node) {
						if (node instanceof LinkTag) {
							LinkTag linkTag = (LinkTag) node;
							String hrefValue = linkTag.getAttribute("href");
							if ((hrefValue != null) && (hrefValue.toLowerCase().endsWith(".mp3"))) {
								return true;
							}
						}
						return false;
					}
				};
				NodeList dlLinkNodeList = parser.parse(nodeFilter);
				ArrayList<String> matchedDlLinks = new ArrayList<String>();
				for (int i = 0; i < dlLinkNodeList.size(); i++) {
					LinkTag dlLinkNode = (LinkTag) dlLinkNodeList.elementAt(i);
					String dlLink = dlLinkNode.getAttribute("href");
					if (!matchedDlLinks.contains(dlLink)) {
						matchedDlLinks.add(dlLink);
					}
				}
				StringBuffer sb = new StringBuffer();
				for (String dlLink : matchedDlLinks) {
					sb.append(dlLink).append(";;");
				}
				musicLink = sb.toString();
				return !musicLink.equals("");
			} catch (Exception e) {
				return false;
			} finally {
				releaseResource();
			}
		}

		/**
		 * Works like parseInnerHtml0 but reads UTF-8 and skips any link that has a title
		 * attribute.
		 */
		boolean parseInnerHtml2(String innerHtmlUri) {
			try {
				Parser parser = new Parser();
				httpGet = new GetMethod(innerHtmlUri);
				MyApp.HTTP_CLIENT.executeMethod(httpGet);
				br = new BufferedReader(new InputStreamReader(httpGet.getResponseBodyAsStream(), "UTF-8"), 8 * 1024);
				StringBuffer innerHtml = new StringBuffer();
				String innerHtmlLine;
				while ((innerHtmlLine = br.readLine()) != null) {
					innerHtml.append(innerHtmlLine);
				}
				parser.setInputHTML(innerHtml.toString());
				NodeFilter nodeFilter = new NodeFilter() {

					private static final long serialVersionUID = 7262570151922160775L;

					public boolean accept(Node node) {
						if (node instanceof LinkTag) {
							LinkTag linkTag = (LinkTag) node;
							String title = linkTag.getAttribute("title");
							if (title != null) {
								return false;
							}
							String hrefValue = linkTag.getAttribute("href");
							if ((hrefValue != null) && (hrefValue.toLowerCase().endsWith(".mp3"))) {
								return true;
							}
						}
						return false;
					}
				};
				NodeList dlLinkNodeList = parser.parse(nodeFilter);
				ArrayList<String> matchedDlLinks = new ArrayList<String>();
				for (int i = 0; i < dlLinkNodeList.size(); i++) {
					LinkTag dlLinkNode = (LinkTag) dlLinkNodeList.elementAt(i);
					String dlLink = dlLinkNode.getAttribute("href");
					if (!matchedDlLinks.contains(dlLink)) {
						matchedDlLinks.add(dlLink);
					}
				}
				StringBuffer sb = new StringBuffer();
				for (String dlLink : matchedDlLinks) {
					sb.append(dlLink).append(";;");
				}
				musicLink = sb.toString();
				return !musicLink.equals("");
			} catch (Exception e) {
				return false;
			} finally {
				releaseResource();
			}
		}

		/**
		 * Same cleanup as SearchTask's, run in each parser's finally block.
		 */
		void releaseResource() {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
			if (httpGet != null) {
				httpGet.releaseConnection();
			}
		}
	}

	/**
	 * Plays the ";;"-separated links of one row, trying them in order until one can be handed to
	 * the MediaPlayer. Playback is asynchronous: doInBackground returns once a prepare has
	 * started, and the player's listeners then start playback, move on to the next link on error,
	 * or close the dialog and release the player at the end. The index i is shared between that
	 * loop and the error listener.
	 */
	class PreviewTask extends AsyncTask<Void, Void, Boolean> {

		String[] links;

		int i;

		ProgressDialog previewDialog;

		MediaPlayer mp;

		/**
		 * The row whose links are played.
		 */
		int clickedItemPos;

		PreviewTask(int clickedItemPos) {
			this.clickedItemPos = clickedItemPos;
		}

		@Override
		protected void onPreExecute() {
			if (mp == null) {
				mp = new MediaPlayer();
			}
			// String.split drops trailing empty strings, so "A;;B;;" gives [A, B].
			links = mMusicList.get(clickedItemPos).get(Constants.MUSIC_LINK).toString().split(";;");
			previewDialog = new ProgressDialog(SearchActivity.this);
			previewDialog.setTitle(R.string.dialog_preview_title);
			previewDialog.setMessage(getString(R.string.dialog_preview_msg));
			previewDialog.setIndeterminate(true);
			previewDialog.setCancelable(false);
			// Stop closes the dialog and frees the player on a separate thread.
			previewDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Stop",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							release();
						}
					});
			previewDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// A link whose data source or prepare call throws is skipped at once; true means only
			// that preparation began, not that sound played.
			for (i = 0; i < links.length; i++) {
				boolean isSuccessful = preview(links[i]);
				if (isSuccessful) {
					return true;
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			// Only failure is handled here; on success the dialog stays until playback ends, every
			// link fails or the user presses Stop.
			if (!isSuccess) {
				previewDialog.dismiss();
				release();
				if (isWiFiOn()) {
					Toast.makeText(SearchActivity.this, R.string.toast_msg_preview_failed_wifi_on, Toast.LENGTH_LONG)
							.show();
				} else {
					Toast.makeText(SearchActivity.this, R.string.toast_msg_preview_failed_wifi_off, Toast.LENGTH_LONG)
							.show();
				}
			}
		}

		/**
		 * Resets the player so it can take a new source, installs the listeners again and starts
		 * an asynchronous prepare. It returns false on any exception. Once release has set mp to
		 * null it does nothing and returns true.
		 */
		boolean preview(String uri) {
			try {
				if (mp != null) {
					mp.reset();
					mp.setDataSource(uri);
					mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						public void onPrepared(MediaPlayer mp) {
							// Starts through the task's field rather than the callback argument.
							PreviewTask.this.mp.start();
						}
					});
					mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

						public boolean onError(MediaPlayer mp, int what, int extra) {
							// On a playback error this moves the shared index i to the next link
							// and retries from the listener; a link that cannot be set counts as
							// an error too. Once the links run out, it closes the dialog and
							// releases the player. Returning true marks the error as handled, so
							// the completion listener is not called for it.
							if (++i < links.length) {
								if (!preview(links[i])) {
									onError(mp, what, extra);
								}
							} else {
								previewDialog.dismiss();
								release();
							}
							return true;
						}
					});
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						// The dialog closes and the player is freed when the track finishes.
						public void onCompletion(MediaPlayer mp) {
							previewDialog.dismiss();
							release();
						}
					});
					mp.prepareAsync();
				}
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		/**
		 * Frees the player on a new thread. The inner catch lets release run even when stop throws
		 * in a state where stopping is not allowed. Setting mp to null makes later preview calls
		 * do nothing. It then cancels and forgets the activity's current preview task.
		 */
		void release() {
			Thread t = new Thread() {

				public void run() {
					super.run();
					if (mp != null) {
						try {
							try {
								mp.stop();
							} catch (Exception e) {
								// nothing to stop: the player is still released
							}
							mp.release();
							mp = null;
						} catch (Exception e) {
						}
					}
					if (mPreviewTaskRef != null) {
						if (mPreviewTaskRef.get() != null) {
							mPreviewTaskRef.get().cancel(true);
							mPreviewTaskRef.clear();
						}
					}
					mPreviewTaskRef = null;
				}
			};
			t.start();
		}
	}

	/**
	 * True only when external storage is mounted and has more than 10 MiB (10,485,760 bytes) free;
	 * otherwise it toasts why. For example, 4096-byte blocks times 2560 free blocks is exactly
	 * 10,485,760, which is not more, so false. Both factors are long, so the product cannot
	 * overflow int. Any exception yields false without a toast.
	 */
	boolean isSdCardPrepared() {
		boolean isPrepared = false;
		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File path = Environment.getExternalStorageDirectory();
				StatFs stat = new StatFs(path.getAbsolutePath());
				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				isPrepared = blockSize * availableBlocks > 10 * 1024 * 1024;
				if (!isPrepared) {
					Toast.makeText(SearchActivity.this, "There is not enough free space on your SD card!",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(SearchActivity.this, "Please prepare SD card first!", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
		}
		return isPrepared;
	}

	/**
	 * True only when the active network is Wi-Fi. With no active network getActiveNetworkInfo
	 * returns null, and the caught exception leaves the result false. Callers use it only to pick
	 * the wording of error messages.
	 */
	boolean isWiFiOn() {
		boolean isWifiOn = false;
		try {
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			int netType = connMgr.getActiveNetworkInfo().getType();
			isWifiOn = netType == ConnectivityManager.TYPE_WIFI;
		} catch (Exception e) {
		}
		return isWifiOn;
	}

	/**
	 * Does nothing unless the SD card is mounted with enough space and the given position is
	 * still in the list.
	 */
	void startDownload(int clickedItemPos) {
		if (isSdCardPrepared()) {
			if (mMusicList.size() > clickedItemPos) {
				HashMap<String, Object> clickedRow = mMusicList.get(clickedItemPos);
				// Passes the row's name, its ";;"-joined links, singer and album to
				// LibraryActivity as extras, together with the new-task flag.
				Intent intent = new Intent(this, LibraryActivity.class);
				intent.putExtra(Constants.BUNDLE_MUSIC_NAME, clickedRow.get(Constants.MUSIC_NAME).toString());
				intent.putExtra(Constants.BUNDLE_MUSIC_LINK, clickedRow.get(Constants.MUSIC_LINK).toString());
				intent.putExtra(Constants.BUNDLE_SINGER_NAME, clickedRow.get(Constants.SINGER_NAME).toString());
				intent.putExtra(Constants.BUNDLE_ALBUM_NAME, clickedRow.get(Constants.ALBUM_NAME).toString());
				intent.putExtra(Constants.BUNDLE_NEW_TASK, true);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
	}

	/**
	 * Dialogs built here are created once per id and reused by showDialog. The option listener
	 * therefore reads mClickedItemPos at click time and acts on the row tapped most recently.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case Constants.DIALOG_SEARCH_OPTION: {
			CharSequence[] items = { "Preview", "Download" };
			dialog = new AlertDialog.Builder(this).setItems(items,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
							if (mMusicList.size() > mClickedItemPos) {
								HashMap<String, Object> clickedRow = mMusicList.get(mClickedItemPos);
								// Item 0 is Preview and item 1 is Download. An unloaded row first
								// sets mIsDownload and only then creates ParseLinkTask, which
								// copies the flag when constructed; a loaded row is previewed or
								// downloaded directly.
								if (item == 0) {
									if (!(Boolean) clickedRow.get(Constants.LINK_LOADED)) {
										mIsDownload = false;
										mParseLinkTaskRef = new WeakReference<ParseLinkTask>(new ParseLinkTask());
										mParseLinkTaskRef.get().execute(clickedRow.get(Constants.MUSIC_LINK).toString());
									} else {
										mPreviewTaskRef = new WeakReference<PreviewTask>(new PreviewTask(mClickedItemPos));
										mPreviewTaskRef.get().execute();
									}
								}
								if (item == 1) {
									if (!(Boolean) clickedRow.get(Constants.LINK_LOADED)) {
										mIsDownload = true;
										mParseLinkTaskRef = new WeakReference<ParseLinkTask>(new ParseLinkTask());
										mParseLinkTaskRef.get().execute(clickedRow.get(Constants.MUSIC_LINK).toString());
									} else {
										startDownload(mClickedItemPos);
									}
								}
							}
						}
					}).create();
			break;
		}
		case Constants.DIALOG_NO_RESULT: {
			// Built with an empty message; onPrepareDialog fills it each time the dialog is shown.
			dialog = new AlertDialog.Builder(this).setTitle("Info").setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("").setPositiveButton(getString(R.string.dialog_positive_button_label),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create();
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case Constants.DIALOG_NO_RESULT: {
			// The no-result text is chosen anew on every showing, so it follows the current Wi-Fi
			// state.
			if (isWiFiOn()) {
				((AlertDialog) dialog).setMessage(getString(R.string.dialog_search_msg_no_result_wifi_on));
			} else {
				((AlertDialog) dialog).setMessage(getString(R.string.dialog_search_msg_no_result_wifi_off));
			}
			break;
		}
		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}
}
