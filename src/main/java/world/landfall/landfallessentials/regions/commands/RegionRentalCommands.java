/*
 * Builds the Brigadier tree for the /rent command: player renting, trust and untrust,
 * rentable-region visualization, admin unrenting, and admin management of pricing markets. Each
 * executor reads its arguments from the command context and, for location-based commands, finds
 * the caller's regions through RegionManager. It then hands the work to RegionRental,
 * MarketManager or RentableVisualization and turns their result objects or booleans into chat
 * messages. The class keeps no state of its own, so every rental, trust and market change lives in
 * those collaborators. Executors return 1 on success and 0 on failure, except the market list,
 * which returns the number of markets shown.
 */
package world.landfall.landfallessentials.regions.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import world.landfall.landfallessentials.regions.RegionManager;
import world.landfall.landfallessentials.regions.RegionRental;
import world.landfall.landfallessentials.regions.RentableVisualization;
import world.landfall.landfallessentials.regions.market.MarketConfig;
import world.landfall.landfallessentials.regions.market.MarketManager;
import world.landfall.landfallessentials.regions.util.CommandMessageBuilder;
import world.landfall.landfallessentials.regions.util.RegionCommandHelper;

/**
 * Commands for region rental/booking system.
 * Organized into three sections:
 * - Player commands (/rent) - Available to all players
 * - Admin unrent (/rent unrent, /rent admin unrent) - Unrent the current or a named region
 * - Admin commands (/rent market) - Manage rental markets and pricing
 */
public class RegionRentalCommands {

    /**
     * Permission level checked by the root node; level 0 lets every command source reach the
     * player subcommands.
     */
    private static final int PLAYER_PERMISSION = 0;
    /**
     * Level required by the unrent, admin and market branches; Minecraft treats level 2 as the
     * usual operator level for gameplay commands.
     */
    private static final int ADMIN_PERMISSION = 2;

