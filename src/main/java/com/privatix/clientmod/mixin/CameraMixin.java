package com.privatix.clientmod.mixin;

import java.util.concurrent.ThreadLocalRandom;

import com.privatix.clientmod.CameraShake;
import net.minecraft.client.Camera;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Perturbs the view by {@link CameraShake}: once the camera is set up each frame, its yaw and
 * pitch are offset by a random amount within plus or minus {@code CameraShake.currentDegrees()}.
 * Nothing changes while the shake is 0.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {
    @Shadow protected abstract void setRotation(float yRot, float xRot);
    @Shadow public abstract float getYRot();
    @Shadow public abstract float getXRot();

    @Inject(method = "setup", at = @At("TAIL"))
    private void privatix$shake(CallbackInfo ci) {
        float deg = CameraShake.currentDegrees();
        if (deg <= 0f) return;
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        setRotation(getYRot() + (rng.nextFloat() * 2f - 1f) * deg,
                getXRot() + (rng.nextFloat() * 2f - 1f) * deg);
    }
}
