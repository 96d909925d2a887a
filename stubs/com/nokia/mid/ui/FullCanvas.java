package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI API (not served by any registry): a plain MIDP Canvas.
 */
public abstract class FullCanvas extends Canvas {
}
