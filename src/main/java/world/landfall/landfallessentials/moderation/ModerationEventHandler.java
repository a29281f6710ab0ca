package world.landfall.landfallessentials.moderation;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventBusSubscriber
public class ModerationEventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModerationEventHandler.class);
    
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only request mod data on dedicated servers
        if (FMLEnvironment.dist.isClient()) return;
        
        if (event.getEntity() instanceof ServerPlayer player) {
            // Request mod list from the player when they join
            ModerationManager.requestModDataFromPlayer(player);
            LOGGER.debug("Requested mod data from player {} upon login.", player.getName().getString());
        }
    }
    
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only clean up mod data on dedicated servers
        if (FMLEnvironment.dist.isClient()) return;
        
        // Clean up mod data when player leaves
        ModerationManager.removePlayerModData(event.getEntity().getUUID());
        LOGGER.debug("Cleaned up mod data for player {}", event.getEntity().getUUID());
    }
}
