package ca.solsatra.webdisplaysandroid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ca.solsatra.webdroidfabric.WebDroidFabric;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.meltavik.wd.config.ModConfig;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** Runs first (junit-platform.properties), so the bridge is started by the mod and nothing else. */
@Order(1)
class ModStartTest {
    /** Starts the mod as Fabric Loader does: the client entrypoint named in fabric.mod.json. */
    private static void startMod() throws Exception {
        try (InputStream in = ModStartTest.class.getResourceAsStream("/fabric.mod.json")) {
            // Captures the first class name in the "client" array. If nothing matches, group(1)
            // throws IllegalStateException and the test fails.
            Matcher entry = Pattern.compile("\"client\"\\s*:\\s*\\[\\s*\"([^\"]+)\"")
                    .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            entry.find();
            ((ClientModInitializer) Class.forName(entry.group(1)).getDeclaredConstructor().newInstance())
                    .onInitializeClient();
        }
    }

    @Test
    void startListensAndReplacesBuiltInHomepage() throws Exception {
        ModConfig.homepage = "mod://webdisplays/main.html";
        startMod();
        assertEquals(WebDroidFabric.DEFAULT_URL, ModConfig.homepage);
        // A full handshake here shows the entrypoint itself left the bridge listening.
        TestHost.ready().close();
    }

    @Test
    void blankHomepageIsReplacedAndCustomOneKept() throws Exception {
        // A space-only homepage counts as unset, like the built-in page.
        ModConfig.homepage = " ";
        startMod();
        assertEquals(WebDroidFabric.DEFAULT_URL, ModConfig.homepage);
        ModConfig.homepage = "https://example.org/";
        startMod();
        assertEquals("https://example.org/", ModConfig.homepage);
    }
}
