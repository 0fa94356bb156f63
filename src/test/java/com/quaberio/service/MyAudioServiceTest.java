package com.quaberio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.android.exoplayer2.Player;
import com.quaberio.Device;
import com.quaberio.ebsfm.BuildConfig;
import com.quaberio.ebsfm.R;
import com.quaberio.main.MainActivity;
import com.sun.net.httpserver.HttpServer;

import net.moraleboost.streamscraper.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class MyAudioServiceTest {

    private static final String TITLE = "Silence, Part 1";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer station;
    private MyAudioService service;

    @Before
    public void setUp() throws Exception {
        Device.addMp3Decoder();
        station = StationServer.start(0, TITLE);
        MyAudioService.URL = "http://127.0.0.1:" + station.getAddress().getPort() + "/";
        MyAudioService.mLastStream = null;
    }

    @After
    public void tearDown() {
        if (service != null) {
            start(new Intent(BuildConfig.STOP_ACTION));
        }
        MyAudioService.quicklyStopPlayer();
        station.stop(0);
    }

    /** Hands the intent to the service as Android does, creating the service first. */
    private int start(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(MyAudioService.class, intent).create().get();
        }
        return service.onStartCommand(intent, 0, 1);
    }

    private void play() throws Exception {
        start(new Intent(BuildConfig.AUDIO_STREAM_ACTION));
        assertTrue(Device.runUntil(20000, () -> statuses().contains("SUCCESS")));
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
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
        for (Intent intent : broadcasts(BuildConfig.AUDIO_STREAM_ACTION)) {
            keys.addAll(intent.getExtras().keySet());
        }
        return keys;
    }

    @Test
    public void playReportsSuccessOnlyOnceTheStreamIsReady() throws Exception {
        play();
        assertEquals(Arrays.asList("SHOW_LOADING", "SUCCESS"), statuses());
        assertEquals(Player.STATE_READY, MyAudioService.exoPlayer.getPlaybackState());
        assertEquals(MyAudioService.PLAYER_PLAYING, MyAudioService.msPlayerMode);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(MyAudioService.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void songTitleIsBroadcastWhilePlaying() throws Exception {
        play();
        assertTrue(Device.runUntil(10000, () -> !broadcasts(MyAudioService.METADATA_ACTION).isEmpty()));
        Stream stream = (Stream) broadcasts(MyAudioService.METADATA_ACTION).get(0).getSerializableExtra("stream");
        assertTrue(stream.toString(), stream.toString().contains("song=" + TITLE + ","));
        assertEquals(stream.toString(), MyAudioService.mLastStream.toString());
    }

}
