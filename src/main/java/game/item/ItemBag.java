package game.item;

import engine.core.util.GameUtil;
import game.ui.DialogScene;

/**
 * Bag state shared by the whole game through static fields. The slot arrays run parallel to
 * itemIds: occupied slots are always packed into indices 0..count-1, and every slot operation must
 * move or clear all of them together.
 */
public final class ItemBag {

    // Bag: 50 item slots, three stack counters and 5 equipment slots
    public static byte[]  itemIds    = new byte[50]; // Item ID per inventory slot
    /**
     * Stays within 0..50. addItem, insertItem and unequipItem write to index count and then
     * increment it. removeSlot shifts later slots down and decrements it.
     */
    public static byte    count; // Number of occupied inventory slots
    public static byte    fullNotice = 1;
    /**
     * Capped at 99 by canAdd and addQuota, which keeps them inside byte range.
     */
    public static byte    healItemCount, manaItemCount, identifyItemCount; // Stacked-item quantities of items 1, 2 and 3
    public static byte[]  equipIds      = new byte[5];         // Equipment slot IDs
    /**
     * Set to true by equipItem and cleared by clearEquipSlot. equipItem reads it before setting it,
     * to tell a swap from a plain equip.
     */
    public static boolean[] equipOccupied  = new boolean[5];      // Whether equip slot is occupied
    public static byte[]  equipBonusStats   = new byte[5];
    public static byte[]  equipStatBonuses   = new byte[5];
    public static int[]   equipStats   = new int[5];
    public static int[]   equipFirstAffixValues   = new int[5];
    public static byte[]  equipFirstAffixIds    = new byte[5];
    public static int[]   equipSecondAffixValues     = new int[5];
    public static byte[]  equipSecondAffixIds    = new byte[5];
    public static byte[]  equipSources   = new byte[5];

    // Per-item quality fields — indexed 0..49, parallel to itemIds
    public static byte[] slotBonusStats      = new byte[50];
    public static byte[] slotStatBonuses      = new byte[50];
    public static int[]  slotStats = new int[50];
    public static int[]  slotFirstAffixValues = new int[50];
    public static byte[] slotFirstAffixIds       = new byte[50];
    public static int[]  slotSecondAffixValues        = new int[50];
    public static byte[] slotSecondAffixIds       = new byte[50];
    public static boolean[] slotIdentified    = new boolean[50];
    /**
     * equipItem also reads this to pick the weapon or armour tier.
     */
    public static byte[] slotSources    = new byte[50]; // Table source index (which row generated this item)

    // ── Persistence ──────────────────────────────────────────────────────────

    private static int slotKey; // Temp key for persistence I/O

    /** Serialize bag state to persistent storage */
    public static void save() {
        // The count and quotas are keyed by the bank alone. Per-slot keys use blocks of 50 per
        // bank, for example bank 2 with slot 3 gives key 103. load must read the same keys.
        GameUtil.saveInt(count, 17, DialogScene.saveSlot);
        for (int i = 0; i < 50; i++) {
            slotKey = i + DialogScene.saveSlot * 50;
            GameUtil.saveInt(itemIds[i], 65, slotKey);
            GameUtil.saveInt(slotBonusStats[i], 7169, slotKey);
            GameUtil.saveInt(slotStatBonuses[i], 9569, slotKey);
            GameUtil.saveInt(slotStats[i], 11972, slotKey);
            GameUtil.saveInt(slotFirstAffixValues[i], 21572, slotKey);
            GameUtil.saveInt(slotFirstAffixIds[i], 31169, slotKey);
            GameUtil.saveInt(slotSecondAffixValues[i], 33572, slotKey);
            GameUtil.saveInt(slotSecondAffixIds[i], 43169, slotKey);
            // Booleans are stored as 1 or 0, and load treats only 1 as true.
            GameUtil.saveInt(slotIdentified[i] ? 1 : 0, 45569, slotKey);
            GameUtil.saveInt(slotSources[i], 47969, slotKey);
        }
        GameUtil.saveInt(healItemCount, 2465, DialogScene.saveSlot);
        GameUtil.saveInt(manaItemCount, 2513, DialogScene.saveSlot);
        GameUtil.saveInt(identifyItemCount, 2561, DialogScene.saveSlot);
        for (int i = 0; i < 5; i++) {
            // Equipment uses blocks of 5 per bank, for example bank 2 with slot 4 gives key 14.
            slotKey = i + DialogScene.saveSlot * 5;
            GameUtil.saveInt(equipIds[i], 2609, slotKey);
            GameUtil.saveInt(equipOccupied[i] ? 1 : 0, 2849, slotKey);
            GameUtil.saveInt(equipBonusStats[i], 3089, slotKey);
            GameUtil.saveInt(equipStatBonuses[i], 3329, slotKey);
            GameUtil.saveInt(equipStats[i], 3572, slotKey);
            GameUtil.saveInt(equipFirstAffixValues[i], 4532, slotKey);
            GameUtil.saveInt(equipFirstAffixIds[i], 5489, slotKey);
            GameUtil.saveInt(equipSecondAffixValues[i], 5732, slotKey);
            GameUtil.saveInt(equipSecondAffixIds[i], 6689, slotKey);
            GameUtil.saveInt(equipSources[i], 6929, slotKey);
        }
    }

