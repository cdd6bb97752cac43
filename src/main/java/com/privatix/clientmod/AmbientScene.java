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
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.monster.Creeper;

/**
 * "Minecraft-elemental" effects driven by observing changes in the live match state:
 *
 * <ul>
 *   <li><b>Creeper</b> — while creeper cells (9) are on the local board, a creeper
 *       appears far away, trundles toward the local player and hisses when close;
 *       when the creeper cell count drops it "explodes" (smoke + explosion + the
 *       EXPLODE sound). Despawns on game over or when not in a match.</li>
 *   <li><b>KO = lightning</b> (brKos rises) — 1-3 visual-only bolts strike near you
 *       with thunder, scaled to the KO total.</li>
 *   <li><b>Combo = fire swirl</b> — a ring of flame (and crit) particles rotates
 *       around you while your combo is live, more strands with higher combo.</li>
 *   <li><b>Garbage landing = screen shake</b> — new garbage cells on your board
 *       shake the camera, stronger for more rows.</li>
 *   <li><b>Perfect clear</b> — fireworks + totem particles and sounds.</li>
 *   <li><b>4+ lines</b> — fireworks + crit burst + firework blast when such a clear locks.</li>
 *   <li><b>Level up</b> — enchant + portal particles and the level-up chime.</li>
 *   <li><b>Game over</b> — a big smoke + explosion burst.</li>
 * </ul>
 * All world-particle/sound work is wrapped so an API mismatch can never crash the client.
 */
public final class AmbientScene {
    private AmbientScene() {}
    private static final Random RNG = new Random();

    // edge-detect state
    private static int prevKos = -1, prevLevel = -1, prevLockCount = -1, prevCreeper9 = -1, prevCombo = -1, prevGarbage8 = -1;
    private static double comboAngle = 0;
    private static boolean prevGameOver;
    private static long lastHissMs;

    // the creeper
    private static final int CREEPER_ID = 2147476547;
    private static Creeper creeper;
    private static double cx, cy, cz, tx, ty, tz;

    // lightning
    private static final List<LightningBolt> bolts = new ArrayList<>();
    private static int lightningTicks;

    /**
     * Runs once per client tick. Every effect fires on a change measured against the prev* fields,
     * and those fields are only updated at the end of this method, so each change triggers its
     * effect once.
     */
    public static void tick(Minecraft mc, PrivatixClientState s) {
        if (mc == null) return;
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        // With no world or player, clear all edge state so the next match is treated as new and
        // does not fire effects for the jump from old values.
        if (level == null || player == null) { reset(level); return; }

        // natural lightning decay (any path)
        if (!bolts.isEmpty() && --lightningTicks <= 0) {
            for (LightningBolt b : bolts) { try { b.discard(); } catch (Throwable ignored) {} }
            bolts.clear();
        }

        // A null state means there is no match. Drop the creeper and forget the previous values,
        // but leave bolts to finish decaying.
        if (s == null) {
            despawnCreeper(level);
            prevCreeper9 = -1; prevLockCount = -1; prevLevel = -1; prevKos = -1;
            prevGarbage8 = -1; prevCombo = -1; prevGameOver = false;
            return;
        }

        // new-match detection: no previous state yet, or level went DOWN with no lines yet
        boolean newGame = prevLockCount < 0
            || (prevLevel >= 0 && s.level < prevLevel && s.lines == 0);
        // Fires on any change in lock count, not only an increase. It needs a previous value, so
        // it is never true on the first state.
        boolean lockChanged = prevLockCount >= 0 && s.lockCount != prevLockCount;

        // --- KO jumped -> lightning storm (scaled to #KOs) ----------------
        if (!s.gameOver && !newGame && prevKos >= 0 && s.brKos > prevKos) {
            spawnKoFx(level, player, s.brKos);
        }
        // --- level up -> big uplifting burst -----------------------------
        if (!s.gameOver && !newGame && prevLevel >= 0 && s.level > prevLevel) {
            levelUpFx(level, player);
        }
        // --- LOCK (not merely a tick!) that was a perfect clear or 4+ lines ---
        if (!s.gameOver && !newGame && lockChanged) {
            // A perfect clear takes priority, so a perfect 4-line clear plays only the
            // perfect-clear effect.
            if (s.perfectClear) perfectClearFx(level, player);   // jackpot wins
            else if (s.lastLinesCleared >= 4) tetrisFx(level, player);
        }
        // --- combo -> orbiting fire swirl (every tick) --------------------
        if (!s.gameOver && !newGame && s.combo >= 1) {
            comboSwirl(level, player, s.combo);
        }
        // --- garbage landed on OUR board -> screen shake -----------------
        int g8 = countGarbageCells(s);
        if (!s.gameOver && !newGame && prevGarbage8 >= 0 && g8 > prevGarbage8) {
            // This rounds up to whole rows: 9 new cells give 1 row, 10 give 2. The kick is 2 + 1.6
            // per row, so 1 row gives 3.6 and 3 rows give 6.8. Four or more rows hit the 7 cap.
            int rowsAdded = Math.max(1, (g8 - prevGarbage8 + 8) / 9); // ~9 cells per row
            CameraShake.add(Math.min(7f, 2f + rowsAdded * 1.6f));
        }

        // --- creeper cells -> creeper appears / approaches --------------------------
        int c9 = countCreeperCells(s);   // 9 = creeper cells
        // Must run before prevCreeper9 is updated below, because detonation compares against the
        // previous tick's count.
        handleCreeper(level, player, c9, s.gameOver);
        // Fires only on the tick where game over first becomes true.
        if (s.gameOver && !prevGameOver) { gameOverFx(level, player); despawnCreeper(level); }

        // These assignments must stay last so every check above sees the previous tick's values.
        prevKos = s.brKos; prevLevel = s.level; prevLockCount = s.lockCount;
        prevCreeper9 = c9; prevCombo = s.combo; prevGarbage8 = g8; prevGameOver = s.gameOver;
    }

