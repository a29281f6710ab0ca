// Stand-in for Minecraft's ServerLevel: a server dimension with its saved data, players and block-entity ticking.
package net.minecraft.server.level;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootParams;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    /** Saved data goes to <world>/data for the overworld, <world>/dimensions/<namespace>/<path>/data otherwise. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        Path root = server.getWorldPath(LevelResource.ROOT);
        ResourceLocation id = dimension.location();
        Path dir = dimension.equals(OVERWORLD) ? root.resolve("data")
                : root.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath()).resolve("data");
        File folder = dir.toFile();
        folder.mkdirs();
        this.dataStorage = new DimensionDataStorage(folder, registryAccess());
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) players.add(p);
        return players;
    }

    /** The entities of this type that pass the predicate. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> List<? extends T> getEntities(EntityType<T> type, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e.getType() == type && predicate.test((T) e)) found.add((T) e);
        }
        return found;
    }

    /** Breaks the block; with dropBlock what the block drops joins the level as item entities at its centre. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        removeBlock(pos, false);
        if (dropBlock) {
            for (ItemStack stack : state.getDrops(new LootParams.Builder(this))) {
                addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
            }
        }
        return true;
    }

    /** One tick of this level: the game time advances and every block entity's server ticker runs. */
    public void tick() {
        // Unlike Minecraft's level tick, this one does not tick entities, weather or chunks;
        // MinecraftServer.tick ticks players and other entities itself after all levels.
        gameTime++;
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (!be.isRemoved()) tickBlockEntity(be.getType(), be);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(BlockEntityType<T> type, BlockEntity be) {
        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof EntityBlock block)) return;
        BlockEntityTicker<T> ticker = block.getTicker(this, state, type);
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, (T) be);
    }

    @Override
    public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
