/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It is only a
 * Canvas that asks for full-screen mode, so that the game's canvas builds and runs on MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
