package world.landfall.landfallessentials.database;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.regions.Region;
import world.landfall.landfallessentials.regions.RegionRental;

/**
 * Asynchronous batch database writer.
 * Accumulates save operations and flushes them to the database periodically.
 *
 * Flushes occur asynchronously on a background thread.
 */
public class AsyncDatabaseWriter {
    /**
     * Queued saves and deletes are held in memory until a flush, which runs every
     * FLUSH_INTERVAL_SECONDS on one background thread or when flush() is called. Each pending map
     * or set keeps only the latest request per region name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncDatabaseWriter.class);

    // Flush interval in seconds
    private static final int FLUSH_INTERVAL_SECONDS = 5; // Flush every 5 seconds

    // Scheduled executor for periodic flushes
    private static ScheduledExecutorService executor;

    // Pending write queues (thread-safe)
    private static final Map<String, Region> pendingRegionWrites = new ConcurrentHashMap<>();
    private static final Map<String, RegionRental.RentalInfo> pendingRentalWrites = new ConcurrentHashMap<>();
    private static final Set<String> pendingRegionDeletes = ConcurrentHashMap.newKeySet();
    private static final Set<String> pendingRentalDeletes = ConcurrentHashMap.newKeySet();
    // Market-region mapping tracking: maps region name -> market name
    private static final Map<String, String> pendingMarketRegionAdds = new ConcurrentHashMap<>();
    private static final Set<String> pendingMarketRegionRemoves = ConcurrentHashMap.newKeySet();

    private static volatile boolean initialized = false;
    private static volatile boolean shutdownInProgress = false;
    // One flush at a time: the periodic, a manual and the shutdown flush never write together
    private static final Object FLUSH_LOCK = new Object();

    /**
     * Initializes the async database writer with periodic flushing.
     * Must be called before any operations are queued.
     */
    public static synchronized void initialize() {
        if (initialized) {
            LOGGER.warn("AsyncDatabaseWriter already initialized, skipping");
            return;
        }

        // Create scheduled executor with a non-daemon thread
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "LandfallEssentials-DBWriter");
            // Because this thread is non-daemon, the JVM cannot exit normally until shutdown()
            // stops the executor.
            thread.setDaemon(false); // Don't allow JVM to exit while async writes are pending
            return thread;
        });

        // Schedule periodic flushes
        executor.scheduleAtFixedRate(() -> {
            try {
                flush();
            } catch (Exception e) {
                LOGGER.error("Error during periodic database flush", e);
            }
        }, FLUSH_INTERVAL_SECONDS, FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS);

        initialized = true;
        LOGGER.info("AsyncDatabaseWriter initialized with {}s flush interval", FLUSH_INTERVAL_SECONDS);
    }

    /**
     * Queues a region for save (non-blocking).
     * The region will be written to the database during the next flush.
     *
     * @param region The region to save
     */
    public static void queueRegionSave(Region region) {
        // Every queue method throws until initialize() has run. It also throws once shutdown() has
        // begun, because shutdown() sets initialized back to false before its final flush.
        if (!initialized) {
            throw new IllegalStateException("AsyncDatabaseWriter not initialized. Call initialize() first.");
        }

        if (region == null || region.getName() == null) {
            LOGGER.warn("Attempted to queue null region or region with null name");
            return;
        }

        // Store in pending writes (overwrites any previous write for the same region)
        pendingRegionWrites.put(region.getName(), region);
        // Remove from delete queue if it was there
        pendingRegionDeletes.remove(region.getName());
    }

    /**
     * Queues a rental for save (non-blocking).
     * The rental will be written to the database during the next flush.
     *
     * @param rental The rental to save
     */
    public static void queueRentalSave(RegionRental.RentalInfo rental) {
        if (!initialized) {
            throw new IllegalStateException("AsyncDatabaseWriter not initialized. Call initialize() first.");
        }

        if (rental == null || rental.getRegionName() == null) {
            LOGGER.warn("Attempted to queue null rental or rental with null region name");
            return;
        }

        // Store in pending writes (overwrites any previous write for the same region)
        pendingRentalWrites.put(rental.getRegionName(), rental);
        // Remove from delete queue if it was there
        pendingRentalDeletes.remove(rental.getRegionName());
    }

    /**
     * Queues a region for deletion (non-blocking).
     *
     * @param regionName The name of the region to delete
     */
    public static void queueRegionDelete(String regionName) {
        if (!initialized) {
            throw new IllegalStateException("AsyncDatabaseWriter not initialized. Call initialize() first.");
        }

        if (regionName == null) {
            LOGGER.warn("Attempted to queue null region name for deletion");
            return;
        }

        // Adding to the delete set and removing from the write set keeps a name out of both at the
        // same time.
        pendingRegionDeletes.add(regionName);
        // Remove from write queue if it was there
        pendingRegionWrites.remove(regionName);
    }

    /**
     * Queues a rental for deletion (non-blocking).
     *
     * @param regionName The name of the region whose rental should be deleted
     */
    public static void queueRentalDelete(String regionName) {
        if (!initialized) {
            throw new IllegalStateException("AsyncDatabaseWriter not initialized. Call initialize() first.");
        }

        if (regionName == null) {
            LOGGER.warn("Attempted to queue null region name for rental deletion");
            return;
        }

        pendingRentalDeletes.add(regionName);
        // Remove from write queue if it was there
        pendingRentalWrites.remove(regionName);
    }

    /**
     * Queues a region to be added to a market (non-blocking).
     *
     * @param regionName The name of the region
     * @param marketName The name of the market
     */
    public static void queueMarketRegionAdd(String regionName, String marketName) {
        if (!initialized) {
            throw new IllegalStateException("AsyncDatabaseWriter not initialized. Call initialize() first.");
        }

        if (regionName == null || marketName == null) {
            LOGGER.warn("Attempted to queue null region or market name for market mapping");
            return;
        }

        // Only one market per region can be pending. A second add for the same region replaces the
        // market name from the first.
        pendingMarketRegionAdds.put(regionName, marketName);
        pendingMarketRegionRemoves.remove(regionName);
    }

    /**
     * Queues a region to be removed from its market (non-blocking).
     *
     * @param regionName The name of the region
     */
    public static void queueMarketRegionRemove(String regionName) {
        if (!initialized) {
            throw new IllegalStateException("AsyncDatabaseWriter not initialized. Call initialize() first.");
        }

        if (regionName == null) {
            LOGGER.warn("Attempted to queue null region name for market mapping removal");
            return;
        }

        pendingMarketRegionRemoves.add(regionName);
        pendingMarketRegionAdds.remove(regionName);
    }

    /**
     * Flushes all pending writes and deletes to the database.
     * This is called automatically by the scheduled task, but can be called manually if needed.
     */
    public static void flush() {
        // The shutdown flush runs after initialized is cleared, so it is let through here
        if (!initialized && !shutdownInProgress) {
            return; // Nothing to flush
        }

        synchronized (FLUSH_LOCK) {
            // Take snapshots of pending operations
            Map<String, Region> regionsToSave = new HashMap<>(pendingRegionWrites);
            Map<String, RegionRental.RentalInfo> rentalsToSave = new HashMap<>(pendingRentalWrites);
            Set<String> regionsToDelete = new HashSet<>(pendingRegionDeletes);
            Set<String> rentalsToDelete = new HashSet<>(pendingRentalDeletes);
            Map<String, String> marketRegionsToAdd = new HashMap<>(pendingMarketRegionAdds);
            Set<String> marketRegionsToRemove = new HashSet<>(pendingMarketRegionRemoves);
            // A name in both snapshots was deleted or removed after its save or add was taken, so
            // the later delete or removal stands alone
            regionsToSave.keySet().removeAll(regionsToDelete);
            rentalsToSave.keySet().removeAll(rentalsToDelete);
            marketRegionsToAdd.keySet().removeAll(marketRegionsToRemove);

            // Clear only what the snapshots hold: an entry queued or replaced meanwhile waits for
            // the next flush
            regionsToSave.forEach(pendingRegionWrites::remove);
            rentalsToSave.forEach(pendingRentalWrites::remove);
            pendingRegionDeletes.removeAll(regionsToDelete);
            pendingRentalDeletes.removeAll(rentalsToDelete);
            marketRegionsToAdd.forEach(pendingMarketRegionAdds::remove);
            pendingMarketRegionRemoves.removeAll(marketRegionsToRemove);

            // If there's nothing to do, return early
            if (regionsToSave.isEmpty() && rentalsToSave.isEmpty() &&
                regionsToDelete.isEmpty() && rentalsToDelete.isEmpty() &&
                marketRegionsToAdd.isEmpty() && marketRegionsToRemove.isEmpty()) {
                return;
            }

            long startTime = System.currentTimeMillis();
            // Counts queued entries, not SQL statements. For example, 3 region saves plus 1 rental
            // delete gives 4.
            int totalOperations = regionsToSave.size() + rentalsToSave.size() +
                                 regionsToDelete.size() + rentalsToDelete.size() +
                                 marketRegionsToAdd.size() + marketRegionsToRemove.size();

            // Deletes run before saves, and region saves run before rental saves and market mappings.
            // Rental and market_regions rows reference regions, so a newly created region exists
            // before rows that point at it are written.
            try {
                // Process deletes first
                for (String regionName : regionsToDelete) {
                    try {
                        RegionDAO.deleteRegion(regionName);
                    } catch (SQLException e) {
                        LOGGER.error("Failed to delete region '{}' from database", regionName, e);
                    }
                }

                for (String regionName : rentalsToDelete) {
                    try {
                        RentalDAO.deleteRental(regionName);
                    } catch (SQLException e) {
                        LOGGER.error("Failed to delete rental for region '{}' from database", regionName, e);
                    }
                }

                // Batch save regions
                if (!regionsToSave.isEmpty()) {
                    try {
                        // If the batch save fails, each region is retried on its own. A single failing
                        // region then loses only its own write, and each failure is logged under its
                        // name.
                        RegionDAO.saveRegions(regionsToSave.values());
                    } catch (SQLException e) {
                        LOGGER.error("Failed to batch save regions to database", e);
                        // Fall back to individual saves
                        for (Region region : regionsToSave.values()) {
                            try {
                                RegionDAO.saveRegion(region);
                            } catch (SQLException ex) {
                                LOGGER.error("Failed to save region '{}' to database", region.getName(), ex);
                            }
                        }
                    }
                }

                // Batch save rentals
                if (!rentalsToSave.isEmpty()) {
                    try {
                        // This uses the same per-item fallback as the region batch above.
                        RentalDAO.saveRentals(rentalsToSave.values());
                    } catch (SQLException e) {
                        LOGGER.error("Failed to batch save rentals to database", e);
                        // Fall back to individual saves
                        for (RegionRental.RentalInfo rental : rentalsToSave.values()) {
                            try {
                                RentalDAO.saveRental(rental);
                            } catch (SQLException ex) {
                                LOGGER.error("Failed to save rental for region '{}' to database", rental.getRegionName(), ex);
                            }
                        }
                    }
                }

                // Process market-region mappings
                // Remove first
                for (String regionName : marketRegionsToRemove) {
                    try {
                        MarketDAO.removeRegionFromMarket(regionName);
                    } catch (SQLException e) {
                        LOGGER.error("Failed to remove region '{}' from market in database", regionName, e);
                    }
                }

                // Add market-region mappings
                for (Map.Entry<String, String> entry : marketRegionsToAdd.entrySet()) {
                    try {
                        // addRegionToMarket expects (marketName, regionName)
                        MarketDAO.addRegionToMarket(entry.getValue(), entry.getKey());
                    } catch (SQLException e) {
                        LOGGER.error("Failed to add region '{}' to market '{}' in database", entry.getKey(), entry.getValue(), e);
                    }
                }

                long duration = System.currentTimeMillis() - startTime;
                // A flush is logged only when it takes longer than 100ms, so quick flushes produce no
                // log output.
                if (duration > 100) { // Log if flush takes longer than 100ms
                    LOGGER.info("Database flush completed: {} operations in {}ms", totalOperations, duration);
                }

            } catch (Exception e) {
                LOGGER.error("Unexpected error during database flush", e);
            }
        }
    }

    /**
     * Shuts down the async writer and flushes all pending writes.
     * This should be called during mod shutdown.
     */
    public static synchronized void shutdown() {
        // The synchronized method plus this flag make a repeated call, or a call before
        // initialize(), return without doing anything.
        if (!initialized || shutdownInProgress) {
            return;
        }

        shutdownInProgress = true;
        LOGGER.info("Shutting down AsyncDatabaseWriter...");

        try {
            // Queueing is refused from here on, so no entry can arrive after the final flush
            initialized = false;

            // Flush all pending writes
            flush();

            // Shutdown executor
            executor.shutdown();
            if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                LOGGER.warn("Executor did not terminate in 30 seconds, forcing shutdown");
                executor.shutdownNow();
            }

            LOGGER.info("AsyncDatabaseWriter shut down successfully");

        } catch (InterruptedException e) {
            // If interrupted, the executor is stopped at once and the interrupt flag is restored
            // for the caller. The pending writes were already flushed above.
            LOGGER.error("Interrupted while shutting down AsyncDatabaseWriter", e);
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        } finally {
            shutdownInProgress = false;
        }
    }

    /**
     * Checks if the async writer is initialized.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Gets the number of pending region writes.
     */
    public static int getPendingRegionWriteCount() {
        return pendingRegionWrites.size();
    }

    /**
     * Gets the number of pending rental writes.
     */
    public static int getPendingRentalWriteCount() {
        return pendingRentalWrites.size();
    }

    /**
     * Forces an immediate synchronous save of a region (bypasses queue).
     * Use sparingly - only for critical operations that can't wait.
     *
     * @param region The region to save immediately
     * @throws SQLException if the save fails
     */
    public static void saveRegionNow(Region region) throws SQLException {
        // Writes straight through without checking initialized and without touching the queue. A
        // pending queued save for the same region still runs at the next flush.
        RegionDAO.saveRegion(region);
    }

    /**
     * Forces an immediate synchronous save of a rental (bypasses queue).
     * Use sparingly - only for critical operations that can't wait.
     *
     * @param rental The rental to save immediately
     * @throws SQLException if the save fails
     */
    public static void saveRentalNow(RegionRental.RentalInfo rental) throws SQLException {
        RentalDAO.saveRental(rental);
    }
}
