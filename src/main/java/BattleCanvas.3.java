import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Game canvas: title, menu, pause and result screens, the stage start and loading screens,
// and the in-round playfield and HUD.
public final class BattleCanvas extends Canvas implements Runnable 
{
	public Player player = null;
	public Display display;
	public Timer timer;
	public boolean running = true;
	public boolean needsRedraw;
	public boolean gameOver = false;


	public int state;
	public int aiCounter;
	public byte[] saveData = new byte[29];

	public int pageSize = 0;
	public String[] labels;
	public static String[] cannonNames;
	public static String[] labels2;
	public static String[] labels3;
	public static int lastHeight;
	public Image numberImage = null;
	public Image gaugeImage = null;
	public Image cannonImage;
	public Image cannonImage2;
	public Image backBuffer;
	public Image itemShopImage;
	public int screenWidth;
	public int screenHeight;
	public int cursorX;
	public int titleY;
	public int lineHeight;
	public int hudY;
	public int helpSelection;
	public int power;
	public int itemSelection;
	public int angle;
	public int currentPlayer2;
	public int cursorY;
	public int scrollOffset;
	public int groundY;
	public int dragX;
	public int frameTick;
	public int gameState;
	public int blastRadius2;
	public int aiLevel;
	public int bonus;
	public int shotCount;
	public int aimX;
	public int aimY;
	public boolean shotFired;
	public boolean ended;
	public int[] chosenWeapon = new int[2];
	public Image etcImage;
	public Image cursorImage;
	public Image explosionShadow;

	public int cameraX;
	public int cameraY;


	public int currentPlayer;
	public int coins;
	public int fuel;

	public int fireDelay;
	public int statPlayer;

	public int[] health = new int[2];


	public int[] aimAngles = new int[2];
	public int[] selectedItems = new int[2];
	public int activeIndex;
	public int[] fireFrame = new int[2];
	public int[] angles = new int[2];

	public int[] cash = new int[2];

	public int[] energyLevels = new int[2];
	public int[] ammo = new int[2];
	public int[] tankX = new int[2];
	public int[] posY = new int[2];
	public int[] directions = new int[2];

	public boolean aiming2;
	public boolean firing;

	public boolean isExploding;
	public boolean isHit;

	public boolean hitTank;
	public boolean fullRedraw = false;
	
	public long lastInputTime;
	public long lastRepaint;
	public static final int[] powerSteps;
	public int[][] itemCosts = new int[2][11];
	public int[][] itemCounts = new int[2][10];
	public static final int[][] tankShotOffsets;

	public int[][] ammoCounts = new int[2][2];

	public int viewHeight; 
	public int hudHeight; 
	public int[][] aimCos = new int[2][5]; 
	public int[][] aimSin = new int[2][5]; 
	
	public static final int[] tankWidths;
	public static final int[] tankHealths; 
	public static final int[] tankSpeeds;


	public Font font;
	public int shotPowerMedium = 3;
	public int textSlot5 = 5;
	public int shotPowerHigh = 6;
	public int idleTicks;

	// Each drawing routine only runs while its value matches SplashCanvas.guardValues
	public static int gate0 = 56402;
	public static int gate3 = 62318;
	public static int gate4 = 49089;
	public static int gate5 = 37188;
	public static int gate6 = 57466;

	public static int gate7 = 31005;
	
