/*
 * Moves and draws a tower's projectile toward one enemy, chosen by the owner tower's type. A game
 * loop is expected to call tick to advance the flight and paint to draw it. tick moves the
 * projectile per type until it is within speed pixels of the target on both axes, then applies
 * damage once. After that, paint plays a short hit animation counted by finishedTicks and raises
 * animDone when it ends. Sprite images are static and shared by all instances: they load on first
 * use and are dropped by releaseImages.
 */
package game;

import app.game.Sprite;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HomingMissile extends Sprite {
	private Enemy target;
	private Tower owner;
	/**
	 * Types with no case in setSpeedForType keep 3. The value is both the step size and the hit
	 * radius tested in tick.
	 */
	private int speed = 3;
	/**
	 * Eight-way heading: 0 left, 1 up-left, 2 up, 3 up-right, 4 right, 5 down-right, 6 down, 7
	 * down-left (y grows downward). It also selects the rocket frame and its tail offset.
	 */
	private int direction;
	private boolean finished;
	/**
	 * Counts ticks only after finished; it drives the hit animation frames.
	 */
	private int finishedTicks;
	/**
	 * Counts ticks only while in flight; the laser uses it as its timeline.
	 */
	private int age;
	public boolean animDone;
	private int damage;
	/**
	 * Lazily filled caches shared across instances, so many missiles of one type load each file
	 * once.
	 */
	private static Image lsi;
	private static Image lei;
	private static Image ci;
	private static Image expli;
	private static Image roci;
	private static Image roctailimg;
	public static Image bigexpli;
	private static Image miroci;
	private static Image bsi;
	private static Image burnimg;
	private static Image bi;
	public static final int TYPE_LASER = 0;
	public static final int TYPE_BLOOD_SPRAY = 1;
	public static final int TYPE_BOTTLE = 2;
	public static final int TYPE_CELL = 3;
	public static final int TYPE_MINI_ROCKET = 4;
	public static final int TYPE_ROCKET = 5;
	public static final int TYPE_PLASMA = 6;
	public static final int TYPE_FLAME = 7;

	/**
	 * Starts at the owner's position; speed and images are picked from the owner's type, not from
	 * the target.
	 */
	public HomingMissile(Tower owner, Enemy target, int damage) {
		this.target = target;
		this.owner = owner;
		this.damage = damage;
		setX(this.owner.getX());
		setY(this.owner.getY());
		setSpeedForType(owner.type);
		loadImagesForType(owner.type);
	}
	
	private void setSpeedForType(int type) {
		switch (type) {
		case TYPE_LASER:
			speed = 10;
			break;
		case TYPE_CELL:
		case TYPE_PLASMA:
			speed = 6;
			break;
		case TYPE_MINI_ROCKET:
			speed = 6;
			break;
		case TYPE_ROCKET:
			speed = 5;
			break;
		}
	}

	/**
	 * Returns the cached image unchanged when present, so callers reassign the static field with
	 * the result.
	 */
	private Image loadImage(Image cachedImage, String fileName) throws Exception {
		if (cachedImage == null) {
			cachedImage = Image.createImage(fileName);
		}
		return cachedImage;
	}

	private void loadImagesForType(int type) {
		try {
			switch (type) {
			case TYPE_LASER:
				lsi = loadImage(lsi, "/b_laser_start.png");
				lei = loadImage(lei, "/b_laser_end.png");
				break;
				
			case TYPE_BLOOD_SPRAY:
				bsi = loadImage(bsi, "/b_bloodspray.png");
				break;
				
			case TYPE_BOTTLE:
				bi = loadImage(bi, "/b_bottle.png");
				burnimg = loadImage(burnimg, "/b_burning.png");
				break;
				
			case TYPE_CELL:
			case TYPE_PLASMA:
				ci = loadImage(ci, "/b_cell.png");
				expli = loadImage(expli, "/b_explo.png");
				break;
				
			case TYPE_MINI_ROCKET:
				miroci = loadImage(miroci, "/b_mini_rocket.png");
				lei = loadImage(lei, "/b_laser_end.png");
				break;
				
			case TYPE_ROCKET:
				roci = loadImage(roci, "/b_rocket.png");
				roctailimg = loadImage(roctailimg, "/b_rocket_tail.png");
				bigexpli = loadImage(bigexpli, "/b_big_explo.png");
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The next missile construction reloads whatever its type needs.
	 */
	public static void releaseImages() {
		lsi = null;
		lei = null;
		ci = null;
		expli = null;
		roci = null;
		roctailimg = null;
		bigexpli = null;
		miroci = null;
		bsi = null;
		burnimg = null;
		bi = null;
	}

	public void paint(Graphics g) {
		if (!finished) {
			drawByType(g);
		} else {
			drawFrames(g);
		}
	}

	private void drawLaserEnd(Graphics g) {
		// Drawn at the target rather than at the sprite, so it lands there even though the laser
		// itself never moves.
		if (finishedTicks < 4) {
			drawAligned(g, target.getX(), target.getY() + 5, lei, 11 * finishedTicks, 0, 11, 11, Graphics.TOP | Graphics.LEFT);
		} else {
			animDone = true;
		}
	}

	private void drawLaser(Graphics g) {
		// Ages 0 to 2 show three 11-pixel muzzle frames. Ages 3 to 5 draw the beam one third at a
		// time from the owner center to the target center.
		if (age < 3) {
			drawAligned(g, getX() + 5, getY() + 5, lsi, 11 * age, 0, 11, 11, Graphics.TOP | Graphics.LEFT);
		} else if (age < 6) {
			g.setColor(0x68FF);
			int x0 = owner.getX() + 5 + 5;
			int y0 = owner.getY() + 5 + 5;
			int x1 = target.getX() + 5;
			int y1 = target.getY() + 5;
			if (age == 3) {
				g.drawLine(x0, y0, x0 + (x1 - x0) / 3, y0 + (y1 - y0) / 3);
			} else if (age == 4) {
				g.drawLine(x0 + (x1 - x0) / 3, y0 + (y1 - y0) / 3, x0 + (x1 - x0) * 2 / 3, y0 + (y1 - y0) * 2 / 3);
			} else if (age == 5) {
				g.drawLine(x0 + (x1 - x0) * 2 / 3, y0 + (y1 - y0) * 2 / 3, x1, y1);
			}
		} else {
			// Snaps the sprite onto the target so later code sees it at the hit point.
			if (age == 6) {
				setX(target.getX());
				setY(target.getY());
			}
		}
	}

	private void drawByType(Graphics g) {
		switch (owner.type) {
		case TYPE_LASER:
			drawLaser(g);
			break;
			
		case TYPE_BOTTLE:
			drawAligned(g, getX(), getY(), bi, 0, 0, 7, 7, Graphics.TOP | Graphics.LEFT);
			// Moving to the target inside paint means the next tick's proximity test succeeds,
			// whatever the halving step left.
			setX(target.getX());
			setY(target.getY());
			break;
			
		case TYPE_CELL:
		case TYPE_PLASMA:
			drawAligned(g, getX(), getY(), ci, 0, 0, ci.getWidth(), ci.getHeight(), Graphics.TOP | Graphics.LEFT);
			break;
			
		case TYPE_MINI_ROCKET:
			drawAligned(g, getX(), getY(), miroci, 9 * direction, 0, 9, 9, Graphics.TOP | Graphics.LEFT);
			break;
			
		case TYPE_ROCKET:
			// The rocket sheet holds eight equal frames, one per direction.
			int width = roci.getWidth() / 8;
			int height = roci.getHeight();

			// Tail offset per direction index, placing the exhaust behind the nose.
			int[][] tailPositions = {
				{ 11, 1 },
				{ 9, 9 },
				{ 1, 11 },
				{ -7, 9 },
				{ -10, 1 },
				{ -7, -11 },
				{ 1, -10 },
				{ 7, -7 },
			};

			drawAligned(g, getX(), getY(), roci, width * direction, 0, width, height,
					Graphics.TOP | Graphics.LEFT);
			// age % 3 cycles three 10-pixel flame frames.
			drawAligned(g, getX() + tailPositions[direction][0], getY() + tailPositions[direction][1], roctailimg,
					10 * (age % 3), 0, 10, 10, Graphics.TOP | Graphics.LEFT);
			break;
		}
	}

	private void drawFrames(Graphics g) {
		if (owner.type == TYPE_ROCKET) {
			// Five 41x39 frames, shifted up and left to center the larger blast on the sprite.
			if (finishedTicks < 5) {
				drawAligned(g, getX() - 15, getY() - 10, bigexpli, 41 * finishedTicks, 0, 41, 39, Graphics.TOP | Graphics.LEFT);
			} else {
				animDone = true;
			}
		} else if (owner.type == TYPE_CELL || owner.type == TYPE_PLASMA) {
			if (finishedTicks < 4) {
				drawAligned(g, getX() + 5, getY() - 5, expli, 15 * finishedTicks, 0, 15, 17, Graphics.TOP | Graphics.LEFT);
			} else {
				animDone = true;
			}
		} else if (owner.type == TYPE_BLOOD_SPRAY) {
			if (finishedTicks < 3) {
				drawAligned(g, getX() + 0, getY() + 0, bsi, 13 * finishedTicks, 0, 13, 12, Graphics.TOP | Graphics.LEFT);
			} else {
				animDone = true;
			}
		} else if (owner.type == TYPE_LASER || owner.type == TYPE_MINI_ROCKET) {
			drawLaserEnd(g);
		} else if (owner.type == TYPE_BOTTLE) {
			if (finishedTicks < 3) {
				drawAligned(g, getX() + 0, getY() + 5, burnimg, 20 * finishedTicks, 0, 20, 17, Graphics.TOP | Graphics.LEFT);
			} else if (finishedTicks == 3) {
				drawAligned(g, getX() + 0, getY() + 5, burnimg, 20, 0, 20, 17, Graphics.TOP | Graphics.LEFT);
			} else {
				animDone = true;
			}
		}
	}

	private void stepStraight() {
		// The axis with the larger gap moves the full speed, and the other moves in proportion,
		// giving a straight line. For example, speed 6 with dx 30 and dy 10 moves 6 in x and
		// 6*10/30 = 2 in y. Equal gaps fall to the Y branch and move speed on both axes.
		boolean primaryDimensionX = Math.abs(target.getX() - getX()) > Math.abs(target.getY() - getY());
		int shortSpeed = 0;

		if (primaryDimensionX) {
			if (target.getX() != getX()) {
				shortSpeed = speed * Math.abs(target.getY() - getY()) / Math.abs(target.getX() - getX());
			}
		} else {
			if (target.getY() != getY()) {
				shortSpeed = speed * Math.abs(target.getX() - getX()) / Math.abs(target.getY() - getY());
			}
		}

		// With no gap on either axis this lands on 2, and the clamp below keeps the sprite in
		// place.
		if (target.getX() > getX()) {
			if (target.getY() > getY()) {
				direction = 5;
			} else if (target.getY() < getY()) {
				direction = 3;
			} else {
				direction = 4;
			}
		} else if (target.getX() < getX()) {
			if (target.getY() > getY()) {
				direction = 7;
			} else if (target.getY() < getY()) {
				direction = 1;
			} else {
				direction = 0;
			}
		} else {
			if (target.getY() > getY()) {
				direction = 6;
			} else {
				direction = 2;
			}
		}

		switch (direction) {
		case 0:
			setX(getX() - speed);
			// Each axis is clamped to the target so a step never overshoots.
			if (getX() < target.getX()) {
				setX(target.getX());
			}
			break;
		case 1:
			setX(getX() - (primaryDimensionX ? speed : shortSpeed));
			setY(getY() - (primaryDimensionX ? shortSpeed : speed));
			if (getX() < target.getX()) {
				setX(target.getX());
			}
			if (getY() < target.getY()) {
				setY(target.getY());
			}
			break;
		case 2:
			setY(getY() - speed);
			if (getY() < target.getY()) {
				setY(target.getY());
			}
			break;
		case 3:
			setX(getX() + (primaryDimensionX ? speed : shortSpeed));
			setY(getY() - (primaryDimensionX ? shortSpeed : speed));
			if (getX() > target.getX()) {
				setX(target.getX());
			}
			if (getY() < target.getY()) {
				setY(target.getY());
			}
			break;
		case 4:
			setX(getX() + speed);
			if (getX() > target.getX()) {
				setX(target.getX());
			}
			break;
		case 5:
			setX(getX() + (primaryDimensionX ? speed : shortSpeed));
			setY(getY() + (primaryDimensionX ? shortSpeed : speed));
			if (getX() > target.getX()) {
				setX(target.getX());
			}
			if (getY() > target.getY()) {
				setY(target.getY());
			}
			break;
		case 6:
			setY(getY() + speed);
			if (getY() > target.getY()) {
				setY(target.getY());
			}
			break;
		case 7:
			setX(getX() - (primaryDimensionX ? speed : shortSpeed));
			setY(getY() + (primaryDimensionX ? shortSpeed : speed));
			if (getX() < target.getX()) {
				setX(target.getX());
			}
			if (getY() > target.getY()) {
				setY(target.getY());
			}
			break;
		}
	}

	private void stepDiagonal() {
		if (target.getX() > getX()) {
			if (target.getY() > getY()) {
				direction = 5;
			} else if (target.getY() < getY()) {
				direction = 3;
			} else {
				direction = 4;
			}
		} else if (target.getX() < getX()) {
			if (target.getY() > getY()) {
				direction = 7;
			} else if (target.getY() < getY()) {
				direction = 1;
			} else {
				direction = 0;
			}
		} else {
			if (target.getY() > getY()) {
				direction = 6;
			} else {
				direction = 2;
			}
		}

		// Diagonal steps move 1.5 times speed on both axes, for example speed 5 gives 7 and speed
		// 6 gives 9. Straight steps move speed.
		int shortSpeed = speed * 3 / 2;

		switch (direction) {
		case 0:
			setX(getX() - speed);
			if (getX() < target.getX()) {
				setX(target.getX());
			}
			break;
		case 1:
			setX(getX() - shortSpeed);
			setY(getY() - shortSpeed);
			if (getX() < target.getX()) {
				setX(target.getX());
			}
			if (getY() < target.getY()) {
				setY(target.getY());
			}
			break;
		case 2:
			setY(getY() - speed);
			if (getY() < target.getY()) {
				setY(target.getY());
			}
			break;
		case 3:
			setX(getX() + shortSpeed);
			setY(getY() - shortSpeed);
			if (getX() > target.getX()) {
				setX(target.getX());
			}
			if (getY() < target.getY()) {
				setY(target.getY());
			}
			break;
		case 4:
			setX(getX() + speed);
			if (getX() > target.getX()) {
				setX(target.getX());
			}
			break;
		case 5:
			setX(getX() + shortSpeed);
			setY(getY() + shortSpeed);
			if (getX() > target.getX()) {
				setX(target.getX());
			}
			if (getY() > target.getY()) {
				setY(target.getY());
			}
			break;
		case 6:
			setY(getY() + speed);
			if (getY() > target.getY()) {
				setY(target.getY());
			}
			break;
		case 7:
			setX(getX() - shortSpeed);
			setY(getY() + shortSpeed);
			if (getX() < target.getX()) {
				setX(target.getX());
			}
			if (getY() > target.getY()) {
				setY(target.getY());
			}
			break;
		}
	}

	private void updateForType(int type) {
		switch (type) {
		case TYPE_LASER:
			// age is read before tick increments it. The sixth tick sees age 5, sets finished, and
			// leaves age at 6.
			if (age >= 5) {
				finished = true;
			}
			break;
		case TYPE_CELL:
		case TYPE_PLASMA:
			stepStraight();
			break;
		case TYPE_MINI_ROCKET:
		case TYPE_ROCKET:
			stepDiagonal();
			break;
		case TYPE_BLOOD_SPRAY:
			// Arrives instantly, so damage is dealt on the first tick.
			setX(target.getX());
			setY(target.getY());
			finished = true;
			break;
		case TYPE_BOTTLE:
			// Halves the remaining gap each tick, so dx 40 becomes 20, then 10, then 5. Integer
			// division stops the halving short of the target, which the snap in paint covers.
			setX(getX() + (target.getX() - getX()) / 2);
			setY(getY() + (target.getY() - getY()) / 2);
			break;
		}
	}

	public void tick() {
		if (!finished) {
			updateForType(owner.type);
			age++;
			// Checked after the move, so a missile clamped onto its target finishes on the same
			// tick.
			if (Math.abs(target.getX() - getX()) < speed && Math.abs(target.getY() - getY()) < speed) {
				finished = true;
			}
			if (finished) {
				target.takeDamage(damage, owner);
				// A positive per-type value adds the tower's extra effect on top of the plain
				// damage.
				if (LevelData.typeValues[owner.type] > 0) {
					owner.applyTypeEffect(target, LevelData.typeValues[owner.type]);
				}
			}
		} else {
			// Damage was applied once when finished turned true, so this branch only advances the
			// hit animation.
			finishedTicks++;
		}
	}
}
