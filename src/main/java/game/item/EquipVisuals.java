package game.item;

/** The player's look: tier 0-5 of the worn weapon and armour (0 = none). */
public final class EquipVisuals {
	public static byte weaponTier;
	public static byte armorTier;

	public static void setWeaponTier(byte tier) {
		weaponTier = tier;
	}

	public static void setArmorTier(byte tier) {
		armorTier = tier;
	}
}
