// Stand-in for Mojang brigadier's com.mojang.brigadier.exceptions.CommandExceptionType (plain replacement: only what redstonecircuit calls).
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
