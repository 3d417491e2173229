/*
 * Declares the deny and force entity-type tags. It also builds a fingerprint string from their
 * current contents, so a change in either tag shows up when fingerprints are compared.
 */
package dev.calrilia.detect;

import dev.calrilia.CalriLia;

import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.tags.ITag;

public final class HostilityTags {

    /**
     * Built with m_203882_ from the registry key f_256939_ and the id calrilia:deny_champions.
     * MinecraftFactSource passes its m_204039_ result on as the deny flag.
     */
    public static final TagKey<EntityType<?>> DENY_CHAMPIONS = TagKey.m_203882_(
            Registries.f_256939_,
            new ResourceLocation("calrilia", "deny_champions"));

    public static final TagKey<EntityType<?>> FORCE_CHAMPIONS = TagKey.m_203882_(
            Registries.f_256939_,
            new ResourceLocation("calrilia", "force_champions"));

    private HostilityTags() {
    }

    public static String fingerprint() {
        // The deny part comes first and the force part second, joined by "|".
        return fingerprint(DENY_CHAMPIONS) + "|" + fingerprint(FORCE_CHAMPIONS);
    }

    private static String fingerprint(TagKey<EntityType<?>> key) {
        try {
            ITag<EntityType<?>> tag =
                    ForgeRegistries.ENTITY_TYPES.tags().getTag(key);
            if (tag == null) {
                return "none";
            }
            // The TreeSet sorts the ids. Example: a tag holding b:y and a:x gives "2|a:x,b:y"
            // regardless of the tag's iteration order.
            TreeSet<String> ids = new TreeSet<>();
            for (EntityType<?> type : tag) {
                ResourceLocation id =
                        ForgeRegistries.ENTITY_TYPES.getKey(type);
                // Types with no registry key are left out of both the count and the list.
                if (id != null) {
                    ids.add(id.toString());
                }
            }
            return ids.size() + "|" + String.join(",", ids);
        } catch (Throwable t) {
            CalriLia.LOGGER.debug("could not fingerprint a hostility tag", t);

            // The random suffix makes each failed fingerprint differ from any earlier one, so a
            // failure always compares as changed.
            return "unknown-" + UUID.randomUUID();
        }
    }
}
