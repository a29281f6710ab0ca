/*
 * Declares the operations for reading and changing each player's karma. Most of them come in two
 * forms: one takes a UUID and a server, the other takes a Player. The boolean methods report
 * whether the change was applied. Besides single reads and writes there are staged transactions,
 * which start with beginTransaction and end with commitTransaction or rollbackTransaction. There
 * are also batch updates that report success for each UUID, an async read, donor and nearby-player
 * queries, and status reporting.
 */
package world.landfall.landfallessentials.api.karma;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public interface IKarmaAPI {
    
    int getKarma(UUID playerUUID, MinecraftServer server);
    
    int getKarma(Player player);
    
    /**
     * Returns the whole karma plus the fractional part as one double, so a player holding 5 whole
     * and 0.25 fractional karma reads as 5.25.
     */
    double getTotalKarma(UUID playerUUID, MinecraftServer server);
    
    double getTotalKarma(Player player);
    
    boolean setKarma(UUID playerUUID, int amount, MinecraftServer server, @Nullable String source);
    
    boolean setKarma(Player player, int amount, @Nullable String source);
    
    boolean addKarma(UUID playerUUID, int amount, MinecraftServer server, @Nullable String source);
    
    boolean addKarma(Player player, int amount, @Nullable String source);
    
    boolean addFractionalKarma(UUID playerUUID, double amount, MinecraftServer server, @Nullable String source);
    
    boolean removeKarma(UUID playerUUID, int amount, MinecraftServer server, @Nullable String reason);
    
    boolean removeKarma(Player player, int amount, @Nullable String reason);
    
    boolean hasKarma(UUID playerUUID, int amount, MinecraftServer server);
    
    boolean hasKarma(Player player, int amount);
    
    /**
     * Unlike removeKarma, spending is meant to succeed only when the player already holds at least
     * the amount.
     */
    boolean spendKarma(UUID playerUUID, int amount, MinecraftServer server, @Nullable String reason);
    
    boolean spendKarma(Player player, int amount, @Nullable String reason);
    
    Map<UUID, Integer> getAllKarma(MinecraftServer server);
    
    Map<UUID, Integer> getTopKarmaPlayers(int limit, MinecraftServer server);
    
    /**
     * The returned transaction collects operations for one player. It must be passed to
     * commitTransaction to take effect, or to rollbackTransaction to discard it.
     */
    KarmaTransaction beginTransaction(UUID playerUUID);
    
    boolean commitTransaction(KarmaTransaction transaction, MinecraftServer server);
    
    void rollbackTransaction(KarmaTransaction transaction);
    
    /**
     * The result maps each input UUID to whether that entry was applied, so one bad entry does not
     * abort the others.
     */
    Map<UUID, Boolean> addKarmaBatch(Map<UUID, Integer> players, MinecraftServer server, @Nullable String source);
    
    Map<UUID, Boolean> removeKarmaBatch(Map<UUID, Integer> players, MinecraftServer server, @Nullable String reason);
    
    CompletableFuture<Integer> getKarmaAsync(UUID playerUUID, MinecraftServer server);
    
    String getDonorLevel(ServerPlayer player);
    
    double getDonorBonus(ServerPlayer player);
    
    int calculateGroupBonus(ServerPlayer player, int radius);
    
    boolean isInitialized();
    
    String getSystemStatus();
}
