/*
 * Runs the player: walking against the map's 12-px wall grid, dashing, charging, guarding, a
 * five-step attack combo, skill casts, healing items, levelling, saving and many draw layers. The
 * static methods reset, resetStage, updateShared and updateEvents all act on the one instance held
 * in DialogScene.player. Each frame the update methods advance timers that checkHit, updateCast
 * and the draw methods read. An attack step therefore hits only on the frame its actionTimer is 3,
 * and a cast lands only when castTimer reaches 6. A hit sets stunTimer to 30 and invincible
 * together, and updateDamage lifts invincibility when the stun runs out.
 */
package game;

import engine.core.app.GameCanvas;
import engine.core.util.GameUtil;
import engine.core.world.MapData;
import game.item.ItemBag;
import game.item.WorldMap;
import game.ui.DialogScene;
import game.ui.GameScreen;

import javax.microedition.lcdui.Graphics;

// The player. actionState: 0 idle, 1 walk, 2 charge, 3 guard, 4 dash, 20-24 attack combo.
// mode: 0 stand, 1 walk, 2 attack or cast, 4 hurt.
public class ItemEffects extends Actor {
    public static final int WALK_STEP = 4;
    public static final int DASH_STEP = 10;
    /**
     * A dash costs this much energy, paid in setAction(4). CHARGE_COST is paid when a charge is
     * released.
     */
    public static final int DASH_COST = 10;
    public static final int CHARGE_COST = 6;
    /**
     * Energy cap. updateRegen adds one point every 8 poseTimer ticks, so an empty bar refills in
     * 480 ticks.
     */
    public static final int MAX_ENERGY = 60;
    public static final int MAX_LEVEL = 60;
    /**
     * Indexed by level, each entry is the exp needed to leave that level. Slots 0 and MAX_LEVEL
     * stay 0, because the static loop fills only 1..59.
     */
    public static int[] expTable = new int[MAX_LEVEL + 1];
    public static int[] thresholds = {0, 15, 30, 45};
    /**
     * updateShared recomputes this from level: 1 below 20, 2 from 20 and 3 from 40.
     */
    public static int unlockedLevel = 1;
    public int money;
    public int hp;
    public int mp;
    public int actionTimer;
    public int poseTimer;
    public int score;
    public int deaths;
    public boolean invincible;
    public int pointsPending;
    public int mode;
    public int idleTicks;
    public int restTicks;
    public int queuedAction = -1;
    public int hitFlash;
    public byte specialEquipType;
    public int trainingPoints;
    public int freePoints;
    public int level = 1;
    public int exp;
    public int element;
    public int statusEffect;
    public int badgeType;
    public int power;
    public int vitality;
    public int agility;
    public int wisdom;
    public int energy;
    public int actionState;
    public int rideState;
    public boolean boosted;
    public int progress;
    public int stunTimer;
    public int comboCount;
    public byte comboDirection;
    public int status;
    public int statusTimer;
    public int effectTimer;
    public boolean auto;
    public int comboStep;
    public int comboTicks;
    public int walkTicks;
    public int chargeDamage;
    public int castId = -1;
    public int castTimer;
    public int attackPower;
    public int defensePower;
    public int knockDir = -1;
    public int pickupIndex = -1;
    public int itemAnim;
    public int itemAnimTimer;
    public int healAmount;
    public int healTimer;
    public int levelUpTimer;
    /**
     * Four slots for hit marks. A slot is free when its hitTime is 0; updateLayer(false) counts it
     * down and drawHitMarks draws it.
     */
    public int[] hitX = new int[4];
    public int[] hitY = new int[4];
    public int[] hitTime = new int[4];
    /**
     * The last three dash positions, newest in slot 0, drawn by drawTrailBack.
     */
    public int[] trailX = new int[3];
    public int[] trailY = new int[3];

    static {
        for (int i = 1; i < MAX_LEVEL; ++i) {
            // For example, level 1 needs 40 exp, level 2 needs 100 and level 10 needs 1300.
            expTable[i] = 10 * i * i + 30 * i;
        }
    }

    public ItemEffects(DialogScene scene, int x, int y, byte facing) {
        super(scene);
        posX = x;
        posY = y;
        this.facing = facing;
        color = 0x3060E0;
        name = "\u5c11\u4fa0";
        // The 18x30 box is set before newGame, so the player has its size from the start.
        updateBounds();
        newGame();
    }

    // hp and mp are filled by reset(), which runs before every new or restored game.
    private void newGame() {
        level = 1;
        exp = 0;
        money = 0;
        power = vitality = agility = wisdom = 5;
        freePoints = 0;
        trainingPoints = 0;
        score = 0;
        energy = MAX_ENERGY;
        specialEquipType = 0;
        element = badgeType = 0;
        statusEffect = 0;
        effectTimer = 0;
        pointsPending = 0;
        // resetState clears every action and status field, so a new game starts idle and able to
        // move.
        resetState();
    }

    public static void reset() {
        unlockedLevel = 1;
        ItemEffects p = DialogScene.player;
        // reset skips the player work when DialogScene.player is null.
        if (p != null) {
            p.newGame();
            // hp and mp are filled after newGame, so the maxima come from the freshly reset
            // attributes. Weapon and armour power are recomputed last.
            p.hp = Stats.maxHp(p);
            p.mp = Stats.maxMp(p);
            p.updateWeapon();
            p.updateArmor();
        }
    }

