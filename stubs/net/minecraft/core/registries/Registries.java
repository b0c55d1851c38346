// Stand-in for Minecraft's Registries: the keys of the registries that the mod adds to.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Only two registry keys here, where Minecraft's Registries declares many more.
 */
public final class Registries {
    public static final ResourceKey<Registry<Block>> BLOCK = key("block");
    public static final ResourceKey<Registry<BlockEntityType<?>>> BLOCK_ENTITY_TYPE = key("block_entity_type");

    private Registries() {
    }

    private static <T> ResourceKey<Registry<T>> key(String path) {
        return new ResourceKey<>(ResourceLocation.fromNamespaceAndPath("minecraft", path));
    }
}
