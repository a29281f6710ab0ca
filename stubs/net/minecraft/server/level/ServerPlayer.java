// Stand-in for Minecraft's ServerPlayer: only the members this mod and the host call; what reaches the client is printed.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

import java.util.OptionalInt;
import java.util.UUID;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    public ServerGamePacketListenerImpl connection;
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private int containerCounter;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, UUID uuid) {
        super(level, name, uuid);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override public MinecraftServer getServer() { return server; }
    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    // Messages
    @Override
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    public void sendSystemMessage(Component message, boolean overlay) {
        System.out.println("[" + getScoreboardName() + (overlay ? " actionbar] " : "] ") + Component.printable(message));
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        System.out.printf("[%s sound] %s (%s) volume %.1f pitch %.1f%n", getScoreboardName(), sound.getLocation(), source.getName(), volume, pitch);
    }

    public CommandSourceStack createCommandSourceStack() { return CommandSourceStack.player(this); }

    // Permissions
    public int getPermissionLevel() { return server.getPlayerList().getOpLevel(getUUID()); }
    public void setPermissionLevel(int level) { server.getPlayerList().setOpLevel(getUUID(), level); }
    @Override public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }

    // Game mode and abilities
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    public boolean setGameMode(GameType type) {
        if (!gameMode.changeGameModeForPlayer(type)) return false;
        applyAbilitiesFor(type);
        System.out.println("[" + getScoreboardName() + " gamemode] " + type.getName());
        onUpdateAbilities();
        return true;
    }

    private void applyAbilitiesFor(GameType type) {
        Abilities a = getAbilities();
        a.mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        a.instabuild = type == GameType.CREATIVE;
        a.invulnerable = a.mayfly;
        a.mayBuild = type != GameType.ADVENTURE && type != GameType.SPECTATOR;
        if (type == GameType.SPECTATOR) a.flying = true;
        else if (!a.mayfly) a.flying = false;
    }

    @Override
    public void onUpdateAbilities() {
        System.out.println("[" + getScoreboardName() + " abilities] " + getAbilities());
    }

    // Teleports
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) changeLevel(level);
        moveTo(x, y, z, yRot, xRot);
        printTeleport();
    }

    @Override
    public void teleportTo(double x, double y, double z) {
        super.teleportTo(x, y, z);
        printTeleport();
    }

    /** Moves the player object into another level (the old level drops it as its level() is no longer that level). */
    public void changeLevel(ServerLevel level) {
        setLevel(level);
        level.addFreshEntity(this);
    }

    private void printTeleport() {
        System.out.printf("[%s teleport] %.2f, %.2f, %.2f in %s%n", getScoreboardName(), getX(), getY(), getZ(), level().dimension().location());
    }

    // Menus and stats
    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        // Unlike Minecraft, which first closes a container the player already has open, this
        // replaces containerMenu without calling removed on the old menu.
        containerMenu = menu;
        System.out.println("[" + getScoreboardName() + " menu] " + provider.getDisplayName().getString() + ": " + menu.describe());
        return OptionalInt.of(containerCounter);
    }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    @Override
    public void awardStat(ResourceLocation stat, int amount) {
        super.awardStat(stat, amount);
        System.out.println("[" + getScoreboardName() + " stat] " + stat + " = " + getStat(stat));
    }

    @Override
    public void tick() {
        super.tick();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
    }

    // Connection
    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() { disconnected = true; }

    /** What a respawned player keeps of the old one. */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        enderChestInventory = old.enderChestInventory;
        getTags().addAll(old.getTags());
        gameMode.changeGameModeForPlayer(old.gameMode.getGameModeForPlayer());
        applyAbilitiesFor(gameMode.getGameModeForPlayer());
        // Minecraft also keeps the inventory and experience after a death when the keepInventory
        // game rule is on or the old player was a spectator; this stub keeps them only when
        // keepEverything is true.
        if (keepEverything) {
            for (int i = 0; i < getInventory().getContainerSize(); i++) getInventory().setItem(i, old.getInventory().getItem(i));
            foodData = old.foodData;
            experienceLevel = old.experienceLevel;
            experienceProgress = old.experienceProgress;
            totalExperience = old.totalExperience;
        }
        stats.putAll(old.stats);
        connection = old.connection;
        connection.player = this;
    }
}
