/*
 * Checks ForgeVersionParser.parse: a listed Forge build gives its Minecraft version, an unlisted
 * one gives a fixed Unknown text, another loader's string comes back unchanged, and null gives
 * null.
 */
package net.meltavik.mcef.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ForgeVersionParserTest {
    private final ForgeVersionParser parser = new ForgeVersionParser();

    @Test
    void listedForgeBuildGivesItsMinecraftVersion() {
        assertEquals("1.12.2", parser.parse("forge-14.23.5.2859"));
    }

    @Test
    void unlistedForgeOtherAndNull() {
        assertEquals("Unknown Minecraft Version (Forge)", parser.parse("forge-14.23.5.2847"));
        assertEquals("fabric-0.16.9", parser.parse("fabric-0.16.9"));
        assertNull(parser.parse(null));
    }
}
