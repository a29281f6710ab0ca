// Stand-in for NeoForge's TriState: only the members this mod and the host use.
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE, DEFAULT, FALSE
}
