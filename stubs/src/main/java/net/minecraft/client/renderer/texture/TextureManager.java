// Stand-in for Minecraft's TextureManager: registered textures are kept by identifier until released.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<String, DynamicTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier id, DynamicTexture texture) { textures.put(id.toString(), texture); }
    public void release(Identifier id) { textures.remove(id.toString()); }
    public DynamicTexture getTexture(Identifier id) { return textures.get(id.toString()); }
}
