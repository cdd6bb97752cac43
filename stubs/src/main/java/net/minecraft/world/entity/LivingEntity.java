// Stand-in for the game's living entity: health and the hurt flash. Not the game's code.
package net.minecraft.world.entity;

import net.minecraft.client.multiplayer.ClientLevel;

public class LivingEntity extends Entity {
    private final float maxHealth;
    private float health;
    public int hurtTime, hurtDuration;

    protected LivingEntity(EntityType<?> type, ClientLevel level, float maxHealth) {
        super(type, level);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
    }

    public float getMaxHealth() { return maxHealth; }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0f, Math.min(maxHealth, health)); }
}
