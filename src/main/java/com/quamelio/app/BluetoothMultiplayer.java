/*
 * Runs a Bluetooth Classic RFCOMM session in which one phone hosts up to three guests, and every
 * side exchanges newline-delimited JSON lines; results reach the caller as JSONObject events
 * through one Listener. Public entry points hop onto the UI thread and pass through ensureReady.
 * That method may first ask for runtime permissions or for Bluetooth to be enabled, parking the
 * action until the Activity forwards onRequestPermissionsResult or onActivityResult. A session
 * counter is bumped by stopSession on every host, connect, leave and shutdown. Accept threads,
 * readers and connect attempts capture its value and drop their work once it no longer matches.
 * Host links live in a map guarded by peerLock, the guest keeps a single link, sends run on one
 * I/O thread and each link reads on its own thread.
 */
package com.quamelio.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Bluetooth Classic multiplayer for Cascade. Transport bytes are
 * newline-delimited JSON: each complete line is delivered to the listener as a
 * message from that peer.
 */
public final class BluetoothMultiplayer {

    /**
     * emit invokes this on whichever thread produced the event, such as the UI thread for scan and
     * pairing events or the accept, reader and I/O threads for the rest, and it swallows any
     * exception it throws, so implementations must tolerate concurrent calls.
     */
    public interface Listener {
        void onEvent(JSONObject event);
    }

    private static final String TAG = "CascadeBluetooth";
    private static final String SERVICE_NAME = "Cascade";
    private static final String HOST_PREFIX = "CascadeHost-";
    /**
     * The host's server record and the guest's client socket both use this UUID, so it must be
     * identical on both ends for a guest to find the host's service.
     */
    private static final UUID SERVICE_UUID =
        UUID.fromString("6c2f7d8e-51a1-4b2f-9f1e-7a4c2d9b8e13");
    /**
     * The accept loop refuses a guest once three are connected, so a fourth concurrent guest gets
     * a full reply and is disconnected.
     */
    private static final int MAX_PEERS = 3;
    /**
     * These request codes are matched in onActivityResult and onRequestPermissionsResult, so they
     * must not clash with other request codes the Activity uses.
     */
    private static final int REQUEST_ENABLE = 71;
    private static final int REQUEST_PERMISSIONS = 72;
    private static final int REQUEST_DISCOVERABLE = 73;

    private final Activity activity;
    private final Listener listener;
    private final BluetoothAdapter adapter;
    /**
     * A single worker serializes connect attempts and outgoing sends, so messages submitted in
     * order are written in order; the thread is a daemon so it does not keep the process alive.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "cascade-bt-io");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * peerLock guards the peers map; the map keeps insertion order, so a broadcast reaches guests
     * in the order they joined.
     */
    private final Object peerLock = new Object();
    private final Map<String, Link> peers = new LinkedHashMap<>();
    /**
     * Generation counter: each stopSession increments it, and any thread or link holding an older
     * value treats itself as stale.
     */
    private volatile int session = 0;
    private volatile boolean host = false;
    private volatile BluetoothServerSocket serverSocket;
    private volatile Thread acceptThread;
    private volatile BluetoothSocket connectingSocket;
    private volatile Link guestLink;
    private volatile boolean scanning = false;
    /**
     * Adapter name saved before hosting renames the adapter; stopSession restores it and clears
     * it, so a name is restored at most once.
     */
    private volatile String previousAdapterName;
    /**
     * Source of guest ids p1, p2 and so on; stopSession resets it so each new hosting session
     * starts again at p1.
     */
    private int peerSeq = 0;
    private boolean receiverRegistered = false;
    private boolean bondReceiverRegistered = false;

    /** Pairing in progress for a client connection. */
    private volatile String pendingPairAddress;
    /**
     * Name and skin are kept so that the hello sent after pairing completes carries the values the
     * user chose.
     */
    private volatile String pendingPairName;
    private volatile String pendingPairSkin;
    /**
     * Single slot for an action waiting on a permission or enable dialog; a second ensureReady
     * call made while one is waiting replaces it.
     */
    private volatile Runnable pendingAction;

