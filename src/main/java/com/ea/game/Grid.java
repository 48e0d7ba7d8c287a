/*
 * Holds level layout data in flat arrays of fixed-size records: trigger zones (19 ints each),
 * markers and enemy records (5 shorts each), and ten slots (9 ints each). Each group has an init
 * method that allocates its array, a read method that appends one record from a ResourceStream,
 * and a clear method that resets the used records. Callers report each unit movement to
 * updateZones, which keeps a per-zone occupant count. updateZoneStates then fires zones whose
 * count reaches their threshold. Lookups return an array offset rather than a record number.
 */
package com.ea.game;

import com.ea.sdk.ResourceStream;
import java.io.IOException;

public class Grid implements LayoutConstants {
	/**
	 * Incremented once by each addSlot call that passes validation; being a byte, it holds at most
	 * 127.
	 */
	static byte pendingCount = 0;
	/**
	 * Room for 32 records of 19 ints; record n starts at offset n*19.
	 */
	static int zoneData[];
	static int zoneCount;
	static short markerData[];
	static int markerCount;
	static short enemies[];
	static int enemyCount;
	static int slotData[];

	/**
	 * Must run before readZone or clearZones, which index into the array without checks.
	 */
	static void initZones() {
		zoneCount = 0;
		zoneData = new int[608];
	}

	/**
	 * Only the first zoneCount records are reset: state 1, threshold 1, and every filter and
	 * script field set to -1.
	 */
	static void clearZones() {
		int base = 0;
		for (int n = 0; n < zoneCount; n++) {
			zoneData[base + 0] = 0;
			zoneData[base + 1] = 0;
			zoneData[base + 2] = 0;
			zoneData[base + 3] = 0;
			zoneData[base + 4] = 0;
			zoneData[base + 5] = 1;
			zoneData[base + 6] = 0;
			zoneData[base + 7] = 0;
			zoneData[base + 8] = -1;
			zoneData[base + 9] = -1;
			zoneData[base + 10] = -1;
			zoneData[base + 12] = 1;
			zoneData[base + 13] = -1;
			zoneData[base + 14] = -1;
			zoneData[base + 15] = -1;
			zoneData[base + 16] = -1;
			zoneData[base + 17] = -1;
			zoneData[base + 18] = -1;
			base += 19;
		}

		zoneCount = 0;
	}

	// Each zone record holds 19 ints: bounds, kind, state, occupant counter, filters and script data.
	static void readZone(ResourceStream f) throws IOException {
		// Every field is read before the capacity check, so a record dropped past 32 zones is
		// still consumed and the next read stays aligned.
		short zoneKind = f.readShort();
		short wx = f.readShort();
		short wy = f.readShort();
		short ww = f.readShort();
		short wh = f.readShort();
		int tval = f.read();
		int oneShot = f.read();
		byte typeFilter = (byte) f.read();
		byte teamFilter = (byte) f.read();
		short targetId = f.readShort();
		short scriptId = f.readShort();
		int threshold = f.read();
		short ost = f.readShort();
		short grantId = f.readShort();
		short osz = f.readShort();
		short otr = f.readShort();
		short otx = f.readShort();
		short scriptArg = f.readShort();
		if (zoneCount >= 32) {
			return;
		}
		// Fields 2 and 3 hold the far corner as x+w and y+h, so wx=10, ww=5 gives 15, and the
		// inclusive test in containsPoint accepts x from 10 to 15.
		int zi = zoneCount * 19;
		zoneData[zi + 0] = wx;
		zoneData[zi + 1] = wy;
		zoneData[zi + 2] = wx + ww;
		zoneData[zi + 3] = wy + wh;
		zoneData[zi + 4] = zoneKind;
		zoneData[zi + 5] = tval;
		zoneData[zi + 6] = 0;
		zoneData[zi + 7] = oneShot;
		zoneData[zi + 8] = typeFilter;
		zoneData[zi + 9] = teamFilter;
		zoneData[zi + 10] = targetId;
		zoneData[zi + 11] = scriptId;
		zoneData[zi + 12] = threshold;
		zoneData[zi + 13] = ost;
		zoneData[zi + 14] = osz;
		zoneData[zi + 15] = otr;
		zoneData[zi + 16] = otx;
		zoneData[zi + 17] = scriptArg;
		zoneData[zi + 18] = grantId;
		zoneCount++;
	}

	/**
	 * A field holding -1 disables that test; the unit passes only if every enabled field equals
	 * its value.
	 */
	static boolean matchesFilter(int base, Unit u) {
		if (zoneData[base + 11] != -1 && u.ownerSlot != zoneData[base + 11]) {
			return false;
		}
		if (zoneData[base + 10] != -1 && u.serial != zoneData[base + 10]) {
			return false;
		}
		if (zoneData[base + 8] != -1 && u.type2 != zoneData[base + 8]) {
			return false;
		}
		else if (zoneData[base + 9] != -1 && u.team != zoneData[base + 9]) {
			return false;
		}
		else {
			return true;
		}
	}

	static boolean containsPoint(int base, Unit u, int x, int y) {
		return x >= zoneData[base + 0] && y >= zoneData[base + 1] && x <= zoneData[base + 2] && y <= zoneData[base + 3];
	}

