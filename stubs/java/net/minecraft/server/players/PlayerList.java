// Stand-in for Minecraft's PlayerList (1.20.1, SRG names): the players online and the operators.
package net.minecraft.server.players;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** getPlayers: a live, read-only view of the players online. */
    public List<ServerPlayer> m_11314_() {
        return java.util.Collections.unmodifiableList(players);
    }

    /** A player joins. */
    public void placeNewPlayer(ServerPlayer player) {
        if (!players.contains(player)) {
            players.add(player);
        }
    }

    /** A player leaves. */
    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** Makes the profile an operator of the given level (1 to 4). */
    public synchronized void op(GameProfile profile, int level) {
        ops.put(profile.getId(), level);
    }

    public synchronized void deop(GameProfile profile) {
        ops.remove(profile.getId());
    }

    /** The op level of the profile, 0 when it is no operator. */
    public synchronized int opLevel(GameProfile profile) {
        return ops.getOrDefault(profile.getId(), 0);
    }
}
