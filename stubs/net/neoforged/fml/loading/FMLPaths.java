// Stand-in for FML's FMLPaths: folders under the run folder (system property landfall.runDir, default "run").
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path root = Path.of(System.getProperty("landfall.runDir", "run")).toAbsolutePath();
        return relative.isEmpty() ? root : root.resolve(relative);
    }
}
