/*
 * Registers /tpa and /tpahere, each taking one player argument, and hands the sender and the
 * chosen target to the shared TPAManager as a pending request. Both handlers run the same steps
 * and differ only in the boolean passed to createRequest: false for /tpa, true for /tpahere.
 * Picking yourself fails early with a command error, so the manager never receives a request from
 * a player to that same player.
 */
package world.landfall.landfallessentials.tpa.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import world.landfall.landfallessentials.tpa.TPAManager;

public class TPACommand {

    /**
     * One shared exception type; create() builds a fresh CommandSyntaxException, which Brigadier
     * reports to the sender as the command's error.
     */
    private static final SimpleCommandExceptionType CANNOT_TELEPORT_SELF =
        new SimpleCommandExceptionType(Component.literal("Cannot teleport to yourself"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("tpa")
            .then(Commands.argument("target", EntityArgument.player())
                .executes(TPACommand::execute)));

        dispatcher.register(Commands.literal("tpahere")
            .then(Commands.argument("target", EntityArgument.player())
                .executes(TPACommand::executeHere)));
    }

    private static int execute(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // getPlayerOrException throws when the sender is not a player, such as the server console,
        // so only players can send requests.
        ServerPlayer source = context.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(context, "target");

        if (source == target) {
            throw CANNOT_TELEPORT_SELF.create();
        }

        TPAManager.getInstance().createRequest(source, target, false);
        return 1;
    }

    private static int executeHere(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer source = context.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(context, "target");

        if (source == target) {
            throw CANNOT_TELEPORT_SELF.create();
        }

        TPAManager.getInstance().createRequest(source, target, true);
        return 1;
    }
}
