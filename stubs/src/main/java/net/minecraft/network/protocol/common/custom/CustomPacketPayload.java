// Stand-in for the game's custom packet payload and its type id. Not the game's code.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    record Type<T extends CustomPacketPayload>(Identifier id) {}

    Type<? extends CustomPacketPayload> type();
}
