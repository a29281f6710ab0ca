/*
 * Handles /tpacancel, which takes no arguments: the sending player asks TPAManager to cancel its
 * outstanding request. Which request is dropped, and any feedback, is left to the manager, and the
 * command always returns 1.
 */
package world.landfall.landfallessentials.tpa.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

import world.landfall.landfallessentials.tpa.TPAManager;

public class TPCancelCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("tpacancel")
            .executes(TPCancelCommand::execute));
    }

    private static int execute(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer source = context.getSource().getPlayerOrException();

        TPAManager.getInstance().cancelRequest(source);

        return 1;
    }
}
