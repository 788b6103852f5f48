/*
 * Shows a message box centred on the screen, with a framed panel, text that wraps or scrolls, and
 * corner labels for yes, no or back. openDefault, open or configure store the message, button
 * flags and listener, and make the box visible. On each frame, render draws the frame, then the
 * text, then the labels. onKey or onPointer turn a soft-key press or a tap into one listener
 * callback and hide the box. Screen size, font and the text scroll offset are static, so every
 * Dialog shares them.
 */
package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Dialog {

    /**
     * Receives the owner id given to open or configure and the single BUTTON_ flag that was acted
     * on.
     */
    public interface ActionListener {
        void onChoice(int dialogId, int choice);
    }

    private int ownerId;
    private String text;
    private int buttons;
    private ActionListener listener;
    private boolean visible;

    private int width;
    private int height;

    // 屏幕尺寸（默认）
    private static int screenWidth  = TextRenderer.SCREEN_WIDTH;
    private static int screenHeight = TextRenderer.SCREEN_HEIGHT;

    private static Font font = TextRenderer.DEFAULT_FONT;
    private static int fontHeight = font.getHeight();
    /**
     * The scroll offset for long text is shared by all dialogs and changed on every render; 0 puts
     * the first line at the bottom edge of the text box.
     */
    private static int textOffsetY = 0;

    // 按钮标志
    public static final int BUTTON_OK     = 1;
    public static final int BUTTON_CANCEL = 2;
    public static final int BUTTON_BACK    = 4;
    public static final int BUTTON_YES     = 8;
    public static final int BUTTON_NO      = 16;

    // 复合常量
    public static final int BUTTON_BOTH = BUTTON_OK | BUTTON_CANCEL; // 3

    // 按键值
    private static final int ACTION_RIGHT = -7;  // 右键
    private static final int ACTION_LEFT  = -6;  // 左键

    private static final int MARGIN = 10;   // 边框与文字间距

    public void openDefault(String message, int buttonFlags, ActionListener listener) {
        open(-1, message, buttonFlags, listener);
    }

    public void open(int ownerId, String message, int buttonFlags, ActionListener listener) {
        configure(ownerId, message, buttonFlags, listener, screenWidth, screenHeight);
    }

    /**
     * width and height size the frame that drawFrame, drawText and drawButtons centre on the
     * screen; open passes the full screen size.
     */
    public void configure(int ownerId, String message, int buttonFlags, ActionListener listener, int width, int height) {
        this.ownerId = ownerId;
        this.text = message;
        this.buttons = buttonFlags;
        this.listener = listener;
        this.width = width;
        this.height = height;
        this.visible = true;
    }

    // 渲染对话框，返回 true 表示已绘制
    public boolean render(Graphics g) {
        if (!visible) return false;
        drawFrame(g);
        drawText(g);
        drawButtons(g);
        return true;
    }

    private void drawText(Graphics g) {
        // Leaves a strip of one font line plus MARGIN at the bottom for the labels; for example, a
        // 200x120 dialog on the 240x320 screen gets a text box at (22, 108) that is 196 wide and
        // 104 minus that strip tall.
        int marginY = MARGIN + fontHeight;
        drawScrollableText(g,
                (screenWidth - width) / 2 + 2,
                (screenHeight - height) / 2 + 8,
                width - 4,
                height - 16 - marginY,
                text);
    }

    private static int drawScrollableText(Graphics g, int x, int y, int boxWidth, int boxHeight, String content) {
        // Text narrower than the box and with no '$' is drawn once, centred horizontally with its
        // top at the box's vertical middle, and never scrolls.
        if (font.stringWidth(content) < boxWidth && content.indexOf('$') < 0) {
            g.drawString(content, x + boxWidth / 2, y + boxHeight / 2, Graphics.TOP | Graphics.HCENTER);
            return font.getHeight();
        } else {
            g.setClip(x, y, boxWidth, boxHeight);
            int startY = textOffsetY + boxHeight;
            g.setFont(font);

            int lineWidth = 0;
            int startIdx = 0;
            int endIdx = 0;
            boolean isNewline = false;
            int lineCount = 0;

            // Cuts lines greedily: the substring from startIdx grows one char at a time until it
            // reaches the box width, backing off one char if it went over. A '$' also forces a
            // break and is then skipped.
            for (endIdx = 0; endIdx < content.length(); ++endIdx) {
                lineWidth = font.stringWidth(content.substring(startIdx, endIdx));
                if (lineWidth > boxWidth) {
                    --endIdx;
                }

                isNewline = content.substring(endIdx, endIdx + 1).equals("$");
                if (lineWidth >= boxWidth || isNewline) {
                    g.drawString(content.substring(startIdx, endIdx), x, y + lineCount * (fontHeight + 1) + startY, Graphics.TOP | Graphics.LEFT);
                    startIdx = endIdx;
                    ++lineCount;
                    if (isNewline) {
                        ++startIdx; // 跳过换行符
                    }
                }
            }

            // The rest is drawn too when the last line drawn filled the box exactly.
            if (lineWidth < boxWidth || startIdx < endIdx) {
                g.drawString(content.substring(startIdx, endIdx), x, y + lineCount * (fontHeight + 1) + startY, Graphics.TOP | Graphics.LEFT);
                ++lineCount;
            }

            // Text taller than the box moves up 3 px per render and starts again below the box
            // once its last line has risen above the top. Shorter text gets a centring offset that
            // takes effect on the next render; for example, 3 lines of 14 px in a 100 px box give
            // (100 - 42) / 2 - 100 = -71, so the next render starts at 29.
            if (lineCount * (fontHeight + 1) > boxHeight) {
                textOffsetY -= 3;   // 向上滚动
                if (lineCount * (fontHeight + 1) + startY < 0) {
                    textOffsetY = 0;
                }
            } else {
                textOffsetY = (boxHeight - lineCount * (fontHeight + 1)) / 2 - boxHeight;
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            return lineCount * (fontHeight + 1);
        }
    }

    /**
     * Fills the whole frame first, then two 2 px bands under the top edge, the inner panel from 8
     * px in, and two 2 px bands above the bottom edge, each inset 2 px at the sides.
     */
    private void drawFrame(Graphics g) {
        int x = (screenWidth - width) / 2;
        int y = (screenHeight - height) / 2;
        g.setColor(0x381E2A);
        g.fillRect(x, y, width, height);
        g.setColor(0xB57A62);
        g.fillRect(x + 2, y + 2, width - 4, 2);
        g.setColor(0x94564D);
        g.fillRect(x + 2, y + 4, width - 4, 2);
        g.setColor(0xF3E0A7);
        g.fillRect(x + 2, y + 8, width - 4, height - 16);
        g.setColor(0xB57A62);
        g.fillRect(x + 2, y + height - 4, width - 4, 2);
        g.setColor(0x94564D);
        g.fillRect(x + 2, y + height - 6, width - 4, 2);
    }

    /**
     * Only YES, NO and BACK draw a label; the keys still answer OK and CANCEL.
     */
    private void drawButtons(Graphics g) {
        int x = (screenWidth - width) / 2;
        int y = (screenHeight - height) / 2;
        if ((buttons & BUTTON_YES) == BUTTON_YES) {
            // The labels sit in the bottom corners, left for yes and right for no or back.
            drawOutlinedText(g, 0x381E2A, 0xFCC917, "是", x + MARGIN, y + height - MARGIN, Graphics.BOTTOM | Graphics.LEFT);
        }
        if ((buttons & BUTTON_NO) == BUTTON_NO) {
            drawOutlinedText(g, 0x381E2A, 0xFCC917, "否", x + width - MARGIN, y + height - MARGIN, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if ((buttons & BUTTON_BACK) == BUTTON_BACK) {
            drawOutlinedText(g, 0x381E2A, 0xFCC917, "返回", x + width - MARGIN, y + height - MARGIN, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // 处理按键
    public boolean onKey(int keyCode) {
        // While the box is visible, every key counts as consumed. A soft key hides the box only if
        // a matching flag fired the listener, and the listener runs before visible changes.
        if (!visible) return false;
        switch (keyCode) {
            case ACTION_RIGHT:
                visible = !tryNoAction();  // 右键：否/返回/取消
                break;
            case ACTION_LEFT:
                visible = !tryYesAction();      // 左键：是
                break;
            default:
                break;
        }
        return true;
    }

    public void onPointer(int xPos, int yPos) {
        // Taps in the bottom strip, fontHeight + MARGIN tall, act as soft keys: the left half of
        // the dialog is the left key and the right half is the right key.
        if (xPos > (screenWidth - width) / 2 && xPos < screenWidth / 2
                && yPos < screenHeight - (screenHeight - height) / 2
                && yPos > screenHeight - (screenHeight - height) / 2 - fontHeight - MARGIN) {
            onKey(ACTION_LEFT);
        } else if (xPos < screenWidth - (screenWidth - width) / 2 && xPos > screenWidth / 2
                && yPos < screenHeight - (screenHeight - height) / 2
                && yPos > screenHeight - (screenHeight - height) / 2 - fontHeight - MARGIN) {
            onKey(ACTION_RIGHT);
        }
    }

    /**
     * Checks NO, then BACK, then CANCEL and reports only the first flag set, so each press makes
     * at most one callback.
     */
    private boolean tryNoAction() {
        if ((buttons & BUTTON_NO) == BUTTON_NO) {
            listener.onChoice(ownerId, BUTTON_NO);
            return true;
        } else if ((buttons & BUTTON_BACK) == BUTTON_BACK) {
            listener.onChoice(ownerId, BUTTON_BACK);
            return true;
        } else if ((buttons & BUTTON_CANCEL) == BUTTON_CANCEL) {
            listener.onChoice(ownerId, BUTTON_CANCEL);
            return true;
        } else {
            return false;
        }
    }

    // 尝试处理“是”
    private boolean tryYesAction() {
        if ((buttons & BUTTON_YES) == BUTTON_YES) {
            listener.onChoice(ownerId, BUTTON_YES);
            return true;
        } else if ((buttons & BUTTON_OK) == BUTTON_OK) {
            listener.onChoice(ownerId, BUTTON_OK);
            return true;
        }
        return false;
    }

    // 对话框是否可见
    public boolean isVisible() {
        return visible;
    }

    /**
     * Eight copies shifted by one pixel around the point, in outlineColor, form a 1 px border
     * under the final text; g is left with textColor as its colour.
     */
    public static void drawOutlinedText(Graphics g, int outlineColor, int textColor, String text, int x, int y, int anchor) {
        g.setColor(outlineColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }
}
