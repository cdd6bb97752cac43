// Stand-in for the game's primed TNT. Not the game's code.
package net.minecraft.world.entity.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class PrimedTnt extends Entity {
    public PrimedTnt(EntityType<? extends PrimedTnt> type, ClientLevel level) { super(type, level); }

    public void setFuse(int fuse) {}
}
