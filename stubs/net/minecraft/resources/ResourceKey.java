// Stand-in for Minecraft's ResourceKey: a typed name.
package net.minecraft.resources;

/**
 * Holds no registry name, so equal locations compare equal across registries, unlike the game's
 * key.
 */
public record ResourceKey<T>(ResourceLocation location) {
}
