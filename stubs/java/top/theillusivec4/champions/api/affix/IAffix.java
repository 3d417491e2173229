// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): an affix, named by its id.
package top.theillusivec4.champions.api.affix;

import net.minecraft.resources.ResourceLocation;

public interface IAffix {

    /** For example {@code champions:molten}. */
    ResourceLocation getIdentifier();
}
