// Stand-in for Minecraft's StreamCodec. The stand-in connection is the single-player one, which hands
// payloads over as objects, so no codec is ever asked to encode: here only the type and its builder.
package net.minecraft.network.codec;

import java.util.function.Function;

public interface StreamCodec<B, V> {

    static <B, C, T1> StreamCodec<B, C> composite(StreamCodec<? super B, T1> codec, Function<C, T1> getter,
                                                  Function<T1, C> factory) {
        // All arguments are ignored; the game's codec encodes through getter and decodes through
        // factory.
        return new StreamCodec<>() {
        };
    }
}
