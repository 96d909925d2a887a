package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone's Nokia UI API (not served by any registry). The manipulation is a sum
 * of flips (8192 horizontal, 16384 vertical) and a counter-clockwise turn of 0, 90, 180 or 270
 * degrees, the turn applied first; it is drawn through MIDP 2 Graphics.drawRegion.
 */
public class DirectUtils {
    private static final int[] TURNED = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
    private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int degrees = manipulation & 0x1FFF;
                boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
                // A vertical flip is a horizontal one turned half way round.
                if ((manipulation & FLIP_VERTICAL) != 0) {
                    mirror = !mirror;
                    degrees += 180;
                }
                // A mirror after a counter-clockwise turn equals MIDP's mirror before the same
                // turn clockwise; without a mirror the turn is counted clockwise.
                degrees = mirror ? degrees % 360 : (360 - degrees % 360) % 360;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                        (mirror ? MIRRORED : TURNED)[degrees / 90], x, y, anchor);
            }
        };
    }
}
