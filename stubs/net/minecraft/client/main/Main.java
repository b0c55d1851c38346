// The example: plays the host, in place of the game's client main class. It opens the game's GL
// context, constructs the mod as NeoForge would, then turns each line of standard input into the
// game's doings or into the calls that the rest of the mod would make, and prints what came of it.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.GlStateManager;
import com.renlevia.hlps.Hlps;
import com.renlevia.hlps.block.MonitorBlock;
import com.renlevia.hlps.block.entity.MonitorBlockEntity;
import com.renlevia.hlps.cc.ComputerControl;
import com.renlevia.hlps.client.GpuShaderRenderer;
import com.renlevia.hlps.client.GpuShaderState;
import com.renlevia.hlps.gpu.BaseGraphics;
import com.renlevia.hlps.gpu.shader.GlslTranspiler;
import com.renlevia.hlps.gpu.shader.ShaderCompiler;
import com.renlevia.hlps.gpu.shader.ShaderTextures;
import com.renlevia.hlps.gpu.shader.ShaderVm;

import dan200.computercraft.shared.computer.blocks.AbstractComputerBlockEntity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

public final class Main {
    private static final Block COMPUTER = new Block(Block.Properties.of());
    private static boolean started;
    /** Placed monitors, and the input tag each was last seen holding. */
    private static final Map<BlockPos, CompoundTag> MONITORS = new LinkedHashMap<>();

    private Main() {
    }

