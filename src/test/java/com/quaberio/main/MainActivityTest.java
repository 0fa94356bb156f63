/*
 * Checks MainActivity's launch rule under Robolectric. With no stream playing, creating the
 * activity starts MyAudioService with the stream action and first sets the service's static URL
 * from the stream_url string. Once the shared player mode says playing, a second launch starts
 * nothing.
 */
package com.quaberio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.quaberio.data.SharedData;
import com.quaberio.ebsfm.R;
import com.quaberio.service.MyAudioService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        // msPlayerMode is a static field set by hand below, so it is put back to PLAYER_STOP for
        // the tests that follow.
        MyAudioService.msPlayerMode = MyAudioService.PLAYER_STOP;
    }

    @Test
    public void launchStartsTheStationUnlessAStreamPlays() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, MyAudioService.class), started.getComponent());
        assertEquals(SharedData.AUDIO_STREAM_ACTION, started.getAction());
        assertEquals(app.getString(R.string.stream_url), MyAudioService.URL);

        // Setting the mode by hand stands in for a running stream; isMediaPlaying then reports
        // true.
        MyAudioService.msPlayerMode = MyAudioService.PLAYER_PLAYING;
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first launch's intent was already taken off Robolectric's queue of started services,
        // so null here means the second launch started nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

}