    /** Restore bag state from persistent storage */
    public static void load() {
        // Mirrors save key for key. Byte fields are narrowed back with a cast.
        count = (byte) GameUtil.loadInt(17, DialogScene.saveSlot);
        for (int i = 0; i < 50; i++) {
            slotKey = i + DialogScene.saveSlot * 50;
            itemIds[i] = (byte) GameUtil.loadInt(65, slotKey);
            slotBonusStats[i] = (byte) GameUtil.loadInt(7169, slotKey);
            slotStatBonuses[i] = (byte) GameUtil.loadInt(9569, slotKey);
            slotStats[i] = GameUtil.loadInt(11972, slotKey);
            slotFirstAffixValues[i] = GameUtil.loadInt(21572, slotKey);
            slotFirstAffixIds[i] = (byte) GameUtil.loadInt(31169, slotKey);
            slotSecondAffixValues[i] = GameUtil.loadInt(33572, slotKey);
            slotSecondAffixIds[i] = (byte) GameUtil.loadInt(43169, slotKey);
            slotIdentified[i] = GameUtil.loadInt(45569, slotKey) == 1;
            slotSources[i] = (byte) GameUtil.loadInt(47969, slotKey);
        }
        healItemCount = (byte) GameUtil.loadInt(2465, DialogScene.saveSlot);
        manaItemCount = (byte) GameUtil.loadInt(2513, DialogScene.saveSlot);
        identifyItemCount = (byte) GameUtil.loadInt(2561, DialogScene.saveSlot);
        for (int i = 0; i < 5; i++) {
            slotKey = i + DialogScene.saveSlot * 5;
            equipIds[i] = (byte) GameUtil.loadInt(2609, slotKey);
            equipOccupied[i] = GameUtil.loadInt(2849, slotKey) == 1;
            equipBonusStats[i] = (byte) GameUtil.loadInt(3089, slotKey);
            equipStatBonuses[i] = (byte) GameUtil.loadInt(3329, slotKey);
            equipStats[i] = GameUtil.loadInt(3572, slotKey);
            equipFirstAffixValues[i] = GameUtil.loadInt(4532, slotKey);
            equipFirstAffixIds[i] = (byte) GameUtil.loadInt(5489, slotKey);
            equipSecondAffixValues[i] = GameUtil.loadInt(5732, slotKey);
            equipSecondAffixIds[i] = (byte) GameUtil.loadInt(6689, slotKey);
            equipSources[i] = (byte) GameUtil.loadInt(6929, slotKey);
        }
    }

    /** Wipe the bag, then give 99 each of items 1 and 2 */
    public static void clearAll() {
        // The wipe must come first. With quotas at 0 and no entries, both calls pass the 99 limit
        // and each appends its own slot.
        emptyBag();
        addQuota((byte) 1, 99); // Give 99 of item 1
        addQuota((byte) 2, 99); // Give 99 of item 2
    }

