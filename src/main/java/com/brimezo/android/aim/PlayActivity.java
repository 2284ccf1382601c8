/*
 * Runs a music player screen that binds to PlayService, keeps it in the shared MyApp.mService
 * field, and forwards the button, seek bar and playlist dialog actions to it. A Runnable posted on
 * mHandler every second refreshes the progress bar, and it refreshes the song details when the
 * duration changes. Shuffle and repeat button images come from MyApp state on each resume and from
 * the service on each click. When no cover image for the current album exists in ALBUM_DIR,
 * updateSongDetail starts a FetchAlbumTask. The task searches a web page for an image link, saves
 * the image into that directory and then shows it. onResume binds the service and onPause unbinds
 * it and stops the progress task.
 */
package com.brimezo.android.aim;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.apache.commons.httpclient.methods.GetMethod;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.util.NodeList;

/**
 * Covers the deprecated setBackgroundDrawable, getDrawable and showDialog/dismissDialog calls used
 * throughout.
 */
@SuppressWarnings("deprecation")
public class PlayActivity extends Activity {
  TextView mSongTitleTv;
  TextView mSongSingerTv;
  TextView mSongAlbumTv;
  TextView mTotalTimeTv;  
  TextView mElapsedTimeTv;  
  SeekBar mPlayProgressSb;
  Button mRepeatBtn;
  Button mShuffleBtn;
  Runnable mUpdateProgressTask;
  /**
   * Holds the last started album fetch so that updateSongDetail can cancel it before starting
   * another.
   */
  WeakReference<FetchAlbumTask> mFetchAlbumTaskRef;
  ImageView mSongAlbumIv;
  TextView mEditMsgTv;  
  View mPlayListDialogView;  
  SimpleAdapter mPlayListAdapter; 
  /**
   * Row index chosen in the playlist dialog, read later by the option dialog's Play and Remove
   * handlers.
   */
  int mPressedSongId;
  ServiceConnection mConnection;
  /**
   * Covers are cached here as "album#singer#.jpg" files, with spaces in both tags replaced by
   * underscores.
   */
  private final String ALBUM_DIR = "/sdcard/media/music/album/";
  
