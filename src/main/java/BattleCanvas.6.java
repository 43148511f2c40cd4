import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Game canvas. The state field picks the key handler in handleKey. Queued actions run through
 * run() on the display's event thread.
 */
public final class BattleCanvas extends Canvas implements Runnable {

    public Player player = null;

    public Display display;

    public BlinkTask aiTask;

    public AnimationTask animTask;

    public Timer aiTimer;

    public Timer timer;

    public boolean busy = false;

    public boolean running = true;

    public boolean gameOver = false;

    // 現在の画面(状態)番号
    public int state;

    public int aiCounter;
    public byte[] saveData = new byte[29];
    public int pageSize = 0;
    public int animFrame3;
    public String[] labels;
    public static int bottomPanelOffset;
    public static int lastHeight;
    public Image backgroundImage = null;
    public Image boardImage = null;
    public Image gaugeImage = null;
    public Image cannonImage;
    public Image arrowImage;
    public Image digitImage;
    public Image circleImage;
    public Image itemShopImage;
    public int screenWidth;
    public int screenHeight;
    public int frameTick;
    public int titleY;
    public int lineHeight;
    public int hudY;
    public int helpSelection;
    public int helpTopic;
    public int itemSelection;
    public int listSelection;
    public int currentPlayer2;
    public int pauseSelection;
    public int scrollOffset;
    public int groundY;
    public int dragX;
    public int optionSelection;
    public int gameState;
    public int blastRadius2;
    public int aiLevel;
    public int bonus;
    public int shotCount;
    public int attempt;
    public int previousItem;
    public int aimX;
    public int[] chosenWeapon = new int[2];
    public int clipX;
    public int clipWidth;
    public Image backgroundImage2;
    public Image etcImage;
    public Image cursorImage;
    public Image explosionImage2;
    public byte[] terrainMask;
    public int cameraY;
    public int currentPlayer;
    public int coins;
    public int fuel;
    public int fireDelay;
    public int playerIndex;
    public int[] health = new int[2];
    public int[] aimAngles = new int[2];
    public int[] selectedItems = new int[2];
    public int shotMode;
    public int impactX;
    public int actionCmd;
    public int aimCmd;
    public int aimAngle;
    public int[] angles = new int[2];
    public int[] firingTmp = new int[2];
    public int baseX;
    public int baseY;
    public int explosionTimer;
    public int bombCount;
    public boolean aiming2;
    public boolean firing;
    public boolean confirmDialogOpen;
    public boolean isExploding;
    public boolean isShaking;
    public boolean hitTank;

    public int[][] itemCosts = new int[2][11];

    public int[][] itemCounts = new int[2][10];

    public int[][] ammoCounts = new int[2][2];

    public int hudHeight;

    public static int[] angleTable;

    public Graphics graphicsContext;

    // ガード値: Guard.guardValues の対応する値と一致しない場合、各メソッドは何もしない
    public static int gate0 = 56402;

    public static int gate1 = 2997;

    public static int gate2 = 62318;

    public static int gate3 = 62318;

    public static int gate4 = 49089;

    public static int gate5 = 37188;

    public static int gate6 = 57466;

    public static int gate7 = 31005;

    private void releaseShopImages() {
        if (gate4 != Guard.guardValues[4]) {
            return;
        }
        itemShopImage = null;
        digitImage = null;
    }

    /**
     * Each image is loaded only while its field is null, so repeated calls reuse what is already
     * held.
     */
    private void loadShopImages() {
        if (gate2 != Guard.guardValues[2]) {
            return;
        }
        if (digitImage == null) {
            digitImage = loadImage("/money.png");
        }
        if (itemShopImage == null) {
            itemShopImage = loadImage("/item_shop.png");
        }
    }

    /**
     * This also clears itemShopImage, so a later loadShopImages reloads that image but keeps
     * digitImage.
     */
    private void releaseBattleImages() {
        if (gate1 != Guard.guardValues[1]) {
            return;
        }
        itemShopImage = null;
        cannonImage = null;
        gaugeImage = null;
        backgroundImage = null;
        arrowImage = null;
    }