    /**
     * Register all region rental commands
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The tree is only built and returned, so the caller must attach it to the dispatcher.
        // Brigadier checks argument ranges before any executor runs: weeks outside 1–5, prices
        // below 1 and exponents outside 0.1–5.0 are rejected as syntax errors. When the exponent
        // is omitted from market create, the lambda passes a default of 1.5.
        return Commands.literal("rent")
                .requires(source -> source.hasPermission(PLAYER_PERMISSION))

                // === Player Commands ===

                // Rent the current region (1 week default)
                .executes(RegionRentalCommands::executeRentCurrent)

                // Rent region(s) with optional weeks pre-paid (up to 5 weeks)
                .then(Commands.argument("weeks", IntegerArgumentType.integer(1, 5))
                        .executes(RegionRentalCommands::executeRentWeeks))

                // Trust another player in current rented region(s)
                .then(Commands.literal("trust")
                        .then(Commands.argument("player", StringArgumentType.string())
                                .executes(RegionRentalCommands::executeRentTrust)))

                // Untrust another player from current rented region(s)
                .then(Commands.literal("untrust")
                        .then(Commands.argument("player", StringArgumentType.string())
                                .executes(RegionRentalCommands::executeRentUntrust)))

                // Toggle rentable region visualization
                .then(Commands.literal("visualize")
                        .executes(RegionRentalCommands::executeRentVisualize))

                // === Admin Commands (currently in rented region) ===

                // Unrent the rented region you're currently in
                .then(Commands.literal("unrent")
                        .requires(source -> source.hasPermission(ADMIN_PERMISSION))
                        .executes(RegionRentalCommands::executeUnrentCurrent))

                // Admin: Unrent a specific region by name
                .then(Commands.literal("admin")
                        .requires(source -> source.hasPermission(ADMIN_PERMISSION))
                        .then(Commands.literal("unrent")
                                .then(Commands.argument("region", StringArgumentType.string())
                                        .suggests(RegionRentalCommands::suggestRentedRegions)
                                        .executes(RegionRentalCommands::executeAdminUnrent))))

                // === Admin Commands: Rental Markets ===
                .then(Commands.literal("market")
                        .requires(source -> source.hasPermission(ADMIN_PERMISSION))

                        // Create a new market
                        .then(Commands.literal("create")
                                .then(Commands.argument("name", StringArgumentType.string())
                                        .then(Commands.argument("floor", IntegerArgumentType.integer(1))
                                                .then(Commands.argument("ceiling", IntegerArgumentType.integer(1))
                                                        .executes(ctx -> executeMarketCreate(ctx, 1.5))
                                                        .then(Commands.argument("exponent", DoubleArgumentType.doubleArg(0.1, 5.0))
                                                                .executes(ctx -> executeMarketCreate(ctx,
                                                                        DoubleArgumentType.getDouble(ctx, "exponent"))))))))

                        // Delete a market
                        .then(Commands.literal("delete")
                                .then(Commands.argument("name", StringArgumentType.string())
                                        .suggests(RegionRentalCommands::suggestMarketNames)
                                        .executes(RegionRentalCommands::executeMarketDelete)))

                        // List all markets
                        .then(Commands.literal("list")
                                .executes(RegionRentalCommands::executeMarketList))

                        // Get info about a specific market
                        .then(Commands.literal("info")
                                .then(Commands.argument("name", StringArgumentType.string())
                                        .suggests(RegionRentalCommands::suggestMarketNames)
                                        .executes(RegionRentalCommands::executeMarketInfo)))

                        // Set floor price
                        .then(Commands.literal("setfloor")
                                .then(Commands.argument("name", StringArgumentType.string())
                                        .suggests(RegionRentalCommands::suggestMarketNames)
                                        .then(Commands.argument("price", IntegerArgumentType.integer(1))
                                                .executes(RegionRentalCommands::executeMarketSetFloor))))

                        // Set ceiling price
                        .then(Commands.literal("setceiling")
                                .then(Commands.argument("name", StringArgumentType.string())
                                        .suggests(RegionRentalCommands::suggestMarketNames)
                                        .then(Commands.argument("price", IntegerArgumentType.integer(1))
                                                .executes(RegionRentalCommands::executeMarketSetCeiling))))

                        // Set price exponent
                        .then(Commands.literal("setexponent")
                                .then(Commands.argument("name", StringArgumentType.string())
                                        .suggests(RegionRentalCommands::suggestMarketNames)
                                        .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.1, 5.0))
                                                .executes(RegionRentalCommands::executeMarketSetExponent)))));
    }

    // ==================== Suggestions ====================

    private static CompletableFuture<Suggestions> suggestRentableRegions(
            CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        // Keeps only the region names that RegionRental reports as rentable, so the suggestions
        // skip plain protected regions; only the map's keys are used.
        List<String> rentableRegions = RegionManager.getAllRegions().entrySet().stream()
                .filter(entry -> RegionRental.isRentable(entry.getKey()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        // SharedSuggestionProvider filters these names against what the player has typed so far.
        return SharedSuggestionProvider.suggest(rentableRegions, builder);
    }

    /**
     * Suggests region names from RegionRental's rented set for the admin unrent argument. The
     * argument still accepts any string, so a name not in this list reaches adminUnrentRegion
     * unchanged.
     */
    private static CompletableFuture<Suggestions> suggestRentedRegions(
            CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(RegionRental.getAllRentedRegions(), builder);
    }

    /**
     * Tab-completes the market name for delete, info and the three set commands, using the names
     * MarketManager currently holds.
     */
    private static CompletableFuture<Suggestions> suggestMarketNames(
            CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(MarketManager.getMarketNames(), builder);
    }

    // ==================== Player Command Executors ====================

