import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Game canvas that runs as a state machine: run() is posted with display.callSerially and
 * dispatches on state, and stepping states re-post themselves until they finish.
 */
public final class c extends Canvas implements Runnable {
	public Player player = null;
	public Display display;
	public TankWars game;
	public BlinkTask aiTask;
	public AnimationTask animTask;
	public Timer aiTimer;
	public Timer timer;
	public boolean busy = false;
	public boolean aiming = false;
	public boolean running = true;
	public boolean needsRedraw;
	public boolean gameOver = false;
	public int state;
	public int aiCounter;
	public byte[] saveData = new byte[29];
	public static String[] labels3;
	public static int sharedCounter;
	public Image backBuffer;
	public int screenWidth;
	public int screenHeight;
	public int menuIndex, menuOffset, listIndex, listOffset, pageIndex, levelIndex, roundNumber, windSpeed, shotPower, shotX;
	public int gameState;
	public int shotY, score, bonusPool, highScore, launchMode, explosionRadius;
	public int cameraX;
	public int cameraY;
	public int currentPlayer, explosionFrame, localPlayer;
	public boolean[] alive = new boolean[]{false,false};
	public int[] chosenWeapon = new int[2];
	public int[] health = new int[2];
	public int[] aimAngles = new int[2];
	public int[] selectedItems = new int[2];
	public int focusPlayer, scrollDirection, moveDirection, angleDirection;
	public int[] fireFrame = new int[2];
	public int[] angles = new int[2];
	public int[] cash = new int[2];
	public int[] ammo = new int[2];
	public int[] tankX = new int[2];
	public int[] posY = new int[2];
	public int[] directions = new int[2];
	public int baseX;
	public int baseY;
	public boolean blocked;
	public boolean aiming2;
	public boolean firing;
	public boolean confirmDialogOpen;
	public boolean isHit;
	public boolean isShaking;
	public boolean autoPlay;
	public boolean fullRedraw = false;
	public int moveStep;
	public long lastInputTime;
	public long lastRepaint;
	public int[][] itemCounts = new int[2][10];
	public static final int[][] tankShotOffsets;
	public int[][] ammoCounts = new int[2][2];
	public int viewHeight;
	public int bottomLimit;
	public int hudHeight;
	public int[][] aimCos = new int[2][5];
	public int[][] aimSin = new int[2][5];
	public static byte[][] cosTable;
	public static byte[][] levelDataB;
	public int idleTicks;
	// Integrity values; each method returns early unless its value matches SplashCanvas.guardValues.
	public static int gate0 = 56402;
	public static int gate6 = 57466;
	public static int gate1 = 2997;
	public static int gate2 = 62318;
	public static int gate3 = 62318;
	public static int gate5 = 37188;
	public static int gate7 = 31005;

	// Picks the computer player's item and weapon at random.
	private void chooseShot()
	{
		if (gate6 != SplashCanvas.guardValues[6]) {
			return;
		}
		int i = 10;
		chosenWeapon[currentPlayer] = -1;
		selectedItems[currentPlayer] = 10;
		if (autoPlay){
			loadBombImage();
			return;
		}
		int j;
		// Three times in four, one of the two items listed for the current aim row is tried.
		// Otherwise, when column 0 of that row is empty, up to five random items in 0..8 are
		// tried.
		if ((j = randomBelow(4)) != 0)
		{
			int k = randomBelow(2);
			if (itemCounts[currentPlayer][tankShotOffsets[aimAngles[currentPlayer]][k]] > 0)
				selectedItems[currentPlayer] = tankShotOffsets[aimAngles[currentPlayer]][k];
		} else if (itemCounts[currentPlayer][tankShotOffsets[aimAngles[currentPlayer]][j]] == 0 && itemCounts[currentPlayer][tankShotOffsets[aimAngles[currentPlayer]][j]] == 0)
		{
			int k;
			for(k = 0; k < 5; k++)
			{
				i = randomBelow(9);
				if (itemCounts[currentPlayer][i] != 0)
					break;
			}

			if (k != 5)
				selectedItems[currentPlayer] = i;
		}
		if (selectedItems[currentPlayer] != 10 && randomBelow(2) == 0)
		{
			int l = randomBelow(2);
			if (ammoCounts[currentPlayer][l] != 0)
				chosenWeapon[currentPlayer] = l;
		}
		if (chosenWeapon[currentPlayer] > -1)
			ammoCounts[currentPlayer][chosenWeapon[currentPlayer]]--;
		if (selectedItems[currentPlayer] != 10)
			itemCounts[currentPlayer][selectedItems[currentPlayer]]--;
		loadBombImage();
	}