    /**
     * Clears the second background, the terrain mask and the graphics context. The saveData array
     * is left as it is.
     */
    public final void releaseSaveData() {
        if (gate7 != Guard.guardValues[7]) {
            return;
        }
        backgroundImage2 = null;
        terrainMask = null;
        graphicsContext = null;
    }

    /**
     * Each release helper checks its own gate, so passing gate7 here does not make them run.
     */
    public final void releaseAllImages() {
        if (gate7 != Guard.guardValues[7]) {
            return;
        }
        releaseBombImages();
        releaseBattleImages();
        releaseShopImages();
        explosionImage2 = null;
        circleImage = null;
        boardImage = null;
        cursorImage = null;
        etcImage = null;
    }

    private void handleWeaponKey(int key) {
        if (gate1 != Guard.guardValues[1]) {
            return;
        }
        // aimX becomes the state to return to, 22 or 18 depending on saveData[15]. A player with
        // no health goes to state 21 instead.
        if (key == 8) {
            if (saveData[15] == 0) {
                aimX = 22;
            } else {
                aimX = 18;
            }
            if (gameState == 0) {
                if (health[playerIndex] > 0) {
                    state = aimX;
                    repaintRegion(0, 0, screenWidth,
                            screenHeight);
                    return;
                }
                state = 21;
                currentPlayer2 = 0;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
            }
        }
    }

