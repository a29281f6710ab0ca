/*
 * Declares the mod's settings as a NeoForge config spec and copies their values into plain static
 * fields that the rest of the mod reads. Every entry is defined on one shared builder in
 * declaration order, and SPEC is built once the last entry is defined. The main mod class
 * registers SPEC as the COMMON config. When the mod bus posts a config load or reload event,
 * onLoad copies each entry into its matching field, and a reload also notifies MobSpawnCache.
 * Until the first event arrives, the fields hold Java defaults (0, false, null).
 */
package world.landfall.landfallessentials;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import world.landfall.landfallessentials.event.MobSpawnCache;

/**
 * The MOD bus is required here because ModConfigEvent is posted on the mod event bus, not the game
 * bus; subscribing elsewhere would leave onLoad uncalled.
 */
@EventBusSubscriber(modid = Landfallessentials.MODID, bus = EventBusSubscriber.Bus.MOD)
public class Config
{
    /**
     * Static initializers run top to bottom, so every define call below runs before SPEC is built;
     * an entry declared after SPEC would not be part of the spec.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * defineInRange takes default, minimum and maximum, so here the default is 3 homes with 1 to
     * 100 allowed; the same pattern applies to every ranged entry below.
     */
    public static final ModConfigSpec.IntValue DEFAULT_MAX_HOMES = BUILDER
            .comment("Default maximum number of homes a player can set")
            .defineInRange("defaultMaxHomes", 3, 1, 100);

    /**
     * Measured in seconds, from 0 (no cooldown) up to 3600, i.e. one hour.
     */
    public static final ModConfigSpec.LongValue DEFAULT_HOME_COOLDOWN = BUILDER
            .comment("Default cooldown between home teleports in seconds")
            .defineInRange("defaultHomeCooldown", 60L, 0L, 3600L);

    public static final ModConfigSpec.IntValue MAX_HOME_NAME_LENGTH = BUILDER
            .comment("Maximum length for home names")
            .defineInRange("maxHomeNameLength", 16, 1, 32);

    public static final ModConfigSpec.BooleanValue REQUIRE_BED_FOR_HOMES = BUILDER
            .comment("Require homes to be set within 2 blocks of a bed. One home per bed.")
            .define("requireBedForHomes", false);
            
    /**
     * A karma count rather than a fraction; 0 turns the keep-inventory feature off, and the range
     * is 0 to 10000.
     */
    public static final ModConfigSpec.IntValue KEEP_INVENTORY_KARMA_THRESHOLD = BUILDER
            .comment("Amount of karma required to keep inventory on death. Set to 0 to disable this feature.")
            .defineInRange("keepInventoryKarmaThreshold", 150, 0, 10000);
            
    public static final ModConfigSpec.IntValue BACK_COMMAND_KARMA_COST = BUILDER
            .comment("Karma cost for using the /back command. Set to 0 for no cost.")
            .defineInRange("backCommandKarmaCost", 100, 0, 10000);
            
    public static final ModConfigSpec.IntValue TPA_KARMA_COST = BUILDER
            .comment("Karma cost for using TPA/TPAHere commands. Set to 0 for no cost.")
            .defineInRange("tpaKarmaCost", 50, 0, 10000);
            
    /**
     * A fraction, not a percent: 0.25 means a quarter of karma is lost, and the 0.0 to 1.0 range
     * means at most all of it.
     */
    public static final ModConfigSpec.DoubleValue DEATH_KARMA_LOSS_PERCENTAGE = BUILDER
            .comment("Percentage of karma lost on death (separate from keep-inventory karma cost). Set to 0 to disable. Example: 0.1 = 10% loss")
            .defineInRange("deathKarmaLossPercentage", 0.0, 0.0, 1.0);

    // Webhook/Alert Configuration
    public static final ModConfigSpec.BooleanValue WEBHOOK_ENABLED = BUILDER
            .comment("Enable webhook notifications for critical system alerts")
            .define("webhookEnabled", false);

    public static final ModConfigSpec.ConfigValue<String> WEBHOOK_URL = BUILDER
            .comment("Discord webhook URL for critical system alerts. Leave empty to disable.")
            .define("webhookUrl", "");

    public static final ModConfigSpec.ConfigValue<String> WEBHOOK_USERNAME = BUILDER
            .comment("Username to display for webhook messages")
            .define("webhookUsername", "Landfall Essentials");

    public static final ModConfigSpec.BooleanValue ALERT_CONDUIT_DESTRUCTION = BUILDER
            .comment("Send webhook alerts for conduit destruction")
            .define("alertConduitDestruction", true);

    /**
     * Compared against a 5-minute average TPS; the upper bound of 20 matches the game's normal
     * tick rate, and 0 disables these alerts.
     */
    public static final ModConfigSpec.DoubleValue ALERT_TPS_THRESHOLD = BUILDER
            .comment("TPS threshold below which alerts are sent (5-minute average). Set to 0 to disable TPS alerts.")
            .defineInRange("alertTpsThreshold", 15.0, 0.0, 20.0);

    /**
     * Units differ between entries: this interval is in seconds, the alert cooldown below is in
     * minutes, and the cache TTL is in milliseconds, so readers must convert accordingly.
     */
    public static final ModConfigSpec.IntValue TPS_CHECK_INTERVAL = BUILDER
            .comment("Interval in seconds between TPS checks for alerts")
            .defineInRange("tpsCheckInterval", 60, 30, 300);

    public static final ModConfigSpec.IntValue TPS_ALERT_COOLDOWN = BUILDER
            .comment("Cooldown in minutes before sending another TPS alert")
            .defineInRange("tpsAlertCooldown", 10, 1, 60);

