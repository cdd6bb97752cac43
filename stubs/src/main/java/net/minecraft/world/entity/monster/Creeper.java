// Stand-in for the game's creeper. Not the game's code.
package net.minecraft.world.entity.monster;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class Creeper extends LivingEntity {
    public Creeper(EntityType<? extends Creeper> type, ClientLevel level) { super(type, level, 20f); }
}
