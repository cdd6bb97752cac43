// Stand-in for the game's entity: an id, a position and a rotation in a client level. Not the
// game's code.
package net.minecraft.world.entity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int nextId = 1;

    protected final ClientLevel level;
    private int id = nextId++;
    private double x, y, z;
    private float yRot;
    public float yRotO;
    private boolean removed;

    public Entity(EntityType<?> type, ClientLevel level) { this.level = level; }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setOldPosAndRot() { yRotO = yRot; }
    public void setInvulnerable(boolean invulnerable) {}
    public void setNoGravity(boolean noGravity) {}
    public void setDeltaMovement(Vec3 motion) {}
    public boolean isAlive() { return !removed; }

    public void discard() {
        removed = true;
        level.removeEntity(this);
    }

    /** One game tick of the entity itself. */
    public void tick() {}
}
