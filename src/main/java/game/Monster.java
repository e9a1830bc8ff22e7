/*
 * Drives one field monster per tick: step runs AI, movement, animation and strike resolution in
 * that order, while updateTimers counts down the strike cooldown, the windup and the defeat delay.
 * The state field carries the cycle: updateAi starts a strike (2), and checkHit returns it to idle
 * once the windup has run out. takeDamage moves it to defeated (5), after which updates are
 * skipped and the monster leaves GameScreen.effects ten timer ticks later. The static halted flag
 * freezes every monster at once.
 */
package game;

import engine.core.map.Animation;
import engine.core.util.GameUtil;
import game.ui.DialogScene;
import game.ui.GameScreen;

// A field monster: kind = map tile - 21, placed on a 24 px cell. It wanders, chases the player
// in sight, stops at walls, strikes when adjacent and leaves the field when its health runs out.
// state: 0 idle, 1 walking, 2 striking, 5 defeated.
public class Monster extends Actor {
    public static Animation sharedAnim;
    /**
     * Shared by every monster: while set, none chooses a direction and a finishing strike deals no
     * damage.
     */
    public static boolean halted;

    /**
     * Stat tables indexed by kind, eight entries each; the constructor copies one column.
     */
    private static final String[] NAMES = {"\u91ce\u72fc", "\u5c71\u732a", "\u6bd2\u86c7", "\u8759\u8760",
            "\u9ab7\u9ac5", "\u6811\u5996", "\u77f3\u602a", "\u706b\u72d0"};
    private static final int[] HP = {200, 260, 330, 420, 520, 640, 780, 950};
    private static final int[] ATTACK = {40, 50, 60, 75, 90, 110, 130, 150};
    private static final int[] DEFENSE = {5, 8, 12, 16, 20, 25, 30, 36};
    private static final int[] EXP = {12, 16, 22, 30, 40, 52, 66, 84};
    private static final int[] SPEED = {1, 2, 1, 2, 1, 2, 2, 2};
    private static final int[] LEVEL = {1, 2, 3, 4, 6, 8, 10, 12};
    private static final byte[] ELEMENT = {0, 1, 2, 3, 0, 1, 2, 3};
    private static final int[] COLOR = {0x8C8C8C, 0x8B5A2B, 0x2E8B57, 0x483D8B, 0xE0E0D0, 0x228B22, 0x708090, 0xFF6A00};
    private static final int CELL = 24;

    public int kind;
    protected int attack;
    protected int defense;
    protected int exp;
    protected int speed;
    /**
     * Chase range, as the sum of horizontal and vertical distance in px.
     */
    protected int sight = 96;
    /**
     * Largest gap in px on each axis that still counts as adjacent.
     */
    protected int reach = 4;
    protected int strikeDelay = 30;
    /**
     * -1 for standing, otherwise a facing code: 0 up, 1 down, 2 left, 3 right.
     */
    private int moveDir = -1;
    private int moveTicks;
    private int cooldown;
    private int windup;
    private int animTicks;
    private int deadTicks;

    /**
     * x centres the box in its cell and y is the box bottom on the cell's last pixel row: row 2,
     * col 3 gives posX 74, posY 71.
     */
    public Monster(byte kind, byte unused, int row, int col, byte facing, DialogScene scene) {
        super(scene);
        this.kind = kind;
        this.boxWidth = 20;
        this.boxHeight = 24;
        this.posX = col * CELL + (CELL - boxWidth) / 2;
        this.posY = row * CELL + CELL - 1;
        this.facing = facing;
        this.name = NAMES[kind];
        this.maxHealth = HP[kind];
        this.health = HP[kind];
        this.attack = ATTACK[kind];
        this.defense = DEFENSE[kind];
        this.exp = EXP[kind];
        this.speed = SPEED[kind];
        this.level = LEVEL[kind];
        this.element = ELEMENT[kind];
        this.color = COLOR[kind];
    }

    /**
     * Only the bottom 8 px of the box meet the 12 px wall grid: nx 30, ny 47 checks row 3, columns
     * 2-4. Leaving the grid or overlapping the player's full box also blocks.
     */
    private boolean blocked(int nx, int ny) {
        boolean[][] walls = scene.map.walls;
        int top = (ny - 8) / 12;
        int bottom = ny / 12;
        int left = nx / 12;
        int right = (nx + boxWidth - 1) / 12;
        // Checked before indexing, since integer division turns small negative coordinates into
        // cell 0.
        if (nx < 0 || ny - 8 < 0 || bottom >= walls.length || right >= walls[0].length) {
            return true;
        }
        for (int r = top; r <= bottom; ++r) {
            for (int c = left; c <= right; ++c) {
                if (walls[r][c]) {
                    return true;
                }
            }
        }
        ItemEffects p = DialogScene.player;
        return nx < p.posX + p.boxWidth && p.posX < nx + boxWidth && ny - boxHeight < p.posY && p.posY - p.boxHeight < ny;
    }