	/**
	 * The counter changes only when a unit crosses the edge. A live unit moving from (5,5) to
	 * (12,12) in a 10..15 zone adds 1. Leaving the zone, or dying while the old position was
	 * inside, subtracts 1.
	 */
	static void updateZoneCounter(int base, Unit u, int ox, int oy) {
		if (!matchesFilter(base, u)) {
			return;
		}
		if (containsPoint(base, u, u.posX, u.posY) && u.health > 0) {
			if (containsPoint(base, u, ox, oy)) {
				return;
			}
			zoneData[base + 6]++;
		}
		else if (containsPoint(base, u, ox, oy)) {
			zoneData[base + 6]--;
		}
	}

	/**
	 * ox and oy must be the unit's position before its latest move, or crossings are missed or
	 * counted twice.
	 */
	static void updateZones(Unit u, int ox, int oy) {
		int base = 0;
		for (int n = 0; n < zoneCount; n++) {
			updateZoneCounter(base, u, ox, oy);
			base += 19;
		}

	}

	/**
	 * State 1 fires once the count reaches field 12. State 0 re-arms when the count drops below
	 * it. With threshold 2, a count going from 1 to 2 fires the zone, and it fires again only
	 * after the count falls back to 1.
	 */
	static void updateZoneStates() {
		int base = 0;
		for (int n = 0; n < zoneCount; n++) {
			switch(zoneData[base + 5]) {
			case 0:
				if (zoneData[base + 6] < zoneData[base + 12]) {
					zoneData[base + 5] = 1;
				}
				break;

			case 1:
				if (zoneData[base + 6] >= zoneData[base + 12]) {
					// Field 18 is given to the first active entity, among the 64 world slots, that
					// passes the filter and stands inside the zone.
					if (zoneData[base + 18] > 0) {
						for (int e = 0; e < 64; e++) {
							if (World.entityActive[e] == 1) {
								Unit unit = (Unit) World.entities[e];
								if (!matchesFilter(base, unit) || !containsPoint(base, unit, unit.posX, unit.posY)) {
									continue;
								}
								unit.serial = zoneData[base + 18];
								break;
							}
						}

					}
					if (zoneData[base + 13] >= 0) {
						ScriptRunner.startScript(zoneData[base + 13], zoneData[base + 14], zoneData[base + 15], zoneData[base + 16], zoneData[base + 17]);
					}
					// The switch has no case for state 2, so a zone with a nonzero field 7 fires
					// only once until clearZones runs.
					if (zoneData[base + 7] > 0) {
						zoneData[base + 5] = 2;
					}
					else {
						zoneData[base + 5] = 0;
					}
				}
				break;
			}
			base += 19;
		}

	}

	/**
	 * 96 records of 5 shorts, record n at offset n*5.
	 */
	static void initMarkers() {
		markerCount = 0;
		markerData = new short[480];
	}

	static void clearMarkers() {
		int base = 0;
		for (int n = 0; n < markerCount; n++) {
			markerData[base + 0] = -1;
			markerData[base + 1] = -1;
			markerData[base + 2] = -1;
			markerData[base + 3] = -1;
			markerData[base + 4] = 0;
			base += 5;
		}

		markerCount = 0;
	}

	/**
	 * All fields are read before the 96-record check, for the same stream alignment as readZone.
	 */
	static void readMarker(ResourceStream f) throws IOException {
		short id = f.readShort();
		short mx = f.readShort();
		short my = f.readShort();
		short mfl = f.readShort();
		short mfx = f.readShort();
		if (markerCount >= 96) {
			return;
		}
		int mi = markerCount * 5;
		markerData[mi + 0] = id;
		markerData[mi + 1] = mx;
		markerData[mi + 2] = my;
		markerData[mi + 3] = mfl;
		markerData[mi + 4] = mfx;
		markerCount++;
	}

	/**
	 * Returns the record's offset (n*5), not n. When ids repeat, the first record wins; -1 means
	 * no match.
	 */
	static int findMarker(int id) {
		int base = 0;
		for (int n = 0; n < markerCount; n++) {
			if (markerData[base + 0] == id) {
				return base;
			}
			base += 5;
		}

		return -1;
	}

	static void initEnemies() {
		enemyCount = 0;
		enemies = new short[160];
	}

	static void clearEnemies() {
		int base = 0;
		for (int n = 0; n < enemyCount; n++) {
			enemies[base + 0] = -1;
			enemies[base + 1] = -1;
			enemies[base + 2] = -1;
			enemies[base + 3] = -1;
			enemies[base + 4] = 0;
			base += 5;
		}

		enemyCount = 0;
	}

	/**
	 * The kind is one byte read as 0..255. The cooldown in field 4 starts at 0, so a new record is
	 * at once eligible for findNearestEnemy.
	 */
	static void readEnemy(ResourceStream f) throws IOException {
		short id = f.readShort();
		short ex = f.readShort();
		short ey = f.readShort();
		short ek = (short) f.read();
		if (enemyCount >= 32) {
			return;
		}
		int ei = enemyCount * 5;
		enemies[ei + 0] = id;
		enemies[ei + 1] = ex;
		enemies[ei + 2] = ey;
		enemies[ei + 3] = ek;
		enemies[ei + 4] = 0;
		enemyCount++;
	}

