// Stand-in for Minecraft's ResourceManager: here only the type that a texture loads from.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
