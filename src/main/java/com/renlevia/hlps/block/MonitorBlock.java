/*
 * Declares the monitor block, whose state carries a FACING direction and whose every placed copy
 * gets a MonitorBlockEntity that reads that direction as its front.
 */
package com.renlevia.hlps.block;

import com.renlevia.hlps.block.entity.MonitorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * The monitor block. Its {@link #FACING} is the front face, the one that takes mouse input.
 */
public class MonitorBlock extends Block implements EntityBlock {

    /**
     * There is no filter, so all six directions, up and down included, are valid values.
     */
    public static final DirectionProperty FACING = DirectionProperty.create("facing");

    public MonitorBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Without this the state would have no FACING, and getValue(FACING) in the block entity
        // would throw.
        builder.add(FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The entity takes its type from Hlps.MONITOR_BLOCK_ENTITY, so this works only after
        // registration.
        return new MonitorBlockEntity(pos, state);
    }
}
