// Stand-in for Minecraft's ServerPlayer (1.20.1, SRG names): a player on the server, with chat and permissions.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {

    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    /** getServer */
    public MinecraftServer m_20194_() {
        return server;
    }

    /** sendSystemMessage: the message reaches this player's chat. */
    public void m_213846_(Component message) {
        standin.Chat.show(message);
    }

    /** hasPermissions: the player's op level (0 when no operator: cheats are off) reaches the given one. */
    public boolean m_20310_(int level) {
        return permissionLevel() >= level;
    }

    /** A command source for commands this player runs. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack((ServerLevel) level(), this, permissionLevel());
    }

    private int permissionLevel() {
        return server.m_6846_().opLevel(m_36316_());
    }
}
