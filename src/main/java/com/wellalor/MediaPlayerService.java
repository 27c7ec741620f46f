package com.wellalor;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * This Service is used to host a single MediaPlayer and interface.
 *
 */
public class MediaPlayerService extends Service {
				
	// PRIVATE VARIABLES.....................................................................
	private MediaPlayer mediaPlayer;
	private boolean      bufferReady;
	private boolean		 preparedReady;
	private int 		 trackPos = 0;
	private int 		 trackIndex = -1;
	private boolean		 bFinalDuration = false;
	private boolean		 bStopped = false;
	private String 		 currentURL = null;
	
	/* Buffer percentage above which the buffer counts as ready */
	private static final int minBuffPercent = 10;
		
	
	// PUBLIC VARIABLES..................................................................
	public static MediaPlayerService mService = null;
	public static boolean mBound = false;
	
	/** delegate */
	private MediaPlayerServiceDelegate delegate;
	
	/** interface for call back mechanics */
	public interface MediaPlayerServiceDelegate {	
		void trackUpdated(int buffPercent);		
		void trackError(int errorCode);
		void trackEndedPlaying();
		void trackStartedLoading();
		void trackStartedPlaying();
		void trackPaused();
		void trackStopped();
		
		void updateDuration(int duration);
	}

	public static Intent createIntent(Context context) {
		Intent i = new Intent(context, MediaPlayerService.class);
		
		return i;
	}
	
	
	// CLASS CONSTRUCTORS....................................................................	
	public MediaPlayerService() {
		// Each instance owns one player. The instance built by the system for binding differs from
		// the one getInstance() creates, so the two hold separate players.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		bufferReady = false;
		preparedReady  = false;
	}
	
	
	// CLASS METHODS ........................................................................
	private static MediaPlayerService sharedInstance;

	
	/**
	 * Lazily creates a plain object that the system has not started as a Service. It shares no
	 * state with mService.
	 */
	public static MediaPlayerService getInstance() {
		if (sharedInstance == null) sharedInstance = new MediaPlayerService();
		return sharedInstance;
	}
	
	// This is the class we use to talk to the service
	public class LocalBinder extends Binder {
		MediaPlayerService getService() {
			return MediaPlayerService.this;
		}
	}
	
	// This constant is the service binder
	private final IBinder mBinder = new LocalBinder();
	
	// on bind
	@Override
	public IBinder onBind(Intent arg) {
		return mBinder;
	}
	
	// on destroy, free this instance's player
	@Override
	public void onDestroy() {
		mediaPlayer.release();
		super.onDestroy();
	}
	
	
	
	
	//////////////////////////////////////////////////////////////////////////////
	// METHODS DEFFERED TO THE MEDIA PLAYER.....................................	
	//////////////////////////////////////////////////////////////////////////////
	
