/*
 * Implements /back, which teleports a player once to their recorded death location. The
 * requirement admits only player sources holding the LuckPerms node. executeBack checks, in order,
 * that a location exists, that the configured karma cost can be paid, and that the saved dimension
 * is loaded. Only then does it teleport, charge the karma and clear the record.
 */
package world.landfall.landfallessentials.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import world.landfall.landfallessentials.Config;
import world.landfall.landfallessentials.death.DeathData;
import world.landfall.landfallessentials.death.DeathLocation;
import world.landfall.landfallessentials.karma.KarmaSystem;
import world.landfall.landfallessentials.util.LuckPermsUtil;

/**
 * /back command implementation - teleport to last death location
 */
public class BackCommand {

    private static final String PERMISSION_NODE = "landfallessentials.command.back";

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("back")
                .requires(source -> {
                    // Check permission via LuckPerms
                    if (source.getPlayer() != null) {
                        return LuckPermsUtil.hasPermission(source.getPlayer().getUUID(), PERMISSION_NODE);
                    }
                    // Non-player sources such as the console are refused and never see the
                    // command.
                    return false;
                })
                .executes(BackCommand::executeBack)
        );
    }

    private static int executeBack(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        ServerLevel level = player.serverLevel();
        DeathData deathData = DeathData.get(level);

        // Get last death location
        DeathLocation deathLocation = deathData.getDeathLocation(player.getUUID());

        // Returns 0 with nothing charged; this is also what a second /back hits, since a
        // successful use clears the record.
        if (deathLocation == null) {
            player.sendSystemMessage(Component.literal("§cYou have no previous death location recorded."));
            return 0;
        }

        // Check karma cost
        int karmaCost = Config.backCommandKarmaCost;
        // A cost of zero or less skips the karma lookup here and the charge further down.
        if (karmaCost > 0 && !KarmaSystem.hasEnoughKarma(player, karmaCost)) {
            player.sendSystemMessage(Component.literal("§cYou do not have enough karma to use /back. Cost: " + karmaCost + " karma."));
            return 0;
        }

        // Get target dimension
        ServerLevel targetLevel = player.getServer().getLevel(deathLocation.dimension());
        // Checked before the teleport and the charge, so an unloaded dimension costs nothing and
        // keeps the record for a later try.
        if (targetLevel == null) {
            player.sendSystemMessage(Component.literal("§cError: Could not find the dimension of your last death. It may no longer exist."));
            return 0;
        }

        // Teleport player to death location
        player.teleportTo(targetLevel, deathLocation.x(), deathLocation.y(), deathLocation.z(), player.getYRot(), player.getXRot());

        // Deduct karma
        if (karmaCost > 0) {
            // Karma is taken only after the teleport call, using the same cost that was checked
            // above.
            KarmaSystem.removeKarma(player, karmaCost);
            player.sendSystemMessage(Component.literal("§aTeleported back to your last death location. " + karmaCost + " karma deducted."));
        } else {
            player.sendSystemMessage(Component.literal("§aTeleported back to your last death location."));
        }

        // Clear death location after using it
        deathData.clearDeathLocation(player.getUUID());

        // 1 reports one success to Brigadier; each failure path returns 0.
        return 1;
    }
}
