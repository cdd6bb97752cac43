// Stand-in for Fabric API's client play networking: it keeps the receivers a mod registers and
// reports each payload sent, encoded by its registered codec. Not Fabric's code.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import standin.Report;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    /** Nothing of the context is modelled. */
    public interface Context {}

    public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }

    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                             PlayPayloadHandler<T> handler) {
        RECEIVERS.put(type.id(), handler);
    }

    public static void send(CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.serverboundPlay().codec(id);
        if (codec == null) throw new IllegalStateException("payload type not registered: " + id);
        ByteBuf bytes = Unpooled.buffer();
        codec.encode(new FriendlyByteBuf(bytes), payload);
        String hex = ByteBufUtil.hexDump(bytes);
        Report.line("send " + id + (hex.isEmpty() ? "" : " " + hex));
    }

    /**
     * For the stand-in host: the server sends a payload with this body. It is decoded by the
     * registered codec and handed to the registered receiver.
     */
    @SuppressWarnings("unchecked")
    public static void deliver(Identifier id, byte[] body) {
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.clientboundPlay().codec(id);
        if (codec == null) throw new IllegalStateException("payload type not registered: " + id);
        CustomPacketPayload payload = codec.decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(body)));
        PlayPayloadHandler<CustomPacketPayload> receiver = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(id);
        if (receiver != null) receiver.receive(payload, new Context() {});
    }

    /** For the stand-in host: a new game starts with no receiver. */
    public static void clear() { RECEIVERS.clear(); }
}