    public BluetoothMultiplayer(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        BluetoothManager manager =
            (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing Bluetooth service leaves adapter null, which ensureReady reports as
        // unsupported instead of failing later.
        this.adapter = manager == null ? null : manager.getAdapter();
    }

    /**
     * Returns a pending acknowledgment at once; the real outcome arrives later as a hostReady or
     * hostError event once permissions and Bluetooth state are settled.
     */
    public String startHost(String name, String version) {
        JSONObject out = new JSONObject();
        try {
            out.put("ok", true);
            out.put("pending", true);
            out.put("transport", "bluetooth");
            out.put("key", "BLUETOOTH");
        } catch (Exception ignored) {}
        String safeName = name == null ? "Player" : name;
        activity.runOnUiThread(() -> ensureReady(() -> doStartHost(safeName)));
        return out.toString();
    }

    /**
     * Runs on the UI thread after ensureReady. stopSession comes first so the session value
     * captured next belongs to this hosting session, and the adapter name is saved before the
     * rename so that stopSession can put it back.
     */
    private void doStartHost(String hostName) {
        try {
            stopSession();
            host = true;
            final int mine = session;
            previousAdapterName = adapter.getName();
            try { adapter.setName(HOST_PREFIX + hostName); } catch (Exception ignored) {}
            BluetoothServerSocket socket =
                adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
            serverSocket = socket;
            // The accept thread receives the socket and session as arguments, so stopSession
            // nulling the fields does not change what the running loop uses.
            acceptThread = new Thread(() -> acceptLoop(socket, mine), "cascade-bt-accept");
            acceptThread.setDaemon(true);
            acceptThread.start();
            // Discoverability is requested for 300 seconds, but hostReady is emitted whether or
            // not the user accepts, and onActivityResult does nothing with that result.
            requestDiscoverable();
            emit(new JSONObject().put("type", "hostReady")
                .put("key", "BLUETOOTH")
                .put("transport", "bluetooth"));
        } catch (Exception e) {
            Log.w(TAG, "Could not start Bluetooth hosting", e);
            emitHostError("Could not start Bluetooth hosting");
        }
    }

    private void requestDiscoverable() {
        try {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            activity.startActivityForResult(intent, REQUEST_DISCOVERABLE);
        } catch (Exception e) {
            Log.w(TAG, "Could not request discoverability", e);
        }
    }

    public void startScan() {
        activity.runOnUiThread(() -> ensureReady(this::doStartScan));
    }

    /**
     * Paired devices are emitted before discovery starts, so they appear in the list without
     * waiting for discovery to find them.
     */
    @SuppressLint("MissingPermission")
    private void doStartScan() {
        try {
            // A repeated scan cancels the running discovery before restarting; registering the
            // receiver again is a no-op.
            if (scanning) try { adapter.cancelDiscovery(); } catch (Exception ignored) {}
            registerDiscoveryReceiver();
            emit(new JSONObject().put("type", "btScanStarted"));
            scanning = true;
            try {
                Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                if (bonded != null) for (BluetoothDevice device : bonded) emitDevice(device);
            } catch (Exception ignored) {}
            // When startDiscovery refuses, the receiver stays registered until stopScan or
            // shutdown.
            if (!adapter.startDiscovery()) {
                scanning = false;
                emitScanError("Could not start Bluetooth scanning");
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not scan for Bluetooth devices", e);
            emitScanError("Could not start Bluetooth scanning");
        }
    }

    @SuppressLint("MissingPermission")
    private void emitDevice(BluetoothDevice device) {
        try {
            String address = device.getAddress();
            String name = null;
            try { name = device.getName(); } catch (SecurityException ignored) {}
            // A blank or unreadable name gets a generic label. The same device can be emitted
            // twice, from the paired list and from discovery, so the listener should key entries
            // by address.
            if (name == null || name.trim().isEmpty()) name = "Bluetooth device";
            emit(new JSONObject().put("type", "btDevice")
                .put("address", address)
                .put("name", name));
        } catch (Exception ignored) {}
    }

    @SuppressLint("MissingPermission")
    public void stopScan() {
        // Runs on the UI thread, where the receivers are registered and unregistered.
        activity.runOnUiThread(() -> {
            scanning = false;
            try { adapter.cancelDiscovery(); } catch (Exception ignored) {}
            unregisterDiscoveryReceiver();
        });
    }

    /**
     * The registration flag keeps repeated scans from registering the same receiver twice; API 33
     * and later take the exported-state flag as an argument.
     */
    private void registerDiscoveryReceiver() {
        if (receiverRegistered) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(discoveryReceiver, filter,
                Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(discoveryReceiver, filter);
        }
        receiverRegistered = true;
    }

    private void unregisterDiscoveryReceiver() {
        if (!receiverRegistered) return;
        try { activity.unregisterReceiver(discoveryReceiver); } catch (Exception ignored) {}
        receiverRegistered = false;
    }

    /**
     * Delivered on the main thread; each found device becomes a btDevice event, and the end of
     * discovery becomes btScanDone.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // API 33 and later use the typed getParcelableExtra overload; older releases use
                // the untyped one.
                BluetoothDevice device = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE,
                        BluetoothDevice.class)
                    : intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) emitDevice(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Only the flag is cleared. The receiver stays registered until stopScan or
                // shutdown.
                scanning = false;
                try {
                    emit(new JSONObject().put("type", "btScanDone"));
                } catch (Exception ignored) {}
            }
        }
    };

    /**
     * The connect work moves to the I/O thread because socket.connect blocks until the host
     * answers or the attempt fails.
     */
    public void connect(String address, String name, String skin) {
        activity.runOnUiThread(() -> ensureReady(
            () -> io.execute(() -> doConnect(address, name, skin))));
    }

    /**
     * A device that is not yet bonded is handed to beginPairing and the method returns; the bond
     * receiver later submits doConnect again with the same name and skin.
     */
    @SuppressLint("MissingPermission")
    private void doConnect(String address, String name, String skin) {
        stopSession();
        host = false;
        final int mine = session;
        try { adapter.cancelDiscovery(); } catch (Exception ignored) {}
        BluetoothSocket socket = null;
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                beginPairing(device, name, skin);
                return;
            }
            socket = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
            // Publishing the socket while connect blocks lets stopSession, called from another
            // thread, close it and abort the attempt.
            connectingSocket = socket;
            socket.connect();
            connectingSocket = null;
            Link link = new Link("host", socket, mine, false);
            // If leave or a new host or connect ran during the blocking connect, the fresh link is
            // closed and nothing is reported.
            if (mine != session) { link.close(); return; }
            guestLink = link;
            // On the guest side the single link is named host, so every message event from the
            // host carries from set to host. The reader starts before the hello is sent.
            link.startReader();
            JSONObject hello = new JSONObject();
            hello.put("type", "hello");
            hello.put("name", name == null ? "Player" : name);
            hello.put("skin", skin == null ? "1" : skin);
            link.send(hello.toString());
            emit(new JSONObject().put("type", "joinResult")
                .put("ok", true)
                .put("transport", "bluetooth")
                .put("address", address));
        } catch (Exception e) {
            Log.w(TAG, "Bluetooth connection failed", e);
            if (socket != null) try { socket.close(); } catch (Exception ignored) {}
            // Clears the published socket only if it is still this attempt's socket, so a newer
            // attempt's socket is left alone.
            if (connectingSocket == socket) connectingSocket = null;
            // A failure after the session has moved on is expected (stopSession closed the
            // socket), so no join error is reported for it.
            if (mine == session)
                emitJoinError("Couldn't reach that phone. Check Bluetooth and try again.");
        }
    }

