package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics: only drawImage with the manipulations that
 * GameMidlet.orientationCode gives (90 turns a quarter counter-clockwise, 8192 flips x, 16384
 * flips y, and their sums), drawn with MIDP 2.0's drawRegion. Each transform maps a point as
 * GameMidlet.packOrientation does.
 */
public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
    }

    private static int transform(int manipulation) {
        switch (manipulation) {
            case 90: return Sprite.TRANS_ROT270;
            case 8192: return Sprite.TRANS_MIRROR;
            case 16384: return Sprite.TRANS_MIRROR_ROT180;
            case 24576: return Sprite.TRANS_ROT180;
            case 8282: return Sprite.TRANS_MIRROR_ROT90;
            case 16474: return Sprite.TRANS_MIRROR_ROT270;
            case 24666: return Sprite.TRANS_ROT90;
            // Nokia's 180 and 270 land here and are drawn unturned, while the Nokia API rotates
            // them.
            default: return Sprite.TRANS_NONE;
        }
    }
}