	/**
	 * In gameState 1 the screen flashes 2 to 9 times at 500 ms each. Aiming then runs on a
	 * separate thread, so this call returns without waiting for it.
	 */
	private void beginRound()
	{
		if (gate0 != SplashCanvas.guardValues[0]) {
			return;
		}
		state = 67;
		busy = true;
		if (gameState == 1)
		{
			int i = 2 + randomBelow(8);
			for (int j = 0; j < i; j++)
			{
				needsRedraw = !needsRedraw;
				repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
                sleepFrame(500);
			}

		}
		moveStep = 0;
		ComputerAimThread computeraimthread = new ComputerAimThread(this);
		computeraimthread.start();
		return;
	}


	public final void endRound()
	{
		if (gate2 != SplashCanvas.guardValues[2]) {
			return;
		}
		if (TankWars.paused) {
			return;
		}
		// Pending moveStep steps are applied before the shot is chosen. The 250 to 499 ms pause
		// happens before state 27 is posted.
		if (moveStep != 0)
			runSteps(moveStep);
		chooseShot();
		updateTurnDirection();
        sleepFrame(250 + randomBelow(250));
		busy = true;
		confirmDialogOpen = false;
		state = 27;
		display.callSerially(this);
	}

	private void updateCamera()
	{
		if (gate5 != SplashCanvas.guardValues[5]) {
			return;
		}
		boolean flag = false;
		if (confirmDialogOpen && isShaking)
			return;
		// The target camera keeps the focused tank centred, clamped to the 296-pixel world width.
		// Vertically, posY + 6 is centred and clamped to bottomLimit.
		int i;
		if (tankX[focusPlayer] < screenWidth / 2 - 7)
			i = 0;
		else if (tankX[focusPlayer] > 296 - (screenWidth / 2 - 7))
			i = 296 - screenWidth;
		else
			i = tankX[focusPlayer] - (screenWidth / 2 - 7);
		int j;
		if (posY[focusPlayer] + 6 < viewHeight / 2)
			j = 0;
		else if (posY[focusPlayer] + 6 > bottomLimit - viewHeight / 2)
			j = bottomLimit - viewHeight;
		else
			j = (posY[focusPlayer] + 6) - viewHeight / 2;
		int k = i - cameraX;
		int l = j - cameraY;
		int i1 = cameraX;
		int j1;
		// The camera eases in steps of 12, 8 or 4 pixels, depending on how far it is from the
		// target.
		if (k < -4 && cameraX != 0)
		{
			if (k < -12)
				cameraX -= 12;
			else
			if (k < -8)
				cameraX -= 8;
			else
				cameraX -= 4;
			if (cameraX < 0)
				cameraX = 0;
			flag = true;
		} else
		if (k > 4 && cameraX != 296 - screenWidth)
		{
			if (k > 12)
				cameraX += 12;
			else
			if (k > 8)
				cameraX += 8;
			else
				cameraX += 4;
			if (cameraX > 296 - screenWidth)
				cameraX = 296 - screenWidth;
			flag = true;
		}
		// j1 is this frame's horizontal move. It is nonzero only if |k| > 4, so the divisions by k
		// below never see zero.
		if ((j1 = i1 - cameraX) < 0)
			j1 = -j1;
		if (l <= -4 && cameraY != 0)
		{
			if (j1 == 0)
				if (l <= -8)
					cameraY -= 8;
				else
					cameraY -= 4;
			else
			if (cameraX != i)
			{
				// While panning diagonally, the vertical step follows the horizontal one. For
				// example, k = 20, j1 = 12 and l = 10 give a step of 6.
				int k1;
				if ((k1 = l * j1 / k) < 0)
					k1 = -k1;
				cameraY -= k1;
			}
			if (cameraY < 0)
				cameraY = 0;
			flag = true;
		} else
		if (l >= 4 && cameraY != bottomLimit - viewHeight)
		{
			if (j1 == 0)
			{
				if (l >= 8)
					cameraY += 8;
				else
					cameraY += 4;
			} else
			if (cameraX != i)
			{
				int l1;
				if ((l1 = l * j1 / k) < 0)
					l1 = -l1;
				cameraY += l1;
			}
			if (cameraY > bottomLimit - viewHeight)
				cameraY = bottomLimit - viewHeight;
			flag = true;
		}
		// While the camera is still moving the method re-posts itself. Once settled, it hands
		// control to state 26.
		if (flag)
		{
            if (fullRedraw) {
                repaintRegion(0, 0, screenWidth, screenHeight);
            } else {
                repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
            }
            display.callSerially(this);
			return;
		}
		isHit = false;
		firing = true;
		state = 26;
		if (isShaking)
		{
			busy = false;
			isShaking = false;
			if (fullRedraw){
				repaintRegion(0, 0, screenWidth, screenHeight);
			}else{
				repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
			}
			return;
		}
		repaintRegion(0, 0, screenWidth, screenHeight);
		if (gameState == 0 && currentPlayer == 1 || gameState == 1 && alive[currentPlayer])
			beginRound();
		else
			busy = false;
		return;
	}

