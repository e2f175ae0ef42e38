package com.bririzo.merp.ui.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import androidx.annotation.RawRes;

/**
 * Plays one short sound (e.g. the scan beep) with little delay. {@link #release()} when done.
 */
public class SoundPlayer {
    private final SoundPool mSoundPool;
    private final int mSoundId;
    private volatile boolean mLoaded;

    public SoundPlayer(Context context, @RawRes int sound) {
        mSoundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        mSoundPool.setOnLoadCompleteListener((pool, sampleId, status) -> mLoaded = status == 0);
        mSoundId = mSoundPool.load(context, sound, 1);
    }

    /**
     * Plays the sound once; nothing while it is still loading.
     */
    public void play() {
        if (mLoaded) {
            mSoundPool.play(mSoundId, 1f, 1f, 1, 0, 1f);
        }
    }

    public void release() {
        mLoaded = false;
        mSoundPool.release();
    }
}
