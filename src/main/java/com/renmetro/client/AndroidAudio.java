package com.renmetro.client;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** SoundPool plays the short effects; MediaPlayer owns the streamed music. */
public final class AndroidAudio {
    private static final String TAG = "Mobile2009Audio";
    private static final int MAX_STREAMS = 24;
    /**
     * Guards every static field here, including the state touched from SoundPool and MediaPlayer
     * callback threads.
     */
    private static final Object LOCK = new Object();
    private static SoundPool soundPool;
    private static final Map<String,Integer> soundIds = new HashMap<>();
    /**
     * Effects requested before their sample finished loading, keyed by SoundPool sample id; the
     * load listener plays them once and removes the entry.
     */
    private static final Map<Integer,List<PendingEffect>> pending = new HashMap<>();
    /** Stream ids that play returned, so stopAllEffects can stop them; ended ones stop as no-ops. */
    private static final List<Integer> streams = new ArrayList<>();
    private static String musicPath;
    private static MediaPlayer musicPlayer;
    private static float musicVolume = 1f;
    private static boolean musicReady;
    private static boolean appPaused;
    // Mixer headroom: up to 4 active effects play at full volume; above
    // that a new one-shot is scaled by sqrt(4 / (active + 1)).
    private static final float HEADROOM_VOICES = 4f;
    /**
     * A one-shot of the same path within 100 ms of the last accepted one is dropped.
     */
    private static final long SAME_EFFECT_GAP_MS = 100L;
    // At most BURST_MAX_EFFECTS one-shots may start within each
    // BURST_WINDOW_MS window; the rest are dropped before they reach
    // SoundPool.
    private static final int BURST_MAX_EFFECTS = 4;
    private static final long BURST_WINDOW_MS = 100L;
    // Voice governor for one-shots. activeEnds holds the end times of
    // effects that are still sounding:
    //   * count:   once MAX_ACTIVE_EFFECTS effects are active a new
    //              effect is dropped, unless it is loud (> 0.6), which
    //              may use up to 4 more slots;
    //   * weight:  above HEADROOM_VOICES active effects the new effect
    //              is attenuated by sqrt(HEADROOM_VOICES / (k + 1));
    //   * floor:   an effect attenuated below 0.02 is dropped.
    // Effect lengths come from the WAV header, cached per path.
    private static final int MAX_ACTIVE_EFFECTS = 16;
    /**
     * Larger than the highest governor cap of 16 + 4 = 20.
     */
    private static final long[] activeEnds = new long[64];
    private static int activeCount;
    private static final Map<String,Long> effectDurations = new HashMap<>();
    private static final long DEFAULT_EFFECT_MS = 900L;
    private static long burstWindowStart;
    private static int burstCount;
    /**
     * One entry per distinct path; entries are never removed.
     */
    private static final Map<String,Long> lastPlayedAt = new HashMap<>();

    private static final class PendingEffect {
        final float left, right; final int loops, priority;
        PendingEffect(float left, float right, int loops, int priority) { this.left=left; this.right=right; this.loops=loops; this.priority=priority; }
    }

    private AndroidAudio() {}

    public static void initialize(android.content.Context context) {
        synchronized (LOCK) {
            // Repeat calls do nothing until shutdown() sets soundPool back to null.
            if (soundPool != null) return;
            AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            // Beyond 24 streams SoundPool decides by stream priority, which is why loud one-shots
            // ask for priority 2.
            soundPool = new SoundPool.Builder().setMaxStreams(MAX_STREAMS).setAudioAttributes(attrs).build();
            soundPool.setOnLoadCompleteListener((pool, id, status) -> { synchronized (LOCK) {
                // If the app is paused when loading completes, the queued effects are discarded
                // rather than kept. A failed load drops them, forgets the path's sample so that a
                // later play loads it again, and logs.
                List<PendingEffect> queued = pending.remove(id); if (status == 0 && queued != null) { if (!appPaused) for (PendingEffect p : queued) streams.add(pool.play(id,p.left,p.right,p.priority,p.loops,1f)); return; }
                if (status != 0) { soundIds.values().remove(id); android.util.Log.e(TAG, "effect load failed id=" + id); }
            }});
            android.util.Log.i(TAG, "SoundPool initialized");
        }
    }

    /** Drops expired end times and returns how many effects are
     *  still sounding right now. */
    private static int pruneActive(long now) {
        int w = 0;
        // Compacts in place and keeps the order.
        for (int i = 0; i < activeCount; i++) if (activeEnds[i] > now) activeEnds[w++] = activeEnds[i];
        activeCount = w;
        return w;
    }

    private static void addActive(long end) {
        if (activeCount < activeEnds.length) { activeEnds[activeCount++] = end; return; }
        // Every slot still sounding: replace the one closest to
        // finishing -- it contributes the least remaining mix load.
        int oldest = 0;
        for (int i = 1; i < activeCount; i++) if (activeEnds[i] < activeEnds[oldest]) oldest = i;
        activeEnds[oldest] = end;
    }

