// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): its GameStages integration (no player holds a stage here).
package top.theillusivec4.champions.common.integration.gamestages;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public final class GameStagesPlugin {

    /** The ids of the entity types that need a stage. */
    private static volatile Set<String> staged = Set.of();

    private GameStagesPlugin() {
    }

    /** Reads the {@code <entity id>;<stage>} lines of the stage config. */
    public static void build(List<String> entityLines) {
        staged = entityLines.stream().filter(line -> line.contains(";"))
                .map(line -> line.substring(0, line.indexOf(';')).trim()).collect(Collectors.toUnmodifiableSet());
    }

    /** Whether the stages the entity's type needs are held: only when it needs none. */
    public static boolean hasEntityStage(LivingEntity entity) {
        return !staged.contains(String.valueOf(EntityType.m_20613_(entity.m_6095_())));
    }
}
