// Stand-in for Minecraft's Component, a piece of chat text: here only the type.
package net.minecraft.network.chat;

public interface Component {
}