    /**
     * Rent the first rentable region at the player's location for one week.
     */
    private static int executeRentCurrent(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // A null player ends the command with 0 before any region lookup, so the rest of the
        // method can assume a player source.
        ServerPlayer player = RegionCommandHelper.getPlayerOrFail(ctx);
        if (player == null) return 0;

        // Get all regions player is currently in
        Set<String> currentRegions = RegionManager.getPlayerRegions(player.getUUID().toString());

        // RegionManager tracks membership by the player's UUID string. An empty set means the
        // player stands outside every region, which is reported separately from standing only in
        // non-rentable ones.
        if (currentRegions.isEmpty()) {
            RegionCommandHelper.sendFailure(ctx, CommandMessageBuilder.errorMsg("✗ You are not in any region."));
            return 0;
        }

        // Filter to only rentable regions
        String rentableRegion = null;
        // Takes the first rentable region the set yields. When rentable regions overlap, the one
        // chosen depends on that set's iteration order, and only one region is ever rented per
        // command.
        for (String regionName : currentRegions) {
            if (RegionRental.isRentable(regionName)) {
                rentableRegion = regionName;
                break;
            }
        }

        // Still null here means the player is in regions but none of them is rentable.
        if (rentableRegion == null) {
            RegionCommandHelper.sendFailure(ctx, CommandMessageBuilder.errorMsg("✗ No rentable regions found in your current location."));
            return 0;
        }

        // The bare /rent form always pre-pays exactly one week.
        return executeRentRegionInternal(ctx, rentableRegion, 1);
    }

    /**
     * Rent a specific amount of weeks for the current region.
     */
    private static int executeRentWeeks(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Same flow as executeRentCurrent. The only difference is that the week count comes from
        // the argument instead of being fixed at 1.
        ServerPlayer player = RegionCommandHelper.getPlayerOrFail(ctx);
        if (player == null) return 0;

        // Already limited to 1–5 by the argument type, so no range check is needed here; /rent 3,
        // for example, arrives as weeks = 3.
        int weeks = IntegerArgumentType.getInteger(ctx, "weeks");
        
        // Get all regions player is currently in
        Set<String> currentRegions = RegionManager.getPlayerRegions(player.getUUID().toString());

        if (currentRegions.isEmpty()) {
            RegionCommandHelper.sendFailure(ctx, CommandMessageBuilder.errorMsg("✗ You are not in any region."));
            return 0;
        }

        // Filter to only rentable regions
        String rentableRegion = null;
        // First-match selection as in executeRentCurrent: the first rentable region in iteration
        // order wins.
        for (String regionName : currentRegions) {
            if (RegionRental.isRentable(regionName)) {
                rentableRegion = regionName;
                break;
            }
        }

        if (rentableRegion == null) {
            RegionCommandHelper.sendFailure(ctx, CommandMessageBuilder.errorMsg("✗ No rentable regions found in your current location."));
            return 0;
        }

        // Passes the validated week count on, so /rent 3 in a rentable region asks RegionRental to
        // charge and book three weeks.
        return executeRentRegionInternal(ctx, rentableRegion, weeks);
    }

    /**
     * Grants another player trust in the first region at the caller's position that the caller
     * owns. The trust rules and the wording of the result live in RegionRental.TrustResult.
     */
    private static int executeRentTrust(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = RegionCommandHelper.getPlayerOrFail(ctx);
        if (player == null) return 0;

        // The target is a raw name string, not a resolved player; trustPlayer decides whether the
        // name is valid and reports that through its result.
        String targetPlayerName = StringArgumentType.getString(ctx, "player");

        // Get all regions player is currently in
        Set<String> currentRegions = RegionManager.getPlayerRegions(player.getUUID().toString());

        if (currentRegions.isEmpty()) {
            RegionCommandHelper.sendFailure(ctx, CommandMessageBuilder.errorMsg("✗ You are not in any region."));
            return 0;
        }

        // Filter to only regions player owns
        String ownedRegion = null;
        // Ownership is checked against the caller's UUID, so rentable regions that are unrented or
        // rented by someone else are skipped. The first owned region in iteration order is the one
        // changed.
        for (String regionName : currentRegions) {
            if (RegionRental.isOwner(regionName, player.getUUID())) {
                ownedRegion = regionName;
                break;
            }
        }

        // Reached when the player is in regions but owns none of them, including when they are
        // only trusted in one.
        if (ownedRegion == null) {
            RegionCommandHelper.sendFailure(ctx, CommandMessageBuilder.errorMsg("✗ You don't own any rented regions in your current location."));
            return 0;
        }

        // The owner's UUID is passed again so RegionRental can check permission itself instead of
        // relying on the selection above.
        RegionRental.TrustResult result = RegionRental.trustPlayer(ownedRegion, player.getUUID(), targetPlayerName);

        // The message shown in both branches comes from the result object; this method only picks
        // the success or error styling and the 1 or 0 return.
        if (result.isSuccess()) {
            RegionCommandHelper.sendSuccess(ctx, CommandMessageBuilder.successMsg(result.getMessage()), true);
            return 1;
        } else {
            RegionCommandHelper.sendFailure(ctx, CommandMessageBuilder.errorMsg(result.getMessage()));
            return 0;
        }
    }

