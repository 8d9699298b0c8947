package net.meltavik.mcef.utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a map for mapping version strings like 'forge-14.23.4.2745'
 * to actual minecraft versions.
 * This map should be updated on a regular basis. If a version is missing
 * that means that a version specific title string will look like:
 * "Unknown Minecraft Version (Forge)"
 */
public class ForgeVersionParser
{
    private static final Map<String, String> forgeVersionMapping = new HashMap<>();

    static
    {
        // Keys keep the "forge-" prefix because parse looks up the full input string.
        forgeVersionMapping.put("forge-14.23.5.2859", "1.12.2");
        forgeVersionMapping.put("forge-14.23.5.2838", "1.12.2");
        forgeVersionMapping.put("forge-14.23.5.2768", "1.12.2");

    }

    public String parse(String version)
    {
        // Null input comes back as null, not as the unknown label.
        if (version == null)
        {
            // well.... That's not expected
            return null;
        }

        if (version.startsWith("forge-"))
        {
            // Lookup needs the whole string to match exactly, so an unlisted Forge build, even one
            // of a listed Minecraft version, gets the unknown label.
            String realVersion = forgeVersionMapping.get(version);
            if (realVersion != null)
            {
                return realVersion;
            }
            else
            {
                return "Unknown Minecraft Version (Forge)";
            }
        }
        else
        {
            // not a Forge version string, returned unchanged
            return version;
        }
    }
}
