/*
 * Loading screen that sits between two scenes. startTransition exits the old scene and makes this
 * one current. Each later render loads one image from the target's imagePaths into the canvas
 * sprite pool, draws a progress bar and passes the step to the asset hooks. Once every step is
 * done, it enters the target and makes it current.
 */
package gameengine;

public final class LoadScene extends GameScene {
    GameScene from;
    GameScene to;
    int count;

    public LoadScene(GameCanvas context) {
        this.canvas = context;
    }

    public final void enter() {
    }

    /**
     * A null target returns false before the source is exited. With an empty path list the target
     * is entered at once and no load screen appears. Otherwise this scene becomes current, and
     * render loads one image per frame.
     */
    public final boolean startTransition(GameScene source, GameScene target) {
        if (target == null) {
            return false;
        }
        this.from = source;
        this.to = target;
        if (this.from != null) {
            this.from.exit();
        }
        this.count = this.to.imagePaths.size();
        if (this.count <= 0) {
            switchToNext();
            return true;
        }
        this.canvas.scene = this;
        this.step = 0;
        return true;
    }

    private void loadNextImage() {
        if (this.step < this.count) {
            // One image is loaded per frame; the extra final frame loads nothing.
            String path = (String) this.to.imagePaths.elementAt(this.step);
            this.canvas.allocSprite(path);
        }
    }

    public final void render() {
        loadNextImage();
        int progress = 0;
        if (this.from == this.canvas.levelScene) {
            // The level's own images are released on the second frame, after the first new image
            // has loaded.
            if (this.step == 1) {
                this.canvas.levelScene.releaseLevelImages();
            }
        }
        // Progress is step+1 capped at count, so with count 3 the bar reads 1, 2, 3, 3 over the
        // four frames.
        if (this.step + 1 >= this.count) {
            progress = this.count;
        } else {
            progress = this.step + 1;
        }
        drawProgress(progress, this.count);
        this.step++;
        if (this.to == this.canvas.menuScene) {
            this.canvas.menuScene.loadLeftAssets(this.step);
        } else if (this.to == this.canvas.levelScene) {
            int stage = this.canvas.levelScene.stage;
            this.canvas.menuScene.loadRightAssets(this.step);
            this.canvas.menuScene.loadBossAssets(stage, this.step);
            if (this.step == this.count - 1) {
                this.canvas.levelScene.loadMap(stage);
            }
        }
        // The switch happens on the frame after the last image, so count images take count+1
        // frames. With count 3, the level map loads on the second frame and the target is entered
        // on the fourth.
        if (this.step > this.count) {
            switchToNext();
        }
    }

    public final void exit() {
    }

    public final void onKeyPressed(int k) {
    }

    public final void onKeyReleased(int k) {
    }

    /**
     * The bar fill is (screenWidth/2 - 1) * progress / total; on a 176-wide screen that is 87 * 1
     * / 3 = 29 pixels at progress 1. total is at least 1 here, because startTransition enters the
     * target directly when count is 0.
     */
    private void drawProgress(int progress, int total) {
        this.canvas.graphics.setColor(0);
        this.canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
        this.canvas.graphics.setColor(16777215);
        this.canvas.graphics.setFont(this.canvas.smallFont);
        if (this.to == this.canvas.levelScene) {
            this.canvas.drawOutlinedText(new StringBuffer().append("第").append(String.valueOf(this.canvas.levelScene.stage + 1)).append("关").toString(), (screenWidth - this.canvas.smallFont.stringWidth("第1关")) / 2, (screenHeight / 2) - 30, 16777215, 255, 255, 20);
        }
        this.canvas.drawOutlinedText("载入中...", (screenWidth - this.canvas.smallFont.stringWidth("载入中...")) / 2, (screenHeight / 2) - 10, 16777215, 255, 255, 20);
        this.canvas.graphics.setColor(16290560);
        this.canvas.graphics.fillRoundRect(screenWidth / 4, (screenHeight / 2) + 15, (screenWidth / 2) + 1, 8, 4, 4);
        this.canvas.graphics.setColor(15327986);
        this.canvas.graphics.fillRoundRect((screenWidth / 4) + 1, (screenHeight / 2) + 15 + 1, (screenWidth / 2) - 1, 6, 4, 4);
        this.canvas.graphics.setColor(1732314);
        this.canvas.graphics.fillRoundRect((screenWidth / 4) + 1, (screenHeight / 2) + 15 + 1, (((screenWidth / 2) - 1) * progress) / total, 6, 4, 4);
    }

    private void switchToNext() {
        if (this.to != null) {
            this.to.enter();
            this.canvas.scene = this.to;
        }
    }

}
