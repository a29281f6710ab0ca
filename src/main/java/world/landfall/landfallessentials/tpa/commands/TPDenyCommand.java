/*
 * Handles /tpdeny <player>: the sender rejects the named player's pending request by passing both
 * players to TPAManager.denyRequest. The sender must be a player, because getPlayerOrException
 * throws otherwise. The command returns 1 whatever the manager decides, so a failure is not
 * signalled through the result.
 */
package world.landfall.landfallessentials.tpa.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

import world.landfall.landfallessentials.tpa.TPAManager;

public class TPDenyCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("tpdeny")
            .then(Commands.argument("player", EntityArgument.player())
                .executes(TPDenyCommand::execute)));
    }

    private static int execute(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer denier = context.getSource().getPlayerOrException();
        ServerPlayer requester = EntityArgument.getPlayer(context, "player");

        TPAManager.getInstance().denyRequest(denier, requester);

        return 1;
    }
}
