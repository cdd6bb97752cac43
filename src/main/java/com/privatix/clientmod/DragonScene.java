package com.privatix.clientmod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;

/**
 * A client-side Ender Dragon shown during a dragon fight.
 *
 * Activation: combat active (dragonState == 1 and the game is not over).
 * When dragonState becomes 2 the dragon plays its death animation and is
 * despawned once that animation is nearly done.
 *
 *   - The dragon is spawned ahead of the player at a fixed spot. It's
 *     invulnerable and held in place every tick (no flight).
 *   - Its health is set from `s.dragonHpPct` each tick; drops play a hurt
 *     flash and sound.
 */
public final class DragonScene {
    private DragonScene() {}

    private static final int DRAGON_ID = 2147476647;
    /**
     * Fallback when getMaxHealth() throws.
     */
    private static final float DRAGON_MAX_HP = 200.0f;

    // Fixed world position/orientation set at spawn — the dragon does NOT
    // follow or face the player afterwards; it hovers at a constant spot.
    private static EnderDragon dragon;
    private static double fx, fy, fz;
    private static float faceYaw;

    // State edges / cadence. "dying" is set once the defeat state is seen and
    // stays until the death animation finishes and the dragon is despawned.
    private static int prevHpPct = -1;
    private static boolean dying;
    // Set once the death animation has finished; no new dragon is spawned
    // until the defeat state ends or the next dragon spawns for a fight.
    private static boolean deathShown;
    private static long lastGrowlMs;

    public static void tick(Minecraft mc, PrivatixClientState s) {
        if (mc == null) return;
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        // Leaving the world drops the dragon and resets its state.
        if (level == null || player == null) { despawn(); return; }

        // ── Dying: dragon is animating its own death — keep it in place,
        //    advance its animation, and despawn when it finishes.
        if (dragon != null && dying) {
            holdFixed();
            advanceDeath(level);
            return;
        }

        boolean fighting = s != null && s.dragonState == 1 && !s.gameOver;
        boolean defeated = s != null && s.dragonState == 2;

        if (!fighting && !defeated) { despawn(); return; }
        if (defeated && deathShown) return;
        if (dragon == null) spawn(level, player);
        // A failed spawn leaves dragon null and is retried on the next tick.
        if (dragon == null) return;

        holdFixed();

        if (defeated) {
            // Start the dying animation + sound, and tear the dragon down
            // once its animation finishes.
            if (!dying) {
                dying = true;
                play(level, SoundEvents.ENDER_DRAGON_DEATH, 6f, 1.0f);
            }
            advanceDeath(level);
            return;
        }

        // ── Active fight: health follows the reported percentage, growl cadence.
        int pct = Math.max(0, Math.min(100, s.dragonHpPct));
        float max = DRAGON_MAX_HP;
        try { max = dragon.getMaxHealth(); } catch (Throwable ignored) {}
        try { dragon.setHealth(Math.max(1.0f, pct / 100.0f * max)); } catch (Throwable ignored) {}

        // prevHpPct is -1 after spawn or despawn, so the first fight tick plays no hurt effect.
        if (prevHpPct >= 0 && pct < prevHpPct) {
            try { dragon.hurtTime = 10; dragon.hurtDuration = 10; } catch (Throwable ignored) {}
            play(level, SoundEvents.ENDER_DRAGON_HURT, 5f, 1.0f);
        }
        long now = System.currentTimeMillis();
        // At most one growl every 4 s. lastGrowlMs is set at spawn, so the first growl comes about
        // 4 s later.
        if (now - lastGrowlMs > 4000L) {
            lastGrowlMs = now;
            play(level, SoundEvents.ENDER_DRAGON_GROWL, 5f, 1.0f);
        }
        prevHpPct = pct;
    }

    private static void spawn(ClientLevel level, LocalPlayer player) {
        try {
            EnderDragon d = new EnderDragon(EntityType.ENDER_DRAGON, level);
            d.setId(DRAGON_ID);
            // Fix the scene's position/orientation once, right now: 20 blocks
            // out along the player's horizontal look direction, 7 blocks above
            // the player's feet.
            Vec3 look = player.getLookAngle();
            double hx = look.x, hz = look.z;
            double hlen = Math.sqrt(hx * hx + hz * hz);
            // Looking straight up or down leaves almost no horizontal direction, so +Z is used
            // instead.
            if (hlen < 0.001) { hx = 0; hz = 1; hlen = 1; }
            hx /= hlen; hz /= hlen;
            double dist = 20.0;
            fx = player.getX() + hx * dist;
            fy = player.getY() + 7.0;                 // fixed height, ignores eye height
            fz = player.getZ() + hz * dist;
            // Constant yaw, captured once: facing the player's position at
            // spawn time, and stays that way.
            double dx = player.getX() - fx, dz = player.getZ() - fz;
            // Example: spawned 20 blocks along +Z gives dx = 0 and dz = -20, so atan2(0, -20) is a
            // yaw of 180°.
            faceYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            d.setPos(fx, fy, fz);
            d.setYRot(faceYaw);
            try { d.setInvulnerable(true); } catch (Throwable ignored) {}
            try { d.setNoGravity(true); } catch (Throwable ignored) {}
            // Syncing the previous position avoids interpolating from the origin on the first
            // frame.
            try { d.setOldPosAndRot(); } catch (Throwable ignored) {}
            level.addEntity(d);
            dragon = d;
            prevHpPct = -1;
            dying = false;
            deathShown = false;
            lastGrowlMs = System.currentTimeMillis();
        } catch (Throwable t) { dragon = null; }
    }

    /** Re-assert the fixed position + orientation every tick so vanilla AI /
     *  client physics can't drift the dragon out of the static scene. */
    private static void holdFixed() {
        if (dragon == null) return;
        try { dragon.setPos(fx, fy, fz); } catch (Throwable ignored) {}
        try { dragon.setDeltaMovement(Vec3.ZERO); } catch (Throwable ignored) {}
        try { dragon.setYRot(faceYaw); dragon.yRotO = faceYaw; } catch (Throwable ignored) {}
        try { dragon.setOldPosAndRot(); } catch (Throwable ignored) {}
    }

    /** Let the dragon's own death animation tick, tear down when it finishes. */
    private static void advanceDeath(ClientLevel level) {
        if (dragon == null) { dying = false; return; }
        // Health is forced to 0 every tick so the death animation keeps running.
        try { dragon.setHealth(0.0f); } catch (Throwable ignored) {}
        // dragonDeathTime counts up during the death animation; once it
        // reaches 195 we despawn.
        int dt = 0;
        try { dt = dragon.dragonDeathTime; } catch (Throwable ignored) {}
        if (dt >= 195) {
            despawn();
            deathShown = true;
        }
    }

    private static void despawn() {
        if (dragon != null) {
            try { dragon.discard(); } catch (Throwable ignored) {}
            dragon = null;
        }
        // Resets these even when no dragon exists.
        dying = false;
        deathShown = false;
        prevHpPct = -1;
    }

    private static void play(ClientLevel level, Object sound, float vol, float pitch) {
        try {
            SoundEvent ev;
            if (sound instanceof Holder<?> h) {
                @SuppressWarnings("unchecked")
                Holder<SoundEvent> hh = (Holder<SoundEvent>) h;
                ev = hh.value();
            } else {
                ev = (SoundEvent) sound;
            }
            // Sounds come from the fixed spot, which matches the dragon because holdFixed pins it
            // there.
            level.playLocalSound(fx, fy, fz, ev, SoundSource.HOSTILE, vol, pitch, false);
        } catch (Throwable ignored) {}
    }
}
