// Stand-in for the game's sounds that the mod plays. Not the game's code.
package net.minecraft.sounds;

/**
 * Each sound here is only a record holding a name, with no registered entry or location id like
 * the game's sound events.
 */
public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent CREEPER_PRIMED = new SoundEvent("CREEPER_PRIMED");
    public static final SoundEvent ENDER_DRAGON_DEATH = new SoundEvent("ENDER_DRAGON_DEATH");
    public static final SoundEvent ENDER_DRAGON_GROWL = new SoundEvent("ENDER_DRAGON_GROWL");
    public static final SoundEvent ENDER_DRAGON_HURT = new SoundEvent("ENDER_DRAGON_HURT");
    public static final SoundEvent FIREWORK_ROCKET_BLAST = new SoundEvent("FIREWORK_ROCKET_BLAST");
    public static final SoundEvent FIREWORK_ROCKET_LARGE_BLAST = new SoundEvent("FIREWORK_ROCKET_LARGE_BLAST");
    public static final SoundEvent FIREWORK_ROCKET_TWINKLE = new SoundEvent("FIREWORK_ROCKET_TWINKLE");
    public static final SoundEvent GENERIC_EXPLODE = new SoundEvent("GENERIC_EXPLODE");
    public static final SoundEvent LIGHTNING_BOLT_IMPACT = new SoundEvent("LIGHTNING_BOLT_IMPACT");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = new SoundEvent("LIGHTNING_BOLT_THUNDER");
    public static final SoundEvent PLAYER_LEVELUP = new SoundEvent("PLAYER_LEVELUP");
    public static final SoundEvent TOTEM_USE = new SoundEvent("TOTEM_USE");
}
