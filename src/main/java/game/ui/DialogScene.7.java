package game.ui;

import data.Options;

import engine.core.input.Device;

import game.item.Button;
import game.item.ItemBag;
import game.item.ItemEffects;
import game.item.Pickups;
import game.item.Platform;
import game.item.SaveableTable;
import game.item.ShopGoods;
import game.item.Skills;
import game.item.Treasures;
import game.item.WorldMap;

public final class DialogScene {
	public static int currentScene;
	private int lastIndex = -1;
	private int posX;
	private int posY;
	public static GameScreen gameState;
	public static ItemEffects player;
	public Button[] buttons;
	private int itemTotal;
	private int statCursor;
	public int currentIndex;
	private static boolean paused;
	private boolean dirty;
	public static int count;
	public static int frameCount;
	private int charge;
	private static String hintText = null;
	private static String footerText = null;
	private static String headerText = null;
	private static int animPhase;

	/** 物品ID缓存 */
	private byte[] itemIds;
	public byte itemCount2 = 0;
	private int itemCursor;
	private byte[] sellIds;
	private byte sellCount;
	private int cursorIndex;
	private int rankLevel;
	private int[] allocatedPoints = new int[4];
	private int flashLeft;
	private int flashRight;
	private int[] flashTimers = new int[3];
	public boolean shown;
	private String titleText;
	private byte segment;
	private int stepCount;
	private int busyTicks;
	private int segmentIndex;
	private String pageText = null;
	private int scrollOffset;
	private int hudOffset = 0;
	private final int[] branchTable = { 6, 24, 0, 34, 13 };
	private int waitTicks;
	private boolean awaitingInput;
	public boolean active2 = false;
	boolean dirty3;

