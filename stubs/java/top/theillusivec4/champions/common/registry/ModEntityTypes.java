// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): its entity type tags.
package top.theillusivec4.champions.common.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

public final class ModEntityTypes {

    private ModEntityTypes() {
    }

    public static final class Tags {

        /** {@code champions:allow_champions}, read by the allowChampions list. */
        public static final TagKey<EntityType<?>> ALLOW_CHAMPIONS =
                TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("champions", "allow_champions"));

        private Tags() {
        }
    }
}
