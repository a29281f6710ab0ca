// Stand-in for Minecraft's Packet: a vanilla packet sent to a player's connection (the host prints it: toString()).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
