// Stand-in for the phone maker's UI extension com.nokia.mid.ui, which no registry serves: only the
// members GameScreen calls. DirectUtils draws the flips for real through MIDP 2.0's drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
