// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): the API object reached through Champions.API.
package top.theillusivec4.champions.api;

import java.util.List;

import top.theillusivec4.champions.api.affix.IAffix;

public class ChampionsApi {

    /** Every registered affix. */
    public List<IAffix> getAffixes() {
        return AffixRegistry.getRegistry().getValues();
    }
}
