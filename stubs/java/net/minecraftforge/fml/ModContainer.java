// Stand-in for FML's ModContainer: one loaded mod (the host adds one per mod to ModList).
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModContainer {

    private record Info(String getModId, String getDisplayName, String getVersion) implements IModInfo {
    }

    private final IModInfo info;

    public ModContainer(String modId, String displayName, String version) {
        this.info = new Info(modId, displayName, version);
    }

    public String getModId() {
        return info.getModId();
    }

    public IModInfo getModInfo() {
        return info;
    }
}
