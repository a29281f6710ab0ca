// Stand-in for DataFixerUpper's MapCodec: a block's codec object; nothing in the host encodes blocks with it.
package com.mojang.serialization;

public class MapCodec<A> {
}
