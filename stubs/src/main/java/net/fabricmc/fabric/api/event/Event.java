// Stand-in for Fabric API's event: it keeps the handlers registered to it. Not Fabric's code.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;

public final class Event<T> {
    private final List<T> handlers = new ArrayList<>();

    public void register(T handler) { handlers.add(handler); }

    /** For the stand-in host, which calls them in order. */
    public List<T> handlers() { return handlers; }
}
