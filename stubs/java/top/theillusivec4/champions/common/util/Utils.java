// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): its mod-presence helpers.
package top.theillusivec4.champions.common.util;

import net.minecraftforge.fml.ModList;

public final class Utils {

    private Utils() {
    }

    public static boolean isGameStagesLoaded() {
        return ModList.get().isLoaded("gamestages");
    }
}
