import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class c extends Canvas implements Runnable {
    public Player player = null;
    public TankWars game;
    public Timer timer;
    public Timer aiTimer;
    public boolean aiming = false;
    public boolean running = true;
    public boolean needsRedraw;
    public boolean gameOver = false;
    public int state;
    public int aiCounter;
    public RecordStore recordStore = null;
    public byte[] saveData = new byte[29];
    public static String[] labels2;
    public static int powerBonus;
    public Image backBuffer;
    public int screenWidth;
    public int screenHeight;
    public int titleY;
    public int lineHeight;
    public int hudY;
    public int cursorX;
    public int aiLevel;
    public int bonus;
    public int shotCount;
    public boolean ended;
    // Terrain bitmap: 296 columns by 13 bytes (104 rows); a cleared bit marks solid ground
    public byte[] terrainMask;
    public int currentPlayer;
    public int lastPlayer;
    public int impactX;
    public int actionCmd;
    public int aimCmd;
    public int aimAngle;
    public int[] angles = new int[2];
    public int[] prevAngles = new int[2];
    public int[] power = new int[2];
    public int[] prevPower = new int[2];
    public int[] tankX = new int[2];
    public int[] posY = new int[2];
    public int animFrame;
    public int baseX;
    public int baseY;
    public int shotX;
    public int shotY;
    public int nextX;
    public int nextY;
    public int spriteIndex;
    public int heading;
    public int originX;
    public int originY;
    public int aimTargetX;
    public int aimTargetY;
    public Random random;
    public boolean blocked;
    public boolean reachedBottom;
    public boolean shotActive;
    public boolean collided;
    // Sprite offset tables (16 directions each, loaded from battle.dat)
    public static byte[] projectileDx;
    public static byte[] projectileDy;
    public static byte[] projectileOffsetX;
    public static byte[] projectileOffsetY;
    public static byte[] muzzleOffsetX;
    public static byte[] muzzleOffsetY;
    public static byte[] mineOffsetX;
    public static byte[] mineOffsetY;
    public static final int[] angleSteps;
    public static final int[] powerSteps;
    public int groundTop;
    public int bottomLimit;
    public int hudHeight;
    /** Per-player muzzle offsets; index 1 gives the launch point relative to the tank. */
    public int[][] aimCos = new int[2][5];
    public int[][] aimSin = new int[2][5];
    // Lookup tables loaded from battle.dat
    public static int[] dropTable;
    public static int[] sineTable;
    public static int[] backupScoreTable;
    public static byte[][] highScoreBackupTable;
    public static byte[][] tankDrawData;
    public static byte[] scorePrestigeBackupTable;
    public static byte[] landscapeMediumBackupTable;
    public static byte[] extraBackupTable;
    public static byte[] flagsO;
    public Font font;

    /** Integrity guard values, checked against SplashCanvas.guardValues. */
    public static int guard0 = 56402;
    public static int guard1 = 2997;
    public static int guard2 = 62318;
    public static int guard3 = 62318;
    public static int guard4 = 49089;
    public static int guard6 = 57466;
    public static int guard7 = 31005;

    /** Launches a shot for the current player from the tank's muzzle. */
    private void fireShot() {
        // Like every method here, this returns early without any effect when its guard value
        // differs from SplashCanvas.guardValues.
        if (guard3 != SplashCanvas.guardValues[3]) {
            return;
        }
        if (ended) {
            ended = false;
        }
        shotX = tankX[currentPlayer] + 7;
        shotY = posY[currentPlayer] + 6;
        baseX = shotX + aimCos[currentPlayer][1];
        baseY = shotY + aimSin[currentPlayer][1];
        animFrame = 0;
        // The angle and power just used are kept per player before the shot changes anything.
        prevPower[currentPlayer] = power[currentPlayer];
        prevAngles[currentPlayer] = angles[currentPlayer];
        if (currentPlayer == lastPlayer) {
            repaintRegion(0, 0, screenWidth, screenHeight);
        }
        // A non-zero result from checkAction(3) skips the launch and goes to abortShot.
        if (checkAction(3) == 0) {
            if (currentPlayer == 0) {
                repaintRegion(0, screenHeight - hudHeight, screenWidth, hudHeight);
            }
            // origin stays fixed for the whole flight because every frame's position is computed
            // from it, while shotX and shotY track the drawn position.
            shotX = originX = baseX;
            shotY = originY = baseY;
            // Map the launch angle onto one of 16 sprite directions
            if (angles[currentPlayer] >= 0 && angles[currentPlayer] < 11) {
                spriteIndex = 4;
            } else if (angles[currentPlayer] >= 11 && angles[currentPlayer] < 34) {
                spriteIndex = 3;
            } else if (angles[currentPlayer] >= 34 && angles[currentPlayer] < 56) {
                spriteIndex = 2;
            } else if (angles[currentPlayer] >= 56 && angles[currentPlayer] < 79) {
                spriteIndex = 1;
            } else if (angles[currentPlayer] >= 79 && angles[currentPlayer] < 101) {
                spriteIndex = 0;
            } else if (angles[currentPlayer] >= 101 && angles[currentPlayer] < 124) {
                spriteIndex = 15;
            } else if (angles[currentPlayer] >= 124 && angles[currentPlayer] < 146) {
                spriteIndex = 14;
            } else if (angles[currentPlayer] >= 146 && angles[currentPlayer] < 169) {
                spriteIndex = 13;
            } else if (angles[currentPlayer] >= 169 && angles[currentPlayer] < 191) {
                spriteIndex = 12;
            } else if (angles[currentPlayer] >= 191 && angles[currentPlayer] < 214) {
                spriteIndex = 11;
            } else if (angles[currentPlayer] >= 214 && angles[currentPlayer] < 236) {
                spriteIndex = 10;
            } else if (angles[currentPlayer] >= 236 && angles[currentPlayer] < 259) {
                spriteIndex = 9;
            } else if (angles[currentPlayer] >= 259 && angles[currentPlayer] < 281) {
                spriteIndex = 8;
            } else if (angles[currentPlayer] >= 281 && angles[currentPlayer] < 304) {
                spriteIndex = 7;
            } else if (angles[currentPlayer] >= 304 && angles[currentPlayer] < 326) {
                spriteIndex = 6;
            } else if (angles[currentPlayer] >= 326 && angles[currentPlayer] < 349) {
                spriteIndex = 5;
            } else {
                spriteIndex = 4;
            }
            shotActive = true;
            state = 32;
            repaintRegion(0, 0, screenWidth, screenHeight);
            // The first drawn position is frame 1. dropTable has 40 entries, so animFrame must
            // stay below 40.
            animFrame++;
            int dx;
            int dy;
            if (angles[currentPlayer] <= 90) {
                // Positions are absolute offsets from origin for frame animFrame, not per-frame
                // steps. Adding 1250 before dividing by 2500 rounds to nearest: a product of 6250
                // gives (6250 + 1250) / 2500 = 3. dropTable[animFrame] is the fall subtracted at
                // that frame.
                dx = ((power[currentPlayer] + powerBonus) * sineTable[90 - angles[currentPlayer]] * animFrame + 1250) / 2500;
                dy = ((power[currentPlayer] + powerBonus) * sineTable[angles[currentPlayer]] * animFrame + 1250) / 2500 - dropTable[animFrame];
            } else {
                // Angles above 90 reuse the table through 180 - angle and negate dx, so the shot
                // mirrors to the left. sineTable has 91 entries, so the angle must stay within
                // 0..180 here.
                dx = -((power[currentPlayer] + powerBonus) * sineTable[90 - (180 - angles[currentPlayer])] * animFrame + 1250) / 2500;
                dy = ((power[currentPlayer] + powerBonus) * sineTable[180 - angles[currentPlayer]] * animFrame + 1250) / 2500 - dropTable[animFrame];
            }
            nextX = originX + dx;
            nextY = originY - dy;
            // heading is taken from the displacement relative to the muzzle point, not from the
            // previous frame.
            heading = directionOf(nextX - baseX, nextY - baseY);
            aimTargetX = originX + muzzleOffsetX[spriteIndex];
            aimTargetY = originY + muzzleOffsetY[spriteIndex];
            enterPhase(3);
            advanceShot();
            return;
        }
        abortShot();
    }

    /** Returns the y of the first solid terrain row under the tank's footprint. */
    private int findSurfaceY(int tank) {
        if (guard7 != SplashCanvas.guardValues[7]) {
            return 0;
        }
        int row = 0;
        while (true) {
            for (int col = 2; col < 12; col++) {
                int byteIndex;
                // The mask is column-major in byte bands: byte 296 * (row / 8) + column holds rows
                // row / 8 * 8 .. +7 of that column, bit row % 8. 3848 is 296 * 13, the whole mask.
                // Example: row 19, column 100 is byte 692, bit 3.
                if ((byteIndex = 296 * (row / 8) + tankX[tank] + col) >= 0 && byteIndex < 3848) {
                    // Casting the signed byte through char keeps bits 0..7 unchanged, which are
                    // the only bits tested below.
                    char maskByte = (char) (0 | terrainMask[byteIndex]);
                    char bit = (char) (maskByte & 1 << row % 8);
                    if (bit == '\0') {
                        // The tank is 13 rows tall, so this is the top y that puts its lowest row
                        // on the first solid row. Example: solid at row 40 with groundTop 20 gives
                        // 47.
                        return row - 13 + groundTop;
                    }
                }
            }
            row++;
        }
    }

    /**
     * Returns how far (x, y) has to move vertically to rest on the terrain,
     * checking the columns x - radius .. x + radius: positive to fall, negative
     * to climb out of the ground. Sets reachedBottom when the bottom edge is hit.
     */
    private int measureClearance(int x, int y, int radius) {
        if (guard6 != SplashCanvas.guardValues[6]) {
            return 0;
        }
        int clearance = 0;
        reachedBottom = false;
        int direction = 1;
        int relY;
        // A point above the terrain area has negative relY and starts in falling mode.
        if ((relY = y - groundTop) >= 0) {
            for (int col = -radius; col < radius + 1; col++) {
                int byteIndex;
                if (x + col >= 0 && x + col < 296 && (byteIndex = 296 * (relY / 8) + x + col) >= 0 && byteIndex < 3848) {
                    char maskByte = (char) (0 | terrainMask[byteIndex]);
                    char bit = (char) (maskByte & 1 << relY % 8);
                    if (bit == '\0') {
                        direction = -1;
                        break;
                    }
                }
            }
        }
        if (direction == 1) {
            // Free at the start: move down until ground is found
            while (true) {
                // 104 rows is 13 bytes of 8 bits, the full mask height; reaching it sets
                // reachedBottom and returns 0.
                if (relY + clearance == 104) {
                    reachedBottom = true;
                    return 0;
                }
                for (int col = -radius; col < radius + 1 && relY + clearance >= 0; col++) {
                    int byteIndex;
                    char maskByte;
                    char bit;
                    if (x + col >= 0 && x + col < 296 && (byteIndex = 296 * ((relY + clearance) / 8) + x + col) >= 0 && byteIndex < 3848
                            && (bit = (char) ((maskByte = (char) (0 | terrainMask[byteIndex])) & 1 << (relY + clearance) % 8)) == '\0') {
                        // Returns the last free offset. Example: relY 10 with ground at row 15
                        // returns 4.
                        return clearance - 1;
                    }
                }
                clearance++;
            }
        }
        // Inside the ground: move up until a free row is found
        for (; relY + clearance != 0; clearance--) {
            boolean hit = false;
            for (int col = -radius; col < radius + 1; col++) {
                int byteIndex;
                char maskByte;
                char bit;
                if (x + col >= 0 && x + col < 296 && (byteIndex = 296 * ((relY + clearance) / 8) + x + col) >= 0 && byteIndex < 3848
                        && (bit = (char) ((maskByte = (char) (0 | terrainMask[byteIndex])) & 1 << (relY + clearance) % 8)) == '\0') {
                    hit = true;
                    break;
                }
            }
            if (!hit) {
                return clearance;
            }
        }
        return clearance;
    }

    /**
     * Returns the vertical adjustment that puts a tank at (x, y) onto the ground.
     * Sets blocked when the tank cannot move there and reachedBottom when it
     * falls past the bottom limit.
     */
    public final int findLandingOffset(int x, int y) {
        if (guard4 != SplashCanvas.guardValues[4]) {
            return 0;
        }
        int offset = 0;
        int direction = 0;
        int retries = 5;
        reachedBottom = false;
        blocked = false;
        while (true) {
            collided = false;
            // Only the tank's bottom row, y + 12 + offset, is tested against the terrain; reaching
            // bottomLimit - 1 ends the search.
            if (y + 13 + offset >= bottomLimit - 1) {
                reachedBottom = true;
                return 0;
            }
            for (int col = 2; col < 12 && y - groundTop + 13 - 1 + offset >= 0; col++) {
                int byteIndex;
                if ((byteIndex = 296 * ((y - groundTop + 13 - 1 + offset) / 8) + x + col) >= 0 && byteIndex < 3848) {
                    char maskByte = (char) (0 | terrainMask[byteIndex]);
                    char bit = (char) (maskByte & 1 << (y - groundTop + 13 - 1 + offset) % 8);
                    if (bit == '\0') {
                        collided = true;
                        // direction 1 means earlier rows were free, so the tank was falling;
                        // offset - 1 is the last free position.
                        if (direction == 1) {
                            // Moving down hit the ground: make sure the top row is clear
                            if (y - groundTop + offset > 0) {
                                for (int topCol = 3; topCol < 12; topCol++) {
                                    char topByte = (char) (0 | terrainMask[296 * ((y - groundTop + offset) / 8) + x + topCol]);
                                    char topBit = (char) (topByte & 1 << (y - groundTop + offset) % 8);
                                    if (topBit == '\0') {
                                        blocked = true;
                                        return 0;
                                    }
                                }
                            }
                            offset--;
                            return offset;
                        }
                        direction = -1;
                        offset--;
                        // The post-decrement lets collisions at offsets 0 to -4 move the tank up;
                        // a collision again at -5 sets blocked, so it climbs at most five rows.
                        if (retries-- == 0) {
                            blocked = true;
                            return 0;
                        }
                        break;
                    }
                }
            }
            if (!collided) {
                if (direction == -1) {
                    // Moved up out of the ground: make sure the top row is clear
                    if (y - groundTop + offset > 0) {
                        for (int col = 2; col < 12; col++) {
                            char topByte = (char) (0 | terrainMask[296 * ((y - groundTop + offset) / 8) + x + col]);
                            char topBit = (char) (topByte & 1 << (y - groundTop + offset) % 8);
                            if (topBit == '\0') {
                                blocked = true;
                                return 0;
                            }
                        }
                    }
                    offset++;
                    return offset;
                }
                // With nothing hit, the search keeps falling one row per pass until ground or the
                // bottom limit is reached.
                direction = 1;
                offset++;
            }
        }
    }

    /** Returns a random value in 0 .. bound - 1. */
    public final int randomBelow(int bound) {
        if (guard7 != SplashCanvas.guardValues[7]) {
            return 0;
        }
        // bound must be positive; zero throws ArithmeticException.
        int value = Math.abs(random.nextInt()) % bound;
        return value;
    }

    /** Write a 32-bit int into buf[offset..offset+3] in big-endian order. */
    private void writeInt(byte[] buf, int offset, int value) {
        if (guard0 != SplashCanvas.guardValues[0]) {
            return;
        }
        // The save record is big-endian, matching the inline decoding in loadRecordStore. 150 is
        // written as 00 00 00 96.
        buf[offset]     = (byte) ((value & 0xff000000) >> 24);
        buf[offset + 1] = (byte) ((value & 0x00ff0000) >> 16);
        buf[offset + 2] = (byte) ((value & 0x0000ff00) >> 8);
        buf[offset + 3] = (byte)  (value & 0x000000ff);
    }

    /** Write the three stat ints into saveData at offsets 2, 6 and 10. */
    private void packStats() {
        if (guard7 != SplashCanvas.guardValues[7]) {
            return;
        }
        writeInt(saveData, 2, aiLevel);
        writeInt(saveData, 6, bonus);
        writeInt(saveData, 10, shotCount);
    }

    /** Read a little-endian int from data[offset..offset+3]. */
    private int readInt(byte[] data, int offset) {
        if (guard7 != SplashCanvas.guardValues[7]) {
            return 0;
        }
        // battle.dat stores its values little-endian, unlike the save record. Bytes 78 56 34 12
        // give 0x12345678.
        int result = ((data[offset + 3] & 0xff) << 24)
                | ((data[offset + 2] & 0xff) << 16)
                | ((data[offset + 1] & 0xff) << 8)
                | (data[offset] & 0xff);
        return result;
    }

    /** Read an unsigned little-endian 16-bit value from data[offset..offset+1]. */
    private char readShort(byte[] data, int offset) {
        if (guard3 != SplashCanvas.guardValues[3]) {
            return '\0';
        }
        // Returned as char, so the value is always 0..65535. Bytes 34 12 give 0x1234.
        int result = ((data[offset + 1] & 0xff) << 8)
                | (data[offset] & 0xff);
        return (char) result;
    }

    // --- Resource loading ---

    /** Load the lookup tables from /battle.dat. */
    private void loadResources() {
        if (guard2 != SplashCanvas.guardValues[2]) {
            return;
        }
        byte[] raw = new byte[4096];
        try {
            this.getClass();
            InputStream is = Class.forName("c").getResourceAsStream("/battle.dat");

            // 40 unsigned shorts
            is.read(raw, 0, 40 * 2);
            for (int i = 0; i < 40; i++)
                dropTable[i] = readShort(raw, i * 2);

            // 91 unsigned shorts
            is.read(raw, 0, 91 * 2);
            for (int i = 0; i < 91; i++)
                sineTable[i] = readShort(raw, i * 2);

            // 90 ints
            is.read(raw, 0, 90 * 4);
            for (int i = 0; i < 90; i++)
                backupScoreTable[i] = readInt(raw, i * 4);

            is.read(raw, 0, 5);
            for (int i = 0; i < 5; i++)
                scorePrestigeBackupTable[i] = raw[i];

            is.read(raw, 0, 30);
            for (int i = 0; i < 30; i++)
                landscapeMediumBackupTable[i] = raw[i];

            is.read(raw, 0, 63);
            for (int i = 0; i < 63; i++)
                extraBackupTable[i] = raw[i];

            is.read(raw, 0, 100);
            for (int i = 0; i < 100; i++)
                flagsO[i] = raw[i];

            // Two 5 x 91 byte tables
            is.read(raw, 0, 5 * 91);
            for (int level = 0; level < 5; level++)
                for (int obstacle = 0; obstacle < 91; obstacle++)
                    highScoreBackupTable[level][obstacle] = raw[level * 91 + obstacle];

            is.read(raw, 0, 5 * 91);
            for (int level = 0; level < 5; level++)
                for (int obstacle = 0; obstacle < 91; obstacle++)
                    tankDrawData[level][obstacle] = raw[level * 91 + obstacle];

            // Sprite offset tables, 16 signed bytes each
            is.read(raw, 0, 16);
            for (int i = 0; i < 16; i++)
                projectileDx[i] = raw[i];

            is.read(raw, 0, 16);
            for (int i = 0; i < 16; i++)
                projectileDy[i] = raw[i];

            is.read(raw, 0, 16);
            for (int i = 0; i < 16; i++)
                projectileOffsetX[i] = raw[i];

            is.read(raw, 0, 16);
            for (int i = 0; i < 16; i++)
                projectileOffsetY[i] = raw[i];

            is.read(raw, 0, 16);
            for (int i = 0; i < 16; i++)
                muzzleOffsetX[i] = raw[i];

            is.read(raw, 0, 16);
            for (int i = 0; i < 16; i++)
                muzzleOffsetY[i] = raw[i];

            is.read(raw, 0, 16);
            for (int i = 0; i < 16; i++)
                mineOffsetX[i] = raw[i];

            is.read(raw, 0, 16);
            for (int i = 0; i < 16; i++)
                mineOffsetY[i] = raw[i];

            // Angle and power step tables, 11 bytes each
            is.read(raw, 0, 11);
            for (int i = 0; i < 11; i++)
                angleSteps[i] = raw[i];

            is.read(raw, 0, 11);
            for (int i = 0; i < 11; i++)
                powerSteps[i] = raw[i];

            is.close();
        } catch (Exception exc) {
            // Missing or short data leaves the tables as they are
        }
    }

    // --- Persistence ---

    /** Open / create the "tankwars" RecordStore and load the saved stats. */
    private void loadRecordStore() {
        if (guard7 != SplashCanvas.guardValues[7]) {
            return;
        }
        try {
            recordStore = RecordStore.openRecordStore("tankwars", true);

            // A new store is empty; the first addRecord there gets record ID 1, which getRecord
            // and setRecord rely on.
            if (recordStore.getNumRecords() == 0) {
                // First run: write defaults
                saveData[0] = 1;
                saveData[1] = 0;
                aiLevel     = 0;
                bonus       = 150;
                shotCount   = 0;
                saveData[14] = 0; saveData[15] = 0;
                saveData[16] = 0x14;
                saveData[17] = 0;
                packStats();
                recordStore.addRecord(saveData, 0, 29);
            } else {
                saveData = recordStore.getRecord(1);
                aiLevel  = ((saveData[2] & 0xff) << 24) | ((saveData[3] & 0xff) << 16)
                        | ((saveData[4] & 0xff) << 8)  |  (saveData[5] & 0xff);
                bonus    = ((saveData[6] & 0xff) << 24) | ((saveData[7] & 0xff) << 16)
                        | ((saveData[8] & 0xff) << 8)  |  (saveData[9] & 0xff);
                shotCount= ((saveData[10] & 0xff) << 24) | ((saveData[11] & 0xff) << 16)
                        | ((saveData[12] & 0xff) << 8)  |  (saveData[13] & 0xff);
            }

            recordStore.closeRecordStore();
        }
        catch (RecordStoreException rse) {
        }
    }

    /** Flush the current stats to the RecordStore. */
    public final void saveRecordStore() {
        if (guard4 != SplashCanvas.guardValues[4]) {
            return;
        }
        try {
            // Writes record 1, which only exists once loadRecordStore has created it.
            recordStore = RecordStore.openRecordStore("tankwars", true);
            packStats();
            recordStore.setRecord(1, saveData, 0, 29);
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException e) {
        }
    }

    // --- Text utilities ---

    public final String[] splitString(String s, char delim) {
        if (guard6 != SplashCanvas.guardValues[6]) {
            return null;
        }
        char[] chars = s.toCharArray();
        ObjectList list = null;
        int start = 0;
        int i = 0;

        // Adjacent delimiters give empty strings, and a trailing delimiter gives a trailing empty
        // string. Without any delimiter the result is the original string alone.
        while (i < chars.length) {
            if (chars[i] == delim) {
                if (list == null) list = new ObjectList();
                list.add(new String(chars, start, i - start));
                start = i + 1;
            }
            i++;
        }

        if (list == null)
            return new String[]{ s };

        list.add(new String(chars, start, chars.length - start));
        String[] result = new String[list.size];
        return (String[]) list.toArray(result);
    }

    /**
     * Word-wrap text.
     * @param text  raw string
     * @param font  font used to measure the text
     * @param w1    first-line max width
     * @param w2    max width of the following lines
     */
    public final String[] wrapText(String text, Font font, int w1, int w2) {
        if (guard0 != SplashCanvas.guardValues[0]) {
            return null;
        }
        // A non-positive width disables wrapping.
        if (w1 <= 0 || w2 <= 0) {
            return new String[]{ text };
        }
        boolean hasNewline = text.indexOf('\n') != -1;
        int totalWidth = font.stringWidth(text);
        if (totalWidth <= w1) {
            if (hasNewline) return splitString(text, '\n');
            return new String[]{ text };
        } else {
            ObjectList linesList = new ObjectList();

            if (!hasNewline) {
                wrapWords(text, font, totalWidth, w1, w2, linesList);
            } else {
                // Wrap each paragraph on its own
                char[] chars = text.toCharArray();
                int paraStart = 0;
                int lineWidth;

                for (int i = 0; i < chars.length; i++) {
                    if (chars[i] != '\n' && i != chars.length - 1) continue;

                    String s = null;
                    if (i == chars.length - 1)
                        s = new String(chars, paraStart, i + 1 - paraStart);
                    else
                        s = new String(chars, paraStart, i - paraStart);

                    if ((lineWidth = font.stringWidth(s)) <= w1) {
                        linesList.add(s);
                    } else {
                        wrapWords(s, font, lineWidth, w1, w2, linesList);
                    }
                    paraStart = i + 1;
                    // Only the first paragraph gets the first-line width.
                    w1 = w2; // later paragraphs use the second width
                }
            }

            String[] result = new String[linesList.size];
            return (String[]) linesList.toArray(result);
        }
    }

    /** Word-wrap a single run of text (no embedded newlines) into linesList. */
    public final void wrapWords(String text, Font font, int totalWidth, int w1, int w2, ObjectList linesList) {
        if (guard2 != SplashCanvas.guardValues[2]) {
            return;
        }
        try {
            char[] chars = text.toCharArray();
            // Scaled by 100 and padded by 10%, so the character count per line errs short.
            // Example: width 300 over 30 chars gives 1100; w1 120 then yields 12000 / 1100 = 10
            // chars.
            int charWidth = totalWidth * 110 / chars.length; // average width per char, with margin
            int i = 0;
            while (true) {
                int charsPerLine;
                int breakAt;
                if ((breakAt = (charsPerLine = w1 * 100 / charWidth) + i) >= chars.length) {
                    linesList.add(new String(chars, i, chars.length - i));
                    return;
                }
                // try to break at the preceding blank
                while (chars[breakAt] != ' ') {
                    if (--breakAt < i) {
                        breakAt = charsPerLine + i;
                        break;
                    }
                }
                linesList.add(new String(chars, i, breakAt - i));
                // A blank at the break is skipped so the next line does not start with it.
                if (chars[breakAt] != ' ' && chars[breakAt] != '\t') {
                    i = breakAt;
                } else {
                    i = breakAt + 1;
                }
                w1 = w2;
            }
        }
        catch (ArithmeticException ae) {
        }
    }

    // --- Drawing helpers ---

    /** Render a word-wrapped multi-line paragraph starting at (5, y). */
    private void drawWrappedText(Graphics g, String text, int y) {
        if (guard1 != SplashCanvas.guardValues[1]) {
            return;
        }
        g.setColor(255, 255, 255);
        String remaining = new String(text);
        int blankIdx    = 0;
        int lineNum     = 0;
        int lineW       = screenWidth - 10;
        try {
            while (remaining != null) {
                if (font.stringWidth(remaining) <= lineW) {
                    // whole remainder fits on one line
                    g.drawString(remaining, 5, y + lineHeight * lineNum, 20);
                    return;
                }
                // advance to the last space that still fits within lineW
                int spaceSearch;
                // Ends with spaceSearch at the last blank whose prefix still fits within lineW.
                do {
                    spaceSearch = blankIdx;
                } while ((blankIdx = remaining.indexOf(' ', spaceSearch + 1)) != -1
                        && font.substringWidth(remaining, 0, blankIdx) <= lineW);

                g.drawString(remaining.substring(0, spaceSearch), 5, y + lineHeight * lineNum, 20);
                remaining = remaining.substring(spaceSearch + 1);
                blankIdx = 0;
                lineNum++;
            }
        }
        catch (Exception e) {
            return;
        }
    }

    /** Draw a message word-wrapped below the title line. */
    private void drawMessage(Graphics g, String msg) {
        if (guard1 != SplashCanvas.guardValues[1]) return;
        int startY = titleY + 5 + lineHeight + 2;
        drawWrappedText(g, msg, startY);
    }

    public final void repaintRegion(int x, int y, int width, int height) {
        if (guard0 != SplashCanvas.guardValues[0]) return;
        // Regions wholly off screen or of zero size are ignored.
        if (x >= screenWidth || y >= screenHeight || x + width <= 0 || y + height <= 0) return;
        if (width > 0 && height > 0) {
            repaint(x, y, width, height);
            // serviceRepaints returns only after the pending paint is done, so the region is drawn
            // before the caller continues.
            serviceRepaints();
        }
    }
}
