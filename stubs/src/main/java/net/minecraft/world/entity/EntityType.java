// Stand-in for the game's entity types that the mod spawns. Not the game's code.
package net.minecraft.world.entity;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;

public final class EntityType<T extends Entity> {
    public static final EntityType<Creeper> CREEPER = new EntityType<>();
    public static final EntityType<EnderDragon> ENDER_DRAGON = new EntityType<>();
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = new EntityType<>();
    public static final EntityType<PrimedTnt> TNT = new EntityType<>();

    private EntityType() {}
}
