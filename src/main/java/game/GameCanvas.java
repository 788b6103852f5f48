/*
 * Runs the game screen as a state machine kept in the static state field: menu, level select,
 * achievements, dialog pages, pause, result and play. The constructor reads the four achievement
 * bytes from store saveKey, writing zeros first if the store is missing. It then builds the
 * GameLoop and starts a thread that ticks every 1000 / fpsBase ms, moves the banner, asks GameLoop
 * for units and repaints. startLevel turns a LevelData map into mapData and resets the level's
 * counters. Keys and taps reach an open Dialog first; pages open through openPage and their
 * answers return through onChoice, which picks the next state.
 */
package game;

import app.game.Dialog;
import app.game.RecordStorage;
import app.game.Scene;
import app.game.TextRenderer;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏画布: the menu, level select, achievements, the play screen and its
 * pages. Its own thread counts frames, repaints and feeds GameLoop one unit a second.
 */
public class GameCanvas extends Canvas implements Runnable, Dialog.ActionListener {
    /**
     * Values of the static state field. paint draws the play screen for any state other than menu,
     * select and achievements, so pages, pause and results appear over the map.
     */
    public static final int STATE_MENU = 0;
    public static final int STATE_SELECT = 1;
    public static final int STATE_ACHIEVEMENTS = 2;
    public static final int STATE_PAGE = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_RESULT = 5;
    /** Only in this state does GameLoop move units, towers and missiles. */
    public static final int STATE_PLAYING = 6;

    /**
     * Static, so other classes can read it as GameCanvas.state without a canvas reference; the
     * constructor sets it back to the menu.
     */
    public static int state = STATE_MENU;
    /**
     * Side of a map tile in pixels; map coordinates (entrances, exit) and screen coordinates
     * (cursor, towers) both step by it.
     */
    public static int tileSize = 20;
    /**
     * Canvas thread ticks per second: run sleeps 1000 / 10 = 100 ms a frame and spawns every 10th
     * frame, and Tower.applyTo turns a slow of n seconds into n * 10 frames.
     */
    public static int fpsBase = 10;
    /**
     * Name of the record store that holds one byte per achievement.
     */
    public static String saveKey = "td_save";
    // Record ids of the four achievements in the store saveKey.
    public static int slotRich = 1;
    public static int slotAirDefence = 2;
    public static int slotHoldOut = 3;
    public static int slotHunter = 4;

    /**
     * Screen size from TextRenderer, used for all layout instead of getWidth and getHeight.
     */
    private static final int W = TextRenderer.SCREEN_WIDTH;
    private static final int H = TextRenderer.SCREEN_HEIGHT;
    private static final int START_MONEY = 200;
    /**
     * Page ids double as the Dialog ids passed back to onChoice and as bit positions in
     * pagesShown, so 1 << PAGE_CLEARED is 8.
     */
    private static final int PAGE_INTRO = 1;
    private static final int PAGE_ACHIEVEMENT = 2;
    private static final int PAGE_CLEARED = 3;
    private static final int PAGE_RESULT = 4;
    private static final int PAGE_PAUSE = 5;
    /**
     * Menu item i fills a 26 px band from MENU_TOP + i * MENU_STEP; pointerPressed inverts this,
     * so a tap at y 175 gives (175 - 120) / 30 = item 1.
     */
    private static final int MENU_TOP = 120;
    private static final int MENU_STEP = 30;
    /** The banner runs while scrollPixel is from 0 up to this. */
    private static final int BANNER_END = 480;
    /**
     * Indexed by the tile kind in mapData's first layer (0 grass, 1 other ground, 2 water), and by
     * 3 for a tile flagged in the bridge layer.
     */
    private static final int[] TILE_COLORS = {0x4C9A2A, 0xC8A165, 0x3A6EA5, 0x8B5A2B};
    /**
     * Order must match chooseMenu: 0 starts level 1, 1 opens level select, 2 the achievements,
     * anything else exits.
     */
    private static final String[] MENU = {"开始游戏", "选择关卡", "成就", "退出"};
    /**
     * Index 0 is empty so record ids index it directly; paint splits each entry at the full-width
     * colon, the two characters before it as the name and the rest as the condition.
     */
    private static final String[] ACHIEVEMENTS = {"", "富翁：第1关结束时金钱达到300", "防空：第2关前17波没有飞行单位通过",
            "坚守：第4关第20波击杀敌人", "猎手：第5关击杀3个重装单位"};
    /**
     * Indexed by towerType, which only takes 0 to 6 or 9, so entries 7 and 8 are never shown.
     */
    private static final String[] TOWER_NAMES = {"激光塔", "喷血塔", "燃烧瓶", "细胞塔", "小火箭", "火箭塔", "等离子", "", "", "减速塔"};
    // '$' breaks a line.
    private static final String[] INTROS = {
        "第1关$敌人从上方入口沿道路走向出口。$方向键移动光标，数字键1-7和9选择塔，确定键在草地上建塔或升级光标下的塔。$左软键暂停。",
        "第2关：敌人从下方进入，当心飞行单位，它们不走道路。",
        "第3关：两个入口同时进攻。",
        "第4关：河上只有桥可以通行，坚持到第20波。",
        "第5关：重装部队来袭，两个入口都要守住。"
    };

