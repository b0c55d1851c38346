/*
 * Forwards mouse input aimed at a monitor's front face to the server as tags. A press builds a tag
 * through target(), keeps a copy per button in CAPTURED and cancels the event. The matching
 * release resends that stored tag with the release action, even if the crosshair has since moved,
 * then clears the slot. While a slot is held, each client tick sends a drag tag with the current
 * hit point, but only while still aiming at a front face. Scrolling sends a direction of 1 or -1,
 * and the block outline is hidden on front faces.
 */
package com.renlevia.hlps.client;

import com.renlevia.hlps.block.MonitorBlock;
import com.renlevia.hlps.block.entity.MonitorBlockEntity;
import com.renlevia.hlps.network.Network;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Client mouse forwarding: while no screen is open and the player looks at a monitor's
 * front face, send mouse input to the server via {@link Network#sendToContainer}.
 */
public final class MonitorInputHandler {

    private MonitorInputHandler() {
    }

    // Press tags per mouse button, kept until the matching release.
    private static final CompoundTag[] CAPTURED = new CompoundTag[8];

    /** Input tag for the monitor face under the crosshair, or null if not aiming at one. */
    private static CompoundTag target() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null || mc.player == null || mc.level == null) return null;
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return null;

        BlockPos pos = hit.getBlockPos();
        if (!(mc.level.getBlockState(pos).getBlock() instanceof MonitorBlock)) return null;
        // Only a MonitorBlockEntity's facing is checked; if the block entity is missing or of
        // another type, any face produces a tag.
        if (mc.level.getBlockEntity(pos) instanceof MonitorBlockEntity monitor
                && hit.getDirection() != monitor.getDirection()) {
            return null;
        }

        CompoundTag tag = new CompoundTag();
        tag.putBoolean("tmMonitorInput", true);
        tag.putLong("pos", pos.asLong());
        tag.putInt("side", hit.getDirection().get3DDataValue());
        Vec3 loc = hit.getLocation(); // hit point relative to the block
        // Offsets within the block, e.g. a hit at x = -2.6 on block x = -3 gives hx 0.4.
        tag.putDouble("hx", loc.x - pos.getX());
        tag.putDouble("hy", loc.y - pos.getY());
        tag.putDouble("hz", loc.z - pos.getZ());
        return tag;
    }

    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        int button = event.getButton();
        // Buttons outside 0 to 7 have no capture slot and are left to vanilla.
        if (button < 0 || button >= CAPTURED.length) return;

        // Anything but a release, including a repeat action, counts as a press.
        boolean press = event.getAction() != GLFW.GLFW_RELEASE;
        if (!press) {
            CompoundTag pressTag = CAPTURED[button];
            CAPTURED[button] = null;
            // A release with no recorded press is not cancelled, so vanilla still sees it.
            if (pressTag == null) return;

            // Resends the press's position, hit point, button and isUseButton, with only the
            // action replaced.
            CompoundTag tag = pressTag.copy();
            tag.putInt("action", event.getAction());
            Network.sendToContainer(tag);
            event.setCanceled(true);
            return;
        }

        CompoundTag tag = target();
        if (tag == null) return;

        tag.putInt("button", button);
        tag.putInt("action", event.getAction());
        // Whether this button is bound to the use key.
        tag.putBoolean("isUseButton", Minecraft.getInstance().options.keyUse.matchesMouse(button));
        // The stored copy is separate from the tag being sent.
        CAPTURED[button] = tag.copy();
        Network.sendToContainer(tag);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        CompoundTag tag = target();
        if (tag == null) return;

        // A zero delta counts as 1; any negative delta sends -1.
        tag.putInt("scroll", event.getScrollDeltaY() >= 0.0 ? 1 : -1);
        Network.sendToContainer(tag);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        for (int button = 0; button < CAPTURED.length; button++) {
            if (CAPTURED[button] == null) continue;
            CompoundTag tag = target();
            // Looking away skips the drag for this tick but keeps the capture until release.
            if (tag == null) continue;
            tag.putInt("button", button);
            // Drag tags carry the button and current hit point but no action.
            tag.putBoolean("drag", true);
            Network.sendToContainer(tag);
        }
    }

    // Hide the vanilla block outline on a monitor's front face.
    @SubscribeEvent
    public static void onHighlight(RenderHighlightEvent.Block event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        BlockPos pos = event.getTarget().getBlockPos();
        // Cancels only for the face matching the monitor's facing; other faces keep their outline.
        if (mc.level.getBlockState(pos).getBlock() instanceof MonitorBlock
                && mc.level.getBlockEntity(pos) instanceof MonitorBlockEntity monitor
                && event.getTarget().getDirection() == monitor.getDirection()) {
            event.setCanceled(true);
        }
    }

}
