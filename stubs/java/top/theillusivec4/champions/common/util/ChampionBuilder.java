// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): makes a spawned entity a champion (spawn check, rank roll, affixes).
package top.theillusivec4.champions.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;

import top.theillusivec4.champions.api.AffixRegistry;
import top.theillusivec4.champions.api.affix.IAffix;
import top.theillusivec4.champions.common.capability.Champion;
import top.theillusivec4.champions.common.capability.ChampionCapability;
import top.theillusivec4.champions.common.config.ConfigEnums;
import top.theillusivec4.champions.common.integration.gamestages.GameStagesPlugin;
import top.theillusivec4.champions.common.rank.Rank;
import top.theillusivec4.champions.common.rank.RankManager;

public final class ChampionBuilder {

    private static final Random RANDOM = new Random();

    private ChampionBuilder() {
    }

    /**
     * Makes the entity a champion when {@link ChampionHelper#isValidChampionEntity} allows it: rolls a
     * rank among the ranks within its {@link EntityManager} tier bounds, then gives it the rank's and
     * the entity's preset affixes, topped up at random from the affixes its settings permit up to the
     * rank's affix count.
     *
     * @return the rank, or empty when the entity stays a plain mob
     */
    public static Optional<Rank> spawn(LivingEntity entity) {
        if (!ChampionHelper.isValidChampionEntity(entity)) {
            return Optional.empty();
        }
        boolean stages = Utils.isGameStagesLoaded();
        if (stages && !GameStagesPlugin.hasEntityStage(entity)) {
            return Optional.empty();
        }
        EntityManager.EntitySettings settings = EntityManager.getSettings(entity.m_6095_()).orElse(null);
        Integer min = settings == null ? null : settings.minTier;
        Integer max = settings == null ? null : settings.maxTier;
        Optional<Rank> rolled = RankManager.roll(rank -> (min == null || rank.getTier() >= min)
                && (max == null || rank.getTier() <= max)
                && (!stages || GameStagesPlugin.hasTierStage(rank.getTier())), RANDOM);
        if (rolled.isEmpty()) {
            return rolled;
        }
        Rank rank = rolled.get();
        Set<IAffix> affixes = new LinkedHashSet<>(rank.getPresetAffixes());
        List<IAffix> candidates = new ArrayList<>(AffixRegistry.getRegistry().getValues());
        if (settings != null) {
            affixes.addAll(settings.presetAffixes);
            boolean whitelist = settings.affixPermission == ConfigEnums.Permission.WHITELIST;
            candidates.removeIf(affix -> settings.affixList.contains(affix) != whitelist);
        }
        candidates.removeAll(affixes);
        Collections.shuffle(candidates, RANDOM);
        for (IAffix affix : candidates) {
            if (affixes.size() >= rank.getNumAffixes()) {
                break;
            }
            affixes.add(affix);
        }
        ChampionCapability.attach(entity, new Champion(rank, new ArrayList<>(affixes)));
        return rolled;
    }
}
