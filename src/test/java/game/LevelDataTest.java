/*
 * Checks the level data against the running game. For each level, every wave row is spawned
 * through GameLoop, and each unit is stepped with moveAlongPath until it reaches the exit; units
 * stay on walkable tiles unless their tier is 2. The spawn table is also checked to allow each
 * achievement.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.Phone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LevelDataTest {
    private GameCanvas canvas;

    @Before
    public void canvas() throws Exception {
        Phone.setUp();
        canvas = new GameCanvas(null);
    }

    @After
    public void stop() {
        canvas.stopped = true;
    }

    /**
     * A cell is walkable when it is on the map and either its overlay tile has 0 in overlayOpen or
     * its base tile has 0 in tileOpen. The overlay entry starts cols * rows cells after the base
     * one.
     */
    private boolean walkable(int col, int row) {
        int cells = canvas.mapCols * canvas.mapRows;
        int index = row * canvas.mapCols + col;
        return col >= 0 && row >= 0 && col < canvas.mapCols && row < canvas.mapRows
                && (LevelData.overlayOpen[canvas.mapData[cells + index]] == 0 || LevelData.tileOpen[canvas.mapData[index]] == 0);
    }

    /** Every wave's units, spawned as GameLoop spawns them, walk or fly to the exit. */
    @Test
    public void everyWaveReachesTheExitFromEachEntrance() {
        for (int level = 0; level < LevelData.spawnTable.length; level++) {
            GameLoop loop = canvas.playerStats;
            canvas.startLevel(level, false);
            loop.spawnUnit(level);
            canvas.keyPressed(-7);
            int[][] rows = LevelData.spawnTable[level];
            // Row 0 and the last row are skipped. wave is set to row - 1 so that two spawns land
            // on row, as asserted.
            for (int row = 1; row < rows.length - 1; row++) {
                // Cleared, so the count below covers only this row's units.
                canvas.unitLayer.clear();
                loop.wave = row - 1;
                // Two units: with lanes 9 the first takes entrance 1, the second entrance 0.
                loop.spawnUnit(level);
                loop.spawnUnit(level);
                assertEquals(row, loop.wave);
                for (int i = 0; i < canvas.unitLayer.getCount(); i++) {
                    Enemy unit = (Enemy) canvas.unitLayer.getChild(i);
                    String where = "level " + level + " row " + row + " unit " + i;
                    assertEquals(where, rows[row][4], unit.type);
                    int steps = 0;
                    // moveAlongPath returns true once the unit is at the exit tile; after 3000
                    // steps the test fails.
                    while (!unit.moveAlongPath(canvas.mapData, canvas.mapCols, canvas.mapRows,
                            canvas.exitX / GameCanvas.tileSize, canvas.exitY / GameCanvas.tileSize, canvas.towerLayer)) {
                        assertTrue(where + " never reaches the exit", ++steps < 3000);
                        assertTrue(where + " walks off the road at " + unit.tileX + "," + unit.tileY,
                                unit.tier == 2 || walkable(unit.tileX, unit.tileY));
                    }
                }
            }
        }
    }

    @Test
    public void achievementsAreReachable() {
        // Level 1 has 19 rows and flyers before row 17; level 3 a wave 20; level 4 type-10 units.
        int flyerRow = 99;
        // Scanning from the last row down leaves flyerRow on the first row with type 13 or more,
        // or on 99 if there is none.
        for (int row = LevelData.spawnTable[1].length - 1; row >= 0; row--) {
            if (LevelData.spawnTable[1][row][4] >= 13) {
                flyerRow = row;
            }
        }
        assertTrue(LevelData.spawnTable[1].length >= 19 && flyerRow < 17);
        assertTrue(LevelData.spawnTable[3].length - 1 > 20 && LevelData.spawnTable[3][20][3] > 0);
        int heavy = 0;
        for (int row = 0; row < LevelData.spawnTable[4].length; row++) {
            // Column 3 is the count, so this sums how many type-10 units level 4 sends.
            heavy += LevelData.spawnTable[4][row][4] == 10 ? LevelData.spawnTable[4][row][3] : 0;
        }
        assertTrue(heavy >= 3);
        // Level 0 can end with 300 money: the start money, every reward and the wave bonuses.
        canvas.startLevel(0, false);
        int money = canvas.playerStats.score;
        int[][] rows = LevelData.spawnTable[0];
        for (int row = 1; row < rows.length - 1; row++) {
            // Each wave adds reward times count, then a bonus of 5% rounded up: (money * 5 + 99) /
            // 100 gives 10 for 200 and 11 for 201.
            money += rows[row][2] * rows[row][3];
            money += (money * 5 + 99) / 100;
        }
        assertTrue(money >= 300);
    }
}
