// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): its GameStages integration (no stages held here).
package top.theillusivec4.champions.common.integration.gamestages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import top.theillusivec4.champions.Champions;

public final class GameStagesPlugin {

    private static volatile Map<String, List<String>> entityStages = Map.of();
    private static volatile Map<Integer, List<String>> tierStages = Map.of();

    private GameStagesPlugin() {
    }

    /** Reads {@code <entity id>;<stage>} and {@code <tier>;<stage>} lines; unreadable ones are logged. */
    public static void build(List<String> entityLines, List<String> tierLines) {
        Map<String, List<String>> entities = new HashMap<>();
        for (String line : entityLines) {
            String[] parts = line.split(";", -1);
            if (parts.length != 2 || ResourceLocation.m_135820_(parts[0].trim()) == null || parts[1].isBlank()) {
                Champions.LOGGER.error("skipping entity stage '{}': expected <entity id>;<stage>", line);
                continue;
            }
            entities.computeIfAbsent(parts[0].trim(), k -> new ArrayList<>()).add(parts[1].trim());
        }
        Map<Integer, List<String>> tiers = new HashMap<>();
        for (String line : tierLines) {
            String[] parts = line.split(";", -1);
            try {
                if (parts.length != 2 || parts[1].isBlank()) {
                    throw new IllegalArgumentException();
                }
                tiers.computeIfAbsent(Integer.parseInt(parts[0].trim()), k -> new ArrayList<>()).add(parts[1].trim());
            } catch (IllegalArgumentException e) {
                Champions.LOGGER.error("skipping tier stage '{}': expected <tier>;<stage>", line);
            }
        }
        entityStages = Map.copyOf(entities);
        tierStages = Map.copyOf(tiers);
    }

    /** Whether the stages the entity's type needs are held; true when it needs none. */
    public static boolean hasEntityStage(LivingEntity entity) {
        ResourceLocation id = EntityType.m_20613_(entity.m_6095_());
        return id == null || heldAll(entityStages.get(id.toString()));
    }

    /** Whether the stages a tier needs are held; true when it needs none. */
    public static boolean hasTierStage(int tier) {
        return heldAll(tierStages.get(tier));
    }

    private static boolean heldAll(List<String> stages) {
        return stages == null || stages.isEmpty();
    }
}