    private static int countCreeperCells(PrivatixClientState s) {
        int n = 0;
        for (int r = 0; r < PrivatixClientState.ROWS; r++) for (int c = 0; c < PrivatixClientState.COLS; c++)
            if (s.cell(r, c) == 9) n++;
        return n;
    }

    /** While creeper cells are on the board, a creeper stalks the local player. */
    private static void handleCreeper(ClientLevel level, LocalPlayer player, int c9, boolean gameOver) {
        if (gameOver) { despawnCreeper(level); return; }

        // Spawns only when none exists. A failed spawn leaves creeper null and is retried next
        // tick. After an explosion with creeper cells still on the board, a fresh one appears 24
        // blocks out.
        if (c9 > 0 && creeper == null) spawnCreeper(level, player);
        if (creeper == null) return;

        // close in on the local player, slow + persistent trundle
        tx = player.getX(); ty = player.getY(); tz = player.getZ();
        double dx = tx - cx, dy = ty - cy, dz = tz - cz;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Stops within 2.5 blocks. Since dist is above 2.5 here, each step is 0.7, so the walk in
        // from 24 blocks takes about 31 ticks.
        if (dist > 2.5) {
            double step = Math.min(0.7, dist);   // trundle
            cx += dx / dist * step; cy += dy / dist * step; cz += dz / dist * step;
        }
        try {
            creeper.setPos(cx, cy, cz);
            // face the player
            float yaw = (float) Math.toDegrees(Math.atan2(-(tx - cx), tz - cz));
            creeper.setYRot(yaw); creeper.yRotO = yaw; creeper.setOldPosAndRot();
        } catch (Throwable ignored) {}

        // hiss on approach (rate-limited)
        long now = System.currentTimeMillis();
        // dist was measured before this tick's step. The hiss repeats at most every 1.5 s while
        // the creeper stays close.
        if (dist <= 4.0 && now - lastHissMs > 1500) {
            lastHissMs = now;
            sound(level, SoundEvents.CREEPER_PRIMED, cx, cy, cz, 1.6f, 1.0f);
        }
        // explode as soon as the creeper cell count drops (including down to zero)
        boolean detonate = (prevCreeper9 > 0 && c9 < prevCreeper9)
            || (prevCreeper9 > 0 && c9 == 0);
        if (detonate) {
            explodeCreeper(level);
        }
    }

    private static void spawnCreeper(ClientLevel level, LocalPlayer player) {
        try {
            Creeper c = new Creeper(EntityType.CREEPER, level);
            c.setId(CREEPER_ID);
            double ang = RNG.nextDouble() * Math.PI * 2;
            // Spawn far enough out that the vanilla-look creeper shows up on-screen FAR.
            double dist = 24.0;
            cx = player.getX() + Math.cos(ang) * dist;
            cy = player.getY();
            cz = player.getZ() + Math.sin(ang) * dist;
            c.setPos(cx, cy, cz);
            // Each setter is guarded on its own so one failing call does not abort the spawn.
            try { c.setInvulnerable(true); } catch (Throwable ignored) {}
            try { c.setNoGravity(true); } catch (Throwable ignored) {}
            try { c.setOldPosAndRot(); } catch (Throwable ignored) {}
            level.addEntity(c);
            // Only recorded after addEntity returns, so a throwing spawn never leaves a half-built
            // creeper tracked.
            creeper = c;
        } catch (Throwable t) { creeper = null; }
    }

