// Stand-in for the local player: standing at a fixed spot, looking along +Z. Not the game's code.
package net.minecraft.client.player;

import net.minecraft.world.phys.Vec3;

public class LocalPlayer {
    public double getX() { return 0; }
    public double getY() { return 64; }
    public double getZ() { return 0; }
    public Vec3 getLookAngle() { return new Vec3(0, 0, 1); }
}