	/**
	 * Angles 0..90 read the tables directly, and 91..180 mirror to 180 - angle with cos negated.
	 * For example, 120 reads column 60. Sin is negated because screen y grows downward. Angles
	 * outside 0..180 leave the tables unchanged.
	 */
	public final void updateAimTables()
	{
		if (gate3 != SplashCanvas.guardValues[3]) {
			return;
		}
		for (int i = 0; i < 5; i++)
			if(angles[currentPlayer]>=0 && angles[currentPlayer]<=90){
				aimCos[currentPlayer][i] = cosTable[i][angles[currentPlayer]];
				aimSin[currentPlayer][i] = - levelDataB[i][angles[currentPlayer]];
			} else if(angles[currentPlayer]>90 && angles[currentPlayer] <= 180){
				aimCos[currentPlayer][i] = - cosTable[i][180 - angles[currentPlayer]];
				aimSin[currentPlayer][i] = - levelDataB[i][180 - angles[currentPlayer]];
			}
		return;
	}

	private void adjustAngle()
	{
		if (gate2 != SplashCanvas.guardValues[2]) {
			return;
		}
			// angleDirection 4 ends adjustment. Direction 2 moves toward 90 from either facing,
			// clamped at 90. Any other value moves away from 90, clamped at 0 or 180.
			if(angleDirection==4)
			{
				busy = false;
				state = 26;
				repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
				return;
			}
			boolean flag = false;
			boolean flag1 = false;
			if(angleDirection==2)
			{
				if(directions[currentPlayer]==0)
				{
					angles[currentPlayer]++;
					if(angles[currentPlayer]==91)
					{
						angles[currentPlayer] = 90;
					}
				} else
				{
					angles[currentPlayer]--;
					if(angles[currentPlayer]==89)
					{
						angles[currentPlayer] = 90;
					}
				}
			} else
			if (directions[currentPlayer] == 0)
			{
				angles[currentPlayer]--;
				if (angles[currentPlayer] == -1)
				{
					angles[currentPlayer] = 0;
				}
			} else
			{
				angles[currentPlayer]++;
				if (angles[currentPlayer] == 181)
				{
					angles[currentPlayer] = 180;
				}
			}
			updateAimTables();
			repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
			display.callSerially(this);
			return;
	}

	private void moveTank(){
		if (gate3 != SplashCanvas.guardValues[3]) {
			return;
		}
		boolean flag = false;
		if(scrollDirection==4)
		{
			flag = true;
		} else if (scrollDirection==1)
		{
			if(cameraX >= 8)
				cameraX -= 8;
			else
				flag = true;
		} else if(scrollDirection==0)
		{
			if(cameraX <= 288 - screenWidth)
				cameraX += 8;
			else
				flag = true;
		} else if(scrollDirection==2)
		{
			if(cameraY >= 8)
				cameraY -= 8;
			else
				flag = true;
		} else if(scrollDirection==3)
		{
			if(cameraY <= bottomLimit - viewHeight - 8)
				cameraY += 8;
			else
				flag = true;
		}
		if(flag)
		{
			busy = false;
			state = 26;
			firing = true;
			repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
			return;
		} else
		{
			repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
			display.callSerially(this);
			return;
		}
	}

