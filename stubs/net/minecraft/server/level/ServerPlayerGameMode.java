// Stand-in for Minecraft's ServerPlayerGameMode: the game mode a server player is in.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private GameType gameMode = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() { return gameMode; }

    /** False when the player is already in that mode. */
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameMode) return false;
        gameMode = type;
        return true;
    }
}
