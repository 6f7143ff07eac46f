/*
 * Runs the main menu as a small state machine kept in the inherited direction field: 0 is the menu
 * with a sliding label strip and hero animation, 1 the scrolling help pages, 2 the credits, 3 the
 * hero profile, and 4 a farewell that requests exit. keyPressed moves between states, and reset,
 * called once per frame, advances timer and draws the current state. Drawing relies on the holders
 * and animation that update creates. The class also supplies per-step load hooks that the loading
 * screen calls with its step counter, and startLevel hands off to that loading screen.
 */
package gameengine;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

class MenuScreen extends GameObject
{
	static final byte VALUE_0 = 0x00;
	static final byte VALUE_1 = 0x01;
	static final byte VALUE_2 = 0x02;
	static final byte VALUE_3 = 0x03;
	static final byte VALUE_4 = 0x04;
	static final byte VALUE_28 = 0x1c;
	static final byte VALUE_16 = 0x10;
	static final byte VALUE_10 = 0x0a;
	static final byte VALUE_4_SECOND = 0x04;
	
	byte selection;					// 游戏开始时候的选项
	byte helpPage;					// 表示0:游戏介绍;1:操作说明
	/**
	 * Vertical shift of the story text, kept between 0 and -16 times the number of lines beyond
	 * 10.
	 */
	int scrollOffset;
	int textY;
	int level;
	boolean scrollingDown;
	boolean scrollingUp;
	/*变量部分*/
	//游戏介绍文本是否还需拆分
	boolean storyPending = true;
	//动画部分
	SpriteSheet animation = null;
	//菜单说明的文本
	String storyText = "动作过关游戏。玩家需要操作主角在游戏版面内消灭敌人，游戏总共四关，每关关底会有一个头目，消灭头目则过关。主角生命值会在屏幕上显示，如果被攻击则会损失一定的生命值，生命值减到零时主角死亡。人物状态栏有两行能量槽,上面黄色的为体力槽，即玩家生命值;下面的为必杀槽,在游戏中会自动蓄满,分为三阶段,可分别释放三种必杀技,威力逐渐加强。攀爬状态中按当前人物方向的相反斜方向键(即数字键1或3),可以做出弹壁跳跃动作";
	//操作说明文本列表
	String[] controlsHelp =
	{ 
			"导航键上/数字键2:直跳",
			"导航键下/数字键8:下蹲",
			"导航键左右/数字键4,6:",
			"　　　　　主角左右移动",
			"中心键/数字键5:  攻击",
			"数字键7:     必杀",
			"功能左键:     确定",
			"功能右键:    返回",
			"数字键1,3: 　斜跳"
	};
	String[] credits =
	{ 
			"示例工作室",
			"电话",
			"000－00000000",
			"邮箱：",
			"contact@mail.example "
	};
	/*图标部分*/
	private ImageHolder scrollArrow	= null;	// 翻页标志
	private ImageHolder cursorSprite = null;
	public ImageHolder tabStrip = null;
	private ImageHolder buttonSprite = null;	// 按钮
	/*资源加载部分*/
	//左右方向的资源是否还需加载
	boolean leftLoaded = true;
	/**
	 * Like leftLoaded, this clears at the last step of its loader, so later loading passes skip
	 * those loads.
	 */
	boolean rightLoaded = true;
	
	/**
	 * Pixels the menu label strip has slid so far; 0 starts a slide, and tabStrip width means
	 * the slide has finished.
	 */
	int slideOffset;
	/**
	 * 1 when the last move stepped the selection forward, so the new label enters from the left; 0
	 * when it stepped back.
	 */
	byte direction2;
	/**
	 * Label sliding out of view during a strip slide.
	 */
	int previousSelection;
	/*显示简介部分*/
	//简介文本是否还需拆分
	boolean introPending = true;
	//调整起始位置
	int introY;
	//最后一行文本的位置
	int introLastY;
	int introStep;
	//显示主角信息
	String[] profile =
	{ 
			"姓名：Ker（凯尔）",
			"性别：女 ",
			"身高：168cm ",
			"血型：B ",
			"职业：特工，受雇于德国“阿",
			"布维拉”军事情报和反侦察局。",
			"简介："
	};
	//介绍内容
	String introText = "凯尔出生与德国慕尼黑一家医院。出生的时候体温只有摄氏32度，比正常人体温少了5度。父母给起名叫Celaino(塞拉伊诺)。后来经过变故，父母双亡。Celaino(塞拉伊诺)进入孤儿院，后被SUN博士领养改名为Ker（凯尔）。Ker （凯尔）是希腊神话中，负责掌管死亡命运的女神。传说中的希腊女神凯尔出生的时候体温也是32度";
	/**
	 * Story text split by game.readLines into lines for the help page.
	 */
	String[] storyLines;
	String[] introLines;
	