    public static void resetStage() {
        // There is no null check here, so the player must already exist.
        ItemEffects p = DialogScene.player;
        p.resetState();
        p.hp = Stats.maxHp(p);
        p.mp = Stats.maxMp(p);
        p.energy = MAX_ENERGY;
    }

    public static void updateShared() {
        ItemEffects p = DialogScene.player;
        // For example, level 25 gives 2 and level 40 gives 3.
        unlockedLevel = p.level >= 40 ? 3 : p.level >= 20 ? 2 : 1;
        // Each skill's charge climbs by one per call until it reaches its chargeMax. castSkill
        // needs the charge full and sets it back to 0.
        for (int i = 0; i < Quests.charge.length; ++i) {
            if (Quests.charge[i] < Quests.chargeMax[i]) {
                Quests.charge[i]++;
            }
        }
    }

    public static void updateEvents() {
        ItemEffects p = DialogScene.player;
        // The timer counts down only while positive, and the buff ends on the call that reaches 0.
        // An effectTimer of 300 therefore lasts 300 calls.
        if (p.effectTimer > 0 && --p.effectTimer == 0) {
            p.statusEffect = 0;
        }
    }

    public void setEnergy(byte e) {
        energy = e;
    }

    public void resetState() {
        actionState = 0;
        actionTimer = 0;
        mode = 0;
        state = 0;
        rideState = 0;
        status = 0;
        statusTimer = 0;
        stunTimer = 0;
        hitFlash = 0;
        hurtTimer = 0;
        invincible = false;
        castId = -1;
        castTimer = 0;
        comboCount = 0;
        comboStep = 0;
        progress = 0;
        boosted = false;
        knockDir = -1;
        queuedAction = -1;
        locked = false;
        canMove = true;
    }

    public void setAction(byte a) {
        actionState = a;
        actionTimer = 0;
        if (a == 4) {
            // Energy never drops below 0. canDash, not this method, is where the cost is checked.
            energy = Math.max(0, energy - DASH_COST);
            // All three trail slots start at the dash origin, so no old positions are drawn.
            trailX[0] = trailX[1] = trailX[2] = posX;
            trailY[0] = trailY[1] = trailY[2] = posY;
        } else if (a == 0) {
            // Going back to idle drops any charge and cancels a cast.
            progress = 0;
            boosted = false;
            castId = -1;
            castTimer = 0;
        }
    }

    public void setState(byte s) {
        actionState = s;
        actionTimer = 0;
        // Entering charge (state 2) restarts progress from 0.
        if (s == 2) {
            progress = 0;
            boosted = false;
        }
    }

    public void setState(byte s, boolean force) {
        // Without force, the state changes only while isBusy is false.
        if (force || !isBusy()) {
            setState(s);
        }
    }

    public void setMode(byte m) {
        mode = m;
    }

    public void setDirection(byte d) {
        facing = d;
    }

    public void updateBounds() {
        boxWidth = 18;
        boxHeight = 30;
        depthOffset = 0;
    }

    private boolean isBusy() {
        // The player is busy when dead, locked, stunned (status 1), still early in a hit
        // (stunTimer starts at 30, and 20 or more blocks), casting, dashing or in an attack step.
        return hp <= 0 || locked || status == 1 || stunTimer >= 20 || castId >= 0 || actionState == 4 || actionState >= 20;
    }

    // ---- items

    public void useHealItem() {
        ItemBag.consumeQuota((byte) 1, 1);
        // Heals 40% of max hp but never less than 50. Max hp 300 gives 120; max hp 100 gives 40,
        // raised to 50.
        heal(Math.max(50, Stats.maxHp(this) * 2 / 5), 0);
    }

    public void useManaItem() {
        ItemBag.consumeQuota((byte) 2, 1);
        // Restores 40% of max mp but never less than 30.
        heal(0, Math.max(30, Stats.maxMp(this) * 2 / 5));
    }

    public void useReviveItem() {
        heal(Stats.maxHp(this), Stats.maxMp(this));
        // A revive also clears the stun.
        status = 0;
        statusTimer = 0;
    }

    private void heal(int h, int m) {
        int max = Stats.maxHp(this);
        int before = hp;
        // Both values are capped at their maxima. healAmount is the hp actually gained, so a heal
        // at full hp shows no number in drawMessages.
        hp = Math.min(max, hp + h);
        mp = Math.min(Stats.maxMp(this), mp + m);
        healAmount = hp - before;
        healTimer = 20;
    }

    public boolean useFirstQuickItem() {
        // Use is refused when none are left, while stunned or dead, or at full hp, so no item is
        // wasted. The result tells whether one was used.
        if (ItemBag.healItemCount <= 0 || status == 1 || hp <= 0 || hp >= Stats.maxHp(this)) {
            return false;
        }
        useHealItem();
        return true;
    }

    public boolean useSecondQuickItem() {
        // Same guards as the first quick item, except that the full check is on mp.
        if (ItemBag.manaItemCount <= 0 || status == 1 || hp <= 0 || mp >= Stats.maxMp(this)) {
            return false;
        }
        useManaItem();
        return true;
    }

    public void playItemAnim(byte a) {
        itemAnim = a;
        itemAnimTimer = 12;
    }

