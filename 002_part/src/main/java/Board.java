/*
 * Keeps the block grid of a ball-and-paddle board in static 11×22 arrays: it loads or generates a
 * level, resolves ball collisions against cells, applies each block type's hit rule and redraws
 * changed cells into an off-screen buffer. A collision runs from bounceOffBlocks through
 * sampleInit and quadrant into hitBlock. hitBlock may queue explosive blocks in a ring buffer,
 * which processChain drains one wave per call, or start a reveal wave, which spreadWave grows once
 * per call. Almost all state is static and shared with GameScreen, Vehicle and BoardGenerator, and
 * every change to levelLayout sets boardDirty so that paint redraws it. spriteSource must be
 * assigned before a Board is constructed, and loadNewLevel must run before the per-frame methods,
 * because it allocates the timer slots.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Board {
   static int status;
   static Image backgroundImage;
   static Graphics bufferGraphics;
   static SpriteSheet spriteSource;
   /**
    * Set by every grid change; paint redraws only while it is true and then clears it.
    */
   static boolean boardDirty;
   static boolean hasTargets;
   static boolean correctHits;
   static int timer;
   static int levelXOffset;
   static int levelYOffset;
   static int columns;
   static int rows;
   static int parTime;
   /**
    * Recounted by paint on each dirty redraw: nonzero cells other than types 4, 16 and 17.
    */
   static int breakableCount;
   /**
    * Head and tail indices into nodeList1, both kept in 0..255; equal values mean the queue is
    * empty.
    */
   static int nodeList;
   static int nodeList2;
   /**
    * Set to 10 when a type 28 block spawns balls and counted down once per paint call; spawning
    * waits until it reaches zero.
    */
   static int spawnerCooldown;
   /**
    * Corner bits shared by bounceOffRect and sampleInit: 8 top-left, 4 top-right, 2 bottom-left, 1
    * bottom-right, so 15 means all four corners overlap.
    */
   static int hitMask;
   /**
    * waveType is the triggering block type minus 20 (0, 1, 2 or 4), or -1 when no wave runs; the
    * wave is centred on grid cell (waveX, waveY) and its radius grows in spreadWave.
    */
   static int waveType;
   static int waveRadius;
   static int waveY;
   static int waveX;
   /**
    * Tile last drawn in each cell of the buffer, indexed [x][y]; paint redraws a cell only when
    * levelLayout differs from it.
    */
   static int[][] drawnTiles = new int[11][22];
   /**
    * Block type of every cell as [column][row] over the full grid; 0 means empty.
    */
   static int[][] levelLayout = new int[11][22];
   /**
    * Second layer per cell: the item dropped when the cell is destroyed, plus codes of 30 and
    * above that spreadWave turns into blocks.
    */
   static int[][] levelLayout2 = new int[11][22];
   /**
    * Remaining hits for type 4 cells, starting at 25.
    */
   static int[][] levelHitCount = new int[11][22];
   static Image source;
   static Graphics graphics;
   static int blockCount;
   static int tileCount = 0;
   /**
    * Ring buffer of (x, y, delay) triples in absolute cell coordinates. Positions wrap with & 255,
    * and the length of 259 leaves room for the y and delay slots written just past index 255
    * without masking.
    */
   static int[] nodeList1;
   /**
    * Up to 20 timed-block slots: timerPtr holds each slot's grid cell and timers its tick count,
    * or -1 when the slot is free.
    */
   static int[][] timerPtr;
   static int[] timers;
   /**
    * Built from the static spriteSource when a Board is constructed, so that field must already be
    * set.
    */
   Animator tileAnimator = new Animator(spriteSource);
   /**
    * Per-corner results of sampleInit in hitMask order (top-left, top-right, bottom-left,
    * bottom-right): the chosen cell and its block type.
    */
   static int[] cornerX = new int[4];
   static int[] cornerY = new int[4];
   static int[] cornerBlock = new int[4];
   /**
    * Nine sample points in a 3×3 layout with index row*3+col, held as cell coordinates together
    * with their block types.
    */
   static int[] sampleBlock = new int[9];
   static int[] sampleX = new int[9];
   static int[] sampleY = new int[9];
   /**
    * Order in which each corner tries samples: its own corner first, then the two neighbouring
    * edge midpoints, then the centre (index 4).
    */
   static final int[] topLeftSamples = {0, 1, 3, 4};
   static final int[] topRightSamples = {2, 1, 5, 4};
   static final int[] bottomLeftSamples = {6, 7, 3, 4};
   static final int[] bottomRightSamples = {8, 5, 7, 4};
   /**
    * Offsets inside the ball's box used for the sample columns and rows: 256 first, then halfSize
    * and ball.type, which sampleInit writes on each call.
    */
   static int[] cornerOffsets = {256, 0, 0};

   /**
    * Allocates the chain queue; the grid arrays are static, so every instance shares them.
    */
   Board() {
      nodeList1 = new int[259];
   }

   /**
    * Resets per-level state and fills both layers, either from the GameScreen section tables or
    * from BoardGenerator. It then draws every block into the buffer and leaves boardDirty false.
    * Cells are 10×5 pixels, and the board origin is pixel (11, 21) shifted by the offsets.
    */
   void loadNewLevel(int levelIndex) {
      for(int ball = 0; ball < 4; ++ball) {
         Vehicle.markerTimerA[ball] = Vehicle.markerTimerB[ball] = -1;
      }

      breakableCount = 1;
      waveType = -1;
      hasTargets = false;
      correctHits = false;
      timer = 0;
      timerPtr = new int[20][2];
      timers = new int[20];
      // Starts at 100, and each type 21 item lowers it by 10 while it is above 20; three targets
      // give 70, and the floor is 20.
      GameScreen.blinkPeriod = 100;

      for(int index = 0; index < 20; ++index) {
         timers[index] = -1;
      }

      if(!BoardGenerator.ready) {
         try {
            levelXOffset = GameScreen.sectionTypes[levelIndex];
            levelYOffset = GameScreen.sectionRows[levelIndex];
            columns = GameScreen.sectionWidths[levelIndex];
            rows = GameScreen.sectionHeights[levelIndex];
            parTime = GameScreen.sectionFlags[levelIndex];
            tileCount = 0;
            int[] blocks = GameScreen.sectionTiles[levelIndex];

            // Section data is columns×rows in row-major order, placed at the offset. For example,
            // with offset (2, 3) and 7 columns, cell (4, 5) reads blocks[2 + 2*7] = blocks[16].
            // Cells outside the section become 0.
            for(int y = 0; y < 22; ++y) {
               for(int x = 0; x < 11; ++x) {
                  if(x >= levelXOffset && x < levelXOffset + columns && y >= levelYOffset && y < levelYOffset + rows) {
                     levelLayout[x][y] = blocks[x - levelXOffset + (y - levelYOffset) * columns];
                  } else {
                     levelLayout[x][y] = 0;
                  }

                  if(levelLayout[x][y] != 0) {
                     ++tileCount;
                  }

                  if(levelLayout[x][y] == 4) {
                     // Type 4 blocks start with 25 hits, which hitBlock counts down.
                     levelHitCount[x][y] = 25;
                  } else {
                     levelHitCount[x][y] = 0;
                  }
               }
            }

            int[] items = GameScreen.sectionTiles2[levelIndex];

            for(int y = 0; y < 22; ++y) {
               for(int x = 0; x < 11; ++x) {
                  if(x >= levelXOffset && x < levelXOffset + columns && y >= levelYOffset && y < levelYOffset + rows) {
                     levelLayout2[x][y] = items[x - levelXOffset + (y - levelYOffset) * columns];
                     if(levelLayout2[x][y] != 0) {
                        ++tileCount;
                     }

                     if(levelLayout2[x][y] == 21) {
                        hasTargets = true;
                        if(GameScreen.blinkPeriod > 20) {
                           GameScreen.blinkPeriod -= 10;
                        }
                     }
                  } else {
                     levelLayout2[x][y] = 0;
                  }
               }
            }

            // After the copy the bounds widen to the whole grid, except in bonus world 0, where
            // collisions cover 9×19 cells starting at (1, 4).
            columns = 11;
            rows = 22;
            levelXOffset = 0;
            levelYOffset = 0;
            if(GameScreen.bonusMode && GameScreen.worldIndex == 0) {
               levelXOffset = 1;
               levelYOffset = 4;
               columns = 9;
               rows = 19;
            }
         } catch (Exception e) {
         }
      } else {
         // Generated levels use 11 columns as the index stride into the BoardGenerator arrays and
         // limit collisions to the top 13 rows.
         columns = 11;
         rows = 13;
         levelXOffset = 0;
         levelYOffset = 0;
         int placed = 0;

         // Clears all 22 rows; with a stride of 11 that covers indices 0 to 241 of each generator
         // array.
         for(int y = 0; y < 22; ++y) {
            for(int x = 0; x < 11; ++x) {
               BoardGenerator.tileTypes[x + columns * y] = 0;
               BoardGenerator.cells[x + columns * y] = 0;
            }
         }

         // Regenerate until the random layout has at least 30 blocks.
         while(placed < 30) {
            // Counts only the nonzero cells of the current attempt.
            placed = 0;
            BoardGenerator.generate();

            for(int y = 0; y < 22; ++y) {
               for(int x = 0; x < 11; ++x) {
                  levelLayout2[x][y] = BoardGenerator.tileTypes[x + columns * y];
                  if(levelLayout2[x][y] == 21) {
                     hasTargets = true;
                     if(GameScreen.blinkPeriod > 20) {
                        GameScreen.blinkPeriod -= 10;
                     }
                  }
               }
            }

            for(int y = 0; y < 22; ++y) {
               for(int x = 0; x < 11; ++x) {
                  levelLayout[x][y] = BoardGenerator.cells[x + columns * y];
                  if(levelLayout[x][y] == 4) {
                     levelHitCount[x][y] = 25;
                  } else {
                     levelHitCount[x][y] = 0;
                  }

                  placed += levelLayout[x][y] > 0?1:0;
               }
            }
         }
      }

      breakableCount = 0;
      blockCount = 0;
      // Pixel position of the board's top-left cell: 10 pixels per column and 5 per row, measured
      // from (11, 21).
      int originX = levelXOffset * 10 + 11;
      int originY = levelYOffset * 5 + 21;
      tileCount = 0;
      SpriteSheet.screen = bufferGraphics;
      // The background under the board is copied first, so empty cells show it.
      graphics.setClip(0, 0, 110, 110);
      graphics.drawImage(backgroundImage, -originX, -originY, 0);

      for(int y = 0; y < 22; ++y) {
         for(int x = 0; x < 11; ++x) {
            int tile = levelLayout[x][y] & 255;
            if(tile > 0 && tile != 4 && tile != 17 && tile != 16) {
               ++breakableCount;
               ++blockCount;
               ++tileCount;
            }

            // Several types share artwork: 20, 21, 22 and 24 draw as 10, 23 as 2, 25–27 as 20–22,
            // and 28 and 29 as 9. The animator sequence is the tile number minus 1.
            if(tile == 20 || tile == 21 || tile == 22 || tile == 24) {
               tile = 10;
            } else if(tile == 23) {
               tile = 2;
            } else if(tile == 25 || tile == 26 || tile == 27) {
               tile -= 5;
            } else if(tile == 28 || tile == 29) {
               tile = 9;
            }

            if(tile > 0) {
               SpriteSheet.screen.setClip(0, 0, 132, 176);
               this.tileAnimator.setSequence(tile - 1);
               this.tileAnimator.paint(-x * 10 - originX, -y * 5 - originY, 0, false, false);
            }

            drawnTiles[x][y] = tile;
         }
      }

      boardDirty = false;
   }

   /**
    * Queues every nonempty cell other than type 4 inside a (2·radius+1) square around absolute
    * cell (x, y), clipped to the bounds. Returns true if any new entry was added; radius 1 checks
    * up to 9 cells, the centre included.
    */
   boolean queueArea(int x, int y, int radius) {
      boolean queued = false;
      int gridX = x - levelXOffset;
      int gridY = y - levelYOffset;

      for(int dy = -radius; dy <= radius; ++dy) {
         for(int dx = -radius; dx <= radius; ++dx) {
            if(gridX + dx >= 0 && gridX + dx < columns && gridY + dy >= 0 && gridY + dy < rows && levelLayout[gridX + dx][gridY + dy] != 0 && levelLayout[gridX + dx][gridY + dy] != 4) {
               // Offsets are added back because queue entries hold absolute coordinates.
               queued |= queueBlock(gridX + dx + levelXOffset, gridY + dy + levelYOffset);
            }
         }
      }

      return queued;
   }

   // Queues a block for chain destruction in the ring buffer of (x, y, delay) triples; (-1, -1) ends a wave.
   static boolean queueBlock(int x, int y) {
      // A new cell is rejected if it already sits between head and tail. The (-1, -1) marker skips
      // this search, and an empty queue has nothing to search.
      if(x != -1 && nodeList != nodeList2) {
         int index;
         // Without wrap-around the live span runs from head to tail. Otherwise it runs from head
         // up to tail+255, and each index is masked back into 0..255.
         if(nodeList < nodeList2) {
            for(index = nodeList; index < nodeList2; index += 3) {
               if(nodeList1[index] == x && nodeList1[index + 1] == y) {
                  return false;
               }
            }
         } else {
            for(index = nodeList; index <= 255 + nodeList2; index += 3) {
               if(nodeList1[index & 255] == x && nodeList1[index + 1 & 255] == y) {
                  return false;
               }
            }
         }
      }

      nodeList1[nodeList2] = x;
      nodeList1[nodeList2 + 1] = y;
      // Every entry, the marker included, starts with delay 2; processChain handles only entries
      // whose delay is still 2.
      nodeList1[nodeList2 + 2] = 2;
      // The tail advances by one triple and wraps at 256.
      nodeList2 += 3;
      nodeList2 &= 255;
      return true;
   }

   /**
    * Drains the queue from the head up to the first (-1, -1) marker. Each entry still at delay 2
    * is destroyed for 150 times the score multiplier, dropping its item and adding an explosion,
    * and every entry's delay is then lowered. A -1 marker must follow the head; hitBlock supplies
    * one for type 3 blocks.
    */
   void processChain() {
      int index = nodeList;
      boolean expired = false;
      boolean chained = false;

      for(; nodeList1[index] != -1; index = index + 3 & 255) {
         if(nodeList1[index + 2] == 2) {
            int x = nodeList1[index];
            int y = nodeList1[index + 1];
            // A type 3 block next to another type 3 block queues its whole 3×3 neighbourhood.
            // Repeat calls for further neighbours add nothing new, because queueBlock rejects
            // duplicates.
            if(levelLayout[x - levelXOffset][y - levelYOffset] == 3) {
               for(int dy = -1; dy <= 1; ++dy) {
                  for(int dx = -1; dx <= 1; ++dx) {
                     if(x + dx - levelXOffset >= 0 && x + dx - levelXOffset < columns && y + dy - levelYOffset >= 0 && y + dy - levelYOffset < rows && levelLayout[x + dx - levelXOffset][y + dy - levelYOffset] == 3) {
                        chained |= queueArea(x, y, 1);
                     }
                  }
               }
            }

            // Wave-trigger types destroyed by the chain start a reveal wave, just as a direct hit
            // would.
            if(levelLayout[x - levelXOffset][y - levelYOffset] == 20 || levelLayout[x - levelXOffset][y - levelYOffset] == 21 || levelLayout[x - levelXOffset][y - levelYOffset] == 22 || levelLayout[x - levelXOffset][y - levelYOffset] == 24) {
               waveType = levelLayout[x - levelXOffset][y - levelYOffset] - 20;
               waveX = x - levelXOffset;
               waveY = y - levelYOffset;
               waveRadius = 1;
            }

            levelLayout[x - levelXOffset][y - levelYOffset] = 0;
            boardDirty = true;
            // In units of pixels times 256, the item's x is the cell centre (2816 for pixel 11,
            // plus 2560 per column, plus 1280 for half a cell) and its y is the cell's bottom
            // edge.
            GameScreen.spawnFallingItem(levelLayout2[x - levelXOffset][y - levelYOffset], x * 2560 + 2816 + 1280, (y + 1) * 1280 + 5376);
            Animator effect = new Animator(GameScreen.explosionSprite);
            effect.setPosition(x * 2560 + 2816, y * 1280 + 5376);
            GameScreen.addDebris(effect);
            GameScreen.cash += 150 * GameScreen.scoreMultiplier;
            levelLayout2[x - levelXOffset][y - levelYOffset] = 0;
         }

         --nodeList1[index + 2];
         expired |= nodeList1[index + 2] == 0;
      }

      // The head moves past the marker, so one call consumes exactly one wave.
      nodeList = index + 3 & 255;
      // Blocks queued during this pass get their own marker and explode on the next call, so the
      // chain advances one step per call.
      if(chained) {
         queueBlock(-1, -1);
      }
   }

   /**
    * Looks up a cell by absolute coordinates; anything outside the active bounds reads as 0, so
    * callers treat it as empty.
    */
   static int blockAt(int x, int y) {
      int gridX = x - levelXOffset;
      int gridY = y - levelYOffset;
      if(gridX >= 0 && gridX < columns && gridY >= 0 && gridY < rows) {
         return levelLayout[gridX][gridY];
      }

      return 0;
   }

   /**
    * Applies one hit to absolute cell (x, y) according to its block type and returns a weight. The
    * weight is 1 for types 1, 2, 3, 6, 9, 11, 16, 17 and 23, 4 for type 4 and for a directional
    * block that holds, and 0 otherwise. side is a quadrant() value, secondary stops types 28 and
    * 29 from acting, and force breaks multi-hit blocks at once.
    */
   static int hitBlock(int x, int y, boolean force, int side, boolean secondary, boolean checkPower) {
      if(checkPower) {
         // When checkPower is set, force also turns on while enemies[0].type is at least 2303 or
         // Vehicle.spawnCooldown is positive, unless Vehicle.busy is set.
         force = force || (GameScreen.enemies[0].type >= 2303 || Vehicle.spawnCooldown > 0) && !Vehicle.busy;
      }

      int hits = 0;
      switch(levelLayout[x - levelXOffset][y - levelYOffset]) {
      // Type 6 falls through into the group below, so it pays 600 plus 300, which is 900 times the
      // multiplier in all.
      case 6:
         GameScreen.cash += 600 * GameScreen.scoreMultiplier;
      case 1:
      case 9:
      case 16:
      case 17: {
         if(levelLayout[x - levelXOffset][y - levelYOffset] == 16) {
            // The new type 16 goes into an empty cell before this one is cleared, so it never
            // lands back here; types 16 and 17 pay a flat 15 that the multiplier does not scale.
            placeAtRandom(16);
            GameScreen.cash += 15;
         } else if(levelLayout[x - levelXOffset][y - levelYOffset] == 17) {
            GameScreen.cash += 15;
         } else {
            GameScreen.cash += 300 * GameScreen.scoreMultiplier;
         }

         GameScreen.spawnFallingItem(levelLayout2[x - levelXOffset][y - levelYOffset], x * 2560 + 2816 + 1280, (y + 1) * 1280 + 5376);
         levelLayout[x - levelXOffset][y - levelYOffset] = 0;
         levelLayout2[x - levelXOffset][y - levelYOffset] = 0;
         boardDirty = true;
         Animator effect = new Animator(GameScreen.altBallSprite);
         effect.setSequence(0);
         effect.setPosition(x * 2560 + 2816, y * 1280 + 5376);
         GameScreen.addDebris(effect);
         ++hits;
         GameScreen.setMusicTrack(11, 1);
         break;
      }
      case 2:
      case 11:
      case 23: {
         if(force) {
            if(levelLayout[x - levelXOffset][y - levelYOffset] == 2) {
               GameScreen.cash += 600 * GameScreen.scoreMultiplier;
            } else {
               GameScreen.cash += 900 * GameScreen.scoreMultiplier;
            }

            GameScreen.spawnFallingItem(levelLayout2[x - levelXOffset][y - levelYOffset], x * 2560 + 2816 + 1280, (y + 1) * 1280 + 5376);
            levelLayout2[x - levelXOffset][y - levelYOffset] = 0;
            levelLayout[x - levelXOffset][y - levelYOffset] = 0;
            boardDirty = true;
            Animator effect = new Animator(GameScreen.altBallSprite);
            effect.setSequence(0);
            effect.setPosition(x * 2560 + 2816, y * 1280 + 5376);
            GameScreen.addDebris(effect);
            ++hits;
            GameScreen.setMusicTrack(11, 1);
            break;
         }

         // Without force each hit downgrades the block: 23 becomes 11, and 2 and 11 become 6. Type
         // 6 breaks on the next hit, so a 23 takes three hits and a 2 takes two.
         if(levelLayout[x - levelXOffset][y - levelYOffset] == 23) {
            levelLayout[x - levelXOffset][y - levelYOffset] = 11;
         } else {
            levelLayout[x - levelXOffset][y - levelYOffset] = 6;
         }

         boardDirty = true;
         ++hits;
         GameScreen.setMusicTrack(9, 1);
         break;
      }
      case 3:
         // Type 3 is only queued here, with its own marker; processChain removes it later and
         // spreads the explosion.
         queueBlock(x, y);
         queueBlock(-1, -1);
         ++hits;
         return hits;
      case 4: {
         // Counts down the 25 hits. Without force the block survives while hits remain, and in
         // bonus mode it never breaks without force.
         hits += 4;
         --levelHitCount[x - levelXOffset][y - levelYOffset];
         if(!force && (levelHitCount[x - levelXOffset][y - levelYOffset] > 0 || GameScreen.bonusMode)) {
            Animator effect = new Animator(spriteSource);
            effect.setSequence(6);
            effect.setPosition(x * 2560 + 2816, y * 1280 + 5376);
            GameScreen.addDebris(effect);
         } else {
            GameScreen.spawnFallingItem(levelLayout2[x - levelXOffset][y - levelYOffset], x * 2560 + 2816 + 1280, (y + 1) * 1280 + 5376);
            Animator effect = new Animator(GameScreen.altBallSprite);
            effect.setSequence(0);
            effect.setPosition(x * 2560 + 2816, y * 1280 + 5376);
            GameScreen.addDebris(effect);
            levelLayout[x - levelXOffset][y - levelYOffset] = 0;
            levelLayout2[x - levelXOffset][y - levelYOffset] = 0;
            boardDirty = true;
            GameScreen.cash += 900 * GameScreen.scoreMultiplier;
         }

         GameScreen.setMusicTrack(8, 1);
         return hits;
      }
      case 12:
      case 13:
      case 14:
      case 15: {
         // Directional blocks only break when hit from their open side.
         if(!force && (levelLayout[x - levelXOffset][y - levelYOffset] != 12 || (side & 1) != 0) && (levelLayout[x - levelXOffset][y - levelYOffset] != 13 || (side & 1) == 0) && (levelLayout[x - levelXOffset][y - levelYOffset] != 14 || side >= 2) && (levelLayout[x - levelXOffset][y - levelYOffset] != 15 || side <= 1)) {
            // The block holds when the hit is unforced and comes from a closed side. side has bit
            // 0 set for right of the centre and bit 1 for below it. 12 breaks only for sides 0 and
            // 2, 13 for 1 and 3, 14 for 0 and 1, and 15 for 2 and 3, so side 3 on a type 14 holds.
            hits += 4;
         } else {
            GameScreen.spawnFallingItem(levelLayout2[x - levelXOffset][y - levelYOffset], x * 2560 + 2816 + 1280, (y + 1) * 1280 + 5376);
            Animator effect = new Animator(GameScreen.altBallSprite);
            effect.setSequence(0);
            effect.setPosition(x * 2560 + 2816, y * 1280 + 5376);
            GameScreen.addDebris(effect);
            levelLayout[x - levelXOffset][y - levelYOffset] = 0;
            levelLayout2[x - levelXOffset][y - levelYOffset] = 0;
            boardDirty = true;
            GameScreen.cash += 750 * GameScreen.scoreMultiplier;
         }

         GameScreen.setMusicTrack(9, 1);
         break;
      }
      case 18:
         // Type 18 becomes 19. paint watches for 19s once no 18s are left, and calcChaseHits then
         // clears them.
         levelLayout[x - levelXOffset][y - levelYOffset] = 19;
         boardDirty = true;
         GameScreen.setMusicTrack(11, 1);
         break;
      case 20:
      case 21:
      case 22:
      case 24: {
         // waveType becomes 0, 1, 2 or 4, centred on the grid cell, and spreadWave grows the wave
         // from radius 1.
         waveType = levelLayout[x - levelXOffset][y - levelYOffset] - 20;
         waveX = x - levelXOffset;
         waveY = y - levelYOffset;
         waveRadius = 1;
         GameScreen.spawnFallingItem(levelLayout2[x - levelXOffset][y - levelYOffset], x * 2560 + 2816 + 1280, (y + 1) * 1280 + 5376);
         levelLayout[x - levelXOffset][y - levelYOffset] = 0;
         boardDirty = true;
         Animator effect = new Animator(GameScreen.altBallSprite);
         effect.setSequence(0);
         effect.setPosition(x * 2560 + 2816, y * 1280 + 5376);
         GameScreen.addDebris(effect);
         levelLayout[x - levelXOffset][y - levelYOffset] = 0;
         levelLayout2[x - levelXOffset][y - levelYOffset] = 0;
         boardDirty = true;
         GameScreen.setMusicTrack(6, 1);
         GameScreen.cash += 300 * GameScreen.scoreMultiplier;
         break;
      }
      case 25:
      case 26:
      case 27:
         // A cell that is already ticking is not registered twice. Otherwise the first free slot
         // takes it, and if all 20 slots are busy the hit has no effect.
         for(int index = 0; index < 20; ++index) {
            if(timers[index] >= 0 && timerPtr[index][0] == x - levelXOffset && timerPtr[index][1] == y - levelYOffset) {
               return hits;
            }
         }

         for(int index = 0; index < 20; ++index) {
            if(timers[index] < 0) {
               timers[index] = 0;
               timerPtr[index][0] = x - levelXOffset;
               timerPtr[index][1] = y - levelYOffset;
               return hits;
            }
         }
         break;
      case 28:
         // Spawns three balls at most once per 10 paint calls, and never for a secondary hit.
         if(spawnerCooldown == 0 && !secondary) {
            GameScreen.spawnBalls(3, true);
            spawnerCooldown = 10;
         }
         break;
      case 29:
         if(!secondary) {
            GameScreen.swapPaddleSizes();
         }
         break;
      default:
         break;
      }

      return hits;
   }

   /**
    * Advances the active wave by one step. Type 4 clears cells along the wave row; the other types
    * reveal layer-two codes inside a square of the current radius. The wave ends once the radius
    * exceeds both columns and rows.
    */
   void spreadWave() {
      if(waveType < 0) {
         return;
      }

      if(waveType == 4) {
         // Clears two cells on each side per step: radius 1 clears columns waveX±1 and waveX±2,
         // then radius 3 clears ±3 and ±4. These cells score nothing and drop no item.
         if(waveX - waveRadius >= 0) {
            levelLayout[waveX - waveRadius][waveY] = 0;
         }

         if(waveX - waveRadius - 1 >= 0) {
            levelLayout[waveX - waveRadius - 1][waveY] = 0;
         }

         if(waveX + waveRadius < columns) {
            levelLayout[waveX + waveRadius][waveY] = 0;
         }

         if(waveX + waveRadius + 1 < columns) {
            levelLayout[waveX + waveRadius + 1][waveY] = 0;
         }

         boardDirty = true;
         waveRadius += 2;
      } else {
         for(int y = 0; y < rows; ++y) {
            for(int x = 0; x < columns; ++x) {
               if(Math.abs(waveX - x) <= waveRadius && Math.abs(waveY - y) <= waveRadius) {
                  // Each wave type owns codes 30+10·type through 39+10·type; type 1 uses 40–49,
                  // for example, and 43 becomes a type 3 block. The code is then cleared, so the
                  // cell cannot match again.
                  if(levelLayout2[x][y] >= 30 + 10 * waveType && levelLayout2[x][y] < 30 + 10 * (waveType + 1)) {
                     switch(levelLayout2[x][y] - (30 + 10 * waveType)) {
                     case 0:
                        levelLayout[x][y] = 1;
                        break;
                     case 1:
                        levelLayout[x][y] = 2;
                        break;
                     case 2:
                        levelLayout[x][y] = 23;
                        break;
                     case 3:
                        levelLayout[x][y] = 3;
                        break;
                     case 4:
                        levelLayout[x][y] = 12;
                        break;
                     case 5:
                        levelLayout[x][y] = 13;
                        break;
                     case 6:
                        levelLayout[x][y] = 14;
                        break;
                     case 7:
                        levelLayout[x][y] = 15;
                        break;
                     case 8:
                        levelLayout[x][y] = 0;
                        break;
                     default:
                        break;
                     }

                     levelLayout2[x][y] = 0;
                     boardDirty = true;
                  } else if(levelLayout2[x][y] >= 60 + 10 * waveType && levelLayout2[x][y] < 60 + 10 * (waveType + 1)) {
                     switch(levelLayout2[x][y] - (60 + 10 * waveType)) {
                     case 0:
                        levelLayout[x][y] = 9;
                        levelLayout2[x][y] = 14;
                        break;
                     case 1:
                        levelLayout[x][y] = 9;
                        levelLayout2[x][y] = 13;
                        break;
                     case 2:
                        levelLayout[x][y] = 9;
                        levelLayout2[x][y] = 8;
                        break;
                     case 3:
                        levelLayout[x][y] = 9;
                        levelLayout2[x][y] = 6;
                        break;
                     default:
                        break;
                     }

                     boardDirty = true;
                  }
               }
            }
         }

         // The square grows by one cell per step; cells inside it are scanned again but no longer
         // match.
         ++waveRadius;
      }

      if(waveRadius > columns && waveRadius > rows) {
         waveType = -1;
      }
   }

   /**
    * Returns 0–3 for where (x, y) lies relative to the centre, adding 2 when below and 1 when
    * right; a point right of and above the centre gives 1. Points on a centre line count as left
    * or above.
    */
   static int quadrant(int x, int y, int centerX, int centerY) {
      int quadrant = 0;
      if(y > centerY) {
         quadrant += 2;
      }

      if(x > centerX) {
         ++quadrant;
      }

      return quadrant;
   }

   /**
    * Tests the ball's box against a rectangle in board units and bounces the ball if any corner of
    * the box lies inside. The box spans 256 to ball.type past (posX − halfSize − 2816, posY −
    * halfSize − 5376), where 2816 and 5376 are pixels 11 and 21 times 256.
    */
   boolean bounceOffRect(Ball ball, int left, int top, int width, int height) {
      int ballX = ball.posX - ball.halfSize - 2816;
      int ballY = ball.posY - ball.halfSize - 5376;
      if(ballX + ball.type >= left && ballX + 256 < left + width && ballY + 256 + ball.type >= top && ballY < top + height) {
         // One bit for each box corner inside the rectangle, edges inclusive: 8 top-left, 4
         // top-right, 2 bottom-left, 1 bottom-right.
         hitMask = ballX + 256 >= left && ballX + 256 <= left + width && ballY + 256 >= top && ballY + 256 <= top + height?8:0;
         hitMask |= ballX + ball.type >= left && ballX + ball.type <= left + width && ballY + 256 >= top && ballY + 256 <= top + height?4:0;
         hitMask |= ballX + 256 >= left && ballX + 256 <= left + width && ballY + ball.type >= top && ballY + ball.type <= top + height?2:0;
         hitMask |= ballX + ball.type >= left && ballX + ball.type <= left + width && ballY + ball.type >= top && ballY + ball.type <= top + height?1:0;
         if(hitMask == 0) {
            return false;
         }

         // Fully inside: step back along the velocity and test again.
         if(hitMask == 15) {
            // Steps back one pixel along the velocity, scaled to length 256. For example, velocity
            // (768, 1024) has speed 1280, giving a step of (153, 204).
            int speed = GameScreen.isqrt(ball.velX * ball.velX + ball.velY * ball.velY);
            int stepX = (ball.velX << 8) / speed;
            int stepY = (ball.velY << 8) / speed;
            ball.posX -= stepX;
            ball.posY -= stepY;
            // The recursion repeats until at least one corner lies outside, and the call still
            // reports a hit.
            bounceOffRect(ball, left, top, width, height);
            return true;
         }

         ball.bounceOffBlock(hitMask, width, height);
         return true;
      }

      return false;
   }

   /**
    * Samples the ball's box at a 3×3 grid of points and, for each corner, picks the first nonempty
    * cell in that corner's search order, filling cornerX, cornerY, cornerBlock and hitMask. (x, y)
    * is the box origin in board units; dividing by 2560 gives the column and by 1280 the row.
    */
   static void sampleInit(Ball ball, int x, int y) {
      cornerOffsets[1] = ball.halfSize;
      cornerOffsets[2] = ball.type;

      for(int row = 0; row < 3; ++row) {
         for(int col = 0; col < 3; ++col) {
            int sample = row * 3 + col;
            sampleX[sample] = (x + cornerOffsets[col]) / 2560;
            sampleY[sample] = (y + cornerOffsets[row]) / 1280;
            sampleBlock[sample] = blockAt(sampleX[sample], sampleY[sample]);
         }
      }

      // Each corner sample is replaced by the cell halfway between its two adjacent edge samples;
      // edge cells (3, 4) and (2, 5), for example, give corner cell (2, 4).
      sampleX[0] = sampleX[1] + sampleX[3] >> 1;
      sampleY[0] = sampleY[1] + sampleY[3] >> 1;
      sampleBlock[0] = blockAt(sampleX[0], sampleY[0]);
      sampleX[2] = sampleX[1] + sampleX[5] >> 1;
      sampleY[2] = sampleY[1] + sampleY[5] >> 1;
      sampleBlock[2] = blockAt(sampleX[2], sampleY[2]);
      sampleX[6] = sampleX[3] + sampleX[7] >> 1;
      sampleY[6] = sampleY[3] + sampleY[7] >> 1;
      sampleBlock[6] = blockAt(sampleX[6], sampleY[6]);
      sampleX[8] = sampleX[5] + sampleX[7] >> 1;
      sampleY[8] = sampleY[5] + sampleY[7] >> 1;
      sampleBlock[8] = blockAt(sampleX[8], sampleY[8]);
      hitMask = 0;

      // A corner that finds nothing is left pointing at the centre sample, its last candidate,
      // with block 0.
      for(int index = 0; index < 4; ++index) {
         int sample = topLeftSamples[index];
         cornerX[0] = sampleX[sample];
         cornerY[0] = sampleY[sample];
         if((cornerBlock[0] = sampleBlock[sample]) != 0) {
            hitMask = 8;
            break;
         }
      }

      for(int index = 0; index < 4; ++index) {
         int sample = topRightSamples[index];
         cornerX[1] = sampleX[sample];
         cornerY[1] = sampleY[sample];
         if((cornerBlock[1] = sampleBlock[sample]) != 0) {
            hitMask |= 4;
            break;
         }
      }

      for(int index = 0; index < 4; ++index) {
         int sample = bottomLeftSamples[index];
         cornerX[2] = sampleX[sample];
         cornerY[2] = sampleY[sample];
         if((cornerBlock[2] = sampleBlock[sample]) != 0) {
            hitMask |= 2;
            break;
         }
      }

      for(int index = 0; index < 4; ++index) {
         int sample = bottomRightSamples[index];
         cornerX[3] = sampleX[sample];
         cornerY[3] = sampleY[sample];
         if((cornerBlock[3] = sampleBlock[sample]) != 0) {
            hitMask |= 1;
            break;
         }
      }
   }

   /**
    * Collides a ball with the grid. After a coarse bounds check in cells, it samples the box
    * corners, works out the side from which each hit cell was approached, and hits each distinct
    * cell. It adds the returned weights to ball.hitTimer and bounces the ball using the 2560×1280
    * cell size. Returns false when no cell was touched.
    */
   static boolean bounceOffBlocks(Ball ball) {
      int[] sides = new int[4];
      int ballX = ball.posX - ball.halfSize - 2816;
      int ballY = ball.posY - ball.halfSize - 5376;
      if((ballX + ball.type) / 2560 >= levelXOffset && (ballX + 256) / 2560 < levelXOffset + columns && (ballY + 256 + ball.type) / 1280 >= levelYOffset && ballY / 1280 < levelYOffset + rows) {
         sampleInit(ball, ballX, ballY);
         if(cornerBlock[0] != 0) {
            // The side comes from the previous position (position minus velocity) compared with
            // the cell centre, which lies 1280 and 640 units into the 10×5 pixel cell.
            sides[0] = quadrant(ballX - ball.velX + 256, ballY - ball.velY + 256, cornerX[0] * 2560 + 1280, cornerY[0] * 1280 + 640);
         }

         if(cornerBlock[1] != 0) {
            sides[1] = quadrant(ballX - ball.velX + ball.type, ballY - ball.velY + 256, cornerX[1] * 2560 + 1280, cornerY[1] * 1280 + 640);
         }

         if(cornerBlock[2] != 0) {
            sides[2] = quadrant(ballX - ball.velX + 256, ballY - ball.velY + ball.type, cornerX[2] * 2560 + 1280, cornerY[2] * 1280 + 640);
         }

         if(cornerBlock[3] != 0) {
            sides[3] = quadrant(ballX - ball.velX + ball.type, ballY - ball.velY + ball.type, cornerX[3] * 2560 + 1280, cornerY[3] * 1280 + 640);
         }

         if(hitMask == 0) {
            return false;
         }

         // Fully inside: step back along the velocity and test again.
         if(hitMask == 15 && ball.type != 2304) {
            // A fully embedded ball backs off one pixel and retries, except when ball.type is
            // 2304; in that case it falls through and hits the blocks instead.
            int speed = GameScreen.isqrt(ball.velX * ball.velX + ball.velY * ball.velY);
            int stepX = (ball.velX << 8) / speed;
            int stepY = (ball.velY << 8) / speed;
            ball.posX -= stepX;
            ball.posY -= stepY;
            bounceOffBlocks(ball);
            return true;
         }

         // Corners 1 and 2 are skipped when they share corner 0's cell, and corner 3 when it
         // shares the cell of corner 1 or 2, so a shared cell is not hit repeatedly in one
         // collision.
         if(cornerBlock[0] > 0) {
            ball.hitTimer += hitBlock(cornerX[0], cornerY[0], false, sides[0], ball.fromSpawner, true);
         }

         if(cornerBlock[1] > 0 && (cornerX[0] != cornerX[1] || cornerY[0] != cornerY[1])) {
            ball.hitTimer += hitBlock(cornerX[1], cornerY[1], false, sides[1], ball.fromSpawner, true);
         }

         if(cornerBlock[2] > 0 && (cornerX[0] != cornerX[2] || cornerY[0] != cornerY[2])) {
            ball.hitTimer += hitBlock(cornerX[2], cornerY[2], false, sides[2], ball.fromSpawner, true);
         }

         if(cornerBlock[3] > 0 && (cornerX[1] != cornerX[3] || cornerY[1] != cornerY[3]) && (cornerX[2] != cornerX[3] || cornerY[2] != cornerY[3])) {
            ball.hitTimer += hitBlock(cornerX[3], cornerY[3], false, sides[3], ball.fromSpawner, true);
         }

         ball.bounceOffBlock(hitMask, 2560, 1280);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Puts block in an empty cell near a random centre (column 0..columns−1, row 0..14). It
    * searches squares of growing size, scanning rows 4 to 18 in row-major order within each, and
    * takes the first empty cell. If none turns up within min(rows, columns) steps, nothing is
    * placed.
    */
   static void placeAtRandom(int block) {
      int centerX = Math.abs(GameScreen.random.nextInt() % columns);
      int centerY = Math.abs(GameScreen.random.nextInt() % 15);

      for(int distance = 0; distance < Math.min(rows, columns); ++distance) {
         for(int y = 4; y < 19; ++y) {
            for(int x = 0; x < columns; ++x) {
               if(Math.abs(centerX - x) <= distance && Math.abs(centerY - y) <= distance && levelLayout[x][y] == 0) {
                  levelLayout[x][y] = block;
                  boardDirty = true;
                  return;
               }
            }
         }
      }
   }

   /**
    * Draws the background for the frame, and only when boardDirty is set it recounts blocks and
    * redraws changed cells into bufferGraphics. Each call also lowers spawnerCooldown by one.
    */
   void paint(Graphics screen, boolean fullRedraw) {
      int chaseCount = 0;
      int pendingCount = 0;
      SpriteSheet.screen = screen;
      if(spawnerCooldown > 0) {
         --spawnerCooldown;
      }

      // Normal frames repaint only below the top 16 pixels; a full redraw covers the whole 132×176
      // screen and clears GameScreen.redrawBackground.
      if(!fullRedraw && !GameScreen.redrawBackground) {
         SpriteSheet.screen.setClip(0, 16, 132, 160);
         SpriteSheet.screen.drawImage(backgroundImage, 0, 0, 0);
      } else {
         SpriteSheet.screen.setClip(0, 0, 132, 176);
         GameScreen.redrawBackground = false;
         SpriteSheet.screen.drawImage(backgroundImage, 0, 0, 0);
      }

      int originX = levelXOffset * 10 + 11;
      int originY = levelYOffset * 5 + 21;
      if(boardDirty) {
         breakableCount = 0;
         blockCount = 0;
         SpriteSheet.screen = bufferGraphics;

         for(int y = 0; y < rows; ++y) {
            for(int x = 0; x < columns; ++x) {
               int tile = levelLayout[x][y] & 255;
               int drawn = drawnTiles[x][y] & 255;
               if(tile > 0) {
                  ++blockCount;
                  if(tile != 4 && tile != 17 && tile != 16) {
                     ++breakableCount;
                  }
               }

               if(tile == 19) {
                  ++chaseCount;
               } else if(tile == 18) {
                  ++pendingCount;
               }

               if(tile != drawn) {
                  drawnTiles[x][y] = tile;
                  // An emptied cell is restored by clipping to its 10×5 rectangle and copying the
                  // matching area of source over it.
                  if(tile == 0) {
                     SpriteSheet.screen.setClip(originX + x * 10, originY + y * 5, 10, 5);
                     SpriteSheet.screen.drawImage(source, originX, originY, 0);
                  } else {
                     SpriteSheet.screen.setClip(0, 0, 132, 176);
                     if(tile == 20 || tile == 21 || tile == 22 || tile == 24) {
                        tile = 10;
                     } else if(tile == 23) {
                        tile = 2;
                     } else if(tile == 25 || tile == 26 || tile == 27) {
                        tile -= 5;
                     } else if(tile == 28 || tile == 29) {
                        tile = 9;
                     }

                     this.tileAnimator.setSequence(tile - 1);
                     this.tileAnimator.paint(-x * 10 - originX, -y * 5 - originY, 0, true, false);
                  }
               }
            }
         }

         boardDirty = false;
      }

      SpriteSheet.screen = screen;
      // correctHits turns on when at least one 19 exists and no 18 remains. The counts are
      // gathered only on dirty frames, so a clean frame leaves the flag unchanged.
      if(chaseCount > 0 && pendingCount == 0) {
         correctHits = true;
      }
   }

   /**
    * Runs a timed clear of every type 19 cell. On the first tick it marks each one with sprite
    * sequence 22; from tick 18 it destroys them all for a flat 300 each, then resets correctHits
    * and the tick count.
    */
   void calcChaseHits() {
      ++timer;
      if(timer == 1) {
         for(int y = 0; y < rows; ++y) {
            for(int x = 0; x < columns; ++x) {
               if(levelLayout[x][y] == 19) {
                  Animator effect = new Animator(spriteSource);
                  effect.setSequence(22);
                  effect.setPosition((x + levelXOffset) * 2560 + 2816, (y + levelYOffset) * 1280 + 5376);
                  GameScreen.addDebris(effect);
               }
            }
         }
      } else if(timer >= 18) {
         for(int y = 0; y < rows; ++y) {
            for(int x = 0; x < columns; ++x) {
               if(levelLayout[x][y] == 19) {
                  GameScreen.spawnFallingItem(levelLayout2[x][y], (x + levelXOffset) * 2560 + 2816 + 1280, (y + levelYOffset + 1) * 1280 + 5376);
                  levelLayout2[x][y] = 0;
                  levelLayout[x][y] = 0;
                  boardDirty = true;
                  Animator effect = new Animator(GameScreen.explosionSprite);
                  effect.setPosition((x + levelXOffset) * 2560 + 2816, (y + levelYOffset) * 1280 + 5376);
                  GameScreen.addDebris(effect);
                  GameScreen.cash += 300;
               }
            }
         }

         correctHits = false;
         timer = 0;
      }
   }

   /**
    * Ticks each active timed block. The block changes frame every 2 ticks up to tick 19, every 4
    * up to 39, every 6 up to 59 and every 10 up to 79. At tick 80 the slot is freed, and the block
    * is destroyed for 1500 only if it shows type 27 at that moment; a 25 or 26 stays.
    */
   void updateTimedBlocks() {
      for(int index = 0; index < 20; ++index) {
         if(timers[index] >= 0) {
            ++timers[index];
            // At tick 24, for example, the interval is 4 and 24 % 4 == 0, so the frame changes.
            if(timers[index] < 20) {
               this.shuffleTimedBlock(index, 2);
            } else if(timers[index] >= 20 && timers[index] < 40) {
               this.shuffleTimedBlock(index, 4);
            } else if(timers[index] >= 40 && timers[index] < 60) {
               this.shuffleTimedBlock(index, 6);
            } else if(timers[index] >= 60 && timers[index] < 80) {
               this.shuffleTimedBlock(index, 10);
            } else {
               timers[index] = -1;
               if(levelLayout[timerPtr[index][0]][timerPtr[index][1]] == 27) {
                  GameScreen.spawnFallingItem(levelLayout2[timerPtr[index][0]][timerPtr[index][1]], (timerPtr[index][0] + levelXOffset) * 2560 + 2816 + 1280, (timerPtr[index][1] + levelYOffset + 1) * 1280 + 5376);
                  levelLayout[timerPtr[index][0]][timerPtr[index][1]] = 0;
                  levelLayout2[timerPtr[index][0]][timerPtr[index][1]] = 0;
                  boardDirty = true;
                  Animator effect = new Animator(GameScreen.explosionSprite);
                  effect.setPosition((timerPtr[index][0] + levelXOffset) * 2560 + 2816, (timerPtr[index][1] + levelYOffset) * 1280 + 5376);
                  GameScreen.addDebris(effect);
                  GameScreen.cash += 1500;
               }
            }
         }
      }
   }

   // Switches the timed block to a different random frame (25..27) every given number of ticks.
   void shuffleTimedBlock(int index, int interval) {
      // A random pick equal to the current frame moves on to the next one cyclically, so 27
      // becomes 25. The frame therefore always changes while the cell holds 25–27.
      if(timers[index] % interval == 0) {
         int current = levelLayout[timerPtr[index][0]][timerPtr[index][1]];
         int next = 25 + Math.abs(GameScreen.random.nextInt() % 3);
         if(next == current) {
            next = 25 + Math.abs((next - 25 + 1) % 3);
         }

         levelLayout[timerPtr[index][0]][timerPtr[index][1]] = next;
         boardDirty = true;
      }
   }
}
