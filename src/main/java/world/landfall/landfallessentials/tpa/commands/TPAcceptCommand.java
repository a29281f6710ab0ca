/*
 * Handles /tpaccept <player>: the sender accepts a pending request from the named player through
 * TPAManager and, if a request comes back, performs the teleport itself. The request's isTpaHere
 * flag decides which player moves. The move is issued as a vanilla tp command run from the
 * server's own command source rather than the player's, so the accepting player needs no tp
 * permission. When the manager returns null, nothing is teleported here, yet the command still
 * returns 1.
 */
package world.landfall.landfallessentials.tpa.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import world.landfall.landfallessentials.tpa.TPAManager;
import world.landfall.landfallessentials.tpa.TPARequest;

public class TPAcceptCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("tpaccept")
            .then(Commands.argument("player", EntityArgument.player())
                .executes(TPAcceptCommand::execute)));
    }

    private static int execute(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer acceptor = context.getSource().getPlayerOrException();
        ServerPlayer requester = EntityArgument.getPlayer(context, "player");
        MinecraftServer server = context.getSource().getServer();

        TPARequest request = TPAManager.getInstance().acceptRequest(acceptor, requester);

        if (request != null) {
            // Execute the teleport command
            String commandToExecute;
            // Vanilla syntax is "tp <who> <destination>". If Alex sent a plain request and Sam
            // accepts it, this builds "tp Alex Sam". For a here-request, Sam moves to Alex
            // instead.
            if (request.isTpaHere()) {
                // Target needs to teleport TO the source
                commandToExecute = String.format("tp %s %s",
                    acceptor.getScoreboardName(), requester.getScoreboardName());
            } else {
                // Source needs to teleport TO the target
                commandToExecute = String.format("tp %s %s",
                    requester.getScoreboardName(), acceptor.getScoreboardName());
            }

            // Execute with OP permissions
            server.getCommands().performPrefixedCommand(
                server.createCommandSourceStack(),
                commandToExecute
            );
        }

        return 1;
    }
}
