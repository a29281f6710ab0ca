package world.landfall.landfallessentials.regions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.database.AsyncDatabaseWriter;
import world.landfall.landfallessentials.database.RentalDAO;
import world.landfall.landfallessentials.karma.KarmaSystem;
import world.landfall.landfallessentials.regions.market.MarketConfig;
import world.landfall.landfallessentials.regions.market.MarketManager;
import world.landfall.landfallessentials.util.LuckPermsUtil;

/**
 * Manages region rental functionality including tracking active rentals,
 * validating rental permissions, processing payments, and enforcing time limits.
 * Supports various rental configurations via region tags.
 */
@EventBusSubscriber(modid = "landfallessentials")
public class RegionRental {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(RegionRental.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String RENTAL_FILE = "config/landfall_rentals.json";
    private static final long RENTAL_DURATION_DAYS = 7;
    private static final int MAX_RENTAL_MULTIPLIER = 5; // Maximum 5 weeks upfront
    private static final int CLEANUP_INTERVAL_TICKS = 12000; // 10 minutes (20 ticks/sec * 60 sec/min * 10 min)
    
    /**
     * This holds a server tick count, not a wall-clock time.
     */
    private static long lastCleanupTime = 0L;
    
    // Track active rentals: regionName -> RentalInfo
    private static final Map<String, RentalInfo> rentals = new ConcurrentHashMap<>();
    
    public static class RentalInfo {
        private String regionName;
        private UUID renterUUID;
        private String renterName;
        private long expirationTime;
        private int karmaPrice;
        private long rentedAt;
        private Set<String> trustedPlayers = new HashSet<>(); // Player names who can use the rented region
        
        public RentalInfo() {}
        
        public RentalInfo(String regionName, UUID renterUUID, String renterName, long expirationTime, int karmaPrice) {
            this.regionName = regionName;
            this.renterUUID = renterUUID;
            this.renterName = renterName;
            this.expirationTime = expirationTime;
            this.karmaPrice = karmaPrice;
            this.rentedAt = System.currentTimeMillis();
        }
        
        public String getRegionName() { return regionName; }
        public UUID getRenterUUID() { return renterUUID; }
        public String getRenterName() { return renterName; }
        public long getExpirationTime() { return expirationTime; }
        public int getKarmaPrice() { return karmaPrice; }
        public long getRentedAt() { return rentedAt; }
        public void setRentedAt(long rentedAt) { this.rentedAt = rentedAt; }
        
        /**
         * Strictly greater: at exactly expirationTime the rental still counts as active.
         */
        public boolean isExpired() {
            return System.currentTimeMillis() > expirationTime;
        }
        
        public long getDaysRemaining() {
            long remaining = expirationTime - System.currentTimeMillis();
            // Integer division truncates. With 47 hours left this gives 1 day. 86,400,000 ms per
            // day fits in an int.
            return Math.max(0, remaining / (1000 * 60 * 60 * 24));
        }
        
        public long getHoursRemaining() {
            long remaining = expirationTime - System.currentTimeMillis();
            return Math.max(0, remaining / (1000 * 60 * 60));
        }
        
        /**
         * This returns a copy, so callers cannot change the trusted set without going through
         * add/remove.
         */
        public Set<String> getTrustedPlayers() { return new HashSet<>(trustedPlayers); }
        /**
         * The match is exact and case-sensitive, unlike the lowercased trusted: tags used for
         * owned regions.
         */
        public boolean isTrusted(String playerName) { return trustedPlayers.contains(playerName); }
        public boolean addTrustedPlayer(String playerName) { return trustedPlayers.add(playerName); }
        public boolean removeTrustedPlayer(String playerName) { return trustedPlayers.remove(playerName); }
    }
    
    /**
     * Initializes the rental system and loads existing rentals from database.
     */
    public static void initialize() {
        // Initialize market manager FIRST before loading/rebuilding rentals
        MarketManager.initialize();
        
        loadRentals();

        // Now rebuild market stats with all regions properly indexed
        MarketManager.rebuildAllStats();

        LOGGER.info("Region rental system initialized with {} active rentals", rentals.size());
    }
    
    /**
     * Check if a region is available for rent
     */
    public static boolean isRentable(String regionName) {
        Region region = RegionManager.getRegion(regionName);
        if (region == null) {
            return false;
        }
        
        // Check for rentable tag: "rentable:10" or "rentable:market_name"
        for (String tag : region.getTags()) {
            if (tag.startsWith("rentable:")) {
                // The split limit of 3 keeps any further colons inside the third part. For
                // example, "rentable:10:a:b" yields the permission "a:b".
                String[] parts = tag.split(":", 3); // Can have up to 3 parts (rentable:price:permission)
                if (parts.length >= 2) {
                    String priceOrMarket = parts[1];

                    try {
                        // Try parsing as integer first
                        Integer.parseInt(priceOrMarket);
                        return true;
                    } catch (NumberFormatException e) {
                        // Not a number, might be a market name - check if market exists
                        if (MarketManager.getMarket(priceOrMarket) != null) {
                            return true;
                        }
                        LOGGER.warn("Invalid rentable tag format in region {}: {} (not a price or valid market)", regionName, tag);
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Get the rental price for a region
     * @param regionName The region name
     * @return The rental price in karma per week, or -1 if not rentable/invalid
     */
    public static int getRentalPrice(String regionName) {
        Region region = RegionManager.getRegion(regionName);
        if (region == null) {
            return -1;
        }
        
        // Check for rentable tag: "rentable:10" or "rentable:market_name"
        for (String tag : region.getTags()) {
            if (tag.startsWith("rentable:")) {
                String[] parts = tag.split(":", 3); // Can have up to 3 parts (rentable:price:permission)
                if (parts.length >= 2) {
                    String priceOrMarket = parts[1];

                    try {
                        // Try parsing as direct price
                        return Integer.parseInt(priceOrMarket);
                    } catch (NumberFormatException e) {
                        // Not a number, try looking up as market name
                        MarketConfig market = MarketManager.getMarket(priceOrMarket);
                        if (market != null) {
                            // A market-based price comes from MarketManager at call time, so it
                            // can differ between checking the price and paying.
                            return MarketManager.getCurrentPrice(priceOrMarket);
                        }
                        LOGGER.warn("Invalid rentable tag in region {}: {} (not a price or valid market)", regionName, tag);
                    }
                }
            }
        }
        
        return -1; // Not rentable or invalid tag
    }
    
    /**
     * Get the permission required to rent this region
     * @param regionName The region name
     * @return The permission string, or null if no permission required
     */
    public static String getRentalPermission(String regionName) {
        Region region = RegionManager.getRegion(regionName);
        if (region == null) {
            return null;
        }
        
        // Check for rentable tag: "rentable:10:permission.to.rent"
        for (String tag : region.getTags()) {
            if (tag.startsWith("rentable:")) {
                // This returns the third part of the first rentable tag that has a non-blank one.
                // The check trims it, but the value is returned as written.
                String[] parts = tag.split(":", 3);
                if (parts.length >= 3 && !parts[2].trim().isEmpty()) {
                    return parts[2]; // Return the permission (third part)
                }
            }
        }
        
        return null; // No permission required
    }
    
    /**
     * Check if a region is currently rented
     */
    public static boolean isRented(String regionName) {
        RentalInfo rental = rentals.get(regionName);
        if (rental == null) {
            return false;
        }
        
        // Reading has a side effect: an expired rental is removed, the market is told and a
        // database delete is queued.
        if (rental.isExpired()) {
            // Clean up expired rental
            expireRental(regionName);
            return false;
        }
        
        return true;
    }
    
    /**
     * Get rental info for a region
     */
    public static RentalInfo getRental(String regionName) {
        RentalInfo rental = rentals.get(regionName);
        // Same side effect as isRented: any lookup through here drops an expired rental.
        if (rental != null && rental.isExpired()) {
            expireRental(regionName);
            return null;
        }
        return rental;
    }
    
    /**
     * Get the owner from the region's owner tag (if any)
     * @param regionName The region name
     * @return The owner's username, or null if no owner tag exists
     */
    public static String getOwnerFromTag(String regionName) {
        Region region = RegionManager.getRegion(regionName);
        if (region == null) {
            return null;
        }
        
        // Check for owner tag: "owner:username"
        for (String tag : region.getTags()) {
            if (tag.startsWith("owner:")) {
                // A limit of 2 keeps colons inside the username. The result is trimmed.
                String[] parts = tag.split(":", 2);
                if (parts.length >= 2 && !parts[1].trim().isEmpty()) {
                    return parts[1].trim();
                }
            }
        }
        
        return null; // No owner tag found
    }
    
    /**
     * Check if a player owns a region (either through rental or owner tag)
     * @param regionName The region name
     * @param playerUUID The player's UUID
     * @return true if the player owns the region
     */
    public static boolean isOwner(String regionName, UUID playerUUID) {
        // First check if they have an active rental
        RentalInfo rental = getRental(regionName);
        if (rental != null && rental.getRenterUUID().equals(playerUUID)) {
            return true;
        }
        
        // Then check if they are the owner via owner tag
        String ownerUsername = getOwnerFromTag(regionName);
        if (ownerUsername != null) {
            // Look up the online player by username to compare UUIDs
            ServerPlayer player = getPlayerByUsername(ownerUsername);
            if (player != null && player.getUUID().equals(playerUUID)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Check if a username owns a region (either through rental or owner tag)
     * @param regionName The region name
     * @param username The player's username
     * @return true if the username owns the region
     */
    public static boolean isOwnerByUsername(String regionName, String username) {
        // First check if they have an active rental
        RentalInfo rental = getRental(regionName);
        // Rental renter names and owner tags are both compared case-insensitively here.
        if (rental != null && rental.getRenterName().equalsIgnoreCase(username)) {
            return true;
        }
        
        // Then check if they are the owner via owner tag
        String ownerUsername = getOwnerFromTag(regionName);
        return ownerUsername != null && ownerUsername.equalsIgnoreCase(username);
    }
    
    /**
     * Helper method to get a player by username (online players only)
     * @param username The username to look up
     * @return ServerPlayer if found, null otherwise
     */
    private static ServerPlayer getPlayerByUsername(String username) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // There is no running server, for example before startup or after shutdown.
        if (server == null) {
            return null;
        }
        
        return server.getPlayerList().getPlayerByName(username);
    }
    
    /**
     * Rent a region for the specified number of weeks
     * @param regionName The name of the region to rent
     * @param player The player renting the region
     * @param weeks The number of weeks to rent for (1-5)
     * @return RentResult containing success status and message
     */
    public static RentResult rentRegion(String regionName, ServerPlayer player, int weeks) {
        LOGGER.info("Player {} attempting to rent region {} for {} weeks", player.getName().getString(), regionName, weeks);
        
        // Validate rental period (1-5 weeks allowed)
        if (weeks < 1 || weeks > MAX_RENTAL_MULTIPLIER) {
            LOGGER.warn("Invalid rental period: {} weeks for player {}", weeks, player.getName().getString());
            return new RentResult(false, "Rental period must be between 1 and " + MAX_RENTAL_MULTIPLIER + " weeks.");
        }
        
        // Check if region is rentable
        if (!isRentable(regionName)) {
            return new RentResult(false, "Region '" + regionName + "' is not available for rent.");
        }
        
        // Check permission requirement if one exists
        String requiredPermission = getRentalPermission(regionName);
        // The permission is checked before the rented check, so a current renter or trusted player
        // who lacks it cannot extend either.
        if (requiredPermission != null && !LuckPermsUtil.hasPermission(player.getUUID(), requiredPermission)) {
            return new RentResult(false, "You need the '" + requiredPermission + "' permission to rent this region.");
        }
        
        // Check if already rented
        if (isRented(regionName)) {
            // This is looked up again because the rental may have expired between isRented and
            // here, which leaves it null and falls through to a fresh rental.
            RentalInfo existingRental = getRental(regionName);
            if (existingRental != null) {
                if (existingRental.getRenterUUID().equals(player.getUUID())) {
                    // Extend existing rental
                    return extendRental(regionName, player, weeks);
                }
                
                // Check if the player is trusted and can extend the rental
                if (existingRental.isTrusted(player.getName().getString())) {
                    return extendRental(regionName, player, weeks);
                }
                
                return new RentResult(false, "Region '" + regionName + "' is already rented by " + existingRental.getRenterName() + ".");
            }
        }
        
        // Calculate total cost
        int basePrice = getRentalPrice(regionName);
        int totalCost = basePrice * weeks;
        
        // Check if player has enough karma
        if (!KarmaSystem.hasEnoughKarma(player, totalCost)) {
            int currentKarma = KarmaSystem.getKarma(player);
            return new RentResult(false, "Insufficient karma! You need " + totalCost + " karma but only have " + currentKarma + ".");
        }
        
        // Deduct karma
        if (!KarmaSystem.spendKarma(player, totalCost)) {
            return new RentResult(false, "Failed to deduct karma. Please try again.");
        }
        
        // Create rental
        long expirationTime = System.currentTimeMillis() + (weeks * RENTAL_DURATION_DAYS * 24 * 60 * 60 * 1000);
        // karmaPrice stores the total paid for this rental (weekly price × weeks), not the weekly
        // price. Extensions do not change it.
        RentalInfo rental = new RentalInfo(regionName, player.getUUID(), player.getName().getString(), expirationTime, totalCost);
        // This overwrites any previous entry. An expired one was already removed and reported by
        // isRented above.
        rentals.put(regionName, rental);
        
        // Grant permissions
        grantRentalPermissions(regionName, player.getUUID());

        // Register with MarketManager
        MarketManager.onRegionRented(regionName);

        // Save after market is updated
        AsyncDatabaseWriter.queueRentalSave(rental);
        
        String duration = weeks == 1 ? "1 week" : weeks + " weeks";
        LOGGER.info("Player {} rented region {} for {} weeks (cost: {} karma)", player.getName().getString(), regionName, weeks, totalCost);
        return new RentResult(true, "Successfully rented region '" + regionName + "' for " + duration + " (cost: " + totalCost + " karma).");
    }
    
    /**
     * Logs the grant of rental permissions for a region; nothing is stored here.
     */
    private static void grantRentalPermissions(String regionName, UUID playerUUID) {
        LOGGER.debug("Granted rental permissions for region {} to player {}", regionName, playerUUID);
    }
    
    /**
     * Force expire a rental (cleanup)
     */
    private static void expireRental(String regionName) {
        // remove() hands the entry to only one caller, so the market and database are notified
        // once even if several paths expire the same region together.
        RentalInfo rental = rentals.remove(regionName);
        if (rental != null) {
            LOGGER.info("Rental expired for region {} (was rented by {})", regionName, rental.getRenterName());

            // Notify MarketManager
            MarketManager.onRegionUnrented(regionName);

            // Delete from database asynchronously
            AsyncDatabaseWriter.queueRentalDelete(regionName);
        }
    }
    
    /**
     * Get rental status message for display
     */
    public static String getRentalStatusMessage(String regionName) {
        if (!isRentable(regionName)) {
            return null;
        }
        
        RentalInfo rental = getRental(regionName);
        if (rental != null) {
            // Region is rented
            long daysRemaining = rental.getDaysRemaining();
            // With 30 hours left, days is 1 and the days branch is used. Under one hour both
            // values are 0 and "expires soon" is shown.
            long hoursRemaining = rental.getHoursRemaining();
            
            if (daysRemaining > 0) {
                // § codes are Minecraft legacy formatting codes.
                return "§6Owned by §e" + rental.getRenterName() + "§6 (" + daysRemaining + " days remaining)";
            } else if (hoursRemaining > 0) {
                return "§6Owned by §e" + rental.getRenterName() + "§6 (" + hoursRemaining + " hours remaining)";
            } else {
                return "§6Owned by §e" + rental.getRenterName() + "§6 (expires soon)";
            }
        } else {
            // Region is available - check if it's market-based
            int price = getRentalPrice(regionName);
            MarketConfig market = MarketManager.getMarketForRegion(regionName);
            if (market != null) {
                // The rate is treated as a fraction: 0.375 becomes "38%" after %.0f rounding.
                double occupancy = MarketManager.getOccupancyRate(market.getName()) * 100;
                return String.format("§aAvailable: §e%d karma/week §7(%s: %.0f%% occupied)",
                        price, market.getName(), occupancy);
            } else {
                return "§aAvailable for rent: §e" + price + " karma/week §7(/rent)";
            }
        }
    }
    
    /**
     * Clean up expired rentals (called periodically)
     */
    public static void cleanupExpiredRentals() {
        int cleaned = 0;
        // ConcurrentHashMap iterators tolerate removal during the loop, so expireRental can delete
        // entries here without a ConcurrentModificationException.
        for (String regionName : rentals.keySet()) {
            // This can be null if another caller expired the entry after the key was read.
            RentalInfo rental = rentals.get(regionName);
            if (rental != null && rental.isExpired()) {
                expireRental(regionName);
                cleaned++;
            }
        }
        
        if (cleaned > 0) {
            LOGGER.info("Cleaned up {} expired rentals", cleaned);
        }
    }
    
    /**
     * Get all rentals for a player
     */
    public static Map<String, RentalInfo> getPlayerRentals(UUID playerUUID) {
        // This is a new map, but it holds the same RentalInfo objects as the live registry.
        Map<String, RentalInfo> playerRentals = new ConcurrentHashMap<>();
        
        for (Map.Entry<String, RentalInfo> entry : rentals.entrySet()) {
            RentalInfo rental = entry.getValue();
            // Expired rentals are only filtered out here. They are not removed.
            if (rental.getRenterUUID().equals(playerUUID) && !rental.isExpired()) {
                playerRentals.put(entry.getKey(), rental);
            }
        }
        
        return playerRentals;
    }
    
    /**
     * Load rentals from database
     */
    private static void loadRentals() {
        try {
            Map<String, RentalInfo> loaded = RentalDAO.loadAllRentals();
            // The in-memory map is replaced by what the database returns, even when that is empty,
            // so an earlier world's rentals do not carry over. An SQLException leaves it unchanged.
            rentals.clear();
            if (loaded != null && !loaded.isEmpty()) {
                rentals.putAll(loaded);
                LOGGER.info("Loaded {} rentals from database", rentals.size());
            } else {
                LOGGER.info("No rentals found in database, starting with empty rentals");
            }
        } catch (SQLException e) {
            LOGGER.error("Failed to load rentals from database", e);
        }
    }
    
    @SuppressWarnings("unused")
    private static void saveRentals() {
        // Save all current rentals to database asynchronously
        for (RentalInfo rental : rentals.values()) {
            AsyncDatabaseWriter.queueRentalSave(rental);
        }
    }
    
    public static class RentResult {
        private final boolean success;
        private final String message;
        
        public RentResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
        
        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
    }
    
    public static class TrustResult {
        private final boolean success;
        private final String message;
        
        public TrustResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
        
        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
    }
    
    public static class AdminResult {
        private final boolean success;
        private final String message;
        
        public AdminResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
        
        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
    }
    
    /**
     * Extend an existing rental (called when the owner or a trusted player rents again)
     * @param regionName The name of the region
     * @param player The player extending the rental
     * @param weeks The number of weeks to extend by
     * @return RentResult containing success status and message
     */
    private static RentResult extendRental(String regionName, ServerPlayer player, int weeks) {
        // getRental may expire the rental first, which makes an extension fail as "not rented".
        RentalInfo rental = getRental(regionName);
        if (rental == null) {
            return new RentResult(false, "Region '" + regionName + "' is not rented.");
        }
        
        // Check if the player is the owner or trusted
        boolean isOwner = rental.getRenterUUID().equals(player.getUUID());
        boolean isTrusted = rental.isTrusted(player.getName().getString());
        
        // rentRegion checked this already. It is repeated because this is the decision that allows
        // karma to be spent.
        if (!isOwner && !isTrusted) {
            return new RentResult(false, "You don't have permission to extend this rental.");
        }
        
        // Calculate additional cost
        int basePrice = getRentalPrice(regionName);
        int totalCost = basePrice * weeks;
        
        // Calculate new expiration time
        long currentExpiration = rental.getExpirationTime();
        // This stays in long arithmetic for the same reason as in rentRegion. A 2-week extension
        // adds 1,209,600,000 ms to the current expiration.
        long extensionTime = weeks * RENTAL_DURATION_DAYS * 24 * 60 * 60 * 1000;
        
        // Check if extension would exceed the 5-week limit
        long maxAllowedTime = System.currentTimeMillis() + (MAX_RENTAL_MULTIPLIER * RENTAL_DURATION_DAYS * 24 * 60 * 60 * 1000);
        // The cap is measured from now, not from the rental start. With 3 weeks left, at most 2
        // more weeks fit, because 3 + 2 = 5 = MAX_RENTAL_MULTIPLIER.
        if (currentExpiration + extensionTime > maxAllowedTime) {
            return new RentResult(false, "Cannot extend rental beyond maximum duration of " + MAX_RENTAL_MULTIPLIER + " weeks total.");
        }
        
        // Check if player has enough karma
        if (!KarmaSystem.hasEnoughKarma(player, totalCost)) {
            int currentKarma = KarmaSystem.getKarma(player);
            return new RentResult(false, "Insufficient karma! You need " + totalCost + " karma but only have " + currentKarma + ".");
        }
        
        // Deduct karma
        if (!KarmaSystem.spendKarma(player, totalCost)) {
            return new RentResult(false, "Failed to deduct karma. Please try again.");
        }
        
        // Update expiration time
        rental.expirationTime = currentExpiration + extensionTime;
        
        // Save to database
        AsyncDatabaseWriter.queueRentalSave(rental);
        
        String duration = weeks == 1 ? "1 week" : weeks + " weeks";
        // Only a trusted non-owner extension notifies the renter. The renter's own extension does
        // not.
        if (isTrusted && !isOwner) {
            LOGGER.info("Trusted player {} extended rental for region {} (owned by {}) by {} weeks (cost: {} karma)",
                player.getName().getString(), regionName, rental.getRenterName(), weeks, totalCost);
            
            // Notify the owner if they're online
            notifyOwner(rental, player.getName().getString() + " extended your rental for region '" + regionName + "' by " + duration + ".");
            
            return new RentResult(true, "Extended rental for region '" + regionName + "' (owned by " + rental.getRenterName() + ") by " + duration + " (cost: " + totalCost + " karma).");
        } else {
            LOGGER.info("Player {} extended rental for region {} by {} weeks (cost: {} karma)",
                player.getName().getString(), regionName, weeks, totalCost);
            return new RentResult(true, "Extended rental for region '" + regionName + "' by " + duration + " (cost: " + totalCost + " karma).");
        }
    }
    
    /**
     * Notify the owner of a rental if they're online
     * @param rental The rental information
     * @param message The message to send to the owner
     */
    private static void notifyOwner(RentalInfo rental, String message) {
        // Exceptions are swallowed so a failed notification never turns an already-paid extension
        // into a failure.
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                ServerPlayer owner = server.getPlayerList().getPlayer(rental.getRenterUUID());
                if (owner != null) {
                    owner.sendSystemMessage(Component.literal("§a[Rental] §e" + message));
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Could not notify owner {}: {}", rental.getRenterName(), e.getMessage());
        }
    }
    
    /**
     * Trust a player in a rented region or owned region
     * @param regionName The name of the region
     * @param ownerUUID The UUID of the owner (renter or tag owner)
     * @param playerName The player to trust
     * @return TrustResult containing success status and message
     */
    public static TrustResult trustPlayer(String regionName, UUID ownerUUID, String playerName) {
        Region region = RegionManager.getRegion(regionName);
        if (region == null) {
            return new TrustResult(false, "Region '" + regionName + "' does not exist.");
        }
        
        // Check if it's a rented region
        RentalInfo rental = getRental(regionName);
        // An active rental takes precedence. While rented, only the renter can manage trust, even
        // if an owner tag exists.
        if (rental != null) {
            // Check if the caller is the renter
            if (!rental.getRenterUUID().equals(ownerUUID)) {
                return new TrustResult(false, "You don't own the rental for region '" + regionName + "'.");
            }
            
            // Check if player is already trusted
            if (rental.isTrusted(playerName)) {
                return new TrustResult(false, "Player '" + playerName + "' is already trusted in region '" + regionName + "'.");
            }
            
            // Add to trusted players
            rental.addTrustedPlayer(playerName);
            AsyncDatabaseWriter.queueRentalSave(rental);
            
            LOGGER.info("Player {} trusted {} in rented region {}", rental.getRenterName(), playerName, regionName);
            return new TrustResult(true, "Successfully trusted player '" + playerName + "' in region '" + regionName + "'.");
        }
        
        // Check if it's an owned region via owner tag
        if (!isOwner(regionName, ownerUUID)) {
            return new TrustResult(false, "You don't own region '" + regionName + "'.");
        }
        
        // For owned regions, we can add trusted players via a special tag
        String trustTag = "trusted:" + playerName.toLowerCase();
        if (region.hasTag(trustTag)) {
            return new TrustResult(false, "Player '" + playerName + "' is already trusted in region '" + regionName + "'.");
        }
        
        region.addTag(trustTag);
        AsyncDatabaseWriter.queueRegionSave(region);
        
        LOGGER.info("Player {} trusted in owned region {}", playerName, regionName);
        return new TrustResult(true, "Successfully trusted player '" + playerName + "' in region '" + regionName + "'.");
    }
    
    /**
     * Remove a trusted player from a region
     * @param regionName The name of the region
     * @param ownerUUID The UUID of the owner (renter or tag owner)
     * @param playerName The player to untrust
     * @return TrustResult containing success status and message
     */
    public static TrustResult untrustPlayer(String regionName, UUID ownerUUID, String playerName) {
        Region region = RegionManager.getRegion(regionName);
        if (region == null) {
            return new TrustResult(false, "Region '" + regionName + "' does not exist.");
        }
        
        // Check if it's a rented region
        RentalInfo rental = getRental(regionName);
        if (rental != null) {
            // Check if the caller is the renter
            if (!rental.getRenterUUID().equals(ownerUUID)) {
                return new TrustResult(false, "You don't own the rental for region '" + regionName + "'.");
            }
            
            // Check if player is trusted
            if (!rental.isTrusted(playerName)) {
                return new TrustResult(false, "Player '" + playerName + "' is not trusted in region '" + regionName + "'.");
            }
            
            // Remove from trusted players
            rental.removeTrustedPlayer(playerName);
            AsyncDatabaseWriter.queueRentalSave(rental);
            
            LOGGER.info("Player {} untrusted {} in rented region {}", rental.getRenterName(), playerName, regionName);
            return new TrustResult(true, "Successfully untrusted player '" + playerName + "' from region '" + regionName + "'.");
        }
        
        // Check if it's an owned region via owner tag
        if (!isOwner(regionName, ownerUUID)) {
            return new TrustResult(false, "You don't own region '" + regionName + "'.");
        }
        
        // Remove trusted player from owned region
        String trustTag = "trusted:" + playerName.toLowerCase();
        if (!region.hasTag(trustTag)) {
            return new TrustResult(false, "Player '" + playerName + "' is not trusted in region '" + regionName + "'.");
        }
        
        region.removeTag(trustTag);
        AsyncDatabaseWriter.queueRegionSave(region);
        
        LOGGER.info("Player {} untrusted from owned region {}", playerName, regionName);
        return new TrustResult(true, "Successfully untrusted player '" + playerName + "' from region '" + regionName + "'.");
    }
    
    /**
     * Admin command to force-unrent a region
     * @param regionName The name of the region to unrent
     * @return AdminResult containing success status and message
     */
    public static AdminResult adminUnrentRegion(String regionName) {
        // This removes the entry whether or not it has expired, and does the same market and
        // database cleanup as expireRental.
        RentalInfo rental = rentals.remove(regionName);
        if (rental != null) {
            // Notify MarketManager
            MarketManager.onRegionUnrented(regionName);

            // Delete from database asynchronously
            AsyncDatabaseWriter.queueRentalDelete(regionName);
            
            LOGGER.info("Admin force-unrented region {} (was rented by {})", regionName, rental.getRenterName());
            return new AdminResult(true, "Successfully force-unrented region '" + regionName + "' (was rented by " + rental.getRenterName() + ").");
        } else {
            return new AdminResult(false, "Region '" + regionName + "' is not currently rented.");
        }
    }
    
    /**
     * Get all rented regions (admin function)
     * @return List of rented region names
     */
    public static List<String> getAllRentedRegions() {
        // This can include expired rentals that the periodic cleanup has not removed yet.
        return new ArrayList<>(rentals.keySet());
    }
    
    /**
     * Check if a player is trusted in a region (checks both rental trust and region trust tags)
     * @param regionName The name of the region
     * @param playerName The player to check
     * @return true if the player is trusted in any way
     */
    public static boolean isTrustedInRegion(String regionName, String playerName) {
        // Check rental trust first
        RentalInfo rental = getRental(regionName);
        // Rental trust is checked before tag trust. Either one is enough.
        if (rental != null && rental.isTrusted(playerName)) {
            return true;
        }
        
        // Check region trust tags (for owned regions)
        Region region = RegionManager.getRegion(regionName);
        if (region != null) {
            // Lowercased to match the tags written by trustPlayer.
            String trustTag = "trusted:" + playerName.toLowerCase();
            if (region.hasTag(trustTag)) {
                return true;
            }
        }
        
        return false;
    }
    
    // Periodic cleanup hook
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Both values are server tick counts. The first cleanup runs once the tick count reaches
        // 12000, then every 12000 ticks after that.
        long currentTime = event.getServer().getTickCount();
        if (currentTime - lastCleanupTime >= CLEANUP_INTERVAL_TICKS) {
            cleanupExpiredRentals();
            lastCleanupTime = currentTime;
        }
    }
}
