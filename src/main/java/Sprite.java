import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image, or one frame of an image strip.
 */
public final class Sprite {
    public Image image;
    private int frameX;
    public short width;
    public short height;
    public int frameSize;

    public Sprite(int resourceId) {
        this(DrawUtil.loadResource(resourceId));
    }

    public Sprite(byte[] imageData) {
        // The private constructor is given width 0, so the full image size is set after it, as a
        // single frame.
        this(Image.createImage(imageData, 0, imageData.length), 0, 0);
        width = (short) image.getWidth();
        height = (short) image.getHeight();
        frameSize = height;
    }

    private Sprite(Image image, int frameX, int width) {
        this.image = image;
        this.frameX = frameX;
        this.width = (short) width;
        this.height = (short) image.getHeight();
        frameSize = height;
    }

    /**
     * Cuts a horizontal strip into n frames of equal width.
     */
    public final Sprite[] split(int n) {
        Sprite[] frames = new Sprite[n];
        for (int i = 0; i < n; i++) {
            // Frame i starts i * (width / n) pixels into the strip; example: width 96 and n 4 give
            // frames 24 wide at 0, 24, 48 and 72. Any remainder columns on the right are dropped,
            // and n of 0 gives an empty array.
            frames[i] = new Sprite(image, frameX + i * (width / n), width / n);
        }
        return frames;
    }

    public final void draw(Graphics g, int x, int y) {
        draw(g, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        drawTransformed(g, x, y, 0, anchor);
    }

    public final void drawTopLeft(Graphics g, int x, int y) {
        draw(g, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // transform is one of the MIDP Sprite transform codes (0 draws the frame as it is)
    public final void drawTransformed(Graphics g, int x, int y, int transform, int anchor) {
        // Only this frame's columns are drawn, starting from the image's top row.
        g.drawRegion(image, frameX, 0, width, height, transform, x, y, anchor);
    }
}
