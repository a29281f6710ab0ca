/*
 * Implements the karma API as a lazily created singleton. Balances are kept in the KarmaData
 * attached to the server's overworld. Every write takes a lock on that KarmaData instance, so a
 * read-then-write sequence such as spending or committing a transaction runs as one step among
 * callers that hold the same lock. On a client distribution each method returns a neutral value
 * (0, false, an empty map or an empty string) without touching storage. Open transactions are
 * tracked per player, and named sources of set and add calls are counted for getSystemStatus.
 */
package world.landfall.landfallessentials.api.karma;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.karma.KarmaData;
import world.landfall.landfallessentials.karma.LuckPermsIntegration;

public class KarmaAPI implements IKarmaAPI {
    private static final Logger LOGGER = LoggerFactory.getLogger(KarmaAPI.class);
    
    /**
     * Created on the first call to getInstance and shared by every caller after that.
     */
    private static KarmaAPI instance;
    
    /**
     * Holds at most one open transaction per player. beginTransaction replaces an existing one,
     * and commit, rollback and cleanupPlayer remove it.
     */
    private final Map<UUID, KarmaTransaction> activeTransactions = new ConcurrentHashMap<>();
    
    /**
     * Counts calls per non-empty source string for setKarma, addKarma, addFractionalKarma and
     * addKarmaBatch. Removals, spends and commits are not counted here.
     */
    private final Map<String, Integer> karmaSourceStats = new ConcurrentHashMap<>();
    
    private KarmaAPI() {
    }
    
    /**
     * Double-checked: the lock is taken only while no instance exists yet, so later calls return
     * without synchronizing.
     */
    public static KarmaAPI getInstance() {
        if (instance == null) {
            synchronized (KarmaAPI.class) {
                if (instance == null) {
                    instance = new KarmaAPI();
                }
            }
        }
        return instance;
    }
    
    /**
     * The karma store is fetched from the overworld, so all dimensions of one server share a
     * single KarmaData. A null return makes the public methods answer 0 or false.
     */
    private KarmaData getKarmaData(MinecraftServer server) {
        if (server == null) {
            LOGGER.warn("Server is null when trying to get KarmaData");
            return null;
        }
        return KarmaData.get(server.overworld());
    }
    
