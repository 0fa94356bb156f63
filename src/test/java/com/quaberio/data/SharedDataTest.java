/*
 * Checks under Robolectric that the constants in SharedData agree with the rest of the app. The
 * splash logo id must name the drawable logo_splash, and each action string must equal its
 * counterpart in BuildConfig or in MyAudioService.
 */
package com.quaberio.data;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.quaberio.ebsfm.BuildConfig;
import com.quaberio.service.MyAudioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedDataTest {

    @Test
    public void constantsMatchTheResourcesAndTheService() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // The id is checked by its type and entry name rather than its number, so the joined text
        // must read drawable/logo_splash.
        assertEquals("drawable/logo_splash", resources.getResourceTypeName(SharedData.SPLASH_LOGO)
                + "/" + resources.getResourceEntryName(SharedData.SPLASH_LOGO));
        assertEquals(BuildConfig.AUDIO_STREAM_ACTION, SharedData.AUDIO_STREAM_ACTION);
        assertEquals(MyAudioService.AUDIO_STREAM_ACTION, SharedData.AUDIO_STREAM_ACTION);
        assertEquals(MyAudioService.AUDIO_VOLUME_ACTION, SharedData.AUDIO_VOLUME_ACTION);
        assertEquals(MyAudioService.STOP_ACTION, SharedData.STOP_ACTION);
        assertEquals(MyAudioService.METADATA_ACTION, SharedData.METADATA_ACTION);
        assertEquals(BuildConfig.METADATA_ACTION, SharedData.METADATA_ACTION);
    }

}
