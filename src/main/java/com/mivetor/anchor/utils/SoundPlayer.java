/*
 * Singleton around one SoundPool that preloads the three call sounds at construction. A map keyed
 * by raw resource id holds, for each sound, its pool sample id, its latest stream id and whether
 * loading succeeded. The load-complete callback marks a sound ready, and playSound and stopSound
 * act only on ready sounds. The length of the call-ended sound is measured separately with a
 * MediaPlayer.
 */
package com.mivetor.anchor.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.mivetor.anchor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoundPlayer {
    private static SoundPlayer instance;
    private SoundPool soundPool;
    private HashMap<Integer, SoundState> streams;
    private List<Integer> soundIds;
    /**
     * This is the call-ended sound's length in milliseconds, and it stays 0 until initSoundPool
     * runs.
     */
    private int duration = 0;

    private class SoundState {
        private int soundId;
        private int streamId;
        private boolean loaded;

        public SoundState(int soundId, boolean loaded) {
            this.soundId = soundId;
            this.loaded = loaded;
        }

        public int getSoundId() {
            return soundId;
        }

        public void setSoundId(int soundId) {
            this.soundId = soundId;
        }

        public int getStreamId() {
            return streamId;
        }

        public void setStreamId(int streamId) {
            this.streamId = streamId;
        }

        public boolean isLoaded() {
            return loaded;
        }

        public void setLoaded(boolean loaded) {
            this.loaded = loaded;
        }
    }

    private SoundPlayer(Context context) {
        soundIds = new ArrayList<>();
        soundIds.add(R.raw.outgoing_call_sound);
        soundIds.add(R.raw.ringing_sound);
        soundIds.add(R.raw.call_ended_sound);
        initSoundPool(context);
    }

    public static synchronized SoundPlayer getInstance(Context context) {
        if (null == instance) {
            instance = new SoundPlayer(context);
        }
        return instance;
    }

    /**
     * Initialize SoundPool object.
     * @param context
     */
    private void initSoundPool(Context context) {
        MediaPlayer durationPlayer = MediaPlayer.create(context, R.raw.call_ended_sound);
        // The MediaPlayer is used only to read the length and is released at once.
        duration = durationPlayer.getDuration();
        durationPlayer.release();

        // Allows up to 10 simultaneous streams, routed through the voice-call audio stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_VOICE_CALL, 100);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // The callback's sampleId is matched against the ids returned by load, and status
                // 0 means loading succeeded.
                SoundState state = findStateByLoadId(sampleId);
                if (null != state) {
                    state.setLoaded((0 == status));
                }
            }
        });

        // load the sounds
        streams = new HashMap<>();
        for (int i = 0; i < soundIds.size(); ++i) {
            // Each sound starts with sample id 0 and is not loaded, so the checks in playSound and
            // stopSound skip it until its load completes.
            streams.put(soundIds.get(i), new SoundState(0, false));
        }

        int count = 0;
        for (Map.Entry<Integer, SoundState> entry : streams.entrySet()) {
            // The third argument is the load priority; count gives 1, 2 and 3 in the map's
            // iteration order.
            entry.getValue().setSoundId(soundPool.load(context, entry.getKey(), ++count));
        }
    }

    private SoundState findStateByLoadId(int loadId) {
        for (Map.Entry<Integer, SoundState> entry : streams.entrySet()) {
            SoundState found = entry.getValue();
            if (found.getSoundId() == loadId) {
                return found;
            }
        }
        return null;
    }

    /**
     * Play a sound, optionally looping.
     *
     * @param soundId
     * @param looping
     */
    public void playSound(int soundId, boolean looping) {
        if (null != soundPool) {
            SoundState state = streams.get(soundId);
            if (state.getSoundId() > 0 && state.isLoaded()) {
                // Plays at 0.99 volume on both channels with priority 1 and normal rate. A loop
                // value of -1 repeats forever and 0 plays once.
                int streamId = soundPool.play(state.getSoundId(), 0.99f, 0.99f, 1, (looping ? -1 : 0), 1f);
                // This overwrites the previous stream id, so stopSound can only reach the most
                // recent playback of this sound.
                streams.get(soundId).setStreamId(streamId);
            }
        }
    }

    /**
     * Stop a sound by definitively stopping its stream.
     *
     * @param soundId
     */
    public void stopSound(int soundId) {
        if (null != soundPool) {
            SoundState state = streams.get(soundId);
            if (state.getSoundId() > 0 && state.isLoaded()) {
                // Before the first play the stored stream id is still 0, so this stop targets no
                // playing stream.
                soundPool.stop(state.getStreamId());
            }
        }
    }

    public int getDuration() {
        return this.duration;
    }
}
