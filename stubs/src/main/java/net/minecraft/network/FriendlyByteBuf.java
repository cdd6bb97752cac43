// Stand-in for the game's packet buffer: it hands its bytes on to a Netty ByteBuf. Not the game's
// code.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public FriendlyByteBuf writeBytes(byte[] bytes) { source.writeBytes(bytes); return this; }
    public int readableBytes() { return source.readableBytes(); }
    public FriendlyByteBuf readBytes(byte[] into) { source.readBytes(into); return this; }
    public FriendlyByteBuf skipBytes(int n) { source.skipBytes(n); return this; }
}
