package com.brimezo.android.aim;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Random;

public class PlayService extends Service {

	private static MediaPlayer mMediaPlayer;	
	private int mPlayPosition;//current index of music in playlist.
	private NotificationManager mNotifMgr;

	//for leave or receive phone call automatically play/pause.
	private PhoneStateListener mPhoneStateListener;
	private TelephonyManager mTelephonyManager;
	private final IBinder mBinder = new ServiceBinder();

	public class ServiceBinder extends Binder{
		public PlayService getService(){
			return PlayService.this;
		}
	}
	public void onCreate(){		
		mNotifMgr  =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);	
		// The player is static, so it outlives a service instance. It is created here only when
		// onDestroy has not nulled it.
		if(mMediaPlayer == null) mMediaPlayer = new MediaPlayer(); 

		/*
		 * when some error occurred during playing,i just reset the media player.
		 * return true: indicate that no completion notification sent.
		 */
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){				
			public boolean onError(MediaPlayer mp, int what, int extra){
				reset();
				return true;
			}
		});
		//when finish a song,this service will get noticed and play next song,then run next.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){		
			public void onCompletion(MediaPlayer mp) {			
				// The handler is bound to the thread running the callback, so the next song is
				// prepared after onCompletion returns.
				final Handler handler = new Handler();
				handler.post(new Runnable() {															
					public void run() {
						if(hasNext()){						
							if(prepare())
								start();
						}
						else{
							clearNotif();
							//here the current track position will be reduced 1 , otherwise current song will be skipped.
							setPosition(getPosition()-1);
						}
					}
				});							
			}
		});
		//set up the listener for phone call state change. 
		mTelephonyManager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		mPhoneStateListener=new PhoneStateListener(){
			private boolean mShouldResume=false;
			private boolean mIncommingCall=false;
			@Override
			public void onCallStateChanged(int state,String incomingNumber){
				switch(state){
				case TelephonyManager.CALL_STATE_IDLE://no call
					mIncommingCall=false;
					resumeIfNeeded();
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					mIncommingCall=true;
					pauseIfNeeded();
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					// OFFHOOK after RINGING means an incoming call was answered, and that was
					// already paused on ringing. Only an outgoing call pauses here.
					if(!mIncommingCall){//call out
						pauseIfNeeded();
					}
					break;
				}				
			}

			//inline utility methods.
			private void pauseIfNeeded()
			{
		    	// Records whether music was playing when the call began. Resume happens only if it
		    	// was.
		    	mShouldResume=isPlaying();
		    	if(mShouldResume)
		    	{
		    		if(isPlaying()) pause();
		    		else start();
		    	}
			}
			private void resumeIfNeeded()
			{
		    	if(mShouldResume)
		    	{
		    		mShouldResume=false;
		    		if(isPlaying()) pause();
		    		else start();			    		
		    	}			
			}			
		};
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	//when bind to the notification ui,then play the song of notification ui.
	public IBinder onBind(Intent intent) {
		// -1 means no index was passed, and the current position is kept.
		int index = intent.getIntExtra(Constants.BUNDLE_SONG_POSITION, -1);
		if(index >= 0)//might update notification ui.
			mPlayPosition = index;	
		return mBinder;
	}
	public void onDestroy(){
		super.onDestroy();	
		//remove call state listener to prevent resume/pause.
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		//clear notification
		clearNotif();
		//clear play list
		MyApp.mPlayList.clear();
		//release media player
		if(mMediaPlayer != null){
			stop();			
			release();
		}
		// A released player cannot be reused, so the next onCreate must build a new one.
		mMediaPlayer = null; 
		//clear reference of the service
		MyApp.mService = null;
	}
	public void start(){	
		try{
			mMediaPlayer.start();	
			showNotif();				
		}catch(Exception e){}	
	}
	public void pause(){
		try{				
			mMediaPlayer.pause();
			clearNotif();
		}catch(Exception e){}
	}
	public boolean prepare(){
		boolean isSucceed = false;
		try{
			String path = MyApp.mPlayList.get(mPlayPosition).get(Constants.FILE_PATH).toString();		
			// setDataSource needs an idle player, so any loaded song is reset first. Returns false
			// if the position is out of range or the file fails to load.
			reset();//be ready to begin new song.
			mMediaPlayer.setDataSource(path);	
			mMediaPlayer.prepare();
			isSucceed = true;
		}catch(Exception e){}
		return isSucceed;
	}
	public void reset(){
		try{
			mMediaPlayer.reset();
		}catch(Exception e){}
	}
	public boolean seekTo(int position){	
		boolean isSucceed = false;
		try{
			 mMediaPlayer.seekTo(position);
			 isSucceed = true; 
		}catch(Exception e){}
		return isSucceed;
		
	}	
	public void stop(){
		try{					
			mMediaPlayer.stop();
		}catch(Exception e){}
		finally{
			reset();	
			clearNotif();
		}
	}
	public void release(){	
		try{
			mMediaPlayer.release();
		}catch(Exception e){}
	}
	public boolean isPlaying(){
		boolean isPlaying = false;
		try{
			isPlaying = mMediaPlayer.isPlaying();
		}catch(Exception e){}
		return isPlaying;
	}
	public boolean isPaused(){
		boolean isPaused = false; 
		try{
			// Paused means a song is still loaded (duration above 0). safeGetDuration gives 0 when
			// getDuration throws, which counts as stopped.
			if(!isPlaying() && safeGetDuration() > 0) 
				isPaused = true;
			
		}catch (Exception e) {	}
		return isPaused;
	}
	public boolean isStopped(){
		boolean isStopped = false;
		try{
			if(!isPlaying() && safeGetDuration() == 0)
				isStopped = true;
		}catch (Exception e) {	}
		return isStopped;
	}
	public boolean isShuffle(){
		return MyApp.mIsShuffle;
	}
	public void setShuffle(boolean isShuffle){
		MyApp.mIsShuffle = isShuffle;
	}
	public MyApp.RepeatMode getRepeatMode(){
		return MyApp.mRepeatMode;
	}
	public void setRepeatMode(MyApp.RepeatMode repeat){
		MyApp.mRepeatMode = repeat;
	}
	public int safeGetDuration(){
		int duration = 0;
		try{
			duration = mMediaPlayer.getDuration();
		}catch (Exception e) {}
		return duration;
	}
	public int safeGetPosition(){
		int position = 0;
		try{
			position = mMediaPlayer.getCurrentPosition();
		}catch (Exception e) {}
		return position;
	}

	/*
	 * return false if the playlist is empty;
	 * otherwise move to the previous (or a random) song, wrapping to the last one, and return true.
	 */
	public boolean previous(){
		boolean isSucceed = false;
		if(MyApp.mPlayList.size() == 0){
			//nop
		}
		else{
			// Read before prepare, because prepare resets the player and playback stops.
			boolean isPlaying = isPlaying();
			if(!isShuffle()){	
				mPlayPosition --;
				if(mPlayPosition < 0) 
					mPlayPosition = ( MyApp.mPlayList.size() -1);
			}
			else mPlayPosition = (new Random().nextInt(MyApp.mPlayList.size()));
			prepare();
			if(isPlaying) start();
			isSucceed = true;
		}		
		return isSucceed;
	}

	/*
	 * return false if the playlist is empty;
	 * otherwise move to the next (or a random) song, wrapping to the first one, and return true.
	 */
	public boolean next(){
		boolean isSucceed = false;
		if(MyApp.mPlayList.size() == 0){
			//nop	
		}
		else{
			boolean isPlaying = isPlaying();
			if(!isShuffle()){
				mPlayPosition ++;
				if(mPlayPosition > (MyApp.mPlayList.size() -1))
					mPlayPosition = 0;			
			}
			else{
				mPlayPosition = new Random().nextInt(MyApp.mPlayList.size());
			}
			// Returns true even when prepare fails.
			prepare();
			if(isPlaying) start();
			isSucceed = true;
		}
		return isSucceed;
	}
	public int getPosition(){
		return this.mPlayPosition;
	}
	public void setPosition(int position){
		mPlayPosition = position;
	}
	/*
	 * current position will be updated.
	 * return true if has the next, otherwise false.
	 */
	public boolean hasNext(){
		// Advances the position as a side effect. With OFF and no shuffle, size 3 and position 2
		// gives 3, so it returns false. With ALL it wraps 2 to 0. Any other repeat mode leaves the
		// position unchanged, so the same song plays again.
		int playlistSize = MyApp.mPlayList.size();
		if(MyApp.mRepeatMode == MyApp.RepeatMode.OFF){
			if(MyApp.mIsShuffle){
				// Random.nextInt throws on 0, so an empty playlist must return before it.
				if(playlistSize == 0) return false;
				mPlayPosition = (new Random().nextInt(playlistSize));
			}else	mPlayPosition ++;
		}
		if(MyApp.mRepeatMode == MyApp.RepeatMode.ALL){
			if(MyApp.mIsShuffle){
				if(playlistSize == 0) return false;
				mPlayPosition = (new Random().nextInt(playlistSize));
			}else{
				mPlayPosition ++;
				if(mPlayPosition >= playlistSize)
					mPlayPosition = 0;
			}

		}
		return (mPlayPosition < playlistSize);
	}

	/*
	 * return song detail info from playlist by current position.
	 * if possible,return an array size of 3: arr[0] contains the title, arr[1] the singer, arr[2] the album;
	 * otherwise playback is stopped and each entry contains "".
	 */
	public String[] getSongDetail(){
		String[] arr = null;
		// A position past the end stops playback and yields blank texts rather than throwing.
		if(mPlayPosition < MyApp.mPlayList.size()){
			HashMap<String,Object> row = MyApp.mPlayList.get(mPlayPosition);
			String songTitle = row.get(Constants.MUSIC_NAME).toString();		
			String songSinger = row.get(Constants.SINGER_NAME).toString();
			String songAlbum = row.get(Constants.ALBUM_NAME).toString();
			arr = new String[]{songTitle, songSinger, songAlbum};
		}
		else{
			this.stop();
			arr = new String[]{"","",""};
		}

		return arr;	
	}
	
	/*
	 * show the status and normal notifications ,the latter is singer name and song name.
	 */
	private void showNotif(){
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.play_notif);
		String[] arr = this.getSongDetail();
		views.setTextViewText(R.id.song_name, arr[0]);
		views.setTextViewText(R.id.singer_name, arr[1]);
		Notification notif = new Notification(R.drawable.aim_small, null, System.currentTimeMillis());	
		notif.contentView = views;
		// Ongoing and no-clear keep the notification until clearNotif cancels id 30.
		notif.flags |= Notification.FLAG_ONGOING_EVENT;
		notif.flags |= Notification.FLAG_NO_CLEAR;
		Context context = this.getApplicationContext();
		Intent intent = new Intent(context, PlayActivity.class);
		// CLEAR_TOP reuses an existing PlayActivity instead of stacking another.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		notif.contentIntent = PendingIntent.getActivity(context, 0, intent , 0);
		mNotifMgr.notify(Constants.NOTIF_ID_PLAY, notif);	
	}

	void clearNotif(){
		mNotifMgr.cancel(Constants.NOTIF_ID_PLAY);
	}
	public void setCompletionListener(MediaPlayer.OnCompletionListener listener){
		// Replaces the auto-advance listener set in onCreate.
		mMediaPlayer.setOnCompletionListener(listener);
	}
	

}
