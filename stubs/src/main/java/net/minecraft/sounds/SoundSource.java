// Stand-in for the game's sound categories that the mod plays on. Not the game's code.
package net.minecraft.sounds;

public enum SoundSource { AMBIENT, HOSTILE }
