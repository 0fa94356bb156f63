/*
 * Holds app-wide constants: the splash colour and logo, the YouTube key, the default theme, two
 * timing values, and the broadcast and intent action names, most of them copied from BuildConfig
 * so that senders and the audio service use the same strings.
 */
package com.quaberio.data;

import android.graphics.Color;

import com.quaberio.ebsfm.BuildConfig;
import com.quaberio.ebsfm.R;

public class SharedData {

    public static final int SPLASH_BG_COLOR = Color.parseColor("#ffffff");

    public static final int SPLASH_LOGO = R.drawable.logo_splash;

    public static final String YOUTUBE_DEVELOPER_KEY = "YOUR_YOUTUBE_DEVELOPER_KEY";

    /**
     * Unlike the three actions below, this one is written as a literal; it equals
     * BuildConfig.METADATA_ACTION in this build.
     */
    public static final String METADATA_ACTION = "angkasa.METADATA";
    public static final String AUDIO_STREAM_ACTION = BuildConfig.AUDIO_STREAM_ACTION;
    public static final String AUDIO_VOLUME_ACTION = BuildConfig.AUDIO_VOLUME_ACTION;
    public static final String STOP_ACTION = BuildConfig.STOP_ACTION;

    public static final int DEFAULT_THEME = BuildConfig.DEFAULT_THEME;

    public static final long AUTO_UPDATE = 300000;

    public static final long AUTO_SLIDE_BANNER_TIME = 5000;

}
