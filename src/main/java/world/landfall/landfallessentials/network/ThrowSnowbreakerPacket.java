/*
 * Client-to-server payload with no fields that asks the server to throw the Snowbreaker in the
 * sender's main hand. handle defers its work to the server thread through enqueueWork, checks the
 * held item there, spawns a ThrownSnowbreakerEntity aimed along the player's view, empties the
 * main hand, plays the trident throw sound and applies a 30-tick cooldown.
 */
package world.landfall.landfallessentials.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import world.landfall.landfallessentials.entity.ThrownSnowbreakerEntity;
import world.landfall.landfallessentials.item.custom.SnowbreakerItem;

public record ThrowSnowbreakerPacket() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ThrowSnowbreakerPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("landfallessentials", "throw_snowbreaker"));

    public static final StreamCodec<FriendlyByteBuf, ThrowSnowbreakerPacket> STREAM_CODEC =
            StreamCodec.unit(new ThrowSnowbreakerPacket());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ThrowSnowbreakerPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                // The stack is held before the slot is cleared, so the later cooldown call still
                // sees the Snowbreaker item; 30 ticks is 1.5 seconds at 20 TPS.
                ItemStack mainHand = player.getMainHandItem();
                // The request is ignored unless the main hand holds a Snowbreaker when the queued
                // work runs.
                if (mainHand.getItem() instanceof SnowbreakerItem) {
                    ThrownSnowbreakerEntity thrownHammer = new ThrownSnowbreakerEntity(player.level(), player);
                    // Uses the player's pitch and yaw with no extra roll offset, speed 2.0 and
                    // inaccuracy 1.0.
                    thrownHammer.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 2.0F, 1.0F);
                    player.level().addFreshEntity(thrownHammer);

                    // Remove the item from player's hand
                    player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);

                    // Play throw sound
                    player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                            SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 1.0F, 1.0F);

                    // Add cooldown
                    player.getCooldowns().addCooldown(mainHand.getItem(), 30);
                }
            }
        });
    }

}
