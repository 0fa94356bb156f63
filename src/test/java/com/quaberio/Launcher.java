package com.quaberio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quaberio.data.SharedData;
import com.quaberio.main.MainActivity;
import com.quaberio.service.MyAudioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app as a user would, with Robolectric as the device, for -Dseconds
 * (30 by default), and prints each broadcast the app sends. Android's part: an MP3 decoder, each
 * service intent handed to MyAudioService, and the main looper kept at the pace of real time.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private final Application app = RuntimeEnvironment.getApplication();
    private MyAudioService service;
    private int startId;

    @Test
    public void run() throws Exception {
        Device.addMp3Decoder();
        IntentFilter filter = new IntentFilter(SharedData.AUDIO_STREAM_ACTION);
        filter.addAction(SharedData.METADATA_ACTION);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (String key : intent.getExtras().keySet()) {
                    System.out.println("broadcast " + intent.getAction() + " " + key + "=" + intent.getExtras().get(key));
                }
            }
        }, filter);
        Robolectric.buildActivity(MainActivity.class).setup();
        Device.runUntil(1000 * Long.getLong("seconds", 30), () -> {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (service == null) {
                    service = Robolectric.buildService(MyAudioService.class, intent).create().get();
                }
                service.onStartCommand(intent, 0, ++startId);
            }
            return false;
        });
    }

}