    private static void explodeCreeper(ClientLevel level) {
        // The blast is placed at the creeper's last position, then the creeper is removed.
        particle(level, ParticleTypes.EXPLOSION_EMITTER, cx, cy + 0.5, cz, 1, 0, 0);
        particle(level, ParticleTypes.EXPLOSION, cx, cy + 0.5, cz, 8, 1.2, 0);
        particle(level, ParticleTypes.LARGE_SMOKE, cx, cy + 0.5, cz, 24, 1.6, 0.02);
        particle(level, ParticleTypes.FLAME, cx, cy + 0.5, cz, 20, 1.4, 0.05);
        sound(level, SoundEvents.GENERIC_EXPLODE, cx, cy, cz, 3.2f, 1.0f);
        despawnCreeper(level);
    }

    private static void despawnCreeper(ClientLevel level) {
        if (creeper != null) {
            try { creeper.discard(); } catch (Throwable ignored) {}
            creeper = null;
        }
    }

    /** KO jumped: lightning strikes scaled to the KO total, fireworks from 3 KOs on. */
    private static void spawnKoFx(ClientLevel level, LocalPlayer player, int koTotal) {
        // one bolt per KO, capped at 3
        int strikes = Math.max(1, Math.min(3, koTotal));
        // discard any previous bolts before adding fresh ones
        for (LightningBolt b : bolts) { try { b.discard(); } catch (Throwable ignored) {} }
        bolts.clear();
        for (int i = 0; i < strikes; i++) {
            try {
                LightningBolt b = new LightningBolt(EntityType.LIGHTNING_BOLT, level);
                double ang = RNG.nextDouble() * Math.PI * 2;
                // Each bolt lands 5 to 8 blocks from the player in a random direction.
                double d = 5.0 + RNG.nextDouble() * 3.0;
                double bx = player.getX() + Math.cos(ang) * d;
                double bz = player.getZ() + Math.sin(ang) * d;
                b.setPos(bx, player.getY(), bz);
                try { b.setVisualOnly(true); } catch (Throwable ignored) {} // visual only — no fire/damage
                level.addEntity(b);
                bolts.add(b);
                sound(level, SoundEvents.LIGHTNING_BOLT_THUNDER, bx, player.getY(), bz, 4.0f, 1.0f);
                sound(level, SoundEvents.LIGHTNING_BOLT_IMPACT, bx, player.getY(), bz, 3.0f, 1.0f);
            } catch (Throwable ignored) {}
        }
        // 12 ticks is 0.6 s at 20 ticks per second. The decay in tick() discards these bolts when
        // it runs out.
        lightningTicks = 12; // ~0.6s
        if (koTotal >= 3) {
            // 3 or more KOs — celebrate: fireworks at the player
            double x = player.getX(), y = player.getY() + 1.4, z = player.getZ();
            particle(level, ParticleTypes.FIREWORK, x, y + 1.2, z, 50, 2.2, 0.25);
            sound(level, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, x, y, z, 2.4f, 1.0f);
            sound(level, SoundEvents.FIREWORK_ROCKET_TWINKLE, x, y, z, 2.2f, 1.1f);
        }
    }

    /** Your combo is burning: a rotating fire/crit ring around you (per tick). */
    private static void comboSwirl(ClientLevel level, LocalPlayer player, int combo) {
        // The ring advances 0.5 rad per call, and this runs every tick while combo is 1 or more.
        comboAngle += 0.5;
        // Combo 1 gives 2 strands; combo 4 and above gives the maximum of 5.
        int strands = Math.min(1 + combo, 5); // more combo = more flame strands
        double radius = 1.1;
        double bx = player.getX(), by = player.getY(), bz = player.getZ();
        for (int k = 0; k < strands; k++) {
            double ang = comboAngle + k * (Math.PI * 2 / strands);
            double x = bx + Math.cos(ang) * radius;
            double z = bz + Math.sin(ang) * radius;
            // Strand heights cycle through 0.2, 0.55 and 0.9 above the feet.
            double yh = by + 0.2 + (k % 3) * 0.35;
            try {
                level.addParticle(ParticleTypes.FLAME, x, yh, z, 0, 0.02, 0);
                // From combo 3, every even-numbered strand also gets a crit particle.
                if (combo >= 3 && (k & 1) == 0) {
                    level.addParticle(ParticleTypes.CRIT, x, yh + 0.3, z, 0, 0.03, 0);
                }
            } catch (Throwable ignored) {}
        }
    }

