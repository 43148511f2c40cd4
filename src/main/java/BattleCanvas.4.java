import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class BattleCanvas extends Canvas implements Runnable {
    public Player player = null;
    public Timer timer;
    public boolean frameDone = true;
    public int gameState;
    public byte[] settings = new byte[29];
    public int visibleLines = 0;
    public String[] textLines;
    public static String[] itemNames;
    public static String[] tankNames;
    public static String[] itemDescriptions;
    public static String[] tankDescriptions;
    public static int pagerOffset;
    public Image backgroundImage = null;
    public Image numberImage = null;
    public Image arrowImage;
    public Image cannonImage;
    public Image digitImage;
    public Image overlayImage;
    public Image itemShopImage;
    public int screenWidth;
    public int screenHeight;
    public int titleY;
    public int lineHeight;
    public int helpSelection;
    public int instructionSelection;
    public int itemSelection;
    public int tankSelection;
    public int keyPage;
    public int scrollTop;
    public int optionSelection;
    public int playMode;
    public int stepCounter;
    public int delayCounter;
    public int selectedPower;
    public int selectedAngle;
    public int previousPower;
    public int previousWeapon;
    public int windForce;
    public int windDirection;
    public boolean hideExplosion;
    /**
     * Per-player item; -1 means no item is active.
     */
    public int[] activeItem = new int[2];
    public int goldAmount;
    public int rankLevel;
    public int shotTimer;
    public int roundCount;
    public Image etcImage;
    public Image weapon0Image;
    public Image weapon2Image;
    public Image weapon4Image;
    public Image weapon9Image;
    public Image weapon8Image;
    public Image weapon1Image;
    public Image weapon3Image;
    public Image weapon6Image;
    public Image weapon5Image;
    public Image weapon7Image;
    public Image weapon10Image;
    public Image explosionImage;
    public int cameraX;
    public int cameraY;
    public int turn;
    public int otherPlayer;
    public int[] weaponType = new int[2];
    public int[] gaugeMarker = new int[2];
    public int[] gaugeOffset = new int[2];
    public int[] projectileDirection = new int[2];
    public int frame;
    public int projectileX;
    public int projectileY;
    public int projectileFrame;
    public int explosionX;
    public int explosionY;
    public boolean showGauge;
    public boolean projectileVisible;
    public boolean hudDirty = false;
    public static byte[] smallOffsetX;
    public static byte[] smallOffsetY;
    public static byte[] mediumOffsetX;
    public static byte[] mediumOffsetY;
    public static byte[] largeOffsetX;
    public static byte[] largeOffsetY;
    public int hudY;
    public int bottomPanelHeight;
    public Font font;
    public int ownTurnMessage = 3;
    public int otherTurnMessage = 6;
    // integrity values; each drawing method returns early when its value does not match SplashCanvas.guardValues
    public static int gate0 = 56402;
    public static int gate1 = 2997;
    public static int gate2 = 62318;
    public static int gate3 = 62318;
    public static int gate4 = 49089;
    public static int gate5 = 37188;
    public static int gate6 = 57466;
    public static int gate7 = 31005;

    private void drawPowerPanel(Graphics graphics) {
        if (gate2 != SplashCanvas.guardValues[2]) {
            return;
        }
        // An item indicator shows only when the current player has an item (not -1) and
        // gaugeMarker is exactly 1.
        if (activeItem[turn] > -1 && gaugeMarker[turn] == 1) {
            drawItemIndicator(graphics);
        }
        // While the gauge is shown, the two marker slices replace the status bar rather than
        // overlaying it.
        if (showGauge) {
            // The marker moves right by the current player's gaugeMarker from a base of screen
            // centre minus 20.
            drawImageRegion(graphics, etcImage, screenWidth / 2 - 20 + gaugeMarker[turn], hudY + 19, 1, 4, 97, 26);
            drawImageRegion(graphics, etcImage, (screenWidth - 120) / 2 + 40 + gaugeOffset[otherPlayer] - 4, hudY + 19, 9, 7, 78, 26);
            return;
        }
        drawStatusBar(graphics);
    }

    private void drawBackground(Graphics graphics) {
        if (gate4 != SplashCanvas.guardValues[4]) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // This is loaded on first use. When loading fails, the field stays null and the load is
        // retried on the next call.
        if (backgroundImage == null) {
            backgroundImage = loadImage("/back.png");
        }
        int x = 0;
        int y = 0;
        // tile the background over the whole screen
        while (true) {
            drawImageAt(graphics, backgroundImage, x, y, 20);
            x += 60;
            if (x >= screenWidth) {
                x = 0;
                y += 56;
                if (y >= screenHeight) {
                    return;
                }
            }
        }
    }

    /**
     * This returns null when the gate check fails or the resource cannot be created. Any exception
     * is swallowed, so callers see only null.
     */
    private Image loadImage(String path) {
        if (gate0 != SplashCanvas.guardValues[0]) {
            return null;
        }
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e1) {}
        return image;
    }

    private void drawPager(Graphics graphics, int page, int lastPage) {
        if (gate7 != SplashCanvas.guardValues[7]) {
            return;
        }
        // With lastPage 0, nothing is drawn, so the (0, 0) calls on single-page screens leave no
        // pager.
        if (lastPage > 0) {
            if (arrowImage == null) {
                arrowImage = loadImage("/arrow.png");
            }
            int x = (screenWidth - 21) / 2;
            int y = screenHeight - 16;
            // Screens up to 128 px tall put the pager 16 px above the bottom. Taller ones place it
            // relative to titleY and pagerOffset.
            if (screenHeight > 128) {
                y = titleY + pagerOffset - 9;
            }
            // The left arrow is hidden on the first page and the right arrow on the last, except
            // in state 17, which shows both.
            if (page != 0 || gameState == 17) {
                drawImageRegion(graphics, arrowImage, x - 9, y, 7, 9, 31, 0);
            }
            if (page != lastPage || gameState == 17) {
                drawImageRegion(graphics, arrowImage, x + 23, y, 7, 9, 38, 0);
            }
            if (numberImage == null) {
                numberImage = loadImage("/number.png");
            }
            // This shows "page+1", the cell at x 60, then "lastPage+1". Each number uses one 6 px
            // cell at value * 6, so only single-digit values render.
            drawImageRegion(graphics, numberImage, x, y + 1, 6, 7, (page + 1) * 6, 0);
            drawImageRegion(graphics, numberImage, x + 7, y + 1, 6, 7, 60, 0);
            drawImageRegion(graphics, numberImage, x + 14, y + 1, 6, 7, (lastPage + 1) * 6, 0);
        }
    }

    private void drawHelpMenu(Graphics graphics) {
        if (gate2 != SplashCanvas.guardValues[2]) {
            return;
        }
        String[] entries = {"1.  Instructions", "2.  Weapons", "3.  Tanks"};
        // The width of the longest entry sets a shared left edge, so the whole column is centred
        // as a block.
        int stringWidth = font.stringWidth("1.  Instructions");
        int x = (screenWidth - stringWidth) / 2;
        drawBackground(graphics);
        graphics.setColor(255, 255, 255);
        graphics.drawString("HELP", screenWidth / 2, titleY, 17);
        int top = (screenHeight - 3 * lineHeight) / 2;
        for (int row = 0; row < 3; row++) {
            if (helpSelection == row) {
                graphics.setColor(255, 214, 0);
            } else {
                graphics.setColor(255, 255, 255);
            }
            graphics.drawString(entries[row], x, top + lineHeight * row, 20);
        }
        drawPager(graphics, 0, 0);
    }

    private void drawInstructionsMenu(Graphics graphics) {
        if (gate5 != SplashCanvas.guardValues[5]) {
            return;
        }
        String[] entries = {"1. Tank Key", "2. Item Shop Key", "3. Network Play"};
        // The longest entry sets the shared left edge of the column.
        int stringWidth = font.stringWidth("2. Item Shop Key");
        int x = (screenWidth - stringWidth) / 2;
        drawBackground(graphics);
        graphics.setColor(255, 255, 255);
        graphics.drawString("INSTRUCTIONS", screenWidth / 2, titleY, 17);
        int unusedRow = 0;
        int top = (screenHeight - 3 * lineHeight) / 2;
        for (int row = 0; row < 2; row++) {
            if (instructionSelection == row) {
                graphics.setColor(255, 214, 0);
            } else {
                graphics.setColor(255, 255, 255);
            }
            graphics.drawString(entries[row], x, top + lineHeight * row, 20);
        }
        drawPager(graphics, 0, 0);
    }

    private void buildNetworkText() {
        if (gate1 != SplashCanvas.guardValues[1]) {
            return;
        }
        // The wrap width is screenWidth - 15 because lines are drawn from x 5, which leaves
        // margins on both sides.
        textLines = wrapText("Network Play\n\nTo play a simple network game, you need to select a lobby(All, Beginner, Intermediate, Advanced).\nYou start out with private first class and you can choose either All or Beginner lobby.\nYou can choose Intermediate or Advanced lobby if you obtain the rank of the staff sergeant or major respectively.\nYou can choose any available player in your lobby and play the game.\nYou can play against your friend by creating a room. Once you create a room (* key), your friend can join you by refresh (# key).\nYou must shoot in 30 seconds. If the timer expires, a default bomb with medium power is shot.\nIf you win the game, you will get some gold (100+(opponent's rank - my rank)*5).\nYou can buy weapons or items with gold.\n \n ",
                font, screenWidth - 15, screenWidth - 15);
    }

    private void drawNetworkText(Graphics graphics) {
        if (gate4 != SplashCanvas.guardValues[4]) {
            return;
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // textLines must already be built, or this throws. Each row sits at 5 + lineHeight * (line
        // - scrollTop), so the first visible line is always at y 5.
        for (int line = scrollTop; line < scrollTop + visibleLines && line < textLines.length; line++) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // This is true only when line and scrollTop are both 0. The heading is centred and
            // yellow only while the text is not scrolled.
            if (line + scrollTop == 0) {
                graphics.setColor(255, 214, 0);
                graphics.drawString(textLines[line], screenWidth / 2, 5 + lineHeight * (line - scrollTop), 17);
            } else {
                graphics.setColor(255, 255, 255);
                graphics.drawString(textLines[line], 5, 5 + lineHeight * (line - scrollTop), 20);
            }
        }
        drawScrollIndicator(graphics);
    }

    private void drawKeyHelp(Graphics graphics) {
        if (gate5 != SplashCanvas.guardValues[5]) {
            return;
        }
        String[] entries = {":Move Tank", ":Angle", "OK:Shot", "*:Choose Weapon", "2,8,4,6:Scan Map", "5:Center Tank", "",
                "", ":Move", "OK:Choose", "1:Double Shot", "2:Power Up"};
        drawBackground(graphics);
        if (arrowImage == null) {
            arrowImage = loadImage("/arrow.png");
        }
        int top = (screenHeight - 4 * lineHeight) / 2;
        int arrowOffset = (lineHeight - 10) / 2;
        if (instructionSelection == 0) {
            graphics.setColor(255, 214, 0);
            graphics.drawString("TANK KEY", screenWidth / 2, titleY, 17);
            graphics.setColor(255, 255, 255);
            int unusedColumn = 0;
            int stringWidth;
            // Each page measures its widest line and centres the column on it, so the labels stay
            // left-aligned.
            if (keyPage == 0) {
                stringWidth = font.stringWidth("*:Choose Weapon");
            } else {
                stringWidth = font.stringWidth("2,8,4,6:Scan Map");
            }
            int x = (screenWidth - stringWidth) / 2;
            for (int row = 0; row < 4; row++) {
                // On page 0, the first two rows draw arrow glyphs from arrow.png before the text.
                // The text is moved right by the glyph width.
                if (keyPage == 0 && row == 0) {
                    drawImageRegion(graphics, arrowImage, x, top + arrowOffset, 11, 9, 0, 0);
                    graphics.drawString(entries[0], x + 11, top, 20);
                } else if (keyPage == 0 && row == 1) {
                    drawImageRegion(graphics, arrowImage, x, top + arrowOffset + lineHeight + 2, 19, 9, 12, 0);
                    graphics.drawString(entries[1], x + 19, top + lineHeight + 2, 20);
                } else {
                    // Tank-key pages use entries keyPage * 4 + row. Page 1 reaches indices 4..7,
                    // where the last two are blank lines.
                    graphics.drawString(entries[keyPage * 4 + row], x, top + lineHeight * row, 20);
                }
            }
            drawPager(graphics, keyPage, 1);
            return;
        }
        if (instructionSelection == 1) {
            int stringWidth = font.stringWidth("1:Double Shot");
            int x = (screenWidth - stringWidth) / 2;
            graphics.setColor(255, 214, 0);
            graphics.drawString("ITEM SHOP KEY", screenWidth / 2, titleY, 17);
            graphics.setColor(255, 255, 255);
            for (int row = 0; row < 4; row++) {
                if (row == 0) {
                    drawImageRegion(graphics, arrowImage, x, top + arrowOffset, 31, 9, 0, 0);
                    // The item-shop key screen uses entries 8..11, starting with a 31 px arrow
                    // glyph.
                    graphics.drawString(entries[8], x + 32, top, 20);
                } else {
                    graphics.drawString(entries[8 + row], x, top + lineHeight * row, 20);
                }
            }
            drawPager(graphics, 0, 0);
            return;
        }
        // Any instructionSelection other than 0 or 1 shows the network text, so textLines must be
        // built first.
        drawNetworkText(graphics);
    }

    private void drawItemList(Graphics graphics) {
        if (gate0 != SplashCanvas.guardValues[0]) {
            return;
        }
        drawBackground(graphics);
        // The widest item name plus 28 px for the number and icon is used to centre the list.
        int stringWidth = font.stringWidth("Heat-seeking");
        if (itemShopImage == null) {
            itemShopImage = loadImage("/item_shop.png");
        }
        if (etcImage == null) {
            etcImage = loadImage("/etc.png");
        }
        int unusedCount = 0;
        stringWidth += 28;
        int x = (screenWidth - stringWidth) / 2;
        int top;
        // On screens shorter than 120 px, the list starts at the top rather than centred.
        if (screenHeight < 120) {
            top = 2;
        } else {
            top = (screenHeight - 5 * lineHeight) / 2;
        }
        int item;
        // five items per page, thirteen items in total
        for (int row = 0; row < 5 && (item = 5 * (itemSelection / 5) + row) <= 12; row++) {
            int y = top + lineHeight * row;
            // Items 11 and 12 come from etc.png at x 0 and x 26, row 40. Earlier items come from
            // item_shop.png at 13 px per item.
            if (item >= 11) {
                drawImageRegion(graphics, etcImage, x + 13, y, 13, 13, 26 * (item - 11), 40);
            } else {
                drawImageRegion(graphics, itemShopImage, x + 13, y, 13, 13, item * 13, 0);
            }
            if (itemSelection % 5 == row) {
                graphics.setColor(255, 214, 0);
            } else {
                graphics.setColor(255, 255, 255);
            }
            graphics.drawString(new StringBuffer().append(row + 1).append("").toString(), x, y, 20);
            graphics.drawString(itemNames[item], x + 28, y, 20);
        }
        // The last page is fixed at 2 to match the thirteen items.
        drawPager(graphics, itemSelection / 5, 2);
    }

    private void drawItemDetail(Graphics graphics) {
        if (gate6 != SplashCanvas.guardValues[6]) {
            return;
        }
        drawBackground(graphics);
        graphics.setColor(255, 214, 0);
        // itemSelection indexes both arrays directly and must be within 0..12.
        graphics.drawString(itemNames[itemSelection], screenWidth / 2, titleY, 17);
        drawDescription(graphics, itemDescriptions[itemSelection]);
    }

    private void drawTankList(Graphics graphics) {
        if (gate5 != SplashCanvas.guardValues[5]) {
            return;
        }
        int stringWidth = font.stringWidth("Thunderbolt");
        stringWidth += 32;
        drawBackground(graphics);
        int x = (screenWidth - stringWidth) / 2;
        int top = (screenHeight - 5 * lineHeight) / 2;
        for (int row = 0; row < 5; row++) {
            if (tankSelection == row) {
                graphics.setColor(255, 214, 0);
            } else {
                graphics.setColor(255, 255, 255);
            }
            graphics.drawString(new StringBuffer().append(row + 1).append("").toString(), x, top + lineHeight * row, 20);
            if (cannonImage == null) {
                cannonImage = loadImage("/cannon.png");
            }
            // Each tank row uses its own 13 px-high band of cannon.png.
            drawImageRegion(graphics, cannonImage, x + 14, top + lineHeight * row, 15, 13, 0, row * 13);
            graphics.drawString(tankNames[row], x + 32, top + lineHeight * row, 20);
        }
        drawPager(graphics, 0, 0);
    }

    private void drawTankDetail(Graphics graphics) {
        if (gate1 != SplashCanvas.guardValues[1]) {
            return;
        }
        drawBackground(graphics);
        graphics.setColor(255, 214, 0);
        // tankSelection indexes both arrays directly and must be within 0..4.
        graphics.drawString(tankNames[tankSelection], screenWidth / 2, titleY, 17);
        drawDescription(graphics, tankDescriptions[tankSelection]);
    }

    private void buildAboutText() {
        if (gate6 != SplashCanvas.guardValues[6]) {
            return;
        }
        StringBuffer buffer = new StringBuffer().append("Tank Wars ");
        textLines = wrapText(buffer.append("1.0.2")
                .append("\n\nFor other great games please visit http://www.games.example\n\nFor support please contact support@games.example\n\n2006 Example Games Inc.\n2006 Sample Studio Ltd.\nAll Rights Reserved\n ")
                .toString(), font, screenWidth - 15, screenWidth - 15);
    }

    private void drawAboutText(Graphics graphics) {
        if (gate3 != SplashCanvas.guardValues[3]) {
            return;
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        for (int line = scrollTop; line < scrollTop + visibleLines && line < textLines.length; line++) {
            // This is true only when line and scrollTop are both 0. The first line is centred and
            // yellow only while the text is scrolled fully up; after scrolling, every line is
            // left-aligned white.
            if (line + scrollTop == 0) {
                graphics.setColor(255, 214, 0);
                graphics.drawString(textLines[line], screenWidth / 2, 5 + lineHeight * (line - scrollTop), 17);
            } else {
                graphics.setColor(255, 255, 255);
                graphics.drawString(textLines[line], 5, 5 + lineHeight * (line - scrollTop), 20);
            }
        }
        drawScrollIndicator(graphics);
    }

    private void drawOptions(Graphics graphics) {
        if (gate3 != SplashCanvas.guardValues[3]) {
            return;
        }
        drawBackground(graphics);
        graphics.setColor(255, 255, 255);
        graphics.drawString("Options", screenWidth / 2, titleY, 17);
        int stringWidth = font.stringWidth("1. Sound OFF");
        int x = (screenWidth - stringWidth) / 2;
        int top = (screenHeight - 2 * lineHeight) / 2;
        String soundLabel = "1. Sound ";
        String soundText;
        // Only a stored value of 1 shows ON. Any other byte shows OFF.
        if (settings[0] == 1) {
            soundText = new StringBuffer().append(soundLabel).append("ON").toString();
        } else {
            soundText = new StringBuffer().append(soundLabel).append("OFF").toString();
        }
        if (optionSelection == 0) {
            graphics.setColor(255, 214, 0);
        } else {
            graphics.setColor(255, 255, 255);
        }
        graphics.drawString(soundText, x, top, 20);
        String vibrationLabel = "2. Vib. ";
        String vibrationText;
        if (settings[1] == 1) {
            vibrationText = new StringBuffer().append(vibrationLabel).append("ON").toString();
        } else {
            vibrationText = new StringBuffer().append(vibrationLabel).append("OFF").toString();
        }
        if (optionSelection == 1) {
            graphics.setColor(255, 214, 0);
        } else {
            graphics.setColor(255, 255, 255);
        }
        graphics.drawString(vibrationText, x, top + lineHeight, 20);
        drawPager(graphics, 0, 0);
    }

    private void drawProjectile(Graphics graphics) {
        if (gate0 != SplashCanvas.guardValues[0]) {
            return;
        }
        // Item 1 adds a 22x22 five-frame sprite centred on the projectile, drawn beneath the
        // weapon sprite.
        if (activeItem[turn] == 1) {
            int screenX = projectileX - cameraX - 11;
            int screenY = projectileY - cameraY - 11;
            // A sprite is skipped when its top-left lies left of, right of, or above the view. The
            // bottom edge is not tested here and is left to the clip.
            if (screenX >= 0 && screenX < screenWidth && screenY >= 0) {
                drawSpriteClipped(graphics, etcImage, projectileX - cameraX - 11, projectileY - cameraY - 11, 22, 22, frame % 5 * 22, 0);
            }
        }
        // sprite depends on the current player's weapon
        switch (weaponType[turn]) {
            case 0:
                {
                    // The offset tables are indexed by projectileFrame, so projectileFrame must
                    // stay within their length.
                    int screenX = projectileX - cameraX - mediumOffsetX[projectileFrame];
                    int screenY = projectileY - cameraY - mediumOffsetY[projectileFrame];
                    if (screenX >= 0 && screenX < screenWidth && screenY >= 0) {
                        drawSpriteClipped(graphics, weapon0Image, projectileX - cameraX - mediumOffsetX[projectileFrame], projectileY - cameraY - mediumOffsetY[projectileFrame], 15, 15, projectileFrame * 15, 0);
                        return;
                    }
                    break;
                }
            case 1:
                {
                    int screenX = projectileX - cameraX - 5;
                    int screenY = projectileY - cameraY - 4;
                    if (screenX >= 0 && screenX < screenWidth && screenY >= 0) {
                        drawSpriteClipped(graphics, weapon1Image, projectileX - cameraX - 5, projectileY - cameraY - 4, 11, 9, frame % 3 * 11, 0);
                        return;
                    }
                    break;
                }
            case 2:
                {
                    int screenX = projectileX - cameraX - smallOffsetX[projectileFrame];
                    int screenY = projectileY - cameraY - smallOffsetY[projectileFrame];
                    if (screenX >= 0 && screenX < screenWidth && screenY >= 0) {
                        drawSpriteClipped(graphics, weapon2Image, projectileX - cameraX - smallOffsetX[projectileFrame], projectileY - cameraY - smallOffsetY[projectileFrame], 10, 10, projectileFrame * 10, 0);
                        return;
                    }
                    break;
                }
            case 3:
                {
                    int screenX = projectileX - cameraX - 7;
                    int screenY = projectileY - cameraY - 6;
                    if (screenX >= 0 && screenX < screenWidth && screenY >= 0) {
                        drawSpriteClipped(graphics, weapon3Image, projectileX - cameraX - 7, projectileY - cameraY - 6, 13, 11, frame % 4 * 13, 0);
                        return;
                    }
                    break;
                }
            case 4:
                {
                    int screenX = projectileX - cameraX - 4;
                    int screenY = projectileY - cameraY - 4;
                    if (screenX >= 0 && screenX < screenWidth && screenY >= 0) {
                        // Direction 0 plays the 16 frames forward. Any other value plays them in
                        // reverse (15 down to 0).
                        if (projectileDirection[turn] == 0) {
                            drawSpriteClipped(graphics, weapon4Image, projectileX - cameraX - 4, projectileY - cameraY - 4, 9, 9, frame % 16 * 9, 0);
                            return;
                        }
                        drawSpriteClipped(graphics, weapon4Image, projectileX - cameraX - 4, projectileY - cameraY - 4, 9, 9, (15 - frame % 16) * 9, 0);
                        return;
                    }
                    break;
                }
            case 5:
                {
                    int screenX = projectileX - cameraX - 5;
                    int screenY = projectileY - cameraY - 5;
                    if (screenX >= 0 && screenX < screenWidth && screenY >= 0) {
                        // projectileDirection picks a 48 px strip of four 12 px frames. For
                        // example, direction 1 at frame 6 uses source x 48 + 2 * 12 = 72.
                        drawSpriteClipped(graphics, weapon5Image, projectileX - cameraX - 5, projectileY - cameraY - 5, 12, 12, projectileDirection[turn] * 48 + frame % 4 * 12, 0);
                        return;
                    }
                    break;
                }
            case 6:
                {
                    int screenX = projectileX - cameraX - 5;
                    int screenY = projectileY - cameraY - 5;
                    if (screenX >= 0 && screenX < screenWidth && screenY >= 0) {
                        drawSpriteClipped(graphics, weapon6Image, projectileX - cameraX - 5, projectileY - cameraY - 5, 10, 10, frame % 3 * 10, 0);
                        return;
                    }
                    break;
                }
            case 7:
                {
                    int screenX = projectileX - cameraX - 4;
                    int screenY = projectileY - cameraY - 3;
                    if (screenX >= 0 && screenX < screenWidth && screenY >= 0) {
                        drawSpriteClipped(graphics, weapon7Image, projectileX - cameraX - 4, projectileY - cameraY - 3, 8, 7, frame % 5 * 8, 0);
                        return;
                    }
                    break;
                }
            case 8:
                {
                    int screenX = projectileX - cameraX - largeOffsetX[projectileFrame];
                    int screenY = projectileY - cameraY - largeOffsetY[projectileFrame];
                    if (screenX >= 0 && screenX < screenWidth && screenY >= 0) {
                        drawSpriteClipped(graphics, weapon8Image, projectileX - cameraX - largeOffsetX[projectileFrame], projectileY - cameraY - largeOffsetY[projectileFrame], 18, 18, projectileFrame * 18, 0);
                        return;
                    }
                    break;
                }
            case 9:
                {
                    int screenX = projectileX - cameraX - largeOffsetX[projectileFrame];
                    int screenY = projectileY - cameraY - largeOffsetY[projectileFrame];
                    if (screenX >= 0 && screenX < screenWidth && screenY >= 0) {
                        drawSpriteClipped(graphics, weapon9Image, projectileX - cameraX - largeOffsetX[projectileFrame], projectileY - cameraY - largeOffsetY[projectileFrame], 18, 18, projectileFrame * 18, 0);
                        return;
                    }
                    break;
                }
            case 10:
                {
                    int screenX = projectileX - cameraX - 3;
                    int screenY = projectileY - cameraY - 3;
                    if (screenX >= 0 && screenX < screenWidth && screenY >= 0) {
                        drawSpriteClipped(graphics, weapon10Image, projectileX - 3 - cameraX, projectileY - 3 - cameraY, 7, 7, frame % 4 * 7, 0);
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void drawBattle(Graphics graphics) {
        if (gate6 != SplashCanvas.guardValues[6]) {
            return;
        }
        // The clip excludes the bottom panel, so terrain, tanks and effects cannot paint over the
        // HUD.
        graphics.setClip(0, 0, screenWidth, screenHeight - bottomPanelHeight);
        drawTerrain(graphics);
        drawTanks(graphics);
        if (projectileVisible) {
            drawProjectile(graphics);
        }
        // Explosion frames 1..6 map to source x 0..90 in 18 px steps on row 45. Frames 5 and 6 are
        // raised 3 and 4 px.
        if (frame >= 1 && frame <= 6 && !hideExplosion) {
            int lift = 0;
            if (frame == 5) {
                lift = 3;
            } else if (frame == 6) {
                lift = 4;
            }
            drawSpriteClipped(graphics, explosionImage, explosionX - 8 - cameraX, explosionY - 8 - lift - cameraY, 18, 17, (frame - 1) * 18, 45);
        }
        // The full-screen clip must be restored before the status bar, which lies inside the
        // excluded bottom panel.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The flag is cleared here, so the status bar and turn message are drawn once per request,
        // not every frame.
        if (hudDirty) {
            hudDirty = false;
            drawStatusBar(graphics);
            // The own-turn message appears only when playMode is 0 and it is player 0's turn.
            // Every other case uses the other-turn message.
            if (playMode == 0 && turn == 0) {
                drawTurnMessage(graphics, ownTurnMessage);
            } else {
                drawTurnMessage(graphics, otherTurnMessage);
            }
        }
        // This is set only after the whole frame is drawn. A failed gate check returns without
        // touching it.
        frameDone = true;
    }

    // draws a value rounded to tens as two digits, or a single zero
    private void drawTensValue(Graphics graphics, int value, int x, int y) {
        if (gate4 != SplashCanvas.guardValues[4]) {
            return;
        }
        // A zero value draws one glyph moved 3 px right, so it sits in the middle of the two-digit
        // space.
        if (value == 0) {
            drawImageRegion(graphics, digitImage, x + 3, y, 6, 7, 0, 0);
            return;
        }
        // Only the tens digit is taken, and a zero glyph is always drawn after it. For example, 47
        // shows "40" and 125 shows "20".
        drawImageRegion(graphics, digitImage, x, y, 6, 7, value / 10 % 10 * 6, 0);
        drawImageRegion(graphics, digitImage, x + 6, y, 6, 7, 0, 0);
    }

    public final void beginFiring() {
        if (gate3 != SplashCanvas.guardValues[3]) {
            return;
        }
        // The shot's power and weapon are recorded before the state changes. The item is cleared
        // to -1, so the indicator check in drawPowerPanel stops passing.
        gameState = 36;
        previousPower = selectedPower;
        activeItem[turn] = -1;
        previousWeapon = weaponType[turn];
    }
}
