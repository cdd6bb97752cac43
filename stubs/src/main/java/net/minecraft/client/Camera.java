// Stand-in for the game's camera, holding only what the camera-shake mixin uses. Not the game's
// code; the stand-in host applies no mixin.
package net.minecraft.client;

public class Camera {
    private float yRot, xRot;

    /** Places the camera for this frame. */
    public void setup() {}

    protected void setRotation(float yRot, float xRot) { this.yRot = yRot; this.xRot = xRot; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
}
