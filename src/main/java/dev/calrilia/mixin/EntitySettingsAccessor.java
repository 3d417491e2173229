/*
 * Gives read-only access to five private fields of Champions' EntitySettings: both tier bounds,
 * the preset and allowed affix lists, and the affix permission. Mixin generates the getters, and
 * both lists come back untyped as List<?>.
 */
package dev.calrilia.mixin;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import top.theillusivec4.champions.common.config.ConfigEnums;
import top.theillusivec4.champions.common.util.EntityManager;

@Mixin(value = EntityManager.EntitySettings.class, remap = false)
public interface EntitySettingsAccessor {

    @Accessor("minTier")
    Integer getMinTier();

    @Accessor("maxTier")
    Integer getMaxTier();

    @Accessor("presetAffixes")
    List<?> getPresetAffixes();

    @Accessor("affixList")
    List<?> getAffixList();

    @Accessor("affixPermission")
    ConfigEnums.Permission getAffixPermission();
}
