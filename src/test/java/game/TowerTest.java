/*
 * Places towers and enemies by hand into the layers of a canvas on level 0, then steps them
 * directly with update, tick, HomingMissile.tick and moveAlongPath. Firing, reload, reward, stun,
 * slow and splash are checked frame by frame, and canvas.rng is replaced where the outcome depends
 * on a roll.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.Phone;
import app.game.Rect;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TowerTest {
    private GameCanvas canvas;

    @Before
    public void canvas() throws Exception {
        Phone.setUp();
        canvas = new GameCanvas(null);
        canvas.startLevel(0, false);
    }

    @After
    public void stop() {
        canvas.stopped = true;
    }

    private Enemy unit(int x, int y, int hp, int reward) {
        // Sized to the first entry of FRAME_SIZES; only hp and reward vary between calls.
        Enemy unit = new Enemy(canvas, new Rect(x, y, Enemy.FRAME_SIZES[0][0], Enemy.FRAME_SIZES[0][1]), hp, 100, reward, 0);
        canvas.unitLayer.addChild(unit);
        return unit;
    }

    private Tower tower(int type, int x, int y) {
        Tower tower = new Tower(canvas, type, x, y);
        canvas.towerLayer.addChild(tower);
        return tower;
    }

    /** Lets the newest missile fly until it has hit. */
    private void fly() {
        // The newest missile is the effect layer's last child; 50 of its own ticks are taken as
        // enough to reach the target.
        HomingMissile missile = (HomingMissile) canvas.effectLayer.getChild(canvas.effectLayer.getCount() - 1);
        for (int i = 0; i < 50; i++) {
            missile.tick();
        }
    }

    @Test
    public void towerFiresAtUnitInRangeAndKillPaysReward() {
        Enemy far = unit(200, 280, 14, 7);
        // near is 30 px right of the tower and in range, far is not. One update fires one missile,
        // and the kill adds the reward: 200 + 7 = 207.
        Enemy near = unit(130, 100, 14, 7);
        Tower tower = tower(3, 100, 100);
        tower.update();
        assertEquals(1, canvas.effectLayer.getCount());
        fly();
        assertTrue(near.removable);
        assertFalse(far.removable);
        assertEquals(207, canvas.playerStats.score);
        // The reload holds the next shot for charStats[3][0][3] frames; the far unit, first in
        // the layer, is out of range.
        Enemy next = unit(100, 130, 14, 7);
        // Reload minus one tick-and-update pairs fire nothing; the next pair fires the second
        // missile.
        for (int frame = 1; frame < LevelData.charStats[3][0][3]; frame++) {
            tower.tick();
            tower.update();
        }
        assertEquals(1, canvas.effectLayer.getCount());
        tower.tick();
        tower.update();
        assertEquals(2, canvas.effectLayer.getCount());
        fly();
        assertTrue(next.removable);
    }

    @Test
    public void plasmaStunsWhenTheChanceComesUp() {
        // The Random subclass returns whatever roll[0] holds, so the test changes the roll between
        // hits: 99 does not stun, 0 does.
        final int[] roll = {99};
        canvas.rng = new Random() {
            public int nextInt() {
                return roll[0];
            }
        };
        Tower plasma = tower(6, 0, 0);
        Enemy unit = unit(23, 15, 100, 5);
        unit.setDirection(2);
        unit.takeDamage(1, plasma);
        assertFalse(unit.stunned);
        roll[0] = 0;
        unit.takeDamage(1, plasma);
        assertTrue(unit.stunned);
        // stunEnd is frameCounter plus column 5 of the plasma stats times fpsBase.
        assertEquals(canvas.frameCounter + LevelData.charStats[6][0][5] * GameCanvas.fpsBase, unit.stunEnd);
        // A stunned unit stands still until stunEnd.
        assertFalse(move(unit));
        assertEquals(15, unit.getY());
        canvas.frameCounter = unit.stunEnd;
        // At stunEnd the stun clears and the unit moves from y 15 to 17, 2 px in one step.
        move(unit);
        assertFalse(unit.stunned);
        assertEquals(17, unit.getY());
    }

    private boolean move(Enemy unit) {
        return unit.moveAlongPath(canvas.mapData, canvas.mapCols, canvas.mapRows,
                canvas.exitX / GameCanvas.tileSize, canvas.exitY / GameCanvas.tileSize, canvas.towerLayer);
    }

    @Test
    public void slowTowerSlowsUnitEnteringItsRangeUntilSlowEnd() {
        // The first slow tower stands far off and does not slow the unit; a second one beside its
        // path does.
        tower(9, 200, 280);
        // A unit at the entrance (1, 0) walking down; the slow tower stands beside tile (1, 1).
        Enemy unit = unit(23, 15, 100, 5);
        unit.tileX = 1;
        unit.setDirection(2);
        for (int step = 0; step < 10; step++) {
            move(unit);
        }
        assertFalse(unit.slowed);
        tower(9, 40, 40);
        for (int step = 0; step < 10; step++) {
            move(unit);
        }
        assertTrue(unit.slowed);
        assertEquals(canvas.frameCounter + LevelData.charStats[9][0][5] * GameCanvas.fpsBase, unit.slowEnd);
        canvas.frameCounter = unit.slowEnd;
        move(unit);
        assertFalse(unit.slowed);
    }

    @Test
    public void splashHurtsUnitsBesideTheTargetOnly() {
        Enemy target = unit(130, 100, 100, 5);
        // The neighbours get typeValues[5] hp and the target 100. The splash should kill the one 5
        // px off, spare the one 60 px lower, and leave the target alive.
        Enemy beside = unit(135, 105, LevelData.typeValues[5], 5);
        Enemy away = unit(130, 160, LevelData.typeValues[5], 5);
        tower(5, 100, 100).update();
        fly();
        assertFalse(target.removable);
        assertTrue(beside.removable);
        assertFalse(away.removable);
    }
}