    /** Wipe the entire bag — items, quotas, and equipment */
    public static void emptyBag() {
        // n holds the starting count because removeSlot decrements count. Removing from the end
        // each time avoids any shifting.
        for (int i = 0, n = count; i < n; i++)
            removeSlot(count - 1);
        identifyItemCount = manaItemCount = healItemCount = 0;
        // All five equipment slots are cleared, whether occupied or not.
        for (int i = 0; i < 5; i++) clearEquipSlot(i);
    }

    /** Check whether adding the item is allowed (bag full or quota exceeded) */
    public static byte checkQuota(byte itemId, int qty) {
        // Result codes are 1 for OK and 5 for a bag with no free slot for a new entry. Codes 2, 3
        // and 4 mean the stack of item 1, 2 or 3 cannot take one more unit. A stacked item with a
        // positive quota already owns a slot, so a full bag does not block it.
        switch (itemId) {
            case 1:
                if (healItemCount <= 0 && count >= 50)
                    return 5; // bag full and no stack of this item yet
                if (healItemCount + 1 > 99)
                    return 2; // quota slot is full
                break;
            case 2:
                if (manaItemCount <= 0 && count >= 50)
                    return 5;
                if (manaItemCount + 1 > 99)
                    return 3;
                break;
            case 3:
                if (identifyItemCount <= 0 && count >= 50)
                    return 5;
                if (identifyItemCount + 1 > 99)
                    return 4;
                break;
            default:
                if (count >= 50)
                    return 5; // bag full
        }
        return 1; // OK
    }

    // ── Equipment slot operations ──────────────────────────────────────────────

    private static void clearEquipSlot(int slot) {
        // equipOccupied is cleared as well, so the slot reads as empty afterwards.
        equipIds[slot] = 0;
        equipOccupied[slot] = false;
        equipBonusStats[slot] = 0;
        equipStatBonuses[slot] = 0;
        equipStats[slot] = 0;
        equipFirstAffixValues[slot] = 0;
        equipFirstAffixIds[slot] = 0;
        equipSecondAffixValues[slot] = 0;
        equipSecondAffixIds[slot] = 0;
        equipSources[slot] = 0;
    }

    /**
     * Swaps one bag slot with one equipment slot field by field, each slot array with its
     * equip array, for example slotStats with equipStats and slotSources with equipSources. count is not
     * changed. Both indices must be in range.
     */
    private static void exchangeEquip(int bagSlot, int equipSlot) {
        byte tmpId = equipIds[equipSlot];
        equipIds[equipSlot] = itemIds[bagSlot];
        itemIds[bagSlot] = tmpId;
        byte t;
        t = equipBonusStats[equipSlot];
        equipBonusStats[equipSlot] = slotBonusStats[bagSlot];
        slotBonusStats[bagSlot] = t;
        t = equipStatBonuses[equipSlot];
        equipStatBonuses[equipSlot] = slotStatBonuses[bagSlot];
        slotStatBonuses[bagSlot] = t;
        int ti;
        ti = equipStats[equipSlot];
        equipStats[equipSlot] = slotStats[bagSlot];
        slotStats[bagSlot] = ti;
        ti = equipFirstAffixValues[equipSlot];
        equipFirstAffixValues[equipSlot] = slotFirstAffixValues[bagSlot];
        slotFirstAffixValues[bagSlot] = ti;
        t = equipFirstAffixIds[equipSlot];
        equipFirstAffixIds[equipSlot] = slotFirstAffixIds[bagSlot];
        slotFirstAffixIds[bagSlot] = t;
        ti = equipSecondAffixValues[equipSlot];
        equipSecondAffixValues[equipSlot] = slotSecondAffixValues[bagSlot];
        slotSecondAffixValues[bagSlot] = ti;
        t = equipSecondAffixIds[equipSlot];
        equipSecondAffixIds[equipSlot] = slotSecondAffixIds[bagSlot];
        slotSecondAffixIds[bagSlot] = t;
        t = equipSources[equipSlot];
        equipSources[equipSlot] = slotSources[bagSlot];
        slotSources[bagSlot] = t;
        // Equipment has no matching boolean field. The bag slot's flag is set here instead of
        // swapped, and its previous value is lost.
        slotIdentified[bagSlot] = true;
    }

