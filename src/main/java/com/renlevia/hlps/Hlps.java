/*
 * Sets up the mod. Two deferred registers hold the monitor block and its block entity type, and
 * the constructor attaches both to the mod bus so the game creates them during registration. The
 * payload listener also goes on the mod bus. On the client only, the input handler's static
 * listeners join the game bus, and every frame start redraws all shader monitors.
 */
package com.renlevia.hlps;

import com.renlevia.hlps.block.MonitorBlock;
import com.renlevia.hlps.block.entity.MonitorBlockEntity;
import com.renlevia.hlps.client.GpuShaderRenderer;
import com.renlevia.hlps.client.MonitorInputHandler;
import com.renlevia.hlps.network.Network;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.lwjgl.glfw.GLFW;

/**
 * The mod's start: registers the monitor, its payload and, on the client, its input and rendering.
 */
@Mod(Hlps.MODID)
public final class Hlps {

    public static final String MODID = "hlps";

    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, MODID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MODID);

    /**
     * These are suppliers because the block and the type exist only after the registers have fired
     * on the mod bus, so get() may be called only after registration.
     */
    public static final Supplier<MonitorBlock> MONITOR =
            BLOCKS.register("monitor", () -> new MonitorBlock(Block.Properties.of()));
    /**
     * The type's supplier calls MONITOR.get(), so it runs only after blocks are registered.
     * build(null) passes no data-fixer type.
     */
    public static final Supplier<BlockEntityType<MonitorBlockEntity>> MONITOR_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("monitor",
                    () -> BlockEntityType.Builder.of(MonitorBlockEntity::new, MONITOR.get()).build(null));

    public Hlps(IEventBus modBus, Dist dist) {
        BLOCKS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        modBus.addListener(RegisterPayloadHandlersEvent.class, Network::register);
        // Only the client has the GL context and the client classes that the input handler and the
        // renderer use.
        if (dist.isClient()) {
            // Registering the class rather than an instance subscribes only its static
            // @SubscribeEvent methods.
            NeoForge.EVENT_BUS.register(MonitorInputHandler.class);
            // Once a frame, on the game's own clock in seconds.
            NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class,
                    event -> GpuShaderRenderer.renderAll(GLFW.glfwGetTime()));
        }
    }
}
