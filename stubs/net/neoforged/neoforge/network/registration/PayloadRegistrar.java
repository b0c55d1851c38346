// Stand-in for NeoForge's PayloadRegistrar: records the server's handler for each payload type.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** The server's handlers, by payload type; PacketDistributor.sendToServer delivers through them. */
    public static final Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> TO_SERVER = new HashMap<>();

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<?, T> codec, IPayloadHandler<T> handler) {
        // The codec is ignored because nothing is encoded, while NeoForge uses it to send the
        // payload.
        TO_SERVER.put(type, handler);
        return this;
    }
}
