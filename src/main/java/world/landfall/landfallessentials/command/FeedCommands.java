/*
 * Provides /feed, which fills the player's hunger once, and /feeder, which toggles an entity tag
 * that keeps it full. The tag is the only on/off state. The command adds or removes it, and the
 * server-side player tick handler refills every tagged player on each tick. The handler drops the
 * tag as soon as the player no longer passes the permission check. hasPerm grants both commands to
 * sources at permission level 2 or higher, and otherwise to players holding the LuckPerms node.
 */
package world.landfall.landfallessentials.command;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import world.landfall.landfallessentials.util.LuckPermsUtil;

/**
 * Implements: /feed
 *             /feeder
 */
@EventBusSubscriber
public class FeedCommands {

    public static final String PERMISSION_FEED   = "landfallessentials.command.feed";
    public static final String PERMISSION_FEEDER = "landfallessentials.command.feeder";

    /**
     * Kept among the player's entity tags, so the toggle is saved with the player and survives
     * relogging.
     */
    private static final String FEEDER_TAG = "landfall_feeder";
    /**
     * 20 is the vanilla maximum for the food bar; saturation is set to the same value.
     */
    private static final int  MAX_FOOD = 20;
    private static final float MAX_SATURATION = 20f;

    // ── Command registration ──────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // /feed
        dispatcher.register(
                Commands.literal("feed")
                        .requires(src -> hasPerm(src, PERMISSION_FEED))
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            fillFood(player);
                            player.sendSystemMessage(Component.literal("§aYou feel full."));
                            return 1;
                        })
        );

        // /feeder
        dispatcher.register(
                Commands.literal("feeder")
                        .requires(src -> hasPerm(src, PERMISSION_FEEDER))
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            boolean nowOn;
                            // A second /feeder turns auto-feed off without touching the current
                            // food values.
                            if (player.getTags().contains(FEEDER_TAG)) {
                                player.removeTag(FEEDER_TAG);
                                nowOn = false;
                            } else {
                                player.addTag(FEEDER_TAG);
                                // Filled at once so the bar is full immediately rather than on the
                                // next tick.
                                fillFood(player);
                                nowOn = true;
                            }
                            player.sendSystemMessage(Component.literal(
                                    nowOn ? "§aAuto-feed §eenabled§a. Your food bar will stay full."
                                          : "§eAuto-feed §cdisabled§e."));
                            return 1;
                        })
        );
    }

    // ── Auto-feeder tick ──────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Skips the handler for client-side players; an integrated server's players still tick here.
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!player.getTags().contains(FEEDER_TAG)) return;
        // Rechecked every tick, so losing op level or the node stops auto-feeding; the tag is
        // dropped, and re-enabling needs /feeder again.
        if (!hasPerm(player.createCommandSourceStack(), PERMISSION_FEEDER)) {
            player.removeTag(FEEDER_TAG);
            return;
        }
        fillFood(player);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static void fillFood(ServerPlayer player) {
        FoodData food = player.getFoodData();
        food.setFoodLevel(MAX_FOOD);
        food.setSaturation(MAX_SATURATION);
        // Zeroing exhaustion discards what has built up since the last drain, so no saturation
        // loss is pending on the next tick.
        food.setExhaustion(0f);
    }

    private static boolean hasPerm(CommandSourceStack src, String node) {
        // Level 2 wins before any LuckPerms lookup; the console passes here but then fails in
        // getPlayerOrException.
        if (src.hasPermission(2)) return true;
        if (src.getEntity() instanceof ServerPlayer player) {
            return LuckPermsUtil.hasPermission(player.getUUID(), node);
        }
        // Non-player sources below level 2 are refused.
        return false;
    }
}
