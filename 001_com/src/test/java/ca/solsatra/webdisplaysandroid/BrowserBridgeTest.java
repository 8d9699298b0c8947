/*
 * Tests the socket bridge between MCEFBrowser and a WebView host, with TestHost connecting as the
 * host. The bridge is started once for the class, and each test connects a fresh host to it. Every
 * message the bridge sends starts with an unsigned type byte and an int browser id: 1 create, 3
 * close, 4 navigate, 5 resize, 6 script, 7 mouse, 8 key, 9 wheel and 10 focus. The host sends back
 * type 100 frames, which become textures. A test must close its browsers before it ends, or a
 * later host would get their creates replayed.
 */
package ca.solsatra.webdisplaysandroid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.solsatra.webdroidfabric.mixin.WebDroidKeyboardFocusMixin;

import com.elnonia.mcef.MCEF;
import com.elnonia.mcef.MCEFBrowser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class BrowserBridgeTest {
    @BeforeAll
    static void startBridge() {
        // Each test connects its own TestHost to this single listening bridge, so the tests share
        // its state.
        AndroidBrowserBridge.start();
    }

    /**
     * Creates a non-transparent browser and reads its create message. The host's next read is then
     * whatever the test triggers.
     */
    private static MCEFBrowser open(TestHost host) throws Exception {
        MCEFBrowser browser = new MCEFBrowser(MCEF.getClient(), "https://example.org/", false);
        browser.createImmediately();
        host.expectCreate(browser);
        return browser;
    }

    @Test
    void wrongGreetingOrMessageIsDroppedAndNextHostGetsReplayedCreate() throws Exception {
        // This transparent browser is created before any host connects. Its create is held and
        // replayed to the first host that passes the handshake, and expectCreate at 96 checks it,
        // including transparent=true.
        MCEFBrowser browser = new MCEFBrowser(MCEF.getClient(), "https://example.org/", true);
        browser.createImmediately();
        try {
            try (TestHost wrong = new TestHost("HELLO")) {
                // A greeting other than WDBRIDGE/1 gets no READY: the bridge closes the socket, so
                // read returns -1 for end of stream.
                assertEquals(-1, wrong.in.read());
            }
            try (TestHost host = new TestHost("WDBRIDGE/1")) {
                // After READY, the next message must be the replayed create of the browser made at
                // 88.
                assertEquals("READY", host.in.readUTF());
                host.expectCreate(browser);
                // Frames are the only host message; anything else ends the session.
                host.out.writeByte(7);
                host.out.flush();
                assertEquals(-1, host.in.read());
            }
        } finally {
            // Closed in finally so no later host receives a replayed create ahead of the focus
            // message that TestHost.ready expects.
            browser.close(true);
        }
    }

    @Test
    void lifecycleMessages() throws Exception {
        try (TestHost host = TestHost.ready()) {
            MCEFBrowser browser = open(host);
            int id = browser.getBridgeId();
            // A null URL is sent as a navigate carrying about:blank.
            browser.loadURL(null);
            host.expect(4, id);
            assertEquals("about:blank", host.in.readUTF());
            // Sizes are bounded before sending: a width of 2000 arrives as 1024 and a height of 0
            // arrives as 1.
            browser.resize(2000, 0);
            host.expect(5, id);
            assertEquals(1024, host.in.readInt());
            assertEquals(1, host.in.readInt());
            // A 70,000-char script arrives cut to 65,000 chars. For these one-byte characters,
            // that stays under writeUTF's 65,535-byte limit.
            browser.executeJavaScript("x".repeat(70_000), "", 0);
            host.expect(6, id);
            assertEquals(65_000, host.in.readUTF().length());
            // A 130,000-char script sends nothing at all: the next message read is the close, not
            // a type 6.
            browser.executeJavaScript("x".repeat(130_000), "", 0);
            browser.close(true);
            host.expect(3, id);
        }
    }

    @Test
    void inputMessages() throws Exception {
        try (TestHost host = TestHost.ready()) {
            MCEFBrowser browser = open(host);
            int id = browser.getBridgeId();
            // Mouse message layout: action byte 1 for a press, then x 5, y 6 and button 1, as
            // ints.
            browser.sendMousePress(5, 6, 1);
            host.expect(7, id);
            assertEquals(1, host.in.readByte());
            assertEquals(5, host.in.readInt());
            assertEquals(6, host.in.readInt());
            assertEquals(1, host.in.readInt());
            // The wheel message carries two ints, not the 5,6 position: 0, then the amount 1.0
            // sent as -120.
            browser.sendMouseWheel(5, 6, 1.0, 0);
            host.expect(9, id);
            assertEquals(0, host.in.readInt());
            assertEquals(-120, host.in.readInt());
            // Key message layout: action byte 2, an int 0, the second argument 2, then the char
            // 'a'.
            browser.sendKeyTyped('a', 2);
            host.expect(8, id);
            assertEquals(2, host.in.readByte());
            assertEquals(0, host.in.readInt());
            assertEquals(2, host.in.readInt());
            assertEquals('a', host.in.readChar());
            // Page focus uses type 10 with the browser's own positive id.
            browser.setFocus(true);
            host.expect(10, id);
            assertTrue(host.in.readBoolean());
            browser.close(true);
            host.expect(3, id);
        }
    }

    /** The mixin can't be woven here, so its handlers are called as the woven WDKeyboardFocus would. */
    @Test
    void keyboardFocusSendsNegatedIdAndSkipsUncreatedBrowser() throws Exception {
        // Reflection reaches the mixin's private static field and handlers. They are static, so
        // they are invoked with a null receiver and a null CallbackInfo.
        Field active = WebDroidKeyboardFocusMixin.class.getDeclaredField("activeBrowser");
        Method activated = WebDroidKeyboardFocusMixin.class.getDeclaredMethod("webdroid$keyboardActivated", CallbackInfo.class);
        Method deactivated = WebDroidKeyboardFocusMixin.class.getDeclaredMethod("webdroid$keyboardDeactivated", CallbackInfo.class);
        active.setAccessible(true);
        activated.setAccessible(true);
        deactivated.setAccessible(true);
        try (TestHost host = TestHost.ready()) {
            // This browser is never created. Activating and deactivating it must send nothing,
            // which open proves, because its first read must be the create.
            active.set(null, new MCEFBrowser(MCEF.getClient(), "about:blank", false));
            activated.invoke(null, (Object) null);
            deactivated.invoke(null, (Object) null);
            MCEFBrowser browser = open(host);
            active.set(null, browser);
            activated.invoke(null, (Object) null);
            // Keyboard focus shares type 10 with page focus but carries the negated id, e.g. id 3
            // is sent as -3.
            host.expect(10, -browser.getBridgeId());
            assertTrue(host.in.readBoolean());
            deactivated.invoke(null, (Object) null);
            host.expect(10, -browser.getBridgeId());
            assertFalse(host.in.readBoolean());
            browser.close(true);
        } finally {
            // Cleared so the static field does not carry this browser into other tests.
            active.set(null, null);
        }
    }

    @Test
    void frameBecomesTextureAndBadFrameEndsSession() throws Exception {
        try (TestHost host = TestHost.ready()) {
            MCEFBrowser browser = open(host);
            int id = browser.getBridgeId();
            // The frame bytes are RGBA. For 11 22 33 ff, R=0x11, G=0x22, B=0x33 and A=0xff, and
            // the texture stores ARGB, so the pixel reads 0xff112233.
            host.frame(id, 1, 1, new byte[] {0x11, 0x22, 0x33, (byte) 0xff});
            // Frames are handled off the test thread, so the identifier is polled until it
            // appears.
            Identifier identifier = TestHost.await(browser.getRenderer()::getTextureIdentifier);
            assertTrue(identifier.toString().startsWith("webdroid:browser_"));
            TextureManager textures = Minecraft.getInstance().getTextureManager();
            assertEquals(0xff112233, textures.getTexture(identifier).getPixels().getPixel(0, 0));
            // A 2x1 frame with 8 bytes, which is 2*1*4, so the length matches.
            host.frame(id, 2, 1, new byte[8]);
            // A size change builds a new texture under the same identifier.
            TestHost.await(() -> browser.getRenderer().getTextureIdentifier() != null
                    && textures.getTexture(identifier).getPixels().getWidth() == 2 ? identifier : null);
            // A 1x1 frame needs 4 bytes, so 5 is rejected and the bridge closes the socket.
            host.frame(id, 1, 1, new byte[5]);
            assertEquals(-1, host.in.read());
            browser.close(true);
            // Closing the browser clears the renderer's identifier.
            assertNull(browser.getRenderer().getTextureIdentifier());
            // Release unregisters the texture.
            assertNull(textures.getTexture(identifier));
        }
    }
}
