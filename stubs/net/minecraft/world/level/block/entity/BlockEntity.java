// Stand-in for Minecraft's BlockEntity: the data kept at one block, of a registered type.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockEntityType<?> type;
    private final BlockPos worldPosition;
    /**
     * Final here; the game's block entity takes a new state through setBlockState.
     */
    private final BlockState blockState;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = blockState;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }
}
