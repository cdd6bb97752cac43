// Stand-in for a particle kind, known by its name. Not the game's code.
package net.minecraft.core.particles;

public record ParticleOptions(String name) {}
