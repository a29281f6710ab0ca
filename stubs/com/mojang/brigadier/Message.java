// Stand-in for Mojang's brigadier Message: a text that an exception or a suggestion carries.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