	public void loadTrackURL(String trackURL) throws IOException {
		
		// reset out the media player and the prepared/buffer/duration status
		mediaPlayer.reset();
		bufferReady    = false;
		preparedReady  = false;
		bStopped       = false;
		bFinalDuration = false;
		
		// bind the prepared listener to trigger the call to play
		mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				
				// Set before play() so a caller checking readiness sees it once playback starts.
				// Play starts here rather than in loadTrackURL, which only queues the asynchronous
				// prepare.
				preparedReady = true;				
				if(!mp.isPlaying()) {					
					play();
				}
			}
		});
		
		
		// major error report (bind to notify the delegate)
		mediaPlayer.setOnErrorListener(new OnErrorListener(){
			@Override
			public boolean onError(MediaPlayer mp, int errorID, int extra) {
				
				if(delegate != null) {
					delegate.trackError(errorID);
				}
				
				
				// reset the player after the error
				mp.reset();
				
				// Returning false makes MediaPlayer also invoke the completion listener, so the
				// delegate gets trackEndedPlaying after trackError.
				return false;
			}
		});
		
		// report buffering progress to the delegate
		mediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if(delegate != null) {
					delegate.trackUpdated(percent);
					
					if(mp != null) {
						if(mp.isPlaying()) {
							// keep updating the duration until buffering reaches 100%
							if(!bFinalDuration && mp.getDuration() > 0) {
								delegate.updateDuration(mp.getDuration());
								if(percent == 100) bFinalDuration = true;
							}
						}
					}
				}
				
				// bufferReady is only ever set to true here, once more than 10% is buffered, and
				// goes back to false only when a new URL is loaded.
				if(percent > minBuffPercent) {
					bufferReady = true;
				}
							
			}
		});
		
		// bind a new observer to notify if we hit end of stream
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if(delegate != null) delegate.trackEndedPlaying();
			}	
		});
		
		// store the current url
		currentURL = trackURL;
		
		// API level 11 and lower streams over plain http instead of https
		if(Build.VERSION.SDK_INT <= 11) {
			// replace changes every "https" in the URL, not only the scheme.
			currentURL = trackURL.replace("https", "http");
		}
		
		// set the data source
		mediaPlayer.setDataSource(currentURL);
		
		// set the stream type
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		// async prepare this track
		mediaPlayer.prepareAsync();
		
		// Fires right after prepareAsync returns, before onPrepared, so trackStartedLoading always
		// precedes trackStartedPlaying.
		if(delegate != null) {
			delegate.trackStartedLoading();
		}
		
	}
	
	
	/** toggle the play pause state of the current track */
	public void togglePlayPause() {
		if(mediaPlayer.isPlaying()) pause();
		else play();
	}
	
	
	/** starts the audio playback */
	public void play() {			
		// Records which feed selection this playback belongs to, so the two selection checks below
		// can tell whether the selected item is the one loaded.
		trackIndex = FeedAccount.getInstance().getSelectionIndex(); 
		
		if(!mediaPlayer.isPlaying()) {
			// a stopped player must be prepared again; onPrepared then calls play()
			if(bStopped) {
				bStopped = false;
				mediaPlayer.prepareAsync();
				return;
			}
			mediaPlayer.start();
			if(delegate != null) {
					delegate.trackStartedPlaying();
			}
		}			
	}
	
	
	/** pauses the audio playback */
	public void pause() {
		if(mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			if(delegate != null) {
				delegate.trackPaused();
			}
		}	
	}
	
	
	/** stops the audio playback */
	public void stop() {
		if(mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			bStopped = true;
			if(delegate != null) {
				delegate.trackStopped();
			}	
		}	
	}
	
	
	/** resets the media player */
	public void reset() {
		mediaPlayer.reset();
	}
	
	
	/** release this media player instance */
	public void release() {
		mediaPlayer.release();
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	// GETTERS...........................................................	
	////////////////////////////////////////////////////////////////////////////
	public boolean isCurrentSelectionPlaying() {
		// Unlike the paused check, there is no trackIndex >= 0 guard. A matching -1 still needs
		// isPlaying() to be true.
		if(trackIndex == FeedAccount.getInstance().getSelectionIndex() && mediaPlayer.isPlaying()) {
			return true;
		}
		
		return false;
	}
	
	
	public boolean isCurrentSelectionPaused() {
		// trackIndex starts at -1, so before any play() nothing counts as paused, even if the
		// selection index is also -1.
		if(trackIndex >= 0 && trackIndex == FeedAccount.getInstance().getSelectionIndex() && !mediaPlayer.isPlaying()) {
			return true;
		}
		
		return false;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	// GETTERS............................................................
	////////////////////////////////////////////////////////////////////////////
	public String getCurrentURL() {
		return currentURL;
	}
	
	public MediaPlayer getMediaPlayer() { return mediaPlayer; }
	public int getTrackIndex() {return trackIndex;}
	
	
	////////////////////////////////////////////////////////////////////////////
	// SETTERS............................................................
	////////////////////////////////////////////////////////////////////////////
	public void setDelegate(MediaPlayerServiceDelegate delegate) {
		this.delegate = delegate;
	}
	
	public void setTrackIndex(int trackIndex) {
		this.trackIndex = trackIndex;
	}
	


	////////////////////////////////////////////////////////////////////////////
	// HANDLE SERVICE CONNECTIONS..........................................
	////////////////////////////////////////////////////////////////////////////
	public static ServiceConnection mConnection = new ServiceConnection() {
	
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the service, cast the IBinder and get the service instance
			LocalBinder binder = (LocalBinder) service;
			// Works only for in-process binding, where the IBinder is the LocalBinder returned by
			// onBind.
			mService = binder.getService();
			mBound = true;
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// mService is left set after disconnect, so check mBound before using it.
			mBound = false;
		}
	};

}
