/*
 * Static text and image helpers for a 240x320 screen and the small system font: wrapped text,
 * auto-scrolling text, ceiling division, digit drawing from a strip image and image loading.
 * Scroll and wrap state sits in static fields, so all callers share one scroll position.
 * drawScrollableText also keeps a single cache of wrapped lines, keyed by the last text it was
 * given. Sprite and Dialog take the screen size and font from here.
 */
package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer {

    // 常量
    public static final boolean DEBUG = false;
    public static final boolean WRAP_ENABLED = true;
    public static final boolean SCROLL_ENABLED = true;

    // 按键常量
    public static final int KEY_SOFT_LEFT = -1;
    public static final int KEY_SOFT_RIGHT = -2;
    public static final int KEY_UP = -3;
    public static final int KEY_DOWN = -4;
    public static final int KEY_LEFT = -5;
    public static final int KEY_RIGHT = -6;
    public static final int KEY_FIRE = -7;
    public static final int KEY_2 = '2';
    public static final int KEY_8 = '8';
    public static final int KEY_4 = '4';
    public static final int KEY_6 = '6';
    public static final int KEY_5 = '5';
    public static final int KEY_1 = '1';
    public static final int KEY_3 = '3';
    public static final int KEY_7 = '7';
    public static final int KEY_9 = '9';
    public static final int KEY_0 = '0';
    public static final int KEY_POUND = '#';
    public static final int KEY_CLEAR = -8;

    // 屏幕尺寸
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;

    // 文本渲染
    public static final Font DEFAULT_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int FONT_HEIGHT = DEFAULT_FONT.getHeight();

    // 文本滚动状态（静态共享）
    public static int scrollOffset = 0;
    public static int wrapPending = 0;
    private static int lineCounter = 0;

    // 滚动缓冲
    public static int scrollY = 0;
    private static String lastText = "";
    private static String[] wrappedLines = new String[100];
    private static int lineCount = 0;

    private int lineSpacing = 5;

    // 绘制自动换行文本
    public static int drawWrappedText(Graphics g, int x, int y, int width, int height, String text) {
        g.setClip(x, y, width, height);
        int step = (FONT_HEIGHT + 1) * 2;
        if (wrapPending != 0) {
            scrollOffset += step * wrapPending;
            lineCounter += step;
            if (lineCounter >= height) {
                lineCounter = 0;
                wrapPending = 0;
            }
        }
        wrapPending = 0;
        g.setFont(DEFAULT_FONT);
        int lineWidth = 0;
        int endIndex = 0;
        int startIndex = 0;
        int lines = 0;
        for (; endIndex < text.length(); endIndex++) {
            lineWidth = DEFAULT_FONT.stringWidth(text.substring(startIndex, endIndex));
            if (lineWidth > width) {
                endIndex--;
            }
            if (lineWidth >= width) {
                g.drawString(text.substring(startIndex, endIndex), x, y + lines * (FONT_HEIGHT + 1) + scrollOffset, Graphics.TOP | Graphics.LEFT);
                startIndex = endIndex;
                lines++;
            }
        }
        // Draws the remainder, also when the last line drawn filled the box exactly.
        if (lineWidth < width || startIndex < endIndex) {
            g.drawString(text.substring(startIndex, endIndex), x, y + lines * (FONT_HEIGHT + 1) + scrollOffset, Graphics.TOP | Graphics.LEFT);
            lines++;
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        return lines * (FONT_HEIGHT + 1);
    }

    // 绘制可滚动文本
    public static int drawScrollableText(Graphics g, int x, int y, int width, int height, String text) {
        // Rewraps only when text differs from lastText, storing the lines in wrappedLines.
        // Scrolling then works as in Dialog: up 3 px per call while the text is taller than the
        // box, starting again below it after the last line passes the top, or centred when the
        // text fits.
        if (DEFAULT_FONT.stringWidth(text) < width && text.indexOf('$') < 0) {
            g.drawString(text, x + width / 2, y + height / 2, Graphics.TOP | Graphics.HCENTER);
            return DEFAULT_FONT.getHeight();
        } else {
            g.setFont(DEFAULT_FONT);
            if (!lastText.equals(text)) {
                lineCount = wrapLines(text, g, width);
                lastText = text;
            }
            g.setClip(x, y, width, height);
            int baseY = height + scrollY;

            for(int line = 0; line < lineCount; ++line) {
                // Skips lines wholly outside the box, allowing one font height above its top so
                // that a partly visible line is still drawn.
                if (y + line * (FONT_HEIGHT + 1) + baseY >= y - FONT_HEIGHT && y + line * (FONT_HEIGHT + 1) + baseY <= y + height) {
                    g.drawString(wrappedLines[line], x, y + line * (FONT_HEIGHT + 1) + baseY, Graphics.TOP | Graphics.LEFT);
                }
            }

            if (lineCount * (FONT_HEIGHT + 1) > height) {
                scrollY -= 3;
                if (lineCount * (FONT_HEIGHT + 1) + baseY < 0) {
                    scrollY = 0;
                }
            } else {
                scrollY = (height - lineCount * (FONT_HEIGHT + 1)) / 2 - height;
            }

            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            return lineCount * (FONT_HEIGHT + 1);
        }
    }

    private static int wrapLines( String text, Graphics g, int maxWidth) {
        int lineWidth = 0;
        int currentLen = 0;
        int startIndex = 0;
        int lineCount = 0;
        boolean isNewLine = false;

        // Runs up to and including text.length(), so the final substring is measured too; a '$'
        // ends the line and belongs to neither line.
        for(; currentLen <= text.length(); ++currentLen) {
            lineWidth = DEFAULT_FONT.stringWidth(text.substring(startIndex, currentLen));
            if (lineWidth > maxWidth) {
                --currentLen;
            }

            if (currentLen < text.length()) {
                isNewLine = text.substring(currentLen, currentLen + 1).equals("$");
            }

            if (lineWidth >= maxWidth || isNewLine) {
                wrappedLines[lineCount] = text.substring(startIndex, currentLen);
                startIndex = currentLen;
                ++lineCount;
            }

            if (isNewLine) {
                ++startIndex;
            }
        }

        // The loop always exits with currentLen at text.length() + 1, so currentLen - 1 ends the
        // last line at the end of the text.
        if (lineWidth < maxWidth) {
            wrappedLines[lineCount] = text.substring(startIndex, currentLen - 1);
            ++lineCount;
        }

        return lineCount;
    }

    /**
     * Rounds up for positive operands, so 7 and 2 give 4 and 6 and 2 give 3; a zero divisor
     * returns 0. GameLoop adds 5 percent to the score this way: a score of 110 gains ceilDiv(550,
     * 100) = 6.
     */
    public static int ceilDiv(int dividend, int divisor) {
        if (divisor == 0) {
            return 0;
        } else {
            return dividend % divisor == 0 ? dividend / divisor : dividend / divisor + 1;
        }
    }

    /**
     * Each character picks row (c - '0') * digitH of a vertical strip image, so text is read as
     * decimal digits, and the glyphs sit digitW + 1 px apart.
     */
    public static void drawDigits(Graphics g, Image img, String text, int x, int y, int digitW, int digitH) {
        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int digit = c - '0';
            Sprite.drawAligned(g, x + (digitW + 1) * i, y, img, 0, digit * digitH, digitW, digitH, 0);
        }
    }

    /**
     * Returns img unchanged if it is already loaded, otherwise a new image, so the caller must
     * keep the result; loading errors propagate to the caller.
     */
    public static Image loadImageIfNull(Image img, String path) throws Exception {
        if (img == null) {
            img = Image.createImage(path);
        }
        return img;
    }

    public static Image loadImage(String path) throws Exception {
        return Image.createImage(path);
    }
}
