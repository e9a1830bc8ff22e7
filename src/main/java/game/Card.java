package game;

import engine.core.app.GameCanvas;

import javax.microedition.lcdui.Graphics;

// Pickups lying on the field, one row per pickup (xs/ys = world px of the pickup's base centre).
// rewardTypes: 1 title, 2 accessory, 3 shoes, 4 weapon, 5 armour, 6 item, 7/8/9 count of items
// 1/2/3, 10 silver.
public class Card {
    public static int[] ids = {0, 1, 2};
    public static int[] levels = {5, 1, 0};
    public static int[] xs = {276, 108, 372};
    public static int[] ys = {236, 212, 68};
    public static int[] flagIds = {-1, -1, -1};
    public static int[] rewardTypes = {9, 10, 4};
    public static int[] rewardValues = {3, 300, 1};
    public static boolean[] taken = new boolean[ids.length];

    public byte pickupId;

    public Card(byte pickupIndex) {
        this.pickupId = pickupIndex;
    }

    public static void resetAll() {
        for (int i = 0; i < taken.length; ++i) {
            taken[i] = false;
        }
    }

    public void draw() {
        if (taken[pickupId]) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        int sx = Stage.screenX(xs[pickupId]);
        int sy = Stage.screenY(ys[pickupId]);
        g.setColor(0x8B5A2B);
        g.fillRect(sx - 8, sy - 12, 16, 12);
        g.setColor(0xFFD700);
        g.drawRect(sx - 8, sy - 12, 15, 11);
        g.fillRect(sx - 2, sy - 8, 4, 4);
    }
}
