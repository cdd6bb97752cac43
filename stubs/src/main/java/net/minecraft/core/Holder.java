// Stand-in for the game's registry holder: a reference to one value. Not the game's code.
package net.minecraft.core;

public interface Holder<T> {
    T value();
}
