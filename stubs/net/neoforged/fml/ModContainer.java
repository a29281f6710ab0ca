// Stand-in for FML's ModContainer: one loaded mod (its id, info and the configs it registered).
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final ModInfo info;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(ModInfo info) {
        this.info = info;
    }

    public String getModId() { return info.getModId(); }
    public ModInfo getModInfo() { return info; }
    /** Host: the configs registered so far, loaded by the host after construction. */
    public List<ModConfig> getConfigs() { return configs; }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.add(new ModConfig(type, spec, this));
    }

    /** The mod's metadata as a mod list shows it. */
    public record ModInfo(String modId, String displayName, String version, String description) {
        public String getModId() { return modId; }
        public String getDisplayName() { return displayName; }
        public String getVersion() { return version; }
        public String getDescription() { return description; }
    }
}