    /** Real clip length from the RIFF fmt/data chunks, cached per path.
     *  Falls back to DEFAULT_EFFECT_MS when the file is not a readable WAV. */
    private static long effectDurationMs(String path) {
        Long cached = effectDurations.get(path);
        if (cached != null) return cached;
        long duration = DEFAULT_EFFECT_MS;
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(path, "r")) {
            byte[] head = new byte[12]; f.readFully(head);
            // Only RIFF/WAVE files are parsed; anything else keeps the default length.
            if (head[0]=='R' && head[1]=='I' && head[2]=='F' && head[3]=='F' && head[8]=='W' && head[9]=='A' && head[10]=='V' && head[11]=='E') {
                long len = f.length();
                long offset = 12, byteRate = 0;
                byte[] chunk = new byte[8];
                // Walks at most 16 chunks and never reads a chunk header past the end of the file.
                for (int i = 0; i < 16 && offset + 8 <= len; i++) {
                    f.seek(offset); f.readFully(chunk);
                    // Little-endian unsigned 32-bit. The top byte is widened to long so sizes of 2
                    // GiB and above stay positive.
                    long size = (chunk[4]&0xff) | ((chunk[5]&0xff)<<8) | ((chunk[6]&0xff)<<16) | ((chunk[7]&0xffL)<<24);
                    if (chunk[0]=='f' && chunk[1]=='m' && chunk[2]=='t' && chunk[3]==' ' && size >= 16) {
                        // fmt: byte rate at +8..11.
                        byte[] fmt = new byte[16]; f.readFully(fmt);
                        // For example, 44100 Hz, 16-bit stereo gives 176400 bytes per second.
                        byteRate = (fmt[8]&0xff) | ((fmt[9]&0xff)<<8) | ((fmt[10]&0xff)<<16) | ((fmt[11]&0xffL)<<24);
                    } else if (chunk[0]=='d' && chunk[1]=='a' && chunk[2]=='t' && chunk[3]=='a') {
                        // For example, 88200 data bytes at 176400 bytes/s give 500 ms, clamped to
                        // 80..8000 ms. A data chunk that comes before fmt leaves byteRate at 0, so
                        // the default length stays.
                        if (byteRate > 0) duration = Math.max(80, Math.min(8000, size * 1000L / byteRate));
                        break;
                    }
                    // Chunks are padded to an even length, so an odd size skips one extra byte.
                    offset += 8 + size + (size & 1);
                }
            }
        } catch (Exception ignored) {}
        // Fallback lengths are cached too, so each path is read from disk at most once, while LOCK
        // is held.
        effectDurations.put(path, duration);
        return duration;
    }

    /** Plays an effect at a clamped volume and pan; loops > 1 repeats
        it loops - 1 more times. */
    public static void playEffect(String path, float volume, float pan, int loops) {
        synchronized (LOCK) {
            // Calls made while paused are dropped, not queued.
            if (appPaused || soundPool == null || path == null) return;
            long now = android.os.SystemClock.uptimeMillis();
            // Looping effects bypass the same-effect gap and the burst cap.
            if (loops <= 1) {
                // The gap and the burst are recorded before the existence check and the governor,
                // so a one-shot dropped later still counts against both.
                Long last = lastPlayedAt.get(path);
                if (last != null && now - last < SAME_EFFECT_GAP_MS) return;
                // The window is fixed, not sliding. Starts at 0, 10, 20 and 30 ms pass and 40 ms
                // is dropped; the first call 100 ms or more after the window began opens a new
                // one.
                if (now - burstWindowStart >= BURST_WINDOW_MS) { burstWindowStart = now; burstCount = 0; }
                if (burstCount >= BURST_MAX_EFFECTS) return;
                burstCount++;
                lastPlayedAt.put(path, now);
            }
            Integer id = soundIds.get(path);
            // A path that is not loaded yet must exist on disk.
            if (id == null && !new java.io.File(path).isFile()) return;
            // Loops of 1 or less, including 0 and negatives, play once. Looping effects keep
            // priority 1.
            volume = clamp(volume); int priority = 1;
            if (loops <= 1) {
                // One-shots go through the voice governor.
                int active = pruneActive(now);
                // The cap is chosen from the clamped volume before any attenuation.
                int cap = MAX_ACTIVE_EFFECTS + (volume > 0.6f ? 4 : 0);
                if (active >= cap) return;
                // For example, with 8 active the factor is sqrt(4/9) ≈ 0.67, so 0.9 becomes 0.6.
                if (active >= HEADROOM_VOICES) volume *= (float) Math.sqrt(HEADROOM_VOICES / (active + 1f));
                if (volume < 0.02f) return;
                // Only one-shots are tracked, so looping effects never count toward the cap. The
                // priority below uses the attenuated volume.
                addActive(now + effectDurationMs(path));
                // Loud one-shots get a higher stream priority.
                priority = volume > 0.6f ? 2 : 1;
            }
            pan = Math.max(-1f, Math.min(1f, pan));
            // Pan in [-1, 1] attenuates the opposite channel.
            float left = volume * (pan > 0f ? 1f - pan : 1f);
            float right = volume * (pan < 0f ? 1f + pan : 1f);
            // SoundPool's loop count means extra repeats, so loops = 3 plays three times in total.
            int repeat = loops <= 1 ? 0 : loops - 1;
            // A sample that is still loading queues the request beside the first one.
            List<PendingEffect> loading = pending.get(id);
            if (loading != null) { loading.add(new PendingEffect(left,right,repeat,priority)); return; }
            if (id != null) { streams.add(soundPool.play(id,left,right,priority,repeat,1f)); return; }
            int loaded = soundPool.load(path,1);
            if (loaded == 0) { android.util.Log.e(TAG, "SoundPool rejected " + path); return; }
            // The path maps to the sample id before loading completes; this first request plays
            // from the load listener.
            soundIds.put(path, loaded); List<PendingEffect> q = new ArrayList<>(); q.add(new PendingEffect(left,right,repeat,priority)); pending.put(loaded,q);
        }
    }

    public static void stopAllEffects() {
        synchronized (LOCK) { if (soundPool != null) for (int stream : streams) soundPool.stop(stream); streams.clear(); }
    }

    public static void playMusic(String path, float volume, boolean loop) {
        synchronized (LOCK) {
            // A missing file leaves the current music untouched.
            if (path == null || !new java.io.File(path).isFile()) return;
            musicVolume = clamp(volume);
            // For the same path with a live player, only looping and volume change. It restarts
            // only when prepared, not paused and not already playing.
            if (musicPlayer != null && path.equals(musicPath)) {
                musicPlayer.setLooping(loop); musicPlayer.setVolume(musicVolume, musicVolume);
                if (musicReady && !appPaused && !musicPlayer.isPlaying()) musicPlayer.start();
                return;
            }
            // Also clears musicReady until the new player reports prepared.
            releaseMusicLocked();
            try {
                // Held in musicPlayer at once, so that the catch below releases it too.
                musicPlayer = new MediaPlayer();
                musicPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                musicPlayer.setDataSource(path); musicPlayer.setLooping(loop); musicPlayer.setVolume(musicVolume,musicVolume);
                musicPlayer.setOnPreparedListener(prepared -> { synchronized (LOCK) {
                    // A newer music selection can release the previous
                    // MediaPlayer before its prepare callback arrives.
                    if (musicPlayer != prepared) return;
                    musicReady = true;
                    if (!appPaused) try { prepared.start(); android.util.Log.i(TAG, "music started " + new java.io.File(path).getName() + " volume=" + musicVolume); } catch (IllegalStateException e) { android.util.Log.e(TAG, "music start failed " + path, e); }
                }});
                musicPlayer.setOnErrorListener((p,what,extra) -> { android.util.Log.e(TAG, "music error what=" + what + " extra=" + extra); return false; });
                // Prepare asynchronously so the caller never blocks on a large stream.
                musicPlayer.prepareAsync(); musicPath = path;
                android.util.Log.i(TAG, "music queued " + new java.io.File(path).getName());
            }
            catch (Exception e) { android.util.Log.e(TAG, "cannot play music " + path, e); releaseMusicLocked(); }
        }
    }
    public static void setMusicVolume(float volume) { synchronized (LOCK) { musicVolume = clamp(volume); if (musicPlayer != null) musicPlayer.setVolume(musicVolume, musicVolume); }}
    public static void stopMusic() { synchronized (LOCK) { releaseMusicLocked(); }}

    public static void setAppPaused(boolean paused) { synchronized (LOCK) {
        // A repeated call with the same state does nothing.
        if (appPaused == paused) return; appPaused = paused;
        if (soundPool != null) { if (paused) soundPool.autoPause(); else soundPool.autoResume(); }
        // Only a prepared player is touched. One still preparing starts itself from the prepared
        // listener if the app is no longer paused.
        if (musicPlayer != null && musicReady) try { if (paused && musicPlayer.isPlaying()) musicPlayer.pause(); else if (!paused && !musicPlayer.isPlaying()) musicPlayer.start(); } catch (IllegalStateException e) { android.util.Log.w(TAG, "music lifecycle transition failed", e); }
    }}

    public static void shutdown() { synchronized (LOCK) {
        releaseMusicLocked();
        if (soundPool != null) { soundPool.release(); soundPool = null; }
        // Sample and stream ids are only valid for the released pool. Durations, gap times and
        // active end times are kept.
        soundIds.clear(); pending.clear(); streams.clear();
    }}

    private static void releaseMusicLocked() {
        // stop() throws IllegalStateException in some player states; ignoring it still lets reset
        // and release run.
        if (musicPlayer != null) { try { musicPlayer.stop(); } catch (IllegalStateException ignored) {}
            musicPlayer.reset(); musicPlayer.release(); musicPlayer = null; }
        // Cleared even without a player, so the next playMusic always builds a new one.
        musicPath = null; musicReady = false;
    }

    private static float clamp(float value) { return Math.max(0f, Math.min(1f, value)); }
}