    /**
     * Apply (equip) the item at the given inventory slot — swaps it with the
     * corresponding equipment slot
     */
    public static void equipItem(int slot) {
        // This checks against the array length, not count.
        if (slot < 0 || slot >= itemIds.length)
            return;
        // Item ids not listed below leave everything unchanged.
        switch (itemIds[slot]) {
            case 11: { // Weapon
                // Tier is source / 4, and rows above 16 use 5. For example, source 10 gives 2, 16
                // gives 4 and 17 gives 5.
                byte tier = (byte) (slotSources[slot] / 4);
                if (slotSources[slot] > 16)
                    tier = 5;
                EquipVisuals.setWeaponTier(tier);
                exchangeEquip(slot, 0);
                // After the swap, this bag slot holds whatever was equipped. If the slot was
                // empty, those are cleared fields and the slot is removed. Otherwise the old piece
                // stays in the bag at the same index.
                if (!equipOccupied[0])
                    removeSlot(slot); // Remove old item from bag if slot was empty
                // Set only after the test, so the test sees the state from before equipping.
                equipOccupied[0] = true;
                break;
            }
            case 12: { // Armor
                byte tier = (byte) (slotSources[slot] / 4);
                if (slotSources[slot] > 16)
                    tier = 5;
                EquipVisuals.setArmorTier(tier);
                exchangeEquip(slot, 1);
                if (!equipOccupied[1])
                    removeSlot(slot);
                equipOccupied[1] = true;
                break;
            }
            // Shoes go to equipment slot 3 and accessories to slot 2, so slot order does not
            // follow item id order.
            case 13: // Shoes
                exchangeEquip(slot, 3);
                if (!equipOccupied[3])
                    removeSlot(slot);
                equipOccupied[3] = true;
                break;
            case 14: // Accessory
                exchangeEquip(slot, 2);
                if (!equipOccupied[2])
                    removeSlot(slot);
                equipOccupied[2] = true;
                break;
            // Ids 5, 6 and 7 share slot 4 and are told apart by specialEquipType 1, 2 or 3.
            case 5: // Special item, equipped in slot 4
                exchangeEquip(slot, 4);
                if (!equipOccupied[4])
                    removeSlot(slot);
                DialogScene.player.specialEquipType = 1;
                equipOccupied[4] = true;
                break;
            case 6:
                exchangeEquip(slot, 4);
                if (!equipOccupied[4])
                    removeSlot(slot);
                DialogScene.player.specialEquipType = 2;
                equipOccupied[4] = true;
                break;
            case 7:
                exchangeEquip(slot, 4);
                if (!equipOccupied[4])
                    removeSlot(slot);
                DialogScene.player.specialEquipType = 3;
                equipOccupied[4] = true;
                break;
        }
    }

    /**
     * Unequip the given equipment slot, moving its item into a new bag slot
     * 
     * @param equipSlot Equipment slot (0=weapon, 1=armor, 3=shoes,
     *                  2=accessory, 4=special)
     * @return true if the item was moved into the bag
     */
    public static boolean unequipItem(int equipSlot) {
        // The unequipped item goes to index count, so a full bag refuses the move.
        if (count >= 50)
            return false; // No room in bag for swap
        switch (equipSlot) {
            case 0:
                // Only the weapon and armour slots have a visual tier to reset.
                EquipVisuals.setWeaponTier((byte) 0);
                break; // Unequip weapon
            case 1:
                EquipVisuals.setArmorTier((byte) 0);
                break; // Unequip armor
        }
        // Index count is the first free slot. The increment below makes it occupied.
        exchangeEquip(count, equipSlot); // Store old equip item into a new bag slot
        if (equipSlot == 4)
            DialogScene.player.specialEquipType = 0; // Clear special item type
        count++;
        // Clears whatever the free slot held before the swap and marks the equipment slot empty.
        clearEquipSlot(equipSlot);

        return true;
    }

    /** Check if an item type exists in the inventory */
    public static boolean hasItem(byte itemId) {
        // Only the occupied slots 0..count-1 are scanned.
        for (int i = 0; i < count; i++)
            if (itemIds[i] == itemId)
                return true;
        return false;
    }

