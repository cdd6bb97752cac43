package com.privatix.clientmod;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.PrimedTnt;

/**
 * TNT mode: client-side primed TNT scattered around the player that
 * "detonate" (particles + sound, then removed) on board events.
 *
 * Mechanic
 * --------
 * The tick compares state across ticks:
 *   • lock with perfectClear            → detonate every spawned TNT
 *   • lock clearing 4+ lines            → detonate 22 TNT
 *   • lock clearing 1–3 lines           → detonate 8 + 3 per line
 *   • lock without a clear              → detonate 4 TNT
 *   • cells of value 8 rose by >2       → detonate 10 TNT
 *   • filled cells rose by >3, no lock  → detonate 4 TNT
 *   • game over in TNT mode             → detonate everything left
 * Missing TNT is respawned each tick up to a fixed count.
 */
public final class TntScene {
    private TntScene() {}

    private static final Random RNG = new Random();
    private static final int TARGET = 36;
    private static final int BASE_ID = 2147475647;
    private static final int LONG_FUSE = 30000; // never self-detonates in practice

    private static final List<PrimedTnt> tnts = new ArrayList<>();
    private static double fieldCx, fieldCy, fieldCz; // player pos when scattered
    private static boolean haveField;
    private static int idCounter;

    // Edge detectors — compare counters with the previous tick.
    private static int prevLockCount = -1;
    private static int prevFilled = -1;
    private static int prevGarbage8 = -1;
    private static boolean prevGameOver;
    private static long lastBoomMs;

    public static void tick(Minecraft mc, PrivatixClientState s) {
        if (mc == null) return;
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null) { clear(); return; }
        boolean active = s != null && s.tntMode && !s.gameOver;

        // Game just ended in TNT mode: blow up everything that's left.
        if (s != null && s.tntMode && s.gameOver && !prevGameOver && !tnts.isEmpty()) {
            detonate(level, tnts.size());
        }
        if (!active) {
            clear();
            // Counters stay current while inactive, so reactivating doesn't treat changes made in
            // between as events. A null state resets them to -1, which makes the next active tick
            // a new game.
            if (s != null) {
                prevLockCount = s.lockCount;
                prevFilled = countFilled(s);
                prevGarbage8 = countCells(s, 8);
                prevGameOver = s.gameOver;
            } else {
                prevLockCount = prevFilled = prevGarbage8 = -1;
                prevGameOver = false;
            }
            return;
        }

        // ── Scatter around the player; re-scatter if the player walked far away. ──
        double px = player.getX(), py = player.getY(), pz = player.getZ();
        // Re-scatters when the player is more than 12 blocks away horizontally. Squared distances
        // avoid a sqrt.
        if (!haveField || dist2(px, pz, fieldCx, fieldCz) > 12.0 * 12.0) {
            clear();
            fieldCx = px; fieldCy = py; fieldCz = pz;
            haveField = true;
        }
        // Entities removed elsewhere are dropped here so the refill below replaces them.
        tnts.removeIf(t -> {
            try { return !t.isAlive(); } catch (Throwable th) { return true; }
        });
        // Caps spawn attempts at TARGET per tick, so a failing spawnOne can't loop forever.
        int guard = 0;
        while (tnts.size() < TARGET && guard++ < TARGET) spawnOne(level);

        // ── Detonation causes (edges only). ──
        int filled = countFilled(s);
        int g8 = countCells(s, 8);
        boolean lockChanged = prevLockCount >= 0 && s.lockCount != prevLockCount;
        // On a new game the counters are only recorded; nothing detonates.
        boolean newGame = prevLockCount < 0;

