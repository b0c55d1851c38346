package com.renlevia.hlps.cc;

import dan200.computercraft.shared.computer.blocks.AbstractComputerBlockEntity;
import dan200.computercraft.shared.computer.core.ServerComputer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Adapter for ComputerCraft: reboots the computer at a given position, if one is there
 * and has a server-side computer.
 */
public class ComputerControl {

    /**
     * No-op unless the block entity is a computer that currently has a server-side computer; the
     * null check covers a computer block without one.
     */
    public static void restartComputerAt(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        ServerComputer computer;
        if (blockEntity instanceof AbstractComputerBlockEntity computerBlock
                && (computer = computerBlock.getServerComputer()) != null) {
            computer.reboot();
        }
    }
}
