package world.landfall.landfallessentials.regions;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles player events related to region system
 */
@EventBusSubscriber(modid = "landfallessentials")
public class RegionPlayerEventHandler {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(RegionPlayerEventHandler.class);
    
    /**
     * The logout handler checks the logical side, so a client hosting its own world cleans up
     * too; dist is the physical side, so the login handler returns early on a physical client.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only handle this on the server side
        if (event.getEntity().level().isClientSide()) return;
        
        if (event.getEntity() instanceof ServerPlayer player) {
            // Player data is keyed by the UUID string, the same form used for admin bypass
            // lookups.
            String playerUUID = player.getUUID().toString();
            
            // Clean up region data for this player
            RegionManager.cleanupPlayerData(playerUUID);
            
            // Clean up rentable region visualization
            RentableVisualization.onPlayerDisconnect(player);
            
            // Clean up wand region visualization
            RegionWandVisualizer.onPlayerDisconnect(player);
            
            LOGGER.debug("Player {} disconnected, cleaned up region tracking data", 
                player.getName().getString());
        }
    }
    
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only handle this on the server side
        if (FMLEnvironment.dist.isClient()) return;
        
        // Nothing is changed at login; only a debug line is logged.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Flight state will be evaluated on the next tick
            LOGGER.debug("Player {} connected, flight state will be evaluated on next tick",
                player.getName().getString());
        }
    }
    
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // There is no side check here; the ServerPlayer test keeps this on the server.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Update rentable region visualization every 10 ticks (0.5 seconds)
            if (player.tickCount % 10 == 0) {
                RentableVisualization.onPlayerMove(player);
            }
        }
    }
}
