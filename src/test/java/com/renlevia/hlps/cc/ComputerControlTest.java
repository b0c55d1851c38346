/*
 * Tests ComputerControl.restartComputerAt at four positions in one level: a computer whose server
 * computer exists, a computer never started, a plain block, and empty space. Only the first may be
 * rebooted, and the never-started computer must not gain a server computer as a side effect.
 */
package com.renlevia.hlps.cc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dan200.computercraft.shared.computer.blocks.AbstractComputerBlockEntity;
import dan200.computercraft.shared.computer.core.ServerComputer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

class ComputerControlTest {

    @Test
    void rebootsOnlyAComputerThatIsRunning() {
        Level level = new Level();
        BlockPos on = new BlockPos(0, 1, 0), off = new BlockPos(1, 1, 0), stone = new BlockPos(2, 1, 0);
        AbstractComputerBlockEntity running = new AbstractComputerBlockEntity(on, new Block(Block.Properties.of()).defaultBlockState());
        // Creating the server computer stands for the computer having been turned on. stopped
        // never has one created.
        ServerComputer computer = running.createServerComputer();
        level.setBlockEntity(running);
        AbstractComputerBlockEntity stopped = new AbstractComputerBlockEntity(off, running.getBlockState());
        level.setBlockEntity(stopped);
        level.setBlock(stone, running.getBlockState());

        // The running computer gets exactly one reboot, and the three calls after it must leave
        // the count at 1.
        ComputerControl.restartComputerAt(level, on);
        assertEquals(1, computer.getReboots());
        ComputerControl.restartComputerAt(level, off);
        ComputerControl.restartComputerAt(level, stone);
        ComputerControl.restartComputerAt(level, new BlockPos(9, 9, 9));
        // Restarting must not start a stopped computer by creating its server computer.
        assertNull(stopped.getServerComputer());
        assertEquals(1, computer.getReboots());
    }
}