    /**
     * Mirror of executeRentTrust that removes trust. The region is chosen the same way: the first
     * region at the caller's position that the caller owns.
     */
    private static int executeRentUntrust(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = RegionCommandHelper.getPlayerOrFail(ctx);
        if (player == null) return 0;

        String targetPlayerName = StringArgumentType.getString(ctx, "player");

        // Get all regions player is currently in
        Set<String> currentRegions = RegionManager.getPlayerRegions(player.getUUID().toString());

        if (currentRegions.isEmpty()) {
            RegionCommandHelper.sendFailure(ctx, CommandMessageBuilder.errorMsg("✗ You are not in any region."));
            return 0;
        }

        // Filter to only regions player owns
        String ownedRegion = null;
        // Same owner filter as trust, so a player standing in several owned regions only affects
        // the first one the set yields.
        for (String regionName : currentRegions) {
            if (RegionRental.isOwner(regionName, player.getUUID())) {
                ownedRegion = regionName;
                break;
            }
        }

        if (ownedRegion == null) {
            RegionCommandHelper.sendFailure(ctx, CommandMessageBuilder.errorMsg("✗ You don't own any rented regions in your current location."));
            return 0;
        }

        // untrustPlayer takes the same inputs as trustPlayer and returns the same TrustResult
        // type, so the reporting below matches the trust command.
        RegionRental.TrustResult result = RegionRental.untrustPlayer(ownedRegion, player.getUUID(), targetPlayerName);

        if (result.isSuccess()) {
            RegionCommandHelper.sendSuccess(ctx, CommandMessageBuilder.successMsg(result.getMessage()), true);
            return 1;
        } else {
            RegionCommandHelper.sendFailure(ctx, CommandMessageBuilder.errorMsg(result.getMessage()));
            return 0;
        }
    }

    /**
     * Toggles the rentable-region display for the calling player. Any feedback to the player comes
     * from RentableVisualization, not from this method.
     */
    private static int executeRentVisualize(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = RegionCommandHelper.getPlayerOrFail(ctx);
        if (player == null) return 0;

        boolean enabled = RentableVisualization.toggleRentableVisualization(player);
        // The return value reports the new toggle state rather than success: 1 when the display
        // was switched on and 0 when it was switched off.
        return enabled ? 1 : 0;
    }

    /**
     * Admin unrent by position. It picks the first rented region the caller stands in, whoever
     * rented it, and does not check that the caller is the renter.
     */
    private static int executeUnrentCurrent(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = RegionCommandHelper.getPlayerOrFail(ctx);
        if (player == null) return 0;

        // Get all regions player is currently in
        Set<String> currentRegions = RegionManager.getPlayerRegions(player.getUUID().toString());

        if (currentRegions.isEmpty()) {
            RegionCommandHelper.sendFailure(ctx, CommandMessageBuilder.errorMsg("✗ You are not in any region."));
            return 0;
        }

        // Filter to only rented regions
        String rentedRegion = null;
        // Filters on isRented rather than isRentable, so rentable regions that nobody has rented
        // are skipped.
        for (String regionName : currentRegions) {
            if (RegionRental.isRented(regionName)) {
                rentedRegion = regionName;
                break;
            }
        }

        if (rentedRegion == null) {
            RegionCommandHelper.sendFailure(ctx, CommandMessageBuilder.errorMsg("✗ No rented regions found in your current location."));
            return 0;
        }

        // Shares adminUnrentRegion with the named admin form, so both paths end a rental the same
        // way and report through AdminResult.
        RegionRental.AdminResult result = RegionRental.adminUnrentRegion(rentedRegion);

        if (result.isSuccess()) {
            RegionCommandHelper.sendSuccess(ctx, CommandMessageBuilder.successMsg(result.getMessage()), true);
            return 1;
        } else {
            RegionCommandHelper.sendFailure(ctx, CommandMessageBuilder.errorMsg(result.getMessage()));
            return 0;
        }
    }

