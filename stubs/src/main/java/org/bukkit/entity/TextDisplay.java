/* Stand-in for the Paper server API: a display entity that shows a line of text. */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

public class TextDisplay extends Display {
    private Component text = Component.empty();
    private boolean seeThrough;

    public Component text() {
        return text;
    }

    public void text(Component text) {
        this.text = text;
    }

    public void setSeeThrough(boolean seeThrough) {
        this.seeThrough = seeThrough;
    }
}
