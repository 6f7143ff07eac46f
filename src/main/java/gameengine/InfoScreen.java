/*
 * Runs a menu scene as a state machine: render increments step every frame and calls the draw
 * method for the current state, while onKeyPressed and onKeyReleased change the state, tab, view
 * and scroll flags that the next frame reads. Selecting a tab opens the bio, help, contact or
 * thanks page, and the right soft key on the help, contact and bio pages returns to the tab strip.
 * The bio page scrolls by itself, then starts level 0 through loadScene. enter must run before
 * render, because it fetches the images, wraps the intro text and builds the menu animation.
 */
package gameengine;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * state is 0 for the tab strip, 1 for help, 2 for contact, 3 for bio and 4 for thanks; render and
 * onKeyPressed both switch on it.
 */
final class InfoScreen extends GameScene  {
	
	
	
	 //左右滑动相关参数
	byte tabIndex;
	
	final static byte START_TAB = 0;
	final static byte HELP_TAB = 1;
	final static byte CONTACT_TAB = 2;
	final static byte EXIT_TAB = 3;
	
	//左右滑动的方向
	final static byte SLIDE_LEFT = 0;
	final static byte SLIDE_RIGHT = 1;
	
	//视图
	final static byte GAME_MESSAGE_VIEW = 0;
	final static byte CONTROLS_VIEW = 1;
	/**
	 * view picks which text the help page shows, and the left soft key toggles it.
	 */
	byte view;
	/**
	 * scrollOffset is added to every intro line's Y and stays between -17*(lines-9) and 0, so nine
	 * 17-pixel lines fill the 153-pixel clip.
	 */
	int scrollOffset;
	int textY;//记录当前文字Y轴的位置
	
	
	//boss编号
	int bossNumber;
	
	
	//上翻,下翻
	boolean scrollingUp,scrollingDown;
	
	
	boolean introPending = true;
	SpriteSet menuAnimation = null;
	
	
			//定义介绍文字
	String introText = "动作过关游戏。玩家需要操作主角在游戏版面内消灭敌人，游戏总共四关，每关关底会有一个头目，消灭头目则过关。"+
						"主角生命值会在屏幕上显示，如果被攻击则会损失一定的生命值，生命值减到零时主角死亡。人物状态栏有两行能量槽,上"+		
						"面黄色的为体力槽，即玩家生命值;下面的为必杀槽,在游戏中会自动蓄满,分为三阶段,可分别释放三种必杀技,威力逐渐加强。"+		
						"攀爬状态中按当前人物方向的相反斜方向键(即数字键1或3),可以做出弹壁跳跃动作";
	String []controlsText = {
			"导航键上/数字键2:直跳",
			"导航键下/数字键8:下蹲",
			"导航键左右/数字键4,6:",
			"　　主角左右移动",
			"中心键/数字键5:  攻击",
			"数字键7:     必杀",
			"功能左键:     确定",
			"功能右键:    返回",
			"数字键1,3: 　斜跳"
		};
	String[] contactText = {
			"示例互动娱乐","工作室","电话","000－12345678","邮箱：","contact@example.com "
	};
	String[] storyText = {
			"姓名：Ker（凯尔）","性别：女 ","身高：168cm ","血型：B ","职业：特工，受雇于德","国“阿布维拉”军事情","报和反侦察局。"
	};
	String bioText = 
		"凯尔出生于德国慕尼黑一家医院。出生的时候体温只有摄氏32度，比正常人体温少了5度。" +
		"父母给起名叫Celaino(塞拉伊诺)。后来经过变故，父母双亡。Celaino(塞拉伊诺)进入孤儿院，后被SUN博士领养改名为Ker（凯尔）。" +
		"Ker （凯尔）是希腊神话中，负责掌管死亡命运的女神。传说中的希腊女神凯尔出生的时候体温也是32度";
	String [] introLines;
	String [] bioLines;
	
	private ImageHolder arrowImage = null;
	public ImageHolder tabStrip = null;
	private ImageHolder tabArrowImage = null;
	
	/**
	 * Each flag turns false at the last step of its loader, and from then on that loader does
	 * nothing.
	 */
	boolean leftLoadPending = true;
	boolean rightLoadPending = true;
	
	
	//进度条
	int sliderOffset;
	/**
	 * direction and prevTab record the last tab change, so drawTabStrip can slide the old row out
	 * while the new row slides in.
	 */
	byte direction;
	int prevTab;

	
	//人物介绍background
	boolean bioPending = true;
	/**
	 * bioScrollY is the Y of the first bio line; initBioPage sets it near the bottom and each bio
	 * frame lowers it by 6.
	 */
	int  bioScrollY;
	int bioLineY;//记录人物介绍文字当前的Y位置
	
	
	