	public MenuScreen(GameCanvas game)
	{
		this.game = game;
		//菜单栏目中添加需要加载的图片
		imagePaths = new Vector<String>();
		// These four paths set the loading screen's step count when this menu is the screen being
		// loaded.
		imagePaths.addElement("/image/updown.png");
		imagePaths.addElement("/image/story.png");
		imagePaths.addElement("/image/menu.png");
		imagePaths.addElement("/image/arr.png");
	}
	
	public void update()
	{
		scrollArrow = game.newImageHolder();
		cursorSprite = game.newImageHolder();
		tabStrip = game.newImageHolder();
		buttonSprite = game.newImageHolder();
		// 第一次进入时拆分游戏介绍文本
		if (storyPending)
		{
			storyLines = game.readLines(storyText, 140);
			// Dropping the source together with clearing the flag keeps the split to the first
			// call.
			storyText = null;
			storyPending = false;
		}

		// Returns to the menu state with timer at 0.
		resetTimers();
		//animation的实例化
		animation = new SpriteSheet(game);
		//加载菜单动画
		animation.loadImages("/image/menu.rar");
		animation.loadAnimData("/image/menudata.rar");
		// Starting at full width means no slide is in progress when the menu appears.
		slideOffset = tabStrip.getWidth();
		 
	}
	
