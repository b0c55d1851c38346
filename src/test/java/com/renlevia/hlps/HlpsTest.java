/*
 * Checks startup end to end: the mod id in the @Mod annotation must appear in the packaged
 * neoforge.mods.toml, and once the game has started, the registered monitor block must create
 * block entities of the registered type.
 */
package com.renlevia.hlps;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.neoforged.fml.common.Mod;

import org.junit.jupiter.api.Test;

class HlpsTest {

    @Test
    void startRegistersTheModThatItsManifestDeclares() throws IOException {
        try (InputStream toml = Hlps.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            String manifest = new String(toml.readAllBytes(), StandardCharsets.UTF_8);
            // This matches the exact text modId="hlps", so a manifest written with spaces around
            // the equals sign would fail.
            assertTrue(manifest.contains("modId=\"" + Hlps.class.getAnnotation(Mod.class).value() + "\""));
        }
        Main.start();
        // The suppliers are read only after Main.start, once registration has had its chance to
        // run.
        var monitor = Hlps.MONITOR.get();
        assertSame(Hlps.MONITOR_BLOCK_ENTITY.get(),
                monitor.newBlockEntity(new BlockPos(0, 0, 0), monitor.defaultBlockState()).getType());
    }
}
