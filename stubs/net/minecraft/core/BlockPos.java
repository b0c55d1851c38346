// Stand-in for Minecraft's BlockPos: an immutable block position that packs into a long.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {

    /** x and z take 26 bits each and y the low 12, each two's complement. */
    public long asLong() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
    }

    public static BlockPos of(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public BlockPos immutable() {
        return this;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
