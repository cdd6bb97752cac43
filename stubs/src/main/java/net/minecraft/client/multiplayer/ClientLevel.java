// Stand-in for the client's world: it holds the entities the mod adds, counts the particles and
// reports entities and sounds to the host. Not the game's code.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import standin.Report;

public class ClientLevel {
    private final List<Entity> entities = new ArrayList<>();
    private final Map<String, Integer> particles = new LinkedHashMap<>();

    public void addEntity(Entity e) {
        entities.add(e);
        Report.line("spawn " + e.getClass().getSimpleName() + " " + e.getId() + " "
                + Report.num(e.getX()) + " " + Report.num(e.getY()) + " " + Report.num(e.getZ()));
    }

    public void addParticle(ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {
        particles.merge(type.name(), 1, Integer::sum);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source,
                               float volume, float pitch, boolean distanceDelay) {
        Report.line("sound " + sound.name() + " " + Report.num(volume) + " " + Report.num(pitch));
    }

    // --- for the entities and the stand-in host ---
    public void removeEntity(Entity e) {
        if (entities.remove(e)) Report.line("discard " + e.getClass().getSimpleName() + " " + e.getId());
    }

    public void tickEntities() {
        for (Entity e : new ArrayList<>(entities)) e.tick();
    }

    public List<Entity> entities() { return entities; }

    /** Reports the particles counted since the last call, a line per kind. */
    public void reportParticles() {
        particles.forEach((name, n) -> Report.line("particles " + name + " x" + n));
        particles.clear();
    }
}
