/* Stand-in for the Paper server API: which mouse button a player used on a block. */
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK
}