	private void drawTitleLogo(Graphics graphics) {
		if(gate4!= SplashCanvas.guardValues[4])
		{
			return;
		}
		for(;;) 
		{
			graphics.setColor(255,255,255);
			break;
		
		}

		graphics.fillRect(0,0,screenWidth  , screenHeight);

		if(explosionShadow==null)
			explosionShadow = loadImage("/title.png");

		for(;;) 
		{
			drawClippedImage(graphics,explosionShadow,(screenWidth - 38)/2,(screenHeight - 73)/2, 38, 73, 98, 102);

			break;
		}

		// callSerially queues this canvas's run() after the current repaint, which keeps the intro
		// screens advancing.
		display.callSerially(this);

	}
	private void drawIntro(Graphics graphics) {
		if(gate6!= SplashCanvas.guardValues[6])
		{
			return;
		}
		graphics.setColor(255,255,255);
		graphics.fillRect(0,0,screenWidth   , screenHeight);

		drawClippedImage(graphics,explosionShadow,(screenWidth-80)/2,(screenHeight-50)/2,80,50,0,127);
		aimX = 1;
		display.callSerially(this);

	}
	private void drawTitleScreen(Graphics graphics) {

		if(gate5!= SplashCanvas.guardValues[5])
		{
			return;
		}
		graphics.setColor(0,0,0);
		graphics.fillRect(0,0,screenWidth   , screenHeight);
		if(explosionShadow==null)
			explosionShadow = loadImage("/title.png");
 

		drawClippedImage(graphics,explosionShadow,(screenWidth-114)/2,(screenHeight-102)/2,114,102,0,0);
		display.callSerially(this);

	}
	private void drawMainMenu(Graphics graphics) {
		if(gate3!= SplashCanvas.guardValues[3])
		{
			return;
		}
		String[] options = {"1. Play","2. Help","3. Options","4. About","5. Quit"};
		int i;
		int optionCount = 5;
		int maxWidth = font.stringWidth("3. Options");
		// Every option starts at one x, centred on the width of the widest label.
		int startX = (screenWidth - maxWidth)/2;
		int startY = (screenHeight - optionCount*lineHeight)/2;	

		// Dropping the title image lets it be reclaimed. The title screens reload it when it is
		// null, but drawIntro does not, so it needs an earlier title screen to have loaded it.
		explosionShadow = null;
		aimX = 3;	

		drawBackground(graphics);
		for( i=0;i<optionCount;i++)
		{
			if(hudY==i)
				graphics.setColor(255,214,0);
			else
				graphics.setColor(255,255,255);

			graphics.drawString(options[i],startX,startY+lineHeight*i,20);
		}	


		return;

	}
	private void drawModeMenu(Graphics graphics) {


		if(gate5!= SplashCanvas.guardValues[5])
		{
			return;
		}
		String[] options = {"1.Single Play","2.Network Play","3.Network Option"};
		int i;
		int optionCount = 3;
		int maxWidth = font.stringWidth("3.Network Option");
		int startX = (screenWidth - maxWidth)/2;
		int startY;	

		drawBackground(graphics);
		graphics.setColor(255,255,255);
		graphics.drawString("PLAY",screenWidth/2,titleY,17);

		startY = (screenHeight - optionCount*lineHeight)/2;
		for( i=0;i<optionCount;i++)
		{
			if(gameState==i)
				graphics.setColor(255,214,0);
			else
				graphics.setColor(255,255,255);
			graphics.drawString(options[i],startX,startY+lineHeight*i,20);
		}
		drawPageIndicator(graphics, 0, 0);


		return;

	}
	private void drawDifficultyMenu(Graphics graphics) {
		if(gate4!= SplashCanvas.guardValues[4])
		{
			return;
		}
		String[] options = {"1. Easy","2. Normal", "3. Hard"};
		int i;
		int optionCount = 3;
		int maxWidth = font.stringWidth("2. Normal");
		int startX = (screenWidth - maxWidth)/2;
		int startY;	

		drawBackground(graphics);
		graphics.setColor(255,255,255);
		graphics.drawString("DIFFICULTY",screenWidth/2,titleY,17);

		startY = (screenHeight - optionCount*lineHeight)/2;
		for( i=0;i<optionCount;i++)
		{
			if(blastRadius2==i)
				graphics.setColor(255,214,0);
			else
				graphics.setColor(255,255,255);

			graphics.drawString(options[i],startX,startY+lineHeight*i,20);
		}
		drawPageIndicator(graphics, 0, 0);


		return;

	}
	private void drawCannonSelect(Graphics graphics) {

		if(gate0!= SplashCanvas.guardValues[0])
		{
			return;
		}
		int i;

		drawBackground(graphics);
		
		
		graphics.setColor(255,214,0);
		graphics.drawString(cannonNames[currentPlayer2],screenWidth/2,titleY,17);				
		// groundY steps 0, 1, 2 on each paint as the cannon animation frame, giving a source x of
		// 0, 30 or 60. drawLoading reads the same field as its step total.
		groundY = groundY+1;
		if(groundY>=3)
			groundY = 0;

		drawClippedImage(graphics,cannonImage,screenWidth/2 - 15,titleY + 44 - 13,0x1e,0x1a,groundY*0x1e, currentPlayer2*0x1a);	

		drawClippedImage(graphics,gaugeImage,cursorX + 5,titleY + 71,0x14,0x15,0,0);
		i = screenWidth/2 + 18;



		drawClippedImage(graphics,itemShopImage,i,titleY + 73,0x11,0x11,87,13);
		drawClippedImage(graphics,itemShopImage,i + 20,titleY + 73,0x11,0x11,87,13);

		// stat bars of the selected tank
		for(int j = 0;j<tankWidths[currentPlayer2];j++)
		{
		 	drawClippedImage(graphics,gaugeImage,cursorX + 27 + j ,titleY + 72,1,4,20,0); 	
		}
		for(int j = 0;j< tankSpeeds[currentPlayer2]*6; j++)
		{
		 	drawClippedImage(graphics,gaugeImage,cursorX + 27 + j ,titleY + 79,1,4,20,0); 	
		}
		// A stat of 200 draws a 60 px bar.
		for(int j = 0;j< tankHealths[currentPlayer2]*3/10; j++)
		{
		 	drawClippedImage(graphics,gaugeImage,cursorX + 27 + j,titleY + 87,1,4,20,0); 	
		}

	

		drawClippedImage(graphics,itemShopImage,i+2,titleY + 73 + 2,13,13,tankShotOffsets[currentPlayer2][0]*13, 0);



		drawClippedImage(graphics,itemShopImage,i+2 + 20,titleY + 73 + 2,13,13,tankShotOffsets[currentPlayer2][1]*13, 0);
		drawClippedImage(graphics,numberImage,i+2 + 9,titleY + 83,6,7,4*6, 0);
		drawClippedImage(graphics,numberImage,i+2 + 20 + 9,titleY + 83,6,7,4*6, 0);

		drawPageIndicator(graphics, currentPlayer2, 4);


		return;


	}