    /**
     * Admin: Unrent a specific region by name.
     */
    private static int executeAdminUnrent(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Needs no player, so this form also works from the console or a command block, unlike the
        // position-based unrent.
        String regionName = StringArgumentType.getString(ctx, "region");

        // Any typed string reaches RegionRental as it is; an unknown or unrented name is reported
        // through the failure branch of the result.
        RegionRental.AdminResult result = RegionRental.adminUnrentRegion(regionName);

        if (result.isSuccess()) {
            RegionCommandHelper.sendSuccess(ctx, CommandMessageBuilder.successMsg(result.getMessage()), true);
            return 1;
        } else {
            RegionCommandHelper.sendFailure(ctx, CommandMessageBuilder.errorMsg(result.getMessage()));
            return 0;
        }
    }

    // ==================== Market Command Executors ====================

    private static int executeMarketCreate(CommandContext<CommandSourceStack> ctx, double exponent) {
        // Creates a market from name, floor and ceiling; the exponent is either the parsed
        // argument or the 1.5 default from the tree.
        String name = StringArgumentType.getString(ctx, "name");
        int floorPrice = IntegerArgumentType.getInteger(ctx, "floor");
        int ceilingPrice = IntegerArgumentType.getInteger(ctx, "ceiling");

        // Equal floor and ceiling pass because the check is strict: floor 50 with ceiling 50 is
        // accepted, while floor 100 with ceiling 50 is rejected before MarketManager is called.
        if (floorPrice > ceilingPrice) {
            RegionCommandHelper.sendFailure(ctx, CommandMessageBuilder.errorMsg("✗ Floor price cannot be higher than ceiling price."));
            return 0;
        }

        // The last argument to createMarket is passed as null.
        if (MarketManager.createMarket(name, floorPrice, ceilingPrice, exponent, null)) {
            RegionCommandHelper.sendSuccess(ctx,
                    new CommandMessageBuilder()
                            .success("✓ Created market '").highlight(name)
                            .success("' with floor=").value(String.valueOf(floorPrice))
                            .success(", ceiling=").value(String.valueOf(ceilingPrice))
                            .success(", exponent=").value(String.format("%.2f", exponent))
                            .build(), true);
            return 1;
        } else {
            // Any false from createMarket is reported as a name clash; this method has no other
            // failure message for creation.
            RegionCommandHelper.sendFailure(ctx, new CommandMessageBuilder()
                    .error("✗ Market '").highlight(name).error("' already exists.")
                    .build());
            return 0;
        }
    }

    /**
     * Deletes a market by name. A false from MarketManager is reported as the market not being
     * found.
     */
    private static int executeMarketDelete(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "name");

