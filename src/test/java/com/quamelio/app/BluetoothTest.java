/*
 * Robolectric tests drive BluetoothMultiplayer only through the page's Bridge and check it in two
 * ways: page events awaited by type, and bytes on shadow Bluetooth sockets. Guest phones are
 * shadow devices connected to the host's server socket. Text fed to a socket's input feeder is
 * what the app reads, and the output sink holds what the app wrote, read back one newline-ended
 * line at a time. ready() grants the three permissions and turns the adapter on, so a test starts
 * past those prompts; host() also waits for hostReady. The lines seen are JSON: welcome or full
 * from a host, hello from a guest, and game data passed through unchanged.
 */
package com.quamelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    private static final String HOST = "00:11:22:33:44:55";

    @Test
    public void hostAsksPermissionTurnsBluetoothOnAndTakesThreeGuests() throws Exception {
        PageHost app = PageHost.launch();
        app.page.startHost("Ann", "1");
        // Hosting starts with no permissions granted, so startHost first asks for them; the check
        // compares sets, so the order of the request does not matter.
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(Set.of(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE), Set.of(asked.requestedPermissions));
        assertTrue("the discoverable request needs advertising declared", List.of(app.activity
            .getPackageManager().getPackageInfo(app.activity.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions)
            .contains(Manifest.permission.BLUETOOTH_ADVERTISE));
        // One result per requested permission, in the same order as asked.requestedPermissions.
        answerPermissions(app, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_GRANTED);
        // With the adapter still off, a full grant leads to the enable prompt. The shadow adapter
        // is switched on before the OK result is delivered, as the system would do.
        Intent enable = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(adapter(app)).setEnabled(true);
        shadowOf(app.activity).receiveResult(enable, Activity.RESULT_OK, null);

        app.await("hostReady");
        // Hosting renames the adapter to "CascadeHost-" plus the player name, here Ann; leave puts
        // the old name back.
        assertEquals("CascadeHost-Ann", adapter(app).getName());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE,
            shadowOf(app.activity).getNextStartedActivityForResult().intent.getAction());

        BluetoothSocket first = guest(app, "AA:00:00:00:00:01", "Bo");
        // The first guest is welcomed as p1; the same id and the guest's device name then reach
        // the page in peerJoined.
        assertEquals("{\"type\":\"welcome\",\"id\":\"p1\",\"transport\":\"bluetooth\"}", readLine(first));
        JSONObject joined = app.await("peerJoined");
        assertEquals("p1", joined.getString("id"));
        assertEquals("Bo", joined.getString("name"));
        // Cy takes p2 unread and Di is welcomed as p3. A fourth guest gets only {"type":"full"},
        // so a host holds at most three guests.
        guest(app, "AA:00:00:00:00:02", "Cy");
        assertEquals("p3", welcomeId(guest(app, "AA:00:00:00:00:03", "Di")));
        BluetoothSocket fourth = guest(app, "AA:00:00:00:00:04", "Ed");
        assertEquals("{\"type\":\"full\"}", readLine(fourth));

        // A guest line is parsed and reaches the page as a message tagged with the sender's id,
        // with the parsed object under data.
        write(first, "{\"move\":\"left\"}\n");
        JSONObject message = app.await("message");
        assertEquals("p1", message.getString("from"));
        assertEquals("left", message.getJSONObject("data").getString("move"));

        // Ending the guest's input stream is how a dropped link looks to the host, which then
        // reports peerLeft with the guest's id.
        shadowOf(first).getInputStreamFeeder().close();
        assertEquals("p1", app.await("peerLeft").getString("id"));
    }

    @Test
    public void scanListsBondedThenDiscoveredDevicesThenEnds() throws Exception {
        PageHost app = ready(PageHost.launch());
        BluetoothDevice bonded = adapter(app).getRemoteDevice("AA:00:00:00:00:01");
        shadowOf(bonded).setName("Bo's phone");
        // Bonded devices are reported as soon as the scan starts, before any discovery broadcast,
        // under their stored name.
        shadowOf(adapter(app)).setBondedDevices(Set.of(bonded));
        app.page.startScan();
        app.await("btScanStarted");
        assertEquals("Bo's phone", app.await("btDevice").getString("name"));

        BluetoothDevice found = adapter(app).getRemoteDevice("AA:00:00:00:00:02");
        // A device found by discovery with no name is reported under the generic name "Bluetooth
        // device".
        app.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        JSONObject device = app.await("btDevice");
        assertEquals("AA:00:00:00:00:02", device.getString("address"));
        assertEquals("Bluetooth device", device.getString("name"));
        app.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        app.await("btScanDone");
    }

    @Test
    public void joinReachesABondedHostAndSaysHello() throws Exception {
        PageHost app = ready(PageHost.launch());
        BluetoothDevice host = adapter(app).getRemoteDevice(HOST);
        // A bonded host is connected to directly, with no pairing step.
        shadowOf(host).setBondState(BluetoothDevice.BOND_BONDED);
        app.page.connect(HOST, "Bo", "2");
        JSONObject result = app.await("joinResult");
        assertTrue(result.getBoolean("ok"));
        assertEquals(HOST, result.getString("address"));
        // Right after connecting, the guest's first line is hello, carrying the name and skin
        // passed to connect.
        assertEquals("{\"type\":\"hello\",\"name\":\"Bo\",\"skin\":\"2\"}", readLine(socketTo(host)));
    }

    @Test
    public void joinPairsAnUnbondedHostFirst() throws Exception {
        PageHost app = ready(PageHost.launch());
        BluetoothDevice host = adapter(app).getRemoteDevice(HOST);
        // setCreatedBond(true) lets createBond succeed. The app then reports btPairing and waits
        // for a bond-state broadcast; only BOND_BONDED leads on to btPaired and the connection.
        shadowOf(host).setCreatedBond(true);
        app.page.connect(HOST, "Bo", "2");
        app.await("btPairing");
        app.activity.sendBroadcast(bondChange(host, BluetoothDevice.BOND_BONDED));
        assertEquals(HOST, app.await("btPaired").getString("address"));
        assertTrue(app.await("joinResult").getBoolean("ok"));
        assertTrue(readLine(socketTo(host)).contains("hello"));
    }

    @Test
    public void joinReportsAHostThatCannotBeReached() throws Exception {
        PageHost app = ready(PageHost.launch());
        BluetoothDevice host = adapter(app).getRemoteDevice(HOST);
        shadowOf(host).setBondState(BluetoothDevice.BOND_BONDED);
        // Robolectric's socket throws its connect exception once it is closed.
        shadowOf(socketTo(host)).setConnectException(new IOException("out of range"));
        // Closing the socket first makes the later connect fail, so joinResult carries the fixed
        // message rather than the exception text.
        socketTo(host).close();
        app.page.connect(HOST, "Bo", "2");
        JSONObject result = app.await("joinResult");
        assertFalse(result.getBoolean("ok"));
        assertEquals("Couldn't reach that phone. Check Bluetooth and try again.",
            result.getString("error"));
    }

    @Test
    public void sendGoesToAllGuestsToOneGuestAndFromAGuestToTheHost() throws Exception {
        PageHost app = host(ready(PageHost.launch()));
        BluetoothSocket first = guest(app, "AA:00:00:00:00:01", "Bo");
        BluetoothSocket second = guest(app, "AA:00:00:00:00:02", "Cy");
        // Each guest's welcome line is consumed first, so later reads see only the sent data.
        readLine(first);
        readLine(second);
        // Trace: "p2" reaches only the second guest, the unknown id "nobody" reaches no one, and
        // "all" reaches both. So the first guest reads only n 3, while the second reads n 1 then n
        // 3.
        app.page.send("p2", "{\"n\":1}");
        app.page.send("nobody", "{\"n\":2}");
        app.page.send("all", "{\"n\":3}");
        assertEquals("{\"n\":3}", readLine(first));
        assertEquals("{\"n\":1}", readLine(second));
        assertEquals("{\"n\":3}", readLine(second));

        // After leave, the same instance can join as a guest, where a null peer id sends to the
        // host.
        app.page.leave();
        BluetoothDevice host = adapter(app).getRemoteDevice(HOST);
        shadowOf(host).setBondState(BluetoothDevice.BOND_BONDED);
        app.page.connect(HOST, "Bo", "2");
        app.await("joinResult");
        app.page.send(null, "{\"n\":4}");
        // The first line on the host link is the hello, skipped here.
        readLine(socketTo(host));
        assertEquals("{\"n\":4}", readLine(socketTo(host)));
    }

    @Test
    public void kickClosesTheGuestsLinkAndTellsThePage() throws Exception {
        PageHost app = host(ready(PageHost.launch()));
        BluetoothSocket first = guest(app, "AA:00:00:00:00:01", "Bo");
        app.await("peerJoined");
        app.page.kick("p1");
        assertEquals("p1", app.await("peerLeft").getString("id"));
        assertFalse(first.isConnected());
    }

    @Test
    public void leaveClosesTheLinksAndRestoresTheAdapterName() throws Exception {
        PageHost app = host(ready(PageHost.launch()));
        BluetoothSocket first = guest(app, "AA:00:00:00:00:01", "Bo");
        app.await("peerJoined");
        app.page.leave();
        assertFalse(first.isConnected());
        // The restored name is the shadow adapter's default, the name it had before hosting.
        assertEquals("DefaultBluetoothDeviceName", adapter(app).getName());

        // Hosting anew resets the numbering, unlike a guest leaving during one session, as the
        // last test shows.
        app = host(app);
        assertEquals("ids start again at p1", "p1", welcomeId(guest(app, "AA:00:00:00:00:02", "Cy")));
    }

    @Test
    public void deniedPermissionsADeclinedPromptAndAFailedPairingAreReported() throws Exception {
        PageHost app = PageHost.launch();
        app.page.startHost("Ann", "1");
        // Only two answers are given for three permissions, and the second is denied; one denial
        // is enough for hostError.
        answerPermissions(app, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals("Bluetooth permission is needed for multiplayer",
            app.await("hostError").getString("error"));
        // startScan asks again because the permissions are still missing. Giving no answers stands
        // for a dismissed dialog, which ends the same way.
        app.page.startScan();
        answerPermissions(app);
        assertEquals("a dismissed dialog counts as denied",
            "Bluetooth permission is needed for multiplayer", app.await("hostError").getString("error"));

        app.page.startHost("Ann", "1");
        answerPermissions(app, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_GRANTED);
        Intent enable = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // Declining the enable prompt ends hosting with its own message.
        shadowOf(app.activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth needs to be turned on", app.await("hostError").getString("error"));

        // The adapter is now enabled, but the host device is neither bonded nor set to bond, so
        // connect reports that pairing could not start.
        shadowOf(adapter(app)).setEnabled(true);
        BluetoothDevice host = adapter(app).getRemoteDevice(HOST);
        app.page.connect(HOST, "Bo", "2");
        assertEquals("Couldn't start Bluetooth pairing", app.await("joinResult").getString("error"));
        shadowOf(host).setCreatedBond(true);
        app.page.connect(HOST, "Bo", "2");
        app.await("btPairing");
        // Both the shadow's bond state and the broadcast say BOND_NONE after BONDING, and the join
        // ends in a pairing failure.
        shadowOf(host).setBondState(BluetoothDevice.BOND_NONE);
        app.activity.sendBroadcast(bondChange(host, BluetoothDevice.BOND_NONE));
        assertEquals("Pairing was cancelled or failed", app.await("joinResult").getString("error"));
    }

    @Test
    public void badLinesAreSkippedIdsAreNotReusedAndAGuestHearsTheHostLeave() throws Exception {
        PageHost app = host(ready(PageHost.launch()));
        BluetoothSocket first = guest(app, "AA:00:00:00:00:01", "Bo");
        app.await("peerJoined");
        // Three lines are sent. Unparsable text and an empty line are skipped without closing the
        // link, so the only message is {"n":1}.
        write(first, "not json\n\n{\"n\":1}\n");
        assertEquals(1, app.await("message").getJSONObject("data").getInt("n"));
        shadowOf(first).getInputStreamFeeder().close();
        app.await("peerLeft");
        // The same device reconnecting within one hosting session gets p2, because a departed
        // guest's id is not handed out again.
        assertEquals("p2", welcomeId(guest(app, "AA:00:00:00:00:01", "Bo")));

        BluetoothDevice host = adapter(app).getRemoteDevice(HOST);
        shadowOf(host).setBondState(BluetoothDevice.BOND_BONDED);
        app.page.connect(HOST, "Bo", "2");
        app.await("joinResult");
        // As a guest, the end of the host's stream is reported as hostLeft.
        shadowOf(socketTo(host)).getInputStreamFeeder().close();
        app.await("hostLeft");
    }

    private static BluetoothAdapter adapter(PageHost app) {
        return ((BluetoothManager) app.activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * The user answers the permission dialog, and the system hands the answer to the activity as
     * on a device; no answer at all is a dismissed dialog.
     */
    private static void answerPermissions(PageHost app, int... results) {
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        Intent answer = null;
        // A dismissed dialog delivers no Intent at all, so answer stays null when there are no
        // results.
        if (results.length > 0) {
            answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        }
        // results[i] answers requestedPermissions[i]. Granted ones are also recorded in the shadow
        // application, so later permission checks agree. Permissions past the end of results stay
        // ungranted.
        for (int i = 0; i < results.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                shadowOf(app.activity.getApplication()).grantPermissions(asked.requestedPermissions[i]);
            }
        }
        // Activity routes permission answers through its activity-result dispatch under the
        // "@android:requestPermissions:" prefix, and that dispatch calls
        // onRequestPermissionsResult as on a device.
        shadowOf(app.activity).internalCallDispatchActivityResult("@android:requestPermissions:",
            asked.requestCode, Activity.RESULT_OK, answer);
    }

    private static PageHost ready(PageHost app) {
        // Granting all three permissions and enabling the adapter up front lets startHost,
        // startScan and connect skip their prompts.
        shadowOf(app.activity.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(adapter(app)).setEnabled(true);
        return app;
    }

    private static PageHost host(PageHost app) throws Exception {
        app.page.startHost("Ann", "1");
        // Waiting for hostReady means hosting has started before guest() connects to the server
        // socket.
        app.await("hostReady");
        return app;
    }

    /** A guest phone reaching the host's server socket. */
    private static BluetoothSocket guest(PageHost app, String address, String name) {
        BluetoothDevice device = adapter(app).getRemoteDevice(address);
        shadowOf(device).setName(name);
        return shadowOf(PageHost.DeviceBluetoothAdapter.server).deviceConnected(device);
    }

    /** The socket that the app opens to a host device. */
    private static BluetoothSocket socketTo(BluetoothDevice host) throws IOException {
        // The test relies on the shadow device handing back the app's own socket whatever UUID is
        // passed, so a random one is enough.
        return host.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private static Intent bondChange(BluetoothDevice device, int bond) {
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, bond)
            .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING);
    }

    private static void write(BluetoothSocket socket, String text) throws IOException {
        shadowOf(socket).getInputStreamFeeder().write(text.getBytes(StandardCharsets.UTF_8));
        shadowOf(socket).getInputStreamFeeder().flush();
    }

    /** The next line that the app sent on a socket, waiting up to five seconds for it. */
    private static String readLine(BluetoothSocket socket) throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // One five-second deadline covers the whole line. The sink is polled every 10 ms, and
        // bytes are collected up to the newline, which is not returned.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            if (sink.available() == 0) {
                Thread.sleep(10);
                continue;
            }
            int b = sink.read();
            // Decoding as UTF-8 only once the line is complete keeps multibyte characters whole.
            if (b == '\n') return line.toString(StandardCharsets.UTF_8);
            line.write(b);
        }
        throw new AssertionError("no line; so far: " + line);
    }

    private static String welcomeId(BluetoothSocket socket) throws Exception {
        return new JSONObject(readLine(socket)).getString("id");
    }
}
