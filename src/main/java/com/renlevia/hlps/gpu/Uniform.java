/*
 * Enumerates GPU uniform kinds; all caches how many constants exist.
 */
package com.renlevia.hlps.gpu;

public enum Uniform {
    TEXTURE;

    public static final int all = Uniform.values().length;
}
