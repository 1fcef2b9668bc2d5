/*
 * Drives the app's audio from four MediaPlayer slots (gameplay track, menu loop, pause-overlay
 * loop and a faded selection preview), a SoundPool for short effects, audio focus, and a library
 * of two bundled tracks plus user imports, with settings kept in SharedPreferences. The
 * constructor loads saved settings, imports, order and cycle exclusions; init then starts music
 * for the current mode. Mode switches, lifecycle hooks and selection calls read shared flags to
 * choose which player should sound and pause the others rather than releasing them, so positions
 * survive. Players prepare asynchronously, and their callbacks check player identity or a
 * generation counter so that callbacks from replaced players do nothing. Changes reach the UI
 * through Listener as JSON state, track ids and library events.
 */
package com.quamelio.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full MediaPlayer-based audio service for CASCADE.
 * 
 * Handles background music (selection, playback, cycling, imports),
 * low-latency sound effects via SoundPool, audio-focus management,
 * preview-on-select, and persistence of all audio settings.
 */
public final class MusicController {

    /**
     * Receives every outward notification; the controller reads the field once into a local in
     * each notify helper and skips the call while no listener is set.
     */
    public interface Listener {
        /**
         * Receives the object built by getAudioStateJson, sent after nearly every playback or
         * settings change.
         */
        void onPlaybackState(String stateJson);
        /**
         * Sent when the selected track changes: by startTrack, by a menu selection before its
         * preview, and when a removed import was the selection.
         */
        void onTrackChanged(String id);
        /**
         * Sent after cycle membership, order or removal changes; imports report through
         * onAudioAdded instead.
         */
        void onAudioListChanged();
        /**
         * Reached from a failed track open in startTrack and from failed imports, both with a
         * user-facing message.
         */
        void onAudioError(String message);
        /** Called on the UI thread after a track is successfully imported. */
        void onAudioAdded(String id);
    }

    // ── Constants ────────────────────────────────────────────────────────

    private static final String TAG = "CascadeAudio";

    /**
     * Each name loads from "sfx/<name>.wav" in loadSfx and is the key that playSfx accepts; a name
     * whose load fails is simply absent from sfxIds.
     */
    private static final String[] SFX_NAMES = {
        "button_click", "game_over", "line_clear", "single_line_clear",
        "double_line_clear", "triple_line_clear", "four_lines_clear",
        "hold", "immediate_drop",  "pause_menu_open_and_close",
        "piece_down", "piece_move", "piece_rotate"
    };

    // ── State ─────────────────────────────────────────────────────────────

    private final Activity activity;
    /**
     * Holds every persisted setting: selection, toggles, volumes, imported track list, order and
     * cycle exclusions, each under its own key.
     */
    private final SharedPreferences prefs;
    /**
     * Used only to request and abandon the focus request below.
     */
    private final AudioManager audioManager;
    /**
     * Shared by all four music players, the focus request and the SoundPool, so effects and music
     * share one usage category.
     */
    private final AudioAttributes audioAttributes;
    private final AudioFocusRequest focusRequest;
    /**
     * At most 10 effect streams can sound at once.
     */
    private final SoundPool soundPool;
    /**
     * Maps an effect name to the sample id returned by SoundPool.load; filled once in loadSfx.
     */
    private final Map<String, Integer> sfxIds = new HashMap<>();
    /**
     * Stream ids returned by play; entries are added on each successful play and removed only when
     * stopAllSfx clears the set.
     */
    private final Set<Integer> activeSfxStreams = Collections.synchronizedSet(new HashSet<>());
    private Listener listener;
    /**
     * Gameplay track player; replaced by startTrack and set to null on completion, error or
     * release.
     */
    private MediaPlayer player;
    /**
     * Looping menu player; kept paused across gameplay so returning to the menu resumes it.
     */
    private MediaPlayer menuPlayer;
    /**
     * Looping pause-overlay player; released whenever the overlay closes or the menu is entered.
     */
    private MediaPlayer pauseMusicPlayer;
    /**
     * Short selection preview; non-null from creation until releasePreview, including while still
     * preparing.
     */
    private MediaPlayer previewPlayer;
    /**
     * The fade currently running on the preview, so a new fade or a release can cancel it.
     */
    private ValueAnimator previewAnimator;
    /**
     * Main-looper handler that schedules the end of the preview's hold phase.
     */
    private final Handler previewHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance so removeCallbacks can cancel exactly the pending hold timeout.
     */
    private final Runnable previewStopRunnable = this::finishPreview;

    // Asset paths for built-in menu / pause music
    private static final String MENU_TRACK_ASSET = "music/menu.mp3";
    /**
     * Like the menu asset, played through setAssetSource and looped.
     */
    private static final String PAUSE_TRACK_ASSET = "music/pause_menu.mp3";

    /**
     * A preview runs 650 ms fade-in, 3200 ms hold, then 950 ms fade-out, about 4.8 s in all,
     * unless the track completes or fails first.
     */
    private static final long PREVIEW_FADE_IN_MS = 650;
    private static final long PREVIEW_HOLD_MS = 3200;
    private static final long PREVIEW_FADE_OUT_MS = 950;

    /**
     * Bumped by each startPreview and each releasePreview; preview callbacks capture it and act
     * only if it is unchanged.
     */
    private int previewGeneration;
    /**
     * Bumped by releasePlayer and again by startTrack; a prepared callback whose captured value no
     * longer matches does not start.
     */
    private int generation;          // prevents stale player callbacks
    /**
     * Makes init run once until release resets it.
     */
    private boolean initialized;
    /**
     * Volatile fields may be read by the import thread or player callbacks; their initial values
     * are overwritten in loadPreferences.
     */
    private volatile boolean musicEnabled = true;
    private volatile boolean cycle = true;
    private volatile float musicVolume = 0.58f;
    private volatile float sfxVolume = 0.78f;
    private volatile boolean sfxEnabled = true;
    /**
     * The selected track id; it can differ from activeGameTrackId when a selection is made while
     * gameplay music is not running.
     */
    private volatile String currentId = "coupe";
    /**
     * Copy-on-write list, so the iterations in findTrack, allTracks and saveImportedTracks see a
     * stable snapshot while a track is added.
     */
    private final List<Track> customTracks = new CopyOnWriteArrayList<>();
    /** Track ids excluded from cycle playback. */
    private final Set<String> cycleOff = new HashSet<>();
    /** User-defined playback order for the whole library (track ids). */
    private final List<String> trackOrder = new ArrayList<>();
    /**
     * Starts true, so the first init plays the menu loop unless setMenuMode(false) was called
     * before it.
     */
    private boolean menuMode = true;
    private boolean pauseMode;
    /**
     * Last volume applied to the preview; finishPreview fades out from this value so a cut-short
     * fade-in does not jump back to full level.
     */
    private float previewVolume;
    /**
     * Id of the track that player was created for; when currentId differs, callers restart with
     * startTrack instead of resuming the old player.
     */
    private volatile String activeGameTrackId = "coupe";
    /**
     * Set by the game while gameplay is paused; keeps the game track silent but alive so it
     * resumes from the same position.
     */
    private volatile boolean gameMusicPaused;

    // Gameplay tracks are built-in MP3 assets bundled with the app.
    private final Track[] builtinTracks = {
        new Track("coupe", "Coupe", "music/coupe.mp3", null, true),
        new Track("robot_city", "Robot City", "music/robot_city.mp3", null, true),
    };