	private void drawResult(Graphics graphics) {
		if(gate7 !=  SplashCanvas.guardValues[7])
		{
			return;
		}


		int i;
		graphics.setColor(0,0,0);
		graphics.fillRect(0,0,screenWidth  , screenHeight); 
		drawBottomText(graphics,textSlot5);
		 // Whole seconds from round start to the last repaint; integer division drops the
		 // fraction.
		 i = (int)((lastRepaint - lastInputTime)/1000);

		graphics.setColor(255,214,0);


	
		if(gameState==0)
		{
			int startY;
			// A win adds a Gold line, so that block is centred on four lines instead of three.
			if(health[statPlayer] > 0)
			{
				graphics.drawString("Result",screenWidth/2,titleY,17);
				startY = (screenHeight - (lineHeight*4))/2;
				graphics.setColor(255,255,255);
				graphics.drawString("Time: " + (int)(i) + " sec",screenWidth/2,startY,17);
				graphics.drawString("Score: " + aiLevel,screenWidth/2,startY+lineHeight,17);
				graphics.drawString("Record: " + shotCount,screenWidth/2,startY + lineHeight*2,17);
				graphics.drawString("Gold: " + bonus+"G",screenWidth/2,startY + lineHeight*3,17);
				return;
			}

			graphics.drawString("GAME OVER",screenWidth/2,titleY,17);
			graphics.setColor(255,255,255);
			startY = (screenHeight - (lineHeight*3))/2;
			graphics.drawString("Time: " + (int)(i) + " sec",screenWidth/2,startY,17);
			graphics.drawString("Score: " + aiLevel,screenWidth/2,startY+lineHeight,17);
			graphics.drawString("Record: " + shotCount,screenWidth/2,startY + lineHeight*2,17);
		}

	}
	private void handleMainMenuKey(int key) {
		if(gate3!= SplashCanvas.guardValues[3])
		{
			return;
		}
		// Both 8 and -8 are taken as this key. Images and save data are released before state 3
		// takes over with a full repaint.
		if(key==8 || key == -8)
		{
			releaseAllImages();
			releaseSaveData();
			state = 3;
			repaintRegion(0,0,screenWidth,screenHeight);

		}



	}
	private void drawCongratulations(Graphics graphics) {
		if(gate0!= SplashCanvas.guardValues[0])
		{
			return;
		}
		String message = "You have cleared all the stages.";
		drawBackground(graphics);
		graphics.setColor(255,214,0);
		graphics.drawString("Congratulations!",screenWidth/2,titleY,17);
		drawMessage(graphics,message);
	}
	private void drawScrollBar(Graphics graphics) {
		if(gate5!= SplashCanvas.guardValues[5])
		{
			return;
		}
		int height;
		// The bar is drawn only when the list fills at least one page.
		if(labels.length>= pageSize)
		{
			height = pageSize*lineHeight;
			graphics.setColor(255,255,255);
			graphics.fillRect(screenWidth-6 ,4,5 ,height+2);
			graphics.setColor(111,144,255);

			// The thumb's length is pageSize/labels.length of the track. With 5 rows of 12 px and
			// 20 labels, the thumb is 15 px long, and an offset of 10 puts it at y=35.
			int y = scrollOffset*height/labels.length + 5;
			int hint = (pageSize*height)/labels.length;
			
				graphics.fillRect(screenWidth - 5 ,y,3 ,hint); 
		
		}
	}
	private void drawStageStart(Graphics graphics) {
		if(gate3!= SplashCanvas.guardValues[3])
		{
			return;
		}
		String[] levels = {"EASY","NORMAL","HARD"};
		int startY = (screenHeight - (lineHeight*3))/2;
		graphics.setColor(0,0,0);
		graphics.fillRect(0,0,screenWidth  , screenHeight); 
		graphics.setColor(255,255,255);
		// saveData[15] holds the zero-based stage and saveData[14] the difficulty, which must be
		// 0..2. labels3 is indexed one past the stage.
		graphics.drawString("STAGE " + (saveData[15]+1) + " START ",screenWidth/2,startY,17);
		graphics.setColor(255,214,0);
		graphics.drawString(labels3[saveData[15]+1],screenWidth/2,startY + lineHeight,17);
		graphics.setColor(255,255,255);
		graphics.drawString(levels[saveData[14]],screenWidth/2,startY + lineHeight*2,17);
		idleTicks = 0;

	}
	private void initRound() {
		if(gate5!= SplashCanvas.guardValues[5])
		{
			return;
		}
		int i;
		cameraX = 0;
		cameraY = 0;
		fireFrame[0] = fireFrame[1] = 0;

		if(gameState==0)
		{
			statPlayer = 0;
			
			int xt = 20+randomBelow(50);
			int xo;
			// keep the two tanks more than 150 pixels apart
			do{ 
				xo = 296 - (35+randomBelow(50));
			}while(xt - xo >= -150 && xt - xo <= 150);

			if(randomBelow(2) == 0)
			{
				tankX[0] = xt;
				tankX[1] = xo;
			}
			else
			{
				tankX[0] = xo;
				tankX[1] = xt;
			}

		} 
		// This also runs when gameState is not 0 and tankX keeps its earlier values. Each tank is
		// turned toward the other, at 45 degrees facing right or 135 facing left.
		if(tankX[0] > tankX[1])
		{
			directions[0] = 1; 
			angles[0] = 135;

			directions[1] = 0;
			angles[1] = 45;

		}
		else
		{
			directions[0] = 0; 
			angles[0] = 45;
			directions[1] = 1;
			angles[1] = 135;
		}
		for(i = 0;i<2;i++)


		{

			// updateAimTables takes no argument, so currentPlayer selects the tank it fills. It is
			// reset to 0 after the loop.
			currentPlayer = i;
			updateAimTables();
			posY[i] = findSurfaceY(i);


			health[i] = 400;
			energyLevels[i] = cash[i] = 0;
			// aimAngles[i] is used here as the tank-type index into tankWidths and
			// tankShotOffsets.
			ammo[i] = tankWidths[aimAngles[i]];
			selectedItems[i] = 10;

			for(int j=0;j<11;j++)
				itemCosts[i][j] = powerSteps[j];
			
			// The tank's two built-in shot types cost nothing and start with 4 each; every other
			// item starts with 1.
			itemCosts[i][tankShotOffsets[aimAngles[i]][0]] = 0;
			itemCosts[i][tankShotOffsets[aimAngles[i]][1]] = 0;

			for(int j=0;j<10;j++)
				itemCounts[i][j] = 1;
			itemCounts[i][tankShotOffsets[aimAngles[i]][0]] = 4;
			itemCounts[i][tankShotOffsets[aimAngles[i]][1]] = 4;
			ammoCounts[i][0] = 1;
			ammoCounts[i][1] = 1;			

			chosenWeapon[i] = -1;


		}	

		activeIndex = 0;
		currentPlayer = 0;
		coins = 0;
		fuel = 0;
		firing = true;
		aiming2 = false;


		hitTank = false;
		shotFired = false;
		ended = false;
		// fireDelay is set randomly to +1 or -1.
		if(randomBelow(2)==1)
			fireDelay = 1;
		else
			fireDelay = -1;
		loadBombImage();

		// The result screen measures round time from this moment.
		lastInputTime = System.currentTimeMillis();
	}
	private void drawLoading(Graphics graphics) {
		if(gate4!= SplashCanvas.guardValues[4])
		{
			return;
		}
		int maxProgress = groundY;
		graphics.setColor(0,0,0);
		graphics.fillRect(0,0,screenWidth,screenHeight);			//erase screen

		graphics.setColor(255,255,255);
		graphics.drawString("Loading",screenWidth/2,screenHeight/2-20,17);


		// With 5 steps the outline is 54 px wide and the fill grows 10 px per step, up to 50.
		graphics.drawRect(screenWidth/2-(maxProgress*10+4)/2,screenHeight/2+5,maxProgress*10+4-1,18 );

		graphics.setColor(64,216,0);

		graphics.fillRect(screenWidth/2-maxProgress*10/2,screenHeight/2+7,currentPlayer2*10,15 );

	}
	private void drawAimDots(Graphics graphics) {
		if(gate3!= SplashCanvas.guardValues[3])
		{
			return;
		}
		int i;
		int x,y;
		// Aim dots show only on the local player's turn, and not in states 27, 32, 33 or 35, or
		// while a shot is in flight or exploding.
		if(currentPlayer!=statPlayer 
		|| state == 27
		|| state == 35
		|| state == 32
		|| state == 33
		|| !firing
		|| aiming2
		|| isHit
		|| isExploding)
			return;

		for(i = 0;i<5;i++)
		{
			// The +7 and +6 offsets move each dot to the centre of the 15x13 tank sprite.
			x = tankX[currentPlayer] - cameraX + 7 + aimCos[currentPlayer][i] - 1;
			y = posY[currentPlayer] - cameraY + 6 + aimSin[currentPlayer][i] - 1;
			drawClippedImageAboveBar(graphics,etcImage,x,y,0x4,0x4,6*16,30);

		}	
		return;
	}

