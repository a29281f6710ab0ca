package world.landfall.landfallessentials.death;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Records where players die, for /back. Registered as a class, so its handlers are static.
 */
public class DeathEventHandler {

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DeathData.get(player.serverLevel()).setDeathLocation(player.getUUID(),
                new DeathLocation(player.level().dimension(), player.getX(), player.getY(), player.getZ()));
        }
    }
}
