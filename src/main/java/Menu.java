/*
 * Keeps a titled list of strings and a selected index, and draws the title, the items and two
 * soft-key labels onto a Graphics. open resets the selection to the first item and sets the
 * vertical start, key label indices and background style before use. moveUp and moveDown step the
 * selection without wrapping. render reads the owner's menuHeight, commonButtons, menuIndex and
 * host size, and draws every string twice: a one-pixel-offset shadow first, then the coloured text
 * on top.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Menu {
    GameCanvas2 owner;
    String title;
    String[] items;
    int selected;
    int itemCount;
    int top;

    int scrollOffset;
    boolean grayBackground;
    boolean highlightSelected;
    int leftKey;
    int rightKey;

    public Menu(String[] items, String title, boolean highlightSelected, GameCanvas2 owner) {
        this.owner= owner;
        // The count passes through a byte cast, so it matches items.length only for lists of up to
        // 127 entries.
        this.itemCount = (byte)items.length;
        this.items = items;
        this.title = title;
        this.highlightSelected = highlightSelected;
    }

    /**
     * leftKey and rightKey index owner.commonButtons when render draws the corner labels.
     */
    final void open(int top, byte leftKey, byte rightKey, boolean grayBackground) {
        this.top = top;
        this.selected = 0;
        this.scrollOffset = 0;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        this.grayBackground = grayBackground;
    }

    final void moveDown() {
        // Stops on the last item; with one item the selection stays at 0.
        if (this.selected < this.itemCount - 1) {
            ++this.selected;
        }

    }

    final void moveUp() {
        if (this.selected > 0) {
            --this.selected;
        }
    }

    final void render(Graphics graphics, Font titleFont, Font itemFont, boolean reserveFooter) {
        // Titles and items are centred on this x.
        int ctr = this.owner.host.getWidth() / 2;
        int col;
        // With grayBackground the whole screen is cleared to black and shadows are mid-gray (128);
        // otherwise shadows are black on whatever is already drawn.
        if (this.grayBackground) {
            graphics.setGrayScale(0);
            graphics.fillRect(0, 0, this.owner.host.getWidth(),this.owner.host.getHeight());
            col = 128;
        } else {
            col = 0;
        }

        int dispMenuY = this.top;
        graphics.setFont(titleFont);

        int i;
        graphics.setGrayScale(col);
        graphics.drawString(this.title, ctr + 1, dispMenuY + 1, Graphics.HCENTER | Graphics.BASELINE);
        graphics.setColor(255, 255, 0);
        graphics.drawString(this.title, ctr, dispMenuY, Graphics.HCENTER | Graphics.BASELINE);
        dispMenuY += this.owner.menuHeight;
        graphics.setFont(itemFont);

        for (i = 0; i != this.itemCount; ++i) {
            graphics.setGrayScale(col);
            graphics.drawString(this.items[i], ctr + 1, dispMenuY + 1, Graphics.HCENTER | Graphics.BASELINE);
            // The selected row is orange only when highlightSelected is set; every other row, and
            // all rows without highlighting, are white.
            if (this.selected == i && this.highlightSelected) {
                graphics.setColor(249, 164, 31);
            } else {
                graphics.setGrayScale(255);
            }

            graphics.drawString(this.items[i], ctr, dispMenuY, Graphics.HCENTER | Graphics.BASELINE);
            dispMenuY += this.owner.menuHeight;
        }

        // The label baseline starts 3 pixels above the bottom edge, moves up a tile when the
        // footer is reserved, and is corrected by the current translation so it stays at the same
        // screen spot. Example: height 320, no footer, no translation gives 317, and labels are
        // drawn at 316.
        i = this.owner.host.getHeight() - 5 + 2;
        if (reserveFooter) {
            i -= this.owner.host.midlet.state.tileSize;
        }

        i -= graphics.getTranslateY();
        graphics.setGrayScale(0);
        // The labels sit in the two lower corners.
        graphics.drawString(this.owner.commonButtons[this.leftKey], 2, i - 1, Graphics.LEFT | Graphics.BASELINE);
        graphics.drawString(this.owner.commonButtons[this.rightKey], this.owner.host.getWidth() - 1 + 1, i - 1, Graphics.RIGHT | Graphics.BASELINE);
        graphics.setColor(255, 255, 0);
        graphics.drawString(this.owner.commonButtons[this.leftKey], 1, i - 1, Graphics.LEFT | Graphics.BASELINE);
        graphics.drawString(this.owner.commonButtons[this.rightKey], this.owner.host.getWidth() - 1, i - 1, Graphics.RIGHT | Graphics.BASELINE);
        // Only on menu 6 is the version string drawn in black at the top right corner.
        if (this.owner.menuIndex== 6) {
            graphics.setColor(0);
            graphics.drawString(GameCanvas2.versionLabel, this.owner.host.getWidth() - 5, 5, Graphics.TOP | Graphics.RIGHT);
        }

    }
}
