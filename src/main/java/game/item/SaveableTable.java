package game.item;

/**
 * Constants shared by the equipment tables, indexed by source row 0-17. statBonusMin..statBonusMax is the
 * range of the rolled stat bonus (slotStatBonuses). basePrices is the sale price of a row; the shop
 * buys a row at twice it.
 */
public interface SaveableTable {
	int[] statBonusMin = { 1, 1, 2, 3, 3, 3, 4, 5, 5, 5, 6, 7, 7, 7, 8, 9, 10, 10 };

	int[] statBonusMax = { 2, 3, 4, 5, 5, 6, 7, 8, 8, 9, 10, 11, 11, 12, 13, 14, 15, 15 };

	int[] basePrices = { 100, 150, 200, 300, 300, 450, 600, 900, 800, 1200, 1600, 2400, 1600, 2400, 3200, 4800,
			6000, 8000 };
}
