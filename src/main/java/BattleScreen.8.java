import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
   public static byte[] cellKinds;
   public static byte[] cellFlags;
   public static byte[] cellOwners;
   public static byte[] cellTimers;
   public static byte[] hintBytes;
   public static short[][] frameOffsets;
   public static byte[][] animFrames;
   public static byte[] cellLayerG;
   public static short[] moveCosts;
   public static short[] moveLimits;
   public static byte[] resetState;
   public static byte[] altBytes;
   public static byte[] cellLayerJ;
   public static byte[] soundBytes;
   public static byte[] tileFlags;
   public static byte[][] chunkGrid;
   public static byte[] tileKinds;
   public static byte[] tileTypes;
   public static byte[] bonusBytes;
   public static int[] cellSeeds;
   public static byte[] depthBytes;
   public static short[][] shortMoves;
   public static byte[][] flagRows;
   public static short[][][] levelLayouts;
   public static int[] countAdjacent;
   public static byte[] heightBytes;
   public static byte[] mapBytesM;
   public static byte[] mapBytesN;
   public static byte[] mapBytesO;
   public static byte[] mapBytesP;
   public static byte[] mapBytesQ;
   public static byte[] mapBytesR;
   public static byte[] mapBytesS;
   public static byte[] mapBytesT;
   public int mode;
   public int modeNone = 0;
   public int modeItemSelect = 1;
   public int modeMessage = 2;
   public int modeCredits = 3;
   public int viewHeight;
   public int viewY;
   public Unit focusUnit;
   public int[] cellIndexBuffer;
   public String[] labels;
   public int mapWidth;
   public int height;
   public boolean dirty;
   public Image mapImage;
   public Unit[] unitList;
   public Unit[] unitList2;
   public Unit[][] unitGrid;
   public Unit[][] kindUnitsAlt;
   public Unit boardView;
   public static Sprite[] frameSets;
   public static Sprite[] spriteSetB;
   public static Sprite[] numberFrames;
   public static Sprite[] cellSprites;
   public static Sprite bannerFrame;
   public static Sprite stageObject2;
   public static Sprite[] arrowSprites;
   public static Sprite[] spriteSetM;
   public static Sprite[] spriteSetN;
   public static Sprite[] digitSprites;
   public int dayCount;
   public int[] counters;
   public short[] bulletSpeeds;
   public String[] keyNames;
   public boolean changed;
   public Vector pendingNodes;
   public Vector pendingData;
   public Vector deferredNodes;
   public Vector deferredData;
   public LinkedBox currentNode;
   public Vector highScoreList;
   public Hashtable nodeIndex;
   public int cursorCol;
   public int cursorRow;
   public int[] channelVolumes;
   public int lastSound;
   public String cursorLabel;
   public int boardLeft;
   public int boardTop;
   public int boardSpan;
   public int[][] cellRows;
   public byte[] cellCounts;
   public int currentRow;
   public boolean exitOpen;
   public int menuState;
   public int menuTimer;
   public int menuCountdown;
   public Sprite creditImage;
   public String[] creditRows;
   public int animFrame;
   public int animSpeed;
   public static int guardToken0 = 6012;
   public static int guardToken1 = 63150;
   public static int guardToken2 = 43315;
   public static int guardToken3 = 43640;
   public static int guardToken4 = 24041;
   public static int guardToken5 = 34093;
   public static int guardToken6 = 44187;
   public static int guardToken7 = 40982;

   /**
    * Removes the unit from the pending queue if it is there, otherwise from the deferred queue,
    * never from both. Each node vector and its data vector are parallel, so an element is always
    * removed from both at the same index to keep them aligned.
    */
   private void removePending(Unit unit) {
      if (guardToken7 != Guard.keys[7]) {
         return;
      }
      int index;
      if((index = this.pendingNodes.indexOf(unit)) != -1) {
         this.pendingNodes.removeElementAt(index);
         this.pendingData.removeElementAt(index);
         return;
      }
      int deferredIndex;
      if((deferredIndex = this.deferredNodes.indexOf(unit)) != -1) {
         this.deferredNodes.removeElementAt(deferredIndex);
         this.deferredData.removeElementAt(deferredIndex);
      }
   }

   /**
    * Each call gives both queues up to three search slices of 20 steps each, so no single frame
    * runs an unbounded path search.
    */
   private void processPending() {
      if (guardToken3 != Guard.keys[3]) {
         return;
      }
      this.processQueue(this.pendingNodes, this.pendingData, 3);
      this.processQueue(this.deferredNodes, this.deferredData, 3);
   }

   /**
    * Only the head of the queue is searched. The search state in currentNode, highScoreList and
    * nodeIndex is not reset when the step budget runs out, so the next slice resumes the same
    * request. That is only correct because the head stays the same until its search finishes.
    */
   private void processQueue(Vector nodes, Vector data, int count) {
      if (guardToken2 != Guard.keys[2]) {
         return;
      }

      for(int step = 0; step < count; ++step) {
         if(nodes.size() > 0) {
            Unit unit = (Unit)nodes.elementAt(0);
            byte[] request = (byte[])data.elementAt(0);
            int[] path;
            // A non-empty path or a null result ends the request and clears the shared search
            // state for the next head. An empty array means the search is still unfinished, so the
            // unit stays queued.
            if((path = this.findPath(request[0], request[1], request[2], request[3], 20)) != null && path.length > 0) {
               this.removePending(unit);
               unit.setPath(path, true);
               this.currentNode = null;
               this.highScoreList = null;
               this.nodeIndex = null;
            } else if(path == null) {
               this.removePending(unit);
               this.currentNode = null;
               this.highScoreList = null;
               this.nodeIndex = null;
            }

            // On both failure and an unfinished search, the unit's slot 1 is cleared and the unit
            // is stopped until a path arrives.
            if(path == null || path.length == 0) {
               unit.slots[1] = null;
               unit.stop();
            }
         }
      }

   }

   /**
    * Returns true when none of the eight neighbours is open and walkable. With a nonzero
    * checkBlocked, a neighbour also counts only if isBlocked(1, 0, x, y) is false. The centre cell
    * itself is ignored.
    */
   private boolean isDeadEnd(int centerX, int centerY, int checkBlocked) {
      if (guardToken1 != Guard.keys[1]) {
         return false;
      }

      for(int x = centerX - 1; x <= centerX + 1; ++x) {
         for(int y = centerY - 1; y <= centerY + 1; ++y) {
            if((x != centerX || y != centerY) && this.isOpen(x, y) && this.isWalkable(x, y) && (checkBlocked == 0 || !this.isBlocked(1, 0, x, y))) {
               return false;
            }
         }
      }

      return true;
   }

   // A* search over the map grid; the open list and node index survive between calls,
   // so an empty result means the step budget ran out before the target was reached.
   private int[] findPath(int startX, int startY, int targetX, int targetY, int maxSteps) {
      if (guardToken0 != Guard.keys[0]) {
         return null;
      }

      // Start equal to target yields a one-point path without touching the search state.
      if(startX == targetX && startY == targetY) {
         return new int[]{startX, startY};
      }
      // The target is checked only when a new search starts. A resumed search skips this check.
      if(this.nodeIndex == null && (this.isDeadEnd(targetX, targetY, 0) || !this.isOpen(targetX, targetY))) {
         return null;
      }
      try {
         int originX = startX;
         int originY = startY;
         if(this.nodeIndex == null) {
            // In LinkedBox, id holds the column, x the row, y the cost so far and width the total
            // score. height marks the state: 1 is open and 2 is closed. next is the parent link.
            this.currentNode = new LinkedBox(null, startX, startY, 0, 0, 0, 1);
            this.nodeIndex = new Hashtable();
            // Nodes are keyed by column * height + row, narrowed to a short. Keys are distinct
            // only while mapWidth * height stays within the short range.
            this.nodeIndex.put(new Short((short)(startX * this.height + startY)), this.currentNode);
            this.highScoreList = new Vector();
         }

         // A maxSteps of -1 searches until the open list empties.
         for(int step = 0; maxSteps == -1 || step < maxSteps; ++step) {
            if(this.currentNode == null) {
               return null;
            }

            // The node being expanded is closed so that later neighbours never reopen it.
            this.currentNode.height = 2;
            for(int dx = -1; dx <= 1; ++dx) {
               for(int dy = -1; dy <= 1; ++dy) {
                  int nextX = this.currentNode.id + dx;
                  int nextY = this.currentNode.x + dy;
                  boolean blocked = false;
                  // diagonal steps may not cut a corner
                  if(Math.abs(dx) + Math.abs(dy) == 2 && (!this.isWalkable(nextX, nextY - dy) || !this.isWalkable(nextX - dx, nextY))) {
                     blocked = true;
                  }

                  if(!blocked) {
                     int fromKind = this.countRun(this.currentNode.id, this.currentNode.x);
                     int toKind = this.isOpen(nextX, nextY) ? this.countRun(nextX, nextY) : -1;
                     int direction = activeNode(this.currentNode.id, this.currentNode.x, nextX, nextY);

                     // bonusBytes holds triples of (side, kind, direction). Side 0 matches the
                     // kind of the cell being left and side 1 the kind of the cell being entered.
                     // A match with the step's direction forbids the step. A target that is not
                     // open has kind -1.
                     for(int rule = 0; rule < bonusBytes.length; rule += 3) {
                        if((bonusBytes[rule] == 0 && bonusBytes[rule + 1] == fromKind || bonusBytes[rule] == 1 && bonusBytes[rule + 1] == toKind)
                              && bonusBytes[rule + 2] == direction) {
                           blocked = true;
                           break;
                        }
                     }
                  }

                  if(!blocked) {
                     // The target is accepted before the bounds and walkable checks, so an
                     // unwalkable target can still end the path. trimPath later cuts such an end
                     // off.
                     if(nextX == targetX && nextY == targetY) {
                        return this.buildPath(originX, originY, nextX, nextY);
                     }
                     LinkedBox known;
                     if(nextX >= 0 && nextX < this.mapWidth && nextY >= 0 && nextY < this.height
                           && ((known = (LinkedBox)this.nodeIndex.get(new Short((short)(nextX * this.height + nextY)))) == null || known.height != 2)
                           && !blocked) {
                        if(this.isWalkable(nextX, nextY)) {
                           int cost;
                           // Costs are in 8.8 fixed point. A straight step costs 256 (1.0) and a
                           // diagonal 361, about 1.41, close to the square root of 2.
                           if(Math.abs(dy) + Math.abs(dx) == 2) {
                              cost = this.currentNode.y + 361;
                           } else {
                              cost = this.currentNode.y + 256;
                           }

                           // The estimate is the Manhattan distance, also shifted into 8.8. For
                           // example, 3 columns and 2 rows away gives 5 << 8 = 1280.
                           int estimate = (Math.abs(nextX - targetX) + Math.abs(nextY - targetY)) << 8;
                           int total = cost + estimate;
                           // A cell that is unknown, or known but not open, gets a new node. The
                           // new node replaces the old index entry.
                           if(known == null || known.height != 1) {
                              LinkedBox node = new LinkedBox(this.currentNode, nextX, nextY, cost, estimate, total, 1);
                              this.nodeIndex.put(new Short((short)(nextX * this.height + nextY)), node);
                              boolean inserted = false;

                              // The open list is kept sorted by ascending total. A new node goes
                              // before the first node with a strictly larger total, so ties keep
                              // their insertion order.
                              for(int index = 0; index < this.highScoreList.size(); ++index) {
                                 LinkedBox other = (LinkedBox)this.highScoreList.elementAt(index);
                                 if(node.width < other.width) {
                                    this.highScoreList.insertElementAt(node, index);
                                    inserted = true;
                                    break;
                                 }
                              }

                              if(!inserted) {
                                 this.highScoreList.addElement(node);
                              }
                              continue;
                           }

                           // A cheaper route to an open node re-parents it and updates its scores,
                           // but leaves its position in the sorted list unchanged.
                           if(cost < known.y) {
                              known.next = this.currentNode;
                              known.y = cost;
                              known.width = total;
                           }
                        } else if(nextX == targetX && nextY == targetY) {
                           return this.buildPath(originX, originY, nextX, nextY);
                        }
                     }
                  }
               }
            }

            // An empty open list sets currentNode to null, so the next step returns null, meaning
            // no path exists.
            if(this.highScoreList.size() == 0) {
               this.currentNode = null;
            } else {
               this.currentNode = (LinkedBox)this.highScoreList.elementAt(0);
               this.highScoreList.removeElementAt(0);
            }
         }
      } catch (Exception ignored) {
      }
      return new int[0];
   }

   /**
    * Follows parent links from currentNode back to the origin cell and then reverses them into a
    * flat array of column, row pairs. The origin itself is left out. This consumes currentNode,
    * which ends at the origin node or null.
    */
   private int[] buildPath(int startX, int startY, int endX, int endY) {
      if (guardToken0 != Guard.keys[0]) {
         return null;
      }
      Vector points;
      (points = new Vector()).addElement(new int[]{endX, endY});

      while(this.currentNode != null && (this.currentNode.id != startX || this.currentNode.x != startY)) {
         points.addElement(new int[]{this.currentNode.id, this.currentNode.x});
         this.currentNode = this.currentNode.next;
      }

      // Two ints per point. For example, 4 points give an array of length 8.
      int[] path = new int[points.size() << 1];
      int index = points.size() - 1;
      int offset = 0;

      while(index >= 0) {
         int[] point = (int[])points.elementAt(index);
         // Coordinates are narrowed to short before being stored.
         path[offset] = (short)point[0];
         path[offset + 1] = (short)point[1];
         --index;
         offset += 2;
      }

      return this.trimPath(path, startX, startY);
   }

   // Cuts the path after its last walkable cell.
   private int[] trimPath(int[] path, int startX, int startY) {
      if (guardToken4 != Guard.keys[4]) {
         return null;
      }

      // Scans backwards in pairs. If no cell in the path is walkable, the result is just the start
      // cell.
      for(int index = path.length - 2; index >= 0; index -= 2) {
         if(this.isWalkable(path[index], path[index + 1])) {
            int[] trimmed = new int[index + 2];
            System.arraycopy(path, 0, trimmed, 0, trimmed.length);
            return trimmed;
         }
      }

      return new int[]{startX, startY};
   }

   public final void beginLevel() {
      if (guardToken2 != Guard.keys[2]) {
         return;
      }

      // The item screen opens only when findUnit(3, 1, 0) finds a unit. Otherwise text 149 is
      // shown instead.
      if(this.findUnit(3, 1, 0) == null) {
         showDialog(null, Game.getText(149), false);
         return;
      }
      this.cursorCol = 0;
      this.cursorRow = 0;
      this.channelVolumes = new int[3];
      // Builds one row of values per flagRows row by looking each entry up in depthBytes. The rows
      // are drawn by paintList and are dropped again when the screen closes.
      this.cellRows = new int[flagRows.length][];

      for(int row = 0; row < this.cellRows.length; ++row) {
         this.cellRows[row] = new int[flagRows[row].length];

         for(int col = 0; col < this.cellRows[row].length; ++col) {
            this.cellRows[row][col] = depthBytes[flagRows[row][col]];
         }
      }

      this.updateLabel();
      this.mode = this.modeItemSelect;
      // This screen ticks every 100 units of delay. handleInput restores the delay to 10 on exit.
      Game.tickDelay = 100;
      if(Game.hintsEnabled && !Game.hintShown[1]) {
         Game.hintShown[1] = true;
         showDialog(Game.getText(47), Game.getText(95), true);
      }
   }

   private void handleInput() {
      if (guardToken6 != Guard.keys[6]) {
         return;
      }
      boolean moved = false;
      if(Game.keyPressed(128)) {
         this.mode = this.modeNone;
         this.cellRows = null;
         Game.tickDelay = 10;
      } else if(Game.keyRepeated(4)) {
         --this.cursorRow;
         moved = true;
      } else if(Game.keyRepeated(8)) {
         ++this.cursorRow;
         moved = true;
      } else if(Game.keyRepeated(1)) {
         if(this.cursorCol > 0) {
            // When the column changes, the row moves by the difference between the two columns'
            // stored offsets. This keeps the cursor on the same visible line. refreshCursor then
            // clamps the result.
            this.cursorRow += this.channelVolumes[this.cursorCol - 1] - this.channelVolumes[this.cursorCol];
            --this.cursorCol;
            moved = true;
         }
      } else if(Game.keyRepeated(2)) {
         if(this.cursorCol < 2) {
            this.cursorRow += this.channelVolumes[this.cursorCol + 1] - this.channelVolumes[this.cursorCol];
            ++this.cursorCol;
            moved = true;
         }
      } else if(Game.keyPressed(16) || Game.keyPressed(64)) {
         this.performAction();
      }

      if(moved) {
         this.refreshCursor(true);
         this.updateLabel();
      }

   }

   private void refreshCursor(boolean wrap) {
      if (guardToken7 != Guard.keys[7]) {
         return;
      }
      // clampScroll returns the corrected cursor row in [0] and the new offset for the column in
      // [1].
      int[] clamped = clampScroll(flagRows[this.cursorCol].length, this.cursorRow, this.channelVolumes[this.cursorCol], this.lastSound, wrap);
      this.cursorRow = clamped[0];
      this.channelVolumes[this.cursorCol] = clamped[1];
   }

   private void updateLabel() {
      if (guardToken0 != Guard.keys[0]) {
         return;
      }

      this.cursorLabel = this.describeCell(flagRows[this.cursorCol][this.cursorRow]);
   }

   private void drawCursorScreen(Graphics graphics) {
      if (guardToken6 != Guard.keys[6]) {
         return;
      }

      this.drawBoard(graphics);
      byte item = flagRows[this.cursorCol][this.cursorRow];
      int top = this.viewY;
      int lineHeight = Game.fontHeights[Game.currentFont];
      graphics.setColor(0);
      graphics.fillRect(0, top, 240, lineHeight);
      Game.drawText(Game.currentFont, graphics, getStatusLabel(this.counters[0]), 120, top, 17);
      stageObject2.draw(graphics, 0, top + lineHeight);
      // The status bar sits directly above the three list rows, which are anchored to the bottom
      // of the 320-pixel-high screen.
      int y = 320 - 3 * Game.rowSprite.height - lineHeight - 1;
      graphics.setColor(3221272);
      graphics.fillRect(0, y, 240, lineHeight);
      Game.drawText(Game.currentFont, graphics, this.cursorLabel, 2, y, 20);
      // A stored count of -1 shows text 117 in place of a number.
      Game.drawText(Game.currentFont, graphics, Game.formatText(116, new String[]{this.cellCounts[item] == -1 ? Game.getText(117) : "" + this.cellCounts[item]}), 238, y, 24);
      int rowY = y + lineHeight;

      for(int row = 0; row < 3; ++row) {
         int iconY = rowY + (Game.rowSprite.height - Game.iconSprites[0].height) / 2;
         this.currentRow = row;
         paintList(graphics, this.boardSpan, rowY, this.boardLeft, this.boardTop, iconY, this.cellRows[row], this.channelVolumes[row], this.lastSound, row == this.cursorCol ? this.cursorRow : -1, 2);
         arrowSprites[row].draw(graphics, 2, rowY + 2);
         rowY += Game.rowSprite.height;
      }

      // Soft key set 3 appears only when the same conditions that performAction checks are met.
      Game.drawSoftKeys(graphics, this.dayCount > 0 && this.counters[0] >= this.cursorCol && this.cellCounts[item] != 0 ? 3 : 1);
   }

   private void performAction() {
      if (guardToken5 != Guard.keys[5]) {
         return;
      }

      byte item = flagRows[this.cursorCol][this.cursorRow];
      // An action needs dayCount above zero, counters[0] at least the column index, and a nonzero
      // item count.
      if(this.dayCount > 0 && this.counters[0] >= this.cursorCol && this.cellCounts[item] != 0) {
         byte command = flagRows[this.cursorCol][this.cursorRow];
         short[] move;
         // Type 8 commands act on a tile. The tile is taken from the unit found by findUnit(3, 1,
         // 0), otherwise from a spare unit, otherwise from findUnit(2, -1, 0). A column of -1
         // skips the command.
         if((move = shortMoves[command])[0] == 8) {
            int tileX;
            int tileY;
            Unit unit;
            if((unit = this.findUnit(3, 1, 0)) != null) {
               tileX = unit.i;
               tileY = unit.j;
            } else {
               Unit spare;
               if((spare = this.findSpareUnit()) == null) {
                  spare = this.findUnit(2, -1, 0);
               }

               tileX = spare.i;
               tileY = spare.j;
            }

            if(tileX != -1) {
               this.executeCommand(new short[]{move[0], move[1], 0, (short)tileX, (short)tileY, move[2]});
               this.boardView.setTile(tileX, tileY);
               this.changed = true;
            }
         } else {
            // For other commands, move[1] picks which of the three argument slots receives
            // move[2]. The remaining slots are zero.
            this.executeCommand(new short[]{move[0], move[1] == 0 ? move[2] : (short)0, move[1] == 1 ? move[2] : (short)0,
                  move[1] == 2 ? move[2] : (short)0});
         }

         --this.dayCount;
         // a count of -1 means the item is unlimited
         if(this.cellCounts[item] > 0) {
            --this.cellCounts[item];
         }

         // Images are reloaded with progress shown after every use.
         Game.beginLoading();
         Game.clearCache();
         loadImages(true);
         this.sendScore();
         this.mode = this.modeNone;
         Game.endLoading();
      }
   }

   private void setMessage2(String text) {
      if (guardToken0 != Guard.keys[0]) {
         return;
      }

      this.keyNames = Game.wrapText(text, 230, Game.currentFont);
      this.mode = this.modeMessage;
   }

   private void drawMessage(Graphics graphics) {
      if (guardToken0 != Guard.keys[0]) {
         return;
      }

      Game.drawBackground(graphics, 0);
      int y = (320 - this.keyNames.length * Game.fontHeights[Game.currentFont]) / 2;

      for(int line = 0; line < this.keyNames.length; ++line) {
         Game.drawText(Game.currentFont, graphics, this.keyNames[line], 120, y, 17);
         y += Game.fontHeights[Game.currentFont];
      }

      if(this.menuState == 0) {
         Game.drawSoftKeys(graphics, 2);
      }

   }

   private void handleMenuKey() {
      if (guardToken4 != Guard.keys[4]) {
         return;
      }
      if(Game.isTransitioning()) {
         return;
      }

      boolean done = false;
      if(this.menuState == 1) {
         if(!Game.keyPressed(16) && !Game.keyPressed(64)) {
            // In state 1 the screen closes on its own once menuCountdown reaches zero. A key press
            // closes it at once, with transition 7.
            done = --this.menuCountdown <= 0;
         } else {
            this.menuTimer = 7;
            done = true;
         }
      } else if(Game.keyPressed(16) || Game.keyPressed(64)) {
         done = true;
      }

      if(done) {
         this.exitOpen = true;
         Game.resetKeys();
         Game.changeState(false, this.menuTimer);
      }

   }

   public final void handleCommand(int command) {
      if (guardToken6 != Guard.keys[6]) {
         return;
      }

      switch(command) {
      case 5:
         Game.setPaused(false);
         this.sendScore();
         this.mode = this.modeNone;
         return;
      case 6:
         prepareMessage();
         this.setMessage2(Game.getText(Game.messageIds[0]));
         return;
      case 7:
         if(this.creditImage != null) {
            this.clearCredits();
         }

         // Credits resources are released before the stage result is shown.
         this.showStageResult();
         return;
      case 8:
         this.bulletSpeeds = null;
         this.reloadLevel();
         return;
      case 9:
         this.startCredits();
         break;
      default:
         break;
      }

   }

   private static void showDialog(String title, String message, boolean noOptions) {
      if (guardToken7 != Guard.keys[7]) {
         return;
      }

      Choice dialog = Game.createDialog(title, message, null, noOptions ? null : Game.dialogOptions);
      // Without options, selection 1 is preset so the dialog acts as a plain message.
      if(noOptions) {
         dialog.selected = 1;
      }

      Game.openDialog(dialog, true, false);
      Game.tickDelay = 10;
   }

   private void startCredits() {
      if (guardToken7 != Guard.keys[7]) {
         return;
      }
      this.creditImage = new Sprite(65593);
      this.animFrame = 0;
      // 81920 in 8.8 fixed point is 320 pixels, so the credits text starts just below the bottom
      // of the screen.
      this.animSpeed = 81920;
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(Game.getText(296) + "\n\n\n\n\n\n\n\n\n\n");
      // Text 100 gives the number of credit lines, which are read from text ids starting at 101.
      int lineCount = Integer.parseInt(Game.getText(100));

      for(int line = 0; line < lineCount; ++line) {
         buffer.append(Game.getText(101 + line) + "\n\n\n");
      }

      this.creditRows = Game.wrapText(buffer.toString(), 230, Game.currentFont);
      Sound.play(3, new int[]{0});
      this.mode = this.modeCredits;
   }

   private void updateCredits() {
      if (guardToken6 != Guard.keys[6]) {
         return;
      }
      int lineHeight = Game.fontHeights[Game.currentFont];
      // positions are kept in 8.8 fixed point
      if(this.animFrame >> 8 > -(this.creditImage.width - 240)) {
         this.animFrame -= 85;
      }

      // After the last line has scrolled above the top, state transition 7 starts. Text moves up
      // by 170/256 pixels per tick, twice the image speed.
      if((this.animSpeed >> 8) + this.creditRows.length * lineHeight < -lineHeight) {
         if(!Game.isTransitioning()) {
            Game.changeState(false, 7);
         }
      } else {
         this.animSpeed -= 170;
      }

      if((Game.keyPressed(16) || Game.keyPressed(64)) && !Game.isTransitioning()) {
         Game.changeState(false, 7);
      }

   }

   private void clearCredits() {
      if (guardToken6 != Guard.keys[6]) {
         return;
      }

      this.creditImage = null;
      this.creditRows = null;
   }

   private void drawCredits(Graphics graphics) {
      if (guardToken3 != Guard.keys[3]) {
         return;
      }

      int lineHeight = Game.fontHeights[Game.currentFont];
      Game.drawBackground(graphics, 0);
      this.creditImage.draw(graphics, this.animFrame >> 8, 160, 6);
      int y = this.animSpeed >> 8;

      for(int line = 0; line < this.creditRows.length; ++line) {
         // Only lines that overlap the screen are drawn.
         if(y > -lineHeight && y + lineHeight < 320 + lineHeight) {
            Game.drawText(Game.currentFont, graphics, this.creditRows[line], 120, y, 17);
         }

         y += lineHeight;
      }

   }

   /**
    * Each sprite set is split into enough frames for the highest kind used. heightBytes is read in
    * pairs, with the kind as the first byte. For example, kinds 3 and 102 give 4 front frames and
    * 3 back frames.
    */
   public static void loadImages(boolean showProgress) {
      if (guardToken4 != Guard.keys[4]) {
         return;
      }
      int frontCount = 0;
      int backCount = 0;

      // kinds below 100 use the front sprite sets, the rest the back ones
      for(int index = 0; index < heightBytes.length; index += 2) {
         byte kind;
         if((kind = heightBytes[index]) < 100) {
            if(kind + 1 > frontCount) {
               frontCount = kind + 1;
            }
         } else if(kind + 1 - 100 > backCount) {
            backCount = kind + 1 - 100;
         }
      }

      frameSets = new Sprite(65614).split(frontCount);
      if(showProgress) {
         Game.setLoadProgress(20);
      }

      spriteSetB = new Sprite(65616).split(backCount);
      spriteSetM = new Sprite(65615).split(frontCount);
      spriteSetN = new Sprite(65617).split(backCount);
      if(showProgress) {
         Game.setLoadProgress(40);
      }

      cellSprites = new Sprite(65594).split(16);
      bannerFrame = new Sprite(65605);
      if(showProgress) {
         Game.setLoadProgress(60);
      }

      stageObject2 = new Sprite(65592);
      arrowSprites = new Sprite(65588).split(3);
      // Digit sprites are loaded and freed only when Sound.lowMemory is false.
      if(!Sound.lowMemory) {
         digitSprites = Game.loadSpriteSet(-1, 11);
      }

      if(showProgress) {
         Game.setLoadProgress(80);
      }

      if(showProgress) {
         Game.setLoadProgress(100);
      }

   }

   /**
    * Releases the sets that loadImages creates, except stageObject2 and arrowSprites, and then
    * requests garbage collection.
    */
   public static void unloadImages() {
      if (guardToken2 != Guard.keys[2]) {
         return;
      }

      frameSets = null;
      spriteSetB = null;
      spriteSetM = null;
      spriteSetN = null;
      bannerFrame = null;
      cellSprites = null;
      if(!Sound.lowMemory) {
         digitSprites = null;
      }

      System.gc();
   }

}
