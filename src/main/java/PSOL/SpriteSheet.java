package PSOL;

import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sheet of frames, animations and palettes read from a .bsprite file, and the font that draws
 * text. The art is missing: a frame is drawn as a blank box of its size in the colours of the
 * current palette, and text is drawn with the device font in the palette's first colour.
 *
 * File layout (big-endian): frame count, then per frame width, height, origin x, origin y (shorts)
 * and fill and border colour indexes (bytes, 255 for none); animation count, then per animation
 * its step count and per step frame, ticks, dx, dy (bytes); palette count and colours per palette
 * (bytes), then the colours (ints, 0xRRGGBB); the device font size (byte).
 */
public final class SpriteSheet {

    // height of the block last measured by measureWrapped
    public static int wrappedHeight;

    public int palette;
    // extra pixels between the lines of wrapped text
    public int spacing;

    short[][] frames;
    byte[][] animations;
    int[][] colours;
    int fontSize;
    Font font = Font.getDefaultFont();

    public SpriteSheet() {
    }

    public SpriteSheet(String path) {
        load(path, true);
    }

    // Reads the whole file; the game always asks for it whole (true).
    public void load(String path, boolean complete) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/PSOL" + path));
            frames = new short[in.readUnsignedByte()][6];
            for (int i = 0; i < frames.length; i++) {
                for (int j = 0; j < 4; j++) {
                    frames[i][j] = in.readShort();
                }
                frames[i][4] = (short) in.readUnsignedByte();
                frames[i][5] = (short) in.readUnsignedByte();
            }
            animations = new byte[in.readUnsignedByte()][];
            for (int i = 0; i < animations.length; i++) {
                animations[i] = new byte[in.readUnsignedByte() * 4];
                in.readFully(animations[i]);
            }
            colours = new int[in.readUnsignedByte()][in.readUnsignedByte()];
            for (int i = 0; i < colours.length; i++) {
                for (int j = 0; j < colours[i].length; j++) {
                    colours[i][j] = in.readInt();
                }
            }
            fontSize = in.readUnsignedByte();
            in.close();
        } catch (Exception e) {
            throw new RuntimeException("cannot read " + path);
        }
    }

    // Takes the device font that the file names for the sheet's text.
    public void prepare() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSize);
    }

    public int getFrameWidth(int frame) {
        return frames[frame][0];
    }

    public int getFrameHeight(int frame) {
        return frames[frame][1];
    }

    // Draws a frame with its origin at (x + dx, y + dy); bit 0 of flags mirrors it about x.
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        short[] f = frames[frame];
        int left = (flags & 1) != 0 ? x + dx + f[2] - f[0] : x + dx - f[2];
        drawFrameAt(g, frame, left, y + dy - f[3], 0);
    }

    // Draws a frame with its top-left corner at (x, y).
    public void drawFrameAt(Graphics g, int frame, int x, int y, int flags) {
        short[] f = frames[frame];
        int[] c = colours[palette];
        if (f[4] < c.length) {
            g.setColor(c[f[4]]);
            g.fillRect(x, y, f[0], f[1]);
        }
        if (f[5] < c.length) {
            g.setColor(c[f[5]]);
            g.drawRect(x, y, f[0] - 1, f[1] - 1);
        }
    }

    // Draws step `step` of animation `animation`, moved by that step's offset.
    public void drawAnimationFrame(Graphics g, int animation, int step, int x, int y, int flags, int dx, int dy) {
        byte[] a = animations[animation];
        drawFrame(g, a[step * 4], x + a[step * 4 + 2], y + a[step * 4 + 3], flags, dx, dy);
    }

    // One line of text; the anchor may hold VCENTER, which is worked out here.
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            // str.bin turns bytes above 0x7F into chars from U+FF80; '^' markers (1) are not shown
            char c = (char) (s.charAt(i) & 0xFF);
            if (c == 9) {
                text.append(' ');
            } else if (c >= 32) {
                text.append(c);
            }
        }
        String line = text.toString();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= font.stringWidth(line) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.stringWidth(line);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        }
        g.setFont(font);
        g.setColor(colours[palette][0]);
        g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Text broken into lines at '\n', the block placed by the anchor as a whole.
    public void drawWrappedString(Graphics g, String s, int x, int y, int anchor) {
        measureWrapped(s);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= wrappedHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= wrappedHeight;
        }
        int start = 0;
        for (int end = s.indexOf('\n'); ; end = s.indexOf('\n', start)) {
            drawString(g, s.substring(start, end < 0 ? s.length() : end), x, y, anchor & ~(Graphics.VCENTER | Graphics.BOTTOM) | Graphics.TOP);
            if (end < 0) {
                return;
            }
            y += font.getHeight() + spacing;
            start = end + 1;
        }
    }

    public void measureWrapped(String s) {
        int lines = 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            lines++;
        }
        wrappedHeight = lines * (font.getHeight() + spacing) - spacing;
    }
}
