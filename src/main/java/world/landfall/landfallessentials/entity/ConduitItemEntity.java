package world.landfall.landfallessentials.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.Config;
import world.landfall.landfallessentials.item.custom.ConduitItem;
import world.landfall.landfallessentials.util.WebhookUtil;

/**
 * Item entity that keeps a conduit from despawning, blocks nearly all damage and sends at most one
 * destruction alert per entity.
 */
public class ConduitItemEntity extends ItemEntity {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConduitItemEntity.class);
    /**
     * Set once an alert is underway so later destruction paths skip it. Cleared again only if the
     * broadcast throws.
     */
    private volatile boolean destructionAlertSent = false;

    public ConduitItemEntity(EntityType<? extends ItemEntity> entityType, Level level) {
        super(entityType, level);
    }

    public ConduitItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(level, x, y, z, stack);
        // A failure here is logged and the entity still spawns, but it may keep a normal despawn
        // timer.
        try {
            this.setUnlimitedLifetime();
        } catch (Exception e) {
            LOGGER.error("Failed to set unlimited lifetime for conduit entity", e);
        }
    }

    @Override
    public boolean hurt(DamageSource damageSource, float amount) {
        // The order matters. Fire, explosion, arrow and living-entity sources are rejected before
        // the void check, so they never kill the conduit, even when they also bypass
        // invulnerability.
        try {
            // Null safety checks
            if (damageSource == null) {
                LOGGER.warn("Null damage source attempted on conduit entity");
                return false;
            }

            // Log damage attempts for debugging (only on server side)
            if (!this.level().isClientSide) {
                LOGGER.debug("Conduit damage attempt: {} with amount {}", 
                    damageSource.getMsgId() != null ? damageSource.getMsgId() : "unknown", amount);
            }

            // Block most damage types to make entity indestructible
            if (damageSource.is(DamageTypeTags.IS_FIRE) ||
                damageSource.is(DamageTypeTags.IS_EXPLOSION) ||
                damageSource.getDirectEntity() instanceof AbstractArrow ||
                damageSource.getDirectEntity() instanceof LivingEntity) {
                return false;
            }

            // Allow only void damage to kill the entity
            if (damageSource.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                // Broadcast destruction alert when conduit is destroyed
                broadcastConduitDestruction("void damage");
                // The alert goes out before the damage is applied, so it is sent even if
                // super.hurt then declines.
                return super.hurt(damageSource, amount);
            }

            // Zero or negative amounts from any remaining source are ignored. Positive ones only
            // alert when the parent reports the hit took effect.
            if (amount > 0.0F) {
                // Apply the damage and report destruction if it took effect
                boolean wasHurt = super.hurt(damageSource, amount);
                if (wasHurt) {
                    // Send destruction webhook for unexpected destruction sources
                    String damageType = damageSource.getMsgId() != null ? damageSource.getMsgId() : "unknown";
                    broadcastConduitDestruction("unknown damage: " + damageType);
                }
                return wasHurt;
            }

            return false;
        } catch (Exception e) {
            LOGGER.error("Error processing damage for conduit entity", e);
            // Fallback to default behavior if our logic fails
            return super.hurt(damageSource, amount);
        }
    }

    @Override
    public void tick() {
        try {
            // Runs first so the checks below see this tick's movement.
            super.tick();

            // Validate entity state
            if (this.level() == null) {
                LOGGER.error("Conduit entity has null level, discarding");
                this.discard();
                return;
            }

            // Discard the entity once it falls far below the world
            if (this.getY() < this.level().getMinBuildHeight() - 64) {
                // Broadcast destruction alert for void death
                broadcastConduitDestruction("fell out of world");
                this.discard();
                return;
            }

            // Validate item stack integrity
            ItemStack stack = this.getItem();
            if (stack == null || stack.isEmpty()) {
                // Broadcast destruction alert for empty stack
                broadcastConduitDestruction("item stack became empty");
                this.discard();
                return;
            }

            // Additional safety: Ensure the stack still contains our conduit item
            if (!(stack.getItem() instanceof ConduitItem)) {
                LOGGER.warn("Conduit entity no longer contains a conduit item, discarding");
                this.discard();
            }
        } catch (Exception e) {
            // The entity is kept, so an error that repeats is logged every tick.
            LOGGER.error("Error during conduit entity tick", e);
            // Don't discard the entity for tick errors, but log them
        }
    }

    @Override
    public boolean fireImmune() {
        return true; // Never burns
    }

    @Override
    public boolean isInvulnerableTo(DamageSource damageSource) {
        try {
            // Null safety check
            if (damageSource == null) {
                return true; // Treat null as invulnerable to be safe
            }

            // Only allow void damage to destroy this item
            if (damageSource.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                return false;
            }

            return true;
        } catch (Exception e) {
            LOGGER.error("Error checking invulnerability for conduit entity", e);
            // Safe default - assume invulnerable
            return true;
        }
    }

    @Override
    public void setUnlimitedLifetime() {
        try {
            super.setUnlimitedLifetime();
        } catch (Exception e) {
            LOGGER.error("Failed to set unlimited lifetime", e);
        }
    }

    @Override
    public boolean hasPickUpDelay() {
        // If the check throws, the item can be picked up immediately.
        try {
            return super.hasPickUpDelay();
        } catch (Exception e) {
            LOGGER.error("Error checking pickup delay", e);
            // Safe default - no pickup delay
            return false;
        }
    }

    /**
     * Check if the destruction alert has been sent for this entity.
     */
    public boolean hasDestructionAlertBeenSent() {
        return destructionAlertSent;
    }

    /**
     * Broadcasts a webhook notification when a conduit is destroyed.
     * This method handles null safety and prevents duplicate alerts.
     *
     * @param reason The reason for destruction
     */
    private void broadcastConduitDestruction(String reason) {
        // Prevent duplicate alerts
        if (destructionAlertSent) {
            return;
        }

        try {
            // Null safety checks
            if (this.level() == null || this.level().isClientSide) {
                return; // Only broadcast on server side
            }

            if (!(this.level() instanceof ServerLevel serverLevel)) {
                LOGGER.warn("Conduit destruction called on non-server level");
                return;
            }

            // Synchronize to prevent race conditions
            synchronized (this) {
                if (destructionAlertSent) {
                    return; // Double-check after acquiring lock
                }
                destructionAlertSent = true;
            }

            // Get the conduit item stack
            ItemStack stack = this.getItem();
            if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof ConduitItem conduitItem)) {
                LOGGER.warn("Conduit destruction called but item is not a conduit");
                return;
            }

            // Extract conduit information with null safety
            String conduitName = sanitizeString(stack.getDisplayName().getString(), "Unknown Conduit");
            String conduitType = sanitizeString(conduitItem.getConduitType().name(), "UNKNOWN");
            String dimensionName = sanitizeString(serverLevel.dimension().location().toString(), "unknown_dimension");
            String sanitizedReason = sanitizeString(reason, "unknown reason");

            // Get entity position
            double x = this.getX();
            double y = this.getY();
            double z = this.getZ();

            // Validate coordinates are finite
            if (!Double.isFinite(x)) x = 0.0;
            if (!Double.isFinite(y)) y = 0.0;
            if (!Double.isFinite(z)) z = 0.0;

            // Send webhook notification if enabled
            if (Config.alertConduitDestruction) {
                WebhookUtil.sendConduitDestructionAlert(
                    conduitName,
                    conduitType,
                    x, y, z,
                    dimensionName,
                    sanitizedReason
                );
            }

            // Log locally for debugging
            LOGGER.warn("CONDUIT DESTROYED: {} ({}) at [{}, {}, {}] in dimension {} - Reason: {}",
                conduitName, conduitType, x, y, z, dimensionName, sanitizedReason);

        } catch (Exception e) {
            // Don't let webhook failures crash the entity destruction
            LOGGER.error("Critical error during conduit destruction broadcast", e);
            // Reset flag so we can try again if needed
            destructionAlertSent = false;
        }
    }

    /**
     * Sanitizes strings for safe inclusion in webhook messages.
     *
     * @param input The input string to sanitize
     * @param defaultValue The default value to use if input is null/empty
     * @return A safe, sanitized string
     */
    private String sanitizeString(String input, String defaultValue) {
        if (input == null || input.trim().isEmpty()) {
            return defaultValue;
        }

        // Trim surrounding whitespace
        String sanitized = input.trim();

        // Limit length to prevent overly long messages
        if (sanitized.length() > 256) {
            sanitized = sanitized.substring(0, 256) + "...";
        }

        // Replace line breaks and tabs with spaces
        sanitized = sanitized.replaceAll("[\\r\\n\\t]", " ");

        return sanitized;
    }
}