	private void paintSky(Graphics graphics) {
		
		if(gate4!= SplashCanvas.guardValues[4])
		{
			return;
		}
		
		int i;

		int x, y, barLen, tick; 


		int clipX = 0;
		int clipY = 0;
		int clipWidth = screenWidth;
		int clipHeight = screenHeight-hudHeight;
		
		// The clip is cut to the area above the HUD here and restored at the end, so callers keep
		// their own clip.
		saveClip(graphics);
		graphics.setClip(clipX,clipY,clipWidth,clipHeight);	



		for(i = 0;i<2;i++)
		{
			// Dead tanks are hidden during play but drawn again once gameOver is set.
			if((health[i]!=0 || gameOver)
			&& tankX[i]-cameraX >= 0
			&& tankX[i]-cameraX  < screenWidth   
			&& posY[i] - cameraY < screenHeight-hudHeight)
			{
				// Source column is direction*3 frames*15 px plus fireFrame*15, so each facing has
				// three 15 px frames; the row is chosen by aimAngles[i].
				drawClippedImageAboveBar(graphics,cannonImage2,tankX[i] - cameraX,posY[i]-cameraY,0xf,0xd,directions[i]*3*0x0f+0xf*fireFrame[i],aimAngles[i]*0x0d );
				x = tankX[i] - cameraX - 3;
				y = posY[i] - cameraY + 0x0d+2;
	
				if(y<screenHeight-hudHeight)
				{
					drawClippedImageAboveBar(graphics,etcImage,x,y,22,4, 3* 26,22);
	
					if(++y<screenHeight-hudHeight)
					{	


						// Full health of 400 gives a 20 px bar, and 150 gives 7. Below 20 health
						// the result is 0, so it is raised to 1 to keep a visible tick.
						if((barLen= (health[i]*20)/400)==0)
							barLen = 1;

						for(tick = 0;tick<barLen;tick++)
						{
							// x is advanced before the test, so the bar starts one pixel right of
							// the frame, and off-screen ticks still use up their column.
							if(++x<0 || x>=screenWidth)
								continue;
		
							// At 200 health or more the bar uses one colour pixel from etcImage,
							// below that another.
							if(health[i]>=100*2)
								drawClippedImageAboveBar(graphics,etcImage,x,y,1,2, 3*0x1f + 1, 33 );
	
							else
								drawClippedImageAboveBar(graphics,etcImage,x,y,1,2, 3*0x1f + 2, 33 );

						}
					}
				} 	

			} 

		};
		if((state == 26 || state == 30 || state == 31 || state == 67) && !aiming2) 
		{	

			// needsRedraw moves the turn marker between 10 and 12 px above the tank, so it bobs
			// from one paint to the next.
			if(needsRedraw)
				drawClippedImageAboveBar(graphics,etcImage,tankX[currentPlayer] - cameraX +7 - 6 , posY[currentPlayer] - cameraY - 10 ,12,7,6*13,33);
			else
				drawClippedImageAboveBar(graphics,etcImage,tankX[currentPlayer] - cameraX +7 - 6 , posY[currentPlayer] - cameraY - 12 ,12,7,6*13,33);


		}
		drawAimDots(graphics);

		restoreClip(graphics);
	}
	public final void drawWindGauge(Graphics g) {
		if(gate4!= SplashCanvas.guardValues[4])
		{
			return;
		}
		int i;
		int x,y;
		int coins2=coins;
		int fuel2=fuel;
		// m is 1 for a non-negative value and 0 for a negative one
		int m = 1;
		x = (screenWidth - 120)/2;
		y = viewHeight;
		if(coins2<0)
		{
			coins2=-coins2;
			m = 0; 
		}	

		// A wind of -10 gives m=0 and a size of 10: a 2 px partial cell is drawn, then two 4 px
		// cells growing left from x+68. Positive wind grows right from x+69.
		if(coins2%4!=0)
		{
			if(m==1)
			{
				g.setClip(x+69,y+4,20,6);
				drawClippedImage(g,etcImage,x+69,y+4,coins2%4,4,90+m*4,36);
			}
			else
			{
				g.setClip(x+47,y+4,21,6);
				drawClippedImage(g,etcImage,x+68-(coins2%4),y+4,coins2%4,4,90+m*4,36);
			}
		}	
		// The clip narrowed for the partial cell must be reset before the full cells are drawn.
		g.setClip(0,0,screenWidth   , screenHeight);

		for(i = 0;i<coins2/4;i++)
		{
			if(m==1)
				drawClippedImage(g,etcImage,x+69+4*i+coins2%4,y+4,4,4,90+m*4,36);
			else
				drawClippedImage(g,etcImage,x+64-4*i-coins2%4,y+4,4,4,90+m*4,36);
		}
		// m is worked out again for fuel. The 9 px marker is centred, hence the -4.
		if(fuel2<0)
		{
			fuel2=-fuel2;
			m = 0; 
		}
		else
			m = 1;
		if(m==1)
			drawClippedImage(g,etcImage,x+68+fuel2-4,y,9,7,87,26);
		else
			drawClippedImage(g,etcImage,x+68-fuel2-4,y,9,7,87,26);

	}	

