/*
 * Robolectric tests drive MusicController through the page's Bridge and the activity. They check
 * which asset or imported files are playing, their ShadowMediaPlayer volumes, the state and list
 * JSON the Bridge returns, and the events reaching the page. idleFor moves the clock on, so fades,
 * track ends and preview lengths happen at exact times. Imports follow the real picker path: a
 * content URI is registered with the shadow ContentResolver, then importTrack runs, then an OK
 * result carries that URI back. restart() shows what is saved: settings, track order and imports.
 */
package com.quamelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /**
     * playing() lists every file currently playing, so a one-element list also proves nothing else
     * plays.
     */
    private static final List<String> MENU = List.of("music/menu.mp3");
    private static final List<String> COUPE = List.of("music/coupe.mp3");
    private static final List<String> ROBOT_CITY = List.of("music/robot_city.mp3");

    @Test
    public void contextMusicFollowsMenuGamePauseOverlayAndGamePause() throws Exception {
        PageHost app = PageHost.launch();
        // Leaving the menu starts the game track, coupe, the first built-in in the order.
        app.page.setMenuMode(false);
        app.idle();
        assertEquals(COUPE, app.playing());
        // The clock moves 3000 ms into coupe, so the resume position can be checked after the
        // pause overlay.
        app.idleFor(3000);

        app.page.setPauseMode(true);
        app.idle();
        assertEquals(List.of("music/pause_menu.mp3"), app.playing());
        app.page.setPauseMode(false);
        app.idle();
        assertEquals(COUPE, app.playing());
        assertTrue("the game track resumes where it was",
            app.player("music/coupe.mp3").getCurrentPosition() >= 3000);

        // Pausing game music takes effect without idling, and nothing plays, not even the pause
        // track.
        app.page.setGameMusicPaused(true);
        assertEquals(List.of(), app.playing());
        app.page.setGameMusicPaused(false);
        assertEquals(COUPE, app.playing());

        app.page.setMenuMode(true);
        app.idle();
        assertEquals(MENU, app.playing());
    }

    @Test
    public void choosingATrackInTheMenuPreviewsItWithFadesThenReturnsToTheMenuLoop() throws Exception {
        PageHost app = PageHost.launch();
        // Frames then come with the clock, so a fade takes its time.
        ShadowChoreographer.setPaused(true);
        // Cumulative time: at 20 ms the preview is still near silent, and at 820 ms it is fully
        // faded in to 0.58. At 3820 ms it still holds that level, at 4520 ms it is fading out, and
        // by 5520 ms the menu loop is back.
        app.page.selectTrack("robot_city");
        app.idleFor(20);
        assertEquals(ROBOT_CITY, app.playing());
        assertTrue(app.state().getBoolean("previewing"));
        assertEquals("robot_city", app.await("trackChanged").getString("id"));
        assertTrue(shadowOf(app.player("music/robot_city.mp3")).getLeftVolume() < 0.1f);

        app.idleFor(800);
        // 0.58 is the default music volume, the same level that ducking scales in the focus test.
        assertEquals(0.58f, shadowOf(app.player("music/robot_city.mp3")).getLeftVolume(), 0.01f);
        app.idleFor(3000);
        assertEquals("held", 0.58f, shadowOf(app.player("music/robot_city.mp3")).getLeftVolume(), 0.01f);
        app.idleFor(700);
        float fading = shadowOf(app.player("music/robot_city.mp3")).getLeftVolume();
        assertTrue(fading > 0f && fading < 0.58f);

        app.idleFor(1000);
        assertEquals(MENU, app.playing());
        assertFalse(app.state().getBoolean("previewing"));
        // The previewed track stays selected as the game track after the preview ends.
        assertEquals("robot_city", app.state().getString("currentId"));
    }

    @Test
    public void choosingATrackInAGameRestartsTheGameTrack() throws Exception {
        PageHost app = PageHost.launch();
        app.page.setMenuMode(false);
        app.idle();
        // In a game, selecting plays the track at once without a preview.
        app.page.selectTrack("robot_city");
        app.idle();
        assertEquals(ROBOT_CITY, app.playing());
        assertFalse(app.state().getBoolean("previewing"));
    }

    @Test
    public void settingsAreSavedAndReadBackAfterARestart() throws Exception {
        PageHost app = PageHost.launch();
        app.page.setMusicEnabled(false);
        // 1.4 is read back after restart as 1.0, so the volume is capped at 1.
        app.page.setMusicVolume(1.4f);
        app.page.setCycle(false);
        app.page.setSfxEnabled(false);
        app.page.setSfxVolume(0.3f);
        // Turning music off stops it at once, and it stays off after the restart.
        assertEquals(List.of(), app.playing());

        app = app.restart();
        JSONObject state = app.state();
        assertFalse(state.getBoolean("enabled"));
        assertEquals(1.0, state.getDouble("volume"), 0.001);
        assertFalse(state.getBoolean("cycle"));
        assertFalse(state.getBoolean("sfxEnabled"));
        assertEquals(0.3, state.getDouble("sfxVolume"), 0.001);
        assertEquals(List.of(), app.playing());

        app.page.setMusicEnabled(true);
        app.idle();
        assertEquals(MENU, app.playing());
        // The capped volume 1.0 is what reaches the player.
        assertEquals(1.0f, shadowOf(app.player("music/menu.mp3")).getLeftVolume(), 0.001f);
        app = app.restart();
        assertTrue(app.state().getBoolean("enabled"));
        assertEquals(MENU, app.playing());
    }

    @Test
    public void aFinishedTrackGoesToTheNextInOrderSkippingExcludedOnes() throws Exception {
        PageHost app = PageHost.launch();
        app.page.setMenuMode(false);
        app.idle();
        // Ten seconds is enough for coupe to end here, and the cycle moves on to robot_city, next
        // in the order.
        app.idleFor(10_000);
        assertEquals(ROBOT_CITY, app.playing());

        // With coupe left out, robot_city ending wraps past it and starts robot_city again.
        app.page.setTrackInCycle("coupe", false);
        assertFalse(list(app).getJSONObject(0).getBoolean("cycle"));
        app.idleFor(10_000);
        assertEquals(ROBOT_CITY, app.playing());

        app.page.setCycle(false);
        app.page.selectTrack("coupe");
        app.idle();
        app.idleFor(10_000);
        assertEquals("without the cycle the track starts again", COUPE, app.playing());
    }

    @Test
    public void tracksAreReorderedByMoveAndByAWholeOrderFromThePage() throws Exception {
        PageHost app = PageHost.launch();
        // The import is appended third. Moving it by -1 swaps it with robot_city, while moving the
        // first track up leaves the order as it is.
        String first = importFile(app, "Sunrise.mp3", new byte[] {1, 2, 3}).getString("id");
        app.page.moveTrack(first, -1);
        assertEquals(List.of("coupe", first, "robot_city"), order(app));
        app.page.moveTrack("coupe", -1);
        assertEquals("the first track stays first", List.of("coupe", first, "robot_city"), order(app));

        // Trace: robot_city is placed, "nowhere" is ignored, the second robot_city is ignored and
        // coupe follows. The import, not named, comes after them, giving robot_city, coupe,
        // import.
        app.page.setTrackOrder("[\"robot_city\",\"nowhere\",\"robot_city\",\"coupe\"]");
        assertEquals(List.of("robot_city", "coupe", first), order(app));
        // An order naming no known track and text that is not JSON both leave the order unchanged.
        app.page.setTrackOrder("[\"nowhere\"]");
        app.page.setTrackOrder("not json");
        assertEquals(List.of("robot_city", "coupe", first), order(app));

        // The order survives a restart.
        app = app.restart();
        assertEquals(List.of("robot_city", "coupe", first), order(app));
    }

    @Test
    public void importAddsPickedFilesAndReportsACancelledPickAndAnEmptyFile() throws Exception {
        PageHost app = PageHost.launch();
        JSONObject sunrise = importFile(app, "Sunrise.mp3", new byte[] {1, 2, 3});
        JSONObject night = importFile(app, "Night Drive.ogg", new byte[] {4, 5});
        assertTrue(sunrise.getBoolean("ok"));
        // Each import gets its own id, and the first is also announced by audioAdded.
        assertNotEquals(sunrise.getString("id"), night.getString("id"));
        assertEquals(sunrise.getString("id"), app.await("audioAdded").getString("id"));
        // Index 3 is the fourth entry: coupe, robot_city, Sunrise, Night Drive. The listed name
        // drops the file extension.
        JSONObject added = list(app).getJSONObject(3);
        assertEquals("Night Drive", added.getString("name"));
        assertFalse(added.getBoolean("builtin"));

        app.page.importTrack();
        Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals("No file selected.", app.await("importResult").getString("error"));

        // An empty file fails and is reported both as importResult and as audioError.
        JSONObject empty = importFile(app, "Silence.mp3", new byte[0]);
        assertFalse(empty.getBoolean("ok"));
        assertEquals("The selected file is empty", empty.getString("error"));
        assertEquals("The selected file is empty", app.await("audioError").getString("error"));

        app = app.restart();
        // There are four entries after restart: the two built-ins and the two good imports, but
        // not the empty one.
        assertEquals(4, list(app).length());
        app.page.setMenuMode(false);
        app.page.selectTrack(night.getString("id"));
        app.idle();
        // The stored copy keeps the .ogg extension of the picked name.
        assertTrue(app.playing().get(0).endsWith(".ogg"));
    }

    @Test
    public void removingAnImportFallsBackToTheFirstBuiltInAndBuiltInsStay() throws Exception {
        PageHost app = PageHost.launch();
        String id = importFile(app, "Sunrise.mp3", new byte[] {1, 2, 3}).getString("id");
        app.page.setMenuMode(false);
        app.page.selectTrack(id);
        app.idle();
        String file = app.playing().get(0);
        assertTrue(file.endsWith(".mp3"));

        // The playing import is removed and its file deleted, so playback falls back to coupe; the
        // request to remove built-in robot_city is ignored.
        app.page.removeTrack(id);
        app.page.removeTrack("robot_city");
        app.idle();
        assertEquals(List.of("coupe", "robot_city"), order(app));
        assertEquals(COUPE, app.playing());
        assertFalse(new File(file).exists());
    }

    @Test
    public void soundEffectsPlayStaySilentWhenOffAndStop() throws Exception {
        PageHost app = PageHost.launch();
        int hold;
        try (AssetFileDescriptor fd = app.activity.getAssets().openFd("sfx/hold.wav")) {
            // Looks up the sound id the pool gave to hold.wav, by the asset's start offset;
            // thirteen effects are loaded in all.
            hold = PageHost.DeviceSoundPool.idsByOffset.get(fd.getStartOffset());
        }
        assertEquals(13, PageHost.DeviceSoundPool.idsByOffset.size());
        app.page.playSfx("hold");
        // An unknown key plays nothing.
        app.page.playSfx("no_such_sound");
        assertEquals(List.of(hold), PageHost.DeviceSoundPool.played);

        app.page.stopAllSfx();
        assertEquals(List.of(1), PageHost.DeviceSoundPool.stopped);

        // With effects off, hold plays no more, so played keeps its single entry.
        app.page.setSfxEnabled(false);
        app.page.playSfx("hold");
        assertEquals(1, PageHost.DeviceSoundPool.played.size());
    }

    @Test
    public void audioFocusLossPausesAndGainResumes() throws Exception {
        PageHost app = PageHost.launch();
        AudioManager audio = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);
        // The listener of the latest focus request is the one the system would call.
        AudioManager.OnAudioFocusChangeListener system =
            shadowOf(audio).getLastAudioFocusRequest().listener;

        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(List.of(), app.playing());
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(MENU, app.playing());

        // Ducking scales the volume to a quarter, 0.58 × 0.25 = 0.145, and regaining focus
        // restores 0.58.
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.58f * 0.25f, shadowOf(app.player("music/menu.mp3")).getLeftVolume(), 0.001f);
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0.58f, shadowOf(app.player("music/menu.mp3")).getLeftVolume(), 0.001f);

        app.page.selectTrack("robot_city");
        app.idle();
        // A permanent loss stops music and ends the preview of robot_city.
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse("a loss ends a preview", app.state().getBoolean("previewing"));
        assertEquals(List.of(), app.playing());

        ShadowAudioManager.AudioFocusRequest lost = shadowOf(audio).getLastAudioFocusRequest();
        app.page.setMenuMode(false);
        app.idle();
        // Because focus was lost for good, starting game music makes a new focus request, and
        // robot_city plays as the selected track.
        assertNotSame("a permanent loss asks for focus again", lost, shadowOf(audio).getLastAudioFocusRequest());
        assertEquals(ROBOT_CITY, app.playing());
    }

    @Test
    public void aPreviewGivesWayToANewerOneToStopAndToTheBackgroundAndTurnsMusicOn() throws Exception {
        PageHost app = PageHost.launch();
        // Selecting a track while music is off turns music back on, and the newer selection,
        // coupe, replaces the robot_city preview.
        app.page.setMusicEnabled(false);
        app.page.selectTrack("robot_city");
        app.idle();
        assertTrue(app.state().getBoolean("enabled"));
        app.page.selectTrack("coupe");
        app.idle();
        assertEquals(COUPE, app.playing());
        app.page.stopPreview();
        app.idle();
        assertEquals(MENU, app.playing());

        app.page.selectTrack("robot_city");
        app.idle();
        // Backgrounding during a preview ends it; on return, the menu loop plays.
        app.controller.pause();
        assertEquals(List.of(), app.playing());
        app.controller.resume();
        app.idle();
        assertEquals(MENU, app.playing());
        assertFalse(app.state().getBoolean("previewing"));
    }

    @Test
    public void anImportWhoseFileIsGoneIsDroppedAtStartAndItsSelectionFallsBack() throws Exception {
        PageHost app = PageHost.launch();
        String id = importFile(app, "Sunrise.mp3", new byte[] {1, 2, 3}).getString("id");
        app.page.selectTrack(id);
        // Deleting the imported files before the restart leaves the stored entry without a file.
        // It is dropped, and the selection falls back to coupe.
        for (File file : new File(app.activity.getFilesDir(), "audio").listFiles()) {
            assertTrue(file.delete());
        }
        app = app.restart();
        assertEquals(List.of("coupe", "robot_city"), order(app));
        assertEquals("coupe", app.state().getString("currentId"));
    }

    @Test
    public void aTrackThatFailsIsSkippedInTheCycleAndOneThatCannotOpenIsReported() throws Exception {
        PageHost app = PageHost.launch();
        String id = importFile(app, "Sunrise.mp3", new byte[] {1, 2, 3}).getString("id");
        // The shadow media info makes the import 10000 ms long with an error at 1000 ms. After
        // 1500 ms the failure has moved playback to the next track, and since the import is last
        // in order, playback wraps to coupe.
        DataSource broken = DataSource.toDataSource(
            new File(app.activity.getFilesDir(), "audio").listFiles()[0].getPath());
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(10_000, 0);
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(broken, failing);
        app.page.setMenuMode(false);
        app.page.selectTrack(id);
        app.idleFor(1500);
        assertEquals("the order wraps round to the first track", COUPE, app.playing());

        // Setting the source now throws, so selecting the import reports the error and leaves
        // nothing playing.
        ShadowMediaPlayer.addException(broken, new IOException("unreadable"));
        app.page.selectTrack(id);
        app.idle();
        assertEquals("This audio file could not be played.", app.await("audioError").getString("error"));
        assertEquals(List.of(), app.playing());
    }

    private static JSONObject importFile(PageHost app, String name, byte[] bytes) throws Exception {
        // Uri.encode keeps the space in "Night Drive.ogg" valid as a URI path segment.
        Uri uri = Uri.parse("content://picker/" + Uri.encode(name));
        shadowOf(app.activity.getContentResolver())
            .registerInputStream(uri, new ByteArrayInputStream(bytes));
        app.page.importTrack();
        Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // Delivers the picked URI as the picker would, and returns the importResult event it leads
        // to.
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        return app.await("importResult");
    }

    private static JSONArray list(PageHost app) throws Exception {
        return new JSONArray(app.page.getAudioListJson());
    }

    private static List<String> order(PageHost app) throws Exception {
        JSONArray tracks = list(app);
        List<String> ids = new ArrayList<>();
        // Ids come in list order, which is the track order.
        for (int i = 0; i < tracks.length(); i++) ids.add(tracks.getJSONObject(i).getString("id"));
        return ids;
    }
}
