// Stand-in for Fabric API's key mapping helper: it keeps the mappings a mod registers. Not
// Fabric's code.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {}

    private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        MAPPINGS.add(mapping);
        return mapping;
    }

    public static InputConstants.Key getBoundKeyOf(KeyMapping mapping) { return mapping.getKey(); }

    /** For the stand-in host. */
    public static List<KeyMapping> mappings() { return MAPPINGS; }
}