    /**
     * Load order matters: preferences first so currentId exists, imports next so the selection can
     * be validated against them, then order (which needs the imports), cycle exclusions and
     * finally the asynchronous effect loads. No music starts here; init does that.
     */
    public MusicController(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("aqua_audio", Activity.MODE_PRIVATE);
        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // USAGE_GAME with CONTENT_TYPE_MUSIC is applied to every player and to the SoundPool.
        this.audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        // AUDIOFOCUS_GAIN asks for long-term focus; changes arrive in handleFocusChange.
        this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                // Lower-priority audio should duck or pause rather than layering
                // music/sound over an incoming call, ringtone, or other app.
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(this::handleFocusChange)
                .build();
        // Effects are decoded by SoundPool for low latency, separate from the streamed MediaPlayer
        // music.
        this.soundPool = new SoundPool.Builder()
                .setMaxStreams(10)
                .setAudioAttributes(audioAttributes)
                .build();

        // Must precede loadImportedTracks, which checks the restored currentId against the
        // library.
        loadPreferences();
        loadImportedTracks();
        loadOrder();
        loadCycleOff();
        loadSfx();
    }

    /**
     * May be set after construction; notifications before that are dropped.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // ═══════════════════════════════════════════════════════════════════
    // Persistence
    // ═══════════════════════════════════════════════════════════════════

    private void loadPreferences() {
        // The saved id may name an import whose file has gone; loadImportedTracks falls back to
        // the first built-in track in that case.
        currentId = prefs.getString("current", "coupe");
        cycle = prefs.getBoolean("cycle", true);
        musicEnabled = prefs.getBoolean("enabled", true);
        sfxEnabled = prefs.getBoolean("sfx_enabled", true);
        // Volumes are read without clamping; the values saved by the setters were already clamped
        // to 0..1.
        musicVolume = prefs.getFloat("music_volume", 0.58f);
        sfxVolume = prefs.getFloat("sfx_volume", 0.78f);
    }

    /** Load the set of track ids excluded from cycle playback. */
    private void loadCycleOff() {
        // Cleared first so a reload replaces rather than merges the set.
        cycleOff.clear();
        // A missing key parses as an empty array, so nothing is excluded by default.
        String saved = prefs.getString("cycle_off", "[]");
        try {
            JSONArray ids = new JSONArray(saved);
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.optString(i, null);
                // Empty strings are skipped; ids are kept even if they no longer match a track.
                if (id != null && !id.isEmpty()) cycleOff.add(id);
            }
        } catch (Exception e) {
            // A saved value that is not valid JSON leaves the set empty, so every track cycles.
            Log.w(TAG, "Could not read cycle selection", e);
        }
    }

    private void saveCycleOff() {
        // The set has no fixed order, so the saved array order is arbitrary; only membership
        // matters.
        prefs.edit().putString("cycle_off", new JSONArray(cycleOff).toString()).apply();
    }

    /** Load the user-defined playback order, then reconcile it against the library. */
    private void loadOrder() {
        // Cleared before parsing so stale entries from an earlier load cannot survive.
        trackOrder.clear();
        String saved = prefs.getString("track_order", "[]");
        try {
            JSONArray ids = new JSONArray(saved);
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.optString(i, null);
                // Duplicates are dropped so each track appears at most once in the order.
                if (id != null && !id.isEmpty() && !trackOrder.contains(id)) trackOrder.add(id);
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not read track order", e);
        }
        // Runs after parsing, including on parse failure, so the order always ends up naming every
        // known track.
        ensureOrder();
    }

    /** Drop stale ids and append any track not yet in the saved order, keeping it complete. */
    private void ensureOrder() {
        // Built-in tracks come first, then imports in their load order; this also sets the append
        // order for tracks missing from the saved order.
        List<String> known = new ArrayList<>(builtinTracks.length + customTracks.size());
        for (Track t : builtinTracks) known.add(t.id);
        for (Track t : customTracks) known.add(t.id);
        // Example: saved [robot_city, custom:x] with custom:x gone and custom:y present; this
        // leaves [robot_city], and the loop below yields [robot_city, coupe, custom:y].
        trackOrder.removeIf(id -> !known.contains(id));
        for (String id : known) if (!trackOrder.contains(id)) trackOrder.add(id);
        // Saved on every reconcile so the stored order matches the library after any cleanup.
        saveOrder();
    }

    private void saveOrder() {
        prefs.edit().putString("track_order", new JSONArray(trackOrder).toString()).apply();
    }

    /**
     * Each effect is tried first through a file descriptor into the package; AssetManager.openFd
     * only works for assets stored uncompressed, hence the cache fallback below.
     */
    private void loadSfx() {
        for (String key : SFX_NAMES) {
            String assetPath = "sfx/" + key + ".wav";
            try {
                int soundId;
                try {
                    try (AssetFileDescriptor fd = activity.getAssets().openFd(assetPath)) {
                        // Priority 1 for every sample; loading continues in the background after
                        // this returns.
                        soundId = soundPool.load(fd, 1);
                    }
                } catch (IOException e) {
                    // The asset cannot be opened as a descriptor: load a cached copy instead
                    File dir = new File(activity.getCacheDir(), "sfx");
                    // If the cache folder cannot be made, this effect fails and is logged; the
                    // loop goes on with the rest.
                    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Could not create SFX cache");
                    File sound = new File(dir, key + ".wav");
                    // A non-empty cached copy is reused, so the asset is copied out once per cache
                    // lifetime.
                    if (!sound.isFile() || sound.length() == 0) {
                        try (InputStream input = activity.getAssets().open(assetPath);
                             OutputStream output = new FileOutputStream(sound)) {
                            // Copies in 16 KiB chunks until read returns 0 or less at end of
                            // stream.
                            byte[] buffer = new byte[16 * 1024];
                            int read;
                            while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
                        }
                    }
                    // Loads from the extracted file path instead of the descriptor.
                    soundId = soundPool.load(sound.getAbsolutePath(), 1);
                }
                // Reached only when one of the two load paths returned, so failed effects never
                // get an entry.
                sfxIds.put(key, soundId);
            } catch (Exception e) {
                // Failure is per effect: playSfx later finds no id and stays silent for that key.
                Log.w(TAG, "Could not load SFX " + key, e);
            }
        }
    }

    /** Load imported user tracks from persistent storage. */
    private void loadImportedTracks() {
        // Rebuilt from scratch so a repeated call does not duplicate entries.
        customTracks.clear();
        String saved = prefs.getString("imported_tracks", "[]");
        try {
            JSONArray arr = new JSONArray(saved);
            for (int i = 0; i < arr.length(); i++) {
                // A missing field throws and ends the loop; entries after it are not loaded, and
                // the save below then rewrites the list without them.
                JSONObject obj = arr.getJSONObject(i);
                String id = obj.getString("id");
                String name = obj.getString("name");
                String filePath = obj.getString("file");
                File f = new File(filePath);
                // Entries whose copied file is missing or empty are skipped, so every loaded
                // import points at a non-empty file.
                if (f.isFile() && f.length() > 0) {
                    customTracks.add(new Track(id, name, null, filePath, false));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not read imported track list", e);
        }
        // Runs even after a parse failure, so the stored list then becomes the tracks read so far.
        saveImportedTracks(); // cleanup stale entries
        // Reset currentId if it's no longer valid
        if (findTrack(currentId) == null) {
            // Falls back to the first built-in track, which findTrack can always resolve.
            currentId = builtinTracks[0].id;
            prefs.edit().putString("current", currentId).apply();
        }
    }

    private void saveImportedTracks() {
        // Only imports are saved; built-in tracks are defined in code and never stored.
        JSONArray arr = new JSONArray();
        for (Track t : customTracks) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("id", t.id);
                obj.put("name", t.name);
                obj.put("file", t.filePath);
                arr.put(obj);
            } catch (Exception ignore) {}
        }
        // apply writes asynchronously; the in-memory list is already authoritative.
        prefs.edit().putString("imported_tracks", arr.toString()).apply();
    }

    // ═══════════════════════════════════════════════════════════════════
    // Lifecycle
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Starts the music for the current context if music is enabled.
     */
    public void init() {
        // A second call is ignored until release clears the flag.
        if (initialized) return;
        initialized = true;
        // With music off no focus is requested; only the current state is reported.
        if (musicEnabled) {
            requestAudioFocus();
            // Menu mode has priority; otherwise the selected gameplay track starts from the
            // beginning.
            if (menuMode) {
                startMenuMusic();
            } else {
                startTrack(currentId);
            }
        } else {
            notifyPlaybackState();
        }
    }

    /** Switch between menu music and gameplay music. */
    public void setMenuMode(boolean nextMenuMode) {
        // The clean-up below runs even when the mode is unchanged, so repeated calls still clear
        // the overlay or end a preview.
        if (nextMenuMode) {
            // Returning to the menu clears the in-game pause state and its
            // music, but keeps the paused gameplay player.
            gameMusicPaused = false;
            pauseMode = false;
            releasePausePlayer();
        } else {
            // Leaving the menu ends any preview.
            releasePreview(false);
        }

        // Same mode: re-create a missing player (for example after an error released it) unless
        // music is off, backgrounded, paused by the game or a preview is sounding.
        if (menuMode == nextMenuMode) {
            if (musicEnabled && !backgroundPaused && !gameMusicPaused && previewPlayer == null) {
                if (menuMode && menuPlayer == null) startMenuMusic();
                else if (!menuMode && player == null) startTrack(currentId);
            }
            return;
        }
        // The flag changes even when nothing can play, so the right player is chosen when playback
        // resumes later.
        menuMode = nextMenuMode;
        // Disabled or backgrounded: no player is started here; only the new state is reported.
        if (!musicEnabled || backgroundPaused) {
            notifyPlaybackState();
            return;
        }
        requestAudioFocus();
        if (menuMode) {
            // Gameplay → menu: pause the game player and play the menu loop.
            pausePlayer(player);
            // An existing menu loop resumes from its paused position instead of restarting.
            if (menuPlayer == null) startMenuMusic();
            else resumePlayer(menuPlayer);
        } else {
            // Menu → gameplay: pause the menu loop and resume or start the game track.
            pausePlayer(menuPlayer);
            // The game track stays silent while the game or its overlay holds it paused.
            if (!gameMusicPaused && !pauseMode) {
                // A track selected in the menu changes currentId, so entering gameplay starts that
                // track from the beginning instead of resuming the old one.
                if (player == null || !currentId.equals(activeGameTrackId)) startTrack(currentId);
                else resumePlayer(player);
            }
        }
        notifyPlaybackState();
    }

    /**
     * Pause menu is an overlay, not a game-context change.  The gameplay
     * player is paused without being released or resynchronized, so closing
     * the menu resumes from the exact MediaPlayer position.
     */
    public void setPauseMode(boolean nextPauseMode) {
        // Repeated calls with the same value do nothing, so the overlay loop is not restarted.
        if (pauseMode == nextPauseMode) return;
        pauseMode = nextPauseMode;
        if (pauseMode) {
            // The preview ends without resuming anything because the overlay loop is about to take
            // over.
            releasePreview(false);
            pausePlayer(player);
            pausePlayer(menuPlayer);
            if (musicEnabled && !backgroundPaused) {
                requestAudioFocus();
                // Reuses a pause loop that is still alive; it only survives while the overlay
                // stays open.
                if (pauseMusicPlayer == null) startPauseMusic();
                else resumePlayer(pauseMusicPlayer);
            }
        } else {
            // The overlay loop is released on close, so each opening starts it from the beginning.
            releasePausePlayer();
            // Nothing resumes while in the menu, backgrounded, disabled or paused by the game.
            if (!musicEnabled || menuMode || backgroundPaused || gameMusicPaused) {
                notifyPlaybackState();
                return;
            }
            requestAudioFocus();
            // Same rule as elsewhere: restart on a changed selection, otherwise resume where the
            // player stopped.
            if (player == null || !currentId.equals(activeGameTrackId)) startTrack(currentId);
            else resumePlayer(player);
        }
        notifyPlaybackState();
    }

    /** While paused, gameplay music is stopped without being finalised.  On
     *  resume, the same MediaPlayer continues from its position. */
    public void setGameMusicPaused(boolean paused) {
        // No unchanged-value check: a repeated true just pauses again, and a repeated false
        // re-checks whether the track should sound.
        gameMusicPaused = paused;
        if (paused) {
            // Only the game player is paused; menu and overlay loops are left alone.
            pausePlayer(player);
            notifyPlaybackState();
            return;
        }
        // Under the pause overlay, closing the overlay resumes the game music instead.
        if (!musicEnabled || menuMode || pauseMode || backgroundPaused) {
            notifyPlaybackState();
            return;
        }
        // Focus is requested before resuming so the player does not sound without it.
        requestAudioFocus();
        if (player == null || !currentId.equals(activeGameTrackId)) startTrack(currentId);
        else resumePlayer(player);
        notifyPlaybackState();
    }

    // ═══════════════════════════════════════════════════════════════════
    // State serialisation for WebView
    // ═══════════════════════════════════════════════════════════════════

    /** JSON array of all tracks in playback order. */
    public String getAudioListJson() {
        // Each entry carries the track's cycle membership, which is true unless its id is in
        // cycleOff.
        JSONArray arr = new JSONArray();
        try {
            for (Track t : allTracks()) {
                arr.put(t.toJson(!cycleOff.contains(t.id)));
            }
        } catch (Exception e) {
            // On a failure the array holds the tracks serialised before it.
            Log.w(TAG, "Could not serialise library", e);
        }
        return arr.toString();
    }

    /** JSON playback state for the contextual status banner. */
    public String getAudioStateJson() {
        // "playing" is true if any of the four players is actually sounding; "previewing" is true
        // from the moment a preview player exists, even while it is preparing.
        JSONObject obj = new JSONObject();
        try {
            obj.put("currentId", currentId);
            obj.put("enabled", musicEnabled);
            obj.put("playing", isAnythingPlaying());
            obj.put("previewing", previewPlayer != null);
            obj.put("cycle", cycle);
            obj.put("volume", musicVolume);
            obj.put("sfxEnabled", sfxEnabled);
            obj.put("sfxVolume", sfxVolume);
        } catch (Exception ignore) {}
        return obj.toString();
    }

    // ═══════════════════════════════════════════════════════════════════
    // Track selection
    // ═══════════════════════════════════════════════════════════════════

    public void selectTrack(String id) {
        // Unknown ids are ignored without any notification.
        Track t = findTrack(id);
        if (t == null) return;
        // Picking a track turns music back on and persists that, so the check at the gameplay
        // branch below always sees music enabled.
        if (!musicEnabled) {
            musicEnabled = true;
            prefs.edit().putBoolean("enabled", true).apply();
        }
        currentId = t.id;
        // The selection is persisted in both branches, so a menu preview also decides what
        // gameplay plays next.
        prefs.edit().putString("current", currentId).apply();
        if (menuMode) {
            // Menu selection is a real preview: replace whatever preview was
            // already playing; the menu loop is paused meanwhile.
            notifyTrackChanged(currentId);
            // startPreview pauses the menu loop and resumes it when the preview ends.
            startPreview(currentId);
            return;
        }

        // In gameplay the chosen track starts from the beginning, even if it is the one already
        // playing.
        if (musicEnabled && !gameMusicPaused && !pauseMode && !backgroundPaused) {
            requestAudioFocus();
            startTrack(currentId);
        } else {
            // Otherwise only the choice is recorded; since currentId now differs from
            // activeGameTrackId, the next resume path restarts with the new track.
            notifyTrackChanged(currentId);
            notifyPlaybackState();
        }
    }

    /** Stop the current selection preview and resume the context music. */
    public void stopPreview() {
        // Without an active preview this sends no notification.
        if (previewPlayer == null) return;
        // Passing true makes the menu, overlay or game music pick up again.
        releasePreview(true);
        notifyPlaybackState();
    }

    // ═══════════════════════════════════════════════════════════════════
    // Playback controls
    // ═══════════════════════════════════════════════════════════════════

    public void setMusicEnabled(boolean enabled) {
        // Persisted before acting, so the setting survives even if no player can start.
        musicEnabled = enabled;
        prefs.edit().putBoolean("enabled", enabled).apply();
        if (enabled) {
            requestAudioFocus();
            // Priority is overlay, then menu, then gameplay; a game paused by setGameMusicPaused
            // stays silent.
            if (pauseMode) {
                if (pauseMusicPlayer == null) startPauseMusic();
                else resumePlayer(pauseMusicPlayer);
            } else if (menuMode) {
                if (menuPlayer == null) startMenuMusic();
                else resumePlayer(menuPlayer);
            } else if (!gameMusicPaused) {
                if (player == null || !currentId.equals(activeGameTrackId)) startTrack(currentId);
                else resumePlayer(player);
            }
        } else {
            // Music off releases the preview and pauses every other player.
            releasePreview(false);
            // Players are paused, not released, so re-enabling resumes each from its position.
            pausePlayer(player);
            pausePlayer(menuPlayer);
            pausePlayer(pauseMusicPlayer);
        }
        notifyPlaybackState();
    }

    public void setCycle(boolean enabled) {
        // Takes effect at the next track completion or error; the current track keeps playing.
        cycle = enabled;
        prefs.edit().putBoolean("cycle", enabled).apply();
        notifyPlaybackState();
    }

    /** Include or exclude a track from cycle playback. Idempotent. */
    public void setTrackInCycle(String id, boolean include) {
        // Ids are stored whether or not they name a known track. With every track excluded,
        // nextTrackId returns the finishing id, so that track repeats.
        if (id == null) return;
        if (include) cycleOff.remove(id);
        else cycleOff.add(id);
        saveCycleOff();
        notifyLibraryChanged();
    }

    public void setMusicVolume(float volume) {
        // Example: 1.4 becomes 1.0 and -0.2 becomes 0.0 before it is stored and applied.
        musicVolume = clamp(volume, 0f, 1f);
        prefs.edit().putFloat("music_volume", musicVolume).apply();
        if (player != null) {
            // Applied at once to each existing player; failures on a released or broken player are
            // ignored.
            try { player.setVolume(musicVolume, musicVolume); } catch (Exception ignore) {}
        }
        if (menuPlayer != null) {
            try { menuPlayer.setVolume(musicVolume, musicVolume); } catch (Exception ignore) {}
        }
        if (pauseMusicPlayer != null) {
            try { pauseMusicPlayer.setVolume(musicVolume, musicVolume); } catch (Exception ignore) {}
        }
        // The preview player keeps its own faded level through previewVolume.
    }

    public void setSfxEnabled(boolean enabled) {
        // Only gates future playSfx calls; effects already sounding are not stopped.
        sfxEnabled = enabled;
        prefs.edit().putBoolean("sfx_enabled", enabled).apply();
        notifyPlaybackState();
    }

    public void setSfxVolume(float volume) {
        // Applies to effects started later; streams already playing keep their level.
        sfxVolume = clamp(volume, 0f, 1f);
        prefs.edit().putFloat("sfx_volume", sfxVolume).apply();
        notifyPlaybackState();
    }

    // ═══════════════════════════════════════════════════════════════════
    // Sound effects
    // ═══════════════════════════════════════════════════════════════════

    /** Play a sound effect by short key (e.g. "piece_move", "line_clear"). */
    public void playSfx(String key) {
        // Unknown keys and a disabled setting return silently.
        if (!sfxEnabled || key == null) return;
        Integer id = sfxIds.get(key);
        // A missing entry or an id of 0 is treated as not loaded.
        if (id == null || id == 0) return;
        try {
            // Same volume on both channels, priority 1, loop 0 (play once), normal rate 1.0.
            int streamId = soundPool.play(id, sfxVolume, sfxVolume, 1, 0, 1.0f);
            // SoundPool returns 0 when the play failed, so only real stream ids are tracked.
            if (streamId > 0) activeSfxStreams.add(streamId);
        } catch (Exception e) {
            Log.w(TAG, "SFX playback failed", e);
        }
    }

    /** Immediately stop all currently playing sound effects. */
    public void stopAllSfx() {
        // Iterating a Collections.synchronizedSet requires holding its lock, otherwise a
        // concurrent add could break the loop.
        synchronized (activeSfxStreams) {
            for (int streamId : activeSfxStreams) {
                // Stopping a stream that has already finished is ignored.
                try { soundPool.stop(streamId); } catch (Exception ignore) {}
            }
            activeSfxStreams.clear();
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // Lifecycle  (pause / resume)
    // ═══════════════════════════════════════════════════════════════════

    public void onBackground() {
        // Set first so resumePlayer and any prepared callback refuse to start playback while
        // backgrounded.
        backgroundPaused = true;
        if (previewPlayer != null) {
            // Backgrounding is an interruption, not a user stop.  Finalise
            // the preview, then return to the selected context on resume.
            resumeOnForeground = true;
            releasePreview(false);
        }
        // resumeOnForeground is only set when something was sounding, so music that was already
        // paused stays paused on return.
        if (isAnythingPlaying()) {
            resumeOnForeground = true;
            pausePlayer(player);
            pausePlayer(menuPlayer);
            pausePlayer(pauseMusicPlayer);
            notifyPlaybackState();
        }
    }

    public void onForeground() {
        // Cleared before resuming because resumePlayer and the start helpers refuse to act while
        // it is set.
        backgroundPaused = false;
        // The flag is consumed even when music was turned off meanwhile, so a later return does
        // not resume unexpectedly.
        if (resumeOnForeground) {
            resumeOnForeground = false;
            if (musicEnabled) {
                // Same priority as setMusicEnabled: overlay, then menu, then gameplay unless
                // paused by the game.
                if (pauseMode) {
                    if (pauseMusicPlayer == null) startPauseMusic();
                    else resumePlayer(pauseMusicPlayer);
                } else if (menuMode) {
                    if (menuPlayer == null) startMenuMusic();
                    else resumePlayer(menuPlayer);
                } else if (!gameMusicPaused) {
                    if (player == null || !currentId.equals(activeGameTrackId)) startTrack(currentId);
                    else resumePlayer(player);
                }
                notifyPlaybackState();
            }
        }
    }

    /**
     * Preview first so its resume path cannot restart anything, then every player, the effects and
     * finally focus.
     */
    public void release() {
        releasePreview(false);
        releasePlayer();
        releaseMenuPlayer();
        releasePausePlayer();
        // Streams are stopped before the SoundPool itself is released.
        stopAllSfx();
        soundPool.release();
        abandonAudioFocus();
        // Allows init to run again later.
        initialized = false;
    }

    // ═══════════════════════════════════════════════════════════════════
    // Audio focus
    // ═══════════════════════════════════════════════════════════════════

    private void handleFocusChange(int focusChange) {
        // Both loss kinds release the preview and pause everything; only the transient kind keeps
        // the focus request active.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // A permanent loss ends this focus request, so the next play must ask again.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) hasAudioFocus = false;
                // The preview is dropped without resuming context music, since focus is gone.
                if (previewPlayer != null) releasePreview(false);
                // pausedForFocus is set only when something was sounding, so a regain does not
                // start music that was already silent.
                if (isAnythingPlaying()) {
                    pausedForFocus = true;
                    pausePlayer(player);
                    pausePlayer(menuPlayer);
                    pausePlayer(pauseMusicPlayer);
                    notifyPlaybackState();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Temporarily reduce volume instead of pausing.
                setMusicPlayersVolume(musicVolume * 0.25f);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // Restores the full level after a duck as well as after a loss; a running preview
                // fade overwrites the preview level again on its next frame.
                setMusicPlayersVolume(musicVolume);
                if (pausedForFocus && musicEnabled) {
                    pausedForFocus = false;
                    // Resumes only the player for the current context; resumePlayer still does
                    // nothing while backgrounded.
                    if (pauseMode) resumePlayer(pauseMusicPlayer);
                    else if (menuMode) resumePlayer(menuPlayer);
                    else if (!gameMusicPaused) resumePlayer(player);
                    notifyPlaybackState();
                }
                break;
        }
    }

    /**
     * Used for ducking and restoring; unlike setMusicVolume it also sets the preview and records
     * the level so a later fade-out starts from it.
     */
    private void setMusicPlayersVolume(float volume) {
        if (player != null) {
            try { player.setVolume(volume, volume); } catch (Exception ignore) {}
        }
        if (menuPlayer != null) {
            try { menuPlayer.setVolume(volume, volume); } catch (Exception ignore) {}
        }
        if (pauseMusicPlayer != null) {
            try { pauseMusicPlayer.setVolume(volume, volume); } catch (Exception ignore) {}
        }
        if (previewPlayer != null) {
            try { previewPlayer.setVolume(volume, volume); previewVolume = volume; }
            catch (Exception ignore) {}
        }
    }

    private void requestAudioFocus() {
        // Focus is requested once and remembered; abandonAudioFocus and a permanent focus loss
        // clear the flag so the next request reaches the system again.
        if (hasAudioFocus) return;
        try {
            int result = audioManager.requestAudioFocus(focusRequest);
            // Only GRANTED counts; any other result or an exception leaves the flag false, so the
            // next call asks the system again.
            hasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        } catch (Exception e) {
            hasAudioFocus = false;
        }
    }

    private void abandonAudioFocus() {
        // Nothing to abandon when focus was never granted or was already lost.
        if (!hasAudioFocus) return;
        try {
            audioManager.abandonAudioFocusRequest(focusRequest);
        } catch (Exception ignore) {}
        // Cleared even if abandoning threw, so the next request goes to the system.
        hasAudioFocus = false;
    }

    // ═══════════════════════════════════════════════════════════════════
    // Internal helpers
    // ═══════════════════════════════════════════════════════════════════

    private boolean backgroundPaused;
    /**
     * Set by onBackground when music or a preview was sounding; consumed by onForeground.
     */
    private boolean resumeOnForeground;
    /**
     * Set when a focus loss paused a sounding player, so only a later focus gain resumes it.
     */
    private boolean pausedForFocus;
    /**
     * Whether the current focus request is held; requestAudioFocus skips the system call while it
     * is true.
     */
    private boolean hasAudioFocus;

    /**
     * isPlaying can throw on a player in a bad state; that case counts as nothing playing.
     */
    private boolean isAnythingPlaying() {
        try {
            return (player != null && player.isPlaying())
                    || (menuPlayer != null && menuPlayer.isPlaying())
                    || (pauseMusicPlayer != null && pauseMusicPlayer.isPlaying())
                    || (previewPlayer != null && previewPlayer.isPlaying());
        } catch (Exception e) {
            return false;
        }
    }

    /** Pause without releasing — preserves position for resume. */
    private void pausePlayer(MediaPlayer mp) {
        // A player that is still preparing is not paused here; its prepared callback checks the
        // mode flags instead.
        try {
            if (mp != null && mp.isPlaying()) mp.pause();
        } catch (Exception ignore) {}
    }

    /** Resume a paused player if the app is in the foreground. */
    private void resumePlayer(MediaPlayer mp) {
        // No-op while backgrounded, so callers need not check that flag themselves.
        if (mp == null || backgroundPaused) return;
        try {
            // Start failures are swallowed; the player's error callback, if any, handles real
            // faults.
            if (!mp.isPlaying()) mp.start();
        } catch (Exception ignore) {}
    }

    /** Start menu music (loops indefinitely). */
    private void startMenuMusic() {
        // Any existing menu loop is discarded, so this always starts from the beginning.
        releaseMenuPlayer();
        if (!musicEnabled || backgroundPaused) {
            notifyPlaybackState();
            return;
        }
        // Keeps the game track silent but alive beneath the menu loop.
        pausePlayer(player);
        final MediaPlayer mp = new MediaPlayer();
        mp.setAudioAttributes(audioAttributes);
        mp.setVolume(musicVolume, musicVolume);
        mp.setLooping(true);
        // Assigned before preparing so the callbacks below can compare against it and ignore
        // replaced players.
        menuPlayer = mp;

        mp.setOnErrorListener((m, what, extra) -> {
            Log.w(TAG, "Menu music error " + what + "/" + extra);
            // An error from a player already replaced or released is ignored.
            if (m == menuPlayer) {
                releaseMenuPlayer();
                notifyPlaybackState();
            }
            // Returning true marks the error handled, so MediaPlayer does not go on to call a
            // completion listener.
            return true;
        });

        try {
            setAssetSource(mp, MENU_TRACK_ASSET);
            mp.setOnPreparedListener(m -> {
                if (m != menuPlayer) return;
                // Preparation is asynchronous, so mode, enablement and background state are
                // re-checked when it finishes.
                if (musicEnabled && menuMode && !backgroundPaused) resumePlayer(m);
                notifyPlaybackState();
            });
            mp.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "Could not open menu music", e);
            releaseMenuPlayer();
            notifyPlaybackState();
        }
    }

    /**
     * The field is cleared before teardown so callbacks still in flight see a different player and
     * do nothing.
     */
    private void releaseMenuPlayer() {
        MediaPlayer mp = menuPlayer;
        if (mp != null) {
            menuPlayer = null;
            try {
                // Listeners are detached so the released player cannot call back into this
                // controller.
                mp.setOnPreparedListener(null);
                mp.setOnErrorListener(null);
                mp.stop();
                mp.reset();
                mp.release();
            } catch (Exception ignore) {}
        }
    }

    /** Start the pause-overlay loop.  Gameplay is paused first, not finalised. */
    private void startPauseMusic() {
        // Like startMenuMusic: any old overlay loop is discarded and a fresh one starts from the
        // beginning.
        releasePausePlayer();
        if (!musicEnabled || backgroundPaused) {
            notifyPlaybackState();
            return;
        }
        // Both the game track and the menu loop are paused, so only the overlay loop sounds.
        pausePlayer(player);
        pausePlayer(menuPlayer);
        final MediaPlayer mp = new MediaPlayer();
        mp.setAudioAttributes(audioAttributes);
        mp.setVolume(musicVolume, musicVolume);
        mp.setLooping(true);
        pauseMusicPlayer = mp;

        mp.setOnErrorListener((m, what, extra) -> {
            Log.w(TAG, "Pause music error " + what + "/" + extra);
            if (m == pauseMusicPlayer) {
                releasePausePlayer();
                notifyPlaybackState();
            }
            return true;
        });

        try {
            setAssetSource(mp, PAUSE_TRACK_ASSET);
            mp.setOnPreparedListener(m -> {
                if (m != pauseMusicPlayer) return;
                // Starts only if the overlay is still open and playback is allowed when
                // preparation completes.
                if (musicEnabled && pauseMode && !backgroundPaused) resumePlayer(m);
                notifyPlaybackState();
            });
            mp.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "Could not open pause music", e);
            releasePausePlayer();
            notifyPlaybackState();
        }
    }

    private void releasePausePlayer() {
        MediaPlayer mp = pauseMusicPlayer;
        if (mp != null) {
            pauseMusicPlayer = null;
            try {
                mp.setOnPreparedListener(null);
                mp.setOnErrorListener(null);
                mp.stop();
                mp.reset();
                mp.release();
            } catch (Exception ignore) {}
        }
    }

    /** Start gameplay music (looping if cycle=false, sequential if cycle=true). */
    private void startTrack(String id) {
        // The preview ends without resuming because this track takes over; the old game player is
        // always discarded.
        releasePreview(false);
        releasePlayer();
        Track track = findTrack(id);
        // An unknown id falls back to the first built-in track, and currentId is corrected to
        // match.
        if (track == null) track = builtinTracks[0];
        currentId = track.id;
        prefs.edit().putString("current", currentId).apply();
        notifyTrackChanged(currentId);
        // Recorded even when music is off, so later resume checks know which track the player slot
        // belongs to.
        activeGameTrackId = track.id;

        // With music disabled the track is only selected; no player is created.
        if (!musicEnabled) {
            notifyPlaybackState();
            return;
        }
        // Menu and overlay loops are paused, not released, so they can resume later.
        pausePlayer(menuPlayer);
        pausePlayer(pauseMusicPlayer);

        final MediaPlayer mp = new MediaPlayer();
        mp.setAudioAttributes(audioAttributes);
        mp.setVolume(musicVolume, musicVolume);
        player = mp;
        // releasePlayer above already bumped the counter; this bump gives the new player its own
        // value. Example: 4 becomes 5 in releasePlayer and 6 here, and any later release makes it
        // 7, so this player's prepared callback will not start it.
        final int gen = ++generation;

        // Looping is not set, so every track completes; repeating without cycle is done by
        // handleTrackComplete restarting the same track.
        mp.setOnCompletionListener(m -> {
            if (m != player) return;
            player = null;
            try { m.release(); } catch (Exception ignore) {}
            handleTrackComplete();
        });

        mp.setOnErrorListener((m, what, extra) -> {
            Log.w(TAG, "MediaPlayer error " + what + "/" + extra);
            // With cycle on, a failing track is skipped to the next one in order; otherwise
            // playback just stops.
            if (m == player) {
                player = null;
                try { m.release(); } catch (Exception ignore) {}
                if (cycle) {
                    startTrack(nextTrackId(currentId));
                } else {
                    notifyPlaybackState();
                }
            }
            return true;
        });

        try {
            // Built-in tracks read from the package assets, imports from their copied file.
            if (track.builtin) {
                setAssetSource(mp, track.assetPath);
            } else {
                mp.setDataSource(track.filePath);
            }
            mp.setOnPreparedListener(m -> {
                // A prepared callback from a player that has since been replaced or released is
                // ignored.
                if (gen != generation) return;
                // The track starts only if gameplay is still the active context with nothing
                // holding it paused.
                if (musicEnabled && !backgroundPaused && !menuMode && !gameMusicPaused
                        && !pauseMode) {
                    try { m.start(); } catch (Exception ignore) {}
                }
                notifyPlaybackState();
            });
            mp.prepareAsync();
        } catch (Exception e) {
            // Opening fails here when, for example, an import's file is gone; the slot is cleared
            // and the user is told.
            Log.w(TAG, "Could not open track " + track.id, e);
            releasePlayer();
            notifyPlaybackState();
            listenerAudioError("This audio file could not be played.");
        }
    }

    /** Set asset source on a MediaPlayer; falls back to a cached file if
     *  the asset cannot be used through a file descriptor. */
    private void setAssetSource(MediaPlayer mp, String assetPath) throws IOException {
        // The descriptor covers only the asset's byte range inside the package, so offset and
        // length must be passed along.
        try (AssetFileDescriptor fd = activity.getAssets().openFd(assetPath)) {
            mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } catch (IOException e) {
            // Extract the asset to the cache and play it from there
            File dir = new File(activity.getCacheDir(), "music");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Could not create music cache");
            // The cache file is named after the asset's file name, e.g. "music/coupe.mp3" becomes
            // music/coupe.mp3 under the cache directory.
            File cached = new File(dir, new File(assetPath).getName());
            // A non-empty cached copy is reused rather than copied again.
            if (!cached.isFile() || cached.length() == 0) {
                try (InputStream input = activity.getAssets().open(assetPath);
                     OutputStream output = new FileOutputStream(cached)) {
                    // Copies in 64 KiB chunks until the stream ends.
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
                }
            }
            mp.setDataSource(cached.getAbsolutePath());
        }
    }

    /** Start a short faded preview of a track (user selection in menu). */
    private void startPreview(String id) {
        // Any earlier preview is dropped without resuming context music, since this one replaces
        // it.
        releasePreview(false);
        Track track = findTrack(id);
        // Nothing to preview for an unknown id, with music off or while backgrounded; only the
        // state is reported.
        if (track == null || !musicEnabled || backgroundPaused) {
            notifyPlaybackState();
            return;
        }
        // Preview takes over audio focus and pauses the context playback so
        // the user hears only what they selected.
        requestAudioFocus();
        // Every context player is paused so only the preview is heard.
        pausePlayer(menuPlayer);
        pausePlayer(player);
        pausePlayer(pauseMusicPlayer);

        // Captured by all of this preview's callbacks; any later preview or release makes them
        // stale.
        final int gen = ++previewGeneration;
        final MediaPlayer mp = new MediaPlayer();
        mp.setAudioAttributes(audioAttributes);
        // Starts silent; the fade-in raises it after preparation.
        mp.setVolume(0, 0);
        previewPlayer = mp;

        // A track shorter than the preview ends it early through the normal fade-out.
        mp.setOnCompletionListener(m -> {
            if (m == previewPlayer && gen == previewGeneration) finishPreview();
        });
        mp.setOnErrorListener((m, what, extra) -> {
            Log.w(TAG, "Preview error " + what + "/" + extra);
            if (m == previewPlayer && gen == previewGeneration) finishPreview();
            return true;
        });

        try {
            if (track.builtin) {
                setAssetSource(mp, track.assetPath);
            } else {
                mp.setDataSource(track.filePath);
            }
            mp.setOnPreparedListener(m -> {
                // A preview replaced or released while preparing is not started.
                if (m != previewPlayer || gen != previewGeneration) return;
                try { m.start(); } catch (Exception ignore) {}
                notifyPlaybackState();
                // Fades from 0 to the music volume over 650 ms; only when that fade finishes
                // naturally is the 3200 ms hold scheduled.
                animatePreviewVolume(0f, musicVolume, PREVIEW_FADE_IN_MS, () -> {
                    if (gen == previewGeneration) previewHandler.postDelayed(previewStopRunnable, PREVIEW_HOLD_MS);
                });
            });
            mp.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "Could not preview track " + id, e);
            // Passing true restores the context music that startPreview had already paused.
            releasePreview(true);
            notifyPlaybackState();
        }
    }

    /**
     * Reached from the hold timeout, from completion and from a preview error.
     */
    private void finishPreview() {
        // Cancels a pending hold timeout so the fade-out cannot be triggered twice.
        previewHandler.removeCallbacks(previewStopRunnable);
        if (previewPlayer == null) return;
        // Captured so a release or a new preview during the fade keeps this fade's end from
        // acting.
        final int generationAtStart = previewGeneration;
        // Fades from the current level, e.g. 0.58 after a full fade-in, to 0 over 950 ms; starting
        // a new fade cancels an unfinished fade-in, whose end then never schedules a hold.
        animatePreviewVolume(previewVolume, 0f, PREVIEW_FADE_OUT_MS, () -> {
            // A later preview, release, or app background may have replaced
            // this one while it was fading.  Only stop the animation that is
            // still authoritative.
            if (generationAtStart != previewGeneration) return;
            releasePreview(true);
            notifyPlaybackState();
        });
    }

    /**
     * At most one preview fade runs; any earlier one is cancelled first.
     */
    private void animatePreviewVolume(float from, float to, long duration, Runnable end) {
        cancelPreviewAnimator();
        final MediaPlayer mp = previewPlayer;
        // Without a preview player the end action runs at once, so the caller's follow-up still
        // happens.
        if (mp == null) {
            if (end != null) end.run();
            return;
        }
        ValueAnimator anim = ValueAnimator.ofFloat(from, to);
        anim.setDuration(duration);
        anim.addUpdateListener(a -> {
            // Frames arriving after the preview was replaced are ignored.
            if (previewPlayer != mp) return;
            float volume = (float) a.getAnimatedValue();
            previewVolume = volume;
            try { mp.setVolume(volume, volume); } catch (Exception ignore) {}
        });
        anim.addListener(new AnimatorListenerAdapter() {
            // ValueAnimator calls onAnimationEnd after a cancel too; this flag keeps the end
            // action for fades that finish naturally.
            private boolean cancelled;
            @Override public void onAnimationCancel(Animator animator) { cancelled = true; }
            @Override public void onAnimationEnd(Animator animator) {
                // Clears the field only if no newer fade has replaced this one.
                if (previewAnimator == animator) previewAnimator = null;
                if (!cancelled && end != null) end.run();
            }
        });
        previewAnimator = anim;
        anim.start();
    }

    private void cancelPreviewAnimator() {
        // The field is cleared before cancelling so the end listener sees this fade is no longer
        // current.
        ValueAnimator anim = previewAnimator;
        previewAnimator = null;
        if (anim != null) anim.cancel();
    }

    private void releasePreview(boolean resumeAfter) {
        // Bumped first so any pending prepared, completion, error or fade-end callback for the old
        // preview does nothing.
        previewGeneration++;
        previewHandler.removeCallbacks(previewStopRunnable);
        cancelPreviewAnimator();
        // Reset so the next preview's fade state starts from silence.
        previewVolume = 0f;
        MediaPlayer mp = previewPlayer;
        previewPlayer = null;
        if (mp != null) {
            try {
                mp.setOnPreparedListener(null);
                mp.setOnCompletionListener(null);
                mp.setOnErrorListener(null);
                mp.stop();
                mp.reset();
                mp.release();
            } catch (Exception ignore) {}
        }
        // True only for a user stop, a natural preview end or a preview open failure;
        // interruptions pass false.
        if (resumeAfter) resumeAfterPreview();
    }

    /** Restore the current context's music after a preview ends. */
    private void resumeAfterPreview() {
        // Nothing resumes while music is off or backgrounded.
        if (!musicEnabled || backgroundPaused) return;
        // Here menu mode is checked before the overlay, unlike in setMusicEnabled and
        // onForeground.
        if (menuMode) {
            if (menuPlayer == null) startMenuMusic();
            else resumePlayer(menuPlayer);
        } else if (pauseMode) {
            if (pauseMusicPlayer == null) startPauseMusic();
            else resumePlayer(pauseMusicPlayer);
        } else if (!gameMusicPaused) {
            // The old game player resumes only if it still belongs to the selected track;
            // otherwise the selection starts fresh.
            if (player != null && currentId.equals(activeGameTrackId)) resumePlayer(player);
            else startTrack(currentId);
        }
    }

    private void handleTrackComplete() {
        // Reported first because the finished player has already been released and cleared.
        notifyPlaybackState();
        // Outside active gameplay nothing starts; with the slot empty, the next resume path starts
        // currentId again.
        if (!musicEnabled || menuMode || gameMusicPaused || pauseMode) return;
        if (cycle) {
            // Example: with order [coupe, robot_city] and nothing excluded, robot_city finishing
            // starts coupe.
            startTrack(nextTrackId(currentId));
        } else {
            startTrack(currentId);
        }
    }

    private void releasePlayer() {
        // Bumped even with no player, so a prepared callback of a player released elsewhere can
        // never start.
        generation++;
        MediaPlayer mp = player;
        if (mp != null) {
            player = null;
            try {
                mp.setOnPreparedListener(null);
                mp.setOnCompletionListener(null);
                mp.setOnErrorListener(null);
                // Stop only while playing; reset and release follow either way.
                if (mp.isPlaying()) mp.stop();
                mp.reset();
                mp.release();
            } catch (Exception ignore) {}
        }
    }

    private String nextTrackId(String fromId) {
        List<Track> tracks = allTracks();
        // allTracks always includes both built-in tracks, so this branch is only a guard.
        if (tracks.isEmpty()) return builtinTracks[0].id;
        // Stays -1 when fromId is not in the list; the search below then starts after the first
        // track.
        int idx = -1;
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).id.equals(fromId)) { idx = i; break; }
        }
        for (int k = 1; k <= tracks.size(); k++) {
            // Walks forward with wrap-around. Example: [coupe, robot_city, custom:a] with
            // robot_city excluded: from coupe it skips robot_city and returns custom:a; from
            // custom:a it wraps to coupe. At k equal to the size it reaches fromId itself.
            Track t = tracks.get((Math.max(0, idx) + k) % tracks.size());
            if (!cycleOff.contains(t.id)) return t.id;
        }
        // Only reached when every track is excluded; the finishing track then repeats.
        return fromId;
    }

    /** All tracks in playback order. */
    private List<Track> allTracks() {
        // Follows trackOrder, skipping ids that no longer resolve.
        List<Track> out = new ArrayList<>(builtinTracks.length + customTracks.size());
        for (String id : trackOrder) {
            Track t = findTrack(id);
            if (t != null) out.add(t);
        }
        // Defensive: include anything not yet reconciled into the saved order.
        for (Track t : builtinTracks) if (!out.contains(t)) out.add(t);
        // contains compares Track instances by identity, which works because findTrack returns the
        // same instances held in these collections.
        for (Track t : customTracks) if (!out.contains(t)) out.add(t);
        return out;
    }

    /** Move a track one position up (offset -1) or down (offset +1) in the playback order. */
    public void moveTrack(String id, int offset) {
        // Any offset is accepted, not only ±1; the target is clamped to the list bounds.
        if (id == null || offset == 0) return;
        int idx = trackOrder.indexOf(id);
        if (idx < 0) return;
        // Example: with three tracks, index 1 and offset +5 clamps to 2; index 0 and offset -1
        // clamps to 0 and returns below.
        int target = Math.max(0, Math.min(trackOrder.size() - 1, idx + offset));
        if (target == idx) return;
        // Removing first then inserting at the target works in both directions: [a,b,c] moving a
        // to 2 gives [b,c] and then [b,c,a].
        trackOrder.remove(idx);
        trackOrder.add(target, id);
        saveOrder();
        notifyLibraryChanged();
    }

    /**
     * Apply an externally supplied playback order — e.g. after a drag-and-drop
     * reorder made in the WebView. Reconciled against the library so no track is
     * lost; ids no longer present are dropped and missing ones are appended.
     */
    public void setTrackOrder(String json) {
        if (json == null) return;
        List<String> next = new ArrayList<>();
        try {
            JSONArray ids = new JSONArray(json);
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.optString(i, null);
                // Empty, duplicate and unknown ids are dropped from the supplied order.
                if (id != null && !id.isEmpty() && !next.contains(id) && findTrack(id) != null) {
                    next.add(id);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not read track order", e);
            // A malformed payload is ignored entirely; the current order stays.
            return;
        }
        // An order naming no known track changes nothing.
        if (next.isEmpty()) return;
        // Keep every known track: anything missing from the supplied order is
        // appended in its previous relative position.
        for (String id : trackOrder) {
            // Example: current [a,b,c] and supplied [c] give [c,a,b].
            if (!next.contains(id) && findTrack(id) != null) next.add(id);
        }
        trackOrder.clear();
        trackOrder.addAll(next);
        saveOrder();
        notifyLibraryChanged();
    }

    private Track findTrack(String id) {
        // Built-in tracks are searched before imports; a null id matches nothing.
        if (id == null) return null;
        for (Track t : builtinTracks) {
            if (t.id.equals(id)) return t;
        }
        for (Track t : customTracks) {
            if (t.id.equals(id)) return t;
        }
        return null;
    }

    // ═══════════════════════════════════════════════════════════════════
    // Import
    // ═══════════════════════════════════════════════════════════════════

    /** Callback for import results; errors arrive on the UI thread, success on the import thread. */
    public interface ImportCallback {
        /**
         * Called with the new "custom:" track id.
         */
        void onSuccess(String id);
        void onError(String message);
    }

    /** Import a track from a document URI (used by ACTION_OPEN_DOCUMENT). */
    public void importTrack(Uri sourceUri, ImportCallback callback) {
        // A null URI reports the error at once on the calling thread, before any worker starts.
        if (sourceUri == null) {
            callback.onError("No file selected.");
            return;
        }
        // Reading and copying run on a separate thread; library state is changed only inside
        // runOnUiThread below.
        new Thread(() -> {
            try {
                ContentResolver resolver = activity.getContentResolver();
                String displayName = queryDisplayName(resolver, sourceUri);
                // The title is the display name without its extension; a name such as "   .mp3"
                // leaves only spaces and falls back to the default title.
                String title = stripExtension(displayName);
                if (title.trim().isEmpty()) title = "Imported audio";
                // Only the extension is taken from the source; the stored file name is a random
                // UUID.
                String extension = extensionFor(displayName, resolver.getType(sourceUri));

                // Copy the content to private storage so it stays accessible.
                File dir = new File(activity.getFilesDir(), "audio");
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Could not create audio folder");
                String id = UUID.randomUUID().toString();
                File destination = new File(dir, id + "." + extension);
                try (InputStream input = resolver.openInputStream(sourceUri);
                     OutputStream output = new FileOutputStream(destination)) {
                    // openInputStream can return null, so the check sits inside the try where the
                    // output file already exists.
                    if (input == null) throw new IOException("Could not open audio file");
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
                }
                // An empty copy is deleted and reported as a failure, matching the non-empty rule
                // used when loading imports.
                if (destination.length() == 0) {
                    destination.delete();
                    throw new IOException("The selected file is empty");
                }

                // The "custom:" prefix is what removeTrack requires before deleting anything.
                final String trackId = "custom:" + id;
                final Track track = new Track(trackId, title, null, destination.getAbsolutePath(), false);
                // Registration and saving happen on the UI thread; onAudioAdded is the only
                // listener signal for an import.
                activity.runOnUiThread(() -> {
                    customTracks.add(track);
                    if (!trackOrder.contains(trackId)) trackOrder.add(trackId);
                    saveImportedTracks();
                    saveOrder();
                    final Listener l = listener; if (l != null) l.onAudioAdded(trackId);
                });
                // Runs on this worker right after posting, so it can run before the block above
                // has added the track.
                if (callback != null) callback.onSuccess(trackId);
            } catch (Exception e) {
                Log.w(TAG, "Import failed", e);
                // Exceptions without a message fall back to a generic user-facing text.
                final String message = e.getMessage() == null
                        ? "Could not import that audio file."
                        : e.getMessage();
                activity.runOnUiThread(() -> {
                    if (callback != null) callback.onError(message);
                    final Listener l = listener; if (l != null) l.onAudioError(message);
                });
            }
        }, "aqua-audio-import").start();
    }

    // ═══════════════════════════════════════════════════════════════════
    // Delete imported track
    // ═══════════════════════════════════════════════════════════════════

    public void removeTrack(String id) {
        // Built-in tracks and ids without the import prefix cannot be removed.
        if (id == null || !id.startsWith("custom:")) return;
        Track t = findTrack(id);
        if (t == null) return;
        customTracks.remove(t);
        trackOrder.remove(id);
        saveOrder();
        // The exclusion set is saved only if the id was actually in it.
        if (cycleOff.remove(t.id)) saveCycleOff();
        if (t.filePath != null) {
            File f = new File(t.filePath);
            // The copied file is deleted so the import's storage is freed.
            if (f.isFile()) f.delete();
        }
        saveImportedTracks();
        // If the deleted track was active, revert to builtin
        if (currentId.equals(id)) {
            currentId = builtinTracks[0].id;
            prefs.edit().putString("current", currentId).apply();
            notifyTrackChanged(currentId);
            // Restarts gameplay music only in active gameplay; a game paused by setGameMusicPaused
            // still stays silent because the prepared check refuses to start.
            if (musicEnabled && !menuMode && !pauseMode) startTrack(currentId);
        }
        notifyLibraryChanged();
        notifyPlaybackState();
    }

    // ═══════════════════════════════════════════════════════════════════
    // File helpers
    // ═══════════════════════════════════════════════════════════════════

    private String queryDisplayName(ContentResolver resolver, Uri uri) {
        // Asks the provider for its display name; any failure or blank value falls through to the
        // URI path.
        try (Cursor c = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (col >= 0) {
                    String name = c.getString(col);
                    if (name != null && !name.trim().isEmpty()) return name;
                }
            }
        } catch (Exception ignore) {}
        // Last resort: the URI's final path segment, or a fixed default when there is none.
        String segment = uri.getLastPathSegment();
        return segment == null ? "Imported audio" : segment;
    }

    private String extensionFor(String displayName, String mimeType) {
        // A trailing dot is excluded by the second check, so "song." goes on to the MIME lookup.
        int dot = displayName == null ? -1 : displayName.lastIndexOf('.');
        if (dot >= 0 && dot < displayName.length() - 1) {
            String e = displayName.substring(dot + 1).toLowerCase(Locale.ROOT);
            // Example: "Song.FLAC" gives "flac"; "clip.backup1" has seven characters after the dot
            // and fails the 1 to 5 character rule.
            if (e.matches("[a-z0-9]{1,5}")) return e;
        }
        if (mimeType != null) {
            // Example: "audio/mpeg" maps to "mp3" through the platform MIME table.
            String mapped = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (mapped != null && !mapped.isEmpty()) return mapped;
        }
        // Used when neither the name nor the MIME type yields an extension.
        return "mp3";
    }

    private String stripExtension(String displayName) {
        if (displayName == null) return "";
        int dot = displayName.lastIndexOf('.');
        // Example: "My.Song.mp3" becomes "My.Song"; ".mp3" keeps its leading dot because only a
        // dot after position 0 counts.
        return dot > 0 ? displayName.substring(0, dot) : displayName;
    }

    // ═══════════════════════════════════════════════════════════════════
    // Listener helpers
    // ═══════════════════════════════════════════════════════════════════

    private void notifyTrackChanged(String id) {
        // Reads the field once so a concurrent setListener cannot null it between check and call.
        Listener l = listener;
        if (l != null) l.onTrackChanged(id);
    }

    private void notifyPlaybackState() {
        Listener l = listener;
        // Each notification rebuilds the state JSON from the current fields.
        if (l != null) l.onPlaybackState(getAudioStateJson());
    }

    private void notifyLibraryChanged() {
        Listener l = listener;
        if (l != null) l.onAudioListChanged();
    }

    private void listenerAudioError(String message) {
        Listener l = listener;
        if (l != null) l.onAudioError(message);
    }

    /**
     * Example: clamp(1.4f, 0f, 1f) gives 1.0 via min first, then max.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    // ═══════════════════════════════════════════════════════════════════
    // Track data object
    // ═══════════════════════════════════════════════════════════════════

    private static final class Track {
        /**
         * Immutable: built-in tracks set assetPath and leave filePath null; imports do the
         * opposite.
         */
        final String id;
        final String name;
        final String assetPath;
        final String filePath;
        final boolean builtin;

        /**
         * The builtin flag decides which of the two paths startTrack and startPreview read.
         */
        Track(String id, String name, String assetPath, String filePath, boolean builtin) {
            this.id = id;
            this.name = name;
            this.assetPath = assetPath;
            this.filePath = filePath;
            this.builtin = builtin;
        }

        /**
         * File paths are left out; the cycle flag is supplied by the caller from cycleOff.
         */
        JSONObject toJson(boolean cycle) throws Exception {
            JSONObject obj = new JSONObject();
            obj.put("id", id);
            obj.put("name", name);
            obj.put("builtin", builtin);
            obj.put("cycle", cycle);
            return obj;
        }
    }
}
