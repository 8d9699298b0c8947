package ca.solsatra.webdisplaysandroid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.elnonia.mcef.MCEFBrowser;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.function.Supplier;

import webviewhost.WebViewHost;

/** Plays the Android WebView host over the bridge's real loopback socket. */
final class TestHost implements AutoCloseable {
    final Socket socket;
    final DataInputStream in;
    final DataOutputStream out;

    TestHost(String greeting) throws Exception {
        // As the stand-in host does, since the bridge may not listen yet.
        socket = WebViewHost.connect();
        socket.setSoTimeout(5_000);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(socket.getOutputStream());
        out.writeUTF(greeting);
        out.flush();
    }

    static TestHost ready() throws Exception {
        TestHost host = new TestHost("WDBRIDGE/1");
        assertEquals("READY", host.in.readUTF());
        // The bridge replays its creates under the send lock, so a browser created before the
        // replay ends would be sent twice; this message comes after the replay.
        AndroidBrowserBridge.focus(0, false);
        host.expect(10, 0);
        host.in.readBoolean();
        return host;
    }

    void expect(int type, int id) throws IOException {
        assertEquals(type, in.readUnsignedByte());
        assertEquals(id, in.readInt());
    }

    void expectCreate(MCEFBrowser browser) throws IOException {
        expect(1, browser.getBridgeId());
        assertEquals(browser.getUrl(), in.readUTF());
        assertEquals(browser.getWidth(), in.readInt());
        assertEquals(browser.getHeight(), in.readInt());
        assertEquals(browser.isTransparent(), in.readBoolean());
    }

    void frame(int id, int width, int height, byte[] rgba) throws IOException {
        out.writeByte(100);
        out.writeInt(id);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(rgba.length);
        out.write(rgba);
        out.flush();
    }

    /** Polls as the render loop would, for up to 5 s. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5_000;
        T result = value.get();
        while (result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            result = value.get();
        }
        assertNotNull(result);
        return result;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
