package dev.calrilia;

import dev.calrilia.detect.DetectionSettings;
import dev.calrilia.detect.EntityFacts;
import dev.calrilia.detect.FactSource;
import dev.calrilia.detect.HostileDetector;
import dev.calrilia.detect.MinecraftFactSource;
import dev.calrilia.detect.Mode;
import dev.calrilia.detect.Verdict;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Bridge between {@link Config} and the {@link HostileDetector}.
 *
 * <p>The classification verdict comes from {@link HostileDetector} running
 * over a {@link DetectionSettings} and a {@link FactSource}. This class
 * assembles those from {@link Config} and swaps them atomically as one
 * {@link #state}. Every classification reads this one state, so verdicts
 * cannot diverge.
 */
public final class Scanner {
    private Scanner() {}

    /** Settings with no overrides, Balanced mode and no deep scan. */
    private record Defaults() implements DetectionSettings {
        @Override
        public Mode mode() {
            return Mode.BALANCED;
        }

        @Override
        public List<String> excludedEntities() {
            return List.of();
        }

        @Override
        public List<String> includedEntities() {
            return List.of();
        }

        @Override
        public List<String> excludedNamespaces() {
            return List.of();
        }

        @Override
        public List<String> includedNamespaces() {
            return List.of();
        }

        @Override
        public boolean deepScan() {
            return false;
        }
    }

    /**
     * Settings and facts are swapped as one object, so a verdict never combines one
     * configuration's settings with another's facts.
     */
    private record State(DetectionSettings settings, FactSource facts) {}

    // Both fields of one state always serve the same configuration: the
    // deny-tag input is baked into the fact source when the state is built.
    private static volatile State state =
        new State(new Defaults(), new MinecraftFactSource(true));

    /** Rebuild the fact source and re-read the settings; called from {@link MobSet#rebuild}. */
    public static void refresh() {
        // A new fact source is built on every refresh with the current deny-tag switch baked in.
        // The initial state assumes the switch is on.
        state = new State(Config.snapshot(), new MinecraftFactSource(Config.useDenyTag));
    }

    public static DetectionSettings settings() {
        return state.settings();
    }

    public static Verdict detect(EntityType<?> type) {
        // The state is read once into a local. Reading the field twice could pair halves of two
        // states if a refresh ran in between.
        final State snapshot = state;
        return HostileDetector.detect(type, snapshot.settings(), snapshot.facts());
    }

    /** Verdict for a live entity, or {@code null} for a {@code null} entity. */
    public static Verdict detectEntity(LivingEntity entity) {
        if (entity == null) {
            return null;
        }
        final State snapshot = state;
        return HostileDetector.detectEntity(entity, snapshot.settings(), snapshot.facts());
    }

    /** The membership predicate: the verdict qualifies. */
    public static boolean hostile(EntityType<?> type) {
        return detect(type).qualified();
    }

    /** The facts the current source reports for one type, or {@code null} when unavailable. */
    public static EntityFacts facts(EntityType<?> type) {
        if (type == null) {
            return null;
        }
        // A failing fact source degrades to null instead of aborting the caller.
        try {
            return state.facts().factsOf(type);
        } catch (RuntimeException e) {
            CalriLia.LOGGER.warn("could not read entity facts for {}", type, e);
            return null;
        }
    }

    /** Scan every registered entity type and return the ids that qualify. */
    public static Set<ResourceLocation> scanAll() {
        // Becomes MobSet's live set after publication and is then read by queries on other
        // threads.
        final Set<ResourceLocation> eligible = Collections.newSetFromMap(new ConcurrentHashMap<>());
        for (EntityType<?> type : ForgeRegistries.ENTITY_TYPES.getValues()) {
            // Isolate detection and key resolution so one failing type degrades
            // to "not eligible" instead of aborting the whole scan.
            try {
                if (hostile(type)) {
                    final ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
                    if (id != null) {
                        eligible.add(id);
                    }
                }
            } catch (Throwable t) {
                CalriLia.LOGGER.warn("detection failed for {}; treating it as not eligible", type, t);
            }
        }
        return eligible;
    }
}
