// Stand-in for Minecraft's MinecraftServer (1.20.1, SRG names): a world folder, its worlds, players, commands and datapack tags.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.authlib.GameProfile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackFiles;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The integrated server of one world folder. Nothing ticks: the host drives it. Made with
 * {@code new MinecraftServer(worldFolder)}, which also loads the datapack tags once.
 */
public class MinecraftServer {

    private static final Logger LOGGER = LogManager.getLogger("MinecraftServer");

    private final Path worldFolder;
    private final MappedRegistry<Level> levelRegistry = new MappedRegistry<>(Registries.f_256862_);
    private final RegistryAccess registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands;
    private volatile GameProfile singleplayerProfile;

    public MinecraftServer(Path worldFolder) {
        Bootstrap.bootStrap();
        this.worldFolder = worldFolder.toAbsolutePath().normalize();
        this.registryAccess = new RegistryAccess(List.of(BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.ITEM,
                BuiltInRegistries.MOB_EFFECT, levelRegistry));
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            ServerLevel level = new ServerLevel(this, dimension);
            levels.put(dimension, level);
            levelRegistry.register(dimension.m_135782_(), level);
        }
        this.playerList = new PlayerList(this);
        this.commands = new Commands();
        reloadResources();
    }

    /** getWorldPath: a place inside the world folder (ROOT is the folder itself). */
    public Path m_129843_(LevelResource resource) {
        return worldFolder.resolve(resource.getId()).normalize();
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** isSingleplayerOwner: the profile is the one that opened this single-player world. */
    public boolean m_7779_(GameProfile profile) {
        GameProfile owner = singleplayerProfile;
        return owner != null && profile != null && owner.getName().equalsIgnoreCase(profile.getName());
    }

    public void setSingleplayerProfile(GameProfile profile) {
        singleplayerProfile = profile;
    }

    public GameProfile getSingleplayerProfile() {
        return singleplayerProfile;
    }

    /** The permission level of a profile: its op level, or 0 (cheats off: the owner is no op by itself). */
    public int getProfilePermissions(GameProfile profile) {
        return playerList.opLevel(profile);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Collection<ServerLevel> getAllLevels() {
        return levels.values();
    }

    /** The command dispatcher made by this server, and a way to run a typed command. */
    public Commands getCommands() {
        return commands;
    }

    /** The server console as a command source: permission level 4, no player. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), null, 4, "Server");
    }

    /**
     * (Re)loads the datapack data this stand-in knows, the entity-type tags: every
     * data/<ns>/tags/entity_types/<name>.json on the class path, then in each pack of
     * <world>/datapacks (folders or zips with a pack.mcmeta, by name). Returns the number of tags.
     */
    public int reloadResources() {
        List<Path> packs = new ArrayList<>(PackFiles.classPathRoots());
        packs.addAll(PackFiles.worldDatapacks(m_129843_(LevelResource.DATAPACK_DIR)));
        var tags = TagLoader.load(BuiltInRegistries.ENTITY_TYPE, "entity_types", packs);
        BuiltInRegistries.ENTITY_TYPE.bindTags(tags);
        LOGGER.info("Loaded {} entity type tags", tags.size());
        return tags.size();
    }

    @Override
    public String toString() {
        return "MinecraftServer[" + worldFolder + "]";
    }
}
