/*
 * Shows a decrypted splash image full screen for about two seconds, then hands control to the
 * game. The two-argument constructor fills the static guardValues table, then decrypts a resource
 * with RC4 keyed by a SHA-1 digest, checks its SHA-1 trailer and builds the image. After
 * startThread, run repaints and rewrites one guardValues entry per shown frame, then calls
 * notifyGame.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas implements Runnable {

    // RC4 stream cipher for resource decryption
    private final byte[] rc4State = new byte[256];
    /**
     * Keystream indices saved between rc4Transform calls, so consecutive calls continue one stream
     * rather than restarting it.
     */
    private int rc4I, rc4J;

    // SHA-1 hash buffer and state
    private int hashA, hashB, hashC, hashD, hashE;
    /**
     * Bits already compressed, raised by 512 per block; sha1Finish adds the still-buffered bytes
     * to get the message length.
     */
    private long bitCount;
    private int bufferLength;
    private byte[] buffer;
    private int[] wordSchedule;

    private byte formatVersion = 0x02;

    /**
     * Static so foreignDisplayable and notifyGame can reach the app; set before loadSplash, which
     * calls notifyDestroyed on failure.
     */
    public static MIDlet midlet;
    private Image splashImage;
    private int frameDelay;
    private long durationMs;
    /**
     * Each shown frame adds its sleep time, or frameDelay if it overran, so with instant drawing
     * 41 frames pass 2000.
     */
    private long elapsedMs;

    /**
     * Key scheduling over an identity permutation; signed bytes still index correctly because each
     * sum is masked to 0xFF.
     */
    private final void rc4Init(byte[] key) {
        for (int i = 0; i < 256; i++) rc4State[i] = (byte) i;
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + rc4State[i] + key[i % key.length]) & 0xFF;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    private final void rc4Crypt(byte[] data, int offset, int length) {
        rc4Transform(data, offset, data, offset, length);
    }

    /**
     * Advances i and j, swaps, and XORs a state byte into each output; src and dst may share a
     * range since each byte is read first.
     */
    private final void rc4Transform(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        int i = rc4I, j = rc4J;
        for (int n = 0; n < len; n++) {
            i = (i + 1) & 0xFF;
            j = (j + rc4State[i]) & 0xFF;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
            dst[dstOff + n] = (byte) (src[srcOff + n] ^ rc4State[(rc4State[i] + rc4State[j]) & 0xFF]);
        }
        rc4I = i;
        rc4J = j;
    }

    /**
     * Needed before every new hash, since sha1Finish drops buffer and wordSchedule.
     */
    private final void sha1Reset() {
        hashA = 0x67452301;
        hashB = 0xefcdab89;
        hashC = 0x98badcfe;
        hashD = 0x10325476;
        hashE = 0xc3d2e1f0;
        bitCount = 0;
        bufferLength = 0;
        buffer = new byte[64];
        wordSchedule = new int[80];
    }

    /**
     * Tops up a partial buffer, hashes whole blocks straight from data, keeps the tail; 10
     * buffered plus 100 new bytes leaves 46 buffered.
     */
    private final void sha1Update(byte[] data, int offset, int length) {
        if (bufferLength > 0) {
            int fill = 64 - bufferLength;
            if (length >= fill) {
                System.arraycopy(data, offset, buffer, bufferLength, fill);
                sha1Block(buffer, 0);
                bufferLength = 0;
                offset += fill;
                length -= fill;
            }
        }
        while (length >= 64) {
            sha1Block(data, offset);
            offset += 64;
            length -= 64;
        }
        System.arraycopy(data, offset, buffer, bufferLength, length);
        bufferLength += length;
    }

    private final byte[] sha1Digest() {
        byte[] digest = new byte[20];
        sha1Finish(digest, 0);
        return digest;
    }

    /**
     * Pads with 0x80, zeros and the big-endian bit length in bytes 56 to 63; 56 or more buffered
     * bytes need an extra zero block first.
     */
    private final void sha1Finish(byte[] out, int off) {
        if (buffer != null) {
            int n = bufferLength;
            long bits = bitCount + ((long) n << 3);
            buffer[n++] = (byte) 0x80;
            if (n > 56) {
                while (n < 64) buffer[n++] = 0;
                sha1Block(buffer, 0);
                n = 0;
            }
            while (n < 56) buffer[n++] = 0;
            writeInt(buffer, 56, (int) (bits >> 32));
            writeInt(buffer, 60, (int) bits);
            sha1Block(buffer, 0);
            buffer = null;
            wordSchedule = null;
        }
        writeInt(out, off, hashA);
        writeInt(out, off + 4, hashB);
        writeInt(out, off + 8, hashC);
        writeInt(out, off + 12, hashD);
        writeInt(out, off + 16, hashE);
    }

    /**
     * Expands 16 big-endian words to 80 with a one-bit rotate, runs four 20-round stages, each
     * with its own mix and constant, and adds the result to the state.
     */
    private final void sha1Block(byte[] block, int off) {
        int[] w = wordSchedule;
        for (int i = 0; i < 16; i++, off += 4) {
            w[i] = (block[off] << 24)
                    | ((block[off + 1] & 0xFF) << 16)
                    | ((block[off + 2] & 0xFF) << 8)
                    | (block[off + 3] & 0xFF);
        }
        for (int t = 16; t < 80; t++) {
            int u = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            w[t] = (u << 1) | (u >>> 31);
        }
        int a = hashA, b = hashB, c = hashC, d = hashD, e = hashE;
        int i;
        for (i = 0; i < 20; i++) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | ((~b) & d)) + e + w[i] + 0x5A827999;
            e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = temp;
        }
        for (; i < 40; i++) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[i] + 0x6ED9EBA1;
            e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = temp;
        }
        for (; i < 60; i++) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + w[i] + 0x8F1BBCDC;
            e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = temp;
        }
        for (; i < 80; i++) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[i] + 0xCA62C1D6;
            e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = temp;
        }
        hashA += a; hashB += b; hashC += c; hashD += d; hashE += e;
        bitCount += 512;
    }

    private static void writeInt(byte[] buf, int off, int value) {
        buf[off] = (byte) (value >>> 24);
        buf[off + 1] = (byte) (value >>> 16);
        buf[off + 2] = (byte) (value >>> 8);
        buf[off + 3] = (byte) value;
    }

    public SplashCanvas() {
    }

    public SplashCanvas(MIDlet app) {
        // Raw entries; decodeConstant rewrites each in index order, and guard fields elsewhere are
        // compared with the rewritten values.
        guardValues[0] = -219423661;
        guardValues[1] = -1062335562;
        guardValues[2] = -952503441;
        guardValues[3] = -952503441;
        guardValues[4] = 91668418;
        guardValues[5] = -138702523;
        guardValues[6] = 2051793019;
        guardValues[7] = -874088162;
        guardValues[8] = -525385262;
        guardValues[9] = 1336965707;
        guardValues[10] = -648893459;
        guardValues[11] = -1362794963;
        guardValues[12] = 2032055527;
        guardValues[13] = 1070367323;
        guardValues[14] = 2051793019;
        guardValues[15] = -138702523;
        guardValues[16] = 375060086;
        guardValues[17] = 1542309429;
        guardValues[18] = 2069278405;
        guardValues[19] = -1077780519;

        formatVersion = 0x02;
        frameDelay = 50;
        durationMs = 2000;
        elapsedMs = 0;
        midlet = app;
        loadSplash();
        this.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public static Displayable foreignDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null
                ? null
                : (Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas
                        ? null
                        : Display.getDisplay(midlet).getCurrent());
    }

    public final void startThread() {
        new Thread(this).start();
    }

    public final void run() {
        // Time advances only while the canvas is shown, so a hidden splash keeps the loop polling.
        while (elapsedMs <= durationMs) {
            if (this.isShown()) {
                long t = System.currentTimeMillis();
                // A frame adds at most frameDelay, so the loop runs at least 41 frames and all 20
                // entries are rewritten before notifyGame.
                decodeConstant();
                this.repaint();
                this.serviceRepaints();
                int elapsed = (int) (System.currentTimeMillis() - t);
                if (elapsed < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - elapsed);
                    } catch (Exception ignored) {
                    }
                    elapsedMs += frameDelay - elapsed;
                } else {
                    elapsedMs += frameDelay;
                }
            }
        }
        onFrameEnd();
        // Failures from initGame or resumeGame, including a midlet that is not TankWars, are
        // swallowed.
        try {
            notifyGame();
        } catch (Exception ignored) {
        }
    }

    private final void onFrameEnd() {
    }

    /**
     * Any failure, including a missing resource or a rejected payload, ends in notifyDestroyed,
     * because readDecrypted returns null and data.length throws.
     */
    private final void loadSplash() {
        try {
            String p = xorDecode("");
            Class clazz = p.getClass();
            InputStream rawStream = clazz.getResourceAsStream(xorDecode("0mlnnwj\u007Fh({kh"));
            byte[] data = readDecrypted(rawStream);
            splashImage = Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            ex.printStackTrace();
            midlet.notifyDestroyed();
        }
    }

    /**
     * Buffers the whole stream, builds a 16-byte key from two decoded 8-byte halves and decrypts;
     * any exception, including a null stream, gives null.
     */
    public final byte[] readDecrypted(InputStream stream) {
        byte[] chunk = new byte[1024];
        int marker = -1;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read;
            while ((read = stream.read(chunk)) > 0) {
                out.write(chunk, 0, read);
            }
            byte[] key = new byte[16];
            System.arraycopy(xorDecode("nimkxk\u0080i").getBytes(), 0, key, 0, 8);
            System.arraycopy(xorDecode("iaqh7bpc").getBytes(), 0, key, 8, 8);
            return decryptPayload(key, out.toByteArray());
        } catch (Exception ex) {
            return null;
        }
    }

    public static int[] guardValues = new int[20];
    private int decodeIndex = 0;

    /**
     * Passes the entry's low 16 bits through xorDecode as one character, which subtracts one: low
     * bits 0x0005 give 4, 0x0000 wraps to 65535.
     */
    private final void decodeConstant() {
        if (decodeIndex < 20) {
            guardValues[decodeIndex] = xorDecode(new StringBuffer().append("").append((char) guardValues[decodeIndex]).toString()).charAt(0);
        }
        decodeIndex++;
    }

    /**
     * initGame creates the display and BattleCanvas and resumeGame shows it; both check
     * TankWars.resumeGuard against entry 15, which decodeConstant must already have rewritten.
     */
    public final void notifyGame() throws Exception {
        ((TankWars) midlet).initGame();
        ((TankWars) midlet).resumeGame();
    }

    protected final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(0xFFFFFF);
        if (splashImage != null) {
            graphics.drawImage(splashImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Layout: version byte, seven header bytes, then an RC4 body of 4-byte plain length, a field
     * that must be -1, data and a 20-byte SHA-1.
     */
    private final byte[] decryptPayload(byte[] key, byte[] data) {
        int length = data.length;
        if (length < 36 || data[0] != formatVersion) {
            throw new IllegalArgumentException();
        }
        sha1Reset();
        sha1Update(data, 1, 7);
        sha1Update(key, 0, key.length);
        // The RC4 key is the SHA-1 of header bytes 1 to 7 followed by the 16-byte key.
        rc4Init(sha1Digest());
        byte[] body = new byte[length - 8];
        rc4Transform(data, 8, body, 0, length - 8);
        sha1Reset();
        sha1Update(data, 0, 8);
        // The check covers the raw 8-byte header and the decrypted body except its last 20 bytes,
        // which must equal the digest.
        sha1Update(body, 0, length - 8 - 20);
        byte[] expected = sha1Digest();
        for (int i = 0; i < 20; i++) {
            if (expected[i] != body[length - 8 - 20 + i]) {
                throw new IllegalArgumentException();
            }
        }
        int plainLength = readInt(body, 0);
        int trailer = readInt(body, 4);
        // The copy takes length minus 36 bytes, 64 for a 100-byte input; a smaller plainLength
        // makes arraycopy throw, a larger one leaves trailing zeros.
        byte[] result = new byte[plainLength];
        if (trailer == -1) {
            System.arraycopy(body, 8, result, 0, length - 8 - 20 - 4 - 4);
            return result;
        }
        throw new IllegalArgumentException();
    }

    private static int readInt(byte[] buf, int off) {
        return ((buf[off] & 0xFF) << 24)
                | ((buf[off + 1] & 0xFF) << 16)
                | ((buf[off + 2] & 0xFF) << 8)
                | (buf[off + 3] & 0xFF);
    }

    /**
     * Each char becomes (char minus 1) XOR its index, wrapping as a char; for example "BC" gives
     * 65 and 66 XOR 1 = 67, so "AC".
     */
    public static String xorDecode(String s) {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        char key = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) ((chars[i] - 1) ^ key++);
        }
        return new String(chars);
    }
}