    // ---- walking

    private boolean isFree(int nx, int ny) {
        MapData m = scene.map;
        // Without a wall grid, every position is free.
        if (m == null || m.walls == null || m.walls.length == 0) {
            return true;
        }
        // Only the feet strip is tested: posY-8..posY-1, inset 2 px on each side. The upper body
        // may overlap walls.
        int left = nx + 2;
        int right = nx + boxWidth - 3;
        int top = ny - 8;
        int bottom = ny - 1;
        return !isWall(m, left, top) && !isWall(m, right, top) && !isWall(m, left, bottom) && !isWall(m, right, bottom);
    }

    private static boolean isWall(MapData m, int px, int py) {
        // Anything left of or above the map counts as wall, and so does anything beyond the grid's
        // rows or a row's length.
        if (px < 0 || py < 0) {
            return true;
        }
        // Wall cells are 12 px square, so pixel (30, 50) is row 4, column 2.
        int row = py / 12;
        int col = px / 12;
        return row >= m.walls.length || col >= m.walls[row].length || m.walls[row][col];
    }

    // Moves up to n pixels in direction d, stopping at the first wall; returns the pixels moved.
    private int stepTowards(int d, int n) {
        int dx = d == 2 ? -1 : d == 3 ? 1 : 0;
        int dy = d == 0 ? -1 : d == 1 ? 1 : 0;
        int i = 0;
        // The actor moves one pixel at a time, so it stops flush against a wall instead of
        // stopping short or passing through.
        while (i < n && isFree(posX + dx, posY + dy)) {
            posX += dx;
            posY += dy;
            ++i;
        }
        return i;
    }

    public void move(byte dir) {
        // Charging (2) and guarding (3) keep the player in place, and so does any busy state.
        if (!canMove || isBusy() || actionState == 2 || actionState == 3) {
            return;
        }
        facing = dir;
        // Only the state is set here. updateWalk and updateAnimation turn it into mode and walk
        // frames.
        actionState = 1;
        mode = 1;
        stepTowards(dir, WALK_STEP);
    }

    public void stopMoving() {
        // Other states are left alone, so stopping during an attack doesn't cancel it.
        if (actionState == 1) {
            actionState = 0;
        }
        bodyFrame = 0;
    }

    public boolean canDash() {
        // A dash can start only from idle or walking.
        return hp > 0 && energy >= DASH_COST && canMove && !isBusy() && (actionState == 0 || actionState == 1);
    }

    public void enableAuto() {
        if (!auto) {
            auto = true;
            stopMoving();
        }
    }

    public void disableAuto() {
        auto = false;
    }

    public void performAction(int a) {
        queuedAction = -1;
        setAction((byte) a);
    }

    // ---- facing

    private int frontX() {
        // The probe point lies 18 px left or right of the box centre when facing sideways.
        // Otherwise it is horizontally centred.
        return posX + boxWidth / 2 + (facing == 2 ? -18 : facing == 3 ? 18 : 0);
    }

    private int frontY() {
        // Vertically it starts 6 px above the feet, then moves 18 px up for facing 0 or 14 px down
        // for facing 1.
        return posY - 6 + (facing == 0 ? -18 : facing == 1 ? 14 : 0);
    }

    public int facingCell() {
        MapData m = scene.map;
        int fx = frontX();
        int fy = frontY();
        // The bounds check uses 12-px wall rows, but the index counts 24-px cells row by row. For
        // example, fx 50 and fy 60 with 10 columns give 2 * 10 + 2 = 22.
        if (m == null || m.walls == null || fx < 0 || fy < 0 || fy / 12 >= m.walls.length || fx / 24 >= m.columns) {
            return -1;
        }
        return fy / 24 * m.columns + fx / 24;
    }

    private int cardInFront() {
        int fx = frontX();
        int fy = frontY();
        for (int k = 0; k < GameScreen.cardCount; ++k) {
            int id = GameScreen.cardItems[k].pickupId;
            // A pickup matches when the probe is within 16 px of its base centre horizontally and
            // from 24 px above to 10 px below it. Taken pickups are skipped. The result is an
            // index into GameScreen.cardItems, not the pickup id.
            if (!Card.taken[id] && fx >= Card.xs[id] - 16 && fx <= Card.xs[id] + 16 && fy >= Card.ys[id] - 24 && fy <= Card.ys[id] + 10) {
                return k;
            }
        }
        return -1;
    }

    public int facingObject() {
        int k = cardInFront();
        if (k < 0) {
            return -1;
        }
        int id = GameScreen.cardItems[k].pickupId;
        int t = Card.rewardTypes[id];
        // 999 marks a pickup that can't be taken. That happens for types 2-6 when the bag already
        // holds 50 entries, and for item counts 7-9 when ItemBag.canAdd refuses item t - 6.
        if (t >= 2 && t <= 6 && ItemBag.count >= 50 || t >= 7 && t <= 9 && !ItemBag.canAdd((byte) (t - 6), Card.rewardValues[id])) {
            return 999;
        }
        return k;
    }

    // ---- per-frame phases in DialogScene.runFrame order

    // The camera already follows in DialogScene.updateScene; a second update would undo its shake.
    public void refreshView() {
    }

