// Stand-in for Minecraft's ByteBufCodecs: the codecs that the mod's payload is built from (see StreamCodec).
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;

public final class ByteBufCodecs {
    /**
     * Cannot encode or decode anything here; the game's codec writes the tag as NBT.
     */
    public static final StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = new StreamCodec<>() {
    };

    private ByteBufCodecs() {
    }
}
