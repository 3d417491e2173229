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
    @Override
    public MinecraftServer m_20194_() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** sendSystemMessage: the message reaches this player's chat. */
    public void m_213846_(Component message) {
        standin.Chat.show(message);
    }

    /** hasPermissions: the server's permission level for this profile (its op level) reaches the given one. */
    public boolean m_20310_(int level) {
        return server.getProfilePermissions(m_36316_()) >= level;
    }

    /** A command source for commands this player runs. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, serverLevel(), this, server.getProfilePermissions(m_36316_()),
                m_36316_().getName());
    }
}
