/*
 * Checks GlslTranspiler's output text and metadata. Declared uniforms are listed by name, the
 * texture count follows the highest slot used, integer literals become floats, and texture(slot,
 * u, v) becomes a sampler call. The intersectSphere helper is renamed, and a non-constant texture
 * slot is refused.
 */
package com.renlevia.hlps.gpu.shader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class GlslTranspilerTest {

    @Test
    void translatesUniformsSamplersLiteralsAndHelpers() {
        GlslTranspiler.Result r = GlslTranspiler.translate("""
                uniform vec3 tint;
                uniform float gain;
                float t = intersectSphere(vec3(0, 0, -5), vec3(0, 0, 1), vec3(0, 0, 0), 1);
                color = texture(2, uv.x, uv.y) * gain + tint * t;
                """);
        String glsl = r.fragmentSource();
        // tint, a vec3, maps to true, and gain, a float, maps to false.
        assertEquals(Map.of("tint", true, "gain", false), r.uniforms());
        // Using slot 2 means three samplers, uTex0 to uTex2, are declared even though slots 0 and
        // 1 go unused.
        assertEquals(3, r.textureCount());
        for (String line : new String[]{"uniform vec3 tint;", "uniform float gain;", "uniform sampler2D uTex0;",
                "uniform sampler2D uTex1;", "uniform sampler2D uTex2;", "texture(uTex2, vec2((uv).x, (uv).y)).rgb",
                "hlpsIntersectSphere(vec3(0.0, 0.0, (-(5.0))), vec3(0.0, 0.0, 1.0), vec3(0.0, 0.0, 0.0), 1.0)"}) {
            assertTrue(glsl.contains(line), line);
        }
    }

    @Test
    void textureSlotMustBeAConstant() {
        // uv.x is not a constant, so no uTexN uniform can be chosen at translation time.
        assertThrows(ShaderException.class, () -> GlslTranspiler.translate("color = texture(uv.x, 0, 0);"));
    }
}
