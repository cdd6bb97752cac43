// Stand-in for the game's ender dragon: at 0 health its death animation counts up each tick. Not
// the game's code.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class EnderDragon extends LivingEntity {
    public int dragonDeathTime;

    public EnderDragon(EntityType<? extends EnderDragon> type, ClientLevel level) { super(type, level, 200f); }

    @Override
    public void tick() {
        if (getHealth() <= 0f) dragonDeathTime++;
    }
}
