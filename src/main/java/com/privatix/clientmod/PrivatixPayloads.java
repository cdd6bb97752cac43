/*
 * Declares the five custom payload types the mod exchanges with the server, each with a type id
 * under the "privatix" namespace and a StreamCodec. State and input carry opaque byte arrays that
 * fill the whole packet body. Stop has no fields and discards any body it receives. Hello and bye
 * have no body at all. These records only frame bytes: the snapshot and input formats are handled
 * by the code that sends or receives them.
 */
package com.privatix.clientmod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Payload ids live in the "privatix" namespace. Each path must match the channel the server uses.
 */
public final class PrivatixPayloads {
    /**
     * Changing this namespace changes every channel id and breaks matching with the server.
     */
    public static final String NS = "privatix";
    private PrivatixPayloads() {}

    /** Raw snapshot bytes. */
    public record StatePayload(byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StatePayload> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(NS, "state"));
        /**
         * The body is the whole array with no length prefix; decoding takes every readable byte,
         * so an empty body gives a zero-length array.
         */
        public static final StreamCodec<FriendlyByteBuf, StatePayload> CODEC =
                StreamCodec.of(
                        (buf, p) -> buf.writeBytes(p.data),
                        buf -> { byte[] b = new byte[buf.readableBytes()]; buf.readBytes(b); return new StatePayload(b); });
        @Override public CustomPacketPayload.Type<StatePayload> type() { return TYPE; }
    }

    /** Signals that the state stream has ended; any body is skipped. */
    public record StopPayload() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StopPayload> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(NS, "stop"));
        public static final StreamCodec<FriendlyByteBuf, StopPayload> CODEC =
                StreamCodec.of((buf, p) -> {}, buf -> { buf.skipBytes(buf.readableBytes()); return new StopPayload(); });
        @Override public CustomPacketPayload.Type<StopPayload> type() { return TYPE; }
    }

    /** Hello handshake (no body). */
    public record HelloPayload() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<HelloPayload> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(NS, "hello"));
        /**
         * A unit codec always decodes to this one instance and writes no bytes.
         */
        public static final StreamCodec<FriendlyByteBuf, HelloPayload> CODEC = StreamCodec.unit(new HelloPayload());
        @Override public CustomPacketPayload.Type<HelloPayload> type() { return TYPE; }
    }

    /** Goodbye notice (no body). */
    public record ByePayload() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ByePayload> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(NS, "bye"));
        public static final StreamCodec<FriendlyByteBuf, ByePayload> CODEC = StreamCodec.unit(new ByePayload());
        @Override public CustomPacketPayload.Type<ByePayload> type() { return TYPE; }
    }

    /** Raw input bytes sent by the client for the server-authoritative game. */
    public record InputPayload(byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<InputPayload> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(NS, "input"));
        /**
         * Same framing as StatePayload: the raw array without a length prefix, for example the
         * three-byte config message [0, 1, 0].
         */
        public static final StreamCodec<FriendlyByteBuf, InputPayload> CODEC =
                StreamCodec.of(
                        (buf, p) -> buf.writeBytes(p.data),
                        buf -> { byte[] b = new byte[buf.readableBytes()]; buf.readBytes(b); return new InputPayload(b); });
        @Override public CustomPacketPayload.Type<InputPayload> type() { return TYPE; }
    }
}
