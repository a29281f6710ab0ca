// Stand-in for Minecraft's CommandSourceStack: who runs a command (the console at op level 4, or a player), where, and where feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.function.Supplier;

public class CommandSourceStack implements SharedSuggestionProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommandSourceStack.class);
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final int permissionLevel;
    private final String textName;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity, int permissionLevel, String textName) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    /** The server console: op level 4, in the overworld at its spawn; feedback printed as {@code [console] text}. */
    public static CommandSourceStack console(MinecraftServer server) {
        BlockPos spawn = MinecraftServer.SPAWN;
        return new CommandSourceStack(server, server.overworld(), new Vec3(spawn.getX(), spawn.getY(), spawn.getZ()), null, 4, "Server");
    }

    /** A player at its position, with its op level; feedback goes to its chat. */
    public static CommandSourceStack player(ServerPlayer player) {
        return new CommandSourceStack(player.getServer(), player.serverLevel(), player.position(), player,
                player.getPermissionLevel(), player.getScoreboardName());
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public Entity getEntity() { return entity; }
    public String getTextName() { return textName; }
    public boolean isPlayer() { return entity instanceof ServerPlayer; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer player ? player : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    public void sendSystemMessage(Component message) {
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(message);
        } else if (entity == null) {
            // Console feedback goes to standard output here; Minecraft's server writes it to its
            // log.
            System.out.println("[console] " + Component.printable(message));
        }
    }

    /** Feedback to the source; with broadcast, other players of op level 2+ see it as "[name: text]" and it is logged. */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        Component text = message.get();
        sendSystemMessage(text);
        if (!broadcast) return;
        // Built from literal text here; Minecraft uses the translatable chat.type.admin message
        // with the source's display name.
        Component echo = Component.literal("[" + textName + ": " + text.getString() + "]").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        // Goes to other players at op level 2 or higher; Minecraft checks the ops list and the
        // sendCommandFeedback rule instead.
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            if (other != entity && other.getPermissionLevel() >= 2) other.sendSystemMessage(echo);
        }
        // Logged for entity sources only, with no check of the logAdminCommands game rule that
        // Minecraft makes.
        if (entity != null) LOGGER.info("[{}: {}]", textName, text.getString());
    }

    public void sendFailure(Component message) {
        sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
