// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): a built-in affix (its identity only, not its effect in the game).
package top.theillusivec4.champions.common.affix;

import net.minecraft.resources.ResourceLocation;

import top.theillusivec4.champions.api.affix.IAffix;

public class Affix implements IAffix {

    private final ResourceLocation identifier;

    public Affix(ResourceLocation identifier) {
        this.identifier = identifier;
    }

    @Override
    public ResourceLocation getIdentifier() {
        return identifier;
    }

    /** The id, so lists of affixes print as lists of ids. */
    @Override
    public String toString() {
        return identifier.toString();
    }
}