	private void drawPauseMenu(Graphics graphics) {
		if(gate3!= SplashCanvas.guardValues[3])
		{
			return;
		}
		int i;
		int maxWidth;
		int maxHeight;
		int barWidth;
		int barHeight;
		int bx,by,w,h;
		String[] options = {"Options", "Help", "Quit", "Resume"};
		String message = "Game Paused";
		

		
		// aimX records which screen was painted last. Only 26 and 32 redraw a game screen behind
		// the pause box.
		if(aimX==26)
		{
			drawPlayField(graphics);
		}
		else if(aimX == 32)
		{
			drawGameFrame(graphics);
		}
		graphics.setClip(0,0,screenWidth,screenHeight);


		maxWidth = font.stringWidth(message);
		maxHeight = lineHeight;
		barWidth = maxWidth+20;
		barHeight = maxHeight+16;

		bx = (screenWidth-barWidth)/2;
		by =  (screenHeight- maxHeight - 16)/2-7;
		w = barWidth;
		h = barHeight;
		graphics.setColor(255,214,0); 
		graphics.drawRect(bx,by,w,h );

		bx = (screenWidth - maxWidth - 18)/2;
		by = (screenHeight - maxHeight - 14)/2-7;
		w = w-2;
		h = h-1;
		graphics.setColor(0,0,0); 
		graphics.fillRect(bx,by,w,h );

		graphics.setColor(255,255,255);
		graphics.drawString(message,screenWidth/2,(screenHeight-maxHeight)/2-7,17);
		graphics.setColor(32,0,160);
		graphics.fillRect(0,screenHeight - 40 - 7,screenWidth,20 ); 
		graphics.setColor(64,144,255);
		graphics.fillRect(0,screenHeight - 20 - 7,screenWidth,20 ); 
		graphics.setColor(0x6f,0xff,255);

		// Each option has a 20 px highlight cell, so cursorY must stay within 0..3 to index
		// options.
		graphics.fillRect(20*cursorY,screenHeight - 20 - 7,20,20 ); 
		graphics.drawString(options[cursorY],1,screenHeight - 38 - 7,20);
		drawClippedImage(graphics,etcImage,1,screenHeight - 19 - 7,78,18,0,22);
	}	
	private void drawPlayField(Graphics graphics) {


		if(gate6!= SplashCanvas.guardValues[6])
		{
			return;
		}
		drawTerrain(graphics);
		// The HUD is repainted only when fullRedraw is set or in states 26 and 30; the flag is
		// cleared once it has been used.
		if(fullRedraw || state == 26 || state == 30)
		{
			paintWind(graphics);
			fullRedraw  =  false;
		}
		paintSky(graphics);

		if(currentPlayer == 0)
			drawBottomText(graphics,shotPowerMedium); 
		else
			drawBottomText(graphics,shotPowerHigh); 
	}

