// Stand-in for Minecraft's PlayerList (1.20.1, SRG names): the players online and the operators.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {

    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    /** getPlayers: a live, read-only view of the players online. */
    public List<ServerPlayer> m_11314_() {
        return Collections.unmodifiableList(players);
    }

    /** A player joins. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
    }

    /** A player leaves. */
    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    /** Makes the profile an operator of the given level (1 to 4). */
    public void op(GameProfile profile, int level) {
        ops.put(profile.getId(), level);
    }

    /** The op level of the profile, 0 when it is no operator. */
    public int opLevel(GameProfile profile) {
        return ops.getOrDefault(profile.getId(), 0);
    }
}
