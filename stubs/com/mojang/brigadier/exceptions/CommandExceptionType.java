// Stand-in for Mojang's brigadier CommandExceptionType: marker for the kinds of CommandSyntaxException.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
