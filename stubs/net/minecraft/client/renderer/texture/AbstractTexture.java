// Stand-in for Minecraft's AbstractTexture: a texture known to the game by its GL name.
package net.minecraft.client.renderer.texture;

import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture {
    protected int id = -1;

    /**
     * Gives -1 until id is set; the game's getId creates a GL texture name on its first call.
     */
    public int getId() {
        return id;
    }

    public abstract void load(ResourceManager resourceManager);

    public abstract void close();
}