    private boolean nextToPlayer() {
        ItemEffects p = DialogScene.player;
        // Gaps are negative while the boxes overlap; with posX 74 (right edge 93) and player posX
        // 98, gapX is 4, still within reach.
        int gapX = Math.max(p.posX - (posX + boxWidth), posX - (p.posX + p.boxWidth));
        int gapY = Math.max(p.posY - p.boxHeight - posY, posY - boxHeight - p.posY);
        return gapX <= reach && gapY <= reach;
    }

    private void facePlayer(int dx, int dy) {
        if (Math.abs(dx) > Math.abs(dy)) {
            facing = (byte) (dx < 0 ? 2 : 3);
        } else {
            facing = (byte) (dy < 0 ? 0 : 1);
        }
    }

    public void updateAi() {
        if (state == 5 || halted || !canMove || state == 2) {
            moveDir = -1;
            return;
        }
        ItemEffects p = DialogScene.player;
        int dx = p.posX + p.boxWidth / 2 - (posX + boxWidth / 2);
        int dy = p.posY - posY;
        // Adjacency beats sight, and sight beats wandering; a player with no hp is neither struck
        // nor chased.
        if (p.hp > 0 && nextToPlayer()) {
            moveDir = -1;
            facePlayer(dx, dy);
            if (cooldown <= 0) {
                state = 2;
                windup = 8;
            }
        } else if (p.hp > 0 && Math.abs(dx) + Math.abs(dy) <= sight) {
            facePlayer(dx, dy);
            moveDir = facing;
        } else if (--moveTicks <= 0) {
            moveDir = GameUtil.randomInt(-1, 3);
            moveTicks = GameUtil.randomInt(10, 40);
            if (moveDir >= 0) {
                facing = (byte) moveDir;
            }
        }
    }

    public void updateMove() {
        if (state == 5 || state == 2) {
            return;
        }
        if (moveDir < 0 || halted || !canMove) {
            state = 0;
            return;
        }
        int nx = posX + (moveDir == 2 ? -speed : moveDir == 3 ? speed : 0);
        int ny = posY + (moveDir == 0 ? -speed : moveDir == 1 ? speed : 0);
        // Zeroing moveTicks makes a wandering monster pick a new direction on the next tick.
        if (blocked(nx, ny)) {
            moveDir = -1;
            moveTicks = 0;
            state = 0;
            return;
        }
        posX = nx;
        posY = ny;
        state = 1;
    }

    public void updateAnimation() {
        animTicks++;
        // Walking alternates frames 0 and 1 every four ticks; striking shows frame 2.
        bodyFrame = state == 1 ? (animTicks >> 2) & 1 : state == 2 ? 2 : 0;
    }

    public void updateTimers() {
        super.updateTimers();
        if (cooldown > 0) {
            --cooldown;
        }
        if (windup > 0) {
            --windup;
        }
        // The equality fires removal once, on the tenth tick after defeat.
        if (state == 5 && ++deadTicks == 10) {
            removeFromList();
        }
    }

    public void checkHit() {
        // A strike resolves only after updateTimers has run the windup of 8 down to 0, and it
        // lands only if the player is still adjacent then.
        if (state != 2 || windup > 0) {
            return;
        }
        state = 0;
        cooldown = strikeDelay;
        if (!halted && DialogScene.player.hp > 0 && nextToPlayer()) {
            DialogScene.player.takeDamage(attack, this);
        }
    }

    public void step() {
        updateAi();
        updateMove();
        updateAnimation();
        checkHit();
    }

    public void takeDamage(int amount, Actor source) {
        if (state == 5) {
            return;
        }
        // Defense is subtracted first: 100 against kind 2 passes 88 on.
        super.takeDamage(amount - defense, source);
        scene.firstFrame = true;
        scene.loadFrom(this);
        // State 5 makes later hits return early, so experience is granted only once.
        if (health <= 0) {
            state = 5;
            moveDir = -1;
            DialogScene.player.addExperience(exp);
        }
    }

    // A defeated monster from GameScreen.effects is taken out of the list; slots in
    // DialogScene.monsters stay filled (the field loops need every entry) and keep state 5.
    private void removeFromList() {
        for (int i = 0; i < GameScreen.effectCount; ++i) {
            if (GameScreen.effects[i] == this) {
                // Later entries shift down one slot and their index is rewritten to match.
                for (int j = i; j < GameScreen.effectCount - 1; ++j) {
                    GameScreen.effects[j] = GameScreen.effects[j + 1];
                    GameScreen.effects[j].index = j;
                }
                GameScreen.effects[--GameScreen.effectCount] = null;
                return;
            }
        }
    }

    /**
     * A defeated monster stays in the list for ten ticks but draws no shadow, overlay or name tag.
     */
    public void drawShadow() {
        if (state != 5) {
            super.drawShadow();
        }
    }

    public void drawOverlay() {
        if (state != 5) {
            super.drawOverlay();
        }
    }

    public void drawNameTag() {
        if (state != 5) {
            super.drawNameTag();
        }
    }
}