    private static int countGarbageCells(PrivatixClientState s) {
        int n = 0;
        for (int r = 0; r < PrivatixClientState.ROWS; r++) for (int c = 0; c < PrivatixClientState.COLS; c++)
            if (s.cell(r, c) == 8) n++;
        return n;
    }

    /** EVERY ROW CLEARED — the rare jackpot, louder than a plain Tetris. */
    private static void perfectClearFx(ClientLevel level, LocalPlayer player) {
        double x = player.getX(), y = player.getY() + 1.2, z = player.getZ();
        particle(level, ParticleTypes.FIREWORK, x, y + 1.5, z, 60, 2.2, 0.25);
        particle(level, ParticleTypes.TOTEM_OF_UNDYING, x, y, z, 50, 1.8, 0.30);
        sound(level, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, x, y, z, 2.4f, 1.0f);
        sound(level, SoundEvents.FIREWORK_ROCKET_TWINKLE, x, y, z, 2.4f, 1.0f);
        sound(level, SoundEvents.TOTEM_USE, x, y, z, 1.2f, 1.0f);
    }

    /** A 4-line clear LOCKED — sparkling fireworks + crit burst + solid thump. */
    private static void tetrisFx(ClientLevel level, LocalPlayer player) {
        double x = player.getX(), y = player.getY() + 1.2, z = player.getZ();
        particle(level, ParticleTypes.FIREWORK, x, y + 1.0, z, 30, 1.6, 0.2);
        particle(level, ParticleTypes.CRIT, x, y, z, 24, 1.4, 0.15);
        sound(level, SoundEvents.FIREWORK_ROCKET_BLAST, x, y, z, 1.8f, 1.2f);
    }

    private static void levelUpFx(ClientLevel level, LocalPlayer player) {
        double x = player.getX(), y = player.getY() + 1.0, z = player.getZ();
        particle(level, ParticleTypes.ENCHANT, x, y + 1.0, z, 40, 1.5, 0.6);
        particle(level, ParticleTypes.PORTAL, x, y, z, 30, 1.2, 0.5);
        sound(level, SoundEvents.PLAYER_LEVELUP, x, y, z, 1.2f, 1.0f);
    }

    private static void gameOverFx(ClientLevel level, LocalPlayer player) {
        double x = player.getX(), y = player.getY() + 1.0, z = player.getZ();
        particle(level, ParticleTypes.EXPLOSION_EMITTER, x, y + 0.5, z, 1, 0, 0);
        particle(level, ParticleTypes.LARGE_SMOKE, x, y, z, 40, 2.0, 0.05);
        sound(level, SoundEvents.GENERIC_EXPLODE, x, y, z, 2.6f, 0.8f);
    }

    // ---- helpers (all throwable-safe) ----
    private static void particle(ClientLevel level, ParticleOptions type, double x, double y, double z,
                                 int count, double spread, double speed) {
        // One try covers the whole loop, so a failure drops the remaining particles of that burst.
        try {
            for (int i = 0; i < count; i++) {
                // Offsets are uniform in [-spread, spread] on each axis. Vertical velocity is only
                // upward, in [0, speed).
                double ox = (RNG.nextDouble() - 0.5) * 2 * spread;
                double oy = (RNG.nextDouble() - 0.5) * 2 * spread;
                double oz = (RNG.nextDouble() - 0.5) * 2 * spread;
                level.addParticle(type, x + ox, y + oy, z + oz,
                    (RNG.nextDouble() - 0.5) * speed, RNG.nextDouble() * speed, (RNG.nextDouble() - 0.5) * speed);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Takes either a Holder or a plain SoundEvent, since SoundEvents constants come in both forms.
     * Any other type throws inside the try and is silently skipped.
     */
    private static void sound(ClientLevel level, Object sound, double x, double y, double z, float vol, float pitch) {
        try {
            SoundEvent ev;
            if (sound instanceof Holder) ev = ((Holder<SoundEvent>) sound).value();
            else ev = (SoundEvent) sound;
            level.playLocalSound(x, y, z, ev, SoundSource.AMBIENT, vol, pitch, false);
        } catch (Throwable ignored) {}
    }

    /**
     * Clears the creeper, the bolts and all edge state.
     */
    private static void reset(ClientLevel level) {
        despawnCreeper(level);
        for (LightningBolt b : bolts) { try { b.discard(); } catch (Throwable ignored) {} }
        bolts.clear();
        prevCreeper9 = -1; prevLockCount = -1; prevLevel = -1; prevKos = -1;
        prevGarbage8 = -1; prevCombo = -1; prevGameOver = false;
    }
}
