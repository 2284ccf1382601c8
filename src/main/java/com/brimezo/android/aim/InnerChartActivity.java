/*
 * Shows one song chart, picked by the chart code in the launching intent, as a scrolling list. The
 * chart is fetched page by page as HTML in the background, and rows are parsed out of its tables.
 * init wires up the list, a "more" footer and row taps, then starts a LoadChartTask. The task's
 * doInBackground maps the code to a URL and calls one of two parsers. Each parser publishes one
 * row map at a time, so onProgressUpdate appends it to the shared list on the UI thread.
 * mChartLoadPage and mMusicNumber are shared by the activity and the task: the footer raises the
 * page, and onPostExecute lowers it again when a later page fails. Tapping a row opens
 * SearchActivity with that row's song name.
 */
package com.brimezo.android.aim;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.httpclient.methods.GetMethod;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableRow;
import org.htmlparser.util.NodeList;

public class InnerChartActivity extends Activity {
	
	ListView mChartListView;
	View mChartListFooterView;
	/**
	 * Static, so the rows outlive this activity instance; init clears it before a new load so rows
	 * of an earlier chart are not shown under this one.
	 */
	static final ArrayList<HashMap<String, Object>> mChartList = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter mChartListAdapter;
	/**
	 * 1-based page being fetched; page 1 decides whether the blocking dialog is used and how
	 * failures are reported.
	 */
	int mChartLoadPage = 1;
	/**
	 * Running row number across pages, raised once per parsed row, so page 2 continues from the
	 * last number of page 1.
	 */
	int mMusicNumber = 0;
	String mChartCode;
	/**
	 * Set to null once a task finishes or is replaced, so onDestroy only cancels a load that is
	 * still tracked.
	 */
	WeakReference<LoadChartTask> mChartLoadTaskRef;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inner_chart);
        setTitle(R.string.activity_chart_title);
        init();
    }
	
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	// A load still running is cancelled, so it adds no rows to the shared list, and its dialog
    	// goes with this screen.
    	if(mChartLoadTaskRef != null) {
    		LoadChartTask task = mChartLoadTaskRef.get();
    		if(task != null) {
    			task.cancel(true);
    			if(task.mChartLoadDialog != null) task.mChartLoadDialog.dismiss();
    		}
    		mChartLoadTaskRef.clear();
    		mChartLoadTaskRef = null;
    	}
    }
	
	void init() {
		mChartListView = (ListView)findViewById(R.id.chart_list);
		mChartListView.setItemsCanFocus(true);
		// Inflated from an XML resource and added as a list footer, so it scrolls into view after
		// the last row.
		mChartListFooterView = LayoutInflater.from(this).inflate(R.xml.list_footer, null);
		mChartListFooterView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Raised before the task starts, because doInBackground reads mChartLoadPage to
            	// build the URL.
            	mChartLoadPage++;
            	if(mChartLoadTaskRef != null) {
            		mChartLoadTaskRef.clear();
            		mChartLoadTaskRef = null;
            	}
            	mChartLoadTaskRef = new WeakReference<LoadChartTask>(new LoadChartTask());
            	mChartLoadTaskRef.get().execute();
            }
        });
		// Added before setAdapter, which older ListView versions require for footer views.
		mChartListView.addFooterView(mChartListFooterView);
		mChartListAdapter = new SimpleAdapter(
				this, 
				mChartList, 
				R.xml.chart_row, 
				new String[] { Constants.MUSIC_NUMBER, Constants.MUSIC_NAME, Constants.SINGER_NAME }, 
				new int[] { R.id.music_number, R.id.music_name, R.id.singer_name });
		mChartListView.setAdapter(mChartListAdapter);
		mChartListView.setFastScrollEnabled(true);
		mChartListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer sits at position mChartList.size(), so this check keeps a footer tap
				// from reading past the rows.
				if(position < mChartList.size()) {
					Intent searchIntent = new Intent();
					searchIntent.setClass(InnerChartActivity.this.getApplicationContext(), SearchActivity.class);
					searchIntent.putExtra(Constants.BUNDLE_MUSIC_NAME, mChartList.get(position).get(Constants.MUSIC_NAME).toString().trim());
					InnerChartActivity.this.startActivity(searchIntent);
				}
			}
		});
		Intent intent = this.getIntent();
		if(intent != null) {
			mChartCode = intent.getStringExtra(Constants.BUNDLE_CHART_CODE);
			if(mChartCode != null) {
		    	if(mChartLoadTaskRef != null) {
		    		mChartLoadTaskRef.clear();
		    		mChartLoadTaskRef = null;
		    	}
		    	// The adapter is told of the clear so the list does not keep drawing stale rows
		    	// from the static list.
		    	if(mChartList.size() != 0) {
		    		mChartList.clear();
		    		mChartListAdapter.notifyDataSetChanged();
		    	}
		    	mChartLoadTaskRef = new WeakReference<LoadChartTask>(new LoadChartTask());
		    	mChartLoadTaskRef.get().execute();
		    }
		}
	}
	
	boolean isWiFiOn() {
		boolean iswifion = false;
		try {
			ConnectivityManager connMgr = (ConnectivityManager)this.getSystemService(Activity.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when there is no active network; the exception
			// that follows is swallowed and the result stays false.
			int activeNetWorkType = connMgr.getActiveNetworkInfo().getType();
			iswifion = activeNetWorkType == ConnectivityManager.TYPE_WIFI;
		} catch(Exception e) {}
		return iswifion;
	}
	
	/**
	 * Each progress value is one row map. The result is true when the page was fetched and parsed,
	 * even if no rows matched.
	 */
	class LoadChartTask extends AsyncTask<Void, HashMap, Boolean> {
		
		GetMethod httpGet;
		BufferedReader br;
		ProgressDialog mChartLoadDialog;
		
		@Override
		protected void onPreExecute() {
			// Only the first page blocks the screen with a non-cancelable dialog; later pages show
			// progress in the footer instead.
			if(mChartLoadPage == 1) {
				mChartLoadDialog = new ProgressDialog(InnerChartActivity.this);
				mChartLoadDialog.setMessage(InnerChartActivity.this.getString(R.string.dialog_load_chart_msg));
				mChartLoadDialog.setIndeterminate(true);
				mChartLoadDialog.setCancelable(false);
				mChartLoadDialog.show();
			}
			// These four codes build URLs with no page number, so the footer for more pages is
			// hidden for them.
			if(mChartCode.equals("us") || mChartCode.equals("uk") || mChartCode.equals("ja") || mChartCode.equals("ch")) {
				mChartListFooterView.setVisibility(View.GONE);
			} else {
				mChartListFooterView.setVisibility(View.VISIBLE);
				View progressBar = InnerChartActivity.this.findViewById(R.id.list_footer_pb);
				TextView textView = (TextView)InnerChartActivity.this.findViewById(R.id.list_footer_tv);
				progressBar.setVisibility(View.VISIBLE);
				textView.setText(R.string.tv_list_footer_load);
				// While a load runs, the footer cannot be clicked, so a second tap cannot start a
				// parallel load on the same page counter.
				mChartListFooterView.setClickable(false);
			}
		}
		
		@Override
		protected void onProgressUpdate(HashMap... progress) {
			if(isCancelled()) return;
			mChartListView.setVisibility(View.GONE);
			mChartList.add(progress[0]);
			mChartListAdapter.notifyDataSetChanged();
			// The first row of page 1 closes the dialog, so the rows that follow stream into a
			// visible list.
			if(mChartLoadPage == 1 && mChartLoadDialog != null && mChartLoadDialog.isShowing()) {
				mChartLoadDialog.dismiss();
			}
			mChartListView.setVisibility(View.VISIBLE);
		}
		
		@Override 
		protected void onPostExecute(Boolean isSuccess) {
			if(mChartLoadPage == 1) {
				// If page 1 produced rows, the dialog is already closed. With no rows it is still
				// up. A successful fetch that matched nothing closes it and shows no message.
				if(mChartList.size() == 0) {
					if(mChartLoadDialog != null && mChartLoadDialog.isShowing()) {
						mChartLoadDialog.dismiss();
					}
					if(!isSuccess) {
						if(isWiFiOn()) {
							Toast.makeText(InnerChartActivity.this, R.string.toast_msg_network_error_wifi_on, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(InnerChartActivity.this, R.string.toast_msg_network_error_wifi_off, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else {
				// On later pages every failure is reported, even though earlier rows are already
				// shown, and the page is counted back so the next footer tap fetches it again.
				if(!isSuccess) {
					mChartLoadPage--;
					if(isWiFiOn()) {
						Toast.makeText(InnerChartActivity.this, R.string.toast_msg_network_error_wifi_on, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(InnerChartActivity.this, R.string.toast_msg_network_error_wifi_off, Toast.LENGTH_LONG).show();
					}
				}
			}
			// Every load, whether it succeeded or not, puts the footer back in its idle, clickable
			// state.
			View progressBar = InnerChartActivity.this.findViewById(R.id.list_footer_pb);
			TextView textView = (TextView)InnerChartActivity.this.findViewById(R.id.list_footer_tv);
			progressBar.setVisibility(View.GONE);
			textView.setText(R.string.tv_list_footer_more);
			mChartListFooterView.setClickable(true);
			// The reference is dropped so onDestroy does not try to cancel a task that has
			// finished.
			if(mChartLoadTaskRef != null) {
	    		mChartLoadTaskRef.clear();
	    		mChartLoadTaskRef = null;
	    	}
		}

		@Override
		protected Boolean doInBackground(Void... unused) {
			// Each code matches at most one branch. An unknown code leaves the URL empty and
			// returns false, which is reported as a network error.
			boolean isSuccess = false;
			String chartUrl = "";
			if(mChartCode.equals("en_pop")) {
				// For example, code en_pop on page 2 builds base1 followed by "enpop_2.html" and
				// the fixed query string.
				chartUrl = getString(R.string.chart_url_base1) + "enpop_" + mChartLoadPage + ".html?w=02040600&dr=1";
				isSuccess = loadFixedChart(chartUrl);
			}
			if(mChartCode.equals("jk_pop")) {
				chartUrl = getString(R.string.chart_url_base1) + "jkpop_" + mChartLoadPage + ".html?w=02040600&dr=1";
				isSuccess = loadFixedChart(chartUrl);
			}
			if(mChartCode.equals("us")) {
				chartUrl = getString(R.string.chart_url_us) + "?w=02040600&dr=1";
				isSuccess = loadFixedChart(chartUrl);
			}
			if(mChartCode.equals("uk")) {
				chartUrl = getString(R.string.chart_url_uk) + "?w=02040600&dr=1";
				isSuccess = loadFixedChart(chartUrl);
			}
			if(mChartCode.equals("ja")) {
				chartUrl = getString(R.string.chart_url_ja) + "?w=02040600&dr=1";
				isSuccess = loadFixedChart(chartUrl);
			}
			if(mChartCode.equals("ch")) {
				chartUrl = getString(R.string.chart_url_ch) + "?w=02040600&dr=1";
				isSuccess = loadFixedChart(chartUrl);
			}
			if(mChartCode.equals("co")) {
				// Query charts put the page in a parameter, for example page=3. The query value is
				// a fixed percent-encoded string for each code.
				chartUrl = getString(R.string.chart_url_base2) + "?query=%CF%E7%B4%E5&w=02200000&dr=1&page=" + mChartLoadPage;
				isSuccess = loadQueryChart(chartUrl);
			}
			if(mChartCode.equals("la")) {
				chartUrl = getString(R.string.chart_url_base2) + "?query=%C0%AD%B6%A1&w=02200000&dr=1&page=" + mChartLoadPage;
				isSuccess = loadQueryChart(chartUrl);
			}
			if(mChartCode.equals("jz")) {
				chartUrl = getString(R.string.chart_url_base2) + "?query=%BE%F4%CA%BF%C0%B6%B5%F7&w=02200000&dr=1&page=" + mChartLoadPage;
				isSuccess = loadQueryChart(chartUrl);
			}
			if(mChartCode.equals("ra")) {
				chartUrl = getString(R.string.chart_url_base2) + "?query=%CB%B5%B3%AA&w=02200000&dr=1&page=" + mChartLoadPage;
				isSuccess = loadQueryChart(chartUrl);
			}
			if(mChartCode.equals("ro")) {
				chartUrl = getString(R.string.chart_url_base2) + "?query=%D3%B2%D2%A1%B9%F6&w=02200000&dr=1&page=" + mChartLoadPage;
				isSuccess = loadQueryChart(chartUrl);
			}
			if(mChartCode.equals("el")) {
				chartUrl = getString(R.string.chart_url_base2) + "?query=%B5%E7%D7%D3%D2%F4%C0%D6&w=02200000&dr=1&page=" + mChartLoadPage;
				isSuccess = loadQueryChart(chartUrl);
			}
			if(mChartCode.equals("en")) {
				chartUrl = getString(R.string.chart_url_base2) + "?query=%D3%A2%D3%EF&w=02200000&dr=1&page=" + mChartLoadPage;
				isSuccess = loadQueryChart(chartUrl);
			}
			if(mChartCode.equals("fr")) {
				chartUrl = getString(R.string.chart_url_base2) + "?query=%B7%A8%D3%EF&w=02200000&dr=1&page=" + mChartLoadPage;
				isSuccess = loadQueryChart(chartUrl);
			}
			if(mChartCode.equals("ge")) {
				chartUrl = getString(R.string.chart_url_base2) + "?query=%B5%C2%D3%EF&w=02200000&dr=1&page=" + mChartLoadPage;
				isSuccess = loadQueryChart(chartUrl);
			}
			if(mChartCode.equals("sp")) {
				chartUrl = getString(R.string.chart_url_base2) + "?query=%CE%F7%B0%E0%D1%C0%D3%EF&w=02200000&dr=1&page=" + mChartLoadPage;
				isSuccess = loadQueryChart(chartUrl);
			}
			if(mChartCode.equals("it")) {
				chartUrl = getString(R.string.chart_url_base2) + "?query=%D2%E2%B4%F3%C0%FB%D3%EF&w=02200000&dr=1&page=" + mChartLoadPage;
				isSuccess = loadQueryChart(chartUrl);
			}
			if(mChartCode.equals("jp")) {
				chartUrl = getString(R.string.chart_url_base2) + "?query=%C8%D5%D3%EF&w=02200000&dr=1&page=" + mChartLoadPage;
				isSuccess = loadQueryChart(chartUrl);
			}
			if(mChartCode.equals("sk")) {
				chartUrl = getString(R.string.chart_url_base2) + "?query=%BA%AB%D3%EF&w=02200000&dr=1&page=" + mChartLoadPage;
				isSuccess = loadQueryChart(chartUrl);
			}
			return isSuccess;
		}

		/**
		 * Fetches the page and decodes it as GBK. It keeps only table rows whose id starts with
		 * musicmc_, and reads the song and singer from the link text in the second and third
		 * cells. A row with a missing cell or a non-link first child is skipped by the inner
		 * catch. Any failure while fetching or parsing returns false. releaseResource runs in
		 * every case.
		 */
		Boolean loadQueryChart(String chartUrl) {
			try {
				Parser outerParser = new Parser();
		    	
		    	httpGet = new GetMethod(chartUrl);
		    	MyApp.HTTP_CLIENT.executeMethod(httpGet);
				br = new BufferedReader(new InputStreamReader(httpGet.getResponseBodyAsStream(), "GBK"), 32 * 1024);
				StringBuffer outerHtml = new StringBuffer();
				String outerHtmlLine;
				// readLine drops line breaks, so lines are joined with no separator before
				// parsing.
				while((outerHtmlLine = br.readLine()) != null) {
					outerHtml.append(outerHtmlLine);
				}
				outerParser.setInputHTML(outerHtml.toString());
				NodeList trList = outerParser.parse(new NodeFilter() {
					private static final long serialVersionUID = 8009433861941261604L;

					public boolean accept(Node node) {
						if(node instanceof TableRow) {
							TableRow tr = (TableRow)node;
							String id = tr.getAttribute("id");
							return (id == null) ? false : id.startsWith("musicmc_");
						}
						return false;
					}
				});
				int trListSize = trList.size();
				for(int j = 0; j < trListSize; j++) {
					try {
						TableRow tr = (TableRow)trList.elementAt(j);
						TableColumn[] tdList = tr.getColumns();
						LinkTag musicNameNode = (LinkTag)tdList[1].getFirstChild();
						String musicName = musicNameNode.getLinkText();
						LinkTag singerNameNode = (LinkTag)tdList[2].getFirstChild();
						String singerName = singerNameNode.getLinkText();
						// The number is raised only after both names are read, so skipped rows
						// leave no gaps in the numbering.
						mMusicNumber++;
						HashMap<String, Object> row = new HashMap<String, Object>();
						row.put(Constants.MUSIC_NUMBER, mMusicNumber);
						row.put(Constants.MUSIC_NAME, musicName);
						row.put(Constants.SINGER_NAME, singerName);
						publishProgress(row);
					} catch(Exception e1) {
						continue;
					}
				}
				return true;
			} catch(Exception e) {
				return false;
			} finally {
				releaseResource();
			}
		}
		
		/**
		 * Matches td cells whose class is songname or singger, in document order, and treats them
		 * as alternating song and singer cells. The song comes from the link text of the cell's
		 * second child. The singer comes from that link's title attribute. Fetch or parse failures
		 * return false.
		 */
		Boolean loadFixedChart(String chartUrl) {
			try {
				Parser outerParser = new Parser();
				
		    	httpGet = new GetMethod(chartUrl);
		    	MyApp.HTTP_CLIENT.executeMethod(httpGet);
		    	
		    	br = new BufferedReader(new InputStreamReader(httpGet.getResponseBodyAsStream(), "GBK"), 32 * 1024);
				StringBuffer outerHtml = new StringBuffer();
				String outerHtmlLine;
				while((outerHtmlLine = br.readLine()) != null) {
					outerHtml.append(outerHtmlLine);
				}
				outerParser.setInputHTML(outerHtml.toString());
				NodeList tdList = outerParser.parse(new NodeFilter() {
					private static final long serialVersionUID = 6032916236707557150L;

					public boolean accept(Node node) {
						if(node instanceof TableColumn) {
							TableColumn td = (TableColumn)node;
							String className = td.getAttribute("class");
							return (className == null) ? false : (className.equals("songname") || className.equals("singger"));
						}
						return false;
					}
				});
		    	int tdListSize = tdList.size();
		    	// Cells come in song name / singer pairs; a pair with an unreadable cell is skipped
				pairLoop:
				for(int j = 0; j < tdListSize; j += 2) {
					String musicName = "";
					String singerName = "";
					for(int k = j; k < j + 2; k++) {
						try {
							TableColumn td = (TableColumn)tdList.elementAt(k);
							// The parity of the absolute index picks the field. Because j is
							// always even, k equal to j is the song cell.
							if(k % 2 == 0) {
								LinkTag musicNameNode = (LinkTag)td.getChild(1);
								musicName = musicNameNode.getLinkText();
							}
							if(k % 2 == 1) {
								LinkTag singerNameNode = (LinkTag)td.getChild(1);
								singerName = singerNameNode.getAttribute("title");
							}
						} catch(Exception e1) {
							continue pairLoop;
						}
					}
					mMusicNumber++;
					HashMap<String, Object> row = new HashMap<String, Object>();
					row.put(Constants.MUSIC_NUMBER, mMusicNumber);
					row.put(Constants.MUSIC_NAME, musicName);
					row.put(Constants.SINGER_NAME, singerName);
					publishProgress(row);
				}
				return true;
			} catch(Exception e) {
				return false;
			} finally {
				releaseResource();
			}
		}
		
		/**
		 * Closes the reader, then releases the connection back to the shared client's manager so
		 * later requests can reuse it. Errors are ignored so cleanup cannot replace the load's
		 * result.
		 */
		void releaseResource() {
			if(br != null) {
				try {
					br.close();
				} catch(Exception e2) {}
			}
			if(httpGet != null) {
				try {
					httpGet.releaseConnection();
				} catch(Exception e3) {}
			}
		}

	}
	
}
