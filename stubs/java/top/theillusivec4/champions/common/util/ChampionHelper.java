// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): Champions' own answer to whether an entity (type) may become a champion.
package top.theillusivec4.champions.common.util;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.monster.Enemy;

import top.theillusivec4.champions.common.config.ChampionsConfig;
import top.theillusivec4.champions.common.config.ConfigEnums;
import top.theillusivec4.champions.common.registry.ModEntityTypes;

public final class ChampionHelper {

    private ChampionHelper() {
    }

    /**
     * Champions' spawn path: the entities list and the dimension list, then {@link #isValidChampionEntity}.
     * The two lists stay in force whatever that check answers.
     */
    public static boolean mayBecomeChampion(Entity entity) {
        return entitiesListAllows(entity.m_6095_()) && dimensionAllows(entity) && isValidChampionEntity(entity);
    }

    /**
     * A living entity tagged as the allowChampions list wants it or, with that list off, an {@link Enemy}.
     */
    public static boolean isValidChampionEntity(Entity entity) {
        if (!(entity instanceof LivingEntity)) {
            return false;
        }
        if (Boolean.TRUE.equals(ChampionsConfig.allowChampionsList)) {
            return tagAllows(entity.m_6095_());
        }
        return entity instanceof Enemy;
    }

    /**
     * By type alone: a living type passing the entities list, tagged as the
     * allowChampions list wants it or, with that list off, of the MONSTER category.
     */
    public static boolean isValidChampionEntityType(EntityType<?> type) {
        if (type == null || !DefaultAttributes.m_22301_(type) || !entitiesListAllows(type)) {
            return false;
        }
        if (Boolean.TRUE.equals(ChampionsConfig.allowChampionsList)) {
            return tagAllows(type);
        }
        return type.m_20674_() == MobCategory.MONSTER;
    }

    private static boolean entitiesListAllows(EntityType<?> type) {
        return allows(ChampionsConfig.entitiesPermission, ChampionsConfig.entitiesList,
                String.valueOf(EntityType.m_20613_(type)));
    }

    private static boolean dimensionAllows(Entity entity) {
        return allows(ChampionsConfig.dimensionPermission, ChampionsConfig.dimensionList,
                entity.level().m_46472_().m_135782_().toString());
    }

    private static boolean tagAllows(EntityType<?> type) {
        boolean tagged = type.m_204039_(ModEntityTypes.Tags.ALLOW_CHAMPIONS);
        return ChampionsConfig.allowChampionsPermission == ConfigEnums.Permission.BLACKLIST ? !tagged : tagged;
    }

    /** WHITELIST: only listed ids pass; BLACKLIST (also when not baked yet): listed ids are refused. */
    private static boolean allows(ConfigEnums.Permission permission, List<String> list, String id) {
        boolean listed = list != null && list.contains(id);
        return permission == ConfigEnums.Permission.WHITELIST ? listed : !listed;
    }
}
