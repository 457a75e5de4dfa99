/*
 * Checks that the texture hook keeps a controller's visual and a disk preview as separate item
 * displays at one spot, and returns the existing one when either is spawned there again.
 */
package net.norvano.infa_storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.entity.ItemDisplay;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextureHookTest {
    @TempDir
    Path folder;

    @Test
    void theControllerVisualAndADiskPreviewAreSeparateDisplaysEachReused() throws Exception {
        Harness host = new Harness(folder);
        TextureHook hook = host.plugin.getTextureHook();
        host.placeController();
        // Picking the first display relies on placing the controller having spawned the only item
        // display in the fresh world.
        ItemDisplay visual = host.world.getEntitiesByClass(ItemDisplay.class).get(0);
        Location at = host.controller.getLocation();
        ItemDisplay preview = hook.spawnDiskPreview(at, host.plugin.createStorageDiskItem(128));
        assertNotSame(visual, preview);
        // A second preview at the same spot returns the existing display, even though it holds a
        // 256 disk instead of 128.
        assertSame(preview, hook.spawnDiskPreview(at, host.plugin.createStorageDiskItem(256)));
        assertSame(visual, hook.spawnControllerVisual(at, host.plugin.createControllerItem()));

        // A preview spawned first is not taken for the controller visual either.
        Location other = new Location(host.world, 0, 64, 3);
        ItemDisplay otherPreview = hook.spawnDiskPreview(other, host.plugin.createStorageDiskItem(128));
        assertNotSame(otherPreview, hook.spawnControllerVisual(other, host.plugin.createControllerItem()));
        // The four displays are the visual and preview at the controller, plus the preview and a
        // new visual at the other spot.
        assertEquals(4, host.world.getEntitiesByClass(ItemDisplay.class).size());
    }
}