    public void handleInput() {
        // While charging, letting go of the attack key (held is neither -5 nor 53) fires the
        // charged attack.
        if (actionState == 2 && GameCanvas.held != -5 && GameCanvas.held != 53) {
            releaseCharge();
            return;
        }
        // Charging, auto mode, a running script or flag 13 or 6 all block a new attack.
        if (actionState == 2 || auto || scene.scriptActive || GameScreen.getFlag(13) > 0 || GameScreen.getFlag(6) > 0) {
            return;
        }
        // Only a press of one of those two key codes goes on.
        if (GameCanvas.keyCode != -5 && GameCanvas.keyCode != 53) {
            return;
        }
        int cell = facingCell();
        // When the player faces a pickup or an event cell, the press goes to that instead of an
        // attack.
        if (pickupIndex >= 0 || cell >= 0 && cell < WorldMap.eventIds.length && WorldMap.eventIds[cell] >= 0) {
            return;
        }
        // From the 5th frame of steps 20-23, a press chains into the next step even though isBusy
        // is true. Step 24 can't chain.
        boolean chain = actionState >= 20 && actionState < 24 && actionTimer >= 5;
        if (hp <= 0 || locked || status == 1 || castId >= 0 || !chain && isBusy()) {
            return;
        }
        // In mid-combo the next step is actionState - 19, so 21 leads to step 2. From rest, a
        // press within 16 idle ticks continues from comboStep up to step 4; otherwise the combo
        // restarts at 0.
        startAttack(actionState >= 20 ? actionState - 19 : idleTicks < 16 && comboStep < 4 ? comboStep + 1 : 0, 0);
    }

    private void startAttack(int step, int bonus) {
        comboStep = step;
        chargeDamage = bonus;
        actionState = 20 + step;
        actionTimer = 0;
        mode = 2;
        idleTicks = 0;
    }

    private void releaseCharge() {
        // The bonus is 3% per charge frame, counting at most 45 frames, plus 100% when boosted.
        // Progress 30 gives 90, so checkHit deals 190% of attack power.
        int bonus = Math.min(progress, 45) * 3;
        if (boosted) {
            bonus += 100;
        }
        energy = Math.max(0, energy - CHARGE_COST);
        progress = 0;
        boosted = false;
        startAttack(0, bonus);
    }

    // A double tap (DialogScene.trackCombo) must follow within 12 frames in the same facing.
    public void updateCombo() {
        // The double tap is dropped after more than 12 frames or when the facing changes.
        if (comboCount > 0 && (++comboTicks > 12 || facing != comboDirection)) {
            comboCount = 0;
        }
        if (comboCount == 0) {
            comboTicks = 0;
        }
    }

    public void updateLayer(boolean front) {
        if (!front) {
            // Each call ages only one set of timers: false ages the hit marks and true ages the
            // item animation. Both calls are needed for both to run down.
            for (int i = 0; i < hitTime.length; ++i) {
                if (hitTime[i] > 0) {
                    hitTime[i]--;
                }
            }
        } else if (itemAnimTimer > 0) {
            itemAnimTimer--;
        }
    }

    public void updateMove() {
        if (actionState != 4) {
            return;
        }
        // The trail shifts back one slot, and the current position goes into slot 0.
        trailX[2] = trailX[1];
        trailY[2] = trailY[1];
        trailX[1] = trailX[0];
        trailY[1] = trailY[0];
        trailX[0] = posX;
        trailY[0] = posY;
        ++actionTimer;
        // A dash lasts at most 6 frames of 10 px, so at most 60 px. It ends early when a wall
        // stops a step short.
        if (stepTowards(facing, DASH_STEP) < DASH_STEP || actionTimer >= 6) {
            setAction((byte) 0);
        }
    }

    public void updateCast() {
        if (castId < 0) {
            return;
        }
        // The effect lands once, on the 6th tick. The cast then ends on the 14th.
        if (++castTimer == 6) {
            int lvl = Quests.DAMAGE_LEVELS[castId];
            // Damage level 0 means a support skill. Id 7 gives statusEffect 22 for 300 ticks,
            // which halves damage taken; the other ids heal 30% of max hp.
            if (lvl == 0) {
                if (castId == 7) {
                    statusEffect = 22;
                    effectTimer = 300;
                } else {
                    heal(Stats.maxHp(this) * 3 / 10, 0);
                }
            } else {
                // For example, attackPower 100, spirit 5 and level 2 give (50 + 40) * 3 / 2 = 135.
                int dmg = (attackPower / 2 + Stats.getSpirit() * 8) * (1 + lvl) / 2;
                int cx = centerX();
                int cy = posY - boxHeight / 2;
                if (castId == 10) {
                    // Id 10 hits the whole 240x320 view, starting from the camera origin.
                    hitTargets(DialogScene.cameraX, DialogScene.cameraY, 240, 320, dmg);
                } else if (castId == 0 || castId == 1 || castId == 2 || castId == 5) {
                    // Ids 0, 1, 2 and 5 hit a 96-by-32 strip reaching 96 px ahead of the centre.
                    // Every other id hits a 128-px square centred on the player.
                    int ax = facing == 2 ? cx - 96 : facing == 3 ? cx : cx - 16;
                    int ay = facing == 0 ? cy - 96 : facing == 1 ? cy : cy - 16;
                    hitTargets(ax, ay, facing < 2 ? 32 : 96, facing < 2 ? 96 : 32, dmg);
                } else {
                    hitTargets(cx - 64, cy - 64, 128, 128, dmg);
                }
            }
        }
        if (castTimer >= 14) {
            castId = -1;
            castTimer = 0;
            mode = 0;
        }
    }