        if (MarketManager.deleteMarket(name)) {
            RegionCommandHelper.sendSuccess(ctx,
                    new CommandMessageBuilder()
                            .success("✓ Deleted market '").highlight(name).success("'.")
                            .build(), true);
            return 1;
        } else {
            RegionCommandHelper.sendFailure(ctx, new CommandMessageBuilder()
                    .error("✗ Market '").highlight(name).error("' not found.")
                    .build());
            return 0;
        }
    }

    /**
     * Sends one aqua-headed summary with two lines per market: name, rented and total counts,
     * occupancy, then the current weekly price with floor and ceiling.
     */
    private static int executeMarketList(CommandContext<CommandSourceStack> ctx) {
        Collection<MarketConfig> markets = MarketManager.getAllMarkets();

        // With no markets this sends an informational message, not a failure, but still returns 0.
        if (markets.isEmpty()) {
            RegionCommandHelper.sendSuccess(ctx, CommandMessageBuilder.infoMsg("No markets configured."));
            return 0;
        }

        StringBuilder info = new StringBuilder();
        // The § sequences are Minecraft colour codes (§b aqua, §e yellow, §7 gray). They are
        // embedded in one literal string, so the whole report goes out as a single component.
        info.append("§b=== Rental Markets ===\n");

        for (MarketConfig market : markets) {
            int currentPrice = MarketManager.getCurrentPrice(market.getName());
            // The occupancy rate is scaled to a percentage, for example 0.25 becomes 25.0 and
            // prints as "25%" through the %.0f format below.
            double occupancy = MarketManager.getOccupancyRate(market.getName()) * 100;
            int[] stats = MarketManager.getMarketStats(market.getName());

            info.append("§e").append(market.getName());
            // stats is read as [total regions, rented regions]: with {8, 2} this prints "(2/8
            // rented, 25%)".
            info.append(" §7(").append(stats[1]).append("/").append(stats[0]).append(" rented, ");
            info.append(String.format("%.0f%%", occupancy)).append(")\n");
            info.append("  §bCurrent: §e").append(currentPrice).append(" karma/week");
            info.append(" §7(floor: ").append(market.getFloorPrice());
            info.append(", ceiling: ").append(market.getCeilingPrice()).append(")\n");
        }

        RegionCommandHelper.sendSuccess(ctx, Component.literal(info.toString()));
        // Returns the number of markets listed, so two markets give a command result of 2.
        return markets.size();
    }

    /**
     * Shows one market's configuration, live price, occupancy and member regions in one message.
     */
    private static int executeMarketInfo(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        MarketConfig market = MarketManager.getMarket(name);

        // A missing market stops here, before any price or statistics lookup for that name.
        if (market == null) {
            RegionCommandHelper.sendFailure(ctx, new CommandMessageBuilder()
                    .error("✗ Market '").highlight(name).error("' not found.")
                    .build());
            return 0;
        }

        // These figures are read from MarketManager at display time, so they reflect the market's
        // current state.
        int currentPrice = MarketManager.getCurrentPrice(name);
        double occupancy = MarketManager.getOccupancyRate(name) * 100;
        int[] stats = MarketManager.getMarketStats(name);
        // Membership is looked up fresh for the listing below; each region's rented state is
        // checked separately against RegionRental.
        Set<String> regions = MarketManager.getRegionsInMarket(name);

        StringBuilder info = new StringBuilder();
        // Coloured header with the market name in yellow between aqua separators, followed by the
        // stored floor, ceiling and exponent.
        info.append("§b=== Market Info: §e").append(name).append("§b ===\n");
        info.append("§bFloor Price: §e").append(market.getFloorPrice()).append(" karma/week\n");
        info.append("§bCeiling Price: §e").append(market.getCeilingPrice()).append(" karma/week\n");
        info.append("§bPrice Exponent: §e").append(String.format("%.2f", market.getPriceExponent())).append("\n\n");

        info.append("§bCurrent Price: §e").append(currentPrice).append(" karma/week\n");
        // Uses one decimal place, unlike the list view: a rate of 0.333 prints as "33.3%" here and
        // "33%" in the list.
        info.append("§bOccupancy: §e").append(String.format("%.1f%%", occupancy));
        info.append(" §7(").append(stats[1]).append(" / ").append(stats[0]).append(" rented)\n\n");

        // Each member region is tagged green "(rented)" or gray "(available)" depending on
        // RegionRental.isRented at the moment of the query.
        if (!regions.isEmpty()) {
            info.append("§bRegions (").append(regions.size()).append("):\n");
            for (String regionName : regions) {
                boolean isRented = RegionRental.isRented(regionName);
                info.append("  §7• §e").append(regionName);
                if (isRented) {
                    info.append(" §a(rented)");
                } else {
                    info.append(" §7(available)");
                }
                info.append("\n");
            }
        } else {
            info.append("§7No regions in this market yet.\n");
            // The hint tells admins that a region joins this market through the tag
            // rentable:<market name>, quoted because brigadier's plain string stops at ':'.
            info.append("§7Use §b/region edit <name> tag add \"rentable:").append(name).append("\"§7 to add regions.");
        }

        RegionCommandHelper.sendSuccess(ctx, Component.literal(info.toString()));
        return 1;
    }

    /**
     * Changes only the floor price; MarketManager decides whether the market exists and whether
     * the new value is accepted.
     */
    private static int executeMarketSetFloor(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        int price = IntegerArgumentType.getInteger(ctx, "price");

        // Only the floor slot carries the new value, and the other two slots get -1. No
        // floor-versus-ceiling check happens here, unlike market create.
        if (MarketManager.updateMarketConfig(name, price, -1, -1)) {
            RegionCommandHelper.sendSuccess(ctx,
                    new CommandMessageBuilder()
                            .success("✓ Set floor price for market '").highlight(name)
                            .success("' to ").value(String.valueOf(price)).success(" karma/week.")
                            .build(), true);
            return 1;
        } else {
            // A false from updateMarketConfig is not broken down by cause, so one message covers
            // both a missing market and a rejected price.
            RegionCommandHelper.sendFailure(ctx, new CommandMessageBuilder()
                    .error("✗ Failed to update market '").highlight(name)
                    .error("'. Market may not exist or price may be invalid.")
                    .build());
            return 0;
        }
    }

    /**
     * Ceiling counterpart of setfloor, with the same generic failure reporting.
     */
    private static int executeMarketSetCeiling(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        int price = IntegerArgumentType.getInteger(ctx, "price");

        // The new price goes in the second slot, with -1 in the floor and exponent slots.
        if (MarketManager.updateMarketConfig(name, -1, price, -1)) {
            RegionCommandHelper.sendSuccess(ctx,
                    new CommandMessageBuilder()
                            .success("✓ Set ceiling price for market '").highlight(name)
                            .success("' to ").value(String.valueOf(price)).success(" karma/week.")
                            .build(), true);
            return 1;
        } else {
            RegionCommandHelper.sendFailure(ctx, new CommandMessageBuilder()
                    .error("✗ Failed to update market '").highlight(name)
                    .error("'. Market may not exist or price may be invalid.")
                    .build());
            return 0;
        }
    }

    /**
     * Changes the market's price exponent; the argument type already limits it to 0.1–5.0.
     */
    private static int executeMarketSetExponent(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        double exponent = DoubleArgumentType.getDouble(ctx, "value");

        // Only the third slot carries a real value; both price slots get -1.
        if (MarketManager.updateMarketConfig(name, -1, -1, exponent)) {
            RegionCommandHelper.sendSuccess(ctx,
                    new CommandMessageBuilder()
                            .success("✓ Set price exponent for market '").highlight(name)
                            .success("' to ").value(String.format("%.2f", exponent)).success(".")
                            .build(), true);
            return 1;
        } else {
            RegionCommandHelper.sendFailure(ctx, new CommandMessageBuilder()
                    .error("✗ Failed to update market '").highlight(name).error("'.")
                    .build());
            return 0;
        }
    }

    // ==================== Helpers ====================

    /**
     * Internal helper for renting a region with a specific number of weeks pre-paid.
     */
    private static int executeRentRegionInternal(CommandContext<CommandSourceStack> ctx, String regionName, int weeks) throws CommandSyntaxException {
        // Both callers have already resolved the player, so this lookup repeats that check before
        // renting.
        ServerPlayer player = RegionCommandHelper.getPlayerOrFail(ctx);
        if (player == null) return 0;

        // rentRegion receives the player object itself, along with the region and the number of
        // weeks to pre-pay.
        RegionRental.RentResult result = RegionRental.rentRegion(regionName, player, weeks);

        // The result message is shown with success or error styling, and the method returns 1 or
        // 0, which the caller then returns as its own result.
        if (result.isSuccess()) {
            RegionCommandHelper.sendSuccess(ctx, CommandMessageBuilder.successMsg(result.getMessage()), true);
            return 1;
        } else {
            RegionCommandHelper.sendFailure(ctx, CommandMessageBuilder.errorMsg(result.getMessage()));
            return 0;
        }
    }
}
