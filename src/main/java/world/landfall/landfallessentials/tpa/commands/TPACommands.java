/*
 * Hooks command registration: when NeoForge fires RegisterCommandsEvent, this subscriber passes
 * the event's dispatcher to each teleport-request command class, which makes /tpa, /tpahere,
 * /tpaccept, /tpdeny and /tpacancel available.
 */
package world.landfall.landfallessentials.tpa.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber
public class TPACommands {

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        TPACommand.register(dispatcher);
        TPAcceptCommand.register(dispatcher);
        TPDenyCommand.register(dispatcher);
        TPCancelCommand.register(dispatcher);
    }
}
