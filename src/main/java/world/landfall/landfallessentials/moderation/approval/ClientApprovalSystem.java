/*
 * All state is static: two approval maps keyed by ID, one for mods and one for resourcepacks, plus
 * a list of ban patterns, all loaded from the database by initialize. recordClientData updates the
 * maps under LOCK on the calling thread and then queues the matching writes. The admin setters
 * write to the database first and change memory only if that succeeds. evaluateStatus and
 * evaluatePlayerStatus read without locking and check ban patterns before stored statuses. Within
 * this class, entries are replaced by new ModApprovalEntry objects rather than changed in place.
 */
package world.landfall.landfallessentials.moderation.approval;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.moderation.ModListPacket;
import world.landfall.landfallessentials.moderation.ModerationManager;

/**
 * Keeps the approval state of client mods and resourcepacks and the ban patterns in memory,
 * backed by {@link ClientApprovalDAO}. Database work for reported client data runs on a single
 * background executor.
 */
public class ClientApprovalSystem {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientApprovalSystem.class);

    /**
     * Keyed by mod ID. It is concurrent so evaluateStatus can read it from any thread without
     * taking LOCK.
     */
    private static final Map<String, ModApprovalEntry> modApprovals = new ConcurrentHashMap<>();
    private static final Map<String, ModApprovalEntry> resourcepackApprovals = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so the unlocked loop in evaluateStatus walks a snapshot while patterns are
     * added or removed.
     */
    private static final List<BanPattern> banPatterns = new CopyOnWriteArrayList<>();
    /** Guards approval changes so a background save never writes back an older status. */
    private static final Object LOCK = new Object();
    /**
     * Only read and replaced inside the synchronized getDatabaseExecutor.
     */
    private static ExecutorService databaseExecutor;

    /**
     * Loads approvals and ban patterns from the database. Runs on every server start.
     */
    public static synchronized void initialize() {
        // Creates the executor up front, or a new one if an earlier executor was shut down.
        getDatabaseExecutor();
        try {
            // All three loads finish before the lock is taken, so slow queries never hold it. If
            // any load throws, the current in-memory state is left untouched.
            Map<String, ModApprovalEntry> mods = ClientApprovalDAO.loadAllModApprovals();
            Map<String, ModApprovalEntry> packs = ClientApprovalDAO.loadAllResourcepackApprovals();
            List<BanPattern> patterns = ClientApprovalDAO.loadAllBanPatterns();
            synchronized (LOCK) {
                modApprovals.clear();
                modApprovals.putAll(mods);
                resourcepackApprovals.clear();
                resourcepackApprovals.putAll(packs);
                banPatterns.clear();
                banPatterns.addAll(patterns);
            }
            LOGGER.info("Client approval system loaded: {} mods, {} resourcepacks, {} ban patterns",
                    mods.size(), packs.size(), patterns.size());
        } catch (SQLException e) {
            LOGGER.error("Failed to load client approval data", e);
        }
    }

    /** Single daemon thread for the approval system's database work. */
    public static synchronized ExecutorService getDatabaseExecutor() {
        // A shut-down executor rejects new tasks, so a fresh one is made instead of reusing it.
        if (databaseExecutor == null || databaseExecutor.isShutdown()) {
            databaseExecutor = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "ClientApproval-DB");
                // Daemon, so a queued write does not keep the JVM from exiting.
                thread.setDaemon(true);
                return thread;
            });
        }
        return databaseExecutor;
    }

    /**
     * Records a client's report: unseen IDs become UNCLASSIFIED entries, known ones get a new
     * last-seen time. Entries and the player's sightings are written on the database executor.
     */
    public static void recordClientData(UUID playerUUID, String playerName,
                                        List<ModListPacket.ModInfo> mods,
                                        List<ModListPacket.ResourcePackInfo> resourcePacks) {
        // One timestamp covers the whole report: new entries, last-seen updates and sightings all
        // carry it.
        long now = System.currentTimeMillis();
        // Linked maps keep the report's order and fold duplicate IDs into one key, keeping the
        // first position and the last display name.
        Map<String, String> modItems = new LinkedHashMap<>();
        for (ModListPacket.ModInfo mod : mods) {
            modItems.put(mod.modId(), mod.displayName());
        }
        Map<String, String> packItems = new LinkedHashMap<>();
        for (ModListPacket.ResourcePackInfo pack : resourcePacks) {
            packItems.put(pack.id(), pack.title());
        }

        synchronized (LOCK) {
            touchEntries(modApprovals, modItems, now);
            touchEntries(resourcepackApprovals, packItems, now);
        }

        getDatabaseExecutor().execute(() -> {
            try {
                // Entries are read from the map when the task runs, not captured at report time. A
                // status an admin set in between is therefore the one that gets saved.
                synchronized (LOCK) {
                    for (String id : modItems.keySet()) {
                        ClientApprovalDAO.saveModApproval(modApprovals.get(id));
                    }
                    for (String id : packItems.keySet()) {
                        ClientApprovalDAO.saveResourcepackApproval(resourcepackApprovals.get(id));
                    }
                }
                // Sightings are saved outside LOCK because they do not touch the approval maps.
                String uuid = playerUUID.toString();
                ClientApprovalDAO.saveSightings(uuid, playerName, "mod", modItems, now);
                ClientApprovalDAO.saveSightings(uuid, playerName, "resourcepack", packItems, now);
            } catch (Exception e) {
                LOGGER.error("Failed to record client data for {}", playerName, e);
            }
        });
    }

    private static void touchEntries(Map<String, ModApprovalEntry> approvals, Map<String, String> items, long now) {
        for (Map.Entry<String, String> item : items.entrySet()) {
            // A null or blank display name falls back to the ID. For example, an item with ID
            // examplemod and a title of spaces gets the name examplemod.
            String name = item.getValue() == null || item.getValue().isBlank() ? item.getKey() : item.getValue();
            ModApprovalEntry old = approvals.get(item.getKey());
            // A new ID starts as UNCLASSIFIED, with first and last seen both set to now and no
            // notes. A known ID keeps its status, first-seen time and notes, while its name and
            // last-seen time are refreshed.
            approvals.put(item.getKey(), old == null
                    ? new ModApprovalEntry(item.getKey(), name, ModApprovalStatus.UNCLASSIFIED, now, now, null)
                    : new ModApprovalEntry(item.getKey(), name, old.getStatus(), old.getFirstSeen(), now, old.getNotes()));
        }
    }

    /**
     * Evaluates a player's reported client. Without data nothing is flagged.
     */
    public static PlayerApprovalStatus evaluatePlayerStatus(ModerationManager.PlayerModData data,
                                                            Map<String, ModApprovalEntry> modApprovalMap,
                                                            Map<String, ModApprovalEntry> packApprovalMap) {
        List<FlaggedItem> flaggedMods = new ArrayList<>();
        List<FlaggedItem> flaggedPacks = new ArrayList<>();
        // A null report yields an empty result, whose overall status is APPROVED.
        if (data != null) {
            for (ModListPacket.ModInfo mod : data.getMods()) {
                ModApprovalStatus status = evaluateStatus(mod.modId(), mod.displayName(), modApprovalMap, true);
                // Anything not APPROVED is flagged, so UNCLASSIFIED items count as well as BANNED
                // ones.
                if (status != ModApprovalStatus.APPROVED) {
                    flaggedMods.add(new FlaggedItem(mod.modId(), mod.displayName(), status));
                }
            }
            for (ModListPacket.ResourcePackInfo pack : data.getResourcePacks()) {
                // false selects the resourcepack map when the caller passes null.
                ModApprovalStatus status = evaluateStatus(pack.id(), pack.title(), packApprovalMap, false);
                if (status != ModApprovalStatus.APPROVED) {
                    flaggedPacks.add(new FlaggedItem(pack.id(), pack.title(), status));
                }
            }
        }
        return new PlayerApprovalStatus(flaggedMods, flaggedPacks);
    }

    /**
     * The stored status of an item, or BANNED when a ban pattern matches its ID or display name.
     * Unknown items are UNCLASSIFIED. A null map means the in-memory approvals of that type.
     */
    public static ModApprovalStatus evaluateStatus(String id, String displayName,
                                                   Map<String, ModApprovalEntry> approvals, boolean isMod) {
        // Patterns are checked before the stored status, so a match wins even over an APPROVED
        // entry.
        for (BanPattern pattern : banPatterns) {
            if (pattern.matches(id) || pattern.matches(displayName)) {
                return ModApprovalStatus.BANNED;
            }
        }
        Map<String, ModApprovalEntry> source = approvals != null ? approvals
                : (isMod ? modApprovals : resourcepackApprovals);
        ModApprovalEntry entry = source.get(id);
        return entry != null ? entry.getStatus() : ModApprovalStatus.UNCLASSIFIED;
    }

    public static Map<String, ModApprovalEntry> getModApprovals() {
        // Read-only views of the live maps: callers see later changes but cannot make them.
        return Collections.unmodifiableMap(modApprovals);
    }

    public static Map<String, ModApprovalEntry> getResourcepackApprovals() {
        return Collections.unmodifiableMap(resourcepackApprovals);
    }

    public static List<BanPattern> getBanPatterns() {
        // A copy, unlike the map getters, so later pattern changes do not show in it.
        return List.copyOf(banPatterns);
    }

    public static int addBanPattern(String regex, String description) throws SQLException {
        // The database assigns the ID. If the save throws, nothing is added in memory.
        int id = ClientApprovalDAO.saveBanPattern(regex, description);
        banPatterns.add(new BanPattern(id, regex, description, System.currentTimeMillis()));
        return id;
    }

    public static void removeBanPattern(int patternId) throws SQLException {
        // Deleted from the database first, so a failed delete leaves the in-memory pattern in
        // place.
        ClientApprovalDAO.deleteBanPattern(patternId);
        banPatterns.removeIf(pattern -> pattern.getId() == patternId);
    }

    public static void setModApprovalStatus(String modId, ModApprovalStatus status) throws SQLException {
        // Under LOCK, the database write comes before the map update. A failed write leaves memory
        // unchanged, and a queued save from recordClientData cannot interleave.
        synchronized (LOCK) {
            // An ID missing from the map throws IllegalArgumentException here, before anything is
            // written.
            ModApprovalEntry entry = withStatus(modApprovals.get(modId), modId, status);
            ClientApprovalDAO.saveModApproval(entry);
            modApprovals.put(modId, entry);
        }
    }

    public static void setResourcepackApprovalStatus(String packId, ModApprovalStatus status) throws SQLException {
        synchronized (LOCK) {
            // Same steps as setModApprovalStatus, applied to the resourcepack map.
            ModApprovalEntry entry = withStatus(resourcepackApprovals.get(packId), packId, status);
            ClientApprovalDAO.saveResourcepackApproval(entry);
            resourcepackApprovals.put(packId, entry);
        }
    }

    private static ModApprovalEntry withStatus(ModApprovalEntry old, String id, ModApprovalStatus status) {
        if (old == null) {
            throw new IllegalArgumentException("Unknown id: " + id);
        }
        // Only the status changes; the name, seen times and notes carry over.
        return new ModApprovalEntry(id, old.getDisplayName(), status, old.getFirstSeen(), old.getLastSeen(), old.getNotes());
    }

    /** Outcome of evaluating one player's client: the items that are not approved. */
    public static class PlayerApprovalStatus {
        private final List<FlaggedItem> flaggedMods;
        private final List<FlaggedItem> flaggedResourcepacks;

        PlayerApprovalStatus(List<FlaggedItem> flaggedMods, List<FlaggedItem> flaggedResourcepacks) {
            // Copied so that later changes to the caller's lists do not reach this result.
            this.flaggedMods = List.copyOf(flaggedMods);
            this.flaggedResourcepacks = List.copyOf(flaggedResourcepacks);
        }

        /** The highest-priority status among the flagged items, APPROVED when none is flagged. */
        public ModApprovalStatus getOverallStatus() {
            // Starts at APPROVED and is replaced only by a strictly higher priority. Among equal
            // priorities the first one met wins, and mods are checked before resourcepacks. An
            // empty result stays APPROVED.
            ModApprovalStatus overall = ModApprovalStatus.APPROVED;
            for (List<FlaggedItem> items : List.of(flaggedMods, flaggedResourcepacks)) {
                for (FlaggedItem item : items) {
                    if (item.getStatus().getPriority() > overall.getPriority()) {
                        overall = item.getStatus();
                    }
                }
            }
            return overall;
        }

        public List<FlaggedItem> getFlaggedMods() {
            return flaggedMods;
        }

        public List<FlaggedItem> getFlaggedResourcepacks() {
            return flaggedResourcepacks;
        }

        public boolean hasFlags() {
            return !flaggedMods.isEmpty() || !flaggedResourcepacks.isEmpty();
        }
    }

    /** A mod or resourcepack on a player's client that is not approved. */
    public static class FlaggedItem {
        private final String id;
        private final String displayName;
        private final ModApprovalStatus status;

        FlaggedItem(String id, String displayName, ModApprovalStatus status) {
            this.id = id;
            this.displayName = displayName;
            this.status = status;
        }

        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

        public ModApprovalStatus getStatus() {
            return status;
        }
    }
}