    // Mob Spawn Control Configuration
    public static final ModConfigSpec.BooleanValue MOB_SPAWN_CONTROL_ENABLED = BUILDER
            .comment("Enable region-based mob spawn control (peaceful and nomobs tags)")
            .define("mobSpawnControlEnabled", true);

    /**
     * Bounded from 100 to 10000 cached chunk rules.
     */
    public static final ModConfigSpec.IntValue MOB_SPAWN_CONTROL_CACHE_SIZE = BUILDER
            .comment("Maximum number of cached chunk spawn rules for performance")
            .defineInRange("mobSpawnControlCacheSize", 1000, 100, 10000);

    /**
     * Allowed range is 10000 to 600000 ms, i.e. 10 seconds to 10 minutes, with a 1 minute default.
     */
    public static final ModConfigSpec.LongValue MOB_SPAWN_CONTROL_CACHE_TTL = BUILDER
            .comment("Cache TTL in milliseconds for mob spawn rules")
            .defineInRange("mobSpawnControlCacheTTL", 60000L, 10000L, 600000L);

    // Region Building Restrictions - Whitelisted Interact Blocks
    public static final ModConfigSpec.ConfigValue<List<? extends String>> WHITELISTED_INTERACT_BLOCKS = BUILDER
            .comment("Blocks that can always be interacted with regardless of region protections.",
                     "Use full resource IDs (e.g., 'minecraft:chest', 'create:white_table_cloth').",
                     "Defaults include all Create table cloth variants for vendor shops.")
            .defineList("whitelistedInteractBlocks",
                     Arrays.asList(
                         "create:white_table_cloth", "create:orange_table_cloth", "create:magenta_table_cloth",
                         "create:light_blue_table_cloth", "create:yellow_table_cloth", "create:lime_table_cloth",
                         "create:pink_table_cloth", "create:gray_table_cloth", "create:light_gray_table_cloth",
                         "create:cyan_table_cloth", "create:purple_table_cloth", "create:blue_table_cloth",
                         "create:brown_table_cloth", "create:green_table_cloth", "create:red_table_cloth",
                         "create:black_table_cloth", "create:andesite_table_cloth", "create:brass_table_cloth",
                         "create:copper_table_cloth"
                     ),
                     obj -> obj instanceof String);

    /**
     * Package-private, so only code in this package, such as the main mod class, can register it.
     */
    static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Each field mirrors the entry of the same name and changes only when onLoad runs.
     */
    public static int defaultMaxHomes;
    public static long defaultHomeCooldown;
    public static int maxHomeNameLength;
    public static boolean requireBedForHomes;
    public static int keepInventoryKarmaThreshold;
    public static int backCommandKarmaCost;
    public static int tpaKarmaCost;
    public static double deathKarmaLossPercentage;
    public static boolean webhookEnabled;
    public static String webhookUrl;
    public static String webhookUsername;
    public static boolean alertConduitDestruction;
    public static double alertTpsThreshold;
    public static int tpsCheckInterval;
    public static int tpsAlertCooldown;
    public static boolean mobSpawnControlEnabled;
    public static int mobSpawnControlCacheSize;
    public static long mobSpawnControlCacheTTL;
    /**
     * Replaced by a new list on every load, so code holding an earlier reference keeps the old
     * contents.
     */
    public static List<String> whitelistedInteractBlocks;

    /**
     * Handles both the initial Loading event and later Reloading events, since both are subclasses
     * of ModConfigEvent.
     */
    @SubscribeEvent
    static void onLoad(final ModConfigEvent event)
    {
        defaultMaxHomes = DEFAULT_MAX_HOMES.get();
        defaultHomeCooldown = DEFAULT_HOME_COOLDOWN.get();
        maxHomeNameLength = MAX_HOME_NAME_LENGTH.get();
        requireBedForHomes = REQUIRE_BED_FOR_HOMES.get();
        keepInventoryKarmaThreshold = KEEP_INVENTORY_KARMA_THRESHOLD.get();
        backCommandKarmaCost = BACK_COMMAND_KARMA_COST.get();
        tpaKarmaCost = TPA_KARMA_COST.get();
        deathKarmaLossPercentage = DEATH_KARMA_LOSS_PERCENTAGE.get();
        webhookEnabled = WEBHOOK_ENABLED.get();
        webhookUrl = WEBHOOK_URL.get();
        webhookUsername = WEBHOOK_USERNAME.get();
        alertConduitDestruction = ALERT_CONDUIT_DESTRUCTION.get();
        alertTpsThreshold = ALERT_TPS_THRESHOLD.get();
        tpsCheckInterval = TPS_CHECK_INTERVAL.get();
        tpsAlertCooldown = TPS_ALERT_COOLDOWN.get();
        mobSpawnControlEnabled = MOB_SPAWN_CONTROL_ENABLED.get();
        mobSpawnControlCacheSize = MOB_SPAWN_CONTROL_CACHE_SIZE.get();
        mobSpawnControlCacheTTL = MOB_SPAWN_CONTROL_CACHE_TTL.get();
        // Copying into a new ArrayList keeps the mutable field separate from the list the config
        // returns.
        whitelistedInteractBlocks = new ArrayList<>(WHITELISTED_INTERACT_BLOCKS.get());
        // The initial Loading event skips this; only a Reloading event reaches MobSpawnCache,
        // after all fields above have already been updated.
        if (event instanceof ModConfigEvent.Reloading) {
            MobSpawnCache.onConfigReloaded();
        }
    }
}
