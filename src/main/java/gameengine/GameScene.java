/*
 * Base type of every screen the canvas drives. The canvas sets graphics just before render and
 * clears it after, and LoadScene reads imagePaths to preload images before calling enter. The size
 * statics are copied from GameCanvas when this class initializes.
 */
package gameengine;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

abstract class GameScene {
    Graphics graphics;
    Vector imagePaths;
    byte state;
    byte prevState;
    int step;
    static int screenWidth = GameCanvas.screenWidth;
    static int screenHeight = GameCanvas.screenHeight;
    static int centerX = screenWidth / 2;
    static int centerY = screenHeight / 2;
    GameCanvas canvas;

    public GameScene() {
    }

    public abstract void enter();

    public abstract void exit();

    public abstract void onKeyPressed(int keyCode);

    public abstract void onKeyReleased(int keyCode);

    public abstract void render();

}