	/**
	 * Counts every nonzero cooldown down by one per call, stopping at 0; the return value is
	 * always -1.
	 */
	static int tickEnemyCooldowns() {
		int base = 0;
		for (int n = 0; n < enemyCount; n++) {
			if (enemies[base + 4] > 0) {
				enemies[base + 4]--;
			}
			base += 5;
		}

		return -1;
	}

	/**
	 * Keeps the smallest non-negative distance, so on a tie the earlier record wins. Returns that
	 * record's offset, or -1 when none is eligible.
	 */
	static int findNearestEnemy(int kind, int x, int y, boolean matchKind) {
		int bestDistance = -1;
		int best = -1;
		int base = 0;
		for (int n = 0; n < enemyCount; n++) {
			int distance = enemyDistance(base, kind, x, y, matchKind);
			if (distance >= 0 && (bestDistance < 0 || distance < bestDistance)) {
				bestDistance = distance;
				best = base;
			}
			base += 5;
		}

		return best;
	}

	/**
	 * Gives -1 while cooling down, on a kind mismatch when matchKind is set, or when
	 * CaptureAi.canPlaceAt refuses. Otherwise it gives the Manhattan distance: a query at (3,4)
	 * against a record at (6,0) gives 3+4=7.
	 */
	static int enemyDistance(int base, int kind, int x, int y, boolean matchKind) {
		short itemId = enemies[base + 3];
		if (enemies[base + 4] > 0) {
			return -1;
		}
		if (matchKind && itemId != kind) {
			return -1;
		}
		if (!CaptureAi.canPlaceAt(kind, enemies[base + 1], enemies[base + 2])) {
			return -1;
		}
		return Math.abs(x - enemies[base + 1]) + Math.abs(y - enemies[base + 2]);
	}

	/**
	 * Ten slots of 9 ints; the slot number is the index and no count is kept.
	 */
	static void initSlots() {
		slotData = new int[90];
	}

	static void clearSlots() {
		int base = 0;
		for (int n = 0; n < 10; n++) {
			slotData[base + 0] = 0;
			slotData[base + 1] = 0;
			slotData[base + 2] = 0;
			slotData[base + 3] = 0;
			slotData[base + 4] = 0;
			slotData[base + 5] = 0;
			slotData[base + 6] = 0;
			slotData[base + 7] = 0;
			slotData[base + 8] = 0;
			base += 9;
		}

	}

	/**
	 * Invalid arguments return silently. Field 0=1 marks the slot in use and field 3=0 marks the
	 * two-value form; field 6 is left as it was.
	 */
	static void addSlot(int slot, int x, int y, int firstValue, int secondValue, int state, int extra) {
		if (state < 0 || firstValue < 0 || secondValue < 0 || slot < 0 || slot >= 10) {
			return;
		}
		slotData[slot * 9 + 0] = 1;
		slotData[slot * 9 + 1] = x;
		slotData[slot * 9 + 2] = y;
		slotData[slot * 9 + 3] = 0;
		slotData[slot * 9 + 4] = firstValue;
		slotData[slot * 9 + 5] = secondValue;
		slotData[slot * 9 + 7] = state;
		slotData[slot * 9 + 8] = extra;
		pendingCount++;
		HudRenderer.queueText(892, -1, 50, false);
	}

	/**
	 * Field 3=1 marks the timed form, with the timer in field 6; fields 4 and 5 keep their old
	 * values.
	 */
	static void addTimedSlot(int slot, int x, int y, int timer, int state, int extra) {
		if (state < 0 || timer < 0 || slot < 0 || slot >= 10) {
			return;
		}
		slotData[slot * 9 + 0] = 1;
		slotData[slot * 9 + 1] = x;
		slotData[slot * 9 + 2] = y;
		slotData[slot * 9 + 3] = 1;
		slotData[slot * 9 + 6] = timer;
		slotData[slot * 9 + 7] = state;
		slotData[slot * 9 + 8] = extra;
		HudRenderer.queueText(892, -1, 50, false);
	}

	/**
	 * The notice and the 4200 event timer fire only when the state changes to 2 from another
	 * value, not when 2 is set again.
	 */
	static void setSlotState(int slot, int value) {
		if (slotData[slot * 9 + 7] != 2 && value == 2) {
			HudRenderer.queueText(891, -1, 50, false);
			HudRenderer.eventTimer = 4200;
		}
		slotData[slot * 9 + 7] = value;
	}

	/**
	 * No bounds check: slot must be 0..9 and field 0..8.
	 */
	static int getSlotField(int slot, int field) {
		return slotData[slot * 9 + field];
	}

	/**
	 * Active requires both a nonzero state (field 7) and the in-use flag (field 0) equal to 1.
	 */
	static boolean isSlotActive(int slot) {
		if (getSlotField(slot, 7) == 0) {
			return false;
		}
		return getSlotField(slot, 0) == 1;
	}

}
