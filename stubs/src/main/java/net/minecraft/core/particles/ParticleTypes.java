// Stand-in for the game's particle kinds that the mod shows. Not the game's code.
package net.minecraft.core.particles;

/**
 * Each kind here is only a record holding a name, not a registered particle type like the game's.
 */
public final class ParticleTypes {
    private ParticleTypes() {}

    public static final ParticleOptions CRIT = new ParticleOptions("CRIT");
    public static final ParticleOptions ENCHANT = new ParticleOptions("ENCHANT");
    public static final ParticleOptions EXPLOSION = new ParticleOptions("EXPLOSION");
    public static final ParticleOptions EXPLOSION_EMITTER = new ParticleOptions("EXPLOSION_EMITTER");
    public static final ParticleOptions FIREWORK = new ParticleOptions("FIREWORK");
    public static final ParticleOptions FLAME = new ParticleOptions("FLAME");
    public static final ParticleOptions LARGE_SMOKE = new ParticleOptions("LARGE_SMOKE");
    public static final ParticleOptions PORTAL = new ParticleOptions("PORTAL");
    public static final ParticleOptions TOTEM_OF_UNDYING = new ParticleOptions("TOTEM_OF_UNDYING");
}
