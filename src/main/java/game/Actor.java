/*
 * Keeps the position, box, health and facing shared by everything that walks on the field, with
 * per-frame hooks that do nothing here until a subclass overrides them. Positions are world px
 * with posY at the feet, so the box spans posY-boxHeight..posY. beginDraw turns that box into
 * screen coordinates in drawX/drawY through Stage, and drawBody and drawOverlay read those fields,
 * so beginDraw must run first when drawing. takeDamage starts hurtTimer, which drives both the
 * body blink and the rising damage number until updateTimers counts it down.
 */
package game;

import engine.core.app.GameCanvas;
import game.ui.DialogScene;

import javax.microedition.lcdui.Graphics;

// Base of everything that walks on the field: the player, monsters and bosses.
// Box = posX..posX+boxWidth, posY-boxHeight..posY (posY = feet).
public class Actor {
    public DialogScene scene;
    public int posX;
    public int posY;
    public int boxWidth = 20;
    public int boxHeight = 32;
    public int depthOffset;
    public int bodyFrame;
    public int index;
    public byte facing;
    public boolean locked;
    public boolean canMove = true;
    public int state;
    public String name;
    public byte element;
    public int maxHealth;
    public int health;
    public int level;
    public int eventId = -1;
    public int color = 0xC04040;
    public int hurtTimer;
    public int lastDamage;
    public int drawX;
    public int drawY;

    public Actor(DialogScene scene) {
        this.scene = scene;
    }

    public void tick() {
        // A locked actor loses movement here, and nothing in this class sets canMove back to true.
        if (locked) {
            canMove = false;
        }
    }

    public void updateState() {
    }

    public void updateMove() {
    }

    public void updateAnimation() {
    }

    public void updateEffects() {
    }

    public void updateTimers() {
        if (hurtTimer > 0) {
            --hurtTimer;
        }
    }

    public void updateAi() {
    }

    public void updateCollision() {
    }

    public void checkHit() {
    }

    public void updateStatus() {
    }

    public void step() {
    }

    public void takeDamage(int amount, Actor source) {
        // Every hit costs at least 1 health, so a zero or negative amount still registers. Health
        // stops at 0, and the 8-tick hurtTimer drives the blink and the damage popup.
        if (amount < 1) {
            amount = 1;
        }
        health -= amount;
        if (health < 0) {
            health = 0;
        }
        lastDamage = amount;
        hurtTimer = 8;
    }

    public boolean overlaps(int left, int top, int w, int h) {
        // The comparisons are strict, so boxes that only share an edge don't overlap. For example,
        // posX 100 with boxWidth 20 against left 120 gives 100 < 140 true but 120 < 120 false, so
        // there is no hit.
        return posX < left + w && left < posX + boxWidth && posY - boxHeight < top + h && top < posY;
    }

    public int centerX() {
        return posX + boxWidth / 2;
    }

    public void beginDraw() {
        drawX = Stage.screenX(posX);
        drawY = Stage.screenY(posY - boxHeight);
    }

    public void drawBody(int frame) {
        // States 5 to 7 draw no body.
        if (state >= 5 && state <= 7) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        // While hurt, odd ticks paint white, so the body blinks every other frame.
        g.setColor(hurtTimer > 0 && (hurtTimer & 1) == 1 ? 0xFFFFFF : color);
        g.fillRect(drawX, drawY, boxWidth, boxHeight);
        g.setColor(0);
        g.drawRect(drawX, drawY, boxWidth - 1, boxHeight - 1);
        // Facing 2 puts the eye at the left edge, facing 3 at the right edge and other facings in
        // the centre. Facing 0 draws no eye at all.
        int eyeX = facing == 2 ? drawX + 2 : facing == 3 ? drawX + boxWidth - 6 : drawX + boxWidth / 2 - 2;
        if (facing != 0) {
            // frame & 1 drops the eye 1 px on odd frames.
            g.fillRect(eyeX, drawY + 6 + (frame & 1), 4, 4);
        }
    }

    public void drawBody() {
        beginDraw();
        drawBody(bodyFrame);
        endDraw();
    }

    public void drawOverlay() {
        // The bar shows only once damage has been taken. Its width is boxWidth * health /
        // maxHealth, multiplied before dividing: 20 * 30 / 120 = 5 px.
        if (maxHealth > 0 && health < maxHealth) {
            Graphics g = GameCanvas.graphics;
            g.setColor(0);
            g.fillRect(drawX, drawY - 5, boxWidth, 3);
            g.setColor(0xE02020);
            g.fillRect(drawX, drawY - 5, boxWidth * health / maxHealth, 3);
        }
    }

    public void endDraw() {
    }

    public void drawShadow() {
        Graphics g = GameCanvas.graphics;
        g.setColor(0x202020);
        // The shadow is an ellipse 4 px wider than the box, centred on the feet line.
        g.fillArc(Stage.screenX(posX) - 2, Stage.screenY(posY) - 4, boxWidth + 4, 8, 0, 360);
    }

    public void drawDetails() {
    }

    public void drawHitEffects() {
        if (hurtTimer > 0) {
            Graphics g = GameCanvas.graphics;
            g.setColor(0xFFFF00);
            // The number rises 2 px per tick: at hurtTimer 8 it sits 8 px above the head, and at 1
            // it sits 22 px above.
            g.drawString(String.valueOf(lastDamage), Stage.screenX(centerX()), Stage.screenY(posY - boxHeight) - 8 - (8 - hurtTimer) * 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public void drawNameTag() {
        if (name != null) {
            Graphics g = GameCanvas.graphics;
            g.setColor(0xFFFFFF);
            g.drawString(name, Stage.screenX(centerX()), Stage.screenY(posY - boxHeight) - 6, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
