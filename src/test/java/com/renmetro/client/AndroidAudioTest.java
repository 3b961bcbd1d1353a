/*
 * Drives AndroidAudio as the engine does, on a game screen launched from an empty patch catalogue,
 * and checks its effect limits, panning, pausing and music against Robolectric's SoundPool and
 * MediaPlayer shadows. Before each test, audio is shut down, the clock moves 60 s past earlier
 * tests, and the game is launched so MainActivity initializes AndroidAudio again. Reflection then
 * reaches the pool's SoundingStreams shadow.
 */
package com.renmetro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/** AndroidAudio as the engine calls it, once MainActivity has initialised it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidAudioTest.SoundingStreams.class)
public class AndroidAudioTest {
    /** Robolectric's SoundPool that also keeps which streams sound, as stop and autoPause/autoResume leave them. */
    @Implements(SoundPool.class)
    public static class SoundingStreams extends ShadowSoundPool {
        final Set<Integer> sounding = new HashSet<>();
        private final Set<Integer> paused = new HashSet<>();
        private int lastStream;

        /**
         * Stream ids run 1, 2, 3 and so on and are never reused; each new stream counts as
         * sounding until stop or autoPause.
         */
        @Override
        protected int _play(int soundId, float left, float right, int priority, int loop, float rate) {
            super._play(soundId, left, right, priority, loop, rate);
            sounding.add(++lastStream);
            return lastStream;
        }

        /**
         * Clears both sets, so a stream stopped while paused does not come back on autoResume.
         */
        @Implementation
        protected void stop(int stream) {
            sounding.remove(stream);
            paused.remove(stream);
        }

        @Implementation
        protected void autoPause() {
            paused.addAll(sounding);
            sounding.clear();
        }

        @Implementation
        protected void autoResume() {
            sounding.addAll(paused);
            paused.clear();
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<MainActivity> app;
    private SoundingStreams pool;
    private static long testStart;

    @Before
    public void startApp() throws Exception {
        AndroidAudio.shutdown();
        // AndroidAudio keeps its timing for the process while the clock starts again with each
        // test, so each test begins after every effect of the ones before it.
        testStart += 60_000;
        ShadowSystemClock.advanceBy(Duration.ofMillis(testStart));
        app = Launch.game(folder.newFolder().toPath());
        // soundPool is private and static; Shadow.extract gives the SoundingStreams shadow
        // registered by @Config.
        Field soundPool = AndroidAudio.class.getDeclaredField("soundPool");
        soundPool.setAccessible(true);
        pool = Shadow.extract(soundPool.get(null));
    }

    /** Effect files already loaded into the pool, by a looping play that no limit counts. */
    private String[] effects(int count) throws IOException {
        String[] paths = new String[count];
        for (int i = 0; i < count; i++) {
            paths[i] = folder.newFile().getPath();
            // Last argument 2 becomes SoundPool loop 1 (1 gives 0, 3 gives 2); the play waits for
            // notifyPathLoaded.
            AndroidAudio.playEffect(paths[i], 1f, 0f, 2);
            pool.notifyPathLoaded(paths[i], true);
        }
        // Only recorded playbacks are cleared; the looping streams stay in sounding, one per path.
        pool.clearPlayed();
        return paths;
    }

    private int played(String path) {
        return pool.getPathPlaybacks(path).size();
    }

    /**
     * Moves Robolectric's clock, against which the 100 ms windows in these tests are measured.
     */
    private static void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    @Test
    public void anEffectPlaysOnceLoadedAndTheSamePathWithin100msIsDropped() throws Exception {
        String path = folder.newFile().getPath();
        // Both calls on the unloaded path are held and play on load: the first as soundId 1, 0.5
        // on each channel from pan 0, priority 1 and loop 0.
        AndroidAudio.playEffect(path, 0.5f, 0f, 1);
        advance(100);
        AndroidAudio.playEffect(path, 0.4f, 0f, 1);
        assertEquals(0, played(path));
        pool.notifyPathLoaded(path, true);
        assertEquals(new ShadowSoundPool.Playback(1, 0.5f, 0.5f, 1, 0, 1f), pool.getPathPlaybacks(path).get(0));
        assertEquals(0.4f, pool.getPathPlaybacks(path).get(1).leftVolume, 0f);
        // The last accepted call was at +100, so +199 is 99 ms later and dropped, while +200 is
        // exactly 100 ms later and plays.
        advance(99);
        AndroidAudio.playEffect(path, 0.5f, 0f, 1);
        assertEquals(2, played(path));
        advance(1);
        AndroidAudio.playEffect(path, 0.5f, 0f, 1);
        assertEquals(3, played(path));
        AndroidAudio.playEffect(folder.getRoot() + "/missing.wav", 0.5f, 0f, 2);
        assertEquals(3, played(path));
    }

    @Test
    public void theBurstWindowIsFixed() throws Exception {
        String[] e = effects(6);
        // Five paths at one instant: four play and the fifth is refused by the burst limit.
        for (int i = 0; i < 5; i++) AndroidAudio.playEffect(e[i], 0.5f, 0f, 1);
        assertEquals(1, played(e[3]));
        assertEquals(0, played(e[4]));
        // The window does not slide: e[5] is refused at +99 and plays at +100, so the refused call
        // did not open e[5]'s own 100 ms window.
        advance(99);
        AndroidAudio.playEffect(e[5], 0.5f, 0f, 1);
        assertEquals(0, played(e[5]));
        advance(1);
        AndroidAudio.playEffect(e[5], 0.5f, 0f, 1);
        assertEquals(1, played(e[5]));
    }

    @Test
    public void sixteenVoicesCapQuietEffectsAndLoudOnesMayTakeFourMore() throws Exception {
        String[] e = effects(22);
        // Stepping 100 ms before every fourth play keeps each window at four, so only the voice
        // count limits these plays.
        for (int i = 0; i < 16; i++) {
            if (i % 4 == 0) advance(100);
            AndroidAudio.playEffect(e[i], 0.5f, 0f, 1);
            assertEquals(1, played(e[i]));
        }
        // Above four sounding effects a new one is scaled by sqrt(4 / (active + 1)).
        assertEquals(0.5f, pool.getPathPlaybacks(e[3]).get(0).leftVolume, 1e-4f);
        assertEquals(0.5f * (float) Math.sqrt(4 / 5f), pool.getPathPlaybacks(e[4]).get(0).leftVolume, 1e-4f);
        advance(100);
        AndroidAudio.playEffect(e[16], 0.5f, 0f, 1);
        assertEquals(0, played(e[16]));
        // e[17] to e[19] play, and e[20] gets a new window so that e[21] meets only the voice cap
        // and is refused as the 21st voice. e[17] came with 16 active, so its volume was 0.9 ×
        // sqrt(4 / 17) ≈ 0.44.
        for (int i = 17; i < 22; i++) {
            if (i == 20) advance(100);
            AndroidAudio.playEffect(e[i], 0.9f, 0f, 1);
        }
        assertEquals(1, played(e[20]));
        assertEquals(0, played(e[21]));
        // The priority follows the attenuated volume, which is no longer loud.
        assertEquals(1, pool.getPathPlaybacks(e[17]).get(0).priority);
    }

    @Test
    public void panAndLoopsReachSoundPool() throws Exception {
        String[] e = effects(3);
        // Pan 0.5 keeps the right channel at 0.8 and lowers the left to 0.8 × (1 − 0.5) = 0.4.
        AndroidAudio.playEffect(e[0], 0.8f, 0.5f, 1);
        assertEquals(new ShadowSoundPool.Playback(pool.getPathPlaybacks(e[0]).get(0).soundId, 0.4f, 0.8f, 2, 0, 1f),
                pool.getPathPlaybacks(e[0]).get(0));
        // Pan −3 acts as full left, giving 1 and 0.
        AndroidAudio.playEffect(e[1], 1f, -3f, 3);
        ShadowSoundPool.Playback looped = pool.getPathPlaybacks(e[1]).get(0);
        assertEquals(1f, looped.leftVolume, 0f);
        assertEquals(0f, looped.rightVolume, 0f);
        assertEquals(2, looped.loop);
        assertEquals(1, looped.priority);
    }

    @Test
    public void effectsAreDroppedWhileTheAppIsPausedAndStoppedOnesStayStoppedAfterIt() throws Exception {
        String[] e = effects(1);
        // Plays while paused are dropped, not held: after resume, one call gives exactly one play.
        app.pause();
        AndroidAudio.playEffect(e[0], 0.5f, 0f, 1);
        assertEquals(0, played(e[0]));
        app.resume();
        AndroidAudio.playEffect(e[0], 0.5f, 0f, 1);
        assertEquals(1, played(e[0]));
        // The two are the looping stream from effects() and this play.
        assertEquals(2, pool.sounding.size());
        // Both streams stop, and the following pause and resume must not bring them back through
        // the paused set.
        AndroidAudio.stopAllEffects();
        app.pause();
        app.resume();
        assertEquals(0, pool.sounding.size());
    }

    @Test
    public void musicOnTheSamePathOnlyChangesVolumeAndLoopingAndFollowsTheApp() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        String song = folder.newFile().getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AndroidAudio.playMusic(song, 0.5f, true);
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        // Neither the same path nor a missing file makes a second player; the first player takes
        // volume 0.8 and stops looping.
        AndroidAudio.playMusic(song, 0.8f, false);
        AndroidAudio.playMusic(folder.getRoot() + "/missing.ogg", 1f, true);
        assertEquals(1, players.size());
        assertEquals(0.8f, shadowOf(player).getLeftVolume(), 0f);
        assertFalse(player.isLooping());
        AndroidAudio.setMusicVolume(0.3f);
        assertEquals(0.3f, shadowOf(player).getRightVolume(), 0f);
        app.pause();
        assertFalse(player.isPlaying());
        app.resume();
        assertTrue(player.isPlaying());
        AndroidAudio.stopMusic();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void destroyingTheActivityShutsSoundDown() throws Exception {
        String[] e = effects(1);
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        String song = folder.newFile().getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AndroidAudio.playMusic(song, 0.5f, true);
        // MainActivity.onDestroy shuts AndroidAudio down: the player ends, and a later effect
        // makes no play.
        app.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        AndroidAudio.playEffect(e[0], 0.5f, 0f, 1);
        assertEquals(0, played(e[0]));
    }
}
