/* Stand-in for the Paper server API: a display's translation, rotations and scale. */
package org.bukkit.util;

import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class Transformation {
    private final Vector3f translation;
    private final AxisAngle4f leftRotation;
    private final Vector3f scale;
    private final AxisAngle4f rightRotation;

    public Transformation(Vector3f translation, AxisAngle4f leftRotation, Vector3f scale, AxisAngle4f rightRotation) {
        this.translation = translation;
        this.leftRotation = leftRotation;
        this.scale = scale;
        this.rightRotation = rightRotation;
    }
}
