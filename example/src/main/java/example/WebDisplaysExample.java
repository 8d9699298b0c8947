/*
 * Drives the mod outside the game. It runs the client entrypoint named in fabric.mod.json, opens a
 * browser on the first argument or the homepage, and waits for a host's frames to reach a texture.
 * It prints the texture after each further URL and after a resize, then sends one script, mouse,
 * wheel, key and focus message before closing. Each wait polls the renderer for up to 30 s, and
 * the program exits with status 1 if no first texture appears.
 */
package example;

import com.elnonia.mcef.MCEF;
import com.elnonia.mcef.MCEFBrowser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.meltavik.wd.config.ModConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;

/** Plays the game's part: Fabric Loader starts the mod, the display mod opens a browser, the render loop draws it. */
public final class WebDisplaysExample {
    public static void main(String... urls) throws Exception {
        // As Fabric Loader: the client entrypoint named in fabric.mod.json.
        String json;
        try (InputStream in = WebDisplaysExample.class.getResourceAsStream("/fabric.mod.json")) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher entry = Pattern.compile("\"client\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(json);
        // Unlike the test, a missing entrypoint here gives a clear error rather than failing
        // inside group(1).
        if (!entry.find()) throw new IllegalStateException("No client entrypoint in fabric.mod.json");
        ((ClientModInitializer) Class.forName(entry.group(1)).getDeclaredConstructor().newInstance()).onInitializeClient();
        System.out.println("homepage: " + ModConfig.homepage);

        // As the display mod.
        MCEF.scheduleForInit(success -> System.out.println("MCEF initialized: " + success));
        // The homepage is read after the entrypoint ran, so it may already hold the replaced
        // default URL.
        MCEFBrowser browser = new MCEFBrowser(MCEF.getClient(), urls.length > 0 ? urls[0] : ModConfig.homepage, false);
        browser.setCloseAllowed();
        browser.createImmediately();

        // As the render loop.
        if (!awaitTexture(browser, () -> true)) {
            System.err.println("No WebView host connected within 30 s");
            System.exit(1);
        }
        print(browser, browser.getUrl());
        for (int i = 1; i < urls.length; i++) {
            // The pixel is read before loadURL, and the wait ends when it differs. If 30 s pass
            // first, the result is still printed.
            int pixel = texture(browser).getPixels().getPixel(0, 0);
            browser.loadURL(urls[i]);
            awaitTexture(browser, () -> texture(browser).getPixels().getPixel(0, 0) != pixel);
            print(browser, urls[i]);
        }
        browser.resize(800, 600);
        // Ends when the texture built from a frame of the new size is 800 wide.
        awaitTexture(browser, () -> texture(browser).getPixels().getWidth() == 800);
        print(browser, "after resize(800, 600)");

        // Each call only sends a message and waits for no reply.
        browser.executeJavaScript("document.title", "", 0);
        browser.sendMousePress(10, 20, 0);
        browser.sendMouseRelease(10, 20, 0);
        browser.sendMouseWheel(10, 20, 1.0, 0);
        browser.sendKeyTyped('a', 0);
        browser.setFocus(true);
        browser.close(true);
        // Prints null when close has released the texture.
        System.out.println("texture after close: " + browser.getRenderer().getTextureIdentifier());
    }

    /** Polls the renderer as a render loop would, for up to 30 s. */
    private static boolean awaitTexture(MCEFBrowser browser, BooleanSupplier changed) throws InterruptedException {
        // The identifier is checked before changed, so the checks that look the texture up by
        // identifier never run before a texture exists. Polling is every 20 ms.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            if (browser.getRenderer().getTextureIdentifier() != null && changed.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    private static DynamicTexture texture(MCEFBrowser browser) {
        return Minecraft.getInstance().getTextureManager().getTexture(browser.getRenderer().getTextureIdentifier());
    }

    private static void print(MCEFBrowser browser, String page) {
        DynamicTexture texture = texture(browser);
        // The pixel prints as eight hex digits of ARGB, e.g. ff112233.
        System.out.printf("%s -> %s %dx%d pixel(0,0) %08x%n", page, browser.getRenderer().getTextureIdentifier(),
                texture.getPixels().getWidth(), texture.getPixels().getHeight(), texture.getPixels().getPixel(0, 0));
    }
}