    /** GameLoop's and this canvas's threads end once it is true. */
    public boolean stopped;
    /**
     * While false, run neither counts frames nor repaints, so spawning and the banner stop.
     */
    public boolean visible;
    /**
     * Painted towers first, then units, then effects, so missiles draw over the units they chase.
     */
    public Scene towerLayer = new Scene(this);
    public Scene effectLayer = new Scene(this);
    public Scene unitLayer = new Scene(this);
    /** GameLoop's frames a second, set by each new Enemy. */
    public int loopFps;
    /**
     * Two row-major layers of mapCols * mapRows bytes each: the first holds the tile kind, the
     * second a 1 on each bridge tile; a tile's index is row * mapCols + col.
     */
    public byte[] mapData;
    public int mapCols;
    public int mapRows;
    /** The exit, in map pixels. */
    public int exitX;
    public int exitY;
    /** The entrances, in map pixels. */
    public int[] entranceX = new int[2];
    public int[] entranceY = new int[2];
    public int mapOffsetX = 0;
    /**
     * The map starts 20 px down, leaving the top strip for the money, lives and wave line.
     */
    public int mapOffsetY = 20;
    /** The cursor's tile, in screen pixels. */
    public int cursorX;
    public int cursorY;
    /** -1 starts the banner. */
    public int scrollPixel = BANNER_END;
    /**
     * Index into LevelData.maps, spawnTable and INTROS; the level number shown is levelIndex + 1.
     */
    public int levelIndex;
    /**
     * True when the level was chosen from level select; clearing it then resumes play instead of
     * loading the next level.
     */
    public boolean inBattle;
    /** 0 the level is cleared, 1 an achievement is won. */
    public boolean[] levelEvents = new boolean[2];
    /** The achievements, by record id. */
    public byte[] achieved = new byte[slotHunter + 1];
    /** Level 1: flyers that got through. */
    public int flyersThrough;
    /** Level 4: type-10 units killed. */
    public int heavyKills;
    /**
     * Holds money, lives and wave counters; startLevel resets them for each level.
     */
    public GameLoop playerStats;
    /**
     * Counted only by run while visible; spawn timing and slow end times both compare against it.
     */
    public int frameCounter;
    public Random rng = new Random();