    /**
     * Unlike the game's Main, args is never read: each non-blank line of standard input runs as
     * one command, split on whitespace, and a failing command prints its error and the loop goes
     * on.
     */
    public static void main(String[] args) throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line.trim());
            try {
                run(line.trim().split("\\s+"));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }

    /** Opens the window, joins an empty level, and constructs the mod as NeoForge does; once. */
    public static synchronized void start() {
        if (started) return;
        Minecraft mc = Minecraft.getInstance();
        mc.level = new Level();
        mc.player = new Player(mc.level);
        // The game's loader builds each mod's bus and constructs its @Mod class itself; here both
        // happen by hand, and RegisterPayloadHandlersEvent is posted once straight after, so
        // payload handlers exist before any command runs.
        IEventBus modBus = BusBuilder.builder().build();
        new Hlps(modBus, Dist.CLIENT);
        modBus.post(new RegisterPayloadHandlersEvent());
        started = true;
    }

    private static void run(String[] a) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        switch (a[0]) {
            case "setblock" -> {
                BlockPos pos = pos(a, 1);
                if (a[4].equals("monitor")) {
                    mc.level.setBlock(pos, Hlps.MONITOR.get().defaultBlockState().setValue(MonitorBlock.FACING, face(a[5])));
                    MONITORS.put(pos, null);
                } else if (a[4].equals("computer")) {
                    BlockState state = COMPUTER.defaultBlockState();
                    mc.level.setBlock(pos, state);
                    AbstractComputerBlockEntity computer = new AbstractComputerBlockEntity(pos, state);
                    computer.createServerComputer();
                    mc.level.setBlockEntity(computer);
                } else {
                    throw new IllegalArgumentException("unknown block " + a[4]);
                }
                System.out.println("placed " + a[4] + " at " + show(pos) + (a.length > 5 ? " facing " + a[5] : ""));
            }
            case "look" -> {
                BlockPos pos = pos(a, 1);
                Direction face = face(a[4]);
                // The game fills hitResult by ray-casting from the crosshair; here a command sets
                // it, and with no offsets the point is the centre of the named face, so for 0 64 0
                // north it is 0.5, 64.5 and 0.5 + 0.5 * -1 = 0.
                Vec3 hit = a.length > 5
                        ? new Vec3(pos.getX() + Double.parseDouble(a[5]), pos.getY() + Double.parseDouble(a[6]), pos.getZ() + Double.parseDouble(a[7]))
                        : new Vec3(pos.getX() + 0.5 + 0.5 * face.getStepX(), pos.getY() + 0.5 + 0.5 * face.getStepY(), pos.getZ() + 0.5 + 0.5 * face.getStepZ());
                mc.hitResult = new BlockHitResult(hit, face, pos);
                System.out.printf(Locale.ROOT, "aiming at the %s face of %s, at %.3f %.3f %.3f%n",
                        a[4], show(pos), hit.x, hit.y, hit.z);
            }
            case "press" -> post(new InputEvent.MouseButton.Pre(Integer.parseInt(a[1]), GLFW.GLFW_PRESS));
            case "release" -> post(new InputEvent.MouseButton.Pre(Integer.parseInt(a[1]), GLFW.GLFW_RELEASE));
            case "scroll" -> post(new InputEvent.MouseScrollingEvent(Double.parseDouble(a[1])));
            case "tick" -> post(new ClientTickEvent.Post());
            case "frame" -> {
                NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
                for (BlockPos pos : GpuShaderState.all().keySet()) {
                    ResourceLocation loc = GpuShaderRenderer.getLocation(pos);
                    if (loc == null) {
                        System.out.println("monitor " + show(pos) + ": no texture");
                        continue;
                    }
                    BaseGraphics.GraphicsContext px = readTexture(mc.getTextureManager().getTexture(loc).getId());
                    System.out.printf("monitor %s: %s, %dx%d, centre %s%n", show(pos), loc, px.getWidth(), px.getHeight(),
                            hex(px.get(px.getWidth() / 2, px.getHeight() / 2)));
                }
                if (mc.hitResult instanceof BlockHitResult hit) {
                    // The game posts this while drawing the outline; here each frame posts it for
                    // the aimed-at block, and its cancel flag stands for whether the outline would
                    // be drawn.
                    boolean hidden = NeoForge.EVENT_BUS.post(new RenderHighlightEvent.Block(hit)).isCanceled();
                    System.out.println("block outline " + (hidden ? "hidden" : "drawn"));
                }
            }
            case "gpu" -> {
                BlockPos pos = pos(a, 1);
                if (a[4].equals("off")) {
                    GpuShaderState.clear(pos);
                    System.out.println("monitor " + show(pos) + " left GPU mode");
                    return;
                }
                GlslTranspiler.Result glsl = GlslTranspiler.translate(Files.readString(Path.of(a[6])));
                GpuShaderState.set(pos, new GpuShaderState.Program(glsl.fragmentSource(),
                        Integer.parseInt(a[4]), Integer.parseInt(a[5]), new HashMap<>(), 100));
                System.out.println("monitor " + show(pos) + " runs " + a[6] + " on the GPU; uniforms "
                        + glsl.uniforms().keySet() + ", samplers " + glsl.textureCount());
            }
            case "cpu" -> {
                BaseGraphics.GraphicsContext ctx = new BaseGraphics.GraphicsContext(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                ShaderVm.render(ShaderCompiler.compile(Files.readString(Path.of(a[3]))), ctx, 0.0, new HashMap<>(), new ShaderTextures());
                for (int y = 0; y < ctx.getHeight(); y++) {
                    StringBuilder row = new StringBuilder();
                    for (int x = 0; x < ctx.getWidth(); x++) row.append(x == 0 ? "" : " ").append(hex(ctx.get(x, y)));
                    System.out.println(row);
                }
            }
            case "reboot" -> {
                BlockPos pos = pos(a, 1);
                ComputerControl.restartComputerAt(mc.level, pos);
                System.out.println(mc.level.getBlockEntity(pos) instanceof AbstractComputerBlockEntity c && c.getServerComputer() != null
                        ? "computer at " + show(pos) + " has rebooted " + c.getServerComputer().getReboots() + " time(s)"
                        : "no computer at " + show(pos));
            }
            default -> throw new IllegalArgumentException("unknown command " + a[0]);
        }
    }

    /** Posts a client event, then prints whether the game's own handling was cancelled and what monitors received. */
    private static void post(Event event) {
        NeoForge.EVENT_BUS.post(event);
        if (event instanceof ICancellableEvent c) System.out.println(c.isCanceled() ? "cancelled" : "not cancelled");
        Level level = Minecraft.getInstance().level;
        for (Map.Entry<BlockPos, CompoundTag> e : MONITORS.entrySet()) {
            if (level.getBlockEntity(e.getKey()) instanceof MonitorBlockEntity m && m.getLastInput() != e.getValue()) {
                e.setValue(m.getLastInput());
                System.out.println("monitor " + show(e.getKey()) + " received " + m.getLastInput());
            }
        }
    }

    /**
     * Reads a GL texture back, top row first, as 0x00RRGGBB pixels.
     */
    public static BaseGraphics.GraphicsContext readTexture(int textureId) {
        GlStateManager._bindTexture(textureId);
        int w = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int h = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        ByteBuffer rgba = ByteBuffer.allocateDirect(w * h * 4);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
        GlStateManager._bindTexture(0);
        BaseGraphics.GraphicsContext px = new BaseGraphics.GraphicsContext(w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = ((h - 1 - y) * w + x) * 4;
                px.set(x, y, (rgba.get(i) & 0xFF) << 16 | (rgba.get(i + 1) & 0xFF) << 8 | (rgba.get(i + 2) & 0xFF));
            }
        }
        return px;
    }

    private static BlockPos pos(String[] a, int i) {
        return new BlockPos(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    private static Direction face(String name) {
        return Direction.valueOf(name.toUpperCase(Locale.ROOT));
    }

    private static String show(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    private static String hex(int rgb) {
        return String.format("#%06x", rgb);
    }
}
