// Stand-in for Minecraft's /summon command: makes the entity in the player's level and asks Champions about it.
package standin;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.champions.common.util.ChampionHelper;
import top.theillusivec4.champions.common.util.EntityManager;

/** Kept apart from {@link Host} so that no Champions class loads before Mixin is installed. */
final class Summon {

    private Summon() {
    }

    /** Summons the entity with the given id and prints Champions' answers about it; 1 on success. */
    static int run(CommandSourceStack source, String idText) {
        ResourceLocation id = ResourceLocation.m_135820_(idText);
        EntityType<?> type = id == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id) ? null
                : ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (type == null) {
            source.m_81352_(Component.m_237113_("Unknown entity type: " + idText));
            return 0;
        }
        Entity entity = type.m_20615_(source.m_81372_());
        if (entity == null) {
            source.m_81352_(Component.m_237113_("Unable to summon " + id));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Summoned new " + entity.m_7755_().getString()), true);
        boolean champion = ChampionHelper.mayBecomeChampion(entity);
        Optional<EntityManager.EntitySettings> settings = EntityManager.getSettings(type);
        source.m_288197_(() -> Component.m_237113_("Champions: " + id + (champion ? " may" : " may not")
                + " become a champion"), false);
        source.m_288197_(() -> Component.m_237113_("Champions: entity settings for " + id + ": " + settings
                .map(s -> "minTier=" + s.minTier + ", maxTier=" + s.maxTier + ", affixPermission=" + s.affixPermission)
                .orElse("none")), false);
        return 1;
    }
}
