// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; vanilla packets sent on it are printed.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void send(Packet<?> packet) {
        System.out.println("[" + player.getScoreboardName() + " <- " + packet + "]");
    }
}
