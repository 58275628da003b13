/*
 * Stand-in for the Nokia UI API interface of the same name (com.nokia.mid.ui), which
 * no registry serves; only the member the game calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