	/**
	 * Moves the tank one pixel within 5..276, or turns it to face the pressed side and mirrors its
	 * angle. The pixel step is undone when blocked is set.
	 */
	private boolean checkInput(boolean flag)
	{
		if (gate0 != SplashCanvas.guardValues[0]) {
			return false;
		}
		int i = 1;
		int j = 0;
		// Cleared here so the check below sees only a value set by this step's findLandingOffset
		// call.
		aiming2 = false;
		if(moveDirection==4)
		{
			busy = false;
			state = 26;
			if (fullRedraw) {
				repaintRegion(0, 0, screenWidth, screenHeight);
			} else {
				repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
			}
			playSound(5);
			return true;
		}
		boolean flag1 = false;
		boolean flag2 = false;
		if(moveDirection==1)
		{
			if(directions[currentPlayer]==1 && ammo[currentPlayer]>0)
			{
				if(tankX[currentPlayer] > 5)
				{
					j = findLandingOffset(--tankX[currentPlayer], posY[currentPlayer]);
					if (blocked)
						tankX[currentPlayer]++;
					else
						i = 0;
				}
			} else
			{
				directions[currentPlayer] = 1;
				if (angles[currentPlayer] < 90)
					angles[currentPlayer] = 180 - angles[currentPlayer];
				updateAimTables();
				i = 0;
			}
		} else
		if(directions[currentPlayer]==0 && ammo[currentPlayer]>0)
		{
			if(tankX[currentPlayer]	< 276)
			{
				j = findLandingOffset(++tankX[currentPlayer], posY[currentPlayer]);
				if (blocked)
					tankX[currentPlayer]--;
				else
					i = 0;
			}
		} else
		{
			directions[currentPlayer] = 0;
			if (angles[currentPlayer] > 90)
				angles[currentPlayer] = 180 - angles[currentPlayer];
			updateAimTables();
			i = 0;
		}
		if(i==0)
		{
			// Cycles the frame through 0, 1, 2.
			if(++fireFrame[currentPlayer] % 3 == 0)
				fireFrame[currentPlayer] = 0;
			if(aiming2)
			{
				fallDown(currentPlayer);
				return false;
			}
			// applyDamage restores posY when it finishes, so the drop is added exactly once, on
			// the next line.
			if(j > 8)
				applyDamage(currentPlayer, j);
			posY[currentPlayer] += j;
			ammo[currentPlayer]--;
			repaintRegion(0, 0, screenWidth, screenHeight);
			if(flag)
				display.callSerially(this);
		} else
		{
			state = 26;
			if (fullRedraw) {
				repaintRegion(0, 0, screenWidth, screenHeight);
			} else {
				repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
			}
		}
		return true;
	}

	private void updateFalling()
	{
		if (gate3 != SplashCanvas.guardValues[3]) {
			return;
		}
		// While the dialog is open on the local player's turn, cash counts up by one per frame
		// until it reaches 56.
		if(confirmDialogOpen && cash[currentPlayer]!= 56 && localPlayer == currentPlayer)
		{
			cash[currentPlayer]++;
			repaintRegion(0, 0, screenWidth, screenHeight);
			display.callSerially(this);
			return;
		} else
		{
			confirmDialogOpen = false;
			if(currentPlayer!=localPlayer)
			{
				repaintRegion(0, 0, screenWidth, screenHeight);
                sleepFrame(500);
			}
			drawTank();
			return;
		}
	}

	public final void nextRound()
	{
		if (gate5 != SplashCanvas.guardValues[5]) {
			return;
		}
		// Each call has its own try, so a failing stop() still lets deallocate() and close() run.
		if (player != null) {
			try {
				player.stop();
			} catch (Exception localException) {
			}
			try {
				player.deallocate();
			} catch (Exception localException1) {
			}
			try {
				player.close();
			} catch (Exception localException2) {
			}
		}
		player = null;
	}

