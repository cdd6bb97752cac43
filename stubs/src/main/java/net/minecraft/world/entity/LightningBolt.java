// Stand-in for the game's lightning bolt. Not the game's code.
package net.minecraft.world.entity;

import net.minecraft.client.multiplayer.ClientLevel;

public class LightningBolt extends Entity {
    public LightningBolt(EntityType<? extends LightningBolt> type, ClientLevel level) { super(type, level); }

    public void setVisualOnly(boolean visualOnly) {}
}
