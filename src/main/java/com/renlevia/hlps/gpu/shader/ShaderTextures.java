package com.renlevia.hlps.gpu.shader;

import java.util.HashMap;
import java.util.Map;

/**
 * CPU-side texture storage for the shader {@code texture(slot, u, v)} intrinsic.
 * The pixel data is a flat {@code int[]} of {@code 0x00RRGGBB} values plus its
 * dimensions, uploaded per slot; {@link #sample} maps UVs to a texel with
 * repeat wrapping.
 */
public final class ShaderTextures {

    /**
     * The array is kept as given, so later writes by the uploader show up in sampling.
     */
    private record Tex(int w, int h, int[] pixels) {}

    private final Map<Integer, Tex> textures = new HashMap<>();

    /** Uploads (or replaces) the texture in {@code slot}. Dimensions are clamped to at least 1. */
    public void upload(int slot, int w, int h, int[] pixels) {
        // The pixel array length is not checked against w*h here. sample() returns black for any
        // index beyond the array.
        textures.put(slot, new Tex(Math.max(1, w), Math.max(1, h), pixels));
    }

    /**
     * The loaded pixel array for {@code slot} <b>by reference</b> (no copy), or
     * {@code null} if that slot is unbound.
     */
    public int[] pixelsOf(int slot) {
        Tex t = textures.get(slot);
        return t == null ? null : t.pixels;
    }

    /** Width of the loaded texture in {@code slot}, or 0 if unbound. */
    public int widthOf(int slot) {
        Tex t = textures.get(slot);
        return t == null ? 0 : t.w;
    }

    /** Height of the loaded texture in {@code slot}, or 0 if unbound. */
    public int heightOf(int slot) {
        Tex t = textures.get(slot);
        return t == null ? 0 : t.h;
    }

    /**
     * Samples {@code slot} at the given UV, returning an opaque {@code 0x00RRGGBB}
     * color, or black if the slot is unbound. UVs wrap on both axes.
     */
    public int sample(int slot, double u, double v) {
        Tex t = textures.get(slot);
        if (t == null) return 0;
        // Wraps into [0, 1): -0.25 becomes 0.75 and 1.25 becomes 0.25.
        double uu = u - Math.floor(u);
        double vv = v - Math.floor(v);
        // The clamp covers uu reaching 1.0. That happens when u is a tiny negative value and u -
        // floor(u) rounds up. With w = 4 and uu = 0.75, x is 3.
        int x = Math.min(t.w - 1, Math.max(0, (int) (uu * t.w)));
        int y = Math.min(t.h - 1, Math.max(0, (int) (vv * t.h)));
        int idx = y * t.w + x;
        // The mask drops the top byte, so whatever a pixel holds there never appears in the
        // result.
        return (idx >= 0 && idx < t.pixels.length) ? (t.pixels[idx] & 0x00FFFFFF) : 0;
    }
}
