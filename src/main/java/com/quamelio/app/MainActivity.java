/*
 * Hosts the game page in a WebView and connects it to MusicController and BluetoothMultiplayer in
 * both directions. Calls from the page arrive on Bridge. Music calls are posted to the UI thread,
 * while multiplayer calls and the two state getters run on the calling thread. Everything heading
 * back to the page goes through sendToPage, which turns it into a script run on the UI thread:
 * output from the music Listener, the import callback and the multiplayer callback. Lifecycle
 * changes, activity results and permission answers are forwarded to the two controllers.
 */
package com.quamelio.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Starts Cascade. A WebView shows the game's page; the page calls MusicController and
 * BluetoothMultiplayer through the "Android" object and hears their events through its
 * window.onNativeEvent function, each event a JSON object with a "type".
 */
public class MainActivity extends Activity {

    private static final String PAGE_URL = "file:///android_asset/index.html";
    /** The import picker's own request code; BluetoothMultiplayer uses 71 to 73. */
    private static final int REQUEST_IMPORT = 74;

    /**
     * Created first in onCreate, before either controller, because every event path ends in
     * webView.evaluateJavascript.
     */
    private WebView webView;
    private MusicController music;
    private BluetoothMultiplayer multiplayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // JavaScript and the Android bridge are set up before loadUrl, so the page's scripts can
        // reach window.Android from their first run.
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Bridge(), "Android");
        setContentView(webView);
        music = new MusicController(this);
        // The multiplayer callback is this activity's sendToPage, so multiplayer events take the
        // same route to the page as music events.
        multiplayer = new BluetoothMultiplayer(this, this::sendToPage);
        // The listener is attached before music.init() runs, so anything init reports already has
        // a way to the page.
        music.setListener(new MusicController.Listener() {
            @Override public void onPlaybackState(String stateJson) {
                try {
                    // The state arrives as a JSON string and is parsed so the page receives a
                    // nested object under "state"; if parsing fails, the event is dropped.
                    sendToPage("audioState", "state", new JSONObject(stateJson));
                } catch (Exception ignored) {}
            }
            @Override public void onTrackChanged(String id) { sendToPage("trackChanged", "id", id); }
            @Override public void onAudioListChanged() { sendToPage("audioListChanged"); }
            @Override public void onAudioError(String message) {
                sendToPage("audioError", "error", message);
            }
            @Override public void onAudioAdded(String id) { sendToPage("audioAdded", "id", id); }
        });
        webView.loadUrl(PAGE_URL);
        music.init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Music stops while the activity is in the background; onResume hands control back through
        // onForeground.
        music.onBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        music.onForeground();
    }

    @Override
    protected void onDestroy() {
        // Both controllers are shut down before the framework's own teardown in super.onDestroy.
        music.release();
        multiplayer.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code belongs to multiplayer, which receives only the code and the
        // result, not the returned Intent.
        if (requestCode != REQUEST_IMPORT) {
            multiplayer.onActivityResult(requestCode, resultCode);
            return;
        }
        // A cancelled pick hands on null, which importTrack reports as its error.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        // Either outcome becomes one importResult event, for example
        // {"type":"importResult","ok":false,"error":"No file selected."} after a cancelled pick.
        music.importTrack(uri, new MusicController.ImportCallback() {
            @Override public void onSuccess(String id) {
                sendToPage("importResult", "ok", true, "id", id);
            }
            @Override public void onError(String message) {
                sendToPage("importResult", "ok", false, "error", message);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        multiplayer.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Events reach the page here, from any thread; fields come as name, value pairs. */
    private void sendToPage(String type, Object... fields) {
        // Fields are read two at a time: sendToPage("importResult", "ok", true, "id", "x") gives
        // {"type":"importResult","ok":true,"id":"x"}. The bound i + 1 < length drops a trailing
        // name that has no value. A name that is not a String, or any JSON error, silently
        // discards the whole event.
        try {
            JSONObject event = new JSONObject().put("type", type);
            for (int i = 0; i + 1 < fields.length; i += 2) event.put((String) fields[i], fields[i + 1]);
            sendToPage(event);
        } catch (Exception ignored) {}
    }

    private void sendToPage(JSONObject event) {
        // The && guard makes the script do nothing while the page has not defined onNativeEvent,
        // so events sent before then are lost rather than raising a script error. The JSON text is
        // inserted as is, because it is also a valid JavaScript object literal.
        String script = "window.onNativeEvent && window.onNativeEvent(" + event + ")";
        // evaluateJavascript must be called on the UI thread, but events also come from controller
        // threads. runOnUiThread runs the call at once when already on that thread and posts it
        // otherwise.
        runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * The page's calls. They arrive on a WebView thread: those that change the music run on the
     * UI thread, while BluetoothMultiplayer moves its own work off the caller's thread.
     */
    public final class Bridge {
        @JavascriptInterface public void setMenuMode(boolean menu) {
            runOnUiThread(() -> music.setMenuMode(menu));
        }
        @JavascriptInterface public void setPauseMode(boolean paused) {
            runOnUiThread(() -> music.setPauseMode(paused));
        }
        @JavascriptInterface public void setGameMusicPaused(boolean paused) {
            runOnUiThread(() -> music.setGameMusicPaused(paused));
        }
        /**
         * These two return a value to the page synchronously, so they run on the calling WebView
         * thread instead of being posted.
         */
        @JavascriptInterface public String getAudioListJson() { return music.getAudioListJson(); }
        @JavascriptInterface public String getAudioStateJson() { return music.getAudioStateJson(); }
        @JavascriptInterface public void selectTrack(String id) {
            runOnUiThread(() -> music.selectTrack(id));
        }
        @JavascriptInterface public void stopPreview() { runOnUiThread(music::stopPreview); }
        @JavascriptInterface public void setMusicEnabled(boolean enabled) {
            runOnUiThread(() -> music.setMusicEnabled(enabled));
        }
        @JavascriptInterface public void setCycle(boolean enabled) {
            runOnUiThread(() -> music.setCycle(enabled));
        }
        @JavascriptInterface public void setTrackInCycle(String id, boolean include) {
            runOnUiThread(() -> music.setTrackInCycle(id, include));
        }
        @JavascriptInterface public void setMusicVolume(float volume) {
            runOnUiThread(() -> music.setMusicVolume(volume));
        }
        @JavascriptInterface public void setSfxEnabled(boolean enabled) {
            runOnUiThread(() -> music.setSfxEnabled(enabled));
        }
        @JavascriptInterface public void setSfxVolume(float volume) {
            runOnUiThread(() -> music.setSfxVolume(volume));
        }
        @JavascriptInterface public void playSfx(String key) { runOnUiThread(() -> music.playSfx(key)); }
        @JavascriptInterface public void stopAllSfx() { runOnUiThread(music::stopAllSfx); }
        @JavascriptInterface public void moveTrack(String id, int offset) {
            runOnUiThread(() -> music.moveTrack(id, offset));
        }
        @JavascriptInterface public void setTrackOrder(String json) {
            runOnUiThread(() -> music.setTrackOrder(json));
        }
        @JavascriptInterface public void removeTrack(String id) {
            runOnUiThread(() -> music.removeTrack(id));
        }
        /** Opens the system picker; onActivityResult imports what the user picks. */
        @JavascriptInterface public void importTrack() {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("audio/*");
            runOnUiThread(() -> startActivityForResult(intent, REQUEST_IMPORT));
        }

        /**
         * Returns a string straight to the page; MainActivityTest reads it as JSON with "pending"
         * true while permissions are not yet granted.
         */
        @JavascriptInterface public String startHost(String name, String version) {
            return multiplayer.startHost(name, version);
        }
        @JavascriptInterface public void startScan() { multiplayer.startScan(); }
        @JavascriptInterface public void stopScan() { multiplayer.stopScan(); }
        @JavascriptInterface public void connect(String address, String name, String skin) {
            multiplayer.connect(address, name, skin);
        }
        @JavascriptInterface public void send(String peerId, String dataJson) {
            multiplayer.send(peerId, dataJson);
        }
        @JavascriptInterface public void kick(String peerId) { multiplayer.kick(peerId); }
        @JavascriptInterface public void leave() { multiplayer.leave(); }
    }
}
