// Stand-in for Minecraft's DimensionDataStorage: only the members this mod and the host call.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A level's saved data: one "<name>.dat" file per name in dataFolder, loaded on first use, cached, written by save(). */
public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(File dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = (T) cache.get(name);
        if (data == null) {
            File file = getDataFile(name);
            if (file.exists()) {
                try {
                    data = factory.deserializer().apply(NbtIo.readCompressed(file.toPath()).getCompound("data"), registries);
                } catch (IOException e) {
                    LOGGER.error("Error loading saved data: {}", name, e);
                }
            }
            if (data == null) data = factory.constructor().get();
            cache.put(name, data);
        }
        return data;
    }

    private File getDataFile(String name) { return new File(dataFolder, name + ".dat"); }

    /** Writes every dirty entry to its file. */
    public void save() {
        cache.forEach((name, data) -> data.save(getDataFile(name), registries));
    }
}