    /**
     * Add an item without rolling any quality fields.
     * 
     * @param itemId Item ID
     * @return true if added successfully
     */
    public static boolean addItem(byte itemId) {
        // Appends at index count without touching the quality fields, so they keep their current
        // values.
        if (count == 50)
            return false; // Bag full
        itemIds[count] = itemId;
        count++;
        return true;
    }

    /**
     * Insert an item with a full quality roll using the specified table source —
     * randomize all quality fields from the matching equipment table.
     * 
     * @param itemId  Item ID (11..14=equipment, others=simple item)
     * @param source  Table row index
     * @param identified  Value stored in the slot's flag
     */
    public static void insertItem(byte itemId, byte source, boolean identified) {
        // Reset fields before filling
        slotBonusStats[count] = 0;
        // count must be below 50, because every write here indexes with count and nothing checks
        // it.
        slotStatBonuses[count] = 0;
        slotStats[count] = 0;
        slotFirstAffixValues[count] = 0;
        slotFirstAffixIds[count] = 0;
        slotSecondAffixValues[count] = 0;
        slotSecondAffixIds[count] = 0;
        slotIdentified[count] = false;
        slotSources[count] = -1;

        itemIds[count] = itemId;
        slotSources[count] = source;
        // Level is drawn by GameUtil.randomInt between 1 and 3.
        slotBonusStats[count] = (byte) GameUtil.randomInt(1, 3);
        // source indexes SaveableTable and the per-type table. It must be a valid row in both, for
        // example 0..17 for weapons and 0..16 for shoes.
        slotStatBonuses[count] = (byte) GameUtil.randomInt(SaveableTable.statBonusMin[source], SaveableTable.statBonusMax[source]);

        switch (itemId) {
            case 11: // Weapon
                // For example, weapon row 5 rolls slotStats between 180 and 230. Row 2 rolls
                // slotFirstAffixValues between 4 and 6.
                slotStats[count] = GameUtil.randomInt(WeaponTable.statMin[source], WeaponTable.statMax[source]);
                slotFirstAffixValues[count] = GameUtil.randomInt(WeaponTable.firstAffixMin[source], WeaponTable.firstAffixMax[source]);
                slotFirstAffixIds[count] = WeaponTable.firstAffixIds[source];
                slotSecondAffixValues[count] = WeaponTable.secondAffixValues[source];
                slotSecondAffixIds[count] = WeaponTable.secondAffixIds[source];
                break;
            case 12: // Armor
                // slotSecondAffixValues is not set for armour, so it stays 0 from the reset above.
                slotStats[count] = GameUtil.randomInt(ArmorTable.statMin[source], ArmorTable.statMax[source]);
                slotFirstAffixValues[count] = ArmorTable.firstAffixValues[source];
                slotFirstAffixIds[count] = ArmorTable.firstAffixIds[source];
                slotSecondAffixIds[count] = ArmorTable.secondAffixIds[source];
                break;
            case 13: // Shoes
                slotStats[count] = GameUtil.randomInt(ShoeTable.statMin[source], ShoeTable.statMax[source]);
                // slotFirstAffixIds is 8 only when the shoe's attack bonus is positive, and 0 otherwise.
                // For example, row 3 gives slotFirstAffixValues 2, slotFirstAffixIds 8 and
                // slotSecondAffixIds 10.
                slotFirstAffixValues[count] = ShoeTable.firstAffixValues[source];
                if (slotFirstAffixValues[count] > 0)
                    slotFirstAffixIds[count] = 8;
                slotSecondAffixIds[count] = ShoeTable.secondAffixIds[source];
                break;
            case 14: // Accessory
                slotStats[count] = GameUtil.randomInt(AccessoryTable.statMin[source], AccessoryTable.statMax[source]);
                slotFirstAffixValues[count] = AccessoryTable.firstAffixValues[source];
                slotFirstAffixIds[count] = AccessoryTable.firstAffixIds[source];
                slotSecondAffixValues[count] = AccessoryTable.secondAffixValues[source];
                slotSecondAffixIds[count] = AccessoryTable.secondAffixIds[source];
                break;
            // Other ids keep only the rolled level and grade and the source. Every other field
            // stays at its reset value.
            default:
                break; // Simple item, no extra stats needed
        }
        slotIdentified[count] = identified;
        // Incremented last, so every write above targets the same new slot.
        count++;
    }