    /**
     * Called on the I/O thread; createBond is posted to the UI thread, and the address check there
     * skips the bond if stopSession or another pairing replaced the pending address in the
     * meantime.
     */
    @SuppressLint("MissingPermission")
    private void beginPairing(BluetoothDevice device, String name, String skin) {
        String address;
        try {
            address = device.getAddress();
        } catch (SecurityException e) {
            emitJoinError("Bluetooth permission is needed for pairing");
            return;
        }
        pendingPairAddress = address;
        pendingPairName = name;
        pendingPairSkin = skin;
        activity.runOnUiThread(() -> {
            if (!address.equalsIgnoreCase(pendingPairAddress)) return;
            // The bond receiver is registered before createBond so the resulting state change
            // cannot be missed.
            registerBondReceiver();
            boolean started = false;
            try { started = device.createBond(); } catch (SecurityException ignored) {}
            if (started) {
                String deviceName = null;
                try { deviceName = device.getName(); } catch (SecurityException ignored) {}
                try {
                    emit(new JSONObject().put("type", "btPairing")
                        .put("address", address)
                        .put("name", deviceName == null ? "Bluetooth host" : deviceName));
                } catch (Exception ignored) {}
            } else {
                clearPendingPairing();
                emitJoinError("Couldn't start Bluetooth pairing");
            }
        });
    }