	private void paintWind(Graphics graphics) {
		if(gate3!= SplashCanvas.guardValues[3])
		{
			return;
		}
		int x = (screenWidth - 120)/2;
		graphics.setColor(0,0,0);
		graphics.fillRect(0,screenHeight - hudHeight,screenWidth,hudHeight - 7 ); 
		drawImageSafe(graphics,cursorImage,screenWidth/2,(screenHeight - hudHeight),17);
		drawClippedImage(graphics,etcImage,x+40+energyLevels[statPlayer]-4,viewHeight+19,9,7,78,26);
		int i=0;
		for(i = 0;i<ammo[statPlayer];i++)
		{
			drawClippedImage(graphics,etcImage,screenWidth/2 - 19 +i,viewHeight + 11,1,4,96,26);
		}

		drawWindGauge(graphics);		
		drawClippedImage(graphics,itemShopImage,screenWidth/2+44,viewHeight+10,13,13,13*selectedItems[statPlayer],0);
		if(chosenWeapon[statPlayer]>-1)
			drawClippedImage(graphics,etcImage,screenWidth/2 + 50,viewHeight+15,10,9,78+10*chosenWeapon[statPlayer],40);
	}	
	private void drawTankIcon(Graphics g) {
		if(gate5!= SplashCanvas.guardValues[5])
		{
			return;
		}
		int iconSize = 13;
		int x = tankX[currentPlayer] - cameraX +1;
		int y = posY[currentPlayer] - cameraY-0x0d - 2;

		// The clip limits repainting to a 13x65 column above the tank, so redrawing terrain and
		// sky there erases the old icon cheaply.
		g.setClip(x , y - 50 , iconSize, iconSize*5);

		drawTerrain(g);
		paintSky(g);

		if(chosenWeapon[currentPlayer]==0)
			drawClippedImageAboveBar(g,etcImage,x,y,iconSize,iconSize,directions[currentPlayer]*iconSize,40);
		else
			drawClippedImageAboveBar(g,etcImage,x,y,iconSize,iconSize,2*iconSize+directions[currentPlayer]*iconSize,40);
		g.setClip(0,0,screenWidth   , screenHeight);

	}	



}
