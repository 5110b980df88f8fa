import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * An animation player on a Sprite, and the game's effect object that GameCanvas keeps in its
 * depth-sorted entity list. Positions x, y are 8.8 fixed point; the constructors take pixels.
 *
 * Kinds, by constructor:
 * - (sprite, x, y, null): plain player of animation 0 (setAnimation picks another), drawn with
 *   the sprite's current palette. It stops on its last frame.
 * - (1, {anim[, palette]}, sprite, x, y): plays the animation once in the given palette (else the
 *   sprite's palette at construction), then state 0.
 * - (2, {value, hold, isString}, font, x, y): popup text: string id value if isString is 1, else
 *   the number; waits hold steps, rises 16 px in 16 steps, then state 0.
 * - (4, {points, hold, steps, targetX, targetY}, font, x, y): the number waits hold steps, then
 *   flies to the target in steps steps, then state 0.
 * - (5, {targetX, targetY, frame, steps, stay}, sprite, x, y): the frame flies to the target in
 *   steps steps, stays there stay steps, then state 0.
 * - (type, sprite, {anim[, palette]}, x, y, targetX, targetY): as type 1 while flying to the
 *   target for the length of the animation.
 * - (type, n, sprite, anim, x, y, range): a burst of n particles, one more each step, each at a
 *   random offset within range (8.8; -1 = 16 px) and playing the animation once; state 0 when
 *   the last one ends.
 * Text is drawn centred on the position in the font's palette at construction. State is 1 while
 * running, 3 while flying to a target (types 2, 4, 5 and the target form), 0 when finished.
 * Every update is one step, or every frameDelay-th update when frameDelay is set.
 */
public class Animation {
    private static Random random = new Random();

    public int x;
    public int y;
    public int depth;
    public boolean alive;
    public int state = 1;
    public int frameDelay = 1;
    /** Set by a caller; nothing here reads it. */
    public int tint;

    private int type = -1;
    private int[] params;
    private Sprite sprite;
    private int palette = -1;
    private int anim;
    private int ticks;
    private int delay;
    private String text;
    private int[] particleX;
    private int[] particleY;
    private int startX, startY, targetX, targetY, hold, moveSteps, stay;

    public Animation(Sprite s, int x, int y, Object unused) {
        sprite = s;
        this.x = x << 8;
        this.y = y << 8;
    }

    public Animation(int type, int[] params, Sprite s, int x, int y) {
        this(s, x, y, null);
        this.type = type;
        this.params = params;
        palette = s.currentPalette;
        if (type == 1) {
            anim = params[0];
            if (params.length > 1) {
                palette = params[1];
            }
        } else if (type == 2) {
            text = params[2] == 1 ? GameCanvas.getString(params[0]) : String.valueOf(params[0]);
            moveTo(x, y - 16, params[1], 16, 0);
        } else if (type == 4) {
            text = String.valueOf(params[0]);
            moveTo(params[3], params[4], params[1], params[2], 0);
        } else if (type == 5) {
            moveTo(params[0], params[1], 0, params[3], Math.max(params[4], 0));
        }
    }

    public Animation(int type, Sprite s, int[] params, int x, int y, int targetX, int targetY) {
        this(type, params, s, x, y);
        moveTo(targetX, targetY, 0, length(), 0);
    }

    public Animation(int type, int n, Sprite s, int anim, int x, int y, int range) {
        this(s, x, y, null);
        this.type = type;
        this.anim = anim;
        palette = s.currentPalette;
        int r = range == -1 ? 16 : range >> 8;
        particleX = new int[n];
        particleY = new int[n];
        for (int i = 0; i < n; i++) {
            particleX[i] = random.nextInt(2 * r + 1) - r;
            particleY[i] = random.nextInt(2 * r + 1) - r;
        }
    }

    private void moveTo(int tx, int ty, int holdSteps, int steps, int staySteps) {
        startX = x;
        startY = y;
        targetX = tx << 8;
        targetY = ty << 8;
        hold = holdSteps;
        moveSteps = steps;
        stay = staySteps;
        state = 3;
    }

    /** Steps the animation lasts. */
    private int length() {
        int n = 0;
        short[] a = sprite.anims[anim];
        for (int i = 1; i < a.length; i += 2) {
            n += a[i];
        }
        return n;
    }

    /** Animation frame shown t steps after the start, or -1 once it has ended. */
    private int frameAt(int t) {
        short[] a = sprite.anims[anim];
        for (int i = 1; i < a.length; i += 2) {
            t -= a[i];
            if (t < 0) {
                return i / 2;
            }
        }
        return -1;
    }

    public static int fixedToPixels(int v) {
        return v >> 8;
    }

    public void setAnimation(int a) {
        anim = a;
        ticks = 0;
        delay = 0;
    }

    public boolean isFinished() {
        return frameAt(ticks) < 0;
    }

    public void update() {
        if (++delay < frameDelay) {
            return;
        }
        delay = 0;
        ticks++;
        if (state == 3) {
            int t = ticks - hold;
            if (t > 0 && t <= moveSteps) {
                x = startX + (targetX - startX) * t / moveSteps;
                y = startY + (targetY - startY) * t / moveSteps;
            }
            if (t >= moveSteps + stay) {
                if (type == 4) GameCanvas.actionCount += params[0];
                state = 0;
            }
        } else if (type >= 0 && (particleX == null ? ticks : ticks - particleX.length + 1) >= length()) {
            state = 0;
        }
    }

    /** Frame (of the sprite) shown now; a finished animation keeps its last frame. */
    private int currentFrame() {
        int f = frameAt(ticks);
        short[] a = sprite.anims[anim];
        return a[f < 0 ? a.length - 2 : 2 * f];
    }

    public int[] getBounds() {
        int[] rect = new int[4];
        sprite.getFrameRect(rect, currentFrame(), x >> 8, y >> 8, 0, 0, 0);
        return rect;
    }

    public void draw(Graphics g) {
        int saved = sprite.currentPalette;
        if (palette >= 0) {
            sprite.setPalette(palette);
        }
        if (text != null) {
            sprite.drawString(g, text, x >> 8, y >> 8, Graphics.HCENTER | Graphics.VCENTER);
        } else if (type == 5) {
            sprite.paintFrame(g, params[2], x >> 8, y >> 8, 0, 0, 0);
        } else if (particleX != null) {
            for (int i = 0; i < particleX.length && i <= ticks; i++) {
                int f = frameAt(ticks - i);
                if (f >= 0) {
                    sprite.paintAnimFrame(g, anim, f, (x >> 8) + particleX[i], (y >> 8) + particleY[i], 0, 0, 0);
                }
            }
        } else {
            sprite.paintFrame(g, currentFrame(), x >> 8, y >> 8, 0, 0, 0);
        }
        sprite.setPalette(saved);
    }
}
