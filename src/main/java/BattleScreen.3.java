import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class BattleScreen {

	public static byte[] fontBytes;
	public static byte[] soundBytes;
	public static byte[] soundBytes2;
	public static byte[] hintBytes;
	public static byte[] tileFlags;
	public static short[][] effectLists;
	public static byte[][] chunkGrid;
	public static short[] scoreTable;
	public static byte[] tileKinds;
	public static short[] costTable;
	public static short[] hpValues;
	public static byte[] tileTypes;
	public static short[] pageOffsets;
	public static byte[] menuBytes;
	public static byte[] cellLayerBase;
	public static byte[] bonusBytes;
	public static byte[] terrainC;
	public static byte[] altBytes;
	public static byte[] levelCounts;
	public static byte[][] spriteData;
	public static byte[][] pathFlags;
	public static byte[][] pathFlags2;
	public static short[] frameOffsets;
	public static byte[] canMove;
	public static byte[] bonusTiles;
	public static byte[] offsetSel;
	public static byte[] iconBytes;
	public static byte[] levelBlob;
	public static int[] sizesW;
	public static byte[] iconColors;
	public static short[][][] levelLayouts;
	public static byte[] cellTypes;
	public static int[] tileIndexMap;
	public static int[] animFrames;
	public static byte[] cellLayerGround;
	public static byte[] cellFlags;
	public static byte[] cellTimers;
	public static byte[] cellLayerLight;
	public static byte[] mapBytes;
	public static byte[] healthData;
	public static int[][] cellCoords;
	public static byte[] clearCredits;
	public static byte[] mapShadeBytes;
	public static byte[] overlayBytes;
	public static boolean dataLoaded;

	public int mode;
	public int stateIdle = 0;
	public int MODE_PLACE = 1;
	public int MODE_SELECT = 2;
	public int MODE_SCROLL = 3;
	public int gameState;
	public boolean soundOn = true;
	public boolean actionPending;
	public Unit activeUnit;
	public boolean inputLocked;
	public int[] cellIndexBuffer;
	public int fadeLevel;
	public int messageX;
	public int menuIndex;
	public int delay;
	public String[] labels;
	public int[] tileStates;
	public int mapWidth;
	public static int cellWidth;
	public static int cellHeight;
	public boolean dirty;
	public int scrollX;
	public int scrollY;
	public Image mapImage;
	public Unit[] unitList;
	public Unit[] unitList2;
	public Unit[][] unitGrid;
	public Unit[][] kindUnits;
	public Unit[][] kindUnitsAlt;
	public Unit coinObject;
	public Vector eventQueue = new Vector();
	public Vector messageList = new Vector();
	public Unit cursor;
	public Sprite panelSprite;
	public String statusText;
	public static Sprite[] sprites;
	public static Sprite bannerFrame;
	public static Sprite[][][] animTable;
	public ZonePlanner[] items;
	public int elapsedTime;
	public int[] enemyCounts;
	public int[] unitCountQ;
	public int turnTicks;
	public byte[] mpBytes;
	public byte[][] enemyPaths;
	public int enemyTotal;
	public short[] keyBuffer = new short[9];
	public Vector triggers = new Vector();
	public short[] currentStep;
	public int stepIndex;
	public int stepHold;
	public String[] stepTexts;
	public int highlightX = -1;
	public int doorIndex2 = -1;
	public Unit selectedTroop;
	public int keyTimer;
	public boolean hasSelection;
	public boolean blinkOn2;
	public int gemIndex;
	public boolean levelDone;
	public int doneTimer;
	public int gemTotal;
	public static boolean isLoading;
	public int outlineTimer;
	public boolean repaintNeeded;
	public int screenParam;
	public boolean exitOpen;
	public int menuState;
	public int menuTimer;
	public int menuCountdown;

	// Integrity keys; each method returns early unless its key matches Guard.keys
	public static int guardKey1 = 63150;
	public static int guardKey2 = 43315;
	public static int guardKey3 = 43640;
	public static int guardKey4 = 24041;
	public static int guardKey5 = 34093;
	public static int guardKey6 = 44187;
	public static int guardKey7 = 40982;

	/**
	 * Returns the array to use from now on; callers must store the result because a full array is
	 * replaced by a copy 5 slots longer. The last null slot is reused, so a 4-slot array with
	 * nulls at 1 and 3 puts obj at 3.
	 */
	private static Unit[] appendUnit(Unit[] arr, Unit obj) {
		if (guardKey2 != Guard.keys[2]) {
			return null;
		}
		int index = -1;
		for(int i = 0; i < arr.length;i++){
			if(arr[i] == null) index = i;
		}
		if(index == -1){
			Unit[] arr2 = new Unit[arr.length + 5];
			System.arraycopy(arr, 0, arr2, 0, arr.length);
			index = arr.length;
			arr = arr2;
		}
		arr[index] = obj;
		return arr;
	}

	public final void queueAdd(Unit obj) {
		if (guardKey5 != Guard.keys[5]) {
			return;
		}
		addUnit(obj, false);
	}

	public final void addUnit(Unit obj, boolean instant) {
		if (guardKey6 != Guard.keys[6]) {
			return;
		}
		if (!eventQueue.contains(obj)) {
			eventQueue.addElement(obj);
		}
		if (instant) {
			flushPending();
		}
	}

	private static void removeUnit(Unit[] arr, Unit flyingGiftBase) {
		if (guardKey5 != Guard.keys[5]) {
			return;
		}
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == flyingGiftBase) {
				arr[i] = null;
				return;
			}
		}
	}

	public final void queueRemove(Unit obj) {
		if (guardKey5 != Guard.keys[5]) {
			return;
		}
		if (!messageList.contains(obj)) {
			messageList.addElement(obj);
		}
	}

	private void flushPending() {
		if (guardKey7 != Guard.keys[7]) {
			return;
		}
		Enumeration queue = eventQueue.elements();
		while (queue.hasMoreElements()) {
			Unit unit = (Unit) queue.nextElement();
			unitList2 = appendUnit(unitList2, unit);
			if (unit.isUnitKind()) {
				unitGrid[unit.getOwner()] = appendUnit(unitGrid[unit.getOwner()], unit);
			}
			// Kind-2 units that are neither carrying nor alive stay in unitList2 and unitGrid but
			// are not counted in enemyCounts or kindUnits.
			if (unit.kind == 2) {
				if (!unit.isCarrying() && !unit.isAlive()) continue;
				int i = unit.getOwner();
				kindUnits[i] = appendUnit(kindUnits[i], unit);
				enemyCounts[i]++;
				if (i == 0) {
					mpBytes[unit.state[12]]++;
				} else {
					items[i].registerUnit(unit);
				}
				if (isLoading) {
					if (unit.state[14] != -1) {
						addEffect(1, 0, unit.state[14], unit.state[15], 1, false);
					}
				} else {
					unit.stop();
				}
				if (unit.sameTeam(0)) {
					highlightArea(unit.tileRow, unit.tileCol, terrainC[unit.state[12]], true);
				}
				// Records the tile the unit was placed on in state[23] and state[24], after
				// marking that tile with a static object.
				addStaticObject(7168, 10, unit.tileRow, unit.tileCol, 1);
				unit.state[23] = (byte) unit.tileRow;
				unit.state[24] = (byte) unit.tileCol;
			} else if (unit.kind == 3) {
				int k = unit.getOwner();
				kindUnitsAlt[k] = appendUnit(kindUnitsAlt[k], unit);
				unitCountQ[k]++;
			}
			if (cursor != null && unit.tileRow == cursor.tileRow && unit.tileCol == cursor.tileCol) {
				repaintNeeded = true;
			}
		}
		// Cleared only after the whole queue is applied; an element added to eventQueue during
		// this loop is not covered by the enumeration's guarantees.
		eventQueue.removeAllElements();
	}

	/**
	 * Removals are deferred the same way: removeUnit only nulls the slot, so array lengths never
	 * shrink and later appends reuse the freed slots.
	 */
	public final void applyRemovals() {
		if (guardKey3 != Guard.keys[3]) {
			return;
		}
		Enumeration enu = messageList.elements();
		while (enu.hasMoreElements()) {
			Unit toRemove = (Unit) enu.nextElement();
			removeUnit(unitList2, toRemove);
			if (toRemove.isUnitKind()) {
				int owningTeam = toRemove.getOwner();
				if (toRemove.isUnitKind()) {
					removeUnit(unitGrid[owningTeam], toRemove);
				}
				if (toRemove.kind == 2) {
					removeUnit(kindUnits[owningTeam], toRemove);
				} else {
					removeUnit(kindUnitsAlt[owningTeam], toRemove);
				}
				// Runs once per removed unit kind; with several removals in one frame the
				// stage-clear check repeats, and doneTimer keeps team 0 from firing twice.
				checkStageClear();
			}
		}
		messageList.removeAllElements();
	}

	public final void checkStageClear() {
		if (guardKey5 != Guard.keys[5]) {
			return;
		}
		// A team counts as cleared when it has no kind-2 and no kind-3 units left. Team 0 starts
		// the 40-frame doneTimer, which later opens dialog 7; other teams are only marked finished
		// in game mode 1.
		for (int i = 0; i < DrawUtil.teamCount; i++) {
			if (enemyCounts[i] == 0 && unitCountQ[i] == 0) {
				if (i == 0) {
					// doneTimer is 0 only before the clear; it counts down to 0 and is then set to
					// -1, so this branch runs at most once per level.
					if (doneTimer == 0) {
						notifyStageClear();
						levelDone = false;
						doneTimer = 40;
					}
				} else if (DrawUtil.gameMode == 1 && !items[i].finished) {
					items[i].finished = true;
					showMessage(DrawUtil.formatText(148, new String[]{DrawUtil.getText(223 + i + 1)}));
				}
			}
		}
	}

	public final void notifyStageClear() {
		if (guardKey5 != Guard.keys[5]) {
			return;
		}
		// Marks the most recent trigger as state 2. The triggers list must be non-empty here, or
		// elementAt throws.
		short[] trigger = (short[]) triggers.elementAt(triggers.size() - 1);
		trigger[1] = 2;
		showMessage(DrawUtil.formatText(139, new String[]{describeTrigger(trigger)}));
	}

	private void showStageResult() {
		if (guardKey5 != Guard.keys[5]) {
			return;
		}
		DrawUtil.session.cache = null;
		DrawUtil.stopAll();
		resetBoard();
		DrawUtil.setScene(2);
		int[] time = splitGameTime();
		// Time shown as hh:mm:ss with each part padded to two digits, followed by the nine
		// keyBuffer counters in order.
		String message = "" + DrawUtil.formatText(123, new String[]{"" + DrawUtil.padLeft("" + time[0], 2) + ":" + DrawUtil.padLeft("" + time[1], 2) + ":" + DrawUtil.padLeft("" + time[2], 2)}) + "\n" + DrawUtil.formatText(124, new String[]{"" + keyBuffer[0]}) + "\n" + DrawUtil.formatText(125, new String[]{"" + keyBuffer[1]}) + "\n" + DrawUtil.formatText(126, new String[]{"" + keyBuffer[2]}) + "\n" + DrawUtil.formatText(127, new String[]{"" + keyBuffer[3]}) + "\n" + DrawUtil.formatText(128, new String[]{"" + keyBuffer[4]}) + "\n" + DrawUtil.formatText(129, new String[]{"" + keyBuffer[5]}) + "\n" + DrawUtil.formatText(130, new String[]{"" + keyBuffer[6]}) + "\n" + DrawUtil.formatText(131, new String[]{"" + keyBuffer[7]}) + "\n" + DrawUtil.formatText(132, new String[]{"" + keyBuffer[8]});
		Choice choice = DrawUtil.createChoice(DrawUtil.getText(levelDone ? 118 : 119), message, null, null);

		if (levelDone) {
			if (DrawUtil.gameMode == 1) {
				choice.selected = 5;
			} else {
				// Unlocks the next level, capped at the last index of levelLayouts; for example,
				// with 10 layouts and current level 9, unlockedLevel stays 9.
				DrawUtil.unlockedLevel = Math.min(Math.max(DrawUtil.unlockedLevel, DrawUtil.currentLevel + 1), levelLayouts.length - 1);
				DrawUtil.saveProgress(0);
				if (DrawUtil.campaignMode == 0) {
					if (DrawUtil.currentLevel < levelLayouts.length - 1) {
						choice.selected = 0;
					} else {
						choice.selected = 5;
					}
				} else {
					choice.selected = 5;
					DrawUtil.prepareLevel();
					DrawUtil.loadResources(true);
					DrawUtil.loadingScreen.setLevel(Math.min(DrawUtil.currentLevel + 1, levelLayouts.length - 1));
					DrawUtil.loadingScreen.nextScreen = DrawUtil.gameScreen;
					DrawUtil.gameScreen.setState(0);
					DrawUtil.currentScreen = DrawUtil.loadingScreen;
				}
			}
		} else {
			choice.selected = 2;
		}

		DrawUtil.showChoice(choice, true, false);
		refreshDisplay();
		DrawUtil.refresh();
	}

	/**
	 * One game frame. Place, select and scroll modes each take the whole frame and skip the board
	 * logic below.
	 */
	public final void updateFrame() {
		if (guardKey3 != Guard.keys[3]) {
			return;
		}
		updateBoard();
		if (mode == MODE_PLACE) {
			processInput();
			return;
		}
		if (mode == MODE_SELECT) {
			handleMenuKey();
			return;
		}
		if (mode == MODE_SCROLL) {
			updateScroll();
			return;
		}
		if (stepHold > 0) {
			stepHold--;
			if (stepHold <= 0) {
				DrawUtil.hideBanner();
			}
		}
		if (processQueue()) return;

		if (!actionPending && (DrawUtil.isKeyPressed(8192) || dirty && (DrawUtil.isKeyPressed(128) || DrawUtil.isKeyPressed(16)))) {
			// Assignment inside the condition toggles dirty: entering the map view builds the map
			// image and moves the scroll to the cursor's cell, and leaving it converts the scroll
			// position back into a tile (48 px per tile) and drops the image.
			if (dirty = !dirty) {
				rebuildVisible(true);
				createMapImage();
				int[] cellPos = pixelToCell(cursor.posX >> 8, cursor.posY >> 8, cellWidth, cellHeight);
				// The cell x is offset by half the map width in cells so the isometric map starts
				// at the middle; the reverse offset is applied when converting back.
				scrollX = cellPos[0] + mapWidth * (cellWidth / 2);
				scrollY = cellPos[1];
				scrollToCursor();
				soundOn = false;
				if (!hasSelection) {
					blinkOn2 = true;
					gemIndex = 3;
				}
				return;
			}
			int[] cellPos = cellToPixel(scrollX - mapWidth * (cellWidth / 2), scrollY, cellWidth, cellHeight);
			cursor.setTileRow(cellPos[1] / 48);
			cursor.setTileCol(cellPos[0] / 48);
			reselectCursor();
			centerView(true);
			mapImage = null;
			soundOn = true;
			rebuildVisible(false);
			if (!hasSelection) {
				blinkOn2 = false;
			}
			return;
		}
		if (gemIndex > 0 && --gemIndex <= 0) {
			blinkOn2 = !blinkOn2;
			gemIndex = 3;
		}
		if (dirty) {
			scrollToCursor();
			return;
		}
		if (!actionPending && cursor.mode != 1 && cursor.mode != 2 && !hasEntries(0) && DrawUtil.isKeyPressed(128)) {
			DrawUtil.stopAll();
			resetBoard();
			DrawUtil.setScene(2);
			DrawUtil.showChoice(DrawUtil.mainMenu, true, true);
			refreshDisplay();
			DrawUtil.menuSelection = -1;
			DrawUtil.refresh();
			return;
		}
		if (DrawUtil.isKeyPressed(4096)) {
			if (hasSelection = !hasSelection) {
				blinkOn2 = true;
				gemIndex = 3;
			} else {
				gemTotal = 15;
			}
		} else if (DrawUtil.isKeyPressed(16384)) {
			int nx = -1;
			int ny = 0;
			if (selectedTroop != null) {
				if (selectedTroop.flags[0]) {
					selectedTroop = null;
				} else {
					nx = selectedTroop.tileRow;
					ny = selectedTroop.tileCol;
				}
			} else if (highlightX != -1) {
				nx = highlightX;
				ny = doorIndex2;
			}
			if (nx != -1) {
				cursor.setTileRow(nx);
				cursor.setTileCol(ny);
				repaintNeeded = true;
			} else {
				Unit nearest;
				// findTargetUnit resumes from keyTimer; if nothing is found after the last hit,
				// the search restarts once from 0 so the key cycles through all ready units.
				if ((nearest = findTargetUnit()) == null) {
					keyTimer = 0;
					nearest = findTargetUnit();
				}
				if (nearest != null) {
					cursor.setTile(nearest.tileRow, nearest.tileCol);
					repaintNeeded = true;
				}
			}
		}
		if (actionPending) {
			handleInput();
		} else {
			handleCursorInput();
		}
		// turnTicks catches up to elapsedTime by at most 200 per frame.
		if (turnTicks < elapsedTime) {
			turnTicks = Math.min(turnTicks + 200, elapsedTime);
		}
		if (delay > 0 && --delay <= 0) {
			checkPending();
		}
		if (actionPending && menuIndex != -1) {
			if (menuIndex > 0) {
				menuIndex--;
				// menuIndex counts down 10 frames. At 0 fadeLevel falls to messageX one step at a
				// time; on reaching it, the next countdown resets fadeLevel to 2, which repeats
				// the fade.
				if (menuIndex == 0 && fadeLevel == messageX) {
					fadeLevel = 2;
					menuIndex = 10;
				}
			} else if (menuIndex == 0) {
				if (fadeLevel > messageX) {
					fadeLevel--;
				} else {
					menuIndex = 10;
				}
			}
		}
		// Kind-1 units are not updated in this loop.
		for (int i = 0; i < unitList2.length; i++) {
			if (unitList2[i] != null && unitList2[i].kind != 1) {
				unitList2[i].update();
			}
		}
		// Removals are applied before additions, so a unit queued for both in the same frame ends
		// up present.
		applyRemovals();
		flushPending();
		if (soundOn) {
			centerView(false);
		}
		rebuildVisible(false);
		updateMessages();
		if (repaintNeeded) {
			reselectCursor();
			repaintNeeded = false;
		}
		// While hasSelection is on, the counters, dialogs, planners and triggers below do not
		// advance.
		if (hasSelection) {
			return;
		}
		enemyTotal += 50;
		if (gemTotal > 0) {
			gemTotal--;
		}
		if (doneTimer > 0) {
			doneTimer--;
			if (doneTimer <= 0) {
				doneTimer = -1;
				DrawUtil.openDialog(false, 7);
			}
		}
		if (cursor.mode == 1 && outlineTimer > 0) {
			outlineTimer--;
			if (outlineTimer <= 0 && cursor.mode == 1) {
				setCursorOutline();
				outlineTimer = 15;
			}
		}
		coinObject.countAdjacent();
		for (int i = 0; i < DrawUtil.teamCount; i++) {
			if (items[i] != null) {
				items[i].tick();
			}
		}
		checkTriggers();
	}

	/**
	 * Returns the next ready unit of team 0 at index keyTimer or later and advances keyTimer past
	 * it, or null when none remain.
	 */
	private Unit findTargetUnit() {
		if (guardKey3 != Guard.keys[3]) {
			return null;
		}
		Unit[] units = kindUnits[0];
		for (int i = keyTimer; i < units.length; i++) {
			Unit unit;
			if ((unit = units[i]) != null && unit.isType(0) && unit.isReadyForOrder()) {
				keyTimer = i + 1;
				return unit;
			}
		}
		return null;
	}

	/**
	 * Rebuilds unitList from unitList2 each call. With checkMoves, only kind-2 units on standable
	 * tiles are kept; otherwise animation 19 is always kept.
	 */
	public final void rebuildVisible(boolean checkMoves) {
		if (guardKey4 != Guard.keys[4]) {
			return;
		}
		Unit[] tmp = new Unit[unitList2.length];
		int count = 0;
		for (int i = 0; i < unitList2.length; i++) {
			Unit unit;
			if ((unit = unitList2[i]) != null) {
				if (checkMoves) {
					unit.visible = unit.kind == 2 && canStandAt(508, 2, unit.tileRow, unit.tileCol, false);
				} else {
					unit.visible = unit.animId == 19 || unit.isVisible(false) && (unit.kind == 3 ? unit.isOccupied() : canStandAt(508, 2, unit.tileRow, unit.tileCol, false));
				}
				if (unit.visible) {
					tmp[count++] = unitList2[i];
				}
			}
		}
		unitList = new Unit[count];
		if (count > 0) {
			System.arraycopy(tmp, 0, unitList, 0, unitList.length);
			sortByDepth(unitList, 0, unitList.length - 1);
		}
	}

	// Quicksort of the range low..high by draw depth
	private void sortByDepth(Unit[] arr, int low, int high) {
		if (guardKey6 != Guard.keys[6]) {
			return;
		}
		int left = low;
		int right = high + 1;
		Unit pivot = arr[low];
		while (true) {
			while (++left < arr.length && arr[left].compareDepth(pivot) < 0) {
			}
			while (arr[--right].compareDepth(pivot) > 0) {
			}
			if (left < right) {
				Unit temp = arr[left];
				arr[left] = arr[right];
				arr[right] = temp;
			}
			if (left > right) {
				Unit temp = arr[low];
				arr[low] = arr[right];
				arr[right] = temp;
				if (low < right) {
					sortByDepth(arr, low, right);
				}
				if (left < high) {
					sortByDepth(arr, left, high);
				}
				return;
			}
		}
	}

	/**
	 * Runs one script command. True means the next command runs at once; false (banner, dialog,
	 * level end, unknown code) waits for the current step to finish.
	 */
	private boolean executeCommand(short[] cmd) {
		if (guardKey3 != Guard.keys[3]) {
			return false;
		}
		switch (cmd[0]) {
			case 0: {
				DrawUtil.hideBanner();
				if (cmd[2] == 0) {
					// Banner text is wrapped to the 240 px width minus the banner frame and a 10
					// px margin.
					stepTexts = DrawUtil.wrapText(DrawUtil.getText(cmd[1]), 240 - bannerFrame.width - 10, DrawUtil.smallFont);
					stepIndex = 0;
					stepHold = 20;
				} else {
					if (!DrawUtil.dialogsEnabled) {
						currentStep = null;
						return true;
					}
					Choice choice = DrawUtil.createChoice(cmd[3] == -1 ? null : DrawUtil.getText(cmd[3]), DrawUtil.getText(cmd[1]), null, null);
					// Text 98 refreshes the visible list first and uses selection 4 instead of 1.
					if (cmd[1] == 98) {
						rebuildVisible(false);
						choice.selected = 4;
					} else {
						choice.selected = 1;
					}
					DrawUtil.showChoice(choice, true, false);
				}
				break;
			}
			case 1:
				processSection(cmd[1]);
				return true;
			case 2: {
				short[] trigger = null;
				switch (cmd[1]) {
					case 0:
					case 1:
					case 3:
						// Trigger layout: [type, state, args...]. Types 0, 1 and 3 take three
						// arguments and 2 and 4 take one. State starts at 0 and is set to 1 or 2
						// when the trigger ends; any other type adds a null entry.
						trigger = new short[]{cmd[1], 0, cmd[2], cmd[3], cmd[4]};
						break;
					case 2:
					case 4:
						trigger = new short[]{cmd[1], 0, cmd[2]};
						break;
				}
				triggers.addElement(trigger);
				showMessage(DrawUtil.formatText(137, new String[]{describeTrigger(trigger)}));
				return true;
			}
			case 3:
				// Marks the last trigger as state 1 only before the stage-clear countdown has
				// started.
				if (doneTimer == 0) {
					short[] trigger = (short[]) triggers.elementAt(triggers.size() - 1);
					trigger[1] = 1;
					showMessage(DrawUtil.formatText(138, new String[]{describeTrigger(trigger)}));
					return true;
				}
				// falls through to case 5 while doneTimer is non-zero
			case 5: {
				Unit str = getUnitAt(cmd[1], cmd[2]);
				str.values[4] = cmd[3];
				str.values[0] = str.getMaxHealth();
				str.setAnimation(str.animId, 3);
				repaintNeeded = true;
				return true;
			}
			case 4:
				return false;
			case 6:
				getUnitAt(cmd[1], cmd[2]).values[1] = cmd[3];
				return true;
			case 7:
				for (int i = 0; i < DrawUtil.teamCount; i++) {
					applyCommand(i, new short[]{cmd[1], cmd[2], cmd[3]});
				}
				return true;
			case 8: {
				short type = cmd[1];
				short team = cmd[2];
				short tx = cmd[3];
				short ty = cmd[4];
				short count = cmd[5];
				for (int j = 0; j < count; j++) {
					// Each troop is placed on a free spot searched from (tx, ty), so one command
					// with count 3 puts three troops on separate tiles.
					int[] coord = findFreeSpot(tx, ty, 1, -1, 100, null);
					queueAdd(Unit.createTroop(type, team, coord[0], coord[1]));
					spawnGroup(team, 1);
				}
				return true;
			}
			case 9:
				items[1].orderTarget = cmd[1];
				return true;
			case 10: {
				exitOpen = false;
				if (DrawUtil.displayMode != 3) {
					DrawUtil.openDialog(false, 6);
					DrawUtil.dialogArgs = new int[]{cmd[1]};
				} else {
					setMessage2(DrawUtil.getText(cmd[1]));
				}
				// A command with more than 2 entries gives menuState and menuTimer itself; state 1
				// also starts a 70-frame countdown.
				if (cmd.length > 2) {
					menuState = cmd[2];
					if (menuState == 1) {
						menuCountdown = 70;
					}
					menuTimer = cmd[3];
				} else {
					menuState = 0;
					menuTimer = 5;
				}
				break;
			}
			case 11:
				levelDone = true;
				DrawUtil.openDialog(false, 9);
				break;
			case 12:
				for (int i = 0; i < DrawUtil.teamCount; i++) {
					for (int j = 0; j < 3; j++) {
						enemyPaths[i][j] = (byte) cmd[j + 1];
					}
				}
				return true;
			case 13:
				Display.openScreen(3, new int[]{0});
				return true;
		}
		return false;
	}

	public final void showSavedScreen() {
		if (guardKey4 != Guard.keys[4]) {
			return;
		}
		Display.openScreen(3, new int[]{screenParam});
	}

	private static void refreshDisplay() {
		if (guardKey1 != Guard.keys[1]) {
			return;
		}
		Display.switchScreen(1);
	}

	public final void showSummary() {
		if (guardKey6 != Guard.keys[6]) {
			return;
		}
		// Marks shown in the summary: the first for state 1, the third for state 2 and the second
		// for state 0. The symbol font uses bracket glyphs and the other font uses plain letters.
		String markOne = Display.useSymbolFont ? "{" : "V";
		String markTwo = Display.useSymbolFont ? "[" : "-";
		String markThree = Display.useSymbolFont ? "}" : "X";
		StringBuffer sb = new StringBuffer();
		if (triggers.size() == 0) {
			sb.append("");
		} else {
			for (int i = 0; i < triggers.size(); i++) {
				short[] trigger = (short[]) triggers.elementAt(i);
				String mark = trigger[1] == 1 ? markOne + " " : trigger[1] == 2 ? markThree + " " : markTwo + " ";
				sb.append(mark + describeTrigger(trigger) + "\n");
			}
		}
		Choice choice = DrawUtil.createChoice(DrawUtil.getText(30), sb.toString(), DrawUtil.defaultIcon, null);
		choice.rank = 20;
		DrawUtil.pushChoice(choice);
	}
}