    /** Remove the item at the given slot, shifting all subsequent slots down */
    public static void removeSlot(int slot) {
        // Each slot from slot+1 through count moves down by one.
        for (int i = slot; i < count; i++) {
            // Stops before reading index 50 when the bag is full.
            if (i == 49)
                break;
            itemIds[i] = itemIds[i + 1];           // Shift each slot's data
            slotBonusStats[i] = slotBonusStats[i + 1];
            slotStatBonuses[i] = slotStatBonuses[i + 1];
            slotStats[i] = slotStats[i + 1];
            slotFirstAffixValues[i] = slotFirstAffixValues[i + 1];
            slotFirstAffixIds[i] = slotFirstAffixIds[i + 1];
            slotSecondAffixValues[i] = slotSecondAffixValues[i + 1];
            slotSecondAffixIds[i] = slotSecondAffixIds[i + 1];
            slotIdentified[i] = slotIdentified[i + 1];
            slotSources[i] = slotSources[i + 1];
        }
        // If the bag was full, index 49 still holds its old data and is cleared here. Otherwise
        // index count is cleared after its contents were copied into count-1.
        int last = count == 50 ? 49 : count;
        itemIds[last] = 0;
        slotBonusStats[last] = 0;
        slotStatBonuses[last] = 0;
        slotStats[last] = 0;
        slotFirstAffixValues[last] = 0;
        slotFirstAffixIds[last] = 0;
        slotSecondAffixValues[last] = 0;
        slotSecondAffixIds[last] = 0;
        slotIdentified[last] = false;
        slotSources[last] = 0;
        // Removing from an empty bag leaves count at 0.
        if (--count < 0)
            count = 0; // After removal, clamp to zero
    }

    /**
     * Find the slot index of an item by its ID (linear search, first match only)
     * 
     * @param itemId Item type to search for
     * @return Slot index, or -1 if not found
     */
    private static int indexOf(byte itemId) {
        for (int i = 0; i < count; i++)
            if (itemIds[i] == itemId)
                return i;
        return -1;
    }

    /** Remove an item by ID — find its slot then remove it */
    public static void removeItem(byte itemId) {
        // itemId must be present, because a -1 from indexOf would be used as an array index.
        removeSlot(indexOf(itemId));
    }

    /** Swap all attributes of the slot holding keepId with the slot at index otherSlot */
    public static void swapItems(byte keepId, byte otherSlot) {
        // keepId is looked up as an item id, but otherSlot is used directly as a slot index.
        // keepId must be present in the bag.
        int keepSlot = indexOf(keepId); // Position of keepId
        byte tmpId = itemIds[keepSlot];         // Swap item IDs
        itemIds[keepSlot] = itemIds[otherSlot];
        itemIds[otherSlot] = tmpId;
        byte t;
        t = slotBonusStats[keepSlot];        // Swap each quality field
        slotBonusStats[keepSlot] = slotBonusStats[otherSlot];
        slotBonusStats[otherSlot] = t;
        t = slotStatBonuses[keepSlot];
        slotStatBonuses[keepSlot] = slotStatBonuses[otherSlot];
        slotStatBonuses[otherSlot] = t;
        int ti;
        ti = slotStats[keepSlot];
        slotStats[keepSlot] = slotStats[otherSlot];
        slotStats[otherSlot] = ti;
        ti = slotFirstAffixValues[keepSlot];
        slotFirstAffixValues[keepSlot] = slotFirstAffixValues[otherSlot];
        slotFirstAffixValues[otherSlot] = ti;
        t = slotFirstAffixIds[keepSlot];
        slotFirstAffixIds[keepSlot] = slotFirstAffixIds[otherSlot];
        slotFirstAffixIds[otherSlot] = t;
        ti = slotSecondAffixValues[keepSlot];
        slotSecondAffixValues[keepSlot] = slotSecondAffixValues[otherSlot];
        slotSecondAffixValues[otherSlot] = ti;
        t = slotSecondAffixIds[keepSlot];
        slotSecondAffixIds[keepSlot] = slotSecondAffixIds[otherSlot];
        slotSecondAffixIds[otherSlot] = t;
        t = slotSources[keepSlot];
        slotSources[keepSlot] = slotSources[otherSlot];
        slotSources[otherSlot] = t;
        boolean tb = slotIdentified[keepSlot];
        slotIdentified[keepSlot] = slotIdentified[otherSlot];
        slotIdentified[otherSlot] = tb;
    }