	/**
	 * Handles the current key press according to the active scene.
	 * The key code 268435455 means that no key is pressed.
	 */
	public final void handleInput() {
		switch (currentScene) {
		case 1:
			// While flag 13 is set, only key -7 does anything: it starts event 123.
			if (GameScreen.getFlag(13) > 0) {
				if (Device.pressed == -7) {
					this.startEvent(123, true);
				}
				return;
			}
			// While flag 6 is set, a choice is active, or the player is in state 4, all field
			// input is ignored.
			if (GameScreen.getFlag(6) > 0 || this.active2 || player.actionState == 4) {
				return;
			}
			switch (Device.pressed) {
			case -7:
				if (GameScreen.getFlag(3) == 22) {
					return;
				}
				this.requestScene(2);
				return;
			case -6:
				if (Options.values[2] == 1) {
					return;
				}
				this.requestScene(4);
				Device.playSound(GameScreen.confirmSound, false);
				break;
			case -5:
			case 53:
				if (player.locked) {
					return;
				}
				if (player.climbState == 1 || player.rideState == 1) {
					return;
				}
				// An event on the facing cell takes priority over objects and cell items.
				if (player.facingCell() >= 0 && WorldMap.eventIds[player.facingCell()] >= 0) {
					this.startEvent(WorldMap.eventIds[player.facingCell()], true);
					return;
				}
				// Cleared on every confirm press. It is set again only when title reward 0 changes
				// tile 3.
				this.dirty3 = false;
				int sel;
				boolean handled;
				if ((sel = player.facingObject()) >= 0) {
					// 999 is a special result rather than a sceneObjects index. It opens scene 11
					// with the bag starting at 5.
					if (sel == 999) {
						ItemBag.startIndex = 5;
						this.requestScene(11);
					} else {
						// The pickup is marked taken, and its flag set, before the reward is
						// granted, even for unknown reward types.
						Pickups.taken[GameScreen.sceneObjects[sel].pickupId] = true;
						if (Pickups.flagIds[GameScreen.sceneObjects[sel].pickupId] >= 0) {
							GameScreen.setFlag(Pickups.flagIds[GameScreen.sceneObjects[sel].pickupId], 1);
						}
						// Reward types 2, 3, 4 and 5 grant reward kinds 14, 13, 11 and 12. Types
						// 7, 8 and 9 grant counts 1, 2 and 3.
						switch (Pickups.rewardTypes[GameScreen.sceneObjects[sel].pickupId]) {
						case 1:
							this.grantTitle((byte) Pickups.rewardValues[GameScreen.sceneObjects[sel].pickupId]);
							switch (Pickups.rewardValues[GameScreen.sceneObjects[sel].pickupId]) {
							case 0:
								this.dirty3 = true;
								WorldMap.setTile(3, (byte) 3);
								break;
							default:
								break;
							}
							break;
						case 2:
							this.grantReward((byte) 14, (byte) Pickups.rewardValues[GameScreen.sceneObjects[sel].pickupId], true);
							break;
						case 3:
							this.grantReward((byte) 13, (byte) Pickups.rewardValues[GameScreen.sceneObjects[sel].pickupId], true);
							break;
						case 4:
							this.grantReward((byte) 11, (byte) Pickups.rewardValues[GameScreen.sceneObjects[sel].pickupId], true);
							break;
						case 5:
							this.grantReward((byte) 12, (byte) Pickups.rewardValues[GameScreen.sceneObjects[sel].pickupId], true);
							break;
						case 6:
							this.grantItem((byte) Pickups.rewardValues[GameScreen.sceneObjects[sel].pickupId]);
							break;
						/** 获得物品（数量1-4） */
						case 7:
							this.grantItemCount((byte) 1, Pickups.rewardValues[GameScreen.sceneObjects[sel].pickupId]);
							break;
						case 8:
							this.grantItemCount((byte) 2, Pickups.rewardValues[GameScreen.sceneObjects[sel].pickupId]);
							break;
						case 9:
							this.grantItemCount((byte) 3, Pickups.rewardValues[GameScreen.sceneObjects[sel].pickupId]);
							break;
						case 10:
							this.grantSilver(Pickups.rewardValues[GameScreen.sceneObjects[sel].pickupId]);
							break;
						default:
							break;
						}
					}
					handled = true;
				} else {
					handled = false;
				}
				// If neither a scene object nor a cell item was picked up, the break falls through
				// to the held-key handling. A successful pickup returns, so movement is skipped
				// that frame.
				if (!handled && !this.pickCellItem(1)) {
					break;
				}
				return;
			case -4:
			case 54:
				if (this.isBusy()) {
					return;
				}
				this.tryHeldKey((byte) 3);
				break;
			case -3:
			case 52:
				if (this.isBusy()) {
					return;
				}
				this.tryHeldKey((byte) 2);
				break;
			case -2:
			case 56:
				if (this.isBusy()) {
					return;
				}
				this.tryHeldKey((byte) 1);
				break;
			case -1:
			case 50:
				if (this.isBusy()) {
					return;
				}
				this.tryHeldKey((byte) 0);
				break;
			// Skill shortcut keys 42, 48 and 35 cast slots 0, 1 and 2. The flash timer is set only
			// if the cast succeeds.
			case 35:
				if (player.castSkill(Skills.shortcuts[2], false)) {
					flashTimers[2] = 2;
				}
				break;
			case 42:
				if (player.castSkill(Skills.shortcuts[0], false)) {
					flashTimers[0] = 2;
				}
				break;
			case 48:
				if (player.castSkill(Skills.shortcuts[1], false)) {
					flashTimers[1] = 2;
				}
				break;
			case 49:
				if (player.useFirstQuickItem()) {
					flashLeft = 2;
					player.playAction((byte) 1);
				}
				break;
			case 51:
				if (player.useSecondQuickItem()) {
					flashRight = 2;
					player.playAction((byte) 2);
				}
				break;
			default:
				break;
			}
			// Level-triggered movement runs after the edge-triggered switch on the same frame
			// unless that switch returned.
			switch (Device.held) {
			case -5:
			case 53:
				if (!Platform.isTouch() || player.locked) {
					return;
				}
				if (player.climbState == 1 || player.rideState == 1) {
					return;
				}
				// Held confirm has an effect only on touch devices and needs at least 6 energy.
				if (player.energy < 6) {
					return;
				}
				// From states 0 or 1, a held confirm first stops movement and enters state 2.
				// Boosting is only checked on later frames while in state 2.
				if (player.actionState == 1 || player.actionState == 0) {
					player.stopMoving();
					player.setState((byte) 2);
					return;
				}
				if (player.actionState == 2 && !player.boosted) {
					// Finds the band where thresholds[i-1] <= progress < thresholds[i], ignoring
					// progress of 1 or less. The boost applies only if unlockedLevel reaches that
					// band's index. Example: thresholds {0,10,20} and progress 15 give band 2,
					// which needs unlockedLevel >= 2. The first matching band returns even when
					// the boost is refused. Progress at or above the last threshold matches no
					// band.
					for (int i = 1; i < ItemEffects.thresholds.length; i++) {
						if (player.progress >= ItemEffects.thresholds[i - 1] && player.progress < ItemEffects.thresholds[i]
								&& player.progress > 1) {
							if (ItemEffects.unlockedLevel >= i) {
								player.boosted = true;
							}
							return;
						}
					}
				}
				return;
			case -4:
			case 54:
				player.move((byte) 3);
				return;
			case -3:
			case 52:
				player.move((byte) 2);
				return;
			case -2:
			case 56:
				player.move((byte) 1);
				return;
			case -1:
			case 50:
				player.move((byte) 0);
				return;
			// When no direction is held, states 2, 4 and 20–24 keep running. Any other non-zero
			// state falls back to 0.
			default:
				switch (player.actionState) {
				case 2:
				case 4:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
					return;
				default:
					if (player.actionState != 0) {
						player.setState((byte) 0);
					}
					break;
				}
				break;
			}
			return;
		case 2:
			switch (Device.released) {
			case -7:
				this.requestScene(1);
				break;
			default:
				if (Device.pressed != 268435455) {
					this.requestScene(1);
				}
				return;
			}
			return;
		case 4:
			if (GameScreen.getFlag(6) > 0) {
				return;
			}
			switch (Device.pressed) {
			case -7:
				// Dirty means point-allocation mode. In this mode left and right move points
				// between freePoints and the selected stat, so their sum stays constant. Back
				// calls applyDeltas(false) instead of closing the menu.
				if (this.dirty) {
					this.applyDeltas(false);
					Device.playSound(GameScreen.confirmSound, false);
					return;
				}
				this.requestScene(1);
				if (!Platform.isTouch()) {
					GameScreen.closeMenu();
				}
				return;
			case -4:
			case 54:
				if (this.dirty) {
					if (player.freePoints > 0) {
						allocatedPoints[statCursor]++;
						player.freePoints--;
					}
				} else {
					this.requestScene(5);
				}
				Device.playSound(GameScreen.cursorSound, false);
				return;
			case -3:
			case 52:
				if (this.dirty) {
					if (allocatedPoints[statCursor] > 0) {
						allocatedPoints[statCursor]--;
						player.freePoints++;
					}
				} else {
					this.requestScene(10);
				}
				Device.playSound(GameScreen.cursorSound, false);
				break;
			case -2:
			case 56:
				if (this.dirty) {
					statCursor = Device.wrapNext(statCursor, 4, true);
				} else {
					currentIndex = Device.wrapNext(currentIndex, 3, true);
				}
				Device.playSound(GameScreen.cursorSound, false);
				return;
			case -1:
			case 50:
				if (this.dirty) {
					statCursor = Device.wrapPrevious(statCursor, 4, true);
				} else {
					currentIndex = Device.wrapPrevious(currentIndex, 3, true);
				}
				Device.playSound(GameScreen.cursorSound, false);
				return;
			default:
				break;
			}
			if (this.currentIndex != 1) {
				return;
			}
			// Confirm works only on entry 1. In allocation mode it applies the points. Otherwise
			// it enters allocation mode only when free points exist, with the cursor reset to the
			// first stat.
			switch (Device.pressed) {
			case -6:
			case -5:
			case 53:
				if (this.dirty) {
					this.applyDeltas(true);
				} else if (player.freePoints > 0) {
					statCursor = 0;
					dirty = true;
				}
				Device.playSound(GameScreen.confirmSound, false);
				break;
			default:
				break;
			}
			return;
		case 5:
			if (GameScreen.getFlag(6) > 0) {
				return;
			}
			switch (Device.pressed) {
			case -7:
				this.requestScene(1);
				if (!Platform.isTouch()) {
					GameScreen.closeMenu();
				}
				return;
			case -6:
			case -5:
			case 53:
				this.useItemAt();
				return;
			case -4:
			case 54:
				this.requestScene(6);
				Device.playSound(GameScreen.cursorSound, false);
				return;
			case -3:
			case 52:
				this.requestScene(4);
				Device.playSound(GameScreen.cursorSound, false);
				return;
			case -2:
			case 56:
				this.selectNext();
				return;
			case -1:
			case 50:
				this.selectPrevious();
				return;
			default:
				break;
			}
			return;
		case 6:
			if (GameScreen.getFlag(6) > 0) {
				return;
			}
			switch (Device.pressed) {
			case -7:
				this.requestScene(1);
				if (!Platform.isTouch()) {
					GameScreen.closeMenu();
				}
				return;
			case -6:
			case -5:
			case 53:
				if (ItemBag.equipDirty[currentIndex]) {
					this.requestScene(20);
				} else {
					this.requestScene(64);
				}
				Device.playSound(GameScreen.cursorSound, false);
				return;
			case -4:
			case 54:
				this.requestScene(7);
				Device.playSound(GameScreen.cursorSound, false);
				return;
			case -3:
			case 52:
				this.requestScene(5);
				Device.playSound(GameScreen.cursorSound, false);
				return;
			case -2:
			case 56:
				currentIndex = Device.wrapNext(currentIndex, 5, true);
				this.showEquipInfo(currentIndex);
				Device.playSound(GameScreen.cursorSound, false);
				return;
			case -1:
			case 50:
				currentIndex = Device.wrapPrevious(currentIndex, 5, true);
				this.showEquipInfo(currentIndex);
				Device.playSound(GameScreen.cursorSound, false);
				return;
			default:
				break;
			}
			return;
		case 7:
			switch (Device.pressed) {
			case -7:
				this.requestScene(1);
				if (!Platform.isTouch()) {
					GameScreen.closeMenu();
				}
				return;
			case -6:
			case -5:
			case 53:
				if (Treasures.isOwned((byte) currentIndex)) {
					if (Treasures.isActive((byte) currentIndex)) {
						Treasures.deactivate((byte) currentIndex);
					} else {
						Treasures.activate((byte) currentIndex);
					}
					Device.playSound(GameScreen.confirmSound, false);
					return;
				}
				return;
			case -4:
			case 54:
				this.requestScene(8);
				Device.playSound(GameScreen.cursorSound, false);
				return;
			case -3:
			case 52:
				this.requestScene(6);
				Device.playSound(GameScreen.cursorSound, false);
				return;
			case -2:
			case 56:
				currentIndex = Device.wrapNext(currentIndex, Treasures.names.length, true);
				this.showTreasureText(currentIndex);
				Device.playSound(GameScreen.cursorSound, false);
				return;
			case -1:
			case 50:
				currentIndex = Device.wrapPrevious(currentIndex, Treasures.names.length, true);
				this.showTreasureText(currentIndex);
				Device.playSound(GameScreen.cursorSound, false);
				return;
			default:
				break;
			}
			return;
		case 8:
			switch (Device.pressed) {
			case -7:
				this.requestScene(1);
				if (!Platform.isTouch()) {
					GameScreen.closeMenu();
				}
				return;
			case -6:
			case -5:
			case 53:
				if (Skills.shortcuts[currentIndex] != -1) {
					this.requestScene(22);
					Device.playSound(GameScreen.confirmSound, false);
					return;
				}
				return;
			case -4:
			case 54:
				this.requestScene(9);
				Device.playSound(GameScreen.cursorSound, false);
				return;
			case -3:
			case 52:
				this.requestScene(7);
				Device.playSound(GameScreen.cursorSound, false);
				return;
			case -2:
			case 56:
				// The cursor covers at least three slots, so all three shortcut slots can be
				// reached even with fewer skills learned.
				currentIndex = Device.wrapNext(currentIndex, Skills.learnedCount < 3 ? 3 : (int) Skills.learnedCount, true);
				this.buildMagicInfo();
				Device.playSound(GameScreen.cursorSound, false);
				return;
			case -1:
			case 50:
				currentIndex = Device.wrapPrevious(currentIndex, Skills.learnedCount < 3 ? 3 : (int) Skills.learnedCount, true);
				this.buildMagicInfo();
				Device.playSound(GameScreen.cursorSound, false);
				return;
			default:
				break;
			}
			return;
		case 9:
			switch (Device.pressed) {
			case -7:
				this.requestScene(1);
				if (!Platform.isTouch()) {
					GameScreen.closeMenu();
				}
				return;
			case -4:
			case 54:
				this.requestScene(10);
				Device.playSound(GameScreen.cursorSound, false);
				return;
			case -3:
			case 52:
				this.requestScene(8);
				Device.playSound(GameScreen.cursorSound, false);
				return;
			case -2:
			case 56:
				currentIndex = Device.wrapNext(currentIndex, itemTotal, true);
				return;
			case -1:
			case 50:
				currentIndex = Device.wrapPrevious(currentIndex, itemTotal, true);
				return;
			default:
				break;
			}
			return;
		case 10:
			// Exit chosen through entry 3 takes effect on the next call, before any key is read.
			if (GameScreen.exitRequested) {
				GameScreen.setMenu(2, true);
				return;
			}
			switch (Device.pressed) {
			case -7:
				this.requestScene(1);
				if (!Platform.isTouch()) {
					GameScreen.closeMenu();
				}
				return;
			case -6:
			case -5:
			case 53:
				switch (currentIndex) {
				case 0:
					this.awaitingInput = true;
					this.requestScene(65);
					break;
				case 1:
					GameScreen.requestState(3);
					gameState.returnMode = 4;
					break;
				case 2:
					GameScreen.requestState(9);
					gameState.returnMode = 4;
					break;
				case 3:
					GameScreen.exitRequested = true;
					break;
				default:
					break;
				}
				Device.playSound(GameScreen.confirmSound, false);
				return;
			case -4:
			case 54:
				this.requestScene(4);
				Device.playSound(GameScreen.cursorSound, false);
				return;
			case -3:
			case 52:
				this.requestScene(9);
				Device.playSound(GameScreen.cursorSound, false);
				return;
			case -2:
			case 56:
				currentIndex = Device.wrapNext(currentIndex, 4, true);
				Device.playSound(GameScreen.cursorSound, false);
				return;
			case -1:
			case 50:
				currentIndex = Device.wrapPrevious(currentIndex, 4, true);
				Device.playSound(GameScreen.cursorSound, false);
				return;
			default:
				break;
			}
			return;
		case 11:
			switch (Device.pressed) {
			case -5:
			case 53:
				GameScreen.dismissMessage();
				break;
			default:
				break;
			}
			return;
		case 12:
			GameScreen.setMenu(2, true);
			return;
		case 13:
			this.handleMoveKey();
			return;
		case 14:
			if (GameScreen.getFlag(6) > 0) {
				return;
			}
			switch (Device.pressed) {
			case -7:
				this.requestScene(13);
				Device.playSound(GameScreen.confirmSound, false);
				return;
			case -6:
			case -5:
			case 53:
				// Checks run in this order: already learned (ignored silently), prerequisite, then
				// points. The success message is queued before the skill is learned.
				if (Skills.isLearned((byte) this.selectedSkill())) {
					return;
				}
				if (!Skills.meetsRequirement(this.selectedSkill())) {
					String learningText = "";
					if (Skills.altRequiredSkill[this.selectedSkill()] != -1) {
						learningText = "或|" + Skills.names[Skills.altRequiredSkill[this.selectedSkill()]];
					}
					GameScreen.showMessage("需习得|" + Skills.names[Skills.requiredSkill[this.selectedSkill()]] + "|"
							+ learningText);
					this.requestScene(23);
					return;
				}
				if (!Skills.hasEnoughPoints((byte) this.selectedSkill())) {
					GameScreen.showMessage("修为点不足");
					this.requestScene(23);
					return;
				}
				GameScreen.showMessage("学会了|" + Skills.names[this.selectedSkill()]);
				Skills.learn((byte) this.selectedSkill());
				this.requestScene(23);
				Device.playSound(GameScreen.confirmSound, false);
				return;
			default:
				return;
			}
		case 15:
			if (GameScreen.getFlag(6) <= 0 && GameScreen.mapKey(Device.pressed) == 53) {
				GameScreen.dismissMessage();
			}
			return;
		case 16:
			switch (Device.pressed) {
			case -7:
				// With flag 9 at zero, leaving also calls closeIdentify.
				if (GameScreen.getFlag(9) == 0) {
					this.closeIdentify();
				}
				this.requestScene(1);
				if (!Platform.isTouch()) {
					GameScreen.closeMenu();
				}
				return;
			case -6:
			case -5:
			case 53:
				if (itemCount2 > 0) {
					Device.playSound(GameScreen.confirmSound, false);
					if (ItemBag.slotFlags[itemIds[itemCursor]]) {
						GameScreen.showMessage("不需要鉴定");
						this.requestScene(25);
						return;
					}
					// Identification costs 2000 only while flag 9 is set; with flag 9 at zero it
					// is free. The item is marked identified before money is deducted, and the
					// info is redrawn afterwards.
					if (player.money < 2000 && GameScreen.getFlag(9) != 0) {
						GameScreen.showMessage("金钱不足");
						this.requestScene(25);
						return;
					}
					ItemBag.slotFlags[itemIds[itemCursor]] = true;
					if (GameScreen.getFlag(9) > 0) {
						player.money -= 2000;
					}
					this.showItemInfo(itemIds[itemCursor]);
					GameScreen.showMessage("鉴定成功");
					this.requestScene(25);
					return;
				}
				return;
			case -2:
			case 56:
				if (itemCount2 > 0) {
					itemCursor = Device.wrapNext(itemCursor, itemCount2, true);
					this.showItemInfo(itemIds[itemCursor]);
					Device.playSound(GameScreen.cursorSound, false);
					return;
				}
				return;
			case -1:
			case 50:
				if (itemCount2 > 0) {
					itemCursor = Device.wrapPrevious(itemCursor, itemCount2, true);
					this.showItemInfo(itemIds[itemCursor]);
					Device.playSound(GameScreen.cursorSound, false);
					return;
				}
				return;
			default:
				return;
			}
		case 17:
			switch (Device.pressed) {
			case -7:
				// On leaving, the quota is reduced by the number of identifications used.
				// rankLevel counts what is left, so a quota of 5 with 3 left consumes 2.
				ItemBag.consumeQuota((byte) 3, ItemBag.quota3 - rankLevel);
				this.requestScene(5);
				Device.playSound(GameScreen.confirmSound, false);
				return;
			case -6:
			case -5:
			case 53:
				if (itemCount2 > 0) {
					Device.playSound(GameScreen.confirmSound, false);
					if (ItemBag.slotFlags[itemIds[itemCursor]]) {
						GameScreen.showMessage("不需要鉴定");
						this.requestScene(18);
						return;
					}
					// Each identification here uses up one rankLevel. With none left, the message
					// names ShopGoods entry 2.
					if (rankLevel > 0) {
						ItemBag.slotFlags[itemIds[itemCursor]] = true;
						rankLevel--;
						this.showItemInfo(itemIds[itemCursor]);
						GameScreen.showMessage("鉴定成功");
						this.requestScene(18);
						return;
					}
					GameScreen.showMessage("没有|" + ShopGoods.names[2]);
					this.requestScene(18);
					return;
				}
				return;
			case -2:
			case 56:
				if (itemCount2 > 0) {
					itemCursor = Device.wrapNext(itemCursor, itemCount2, true);
					this.showItemInfo(itemIds[itemCursor]);
					Device.playSound(GameScreen.cursorSound, false);
					return;
				}
				return;
			case -1:
			case 50:
				if (itemCount2 > 0) {
					itemCursor = Device.wrapPrevious(itemCursor, itemCount2, true);
					this.showItemInfo(itemIds[itemCursor]);
					Device.playSound(GameScreen.cursorSound, false);
					return;
				}
				return;
			default:
				return;
			}
		case 18:
			if (GameScreen.mapKey(Device.pressed) == 53) {
				GameScreen.dismissMessage();
			}
			return;
		case 19:
			switch (Device.pressed) {
			case -7:
				this.requestScene(6);
				Device.playSound(GameScreen.confirmSound, false);
				return;
			case -6:
			case -5:
			case 53:
				GameScreen.showMessage("装备成功");
				this.requestScene(21);
				Device.playSound(GameScreen.confirmSound, false);
				return;
			case -2:
			case 56:
				cursorIndex = Device.wrapNext(cursorIndex, itemCount2, true);
				this.showItemInfo(itemIds[cursorIndex]);
				Device.playSound(GameScreen.cursorSound, false);
				return;
			case -1:
			case 50:
				cursorIndex = Device.wrapPrevious(cursorIndex, itemCount2, true);
				this.showItemInfo(itemIds[cursorIndex]);
				Device.playSound(GameScreen.cursorSound, false);
				return;
			default:
				return;
			}
		case 20:
			GameScreen.setMenu(2, true);
			return;
		case 21:
			if (GameScreen.mapKey(Device.pressed) == 53) {
				GameScreen.dismissMessage();
			}
			return;
		case 22:
			GameScreen.setMenu(3, true);
			return;
		case 23:
			if (GameScreen.mapKey(Device.pressed) == 53) {
				GameScreen.dismissMessage();
			}
			return;
		case 24:
			switch (Device.pressed) {
			case -7:
				this.requestScene(1);
				return;
			case -6:
			case -5:
			case 53:
				switch (GameScreen.getFlag(8)) {
				case 0:
					this.requestScene(16);
					return;
				case 1:
					this.requestScene(1);
					return;
				default:
					return;
				}
			case -4:
			case -3:
			case 52:
			case 54:
				// With two options, stepping back one wraps, so both directions toggle between 0
				// and 1.
				GameScreen.setFlag(8, Device.wrapPrevious(GameScreen.getFlag(8), 2, true));
				return;
			default:
				return;
			}
		case 25:
			if (GameScreen.mapKey(Device.pressed) == 53) {
				GameScreen.dismissMessage();
			}
			return;
		case 26:
			switch (Device.pressed) {
			case -7:
				this.requestScene(1);
				return;
			case -6:
			case -5:
			case 53:
				switch (GameScreen.getFlag(8)) {
				case 0:
					this.requestScene(27);
					return;
				case 1:
					// The sell list is rebuilt on every entry. An empty list goes to scene 67
					// instead of the sell menu.
					this.resetOrder();
					this.collectSellable();
					if (sellCount == 0) {
						this.requestScene(67);
					} else {
						this.requestScene(30);
					}
					return;
				case 2:
					this.requestScene(1);
					return;
				default:
					return;
				}
			case -4:
			case 54:
				GameScreen.setFlag(8, Device.wrapNext(GameScreen.getFlag(8), 3, true));
				return;
			case -3:
			case 52:
				GameScreen.setFlag(8, Device.wrapPrevious(GameScreen.getFlag(8), 3, true));
				return;
			default:
				return;
			}
		case 27:
			switch (Device.pressed) {
			case -7:
				this.requestScene(26);
				if (!Platform.isTouch()) {
					GameScreen.closeMenu();
				}
				return;
			case -6:
			case -5:
			case 53:
				Device.playSound(GameScreen.confirmSound, false);
				// Charge is the shop tab. Tab 0 sells the three ShopGoods entries. Tabs 1–4 sell
				// equipment at twice basePrices[currentIndex*4]; for example, entry 2 reads
				// basePrices[8] and costs double that.
				switch (charge) {
				// If money is short, the break leaves the tab switch and reaches the message scene
				// 29. The return below skips scene 29 because each quota result picks its own
				// scene. A quota code not listed here leaves the scene unchanged.
				case 0:
					if (player.money < ShopGoods.prices[currentIndex]) {
						GameScreen.showMessage("金额不足");
						break;
					}
					switch (currentIndex) {
					case 0:
						// checkQuota code 1 means the item can be added and leads to quantity
						// entry. Codes 2, 3 and 4 mean the chosen good is full, for types 1, 2 and
						// 3 respectively. Code 5 means the bag is full.
						switch (ItemBag.checkQuota((byte) 1, 1)) {
						case 1:
							this.requestScene(28);
							break;
						case 2:
							GameScreen.showMessage("|" + ShopGoods.names[currentIndex] + "|已满");
							this.requestScene(29);
							break;
						case 5:
							GameScreen.showMessage("|背包|已满");
							this.requestScene(29);
							break;
						default:
							break;
						}
						break;
					case 1:
						switch (ItemBag.checkQuota((byte) 2, 1)) {
						case 1:
							this.requestScene(28);
							break;
						case 3:
							GameScreen.showMessage("|" + ShopGoods.names[currentIndex] + "|已满");
							this.requestScene(29);
							break;
						case 5:
							GameScreen.showMessage("|背包|已满");
							this.requestScene(29);
							break;
						default:
							break;
						}
						break;
					case 2:
						switch (ItemBag.checkQuota((byte) 3, 1)) {
						case 1:
							this.requestScene(28);
							break;
						case 4:
							GameScreen.showMessage("|" + ShopGoods.names[currentIndex] + "|已满");
							this.requestScene(29);
							break;
						case 5:
							GameScreen.showMessage("|背包|已满");
							this.requestScene(29);
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					return;
				default:
					if (player.money < SaveableTable.basePrices[currentIndex << 2] << 1) {
						GameScreen.showMessage("金额不足");
						break;
					}
					// The bag-space check always uses type 12, whichever tab is active. The item
					// is inserted before the money is taken.
					if (ItemBag.checkQuota((byte) 12, 1) == 5) {
						GameScreen.showMessage("|背包|已满");
						break;
					}
					// Tabs 1, 2, 3 and 4 insert item types 12, 11, 14 and 13, using item id
					// currentIndex*4.
					switch (charge) {
					case 1:
						ItemBag.insertItem((byte) 12, (byte) (currentIndex << 2), true);
						break;
					case 2:
						ItemBag.insertItem((byte) 11, (byte) (currentIndex << 2), true);
						break;
					case 3:
						ItemBag.insertItem((byte) 14, (byte) (currentIndex << 2), true);
						break;
					case 4:
						ItemBag.insertItem((byte) 13, (byte) (currentIndex << 2), true);
						break;
					default:
						break;
					}
					player.money -= SaveableTable.basePrices[currentIndex << 2] << 1;
					GameScreen.showMessage("购买成功");
					break;
				}
				this.requestScene(29);
				return;
			case -4:
			case 54:
				// Changing tab resets the cursor because tab 0 has three entries and the other
				// tabs have four.
				charge = Device.wrapNext(charge, 5, true);
				currentIndex = 0;
				this.buildEquipInfo();
				Device.playSound(GameScreen.cursorSound, false);
				return;
			case -3:
			case 52:
				charge = Device.wrapPrevious(charge, 5, true);
				currentIndex = 0;
				this.buildEquipInfo();
				Device.playSound(GameScreen.cursorSound, false);
				return;
			case -2:
			case 56:
				switch (charge) {
				case 0:
					currentIndex = Device.wrapNext(currentIndex, 3, true);
					this.buildEquipInfo();
					break;
				default:
					currentIndex = Device.wrapNext(currentIndex, 4, true);
					this.buildEquipInfo();
					break;
				}
				Device.playSound(GameScreen.cursorSound, false);
				return;
			case -1:
			case 50:
				switch (charge) {
				case 0:
					currentIndex = Device.wrapPrevious(currentIndex, 3, true);
					this.buildEquipInfo();
					break;
				default:
					currentIndex = Device.wrapPrevious(currentIndex, 4, true);
					this.buildEquipInfo();
					break;
				}
				Device.playSound(GameScreen.cursorSound, false);
				return;
			default:
				return;
			}
		case 28:
			this.handleQuantityKeys(false);
			return;
		case 29:
			if (GameScreen.mapKey(Device.pressed) == 53) {
				GameScreen.dismissMessage();
			}
			return;
		case 30:
			switch (Device.pressed) {
			case -7:
				this.requestScene(26);
				if (!Platform.isTouch()) {
					GameScreen.closeMenu();
				}
				return;
			case -6:
			case -5:
			case 53:
				if (sellCount > 0) {
					// Items with ids 1–3 go through quantity entry. Anything else sells a single
					// unit at once.
					if (ItemBag.itemIds[sellIds[currentIndex]] >= 1 && ItemBag.itemIds[sellIds[currentIndex]] <= 3) {
						this.requestScene(31);
					} else {
						this.sellItem(currentIndex, 1);
					}
					Device.playSound(GameScreen.confirmSound, false);
					return;
				}
				return;
			case -2:
			case 56:
				if (sellCount > 0) {
					currentIndex = Device.wrapNext(currentIndex, sellCount, true);
					this.showItemInfo(sellIds[currentIndex]);
					Device.playSound(GameScreen.cursorSound, false);
					return;
				}
				return;
			case -1:
			case 50:
				if (sellCount > 0) {
					currentIndex = Device.wrapPrevious(currentIndex, sellCount, true);
					this.showItemInfo(sellIds[currentIndex]);
					Device.playSound(GameScreen.cursorSound, false);
					return;
				}
				return;
			default:
				return;
			}
		case 31:
			this.handleQuantityKeys(true);
			return;
		case 32:
		case 33:
		case 34:
			switch (GameScreen.mapKey(Device.pressed)) {
			case -6:
			case -5:
			case 53:
				GameScreen.dismissMessage();
				break;
			default:
				break;
			}
			return;
		case 35:
			// The scene moves on only once advanceSegment reports the text finished. Where a
			// choice is active, that choice is confirmed.
			if (this.advanceSegment()) {
				if (this.active2) {
					this.confirmChoice();
				} else {
					this.requestScene(1);
				}
			}
			return;
		case 36:
			int key = Device.pressed;
			// Keys are ignored until waitTicks passes 5. After that, any key confirms, but only
			// while a choice is active.
			if ((waitTicks > 5 ? key : 268435455) != 268435455 && this.active2) {
				this.confirmChoice();
			}
			return;
		case 39:
			GameScreen.setMenu(2, false);
			return;
		case 40:
			if (GameScreen.mapKey(Device.pressed) == 53) {
				GameScreen.dismissMessage();
			}
			return;
		case 41:
			if (GameScreen.mapKey(Device.pressed) == 53) {
				GameScreen.dismissMessage();
			}
			return;
		case 42:
			if (GameScreen.mapKey(Device.pressed) == 53) {
				GameScreen.dismissMessage();
			}
			return;
		case 43:
			this.handleSelection(108);
			return;
		case 44:
			this.handleStoryKeys();
			return;
		case 45:
			this.handleStoryKeys();
			return;
		case 46:
			this.handleSelection(119);
			return;
		case 47:
			if (this.advanceSegment()) {
				this.requestScene(26);
			}
			return;
		case 48:
			if (this.advanceSegment()) {
				this.requestScene(24);
			}
			return;
		case 49:
			if (GameScreen.mapKey(Device.pressed) == 53) {
				GameScreen.dismissMessage();
			}
			return;
		case 50:
			GameScreen.setMenu(2, true);
			return;
		case 53:
			if (GameScreen.mapKey(Device.pressed) == 53) {
				GameScreen.dismissMessage();
			}
			return;
		case 54:
			switch (Device.pressed) {
			case -6:
			case -5:
			case 53:
				this.confirmChoice();
				return;
			case -4:
			case -3:
			case 52:
			case 54:
				GameScreen.setFlag(8, Device.wrapPrevious(GameScreen.getFlag(8), 2, true));
				return;
			default:
				return;
			}
		case 55:
			if (Device.pressed != 268435455) {
				GameScreen.requestState(2);
			}
			return;
		case 56:
			if (this.advanceSegment()) {
				// Flag 3 holds a branchTable value. Each value leads to the scene whose slot holds
				// it: 0→59, 6→57, 13→61, 24→58, 34→60. Any other value leaves the scene unchanged
				// after the text ends.
				switch (GameScreen.getFlag(3)) {
				case 0:
					this.requestScene(59);
					return;
				case 6:
					this.requestScene(57);
					return;
				case 13:
					this.requestScene(61);
					return;
				case 24:
					this.requestScene(58);
					return;
				case 34:
					this.requestScene(60);
					return;
				default:
					break;
				}
			}
			return;
		case 57:
		case 58:
		case 59:
		case 60:
		case 61:
			switch (Device.pressed) {
			case -7:
				this.requestScene(1);
				return;
			case -6:
			case -5:
			case 53:
				// The index is the scene's own slot plus one plus flag 8, wrapped by subtracting
				// 5. Scenes 57, 58, 59, 60 and 61 sit at branchTable slots 0, 1, 2, 3 and 4
				// (values 6, 24, 0, 34, 13), so the four choices are always the other four
				// entries. Example: scene 61 with flag 8 at 3 gives 5+3=8, then 8-5=3, which is
				// branchTable[3] = 34. Flag 8 must stay in 0..3 for the index to stay in range.
				int total = branchTable[currentScene - 57 + 1 + GameScreen.getFlag(8) > 4
						? currentScene - 57 + 1 + GameScreen.getFlag(8) - 5
						: currentScene - 57 + 1 + GameScreen.getFlag(8)];
				switch (total) {
				case 0:
					// Each destination is gated by its own flag, and 24 needs flag 1 above 13.
					// When the gate is not met, scene 62 is shown instead of starting the event.
					if (GameScreen.getFlag(105) == 0)
						this.requestScene(62);
					else
						this.startEvent(222, true);
					return;
				case 6:
					this.startEvent(219, true);
					return;
				case 13:
					if (GameScreen.getFlag(104) == 0)
						this.requestScene(62);
					else
						this.startEvent(221, true);
					return;
				case 24:
					if (GameScreen.getFlag(1) <= 13)
						this.requestScene(62);
					else
						this.startEvent(220, true);
					return;
				case 34:
					if (GameScreen.getFlag(106) == 0)
						this.requestScene(62);
					else
						this.startEvent(223, true);
					return;
				default:
					return;
				}
			case -4:
			case 54:
				GameScreen.setFlag(8, Device.wrapNext(GameScreen.getFlag(8), 4, true));
				return;
			case -3:
			case 52:
				GameScreen.setFlag(8, Device.wrapPrevious(GameScreen.getFlag(8), 4, true));
				return;
			case -2:
			case -1:
			case 50:
			case 56:
				// Up and down jump two places in the four-choice layout, for example 1→3 and 3→1,
				// while left and right step by one.
				GameScreen.setFlag(8, (GameScreen.getFlag(8) + 2) % 4);
				return;
			default:
				return;
			}
		case 62:
			if (GameScreen.mapKey(Device.pressed) == 53) {
				GameScreen.dismissMessage();
			}
			return;
		case 63:
			if (GameScreen.mapKey(Device.pressed) == 53) {
				GameScreen.dismissMessage();
			}
			return;
		case 64:
			GameScreen.setMenu(2, true);
			return;
		case 65:
			this.handleKeyAction();
			return;
		case 66:
			GameScreen.setMenu(2, false);
			return;
		case 67:
			if (GameScreen.mapKey(Device.pressed) == 53) {
				GameScreen.dismissMessage();
			}
			return;
		case 68:
			GameScreen.setMenu(2, true);
			break;
		default:
			break;
		}
	}

}
