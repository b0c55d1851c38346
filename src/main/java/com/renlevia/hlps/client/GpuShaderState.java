package com.renlevia.hlps.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Tiny client-side registry: which GPU-mode monitors are running which GLSL program.
 * Read by {@link GpuShaderRenderer} to build the per-monitor render targets. Plain
 * {@code HashMap}, not thread-safe.
 *
 * <p>Holds a small record per monitor position; the renderer owns compile/link/cache
 * of the actual programs.
 */
public final class GpuShaderState {

    /** One GPU-mode monitor's program: the full glsl, its target size, uniforms and brightness. */
    public record Program(String glsl, int width, int height,
                          Map<String, float[]> uniforms,
                          int brightnessNits) {
    }

    /**
     * Keys are made immutable because a mutable BlockPos changed after insertion would break hash
     * lookups.
     */
    private static final Map<BlockPos, Program> ACTIVE = new HashMap<>();

    private GpuShaderState() {
    }

    public static void set(BlockPos pos, Program program) {
        ACTIVE.put(pos.immutable(), program);
    }

    public static void clear(BlockPos pos) {
        // Dispose only when an entry existed, so clearing an unknown position does nothing.
        if (ACTIVE.remove(pos) != null) {
            GpuShaderRenderer.dispose(pos);
        }
    }

    public static boolean isGpuMode(BlockPos pos) {
        return ACTIVE.containsKey(pos);
    }

    public static Program get(BlockPos pos) {
        return ACTIVE.get(pos);
    }

    /** Live view for the per-frame render pass (no copy). */
    public static Map<BlockPos, Program> all() {
        return ACTIVE;
    }
}
