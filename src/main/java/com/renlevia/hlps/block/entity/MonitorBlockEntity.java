/*
 * Keeps the server-side state of one monitor: Network.handle passes each input tag to onInput,
 * which keeps only the latest, while the front face is read from the block state rather than
 * stored.
 */
package com.renlevia.hlps.block.entity;

import com.renlevia.hlps.Hlps;
import com.renlevia.hlps.block.MonitorBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Server-side state of a monitor: its front face and the latest mouse input sent to it.
 */
public class MonitorBlockEntity extends BlockEntity {

    /**
     * Each input replaces the tag rather than merging into it, and this class never writes it to
     * NBT.
     */
    private CompoundTag lastInput;

    public MonitorBlockEntity(BlockPos pos, BlockState state) {
        super(Hlps.MONITOR_BLOCK_ENTITY.get(), pos, state);
    }

    /** The front face: the block's facing. */
    public Direction getDirection() {
        // Throws if the state has no FACING, which would be the case for any other block's state.
        return getBlockState().getValue(MonitorBlock.FACING);
    }

    /** Called by {@link com.renlevia.hlps.network.Network} with each input tag aimed at this monitor. */
    public void onInput(CompoundTag tag) {
        lastInput = tag;
    }

    /** The latest input tag, or null if none has come. */
    public CompoundTag getLastInput() {
        return lastInput;
    }
}
