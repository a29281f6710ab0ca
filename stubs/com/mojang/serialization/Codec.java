// Stand-in for DataFixerUpper's Codec: only the members this mod calls. Values are kept as they are (no serialised form).
package com.mojang.serialization;

public interface Codec<A> {
    Codec<Boolean> BOOL = new Codec<>() {};
}
