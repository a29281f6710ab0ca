// Stand-in for NeoForge's ServerLifecycleHooks: the running server (set by the host's server start).
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** Host: set when the server starts, cleared when it stops. */
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}
