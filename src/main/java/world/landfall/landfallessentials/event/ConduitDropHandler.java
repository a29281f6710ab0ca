package world.landfall.landfallessentials.event;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import world.landfall.landfallessentials.entity.ConduitItemEntity;
import world.landfall.landfallessentials.item.custom.ConduitItem;

/**
 * Handles converting dropped conduit items to conduit item entities
 */
@EventBusSubscriber(modid = "landfallessentials")
public class ConduitDropHandler {

    /**
     * Swaps plain item entities holding a conduit for a ConduitItemEntity on the server. Excluding
     * ConduitItemEntity matters because the replacement fires this same event and would otherwise
     * be replaced again.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        Level level = event.getLevel();

        // Only handle on server side
        if (level.isClientSide()) {
            return;
        }

        // Check if this is an item entity
        if (event.getEntity() instanceof ItemEntity itemEntity &&
                !(event.getEntity() instanceof ConduitItemEntity)) {

            // The stack goes to the new entity as it is. Any pickup delay on the original becomes
            // a flat 40 ticks rather than the time it had left.
            ItemStack stack = itemEntity.getItem();

            // Check if it's a conduit item
            if (!stack.isEmpty() && stack.getItem() instanceof ConduitItem) {
                // Cancel the normal item entity spawn
                event.setCanceled(true);

                // Create our custom conduit entity
                ConduitItemEntity conduitEntity = new ConduitItemEntity(
                        itemEntity.level(),
                        itemEntity.getX(),
                        itemEntity.getY(),
                        itemEntity.getZ(),
                        stack
                );

                // Copy motion from original item entity
                conduitEntity.setDeltaMovement(itemEntity.getDeltaMovement());

                // Keep a pickup delay if the original item had one
                conduitEntity.setPickUpDelay(itemEntity.hasPickUpDelay() ? 40 : 0);

                // Spawn our custom entity
                itemEntity.level().addFreshEntity(conduitEntity);

                // Remove the original
                itemEntity.discard();
            }
        }
    }
}
