// Stand-in for Fabric API's payload type registry: it keeps each payload type's codec, one
// registry per direction. Not Fabric's code.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry();

    private final Map<Identifier, StreamCodec<? super FriendlyByteBuf, ?>> codecs = new HashMap<>();

    private PayloadTypeRegistry() {}

    public static PayloadTypeRegistry clientboundPlay() { return CLIENTBOUND; }
    public static PayloadTypeRegistry serverboundPlay() { return SERVERBOUND; }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
                                                         StreamCodec<? super FriendlyByteBuf, T> codec) {
        codecs.put(type.id(), codec);
    }

    /** The codec registered for {@code id}, or null. */
    @SuppressWarnings("unchecked")
    public StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec(Identifier id) {
        return (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) codecs.get(id);
    }

    /** For the stand-in host: a new game starts with nothing registered. */
    public void clear() { codecs.clear(); }
}
