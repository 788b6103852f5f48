/*
 * Drives one enemy unit on a tile map: it moves a few pixels per call, steers at each new tile,
 * takes tower damage and paints its own sprite layers and status icons. The constructor works out
 * the unit's tier from its type and loads that type's images into static caches that all enemies
 * share. moveAlongPath calls advance to move and animate, then chooseDirection (tiers 0 and 1) or
 * turnAt (tier 2) to pick a heading, with setDirection applying it. takeDamage handles death,
 * score, level achievements and plasma stuns. paint and paintOverlay read the frame and state
 * fields that the movement and damage code write.
 */
package game;

import app.game.RecordStorage;
import app.game.Rect;
import app.game.Scene;
import app.game.Sprite;
import app.game.TextRenderer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 敌人: a unit that walks, or flies, from an entrance to the exit.
 */

public class Enemy extends Sprite {
  /**
   * Indexed by type (0..15). loadImages empties every other slot before it loads, so one type's
   * strip is cached at a time.
   */
  private static Image[] unitImages = new Image[16];
  /**
   * Indexed by SPRITE_INDEX[type] (0..5). loadImages never clears these; only clearSpriteImages
   * does.
   */
  private static Image[] spriteImages = new Image[6];
  /**
   * Static and reassigned by every constructor, so all enemies use the GameCanvas passed to the
   * most recent one.
   */
  public static GameCanvas game;
  private static GameLoop player;
  /**
   * Tile coordinates of the unit. moveAlongPath updates them and compares them with the target
   * tile.
   */
  public int tileX;
  public int tileY;
  private static Image faintImage;
  /**
   * Column index into the current image strip. setDirection, advance and takeDamage set it.
   */
  private int frame;
  /**
   * Walk-cycle counter. It runs 0..3 for tier 0 and 0..1 for other tiers.
   */
  private int animTick;
  private int moveSpeed;
  /**
   * Threshold for the pixel accumulator in advance. The speed formula in the constructor also uses
   * it.
   */
  public static final int STEP_TICKS = 20;
  public int type;
  public int tier;
  public int reward;
  /**
   * Pixels moved per advance. paint sets it to 1 while slowed and to SLOW_FACTOR otherwise, so a
   * slow only changes movement once paint has run.
   */
  private int slowFactor;
  private int health;
  private int maxHealth;
  public boolean stunned;
  public int stunEnd;
  public boolean slowed;
  public int slowEnd;
  public int deathTicks;
  public boolean reachedEnd;
  /**
   * Starts at 100 so no reward text shows while the unit is alive. takeDamage resets it to 0 on
   * death, and paint draws the reward while it is below 10.
   */
  private int floatTimer;
  private static Image slowSpriteImage;
  private static Image addMoneyImage;
  private int moveAccum;
  public Tower target;
  private static final int SLOW_FACTOR = 2;
  public static final int MAX_FLOAT = 15;
  public static final int DIR_0 = 0;
  public static final int DIR_1 = 1;
  public static final int DIR_2 = 2;
  public static final int UNIT_TYPE_0 = 0;
  public static final int UNIT_TYPE_1 = 1;
  public static final int UNIT_TYPE_2 = 2;
  public static final int UNIT_TYPE_3 = 3;
  public static final int UNIT_TYPE_4 = 4;
  public static final int UNIT_TYPE_5 = 5;
  public static final int UNIT_TYPE_6 = 6;
  public static final int UNIT_TYPE_7 = 7;
  public static final int UNIT_TYPE_8 = 8;
  public static final int UNIT_TYPE_9 = 9;
  public static final int UNIT_TYPE_10 = 10;
  public static final int UNIT_TYPE_11 = 11;
  public static final int UNIT_TYPE_12 = 12;
  public static final int UNIT_TYPE_13 = 13;
  public static final int UNIT_TYPE_14 = 14;
  public static final int UNIT_TYPE_15 = 15;
  public static final int[][] FRAME_SIZES = new int[][] { {14, 21}, {18, 21}, {19, 21}, {20, 23}, {15, 21}, {17, 22}, {18, 21}, {22, 22}, {23, 22}, {24, 22}, {24, 24}, {25, 25}, {24, 24}, {23, 23}, {26, 22}, {30, 30}};
  /**
   * Subtracted from the sprite position before that position is turned into tile coordinates in
   * moveAlongPath.
   */
  public static final int[][] HIT_OFFSETS = new int[][] { {3, -5}, {0, -7}, {0, -7}, {0, -9}, {1, -7}, {0, -8}, {0, -7}, {-2, -7}, {0, -7}, {-4, -8}, {0, -7}, {-2, -7}, {0, -7}, {0, 0}, {0, 0}, {0, 0}};
  /**
   * Maps each unit type to its overlay image slot and to its row in FRAME_RECTS. For example,
   * types 7, 8, 9 and 12 share slot 1.
   */
  public static final int[] SPRITE_INDEX = new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 1, 3, 4, 5};
  /**
   * Added to the sprite position in paintOverlay, except for a tier-2 unit facing state 1, which
   * is drawn at its raw position.
   */
  public static final int[][] DRAW_OFFSETS = new int[][] { {0, 17}, {2, 17}, {2, 17}, {2, 19}, {1, 17}, {2, 17}, {2, 17}, {0, 17}, {-2, 17}, {0, 17}, {0, 17}, {0, 18}, {0, 18}, {20, 20}, {20, 20}, {20, 20}};
  /**
   * Width and height of one overlay frame, indexed by SPRITE_INDEX. The source x of a frame is the
   * width times a reduced frame number.
   */
  public static final int[][] FRAME_RECTS = new int[][] {{14, 6}, {26, 7}, {26, 7}, {13, 12}, {15, 14}, {21, 21}};

  public Enemy(GameCanvas g, Rect bounds, int hp, int speed, int reward, int type) {
    super(bounds);
    this.slowFactor = SLOW_FACTOR;
    this.floatTimer = 100;
    game = g;
    player = game.playerStats;
    this.type = type;
    this.health = hp;
    this.maxHealth = hp;
    this.reward = reward;
    // Types 13..15 become tier 2, types 7..12 tier 1 and the rest tier 0. For example, type 10 is
    // tier 1.
    if (type >= UNIT_TYPE_13) {
      this.tier = 2;
    } else if (type >= UNIT_TYPE_7) {
      this.tier = 1;
    } else {
      this.tier = 0;
    }
    // Integer arithmetic, for example speed 100 gives 20*100/(100*2) = 10. Any speed below 10
    // yields 0.
    this.moveSpeed = STEP_TICKS * speed / (100 * this.slowFactor);
    // Every new enemy overwrites the game's loopFps with its own value.
    game.loopFps = this.moveSpeed;
    loadImages(type);
  }

  /**
   * Draws the second sprite layer from spriteImages. A dead unit draws nothing here. Tier 0 draws
   * the whole image, tier 1 picks frame/4 and other tiers frame/2. For example, type 8 at frame 5
   * uses source x 26*(5/4) = 26.
   */
  public void paintOverlay(Graphics g) {
    if (!(spriteImages == null || spriteImages[SPRITE_INDEX[this.type]] == null)) {
      // Skips units lying wholly outside the screen rectangle.
      if (getX() < -this.getWidth() || getX() > TextRenderer.SCREEN_WIDTH || getY() < -this.getHeight() || getY() > TextRenderer.SCREEN_HEIGHT) {
        return;
      }
      if (this.removable) {
      } else if (this.tier == 0) {
        g.drawImage(spriteImages[SPRITE_INDEX[this.type]], getX() + DRAW_OFFSETS[this.type][0], getY() + DRAW_OFFSETS[this.type][1], Graphics.TOP | Graphics.LEFT);
      } else if (this.state == 1 && this.tier == 2) {
        Sprite.drawRotated(g, spriteImages[SPRITE_INDEX[this.type]], FRAME_RECTS[SPRITE_INDEX[this.type]][0] * (this.frame / 2), 0, FRAME_RECTS[SPRITE_INDEX[this.type]][0], FRAME_RECTS[SPRITE_INDEX[this.type]][1], Sprite.ROT_0_MIRROR, getX(), getY());
      } else if (this.tier == 1) {
        Sprite.drawAligned(g, getX() + DRAW_OFFSETS[this.type][0], getY() + DRAW_OFFSETS[this.type][1], spriteImages[SPRITE_INDEX[this.type]], FRAME_RECTS[SPRITE_INDEX[this.type]][0] * (this.frame / 4), 0, FRAME_RECTS[SPRITE_INDEX[this.type]][0], FRAME_RECTS[SPRITE_INDEX[this.type]][1], Graphics.TOP | Graphics.LEFT);
      } else {
        Sprite.drawAligned(g, getX() + DRAW_OFFSETS[this.type][0], getY() + DRAW_OFFSETS[this.type][1], spriteImages[SPRITE_INDEX[this.type]], FRAME_RECTS[SPRITE_INDEX[this.type]][0] * (this.frame / 2), 0, FRAME_RECTS[SPRITE_INDEX[this.type]][0], FRAME_RECTS[SPRITE_INDEX[this.type]][1], Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Also drops faintImage, which loadImages reloads on its next call.
   */
  public static void clearUnitImages() {
    if (unitImages == null) {
      return;
    }
    for (int i = 0; i < unitImages.length; i++) {
      unitImages[i] = null;
    }
    faintImage = null;
  }

  public static void clearUnitImagesExcept(final int type) {
    if (unitImages == null) {
      return;
    }
    for (int i = 0; i < unitImages.length; i++) {
      if (i != type) {
        unitImages[i] = null;
      }
    }
  }

  public static void clearSpriteImages() {
    if (spriteImages == null) {
      return;
    }
    for (int i = 0; i < spriteImages.length; i++) {
      spriteImages[i] = null;
    }
  }

  /**
   * Draws the base frame: mirrored when facing state 1, rotated 270 degrees once dead, plain
   * otherwise. Living units then get a health bar, plus stun and slow icons that cycle three
   * frames by frameCounter.
   */
  public void paint(Graphics g) {
    if (unitImages != null && unitImages[this.type] != null) {
      if (getX() < -this.getWidth() || getX() > TextRenderer.SCREEN_WIDTH || getY() < -this.getHeight() || getY() > TextRenderer.SCREEN_HEIGHT) {
        return;
      }
      if (this.state == 1 && !this.removable) {
        Sprite.drawRotated(g, unitImages[this.type], this.frame * this.getWidth(), 0, this.getWidth(), this.getHeight(), Sprite.ROT_0_MIRROR, getX(), getY());
      } else if (this.removable) {
        Sprite.drawRotated(g, unitImages[this.type], this.frame * this.getWidth(), 0, this.getWidth(), this.getHeight(), Sprite.ROT_270, getX() - 1, getY() + this.getHeight() / 2 - 3);
      } else {
        Sprite.drawAligned(g, getX(), getY(), unitImages[this.type], this.frame * this.getWidth(), 0, this.getWidth(), this.getHeight(), Graphics.TOP | Graphics.LEFT);
      }
      if (!this.removable) {
        g.setColor(0xFF0000);
        g.drawRect(getX(), getY() - 4, this.getWidth(), 2);
        // The bar's fill is proportional to health. For example, width 20 with health 30 of 60
        // fills 10 pixels.
        g.fillRect(getX(), getY() - 4, (this.getWidth() * this.health) / this.maxHealth, 2);
      }
      if (this.stunned && !this.removable) {
        Sprite.drawAligned(g, getX(), getY() - 13, faintImage, game.frameCounter % 3 * 18, 0, 18, 13, Graphics.TOP | Graphics.LEFT);
      }
      if (this.slowed && !this.removable) {
        this.slowFactor = 1;
        Sprite.drawAligned(g, getX(), getY() - 9, slowSpriteImage, game.frameCounter % 3 * 10, 0, 10, 9, Graphics.TOP | Graphics.LEFT);
      } else {
        this.slowFactor = SLOW_FACTOR;
      }
      // After death, the coin and reward rise 2 pixels per paint for 10 paints.
      if (this.removable && this.floatTimer < 10) {
        Sprite.drawAligned(g, getX(), getY() - this.floatTimer * 2, addMoneyImage, 0, 80, 7, 8, Graphics.TOP | Graphics.LEFT);
        TextRenderer.drawDigits(g, addMoneyImage, this.reward + "", getX() + 7, getY() - this.floatTimer * 2, 7, 8);
        this.floatTimer++;
      }
    }
  }

  /**
   * Returns true at once when this type's strip is already cached. Otherwise it loads the strip,
   * then loads the shared overlay and status images only if they are missing. On any exception it
   * prints the trace and returns false, keeping whatever loaded before the failure. The
   * constructor ignores the result.
   */
  private boolean loadImages(int index) {
    clearUnitImagesExcept(index);
    Thread.yield();
    if (unitImages[index] != null) {
      return true;
    }
    try {
      unitImages[index] = Image.createImage("/unit_" + index + ".png");
      if (spriteImages[SPRITE_INDEX[index]] == null) {
        spriteImages[SPRITE_INDEX[index]] = Image.createImage("/unit_s_" + SPRITE_INDEX[index] + ".png");
      }
      if (faintImage == null) {
        faintImage = Image.createImage("/b_faint.png");
      }
      if (slowSpriteImage == null) {
        slowSpriteImage = Image.createImage("/b_slow.png");
      }
      if (addMoneyImage == null) {
        addMoneyImage = Image.createImage("/add_money.png");
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Direction numbers follow advance: 0 moves up, 1 right, 2 down, 3 left. Calling with the
   * current state returns early so the walk frame isn't reset.
   */
  public void setDirection(int dir) {
    if (this.state == dir) {
      return;
    }
    this.state = dir;
    switch (this.state) {
    case 0:
      this.frame = this.tier == 0 ? 4 : 2;
      break;
    case 1:
      this.frame = this.tier == 0 ? 7 : 4;
      break;
    case 2:
      this.frame = this.tier == 0 ? 1 : 0;
      break;
    case 3:
      this.frame = this.tier == 0 ? 7 : 4;
      break;
    }
  }

  /**
   * Returns true only once the unit is within one tile of (tx, ty) on both axes. Otherwise it
   * returns false, including while stunned, when the unit does not move at all.
   */
  public boolean moveAlongPath(byte[] mapData, int cols, int rows, int tx, int ty, Scene scene) {
    if (this.stunned) {
      if (this.stunEnd > game.frameCounter) {
        return false;
      }
      this.stunned = false;
    }
    if (this.slowed && this.slowEnd <= game.frameCounter) {
      this.slowed = false;
    }
    // For example, a unit at tile (5,7) with target (6,8) counts as arrived.
    if (Math.abs(this.tileX - tx) <= 1 && Math.abs(this.tileY - ty) <= 1) {
      this.reachedEnd = true;
      // In level 1, a tier-2 unit that gets through is counted in flyersThrough.
      if (game.levelIndex == 1 && this.tier == 2) {
        game.flyersThrough++;
      }
      return true;
    }
    advance(this.slowFactor);
    int col;
    int row;
    // Up and left movement convert position to tiles with TextRenderer.ceilDiv. Down and right
    // movement use plain integer division.
    if (this.state == 3 || this.state == 0) {
      col = TextRenderer.ceilDiv(getX() - HIT_OFFSETS[this.type][0] - game.mapOffsetX, GameCanvas.tileSize);
      row = TextRenderer.ceilDiv(getY() - HIT_OFFSETS[this.type][1] - game.mapOffsetY, GameCanvas.tileSize);
    } else {
      col = (getX() - HIT_OFFSETS[this.type][0] - game.mapOffsetX) / GameCanvas.tileSize;
      row = (getY() - HIT_OFFSETS[this.type][1] - game.mapOffsetY) / GameCanvas.tileSize;
    }
    // Only one axis is updated per call. If the tile is unchanged the method returns early, so
    // steering and the type-9 tower effects run only once per new tile.
    if (col != this.tileX) {
      this.tileX = col;
    } else if (row != this.tileY) {
      this.tileY = row;
    } else {
      return false;
    }
    if (this.tier == 2) {
      setDirection(turnAt(mapData, cols, rows, this.state, tx, ty));
    } else {
      setDirection(chooseDirection(mapData, cols, rows, this.state));
    }
    // Every scene child is cast to Tower, so the scene must hold only towers or this throws
    // ClassCastException.
    for (int i = 0; i < scene.getCount(); i++) {
      Tower tower = (Tower) scene.getChild(i);
      if (tower.type == 9) {
        tower.applyTo(this);
      }
    }
    return false;
  }

  /**
   * Moves the unit along its state direction and steps its walk frame. moveAccum totals the pixels
   * and restarts after STEP_TICKS.
   */
  private void advance(final int pixels) {
    int frameOffset = 0;
    int advance = pixels;
    this.moveAccum += pixels;
    if (this.moveAccum >= STEP_TICKS) {
      // Clamps the last step so that at most STEP_TICKS pixels are added per cycle. For example,
      // with pixels=2 and moveAccum at 19, moveAccum becomes 21, so the step is 2-(21-20)=1 and the
      // accumulator restarts at 0.
      advance = pixels - (this.moveAccum - STEP_TICKS);
      this.moveAccum = 0;
    }
    if (this.tier == 0) {
      this.animTick = (this.animTick + 1) % 4;
      // Tier 0 plays offsets 0,1,2,1 over four calls. Other tiers alternate 0 and 1.
      frameOffset = this.animTick < 3 ? this.animTick : 1;
    } else {
      this.animTick = (this.animTick + 1) % 2;
      frameOffset = this.animTick;
    }
    switch (this.state) {
    case 0:
      this.frame = frameOffset + (this.tier == 0 ? 3 : 2);
      setY(getY() - advance);
      break;
    case 1:
      this.frame = frameOffset + (this.tier == 0 ? 6 : 4);
      setX(getX() + advance);
      break;
    case 2:
      this.frame = frameOffset + 0;
      setY(getY() + advance);
      break;
    case 3:
      this.frame = frameOffset + (this.tier == 0 ? 6 : 4);
      setX(getX() - advance);
      break;
    }
  }

  // Tries up to three directions, keeping the first whose neighbouring tile is passable.
  private int chooseDirection(byte[] mapData, int cols, int rows, final int dir) {
    int probeDir = dir;
    // Probe order is dir, then dir+1, then dir+3 (mod 4). If all three are blocked, the last
    // update wraps back to dir. For example, dir 0 tries 0, 1 and 3 and returns 0 when none is
    // open.
    for (int step = 0; step < 3; step++) {
      int[] probe = probeTile(mapData, cols, rows, probeDir);
      // A tile counts as open when its overlay or its base maps to 0 in the open tables. The value
      // -1 is excluded from lookup.
      if (probe[1] != -1 && LevelData.overlayOpen[probe[1]] == 0
          || probe[0] != -1 && LevelData.tileOpen[probe[0]] == 0) {
        break;
      }
      if (step == 0) {
        probeDir = (probeDir + 1) % 4;
      } else if (step == 1) {
        probeDir = (probeDir + 2) % 4;
      } else if (step == 2) {
        probeDir = (probeDir + 5) % 4;
      }
    }
    return probeDir;
  }

  /**
   * Steers a tier-2 unit. It keeps its heading unless it sits on the middle row (rows/2) or middle
   * column (cols/2), or shares a row or column with the target.
   */
  private int turnAt(byte[] mapData, int cols, int rows, final int dir, int tx, int ty) {
    if (this.tileX != cols / 2
        && this.tileY != rows / 2
        && tx != this.tileX
        && ty != this.tileY) {
      return dir;
    }
    if (tx == this.tileX && (dir == 2 || dir == 0)) {
      return dir;
    }
    if (ty == this.tileY && (dir == 3 || dir == 1)) {
      return dir;
    }
    // Off both target lines on the middle row or column. Moving along that line, or with tx at 0
    // or cols, the heading is kept. Otherwise it rotates by 3 or 1 in direction numbering,
    // depending on which side the target lies.
    if (tx != this.tileX && ty != this.tileY) {
      if (tx != this.tileX && ty != this.tileY) {
        if (rows / 2 == this.tileY && (dir == 3 || dir == 1)) {
          return dir;
        }
        if (cols / 2 == this.tileX && (dir == 0 || dir == 2)) {
          return dir;
        }
        if (tx == cols || tx == 0) {
          return dir;
        }
        if (rows / 2 == this.tileY) {
          if (tx > this.tileX) {
            return (dir + 3) % 4;
          }
          return (dir + 1) % 4;
        }
        if (cols / 2 == this.tileX) {
          if (ty > this.tileY) {
            return (dir + 3) % 4;
          }
          return (dir + 1) % 4;
        }
      }
      return dir;
    }
    // Reached when the unit shares a column or row with the target but moves across it. In the
    // same column, heading 1 or 3 becomes 2. In the same row, heading 0 or 2 becomes 1.
    int nextDir;
    if (dir == 3 || dir == 2) {
      nextDir = (dir + 3) % 4;
    } else {
      nextDir = (dir + 1) % 4;
    }
    return nextDir;
  }

  // Returns the base tile and the overlay tile next to the current tile in the given direction.
  private int[] probeTile(byte[] mapData, int cols, int rows, final int dir) {
    int[] result = new int[2];
    int tx = this.tileX;
    int ty = this.tileY;
    if (dir == 0) {
      ty--;
    } else if (dir == 2) {
      ty++;
    } else if (dir == 3) {
      tx--;
    } else if (dir == 1) {
      tx++;
    }
    // mapData holds two layers of cols*rows bytes each, the base tiles first and
    // the overlay tiles after them. A probe beyond either layer reads as base 2 and overlay 0.
    if (cols * rows + ty * cols + tx >= mapData.length) {
      result[0] = 2;
      result[1] = 0;
      return result;
    }
    // A neighbour whose index is negative or past the base layer also reads as base 2 and overlay
    // 0.
    if (ty * cols + tx < cols * rows && ty * cols + tx >= 0) {
      result[0] = mapData[ty * cols + tx];
      result[1] = mapData[cols * rows + ty * cols + tx];
    } else {
      result[0] = 2;
      result[1] = 0;
    }
    return result;
  }

  /**
   * Dead units ignore further damage. A non-lethal hit reads attacker.type, so the attacker must
   * be non-null unless the hit kills.
   */
  public void takeDamage(int damage, Tower attacker) {
    if (this.removable) {
      return;
    }
    this.health -= damage;
    if (this.health <= 0) {
      this.health = 0;
      this.removable = true;
      // The score is capped at 9999.
      player.score += this.reward;
      if (player.score >= 9999) {
        player.score = 9999;
      }
      this.frame = this.tier == 0 ? 9 : 6;
      // Killing any unit in level 3 during wave 20, or a third type-10 unit in level 4, sets
      // levelEvents[1], shows help and stores the achievement byte. Later qualifying kills repeat
      // this.
      if (game.levelIndex == 3 && player.wave == 20) {
        game.levelEvents[1] = true;
        game.showHelpPage(player.wave);
        game.achieved[GameCanvas.slotHoldOut] = 1;
        new RecordStorage().setRecordByte(GameCanvas.saveKey, GameCanvas.slotHoldOut, (byte) 1);
      } else if (game.levelIndex == 4 && this.type == 10) {
        game.heavyKills++;
        if (game.heavyKills >= 3) {
          game.levelEvents[1] = true;
          game.showHelpPage(player.wave);
          game.achieved[GameCanvas.slotHunter] = 1;
          new RecordStorage().setRecordByte(GameCanvas.saveKey, GameCanvas.slotHunter, (byte) 1);
        }
      }
      this.floatTimer = 0;
    } else if (attacker.type == HomingMissile.TYPE_PLASMA) {
      if (this.stunned) {
        return;
      }
      // charStats[6][level][4] is the stun chance in percent, and [5] is the duration in units of
      // GameCanvas.fpsBase frames.
      if (Math.abs(game.rng.nextInt()) % 100 < LevelData.charStats[HomingMissile.TYPE_PLASMA][attacker.level][4]) {
        this.stunned = true;
        this.stunEnd = game.frameCounter + LevelData.charStats[HomingMissile.TYPE_PLASMA][attacker.level][5] * GameCanvas.fpsBase;
      }
    }
  }
}
