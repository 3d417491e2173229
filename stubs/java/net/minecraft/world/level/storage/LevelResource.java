// Stand-in for Minecraft's LevelResource (1.20.1, SRG names): a place inside a world's folder.
package net.minecraft.world.level.storage;

public final class LevelResource {

    /** ROOT: the world folder itself. */
    public static final LevelResource f_78182_ = new LevelResource(".");
    public static final LevelResource DATAPACK_DIR = new LevelResource("datapacks");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
