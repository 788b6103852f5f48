package game;

import app.game.RecordStorage;
import app.game.Rect;
import app.game.Sprite;
import app.game.TextRenderer;

public class GameLoop implements Runnable {
    private GameCanvas game;
    public int wave;
    public int spawnCount;
    /**
     * 玩家当前分数。
     */
    public int score;
    /**
     * moveAlongPath 返回 true 时递减，减到 0 时调用 showResult(20)。
     */
    public int lives;
    /**
     * spawnUnit 被调用后置为 true。
     */
    public boolean active;
    private Enemy[] units;

    public static final int MODE_IDLE = 0;
    public static final int MODE_SPAWNING = 1;
    public static final int MODE_PLAYING = 2;
    public static final int MODE_PAUSED = 3;
    public static final int MODE_OVER = 4;
    public static final int MODE_WIN = 5;
    public static final int MODE_MENU = 6;

    public static int DEFAULT_LIVES = 30;

    public GameLoop(GameCanvas g) {
        this.game = g;
        Thread thread = new Thread(this);
        thread.start();
    }

    public void run() {
        // The loop keeps going until game.stopped is set.
        while(!this.game.stopped) {
            // When the canvas is hidden, nothing updates and the thread polls once per second.
            if (!this.game.visible) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception error) {
                    continue;
                }
            } else {
                long startMs = System.currentTimeMillis();
                // Units, towers and effects only advance while GameCanvas.state is STATE_PLAYING.
                if (GameCanvas.state == GameCanvas.STATE_PLAYING) {
                    this.advanceUnits();
                    this.tickTowers();
                    this.updateEffects();

                    for(int index = 0; index < this.game.towerLayer.getCount(); ++index) {
                        Tower tower = (Tower)this.game.towerLayer.getChild(index);
                        // Towers whose status is 2 get no update() call this frame, though
                        // tickTowers still ticks them.
                        if (tower.status != 2) {
                            tower.update();
                        }
                    }
                }

                long endMs = System.currentTimeMillis();

                try {
                    // loopFps acts as frames per second: with a count of 20 a frame lasts 50
                    // ms, so a 12 ms update is followed by a 38 ms sleep. A count of 0 falls back
                    // to a one-second sleep and also avoids dividing by zero.
                    if (this.game.loopFps == 0) {
                        Thread.sleep(1000L);
                    } else if (endMs - startMs < 1000 / this.game.loopFps) {
                        Thread.sleep(1000 / this.game.loopFps - (endMs - startMs));
                    }
                } catch (Exception error) {
                }
            }
        }

    }

    public void tickTowers() {
        for(int index = 0; index < this.game.towerLayer.getCount(); ++index) {
            Tower tower = (Tower)this.game.towerLayer.getChild(index);
            tower.tick();
        }

    }

    public void updateEffects() {
        for(int index = 0; index < this.game.effectLayer.getCount(); ++index) {
            Sprite child = this.game.effectLayer.getChild(index);
            // A null child ends the whole pass, so effects after it wait until the next frame.
            if (child == null) {
                return;
            }

            HomingMissile missile = (HomingMissile)child;
            // After removeChild the next child moves into this index and is skipped by ++index, so
            // it waits one frame.
            if (missile.animDone) {
                this.game.effectLayer.removeChild(missile);
            } else {
                missile.tick();
            }
        }

    }

    private void advanceUnits() {
        // Units only move while lives are left.
        if (this.lives <= 0) {
            return;
        }

        for(int index = 0; index < this.game.unitLayer.getCount(); ++index) {
            Enemy unit = (Enemy)this.game.unitLayer.getChild(index);
            if (unit.removable) {
                // A removable unit stays for 15 more frames, with deathTicks counting up, before it
                // is removed.
                if (unit.deathTicks < 15) {
                    ++unit.deathTicks;
                } else {
                    this.game.unitLayer.removeChild(unit);
                    --index;
                }
            } else {
                // A true result from moveAlongPath takes the unit off the layer and costs one
                // life. When none remain, showResult(20) runs and the pass stops.
                if (unit.moveAlongPath(this.game.mapData, this.game.mapCols, this.game.mapRows, this.game.exitX / GameCanvas.tileSize, this.game.exitY / GameCanvas.tileSize, this.game.towerLayer)) {
                    this.game.unitLayer.removeChild(unit);
                    --index;
                    if (this.lives > 0) {
                        --this.lives;
                    }
                    if (this.lives <= 0) {
                        this.game.showResult(20);
                        return;
                    }
                }
            }
        }

    }

    /**
     * Called repeatedly. Once the field is empty it moves on to the next wave row, and each call
     * adds at most one unit from the current row, up to table[3] units.
     */
    public void spawnUnit(int levelIndex) {
        if (this.game.unitLayer.getCount() == 0) {
            if (this.wave == 0) {
                // Wave 0 waits while showHelpPage returns true, and only moves on after an earlier
                // call has set active.
                if (this.game.showHelpPage(this.wave)) {
                    return;
                }

                if (this.active) {
                    this.game.scrollPixel = -1;
                    ++this.wave;
                    this.spawnCount = 0;
                }
            } else {
                // The last row of the level's spawn table is never played as a wave. Reaching it
                // ends the level instead.
                if (this.wave >= LevelData.spawnTable[this.game.levelIndex].length - 1) {
                    this.game.levelEvents[0] = true;
                    // Level 0 finished with a score of at least 300 sets the flag at slotRich and
                    // stores it in the record store.
                    if (this.game.levelIndex == 0 && this.score >= 300) {
                        this.game.levelEvents[1] = true;
                        this.game.achieved[GameCanvas.slotRich] = 1;
                        new RecordStorage().setRecordByte(GameCanvas.saveKey, GameCanvas.slotRich, (byte)1);
                    }

                    if (!this.game.inBattle) {
                        this.game.showHelpPage(this.wave);
                    } else {
                        this.game.showResult(19);
                    }

                    return;
                }

                // Level 1 reaching wave 17 with no flyer through sets the flag at slotAirDefence and
                // stores it.
                if (this.game.levelIndex == 1 && this.wave == 17 && this.game.flyersThrough == 0) {
                    this.game.levelEvents[1] = true;
                    this.game.achieved[GameCanvas.slotAirDefence] = 1;
                    new RecordStorage().setRecordByte(GameCanvas.saveKey, GameCanvas.slotAirDefence, (byte)1);
                    this.game.showHelpPage(this.wave);
                }

                this.game.onWaveCleared(this.wave);
                this.raiseScore();
                this.game.scrollPixel = -1;
                ++this.wave;
                this.spawnCount = 0;
            }
        }

        this.active = true;
        // Both bounds checks use the levelIndex argument rather than game.levelIndex.
        if (levelIndex >= LevelData.spawnTable.length) {
            return;
        }

        if (this.wave >= LevelData.spawnTable[levelIndex].length) {
            return;
        }

        int[] table = LevelData.spawnTable[levelIndex][this.wave];
        // Table row layout as used here: 0 to 2 go to the Enemy constructor, 3 is the unit count,
        // 4 is the type index into the offset and size tables, and 6 equal to 9 spreads units over
        // two entrances.
        int unitType = table[4];
        if (this.spawnCount >= table[3]) {
            return;
        }

        this.spawnCount++;

        Rect spawn = new Rect(0, 0);
        int lane = 0;
        if (table[6] == 9) {
            // spawnCount has already been raised, so the first unit takes entrance 1 and the next
            // takes entrance 0, alternating.
            lane = this.spawnCount % 2;
        }

        spawn.setBounds(this.game.entranceX[lane] + Enemy.HIT_OFFSETS[unitType][0] + this.game.mapOffsetX, this.game.entranceY[lane] + Enemy.HIT_OFFSETS[unitType][1] + this.game.mapOffsetY, Enemy.FRAME_SIZES[unitType][0], Enemy.FRAME_SIZES[unitType][1]);
        Enemy unit = new Enemy(this.game, spawn, table[0], table[1], table[2], unitType);
        // Removes the hit offset and map offset again to get back to the entrance tile.
        unit.tileX = (unit.getX() - Enemy.HIT_OFFSETS[unit.type][0] - this.game.mapOffsetX) / GameCanvas.tileSize;
        unit.tileY = (unit.getY() - Enemy.HIT_OFFSETS[unit.type][1] - this.game.mapOffsetY) / GameCanvas.tileSize;
        // Level 1 always starts units with direction 0. Elsewhere the direction follows which map
        // edge the entrance is on. An entrance matching none of these tests keeps the
        // constructor's direction.
        if (this.game.levelIndex == 1) {
            unit.setDirection(0);
        } else if (this.game.entranceY[lane] < GameCanvas.tileSize) {
            unit.setDirection(2);
        } else if (this.game.entranceX[lane] > GameCanvas.tileSize) {
            unit.setDirection(3);
        } else if (this.game.entranceX[lane] <= 0) {
            unit.setDirection(1);
        }

        this.game.unitLayer.addChild(unit);
    }

    private void raiseScore() {
        // Adds 5 percent, rounded up: 200 becomes 210 and 0 stays 0. The result is capped at 9999.
        this.score += TextRenderer.ceilDiv(this.score * 5, 100);
        if (this.score >= 9999) {
            this.score = 9999;
        }
    }
}
