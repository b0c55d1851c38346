/*
 * Carries monitor mouse input from client to server. The client wraps an input tag in an
 * InputPayload and sends it, encoded as a single compound tag. On the server, handle reads the
 * target position from the tag's "pos" long and forwards the whole tag to that monitor's block
 * entity. register must run during RegisterPayloadHandlersEvent, which Hlps wires on the mod bus,
 * before anything is sent.
 */
package com.renlevia.hlps.network;

import com.renlevia.hlps.block.entity.MonitorBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-to-server monitor input: one payload carrying the input tag.
 */
public final class Network {

    private Network() {
    }

    /** An input tag for the monitor at the tag's "pos". */
    public record InputPayload(CompoundTag tag) implements CustomPacketPayload {
        /**
         * The payload id is hlps:monitor_input, and both sides must register it under the same id.
         */
        public static final Type<InputPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("hlps", "monitor_input"));
        public static final StreamCodec<ByteBuf, InputPayload> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, InputPayload::tag, InputPayload::new);

        @Override
        public Type<InputPayload> type() {
            return TYPE;
        }
    }

    /** Registers the payload for the server direction; a mod-bus listener. */
    public static void register(RegisterPayloadHandlersEvent event) {
        // playToServer means only the client sends this payload, and handle runs on the receiving
        // server.
        event.registrar("1").playToServer(InputPayload.TYPE, InputPayload.STREAM_CODEC, Network::handle);
    }

    public static void sendToContainer(CompoundTag tag) {
        // Always goes to the server. The tag must carry "pos" as a packed BlockPos long, or handle
        // targets (0, 0, 0).
        PacketDistributor.sendToServer(new InputPayload(tag));
    }

    /** Hands the tag to the monitor at its "pos" in the sender's level; anything else there ignores it. */
    private static void handle(InputPayload payload, IPayloadContext context) {
        // "pos" uses BlockPos long packing. A missing key reads as 0, which unpacks to (0, 0, 0).
        BlockPos pos = BlockPos.of(payload.tag().getLong("pos"));
        // Only the sending player's current level is searched. An empty position or a non-monitor
        // block entity fails the instanceof check, and the tag is dropped.
        if (context.player().level().getBlockEntity(pos) instanceof MonitorBlockEntity monitor) {
            monitor.onInput(payload.tag());
        }
    }
}