    /**
     * Guarded by the flag so that a repeated pairing attempt does not register the receiver twice.
     */
    private void registerBondReceiver() {
        if (bondReceiverRegistered) return;
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(bondReceiver, filter,
                Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(bondReceiver, filter);
        }
        bondReceiverRegistered = true;
    }

    /**
     * stopSession also calls this, so any session change abandons a pairing in progress and drops
     * its receiver.
     */
    private void clearPendingPairing() {
        pendingPairAddress = null;
        pendingPairName = null;
        pendingPairSkin = null;
        if (bondReceiverRegistered) {
            bondReceiverRegistered = false;
            try { activity.unregisterReceiver(bondReceiver); } catch (Exception ignored) {}
        }
    }

    /**
     * Ignores bond changes for any device other than the pending address. BONDED resumes the
     * connection; a move from BONDING to NONE means the user cancelled or pairing failed. Other
     * transitions, such as entering BONDING, are ignored.
     */
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override @SuppressLint("MissingPermission")
        public void onReceive(Context context, Intent intent) {
            if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) return;
            BluetoothDevice device = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE,
                    BluetoothDevice.class)
                : intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) return;
            int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                BluetoothDevice.ERROR);
            int previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                BluetoothDevice.ERROR);
            String address;
            try { address = device.getAddress(); } catch (SecurityException e) { return; }
            String expected = pendingPairAddress;
            if (expected == null || !expected.equalsIgnoreCase(address)) return;
            // Name and skin are copied before clearPendingPairing nulls them; the reconnect then
            // runs on the I/O thread, where doConnect's stopSession starts a fresh session.
            if (bond == BluetoothDevice.BOND_BONDED) {
                String name = pendingPairName;
                String skin = pendingPairSkin;
                clearPendingPairing();
                try {
                    emit(new JSONObject().put("type", "btPaired").put("address", address));
                } catch (Exception ignored) {}
                io.execute(() -> doConnect(address, name, skin));
            } else if (bond == BluetoothDevice.BOND_NONE
                && previous == BluetoothDevice.BOND_BONDING) {
                clearPendingPairing();
                emitJoinError("Pairing was cancelled or failed");
            }
        }
    };

    /**
     * The session is captured on the caller's thread, so a message queued before leave or a new
     * session is dropped. On the host, a null, empty or all peerId broadcasts and an unknown id is
     * ignored; a guest ignores peerId. Link.send appends the newline, so a line break inside
     * dataJson would split it into two messages at the receiver.
     */
    public void send(String peerId, String dataJson) {
        if (dataJson == null) return;
        final int mine = session;
        io.execute(() -> {
            if (mine != session) return;
            if (host) {
                if (peerId == null || peerId.isEmpty() || "all".equals(peerId)) {
                    for (Link link : peerSnapshot()) link.send(dataJson);
                } else {
                    Link link;
                    synchronized (peerLock) {
                        link = peers.get(peerId);
                    }
                    if (link != null) link.send(dataJson);
                }
            } else {
                Link client = guestLink;
                if (client != null) client.send(dataJson);
            }
        });
    }

    /**
     * Removing the link before closing it makes onLinkClosed's two-argument remove fail, so
     * peerLeft is emitted only once, here, rather than again by the reader thread.
     */
    public void kick(String peerId) {
        Link link;
        synchronized (peerLock) {
            link = peers.remove(peerId);
        }
        if (link != null) {
            link.close();
            try { emit(new JSONObject().put("type", "peerLeft").put("id", peerId)); }
            catch (Exception ignored) {}
        }
    }

    /**
     * Synchronizes on this like stopSession's counter update.
     */
    public synchronized void leave() { stopSession(); }

    public void shutdown() {
        stopSession();
        // A scan that finished by itself left its receiver registered.
        unregisterDiscoveryReceiver();
        // The executor is not recreated, so later connect or send calls have their tasks rejected
        // by it.
        io.shutdownNow();
    }

    /**
     * The counter is bumped first so that every thread of the old session sees a mismatch before
     * its socket is closed. The resulting close errors then emit no peerLeft or hostLeft and log
     * nothing.
     */
    @SuppressLint("MissingPermission")
    private void stopSession() {
        synchronized (this) {
            session++;
            host = false;
        }
        clearPendingPairing();
        BluetoothServerSocket closing = serverSocket;
        serverSocket = null;
        // Closing the server socket makes the blocked accept call throw, which ends acceptLoop.
        if (closing != null) try { closing.close(); } catch (Exception ignored) {}
        Thread acceptor = acceptThread;
        acceptThread = null;
        if (acceptor != null) acceptor.interrupt();
        List<Link> links;
        // Links are copied and the map cleared under the lock, then closed outside it, so reader
        // threads running onLinkClosed are not blocked while sockets close.
        synchronized (peerLock) {
            links = new ArrayList<>(peers.values());
            peers.clear();
        }
        for (Link link : links) link.close();
        Link client = guestLink;
        guestLink = null;
        if (client != null) client.close();
        BluetoothSocket connecting = connectingSocket;
        connectingSocket = null;
        if (connecting != null) try { connecting.close(); } catch (Exception ignored) {}
        String oldName = previousAdapterName;
        previousAdapterName = null;
        // The adapter name is restored only when hosting saved one.
        if (oldName != null) try { adapter.setName(oldName); } catch (Exception ignored) {}
        try { adapter.cancelDiscovery(); } catch (Exception ignored) {}
        peerSeq = 0;
    }

    /**
     * Example: with p1, p2 and p3 connected a new guest is told full and dropped; if p2 then
     * leaves, the next guest becomes p4, because ids are not reused until stopSession resets the
     * counter.
     */
    private void acceptLoop(BluetoothServerSocket socket, int mine) {
        while (mine == session) {
            BluetoothSocket incoming;
            try {
                incoming = socket.accept();
            } catch (Exception e) {
                if (mine == session) Log.d(TAG, "Bluetooth accept stopped");
                return;
            }
            Link link;
            String remoteName = null;
            synchronized (peerLock) {
                // The size check and the insert happen under one lock hold, so two guests arriving
                // together cannot push the count past MAX_PEERS.
                if (peers.size() >= MAX_PEERS) {
                    try {
                        // No Link exists for a refused socket, so the full line is written
                        // straight to its stream.
                        incoming.getOutputStream().write(
                            "{\"type\":\"full\"}\n".getBytes(StandardCharsets.UTF_8));
                    } catch (Exception ignored) {}
                    try { incoming.close(); } catch (Exception ignored) {}
                    continue;
                }
                String id = "p" + (++peerSeq);
                try {
                    link = new Link(id, incoming, mine, true);
                } catch (Exception e) {
                    try { incoming.close(); } catch (Exception ignored) {}
                    continue;
                }
                peers.put(id, link);
            }
            try {
                // The remote name is read outside the lock; any failure falls back to Player.
                BluetoothDevice device = incoming.getRemoteDevice();
                if (device != null) remoteName = device.getName();
            } catch (Exception ignored) {}
            // The welcome tells the guest the id the host will use for it, and it is sent before
            // peerJoined is emitted and before the reader starts.
            try {
                link.send(new JSONObject().put("type", "welcome")
                    .put("id", link.id)
                    .put("transport", "bluetooth")
                    .toString());
                emit(new JSONObject().put("type", "peerJoined")
                    .put("id", link.id)
                    .put("name", remoteName == null ? "Player" : remoteName));
            } catch (Exception ignored) {}
            link.startReader();
        }
    }

    private List<Link> peerSnapshot() {
        synchronized (peerLock) {
            return new ArrayList<>(peers.values());
        }
    }

    /**
     * Called from a reader's finally block. On the host, the two-argument remove succeeds only if
     * the map still holds this exact link, so a link already removed by kick or stopSession emits
     * nothing. On a guest, hostLeft is emitted only for the current session.
     */
    private void onLinkClosed(final Link link) {
        if (link.hostSide) {
            boolean removed;
            synchronized (peerLock) {
                removed = peers.remove(link.id, link);
            }
            if (removed && link.session == session) {
                try { emit(new JSONObject().put("type", "peerLeft").put("id", link.id)); }
                catch (Exception ignored) {}
            }
        } else if (link.session == session) {
            try {
                emit(new JSONObject().put("type", "hostLeft")
                    .put("transport", "bluetooth"));
            } catch (Exception ignored) {}
        }
    }

    /**
     * The listener is called synchronously on the current thread; an exception it throws is
     * logged, not passed on.
     */
    private void emit(JSONObject event) {
        Listener target = listener;
        if (target == null) return;
        try {
            target.onEvent(event);
        } catch (Exception e) {
            Log.w(TAG, "Event listener failed", e);
        }
    }

    /**
     * The error helpers swallow JSONException, so building an error event can never throw into the
     * caller.
     */
    private void emitJoinError(String error) {
        try {
            emit(new JSONObject().put("type", "joinResult")
                .put("ok", false)
                .put("transport", "bluetooth")
                .put("error", error));
        } catch (Exception ignored) {}
    }

    private void emitScanError(String error) {
        try {
            emit(new JSONObject().put("type", "btScanError").put("error", error));
        } catch (Exception ignored) {}
    }

    private void emitHostError(String error) {
        try {
            emit(new JSONObject().put("type", "hostError")
                .put("transport", "bluetooth")
                .put("error", error));
        } catch (Exception ignored) {}
    }

    /**
     * Reported as a hostError event even when the waiting action was a scan or a join.
     */
    private void emitPermissionError() {
        emitHostError("Bluetooth permission is needed for multiplayer");
    }

    /**
     * Checks run in order: adapter, then permissions, then enabled state. The parked action
     * re-enters ensureReady rather than running directly. Example: with permissions missing and
     * Bluetooth off, the grant reruns the checks, which then ask to enable Bluetooth, and only
     * after that result does the action run.
     */
    private void ensureReady(Runnable action) {
        if (adapter == null) {
            emitHostError("This phone does not support Bluetooth");
            return;
        }
        if (!hasPermissions()) {
            pendingAction = () -> ensureReady(action);
            try {
                activity.requestPermissions(requiredPermissions(), REQUEST_PERMISSIONS);
            } catch (Exception e) {
                pendingAction = null;
                emitPermissionError();
            }
            return;
        }
        if (!adapter.isEnabled()) {
            pendingAction = () -> ensureReady(action);
            try {
                activity.startActivityForResult(
                    new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE);
            } catch (Exception e) {
                pendingAction = null;
                emitHostError("Turn on Bluetooth to play nearby");
            }
            return;
        }
        action.run();
    }

    private String[] requiredPermissions() {
        // API 31+ needs the scan and connect permissions, and advertise for the host's
        // discoverable request. Older releases need fine location for discovery.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[] {
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE
            };
        }
        return new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
    }

    /**
     * Every permission for the running API level must be granted; one missing permission makes the
     * whole check fail.
     */
    private boolean hasPermissions() {
        for (String permission : requiredPermissions()) {
            if (activity.checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * resultCode is ignored: success of the enable request is judged by asking the adapter
     * afterwards. A discoverability result passes the first check but then does nothing.
     */
    public void onActivityResult(int requestCode, int resultCode) {
        if (requestCode != REQUEST_ENABLE && requestCode != REQUEST_DISCOVERABLE) return;
        Runnable action = pendingAction;
        if (requestCode == REQUEST_ENABLE && adapter != null && !adapter.isEnabled()) {
            pendingAction = null;
            emitHostError("Bluetooth needs to be turned on");
            return;
        }
        if (requestCode == REQUEST_ENABLE && action != null) {
            pendingAction = null;
            action.run();
        }
    }

    /**
     * An empty grantResults array, as from an interrupted request, counts as denied; the parked
     * action is cleared whether or not it runs.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS) return;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) granted = false;
        }
        Runnable action = pendingAction;
        pendingAction = null;
        if (!granted) emitPermissionError();
        else if (action != null) action.run();
    }

    /**
     * Wraps one RFCOMM socket with UTF-8 line reader and writer; the constructor throws if either
     * stream is unavailable, and the session value is fixed at creation.
     */
    private final class Link {
        final String id;
        final BluetoothSocket socket;
        final int session;
        final boolean hostSide;
        private final BufferedReader reader;
        private final BufferedWriter writer;

        Link(String id, BluetoothSocket socket, int session, boolean hostSide)
                throws Exception {
            this.id = id;
            this.socket = socket;
            this.session = session;
            this.hostSide = hostSide;
            this.reader = new BufferedReader(new InputStreamReader(
                socket.getInputStream(), StandardCharsets.UTF_8));
            this.writer = new BufferedWriter(new OutputStreamWriter(
                socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        void startReader() {
            // Each link reads on its own daemon thread named after its id.
            Thread thread = new Thread(this::readLoop, "cascade-bt-read-" + id);
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Example: a line {"x":1} read from guest p2 is emitted as
         * {"type":"message","from":"p2","data":{"x":1}}. Empty lines and lines over 262,144
         * characters are skipped without closing the link.
         */
        private void readLoop() {
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty() || line.length() > 262_144) continue;
                    // Once the session has moved on, the loop stops, and the finally block closes
                    // the socket.
                    if (session != BluetoothMultiplayer.this.session) return;
                    try {
                        // A line that fails to parse as a JSON object is dropped and reading
                        // continues.
                        JSONObject data = new JSONObject(line);
                        emit(new JSONObject().put("type", "message")
                            .put("from", id)
                            .put("data", data));
                    } catch (Exception ignored) {
                        // Ignore malformed peer input rather than tearing down.
                    }
                }
            } catch (Exception ignored) {
                // Closed socket.
            } finally {
                // Closing before reporting ensures the socket is released even if the listener is
                // slow.
                close();
                onLinkClosed(this);
            }
        }

        /**
         * Synchronized per link so a welcome from the accept thread and sends from the I/O thread
         * cannot interleave partial lines. Callers ignore the false result; a broken socket is
         * noticed by the reader thread instead.
         */
        synchronized boolean send(String dataJson) {
            try {
                writer.write(dataJson);
                writer.write('\n');
                writer.flush();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Closing the socket makes a blocked readLine throw, which ends readLoop and triggers
         * onLinkClosed.
         */
        void close() {
            try { socket.close(); } catch (Exception ignored) {}
        }
    }
}
