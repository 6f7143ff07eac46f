/*
 * Shows a progress bar while the next screen's images load, one per frame. begin records both
 * screens and the step count, and makes this screen current. Each reset call then loads one asset,
 * draws the bar, bumps the inherited timer and runs the menu or level step hooks. Once timer
 * passes the step count, finish activates the next screen.
 */
package gameengine;

import javax.microedition.lcdui.Graphics;

public class LoadingScreen extends GameObject
{
	GameObject previous;
	GameObject next;
	int stepCount;
	
	public LoadingScreen(GameCanvas game)
	{
		this.game = game;
	}
	
	public void update()
	{
		// do nothing
	}
	
	/**
	 * With an empty image list the next screen is activated at once and the bar never shows.
	 */
	public boolean begin(GameObject previousScreen, GameObject nextScreen)
	{
		if (nextScreen == null)
		{
			return false;
		}

		previous = previousScreen;
		next = nextScreen;
 
		if (previous != null)
		{
			previous.render();
		}
		
		stepCount = nextScreen.imagePaths.size();
		
		if (stepCount <= 0)
		{
			finish();
		}
		else
		{
			game.currentScreen = this;
			timer = 0;
		}
		
		return true;
	}
	
	private void loadNextAsset()
	{
		if (timer < stepCount)
		{
			String name = (String) next.imagePaths.elementAt(timer);
			game.loadAsset(name);
		}
	}
	
	public void reset()
	{
		loadNextAsset();
		
		if (previous == game.levelScreen && timer == 1)
		{
			game.levelScreen.load();
		}
		
		// Clamped so the extra frame after the last asset still shows a full bar; with 4 steps,
		// finish runs on the fifth call.
		int progress = timer + 1;
		
		if (progress > stepCount)
		{
			progress = stepCount;
		}
		
		drawLoadingBar(progress, stepCount);
		
		timer++;
		
		if (next == game.menuScreen)
		{
			game.menuScreen.preloadLeft(timer);
		}
		else if (next == game.levelScreen)
		{
			int stage = game.levelScreen.levelIndex;
			
			game.menuScreen.loadStageAssets(timer);
			game.menuScreen.loadBoss(stage,timer);
			
			// timer is already incremented here, so with 14 steps the level starts on the call
			// that loaded index 12.
			if (timer == (stepCount -1))
			{
				
				game.levelScreen.start(stage);
			}
		}
		
		if (timer > stepCount)
		{
			finish();
		}
	}
	
	public void onHide()
	{
		// do nothing
	}
	
	public void render()
	{
		// do nothing
	}
	
	public void keyPressed(int key)
	{
		// do nothing
	}
	
	public void keyReleased(int key)
	{
		// do nothing
	}
	
	private void drawLoadingBar(int done, int total)
	{
		game.backBuffer.setColor(0);
		game.backBuffer.fillRect(0, 0, screenWidth, screenHeight);
		game.backBuffer.setColor(0xffffff);
		game.backBuffer.setFont(game.font);
		
		if (next == game.levelScreen)
		{
			game.drawText("第" + String.valueOf(game.levelScreen.levelIndex + 1) + "关", (screenWidth - game.font.stringWidth("第1关")) / 2, screenHeight / 2 - 30, 0xffffff, 0xff, 0xff, Graphics.LEFT | Graphics.TOP);		 
		}
		
		game.drawText("载入中...", (screenWidth - game.font.stringWidth("载入中...")) / 2, screenHeight / 2 - 10, 0xffffff, 0xff, 0xff, Graphics.LEFT | Graphics.TOP);		 

		game.backBuffer.setColor(0xf89300);
		game.backBuffer.fillRoundRect(screenWidth / 4, screenHeight / 2 + 15, screenWidth / 2 + 1, 8, 4, 4);
		game.backBuffer.setColor(0xe9e2f2);
		game.backBuffer.fillRoundRect(screenWidth / 4 + 1, screenHeight / 2 + 15 + 1, screenWidth / 2 - 1, 6, 4, 4);
		game.backBuffer.setColor(0x1a6eda);
		// With screenWidth 240 the inner width is 119, so 2 of 4 steps fills 59 pixels.
		game.backBuffer.fillRoundRect(screenWidth / 4 + 1, screenHeight / 2 + 15 + 1, (screenWidth / 2 - 1) * done / total, 6, 4, 4);
	}
	
	private void finish()
	{
		if (next != null)
		{
			// Runs before the switch so the next screen is set up before its first frame.
			next.update();
			game.currentScreen = next;
		}
	}
}
