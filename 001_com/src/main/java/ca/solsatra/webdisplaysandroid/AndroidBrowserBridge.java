/*
 * Runs a loopback TCP server for a separate WebView host. It turns browser commands into binary
 * messages and passes frames from the host to renderers. Browsers register here for an id and are
 * kept in a map. Each command method builds one message through send, which writes to the current
 * host connection under SEND_LOCK and drops the message when no host is connected. A daemon
 * thread, started once, serves one host at a time: it checks a handshake, replays a create message
 * for every registered browser, then reads frame messages until the connection fails.
 */
package ca.solsatra.webdisplaysandroid;

import com.elnonia.mcef.MCEFBrowser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Server side of Web Droid's Android browser transport. */
public final class AndroidBrowserBridge {
    private static final int PORT = 17864;
    /**
     * Largest frame the host may send: 1024 × 768 pixels at 4 bytes each, or 3,145,728 bytes,
     * matching the width and height limits checked in serverLoop.
     */
    private static final int MAX_FRAME = 1024 * 768 * 4;
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    /**
     * Maps bridge id to browser. The server thread reads it to route frames and replay creates
     * while other threads register, so it must be concurrent.
     */
    private static final Map<Integer, MCEFBrowser> BROWSERS = new ConcurrentHashMap<>();
    private static final Object SEND_LOCK = new Object();
    /**
     * writer and connectedSocket change only while SEND_LOCK is held. writer is null whenever no
     * host is connected, which makes send a no-op.
     */
    private static volatile DataOutputStream writer;
    private static volatile Socket connectedSocket;
    private static volatile boolean started;

    private AndroidBrowserBridge() {
    }

    /**
     * Starts the server if needed and hands out ids from 1 upward, so 0 can mark a browser that
     * has not registered yet.
     */
    public static int register(MCEFBrowser browser) {
        start();
        int id = NEXT_ID.getAndIncrement();
        BROWSERS.put(id, browser);
        return id;
    }

    /**
     * Removes the browser first so late frames for this id are dropped, then tells the host to
     * discard it with message type 3.
     */
    public static void unregister(int id) {
        BROWSERS.remove(id);
        send(stream -> { stream.writeByte(3); stream.writeInt(id); });
    }

    /**
     * Message type 1 carries everything the host needs to build a browser: id, URL, size and
     * transparency. It is also used to replay browsers when a host connects.
     */
    public static void create(MCEFBrowser browser) {
        send(stream -> {
            stream.writeByte(1);
            stream.writeInt(browser.getBridgeId());
            stream.writeUTF(browser.getUrl());
            stream.writeInt(browser.getWidth());
            stream.writeInt(browser.getHeight());
            stream.writeBoolean(browser.isTransparent());
        });
    }

    public static void navigate(int id, String url) {
        send(stream -> { stream.writeByte(4); stream.writeInt(id); stream.writeUTF(url == null ? "about:blank" : url); });
    }

    public static void resize(int id, int width, int height) {
        send(stream -> { stream.writeByte(5); stream.writeInt(id); stream.writeInt(width); stream.writeInt(height); });
    }

    /**
     * Scripts over 128,000 chars are dropped, and those between 65,000 and 128,000 chars are cut
     * to their first 65,000 before writeUTF.
     */
    public static void js(int id, String script) {
        if (script == null || script.length() > 128_000) {
            return;
        }
        send(stream -> {
            stream.writeByte(6);
            stream.writeInt(id);
            stream.writeUTF(script.length() > 65_000 ? script.substring(0, 65_000) : script);
        });
    }

    public static void mouse(int id, byte action, int x, int y, int button) {
        send(stream -> {
            stream.writeByte(7);
            stream.writeInt(id);
            stream.writeByte(action);
            stream.writeInt(x);
            stream.writeInt(y);
            stream.writeInt(button);
        });
    }

    public static void key(int id, byte action, int keyCode, int modifiers, char character) {
        send(stream -> {
            stream.writeByte(8);
            stream.writeInt(id);
            stream.writeByte(action);
            stream.writeInt(keyCode);
            stream.writeInt(modifiers);
            stream.writeChar(character);
        });
    }

    public static void wheel(int id, int x, int delta) {
        send(stream -> { stream.writeByte(9); stream.writeInt(id); stream.writeInt(x); stream.writeInt(delta); });
    }

    public static void focus(int id, boolean focused) {
        send(stream -> { stream.writeByte(10); stream.writeInt(id); stream.writeBoolean(focused); });
    }