	/**
	 * step is the loading screen's timer after its increment; only steps 3, 6, 9, 11 and 12 load
	 * anything, and after step 12 the group is skipped on later passes.
	 */
	public void loadStageAssets(int step)
	{
		if (rightLoaded)
		{
			try
			{
				switch (step)
				{
					case 3:
						game.npcSprites.loadFrames("/image/npcright1.rar");
						break;
					case 6:
						game.gunmanSprites.loadAnimData("/image/gunmandata.rar");
						break;
					case 9:
						game.playerSprites.loadFrames("/image/pright.rar");
						break;
					case 11:
						game.effectSprites.loadImages("/image/bomb.rar");
						game.effectSprites.loadAnimData("/image/bombdata.rar");
						break;
					case 12:
						game.slashSprites.loadFrames("/image/lightright.rar");
						rightLoaded = false;
						break;
	
					default:
						break;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Loads the gunman's left-facing images at step 2 and clears leftLoaded at step 3, so this
	 * works only the first time the menu is loaded.
	 */
	public void preloadLeft(int step)
	{
		if (leftLoaded)
		{
			try
			{
				switch (step)
				{
					case 2:	
						//加载枪手左方向动作
						game.gunmanSprites.loadImages("/image/gunmanleft.rar");
						break;

					case 3:
						leftLoaded = false;
						break;
						
					
					default:
						break;
				}

			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Setting direction to 0 is how each back key in states 1 to 3 returns to the menu.
	 */
	public void resetTimers()
	{
		direction = 0;
		timer = 0;
	}
	
	/**
	 * Drops the menu animation and lets the loading screen load the level screen with this menu as
	 * the previous screen; that screen then calls loadStageAssets and loadBoss with each step.
	 */
	public void startLevel(int stage)
	{
		game.levelScreen.levelIndex = stage;
		timer = 0;
		animation = null;
		game.loadingScreen.update();
		game.loadingScreen.begin(this, game.levelScreen);
	}
	
	/**
	 * step is the loading step, so the release runs before the load on step 15. With level 2, for
	 * example, this loads "/image/boss20.rar" and "/image/boss2.rar".
	 */
	void loadBoss(int stageNo, int step)
	{
		level = stageNo;

		try
		{
			switch (step)
			{
				case 13:
					//释放boss的动画
					game.bossSprites.release();
					break;

				case 15:							//加载boss的动画资源
					game.bossSprites.loadImages("/image/boss" + level + "0.rar");
					game.bossSprites.loadAnimData("/image/boss" + level + ".rar");
					
					break;

				default:
					break;
			}
		}
		catch (Exception ex)
		{
		}
	}

	//重画方法
	public void render()
	{
		if (game != null)
		{
			game.repaint();
		}
	}

	/**
	 * Entry into the help state starts on the first page, at the top, with no scroll key held.
	 */
	private void resetScroll()
	{
		textY = 0;
		scrollOffset = 0;
		helpPage = 0;
		scrollingUp = false;
		scrollingDown = false;
	}

	private void drawHeroAnimation()
	{
		// The slide advances 12 pixels per frame, clamped to the strip width. With a strip 60 wide
		// on a 240 screen the clip starts at x 90; moving forward, the new label is drawn at 30
		// and the old at 90 when slideOffset is 0, and at 90 and 150 after five frames.
		slideOffset += 12;

		if (slideOffset > tabStrip.getWidth())
		{
			slideOffset = tabStrip.getWidth();
		}

		// timer % 17 cycles through 17 animation frames.
		animation.drawFrame(graphics, timer % 17, screenWidth / 2 + 4, screenHeight / 2 + 20, false);
		// The 17-pixel clip shows one label row; the strip is shifted up 17 pixels per selection,
		// so selection 2 exposes rows 34 to 50 of the image.
		graphics.setClip((screenWidth - tabStrip.getWidth()) / 2, 178, tabStrip.getWidth(), 17);
		
		if (tabStrip.image != null)
		{ 
			if (direction2 == 1)
			{
				graphics.drawImage(tabStrip.image, (screenWidth - tabStrip.getWidth()) / 2 - tabStrip.getWidth() + slideOffset, 178 - selection * 17, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(tabStrip.image, (screenWidth - tabStrip.getWidth()) / 2 + slideOffset, 178 - previousSelection * 17, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				graphics.drawImage(tabStrip.image, (screenWidth + tabStrip.getWidth()) / 2 - slideOffset, 178 - selection * 17, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(tabStrip.image, (screenWidth - tabStrip.getWidth()) / 2 - slideOffset, 178 - previousSelection * 17, Graphics.TOP | Graphics.LEFT);
			}
		}

		//左右方向键
		game.drawHolder(buttonSprite, (screenWidth - tabStrip.getWidth()) / 2 - 12, 180, 9,
				14, VALUE_0, 0);
		game.drawHolder(buttonSprite, (screenWidth + tabStrip.getWidth()) / 2 + 1, 180, 9, 14,
				10, 0);
	}

	private void drawHelpPage()
	{
		//滚动文本移动速度
		final int scrollStep = 6;

		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		// 文本向下滚动
		if (scrollingDown && storyLines.length > 10)
		{
			// Scrolling down happens only with more than 10 lines, since 10 lines of 16 pixels
			// fill the 160-pixel clip; with 14 lines scrollOffset stops at -64.
			scrollOffset -= scrollStep;
			//文本总长度减去10，把文字能放在一起
			if (scrollOffset < -16 * (storyLines.length - 10))
			{
				scrollOffset = -16 * (storyLines.length - 10);
			}
		}
		// 文本向上滚动
		else
		{
			// Reached only when the down branch is not taken, so holding both keys scrolls down
			// while there is room.
			if (scrollingUp)
			{
				scrollOffset += scrollStep;

				if (scrollOffset > 0)
				{
					scrollOffset = 0;
				}
			}
		}

		graphics.setFont(game.font);

		if (helpPage == 0)
		{
			final int textX = 16;

			graphics.setColor(0xffffff);
			graphics.drawString("== 游戏介绍 ==", centerX, 8, Graphics.TOP | Graphics.HCENTER);
			 
			graphics.setClip(0, 28, screenWidth, 160);

			for (int i = 0; i < storyLines.length; i++)
			{ 
				// Each line sits 16 pixels below the previous one, starting at the clip top 28
				// plus the scroll shift.
				textY = scrollOffset + (28 + 16 * i);
				graphics.drawString(storyLines[i], textX, textY, Graphics.TOP | Graphics.LEFT);
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);

			// Scrolled away from the top, so the indicator from the right half of the arrow image
			// is drawn.
			if (scrollOffset < 0)
			{
				game.drawHolder(scrollArrow, (screenWidth - scrollArrow.getWidth() / 2) / 2, screenHeight
						- 7, scrollArrow.getWidth() / 2, scrollArrow.getHeight(), scrollArrow.getWidth() / 2,
						0);
			}
			
			// Shown while text remains below the clip; with 10 or fewer lines the bound is 0 or
			// positive, so it never shows.
			if (scrollOffset > -16 * (storyLines.length - 10))
			{
				game.drawHolder(scrollArrow, (screenWidth - scrollArrow.getWidth() / 2) / 2, screenHeight
						- 13, scrollArrow.getWidth() / 2, scrollArrow.getHeight(), 0, 0);
			}
		}

		if (helpPage == 1)
		{
			graphics.setColor(0xffffff);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawString("== 操作说明 ==", centerX, 8, Graphics.TOP | Graphics.HCENTER);
			 
			for (int i = 0; i < controlsHelp.length; i++)
			{
				graphics.drawString(controlsHelp[i], 8, 35 + 16 * i, Graphics.TOP | Graphics.LEFT);
			}
		}

		if ("SonyErisson".equals("Motorola"))
		{
			graphics.drawString("返回", 2, screenHeight - game.font.getHeight() - 2, Graphics.TOP
					| Graphics.LEFT);
			graphics.drawString("翻页", screenWidth - game.font.stringWidth("翻页") - 2, screenHeight
					- game.font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
		}
		
		else if ("SonyErisson".equals("Nokia") || "SonyErisson".equals("SonyErisson"))
		{
			graphics.drawString("翻页", 2, screenHeight - game.font.getHeight() - 2, Graphics.TOP
					| Graphics.LEFT);
			graphics.drawString("返回", screenWidth - game.font.stringWidth("返回") - 2, screenHeight
					- game.font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	private void drawCredits()
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xffffff);
		graphics.setFont(game.font);
		
		for (int i = 0; i < credits.length; i++)
		{
			graphics.drawString(credits[i], 20, 40 + 25 * i, Graphics.TOP | Graphics.LEFT);
		}

		if ("SonyErisson".equals("Motorola"))
		{
			graphics.drawString("返回", 2, screenHeight - game.font.getHeight() - 2, Graphics.TOP
					| Graphics.LEFT);
		}
		
		else if ("SonyErisson".equals("Nokia") || "SonyErisson".equals("SonyErisson"))
		{
			graphics.drawString("返回", screenWidth - game.font.stringWidth("返回") - 2, screenHeight
					- game.font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	private void drawThanks()
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setFont(game.font);
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xFF8000);
		graphics.drawString("感谢使用本产品!", screenWidth / 2, centerY, Graphics.TOP | Graphics.HCENTER);
		 
		// timer is zeroed on entry to this state and reset increments it first, so exit is
		// requested on the 31st frame.
		if (timer > 30)
		{
			game.exitRequested = true;
		}
	}

	//从菜单到简介
	void openIntro()
	{
		// Splits the intro text only on first use, then drops the source.
		if (introPending)
		{
			introLines = game.readLines(introText, 150);
			introText = null;
			introPending = false;
		}
	
		direction = 3;
		// Starts the text below the clip, which spans y 110 to 190, so it scrolls into view.
		introY = screenHeight - 10;
		introStep = 0;
	}
	//主角简介
	void drawProfile()
	{
		graphics.setFont(game.font);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xffffff);
		
		for (int i = 0; i < profile.length; i++)
		{
			game.drawText(profile[i], 8, 5 + i * 14, 0xffffff, 0xff, 0xff, Graphics.LEFT | Graphics.TOP);
		}
		
		graphics.setClip(0, 110, screenWidth, 80);
		for (int i = 0; i < introLines.length; i++)
		{
			// After the loop introLastY holds the last line's y; the text moves up 2 pixels per
			// frame until that line reaches 175 or above.
			introLastY = introY + 16 * i;
			game.drawText(introLines[i], 10, introLastY, 0xffffff, 0xff, 0xff, Graphics.LEFT | Graphics.TOP);
		}
		
		if (introLastY > 175)
		{
			introY -= 2;
		}
		
		graphics.setClip(0, 0, screenWidth, screenHeight);
		
		if ("SonyErisson".equals("Motorola"))
		{
			graphics.drawString("返回", 2, screenHeight - game.font.getHeight() - 2, Graphics.TOP
					| Graphics.LEFT);
			graphics.drawString("进入", screenWidth - game.font.stringWidth("进入") - 2, screenHeight
					- game.font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
		}
		else if ("SonyErisson".equals("Nokia") || "SonyErisson".equals("SonyErisson"))
		{
			graphics.drawString("进入", 2, screenHeight - game.font.getHeight() - 2, Graphics.TOP
					| Graphics.LEFT);
			graphics.drawString("返回", screenWidth - game.font.stringWidth("返回") - 2, screenHeight
					- game.font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Keys are read per state: -6 and -5 confirm in the menu, -6 also flips help pages and starts
	 * level 0 from the profile, -7 goes back, -4 and -3 step the selection forward and back with
	 * wrap-around, and -2 and -1 start scrolling in help.
	 */
	public void keyPressed(int key)
	{
		switch (direction)
		{
			case VALUE_0:
				//设置按键，滑动菜单小人
				switch (key)
				{
					// 左软键/中心键: 确定
					case -6:
					case -5:
						switch (selection)
						{
							case VALUE_0:
								// The first item goes to the profile; starting the game happens
								// from there with -6.
								openIntro();
								break;

							case VALUE_1:
								resetScroll();
								direction = VALUE_1;
								break;

							case VALUE_2:
								direction = VALUE_2;
								break;

							case VALUE_3:
								// Zeroes timer so the farewell screen's exit countdown starts
								// fresh.
								timer = 0;
								direction = VALUE_4;
								break;

							default:
								break;
						}
						break;

					case -4:
						previousSelection = selection;
						if (selection == VALUE_3)
						{
							selection = VALUE_0;
						}
						else
						{
							++selection;
						}
						// Restarting the slide from 0 animates the old label out and the new one
						// in.
						slideOffset = 0;
						direction2 = 1;
						break;

					case -3:
						previousSelection = selection;
						if (selection == VALUE_0)
						{
							selection = VALUE_3;
						}
						else
						{
							--selection;
						}
						slideOffset = 0;
						direction2 = 0;
						break;

					default:
						break;
				}
				break;

			case VALUE_1:

				switch (key)
				{
					// 右软键: 返回
					case -7:
						resetTimers();
						break;

					// 左软键: 翻页
					case -6:
						if (helpPage == 0)
						{
							helpPage = 1;
						}
						else
						{ 
							if (helpPage == 1)
							{
								helpPage = 0;
							}
						}
						break;

					case -2:
						scrollingDown = true;
						break;

					case -1:
						scrollingUp = true;
						break;

					default:
						break;
				}

				break;

			case VALUE_2:
				switch (key)
				{
					case -7:
						resetTimers();
						break;

					default:
						break;
				}
				break;

			case VALUE_3:
				switch (key)
				{
					case -6:
						startLevel(0);
						break;

					case -7:
						resetTimers();
						break;

					default:
						break;
				}
				break;

			default:
				break;
		} 
	}

	/**
	 * Scrolling runs only while a key is held; releasing clears the matching flag.
	 */
	public void keyReleased(int key)
	{
		if (direction == VALUE_1)
		{
			switch (key)
			{
				case -2:
					scrollingDown = false;
					break;

				case -1:
					scrollingUp = false;
					break;

				default:
					break;
			}
		}
	}

	public void reset()
	{ 
		// timer increments before drawing, so the animation frame and exit countdown see the new
		// value.
		++timer;
		switch (direction)
		{
			case VALUE_0:
				drawHeroAnimation();
				break;

			case VALUE_1:
				drawHelpPage();
				break;

			case VALUE_2:
				drawCredits();
				break;

			case VALUE_3:
				drawProfile();
				break;

			case VALUE_4:
				drawThanks();
				break;

			default:
				break;
		} 
	}			 
}