	/**
	 * Only the image paths are recorded here; no image is read.
	 */
	public InfoScreen(GameCanvas canvas) {
		this.canvas = canvas;
		imagePaths =  new Vector();
		
		imagePaths.addElement("/image/updown.png");
		imagePaths.addElement("/image/story.png");
		imagePaths.addElement("/image/menu.png");
		imagePaths.addElement("/image/arr.png");

	}
	
	
	
	public final void enter() {
		
		//在初始化该场景时,读取其他所需的image数据
		arrowImage = canvas.nextSprite();
		// The second image is fetched but not kept.
		canvas.nextSprite();
		tabStrip = canvas.nextSprite();
		tabArrowImage = canvas.nextSprite();
		  
		
		// introText is set to null after wrapping to width 140, so the flag stops a later enter
		// from wrapping it again.
		if(introPending){
			introLines = canvas.wrapText(introText, 140);
			introText = null;
			introPending = false;
			
			}
		
		
		// Make sure the correct values are set
		resetState();

		menuAnimation = new SpriteSet(canvas);
		menuAnimation.loadImages("/image/menu.rar");
		menuAnimation.loadFrames("/image/menudata.rar");
		

		// Starting the slide at full width shows the current tab already in place, with no slide
		// on entry.
		sliderOffset = tabStrip.getWidth(); 
	  	
	
	}
	
	
	
