/* Stand-in for the Paper server API: a display entity; the stand-in server renders nothing. */
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public abstract class Display extends Entity {
    private Billboard billboard = Billboard.FIXED;
    private Transformation transformation;

    public enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }
}
