/*
 * Plays an internet radio stream in a started service and reports progress by broadcasts. A start
 * intent with the stream action reads the static URL, tries ExoPlayer first and switches to a
 * MediaPlayer on any ExoPlayer error. Either path ends in the shared onPrepared, which marks the
 * mode as playing and starts a thread that scrapes stream metadata every five seconds. The
 * players, URL, mode, metadata thread and last scraped stream are static, so other classes can
 * read and stop playback without binding. A call-state listener stops playback on ringing or
 * off-hook and restarts it once the line is idle.
 */
package com.quaberio.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.quaberio.ebsfm.BuildConfig;
import com.quaberio.ebsfm.R;
import com.quaberio.main.MainActivity;
import com.quaberio.theme.ThemeManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import net.moraleboost.streamscraper.ScrapeException;
import net.moraleboost.streamscraper.Scraper;
import net.moraleboost.streamscraper.Stream;
import net.moraleboost.streamscraper.scraper.ShoutCastScraper;

public class MyAudioService extends Service implements
	    MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
	    MediaPlayer.OnCompletionListener {

	/**
	 * The class's own METADATA_ACTION names the metadata broadcasts; action checks and status
	 * broadcasts use the BuildConfig values, which hold the same strings in this build.
	 */
	public static final String AUDIO_STREAM_ACTION = "angkasa.AUDIO_STREAM";
	public static final String AUDIO_VOLUME_ACTION = "angkasa.AUDIO_VOLUME_ACTION";
	public static final String METADATA_ACTION = "angkasa.METADATA";
	public static final String STOP_ACTION = "angkasa.STOP_ACTION";

	private static final String TAG = "MyAudioService";

	private static MyAudioService msAudioService;
	private static Context msContext;
	public static MediaPlayer mediaPlayer;
	public static SimpleExoPlayer exoPlayer;
	/**
	 * Must be set before a stream-action intent arrives; initMediaPlayer, the MediaPlayer path and
	 * the metadata scraper all read it.
	 */
	public static String URL;
	private final int RETRY_TIME = 10;
	private int mCurrRetryTime = 0;
	private final long DELAY_RETRY = 5 * 1000;
	private Handler mHandler = new Handler();
	NotificationManager notificationManager;

	public static final int PLAYER_STOP = 0;
	public static final int PLAYER_LOADING = 1;
	public static final int PLAYER_PLAYING = 2;

	/**
	 * Moves to LOADING in initMediaPlayer, to PLAYING in onPrepared, and back to STOP in onError,
	 * quicklyStopPlayer and stopPlayer.
	 */
	public static int msPlayerMode;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static boolean isMediaPlaying() {
		Log.e(TAG, "@@@ isMediaPlaying mode="+msPlayerMode);
		// LOADING counts as playing here, so callers see true from the moment a stream is
		// requested.
		if (msPlayerMode == PLAYER_STOP) return false; else return true;
	}

    /**
     * Returns quietly when the path already exists; it throws only when mkdirs fails to create it.
     */
    public static void createDirectory(String path) throws Exception {
        File dir = new File(path);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new Exception("Please insert sd card");
            }
        }
    }

	@Override
	public void onCreate() {
		super.onCreate();

		Log.e(TAG, "onCreate");
		// Both statics point at the live instance so static code and the phone listener can reach
		// the service.
		msContext = this;
		msAudioService = this;
		setPhoneListener();
		notificationManager = (NotificationManager) msContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent; it is ignored, and the service stays alive
		// until an explicit stop.
		if (intent == null || intent.getAction() == null) {
		    return Service.START_STICKY;
        }

		String action = intent.getAction();
		Log.e(TAG, "onStartCommand "+action);

		if (action.equals(BuildConfig.AUDIO_STREAM_ACTION)) {
            // A request without retry=true resets the retry counter, so only a retry request keeps
            // the count.
            if (intent.getBooleanExtra("retry", false)) {
            } else {
                mCurrRetryTime = 0;
            }

            // Exceptions are only logged, and msPlayerMode keeps whatever initMediaPlayer had
            // already set.
            try {

				initMediaPlayer();

            } catch (IllegalArgumentException e) {
                System.out.println(e);
                e.printStackTrace();
            } catch (IllegalStateException e) {
                System.out.println(e);
                e.printStackTrace();
            } catch (IOException e) {
                System.out.println(e);
                e.printStackTrace();
            }

		} else if (action.equals(BuildConfig.AUDIO_VOLUME_ACTION)) {
			// VOLUME must hold a decimal integer; setVolume applies it as an absolute STREAM_MUSIC
			// index.
			setVolume(intent.getStringExtra("VOLUME"));
		} else if (action.equals(BuildConfig.STOP_ACTION)) {
		    stopPlayer();
        }
		return Service.START_STICKY;
	}

	private void initMediaPlayer() throws IllegalArgumentException,
            IllegalStateException, IOException {
        Log.e(TAG, "initMediaPlayer "+URL);
		// The loading broadcast goes out before any player work, so the UI shows progress even if
		// a later step throws.
		msPlayerMode = PLAYER_LOADING;
		Intent broadcastIntent = new Intent(BuildConfig.AUDIO_STREAM_ACTION);
		broadcastIntent.putExtra("SHOW_LOADING", true);
		sendBroadcast(broadcastIntent);

		// The previous ExoPlayer and MediaPlayer are released first so two streams never play at
		// once.
		if (exoPlayer != null) {
			exoPlayer.stop();
			exoPlayer.release();
			exoPlayer = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		exoPlayer = new SimpleExoPlayer.Builder(this).build();
		exoPlayer.addListener(mExoPlayerEventListener);
		// Produces DataSource instances through which media data is loaded.
		DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
				this, Util.getUserAgent(this, this.getClass().getSimpleName()));

		// Produces Extractor instances for parsing the media data.
		DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

		// This is the MediaSource representing the media to be played.
		ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(
				dataSourceFactory).createMediaSource(Uri.parse(URL));

		exoPlayer.prepare(audioSource);
		// With playWhenReady set, reaching STATE_READY fires onPlayerStateChanged, which calls
		// onPrepared; nothing here waits for it.
		exoPlayer.setPlayWhenReady(true);

		// The app name serves as both the channel ID and the builder's channel, so the two always
		// match.
		String CHANNEL_ID = getString(R.string.app_name);
		Intent notificationIntent = new Intent(msContext, MainActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts instead
		// of adding new ones.
		PendingIntent pendingIntent = PendingIntent.getActivity(msContext, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the NotificationChannel
			CharSequence name = getString(R.string.app_name);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
			mChannel.setDescription("Best radio in Surabaya");

			// Register the channel with the system. You can't change the importance
			// or other notification behaviors after this.
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			// Creating a channel whose ID already exists does not add a second one, so calling
			// this on every start is harmless.
			notificationManager.createNotificationChannel(mChannel);
		}
		NotificationCompat.Builder myNotification = new NotificationCompat.Builder(
				this, CHANNEL_ID)
				.setSmallIcon(ThemeManager.getNotificationIcon())
				.setContentTitle(getString(R.string.app_name))
				.setContentText("Playing...")
				.setTicker(ThemeManager.getStationName())
				.setContentIntent(pendingIntent).setPriority(NotificationCompat.PRIORITY_DEFAULT);

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

		// The fixed ID makes each new stream replace the single notification, and stopPlayer
		// cancels it by the same ID.
		notificationManager.notify(NOTIFICATION_ID, myNotification.build());
	}


	public static final int NOTIFICATION_ID = 234211213;

	/**
	 * Runs only from onPlayerError; it releases the failed ExoPlayer and retries the same URL with
	 * the platform player.
	 */
	private void doBackupWithMediaPlayer() {
		if (exoPlayer != null) {
			exoPlayer.stop();
			exoPlayer.release();
			exoPlayer = null;
		}

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		try {
			Log.e(TAG, "!!!!!!!!!TRIED WITH MEDIA PLAYER URL="+URL);
			mediaPlayer.setDataSource(MyAudioService.URL);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnCompletionListener(this);
			// The listeners are set first because prepareAsync returns at once and later reports
			// through onPrepared or onError.
			mediaPlayer.prepareAsync();
			mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					// Returning false marks info events as unhandled; nothing reacts to them.
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// A setup failure, such as a malformed URL, is reported like a playback error (what
			// and extra both 0): the mode becomes STOP and the error broadcast is sent.
			onError(mediaPlayer, 0, 0);
		}
	}

	/**
	 * Shared success path for both players: ExoPlayer reaches it through the READY state,
	 * MediaPlayer through onPrepared(MediaPlayer).
	 */
	public void onPrepared() {
		Log.e(TAG, "*****onPrepared");

        if (exoPlayer != null) {
            Log.e(TAG, "onPrepared with exoPlayer");
        }

        if (mediaPlayer != null) {
            Log.e(TAG, "onPrepared with mediaPlayer");
        }

		// Both players are null after a stop, so a callback arriving late must not switch the mode
		// back to PLAYING.
		if (mediaPlayer == null && exoPlayer == null) {
            Log.e(TAG, "onPrepared ---false callback");
            return;
        }

		isGettingCallbacks = true;
		mCurrRetryTime = 0;
		msPlayerMode = PLAYER_PLAYING;
		Intent broadcastIntent = new Intent(
				BuildConfig.AUDIO_STREAM_ACTION);
		broadcastIntent.putExtra("SUCCESS", true);
		sendBroadcast(broadcastIntent);

		// The old thread is only flagged, so it may finish its current scrape or sleep before
		// exiting while the new one starts.
		if (mMetaDataDownloader!=null) {
            Log.e(TAG, "onPrepared --metadownloader STOP!!");
			mMetaDataDownloader.mIsStopped = true;
			mMetaDataDownloader = null;
		} else {
            Log.e(TAG, "onPrepared --metadownloader is null!!");
        }

		mMetaDataDownloader = new MetaDataDownloader();
		mMetaDataDownloader.start();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "MediaPlayer onError");
		msPlayerMode = PLAYER_STOP;
		Intent broadcastIntent = new Intent(
				BuildConfig.AUDIO_STREAM_ACTION);
		broadcastIntent.putExtra("error", getString(R.string.error_streaming));
		sendBroadcast(broadcastIntent);

		// Returning false tells MediaPlayer the error was not handled, so onCompletion also runs
		// and a COMPLETED broadcast follows the error one.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Playback starts before the shared handler runs, so SUCCESS is broadcast only once audio
		// is actually starting.
		mp.start();
		onPrepared();
	}

	public static MetaDataDownloader mMetaDataDownloader;
	/**
	 * Holds the most recent scraped stream so a screen opened later can show metadata without
	 * waiting for the next broadcast.
	 */
	public static Stream mLastStream;

	private class MetaDataDownloader extends Thread {
		public volatile boolean mIsStopped = false;

		@Override
		public void run() {
			super.run();

			// The volatile flag is checked once per pass, so setting it stops the loop after at
			// most one more scrape and five-second sleep.
			while (!mIsStopped) {
                Log.e(TAG, "**MetaDataDownloader*** mIsStopped="+mIsStopped);
                Scraper scraper = new ShoutCastScraper();
				try {
					// The URI is rebuilt from the static URL on every pass, so a URL changed by a
					// new request is picked up on the next scrape.
					Stream[] streamList = scraper.scrape(new URI(URL));
					// Each stream in the result is broadcast separately, and mLastStream ends up
					// holding the last one.
					for (Stream stream : streamList) {
						mLastStream = stream;
						Log.e(TAG, stream.toString());
						Intent broadcastIntent = new Intent(
								METADATA_ACTION);
						broadcastIntent.putExtra("stream", stream);
						sendBroadcast(broadcastIntent);
					}
				} catch (ScrapeException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
			Log.e(TAG, "@@@@**MetaDataDownloader*** mIsStopped="+mIsStopped);
		}

	}

	private void setVolume(String p_volume) {
		Log.e(TAG, "!!!!!!!!!!setVolume " + p_volume);
		int newVolume = Integer.parseInt(p_volume);

		AudioManager aManager = (AudioManager) getApplicationContext()
				.getSystemService(Context.AUDIO_SERVICE);
		// Flags 0 change the volume without showing the system volume UI or playing a sound.
		aManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
	}

	/**
	 * Only onPlayerStateChanged and onPlayerError act; the other callbacks are required by the
	 * interface and do nothing.
	 */
	Player.EventListener mExoPlayerEventListener = new Player.EventListener() {
		@Override
		public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

		}

		@Override
		public void onLoadingChanged(boolean isLoading) {

		}

		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
			Log.e(TAG, "@@@@@@@@@@@@@@ onPlayerStateChanged playWhenReady="+playWhenReady+", playbackState="+playbackState+" @@@@@@@@@@");
			// Runs once the stream is ready while playWhenReady is true; buffering, the end and the
			// idle state after an error report nothing. Each call restarts the metadata thread.
			if (playWhenReady && playbackState == Player.STATE_READY) {
				onPrepared();
			}
		}

		@Override
		public void onRepeatModeChanged(int repeatMode) {

		}

		@Override
		public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

		}

		@Override
		public void onPlayerError(ExoPlaybackException error) {
            // Any ExoPlayer error switches to MediaPlayer without changing msPlayerMode, which
            // stays LOADING until that player succeeds or fails.
            doBackupWithMediaPlayer();
		}

		@Override
		public void onPositionDiscontinuity(int reason) {

		}

		@Override
		public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

		}

		@Override
		public void onSeekProcessed() {

		}
	};

	/**
	 * Only stops and releases the players and resets the mode. No notification, metadata thread or
	 * broadcast is touched.
	 */
	public static void quicklyStopPlayer() {
		Log.e(TAG, "quicklyStopPlayer");
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
        msPlayerMode = PLAYER_STOP;
	}

	/**
	 * Stops exoPlayer and mediaPlayer through quicklyStopPlayer, then metadata, clears the
	 * notification, resets the mode, stops the service and broadcasts STOPPED.
	 */
	private void stopPlayer() {
		Log.e(TAG, "*****stopPlayer******");
		// Player release comes first, so a prepare callback already queued finds both players null
		// and is dropped by onPrepared.
		quicklyStopPlayer();
		// Cancels notification, informing the user that the service is
		// destroyed.
		if (mMetaDataDownloader!=null) {
            Log.e(TAG, "stopPlayer --metadownloader STOP!!");
			mMetaDataDownloader.mIsStopped = true;
			mMetaDataDownloader = null;
		} else {
            Log.e(TAG, "stopPlayer --metadownloader is null!!");
        }

		notificationManager.cancel(NOTIFICATION_ID);

		msPlayerMode = PLAYER_STOP;

		// stopSelf ends the started state, but the listener registered in onCreate keeps its
		// reference, which lets a call ending restart playback.
		stopSelf();

		Intent broadcastIntent = new Intent(BuildConfig.AUDIO_STREAM_ACTION);
		broadcastIntent.putExtra("STOPPED", true);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy");
	}

	TelephonyManager telephonyManager;

	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		// Remembers across call states whether the call interrupted playback, so IDLE knows
		// whether to resume.
		private boolean isPreviouslyPlaying;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				Log.e(TAG, "#####################CALL_STATE_RINGING#####################");
				if (msPlayerMode != PLAYER_STOP) {
					Log.e(TAG, "-stop player");
					isPreviouslyPlaying = true;
					// Goes through the static instance and not the enclosing one; both point at
					// this service while it is running.
					msAudioService.stopPlayer();
				} else {
					Log.e(TAG, "-not playing. ignore");
					isPreviouslyPlaying = false;
				}
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				Log.e(TAG, "#########################CALL_STATE_IDLE########################");
				if (isPreviouslyPlaying) {
					Log.e(TAG, "-play now!!!!!");
					isPreviouslyPlaying = false;
					// Resumes with a plain stream request that has no retry extra, so the retry
					// counter resets and the stream comes from the static URL.
					Intent i = new Intent(MyAudioService.this,
							MyAudioService.class);
					i.setAction(BuildConfig.AUDIO_STREAM_ACTION);
					startService(i);
				} else {
					Log.e(TAG, "-previous not play!!!!!");
				}
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				Log.e(TAG, "#######################CALL_STATE_OFFHOOK##################");
				// For example: while playing, RINGING stops playback and sets the flag; on
				// answering, OFFHOOK finds the mode STOP and leaves the flag true; at IDLE the
				// stream restarts.
				if (msPlayerMode != PLAYER_STOP) {
					Log.e(TAG, "-stop player");
					isPreviouslyPlaying = true;
					msAudioService.stopPlayer();
				} else {
					Log.e(TAG, "-not playing. ignore");
				}
			} else {
				Log.e(TAG, "#######################"+state+"##################");
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	private void setPhoneListener() {
		Log.e(TAG, "setPhoneListener");
		// When the device has no telephony service, no listener is registered and calls never
		// pause playback.
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			telephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.e(TAG, "##########onCompletion##########");
		Intent broadcastIntent = new Intent(
				BuildConfig.AUDIO_STREAM_ACTION);
		broadcastIntent.putExtra("COMPLETED", true);
		sendBroadcast(broadcastIntent);
	}

	boolean isGettingCallbacks = false;


}
