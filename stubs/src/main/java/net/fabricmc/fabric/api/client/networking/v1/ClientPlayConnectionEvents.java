// Stand-in for Fabric API's connection events. Not Fabric's code; the connection's handler and
// packet sender are not modelled.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientPlayConnectionEvents {
    private ClientPlayConnectionEvents() {}

    public interface Join { void onPlayReady(Object handler, Object sender, Minecraft client); }

    public static final Event<Join> JOIN = new Event<>();
}