    private MIDlet midlet;
    private Dialog dialog = new Dialog();
    /**
     * Created on the first unmuteSound that succeeds and reused after that.
     */
    private Player music;
    private int menuIndex;
    private int selectLevel;
    /**
     * Tower type to build: 0 to 6 or 9, an index into TOWER_NAMES and LevelData.charStats.
     */
    private int towerType;
    /** Pages shown in this level, one bit a page id. */
    private int pagesShown;
    /**
     * Text the banner scrolls: the level name from startLevel or the wave line from onWaveCleared.
     */
    private String banner = "";

    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        state = STATE_MENU;
        setFullScreenMode(true);
        RecordStorage storage = new RecordStorage();
        // First run: the four appended bytes get record ids 1 to 4, matching slotRich to
        // slotHunter, all zero meaning not yet won.
        if (!storage.storeExists(saveKey)) {
            storage.resetStore(saveKey);
            for (int slot = slotRich; slot <= slotHunter; slot++) {
                storage.appendByte(saveKey, (byte) 0);
            }
        }
        for (int slot = slotRich; slot <= slotHunter; slot++) {
            achieved[slot] = storage.getRecordByte(saveKey, slot);
        }
        // GameLoop must exist before the thread starts, since run calls playerStats.spawnUnit.
        playerStats = new GameLoop(this);
        new Thread(this).start();
    }

    public void run() {
        while (!stopped) {
            // Like GameLoop, nothing advances while the canvas is hidden.
            if (visible) {
                frameCounter++;
                // -1 requests the banner: it starts at 0 and moves 8 px a frame, so it takes 480 /
                // 8 = 60 frames, about 6 seconds, to cross.
                if (scrollPixel == -1) {
                    scrollPixel = 0;
                } else if (scrollPixel >= 0 && scrollPixel < BANNER_END) {
                    scrollPixel += 8;
                }
                // frameCounter keeps counting in every visible state, but units are only requested
                // during play.
                if (state == STATE_PLAYING && frameCounter % fpsBase == 0) {
                    playerStats.spawnUnit(levelIndex);
                }
                repaint();
            }
            try {
                // The sleep does not subtract the frame's own work, so real frames run a little
                // slower than fpsBase; an interrupt is swallowed and the loop goes on.
                Thread.sleep(1000 / fpsBase);
            } catch (Exception e) {
            }
        }
    }

    void startLevel(int level, boolean battle) {
        // Nothing moves while the level is laid out.
        state = STATE_PAGE;
        levelIndex = level;
        inBattle = battle;
        towerLayer.clear();
        unitLayer.clear();
        effectLayer.clear();
        // Every row is taken to be as long as the first, which sets mapCols.
        String[] rows = LevelData.maps[level];
        mapRows = rows.length;
        mapCols = rows[0].length();
        mapData = new byte[2 * mapCols * mapRows];
        int entrances = 0;
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                char tile = rows[row].charAt(col);
                int index = row * mapCols + col;
                // '.' stays 0, grass and the only tile a new tower may stand on; water and bridge
                // become 2, any other character 1.
                if (tile == '~' || tile == '=') {
                    mapData[index] = 2;
                } else if (tile != '.') {
                    mapData[index] = 1;
                }
                // '=' also flags the bridge layer; an 'S' or 'E' tile keeps kind 1 and records its
                // top-left in map pixels, e.g. 'S' at row 0, col 5 gives (100, 0).
                if (tile == '=') {
                    mapData[mapCols * mapRows + index] = 1;
                } else if (tile == 'S') {
                    // A map holds at most two 'S' tiles, the size of the entrance arrays.
                    entranceX[entrances] = col * tileSize;
                    entranceY[entrances++] = row * tileSize;
                } else if (tile == 'E') {
                    exitX = col * tileSize;
                    exitY = row * tileSize;
                }
            }
        }
        // A level with one entrance uses it for both lanes.
        if (entrances == 1) {
            entranceX[1] = entranceX[0];
            entranceY[1] = entranceY[0];
        }
        // Every per-level counter restarts here, so replaying a level carries no money, lives or
        // achievement progress over.
        playerStats.score = START_MONEY;
        playerStats.lives = GameLoop.DEFAULT_LIVES;
        playerStats.wave = 0;
        playerStats.spawnCount = 0;
        playerStats.active = false;
        flyersThrough = 0;
        heavyKills = 0;
        levelEvents[0] = false;
        levelEvents[1] = false;
        // Clearing pagesShown lets the intro, cleared and achievement pages show again in this
        // level.
        pagesShown = 0;
        // The cursor starts on the middle tile: 12 columns give col 6, x = 0 + 6 * 20 = 120.
        cursorX = mapOffsetX + mapCols / 2 * tileSize;
        cursorY = mapOffsetY + mapRows / 2 * tileSize;
        banner = "第" + (level + 1) + "关";
        // Play is entered only after every field above is set.
        scrollPixel = -1;
        state = STATE_PLAYING;
    }

    /**
     * Opens the next page this level has not shown: an achievement, the level cleared, or the
     * intro at wave 0. Returns true while a page is open; the game waits until it is closed.
     */
    public boolean showHelpPage(int wave) {
        // An open page keeps the game waiting without opening another one.
        if (dialog.isVisible()) {
            return true;
        }
        // Achievement first, then level cleared, then intro; its bit in pagesShown lets each page
        // open once per level.
        if (levelEvents[1] && (pagesShown & (1 << PAGE_ACHIEVEMENT)) == 0) {
            // Maps level index to achievement record id: 0 to 1, 1 to 2, 2 to 2, 3 to 3, 4 to 4.
            int slot = levelIndex < 2 ? levelIndex + 1 : levelIndex;
            openPage(PAGE_ACHIEVEMENT, "获得成就！" + ACHIEVEMENTS[slot], Dialog.BUTTON_BACK, W, H);
        } else if (levelEvents[0] && (pagesShown & (1 << PAGE_CLEARED)) == 0) {
            openPage(PAGE_CLEARED, "第" + (levelIndex + 1) + "关完成！ 金钱：" + playerStats.score, Dialog.BUTTON_BACK, W, H);
        } else if (wave == 0 && (pagesShown & (1 << PAGE_INTRO)) == 0) {
            openPage(PAGE_INTRO, INTROS[levelIndex], Dialog.BUTTON_BACK, W, H);
        } else {
            return false;
        }
        state = STATE_PAGE;
        return true;
    }

    public void showResult(int result) {
        state = STATE_RESULT;
        // 19 is the value onChoice passes after the last level; any other result shows the loss
        // text, in a 200 x 120 box.
        openPage(PAGE_RESULT, (result == 19 ? "胜利！" : "失败！") + " 金钱：" + playerStats.score, Dialog.BUTTON_BACK, 200, 120);
    }

    /** A wave is over: its banner scrolls across once scrollPixel is -1. */
    public void onWaveCleared(int wave) {
        banner = "第" + wave + "波完成";
    }

    private void openPage(int page, String text, int buttons, int width, int height) {
        // The bit is set before the dialog is built, so showHelpPage never picks this page again
        // in the level, even if it is closed at once.
        pagesShown |= 1 << page;
        // A fresh dialog each time: the closing dialog hides itself after its listener returns.
        dialog = new Dialog();
        dialog.configure(page, text, buttons, this, width, height);
    }

    public void onChoice(int dialogId, int choice) {
        // In a campaign the cleared page loads the next map, or shows the win result after the
        // last one; from level select it falls to the last branch and play resumes.
        if (dialogId == PAGE_CLEARED && !inBattle) {
            if (levelIndex + 1 < LevelData.maps.length) {
                startLevel(levelIndex + 1, false);
            } else {
                showResult(19);
            }
        } else if (dialogId == PAGE_RESULT || dialogId == PAGE_PAUSE && choice == Dialog.BUTTON_NO) {
            state = STATE_MENU;
            // The menu needs none of the play screen's art: the next level loads it again.
            Enemy.clearUnitImages();
            Enemy.clearSpriteImages();
            HomingMissile.releaseImages();
        } else {
            // Every other answer, such as the intro, an achievement or pause answered yes, resumes
            // play; only pause stopped the music, so only it restarts it.
            state = STATE_PLAYING;
            if (dialogId == PAGE_PAUSE) {
                unmuteSound();
            }
        }
    }

    public void unmuteSound() {
        try {
            if (music == null) {
                // Loop count -1 repeats the MIDI without end; while music is still null a failed
                // load is tried again on the next call.
                music = Manager.createPlayer(getClass().getResourceAsStream("/bgm.mid"), "audio/midi");
                music.setLoopCount(-1);
            }
            music.start();
        } catch (Exception e) {
            // Any failure is printed and the game goes on without music.
            e.printStackTrace();
        }
    }

    public void pauseGame() {
        try {
            // Music stops whatever the state, but the pause page opens only during play, so a
            // second call while paused opens nothing new.
            if (music != null) {
                music.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (state == STATE_PLAYING) {
            state = STATE_PAUSED;
            openPage(PAGE_PAUSE, "继续游戏？", Dialog.BUTTON_YES | Dialog.BUTTON_NO, 200, 100);
        }
    }

    private void chooseMenu(int item) {
        if (item == 0) {
            startLevel(0, false);
        } else if (item == 1) {
            state = STATE_SELECT;
        } else if (item == 2) {
            state = STATE_ACHIEVEMENTS;
        } else {
            // The flag is set before notifyDestroyed so both loops stop.
            stopped = true;
            midlet.notifyDestroyed();
        }
    }

    private Tower towerAt(int x, int y) {
        for (int i = 0; i < towerLayer.getCount(); i++) {
            Tower tower = (Tower) towerLayer.getChild(i);
            // An exact match works because towers are built at the cursor, whose x and y always
            // sit on tile corners.
            if (tower.getX() == x && tower.getY() == y) {
                return tower;
            }
        }
        return null;
    }

    /** Fire: upgrades the tower under the cursor, or builds the chosen type on grass. */
    private void buildOrUpgrade() {
        Tower tower = towerAt(cursorX, cursorY);
        // An existing tower's own type picks the upgrade row, not the selected towerType.
        int[][] stats = LevelData.charStats[tower == null ? towerType : tower.type];
        int next = tower == null ? 0 : tower.level + 1;
        // Cursor to tile index: cursor (120, 80) with offset (0, 20) and 20 px tiles is row 3, col
        // 6, index 3 * mapCols + 6.
        int tile = (cursorY - mapOffsetY) / tileSize * mapCols + (cursorX - mapOffsetX) / tileSize;
        // Refuses when the tower is at its last level, money is below stats[next][0], or a new
        // tower would stand off grass; upgrades skip the tile check.
        if (next >= stats.length || playerStats.score < stats[next][0] || tower == null && mapData[tile] != 0) {
            return;
        }
        // Column 0 of each row is its price, paid only after every check has passed.
        playerStats.score -= stats[next][0];
        if (tower == null) {
            towerLayer.addChild(new Tower(this, towerType, cursorX, cursorY));
        } else {
            tower.level = next;
        }
    }

    private void moveCursor(int dx, int dy) {
        // Clamps to the map: col 0 moved left gives max(0, -1) = 0, so the cursor stays on the
        // edge.
        int col = Math.max(0, Math.min(mapCols - 1, (cursorX - mapOffsetX) / tileSize + dx));
        int row = Math.max(0, Math.min(mapRows - 1, (cursorY - mapOffsetY) / tileSize + dy));
        cursorX = mapOffsetX + col * tileSize;
        cursorY = mapOffsetY + row * tileSize;
    }

    public void keyPressed(int keyCode) {
        // An open dialog takes every key.
        if (dialog.onKey(keyCode)) {
            repaint();
            return;
        }
        int action = 0;
        try {
            // getGameAction can throw for a code with no mapping; action then stays 0 and matches
            // no branch.
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (state == STATE_MENU) {
            if (action == UP || action == DOWN) {
                // Adding length - 1 steps back with wraparound: from item 0, UP gives (0 + 3) % 4
                // = 3.
                menuIndex = (menuIndex + (action == UP ? MENU.length - 1 : 1)) % MENU.length;
            } else if (action == FIRE) {
                chooseMenu(menuIndex);
            }
        } else if (state == STATE_SELECT) {
            if (action == LEFT || action == RIGHT) {
                selectLevel = (selectLevel + (action == LEFT ? LevelData.maps.length - 1 : 1)) % LevelData.maps.length;
            } else if (action == FIRE) {
                startLevel(selectLevel, true);
            } else if (keyCode == -7) {
                state = STATE_MENU;
            }
        } else if (state == STATE_ACHIEVEMENTS) {
            // Any key leaves the achievements list.
            state = STATE_MENU;
        } else if (state == STATE_PLAYING) {
            // Digits choose the tower type before any game action they may also map to.
            if (keyCode >= '1' && keyCode <= '7') {
                towerType = keyCode - '1';
            } else if (keyCode == '9') {
                towerType = 9;
            } else if (keyCode == -6) {
                pauseGame();
            } else if (action == UP || action == DOWN) {
                moveCursor(0, action == UP ? -1 : 1);
            } else if (action == LEFT || action == RIGHT) {
                moveCursor(action == LEFT ? -1 : 1, 0);
            } else if (action == FIRE) {
                buildOrUpgrade();
            }
        }
        repaint();
    }

    protected void pointerPressed(int x, int y) {
        if (dialog.isVisible()) {
            // A tap never reaches the screen under an open dialog.
            dialog.onPointer(x, y);
        } else if (state == STATE_MENU) {
            // A tap in the 4 px gap below an item still counts for that item, since the division
            // only drops the remainder.
            if (y >= MENU_TOP && y < MENU_TOP + MENU.length * MENU_STEP) {
                menuIndex = (y - MENU_TOP) / MENU_STEP;
                chooseMenu(menuIndex);
            }
        } else if (state == STATE_SELECT) {
            // 返回 in the 20 px strip at the bottom right; above it the left third: previous level,
            // right third: next, the middle starts it.
            keyPressed(y >= H - 20 && x > W * 2 / 3 ? -7 : getKeyCode(x < W / 3 ? LEFT : x > W * 2 / 3 ? RIGHT : FIRE));
        } else if (state == STATE_ACHIEVEMENTS) {
            state = STATE_MENU;
        } else if (state == STATE_PLAYING && !towerLayer.handlePointer(x, y, this)) {
            if (y < mapOffsetY) {
                // The top strip cycles the tower type 0, 1, up to 6, then 9, then back to 0,
                // skipping the empty names 7 and 8.
                towerType = towerType == 6 ? 9 : towerType == 9 ? 0 : towerType + 1;
            } else if (y >= mapOffsetY + mapRows * tileSize) {
                // In the bottom strip only its left half, under 暂停, pauses.
                if (x < W / 2) {
                    pauseGame();
                }
            } else {
                // Snaps the tap to its tile corner: y 67 gives 20 + (47 / 20) * 20 = 60.
                int tileX = mapOffsetX + (x - mapOffsetX) / tileSize * tileSize;
                int tileY = mapOffsetY + (y - mapOffsetY) / tileSize * tileSize;
                if (tileX == cursorX && tileY == cursorY) {
                    // A second tap on the cursor's tile goes through keyPressed as key code -5, so
                    // it builds or upgrades wherever that code maps to FIRE.
                    keyPressed(-5);
                } else {
                    cursorX = tileX;
                    cursorY = tileY;
                    // Moving the cursor drops any tower selection on the tower layer.
                    towerLayer.clearSelection();
                }
            }
        }
        repaint();
    }

    protected void paint(Graphics g) {
        // Clip and font are reset each frame before the whole screen is cleared to the background
        // colour.
        g.setClip(0, 0, W, H);
        g.setFont(TextRenderer.DEFAULT_FONT);
        g.setColor(0x381E2A);
        g.fillRect(0, 0, W, H);
        if (state == STATE_MENU) {
            Dialog.drawOutlinedText(g, 0x94564D, 0xFCC917, "塔防", W / 2, 60, Graphics.TOP | Graphics.HCENTER);
            for (int i = 0; i < MENU.length; i++) {
                if (i == menuIndex) {
                    g.setColor(0xB57A62);
                    g.fillRect(60, MENU_TOP + i * MENU_STEP, W - 120, MENU_STEP - 4);
                }
                g.setColor(i == menuIndex ? 0xFCC917 : 0xF3E0A7);
                g.drawString(MENU[i], W / 2, MENU_TOP + i * MENU_STEP + 6, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (state == STATE_SELECT) {
            g.setColor(0xF3E0A7);
            g.drawString("选择关卡", W / 2, 60, Graphics.TOP | Graphics.HCENTER);
            g.drawString("<    第" + (selectLevel + 1) + "关    >", W / 2, 150, Graphics.TOP | Graphics.HCENTER);
            g.drawString("左右选择  确定开始", W / 2, 220, Graphics.TOP | Graphics.HCENTER);
            g.drawString("返回", W - 4, H - 4, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (state == STATE_ACHIEVEMENTS) {
            g.setColor(0xF3E0A7);
            g.drawString("成就", W / 2, 30, Graphics.TOP | Graphics.HCENTER);
            for (int slot = slotRich; slot <= slotHunter; slot++) {
                g.setColor(achieved[slot] == 1 ? 0xFCC917 : 0xB57A62);
                // Rows step 50 px down from y 80 for slot 1; a stored byte of 1 marks a won
                // achievement.
                g.drawString((achieved[slot] == 1 ? "已获得 " : "未获得 ") + ACHIEVEMENTS[slot].substring(0, 2), 20, 30 + slot * 50, Graphics.TOP | Graphics.LEFT);
                g.drawString(ACHIEVEMENTS[slot].substring(3), 20, 50 + slot * 50, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            paintPlay(g);
        }
        // The dialog draws last, over any screen, so pages sit on top of the map.
        dialog.render(g);
    }

    private void paintPlay(Graphics g) {
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                int index = row * mapCols + col;
                // The bridge layer wins over the tile kind, so a '=' tile shows the bridge colour
                // although its kind is water.
                g.setColor(TILE_COLORS[mapData[mapCols * mapRows + index] == 1 ? 3 : mapData[index]]);
                g.fillRect(mapOffsetX + col * tileSize, mapOffsetY + row * tileSize, tileSize, tileSize);
            }
        }
        g.setColor(0xFF0000);
        // Exit and entrances are stored in map pixels, so the map offset is added here; with one
        // entrance both marks land on the same tile.
        g.drawString("出", mapOffsetX + exitX + tileSize / 2, mapOffsetY + exitY + 3, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < entranceX.length; i++) {
            g.drawString("入", mapOffsetX + entranceX[i] + tileSize / 2, mapOffsetY + entranceY[i] + 3, Graphics.TOP | Graphics.HCENTER);
        }
        // Units, their overlay and effects paint over the towers, and the cursor outline goes on
        // top of all.
        towerLayer.paint(g);
        unitLayer.paint(g);
        unitLayer.paintOverlay(g);
        effectLayer.paint(g);
        g.setColor(0xFFFFFF);
        g.drawRect(cursorX, cursorY, tileSize - 1, tileSize - 1);
        g.setColor(0x381E2A);
        // Both strips are refilled after the layers, hiding any sprite drawn past the map's top or
        // bottom edge; the lower fill's height overshoots and is cut by the clip.
        g.fillRect(0, 0, W, mapOffsetY);
        g.fillRect(0, mapOffsetY + mapRows * tileSize, W, H);
        g.setColor(0xFCC917);
        // The last two spawnTable entries are not waves: a row of 22 entries shows 20 waves, and
        // the wave shown is capped at that total.
        int waves = LevelData.spawnTable[levelIndex].length - 2;
        g.drawString("$" + playerStats.score + " 命" + playerStats.lives + " 波" + Math.min(playerStats.wave, waves) + "/" + waves, 2, 3, Graphics.TOP | Graphics.LEFT);
        // The price shown is the level-0 cost of the selected type.
        g.drawString(TOWER_NAMES[towerType] + " $" + LevelData.charStats[towerType][0][0], W - 2, 3, Graphics.TOP | Graphics.RIGHT);
        g.drawString("暂停", 4, H - 3, Graphics.BOTTOM | Graphics.LEFT);
        if (scrollPixel >= 0 && scrollPixel < BANNER_END) {
            // Drawn at W - scrollPixel, the banner enters at the right edge and slides left 8 px a
            // frame; with W 240, scrollPixel 80 puts it at x 160.
            Dialog.drawOutlinedText(g, 0x381E2A, 0xFCC917, banner, W - scrollPixel, H / 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
