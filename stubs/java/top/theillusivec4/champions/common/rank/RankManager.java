// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): the rank table built from the rank file.
package top.theillusivec4.champions.common.rank;

import com.google.common.collect.ImmutableSortedMap;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.champions.Champions;
import top.theillusivec4.champions.api.AffixRegistry;
import top.theillusivec4.champions.common.config.ChampionsConfig;
import top.theillusivec4.champions.common.config.RanksConfig;
import top.theillusivec4.champions.common.util.Tuple;

public final class RankManager {

    private static volatile ImmutableSortedMap<Integer, Rank> ranks = ImmutableSortedMap.of();

    private RankManager() {
    }

    /** Every rank by tier, lowest first. */
    public static ImmutableSortedMap<Integer, Rank> getRanks() {
        return ranks;
    }

    /**
     * Rebuilds the rank table from {@link ChampionsConfig#ranks}; a later rank with the same tier
     * replaces an earlier one. An unreadable colour reads as white, and unknown effects and affixes
     * are left out.
     */
    public static void buildRanks() {
        TreeMap<Integer, Rank> out = new TreeMap<>();
        for (RanksConfig.RankConfig config : ChampionsConfig.ranks) {
            out.put(config.tier, new Rank(config.tier, config.numAffixes, config.growthFactor, config.weight,
                    color(config), effects(config),
                    AffixRegistry.getRegistry().lookUp(config.presetAffixes, "rank tier " + config.tier)));
        }
        ranks = ImmutableSortedMap.copyOf(out);
    }

    private static int color(RanksConfig.RankConfig config) {
        String text = config.defaultColor;
        if (text != null && text.length() == 7 && text.charAt(0) == '#') {
            try {
                return Integer.parseInt(text.substring(1), 16);
            } catch (NumberFormatException ignored) {
                // reported below
            }
        }
        Champions.LOGGER.warn("rank tier {} has no readable defaultColor '{}' (#RRGGBB); using white", config.tier, text);
        return 0xFFFFFF;
    }

    /** {@code <effect id>;<amplifier>}, the amplifier 0 when left out. */
    private static List<Tuple<MobEffect, Integer>> effects(RanksConfig.RankConfig config) {
        List<Tuple<MobEffect, Integer>> out = new ArrayList<>();
        for (String line : config.effects) {
            String[] parts = line.split(";", -1);
            try {
                ResourceLocation id = ResourceLocation.m_135820_(parts[0].trim());
                MobEffect effect = id == null ? null : ForgeRegistries.MOB_EFFECTS.getValue(id);
                if (effect == null) {
                    throw new IllegalArgumentException("no effect " + parts[0]);
                }
                int amplifier = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
                out.add(new Tuple<>(effect, amplifier));
            } catch (RuntimeException e) {
                Champions.LOGGER.error("rank tier {}: skipping effect '{}': {}", config.tier, line, e.getMessage());
            }
        }
        return out;
    }
}
