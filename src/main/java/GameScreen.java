/*
 * Runs one stage of a vertical shooter on a MIDP canvas. update() moves the player, enemies,
 * pickups and both shot pools once per tick, and paint() draws them with the HUD; paint() is the
 * only place that advances frameCount, which every periodic fire and spawn check reads. Enemies,
 * player shots, enemy shots and pickups live in fixed pools whose slots are reused: a slot is free
 * while its state or active flag is 0, and each spawn helper takes the first free slots it finds.
 * The waves table feeds spawnWaveGroup and spawnEnemy through waveIndex, spawnCount and waveDelay;
 * once the last wave is spent and no enemy is active, the stage is marked cleared and restarted
 * through the canvas after a short pause. Score, health, lives, bombs and weapon state are static
 * fields of GameState shared with GameView, and key events only set player.state, which
 * updatePlayer turns into movement. The constructor must run first, because initSlots fills the
 * pools that update and paint read.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameScreen {

   // per player shot type: x step, y step, hit width, hit height, damage
   public static int[][] playerShotStats = {
      {0,-9,6,19,2},
      {0,-30,2,320,4},
      {0,-30,2,320,4},
      {0,0,7,17,5},
      {-3,-6,14,22,2},
      {-2,-7,12,23,2},
      {-1,-8,8,24,2},
      {0,-9,4,25,2},
      {1,-8,8,24,2},
      {2,-7,12,23,2},
      {3,-6,14,22,2},
      {0,0,34,58,10},
      {10,0,26,320,8},
      {0,-10,240,36,8},
      {0,0,108,99,10}};
      
   // per enemy shot kind: speed, damage
   private int[][] enemyShotStats = {
            {2,5},
            {1,5},
            {2,10},
            {4,5},
            {7,7}};
        
   /**
    * One row per wave. Column 0 is the enemy type and also the image index used for hit size, 1 is
    * the group code for spawnWaveGroup, 3 is how many groups to spawn before the next wave, 4 and
    * 5 give x and y in ninths of the screen, 6 is the delay before the next wave, and 7 is passed
    * to setLevel. For example, on a 240 px wide screen column 4 = 2 gives x = 240 / 9 * 2 = 52,
    * and its mirror is 188.
    */
   public int[][] waves;
   /**
    * Updates to wait before spawning. The first wave waits 15 updates, and each later wave waits
    * the column 6 value of the wave before it. The countdown runs only while waveIndex is inside
    * the table.
    */
   private int waveDelay = 15;
   /**
    * Row of waves being spawned. Reaching waves.length means every wave is spent, and the
    * all-clear check in updateEnemies takes over.
    */
   public int waveIndex = 0;
   /**
    * Counts groups, not enemies, spawned for the current wave; one group may place one to three
    * enemies.
    */
   private int spawnCount = 0;
   /**
    * Set by finishLevel after its fade, and checked before finishLevel is called, so touching an
    * exit object again does not start a second fade.
    */
   private boolean levelEnded = false;
   private Monster[] enemies;
   private PlayerShot[] playerShots;
   private EnemyShot[] enemyShots;
   private Pickup[] pickups;
   /**
    * Warning countdown, set to 30 when the last wave is reached and lowered by one in each paint.
    * The warning image shows while the value is 0 or 1 modulo 3.
    */
   private int warningTimer = 0;
   /**
    * Shield time in updates, set to 150 - difficulty * 30 by pickup type 7 (150 at difficulty 0,
    * 90 at difficulty 2). It drops by one each update and by one more for every shot or contact it
    * absorbs, and damage lands only while it is 0.
    */
   private int shieldTimer = 0;
      
   private Player player;
   private GameView canvas;
   ImageCache resources;
   /**
    * Updates since the stage was cleared; when it passes 20 the stage restarts.
    */
   private int pauseTimer = 0;
   /**
    * Set by markStageCleared once the waves are spent and no enemy is active. update() does not
    * clear it, so the restart countdown keeps running every update afterwards.
    */
   private boolean stageCleared = false;
   /**
    * Together with targetY, records where an ordinary shot was last used up on an enemy.
    */
   private int targetX;
   private int targetY;
   /**
    * Frame counter advanced only in paint(); it wraps from 999 to 0. Periods such as 3, 12, 30 and
    * 32 do not divide 1000, so their timing shifts by a few frames at each wrap, while periods of
    * 2, 4, 10 and 40 keep step.
    */
   private int frameCount = 0;
   /**
    * Number of HUD draws left with the health bar in red. A shot hit sets 3 and a body contact
    * sets 5, and drawHud counts it down once per draw.
    */
   private byte hitFlash;
                
   // enemy slots of the level-ending objects, 255 marks an empty slot
   private static int[] exitSlots = {
                  255,255};
                  
   /**
    * Row of carrierDrops used by the next carrier pass. A carrier moves it on only after its third
    * drop, and it wraps from the last of the ten rows back to 0.
    */
   private int carrierDropIndex = 0;
   // pickup types dropped by the carrier enemies, three per pass
   private int[][] carrierDrops = {
                     {0,8,5},
                     {0,2,7},
                     {9,5,3},
                     {9,6,4},
                     {0,7,4},
                     {0,1,5},
                     {0,2,7},
                     {10,5,3},
                     {9,6,8},
                     {0,7,4}};
                        
   /**
    * Set by the pattern 267 member once it reaches half the screen height; until then the three
    * formation patterns only descend. Once true it stays true for the life of this object.
    */
   private boolean formationStarted = false;
   /**
    * Shared by all instances and created on first use in nextRandom.
    */
   private static Random random;

   /**
    * Connects the stage to its canvas and image cache, resets score and health, starts music track
    * 3 on loop and allocates the four pools at the sizes in GameState. The pools are allocated
    * before initSlots because initSlots fills the existing shot and pickup arrays in place and
    * replaces only the enemy array.
    */
   public GameScreen(GameView canvas, ImageCache resources, int[][] waves) {
      this.waves = waves;
      GameState.score = 0;
      this.resources = resources;
      this.canvas = canvas;
      canvas.musicTrack = 3;
      canvas.playMusic(3, true);
      int step = 0;
      
      player = new Player();
      // initSlots later moves the player to three quarters of the height, so this 4/5 position
      // does not survive construction.
      player.setX(GameState.screenWidth / 2);
      player.setY(GameState.screenHeight * 4/5);
      GameState.health = 100;
      enemies = new Monster[GameState.maxEnemies];
      enemyShots = new EnemyShot[GameState.maxEnemyShots];
      playerShots = new PlayerShot[GameState.maxPlayerShots];
      pickups = new Pickup[GameState.maxPickups];
      
      try {
         step = 1;
         // The player's hit box is three quarters of the first sprite, rounded down by dividing
         // before multiplying: a 30 px sprite gives 30 / 4 * 3 = 21. Any exception is logged with
         // the step number and construction continues.
         player.setWidth(resources.chrSprites[1][0].getWidth()/4*3);
         player.setHeight(resources.chrSprites[1][0].getHeight()/4*3);
      } catch (Exception e) {
         System.out.println("obj image load err:" + e + "." + step);
      }
      
      initSlots();
   }

   /**
    * Puts the player back at the centre, three quarters down, in state 0, then gives every pool
    * slot a fresh object, so no shot, pickup or enemy carries over; new shots and pickups start
    * with active 0. It reads the lengths of the shot and pickup arrays, so those arrays must
    * already exist.
    */
   public void initSlots() {
      System.out.println("obj class init");
      player.setX(GameState.screenWidth / 2);
      player.setY(GameState.screenHeight * 3/4);
      player.state = 0;
      // Requests a collection before the pools are refilled, so the old objects can be reclaimed
      // first.
      System.gc();
      
      enemies = new Monster[GameState.maxEnemies];
      for (int idx = 0; idx < enemies.length; idx++) enemies[idx] = new Monster();
      
      for (int idx = 0; idx < playerShots.length; idx++) playerShots[idx] = new PlayerShot();
            
      for (int idx = 0; idx < enemyShots.length; idx++) enemyShots[idx] = new EnemyShot();
            
      for (int idx = 0; idx < pickups.length; idx++) pickups[idx] = new Pickup();
   }

   /**
    * Ends the level when the player touches an exit object: kind 0 comes from a type 20 enemy and
    * kind 1 from type 21. It blocks the calling thread for about a second while the fade is drawn,
    * then marks levelEnded, frees the stage images and the map screen, and hands over to overlay
    * 129 or 130.
    */
   private void finishLevel(int kind) {
      canvas.musicTrack = 8;
      canvas.playMusic(8, false);
      GameView.fadeStep = 11;
      
      // repaint followed by serviceRepaints makes each paint finish before the 100 ms sleep, so
      // ten fade frames are drawn while update is held here. Each of those paints also advances
      // frameCount.
      for (int idx = 0; idx < 10; idx++) {
         this.canvas.repaint();
         this.canvas.serviceRepaints();
      
         try {
            Thread.sleep(100L);
         } catch (Exception e) {}
      }
      
      this.levelEnded = true;
      // Images are released only after the last fade paint, because paint still draws sprites from
      // resources during the fade.
      this.resources.releaseImages();
      GameView.mapScreen = null;
      System.gc();
      
      if(kind == 0) {
         this.canvas.switchToOverlay(129);
      } else {
         this.canvas.switchToOverlay(130);
      }
   }

   /**
    * One game tick, and the order matters. updatePlayer fires new shots, updateEnemies tests those
    * shots against enemies before they have moved, and only then are pickups, enemy shots and
    * player shots stepped. A shot fired this tick is therefore first tested at its launch point.
    */
   public void update() {

      if (this.stageCleared) {
         this.pauseTimer++;
         
         // After the stage is cleared this waits 21 updates, then plays track 2
         // and starts GameState.stage again.
         if (this.pauseTimer > 20) {
            this.pauseTimer = 0;
            this.canvas.musicTrack = 2;
            this.canvas.playMusic(2, true);
            this.canvas.startGame(GameState.stage);
         }
      }

      this.updatePlayer();
      this.updateEnemies();
      
      // Besides this steady drain, each absorbed hit takes one more update off the shield.
      if (this.shieldTimer > 0) {
         this.shieldTimer--;
      }

      // Pickups are tested for collection before they move, so the test uses the position from the
      // last update.
      for (int idx = 0; idx < this.pickups.length; idx++) {
         if (this.pickups[idx].active == 1) {
            if (this.player.collides(this.pickups[idx].x, this.pickups[idx].y, this.pickups[idx].hitWidth, this.pickups[idx].hitHeight)) {
               // Type 0 restores 50 health, only from below 100, and the total is capped: 80
               // becomes 130 and is cut back to 100.
               if (this.pickups[idx].type == 0) {
                  if (GameState.health < 100) {
                     GameState.health += 50;
                  }

                  if (GameState.health > 100) {
                     GameState.health = 100;
                  }
               } else if (this.pickups[idx].type == 1) {
                  // Types 1, 3 and 4 launch the screen-wide attacks of spawnSpecial kinds 11, 12
                  // and 13.
                  this.spawnSpecial(11);
               } else if (this.pickups[idx].type == 2) {
                  // Lives, bombs and option level stop at their caps of 5, 5 and 2; a pickup
                  // collected at the cap is still used up.
                  if (GameState.lives < 5) {
                     GameState.lives++;
                  }
               } else if (this.pickups[idx].type == 3) {
                  this.spawnSpecial(12);
               } else if (this.pickups[idx].type == 4) {
                  this.spawnSpecial(13);
               } else if (this.pickups[idx].type == 5) {
                  if (GameState.bombs < 5) {
                     GameState.bombs++;
                  }
               } else if (this.pickups[idx].type == 6) {
                  if (GameState.optionLevel < 2) {
                     GameState.optionLevel++;
                  }
               } else if (this.pickups[idx].type == 7) {
                  // The shield length depends on difficulty, and collecting another shield while
                  // one is running restarts the count instead of adding to it.
                  this.shieldTimer = 150 - GameState.difficulty * 30;
               } else if (this.pickups[idx].type == 8) {
                  // Pickups 8, 9 and 10 select weapon 0, 1 or 2. Picking the weapon already held
                  // raises its level up to 2; picking a different one switches weapon but keeps
                  // the level, so level 2 of weapon 1 becomes level 2 of weapon 0.
                  if (GameState.weaponType == 0 && GameState.weaponLevel < 2) {
                     GameState.weaponLevel++;
                  }
                  GameState.weaponType = 0;
               } else if (this.pickups[idx].type == 9) {
                  if (GameState.weaponType == 1 && GameState.weaponLevel < 2) {
                     GameState.weaponLevel++;
                  }
                  GameState.weaponType = 1;
               } else if (this.pickups[idx].type == 10) {
                  if (GameState.weaponType == 2 && GameState.weaponLevel < 2) {
                     GameState.weaponLevel++;
                  }
                  GameState.weaponType = 2;
               }
               // The break leaves the whole pickup loop, so pickups in later slots are neither
               // collected nor moved in this update.
               this.pickups[idx].active = 0;
               break;
            }
            this.pickups[idx].step();
            // A pickup is dropped only once its position is past an edge. Pickup.step holds that
            // off by pulling it back from the edges while bounces remain.
            if (this.pickups[idx].y > GameState.screenHeight || this.pickups[idx].y < 0 || 
            this.pickups[idx].x > GameState.screenWidth || this.pickups[idx].x < 0) {
               this.pickups[idx].active = 0;
            }
         }
      }

      // Enemy shots move first and are then tested where they land. Shots outside the screen,
      // including those exactly on an edge, are freed without a collision test.
      for (int idx = 0; idx < this.enemyShots.length; idx++) {
         if (this.enemyShots[idx].active == 1) {
            this.enemyShots[idx].step();
            if (this.enemyShots[idx].y > 0 && this.enemyShots[idx].y < GameState.screenHeight && this.enemyShots[idx].x > 
            0 && this.enemyShots[idx].x < GameState.screenWidth) {
               // No collision test runs while the player has no health or is still invincible, so
               // such shots pass through.
               if (GameState.health > 0 && this.player.invincibleTime <= 0) {
                  if (this.player.collides(this.enemyShots[idx].x, this.enemyShots[idx].y, this.enemyShots[idx].hitWidth, 
                  this.enemyShots[idx].hitHeight)) {
                     // Damage lands only with no shield and no invincibility; with a shield, the
                     // hit costs one update of shield instead.
                     if (this.shieldTimer == 0 && this.player.invincibleTime == 0) {
                        GameState.health -= this.enemyShots[idx].damage;
                        this.hitFlash = 3;
                     } else if (this.shieldTimer > 0) {
                        this.shieldTimer--;
                     }

                     if (GameState.health < 0) {
                        GameState.health = 0;
                     }

                     // Reaching 0 health makes the player explode, and the health > 0 check above
                     // keeps later shots from triggering it again.
                     if (GameState.health <= 0) {
                        this.player.explode();
                     }

                     // Kinds 0, 1 and 2 are used up by a hit. Kinds 3 and 4 keep flying and can
                     // hit again on each later update in which they overlap the player.
                     if (this.enemyShots[idx].kind < 3) {
                        this.enemyShots[idx].active = 0;
                     }
                  }
               }
            } else {
               this.enemyShots[idx].active = 0;
            }
         }
      }

      // Player shots move after the enemy tests of this update, so the next update tests their new
      // position.
      for (int idx = 0; idx < this.playerShots.length; idx++) {
         if (this.playerShots[idx].active == 1) {
            // A beam shot starts at the player and climbs 30 px per update, so from y 240 it is
            // freed after 8 updates. Its phase falls by one on each step meanwhile, which narrows
            // its hit width.
            this.playerShots[idx].step();
            // A type 14 bomb ends only when its timer runs out. Other shots end at any screen
            // edge, so the lower half of a type 11 pair ends when it drifts out at the bottom.
            if (this.playerShots[idx].type == 14 && this.playerShots[idx].timer <= 0) {
               this.playerShots[idx].active = 0;
            } else if (this.playerShots[idx].y <= 0 || this.playerShots[idx].y > GameState.screenHeight || 
            this.playerShots[idx].x < 0 || this.playerShots[idx].x > GameState.screenWidth) {
               this.playerShots[idx].active = 0;
            }
         }
      }
   }

   private void markStageCleared() {
      this.stageCleared = true;
   }

   /**
    * For each live enemy, the method applies damage from every overlapping player shot, handles
    * contact with the player, moves it by its pattern, fires by its type and frameCount, and frees
    * it once it leaves the screen. Enemies at life 0 or below only run down their explosion time.
    * After the loop, the wave table is advanced and new groups are spawned, or the stage is marked
    * cleared.
    */
   private void updateEnemies() {
      for (int idx = 0; idx < this.enemies.length; idx++) {
         if (this.enemies[idx] != null && this.enemies[idx].state == 1) {
            if (this.enemies[idx].getLife() > 0) {
               boolean hit;
              
               // Visits every player shot slot once and stops after the last index, so the pool
               // must have at least one slot.
               int looping = 1;
               int shotIdx = 0;
               
               while(looping != 0) {
                  if (this.playerShots[shotIdx].active == 1) {
                     // Damage comes from column 4 of the shot's row and is applied once per update
                     // while the shot overlaps. A piercing shot that stays on an enemy for three
                     // updates therefore deals three times its damage.
                     int damage = GameScreen.playerShotStats[this.playerShots[shotIdx].type][4];
                     
                     // Only the ordinary shots in the last inner branch are used up by a hit.
                     // Types 2, 12 and 13 use their own boxes and, like 11 and 14, pierce.
                     if (this.playerShots[shotIdx].type != 14 && this.playerShots[shotIdx].type != 11) {
                        if (this.playerShots[shotIdx].type == 2) {
                           // The type 2 beam is tested as a column at the player's x. Its width
                           // grows with phase (phase * 2 + 4, so 16 px at phase 6), and its y and
                           // height are half and all of the player's y, so it reaches from the top
                           // edge down to the player.
                           hit = this.enemies[idx].collides(this.player.getX(), this.player.getY()/2, 
                           this.playerShots[shotIdx].phase * 2 + 4, this.player.getY());
                        } else if (this.playerShots[shotIdx].type == 12) {
                           // Type 12 is tested as a full-height column at the shot's x, 26 px wide
                           // according to its row.
                           hit = this.enemies[idx].collides(this.playerShots[shotIdx].x, GameState.screenHeight/2, 
                           GameScreen.playerShotStats[this.playerShots[shotIdx].type][2], GameState.screenHeight);
                        } else if (this.playerShots[shotIdx].type == 13) {
                           // Type 13 is tested as a full-width band at the shot's y, 36 px tall
                           // according to its row.
                           hit = this.enemies[idx].collides(GameState.screenWidth/2, this.playerShots[shotIdx].y, GameState.screenWidth, 
                           GameScreen.playerShotStats[this.playerShots[shotIdx].type][3]);
                        } else {
                           hit = this.enemies[idx].collides(this.playerShots[shotIdx].x, this.playerShots[shotIdx].y, 
                           GameScreen.playerShotStats[this.playerShots[shotIdx].type][2], 
                           GameScreen.playerShotStats[this.playerShots[shotIdx].type][3]);
                           if (hit) {
                              if (this.playerShots[shotIdx].type == 2) {
                                 this.targetX = this.enemies[idx].getX();
                                 this.targetY = this.enemies[idx].getY();
                              } else {
                                 this.targetX = this.playerShots[shotIdx].x;
                                 this.targetY = this.playerShots[shotIdx].y;
                              }
                              this.playerShots[shotIdx].active = 0;
                           }
                        }
                     } else {
                        hit = this.enemies[idx].collides(this.playerShots[shotIdx].x, this.playerShots[shotIdx].y, 
                        GameScreen.playerShotStats[this.playerShots[shotIdx].type][2], 
                        GameScreen.playerShotStats[this.playerShots[shotIdx].type][3]);
                     }

                     // The life check is repeated because an earlier shot in this same loop may
                     // already have destroyed the enemy; without it, a second shot would add the
                     // score again.
                     if (hit && this.enemies[idx].getLife() > 0) {
                        this.enemies[idx].addLife(-damage);
                        if (this.enemies[idx].getLife() <= 0) {
                           this.enemies[idx].destroy();
                           // Score is added only on the killing hit, because later shots and
                           // frames skip enemies whose life is at or below 0.
                           GameState.score += this.enemies[idx].score;
                        } else {
                           // wasHit marks a hit that did not kill. paint() shows the hit frame
                           // once and clears the flag.
                           this.enemies[idx].wasHit = true;
                        }
                     }
                  }

                  ++shotIdx;
                  if (shotIdx == this.playerShots.length) {
                     looping = 0;
                  }
               }

               // Contact with the player uses the enemy's position from before this update's move.
               boolean hitPlayer = this.enemies[idx].collides(this.player.getX(), this.player.getY(), this.player.getWidth(), this.player.getHeight());
               // Touching a type 20 exit object frees both recorded exit slots, frees this enemy
               // and ends the level with kind 0. The break stops the enemy loop, so later slots
               // are not updated this tick, but the wave code below still runs.
               if (hitPlayer && this.enemies[idx].type == 20) {
                  this.clearExitSlots();
                  
                  if (this.enemies[idx].type == 20 || this.enemies[idx].type == 21) {
                     this.enemies[idx].state = 0;
                  }

                  if (!this.levelEnded) {
                     this.finishLevel(0);
                  }
                  break;
               }

               // A type 21 object does the same but ends the level with kind 1.
               if (hitPlayer && this.enemies[idx].type == 21) {
                  this.clearExitSlots();
                  
                  if (this.enemies[idx].type == 20 || this.enemies[idx].type == 21) {
                     this.enemies[idx].state = 0;
                  }

                  if (!this.levelEnded) {
                     this.finishLevel(1);
                  }
                  break;
               }

               // Any other enemy touching a living player loses 3 life per update of contact. The
               // player loses GameState.contactDamage unless shielded or invincible, and a shield
               // loses one update instead.
               if (hitPlayer && GameState.health > 0) {
                  this.enemies[idx].addLife(-3);
                  if (this.shieldTimer == 0 && this.player.invincibleTime == 0) {
                     GameState.health -= GameState.contactDamage;
                     this.hitFlash = 5;
                  } else if (this.shieldTimer > 0) {
                     --this.shieldTimer;
                  }

                  if (GameState.health < 0) {
                     GameState.health = 0;
                  }

                  // An enemy destroyed by contact gives no score, because score is added only in
                  // the shot loop above.
                  if (this.enemies[idx].getLife() <= 0) {
                     this.enemies[idx].destroy();
                  }

                  if (GameState.health <= 0) {
                     this.player.explode();
                  }
               }

               // Movement runs after both collision passes, so both passes use the position from
               // the previous update.
               this.moveEnemy(idx);
               
               // Shots per fan: 4, plus 2 after stage 3 and 2 more at difficulty 2, for at most 8,
               // which is the number of directions spawnFanShots defines.
               int fanCount = 4;
               if (GameState.stage > 3) {
                  fanCount += 2;
               }

               if (GameState.difficulty == 2) {
                  fanCount += 2;
               }

               // Types 0 and 17 take the last branch, types 1 and 16 take the middle one, and
               // types 2, 3 and 4 have their own timings. Other types fire only through their
               // movement pattern.
               if (this.enemies[idx].type != 0 && this.enemies[idx].type != 17) {
                  if (this.enemies[idx].type != 1 && this.enemies[idx].type != 16) {
                     if (this.enemies[idx].type == 2) {
                        // Two fans 3 frames apart every 30 frames give type 2 a double fan.
                        if (this.frameCount % 30 == 0 || this.frameCount % 30 == 3) {
                           this.spawnFanShots(this.enemies[idx].getX(), this.enemies[idx].getY(), fanCount, 0);
                        }
                     } else if (this.enemies[idx].type == 3) {
                        if (this.frameCount % 30 != 0 && this.frameCount % 30 == 3) {}

                        // Type 3 drops one straight shot every 32 frames, starting 30 px below its
                        // centre.
                        if (this.frameCount % 32 == 0) {
                           this.spawnFallingShot(this.enemies[idx].getX(), this.enemies[idx].getY()+30);
                        }
                     } else if (this.enemies[idx].type == 4) {
                        // Type 4 fires a fixed four-shot fan every 16 frames, whatever the stage
                        // or difficulty.
                        if (this.frameCount % 16 == 0) {
                           this.spawnFanShots(this.enemies[idx].getX(), this.enemies[idx].getY(), 4, 0);
                        }
                     } else if (this.enemies[idx].type == 17) {
                        if (this.frameCount % 16 == 0 || this.frameCount % 16 == 3) {
                           this.spawnFanShots(this.enemies[idx].getX(), this.enemies[idx].getY(), fanCount, 0);
                        }

                        if (this.frameCount % 32 == 0 || this.frameCount % 32 == 3 || this.frameCount % 32 == 6) {
                           this.spawnAimedShots(this.enemies[idx].getX() - 11, this.enemies[idx].getY() + 10, 2);
                           this.spawnAimedShots(this.enemies[idx].getX() + 11, this.enemies[idx].getY() + 10, 2);
                        }
                     }
                  } else if (this.frameCount % 30 == 0 || this.frameCount % 30 == 3) {
                     this.spawnFanShots(this.enemies[idx].getX(), this.enemies[idx].getY(), fanCount, 0);
                  }
               } else {
                  // Types 0 and 17 fire the double fan every 30 frames. The aimed pairs need a
                  // type above 0, so only type 17 adds three volleys, at frames 0, 3 and 6 of each
                  // 60, from 11 px either side of centre.
                  if (this.frameCount % 30 == 0 || this.frameCount % 30 == 3) {
                     this.spawnFanShots(this.enemies[idx].getX(), this.enemies[idx].getY(), fanCount, 0);
                  }

                  if ((this.frameCount % 60 == 0 || this.frameCount % 60 == 3 || this.frameCount % 60 == 6) && 
                  this.enemies[idx].type > 0) {
                     this.spawnAimedShots(this.enemies[idx].getX() - 11, this.enemies[idx].getY() + 10, 2);
                     this.spawnAimedShots(this.enemies[idx].getX() + 11, this.enemies[idx].getY() + 10, 2);
                  }
               }

               // Type 1 adds two side shots 67 px to either side every 10 frames, but only while
               // it is in the top quarter of the screen.
               if (this.enemies[idx].type == 1 && this.enemies[idx].getY() < GameState.screenHeight/4 && 
               this.frameCount % 10 == 0) {
                  this.spawnShotAt(this.enemies[idx].getX()-67, this.enemies[idx].getY()+43);
                  this.spawnShotAt(this.enemies[idx].getX()+67, this.enemies[idx].getY()+43);
               }

               // Type 0 also drops a pair of straight shots 15 px to either side every 40 frames.
               if (this.enemies[idx].type == 0 && this.frameCount % 40 == 0) {
                  this.spawnFallingShot(this.enemies[idx].getX()-15, this.enemies[idx].getY()+24);
                  this.spawnFallingShot(this.enemies[idx].getX()+15, this.enemies[idx].getY()+24);
               }

               // Leaving the screen frees the enemy with no explosion and no score. The tests are
               // strict and follow the move, so an enemy sitting exactly on an edge is kept; this
               // keeps the group 21 pair spawned in the top corners.
               if (this.enemies[idx].getX() < 0 || this.enemies[idx].getX() > GameState.screenWidth || 
               this.enemies[idx].getY() < 0 || this.enemies[idx].getY() > GameState.screenHeight) {
                  this.enemies[idx].state = 0;
               }
            } else if (this.enemies[idx].explosionTime > 0) {
               // An enemy with no life left stays in state 1 while explosionTime counts down, so
               // it is still drawn exploding and still blocks the all-clear check. Its slot is
               // freed only after that.
               --this.enemies[idx].explosionTime;
            } else {
               this.enemies[idx].state = 0;
            }
         }
      }

      // The warning starts once the last wave is reached. paint() counts warningTimer down, and
      // when update() sees 29 (one paint later) it switches the music to track 6 a single time.
      if (this.waveIndex == this.waves.length - 1 && this.warningTimer == 0) {
         this.warningTimer = 30;
      } else if (this.waveIndex == this.waves.length - 1 && this.warningTimer == 29) {
     
         if (this.canvas.musicTrack != 6) {
            this.canvas.playMusic(6, true);
         }

         this.canvas.musicTrack = 6;
      }

      // Wave table driver. Nothing spawns until waveDelay has counted down.
      if (this.waveIndex < this.waves.length) {
         int spawnLimit = this.waves[this.waveIndex][3];
         // Advancing the wave can push waveIndex to waves.length. The spawn below then waits for
         // the next update, which takes the all-clear branch instead.
         if (this.spawnCount >= spawnLimit) {
            // The delay before the next wave comes from column 6 of the wave just finished. For
            // example, a wave with column 3 = 4 spawns a group on each of four frames where
            // frameCount % 12 is 0, then its column 6 delay runs before the next wave starts.
            this.waveDelay = this.waves[this.waveIndex][6];
            ++this.waveIndex;
            this.spawnCount = 0;
         }

         if (this.waveDelay > 0 && this.waveIndex < this.waves.length) {
            --this.waveDelay;
         } else {
            // Groups spawn at most once per 12 values of frameCount. Because paint advances that
            // counter, the spawn rate follows paints rather than updates.
            if (this.frameCount % 12 == 0 && this.waveIndex < this.waves.length) {
               this.spawnWaveGroup(this.waves[this.waveIndex][1]);
               ++this.spawnCount;
            }
         }
      } else {
         // Once every wave is spent, the stage is clear when no slot is in state 1, and exploding
         // enemies count as active until their explosion ends.
         int allClear = 1;

         for (int idx2 = 0; idx2 < this.enemies.length; idx2++) {
            if (this.enemies[idx2].state == 1) {
               allClear = 0;
               // Setting idx2 to the length ends the scan at the first active enemy.
               idx2 = this.enemies.length;
            }
         }

         if (allClear == 1 && !this.stageCleared) {
            this.markStageCleared();
         }
      }
   }

   /**
    * Frees the two exit objects recorded by group 13 and marks both entries empty with 255. When
    * an entry holds 255 and the pool has fewer than 256 enemies, the access throws and the empty
    * catch skips that entry. exitSlots is static, so its entries are shared by every GameScreen.
    */
   public void clearExitSlots() {
      try {
         this.enemies[exitSlots[0]].state = 0;
      } catch (Exception e) {}

      exitSlots[0] = 255;

      try {
         this.enemies[exitSlots[1]].state = 0;
      } catch (Exception e) {}

      exitSlots[1] = 255;
   }

   /**
    * Returns the first slot in state 0. When every slot is busy it returns 0, and spawnEnemy then
    * reinitialises slot 0.
    */
   private int freeEnemySlot() {
      for (int idx = 0; idx < this.enemies.length; idx++) {
         if (this.enemies[idx] != null && this.enemies[idx].state == 0) {
            return idx;
         }
      }

      return 0;
   }

   /**
    * Claims a slot and sets its type, position, level (waves column 7) and movement pattern, then
    * returns the slot so callers can set a timer or sprite choice. The hit size comes from the
    * image of waves column 0, not from type, so enemies spawned with another type still get the
    * current wave's size.
    */
   private int spawnEnemy(int type, int x, int y, int flag) {
      int slot = this.freeEnemySlot();
      this.enemies[slot].initType(type);
      this.enemies[slot].setX(x);
      this.enemies[slot].setY(y);
      this.enemies[slot].setLevel(this.waves[this.waveIndex][7]);
      this.enemies[slot].setWidth(this.resources.getImageWidth(this.waves[this.waveIndex][0]));
      this.enemies[slot].setHeight(this.resources.getImageHeight(this.waves[this.waveIndex][0]));
      this.enemies[slot].movePattern = flag;
      return slot;
   }

   /**
    * Turns one group code into one to three enemies. Positions are mostly in ninths of the screen
    * from waves columns 4 and 5, and pairs are mirrored with screenWidth - x: on a 240 px screen,
    * column 4 = 2 gives 52 and 188. Any exception is logged with spawnCode, which stays 0.
    */
   private void spawnWaveGroup(int group) {
      int spawnCode = 0;
      
      try {
         switch (group) {
            case 1:
               // Group 1 is a mirrored pair on patterns 1 and 2, which slant down toward opposite
               // sides.
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 9 * this.waves[this.waveIndex][4], 
               GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 1);
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth - GameState.screenWidth / 9 * 
               this.waves[this.waveIndex][4], GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 2);
               break;
            case 2:
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 9 * this.waves[this.waveIndex][4], 
               GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 13);
               break;
            case 3:
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 9 * this.waves[this.waveIndex][4], 
               GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 16);
               break;
            case 4:
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 9 * this.waves[this.waveIndex][4], 
               GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 10);
               break;
            // Group 5 places three enemies: the wave type at a third of the width on pattern 9, a
            // type taken from column 7 at the bottom right rising on pattern 23, and a type 9 at
            // three quarters of the width on pattern 13.
            case 5:
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 3, GameState.screenHeight / 9 * 
               this.waves[this.waveIndex][5], 9);
               this.spawnEnemy(this.waves[this.waveIndex][7], GameState.screenWidth * 4 / 5, GameState.screenHeight, 23);
               this.spawnEnemy(9, GameState.screenWidth * 3 / 4, GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 13);
               break;
            // Codes without a case, such as 6, 12 and 14, spawn nothing, yet update still counts
            // them toward column 3.
            default:
               break;
            case 7:
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 9 * this.waves[this.waveIndex][4],
                GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 17);
               break;
            case 8:
               int enemyIndex = this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 9 * 
               this.waves[this.waveIndex][4], GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 21);
               // Movement pattern 21 counts timer down: the enemy hovers for 500 frames, then
               // climbs away.
               this.enemies[enemyIndex].timer = 500;
               break;
            // Group 9 is a mirrored pair on pattern 19, which climbs and, near the bottom, drifts
            // toward the centre.
            case 9:
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 9 * this.waves[this.waveIndex][4], 
               GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 19);
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth - GameState.screenWidth / 9 * 
               this.waves[this.waveIndex][4], GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 19);
               break;
            // Group 10 is a row of three, one ninth of the width apart, on pattern 14, which falls
            // slowly to a fifth of the height and then at triple speed.
            case 10:
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 9 * this.waves[this.waveIndex][4], 
               GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 14);
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 9 * this.waves[this.waveIndex][4] 
               - GameState.screenWidth / 9, GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 14);
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 9 * this.waves[this.waveIndex][4] 
               + GameState.screenWidth / 9, GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 14);
               break;
            // Group 11 is a mirrored pair on patterns 8 and 9, which fall to mid-screen and then
            // slant toward each other's side.
            case 11:
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 9 * this.waves[this.waveIndex][4], 
               GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 8);
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth - GameState.screenWidth / 9 * 
               this.waves[this.waveIndex][4], GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 9);
               break;
            // Group 13 places an exit object on pattern 20 and records its slot in the first empty
            // exitSlots entry. A third one placed while both entries are in use is not recorded.
            case 13:
               enemyIndex = this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 9 * 
               this.waves[this.waveIndex][4], GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 20);
               if (exitSlots[0] == 255) {
                  exitSlots[0] = enemyIndex;
               } else if (exitSlots[1] == 255) {
                  exitSlots[1] = enemyIndex;
               }
               break;
            // Group 15 puts one enemy at the centre on pattern 22, which descends to a quarter of
            // the height and patrols for 500 updates.
            case 15:
               enemyIndex = this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 2, GameState.screenHeight /
                9 * this.waves[this.waveIndex][5], 22);
               // Movement pattern 22 uses this timer of 500 as its hover time. Once it reaches 0 the
               // enemy stops moving.
               this.enemies[enemyIndex].timer = 500;
               break;
            case 16:
               enemyIndex = this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 9 *
                this.waves[this.waveIndex][4], GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 23);
               // altSprite 1 selects the second sprite set when this enemy is type 5 in paint().
               this.enemies[enemyIndex].altSprite = 1;
               int secondIndex = this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth 
               - GameState.screenWidth / 9 * this.waves[this.waveIndex][4], GameState.screenHeight / 9 
               * this.waves[this.waveIndex][5], 24);
               this.enemies[secondIndex].altSprite = 1;
               break;
            case 17:
               // enter from a random point on the screen edge
               int pick = this.nextRandom() % 6;
               // Six entry points: the top edge at a quarter and at three quarters of the width,
               // the middle of the right edge, the bottom edge at three quarters and at a quarter,
               // and the middle of the left edge.
               int px = 0;
               int py = 0;
               if (pick == 0) {
                  px = GameState.screenWidth/4;
                  py = 0;
               } else if (pick == 1) {
                  px = GameState.screenWidth*3/4;
                  py = 0;
               } else if (pick == 2) {
                  px = GameState.screenWidth;
                  py = GameState.screenHeight/2;
               } else if (pick == 3) {
                  px = GameState.screenWidth*3/4;
                  py = GameState.screenHeight;
               } else if (pick == 4) {
                  px = GameState.screenWidth/4;
                  py = GameState.screenHeight;
               } else if (pick == 5) {
                  px = 0;
                  py = GameState.screenHeight/2;
               }
               
               enemyIndex = this.spawnEnemy(this.waves[this.waveIndex][0], px, py, 257);
               // With timer 10, movement pattern 257 moves 3 px toward the centre for 10 frames (at
               // most 30 px per axis) before it starts firing.
               this.enemies[enemyIndex].timer = 10;
               break;
            // Group 18 is one enemy at the centre on pattern 258, which descends to a fifth of the
            // height and then moves according to its type.
            case 18:
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 2, GameState.screenHeight / 9 
               * this.waves[this.waveIndex][5], 258);
               break;
            // Groups 19 and 20 use the diagonal patterns 259 and 260.
            case 19:
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 9 * this.waves[this.waveIndex][4],
                GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 259);
               break;
            case 20:
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 9 * this.waves[this.waveIndex][4], 
               GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 260);
               break;
            // Group 21 sends two enemies from the top corners on patterns 261 and 262, which cross
            // toward the middle.
            case 21:
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth, 0, 261);
               this.spawnEnemy(this.waves[this.waveIndex][0], 0, 0, 262);
               break;
            // Groups 22 and 23 stack two enemies 30 px apart that sweep right or left and each
            // fire once as they pass the centre.
            case 22:
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 9 * this.waves[this.waveIndex][4], 
               GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 263);
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 9 * this.waves[this.waveIndex][4], 
               GameState.screenHeight / 9 * this.waves[this.waveIndex][5] + 30, 263);
               break;
            case 23:
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 9 * this.waves[this.waveIndex][4], 
               GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 264);
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 9 * this.waves[this.waveIndex][4], 
               GameState.screenHeight / 9 * this.waves[this.waveIndex][5] + 30, 264);
               break;
            // Group 24 is a mirrored pair falling straight down on pattern 3.
            case 24:
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 9 * this.waves[this.waveIndex][4], 
               GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 3);
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth - GameState.screenWidth / 9 * 
               this.waves[this.waveIndex][4], GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 3);
               break;
            // Groups 25 and 26 are mirrored pairs. Patterns 10 and 11 move in to the centre and
            // then back out and down; 12 and 13 fall to three quarters of the height and then
            // climb away to opposite sides.
            case 25:
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 9 * this.waves[this.waveIndex][4],
                GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 10);
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth - GameState.screenWidth / 9 
               * this.waves[this.waveIndex][4], GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 11);
               break;
            case 26:
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 9 * this.waves[this.waveIndex][4], 
               GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 12);
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth - GameState.screenWidth / 9 * 
               this.waves[this.waveIndex][4], GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 13);
               break;
            // Group 27 places the three formation members on patterns 266, 267 and 268 at a
            // quarter, three quarters and half of the width.
            case 27:
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 4, GameState.screenHeight / 9 * 
               this.waves[this.waveIndex][5], 266);
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth * 3 / 4, GameState.screenHeight / 9 * 
               this.waves[this.waveIndex][5], 267);
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 2, GameState.screenHeight / 9 *
                this.waves[this.waveIndex][5], 268);
               break;
            case 28:
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 9 * this.waves[this.waveIndex][4], 
               GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 8);
               break;
            case 29:
               this.spawnEnemy(this.waves[this.waveIndex][0], GameState.screenWidth / 9 * this.waves[this.waveIndex][4], 
               GameState.screenHeight / 9 * this.waves[this.waveIndex][5], 3);
         }
      } catch (Exception e) {
         System.out.println("em make err:" + e + "." + spawnCode);
      }
   }

   /**
    * Counts down invincibility, auto-fires by weapon and option level unless the player is dying,
    * moves by player.state, and then clamps the player inside the screen.
    */
   private void updatePlayer() {
      int moveStep = GameState.playerSpeed;
      if (this.player.invincibleTime > 0) {
         --this.player.invincibleTime;
      }

      // While dying (state 11) the player neither fires nor drops option bombs, but the movement
      // switch and clamping below still run.
      if (this.player.state != 11) {
         if (GameState.weaponType == 1) {
            // Fire intervals in frames: weapon 1 every 6, 8 or 10 by level, weapon 2 every 4,
            // weapon 0 every 3. A volley launches only as many shots as there are free slots.
            if (this.frameCount % (6 + GameState.weaponLevel * 2) == 0) {
               this.firePlayerShot();
            }
         } else if (GameState.weaponType == 2) {
            if (this.frameCount % 4 == 0) {
               this.firePlayerShot();
            }
         } else if (this.frameCount % 3 == 0) {
            this.firePlayerShot();
         }

         // Options drop 2 side bombs at level 1, or 4 at level 2, every 10 frames.
         if (GameState.optionLevel > 0) {
            if (GameState.optionLevel == 1) {
               if (this.frameCount % 10 == 0) {
                  this.dropBombs(2);
               }
            } else if (GameState.optionLevel == 2 && this.frameCount % 10 == 0) {
               this.dropBombs(4);
            }
         }
      }

      // states 1..9 follow the keypad directions, 11 is dying, 12 respawning
      switch (this.player.state) {
         case 1:
            this.player.moveX(-moveStep);
            this.player.moveY(-moveStep);
            break;
         case 2:
            this.player.moveY(-moveStep);
            break;
         case 3:
            this.player.moveX(moveStep);
            this.player.moveY(-moveStep);
            break;
         case 4:
            this.player.moveX(-moveStep);
            break;
         // States 0 and 5, and any value without a case, leave the player where it is.
         default:
            break;
         case 6:
            this.player.moveX(moveStep);
            break;
         case 7:
            this.player.moveX(-moveStep);
            this.player.moveY(moveStep);
            break;
         case 8:
            this.player.moveY(moveStep);
            break;
         case 9:
            this.player.moveX(moveStep);
            this.player.moveY(moveStep);
            break;
         // While dying, nothing happens until invincibleTime has run out. Then a life is taken,
         // but only in lifeMode 1. With no lives left the game returns to the title; otherwise a
         // rising type 13 band sweeps the screen, the player respawns and enters state 12.
         case 11:
            if (this.player.invincibleTime <= 0) {
               if (GameState.lifeMode == 1) {
                  --GameState.lives;
               }

               // This break skips the respawn, so the player stays in state 11.
               if (GameState.lives <= 0) {
                  this.canvas.musicTrack = 2;
                  this.canvas.playMusic(2, true);
                  this.canvas.returnToTitle();
                  break;
               }

               this.spawnSpecial(13);
               this.player.respawn();
               this.player.state = 12;
            }
            break;
         case 12:
            // Respawning ends when invincibility runs out. A key press in the meantime replaces
            // state 12 with a direction, and then only the blink driven by invincibleTime remains.
            if (this.player.invincibleTime <= 0) {
               this.player.state = 0;
            }
      }
      
      // Keeps the whole sprite width on screen: with width 24 on a 240 px screen, x above 228 is
      // set back to 228 and x below 12 becomes 12.
      if (this.player.getX() + this.player.getWidth() / 2 > GameState.screenWidth) {
        this.player.setX(GameState.screenWidth - this.player.getWidth() / 2);
      } else if (this.player.getX() - this.player.getWidth() / 2 < 0) {
        this.player.setX(this.player.getWidth() / 2);
      }

      // The bottom limit leaves room below the player: with height 24 on a 320 px screen, y above
      // 296 is set to 296, so the sprite's bottom stays 12 px above the edge.
      if (this.player.getY() + this.player.getHeight() / 2 > GameState.screenHeight - this.player.getHeight() / 2) {
         this.player.setY(GameState.screenHeight - this.player.getHeight());
      } else if (this.player.getY() - this.player.getHeight() / 2 < 0) {
         this.player.setY(this.player.getHeight() / 2);
      }
   }

   /**
    * Launches one volley for the current weapon into the first free shot slots. If the pool runs
    * out, fewer shots fire and nothing is queued.
    */
   private void firePlayerShot() {
      int shotLimit = 0;

      // Weapon 0 fires 2, 4 or 6 straight shots in pairs: the first pair 4 px either side of the
      // player, the next 12 px out and 3 px lower, the last 20 px out and 6 px lower.
      if (GameState.weaponType == 0) {
         if (GameState.weaponLevel == 0) {
            shotLimit = 2;
         } else if (GameState.weaponLevel == 1) {
            shotLimit = 4;
         } else if (GameState.weaponLevel == 2) {
            shotLimit = 6;
         }

         int looping = 1;
         int idx = 0;

         for(int slot = 0; looping != 0; ++idx) {
            if (this.playerShots[idx].active == 0) {
               if (slot == 0) {
                  this.playerShots[idx].launch(this.player.getX() - 4, this.player.getY(), 0);
               } else if (slot == 1) {
                  this.playerShots[idx].launch(this.player.getX() + 4, this.player.getY(), 0);
               } else if (slot == 2) {
                  this.playerShots[idx].launch(this.player.getX() - 12, this.player.getY() + 3, 0);
               } else if (slot == 3) {
                  this.playerShots[idx].launch(this.player.getX() + 12, this.player.getY() + 3, 0);
               } else if (slot == 4) {
                  this.playerShots[idx].launch(this.player.getX() - 20, this.player.getY() + 6, 0);
               } else if (slot == 5) {
                  this.playerShots[idx].launch(this.player.getX() + 20, this.player.getY() + 6, 0);
               }

               ++slot;
            }

            // The loop stops after the last slot or once shotLimit shots have launched. Because it
            // tests idx + 1, idx never passes the end of the pool.
            if (idx + 1 >= this.playerShots.length || slot == shotLimit) {
               looping = 0;
            }
         }
      } else if (GameState.weaponType == 1) {
         for (int idx = 0; idx < this.playerShots.length; idx++) {
            if (this.playerShots[idx].active == 0) {
               // Weapon 1 fires one beam. A phase of 3, 6 or 9 replaces the phase of 4 set by
               // launch and controls both the number of bands drawn and the beam's hit width.
               this.playerShots[idx].launch(this.player.getX(), this.player.getY(), 2);
               if (GameState.weaponLevel == 0) {
                  this.playerShots[idx].phase = 3;
               } else if (GameState.weaponLevel == 1) {
                  this.playerShots[idx].phase = 6;
               } else if (GameState.weaponLevel == 2) {
                  this.playerShots[idx].phase = 9;
               }
               return;
            }
         }
      } else if (GameState.weaponType == 2) {
         // Weapon 2 fires 3, 5 or 7 spread shots. Types 7 ± k map to the angled rows of
         // playerShotStats.
         if (GameState.weaponLevel == 0) {
            shotLimit = 3;
         } else if (GameState.weaponLevel == 1) {
            shotLimit = 5;
         } else if (GameState.weaponLevel == 2) {
            shotLimit = 7;
         }

         int looping = 1;
         int idx = 0;

         for(int slot = 0; looping != 0; ++idx) {
            if (this.playerShots[idx].active == 0) {
               if (slot == 0) {
                  this.playerShots[idx].launch(this.player.getX(), this.player.getY(), 7);
               } else if (slot == 1) {
                  this.playerShots[idx].launch(this.player.getX() - 3, this.player.getY(), 6);
               } else if (slot == 2) {
                  this.playerShots[idx].launch(this.player.getX() + 3, this.player.getY(), 8);
               } else if (slot == 3) {
                  this.playerShots[idx].launch(this.player.getX() - 6, this.player.getY(), 5);
               } else if (slot == 4) {
                  this.playerShots[idx].launch(this.player.getX() + 6, this.player.getY(), 9);
               } else if (slot == 5) {
                  this.playerShots[idx].launch(this.player.getX() - 9, this.player.getY(), 4);
               } else if (slot == 6) {
                  this.playerShots[idx].launch(this.player.getX() + 9, this.player.getY(), 10);
               }

               ++slot;
            }

            if (idx + 1 >= this.playerShots.length || slot == shotLimit) {
               looping = 0;
            }
         }
      }
   }

   /**
    * Launches the screen-wide attacks into free shot slots: kind 14 is the bomb blast above the
    * player, 11 a pair of wall-bouncing sweepers, 12 a column sweeping right from the left edge,
    * and 13 a band rising from the bottom. Kinds without a branch do nothing.
    */
   private void spawnSpecial(int kind) {
      if (kind == 14) {
         for (int idx = 0; idx < this.playerShots.length; idx++) {
            if (this.playerShots[idx].active == 0) {
               int y = this.player.getY() - 30;
               // Near the top the blast is moved to y = 5; for example, a player at y 20 would
               // give -10.
               if (y < 0) {
                  y = 5;
               }

               this.playerShots[idx].launch(this.player.getX(), y, 14);
               return;
            }
         }
      } else if (kind == 11) {
         int placed = 0;

         for (int idx = 0; idx < this.playerShots.length; idx++) {
            if (this.playerShots[idx].active == 0) {
               // The first sweeper starts at the left edge 3 px above the middle and the second
               // near the right edge 3 px below it, so PlayerShot.step sends one upward and the
               // other downward.
               if (placed == 0) {
                  this.playerShots[idx].launch(6, GameState.screenHeight / 2 - 3, 11);
               } else if (placed == 1) {
                  this.playerShots[idx].launch(GameState.screenWidth - 11, GameState.screenHeight / 2 + 3, 11);
               }

               ++placed;
               if (placed == 2) {
                  return;
               }
            }
         }
      } else if (kind == 12) {
         for (int idx = 0; idx < this.playerShots.length; idx++) {
            if (this.playerShots[idx].active == 0) {
               this.playerShots[idx].launch(2, GameState.screenHeight / 2, 12);
               return;
            }
         }
      } else if (kind == 13) {
         for (int idx = 0; idx < this.playerShots.length; idx++) {
            if (this.playerShots[idx].active == 0) {
               this.playerShots[idx].launch(GameState.screenWidth / 2, GameState.screenHeight - 2, 13);
               return;
            }
         }
      }
   }

   /**
    * Launches up to count side bombs (type 3) from the player, at ±10 px and then ±20 px. count is
    * 2 or 4 from updatePlayer, and the pool may run out first.
    */
   private void dropBombs(int count) {
      int placed = 0;

      for (int idx = 0; idx < this.playerShots.length; idx++) {
         if (this.playerShots[idx].active == 0) {
            if (placed == 0) {
               this.playerShots[idx].launch(this.player.getX() - 10, this.player.getY(), 3);
            } else if (placed == 1) {
               this.playerShots[idx].launch(this.player.getX() + 10, this.player.getY(), 3);
            } else if (placed == 2) {
               this.playerShots[idx].launch(this.player.getX() - 20, this.player.getY(), 3);
            } else if (placed == 3) {
               this.playerShots[idx].launch(this.player.getX() + 20, this.player.getY(), 3);
            }
            ++placed;
            if (placed == count) {
               return;
            }
         }
      }
   }

   /**
    * Draws the player: an explosion frame while dying, nothing on two of every three frames while
    * invincible, and otherwise the flame, body, weapon overlay and shield rings.
    */
   private void drawPlayer(Graphics graphics) {
      if (this.player.state == 11) {
         // The explosion frame follows invincibleTime: 6 or more shows chrSide[0], 3 to 5 shows
         // chrSide[1], and 0 to 2 shows chrSide[2].
         int frame = this.player.invincibleTime / 3;
         if (frame > 2) {
            frame = 2;
         }

         graphics.drawImage(this.resources.chrSide[2 - frame], this.player.getX(),
          this.player.getY(), Graphics.HCENTER | Graphics.VCENTER);
         return;
      }

      // blink while invincible
      if (this.player.invincibleTime > 0 && this.frameCount % 3 < 2) {
         return;
      }

      int spriteSet;
      
      // Sprite set 0 is used for the three leftward states, set 2 for the three rightward ones and
      // set 1 for every other state.
      if (this.player.state == 1 || this.player.state == 4 || this.player.state == 7) {
         spriteSet = 0;
      } else if (this.player.state == 3 || this.player.state == 6 || this.player.state == 9) {
         spriteSet = 2;
      } else {
         spriteSet = 1;
      }

      // The flame alternates between two images each frame and sits 3 px higher except while the
      // player moves straight up.
      if (this.player.state == 2) {
         graphics.drawImage(this.resources.chrExtras[this.frameCount % 2], this.player.getX(), 
         this.player.getY() + this.resources.chrSprites[spriteSet][0].getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
      } else {
         graphics.drawImage(this.resources.chrExtras[this.frameCount % 2], this.player.getX(), 
         this.player.getY() + this.resources.chrSprites[spriteSet][0].getHeight() / 2 - 3, Graphics.HCENTER | Graphics.TOP);
      }

      // The body is drawn first, and weapons 1 and 2 lay their own overlay on top; weapon 0 shows
      // the plain body.
      graphics.drawImage(this.resources.chrSprites[spriteSet][0], this.player.getX(), this.player.getY(), Graphics.HCENTER | Graphics.VCENTER);
      if (GameState.weaponType == 2) {
         graphics.drawImage(this.resources.chrSprites[spriteSet][1], this.player.getX(), this.player.getY(), Graphics.HCENTER | Graphics.VCENTER);
      } else if (GameState.weaponType == 1) {
         graphics.drawImage(this.resources.chrSprites[spriteSet][2], this.player.getX(), this.player.getY(), Graphics.HCENTER | Graphics.VCENTER);
      }

      // The shield is three rounded rectangles, each 1 px further out, sized 10 px larger than the
      // standing sprite's height. Using that size as the arc width makes them nearly round.
      if (this.shieldTimer > 0) {
         int size = this.resources.chrSprites[1][0].getHeight() + 10;
         int px = this.player.getX();
         int py = this.player.getY();
         int phase = this.frameCount % 3;

         for (int ring = 0; ring < 3; ring++) {
            // Red steps through 255, 175 and 95 as frameCount advances, while green and blue grow
            // with the ring index.
            graphics.setColor(255 - phase * 80, ring * 120, ring * 60);
            graphics.drawRoundRect(px - size/2 - ring, py - size/2 - ring, size + ring*2, size + ring*2, size, size);
         }
      }
   }

   // draws the image and its mirror side by side
   private void drawTwinSprite(Graphics graphics, Image image, int x, int y) {
      // Draws the image to the left of x (RIGHT|VCENTER), then its mirror to the right
      // (LEFT|VCENTER), forming a symmetric sprite.
      graphics.drawImage(image, x, y, Graphics.RIGHT | Graphics.VCENTER);
      graphics.drawRegion(image, 0, 0, image.getWidth(), 
      image.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.LEFT | Graphics.VCENTER);
   }

   // draws the image as four mirrored quarters around the point
   private void drawQuadSprite(Graphics graphics, Image image, int x, int y) {
      // The quarter image sits up-left of the point. Rotations of 90, 180 and 270 degrees fill
      // the other three quarters around (x, y).
      graphics.drawImage(image, x, y, Graphics.RIGHT | Graphics.BOTTOM);
      graphics.drawRegion(image, 0, 0, image.getWidth(), 
      image.getHeight(), Sprite.TRANS_ROT90, x, y, Graphics.LEFT | Graphics.BOTTOM);
      graphics.drawRegion(image, 0, 0, image.getWidth(), 
      image.getHeight(), Sprite.TRANS_ROT180, x, y, Graphics.LEFT | Graphics.TOP);
      graphics.drawRegion(image, 0, 0, image.getWidth(), 
      image.getHeight(), Sprite.TRANS_ROT270, x, y, Graphics.RIGHT | Graphics.TOP);
   }

   /**
    * Draws one frame in this order: pickups, enemies, player shots, enemy shots, the player, the
    * warning and the HUD. Each try block logs its own exception and lets the rest of the frame
    * draw, so a failure among enemies still leaves shots and the HUD on screen.
    */
   public void paint(Graphics graphics) {
      ++this.frameCount;
      // After this step frameCount is 1 to 999, or 0 on the paint that wraps it.
      if (this.frameCount >= 1000) {
         this.frameCount = 0;
      }

      // errorStage shows which part of the first block failed: 0 pickups, 1 the enemy loop, 2 an
      // active enemy.
      int errorStage = 0;

      try {
         for (int idx = 0; idx < this.pickups.length; idx++) {
            if (this.pickups[idx].active == 1) {
               graphics.drawImage(this.resources.itemSprites[this.pickups[idx].type], 
               this.pickups[idx].x, this.pickups[idx].y, Graphics.HCENTER | Graphics.VCENTER);
            }
         }
         
         errorStage = 1;
         
         // Enemies are drawn in slot order, so later slots cover earlier ones.
         for (int idx = 0; idx < this.enemies.length; idx++) {
            if (this.enemies[idx] == null) {
               System.out.println("this is null" + idx);
            }

            if (this.enemies[idx].state == 1) {
               errorStage = 2;
               int ex = this.enemies[idx].getX();
               int ey = this.enemies[idx].getY();
               int type = this.enemies[idx].type;
               
               // Living enemies of types 12, 14, 15, 18 and 19 match no branch and are not drawn.
               if (this.enemies[idx].exploding == 0) {
                  if (type == 7) {
                     graphics.drawImage(this.resources.em_ills2[this.frameCount % 2], ex, ey, Graphics.HCENTER | Graphics.VCENTER);
                  } else if (type == 8) {
                     graphics.drawImage(this.resources.em_t_ls[this.frameCount % 2], ex, ey, Graphics.HCENTER | Graphics.VCENTER);
                  } else if (type == 0) {
                     // The hit frame shows only on even frames and clears wasHit at that point. A
                     // hit flagged before an odd frame therefore waits one frame to flash.
                     if (this.enemies[idx].wasHit && this.frameCount % 2 == 0) {
                        this.drawTwinSprite(graphics, this.resources.em_ptn_hd[1], ex, ey);
                        this.enemies[idx].wasHit = false;
                     } else {
                        this.drawTwinSprite(graphics, this.resources.em_ptn_hd[0], ex, ey);
                     }
                  } else if (type == 1) {
                     if (this.enemies[idx].wasHit && this.frameCount % 2 == 0) {
                        this.drawTwinSprite(graphics, this.resources.em_ptn_bd[1], ex, ey);
                        this.enemies[idx].wasHit = false;
                     } else {
                        this.drawTwinSprite(graphics, this.resources.em_ptn_bd[0], ex, ey);
                     }

                     // Type 1 adds three animated parts: one above the body and one 89 px to each
                     // side.
                     graphics.drawImage(this.resources.em_seq[2 + this.frameCount % 2],
                      ex, ey - 53, Graphics.HCENTER | Graphics.BOTTOM);
                     graphics.drawImage(this.resources.em_seq[6 + this.frameCount % 2],
                      ex - 89, ey + 5, Graphics.RIGHT | Graphics.TOP);
                     graphics.drawImage(this.resources.em_seq[4 + this.frameCount % 2], 
                     ex + 89, ey + 5, Graphics.LEFT | Graphics.TOP);
                  } else if (type == 2) {
                     if (this.enemies[idx].wasHit && this.frameCount % 2 == 0) {
                        this.drawTwinSprite(graphics, this.resources.em_ptn_hd2[1], ex, ey);
                        this.enemies[idx].wasHit = false;
                     } else {
                        this.drawTwinSprite(graphics, this.resources.em_ptn_hd2[0], ex, ey);
                     }

                     graphics.drawImage(this.resources.emGrid[2][this.frameCount % 2], ex - 40, ey + 14, Graphics.HCENTER | Graphics.TOP);
                     graphics.drawImage(this.resources.emGrid[2][this.frameCount % 2], ex + 38, ey + 14, Graphics.HCENTER | Graphics.TOP);
                  } else if (type == 3) {
                     if (this.enemies[idx].wasHit && this.frameCount % 2 == 0) {
                        this.drawTwinSprite(graphics, this.resources.em_ptn_bd2[1], ex, ey);
                        this.enemies[idx].wasHit = false;
                     } else {
                        this.drawTwinSprite(graphics, this.resources.em_ptn_bd2[0], ex, ey);
                     }

                     graphics.drawImage(this.resources.emGrid[1][this.frameCount % 2], ex - 17, ey - 51, Graphics.HCENTER | Graphics.BOTTOM);
                     graphics.drawImage(this.resources.emGrid[1][this.frameCount % 2], ex + 17, ey - 51, Graphics.HCENTER | Graphics.BOTTOM);
                  } else if (type == 4) {
                     if (this.enemies[idx].wasHit && this.frameCount % 2 == 0) {
                        this.drawTwinSprite(graphics, this.resources.em_pk_dsg[6], ex, ey);
                        this.enemies[idx].wasHit = false;
                     } else {
                        // The unhurt type 4 draws an overlay that cycles through images 1 to 5,
                        // while image 6 is its hit frame.
                        this.drawTwinSprite(graphics, this.resources.em_pk_dsg[0], ex, ey);
                        graphics.drawImage(this.resources.em_pk_dsg[1 + this.frameCount % 5], ex, ey + 13, Graphics.HCENTER | Graphics.VCENTER);
                     }

                     graphics.drawImage(this.resources.emGrid[1][this.frameCount % 2], ex - 4, ey - 23, Graphics.HCENTER | Graphics.BOTTOM);
                     graphics.drawImage(this.resources.emGrid[1][this.frameCount % 2], ex + 4, ey - 23, Graphics.HCENTER | Graphics.BOTTOM);
                  } else if (type == 5) {
                     // altSprite 1, set by group 16, shows the second body with its parts below;
                     // any other value shows the first body with its parts above.
                     if (this.enemies[idx].altSprite == 0) {
                        graphics.drawImage(this.resources.em_ills[0], ex, ey, Graphics.HCENTER | Graphics.VCENTER);
                        graphics.drawImage(this.resources.emGrid[0][this.frameCount % 2], ex - 5, ey - 11, Graphics.HCENTER | Graphics.BOTTOM);
                        graphics.drawImage(this.resources.emGrid[0][this.frameCount % 2], ex + 5, ey - 11, Graphics.HCENTER | Graphics.BOTTOM);
                     } else {
                        graphics.drawImage(this.resources.em_ills[1], ex, ey, Graphics.HCENTER | Graphics.VCENTER);
                        graphics.drawImage(this.resources.emGrid[3][this.frameCount % 2], ex - 5, ey + 11, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawImage(this.resources.emGrid[3][this.frameCount % 2], ex + 5, ey + 11, Graphics.HCENTER | Graphics.TOP);
                     }
                  } else if (type == 6) {
                     graphics.drawImage(this.resources.em_i_wa, ex, ey, Graphics.HCENTER | Graphics.VCENTER);
                     graphics.drawImage(this.resources.emGrid[0][this.frameCount % 2], ex - 6, ey - 13, Graphics.HCENTER | Graphics.BOTTOM);
                     graphics.drawImage(this.resources.emGrid[0][this.frameCount % 2], ex + 6, ey - 13, Graphics.HCENTER | Graphics.BOTTOM);
                  } else if (type == 9) {
                     graphics.drawImage(this.resources.em_t_rs[this.frameCount % 2], ex, ey, Graphics.HCENTER | Graphics.VCENTER);
                  } else if (type == 10) {
                     graphics.drawImage(this.resources.em_t_tbs2, ex, ey, Graphics.HCENTER | Graphics.VCENTER);
                     graphics.drawImage(this.resources.emGrid[0][this.frameCount % 2], ex - 5, ey - 2, Graphics.HCENTER | Graphics.BOTTOM);
                     graphics.drawImage(this.resources.emGrid[0][this.frameCount % 2], ex + 5, ey - 2, Graphics.HCENTER | Graphics.BOTTOM);
                  } else if (type == 11) {
                     graphics.drawImage(this.resources.em_i_cover2, ex, ey, Graphics.HCENTER | Graphics.VCENTER);
                     graphics.drawImage(this.resources.emGrid[0][this.frameCount % 2], ex, ey - 17, Graphics.HCENTER | Graphics.BOTTOM);
                  } else if (type == 13) {
                     graphics.drawImage(this.resources.em_t_bs[this.frameCount % 4], ex, ey, Graphics.HCENTER | Graphics.VCENTER);
                  } else if (type == 16) {                  
                     // On its hit frame, type 16 shows only the hit body, without its top part.
                     if (this.enemies[idx].wasHit && this.frameCount % 2 == 0) {
                        this.drawTwinSprite(graphics, this.resources.em_i_door[1], ex, ey);
                        this.enemies[idx].wasHit = false;
                     } else {
                        this.drawTwinSprite(graphics, this.resources.em_i_door[0], ex, ey);
                        graphics.drawImage(this.resources.emGrid[4][this.frameCount % 2], ex, ey - 12, Graphics.HCENTER | Graphics.BOTTOM);
                     }
                  } else if (type == 17) {
                     if (this.enemies[idx].wasHit && this.frameCount % 2 == 0) {
                        this.drawTwinSprite(graphics, this.resources.sl_pdp[1], ex, ey);
                        this.enemies[idx].wasHit = false;
                     } else {
                        this.drawTwinSprite(graphics, this.resources.sl_pdp[0], ex, ey);
                     }
                     graphics.drawImage(this.resources.emGrid[1][this.frameCount % 2], ex - 4, ey - 21, Graphics.HCENTER | Graphics.BOTTOM);
                     graphics.drawImage(this.resources.emGrid[1][this.frameCount % 2], ex + 4, ey - 21, Graphics.HCENTER | Graphics.BOTTOM);
                  } else if (type == 20) {
                     graphics.drawImage(this.resources.em_i_tbr[this.frameCount % 2], ex, ey, Graphics.HCENTER | Graphics.VCENTER);
                  } else if (type == 21) {
                     graphics.drawImage(this.resources.em_i_cover3[this.frameCount % 2], ex, ey, Graphics.HCENTER | Graphics.VCENTER);
                  }
               } else if (this.enemies[idx].exploding == 1) {
                  // Explosion art by type: 0, 1, 3, 16 and 17 use set 3, and 2 and 4 use set 2,
                  // both drawn as four-way quad sprites; 5, 6, 7, 8, 11 and 13 use set 1, and 9
                  // and 10 use set 0, both drawn once. Other types show no explosion. As
                  // explosionTime counts down, 2 - explosionTime / 3 climbs from 0 to 2: 8 gives
                  // 0, 3 gives 1 and 0 gives 2.
                  int explosionTime = this.enemies[idx].explosionTime;
                  
                  if (this.enemies[idx].type != 0 && this.enemies[idx].type != 1 && 
                  this.enemies[idx].type != 3 && this.enemies[idx].type != 16 && 
                  this.enemies[idx].type != 17) {
                     if (this.enemies[idx].type != 2 && this.enemies[idx].type != 4) {
                        if (this.enemies[idx].type != 13 && this.enemies[idx].type != 5 && 
                        this.enemies[idx].type != 6 && this.enemies[idx].type != 7 && 
                        this.enemies[idx].type != 8 && this.enemies[idx].type != 11) {
                           if (this.enemies[idx].type == 9 || this.enemies[idx].type == 10) {
                              // The frame index 2 - explosionTime / 2 stays within 0..2 only while
                              // explosionTime is at most 5. The branches using / 3 need it to be at
                              // most 8.
                              graphics.drawImage(this.resources.em_anim3[0][2 - explosionTime / 2], 
                              this.enemies[idx].getX(), this.enemies[idx].getY(), Graphics.HCENTER | Graphics.VCENTER);
                           }
                        } else {
                           graphics.drawImage(this.resources.em_anim3[1][2 - explosionTime / 2], 
                           this.enemies[idx].getX(), this.enemies[idx].getY(), Graphics.HCENTER | Graphics.VCENTER);
                        }
                     } else {
                        this.drawQuadSprite(graphics, this.resources.em_anim3[2][2 - explosionTime / 3],
                        this.enemies[idx].getX(), this.enemies[idx].getY());
                     }
                  } else {
                     this.drawQuadSprite(graphics, this.resources.em_anim3[3][2 - explosionTime / 3], 
                     this.enemies[idx].getX(), this.enemies[idx].getY());
                  }
               }
            }
         }
      } catch (Exception e) {
         System.out.println("draw obj err:" + e + "." + errorStage);
      }

      // The second block draws shots first and the player last, so the player appears over every
      // shot.
      try {
         for (int idx = 0; idx < this.playerShots.length; idx++) {
            if (this.playerShots[idx].active == 1) {
               // Type 1 matches no drawing branch and is not drawn.
               if (this.playerShots[idx].type == 0) {
                  graphics.drawImage(this.resources.fireMain, this.playerShots[idx].x, this.playerShots[idx].y,
                    Graphics.HCENTER | Graphics.VCENTER);
               } else if (this.playerShots[idx].type == 2) {
                  // The beam is drawn as pairs of vertical lines band px either side of the
                  // player, from the top edge to 6 px above the sprite, each band 2 px shorter
                  // than the last. Red drops by 255 / phase per band while green stays fixed: with
                  // phase 3 the reds are 255, 170 and 85 and green is 170.
                  for (int band = 0; band < this.playerShots[idx].phase; ++band) {
                     graphics.setColor(255 - 255 / this.playerShots[idx].phase * band,
                      255 - 255 / this.playerShots[idx].phase, 255);
                     graphics.drawLine(this.player.getX() - band, 0, this.player.getX() - band,
                      this.player.getY() - this.player.getHeight() / 2 - 6 - band * 2);
                     graphics.drawLine(this.player.getX() + band, 0, this.player.getX() + band, 
                     this.player.getY() - this.player.getHeight() / 2 - 6 - band * 2);
                  }
               } else if (this.playerShots[idx].type == 3) {
                  graphics.drawImage(this.resources.fireSideFrames[this.frameCount % 2],
                   this.playerShots[idx].x, this.playerShots[idx].y, Graphics.HCENTER | Graphics.VCENTER);
               } else if (this.playerShots[idx].type != 4 && this.playerShots[idx].type != 5 && 
               this.playerShots[idx].type != 6 && this.playerShots[idx].type != 7 && 
               this.playerShots[idx].type != 8 && this.playerShots[idx].type != 9 && 
               this.playerShots[idx].type != 10) {
                  if (this.playerShots[idx].type == 11) {
                     graphics.drawImage(this.resources.fireEndFrames[this.frameCount % 2],
                      this.playerShots[idx].x, this.playerShots[idx].y, Graphics.HCENTER | Graphics.VCENTER);
                  } else if (this.playerShots[idx].type == 12) {
                     graphics.drawImage(this.resources.fireGlow, this.playerShots[idx].x, this.playerShots[idx].y, Graphics.HCENTER | Graphics.VCENTER);
                  } else if (this.playerShots[idx].type == 13) {
                     graphics.drawImage(this.resources.fireSpark, this.playerShots[idx].x, this.playerShots[idx].y,
                      Graphics.HCENTER | Graphics.VCENTER);
                  } else if (this.playerShots[idx].type == 14) {
                     // The blast frame follows the shot's timer: 7 and 6 give frame 2, 5 and 4
                     // give frame 1, and anything below 4 gives frame 0. The image is picked as 2
                     // - frame, so the blast goes from image 0 to image 2 as the timer runs out.
                     int frame = 0;
                     try {
                        int timer = this.playerShots[idx].timer;
                        if (timer == 6) {
                           frame = 2;
                        } else if (timer == 5 || timer == 4) {
                           frame = 1;
                        } else if (timer < 4) {
                           frame = 0;
                        } else {
                           frame = 2;
                        }
                        this.drawQuadSprite(graphics, this.resources.em_anim3[3][2 - frame],
                         this.playerShots[idx].x, this.playerShots[idx].y);
                     } catch (Exception e) {
                        System.out.println("bomb err:" + e);
                     }
                  }
               } else {
                  // Spread shots of types 4 to 10 use fireFrames[0] to fireFrames[6] in type
                  // order.
                  graphics.drawImage(this.resources.fireFrames[this.playerShots[idx].type - 4],
                   this.playerShots[idx].x, this.playerShots[idx].y, Graphics.HCENTER | Graphics.VCENTER);
               }
            }
         }

         // Enemy shots are drawn after player shots and so appear on top of them. Kind 0 and kind
         // 3 each use their own image, kinds 1 and 2 alternate, and kind 4 uses five trail images.
         int length = this.enemyShots.length;

         for (int idx = 0; idx < length; idx++) {
            if (this.enemyShots[idx].active == 1) {
               int kind = this.enemyShots[idx].kind;
               if (kind == 4) {
                  // A kind 4 shot draws its last five positions with images
                  // enemyShotImages[4..8], newest first.
                  for (int seg = 0; seg < 5; ++seg) {
                     graphics.drawImage(this.resources.enemyShotImages[4 + seg], this.enemyShots[idx].trailX[seg], 
                     this.enemyShots[idx].trailY[seg], Graphics.HCENTER | Graphics.VCENTER);
                  }
               } else if (kind == 3) {
                  // Kind 3 uses its own image. Kind 0 reaches the last branch unchanged and uses
                  // image 0.
                  graphics.drawImage(this.resources.enemyShotImages[kind], this.enemyShots[idx].x, this.enemyShots[idx].y,
                   Graphics.HCENTER | Graphics.VCENTER);
               } else {
                  // Kinds 1 and 2 share art and alternate between enemyShotImages[1] and
                  // enemyShotImages[2] on odd frames.
                  if (kind == 2) {
                     kind = 1;
                  }
                  if (kind == 1 && this.frameCount % 2 == 1) {
                     kind = 2;
                  }
                  graphics.drawImage(this.resources.enemyShotImages[kind], this.enemyShots[idx].x, this.enemyShots[idx].y, Graphics.HCENTER | Graphics.VCENTER);
               }
            }
         }
         this.drawPlayer(graphics);
      } catch (Exception e) {
         System.out.println("fire drawerr:" + e);
      }

      // The warning countdown drops once per paint, and the image is drawn on two of every three
      // paints, alternating warning0 and warning1 with frameCount. Each visible frame loads the
      // image from the application resources again and then requests a collection.
      if (this.warningTimer > 0) {
         --this.warningTimer;
         if (this.warningTimer % 3 == 0 || this.warningTimer % 3 == 1) {
            try {
               Image image;
               if (this.frameCount % 2 == 0) {
                  image = Image.createImage("/warning0.png");
               } else {
                  image = Image.createImage("/warning1.png");
               }
               graphics.drawImage(image, GameState.screenWidth / 2, GameState.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            } catch (Exception e) {
               System.out.println("warning err");
            }

            System.gc();
         }
      }

      // The HUD is drawn last, so it covers everything on the playfield.
      this.drawHud(graphics);
   }

   public void drawHud(Graphics graphics) {
      // The bar image is drawn twice: anchored by its bottom at bottomY, and with its top 18 px
      // above the screen, so only its lower part shows at the top.
      graphics.drawImage(this.resources.barImage, 0, GameState.bottomY, Graphics.LEFT | Graphics.BOTTOM);
      graphics.drawImage(this.resources.barImage, 0, -18, Graphics.LEFT | Graphics.TOP);
    
      // One ship icon per spare life, laid out leftward starting one eighth of the width in from
      // the right edge. MIDP Graphics treats an anchor of 0 as TOP | LEFT.
      for (int i = 0; i < GameState.lives - 1; ++i) {
         graphics.drawImage(this.resources.itemExtras[0], GameState.screenWidth - 
         i * this.resources.itemExtras[0].getWidth() - GameState.screenWidth / 8, 0, 0);
      }

      // A 33 px dark track sits under the health bar, and health / 3 fills it, so 100 health gives
      // 33 px and 50 gives 16.
      graphics.setColor(112, 111, 82);
      graphics.fillRect(37, GameState.bottomY - 28, 33, 8);
      if (this.hitFlash > 0) {
         graphics.setColor(237, 40, 32);
         --this.hitFlash;
      } else {
         graphics.setColor(42, 223, 6);
      }

      graphics.fillRect(37, GameState.bottomY - 28, GameState.health / 3, 8);
      // The score is padded to six digits, and a longer score shows only its first six: 4210
      // becomes 004210 and 1234567 becomes 123456.
      String scoreText = "" + GameState.score;
      int length = scoreText.length();
      if (length < 6) {
         for (int i = 0; i < 6 - length; ++i) {
            scoreText = "0" + scoreText;
         }
      } else {
         scoreText = scoreText.substring(0, 6);
      }

      // The bomb count is drawn at x 181, then "OPTIONS" right-aligned at the right edge.
      GameView.drawBitmapText(graphics, scoreText + "", 96, GameState.bottomY - 27, 0, 0, 0);
      GameView.drawBitmapText(graphics, "" + GameState.bombs, 181, GameState.bottomY - 28, 0, 0, 0);
      GameView.drawAlignedText(graphics, 0, "OPTIONS", GameState.screenWidth, 
      GameState.bottomY - 12, GameView.rightAnchor);
   }

   /**
    * Maps a key to a movement state or an action. Keys are ignored while the player is dying, and
    * movement lasts until keyReleased sets state 0.
    */
   public void keyPressed(int keyCode) {
      if (this.player.state == 11) {
         return;
      }

      // The arrow codes and the digit keys '2', '4', '6', '8' set the matching direction states.
      // '1', '3', '7', '9' set diagonals.
      if (keyCode == -3 || keyCode == '4') {
         this.player.state = 4;
      } else if (keyCode == -4 || keyCode == '6') {
         this.player.state = 6;
      } else if (keyCode == -1 || keyCode == '2') {
         this.player.state = 2;
      } else if (keyCode == -2 || keyCode == '8') {
         this.player.state = 8;
      } else if (keyCode != -5 && keyCode != '5') {
         if (keyCode == '1') {
            this.player.state = 1;
         } else if (keyCode == '3') {
            this.player.state = 3;
         } else if (keyCode == '7') {
            this.player.state = 7;
         } else if (keyCode == '9') {
            this.player.state = 9;
         } else if (keyCode == '0') {
            // Both branches need at least one bomb and launch a type 14 blast; only with a nonzero
            // releaseMode is a bomb taken away.
            if (GameState.releaseMode == 0) {
               if (GameState.bombs > 0) {
                  ++GameState.bombs;
                  this.spawnSpecial(14);
               }
            } else if (GameState.bombs > 0) {
               --GameState.bombs;
               this.spawnSpecial(14);
            }
         } else if (keyCode == -7) {
            // Key code -7 switches the canvas to state 125.
            this.canvas.changeState(125);
         }
      } else if (GameState.releaseMode == 0) {
         // Key 5 or code -5 moves nothing. With releaseMode 0 it drops a pickup at the top centre
         // whose type is frameCount % 11, so any type from 0 to 10.
         this.spawnPickup(GameState.screenWidth / 2, 1, this.frameCount % 11);
      }
   }

   /**
    * Any key release stops movement, even while another direction key is still held.
    */
   public void keyReleased(int keyCode) {
      if (this.player.state != 11) {
         this.player.state = 0;
      }
   }

   /**
    * Fires one aimed kind 4 shot with a trail from the first free slot, dealing 7 damage. Its hit
    * box is taken from enemy shot image 6.
    */
   private void spawnShotAt(int x, int y) {
      int typeIdx = 4;
      int length = this.enemyShots.length;
      for (int idx = 0; idx < length; idx++) {
         if (this.enemyShots[idx].active == 0) {
            int dy = this.enemyShotStats[typeIdx][0];
            // Aims at the player by cutting the vertical gap into steps of dy and spreading the
            // horizontal gap over that many steps. For example, with dy 7 (row 4 of
            // enemyShotStats) and the player 140 px below and 100 px to the right, there are 140 /
            // 7 = 20 steps, so dx = 100 / 20 = 5. A player less than one step away vertically
            // counts as one step.
            int steps = (this.player.getY() - y) / dy;
            int dx = (this.player.getX() - x) / (steps == 0 ? 1 : steps);
            this.enemyShots[idx].launch(x, y, dx, dy, this.resources.enemyShotImages[6].getWidth(), 
            this.resources.enemyShotImages[6].getHeight(), this.enemyShotStats[typeIdx][1], typeIdx);
            break;
         }
      }
   }

   /**
    * Fires one kind 3 shot straight down at 4 px per update for 5 damage. Kind 3 is not used up by
    * a hit, so it can strike again as it passes through the player.
    */
   private void spawnFallingShot(int x, int y) {
      int typeIdx = 3;
      int length = this.enemyShots.length;
      for (int idx = 0; idx < length; idx++) {
         if (this.enemyShots[idx].active == 0) {
            int dy = this.enemyShotStats[typeIdx][0];
            this.enemyShots[idx].launch(x, y, 0, dy, this.resources.enemyShotImages[4].getWidth(), 
            this.resources.enemyShotImages[4].getHeight(), this.enemyShotStats[typeIdx][1], typeIdx);
            break;
         }
      }
   }

   /**
    * Used by pattern 257. It fires up to six shots in three directions, (4,2), (-4,-2) and (2,-4),
    * the last three from small offsets around the origin; any shots beyond six go straight down at
    * 6 px. The speeds come from this method itself, and only the damage comes from enemyShotStats.
    */
   private void spawnSpreadShots(int x, int y, int count, int kind) {
      int fired = 0;
      int length = this.enemyShots.length;

      for (int idx = 0; idx < length; idx++) {
         if (this.enemyShots[idx].active == 0) {
            int offsetX = 0;
            int offsetY = 0;
            int dx = 0;
            int dy = 6;
            if (fired == 0) {
               offsetX = 0;
               offsetY = 0;
               dy = 2;
               dx = 4;
            } else if (fired == 1) {
               offsetX = 0;
               offsetY = 0;
               dy = -2;
               dx = -4;
            } else if (fired == 2) {
               offsetX = 0;
               offsetY = 0;
               dx = 2;
               dy = -4;
            } else if (fired == 3) {
               offsetX = 5;
               offsetY = 3;
               dx = 4;
               dy = 2;
            } else if (fired == 4) {
               offsetX = -3;
               offsetY = -5;
               dx = -4;
               dy = -2;
            } else if (fired == 5) {
               offsetX = -5;
               offsetY = 3;
               dx = 2;
               dy = -4;
            }
            
            this.enemyShots[idx].launch(x + offsetX, y + offsetY, dx, dy, this.resources.enemyShotImages[kind].getWidth(),
             this.resources.enemyShotImages[kind].getHeight(), this.enemyShotStats[kind][1], kind);
             
            ++fired;
            if (fired >= count) {
               return;
            }
         }
      }
   }

   /**
    * Fires a downward fan in mirrored pairs that open wider and move slower: (0,5) twice, then
    * (±1,4), (±2,3) and (±4,2), each pair 5 px further out and 1 px higher. Counts above 8 add
    * shots straight down at 6 px. Every caller in this class passes kind 0, so each shot deals 5.
    */
   private void spawnFanShots(int x, int y, int count, int kind) {
      int fired = 0;
      int length = this.enemyShots.length;

      for (int idx = 0; idx < length; idx++) {
         if (this.enemyShots[idx].active == 0) {
            int offsetX = 0;
            int offsetY = 0;
            int dx = 0;
            int dy = 6;
            if (fired == 0) {
               offsetX = -5;
               offsetY = 8;
               dx = 0;
               dy = 5;
            } else if (fired == 1) {
               offsetX = 5;
               offsetY = 8;
               dx = 0;
               dy = 5;
            } else if (fired == 2) {
               offsetX = -10;
               offsetY = 7;
               dx = -1;
               dy = 4;
            } else if (fired == 3) {
               offsetX = 10;
               offsetY = 7;
               dx = 1;
               dy = 4;
            } else if (fired == 4) {
               offsetX = -15;
               offsetY = 6;
               dx = -2;
               dy = 3;
            } else if (fired == 5) {
               offsetX = 15;
               offsetY = 6;
               dx = 2;
               dy = 3;
            } else if (fired == 6) {
               offsetX = -20;
               offsetY = 5;
               dx = -4;
               dy = 2;
            } else if (fired == 7) {
               offsetX = 20;
               offsetY = 5;
               dx = 4;
               dy = 2;
            }
            
            this.enemyShots[idx].launch(x+offsetX, y+offsetY, dx, dy, this.resources.enemyShotImages[kind].getWidth(),
             this.resources.enemyShotImages[kind].getHeight(), this.enemyShotStats[kind][1], kind);
             
            ++fired;
            if (fired >= count) {
               return;
            }
         }
      }
   }

   /**
    * Fires one shot aimed at the player. The longer axis gets twice the row's speed, and the other
    * is spread over the same number of steps: with kind 0 (speed 2) and the player 100 px below
    * and 60 px right, vy = 4, steps = 25 and vx = 60 / 25 = 2; with the player 20 px right, vx
    * truncates to 0. Kinds 2 and 3 are then overridden to drop straight down at 10 px. A kind past
    * the table fires nothing.
    */
   private void spawnAimedShots(int x, int y, int kind) {
      if (kind < this.enemyShotStats.length) {
         for (int idx = 0; idx < this.enemyShots.length; idx++) {
            if (this.enemyShots[idx].active == 0) {
               int speed = this.enemyShotStats[kind][0];
               int dxToPlayer = this.player.getX() - x;
               int dyToPlayer = this.player.getY() - y;
               int vx;
               int vy;
               // the longer axis gets the full speed, the other is scaled to aim at the player
               if (Math.abs(dxToPlayer) < Math.abs(dyToPlayer)) {
                  vy = speed * 2;
                  if (this.player.getY() < y) {
                     vy *= -1;
                  }
                  // A player nearer than one step counts as one step away, so the division
                  // never takes a zero step count.
                  vx = dxToPlayer / Math.max(1, dyToPlayer / vy);
               } else {
                  vx = speed * 2;
                  if (this.player.getX() < x) {
                     vx *= -1;
                  }
                  vy = dyToPlayer / Math.max(1, dxToPlayer / vx);
               }

               if (vx == 0 && vy == 0) {
                  vy = 5;
               }
               
               if (kind == 2 || kind == 3) {
                  vx = 0;
                  vy = 10;
               }

               this.enemyShots[idx].launch(x, y, vx, vy, this.resources.enemyShotImages[kind].getWidth(), 
               this.resources.enemyShotImages[kind].getHeight(), this.enemyShotStats[kind][1], kind);
               return;
            }
         }
      }
   }

   /**
    * Puts a pickup in the first free slot, or drops nothing if none is free. The hit size comes
    * from the type's image at launch and is kept when Pickup.step changes the type.
    */
   private void spawnPickup(int x, int y, int type) {
      int idx = 0;
      
      while (idx < this.pickups.length) {
         if (this.pickups[idx].active != 0) {
            ++idx;
         } else {
            int width = this.resources.itemSprites[type].getWidth();
            int height = this.resources.itemSprites[type].getHeight();
            this.pickups[idx].launch(x, y, type, width, height);
            break;
         }
      }
   }

   /**
    * Each movePattern value is a fixed route. routeStep records which leg of the route the enemy
    * is on, or whether its single aimed shot has already been fired.
    */
   private void moveEnemy(int idx) {
      switch (this.enemies[idx].movePattern) {
         // Patterns 1 and 2 slant down with half the vertical speed sideways, so speed 2 with
         // speedFactor 1 moves 2 down and 1 across. Each fires one aimed shot after passing a
         // sixth of the height.
         case 1:
            if (this.enemies[idx].getY() > GameState.screenHeight / 6 && this.enemies[idx].routeStep == 0) {
               this.enemies[idx].routeStep = 1;
               this.spawnAimedShots(this.enemies[idx].getX(), this.enemies[idx].getY(), this.enemies[idx].shotKind);
            }

            this.enemies[idx].moveY(this.enemies[idx].speed * GameState.speedFactor);
            this.enemies[idx].moveX(this.enemies[idx].speed * GameState.speedFactor / 2);
            break;
         case 2:
            if (this.enemies[idx].getY() > GameState.screenHeight / 6 && this.enemies[idx].routeStep == 0) {
               this.enemies[idx].routeStep = 1;
               this.spawnAimedShots(this.enemies[idx].getX(), this.enemies[idx].getY(), this.enemies[idx].shotKind);
            }

            this.enemies[idx].moveY(this.enemies[idx].speed * GameState.speedFactor);
            this.enemies[idx].moveX(-this.enemies[idx].speed * GameState.speedFactor / 2);
            break;
         // Pattern 3 falls straight and fires once after passing a fifth of the height.
         case 3:
            if (this.enemies[idx].getY() > GameState.screenHeight / 5 && this.enemies[idx].routeStep == 0) {
               this.enemies[idx].routeStep = 1;
               this.spawnAimedShots(this.enemies[idx].getX(), this.enemies[idx].getY(), this.enemies[idx].shotKind);
            }

            this.enemies[idx].moveY(this.enemies[idx].speed * GameState.speedFactor);
            break;
         // Pattern 4 heads left and, once past the middle, turns right for good; its fall uses
         // speed without speedFactor.
         case 4:
            if (this.enemies[idx].getX() < GameState.screenWidth / 2) {
               this.enemies[idx].routeStep = 1;
            }
            if (this.enemies[idx].routeStep == 0) {
               this.enemies[idx].moveX(-this.enemies[idx].speed * GameState.speedFactor);
            } else if (this.enemies[idx].routeStep == 1) {
               this.enemies[idx].moveX(this.enemies[idx].speed * GameState.speedFactor);
            }

            this.enemies[idx].moveY(this.enemies[idx].speed);
            break;
         // Pattern 5 climbs up and to the left. Starting below a fifth of the height, it fires on
         // its first update.
         case 5:
            if (this.enemies[idx].getY() > GameState.screenHeight / 5 && this.enemies[idx].routeStep == 0) {
               this.enemies[idx].routeStep = 1;
               this.spawnAimedShots(this.enemies[idx].getX(), this.enemies[idx].getY(), this.enemies[idx].shotKind);
            }
            this.enemies[idx].moveY(-this.enemies[idx].speed * GameState.speedFactor);
            this.enemies[idx].moveX(-this.enemies[idx].speed * GameState.speedFactor);
            break;
         // Pattern 6 moves right and fires after passing three quarters of the width. Pattern 7
         // moves left and fires as soon as it is right of a quarter, so starting right of that
         // line it fires on its first update.
         case 6:
            this.enemies[idx].moveX(this.enemies[idx].speed * GameState.speedFactor);
            if (this.enemies[idx].routeStep == 0 && this.enemies[idx].getX() > GameState.screenWidth * 3 / 4) {
               this.enemies[idx].routeStep = 1;
               this.spawnAimedShots(this.enemies[idx].getX(), this.enemies[idx].getY(), this.enemies[idx].shotKind);
            }

            break;
         case 7:
            this.enemies[idx].moveX(-this.enemies[idx].speed * GameState.speedFactor);
            if (this.enemies[idx].routeStep == 0 && this.enemies[idx].getX() > GameState.screenWidth / 4) {
               this.enemies[idx].routeStep = 1;
               this.spawnAimedShots(this.enemies[idx].getX(), this.enemies[idx].getY(), this.enemies[idx].shotKind);
            }

            break;
         // Patterns 8 and 9 fall to mid-screen, fire once, then keep falling while slanting right
         // or left.
         case 8:
            if (this.enemies[idx].getY() > GameState.screenHeight / 2 && this.enemies[idx].routeStep == 0) {
               this.enemies[idx].routeStep = 1;
               this.spawnAimedShots(this.enemies[idx].getX(), this.enemies[idx].getY(), this.enemies[idx].shotKind);
            }

            if (this.enemies[idx].routeStep == 0) {
               this.enemies[idx].moveY(this.enemies[idx].speed * GameState.speedFactor);
            } else {
               this.enemies[idx].moveY(this.enemies[idx].speed * GameState.speedFactor);
               this.enemies[idx].moveX(this.enemies[idx].speed * GameState.speedFactor);
            }
            break;
         case 9:
            if (this.enemies[idx].getY() > GameState.screenHeight / 2 && this.enemies[idx].routeStep == 0) {
               this.enemies[idx].routeStep = 1;
               this.spawnAimedShots(this.enemies[idx].getX(), this.enemies[idx].getY(), this.enemies[idx].shotKind);
            }

            if (this.enemies[idx].routeStep == 0) {
               this.enemies[idx].moveY(this.enemies[idx].speed * GameState.speedFactor);
            } else {
               this.enemies[idx].moveY(this.enemies[idx].speed * GameState.speedFactor);
               this.enemies[idx].moveX(-this.enemies[idx].speed * GameState.speedFactor);
            }

            break;
         // Patterns 10 and 11 cross toward the middle, fire once there, then turn back out and
         // down.
         case 10:
            if (this.enemies[idx].routeStep == 0) {
               this.enemies[idx].moveX(this.enemies[idx].speed * GameState.speedFactor);
            } else {
               this.enemies[idx].moveX(-this.enemies[idx].speed * GameState.speedFactor);
               this.enemies[idx].moveY(this.enemies[idx].speed * GameState.speedFactor);
            }

            if (this.enemies[idx].routeStep == 0 && this.enemies[idx].getX() > GameState.screenWidth / 2) {
               this.enemies[idx].routeStep = 1;
               this.spawnAimedShots(this.enemies[idx].getX(), this.enemies[idx].getY(), this.enemies[idx].shotKind);
            }

            break;
         case 11:
            if (this.enemies[idx].routeStep == 0) {
               this.enemies[idx].moveX(-this.enemies[idx].speed * GameState.speedFactor);
            } else {
               this.enemies[idx].moveX(this.enemies[idx].speed * GameState.speedFactor);
               this.enemies[idx].moveY(this.enemies[idx].speed * GameState.speedFactor);
            }

            if (this.enemies[idx].routeStep == 0 && this.enemies[idx].getX() < GameState.screenWidth / 2) {
               this.enemies[idx].routeStep = 1;
               this.spawnAimedShots(this.enemies[idx].getX(), this.enemies[idx].getY(), this.enemies[idx].shotKind);
            }
            break;
         // Patterns 12 and 13 fall to three quarters of the height, fire once, then climb away to
         // the left or right.
         case 12:
            if (this.enemies[idx].routeStep == 0) {

               this.enemies[idx].moveY(this.enemies[idx].speed * GameState.speedFactor);
            } else {
               this.enemies[idx].moveX(-this.enemies[idx].speed * GameState.speedFactor);
               this.enemies[idx].moveY(-this.enemies[idx].speed * GameState.speedFactor);
            }

            if (this.enemies[idx].routeStep == 0 && this.enemies[idx].getY() > GameState.screenHeight * 3 / 4) {
               this.enemies[idx].routeStep = 1;
               this.spawnAimedShots(this.enemies[idx].getX(), this.enemies[idx].getY(), this.enemies[idx].shotKind);
            }

            break;
         case 13:
            if (this.enemies[idx].routeStep == 0) {
               this.enemies[idx].moveY(this.enemies[idx].speed * GameState.speedFactor);
            } else {
               this.enemies[idx].moveX(this.enemies[idx].speed * GameState.speedFactor);
               this.enemies[idx].moveY(-this.enemies[idx].speed * GameState.speedFactor);
            }

            if (this.enemies[idx].routeStep == 0 && this.enemies[idx].getY() > GameState.screenHeight * 3 / 4) {
               this.enemies[idx].routeStep = 1;
               this.spawnAimedShots(this.enemies[idx].getX(), this.enemies[idx].getY(), this.enemies[idx].shotKind);
            }
            break;
         // Pattern 14 falls at normal speed until a fifth of the height, then at three times that
         // speed.
         case 14:
            if (this.enemies[idx].routeStep == 0) {
               this.enemies[idx].moveY(this.enemies[idx].speed * GameState.speedFactor);
            } else {
               this.enemies[idx].moveY(this.enemies[idx].speed * GameState.speedFactor * 3);
            }

            if (this.enemies[idx].routeStep == 0 && this.enemies[idx].getY() > GameState.screenHeight / 5) {
               this.enemies[idx].routeStep = 1;
            }
            break;
         default:
            break;
         // Each carrier pass takes three pickup types from the current carrierDrops row, dropped
         // as the carrier crosses a quarter, half and three quarters of the width. The row
         // advances only after the third drop, so if a carrier is removed earlier, the next
         // carrier uses the same row.
         case 16:
            // carrier moving right, drops a pickup at each quarter of the screen
            if (this.enemies[idx].getX() > GameState.screenWidth / 4 && this.enemies[idx].routeStep == 0) {
               this.enemies[idx].routeStep = 1;
               this.spawnPickup(this.enemies[idx].getX(), this.enemies[idx].getY(), this.carrierDrops[this.carrierDropIndex][0]);
            } else if (this.enemies[idx].getX() > GameState.screenWidth / 4 * 2 && this.enemies[idx].routeStep == 1) {
               this.enemies[idx].routeStep = 2;
               this.spawnPickup(this.enemies[idx].getX(), this.enemies[idx].getY(), this.carrierDrops[this.carrierDropIndex][1]);
            } else if (this.enemies[idx].getX() > GameState.screenWidth / 4 * 3 && this.enemies[idx].routeStep == 2) {
               this.enemies[idx].routeStep = 3;
               this.spawnPickup(this.enemies[idx].getX(), this.enemies[idx].getY(), this.carrierDrops[this.carrierDropIndex][2]);
               ++this.carrierDropIndex;
               if (this.carrierDropIndex == this.carrierDrops.length) {
                  this.carrierDropIndex = 0;
               }
            }

            this.enemies[idx].moveX(this.enemies[idx].speed * GameState.speedFactor);
            break;
         case 17:
            // carrier moving left, drops a pickup at each quarter of the screen
            if (this.enemies[idx].getX() < GameState.screenWidth / 4 * 3 && this.enemies[idx].routeStep == 0) {
               this.enemies[idx].routeStep = 1;
               this.spawnPickup(this.enemies[idx].getX(), this.enemies[idx].getY(), this.carrierDrops[this.carrierDropIndex][0]);
            } else if (this.enemies[idx].getX() < GameState.screenWidth / 4 * 2 && this.enemies[idx].routeStep == 1) {
               this.enemies[idx].routeStep = 2;
               this.spawnPickup(this.enemies[idx].getX(), this.enemies[idx].getY(), this.carrierDrops[this.carrierDropIndex][1]);
            } else if (this.enemies[idx].getX() < GameState.screenWidth / 4 && this.enemies[idx].routeStep == 2) {
               this.enemies[idx].routeStep = 3;
               this.spawnPickup(this.enemies[idx].getX(), this.enemies[idx].getY(), this.carrierDrops[this.carrierDropIndex][2]);
               ++this.carrierDropIndex;
               if (this.carrierDropIndex == this.carrierDrops.length) {
                  this.carrierDropIndex = 0;
               }
            }

            this.enemies[idx].moveX(-this.enemies[idx].speed * GameState.speedFactor);
            break;
         // Pattern 18 climbs up and to the right.
         case 18:
            if (this.enemies[idx].getY() > GameState.screenHeight / 5 * 4 && this.enemies[idx].routeStep == 0) {
               this.enemies[idx].routeStep = 1;
            }

            this.enemies[idx].moveY(-this.enemies[idx].speed * GameState.speedFactor);
            this.enemies[idx].moveX(this.enemies[idx].speed * GameState.speedFactor);
            break;
         // Pattern 19 climbs; while in the lowest sixth of the screen it also drifts toward the
         // centre.
         case 19:
            if (this.enemies[idx].getY() > GameState.screenHeight / 6 * 5) {
               if (this.enemies[idx].getX() < GameState.screenWidth / 2) {
                  this.enemies[idx].moveX(this.enemies[idx].speed * GameState.speedFactor);
               } else {
                  this.enemies[idx].moveX(-this.enemies[idx].speed * GameState.speedFactor);
               }
            } else if (this.enemies[idx].getY() < GameState.screenHeight / 4 && this.enemies[idx].routeStep == 0) {
               this.enemies[idx].routeStep = 1;
            }

            this.enemies[idx].moveY(-this.enemies[idx].speed * GameState.speedFactor);
            break;
         // Pattern 20 falls while zigzagging between a fifth and four fifths of the width, without
         // speedFactor.
         case 20:
            if (this.enemies[idx].getX() < GameState.screenWidth / 5 && this.enemies[idx].routeStep == 0) {
               this.enemies[idx].routeStep = 1;
            } else if (this.enemies[idx].getX() > GameState.screenWidth / 5 * 4 && this.enemies[idx].routeStep == 1) {
               this.enemies[idx].routeStep = 0;
            }

            if (this.enemies[idx].routeStep == 0) {
               this.enemies[idx].moveX(-this.enemies[idx].speed);
            } else {
               this.enemies[idx].moveX(this.enemies[idx].speed);
            }

            this.enemies[idx].moveY(this.enemies[idx].speed);
            break;
         case 21:
            // The enemy climbs to a quarter of the height, then patrols sideways at 1 px per frame
            // until timer reaches 0, then leaves upward.
            if (this.enemies[idx].timer > 0) {
               if (this.enemies[idx].getY() > GameState.screenHeight / 4) {
                  this.enemies[idx].moveY(-this.enemies[idx].speed / 2);
               } else {
                  if (this.enemies[idx].getX() < GameState.screenWidth / 4 && this.enemies[idx].routeStep == 0) {
                     this.enemies[idx].routeStep = 1;
                  } else if (this.enemies[idx].getX() > GameState.screenWidth / 4 * 3 && this.enemies[idx].routeStep == 1) {
                     this.enemies[idx].routeStep = 0;
                  }

                  if (this.enemies[idx].routeStep == 0) {
                     this.enemies[idx].moveX(-1);
                  } else {
                     this.enemies[idx].moveX(1);
                  }
               }

               --this.enemies[idx].timer;
            } else {
               this.enemies[idx].moveY(-this.enemies[idx].speed);
            }
            break;
         // Pattern 22 descends at full speed to a quarter of the height, then patrols like pattern
         // 21 while its timer lasts.
         case 22:
            if (this.enemies[idx].timer > 0) {
               if (this.enemies[idx].getY() < GameState.screenHeight / 4) {
                  this.enemies[idx].moveY(this.enemies[idx].speed);
               } else {
                  if (this.enemies[idx].getX() < GameState.screenWidth / 4 && this.enemies[idx].routeStep == 0) {
                     this.enemies[idx].routeStep = 1;
                  } else if (this.enemies[idx].getX() > GameState.screenWidth / 4 * 3 && this.enemies[idx].routeStep == 1) {
                     this.enemies[idx].routeStep = 0;
                  }

                  if (this.enemies[idx].routeStep == 0) {
                     this.enemies[idx].moveX(-1);
                  } else {
                     this.enemies[idx].moveX(1);
                  }
               }

               --this.enemies[idx].timer;
            }
            break;
         case 23:
            // Patterns 23 and 24 fire once on the way up through the middle band, then again above
            // a fifth of the height, because routeStep toggles between the two zones.
            if (this.enemies[idx].getY() < GameState.screenHeight / 5) {
               if (this.enemies[idx].routeStep == 1) {
                  this.enemies[idx].routeStep = 0;
                  this.spawnAimedShots(this.enemies[idx].getX(), this.enemies[idx].getY(), this.enemies[idx].shotKind);
               }
            } else if (this.enemies[idx].getY() < GameState.screenHeight / 2) {
               this.enemies[idx].moveX(-this.enemies[idx].speed * GameState.speedFactor);
               if (this.enemies[idx].routeStep == 0) {
                  this.enemies[idx].routeStep = 1;
                  this.spawnAimedShots(this.enemies[idx].getX(), this.enemies[idx].getY(), this.enemies[idx].shotKind);
               }
            }

            this.enemies[idx].moveY(-this.enemies[idx].speed * GameState.speedFactor);
            break;
         case 24:
            if (this.enemies[idx].getY() < GameState.screenHeight / 5) {
               if (this.enemies[idx].routeStep == 1) {
                  this.enemies[idx].routeStep = 0;
                  this.spawnAimedShots(this.enemies[idx].getX(), this.enemies[idx].getY(), this.enemies[idx].shotKind);
               }
            } else if (this.enemies[idx].getY() < GameState.screenHeight / 2) {
               this.enemies[idx].moveX(this.enemies[idx].speed * GameState.speedFactor);
               if (this.enemies[idx].routeStep == 0) {
                  this.enemies[idx].routeStep = 1;
                  this.spawnAimedShots(this.enemies[idx].getX(), this.enemies[idx].getY(), this.enemies[idx].shotKind);
               }
            }

            this.enemies[idx].moveY(-this.enemies[idx].speed * GameState.speedFactor);
            break;
         // Pattern 257 keeps this route until destroyed: after homing, it fires a six-shot spread
         // every 30 frames.
         case 257:
            // home in on the screen centre, then keep firing
            if (this.enemies[idx].timer > 0) {
               --this.enemies[idx].timer;
               if (this.enemies[idx].getX() > GameState.screenWidth / 2) {
                  this.enemies[idx].moveX(-3);
               }

               if (this.enemies[idx].getX() < GameState.screenWidth / 2) {
                  this.enemies[idx].moveX(3);
               }

               if (this.enemies[idx].getY() > GameState.screenHeight / 2) {
                  this.enemies[idx].moveY(-3);
               }

               if (this.enemies[idx].getY() < GameState.screenHeight / 2) {
                  this.enemies[idx].moveY(3);
               }
            } else if (this.frameCount % 30 == 0) {
               this.spawnSpreadShots(this.enemies[idx].getX(), this.enemies[idx].getY(), 6, 0);
            }
            break;
         // Pattern 258 first descends by speedFactor per update until it reaches a fifth of the
         // height.
         case 258:
            if (this.enemies[idx].getY() < GameState.screenHeight / 5) {
               this.enemies[idx].moveY(GameState.speedFactor);
            } else {
               // timer cycles from 0 to 1000 and resets. Only type 1 bobs vertically; types 0 and 3
               // sweep across.
               if (this.enemies[idx].timer < 1000) {
                  ++this.enemies[idx].timer;
               } else {
                  this.enemies[idx].timer = 0;
               }

               // Type 1 bobs. With routeStep 0 it climbs 1 px per update until within 3 px of the
               // one-fifth line; with routeStep 1 it drops 3 * speedFactor per update until below
               // two fifths. It also jitters 1 px left and back within each 5 frames.
               if (this.enemies[idx].type == 1) {
                  if (this.enemies[idx].routeStep == 0 && this.enemies[idx].getY() < GameState.screenHeight / 5 + 3) {
                     this.enemies[idx].routeStep = 1;
                  } else if (this.enemies[idx].routeStep == 1 && this.enemies[idx].getY() > GameState.screenHeight * 2 / 5) {
                     this.enemies[idx].routeStep = 0;
                  }

                  if (this.frameCount % 5 == 1) {
                     this.enemies[idx].moveX(-1);
                  } else if (this.frameCount % 5 == 3) {
                     this.enemies[idx].moveX(1);
                  }

                  if (this.enemies[idx].routeStep == 0) {
                     this.enemies[idx].moveY(-1);
                  } else if (this.enemies[idx].routeStep == 1) {
                     this.enemies[idx].moveY(GameState.speedFactor * 3);
                  }
               } else if (this.enemies[idx].type == 0 || this.enemies[idx].type == 3) {
                  if (this.enemies[idx].routeStep == 1 && this.enemies[idx].getX() < GameState.screenWidth / 5) {
                     this.enemies[idx].routeStep = 0;
                  } else if (this.enemies[idx].routeStep == 0 && this.enemies[idx].getX() > GameState.screenWidth * 4 / 5) {
                     this.enemies[idx].routeStep = 1;
                  }

                  if (this.enemies[idx].routeStep == 0) {
                     this.enemies[idx].moveX(GameState.speedFactor);
                  } else {
                     this.enemies[idx].moveX(-GameState.speedFactor);
                  }
               } else {
                  if (this.enemies[idx].timer < 1000) {
                     ++this.enemies[idx].timer;
                  } else {
                     this.enemies[idx].timer = 0;
                  }

                  this.enemies[idx].moveY(GameState.speedFactor);
               }
            }
            break;
         // Pattern 259 moves right at twice its downward speed until three quarters of the width,
         // then moves right and climbs at twice that speed. Pattern 260 is its mirror to the left,
         // turning at a quarter of the width.
         case 259:
            if (this.enemies[idx].getX() < GameState.screenWidth * 3 / 4) {
               this.enemies[idx].moveX(2 * this.enemies[idx].speed);
               this.enemies[idx].moveY(this.enemies[idx].speed);
            } else {
               this.enemies[idx].moveX(this.enemies[idx].speed);
               this.enemies[idx].moveY(-2 * this.enemies[idx].speed);
            }
            break;
         case 260:
            if (this.enemies[idx].getX() < GameState.screenWidth / 4) {
               this.enemies[idx].moveX(-this.enemies[idx].speed);
               this.enemies[idx].moveY(-2 * this.enemies[idx].speed);
            } else {
               this.enemies[idx].moveX(-2 * this.enemies[idx].speed);
               this.enemies[idx].moveY(this.enemies[idx].speed);
            }
            break;
         // Patterns 261 and 262 move diagonally down toward the middle and then diagonally up, at
         // speed * 2 / 3 truncated: speed 3 gives 2, and speed 4 gives 8 / 3 = 2.
         case 261:
            if (this.enemies[idx].getX() > GameState.screenWidth / 2) {
               this.enemies[idx].moveX(-1 * this.enemies[idx].speed * 2 / 3);
               this.enemies[idx].moveY(1 * this.enemies[idx].speed * 2 / 3);
            } else {
               this.enemies[idx].moveX(-1 * this.enemies[idx].speed * 2 / 3);
               this.enemies[idx].moveY(-1 * this.enemies[idx].speed * 2 / 3);
            }
            break;
         case 262:
            if (this.enemies[idx].getX() < GameState.screenWidth / 2) {
               this.enemies[idx].moveX(1 * this.enemies[idx].speed * 2 / 3);
               this.enemies[idx].moveY(1 * this.enemies[idx].speed * 2 / 3);
            } else {
               this.enemies[idx].moveX(1 * this.enemies[idx].speed * 2 / 3);
               this.enemies[idx].moveY(-1 * this.enemies[idx].speed * 2 / 3);
            }
            break;
         // Patterns 263 and 264 sweep right or left and fire once on crossing the centre.
         case 263:
            this.enemies[idx].moveX(this.enemies[idx].speed * GameState.speedFactor);
            if (this.enemies[idx].routeStep == 0 && this.enemies[idx].getX() > GameState.screenWidth / 2) {
               this.enemies[idx].routeStep = 1;
               this.spawnAimedShots(this.enemies[idx].getX(), this.enemies[idx].getY(), this.enemies[idx].shotKind);
            }

            break;
         case 264:
            this.enemies[idx].moveX(-this.enemies[idx].speed * GameState.speedFactor);
            if (this.enemies[idx].routeStep == 0 && this.enemies[idx].getX() < GameState.screenWidth / 2) {
               this.enemies[idx].routeStep = 1;
               this.spawnAimedShots(this.enemies[idx].getX(), this.enemies[idx].getY(), this.enemies[idx].shotKind);
            }
            break;
         // Pattern 265 drops 3 px per update until its y reaches half its own height, then stays
         // there.
         case 265:
            if (this.enemies[idx].getY() < this.enemies[idx].getHeight() / 2) {
               this.enemies[idx].moveY(3);
            }
            break;
         // Patterns 266, 267 and 268 run the same three legs: right 3 px per update to three
         // quarters of the width, up-left 2 px per axis to the middle, then down-left to a
         // quarter. Their routeStep labels are shifted, so with equal routeStep values the three
         // members are on different legs.
         case 266:
            // the three formation members rotate once 267 has reached its position
            if (this.formationStarted) {
               if (this.enemies[idx].routeStep == 0) {
                  this.enemies[idx].moveX(3);
                  if (this.enemies[idx].getX() > GameState.screenWidth * 3 / 4) {
                     this.enemies[idx].routeStep = 1;
                  }
               } else if (this.enemies[idx].routeStep == 1) {
                  this.enemies[idx].moveX(-2);
                  this.enemies[idx].moveY(-2);
                  if (this.enemies[idx].getX() < GameState.screenWidth / 2) {
                     this.enemies[idx].routeStep = 2;
                  }
               } else if (this.enemies[idx].routeStep == 2) {
                  this.enemies[idx].moveX(-2);
                  this.enemies[idx].moveY(2);
                  if (this.enemies[idx].getX() < GameState.screenWidth / 4) {
                     this.enemies[idx].routeStep = 0;
                  }
               }
            } else if (this.enemies[idx].getY() < GameState.screenHeight / 2) {
               this.enemies[idx].moveY(3);
            }
            break;
         // Pattern 267 descends to mid-screen and then sets formationStarted, which releases all
         // three members. Pattern 266 waits at half the height and 268 at a quarter.
         case 267:
            if (this.formationStarted) {
               if (this.enemies[idx].routeStep == 2) {
                  this.enemies[idx].moveX(3);
                  if (this.enemies[idx].getX() > GameState.screenWidth * 3 / 4) {
                     this.enemies[idx].routeStep = 0;
                  }
               } else if (this.enemies[idx].routeStep == 0) {
                  this.enemies[idx].moveX(-2);
                  this.enemies[idx].moveY(-2);
                  if (this.enemies[idx].getX() < GameState.screenWidth / 2) {
                     this.enemies[idx].routeStep = 1;
                  }
               } else if (this.enemies[idx].routeStep == 1) {
                  this.enemies[idx].moveX(-2);
                  this.enemies[idx].moveY(2);
                  if (this.enemies[idx].getX() < GameState.screenWidth / 4) {
                     this.enemies[idx].routeStep = 2;
                  }
               }
            } else if (this.enemies[idx].getY() < GameState.screenHeight / 2) {
               this.enemies[idx].moveY(3);
            } else {
               this.formationStarted = true;
            }
            break;
         case 268:
            if (this.formationStarted) {
               if (this.enemies[idx].routeStep == 1) {
                  this.enemies[idx].moveX(3);
                  if (this.enemies[idx].getX() > GameState.screenWidth * 3 / 4) {
                     this.enemies[idx].routeStep = 2;
                  }
               } else if (this.enemies[idx].routeStep == 2) {
                  this.enemies[idx].moveX(-2);
                  this.enemies[idx].moveY(-2);
                  if (this.enemies[idx].getX() < GameState.screenWidth / 2) {
                     this.enemies[idx].routeStep = 0;
                  }
               } else if (this.enemies[idx].routeStep == 0) {
                  this.enemies[idx].moveX(-2);
                  this.enemies[idx].moveY(2);
                  if (this.enemies[idx].getX() < GameState.screenWidth / 4) {
                     this.enemies[idx].routeStep = 1;
                  }
               }
            } else if (this.enemies[idx].getY() < GameState.screenHeight / 4) {
               this.enemies[idx].moveY(3);
            }
         }
   }

   /**
    * Returns Math.abs of the next random int, for use with modulo picks. The Random is shared and
    * created on first use.
    */
   private int nextRandom() {
      if (random == null) {
         random = new Random();
      }

      return Math.abs(random.nextInt());
   }

   /**
    * One reusable player shot. type selects its playerShotStats row and how step moves it, and
    * active 0 marks a free slot.
    */
   private class PlayerShot {
      public byte active = 0;
      public int timer = 0;
      public int phase = 0;
      public int x;
      public int y;
      public int type;

      /**
       * Resets timer and phase, then sets values by type: beam types 1 and 2 get timer 100 and
       * type 2 a starting phase of 4, blast type 14 gets a 7-update timer, and side bomb type 3
       * gets a 5-update dip.
       */
      public void launch(int x, int y, int type) {
         active = 1;
         timer = 0;
         phase = 0;
         this.x = x;
         this.y = y;
         this.type = type;
         if (type == 1) timer = 100; else
         if (type == 2) {   timer = 100; phase = 4; } else
         if (type == 14) timer = 7; else
         if (type == 3) phase = 5; 
      }

      /**
       * Moves the shot by one update. Side bombs dip 4 px per update for five updates (20 px in
       * all) and then rise 10 px per update. Type 14 stays put while its timer runs down, and type
       * 2 narrows by one phase per update.
       */
      public void step() {
         if (type == 3) {
            // side bombs drop a little before rising
            if (phase > 0) {
               phase--;
               y = y + 4;
            } else {
               y = y - 10;
            }
         } else if (type == 11) {
            // The sweeper's phase sets its horizontal direction (0 left, 1 right), and the half of
            // the screen it is in sets the vertical one, so it moves away from the middle line by
            // 2 px per update; exactly on the line it does not move. The phase flips near the side
            // walls, below x 8 and above screenWidth - 10.
            if (phase == 0 && y > GameState.screenHeight/2) {
               x = x - 6;
               y = y + 2;
            } else if (phase == 1 && y > GameState.screenHeight/2){
               x = x + 6;
               y = y + 2;
            } else if (phase == 1 && y < GameState.screenHeight/2){
               x = x + 6;
               y = y - 2;
            } else if (phase == 0 && y < GameState.screenHeight/2) {
               x = x - 6;
               y = y - 2;
            } 
            if (x < 8) phase = 1;
            else if (x > GameState.screenWidth - 10) phase = 0;
         } else if  (type == 14) {
            if (timer > 0) timer--;
         } else if  (type == 2) {
            x = x + playerShotStats[type][0];
            y = y + playerShotStats[type][1];
            phase--;
         } else {
            x = x + playerShotStats[type][0];
            y = y + playerShotStats[type][1];
         }
      }
   }

   /**
    * One reusable enemy shot moving by a fixed dx and dy per update. Kind 4 also keeps its last
    * five positions for the trail.
    */
   private class EnemyShot {
      public byte active = 0;
      public int damage;
      public int kind;
      public int x;
      public int y;
      public int hitWidth;
      public int hitHeight;
      public int dx;
      public int dy;
      public int[] trailX = new int[5];
      public int[] trailY = new int[5];

      public void launch(int x, int y, int dx, int dy, int hitWidth, int hitHeight, int damage, int kind) {
         active = 1;
         this.x = x;
         this.y = y;
         this.dx = dx;
         this.dy = dy;
         this.hitWidth = hitWidth;
         this.hitHeight = hitHeight;
         this.damage = damage;
         this.kind = kind;
         // The trail starts with all five points at the launch position, so at first the trail
         // images are stacked on the shot.
         if (kind == 4) {
            for (int i = 0; i < trailX.length; i++) {
               trailX[i] = x;
               trailY[i] = y;
            }
         }
      }
      
      public void step() {
         x = x + dx;
         y = y + dy;
         // Shifts the trail one place toward the old end before storing the new position at index
         // 0, so index 4 is four updates old.
         if (kind == 4) {
            for (int i = trailX.length-2; i >= 0; i--) {
               trailX[i+1] = trailX[i];
               trailY[i+1] = trailY[i];
            }
            trailX[0] = x;
            trailY[0] = y;
         }
      }
   }

   /**
    * One reusable pickup that falls, bounces off the screen edges a limited number of times, and
    * cycles some of its types while on screen.
    */
   private class Pickup {
      public byte active;
      int x;
      int y;
      int type;
      int hitWidth;
      int hitHeight;
      int frame;
      int bounces = 5;
      int dx = 0;
      int dy = 7;

      /**
       * Restores a straight 7 px fall and 5 bounces, so a reused slot does not keep the previous
       * pickup's motion.
       */
      public void launch(int x, int y, int type, int hitWidth, int hitHeight) {
         active = 1;
         frame = 0;
         bounces = 5;
         dx = 0;
         dy = 7;
         this.x = x;
         this.y = y;
         this.type = type;
         this.hitWidth = hitWidth;
         this.hitHeight = hitHeight;
      }

      public void step() {
         // Step starts with a fall of 7 px and no sideways motion until the first bottom bounce.
         y = y + dy;
         x = x + dx;

         // bounce off the screen edges a limited number of times
         if (y > GameState.screenHeight - GameState.screenHeight/8) {
            if (dx == 0) dx = 3;
            if (bounces > 0) {
               bounces--;
               y = GameState.screenHeight - GameState.screenHeight/9;
               dy = -3;
            }
         }
         if (y < 0 && bounces > 0) {
            bounces--;
            y = 0;
            dy = 3;
         }
         if (x > GameState.screenWidth - GameState.screenWidth/8 && bounces > 0) {
            bounces--;
            x = GameState.screenWidth - GameState.screenWidth/9;
            dx = -3;
         }
         if (x < GameState.screenWidth / 8 && bounces > 0) {
            bounces--;
            x = GameState.screenWidth / 9;
            dx = 3;
         }
         // weapon and special pickups cycle through their variants
         if (type == 8) {
            // Weapon pickups cycle through 8, 9 and 10, and special pickups through 1, 3 and 4,
            // each type showing for 41 updates before the next. Collecting one gives whichever
            // type it shows at that moment.
            frame++;
            if (frame > 40) {
               frame = 0;
               type = 9;
            }
         } else if (type == 9) {
            frame++;
            if (frame > 40) {
               frame = 0;
               type = 10;
            }
         } else if (type == 10) {
            frame++;
            if (frame > 40) {
               frame = 0;
               type = 8;
            }
         }
         if (type == 1) {
            frame++;
            if (frame > 40) {
               frame = 0;
               type = 3;
            }
         } else if (type == 3) {
            frame++;
            if (frame > 40) {
               frame = 0;
               type = 4;
            }
         } else if (type == 4) {
            frame++;
            if (frame > 40) {
               frame = 0;
               type = 1;
            }
         }
      }
   }
}
