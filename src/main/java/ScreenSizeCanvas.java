import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// captures screen dimensions on device
public final class ScreenSizeCanvas extends Canvas {

    public int width;
    public int height;

    public ScreenSizeCanvas() {
        this.setFullScreenMode(true);
        // Size is read after switching to full-screen so it includes the area that mode frees.
        this.width = this.getWidth();
        this.height = this.getHeight();
    }

    public final void paint(Graphics g) {
        // no-op, only dimensions matter
    }
}
