/*
 * Gives the shader VM a plain pixel buffer: a GraphicsContext is sized once, written pixel by
 * pixel, and read back as packed RGB ints.
 */
package com.renlevia.hlps.gpu;

/**
 * CPU-side drawing surfaces for the shader VM.
 */
public final class BaseGraphics {

    private BaseGraphics() {
    }

    /**
     * A width x height buffer of {@code 0x00RRGGBB} pixels, row 0 first. Threads may write disjoint
     * rows at once.
     */
    public static final class GraphicsContext {
        private final int width, height;
        private final int[] pixels;

        /** Dimensions are clamped to at least 1. */
        public GraphicsContext(int width, int height) {
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
            // The buffer is row-major, so pixel (x, y) sits at y * width + x. For width 5, pixel
            // (4, 2) is index 14.
            this.pixels = new int[this.width * this.height];
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /**
         * Callers keep x in [0, width) and y in [0, height), since the flat index alone decides
         * which cell is written.
         */
        public void set(int x, int y, int rgb) {
            pixels[y * width + x] = rgb;
        }

        public int get(int x, int y) {
            return pixels[y * width + x];
        }
    }
}
