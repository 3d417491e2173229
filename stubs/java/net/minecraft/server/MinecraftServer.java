// Stand-in for Minecraft's MinecraftServer (1.20.1, SRG names): a world folder, its worlds, players, commands and datapack tags.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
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
    private final RegistryAccess registryAccess;
    /** The overworld, the nether and the end. */
    private final List<ServerLevel> levels = new ArrayList<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private GameProfile singleplayerProfile;

    public MinecraftServer(Path worldFolder) {
        Bootstrap.bootStrap();
        this.worldFolder = worldFolder.toAbsolutePath().normalize();
        MappedRegistry<Level> levelRegistry = new MappedRegistry<>(Registries.f_256862_);
        this.registryAccess = new RegistryAccess(List.of(BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.ITEM,
                BuiltInRegistries.MOB_EFFECT, levelRegistry));
        for (var dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.add(levelRegistry.register(dimension.m_135782_(), new ServerLevel(dimension, registryAccess)));
        }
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
        return singleplayerProfile != null && singleplayerProfile.getName().equalsIgnoreCase(profile.getName());
    }

    public void setSingleplayerProfile(GameProfile profile) {
        singleplayerProfile = profile;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ServerLevel overworld() {
        return levels.get(0);
    }

    public List<ServerLevel> getAllLevels() {
        return levels;
    }

    /** The command dispatcher made by this server, and a way to run a typed command. */
    public Commands getCommands() {
        return commands;
    }

    /**
     * (Re)loads the datapack data this stand-in knows, the entity-type tags: every
     * data/<ns>/tags/entity_types/<name>.json on the class path, then in each pack of
     * <world>/datapacks (folders with a pack.mcmeta, by name).
     */
    public void reloadResources() {
        List<Path> packs = new ArrayList<>(PackFiles.classPathRoots("data"));
        packs.addAll(PackFiles.worldDatapacks(m_129843_(LevelResource.DATAPACK_DIR)));
        var tags = TagLoader.load(BuiltInRegistries.ENTITY_TYPE, "entity_types", packs);
        BuiltInRegistries.ENTITY_TYPE.bindTags(tags);
        LOGGER.info("Loaded {} entity type tags", tags.size());
    }
}
