package game;

import engine.core.app.GameCanvas;
import game.ui.DialogScene;

import javax.microedition.lcdui.Graphics;

// A solid field prop made by GameScreen.addFrame(x, y, w, h) (top-left and size in world px;
// posY = its base line, used for depth), plus the quest state: stages by quest, 0 = locked.
public class Choice {
    public static int[] stages = new int[10];
    public static int[] activeQuests = new int[10];
    public static int[] heights = {0};
    public static int[] primaryMarks = {0};
    public static int[] secondaryMarks = {0};

    public int x;
    public int posY;
    public int width;
    public int height;
    public int type;
    public int id;
    private int drawX;
    private int drawY;

    public Choice(DialogScene scene, int x, int y, int w, int h) {
        this.x = x;
        this.posY = y + h;
        this.width = w;
        this.height = h;
        this.id = DialogScene.choiceCount;
    }

    public static void resetAll() {
        for (int i = 0; i < stages.length; ++i) {
            stages[i] = 0;
            activeQuests[i] = 0;
        }
    }

    public static int countUnlocked() {
        int n = 0;
        for (int i = 0; i < stages.length; ++i) {
            if (stages[i] > 0) {
                activeQuests[n++] = i;
            }
        }
        return n;
    }

    // Keeps the player's feet (the lowest 8 px of its box) out of the prop, pushing them back
    // along the shortest way.
    public void update() {
        ItemEffects p = DialogScene.player;
        int toLeft = p.posX + p.boxWidth - x;
        int toRight = x + width - p.posX;
        int toTop = p.posY - (posY - height);
        int toBottom = posY - (p.posY - 8);
        if (toLeft <= 0 || toRight <= 0 || toTop <= 0 || toBottom <= 0) {
            return;
        }
        int least = Math.min(Math.min(toLeft, toRight), Math.min(toTop, toBottom));
        if (least == toLeft) {
            p.posX -= toLeft;
        } else if (least == toRight) {
            p.posX += toRight;
        } else if (least == toTop) {
            p.posY -= toTop;
        } else {
            p.posY += toBottom;
        }
    }

    // Props are still pictures of one type without minimap marks, so there is nothing to step.
    public void animate() {
    }

    public void beginDraw() {
        drawX = Stage.screenX(x);
        drawY = Stage.screenY(posY - height);
    }

    public void drawBody() {
        Graphics g = GameCanvas.graphics;
        g.setColor(0xC0A060);
        g.fillRect(drawX, drawY, width, height);
        g.setColor(0x604020);
        g.drawRect(drawX, drawY, width - 1, height - 1);
    }

    public void endDraw() {
    }

    // The depth pass (beginDraw/drawBody/endDraw) draws the prop; type 0 has no mark to add here.
    public void draw() {
    }
}
