// Stand-in for Fabric API's HUD element registry: it keeps the elements in drawing order. Not
// Fabric's code.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private HudElementRegistry() {}

    /** The tick counter is not modelled: it is the frame's partial tick. */
    public interface HudElement { void render(GuiGraphicsExtractor graphics, float tickCounter); }

    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    public static void addLast(Identifier id, HudElement element) { ELEMENTS.put(id, element); }

    /** For the stand-in host, first drawn first. */
    public static Map<Identifier, HudElement> elements() { return ELEMENTS; }
}
