/*
 * Watches entities leaving a server level and reports a ConduitItemEntity holding a ConduitItem
 * whose removal reason destroys it, provided the entity reports that no alert was sent yet. The
 * handler gathers the name, type, dimension and coordinates, posts a webhook alert when
 * Config.alertConduitDestruction is on, and logs a warning either way. Every text field passes
 * through sanitizeString first. Any Exception raised inside is caught and logged instead of
 * propagating out of the event.
 */
package world.landfall.landfallessentials.event;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.Config;
import world.landfall.landfallessentials.entity.ConduitItemEntity;
import world.landfall.landfallessentials.item.custom.ConduitItem;
import world.landfall.landfallessentials.util.WebhookUtil;

/**
 * Alerts on conduit destruction for security monitoring.
 */
@EventBusSubscriber(modid = "landfallessentials")
public class ConduitProtectionHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConduitProtectionHandler.class);

    /**
     * Fires for every entity leaving a server level. Only a ConduitItemEntity holding a ConduitItem
     * and removed for good is reported, and only when the entity says its alert was not yet sent.
     */
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        try {
            // The null check must come before isClientSide, or a missing level would throw.
            if (event.getLevel() == null || event.getLevel().isClientSide()) {
                return;
            }

            if (event.getEntity() == null) {
                LOGGER.warn("EntityLeaveLevelEvent received with null entity");
                return;
            }

            // Other entity types return quietly here, unlike the logged checks around it, because
            // most entities leaving a level are not conduits.
            if (!(event.getEntity() instanceof ConduitItemEntity conduitEntity)) {
                return;
            }

            if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
                LOGGER.warn("ConduitProtectionHandler called on non-server level");
                return;
            }

            ItemStack stack = conduitEntity.getItem();
            if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof ConduitItem conduitItem)) {
                LOGGER.debug("Conduit entity leaving level but item is not a valid conduit");
                return;
            }

            // An entity unloaded with its chunk or player, or moved to another dimension, is not
            // destroyed.
            if (conduitEntity.isRemoved() && conduitEntity.getRemovalReason().shouldDestroy()
                    && !conduitEntity.hasDestructionAlertBeenSent()) {
                // A blank display name becomes "Unknown Conduit" rather than an empty field in the
                // alert.
                String conduitName = sanitizeString(stack.getDisplayName().getString(), "Unknown Conduit");
                String conduitType = sanitizeString(conduitItem.getConduitType().name(), "UNKNOWN");

                String dimensionName = sanitizeString(
                        serverLevel.dimension().location().toString(),
                        "unknown_dimension"
                );

                // The leave event does not carry what destroyed the entity, so a fixed reason text
                // is sent.
                String reason = "entity left level (safety net)";

                // NaN or infinite coordinates are replaced by 0.0, so the alert and the log always
                // show a number.
                double x = Double.isFinite(conduitEntity.getX()) ? conduitEntity.getX() : 0.0;
                double y = Double.isFinite(conduitEntity.getY()) ? conduitEntity.getY() : 0.0;
                double z = Double.isFinite(conduitEntity.getZ()) ? conduitEntity.getZ() : 0.0;

                // This flag gates only the webhook call.
                if (Config.alertConduitDestruction) {
                    WebhookUtil.sendConduitDestructionAlert(
                            conduitName,
                            conduitType,
                            x, y, z,
                            dimensionName,
                            reason
                    );
                }

                LOGGER.warn("CONDUIT DESTROYED: {} ({}) at [{}, {}, {}] in dimension {} - Reason: {}",
                        conduitName, conduitType, x, y, z, dimensionName, reason);
            }
        } catch (Exception e) {
            LOGGER.error("Critical error in ConduitProtectionHandler", e);
        }
    }

    /**
     * Blank or null input returns defaultValue. Text longer than 256 characters is cut to 256 and
     * "..." is appended, so a 300-character name comes out at 259 characters.
     */
    private static String sanitizeString(String input, String defaultValue) {
        if (input == null || input.trim().isEmpty()) {
            return defaultValue;
        }

        String sanitized = input.trim();

        if (sanitized.length() > 256) {
            sanitized = sanitized.substring(0, 256) + "...";
        }

        // Tabs and line breaks become spaces first, because the control-character removal below
        // would delete them and run adjacent words together.
        sanitized = sanitized.replaceAll("[\\r\\n\\t]", " ");

        sanitized = sanitized.replaceAll("\\p{Cntrl}", "");

        return sanitized;
    }
}