    /**
     * Shares message type 10 with focus but sends the negated id, so the host can tell keyboard
     * focus from browser focus. Ids of 0 or below are refused because negating them would not give
     * a negative id.
     */
    public static void keyboardFocus(int id, boolean focused) {
        if (id <= 0) {
            return;
        }
        send(stream -> { stream.writeByte(10); stream.writeInt(-id); stream.writeBoolean(focused); });
    }

    private interface Writer { void write(DataOutputStream stream) throws IOException; }

    /**
     * Each message is written and flushed in one locked step, so messages from different threads
     * never interleave. A write failure closes the connection, which also makes the server
     * thread's blocking read fail and end that session.
     */
    private static void send(Writer action) {
        synchronized (SEND_LOCK) {
            DataOutputStream out = writer;
            if (out == null) {
                return;
            }
            try {
                action.write(out);
                out.flush();
            } catch (IOException ignored) {
                closeConnection();
            }
        }
    }

    /**
     * Because synchronized guards the started flag, repeated calls from register and from client
     * init start one server thread.
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Thread thread = new Thread(AndroidBrowserBridge::serverLoop, "WD-Android-WebView-Bridge");
        thread.setDaemon(true);
        thread.start();
    }

    private static void serverLoop() {
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            // Binds only the loopback address, so only processes on this machine can connect.
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
            System.out.println("[WD Android Bridge] Browser transport listening on localhost:" + PORT + " (WebView host required)");
            while (true) {
                Socket client = server.accept();
                client.setTcpNoDelay(true);
                try (Socket sessionSocket = client;
                     DataInputStream input = new DataInputStream(new BufferedInputStream(client.getInputStream()));
                     DataOutputStream output = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()))) {
                    // The 5 second timeout covers only the handshake read. A client with the wrong
                    // greeting is skipped with continue, which still closes its streams and socket
                    // through try-with-resources.
                    client.setSoTimeout(5_000);
                    if (!"WDBRIDGE/1".equals(input.readUTF())) {
                        continue;
                    }
                    // Installing the writer and replaying creates under SEND_LOCK keeps other
                    // threads' messages from reaching the host before READY and the create message
                    // of the browser they name. create re-enters SEND_LOCK, which Java monitors
                    // allow.
                    synchronized (SEND_LOCK) {
                        closeConnection();
                        connectedSocket = client;
                        writer = output;
                        output.writeUTF("READY");
                        output.flush();
                        for (MCEFBrowser browser : BROWSERS.values()) {
                            // Id 0: createImmediately has not stored its id yet; its own create
                            // follows this lock.
                            if (browser.getBridgeId() != 0) {
                                create(browser);
                            }
                        }
                    }
                    // After the handshake, reads block with no timeout, so a quiet host is not
                    // treated as failed.
                    client.setSoTimeout(0);
                    System.out.println("[WD Android Bridge] WebView host connected");
                    while (true) {
                        int type = input.readUnsignedByte();
                        if (type != 100) {
                            throw new IOException("Unexpected host message " + type);
                        }
                        int id = input.readInt();
                        int width = input.readInt();
                        int height = input.readInt();
                        int length = input.readInt();
                        // Example: a 512 × 288 frame must declare length 589,824. Any mismatch, or
                        // a size outside 1 to 1024 by 1 to 768, ends the session before any buffer
                        // is allocated.
                        if (width < 1 || height < 1 || width > 1024 || height > 768
                                || (long) width * height * 4L != length || length > MAX_FRAME) {
                            throw new IOException("Invalid frame dimensions");
                        }
                        byte[] pixels = new byte[length];
                        input.readFully(pixels);
                        // Frames for ids no longer registered are still read in full, which keeps
                        // the stream aligned on the next message, and are then dropped.
                        MCEFBrowser browser = BROWSERS.get(id);
                        if (browser != null) {
                            browser.getRenderer().acceptFrame(width, height, pixels);
                        }
                    }
                } catch (EOFException | SocketException ignored) {
                } catch (IOException ex) {
                    System.err.println("[WD Android Bridge] Host connection: " + ex.getMessage());
                } finally {
                    // Closes only if this session is still the current one, so it never tears down
                    // a connection installed later.
                    synchronized (SEND_LOCK) {
                        if (connectedSocket == client) {
                            closeConnection();
                        }
                    }
                }
            }
        } catch (IOException ex) {
            System.err.println("[WD Android Bridge] Cannot bind loopback server: " + ex);
        }
    }

    private static void closeConnection() {
        // Clearing writer makes later sends return early, and closing the socket also unblocks any
        // read waiting on it.
        Socket socket = connectedSocket;
        writer = null;
        connectedSocket = null;
        if (socket != null) {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }
}