    public boolean castSkill(int id, boolean free) {
        // An unknown id, auto mode, a busy player or an uncharged skill is refused before anything
        // is spent.
        if (id < 0 || id >= Quests.chargeMax.length || auto || isBusy() || Quests.charge[id] < Quests.chargeMax[id]) {
            return false;
        }
        int cost = Quests.MP_COSTS[id];
        // free skips the mp cost, but the charge is still used up.
        if (!free) {
            if (mp < cost) {
                return false;
            }
            mp -= cost;
        }
        Quests.charge[id] = 0;
        stopMoving();
        castId = id;
        castTimer = 0;
        mode = 2;
        return true;
    }

    public void updateGuard() {
        // A guard ends after 30 frames.
        if (actionState == 3 && ++actionTimer >= 30) {
            setAction((byte) 0);
        }
    }

    public void updateAttack() {
        if (actionState == 2) {
            // Charge progress stops at 60, although releaseCharge counts no more than 45.
            if (progress < 60) {
                ++progress;
            }
            return;
        }
        // Each attack step lasts 9 frames, and checkHit strikes on the 3rd.
        if (actionState >= 20 && actionState <= 24 && ++actionTimer >= 9) {
            actionState = 0;
            actionTimer = 0;
            mode = 0;
        }
    }

    public void updateAnimation() {
        ++poseTimer;
        if (hurtTimer > 0) {
            --hurtTimer;
        }
        if (healTimer > 0) {
            --healTimer;
        }
        if (actionState == 1) {
            // Walking cycles frames 0-3, changing every 4 ticks. Attacks step through frames 4, 5
            // and 6 as actionTimer / 3 rises.
            bodyFrame = walkTicks / 4 % 4;
        } else if (actionState >= 20) {
            bodyFrame = 4 + actionTimer / 3;
        } else {
            bodyFrame = 0;
        }
    }

    public void updateItems() {
        int maxHp = Stats.maxHp(this);
        int maxMp = Stats.maxMp(this);
        // hp and mp are pulled back inside maxima that may have fallen since they were set.
        if (hp > maxHp) {
            hp = maxHp;
        }
        if (mp > maxMp) {
            mp = maxMp;
        }
    }