	private void playSound(int i) {
		if (gate0 != SplashCanvas.guardValues[0]) {
			return;
		}
		// saveData[0] == 0 turns sound off. The previous player is released first, so only one
		// sound plays at a time. Playback errors are swallowed and never interrupt the game.
		if (saveData[0] == 0) {
			return;
		}
		nextRound();
		String s7 = null;
		try {
			switch (i) {
				case 0:
					s7 = "/title.mid";
					break;
				case 1:
					s7 = "/win.mid";
					break;
				case 2:
					s7 = "/lose.mid";
					break;
				case 3:
					s7 = "/fire.wav";
					break;
				case 4:
					s7 = "/explode.wav";
					break;
				case 5:
					s7 = "/move.wav";
					break;

			}
			if (s7 != null) {
				// Indices 0..2 are MIDI. The WAV effects are realized and prefetched before start.
				// An unknown index plays nothing.
				if (i <= 2) {
					player = Manager.createPlayer(getClass().forName("c").getResourceAsStream(s7), "audio/midi");
				} else {
					player = Manager.createPlayer(getClass().forName("c").getResourceAsStream(s7), "audio/xwav");
					player.realize();
					player.prefetch();
				}
				player.start();
				return;
			}
		} catch (Exception _ex) {
		}
	}

	private void resetGame()
	{
		if (gate1 != SplashCanvas.guardValues[1]) {
			return;
		}
		// Only one timer is ever created. It drives animTask every 100 ms.
		if(timer==null)
		{
			timer = new Timer();
			if(animTask==null)
				animTask = new AnimationTask(game, this);
			timer.schedule(animTask, 0L, 100L);
			return;
		} else
		{
			return;
		}
	}

	private void startAiTimer()
	{
		if (gate3 != SplashCanvas.guardValues[3]) {
			return;
		}
		if(aiTimer==null)
		{
			// aiCounter is reset only on the local player's turn in gameState 1. The task then
			// runs every 500 ms.
			if(gameState==1 && currentPlayer==localPlayer)
				aiCounter = 0;
			aiTimer = new Timer();
			if(aiTask==null)
				aiTask = new BlinkTask(game, this);
			aiTimer.schedule(aiTask, 0L, 500L);
			return;
		} else
		{
			return;
		}
	}

	public final void run()
	{
		if (gate7 != SplashCanvas.guardValues[7]) {
			return;
		}
		if (TankWars.paused) {
			return;
		}
		long l;
		long l1;
		switch(state)
		{
		default:
			break;

		// Each stepping state pads its frame to 40 or 50 ms. For example, an update taking 15 ms
		// sleeps 35 ms.
		case 27:
			l = System.currentTimeMillis();
			updateFalling();
			l1 = System.currentTimeMillis();
			int i;
			if((i = (int)(l1 - l)) < 40)
				sleepFrame(40 - i);
			break;

		case 28:
			l = System.currentTimeMillis();
			moveTank();
			l1 = System.currentTimeMillis();
			int j;
			if((j = (int)(l1 - l)) < 50)
				sleepFrame(50 - j);
			break;

		case 29:
			l = System.currentTimeMillis();
			updateCamera();
			l1 = System.currentTimeMillis();
			int k;
			if((k = (int)(l1 - l)) < 50)
				sleepFrame(50 - k);
			break;

		case 30:
			// running is cleared before each step. While it stays false the state polls every 100
			// ms.
			if(!running)
			{
				sleepFrame(100);
				display.callSerially(this);
			} else
			{
				running = false;
				l = System.currentTimeMillis();
				checkInput(true);
				l1 = System.currentTimeMillis();
				int i1;
				if((i1 = (int)(l1 - l)) < 50)
					sleepFrame(50 - i1);
			}
			break;

		case 31:
			if(!running)
			{
				sleepFrame(100);
				display.callSerially(this);
			} else
			{
				running = false;
				l = System.currentTimeMillis();
				adjustAngle();
				l1 = System.currentTimeMillis();
				int j1;
				if((j1 = (int)(l1 - l)) < 50)
					sleepFrame(50 - j1);
			}
			break;

		case -1:
			sleepFrame(1500);
			// state is checked again because it may change during the 1.5 s sleep.
			if(state==-1)
			{
				state = 1;
				repaintRegion(0, 0, screenWidth, screenHeight);
			}
			break;

		case 1:
			sleepFrame(1500);
			state = 2;
			repaintRegion(0, 0, screenWidth, screenHeight);
			break;

		case 2:
			if(launchMode==3)
			{
				sleepFrame(1500);
				exitGame();
			} else
			{
				sleepFrame(1500);
				state = 3;
				playSound(0);
				repaintRegion(0, 0, screenWidth, screenHeight);
			}
			break;

		// After 30 idle ticks of 100 ms, about 3 s, confirm key 8 is sent automatically.
		case 18:
			sleepFrame(100);
			display.callSerially(this);
			idleTicks++;
			if(state==18 && idleTicks>= 30)
			{
				handleConfirmKey(8);
				idleTicks = 0;
			}
			break;
		}
	}

