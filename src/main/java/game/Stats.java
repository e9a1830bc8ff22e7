/*
 * Computes the player's derived values. Each stat adds its positive equipment bonuses to the base
 * value on DialogScene.player, and each derived value adds level and stat terms to the equipStats
 * of equipped items whose id matches 11 to 14.
 */
package game;

import game.item.ItemBag;
import game.ui.DialogScene;

// Derived player values: the four stats plus the equipped items (slot 0 weapon 攻, 1 armour 防,
// 2 accessory 法, 3 shoes 敏捷; equipBonusStats 1/2/3 with equipStatBonuses = 力量/体质/精神 bonus).
public final class Stats {

    /**
     * Sums equipStats over occupied slots holding itemId; an empty slot adds nothing.
     */
    private static int equipBonus(int itemId) {
        int sum = 0;
        for (int slot = 0; slot < 4; ++slot) {
            if (ItemBag.equipOccupied[slot] && ItemBag.equipIds[slot] == itemId) {
                sum += ItemBag.equipStats[slot];
            }
        }
        return sum;
    }

    private static int statBonus(int statType) {
        int sum = 0;
        for (int slot = 0; slot < 4; ++slot) {
            // Zero or negative bonuses are ignored.
            if (ItemBag.equipOccupied[slot] && ItemBag.equipBonusStats[slot] == statType && ItemBag.equipStatBonuses[slot] > 0) {
                sum += ItemBag.equipStatBonuses[slot];
            }
        }
        return sum;
    }

    public static int getStrength() {
        return DialogScene.player.power + statBonus(1);
    }

    public static int getConstitution() {
        return DialogScene.player.vitality + statBonus(2);
    }

    public static int getSpirit() {
        return DialogScene.player.wisdom + statBonus(3);
    }

    /**
     * withEquipment false gives the bare value.
     */
    public static int getAgility(ItemEffects p, boolean withEquipment) {
        return p.agility + (withEquipment ? equipBonus(13) : 0);
    }

    /**
     * Level comes from p and constitution from DialogScene.player: level 3 with constitution 5
     * gives 100 + 60 + 100 = 260.
     */
    public static int maxHp(ItemEffects p) {
        return 100 + 20 * p.level + 20 * getConstitution();
    }

    public static int maxMp(ItemEffects p) {
        return 40 + 10 * p.level + 10 * getSpirit() + equipBonus(14);
    }

    public static int getAttack(ItemEffects p) {
        return 5 * p.level + 10 * getStrength() + equipBonus(11);
    }

    public static int getDefense(ItemEffects p) {
        return 2 * p.level + 5 * getConstitution() + equipBonus(12);
    }
}