        if (!newGame) {
            if (lockChanged) {
                // Example: clearing 2 lines detonates 8 + 2 * 3 = 14.
                if (s.perfectClear) detonate(level, tnts.size());
                else if (s.lastLinesCleared >= 4) detonate(level, 22);
                else if (s.lastLinesCleared > 0) detonate(level, 8 + s.lastLinesCleared * 3);
                else detonate(level, 4);
            }
            if (prevGarbage8 >= 0 && g8 > prevGarbage8 + 2) detonate(level, 10);
            // Board filled up noticeably without a lock of our own.
            if (prevFilled >= 0 && filled > prevFilled + 3 && !lockChanged) detonate(level, 4);
        }
        prevLockCount = s.lockCount;
        prevFilled = filled;
        prevGarbage8 = g8;
        prevGameOver = s.gameOver;
    }

    private static void spawnOne(ClientLevel level) {
        try {
            PrimedTnt t = new PrimedTnt(EntityType.TNT, level);
            // IDs count down from BASE_ID. The mask wraps them after 16384 spawns, keeping them
            // within BASE_ID - 16383..BASE_ID.
            t.setId(BASE_ID - ((idCounter++) & 0x3FFF));
            double ang = RNG.nextDouble() * Math.PI * 2;
            // TNT lands in a ring 3 to 9 blocks from the field centre.
            double rad = 3.0 + RNG.nextDouble() * 6.0;
            double x = fieldCx + Math.cos(ang) * rad;
            double z = fieldCz + Math.sin(ang) * rad;
            // Mostly at the player's level, with a few hovering above.
            double y = fieldCy + (RNG.nextDouble() < 0.25 ? RNG.nextDouble() * 3.0 : 0.0);
            // Vanilla fuse counts down in the entity tick; we detonate by
            // discard() instead, so keep it huge.
            try { t.setFuse(LONG_FUSE); } catch (Throwable ignored) {}
            t.setPos(x, y, z);
            try { t.setNoGravity(true); } catch (Throwable ignored) {}
            try { t.setOldPosAndRot(); } catch (Throwable ignored) {}
            level.addEntity(t);
            tnts.add(t);
        } catch (Throwable ignored) {}
    }

    /** Detonate `n` random TNT from the spawned cluster, at their own spots. */
    private static void detonate(ClientLevel level, int n) {
        if (tnts.isEmpty()) return;
        // n is capped at what remains. Zero or negative n detonates nothing.
        n = Math.min(n, tnts.size());
        double sx = 0, sy = 0, sz = 0;
        int cnt = 0;
        for (int i = 0; i < n; i++) {
            // Removing each pick means no TNT is chosen twice.
            int idx = RNG.nextInt(tnts.size());
            PrimedTnt t = tnts.remove(idx);
            double x, y, z;
            try { x = t.getX(); y = t.getY(); z = t.getZ(); }
            catch (Throwable th) { x = fieldCx; y = fieldCy; z = fieldCz; }
            // Visual: explosion plus puffs, smoke and flame at each TNT.
            particle(level, ParticleTypes.EXPLOSION_EMITTER, x, y + 0.4, z, 1, 0.0, 0.0);
            particle(level, ParticleTypes.EXPLOSION, x, y + 0.4, z, 4, 0.8, 0.0);
            particle(level, ParticleTypes.LARGE_SMOKE, x, y + 0.4, z, 8, 1.0, 0.02);
            particle(level, ParticleTypes.FLAME, x, y + 0.4, z, 8, 0.9, 0.04);
            try { t.discard(); } catch (Throwable ignored) {}
            sx += x; sy += y; sz += z; cnt++;
        }
        long now = System.currentTimeMillis();
        // One boom per burst (rapid-fire bursts stack into illegible noise).
        if (cnt > 0 && now - lastBoomMs > 60L) {
            lastBoomMs = now;
            // Example: 4 TNT gives 1.6 + 1.0 = 2.6. Ten or more reach the 4.0 cap.
            float vol = Math.min(4.0f, 1.6f + cnt * 0.25f);
            // The boom plays at the average position of the detonated TNT.
            sound(level, SoundEvents.GENERIC_EXPLODE, sx / cnt, sy / cnt, sz / cnt,
                    vol, 0.9f + RNG.nextFloat() * 0.2f);
        }
    }

    private static void clear() {
        for (PrimedTnt t : tnts) { try { t.discard(); } catch (Throwable ignored) {} }
        tnts.clear();
        // Forces a fresh scatter on the next active tick.
        haveField = false;
    }

    private static int countFilled(PrivatixClientState s) {
        int n = 0;
        // The board is read as 20 rows by 10 columns. Every value except 0 and 255 counts as
        // filled.
        for (int r = 0; r < PrivatixClientState.ROWS; r++)
            for (int c = 0; c < PrivatixClientState.COLS; c++) {
                int v = s.cell(r, c);
                if (v != 0 && v != PrivatixClientState.GHOST) n++;
            }
        return n;
    }

    private static int countCells(PrivatixClientState s, int val) {
        int n = 0;
        for (int r = 0; r < PrivatixClientState.ROWS; r++)
            for (int c = 0; c < PrivatixClientState.COLS; c++)
                if (s.cell(r, c) == val) n++;
        return n;
    }

    private static double dist2(double ax, double az, double bx, double bz) {
        double dx = ax - bx, dz = az - bz;
        return dx * dx + dz * dz;
    }

    // ── Client-only effect helpers ──
    private static void particle(ClientLevel level, ParticleOptions type,
                                 double x, double y, double z, int count, double spread, double speed) {
        try {
            for (int i = 0; i < count; i++) {
                // Offsets are uniform within ±spread on each axis. Vertical speed is never
                // negative.
                double ox = (RNG.nextDouble() - 0.5) * 2.0 * spread;
                double oy = (RNG.nextDouble() - 0.5) * 2.0 * spread;
                double oz = (RNG.nextDouble() - 0.5) * 2.0 * spread;
                level.addParticle(type, x + ox, y + oy, z + oz,
                        (RNG.nextDouble() - 0.5) * speed,
                        RNG.nextDouble() * speed,
                        (RNG.nextDouble() - 0.5) * speed);
            }
        } catch (Throwable ignored) {}
    }

    private static void sound(ClientLevel level, Object sound, double x, double y, double z,
                              float vol, float pitch) {
        try {
            SoundEvent ev;
            if (sound instanceof Holder<?> h) {
                @SuppressWarnings("unchecked")
                Holder<SoundEvent> hh = (Holder<SoundEvent>) h;
                ev = hh.value();
            } else {
                ev = (SoundEvent) sound;
            }
            level.playLocalSound(x, y, z, ev, SoundSource.HOSTILE, vol, pitch, false);
        } catch (Throwable ignored) {}
    }
}