	private void finishRound(){
		if (gate7 != SplashCanvas.guardValues[7]) {
			return;
		}
		if (health[localPlayer] > 0) {
			playSound(1);
		} else {
			playSound(2);
		}
		state = 20;
		lastRepaint = System.currentTimeMillis();
		// Win score is (health - seconds / 4) / 2, floored at 0, plus 50 * (saveData[14] + 1). For
		// example, health 80 after 40 s at saveData[14] = 2 gives 35 + 150 = 185.
		int i = (int) ((lastRepaint - lastInputTime) / 1000L);
		if (gameState == 0 && health[localPlayer] > 0) {
			int j;
			if ((j = (health[localPlayer] - i / 4) / 2) < 0) {
				j = 0;
			}
			int k = j + 50 * (saveData[14] + 1);
			score += k;
			bonusPool += 150;
			if (score > highScore) {
				highScore = score;
			}
			// Every 20th scoring round adds the accumulated bonusPool to the score.
			if (++saveData[15] == 20) {
				score += bonusPool;
				saveData[15] = 0;
			}
			saveRecordStore();
		}
		repaintRegion(0, 0, screenWidth, screenHeight);
	}

	private void fallDown(int i) {
		if (gate3 != SplashCanvas.guardValues[3]) {
			return;
		}
		stopTasks();
		// The tank drops 4 pixels per 50 ms until it reaches bottomLimit, then loses all health
		// and the round ends.
		while (posY[i] + 4 < bottomLimit) {
			posY[i] += 4;
			if (cameraY + 4 < bottomLimit - viewHeight) {
				cameraY += 4;
			}
			repaintRegion(0, 0, screenWidth, viewHeight);
            sleepFrame(50);
		}
		health[i] = 0;
		repaintRegion(0, 0, screenWidth, viewHeight);
        sleepFrame(500);
		finishRound();
	}

	public final void applyDamage(int i, int j) {
		if (gate3 != SplashCanvas.guardValues[3]) {
			return;
		}
		// Animates the drop in 4-pixel steps with firing off, then puts posY back. When the camera
		// cannot scroll, only a 115x76 box around the tank is repainted.
		int k = posY[i];
		firing = false;
		while (j > 0) {
			j -= 4;
			posY[i] += 4;
			if (cameraY + 4 < bottomLimit - viewHeight) {
				cameraY += 4;
				repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
			} else {
				repaintRegion(tankX[i] + 7 - cameraX - 50, posY[i] + 6 - cameraY - 50, 115, 76);
			}
            sleepFrame(50);
		}
		firing = true;
		posY[i] = k;
	}

	private boolean hitsTank(){
		if (gate6 != SplashCanvas.guardValues[6]) {
			return false;
		}
		int i ;
		if (currentPlayer == 0) {
			i = 1;
		} else {
			i = 0;
		}
		// The hit box spans 35 pixels either side of the opponent's centre (tankX + 7), from 35
		// above its middle down to posY + 13.
		if (baseX >= tankX[i] + 7 - 35 && baseX <= tankX[i] + 7 + 35
				&& baseY >= posY[i] + 6 - 35 && baseY <= posY[i] + 13) {
			return true;
		}
		return false;
	}
}
