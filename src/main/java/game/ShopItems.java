package game;

/** The shop's consumables, rows 0-2 = items 1-3. Sale price is half the price. */
public final class ShopItems {
	public static final String[] names = { "金疮药", "凝神丹", "天机符" };
	public static final int[] prices = { 50, 80, 500 };
	public static final int[] iconIds = { 0, 1, 2 };
}
