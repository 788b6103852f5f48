/*
 * Drives a GameCanvas with no display: Phone.setUp prepares the emulator once, and each test
 * builds a fresh canvas. Input goes in through keyPressed and pointerPressed. Time is not left to
 * run: tests call the canvas's GameLoop directly, through spawnUnit or through advanceUnits by
 * reflection. They then check fields, the static GameCanvas.state, the record store, or pixels
 * painted into an off-screen 240x320 image. GameCanvas.state is static and the in-memory record
 * store outlives a canvas, so tests set anything they depend on before using it.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.Phone;
import app.game.RecordStorage;
import app.game.Rect;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import unnamed.TDMidlet;

public class GameCanvasTest {
    private GameCanvas canvas;
    private GameLoop loop;

    @Before
    public void canvas() throws Exception {
        Phone.setUp();
        canvas = new GameCanvas(null);
        loop = canvas.playerStats;
    }

    @After
    public void stop() {
        canvas.stopped = true;
    }

    /**
     * Goes through getKeyCode, so the press uses whatever code the emulated device maps to the
     * game action.
     */
    private void key(int action, int times) {
        for (int i = 0; i < times; i++) {
            canvas.keyPressed(canvas.getKeyCode(action));
        }
    }

    /** The HUD strip above the map, as painted now. */
    private int[] hud() {
        Image screen = Image.createImage(240, 320);
        canvas.paint(screen.getGraphics());
        // Copies only the top 20 rows (240 by 20 ints, scan length 240), so comparing two calls
        // compares the HUD and nothing below it.
        int[] rgb = new int[240 * 20];
        screen.getRGB(rgb, 0, 240, 0, 0, 240, 20);
        return rgb;
    }

    /** Starts a level and closes its intro page. */
    private void play(int level, boolean battle) {
        // As the intro test shows, one spawnUnit call after startLevel leaves the intro page up at
        // wave 0. Key code -7 then closes it and the state becomes STATE_PLAYING.
        canvas.startLevel(level, battle);
        loop.spawnUnit(level);
        canvas.keyPressed(-7);
    }

    @Test
    public void menuIsPaintedAndUpDownMoveTheSelection() {
        Image screen = Image.createImage(240, 320);
        canvas.paint(screen.getGraphics());
        // Menu rows are 30 px apart, at y 122, 152, 182 and 212. 0xB57A62 at x 62 marks the
        // selected row, so the first row starts selected.
        assertEquals(0xB57A62, Phone.pixel(screen, 62, 122));
        key(Canvas.DOWN, 1);
        canvas.paint(screen.getGraphics());
        assertEquals(0x381E2A, Phone.pixel(screen, 62, 122));
        assertEquals(0xB57A62, Phone.pixel(screen, 62, 152));
        // From the second row, two UPs pass the first row and wrap to the row at y 212.
        key(Canvas.UP, 2);
        canvas.paint(screen.getGraphics());
        assertEquals(0xB57A62, Phone.pixel(screen, 62, 212));
    }

    @Test
    public void menuChoicesLeadToTheirScreens() {
        key(Canvas.DOWN, 1);
        key(Canvas.FIRE, 1);
        assertEquals(GameCanvas.STATE_SELECT, GameCanvas.state);
        // A tap on 返回 at the bottom right returns to the menu.
        canvas.pointerPressed(230, 315);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);
        // The selection is still on the second row, so FIRE reopens level select. One LEFT and
        // three RIGHTs stop on level 2, and choosing a level here sets inBattle.
        key(Canvas.FIRE, 1);
        key(Canvas.LEFT, 1);
        key(Canvas.RIGHT, 3);
        key(Canvas.FIRE, 1);
        assertEquals(2, canvas.levelIndex);
        assertTrue(canvas.inBattle);
        assertEquals(GameCanvas.STATE_PLAYING, GameCanvas.state);
        // Since state is static, it is set straight back to the menu. One DOWN from the second row
        // reaches the third row, which opens achievements.
        GameCanvas.state = GameCanvas.STATE_MENU;
        key(Canvas.DOWN, 1);
        key(Canvas.FIRE, 1);
        assertEquals(GameCanvas.STATE_ACHIEVEMENTS, GameCanvas.state);
        key(Canvas.FIRE, 1);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);
        // 开始游戏 starts the story at the first level.
        key(Canvas.UP, 2);
        key(Canvas.FIRE, 1);
        assertEquals(0, canvas.levelIndex);
        assertFalse(canvas.inBattle);
        // This canvas gets a real TDMidlet instead of null. A tap at (120, 215), on the fourth
        // menu row painted at y 212, sets stopped.
        GameCanvas quit = new GameCanvas(new TDMidlet());
        quit.pointerPressed(120, 215);
        assertTrue(quit.stopped);
    }

    @Test
    public void startingALevelLoadsItsMapAndResetsTheGame() {
        play(1, false);
        loop.wave = 5;
        canvas.flyersThrough = 3;
        canvas.heavyKills = 2;
        loop.score = 10;
        canvas.startLevel(2, true);
        assertEquals(GameCanvas.STATE_PLAYING, GameCanvas.state);
        assertEquals(200, loop.score);
        assertEquals(GameLoop.DEFAULT_LIVES, loop.lives);
        assertEquals(0, loop.wave + canvas.flyersThrough + canvas.heavyKills);
        // The map holds two 12 by 14 layers, base first and overlay after, each indexed as row *
        // 12 + col.
        assertEquals(12 * 14 * 2, canvas.mapData.length);
        // Entrances and exit are in pixels. With 20-px tiles, (100, 0) is tile (5, 0), (220, 60)
        // is tile (11, 3) and the exit (200, 220) is tile (10, 11); the intro test spawns units on
        // the two entrance tiles.
        assertEquals(100, canvas.entranceX[0]);
        assertEquals(0, canvas.entranceY[0]);
        assertEquals(220, canvas.entranceX[1]);
        assertEquals(60, canvas.entranceY[1]);
        assertEquals(200, canvas.exitX);
        assertEquals(220, canvas.exitY);
        assertEquals(1, canvas.mapData[3 * 12 + 1]);
        assertEquals(2, canvas.mapData[5 * 12 + 4]);
        assertEquals(0, canvas.mapData[0]);
        canvas.startLevel(3, false);
        // The 12 * 14 offset skips the base layer, so this reads the overlay at column 9, row 3.
        assertEquals(1, canvas.mapData[12 * 14 + 3 * 12 + 9]);
        assertEquals(canvas.entranceX[0], canvas.entranceX[1]);
    }

    @Test
    public void keysMoveTheCursorBuildAndUpgrade() {
        play(0, false);
        // The cursor starts on grass at tile (6, 7).
        canvas.keyPressed('1');
        key(Canvas.FIRE, 1);
        assertEquals(150, loop.score);
        // Of three more FIREs on the tower, the first selects it and the next two upgrade it to
        // level 2 at 50 each: 150 - 2 * 50 = 50.
        key(Canvas.FIRE, 3);
        Tower tower = (Tower) canvas.towerLayer.getChild(0);
        assertEquals(2, tower.level);
        assertEquals(50, loop.score);
        // The left edge stops the cursor; tile (1, 7) is road.
        key(Canvas.LEFT, 8);
        assertEquals(0, canvas.cursorX);
        // Column 1 is road, so FIRE builds nothing there. At column 2, type '6' with only 50 in
        // hand builds nothing either.
        key(Canvas.RIGHT, 1);
        key(Canvas.FIRE, 1);
        key(Canvas.RIGHT, 1);
        canvas.keyPressed('6');
        key(Canvas.FIRE, 1);
        assertEquals(1, canvas.towerLayer.getCount());
        assertEquals(50, loop.score);
        // '2' builds a tower of type 1 for 40 (50 to 10). Each key moves the cursor 20 px, so
        // column 2 is x 40 after the stop at 0.
        canvas.keyPressed('2');
        key(Canvas.FIRE, 1);
        assertEquals(1, ((Tower) canvas.towerLayer.getChild(1)).type);
        assertEquals(10, loop.score);
        assertEquals(40, canvas.cursorX);
        assertEquals(160, canvas.cursorY);
    }

    @Test
    public void tapsMoveTheCursorBuildAndUpgrade() {
        play(0, false);
        // The first tap only moves the cursor to the tapped tile (score stays 200); a second tap
        // on that tile builds for 50.
        canvas.pointerPressed(45, 165);
        assertEquals(40, canvas.cursorX);
        assertEquals(160, canvas.cursorY);
        assertEquals(200, loop.score);
        canvas.pointerPressed(45, 165);
        assertEquals(150, loop.score);
        Tower tower = (Tower) canvas.towerLayer.getChild(0);
        // A tap on the tower selects it, a second one upgrades it.
        canvas.pointerPressed(120, 300);
        canvas.pointerPressed(50, 170);
        assertEquals(0, tower.level);
        assertEquals(40, canvas.cursorX);
        canvas.pointerPressed(50, 170);
        assertEquals(1, tower.level);
        // A tap on the top bar chooses the next tower type.
        canvas.pointerPressed(200, 5);
        canvas.pointerPressed(65, 165);
        canvas.pointerPressed(65, 165);
        assertEquals(1, ((Tower) canvas.towerLayer.getChild(1)).type);
    }

    @Test
    public void introHoldsWaveZeroThenWaveOneSpawnsAtTheEntrances() {
        // Even in battle mode, two spawnUnit calls with no key pressed leave the intro page up at
        // wave 0.
        canvas.startLevel(2, true);
        loop.spawnUnit(2);
        loop.spawnUnit(2);
        assertEquals(GameCanvas.STATE_PAGE, GameCanvas.state);
        assertEquals(0, loop.wave);
        canvas.keyPressed(-7);
        assertEquals(GameCanvas.STATE_PLAYING, GameCanvas.state);
        for (int i = 0; i < 3; i++) {
            loop.spawnUnit(2);
        }
        assertEquals(1, loop.wave);
        assertEquals(2, canvas.unitLayer.getCount());
        Enemy first = (Enemy) canvas.unitLayer.getChild(0);
        Enemy second = (Enemy) canvas.unitLayer.getChild(1);
        // Column 4 of a spawn row is the unit type. The first unit starts at entrance 1, tile (11,
        // 3), and the second at entrance 0, tile (5, 0).
        assertEquals(LevelData.spawnTable[2][1][4], first.type);
        assertEquals(11, first.tileX);
        assertEquals(3, first.tileY);
        assertEquals(5, second.tileX);
        assertEquals(0, second.tileY);
    }

    @Test
    public void unitsAtTheExitCostLivesAndTheLastLosesTheLevel() throws Exception {
        play(0, false);
        // An exit in column 0 is not reached from the other end of its row.
        Enemy far = new Enemy(canvas, new Rect(100, 100, 14, 21), 10, 100, 5, 0);
        far.tileX = 5;
        assertFalse(far.moveAlongPath(canvas.mapData, canvas.mapCols, canvas.mapRows, 0, far.tileY, canvas.towerLayer));
        loop.lives = 3;
        Enemy unit = null;
        for (int i = 0; i < 2; i++) {
            unit = new Enemy(canvas, new Rect(canvas.exitX + 3, canvas.exitY + 15, 14, 21), 10, 100, 5, 0);
            unit.tileX = canvas.exitX / GameCanvas.tileSize;
            unit.tileY = canvas.exitY / GameCanvas.tileSize;
            canvas.unitLayer.addChild(unit);
        }
        Method advance = GameLoop.class.getDeclaredMethod("advanceUnits");
        advance.setAccessible(true);
        // Both units at the exit are taken off in one pass.
        advance.invoke(loop);
        // Each unit at the exit costs one life: 3 - 2 = 1, and play goes on.
        assertEquals(1, loop.lives);
        assertEquals(GameCanvas.STATE_PLAYING, GameCanvas.state);
        // Re-adding the last unit, already removed, takes the final life: the layer empties and
        // the result screen shows.
        canvas.unitLayer.addChild(unit);
        advance.invoke(loop);
        assertEquals(0, loop.lives);
        assertEquals(0, canvas.unitLayer.getCount());
        assertEquals(GameCanvas.STATE_RESULT, GameCanvas.state);
        canvas.keyPressed(-7);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);
        // Back at the menu the units' art is released: a unit paints nothing.
        Image screen = Image.createImage(240, 320);
        unit.paint(screen.getGraphics());
        // A mutable MIDP image starts all white, so white at the unit's position means its paint
        // drew nothing.
        assertEquals(0xFFFFFF, Phone.pixel(screen, unit.getX() + 5, unit.getY() + 5));
    }

    @Test
    public void newStoreHoldsFourZerosAndStoredAchievementsShow() {
        RecordStorage storage = new RecordStorage();
        storage.deleteStore(GameCanvas.saveKey);
        canvas.stopped = true;
        canvas = new GameCanvas(null);
        assertEquals(4, storage.getRecordCount(GameCanvas.saveKey));
        assertEquals(0, canvas.achieved[GameCanvas.slotAirDefence]);
        storage.setRecordByte(GameCanvas.saveKey, GameCanvas.slotAirDefence, (byte) 1);
        canvas.stopped = true;
        canvas = new GameCanvas(null);
        assertEquals(1, canvas.achieved[GameCanvas.slotAirDefence]);
        assertEquals(0, canvas.achieved[GameCanvas.slotHunter]);
    }

    @Test
    public void achievementPageShowsOnceThenClearedPageLeadsToNextLevel() {
        // The store outlives earlier tests, so the rich slot is cleared first, letting its page
        // show.
        new RecordStorage().setRecordByte(GameCanvas.saveKey, GameCanvas.slotRich, (byte) 0);
        play(0, false);
        // With wave on the last row and 300 money, the next spawnUnit ends level 0, stores 1 in
        // the rich slot and shows its page.
        loop.wave = LevelData.spawnTable[0].length - 1;
        loop.score = 300;
        loop.spawnUnit(0);
        assertEquals(GameCanvas.STATE_PAGE, GameCanvas.state);
        assertEquals(1, new RecordStorage().getRecordByte(GameCanvas.saveKey, GameCanvas.slotRich));
        canvas.keyPressed(-7);
        // Asked again, the achievement page is not shown twice: the level-cleared page is.
        loop.spawnUnit(0);
        canvas.keyPressed(-7);
        assertEquals(1, canvas.levelIndex);
        assertEquals(GameCanvas.STATE_PLAYING, GameCanvas.state);
        // After the last level the story is won.
        play(4, false);
        loop.wave = LevelData.spawnTable[4].length - 1;
        loop.spawnUnit(4);
        canvas.keyPressed(-7);
        assertEquals(GameCanvas.STATE_RESULT, GameCanvas.state);
    }

    @Test
    public void levelSelectEndsWithTheResult() {
        play(3, true);
        // length - 2 is the last row LevelDataTest spawns as a wave. The HUD is captured there,
        // then wave moves one past it before the spawn that ends the battle.
        loop.wave = LevelData.spawnTable[3].length - 2;
        int[] lastWave = hud();
        loop.wave++;
        loop.spawnUnit(3);
        assertEquals(GameCanvas.STATE_RESULT, GameCanvas.state);
        assertEquals(3, canvas.levelIndex);
        // The HUD still shows the last wave, not one past it.
        assertArrayEquals(lastWave, hud());
    }

    @Test
    public void pauseYesResumesAndNoReturnsToTheMenu() {
        play(0, false);
        // Key code -6 toggles pause. After pauseGame, key code -7 goes back to the menu.
        canvas.keyPressed(-6);
        assertEquals(GameCanvas.STATE_PAUSED, GameCanvas.state);
        canvas.keyPressed(-6);
        assertEquals(GameCanvas.STATE_PLAYING, GameCanvas.state);
        canvas.pauseGame();
        canvas.keyPressed(-7);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);
    }
}
