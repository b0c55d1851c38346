/*
 * Exercises MonitorInputHandler through the client event bus, with a north-facing monitor and a
 * plain block placed in the client level. aim sets the crosshair hit, cancelled posts an event and
 * reports whether a handler cancelled it, and received reads the last tag the monitor's block
 * entity got. The tests check that presses, drags on tick, releases and scrolls on the front face
 * reach the monitor and are kept from the game. They also check that other faces, other blocks and
 * open screens leave input to the game, and that the outline is hidden only on the front face.
 */
package com.renlevia.hlps.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlevia.hlps.Hlps;
import com.renlevia.hlps.block.MonitorBlock;
import com.renlevia.hlps.block.entity.MonitorBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class MonitorInputHandlerTest {
    private static final BlockPos MONITOR = new BlockPos(-3, 70, 2);
    private static final BlockPos STONE = new BlockPos(9, 70, 2);
    /**
     * This is the one shared client, so the tests see each other's block state. None of them
     * asserts on what another test left behind.
     */
    private static Minecraft mc;

    @BeforeAll
    static void start() {
        Main.start();
        mc = Minecraft.getInstance();
        // Facing NORTH makes the north face the front. The tests aim at NORTH for monitor input
        // and at EAST or UP for the other faces.
        mc.level.setBlock(MONITOR, Hlps.MONITOR.get().defaultBlockState().setValue(MonitorBlock.FACING, Direction.NORTH));
        mc.level.setBlock(STONE, new Block(Block.Properties.of()).defaultBlockState());
    }

    private static void aim(BlockPos pos, Direction face, double hx, double hy, double hz) {
        // hx, hy and hz are offsets inside the block, added to its minimum corner. For example, hz
        // 0 on the north face lies on the block's low-z side.
        mc.hitResult = new BlockHitResult(new Vec3(pos.getX() + hx, pos.getY() + hy, pos.getZ() + hz), face, pos);
    }

    private static boolean cancelled(Event event) {
        // post returns the event it was given. The cast assumes every event posted here is
        // cancellable.
        return ((ICancellableEvent) NeoForge.EVENT_BUS.post(event)).isCanceled();
    }

    private static CompoundTag received() {
        return ((MonitorBlockEntity) mc.level.getBlockEntity(MONITOR)).getLastInput();
    }

    @Test
    void frontFaceInputReachesTheMonitor() {
        aim(MONITOR, Direction.NORTH, 0.25, 0.75, 0.0);
        // Cancelling the press keeps it from the game. isUseButton below being true means button 1
        // is the use key in this setup.
        assertTrue(cancelled(new InputEvent.MouseButton.Pre(1, GLFW.GLFW_PRESS)));
        CompoundTag press = received();
        // The tag holds its marker flag, the target as a packed long, the face as get3DDataValue
        // (north is 2), the hit offsets, the button and the GLFW action.
        assertTrue(press.getBoolean("tmMonitorInput"));
        assertEquals(MONITOR, BlockPos.of(press.getLong("pos")));
        assertEquals(Direction.NORTH.get3DDataValue(), press.getInt("side"));
        assertEquals(0.25, press.getDouble("hx"), 1e-9);
        assertEquals(0.75, press.getDouble("hy"), 1e-9);
        assertEquals(0.0, press.getDouble("hz"), 1e-9);
        assertEquals(1, press.getInt("button"));
        assertEquals(GLFW.GLFW_PRESS, press.getInt("action"));
        assertTrue(press.getBoolean("isUseButton"));

        aim(MONITOR, Direction.NORTH, 0.5, 0.5, 0.0);
        // A client tick while the button is held sends a drag with the current aim, so hx is now
        // 0.5 instead of the press's 0.25.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertTrue(received().getBoolean("drag"));
        assertEquals(0.5, received().getDouble("hx"), 1e-9);

        // The release goes to the monitor pressed, with the press's tag, though the aim has left.
        aim(STONE, Direction.NORTH, 0.5, 0.5, 0.0);
        // Cancelled even though the aim is now on stone, because the release belongs to the held
        // press.
        assertTrue(cancelled(new InputEvent.MouseButton.Pre(1, GLFW.GLFW_RELEASE)));
        assertEquals(GLFW.GLFW_RELEASE, received().getInt("action"));
        // hx 0.25 is the press's value, not the current aim's 0.5.
        assertEquals(0.25, received().getDouble("hx"), 1e-9);

        aim(MONITOR, Direction.NORTH, 0.5, 0.5, 0.0);
        assertTrue(cancelled(new InputEvent.MouseScrollingEvent(-3.5)));
        // A scroll of -3.5 arrives as -1, not as a rounded -3 or -4.
        assertEquals(-1, received().getInt("scroll"));
    }

    @Test
    void inputElsewhereGoesToTheGame() {
        CompoundTag before = received();
        // The east face of the monitor is not its front, so neither the press nor the scroll is
        // taken.
        aim(MONITOR, Direction.EAST, 1.0, 0.5, 0.5);
        assertFalse(cancelled(new InputEvent.MouseButton.Pre(0, GLFW.GLFW_PRESS)));
        assertFalse(cancelled(new InputEvent.MouseScrollingEvent(1)));
        aim(STONE, Direction.NORTH, 0.5, 0.5, 0.0);
        // A press on a block that is not a monitor goes to the game.
        assertFalse(cancelled(new InputEvent.MouseButton.Pre(0, GLFW.GLFW_PRESS)));
        aim(MONITOR, Direction.NORTH, 0.5, 0.5, 0.0);
        // Any non-null screen counts as open, and the press is then left to the game even on the
        // front face.
        mc.screen = new Object();
        try {
            assertFalse(cancelled(new InputEvent.MouseButton.Pre(0, GLFW.GLFW_PRESS)));
        } finally {
            // The reset sits in finally so that a failed assertion does not leave a screen open
            // for the other tests.
            mc.screen = null;
        }
        // No press was taken in this test, so no monitor is held and the release goes to the game.
        assertFalse(cancelled(new InputEvent.MouseButton.Pre(0, GLFW.GLFW_RELEASE)));
        // Nothing reached the monitor. before may be null if this test runs first, and assertSame
        // holds for null too.
        assertSame(before, received());
    }

    @Test
    void outlineIsHiddenOnTheFrontFaceOnly() {
        aim(MONITOR, Direction.NORTH, 0.5, 0.5, 0.0);
        // Cancelling the highlight event hides the outline on the front face.
        assertTrue(cancelled(new RenderHighlightEvent.Block((BlockHitResult) mc.hitResult)));
        aim(MONITOR, Direction.UP, 0.5, 1.0, 0.5);
        // The top face of the same monitor keeps its outline.
        assertFalse(cancelled(new RenderHighlightEvent.Block((BlockHitResult) mc.hitResult)));
    }
}
