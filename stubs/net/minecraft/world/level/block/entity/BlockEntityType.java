// Stand-in for Minecraft's BlockEntityType: the registered type of a block entity. The stand-in level
// makes block entities through EntityBlock, so the type keeps nothing.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, Block... validBlocks) {
            // Factory and blocks are dropped; the game's type keeps both, for create and isValid.
            return new Builder<>();
        }

        /** The mod passes null for the data-fixer type, as mods do. */
        public BlockEntityType<T> build(Object dataType) {
            return new BlockEntityType<>();
        }
    }
}
