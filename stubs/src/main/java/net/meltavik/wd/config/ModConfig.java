// Stand-in for the display mod's config: only the homepage, at its built-in page.
package net.meltavik.wd.config;

public class ModConfig {
    public static String homepage = "mod://webdisplays/main.html";
}
