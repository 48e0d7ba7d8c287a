package com.ea.game;

import com.ea.sdk.Input;

public class HudRenderer implements LayoutConstants {

	public static boolean inputLocked = false;
	public static int someX = -1;
	public static int someY = -1;
	public static int menuDepth;
	public static boolean inGameFlag = false;
	public static int cooldownA = 0;
	public static int cooldownB = 0;
	public static int meterA1;
	public static int meterB1;
	public static int meterA2;
	public static int meterB2;
	public static boolean fadeOutFlag = false;
	public static boolean menuOpenFlag = false;
	public static int animFrame;
	public static boolean bonusPending = false;
	public static short bonusValue = 14;

	// slot selector state
	public static boolean aiming = false;
	public static int maxSlots = 6;
	public static int cursorCell = 0;

	// tick counter, wraps at 42
	public static int dragStartX;

	public static void updateTimers2() {
		dragStartX++;
		dragStartX %= 42;

		animFrame++;
		animFrame %= 8;

		if (cooldownA > 0) {
			cooldownA--;
		} else if (fadeOutFlag) {
			if (menuDepth == 1) {
				// Once the cooldown is spent, the meter drains by 3 per tick. At zero it is
				// clamped and a new 28-tick wait starts.
				if ((meterA1 -= 3) <= 0) {
					cooldownA = 28;
					meterA1 = 0;
				}
			} else if (menuDepth == 2) {
				if ((meterA2 -= 3) <= 0) {
					cooldownA = 28;
					meterA2 = 0;
				}
			}
		}

		if (cooldownB > 0) {
			cooldownB--;
		} else if (menuOpenFlag) {
			if (menuDepth == 1) {
				if ((meterB1 -= 3) <= 0) {
					cooldownB = 28;
					meterB1 = 0;
				}
			} else if (menuDepth == 2) {
				if ((meterB2 -= 3) <= 0) {
					cooldownB = 28;
					meterB2 = 0;
				}
			}
		}

		// Changing page resets all four meters and both cooldowns, so the new page starts with a
		// full 28-tick wait.
		if (Input.isPressed(0x20)) {
			menuDepth++;
			cooldownA = 28;
			cooldownB = 28;
			meterA2 = 0;
			meterA1 = 0;
			meterB2 = 0;
			meterB1 = 0;
			fadeOutFlag = false;
			menuOpenFlag = false;

			// skip the second page when no unit of type 1 exists
			if (menuDepth == 2) {
				int _slot = 0;
				int _unitCount = 0;
				// Only zero versus non-zero matters, so the scan stops after two matches.
				for (int _k = 0; _k < 0xA && _unitCount < 2; _k++) {
					if (Grid.isOccupied(_k) && Grid.getValue(_k, 8) == 1) {
						_unitCount++;
					}
				}
				if (_unitCount == 0) {
					menuDepth++;
				}
			}

			// Here the depth cycles through 1 and 2. updateState wraps it to 0 instead.
			if (menuDepth >= 3) {
				menuDepth = 1;
			}
		} else if (Input.isPressed(0x80040)) {
			GameMenu.clearState();
			GameMenu.pendingSelect(3);
		}
	}

	public static void updateState(boolean pResume) {
		dragStartX++;
		dragStartX %= 42;

		// Rebuilds the minimap on request or every 14 ticks (ticks 0, 14 and 28). This also clears
		// pResume, so the slot keys below are read on those ticks.
		if (inGameFlag || dragStartX % 14 == 0) {
			pResume = false;
			inGameFlag = false;
			TileMap.buildMinimap(pResume);
		}

		animFrame++;
		animFrame %= 8;

		if (cooldownA > 0) {
			cooldownA--;
		} else if (fadeOutFlag) {
			if (menuDepth == 1) {
				if ((meterA1 -= 3) <= 0) {
					cooldownA = 28;
					meterA1 = 0;
				}
			} else if (menuDepth == 2) {
				if ((meterA2 -= 3) <= 0) {
					cooldownA = 28;
					meterA2 = 0;
				}
			}
		}

		if (cooldownB > 0) {
			cooldownB--;
		} else if (menuOpenFlag) {
			if (menuDepth == 1) {
				if ((meterB1 -= 3) <= 0) {
					cooldownB = 28;
					meterB1 = 0;
				}
			} else if (menuDepth == 2) {
				if ((meterB2 -= 3) <= 0) {
					cooldownB = 28;
					meterB2 = 0;
				}
			}
		}

		if (!aiming) {
			if (inputLocked || Input.isHeld(0x80020)) {
				setState(1, true);

				if (World.hasTarget) {
					bonusPending = false;
					bonusValue = 0;
					World.flagA = false;
					World.flagB = false;
				}
			} else if (Input.isPressed(0x20010)) {
				menuDepth++;
				cooldownA = 28;
				cooldownB = 28;
				meterA2 = 0;
				meterA1 = 0;
				meterB2 = 0;
				meterB1 = 0;
				fadeOutFlag = false;
				menuOpenFlag = false;

				if (!World.isBusy && World.hasTarget && !World.flagA) {
					World.flagB = false;
				}
				if (!World.isBusy && World.hasTarget && World.flagA) {
					bonusPending = true;
					bonusValue = 0xE;
					World.flagA = false;
				}
				if (menuDepth == 2) {
					int _pickedOne = 0;
					int _pickCount = 0;
					for (int _k = 0; _k < 0xA && _pickCount < 2; _k++) {
						if (Grid.isOccupied(_k) && Grid.getValue(_k, 8) == 1) {
							_pickCount++;
						}
					}
					if (_pickCount == 0) {
						menuDepth++;
					}
				}

				// In this method the depth cycles through 0, 1 and 2.
				if (menuDepth >= 3) {
					menuDepth = 0;
				}
			} else if (Input.isPressed(0x1FF00) && !pResume) {
				if (!World.isBusy && World.hasTarget) {
					bonusPending = false;
					bonusValue = 0;
					World.flagA = false;
					World.flagB = false;
				}
				// Stays -1 when none of the ten slot keys is pressed.
				cursorCell = -1;
				for (int _j = 0; _j < 0xA; _j++) {
					if (Input.isPressed(0x80 << _j)) {
						cursorCell = (byte) _j;
						break;
					}
				}
				pickNearestTarget();

				// A value of -1 in either coordinate means no target was picked, and aiming
				// doesn't start.
				if (someX != -1 && someY != -1) {
					aiming = true;
					maxSlots = 6;
				}
			}
		}

		if (pResume && dragStartX % 42 == 0) {
			menuDepth++;
			if (menuDepth == 2) {
				int _slot = 0;
				int _unitCount = 0;
				for (int _k = 0; _k < 0xA && _unitCount < 2; _k++) {
					if (Grid.isOccupied(_k) && Grid.getValue(_k, 8) == 1) {
						_unitCount++;
					}
				}
				if (_unitCount == 0) {
					menuDepth++;
				}
			}

			if (menuDepth >= 3) {
				menuDepth = 0;
			}
		}

		// maxSlots drops by one on every call while above zero. Aiming sets it to 6, so the camera
		// centres on someX/someY six calls later. Subtracting half the play area puts that point
		// in the middle of the view.
		if (maxSlots <= 0 && aiming) {
			Camera.moveTo(
				someX - GameApp.playWidth / 2,
				someY - GameApp.playHeight / 2
			);
			setState(1, true);
			aiming = false;
			cursorCell = -1;
		} else if (maxSlots > 0) {
			maxSlots--;
		}
	}
}