    /**
     * currentPlayer2 cycles through 0..4 and wraps at both ends. Confirm stores it in
     * aimAngles[0], but only when gameState is 0.
     */
    private void handleMenuNavKey(int key) {
        if (gate5 != Guard.guardValues[5]) {
            return;
        }
        switch (key) {
        case -8:
            stopTimers();
            if (gameState == 0) {
                if (saveData[15] == 0) {
                    state = 14;
                } else {
                    state = 15;
                }
            } else {
                state = 13;
            }
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            break;
        case 2:
            currentPlayer2--;
            if (currentPlayer2 == -1) {
                currentPlayer2 = 4;
            }
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            return;
        case 5:
            currentPlayer2++;
            if (currentPlayer2 == 5) {
                currentPlayer2 = 0;
            }
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            return;
        case 8:
            stopTimers();
            if (gameState == 0) {
                aimAngles[0] = currentPlayer2;
                state = 18;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            break;
        default:
            break;
        }
    }

    private void handleConfirmKey(int key) {
        if (gate3 != Guard.guardValues[3]) {
            return;
        }
        if (key == 8) {
            releaseBattleImages();
            initTerrain();
            return;
        }
        if (key == -8) {
            startNewGame();
        }
    }

    /**
     * helpSelection stays in 0..2, and keys '1'..'3' choose directly, since key-49 gives 0..2.
     * Back returns to 25 when opened from states 26 or 32, otherwise to 3.
     */
    private void handleLevelKey(int key) {
        if (gate7 != Guard.guardValues[7]) {
            return;
        }
        switch (key) {
        case -8:
            if (aimX != 26 && aimX != 32) {
                state = 3;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                break;
            }
            state = 25;
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            return;
        case 1:
            if (helpSelection > 0) {
                helpSelection--;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            break;
        case 6:
            if (helpSelection < 2) {
                helpSelection++;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            break;
        case 8:
        case 49:
        case 50:
        case 51:
            if (key != 8) {
                helpSelection = key - 49;
            }
            if (helpSelection == 0) {
                state = 7;
                helpTopic = 0;
            } else if (helpSelection == 1) {
                state = 9;
                itemSelection = 0;
            } else if (helpSelection == 2) {
                state = 11;
                listSelection = 0;
            }
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            return;
        default:
            break;
        }
    }

    /**
     * Up and down toggle helpTopic between 0 and 1. Opening a topic always starts at scroll 0 and
     * page 0.
     */
    private void handleModeKey2(int key) {
        if (gate1 != Guard.guardValues[1]) {
            return;
        }
        switch (key) {
        case -8:
            state = 6;
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            break;
        case 1:
        case 6:
            if (helpTopic == 1) {
                helpTopic = 0;
            } else {
                helpTopic = 1;
            }
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            return;
        case 8:
        case 49:
        case 50:
            if (key != 8) {
                helpTopic = key - 49;
            }
            if (helpTopic == 2) {
                setNetworkHelpText();
            }
            scrollOffset = 0;
            state = 8;
            currentPlayer2 = 0;
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            return;
        default:
            break;
        }
    }

    /**
     * Only topic 0 has two pages, held in currentPlayer2 as 0 and 1.
     */
    private void handleSelectKey(int key) {
        if (gate2 != Guard.guardValues[2]) {
            return;
        }
        if (key != 8 && key != -8) {
            if (helpTopic == 0) {
                if (key == 5 && currentPlayer2 == 0) {
                    currentPlayer2++;
                    repaintRegion(0, 0, screenWidth,
                            screenHeight);
                    return;
                }
                if (key == 2 && currentPlayer2 == 1) {
                    currentPlayer2--;
                    repaintRegion(0, 0, screenWidth,
                            screenHeight);
                }
            }
            return;
        }
        state = 7;
        repaintRegion(0, 0, screenWidth,
                screenHeight);
    }

    private void handleAmmoKey(int key) {
        if (gate6 != Guard.guardValues[6]) {
            return;
        }
        // 1 行 5 個、全 13 個のグリッド上でカーソルを移動する
        switch (key) {
        case -8:
            state = 6;
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            break;
        case 1:
            if (itemSelection != 0) {
                itemSelection--;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            break;
        case 2:
            if (itemSelection >= 5) {
                // 5*(n-5)/5 equals n-5 exactly, so this moves one row back: 7 becomes 2.
                itemSelection = 5 * (itemSelection - 5) / 5;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            break;
        case 5:
            if (itemSelection < 10) {
                // One row forward, clamped to the last item: 8 goes to 13, which becomes 12.
                itemSelection = 5 * (itemSelection + 5) / 5;
                if (itemSelection > 12) {
                    itemSelection = 12;
                }
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            break;
        case 6:
            if (itemSelection != 12) {
                itemSelection++;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            break;
        case 8:
            state = 10;
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            return;
        case 49:
        case 50:
        case 51:
            // Digit keys pick a column within the current row: the row start 5*(n/5) plus 0..2.
            // For example, with selection 7, key '3' gives 7.
            state = 10;
            itemSelection = 5 * (itemSelection / 5) + key - 49;
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            return;
        // The fourth and fifth columns exist only in full rows. The last row holds just 10..12.
        case 52:
        case 53:
            if (itemSelection < 10) {
                state = 10;
                itemSelection = 5 * (itemSelection / 5) + key - 49;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            break;
        default:
            break;
        }
    }

    private void handleStartKey(int key) {
        if (gate2 != Guard.guardValues[2]) {
            return;
        }
        if (key == 8 || key == -8) {
            state = 9;
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
        }
    }

    /**
     * listSelection stays in 0..4, and keys '1'..'5' choose directly.
     */
    private void handleRangeKey(int key) {
        if (gate1 != Guard.guardValues[1]) {
            return;
        }
        switch (key) {
        case -8:
            state = 6;
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            break;
        case 1:
            if (listSelection > 0) {
                listSelection--;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            break;
        case 6:
            if (listSelection < 4) {
                listSelection++;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            break;
        case 8:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
            if (key != 8) {
                listSelection = key - 49;
            }
            state = 12;
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            return;
        default:
            break;
        }
    }

    private void handleReadyKey(int key) {
        if (gate3 != Guard.guardValues[3]) {
            return;
        }
        if (key == 8 || key == -8) {
            state = 11;
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
        }
    }

    private void handleOptionKey(int key) {
        if (gate2 != Guard.guardValues[2]) {
            return;
        }
        switch (key) {
        case -8:
            if (aimX != 26 && aimX != 32) {
                state = 3;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                break;
            }
            state = 25;
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            return;
        case 1:
        case 6:
            if (optionSelection == 0) {
                optionSelection = 1;
            } else {
                optionSelection = 0;
            }
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            return;
        case 8:
        case 49:
        case 50:
            if (key != 8) {
                optionSelection = key - 49;
            }
            // Each toggle is written to the record store at once. Enabling option 0 plays sound 0,
            // and enabling option 1 vibrates for 500 ms.
            if (optionSelection == 0) {
                if (saveData[0] == 1) {
                    saveData[0] = 0;
                    nextRound();
                } else {
                    saveData[0] = 1;
                    playSound(0);
                }
                saveRecordStore();
            } else if (optionSelection == 1) {
                if (saveData[1] == 1) {
                    saveData[1] = 0;
                } else {
                    saveData[1] = 1;
                    display.vibrate(500);
                }
                saveRecordStore();
            }
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            return;
        default:
            break;
        }
    }

    /**
     * scrollOffset stays in 0..labels.length-pageSize. Scrolling down needs labels to be non-null.
     * Leaving resets the offset so the next visit starts at the top.
     */
    private void handleScrollKey(int key) {
        if (gate5 != Guard.guardValues[5]) {
            return;
        }
        if (key != 8 && key != -8) {
            if (key == 1) {
                if (scrollOffset != 0) {
                    scrollOffset--;
                    repaintRegion(0, 0, screenWidth,
                            screenHeight);
                    return;
                }
            } else if (key == 6
                    && labels.length >= pageSize
                    && scrollOffset != labels.length - pageSize) {
                scrollOffset++;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
            }
            return;
        }
        state = 3;
        scrollOffset = 0;
        repaintRegion(0, 0, screenWidth,
                screenHeight);
    }

    private void handleItemKey(int key) {
        if (gate4 != Guard.guardValues[4]) {
            return;
        }
        // 選択値 10 は「アイテムなし」
        if (key == 8) {
            // Confirm is refused while the highlighted item is out of stock or unaffordable.
            // "None" (10) is always accepted.
            if (selectedItems[playerIndex] < 10
                    && (itemCounts[playerIndex][selectedItems[playerIndex]] == 0
                            || itemCosts[playerIndex][selectedItems[playerIndex]] > attempt)) {
                return;
            }
            if (previousItem != selectedItems[playerIndex]) {
                onItemSelectionChanged();
            }
            state = 26;
            repaint(0, 0, screenWidth, screenHeight);
        } else if (key == 2) {
            do {
                selectedItems[playerIndex]--;
                if (selectedItems[playerIndex] == -1) {
                    selectedItems[playerIndex] = 10;
                }
            } while (selectedItems[playerIndex] != 10
                    && (itemCounts[playerIndex][selectedItems[playerIndex]] == 0
                            || itemCosts[playerIndex][selectedItems[playerIndex]] > attempt));
        } else if (key == 5) {
            do {
                selectedItems[playerIndex]++;
                if (selectedItems[playerIndex] == 11) {
                    selectedItems[playerIndex] = 0;
                }
            } while (selectedItems[playerIndex] != 10
                    && (itemCounts[playerIndex][selectedItems[playerIndex]] == 0
                            || itemCosts[playerIndex][selectedItems[playerIndex]] > attempt));
        } else if (key == 1) {
            do {
                selectedItems[playerIndex] -= 5;
                if (selectedItems[playerIndex] < 0) {
                    selectedItems[playerIndex] = 10;
                }
            } while (selectedItems[playerIndex] != 10
                    && (itemCounts[playerIndex][selectedItems[playerIndex]] == 0
                            || itemCosts[playerIndex][selectedItems[playerIndex]] > attempt));
        } else if (key == 6) {
            // Stepping by 5 from 6..9 lands on 10, and from 10 lands back on 0. For example, 7
            // goes to 12, which becomes 10.
            do {
                selectedItems[playerIndex] += 5;
                if (selectedItems[playerIndex] > 10
                        && selectedItems[playerIndex] < 15) {
                    selectedItems[playerIndex] = 10;
                } else if (selectedItems[playerIndex] == 15) {
                    selectedItems[playerIndex] = 0;
                }
            } while (selectedItems[playerIndex] != 10
                    && (itemCounts[playerIndex][selectedItems[playerIndex]] == 0
                            || itemCosts[playerIndex][selectedItems[playerIndex]] > attempt));
        } else if ((key == 49 || key == 50)
                && ammoCounts[currentPlayer][key - 49] > 0
                && (attempt >= 50
                        || chosenWeapon[currentPlayer] != -1)) {
            if (chosenWeapon[currentPlayer] == -1) {
                attempt -= 50;
            }
            chosenWeapon[currentPlayer] = key - 49;
        }
        // Back clears the weapon and restores the item that was selected on entry before returning
        // to the battle screen.
        if (key == -8) {
            chosenWeapon[currentPlayer] = -1;
            selectedItems[playerIndex] = previousItem;
            state = 26;
            repaint(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Sets busy even when nothing is running. Cancelled timers are dropped, because a cancelled
     * java.util.Timer cannot be scheduled again.
     */
    public final void stopTimers() {
        if (gate0 != Guard.guardValues[0]) {
            return;
        }
        busy = true;
        if (animTask != null) {
            animTask.cancel();
            animTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Same pattern as stopTimers, for the aiTask/aiTimer pair.
     */
    private void stopTasks() {
        if (gate2 != Guard.guardValues[2]) {
            return;
        }
        busy = true;
        if (aiTask != null) {
            aiTask.cancel();
            aiTask = null;
        }
        if (aiTimer != null) {
            aiTimer.cancel();
            aiTimer = null;
        }
    }

    private void handleTabKey(int key) {
        if (gate5 != Guard.guardValues[5]) {
            return;
        }
        if (key == 8) {
            if (pauseSelection == 0) {
                state = 4;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            if (pauseSelection == 1) {
                state = 6;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            // Quitting to the menu drops images, the terrain mask and the AI tasks. aimX 3 marks
            // the menu as the return target.
            if (pauseSelection == 2) {
                releaseAllImages();
                releaseSaveData();
                stopTasks();
                aimX = 3;
                state = 3;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            closeOverlay();
            return;
        }
        // Moving within the row repaints only a 40-pixel strip starting 47 pixels above the
        // bottom, not the whole screen.
        if (key == 5) {
            if (pauseSelection < 3) {
                pauseSelection++;
                repaintRegion(0,
                        screenHeight - 47,
                        screenWidth, 40);
                return;
            }
        } else if (key == 2) {
            if (pauseSelection != 0) {
                pauseSelection--;
                repaintRegion(0,
                        screenHeight - 47,
                        screenWidth, 40);
                return;
            }
        } else if (key == -8) {
            closeOverlay();
        }
    }

    /**
     * The HUD strip is requested with state 26 before state switches to the saved aimX. busy is
     * cleared in between, so input resumes.
     */
    private void closeOverlay() {
        if (gate3 != Guard.guardValues[3]) {
            return;
        }
        state = 26;
        repaintRegion(0, screenHeight - hudHeight,
                screenWidth, hudHeight);
        busy = false;
        state = aimX;
        repaintRegion(0, 0, screenWidth, screenHeight);
    }

    /**
     * Only the player whose turn it is may leave the battle. aimX keeps the current state so the
     * menus can return to it.
     */
    private void beginShopTransition() {
        if (gate6 != Guard.guardValues[6]) {
            return;
        }
        if (currentPlayer != playerIndex) {
            return;
        }
        aimX = state;
        busy = true;
        if (gameState == 0) {
            pauseSelection = 0;
            state = 25;
        } else {
            state = 53;
        }
        repaintRegion(0, 0, screenWidth, screenHeight);
    }

    private void handleFireKey(int key) {
        if (gate7 != Guard.guardValues[7]) {
            return;
        }
        if (key == -8) {
            beginShopTransition();
            return;
        }
        // Back is always handled. All other keys are ignored on the opponent's turn, and in
        // gameState 1 while aiCounter is 63.
        if (gameState == 1 && aiCounter == 63) {
            return;
        }
        if (currentPlayer != playerIndex) {
            return;
        }
        if (key == 8) {
            if (gameState == 1
                    && currentPlayer == playerIndex) {
                aiCounter = 0;
            }
            // Each action only sets state and busy here. The work runs later in run(), queued
            // through callSerially after this key event returns.
            state = 27;
            firing = false;
            confirmDialogOpen = true;
            firingTmp[playerIndex] = 0;
            busy = true;
            // Weapon and item are paid for from bonus only when the shot is confirmed, not when
            // chosen.
            if (chosenWeapon[currentPlayer] > -1) {
                ammoCounts[currentPlayer][chosenWeapon[currentPlayer]]--;
                bonus -= 50;
            }
            if (selectedItems[currentPlayer] != 10) {
                itemCounts[currentPlayer][selectedItems[currentPlayer]]--;
                bonus -= itemCosts[currentPlayer][selectedItems[currentPlayer]];
            }
            display.callSerially(this);
            return;
        }
        if (key == 52) {
            impactX = 1;
            state = 28;
            firing = false;
            busy = true;
            display.callSerially(this);
            return;
        }
        // Each press flips shotMode between 0 and 1.
        if (key == 53) {
            isShaking = true;
            firing = false;
            busy = true;
            state = 29;
            if (shotMode == 0) {
                shotMode = 1;
            } else {
                shotMode = 0;
            }
            display.callSerially(this);
            return;
        }
        if (key == 54) {
            impactX = 0;
            state = 28;
            busy = true;
            firing = false;
            display.callSerially(this);
            return;
        }
        if (key == 50) {
            impactX = 2;
            state = 28;
            firing = false;
            busy = true;
            display.callSerially(this);
            return;
        }
        if (key == 56) {
            impactX = 3;
            state = 28;
            firing = false;
            busy = true;
            display.callSerially(this);
            return;
        }
        if (key == 2) {
            actionCmd = 1;
            state = 30;
            busy = true;
            display.callSerially(this);
            return;
        }
        if (key == 5) {
            actionCmd = 0;
            state = 30;
            busy = true;
            display.callSerially(this);
            return;
        }
        if (key == 1) {
            aimCmd = 2;
            state = 31;
            busy = true;
            display.callSerially(this);
            return;
        }
        if (key == 6) {
            aimCmd = 3;
            state = 31;
            busy = true;
            display.callSerially(this);
            return;
        }
        if (key == 42) {
            resetTurn();
            return;
        }
        if (key == 57) {
            health[1] = -1;
        }
    }

    /**
     * Every key except the value -1235890 returns to the saved state. States 26 and 32 are
     * replaced by the options screen 4.
     */
    private void handleExitKey(int key) {
        if (gate0 != Guard.guardValues[0]) {
            return;
        }
        if (key != -1235890) {
            stopTimers();
            if (aimX != 26 && aimX != 32) {
                state = aimX;
            } else {
                state = 4;
            }
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
        }
    }

    public final void keyPressed(int key) {
        if (gate2 != Guard.guardValues[2]) {
            return;
        }
        handleKey(translateKey(key));
    }

    // 端末のキーコードをゲーム内の操作コードに変換する
    // (8: 決定, -8: 戻る, 1/6/2/5: 上下左右)
    private int translateKey(int key) {
        if (gate5 != Guard.guardValues[5]) {
            return 0;
        }
        int gameAction;
        if ((key < 48 || key > 57) && key != 35 && key != 42
                && key != -6 && key != -7) {
            if ((gameAction = getGameAction(key)) == 8) {
                key = 8;
            } else if (gameAction == 1) {
                key = 1;
            } else if (gameAction == 6) {
                key = 6;
            } else if (gameAction == 2) {
                key = 2;
            } else if (gameAction == 5) {
                key = 5;
            }
        }
        if (key != -6 && key != -21 && key != 21 && key != -202
                && key != -204) {
            // These codes become confirm (8) everywhere except the battle screen 26. There they
            // become -12354, which handleFireKey ignores, so they cannot fire a shot.
            if (key == -7 || key == -22 || key == 22
                    || key == -203) {
                if (state != 26) {
                    key = 8;
                } else {
                    key = -12354;
                }
            }
        } else {
            key = -8;
        }
        return key;
    }

    public final void handleKey(int key) {
        if (gate7 != Guard.guardValues[7]) {
            return;
        }
        switch (state) {
        case -3:
            handleOverwriteKey(key);
            break;
        case -1:
            addScore(key);
            break;
        case 1:
            handleModeKey(key);
            break;
        case 2:
            handleNewGameKey(key);
            break;
        case 3:
            handleGameMenuKey(key);
            break;
        case 4:
            handleOptionKey(key);
            break;
        case 5:
            handleScrollKey(key);
            break;
        case 6:
            handleLevelKey(key);
            break;
        case 7:
            handleModeKey2(key);
            break;
        case 8:
            handleSelectKey(key);
            break;
        case 9:
            handleAmmoKey(key);
            break;
        case 10:
            handleStartKey(key);
            break;
        case 11:
            handleRangeKey(key);
            break;
        case 12:
            handleReadyKey(key);
            break;
        case 14:
            handleContinueKey(key);
            break;
        case 15:
            handleAltContinueKey(key);
            break;
        case 16:
            handleExitKey(key);
            break;
        case 17:
            handleMenuNavKey(key);
            break;
        case 18:
            handleConfirmKey(key);
            break;
        case 20:
            handleWeaponKey(key);
            break;
        case 21:
            handleInfoKey(key);
            break;
        case 22:
            handleAltConfirmKey(key);
            break;
        case 25:
            handleTabKey(key);
            break;
        case 26:
            handleFireKey(key);
            break;
        case 32:
            if (key == -8) {
                beginShopTransition();
            }
            break;
        case 36:
            handleItemKey(key);
            break;
        // Confirm and back act here only when the return target is the menu (aimX 3).
        case 53:
            if (key == 8) {
                if (aimX == 3) {
                    startSinglePlay();
                }
            } else if (key == -8 && aimX == 3) {
                state = 3;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
            }
            break;
        default:
            break;
        }
    }

    // 比 (x1000) に対応する角度 (0-89 度) を表から求める
    private int lookupAngle(int value) {
        if (gate0 != Guard.guardValues[0]) {
            return 0;
        }
        int absValue = value;
        if (value < 0) {
            absValue = -value;
        }
        for (int index = 0; index < 89; index++) {
            if (absValue >= angleTable[index]
                    && absValue <= angleTable[index + 1]) {
                return index;
            }
        }
        return 90;
    }

    // ベクトル (dx, dy) の向きを 0-359 度で返す (画面座標系、上向きが 90 度)
    private int computeAngle(int dx, int dy) {
        if (gate1 != Guard.guardValues[1]) {
            return 0;
        }
        int sector = 0;
        int result;
        if (dx > 0) {
            if (dy < 0) {
                result = lookupAngle(-1000 * dy
                        / dx);
            } else if (dy == 0) {
                result = 0;
            } else {
                result = 360 - lookupAngle(1000 * dy
                        / dx);
            }
        } else if (dx == 0) {
            if (dy < 0) {
                result = 90;
            } else if (dy > 0) {
                result = 270;
            } else {
                result = angles[currentPlayer];
            }
        } else if (dy < 0) {
            result = 180
                    - lookupAngle(1000 * dy / dx);
        } else if (dy == 0) {
            result = 180;
        } else {
            result = 180 + lookupAngle(1000 * dy
                    / dx);
        }
        return result;
    }

    private void dispatchAction() {
        if (gate6 != Guard.guardValues[6]) {
            return;
        }
        // Items 4/5 and 6/7 have their own flight states. Everything else, including "none", goes
        // straight to resolveShot. Items 2 and 3 first aim from baseX/baseY toward
        // explosionTimer/bombCount.
        if (selectedItems[currentPlayer] == 4
                || selectedItems[currentPlayer] == 5) {
            state = 37;
            aiming2 = false;
            simulateFlight();
        } else if (selectedItems[currentPlayer] == 6
                || selectedItems[currentPlayer] == 7) {
            state = 38;
            launchShot();
        } else {
            isExploding = false;
            hitTank = true;
            if (selectedItems[currentPlayer] == 2
                    || selectedItems[currentPlayer] == 3) {
                aimAngle = computeAngle(
                        baseX - explosionTimer,
                        baseY - bombCount);
            }
            state = 33;
            resolveShot();
        }
    }
}