	/**
	 * Each listed step loads one asset group, and step 12 clears the flag so later calls do
	 * nothing. Load errors are printed and do not reach the caller.
	 */
	public final void loadRightAssets(int loadStep) {
		
		// Steps not listed, such as 1 or 4, load nothing.
		if (rightLoadPending) {
			try {
				switch (loadStep) {
				case 3:
					canvas.npcSprites.loadSheet("/image/npcright1.rar");
					break;
				case 6:
					canvas.gunmanSprites.loadFrames("/image/gunmandata.rar");
					break;
				case 9:
					canvas.playerSprites.loadSheet("/image/pright.rar");
					break;
				case 11:
					canvas.effectSprites.loadImages("/image/bomb.rar");
					canvas.effectSprites.loadFrames("/image/bombdata.rar");				
					break;
				case 12:	
					canvas.slashSprites.loadSheet("/image/lightright.rar");		
					rightLoadPending = false;			
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	
	
	public final void loadLeftAssets(int loadStep) {

			
			// Step 3 clears the flag, which ends left-side loading.
			if(leftLoadPending){			
				try {		
					switch (loadStep) {
					// Step 1 loads nothing, and step 2 loads the left-facing gunman images.
					case 1:
						break;
					case 2:
						canvas.gunmanSprites.loadImages("/image/gunmanleft.rar");
						break;
					case 3:
						leftLoadPending = false;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		
	}

	
	
	private void resetState(){
		state = 0;
		step = 0;
	}
	
	
	/**
	 * Sets the level stage, drops the menu animation and hands control to loadScene, which runs a
	 * transition from this scene to levelScene.
	 */
	private void startLevel(int stage) {
	
		canvas.levelScene.stage = stage;
		step = 0;
		menuAnimation = null;
		canvas.loadScene.enter();
		canvas.loadScene.startTransition(this, canvas.levelScene);
	}
	
	
	
	/**
	 * Step 13 releases bossSprites, and step 15 loads the boss named by bossNumber, e.g. 2 gives
	 * boss20.rar and boss2.rar. Failures are dropped silently.
	 */
	final void loadBossAssets(int stage, int loadStep) {
		bossNumber = stage;
		
		try{
			switch (loadStep) {
			case 13:
				canvas.bossSprites.release();
				break;
				
			case 14:
				break;
				
			case 15:
				canvas.bossSprites.loadImages("/image/boss"+bossNumber+"0.rar");
				canvas.bossSprites.loadFrames("/image/boss"+bossNumber+".rar");
			}
		}catch(Exception e){
		}
	}

	public final void exit() {
		if (canvas != null) {
			canvas.releaseSprites();			
		}
	}

	private void resetScroll() {
		// Opening help always starts at the top of the intro text, in the game message view, with
		// no scroll key held.
		textY = 0;
		scrollOffset = 0;
		view = GAME_MESSAGE_VIEW;	 
		scrollingDown = false;
		scrollingUp = false;
	}
	
	
	
	private void drawTabStrip(){
		// The slide moves 12 pixels per frame and stops at full width, so a 120-pixel strip settles
		// in 10 frames.
		sliderOffset += 12;
		if(sliderOffset>tabStrip.getWidth()){
			sliderOffset = tabStrip.getWidth();
		}
		// step%17 cycles the menu animation through 17 frames.
		menuAnimation.drawFrame(graphics, step%17,screenWidth/2+4,screenHeight/2+20, false);
		// The strip image is a stack of 17-pixel rows, one per tab. The 17-high clip at y 178 shows
		// one row, and 178-tab*17 picks that tab's row. The new tab's row and the previous tab's
		// row are drawn side by side and slide together.
		graphics.setClip((screenWidth-tabStrip.getWidth())/2, 178, tabStrip.getWidth(), 17);
		// Without the strip image, only the side arrows are drawn.
		if(tabStrip.image!=null){
			// With a 120-wide strip on a 176-wide screen the strip starts at x 28; sliding right,
			// the new row moves from -92 to 28 and the old row from 28 to 148.
			if(direction==SLIDE_RIGHT){
				graphics.drawImage(tabStrip.image, (screenWidth-tabStrip.getWidth())/2-tabStrip.getWidth()+sliderOffset, 178-(tabIndex*17), Graphics.TOP|Graphics.LEFT);
				graphics.drawImage(tabStrip.image, (screenWidth-tabStrip.getWidth())/2+sliderOffset, 178-(prevTab*17), Graphics.TOP|Graphics.LEFT);
			}else{
				// 上一滑，从右到左
				graphics.drawImage(tabStrip.image, (screenWidth+tabStrip.getWidth())/2-sliderOffset, 178-(tabIndex*17), Graphics.TOP|Graphics.LEFT);
				graphics.drawImage(tabStrip.image, (screenWidth-tabStrip.getWidth())/2-sliderOffset, 178-(prevTab*17), Graphics.TOP|Graphics.LEFT);
			}
		}
		
		
		// Two 9x14 cells of tabArrowImage, at source x 0 and x 10, sit just outside the left and
		// right edges of the strip.
		canvas.drawSpriteClip(tabArrowImage,(screenWidth-tabStrip.getWidth())/2-12, 180, 9, 14,  0,  0);
		canvas.drawSpriteClip(tabArrowImage,(screenWidth+tabStrip.getWidth())/2+1, 180, 9, 14,  10,  0);
	}
	
	
	private void drawInfoPage(){
		
		
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		
		
		// The down key sets scrollingUp, which moves the text up 10 per frame. With 12 lines the
		// floor is -51, reached on the sixth frame when -60 is clamped. Nine lines or fewer never
		// scroll up.
		if(scrollingUp && introLines.length>9 ){
			scrollOffset -= 10;
			if(scrollOffset < - 17*(introLines.length-9)){
				scrollOffset = -17*(introLines.length-9);
			}
			
		}else if(scrollingDown){
			
			// Scrolling down raises the offset by 10 and stops at 0, the top of the text.
			scrollOffset += 10;
			
			if(scrollOffset >0){
				scrollOffset = 0;
			}

		}
		
		

		graphics.setFont(canvas.smallFont);
		
		if(view == GAME_MESSAGE_VIEW){
			graphics.setColor(0xffffff);
			graphics.drawString("== 游戏介绍 ==", centerX, 4, Graphics.TOP | Graphics.HCENTER);
			graphics.setClip(0, 26, screenWidth, 153);
			for(int i=0;i<introLines.length;i++){
				//每行间隔17像素
				textY = scrollOffset + (26 + 17*i);
				graphics.drawString(introLines[i],16,textY, Graphics.TOP | Graphics.LEFT);
			}
			// The clip is reset before the arrows so they can draw outside the text area.
			graphics.setClip(0, 0, screenWidth, screenHeight);
		   //向下滚动类型的向上箭头
			if(scrollOffset<0){
				// arrowImage holds two halves, and the right half, at source x width/2, shows
				// while the text is scrolled past its top.
				canvas.drawSpriteClip(arrowImage,(screenWidth-arrowImage.getWidth()/2)/2,screenHeight-7,arrowImage.getWidth()/2,arrowImage.getHeight(), arrowImage.getWidth()/2,0);
			}
			//向下滚动类型的向下箭头
			if(scrollOffset>-17*(introLines.length-9)){
				// The left half shows while lines remain below the clip.
				canvas.drawSpriteClip(arrowImage,(screenWidth-arrowImage.getWidth()/2)/2,screenHeight-13,arrowImage.getWidth()/2,arrowImage.getHeight(), 0,0);
			}
		}
		
		//显示按键说明
		if(view == CONTROLS_VIEW){
			
			
			graphics.setColor(0xffffff);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawString("== 操作说明 ==",centerX,8,Graphics.HCENTER|Graphics.TOP);
			for(int i=0;i<controlsText.length;i++){
			// Control lines are 16 pixels apart from y 35 and do not scroll.
			graphics.drawString(controlsText[i], 8, 35+16*i,Graphics.TOP|Graphics.LEFT);
			}
		}
	
		Graphics g = graphics;
		if ("Motorola".equals("Motorola")) {						
			g.drawString("返回",2,
							screenHeight - canvas.smallFont.getHeight()-2,
							Graphics.TOP | Graphics.LEFT);
			g.drawString("翻页",screenWidth -canvas.smallFont.stringWidth("翻页")-2,
					screenHeight - canvas.smallFont.getHeight()-2,
					Graphics.TOP | Graphics.LEFT);	

		} else if ("Motorola".equals("Nokia")
				|| "Motorola".equals("SonyErisson")) {		   
			g.drawString("翻页",2,
					screenHeight - canvas.smallFont.getHeight()-2,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("返回",screenWidth -canvas.smallFont.stringWidth("返回")-2,
					screenHeight - canvas.smallFont.getHeight()-2,
					Graphics.TOP | Graphics.LEFT);
		}
		
	
	}
	
	
	
	private void drawContactPage(){
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xffffff);

		
		graphics.setFont(canvas.smallFont);
		
		// Contact rows are 25 pixels apart, starting at y 30.
		for(int i = 0; i<contactText.length; ++i)
			graphics.drawString(contactText[i], 20, 30+25*i, Graphics.TOP|Graphics.LEFT);
	
		Graphics g = graphics;
		if ("Motorola".equals("Motorola")) {						
			g.drawString("返回", 2, screenHeight-canvas.smallFont.getHeight()-2, Graphics.TOP|Graphics.LEFT);
		} else if ("Motorola".equals("Nokia")|| "Motorola".equals("SonyErisson")) {
			g.drawString("返回",screenWidth-canvas.smallFont.stringWidth("返回")-2,screenHeight-canvas.smallFont.getHeight()-2,Graphics.TOP|Graphics.LEFT);
		}
		
	}
	
	
	
	private void drawThanksPage(){
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setFont(canvas.smallFont);
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xff8000);
		graphics.drawString("感谢使用本产品!", screenWidth/2, centerY, Graphics.HCENTER | Graphics.TOP);
		
		// EXIT_TAB sets step to 0 before entering state 4, so stopped is set on the 31st frame of
		// this page.
		if(step>30){
			canvas.stopped = true;
		}
	}
	
	
	private void initBioPage(){
		if(bioPending){
			bioLines = canvas.wrapText(bioText, 150);
			bioText = null;
			bioPending = false;
			}

			// state 3 is set even when the lines were already wrapped, and bioScrollY restarts 10
			// pixels above the bottom each time.
			state = 3;
			bioScrollY = screenHeight-10;
	}
	
	
	//绘制人物介绍
	private void drawBioPage(){
		
		
			graphics.setFont(canvas.smallFont);	
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(0xffffff);
			
			for(int i=0;i<storyText.length;i++){
				canvas.drawOutlinedText(storyText[i], 8,4+i*17, 0xffffff, 255, 255,Graphics.TOP | Graphics.LEFT);
			}
			
			// Lines are drawn only when their Y is between 110 and 190, and the clip from 130 to
			// 182 trims them further.
			graphics.setClip(0, 130, screenWidth, 52);
			
			for(int i=0;i<bioLines.length;i++){
			// After the loop, bioLineY holds the last line's Y, which the end check below uses.
			bioLineY = bioScrollY + i*17;
			
			if(bioLineY >= 110 && bioLineY <= 190 ){
				canvas.drawOutlinedText(bioLines[i], 10,bioLineY, 0xffffff, 255, 255,Graphics.TOP | Graphics.LEFT);
				}
			}
			
			// The check uses bioLineY from before this decrement. With 20 lines and bioScrollY
			// starting at 198, the last line starts at 198+323=521 and drops below 170 on the 60th
			// frame, which starts the level.
			bioScrollY -= 6;
			if(bioLineY < 170){
		 		startLevel(0);
		 	}
			
			graphics.setClip(0, 0, screenWidth, screenHeight);
			Graphics g = graphics;
			if ("Motorola".equals("Motorola")) {						
				g.drawString("返回", 
								2, screenHeight-canvas.smallFont.getHeight()-2,
								Graphics.TOP|Graphics.LEFT);
				g.drawString("进入",screenWidth-canvas.smallFont.stringWidth("进入")-2,
						screenHeight-canvas.smallFont.getHeight()-2,
						Graphics.TOP|Graphics.LEFT);
		
			} else if ("Motorola".equals("Nokia")|| "Motorola".equals("SonyErisson")) {
				g.drawString("进入",
						2, screenHeight-canvas.smallFont.getHeight()-2,
						Graphics.TOP|Graphics.LEFT);
				g.drawString("返回",screenWidth-canvas.smallFont.stringWidth("返回")-2,
						screenHeight-canvas.smallFont.getHeight()-2,
						Graphics.TOP|Graphics.LEFT);
			}
	}
	
	
	
	public final void onKeyPressed(int keyCode) {
		

			switch (state) {
			case 0: //在START_TAB,HELP_TAB,CONTACT_TAB,EXIT_TAB 中切换
				
				// Keys other than those listed leave the tab strip unchanged.
				switch(keyCode)
				{			
					
						case -4: //右
							prevTab = tabIndex;
							// Left and right wrap round the four tabs: right from EXIT_TAB goes to
							// START_TAB, and left from START_TAB goes to EXIT_TAB.
							tabIndex = (tabIndex==EXIT_TAB)?START_TAB:(byte)(tabIndex+1);				
							// Resetting sliderOffset restarts the slide animation from the old
							// tab.
							sliderOffset = 0;
							direction = SLIDE_RIGHT; //进度条滑向右
							return;
						
						case -3: //左
							prevTab = tabIndex;
							tabIndex = (tabIndex==START_TAB)?EXIT_TAB:(byte)(tabIndex-1);
							sliderOffset = 0;
							direction = SLIDE_LEFT; //进度条滑向左
							return;
						
						case -6: //左软键
						case -5: //中心键
							switch(tabIndex)
							{
								// START_TAB opens the bio page (state 3), and HELP_TAB opens
								// the info page (state 1).
								case START_TAB:
									initBioPage();
									return;
								case HELP_TAB:
									resetScroll();
									state = 1;
									break;
								case CONTACT_TAB:
									state = 2;
									break;
								case EXIT_TAB:
									step = 0;
									state = 4;
									break;
									
							}

					
				}
				
				
				break;
			case 1:
				
				switch(keyCode)
				{
				case -2: //下
					// Each scroll flag stays set until onKeyReleased clears it, so text scrolls
					// only while the key is held.
					scrollingUp = true;
					
					break;
				case -1: //上
					scrollingDown = true;
					break;
				// The left soft key switches between the intro text and the controls list without
				// resetting the scroll.
				case -6:
						 if(view == GAME_MESSAGE_VIEW){
								view= CONTROLS_VIEW;
							}else if(view == CONTROLS_VIEW){
								view= GAME_MESSAGE_VIEW;
							}
				break;
				case -7: //右软键
					// After resetState this falls through to default and returns, leaving state 0.
					resetState();
					
				default:
					return;
				}
				break;
			
			case 2:
				switch(keyCode)
				{
				// Only the right soft key acts here, returning to the tab strip.
				case -7:					
					resetState();
				}
				break;
				
			case 3:
				switch(keyCode)
				{
				case -7:					
					resetState();
					break;
				case -6:
					// The left soft key skips the scrolling bio and starts level 0 at once.
					startLevel(0);
				}
				break;	
				

	}
		
	}
	
	
	
	public final void onKeyReleased(int keyCode) {
	
		// Releasing up or down stops scrolling, and releases in other states are ignored.
		if(state == 1){
			switch(keyCode){
				case -2:
					scrollingUp = false;
	
					break;
				case -1:
					scrollingDown = false;
				
						}
			}

	}
	
	

	public final void render() {

		// step counts frames in every state. It drives the menu animation and the thanks-page
		// timer.
		step++; 

		// Each state has one draw method, and a state outside 0 to 4 draws nothing.
		switch (state) {
		
		//绘制进度条状下拉列表
		case 0:
					
			drawTabStrip();		
			return;
		
		//绘制游戏介绍和键盘说明	
		case 1:
			drawInfoPage();
			return;
		
		//绘制联系方式	
		case 2:
			drawContactPage();
			return;		
		
		//绘制人物介绍
		case 3:		
			drawBioPage();
			return;
			
		//绘制感谢使用本产品	
		case 4:
			drawThanksPage();
			return;
			
	}
	}
}
