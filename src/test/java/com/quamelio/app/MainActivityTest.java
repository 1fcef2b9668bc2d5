/*
 * A single launch test checks several things. The WebView has loaded the asset page with
 * JavaScript on, the menu loop plays and its state has reached the page. startHost answers pending
 * before any permission is granted, and backgrounding the activity stops music that resuming
 * brings back.
 */
package com.quamelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsThePageAndPlaysTheMenuLoopUntilBackgrounded() throws Exception {
        PageHost app = PageHost.launch();

        assertEquals("file:///android_asset/index.html", shadowOf(app.webView).getLastLoadedUrl());
        assertTrue(app.webView.getSettings().getJavaScriptEnabled());
        assertEquals(List.of("music/menu.mp3"), app.playing());
        assertTrue(app.state().getBoolean("playing"));
        assertTrue(app.await("audioState").getJSONObject("state").has("currentId"));
        assertTrue(new JSONObject(app.page.startHost("Ann", "1")).getBoolean("pending"));

        app.controller.pause();
        assertEquals(List.of(), app.playing());
        app.controller.resume();
        assertEquals(List.of("music/menu.mp3"), app.playing());
    }
}
