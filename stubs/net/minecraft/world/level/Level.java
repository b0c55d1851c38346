// Stand-in for Minecraft's Level: block states and block entities by position; nothing else of the world.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Level {
    private static final BlockState AIR = new Block(Block.Properties.of()).defaultBlockState();

    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, AIR);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Places the state; a block that is an EntityBlock gets a new block entity there. */
    public void setBlock(BlockPos pos, BlockState state) {
        states.put(pos, state);
        // The old block entity is always dropped here; the game keeps it when the new state has
        // the same block.
        blockEntities.remove(pos);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            setBlockEntity(entityBlock.newBlockEntity(pos, state));
        }
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }
}
