// Stand-in for Minecraft's TextureManager: the textures that the game draws with, by location.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public void register(ResourceLocation path, AbstractTexture texture) {
        byPath.put(path, texture);
    }

    /** Forgets the texture and closes it. */
    public void release(ResourceLocation path) {
        AbstractTexture texture = byPath.remove(path);
        if (texture != null) texture.close();
    }

    /** Null where nothing is registered. */
    public AbstractTexture getTexture(ResourceLocation path) {
        // The game's manager instead loads and registers a texture from resources for an unknown
        // path.
        return byPath.get(path);
    }
}
