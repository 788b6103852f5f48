package game;

import app.game.Rect;
import app.game.Sprite;
import javax.microedition.lcdui.Graphics;

/**
 * 塔: a 20x20 tower on the canvas's towerLayer. Its type indexes
 * LevelData.charStats and its level the upgrade row in it.
 */
public class Tower extends Sprite {
    /**
     * Indexed by type; 7 and 8 are unused.
     */
    private static final int[] COLORS = {0x00A0FF, 0xC00000, 0xFF8000, 0x80FF80, 0xC0C0C0, 0x606060, 0xC040FF, 0, 0, 0x00FFFF};
    private GameCanvas game;
    public int type;
    public int level;
    /** 2 means GameLoop gives it no update() this frame. */
    public int status;
    /**
     * Ticks until the next shot: tick() counts it down, and a shot sets it from column 3.
     */
    private int reload;

    public Tower(GameCanvas game, int type, int x, int y) {
        super(new Rect(x, y, GameCanvas.tileSize, GameCanvas.tileSize));
        this.game = game;
        this.type = type;
    }

    public void tick() {
        if (this.reload > 0) {
            this.reload--;
        }
    }

    /** Fires at the first live unit in range once reloaded. Type 9 fires nothing. */
    public void update() {
        if (this.type == 9 || this.reload > 0) {
            return;
        }
        // Columns used: 1 goes to the missile, 2 is the range in pixels, 3 the reload, 5 the slow
        // in seconds.
        int[] stats = LevelData.charStats[this.type][this.level];
        for (int i = 0; i < game.unitLayer.getCount(); i++) {
            Enemy unit = (Enemy) game.unitLayer.getChild(i);
            // getChild may give null. The first unit in layer order that is in range is shot, not
            // the nearest.
            if (unit != null && !unit.removable && near(this, unit, stats[2])) {
                game.effectLayer.addChild(new HomingMissile(this, unit, stats[1]));
                this.reload = stats[3];
                return;
            }
        }
    }

    /** Type 9: a unit in range is slowed for the level's seconds. */
    public void applyTo(Enemy unit) {
        int[] stats = LevelData.charStats[this.type][this.level];
        if (near(this, unit, stats[2])) {
            unit.slowed = true;
            // Counted in frames: at frame 100 with 3 s and fpsBase 10, the slow ends at 130. Each
            // call while in range pushes it further.
            unit.slowEnd = game.frameCounter + stats[5] * GameCanvas.fpsBase;
        }
    }

    /** Splash: the other live units within one tile of the target take value damage. */
    public void applyTypeEffect(Enemy target, int value) {
        for (int i = 0; i < game.unitLayer.getCount(); i++) {
            Enemy unit = (Enemy) game.unitLayer.getChild(i);
            // Within one tile of the target, centre to centre; the target itself is excluded.
            if (unit != null && unit != target && !unit.removable && near(target, unit, GameCanvas.tileSize)) {
                unit.takeDamage(value, this);
            }
        }
    }

    /** Centre to centre distance of two sprites is at most range. */
    private static boolean near(Sprite a, Sprite b, int range) {
        int dx = a.getX() + a.getWidth() / 2 - b.getX() - b.getWidth() / 2;
        int dy = a.getY() + a.getHeight() / 2 - b.getY() - b.getHeight() / 2;
        // Squared, so no root is needed, and inclusive: dx 12, dy 16 is exactly 20 px, so it is in
        // range 20.
        return dx * dx + dy * dy <= range * range;
    }

    public void paint(Graphics g) {
        g.setColor(COLORS[this.type]);
        // 2 px inset; the level is shown counting from 1.
        g.fillRect(getX() + 2, getY() + 2, getWidth() - 4, getHeight() - 4);
        g.setColor(0);
        g.drawString(String.valueOf(this.level + 1), getX() + getWidth() / 2, getY() + 3, Graphics.TOP | Graphics.HCENTER);
    }
}
