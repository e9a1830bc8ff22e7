package game;

import game.ui.DialogScene;

// The boss of level 22 (kind 3) or 39 (kind 4), placed at world px (x, y = feet). It always
// chases, reaches further and strikes harder and more often than a monster. A new boss takes the
// single enemy slot of the field (DialogScene.monsters of length 1).
public class Boss extends Monster {
    private static final String[] NAMES = {"\u5996\u5c06", "\u5996\u738b"};
    private static final int[] HP = {3000, 8000};
    private static final int[] ATTACK = {160, 320};
    private static final int[] DEFENSE = {40, 90};
    private static final int[] EXP = {800, 3000};
    private static final int[] LEVEL = {15, 30};
    private static final int[] COLOR = {0x8B0000, 0x4B0082};

    public Boss(DialogScene scene, int x, int y, byte kind) {
        super((byte) 0, (byte) 0, y / 24, x / 24, (byte) 1, scene);
        int k = kind - 3;
        this.kind = kind;
        this.boxWidth = 36;
        this.boxHeight = 40;
        this.posX = x;
        this.posY = y;
        this.name = NAMES[k];
        this.maxHealth = HP[k];
        this.health = HP[k];
        this.attack = ATTACK[k];
        this.defense = DEFENSE[k];
        this.exp = EXP[k];
        this.speed = 2;
        this.level = LEVEL[k];
        this.element = 3;
        this.color = COLOR[k];
        this.sight = 10000;
        this.reach = 10;
        this.strikeDelay = 18;
        if (scene.monsters != null && scene.monsters.length == 1) {
            scene.monsters[0] = this;
        }
    }
}