    // ── Bulk helpers ────────────────────────────────────────────────────────────

    /** Whether the player may add qty of item to the bag */
    public static boolean canAdd(byte itemId, int qty) {
        // A type already in the bag needs no new slot, so a full bag only blocks new types.
        boolean newType = true;
        for (int i = 0; i < count; i++)
            if (itemIds[i] == itemId) {
                newType = false;
                break;
            }
        // Only ids 1 to 3 have a counter. For example, healItemCount at 95 accepts qty 4 but rejects qty
        // 5.
        switch (itemId) {
            case 1:
                if (healItemCount + qty > 99)
                    return false;
                break;
            case 2:
                if (manaItemCount + qty > 99)
                    return false;
                break;
            case 3:
                if (identifyItemCount + qty > 99)
                    return false;
                break;
            default:
                break;
        }
        if (newType && count == 50)
            return false; // New type + bag full = cannot add
        return true;
    }

    /**
     * Add qty to the quota counter for itemId
     * 
     * @return true if within quota limit
     */
    public static boolean addQuota(byte itemId, int qty) {
        // Performs the same checks as canAdd. Nothing changes until both the quota check and the
        // slot append have succeeded, so a false result leaves the bag as it was.
        boolean newType = true;
        for (int i = 0; i < count; i++) {
            if (itemIds[i] == itemId) {
                newType = false;
                break;
            }
        }
        switch (itemId) {
        // Item types 1-3 are quantity-stacked — these have a limit of 99
            case 1:
                if (healItemCount + qty > 99)
                    return false;
                break;
            case 2:
                if (manaItemCount + qty > 99)
                    return false;
                break;
            case 3:
                if (identifyItemCount + qty > 99)
                    return false;
                break;
            default:
                break;
        }
        // A new type gets a slot without any quality roll. For ids other than 1 to 3, an existing
        // entry is left alone and true is returned.
        if (newType && !addItem(itemId))
            return false; // New type: also try to add to inventory slot
        switch (itemId) {
            case 1:
                healItemCount += qty;
                break;
            case 2:
                manaItemCount += qty;
                break;
            case 3:
                identifyItemCount += qty;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Consume qty from the quota counter; remove item entry from bag if counter
     * reaches zero
     */
    public static void consumeQuota(byte itemId, int qty) {
        // For ids other than 1 to 3, only this qty >= 99 rule can drop the slot.
        dropNeeded = qty >= 99; // Consuming 99 or more always drops the slot
        switch (itemId) {
            case 1:
                // Using up the whole stack frees its slot. For example, healItemCount at 10 with qty 10
                // removes the entry and leaves the counter at 0.
                if (qty >= healItemCount)
                    dropNeeded = true;
                break;
            case 2:
                if (qty >= manaItemCount)
                    dropNeeded = true;
                break;
            case 3:
                if (qty >= identifyItemCount)
                    dropNeeded = true;
                break;
        }
        if (dropNeeded) {
            // Only the first matching slot is removed.
            for (int i = 0; i < count; i++) { // Find the occupied slot holding itemId
                if (itemIds[i] == itemId) {
                    removeSlot(i); // Remove the item entry from the bag
                    break;
                }
            }
        }
        switch (itemId) {
            case 1:
                // A negative result is set to 0. For example, 10 minus 12 gives -2, which becomes
                // 0.
                if ((healItemCount -= qty) < 0) {
                    healItemCount = 0;
                    break;
                }
                break; // Deduct quota; clamp at zero
            case 2:
                if ((manaItemCount -= qty) < 0) {
                    manaItemCount = 0;
                    break;
                }
                break;
            case 3:
                if ((identifyItemCount -= qty) < 0) {
                    identifyItemCount = 0;
                }
                break;
        }
    }

    /**
     * Shared static scratch flag, recomputed at the start of every consumeQuota call.
     */
    private static boolean dropNeeded; // Whether quota hit zero and the item slot should be freed
}
