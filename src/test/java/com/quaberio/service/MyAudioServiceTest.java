/*
 * Drives MyAudioService under Robolectric against a local StationServer that streams silent MP3
 * frames and serves a status page, with a fake MP3 decoder so ExoPlayer can reach the ready state.
 * Each test hands intents straight to onStartCommand through start, which builds the service on
 * first use. It then reads back the status broadcasts, the notification and the service's static
 * fields. Device.runUntil pumps the main looper at real-time pace while the player and network
 * threads work. setUp points the static URL at a fresh server and clears the last scraped stream,
 * and tearDown stops any service a test made and then the server.
 */
package com.quaberio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.quaberio.Device;
import com.quaberio.ebsfm.BuildConfig;
import com.quaberio.ebsfm.R;
import com.quaberio.main.MainActivity;
import com.sun.net.httpserver.HttpServer;

import net.moraleboost.streamscraper.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class MyAudioServiceTest {

    /**
     * The song title the station reports; the metadata test looks for it in the broadcast Stream.
     */
    private static final String TITLE = "Silence, Part 1";

    /**
     * Gives the createDirectory checks a scratch folder for each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer station;
    /**
     * Null until start first builds it; tearDown uses this to decide whether a stop intent is
     * needed.
     */
    private MyAudioService service;

    @Before
    public void setUp() throws Exception {
        Device.addMp3Decoder();
        // Port 0 takes a free port, which is read back from the server's address to build the URL.
        station = StationServer.start(0, TITLE);
        MyAudioService.URL = "http://127.0.0.1:" + station.getAddress().getPort() + "/";
        // mLastStream is static, so a stream scraped in an earlier test would otherwise still be
        // there.
        MyAudioService.mLastStream = null;
    }

    @After
    public void tearDown() {
        if (service != null) {
            // The stop intent releases the player and clears the metadata downloader, as the stop
            // test checks, before the server they read from goes away.
            start(new Intent(BuildConfig.STOP_ACTION));
        }
        // A delay of 0 means the server waits no time for open exchanges to finish.
        station.stop(0);
    }

    /** Hands the intent to the service as Android does, creating the service first. */
    private int start(Intent intent) {
        // Only the first intent builds and creates the service; later intents reuse the same
        // instance, and every call passes start id 1.
        if (service == null) {
            service = Robolectric.buildService(MyAudioService.class, intent).create().get();
        }
        return service.onStartCommand(intent, 0, 1);
    }

    private void play() throws Exception {
        start(new Intent(BuildConfig.AUDIO_STREAM_ACTION));
        // Waits up to 20 s of real time for a SUCCESS status; the assert fails if it never comes.
        assertTrue(Device.runUntil(20000, () -> statuses().contains("SUCCESS")));
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        // Keeps every broadcast Robolectric recorded in this test with the given action, in the
        // order sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    /** The extra of each status broadcast: SHOW_LOADING, SUCCESS, error, STOPPED or COMPLETED. */
    private List<String> statuses() {
        List<String> keys = new ArrayList<>();
        // The status is the key of the extra, not its value, so listing the keys in broadcast
        // order gives the sequence, e.g. [SHOW_LOADING, SUCCESS].
        for (Intent intent : broadcasts(BuildConfig.AUDIO_STREAM_ACTION)) {
            keys.addAll(intent.getExtras().keySet());
        }
        return keys;
    }

    private Notification notification() {
        // The shadow returns null when no notification with this id is shown, which the stop test
        // relies on.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(MyAudioService.NOTIFICATION_ID);
    }

    /** A released ExoPlayer ends its playback thread. */
    private static void assertReleased(SimpleExoPlayer player) throws InterruptedException {
        Thread thread = player.getPlaybackLooper().getThread();
        // The playback looper's thread gets up to 5 s to end; if it is still alive after that, the
        // player was not released.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void playReportsSuccessOnlyOnceTheStreamIsReady() throws Exception {
        play();
        // The exact list shows that no other status came between loading and success, and the
        // READY state below shows that SUCCESS came once the stream could play.
        assertEquals(Arrays.asList("SHOW_LOADING", "SUCCESS"), statuses());
        assertEquals(Player.STATE_READY, MyAudioService.exoPlayer.getPlaybackState());
        assertEquals(MyAudioService.PLAYER_PLAYING, MyAudioService.msPlayerMode);
        Notification notification = notification();
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        // Tapping the notification reopens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The player is taken first because the static field may change once the service handles
        // the next intent.
        SimpleExoPlayer player = MyAudioService.exoPlayer;
        start(new Intent(BuildConfig.AUDIO_STREAM_ACTION));
        assertReleased(player);
    }

    @Test
    public void songTitleIsBroadcastWhilePlaying() throws Exception {
        play();
        // The metadata broadcast can come some time after SUCCESS, so this waits up to 10 s more
        // while the scraper reads the station's /7.html.
        assertTrue(Device.runUntil(10000, () -> !broadcasts(MyAudioService.METADATA_ACTION).isEmpty()));
        Stream stream = (Stream) broadcasts(MyAudioService.METADATA_ACTION).get(0).getSerializableExtra("stream");
        // toString puts a comma after the song, e.g. song=Silence, Part 1, listeners=..., so this
        // shows the whole title arrived, its own inner comma included.
        assertTrue(stream.toString(), stream.toString().contains("song=" + TITLE + ","));
        // The broadcast Stream and the one the service kept must print alike.
        assertEquals(stream.toString(), MyAudioService.mLastStream.toString());
    }

    @Test
    public void stopEndsPlaybackMetadataNotificationAndService() throws Exception {
        play();
        // Taken before the stop, since the stop sets exoPlayer to null.
        SimpleExoPlayer player = MyAudioService.exoPlayer;
        start(new Intent(BuildConfig.STOP_ACTION));
        // No looper is pumped after the stop, so STOPPED is already broadcast by the time
        // onStartCommand returns.
        assertEquals(Arrays.asList("SHOW_LOADING", "SUCCESS", "STOPPED"), statuses());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertNull(MyAudioService.exoPlayer);
        assertNull(MyAudioService.mMetaDataDownloader);
        assertNull(notification());
        // The service ended itself through stopSelf rather than being stopped from outside.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(MyAudioService.PLAYER_STOP, MyAudioService.msPlayerMode);
        assertReleased(player);
    }

    @Test
    public void callStopsPlaybackAndIdleStartsItAgain() {
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        // No looper is pumped, so the stream is still loading here and no SUCCESS is ever
        // broadcast.
        start(new Intent(BuildConfig.AUDIO_STREAM_ACTION));
        SimpleExoPlayer player = MyAudioService.exoPlayer;
        // The shadow calls the phone-state listeners at once, so ringing stops the loading player
        // within this call.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(Arrays.asList("SHOW_LOADING", "STOPPED"), statuses());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        // Answering while stopped keeps the stream due at idle.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // At idle after a call that stopped the stream, the service asks to be started again with
        // the stream action; the intent waits on Robolectric's queue.
        assertEquals(BuildConfig.AUDIO_STREAM_ACTION, shadowOf(app).getNextStartedService().getAction());

        // That intent was only queued, never handed to the service, so nothing is playing now;
        // ringing interrupts nothing and idle starts nothing.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void exoPlayerErrorFallsBackToMediaPlayer() throws Exception {
        // The stream URL now points at the HTML status page, which ExoPlayer cannot play, so its
        // error path runs.
        MyAudioService.URL += "7.html";
        // Robolectric's MediaPlayer plays only sources registered in advance; this gives the URL
        // 1000 ms of media and no preparation delay, so the fallback prepares and then completes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MyAudioService.URL),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        start(new Intent(BuildConfig.AUDIO_STREAM_ACTION));
        SimpleExoPlayer player = MyAudioService.exoPlayer;
        assertTrue(Device.runUntil(10000, () -> statuses().contains("COMPLETED")));
        // SUCCESS here comes from the fallback MediaPlayer, and COMPLETED follows once its 1000 ms
        // of media has run out.
        assertEquals(Arrays.asList("SHOW_LOADING", "SUCCESS", "COMPLETED"), statuses());
        assertReleased(player);

        // Starting again releases the fallback's MediaPlayer.
        MediaPlayer fallback = MyAudioService.mediaPlayer;
        start(new Intent(BuildConfig.AUDIO_STREAM_ACTION));
        // State END means release was called on the fallback.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(fallback).getState());
    }

    @Test
    public void failedFallbackReportsTheStreamingError() throws Exception {
        MyAudioService.URL += "7.html";
        // No MediaInfo is registered for this URL, so the fallback MediaPlayer fails as well.
        start(new Intent(BuildConfig.AUDIO_STREAM_ACTION));
        assertTrue(Device.runUntil(10000, () -> statuses().contains("error")));
        // Pumps one more second with nothing to wait for, so a late status would still show up in
        // the list below.
        Device.runUntil(1000, () -> false);
        assertEquals(Arrays.asList("SHOW_LOADING", "error"), statuses());
        // The second broadcast carries the error_streaming text as the value of its error extra.
        assertEquals(app.getString(R.string.error_streaming),
                broadcasts(BuildConfig.AUDIO_STREAM_ACTION).get(1).getStringExtra("error"));
        assertEquals(MyAudioService.PLAYER_STOP, MyAudioService.msPlayerMode);
    }

    @Test
    public void volumeSetsTheMusicStream() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Two levels in turn show the volume follows each intent and not just the first; the level
        // travels as a string, e.g. "7" for level 7.
        for (String volume : new String[] {"7", "3"}) {
            start(new Intent(BuildConfig.AUDIO_VOLUME_ACTION).putExtra("VOLUME", volume));
            assertEquals(Integer.parseInt(volume), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    @Test
    public void helpersAndStickyRestart() throws Exception {
        MyAudioService.msPlayerMode = MyAudioService.PLAYER_STOP;
        assertFalse(MyAudioService.isMediaPlaying());
        // Loading counts as playing too, so MainActivity also holds back while a stream is still
        // loading.
        MyAudioService.msPlayerMode = MyAudioService.PLAYER_LOADING;
        assertTrue(MyAudioService.isMediaPlaying());
        MyAudioService.msPlayerMode = MyAudioService.PLAYER_PLAYING;
        assertTrue(MyAudioService.isMediaPlaying());

        File folder = new File(temp.getRoot(), "radio/cache");
        // Creates the missing parent radio as well as cache; the second call on an existing folder
        // must not throw.
        MyAudioService.createDirectory(folder.getPath());
        assertTrue(folder.isDirectory());
        MyAudioService.createDirectory(folder.getPath());
        File file = temp.newFile();
        try {
            // A path under a plain file can't become a folder, so createDirectory throws with this
            // message.
            MyAudioService.createDirectory(new File(file, "cache").getPath());
            fail();
        } catch (Exception e) {
            assertEquals("Please insert sd card", e.getMessage());
        }

        // A null intent, as Android passes when it restarts a sticky service, and an intent with
        // no action both return START_STICKY and send no broadcast.
        assertEquals(Service.START_STICKY, start(null));
        assertEquals(Service.START_STICKY, start(new Intent()));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

}