  final Handler mHandler = new Handler();
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.play);
    setTitle(R.string.activity_play_title);
    
    //init all views
    mSongTitleTv = (TextView) findViewById(R.id.tv_song_title);
    mSongSingerTv = (TextView) findViewById(R.id.tv_song_singer);
    mSongAlbumTv = (TextView) findViewById(R.id.tv_song_album);
    mTotalTimeTv = (TextView) findViewById(R.id.tv_total_time);    
    mElapsedTimeTv = (TextView) findViewById(R.id.tv_elapsed_time);    
    mPlayProgressSb = (SeekBar) findViewById(R.id.sb_play_progress);
    mRepeatBtn = (Button) findViewById(R.id.btn_repeat);
    mShuffleBtn = (Button) findViewById(R.id.btn_shuffle);
    final Button playBtn = (Button) findViewById(R.id.btn_play);
    playBtn.setOnClickListener(new View.OnClickListener() {      
      @Override
      public void onClick(View arg0) {
        // The position check keeps start from being called when the service's index has run past
        // the end of the playlist.
        if(MyApp.mService.isPlaying()){          
          MyApp.mService.pause();
          playBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.play));
          mHandler.removeCallbacks(mUpdateProgressTask);
        }else if(MyApp.mService.getPosition() < MyApp.mPlayList.size()){
          MyApp.mService.start();
          playBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.pause));
          // Pausing removed the progress task, so resuming must post it again.
          mHandler.postDelayed(mUpdateProgressTask, 1000L);
        }else{
          Toast.makeText(PlayActivity.this, "Playlist is empty!", Toast.LENGTH_SHORT).show();
        }        
      }
    });
    mPlayProgressSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar arg0) { }      
      @Override
      public void onStartTrackingTouch(SeekBar arg0) { }
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress from updatePlayProgress also fires this callback with fromUser false, so the
        // check keeps each tick from seeking; progress is in milliseconds because the max is the
        // duration.
        if(fromUser){
          if(MyApp.mService.seekTo(progress)){
            mPlayProgressSb.setProgress(progress);      
            mElapsedTimeTv.setText(formatTime(progress/1000));
          }
        }
      }
    });
    Button previousBtn = (Button) findViewById(R.id.btn_previous);
    previousBtn.setOnClickListener(new View.OnClickListener() {      
      @Override
      public void onClick(View v) {
        // previous() and next() return false when there is nothing to move to, and the screen
        // shows a toast in that case.
        if(MyApp.mService.previous()){
          updateSongDetail();  
        }else{
          Toast.makeText(PlayActivity.this, "Playlist is empty!", Toast.LENGTH_SHORT).show();
        }                
      }
    });
    Button nextBtn = (Button) findViewById(R.id.btn_next);
    nextBtn.setOnClickListener(new View.OnClickListener() {      
      @Override
      public void onClick(View v) {
        if(MyApp.mService.next()){
          updateSongDetail();  
        }else{
          Toast.makeText(PlayActivity.this, "Playlist is empty!", Toast.LENGTH_SHORT).show();
        }        
      }
    });
    mRepeatBtn.setOnClickListener(new View.OnClickListener() {      
      @Override
      public void onClick(View arg0) {
        String msg = "";
        // mode is read once, so only one of the three branches matches per click, giving the cycle
        // OFF to ONE to ALL to OFF.
        MyApp.RepeatMode mode = MyApp.mService.getRepeatMode();
        if(mode == MyApp.RepeatMode.OFF){
          MyApp.mService.setRepeatMode(MyApp.RepeatMode.ONE);
          mRepeatBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.repeat_one));
          msg = "Repeat current song";
        }
        if(mode == MyApp.RepeatMode.ONE){
          MyApp.mService.setRepeatMode(MyApp.RepeatMode.ALL);
          mRepeatBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.repeat_all));
          msg = "Repeat all songs";
        }
        if(mode == MyApp.RepeatMode.ALL){
          MyApp.mService.setRepeatMode(MyApp.RepeatMode.OFF);
          mRepeatBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.repeat_off));
          msg = "Repeat is off";
        }
        Toast.makeText(PlayActivity.this, msg, Toast.LENGTH_SHORT).show();
      }
    });
    mShuffleBtn.setOnClickListener(new View.OnClickListener() {            
      @Override
      public void onClick(View v) {
        String msg ;
        // Flips the service's shuffle flag and swaps the button image to match the new state.
        if(MyApp.mService.isShuffle()){
          MyApp.mService.setShuffle(false);
          mShuffleBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.shuffle_off));
          msg = "Shuffle is off";
        }else{
          MyApp.mService.setShuffle(true);
          mShuffleBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.shuffle_on));
          msg = "Shuffle is on";
        }
        Toast.makeText(PlayActivity.this, msg, Toast.LENGTH_SHORT).show();
      }
    });
    mSongAlbumIv = (ImageView) findViewById(R.id.iv_song_album);
    mEditMsgTv = (TextView) findViewById(R.id.tv_edit_msg);
    //create dir  
    File dir = new File(ALBUM_DIR);
    // FetchAlbumTask writes covers here, so the directory must exist; mkdirs' result is ignored.
    if(!dir.exists()) dir.mkdirs();
    //config playlist dialog view
    mPlayListDialogView = LayoutInflater.from(this).inflate(R.layout.playlist, null);
    ListView lv = (ListView) mPlayListDialogView.findViewById(R.id.playlist);
    lv.setItemsCanFocus(false);
    lv.setCacheColorHint(Color.TRANSPARENT);
    // The adapter reads MyApp.mPlayList directly, so every change to that list needs
    // notifyDataSetChanged to show.
    mPlayListAdapter = new SimpleAdapter(this, MyApp.mPlayList, R.xml.playlist_row, 
        new String[] { Constants.MUSIC_NAME, Constants.SINGER_NAME, Constants.ALBUM_NAME },
        new int[] { R.id.music_name, R.id.singer_name, R.id.album_name });
    lv.setAdapter(mPlayListAdapter);    
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long id) {
        // SimpleAdapter reports the row position as the id, so this is an index into
        // MyApp.mPlayList.
        mPressedSongId = (int) id;
        if(mPressedSongId < MyApp.mPlayList.size()) showDialog(Constants.DIALOG_PLAYLIST_OPTION);
      }
    });
    //init playlist button
    Button plBtn = (Button) findViewById(R.id.btn_playlist);
    plBtn.setOnClickListener(new View.OnClickListener() {      
      @Override
      public void onClick(View arg0) {
        showDialog(Constants.DIALOG_PLAYLIST);
        Toast.makeText(PlayActivity.this, "Tips: Click any song in playlist to show options dialog.", Toast.LENGTH_SHORT).show();
      }      
    });
    //init exit button
    Button exitBtn = (Button) findViewById(R.id.btn_exit);
    exitBtn.setOnClickListener(new View.OnClickListener() {      
      @Override
      public void onClick(View arg0) {
        // Stops the playback service before closing; onPause still runs and unbinds the
        // connection.
        Intent intent = new Intent(PlayActivity.this, PlayService.class);
        stopService(intent);
        PlayActivity.this.finish();
      }      
    });
  }
  
  /**
   * Creates the progress task and the connection once and keeps them across resumes, so
   * removeCallbacks always targets the same Runnable instance that was posted.
   */
  void init(){
    //reset updating play progress task
    if(mUpdateProgressTask == null){
      mUpdateProgressTask = new Runnable() {        
        @Override
        public void run() {
          if(MyApp.mService != null){
            // A duration of 0 ends the loop because nothing reposts the task. A max that differs
            // from the duration means another song is loaded, so the details are reset: for
            // example, a max of 180000 against a new duration of 200000 triggers updateSongDetail.
            int total = MyApp.mService.safeGetDuration();
            if(total != 0){
              if(mPlayProgressSb.getMax() != total){
                updateSongDetail();
              }else{
                // Progress moves only while the song plays and the screen is visible, but the task
                // keeps rescheduling itself either way.
                if(MyApp.mService.isPlaying() && MyApp.mIsVisible){
                  updatePlayProgress();
                }
              }
              mHandler.postDelayed(mUpdateProgressTask, 1000L);
            }            
          }
        }
      };
    }
    if(mConnection == null){
      mConnection = new ServiceConnection() {            
        @Override
        public void onServiceDisconnected(ComponentName arg0) { }
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
          //init playing music
          MyApp.mService = ((PlayService.ServiceBinder) service).getService();
          // Deferred through mHandler. After a stop in onResume the service is not playing, so it
          // prepares and starts the chosen song, then the progress loop begins.
          mHandler.post(new Runnable() {             
            @Override
            public void run() {
              if(!MyApp.mService.isPlaying()){                
                if(MyApp.mService.prepare()) MyApp.mService.start();                                
              }                          
              mHandler.postDelayed(mUpdateProgressTask, 1000L);
            }
          });          
        }
      };
    }
  }
  
  @Override
  protected void onResume() {
    super.onResume();    
    init();
    MyApp.mIsVisible = true;
    //check whether a song position was passed in
    int position = -1;
    Intent launchIntent = getIntent();
    if(launchIntent != null){
      position = launchIntent.getIntExtra(Constants.BUNDLE_SONG_POSITION, -1);
      // Clearing the intent keeps a later onResume from restarting the same song.
      setIntent(null);
    }
    Intent it = new Intent(this, PlayService.class);
    it.putExtra(Constants.BUNDLE_SONG_POSITION, position);
    // With a song given, a new service receives the position through the start intent, while a
    // running one is stopped and repositioned here.
    if(position >= 0){     
      //check play service instance and started or not
      if(MyApp.mService == null){
        startService(it);
      }else{
        MyApp.mService.stop();
        MyApp.mService.setPosition(position);
      }
    }
    // Binding happens on every resume and is paired with the unbind in onPause.
    bindService(it, mConnection, Context.BIND_AUTO_CREATE);
    initShuffleButton();
    initRepeatButton();
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    unbind();
  }
  
  /**
   * Marks the screen hidden and stops the progress loop; an exception from unbindService, for
   * example when no binding is active, is ignored.
   */
  void unbind(){
    MyApp.mIsVisible = false;
    // stop updating task
    mHandler.removeCallbacks(mUpdateProgressTask);
    // un-bind the service
    if (mConnection != null) {
      try{
        unbindService(mConnection);
      }
      catch (Exception e) { }
    }
  }
  
  /**
   * Managed dialogs are built once per id; onPrepareDialog refreshes the list each time the
   * playlist dialog is shown again.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case Constants.DIALOG_PLAYLIST:
        dialog = new AlertDialog.Builder(this)
            .setTitle("Playlist")
            .setView(mPlayListDialogView)
            .setPositiveButton(getString(R.string.dialog_playlist_positive_button_label), new DialogInterface.OnClickListener() {              
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The positive button empties the shared playlist, stops playback and closes the
                // screen.
                MyApp.mPlayList.clear();
                mPlayListAdapter.notifyDataSetChanged();
                MyApp.mService.stop();
                PlayActivity.this.finish();
              }
            })
            .setNegativeButton(getString(R.string.dialog_negative_button_label), new DialogInterface.OnClickListener() {              
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            })
            .create();
        break;     
      case Constants.DIALOG_PLAYLIST_OPTION:
        final CharSequence[] items = { "Play", "Remove" };
        dialog = new AlertDialog.Builder(this)    
            .setItems(items, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                // Item 0 is "Play": the service jumps to the pressed row and prepares it, and it
                // starts only if prepare succeeds.
                if(item == 0 && MyApp.mService != null){
                  MyApp.mService.stop();
                  MyApp.mService.setPosition(mPressedSongId);
                  if(MyApp.mService.prepare())
                    MyApp.mService.start();
                  //restart progress tracking, which a pause or the playlist's end has stopped
                  mHandler.removeCallbacks(mUpdateProgressTask);
                  mHandler.postDelayed(mUpdateProgressTask, 1000L);
                  // Closes the playlist dialog behind this option dialog once a song is chosen.
                  dismissDialog(Constants.DIALOG_PLAYLIST);
                }
                if(item == 1){
                  // Item 1 is "Remove": rows after the pressed one shift down by one index.
                  MyApp.mPlayList.remove(mPressedSongId);
                  mPlayListAdapter.notifyDataSetChanged();
                  int currentPosition = MyApp.mService.getPosition();
                  // Keeps the same song current after rows move: with current 3 and row 1 removed,
                  // the position becomes 2.
                  if(mPressedSongId < currentPosition) MyApp.mService.setPosition(currentPosition - 1);
                  // The playing song itself was removed, so playback stops and the progress loop
                  // halts before the next step is chosen.
                  if(mPressedSongId == currentPosition){
                    boolean isPlaying = MyApp.mService.isPlaying();
                    MyApp.mService.stop();
                    // stop updating task
                    mHandler.removeCallbacks(mUpdateProgressTask);
                    int sSize = MyApp.mPlayList.size();
                    // An empty list closes the screen; the size check below then skips the
                    // remaining steps.
                    if(sSize == 0) PlayActivity.this.finish();                    
                    if(sSize > 0){
                      // Moves the position back by one before asking hasNext: with current 2
                      // removed, the position becomes 1. When hasNext is false the screen closes.
                      MyApp.mService.setPosition(currentPosition - 1);
                      if(MyApp.mService.hasNext()){
                        // Keeps the earlier state: playback resumes only if the removed song was
                        // playing, otherwise the song is just prepared.
                        if(isPlaying){
                          if(MyApp.mService.prepare()){
                            MyApp.mService.start();
                            mHandler.postDelayed(mUpdateProgressTask, 1000L);
                          }
                        }else{                        
                          MyApp.mService.prepare();
                        }
                      }else{
                        PlayActivity.this.finish();
                      }
                    }
                  }
                }
              }
            }).create();
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    switch (id) {
      case Constants.DIALOG_PLAYLIST:                
        // The playlist may have changed since the dialog was last shown, so the list is refreshed
        // before it appears.
        mPlayListAdapter.notifyDataSetChanged();
        break;      
      default:
        break;
    }
    super.onPrepareDialog(id, dialog);
  }

  void initShuffleButton(){
    // Reads the flag from MyApp instead of the service, because onResume calls this before its
    // binding has connected.
    if(MyApp.mIsShuffle)
      mShuffleBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.shuffle_on));
    else
      mShuffleBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.shuffle_off));
  }
  
  /**
   * Sets the repeat image from MyApp.mRepeatMode; a value matching none of the three modes leaves
   * the image unchanged.
   */
  void initRepeatButton(){
    MyApp.RepeatMode mode = MyApp.mRepeatMode;
    if(mode == MyApp.RepeatMode.OFF)  mRepeatBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.repeat_off));
    if(mode == MyApp.RepeatMode.ONE) mRepeatBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.repeat_one));
    if(mode == MyApp.RepeatMode.ALL) mRepeatBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.repeat_all));
  }
  
  void updateSongDetail(){
    // Index 0 is the title, 1 the singer and 2 the album, and the cover file name is built from
    // the last two.
    final String[] songDetails = MyApp.mService.getSongDetail();
    mSongTitleTv.setText(songDetails[0]);
    mSongSingerTv.setText(songDetails[1]);
    mSongAlbumTv.setText(songDetails[2]);
    int total = MyApp.mService.safeGetDuration();
    mTotalTimeTv.setText(formatTime(total / 1000));
    // The max is the duration in milliseconds, which is the value the progress task compares
    // against to detect a new song.
    mPlayProgressSb.setMax(total);
    mPlayProgressSb.setProgress(0);
    mElapsedTimeTv.setText("0:00");
    //reset drawable and text view
    mSongAlbumIv.setImageDrawable(null);
    mEditMsgTv.setText("");
    //try to show album or try to find album from website
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        StringBuffer path = new StringBuffer(ALBUM_DIR);
        path.append(songDetails[2].replace(' ', '_')).append("#").append(songDetails[1].replace(' ', '_')).append("#").append(".jpg");
        Drawable drawable = Drawable.createFromPath(path.toString());
        if(drawable == null){
          // A blank album tag gives nothing to search with, so only the hint is shown.
          if(!songDetails[2].trim().equals("")){
            // Cancels and drops any earlier fetch so an older lookup can't replace the cover of
            // the song now shown.
            if(mFetchAlbumTaskRef != null){
              FetchAlbumTask task = mFetchAlbumTaskRef.get();
              if(task != null) task.cancel(true);
              mFetchAlbumTaskRef.clear();
              mFetchAlbumTaskRef = null;
            }
            mFetchAlbumTaskRef = new WeakReference<FetchAlbumTask>(new FetchAlbumTask(songDetails[2].replace(' ', '_'), songDetails[1].replace(' ', '_')));
            mFetchAlbumTaskRef.get().execute();            
          }else{
            mEditMsgTv.setText("Try to edit tags correctly to show album");
          }
        }else{
          mSongAlbumIv.setImageDrawable(drawable);
        }
      }
    }, 3000);   
  }
  
  /**
   * Progress and elapsed time both come from the service position in milliseconds, shown in whole
   * seconds.
   */
  void updatePlayProgress(){
    int current = MyApp.mService.safeGetPosition();    
    mPlayProgressSb.setProgress(current);
    mElapsedTimeTv.setText(formatTime(current / 1000));
  }
  
  /**
   * Canonical paths resolve "..", so a tag such as "../x" that lands outside ALBUM_DIR is refused;
   * an IOException also gives false.
   */
  private boolean isInAlbumDir(File file){
    try{
      String base = new File(ALBUM_DIR).getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(base);
    }catch(IOException e){
      return false;
    }
  }
  
  /**
   * Whole seconds become minutes and a zero-padded remainder: 125 becomes "2:05".
   */
  String formatTime(int secs){
    final int minutes = secs / 60;
    final int seconds = secs % 60;
    return String.format("%d:%02d", minutes, seconds);
  }

  /**
   * httpGet and br hold whichever request and reader are current, so releaseResource can close
   * them after either step.
   */
  class FetchAlbumTask extends AsyncTask<Void, Void, Boolean> {
    private String albumName;
    private String singerName;
    
    GetMethod httpGet;
    BufferedReader br;
    
    public FetchAlbumTask(String albumName, String singerName) {
      this.albumName = albumName;
      this.singerName = singerName; 
    }
    
    @Override
    protected Boolean doInBackground(Void... arg0) {
      //fetch link, then fetch album
      String link = fetchAlbumLink();
      // With no link found, the download is skipped and the task reports failure.
      return link != null ? fetchAlbum(link) : false;
    }    

    @Override
    protected void onPostExecute(Boolean isSuccess) {
      // albumName and singerName already have underscores, so this path matches the one
      // updateSongDetail checked.
      if(isSuccess){
        StringBuffer path = new StringBuffer(ALBUM_DIR);
        path.append(albumName).append("#").append(singerName).append("#").append(".jpg");
        Drawable drawable = Drawable.createFromPath(path.toString());
        mSongAlbumIv.setImageDrawable(drawable);
      }else{
        mEditMsgTv.setText("Try to edit tags correctly to show album");
      }
    }

    String fetchAlbumLink(){
      String resultLink = null;
      try{
        Parser parser = new Parser();
        StringBuffer url = new StringBuffer(getString(R.string.engine1_url1));
        // The search words are encoded as GBK, and the response body is read back with the same
        // charset.
        url.append("&p=1&t=8").append("&w=").append(URLEncoder.encode(albumName +" "+singerName, "GBK"));
        httpGet = new GetMethod(url.toString());
        MyApp.HTTP_CLIENT.executeMethod(httpGet);
        br = new BufferedReader(new InputStreamReader(httpGet.getResponseBodyAsStream(), "GBK"), 32768);
        String line = "";
        StringBuffer html = new StringBuffer();
        while ((line = br.readLine()) != null) {
          html.append(line);
        }
        parser.setInputHTML(html.toString());
        // Keeps only image tags whose init_src attribute ends in ".jpg".
        NodeList list = parser.parse(new NodeFilter(){
          private static final long serialVersionUID = -3940934771791355768L;
          @Override
          public boolean accept(Node node) {
            if(node instanceof ImageTag){
              ImageTag imgTag = (ImageTag) node;
              String link = imgTag.getAttribute("init_src");
              if(link != null && link.endsWith(".jpg")) return true;
            }
            return false;
          }
        });
        if(list != null && list.size() > 0){
          ImageTag imgTag = (ImageTag) list.elementAt(0);
          // Takes the first match; replaceFirst changes only the first "90" in that link, wherever
          // it appears.
          resultLink = imgTag.getAttribute("init_src").replaceFirst("90", "150");
        }
      }
      catch(Exception e){ }
      finally{
        // Closes the reader and the connection whether the lookup succeeded or not.
        releaseResource();
      }
      return resultLink;
    }
    
    boolean fetchAlbum(String link){
      StringBuffer path = new StringBuffer(ALBUM_DIR);
      path.append(albumName).append("#").append(singerName).append("#").append(".jpg");
      BufferedInputStream bis = null;
      BufferedOutputStream bos = null;
      File target = new File(path.toString());
      try {
        // Checked before any request, so a name that resolves outside ALBUM_DIR is never written.
        if(!isInAlbumDir(target)) return false;
        httpGet = new GetMethod(link);
        MyApp.HTTP_CLIENT.executeMethod(httpGet);
        int len = (int) httpGet.getResponseContentLength();
        // Downloads only when the server states a length from 1 to 102400 bytes; an unknown length
        // of -1 or a larger one is skipped.
        if(len > 0 && len <= 100 * 1024){
          bis = new BufferedInputStream(httpGet.getResponseBodyAsStream(), 8192);
          bos = new BufferedOutputStream(new FileOutputStream(target));
          byte[] buffer = new byte[8192];
          int bytesRead = 0;
          while ((bytesRead = bis.read(buffer)) > 0) {
            bos.write(buffer, 0, bytesRead);            
            // Counts down the stated length: a 5000-byte image read in 8192-byte chunks reaches 0
            // after one read.
            len -= bytesRead;
          }          
          // Returning here still runs the finally block, which closes and flushes the output
          // stream. A connection that closed midway leaves len above 0.
          if(len == 0) return true;
        }
      } catch (Exception e) {
      } finally {
        if(bis != null) try { bis.close(); } catch (Exception e) {}
        if(bos != null) try { bos.close(); } catch (Exception e) {}
        releaseResource();
      }
      // a partial image would stay cached as the album's cover
      if(bos != null) target.delete();
      return false;
    }
    
    void releaseResource(){
      if(br != null) try { br.close(); } catch (Exception e) {}      
      // Returns the HTTP connection to the shared client after each request.
      if(httpGet != null) httpGet.releaseConnection();
    }

  }//FetchAlbumTask
 
}//PlayActivity
