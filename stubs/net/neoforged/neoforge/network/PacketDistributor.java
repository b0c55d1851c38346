// Stand-in for NeoForge's PacketDistributor: the client's single-player connection, which hands each
// payload in memory to the server's handler for its type, with the client's player as the sender.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    @SuppressWarnings("unchecked")
    public static void sendToServer(CustomPacketPayload payload) {
        IPayloadHandler<CustomPacketPayload> handler =
                (IPayloadHandler<CustomPacketPayload>) PayloadRegistrar.TO_SERVER.get(payload.type());
        if (handler == null) throw new IllegalStateException("no server handler for " + payload.type().id());
        // The handler runs at once on the calling thread without encoding the payload, while
        // NeoForge serializes it and the server handles it later.
        handler.handle(payload, () -> Minecraft.getInstance().player);
    }
}
