// Stand-in for a sound, known by its name. Not the game's code.
package net.minecraft.sounds;

public record SoundEvent(String name) {}
