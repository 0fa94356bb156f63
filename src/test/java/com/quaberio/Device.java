package com.quaberio;

import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The device's part that Robolectric leaves out: an MP3 decoder, and a main looper whose clock
 * keeps about the pace of real time, so that ExoPlayer and the network threads move together.
 */
public class Device {

    public static void addMp3Decoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mp3")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).build())
                .build());
        // Each frame in, 4608 bytes of silent PCM out.
        ShadowMediaCodec.addDecoder("mp3", new ShadowMediaCodec.CodecConfig(8192, 4608, (in, out) -> {
            in.position(in.limit());
            out.put(new byte[4608]);
        }));
    }

    /** Runs the main looper in steps of 100 ms until done; false when the time is up first. */
    public static boolean runUntil(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        return true;
    }

}