    public void takeDamage(int amount, Actor source) {
        if (hp <= 0 || invincible) {
            return;
        }
        // Half the defence is taken off first. A guard facing the source then quarters what is
        // left, buff 22 halves it, and at least 1 always lands. For example, 100 against defence
        // 40 while guarding gives (100 - 20) / 4 = 20.
        int dmg = amount - defensePower / 2;
        if (actionState == 3 && source != null && facesTowards(source)) {
            dmg /= 4;
        }
        if (statusEffect == 22) {
            dmg /= 2;
        }
        if (dmg < 1) {
            dmg = 1;
        }
        hp = Math.max(0, hp - dmg);
        lastDamage = dmg;
        hurtTimer = 16;
        hitFlash = 1;
        stunTimer = 30;
        restTicks = 0;
        mode = 4;
        // invincible lasts until updateDamage runs stunTimer down from 30.
        invincible = true;
        // A guard survives the hit; any other action, and any cast, is cancelled.
        if (actionState != 3) {
            actionState = 0;
            castId = -1;
            castTimer = 0;
        }
        if (source != null) {
            int dx = centerX() - source.centerX();
            int dy = posY - source.posY;
            // The push goes away from the source along the larger axis. A source to the right (dx
            // < 0) gives direction 2, left.
            knockDir = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1);
        }
        // A hit of half max hp or more also stuns for 45 frames.
        if (dmg * 2 >= Stats.maxHp(this)) {
            status = 1;
            statusTimer = 45;
        }
    }

    private boolean facesTowards(Actor a) {
        int dx = a.centerX() - centerX();
        int dy = a.posY - posY;
        return facing == 0 && dy < 0 || facing == 1 && dy > 0 || facing == 2 && dx < 0 || facing == 3 && dx > 0;
    }

    public void updateDamage() {
        if (hp <= 0) {
            // Death is handled once. invincible together with stunTimer 0 means it has already
            // been done.
            if (!invincible || stunTimer > 0) {
                invincible = true;
                stunTimer = 0;
                actionState = 0;
                castId = -1;
                mode = 4;
            }
            return;
        }
        // Invincibility ends on the tick the stun reaches 0.
        if (stunTimer > 0 && --stunTimer == 0) {
            invincible = false;
        }
        // The hurt pose stays until stunTimer falls below 20.
        if (mode == 4 && stunTimer < 20) {
            mode = 0;
        }
    }

    public void updateRegen() {
        if (hp <= 0) {
            return;
        }
        if (energy < MAX_ENERGY && poseTimer % 8 == 0) {
            ++energy;
        }
        // Regeneration starts only after more than 90 rest ticks, then comes every 30th tick: 1
        // plus 2% of max hp, and 1 plus 2.5% of max mp.
        if (restTicks > 90 && restTicks % 30 == 0) {
            hp = Math.min(Stats.maxHp(this), hp + 1 + Stats.maxHp(this) / 50);
            mp = Math.min(Stats.maxMp(this), mp + 1 + Stats.maxMp(this) / 40);
        }
    }

    public void checkHit() {
        if (actionState < 20 || actionState > 24 || actionTimer != 3) {
            return;
        }
        // Each combo step adds 15%, the charge bonus adds its percent, and GameUtil.randomInt adds
        // a random extra between 0 and attackPower / 5. Attack 100 at step 2 gives 130 plus that
        // extra.
        int dmg = attackPower * (100 + 15 * comboStep + chargeDamage) / 100 + GameUtil.randomInt(0, attackPower / 5);
        // Facing up or down, the hitbox is the box width plus 12, and 30 tall. Facing sideways, it
        // is 32 wide and as tall as the box.
        int w = facing < 2 ? boxWidth + 12 : 32;
        int h = facing < 2 ? 30 : boxHeight;
        int left = facing == 2 ? posX - 28 : facing == 3 ? posX + boxWidth - 4 : posX - 6;
        int top = facing == 0 ? posY - boxHeight - 26 : facing == 1 ? posY - 8 : posY - boxHeight;
        hitTargets(left, top, w, h, dmg);
    }

    private void hitTargets(int left, int top, int w, int h, int dmg) {
        if (scene.monsters != null) {
            for (int i = 0; i < scene.monsters.length; ++i) {
                hit(scene.monsters[i], left, top, w, h, dmg);
            }
        }
        // Field effects are hit too, through the same Actor.overlaps test.
        for (int i = 0; i < GameScreen.effectCount; ++i) {
            hit(GameScreen.effects[i], left, top, w, h, dmg);
        }
    }

    private void hit(Actor t, int left, int top, int w, int h, int dmg) {
        // Empty slots, things without health and the already dead are skipped, so each kill adds
        // to score once.
        if (t == null || t.maxHealth <= 0 || t.health <= 0 || !t.overlaps(left, top, w, h)) {
            return;
        }
        t.takeDamage(Math.max(1, dmg), this);
        // The mark goes into the first free slot. When all four are in use, the hit gets no mark.
        for (int i = 0; i < hitTime.length; ++i) {
            if (hitTime[i] == 0) {
                hitX[i] = t.centerX();
                hitY[i] = t.posY - t.boxHeight / 2;
                hitTime[i] = 6;
                break;
            }
        }
        if (t.health <= 0) {
            ++score;
        }
    }

    public void addExperience(int n) {
        if (level >= MAX_LEVEL || n <= 0) {
            return;
        }
        int before = level;
        exp += n;
        // Leftover exp carries over through several levels. Level 1 with 150 exp pays 40, then
        // 100, ending at level 3 with 10. Each level gives 5 free points and 2 training points.
        while (level < MAX_LEVEL && exp >= expTable[level]) {
            exp -= expTable[level];
            ++level;
            freePoints += 5;
            trainingPoints += 2;
        }
        // At the level cap, exp is zeroed.
        if (level >= MAX_LEVEL) {
            exp = 0;
        }
        // A level-up refills hp and mp and starts the 40-tick popup.
        if (level > before) {
            levelUpTimer = 40;
            hp = Stats.maxHp(this);
            mp = Stats.maxMp(this);
        }
    }

    public void updateLevel() {
        // pointsPending is 1 whenever free points remain to spend.
        pointsPending = freePoints > 0 ? 1 : 0;
        if (levelUpTimer > 0) {
            --levelUpTimer;
        }
    }

    public void updatePickup() {
        pickupIndex = cardInFront();
    }

    public void updateStatus() {
        if (statusTimer > 0 && --statusTimer == 0) {
            status = 0;
        }
        if (hp > 0 && status == 1) {
            // Status 1 holds a living player in place. Otherwise movement returns, unless the
            // player is locked.
            canMove = false;
        } else if (!locked) {
            canMove = true;
        }
    }

    public void updateMotion() {
        if (knockDir >= 0) {
            // Knockback moves 3 px a frame while stunTimer is 20 or more, then ends.
            if (stunTimer >= 20) {
                stepTowards(knockDir, 3);
            } else {
                knockDir = -1;
            }
        }
    }

    public void updateWeapon() {
        attackPower = Stats.getAttack(this);
    }

    public void updateArmor() {
        defensePower = Stats.getDefense(this);
        // element and badgeType both follow the special equipment type.
        element = specialEquipType;
        badgeType = element;
    }

    public void updateWalk() {
        mode = actionState == 1 ? 1 : 0;
        // walkTicks counts consecutive walking frames and goes back to 0 on a stop.
        walkTicks = mode == 1 ? walkTicks + 1 : 0;
    }

    public void resetFlash() {
        hitFlash = 0;
        hurtTimer = 0;
    }

    // ---- save

    private int[] saveValues() {
        // The order here fixes the save keys: value i is stored under (3763 + 12i) << 4 | 4.
        // loadPlayer reads back in the same order, so reordering would mix up saves.
        return new int[] {posX, posY, hp, mp, exp, money, freePoints, trainingPoints, power, vitality, agility, wisdom, energy, score};
    }

    public void savePlayer() {
        int bank = DialogScene.saveSlot;
        int[] v = saveValues();
        for (int i = 0; i < v.length; ++i) {
            GameUtil.saveInt(v[i], (3763 + i * 12) << 4 | 4, bank);
        }
        GameUtil.saveInt(facing, 3931 << 4 | 1, bank);
        GameUtil.saveInt(specialEquipType, 3934 << 4 | 1, bank);
        GameUtil.saveInt(level, 57377, bank);
        GameUtil.saveInt(deaths, 60020, bank);
    }

    public void loadPlayer() {
        int bank = DialogScene.saveSlot;
        // saveValues is called here only for its length, so exactly as many values are read as
        // savePlayer wrote.
        int[] v = new int[saveValues().length];
        for (int i = 0; i < v.length; ++i) {
            v[i] = GameUtil.loadInt((3763 + i * 12) << 4 | 4, bank);
        }
        posX = v[0];
        posY = v[1];
        hp = v[2];
        mp = v[3];
        exp = v[4];
        money = v[5];
        freePoints = v[6];
        trainingPoints = v[7];
        power = v[8];
        vitality = v[9];
        agility = v[10];
        wisdom = v[11];
        energy = v[12];
        score = v[13];
        facing = (byte) GameUtil.loadInt(3931 << 4 | 1, bank);
        specialEquipType = (byte) GameUtil.loadInt(3934 << 4 | 1, bank);
        level = (byte) GameUtil.loadInt(57377, bank);
        deaths = GameUtil.loadInt(60020, bank);
        // A loaded player starts with no action or status in progress.
        resetState();
    }

    // ---- draw layers in DialogScene.renderFrame order

    public void drawShadow() {
        if (hp > 0) {
            super.drawShadow();
        }
    }

    public void drawSprite() {
        // While invincible and alive, the sprite is hidden when poseTimer bit 2 is set, so it
        // blinks 2 ticks shown and 2 hidden.
        if (invincible && hp > 0 && (poseTimer & 2) != 0) {
            return;
        }
        beginDraw();
        if (hp <= 0) {
            Graphics g = GameCanvas.graphics;
            g.setColor(color);
            // A dead player is drawn as a flat bar 10 px tall and as wide as the box is tall.
            g.fillRect(drawX - 6, drawY + boxHeight - 10, boxHeight, 10);
        } else {
            drawBody(bodyFrame);
        }
        endDraw();
    }

    public void drawEffects(boolean front) {
        if (!front || itemAnimTimer <= 0) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        // Item anim 1 sparks green and any other sparks blue. The sparks rise 2 px per tick as the
        // timer counts down.
        g.setColor(itemAnim == 1 ? 0x40FF60 : 0x40A0FF);
        int sx = Stage.screenX(centerX());
        int sy = Stage.screenY(posY - boxHeight) + itemAnimTimer * 2;
        for (int i = 0; i < 3; ++i) {
            g.fillRect(sx - 10 + i * 9, sy - (i & 1) * 6, 3, 3);
        }
    }

    public void drawTrailBack() {
        if (actionState != 4) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        g.setColor(0x8090C0);
        for (int i = 0; i < 3; ++i) {
            g.drawRect(Stage.screenX(trailX[i]), Stage.screenY(trailY[i] - boxHeight), boxWidth - 1, boxHeight - 1);
        }
    }

    public void drawSkillEffects(boolean front) {
        if (castId < 0) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        // The ring grows to a 64-px radius over the first 6 cast ticks; tick 3 gives 32.
        int r = castTimer * 64 / 6;
        if (r > 64) {
            r = 64;
        }
        int sx = Stage.screenX(centerX());
        int sy = Stage.screenY(posY - boxHeight / 2);
        if (front) {
            g.setColor(0xFFFFA0);
            g.drawArc(sx - r, sy - r, r * 2, r * 2, 0, 360);
        } else {
            g.setColor(0x604080);
            g.fillArc(sx - r, sy - r / 3 + boxHeight / 2, r * 2, r * 2 / 3, 0, 360);
        }
    }

    public void drawHitMarks() {
        Graphics g = GameCanvas.graphics;
        g.setColor(0xFFFFFF);
        for (int i = 0; i < hitTime.length; ++i) {
            if (hitTime[i] > 0) {
                int sx = Stage.screenX(hitX[i]);
                int sy = Stage.screenY(hitY[i]);
                // The cross grows from 6 to 11 px as hitTime counts down from 6 to 1.
                int r = 12 - hitTime[i];
                g.drawLine(sx - r, sy - r, sx + r, sy + r);
                g.drawLine(sx - r, sy + r, sx + r, sy - r);
            }
        }
    }

    public void drawSummons() {
    }

    public void drawTraps() {
    }

    public void drawDrops() {
        // The arrow over the pickup in front blinks off whenever poseTimer bit 4 is set.
        if (pickupIndex < 0 || pickupIndex >= GameScreen.cardCount || (poseTimer & 4) != 0) {
            return;
        }
        int id = GameScreen.cardItems[pickupIndex].pickupId;
        Graphics g = GameCanvas.graphics;
        g.setColor(0xFFFF00);
        int sx = Stage.screenX(Card.xs[id]);
        int sy = Stage.screenY(Card.ys[id] - 36);
        g.fillTriangle(sx - 5, sy, sx + 5, sy, sx, sy + 6);
    }

    public void drawDamageNumbers() {
        Graphics g = GameCanvas.graphics;
        int sx = Stage.screenX(centerX());
        int sy = Stage.screenY(posY - boxHeight) - 4;
        if (hurtTimer > 0) {
            g.setColor(0xFF3030);
            // The damage text rises 1 px per tick over the 16-tick hurtTimer.
            g.drawString("-" + lastDamage, sx, sy - (16 - hurtTimer), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public void drawStatusIcons() {
        if (status != 1 || hp <= 0) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        g.setColor(0xFFFF40);
        int sx = Stage.screenX(centerX());
        int sy = Stage.screenY(posY - boxHeight) - 4;
        for (int i = 0; i < 3; ++i) {
            // Three dots sit 21 steps apart on a 64-step cycle. Each moves across 20 px and bobs
            // up to 4 px at mid-cycle.
            int a = (poseTimer * 2 + i * 21) % 64;
            g.fillRect(sx - 10 + a * 20 / 64, sy - (a < 32 ? a / 8 : (64 - a) / 8), 3, 3);
        }
    }

    public void drawParticles(byte layer) {
        if (levelUpTimer <= 0) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        g.setColor(0xFFE060);
        int sx = Stage.screenX(centerX());
        int sy = Stage.screenY(posY);
        for (int i = 0; i < 6; ++i) {
            // Six sparks, offset by 7 steps each, climb 1 px per tick and wrap at 40 px.
            int h = (40 - levelUpTimer + i * 7) % 40;
            g.fillRect(sx - 12 + i * 5, sy - h, 2, 4);
        }
    }

    public void drawTrailFront() {
        if (actionState != 2) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        g.setColor(boosted ? 0xFF8000 : 0xA0E0FF);
        // The radius grows from 8 to 28 px as progress goes from 0 to 60.
        int r = 8 + progress / 3;
        g.drawArc(Stage.screenX(centerX()) - r, Stage.screenY(posY - boxHeight / 2) - r, r * 2, r * 2, 0, 360);
    }

    public void drawForeground() {
        Graphics g = GameCanvas.graphics;
        if (statusEffect == 22 && hp > 0) {
            g.setColor(0x60A0FF);
            g.drawArc(Stage.screenX(centerX()) - 18, Stage.screenY(posY - boxHeight / 2) - 22, 36, 44, 0, 360);
        }
        if (actionState != 3) {
            return;
        }
        g.setColor(0xC0C0FF);
        int sx = Stage.screenX(frontX());
        int sy = Stage.screenY(frontY() - boxHeight / 2);
        g.drawRect(sx - 8, sy - 8, 16, 16);
    }

    public void drawAttackFlash() {
        if (actionState < 20 || actionState > 24 || actionTimer < 2 || actionTimer > 5) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        g.setColor(chargeDamage > 0 ? 0xFF8000 : 0xFFFFFF);
        int sx = Stage.screenX(frontX());
        int sy = Stage.screenY(frontY() - boxHeight / 3);
        // The arc starts at 90 degrees times the facing value and turns 30 degrees per attack
        // frame.
        g.drawArc(sx - 14, sy - 14, 28, 28, facing * 90 + actionTimer * 30, 120);
    }

    public void drawHitFlash() {
        if (hitFlash <= 0) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        g.setColor(0xFF0000);
        for (int i = 0; i < 3; ++i) {
            // Three nested 1-px frames border the 240x320 screen.
            g.drawRect(i, i, 239 - 2 * i, 319 - 2 * i);
        }
    }

    public void drawScreenTint() {
        // The low-hp warning shows only for a living player at or below a quarter of max hp. It
        // blinks 8 ticks on and 8 off.
        if (hp <= 0 || hp * 4 > Stats.maxHp(this) || (poseTimer & 8) == 0) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        g.setColor(0x800000);
        g.fillRect(0, 0, 240, 2);
        g.fillRect(0, 318, 240, 2);
        g.fillRect(0, 0, 2, 320);
        g.fillRect(238, 0, 2, 320);
    }

    public void drawPopups() {
        if (levelUpTimer <= 0) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        g.setColor(0xFFE060);
        g.drawString("\u5347\u7ea7\uff01", Stage.screenX(centerX()), Stage.screenY(posY - boxHeight) - 20 - (40 - levelUpTimer) / 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public void drawMessages() {
        if (healTimer > 0 && healAmount > 0) {
            Graphics g = GameCanvas.graphics;
            g.setColor(0x40FF60);
            g.drawString("+" + healAmount, Stage.screenX(centerX()), Stage.screenY(posY - boxHeight) - 4 - (20 - healTimer), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public void drawDialogs() {
    }

    public void drawBuffIcons() {
        Graphics g = GameCanvas.graphics;
        if (status == 1) {
            g.setColor(0xFFFF40);
            g.drawString("\u7729\u6655", 92, 20, Graphics.TOP | Graphics.LEFT);
        }
        if (statusEffect == 22) {
            g.setColor(0x60A0FF);
            g.drawString(Quests.names[7], 92, 4, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawHudExtras() {
        Graphics g = GameCanvas.graphics;
        g.setColor(0x303030);
        g.fillRect(36, 30, 50, 2);
        g.setColor(energy >= CHARGE_COST ? 0xF0C020 : 0x806020);
        // The energy bar is 50 px wide and dims below CHARGE_COST. Energy 30 fills 25 px.
        g.fillRect(36, 30, 50 * energy / MAX_ENERGY, 2);
    }
}