    /**
     * A Player that is not a ServerPlayer yields null, so the Player overloads of the read methods
     * return 0 for it.
     */
    private KarmaData getKarmaData(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return getKarmaData(serverPlayer.getServer());
        }
        return null;
    }
    
    @Override
    public int getKarma(UUID playerUUID, MinecraftServer server) {
        // On a client distribution this returns 0 without touching storage, and the same guard
        // appears in every read and write below.
        if (FMLEnvironment.dist.isClient()) {
            return 0;
        }
        
        if (playerUUID == null || server == null) {
            return 0;
        }
        
        KarmaData data = getKarmaData(server);
        return data != null ? data.getKarma(playerUUID) : 0;
    }
    
    @Override
    public int getKarma(Player player) {
        if (FMLEnvironment.dist.isClient() || player == null) {
            return 0;
        }
        
        KarmaData data = getKarmaData(player);
        return data != null ? data.getKarma(player.getUUID()) : 0;
    }
    
    @Override
    public double getTotalKarma(UUID playerUUID, MinecraftServer server) {
        if (FMLEnvironment.dist.isClient()) {
            return 0.0;
        }
        
        if (playerUUID == null || server == null) {
            return 0.0;
        }
        
        KarmaData data = getKarmaData(server);
        if (data != null) {
            int wholeKarma = data.getKarma(playerUUID);
            double fractionalKarma = data.getFractionalKarma(playerUUID);
            // Example: 5 whole and 0.25 fractional karma give 5.25.
            return wholeKarma + fractionalKarma;
        }
        return 0.0;
    }
    
    @Override
    public double getTotalKarma(Player player) {
        if (FMLEnvironment.dist.isClient() || player == null) {
            return 0.0;
        }
        
        KarmaData data = getKarmaData(player);
        if (data != null) {
            int wholeKarma = data.getKarma(player.getUUID());
            double fractionalKarma = data.getFractionalKarma(player.getUUID());
            return wholeKarma + fractionalKarma;
        }
        return 0.0;
    }
    
    @Override
    public boolean setKarma(UUID playerUUID, int amount, MinecraftServer server, @Nullable String source) {
        if (FMLEnvironment.dist.isClient()) {
            return false;
        }
        
        if (playerUUID == null || server == null) {
            LOGGER.warn("Attempted to set karma with null UUID or server");
            return false;
        }
        
        // A negative amount is clamped rather than rejected: setKarma(uuid, -3, ...) stores 0 and
        // still returns true.
        if (amount < 0) {
            LOGGER.warn("Attempted to set negative karma for player {}. Clamping to 0.", playerUUID);
            amount = 0;
        }
        
        KarmaData data = getKarmaData(server);
        if (data != null) {
            // The old value is read and the new one written under the same lock, so the logged
            // "from" value is the one actually replaced.
            synchronized (data) {
                int oldKarma = data.getKarma(playerUUID);
                data.setKarma(playerUUID, amount);
                
                // A non-null source is logged. An empty string is still logged, but trackSource
                // skips it, so it is not counted.
                if (source != null) {
                    LOGGER.info("Karma set for player {} from {} to {} by {}", 
                        playerUUID, oldKarma, amount, source);
                    trackSource(source);
                }
            }
            return true;
        }
        return false;
    }
    
    @Override
    public boolean setKarma(Player player, int amount, @Nullable String source) {
        if (player == null) return false;
        if (player instanceof ServerPlayer serverPlayer) {
            return setKarma(player.getUUID(), amount, serverPlayer.getServer(), source);
        }
        return false;
    }
    
    @Override
    public boolean addKarma(UUID playerUUID, int amount, MinecraftServer server, @Nullable String source) {
        if (FMLEnvironment.dist.isClient()) {
            return false;
        }
        
        if (playerUUID == null || server == null) {
            LOGGER.warn("Attempted to add karma with null UUID or server");
            return false;
        }
        
        // Zero and negative amounts are rejected with false, unlike setKarma, which clamps them.
        if (amount <= 0) {
            LOGGER.warn("Attempted to add non-positive karma amount: {}", amount);
            return false;
        }
        
        KarmaData data = getKarmaData(server);
        if (data != null) {
            synchronized (data) {
                data.addKarma(playerUUID, amount);
                
                if (source != null) {
                    LOGGER.debug("Added {} karma to player {} from source: {}", 
                        amount, playerUUID, source);
                    trackSource(source);
                }
            }
            return true;
        }
        return false;
    }
    
    @Override
    public boolean addKarma(Player player, int amount, @Nullable String source) {
        if (player == null) return false;
        if (player instanceof ServerPlayer serverPlayer) {
            return addKarma(player.getUUID(), amount, serverPlayer.getServer(), source);
        }
        return false;
    }
    
    @Override
    public boolean addFractionalKarma(UUID playerUUID, double amount, MinecraftServer server, @Nullable String source) {
        if (FMLEnvironment.dist.isClient()) {
            return false;
        }
        
        if (playerUUID == null || server == null) {
            LOGGER.warn("Attempted to add fractional karma with null UUID or server");
            return false;
        }
        
        // The same positivity rule as addKarma applies, so 0.0 and negative fractions return
        // false.
        if (amount <= 0) {
            LOGGER.warn("Attempted to add non-positive fractional karma amount: {}", amount);
            return false;
        }
        
        KarmaData data = getKarmaData(server);
        if (data != null) {
            synchronized (data) {
                data.addFractionalKarma(playerUUID, amount);
                
                if (source != null) {
                    LOGGER.debug("Added {} fractional karma to player {} from source: {}", 
                        amount, playerUUID, source);
                    trackSource(source);
                }
            }
            return true;
        }
        return false;
    }
    
    @Override
    public boolean removeKarma(UUID playerUUID, int amount, MinecraftServer server, @Nullable String reason) {
        if (FMLEnvironment.dist.isClient()) {
            return false;
        }
        
        if (playerUUID == null || server == null) {
            LOGGER.warn("Attempted to remove karma with null UUID or server");
            return false;
        }
        
        if (amount <= 0) {
            LOGGER.warn("Attempted to remove non-positive karma amount: {}", amount);
            return false;
        }
        
        KarmaData data = getKarmaData(server);
        if (data != null) {
            synchronized (data) {
                // No balance check is made here; spendKarma is the variant that refuses when the
                // balance is too low.
                data.removeKarma(playerUUID, amount);
                
                // Reasons are only logged. They never enter the source statistics.
                if (reason != null) {
                    LOGGER.debug("Removed {} karma from player {} for reason: {}", 
                        amount, playerUUID, reason);
                }
            }
            return true;
        }
        return false;
    }
    
    @Override
    public boolean removeKarma(Player player, int amount, @Nullable String reason) {
        if (player == null) return false;
        if (player instanceof ServerPlayer serverPlayer) {
            return removeKarma(player.getUUID(), amount, serverPlayer.getServer(), reason);
        }
        return false;
    }
    
    @Override
    public boolean hasKarma(UUID playerUUID, int amount, MinecraftServer server) {
        // This reuses getKarma, so on a client or with null inputs the balance reads as 0. With an
        // amount of 0 or less it then still returns true.
        return getKarma(playerUUID, server) >= amount;
    }
    
    @Override
    public boolean hasKarma(Player player, int amount) {
        return getKarma(player) >= amount;
    }
    
    @Override
    public boolean spendKarma(UUID playerUUID, int amount, MinecraftServer server, @Nullable String reason) {
        if (FMLEnvironment.dist.isClient()) {
            return false;
        }
        
        if (playerUUID == null || server == null || amount <= 0) {
            return false;
        }
        
        KarmaData data = getKarmaData(server);
        if (data != null) {
            synchronized (data) {
                // The check and the removal share one lock, so two spends cannot both pass against
                // the same balance. Example: with a balance of 10, spending 7 returns true and
                // leaves 3, and a second spend of 7 returns false.
                if (data.getKarma(playerUUID) >= amount) {
                    data.removeKarma(playerUUID, amount);
                    if (reason != null) {
                        LOGGER.info("Player {} spent {} karma for: {}", playerUUID, amount, reason);
                    }
                    return true;
                }
            }
        }
        // False covers a client distribution, invalid input, a missing store and an insufficient
        // balance alike; none of these cases is logged.
        return false;
    }
    
    @Override
    public boolean spendKarma(Player player, int amount, @Nullable String reason) {
        if (player == null) return false;
        if (player instanceof ServerPlayer serverPlayer) {
            return spendKarma(player.getUUID(), amount, serverPlayer.getServer(), reason);
        }
        return false;
    }
    
    @Override
    public Map<UUID, Integer> getAllKarma(MinecraftServer server) {
        if (FMLEnvironment.dist.isClient() || server == null) {
            return Collections.emptyMap();
        }
        
        KarmaData data = getKarmaData(server);
        if (data != null) {
            synchronized (data) {
                // The copy is made under the lock, so the caller gets a snapshot that later karma
                // changes do not alter.
                return new HashMap<>(data.getAllKarma());
            }
        }
        return Collections.emptyMap();
    }
    
    @Override
    public Map<UUID, Integer> getTopKarmaPlayers(int limit, MinecraftServer server) {
        if (FMLEnvironment.dist.isClient() || server == null || limit <= 0) {
            return Collections.emptyMap();
        }
        
        Map<UUID, Integer> allKarma = getAllKarma(server);
        
        // Entries are sorted by karma in descending order and cut to the limit. A LinkedHashMap
        // keeps that order, and the merge function never runs because the keys are already unique.
        // Example: {A=5, B=9, C=2} with limit 2 gives {B=9, A=5}. Ties follow the HashMap's
        // iteration order.
        return allKarma.entrySet().stream()
            .sorted(Map.Entry.<UUID, Integer>comparingByValue().reversed())
            .limit(limit)
            .collect(Collectors.toMap(
                Map.Entry::getKey,
                Map.Entry::getValue,
                (e1, e2) -> e1,
                LinkedHashMap::new
            ));
    }
    
    @Override
    public KarmaTransaction beginTransaction(UUID playerUUID) {
        if (playerUUID == null) {
            throw new IllegalArgumentException("Player UUID cannot be null");
        }
        
        // Starting a second transaction marks the earlier object rolled back, so committing that
        // older object later returns false.
        if (activeTransactions.containsKey(playerUUID)) {
            LOGGER.warn("Player {} already has an active transaction. Rolling it back.", playerUUID);
            rollbackTransaction(activeTransactions.get(playerUUID));
        }
        
        // The starting balance comes from whichever server is currently running, not from a
        // parameter. With no server running, getKarma sees null and records 0.
        int currentKarma = getKarma(playerUUID, ServerLifecycleHooks.getCurrentServer());
        
        KarmaTransaction transaction = new KarmaTransaction(playerUUID, currentKarma);
        activeTransactions.put(playerUUID, transaction);
        
        LOGGER.debug("Started karma transaction for player {}", playerUUID);
        return transaction;
    }
    
    @Override
    public boolean commitTransaction(KarmaTransaction transaction, MinecraftServer server) {
        if (transaction == null || server == null) {
            return false;
        }
        
        if (transaction.isCommitted() || transaction.isRolledBack()) {
            LOGGER.warn("Attempted to commit already finalized transaction: {}", transaction);
            return false;
        }
        
        UUID playerUUID = transaction.getPlayerUUID();
        
        // The transaction is untracked before its operations are applied, so a new
        // beginTransaction for the same player no longer finds it.
        activeTransactions.remove(playerUUID);
        
        // An empty transaction is marked committed without touching storage.
        if (transaction.isEmpty()) {
            transaction.markCommitted();
            return true;
        }
        
        KarmaData data = getKarmaData(server);
        if (data != null) {
            synchronized (data) {
                // Operations are replayed in the order they were recorded, against the current
                // stored balance rather than the snapshot taken at beginTransaction. Example: ADD
                // 5 then SET 20 ends at 20 whatever the start was.
                int currentKarma = data.getKarma(playerUUID);
                
                for (KarmaTransaction.Operation op : transaction.getOperations()) {
                    // These calls go straight to KarmaData, bypassing the clamping, positivity
                    // checks, logging and source tracking of setKarma, addKarma and removeKarma.
                    switch (op.getType()) {
                        case ADD -> data.addKarma(playerUUID, op.getAmount());
                        case REMOVE -> data.removeKarma(playerUUID, op.getAmount());
                        case SET -> data.setKarma(playerUUID, op.getAmount());
                    }
                }
                
                transaction.markCommitted();
                
                int finalKarma = data.getKarma(playerUUID);
                LOGGER.info("Committed karma transaction for player {}: {} -> {} ({} operations)",
                    playerUUID, currentKarma, finalKarma, transaction.getOperationCount());
            }
            return true;
        }
        
        return false;
    }
    
    @Override
    public void rollbackTransaction(KarmaTransaction transaction) {
        if (transaction == null) {
            return;
        }
        
        // Committing or rolling back a finalized transaction only logs a warning and changes
        // nothing.
        if (transaction.isCommitted() || transaction.isRolledBack()) {
            LOGGER.warn("Attempted to rollback already finalized transaction: {}", transaction);
            return;
        }
        
        // Nothing is written to storage before a commit, so a rollback only untracks the
        // transaction and marks it; no stored karma is changed.
        activeTransactions.remove(transaction.getPlayerUUID());
        transaction.markRolledBack();
        
        LOGGER.debug("Rolled back karma transaction for player {}", transaction.getPlayerUUID());
    }
    
    @Override
    public Map<UUID, Boolean> addKarmaBatch(Map<UUID, Integer> players, MinecraftServer server, @Nullable String source) {
        // A missing store leaves the results empty, rather than filled with false entries.
        if (FMLEnvironment.dist.isClient() || players == null || server == null) {
            return Collections.emptyMap();
        }
        
        Map<UUID, Boolean> results = new HashMap<>();
        
        KarmaData data = getKarmaData(server);
        if (data != null) {
            synchronized (data) {
                for (Map.Entry<UUID, Integer> entry : players.entrySet()) {
                    UUID playerUUID = entry.getKey();
                    Integer amount = entry.getValue();
                    
                    // Each entry is judged on its own. A null UUID, a null amount or an amount of
                    // 0 or less records false for that key, a null key included, and the loop
                    // continues with the rest.
                    if (playerUUID != null && amount != null && amount > 0) {
                        data.addKarma(playerUUID, amount);
                        results.put(playerUUID, true);
                    } else {
                        results.put(playerUUID, false);
                    }
                }
                
                if (source != null) {
                    // The logged count is every entry in the input, including rejected ones.
                    // trackSource counts the whole batch once, not once per player.
                    LOGGER.info("Batch added karma to {} players from source: {}", 
                        players.size(), source);
                    trackSource(source);
                }
            }
        }
        
        return results;
    }
    
    @Override
    public Map<UUID, Boolean> removeKarmaBatch(Map<UUID, Integer> players, MinecraftServer server, @Nullable String reason) {
        if (FMLEnvironment.dist.isClient() || players == null || server == null) {
            return Collections.emptyMap();
        }
        
        Map<UUID, Boolean> results = new HashMap<>();
        
        KarmaData data = getKarmaData(server);
        if (data != null) {
            synchronized (data) {
                for (Map.Entry<UUID, Integer> entry : players.entrySet()) {
                    UUID playerUUID = entry.getKey();
                    Integer amount = entry.getValue();
                    
                    if (playerUUID != null && amount != null && amount > 0) {
                        // As with removeKarma, the balance is not checked before removing.
                        data.removeKarma(playerUUID, amount);
                        results.put(playerUUID, true);
                    } else {
                        results.put(playerUUID, false);
                    }
                }
                
                if (reason != null) {
                    LOGGER.info("Batch removed karma from {} players for reason: {}", 
                        players.size(), reason);
                }
            }
        }
        
        return results;
    }
    
    @Override
    public CompletableFuture<Integer> getKarmaAsync(UUID playerUUID, MinecraftServer server) {
        // Runs on the server thread, where karma and its saved data are written.
        return CompletableFuture.supplyAsync(() -> getKarma(playerUUID, server), server);
    }
    
    @Override
    public String getDonorLevel(ServerPlayer player) {
        if (FMLEnvironment.dist.isClient() || player == null) {
            return "";
        }
        // On the server side the answer comes entirely from LuckPermsIntegration; this method only
        // guards against the client and a null player.
        return LuckPermsIntegration.getDonorLevel(player);
    }
    
    @Override
    public double getDonorBonus(ServerPlayer player) {
        if (FMLEnvironment.dist.isClient() || player == null) {
            return 0.0;
        }
        return LuckPermsIntegration.getDonorBonus(player);
    }
    
    /**
     * Returns the count of other online players in the same level within radius blocks of straight-line distance,
     * not a scaled bonus. Example: with radius 10 and others at 4 and 12 blocks, the result is 1.
     */
    @Override
    public int calculateGroupBonus(ServerPlayer player, int radius) {
        if (FMLEnvironment.dist.isClient() || player == null) {
            return 0;
        }
        
        if (player.getServer() == null) return 0;
        
        int nearbyPlayers = 0;
        for (ServerPlayer otherPlayer : player.getServer().getPlayerList().getPlayers()) {
            // Matching by UUID skips the player itself. The level check means players in other
            // dimensions are never counted, whatever their coordinates.
            if (!otherPlayer.getUUID().equals(player.getUUID()) && otherPlayer.level() == player.level()) {
                double distance = player.distanceTo(otherPlayer);
                // The comparison is inclusive, so a player exactly radius blocks away counts. A
                // negative radius always gives 0.
                if (distance <= radius) {
                    nearbyPlayers++;
                }
            }
        }
        
        return nearbyPlayers;
    }
    
    @Override
    public boolean isInitialized() {
        // This reflects only which side the code runs on. It is true on any non-client
        // distribution, even before a server exists.
        return !FMLEnvironment.dist.isClient();
    }
    
    @Override
    public String getSystemStatus() {
        if (FMLEnvironment.dist.isClient()) {
            return "Client side - API disabled";
        }
        
        StringBuilder status = new StringBuilder();
        status.append("KarmaAPI Status:\n");
        status.append("- Active transactions: ").append(activeTransactions.size()).append("\n");
        status.append("- Tracked sources: ").append(karmaSourceStats.size()).append("\n");
        
        if (!karmaSourceStats.isEmpty()) {
            status.append("- Top sources:\n");
            // Lists at most five sources, ordered by how many calls each recorded, highest first.
            karmaSourceStats.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(5)
                .forEach(entry -> status.append("  - ")
                    .append(entry.getKey())
                    .append(": ")
                    .append(entry.getValue())
                    .append(" operations\n"));
        }
        
        return status.toString();
    }
    
    private void trackSource(String source) {
        if (source != null && !source.isEmpty()) {
            // The merge runs on a ConcurrentHashMap, so concurrent calls with the same source
            // still add one each.
            karmaSourceStats.merge(source, 1, Integer::sum);
        }
    }
    
    public void cleanupPlayer(UUID playerUUID) {
        if (playerUUID == null) {
            return;
        }
        
        // The transaction is removed here first, so the remove inside rollbackTransaction is a
        // no-op. The finalized check avoids its warning for transactions that already ended.
        KarmaTransaction activeTransaction = activeTransactions.remove(playerUUID);
        if (activeTransaction != null && !activeTransaction.isCommitted() && !activeTransaction.isRolledBack()) {
            rollbackTransaction(activeTransaction);
            LOGGER.info("Rolled back active transaction for disconnected player: {}", playerUUID);
        }
    }
    
    public Map<String, Integer> getSourceStatistics() {
        // Returns a copy, so later tracking does not change a map already handed out.
        return new HashMap<>(karmaSourceStats);
    }
    
    public void clearSourceStatistics() {
        // Only the counts are cleared. Open transactions and stored karma are left untouched.
        karmaSourceStats.clear();
        LOGGER.info("Cleared karma source statistics");
    }
}
