// Stand-in for the phone maker's UI extension com.nokia.mid.ui, which no registry serves: only the
// member GameScreen calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    /** Wraps the Graphics so that drawImage can mirror the whole image with Sprite's transforms. */
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                // Both flips give TRANS_MIRROR ^ TRANS_MIRROR_ROT180, which is TRANS_ROT180 (2 ^ 1
                // = 3). Rotation bits are ignored here, while Nokia's DirectGraphics also rotates.
                int transform = ((manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : 0)
                        ^ ((manipulation & FLIP_VERTICAL) != 0 ? Sprite.TRANS_MIRROR_ROT180 : 0);
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
