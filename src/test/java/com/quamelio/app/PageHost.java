package com.quamelio.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Launches MainActivity in Robolectric, which plays the device, and keeps what the page hears.
 * The shadows below fill in what Robolectric's own leave out; robolectric.properties names them.
 */
public final class PageHost {

    /** The page: keeps every script that the app evaluates in it. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The sound engine: sounds loaded from an asset descriptor get ids; plays and stops are kept. */
    @Implements(SoundPool.class)
    public static class DeviceSoundPool extends ShadowSoundPool {
        static final Map<Long, Integer> idsByOffset = new HashMap<>();
        static final List<Integer> played = new CopyOnWriteArrayList<>();
        static final List<Integer> stopped = new CopyOnWriteArrayList<>();

        @Implementation
        protected int _load(FileDescriptor fd, long offset, long length, int priority) {
            return idsByOffset.computeIfAbsent(offset, o -> idsByOffset.size() + 1);
        }

        @Implementation @Override
        protected int _play(int soundId, float left, float right, int priority, int loop,
                            float rate, int playerId) {
            played.add(soundId);
            return played.size();
        }

        @Implementation
        protected void stop(int streamId) {
            stopped.add(streamId);
        }
    }

    /** The adapter: keeps the server socket that hosting listens on, for guests to reach. */
    @Implements(BluetoothAdapter.class)
    public static class DeviceBluetoothAdapter extends ShadowBluetoothAdapter {
        static volatile BluetoothServerSocket server;

        @Implementation @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid)
                throws IOException {
            return server = super.listenUsingRfcommWithServiceRecord(name, uuid);
        }
    }

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final MainActivity.Bridge page;
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> awaited = new HashMap<>();

    private PageHost() {
        PageWebView.scripts.clear();
        DeviceSoundPool.idsByOffset.clear();
        DeviceSoundPool.played.clear();
        DeviceSoundPool.stopped.clear();
        DeviceBluetoothAdapter.server = null;
        // Every track lasts ten seconds; an asset's source is named by its path.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Map<Long, String> assets = new HashMap<>();
        DataSource.setFileDescriptorTransform((fd, offset) -> assets.getOrDefault(offset, "fd"));
        controller = Robolectric.buildActivity(MainActivity.class);
        try {
            for (String dir : new String[] {"music", "sfx"}) {
                for (String name : controller.get().getAssets().list(dir)) {
                    String path = dir + "/" + name;
                    try (AssetFileDescriptor fd = controller.get().getAssets().openFd(path)) {
                        assets.put(fd.getStartOffset(), path);
                    }
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        controller.setup();
        activity = controller.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page = (MainActivity.Bridge) shadowOf(webView).getJavascriptInterface("Android");
        idle();
    }

    static PageHost launch() {
        return new PageHost();
    }

    /** Closes the app as the user would and starts it again. */
    PageHost restart() {
        controller.pause().stop().destroy();
        return launch();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass in steps of 10 ms, so that timers and fades run at their own times. */
    void idleFor(long millis) {
        for (long passed = 0; passed < millis; passed += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, millis - passed)));
        }
    }

    JSONObject state() throws Exception {
        return new JSONObject(page.getAudioStateJson());
    }

    /** The sources of the players sounding now: asset paths, or an imported file's path. */
    List<String> playing() {
        List<String> out = new ArrayList<>();
        for (MediaPlayer player : players) {
            String source = soundingSource(player);
            if (source != null) out.add(source);
        }
        return out;
    }

    MediaPlayer player(String source) {
        for (MediaPlayer player : players) {
            if (source.equals(soundingSource(player))) return player;
        }
        throw new AssertionError(source + " is not playing: " + playing());
    }

    /** A player's source while it plays, else null. */
    private static String soundingSource(MediaPlayer player) {
        ShadowMediaPlayer shadow = shadowOf(player);
        return shadow.getState() == ShadowMediaPlayer.State.STARTED
            ? ReflectionHelpers.getField(shadow.getDataSource(), "dataSource") : null;
    }

    /** The events of one type that the page has heard, oldest first. */
    private List<JSONObject> events(String type) {
        List<JSONObject> out = new ArrayList<>();
        for (String script : PageWebView.scripts) {
            String json = script.substring(script.lastIndexOf("onNativeEvent(") + 14,
                script.length() - 1);
            try {
                JSONObject event = new JSONObject(json);
                if (type.equals(event.getString("type"))) out.add(event);
            } catch (Exception e) {
                throw new AssertionError(script, e);
            }
        }
        return out;
    }

    /** Waits up to five seconds for the next event of a type that no earlier await returned. */
    JSONObject await(String type) throws InterruptedException {
        int index = awaited.getOrDefault(type, 0);
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            List<JSONObject> heard = events(type);
            if (heard.size() > index) {
                awaited.put(type, index + 1);
                return heard.get(index);
            }
            Thread.sleep(10);
        }
        fail("no " + type + " event; the page heard " + PageWebView.scripts);
        return null;
    }
}
