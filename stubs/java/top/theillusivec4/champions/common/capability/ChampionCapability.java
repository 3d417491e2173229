// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): the champion data attached to entities.
package top.theillusivec4.champions.common.capability;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

public final class ChampionCapability {

    private static final Map<Entity, Champion> CHAMPIONS = Collections.synchronizedMap(new WeakHashMap<>());

    private ChampionCapability() {
    }

    /** The entity's champion data; empty for an entity that is no champion. */
    public static Optional<Champion> getCapability(Entity entity) {
        return Optional.ofNullable(CHAMPIONS.get(entity));
    }

    public static void attach(Entity entity, Champion champion) {
        CHAMPIONS.put(entity, champion);
    }
}
