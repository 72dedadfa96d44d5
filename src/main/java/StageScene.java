/*
 * Runs one stage of a vertical shooter: it loads sprite images into numbered slots, reads a wave
 * table to spawn enemies from fixed pools, moves enemies and bullets along waypoint segments with
 * fixed-point steps, and resolves hits. update advances the player, background, timeline, bullets
 * and enemies in that order, while render draws everything and then calls checkCollisions, so hits
 * are settled once per drawn frame. Pool slots are reused by toggling their inactive flag, and the
 * acquire methods hand a freshly configured slot to the spawners through the shared currentEnemy
 * and tmpBullet fields. Timeline, bomb, boss, bounds and scratch values are static, so loadLevel
 * and configureBoss must reset them.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All instances read and write the same static stage fields declared below.
 */
public class StageScene {
  /**
   * Supplies image loading from resource packs, key clearing and the stateTimer read by the
   * mission-complete screen.
   */
  public GameScreen canvas;
  /**
   * Not assigned in this class; update, render and checkCollisions dereference it, so it must be
   * set before the first frame.
   */
  Player player;
  public static byte frameDelay = 1;
  /**
   * Image slots indexed by the spriteIndex of bullets and enemies; init fills the shot slots,
   * loadEnemyImages fills the enemy, item and explosion-related slots, and slot 18 is swapped for
   * each boss image.
   */
  Image[] sprites = new Image[25];
  /**
   * Width at [i][0] and height at [i][1] for each sprite slot; stored as bytes, so only dimensions
   * up to 127 keep their value, and an empty slot records 0 by 0.
   */
  byte[][] spriteSizes;
  /**
   * Explosion frames drawn over dying enemies; mode 1 steps through all four, the other modes
   * alternate the first two.
   */
  Image[] blockImages = new Image[4];
  /**
   * Moved, culled, drawn and tested against enemies here; no method in this class activates them.
   */
  Bullet[] playerBullets = new Bullet[24];
  /**
   * Twelve slots shared by regular enemies, carriers, bosses and the items that carriers turn
   * into.
   */
  Enemy[] enemies = new Enemy[12];
  /**
   * Fifteen slots; when every one is active, acquireBullet fails and the rest of a volley is
   * skipped.
   */
  Bullet[] enemyBullets = new Bullet[15];
  /**
   * Scratch reference set by every acquire method and by the update and draw loops; spawning
   * inside a loop repoints it, so code that still needs an enemy afterwards keeps its own
   * reference.
   */
  Enemy currentEnemy;
  /**
   * Set by acquireBullet for the caller to fill, and reused as the loop variable in updateBullets
   * and drawBullets.
   */
  Bullet tmpBullet;
  Image background;
  /**
   * Set in phase 100 once no enemy other than an item is left alive; after that the player is
   * flown off the top.
   */
  static boolean stageClear = false;
  static int scrollSpeed = 1;
  /**
   * Kept between 0 and mapHeight - 1 by the modulo in scrollBackground and renderMissionComplete.
   */
  static int backgroundOffset = 0;
  /**
   * Height of the current background image and the divisor of the scroll modulo, so loadLevel must
   * run before any scrolling.
   */
  static int mapHeight;
  
  // 时间轴
  short[][] waveTable;
  /**
   * Row of waveTable read next; wraps to 0 after the last row.
   */
  static short waveIndex = 0;
  /**
   * Frames counted after the stage is clear; the exit starts once it reaches 80.
   */
  static int waitTimer = 0;
  /**
   * Frames left before the current phase acts; the phase runs when it drops below zero.
   */
  static int spawnTimer = -1;
  static int bonus;
  static short hitCount = 0;
  /**
   * 0 means read the next wave row, 1 to 14 select a spawn, and 100 is the stage end.
   */
  static int phase = 0;
  
  // BOSS属性
  static boolean bossSpawned = false;
  /**
   * Copied from the boss's hp on each hit and clamped at 0; bossMaxHp keeps the starting value.
   */
  static int bossHp = 0;
  static int bossMaxHp = 0;
  
  // 碰撞属性
  static int shapeW;  // 形状宽度
  static int shapeH;  // 形状高度
  /**
   * For enemies this is a quarter of the sprite size, so bullets only count inside the middle half
   * of the sprite.
   */
  static int hitW;    // 命中宽度
  static int hitH;    // 命中高度
  
  // 状态控制
  static boolean bombActive = false;
  /**
   * Frames left on a running bomb; updatePhase and updateBomb count it down and clear bombActive
   * when it runs out.
   */
  static int bombTimer = 60;
  
  // 边界
  static int minX = 0;
  /**
   * Culling rectangle for bullets and enemies; minX is also the x at which the background is
   * drawn, so the kind 15 boss shakes the view by moving it.
   */
  static int minY = 0;
  static int maxX = 0;
  static int maxY = 0;
  
  // 移动计算临时变量
  static int deltaX;
  /**
   * Scratch values for startSegment; being static, every call overwrites them.
   */
  static int deltaY;
  static int velocityX;
  static int velocityY;
  static int distance;
  static int scale;
  /**
   * Loop counter shared by updateBullets and drawBullets, so neither may be called from inside the
   * other's loop.
   */
  static int index;
  
  /**
   * Deactivates every pooled bullet and enemy; the pools must already be filled by init, otherwise
   * the element access throws NullPointerException.
   */
  void killAll() {
    for (int i = 0; i < enemyBullets.length; i++) {
      enemyBullets[i].inactive = true;
    }
    for (int i = 0; i < playerBullets.length; i++) {
      playerBullets[i].inactive = true;
    }
    for (int i = 0; i < enemies.length; i++) {
      enemies[i].inactive = true;
    }
  }
  
  /**
   * canvas is stored before init because init loads images through it.
   */
  public StageScene(GameScreen canvas) {
    this.canvas = canvas;
    init();
  }
  
  /**
   * Fills the three pools once and loads the shot images; enemy, item and explosion images come
   * later from loadEnemyImages.
   */
  public void init() {
    maxX = GameScreen.screenWidth;
    maxY = GameScreen.screenHeight;
    
    for (int i = 0; i < enemyBullets.length; i++)
      enemyBullets[i] = new Bullet();
    for (int i = 0; i < playerBullets.length; i++)
      playerBullets[i] = new Bullet();
    for (int i = 0; i < enemies.length; i++)
      enemies[i] = new Enemy();

    // bonusTier 2 switches most shot image names below to the alternate suffix.
    String weaponSuffix = "_N";
    if (GameScreen.bonusTier == 2)
      weaponSuffix = "_S";
    
    // getImage reads from the pack opened here, so every lookup must sit between loadResourceFile
    // and releaseResourceFile.
    canvas.loadResourceFile("/shot/shot.nbp");
    sprites[3] = canvas.getImage("M0" + weaponSuffix + ".png");
    sprites[4] = canvas.getImage("M1" + weaponSuffix + ".png");
    sprites[5] = canvas.getImage("M2" + weaponSuffix + ".png");
    sprites[6] = canvas.getImage("M3" + weaponSuffix + ".png");
    sprites[7] = canvas.getImage("M4" + weaponSuffix + ".png");
    sprites[8] = canvas.getImage("M5" + weaponSuffix + ".png");
    
    sprites[14] = canvas.getImage("K0.png");
    sprites[21] = canvas.getImage("K1" + weaponSuffix + ".png");
    sprites[24] = canvas.getImage("K2" + weaponSuffix + ".png");
    
    sprites[15] = canvas.getImage("Z0" + weaponSuffix + ".png");
    sprites[16] = canvas.getImage("Z1.png");
    
    canvas.releaseResourceFile();
    // Allocated before computeSpriteSizes writes into it; slots not yet loaded get 0 by 0.
    spriteSizes = new byte[sprites.length][2];
    computeSpriteSizes();
    // Asks for collection after the pack is released so its memory can be reclaimed before play.
    System.gc();
    Thread.yield();
  }
  
  /**
   * Rebuilds the size table for all 25 slots; it must be rerun whenever slots change, as
   * loadEnemyImages does.
   */
  void computeSpriteSizes() {
    for (int i = 0; i < 25; i++) {
      if (sprites[i] == null) {
        spriteSizes[i][0] = 0;
        spriteSizes[i][1] = 0;
      } else {
        spriteSizes[i][0] = (byte) sprites[i].getWidth();
        spriteSizes[i][1] = (byte) sprites[i].getHeight();
      }
    }
  }
  
  /**
   * Loads enemy, item and explosion images from the enemy pack, then refreshes the size table.
   */
  void loadEnemyImages() {
    canvas.loadResourceFile("/enemy/enemy.nbp");
    sprites[0] = canvas.getImage("s1.png");
    sprites[1] = canvas.getImage("s2.png");
    sprites[2] = canvas.getImage("s3.png");
    sprites[9] = canvas.getImage("s4.png");
    sprites[10] = canvas.getImage("s5.png");
    sprites[11] = canvas.getImage("s6.png");
    sprites[12] = canvas.getImage("s7.png");
    sprites[13] = canvas.getImage("s8.png");
    sprites[23] = canvas.getImage("s9.png");
    sprites[17] = canvas.getImage("s10.png");
    sprites[22] = canvas.getImage("s11.png");
    // Slot 18 starts as the same image as slot 22 and is replaced by a boss image in phases 12 to
    // 14.
    sprites[18] = sprites[22];
    sprites[20] = canvas.getImage("w.png");
    sprites[19] = canvas.getImage("b.png");
    blockImages[0] = canvas.getImage("bl_1.png");
    blockImages[1] = canvas.getImage("bl_2.png");
    blockImages[2] = canvas.getImage("bl_3.png");
    blockImages[3] = canvas.getImage("bl_4.png");
    canvas.releaseResourceFile();
    computeSpriteSizes();
  }
  
  /**
   * Drops the enemy-pack images and whatever is in slot 18 so they can be collected; spriteSizes
   * keeps its previous values.
   */
  void unloadEnemyImages() {
    sprites[0] = null;
    sprites[1] = null;
    sprites[2] = null;
    sprites[9] = null;
    sprites[10] = null;
    sprites[11] = null;
    sprites[12] = null;
    sprites[13] = null;
    sprites[23] = null;
    sprites[17] = null;
    sprites[22] = null;
    sprites[18] = null;
    sprites[20] = null;
    sprites[19] = null;
    blockImages[0] = null;
    blockImages[1] = null;
    blockImages[2] = null;
    blockImages[3] = null;
    System.gc();
    Thread.yield();
  }
  
  void unloadStage() {
    background = null;
    unloadEnemyImages();
  }
  
  /**
   * Levels 1 to 6 pick a wave table and one of three backgrounds; any other value keeps the
   * previous wave table and loads background index 0. The pools are cleared first, then the old
   * background is dropped and collected before the new images load, and finally the timeline,
   * bomb, boss and bounds state is reset.
   */
  public void loadLevel(int level) throws Exception {
    killAll();
    int bgIndex = 0;
    switch (level) {
      case 1:
          waveTable = MathUtil.waveA;
          bgIndex = 1;
          break;
      case 2:
          bgIndex = 2;
          waveTable = MathUtil.waveB;
          break;
      case 3:
          bgIndex = 3;
          waveTable = MathUtil.waveC;
          break;
      case 4:
          bgIndex = 1;
          waveTable = MathUtil.waveD;
          break;
      case 5:
          bgIndex = 2;
          waveTable = MathUtil.waveE;
          break;
      case 6:
          bgIndex = 3;
          waveTable = MathUtil.waveF;
          break;
    }
    background = null;
    System.gc();
    Thread.yield();
    loadEnemyImages();
    // mapHeight comes from the loaded image and becomes the divisor of the scroll modulo.
    background = canvas.loadImage("/map/Level" + bgIndex + ".png");
    mapHeight = background.getHeight();
    waveIndex = 0;
    bombActive = false;
    bombTimer = 40;
    phase = 0;
    stageClear = false;
    minX = 0;
    minY = 0;
    Player.stateFlag = 0;
    bossSpawned = false;
    // The first wave row is read 11 frames later, when spawnTimer falls below zero.
    spawnTimer = 10;
  }
  
  /**
   * Example: mapHeight 200, offset 199 and speed 1 give 200 % 200 = 0, so the offset stays in
   * 0..199.
   */
  void scrollBackground() {
    backgroundOffset = backgroundOffset + scrollSpeed;
    backgroundOffset = backgroundOffset % mapHeight;
  }
  
  /**
   * Draws the map above, at and below the offset so a map shorter than the view still covers it
   * while it scrolls; the clip is reset to the 128 by 128 view first.
   */
  void drawBackground(Graphics g) {
    g.setClip(0, 0, 128, 128);
    g.drawImage(background, minX, backgroundOffset - mapHeight, 0);
    g.drawImage(background, minX, backgroundOffset, 0);
    g.drawImage(background, minX, backgroundOffset + mapHeight, 0);
  }
  
  /**
   * Runs the wave timeline once per frame. In phase 0 a row is read: column 1 becomes the next
   * phase and column 0 plus 15 its delay. When that delay runs out the phase spawns its pattern
   * and returns to 0; spawnTimer is still negative then, so the next row is read on the following
   * frame. Example: row {20, 3} sets phase 3 and spawnTimer 35, and the sweep spawns 36 frames
   * later.
   */
  void updatePhase() {
    spawnTimer--;
    if (spawnTimer < 0) {
      switch (phase) {
        case 0:
          phase = waveTable[waveIndex][1];
          spawnTimer = waveTable[waveIndex][0] + 15;
          waveIndex++;
          // The table repeats, so the timeline only stops at a phase 100 row.
          if (waveIndex >= waveTable.length) 
            waveIndex = 0;
          break;
        case 1:
          // Spawn heights are negative sprite heights so enemies start just above the view.
          spawnRandomPattern(0, -spriteSizes[0][1]);
          phase = 0;
          break;
        case 2:
          spawnLineOfEnemies(MathUtil.randomInt(0, 35), -spriteSizes[1][1]);
          phase = 0;
          break;
        case 3:
          spawnSweep(0, -spriteSizes[2][1]);
          phase = 0;
          break;
        case 4:
          spawnZigzag(MathUtil.randomInt(0, 166), -spriteSizes[9][1]);
          phase = 0;
          break;
        case 5:
          spawnSlash(0, 0);
          phase = 0;
          break;
        case 6:
          spawnArc(0, -spriteSizes[11][1]);
          phase = 0;
          break;
        case 7:
          spawnDrop(0, -spriteSizes[12][1]);
          phase = 0;
          break;
        case 8:
          spawnSideStrafe(0, -spriteSizes[13][1]);
          phase = 0;
          break;
        case 9:
          // Starts with the top half of its sprite above the top edge.
          spawnWideZigzag(0, -spriteSizes[23][1] / 2);
          phase = 0;
          break;
        case 10:
          spawnWeaponCarrier(MathUtil.randomInt(10, 88), -spriteSizes[17][1]);
          phase = 0;
          break;
        case 11:
          spawnBombCarrier(MathUtil.randomInt(10, 88), -spriteSizes[22][1]);
          phase = 0;
          break;
        case 12:
          // Each boss phase loads its own image into slot 18 and updates only that slot's size,
          // which spawnSpecial then reads to centre the boss.
          sprites[18] = canvas.loadImage("/enemy/s12.png");
          spriteSizes[18][0] = (byte) sprites[18].getWidth();
          spriteSizes[18][1] = (byte) sprites[18].getHeight();
          spawnSpecial((byte) 9);
          phase = 0;
          break;
        case 13:
          sprites[18] = canvas.loadImage("/enemy/s13.png");
          spriteSizes[18][0] = (byte) sprites[18].getWidth();
          spriteSizes[18][1] = (byte) sprites[18].getHeight();
          spawnSpecial((byte) 15);
          phase = 0;
          break;
        case 14:
          sprites[18] = canvas.loadImage("/enemy/s14.png");
          spriteSizes[18][0] = (byte) sprites[18].getWidth();
          spriteSizes[18][1] = (byte) sprites[18].getHeight();
          spawnSpecial((byte) 16);
          phase = 0;
          break;
        case 100:
          // 关卡结束：等待敌人清空后玩家飞出屏幕
          if (!stageClear) {
            // Assumes the stage is clear, then any live enemy other than kinds 11 and 12 undoes
            // that, and so does a game over. The check repeats every frame, because phase stays
            // 100 and spawnTimer stays negative.
            stageClear = true;
            waitTimer = 0;
            for (int i = 0; i < enemies.length; i++) {
              if (enemies[i].kind != 11 && enemies[i].kind != 12 && !enemies[i].inactive) {
                stageClear = false;
                break;
              }
            }
            if (Player.gameOver) stageClear = false;
          } else {
            // Holds for 80 frames after clearing before the exit starts.
            if (waitTimer < 80) {
              waitTimer++;
              break;
            }
            // Each frame input is cleared and the player moves up 5 pixels; once its bottom edge
            // is above the top, enemy images are released and the game changes state.
            canvas.clearKeys();
            GameScreen.bossDefeated = true;
            Player.posY -= 5;
            if (Player.posY + Player.spriteHeight < 0) {
              unloadEnemyImages();
              GameScreen.state = GameScreen.STATE_STAGE_CLEAR;
            }
          }
          break;
      }
    }
    // Counting from 60, bombActive clears on the 61st call.
    if (bombActive) {
      bombTimer--;
      if (bombTimer < 0) {
        bombActive = false;
      }
    }
  }
  
  /**
   * Collisions are not tested here; render does that after drawing.
   */
  void update() {
    player.update();
    scrollBackground();
    updatePhase();
    updateBullets(playerBullets);
    updateBullets(enemyBullets);
    updateEnemies(enemies);
  }
  
  /**
   * Common reset for regular enemies: explosion mode 1, segment 0 so startSegment begins at the
   * first waypoint pair, and the slot marked active.
   */
  public void resetCurrent() {
    currentEnemy.deathMode = 1;
    currentEnemy.dying = false;
    currentEnemy.inactive = false;
    currentEnemy.segment = 0;
    currentEnemy.deathFrame = 0;
  }
  
  /**
   * Picks one formation at random, fills each enemy's waypoints by hand and calls startSegment; if
   * the pool runs out, the remaining members are skipped. Patterns 0 and 1 fly three enemies from
   * a top corner to a low point and back out the way they came, 2 and 3 send three enemies toward
   * the top edge and on along that heading, and the last two send four enemies in file across y 20
   * and then down past the bottom.
   */
  public void spawnRandomPattern(int startX, int startY) {
    byte patternId = (byte) MathUtil.randomInt(0, 5);
    if (patternId == 0) {
      if (!acquireEnemy(3)) return;
      currentEnemy.waypoints[0][0] = -20;
      currentEnemy.waypoints[0][1] = -50;
      currentEnemy.waypoints[1][0] = 30;
      currentEnemy.waypoints[1][1] = 35;
      currentEnemy.waypoints[2][0] = -20;
      currentEnemy.waypoints[2][1] = -50;
      startSegment(currentEnemy);
      
      if (!acquireEnemy(3)) return;
      currentEnemy.waypoints[0][0] = 10;
      currentEnemy.waypoints[0][1] = -50;
      currentEnemy.waypoints[1][0] = 60;
      currentEnemy.waypoints[1][1] = 35;
      currentEnemy.waypoints[2][0] = 10;
      currentEnemy.waypoints[2][1] = -50;
      startSegment(currentEnemy);
      
      if (!acquireEnemy(3)) return;
      currentEnemy.waypoints[0][0] = -5;
      currentEnemy.waypoints[0][1] = -30;
      currentEnemy.waypoints[1][0] = 45;
      currentEnemy.waypoints[1][1] = 55;
      currentEnemy.waypoints[2][0] = -5;
      currentEnemy.waypoints[2][1] = -30;
      startSegment(currentEnemy);
    } else {
      if (patternId == 1) {
        if (!acquireEnemy(3)) return;
        currentEnemy.waypoints[0][0] = 140;
        currentEnemy.waypoints[0][1] = -50;
        currentEnemy.waypoints[1][0] = 90;
        currentEnemy.waypoints[1][1] = 35;
        currentEnemy.waypoints[2][0] = 140;
        currentEnemy.waypoints[2][1] = -50;
        startSegment(currentEnemy);
        
        if (!acquireEnemy(3)) return;
        currentEnemy.waypoints[0][0] = 110;
        currentEnemy.waypoints[0][1] = -50;
        currentEnemy.waypoints[1][0] = 60;
        currentEnemy.waypoints[1][1] = 35;
        currentEnemy.waypoints[2][0] = 110;
        currentEnemy.waypoints[2][1] = -50;
        startSegment(currentEnemy);
        
        if (!acquireEnemy(3)) return;
        currentEnemy.waypoints[0][0] = 125;
        currentEnemy.waypoints[0][1] = -30;
        currentEnemy.waypoints[1][0] = 75;
        currentEnemy.waypoints[1][1] = 55;
        currentEnemy.waypoints[2][0] = 125;
        currentEnemy.waypoints[2][1] = -30;
        startSegment(currentEnemy);
      } else {
        if (patternId == 2) {
          if (!acquireEnemy(2)) return;
          currentEnemy.waypoints[0][0] = -17;
          currentEnemy.waypoints[0][1] = -30;
          currentEnemy.waypoints[1][0] = 10;
          currentEnemy.waypoints[1][1] = 0;
          startSegment(currentEnemy);
          
          if (!acquireEnemy(2)) return;
          currentEnemy.waypoints[0][0] = 128;
          currentEnemy.waypoints[0][1] = -30;
          currentEnemy.waypoints[1][0] = 101;
          currentEnemy.waypoints[1][1] = 0;
          startSegment(currentEnemy);
          
          if (!acquireEnemy(2)) return;
          currentEnemy.waypoints[0][0] = 55;
          currentEnemy.waypoints[0][1] = -40;
          currentEnemy.waypoints[1][0] = 55;
          currentEnemy.waypoints[1][1] = 0;
          startSegment(currentEnemy);
        } else {
          if (patternId == 3) {
            if (!acquireEnemy(2)) return;
            currentEnemy.waypoints[0][0] = 55;
            currentEnemy.waypoints[0][1] = -30;
            currentEnemy.waypoints[1][0] = 40;
            currentEnemy.waypoints[1][1] = 0;
            startSegment(currentEnemy);
            
            if (!acquireEnemy(2)) return;
            currentEnemy.waypoints[0][0] = 55;
            currentEnemy.waypoints[0][1] = -30;
            currentEnemy.waypoints[1][0] = 70;
            currentEnemy.waypoints[1][1] = 0;
            startSegment(currentEnemy);
            
            if (!acquireEnemy(2)) return;
            currentEnemy.waypoints[0][0] = 55;
            currentEnemy.waypoints[0][1] = -40;
            currentEnemy.waypoints[1][0] = 55;
            currentEnemy.waypoints[1][1] = 0;
            startSegment(currentEnemy);
          } else if (patternId == 4) {
            for (int i = 0; i < 4; i++) {
              if (!acquireEnemy(3)) return;
              // Each enemy starts 30 pixels further left: i = 2 runs from (-62,20) to (38,20),
              // then to (41,130), so the four follow the same path one after another.
              currentEnemy.waypoints[0][0] = -2 - (i * 30);
              currentEnemy.waypoints[0][1] = 20;
              currentEnemy.waypoints[1][0] = currentEnemy.waypoints[0][0] + 100;
              currentEnemy.waypoints[1][1] = 20;
              currentEnemy.waypoints[2][0] = currentEnemy.waypoints[1][0] + 3;
              currentEnemy.waypoints[2][1] = 130;
              startSegment(currentEnemy);
            }
          } else { 
            for (int j = 0; j < 4; j++) {
              if (!acquireEnemy(3)) return;
              // Mirror of the pattern above: j = 1 runs from (160,20) to (43,20), then to
              // (41,130).
              currentEnemy.waypoints[0][0] = 130 + (j * 30);
              currentEnemy.waypoints[0][1] = 20;
              currentEnemy.waypoints[1][0] = currentEnemy.waypoints[0][0] - 117;
              currentEnemy.waypoints[1][1] = 20;
              currentEnemy.waypoints[2][0] = currentEnemy.waypoints[1][0] - 2;
              currentEnemy.waypoints[2][1] = 130;
              startSegment(currentEnemy);
            }
          }
        }
      }
    }
  }
  
  /**
   * Finds the first inactive slot, gives it the kind 0 stats with segCount segments and points
   * currentEnemy at it; returns false, leaving currentEnemy unchanged, when every slot is active.
   * The regular acquire methods below use the same search and differ only in the values they set.
   */
  boolean acquireEnemy(int segCount) {
    int index = 0;
    while (index < enemies.length) {
      if (enemies[index].inactive) {
        currentEnemy = enemies[index];
        currentEnemy.segmentCount = (byte) segCount;
        currentEnemy.layer = 0;
        currentEnemy.speed = 2;
        currentEnemy.hp = 10;
        currentEnemy.spriteIndex = 0;
        currentEnemy.kind = 0;
        // A random first delay staggers a formation's opening shots; later shots follow
        // fireInterval.
        currentEnemy.fireTimer = MathUtil.randomInt(10, 80);
        currentEnemy.fireInterval = 80;
        currentEnemy.cooldown = 100;
        currentEnemy.looping = false;
        currentEnemy.points = 10;
        resetCurrent();
        return true;
      } else {
        index++;
      }
    }
    return false;
  }
  
  /**
   * Three kind 1 enemies 35 pixels apart fall straight to y 130, each starting up to 50 pixels
   * above startY so they arrive unevenly. Kind 1 has no case in fireEnemyAttacks, so these do not
   * shoot.
   */
  public void spawnLineOfEnemies(int startX, int startY) {
    for (int i = 0; i < 3; i++) {
      if (!acquireLineEnemy()) return;
      currentEnemy.waypoints[0][0] = startX + (i * 35);
      currentEnemy.waypoints[0][1] = startY - MathUtil.randomInt(0, 50);
      currentEnemy.waypoints[1][0] = currentEnemy.waypoints[0][0];
      currentEnemy.waypoints[1][1] = 130;
      startSegment(currentEnemy);
    }
  }
  
  /**
   * Kind 1 is tougher (hp 40) and faster (speed 3) than kind 0.
   */
  boolean acquireLineEnemy() {
    int index = 0;
    while (index < enemies.length) {
      if (enemies[index].inactive) {
        currentEnemy = enemies[index];
        currentEnemy.segmentCount = 2;
        currentEnemy.hp = 40;
        currentEnemy.layer = 0;
        currentEnemy.speed = 3;
        currentEnemy.spriteIndex = 1;
        currentEnemy.kind = 1;
        currentEnemy.cooldown = 30;
        currentEnemy.damage = 5;
        currentEnemy.looping = false;
        currentEnemy.points = 15;
        resetCurrent();
        return true;
      } else {
        index++;
      }
    }
    return false;
  }
  
  /**
   * Enters from one top corner, crosses the view at y 30 and leaves by the other top corner; a
   * coin flip picks the side.
   */
  public void spawnSweep(int startX, int startY) {
    if (MathUtil.randomInt(0, 1) < 1) {
      if (!acquireSweepEnemy()) return;
      currentEnemy.waypoints[0][0] = -20;
      currentEnemy.waypoints[0][1] = startY;
      currentEnemy.waypoints[1][0] = 20;
      currentEnemy.waypoints[1][1] = 30;
      currentEnemy.waypoints[2][0] = 91;
      currentEnemy.waypoints[2][1] = 30;
      currentEnemy.waypoints[3][0] = 131;
      currentEnemy.waypoints[3][1] = startY;
      startSegment(currentEnemy);
    } else {
      if (!acquireSweepEnemy()) return;
      currentEnemy.waypoints[0][0] = 131;
      currentEnemy.waypoints[0][1] = startY;
      currentEnemy.waypoints[1][0] = 91;
      currentEnemy.waypoints[1][1] = 30;
      currentEnemy.waypoints[2][0] = 20;
      currentEnemy.waypoints[2][1] = 30;
      currentEnemy.waypoints[3][0] = -20;
      currentEnemy.waypoints[3][1] = startY;
      startSegment(currentEnemy);
    }
  }
  
  /**
   * Kind 2 fires an aimed bullet every 61 frames once its random first delay has passed.
   */
  boolean acquireSweepEnemy() {
    int index = 0;
    while (index < enemies.length) {
      if (enemies[index].inactive) {
        currentEnemy = enemies[index];
        currentEnemy.segmentCount = 4;
        currentEnemy.hp = 20;
        currentEnemy.layer = 0;
        currentEnemy.fireInterval = 60;
        currentEnemy.fireTimer = MathUtil.randomInt(10, 60);
        currentEnemy.speed = 2;
        currentEnemy.spriteIndex = 2;
        currentEnemy.kind = 2;
        currentEnemy.looping = false;
        currentEnemy.cooldown = 40;
        currentEnemy.points = 20;
        resetCurrent();
        return true;
      } else {
        index++;
      }
    }
    return false;
  }
  
  /**
   * Four waypoints alternate between x 0 and 111 while stepping down by 30, so the enemy zigzags
   * downward; after the last one it keeps its final heading until culled.
   */
  public void spawnZigzag(int startX, int startY) {
    if (MathUtil.randomInt(0, 1) == 0) {
      if (!acquireZigzagEnemy()) return;
      currentEnemy.waypoints[0][0] = 0;
      currentEnemy.waypoints[0][1] = startY;
      currentEnemy.waypoints[1][0] = 111;
      currentEnemy.waypoints[1][1] = 30;
      currentEnemy.waypoints[2][0] = 0;
      currentEnemy.waypoints[2][1] = 60;
      currentEnemy.waypoints[3][0] = 111;
      currentEnemy.waypoints[3][1] = 90;
      startSegment(currentEnemy);
    } else {
      if (!acquireZigzagEnemy()) return;
      currentEnemy.waypoints[0][0] = 111;
      currentEnemy.waypoints[0][1] = startY;
      currentEnemy.waypoints[1][0] = 0;
      currentEnemy.waypoints[1][1] = 30;
      currentEnemy.waypoints[2][0] = 111;
      currentEnemy.waypoints[2][1] = 60;
      currentEnemy.waypoints[3][0] = 0;
      currentEnemy.waypoints[3][1] = 90;
      startSegment(currentEnemy);
    }
  }
  /**
   * Kind 3 fires a pair of slanted bullets downward.
   */
  boolean acquireZigzagEnemy() {
    int index = 0;
    while (index < enemies.length) {
      if (enemies[index].inactive) {
        currentEnemy = enemies[index];
        currentEnemy.segmentCount = 4;
        currentEnemy.hp = 20;
        currentEnemy.layer = 0;
        currentEnemy.fireInterval = 50;
        currentEnemy.fireTimer = MathUtil.randomInt(20, 50);
        currentEnemy.speed = 2;
        currentEnemy.spriteIndex = 9;
        currentEnemy.kind = 3;
        currentEnemy.looping = false;
        currentEnemy.cooldown = 40;
        currentEnemy.points = 40;
        resetCurrent();
        return true;
      } else {
        index++;
      }
    }
    return false;
  }
  
  /**
   * Rises from the bottom edge toward the top edge between two random x values, then keeps that
   * heading up and out of view.
   */
  public void spawnSlash(int startX, int startY) {
    if (!acquireSlashEnemy()) return;
    currentEnemy.waypoints[0][0] = MathUtil.randomInt(0, 111);
    currentEnemy.waypoints[0][1] = GameScreen.screenHeight;
    currentEnemy.waypoints[1][0] = MathUtil.randomInt(0, 111);
    currentEnemy.waypoints[1][1] = 0;
    startSegment(currentEnemy);
  }
  
  boolean acquireSlashEnemy() {
    int index = 0;
    while (index < enemies.length) {
      if (enemies[index].inactive) {
        currentEnemy = enemies[index];
        currentEnemy.segmentCount = 2;
        currentEnemy.hp = 40;
        currentEnemy.layer = 0;
        currentEnemy.fireInterval = 60;
        currentEnemy.fireTimer = MathUtil.randomInt(40, 60);
        currentEnemy.speed = 2;
        currentEnemy.spriteIndex = 10;
        currentEnemy.kind = 4;
        currentEnemy.looping = false;
        currentEnemy.cooldown = 40;
        currentEnemy.points = 50;
        resetCurrent();
        return true;
      } else {
        index++;
      }
    }
    return false;
  }
  
  /**
   * A V-shaped pass: down from one side to (55,100) and back up to the other side.
   */
  public void spawnArc(int startX, int startY) {
    if (MathUtil.randomInt(0, 1) == 0) {
      if (!acquireArcEnemy()) return;
      currentEnemy.waypoints[0][0] = -17;
      currentEnemy.waypoints[0][1] = startY;
      currentEnemy.waypoints[1][0] = 55;
      currentEnemy.waypoints[1][1] = 100;
      currentEnemy.waypoints[2][0] = 128;
      currentEnemy.waypoints[2][1] = startY;
      startSegment(currentEnemy);
    } else {
      if (!acquireArcEnemy()) return;
      currentEnemy.waypoints[0][0] = 128;
      currentEnemy.waypoints[0][1] = startY;
      currentEnemy.waypoints[1][0] = 55;
      currentEnemy.waypoints[1][1] = 100;
      currentEnemy.waypoints[2][0] = -17;
      currentEnemy.waypoints[2][1] = startY;
      startSegment(currentEnemy);
    }
  }
  
  boolean acquireArcEnemy() {
    int index = 0;
    while (index < enemies.length) {
      if (enemies[index].inactive) {
        currentEnemy = enemies[index];
        currentEnemy.segmentCount = 3;
        currentEnemy.hp = 60;
        currentEnemy.layer = 0;
        currentEnemy.fireInterval = 60;
        currentEnemy.fireTimer = MathUtil.randomInt(20, 60);
        currentEnemy.speed = 2;
        currentEnemy.spriteIndex = 11;
        currentEnemy.kind = 5;
        currentEnemy.looping = false;
        currentEnemy.cooldown = 40;
        currentEnemy.points = 80;
        resetCurrent();
        return true;
      } else {
        index++;
      }
    }
    return false;
  }
  
  /**
   * Descends at a random x to y 10; kind 6 loops, so afterwards it keeps hopping to random points
   * in the top band until destroyed.
   */
  public void spawnDrop(int startX, int startY) {
    if (!acquireDropEnemy()) return;
    currentEnemy.waypoints[0][0] = MathUtil.randomInt(20, 80);
    currentEnemy.waypoints[0][1] = startY;
    currentEnemy.waypoints[1][0] = currentEnemy.waypoints[0][0];
    currentEnemy.waypoints[1][1] = 10;
    startSegment(currentEnemy);
  }
  
  boolean acquireDropEnemy() {
    int index = 0;
    while (index < enemies.length) {
      if (enemies[index].inactive) {
        currentEnemy = enemies[index];
        currentEnemy.segmentCount = 3;
        currentEnemy.hp = 70;
        currentEnemy.layer = 0;
        currentEnemy.fireInterval = 70;
        currentEnemy.fireTimer = MathUtil.randomInt(30, 70);
        currentEnemy.speed = 2;
        currentEnemy.spriteIndex = 12;
        currentEnemy.kind = 6;
        currentEnemy.looping = true;
        currentEnemy.cooldown = 40;
        currentEnemy.points = 110;
        resetCurrent();
        return true;
      } else {
        index++;
      }
    }
    return false;
  }
  
  /**
   * Runs down one side to y 106, across the bottom and up to the opposite top corner.
   */
  public void spawnSideStrafe(int startX, int startY) {
    if (!acquireSideEnemy()) return;
    if (MathUtil.randomInt(1) == 0) {
      currentEnemy.waypoints[0][0] = 0;
      currentEnemy.waypoints[0][1] = startY;
      currentEnemy.waypoints[1][0] = 0;
      currentEnemy.waypoints[1][1] = 106;
      currentEnemy.waypoints[2][0] = 108;
      currentEnemy.waypoints[2][1] = 106;
      currentEnemy.waypoints[3][0] = 110;
      currentEnemy.waypoints[3][1] = 0;
    } else {
      currentEnemy.waypoints[0][0] = 111;
      currentEnemy.waypoints[0][1] = startY;
      currentEnemy.waypoints[1][0] = 111;
      currentEnemy.waypoints[1][1] = 106;
      currentEnemy.waypoints[2][0] = 2;
      currentEnemy.waypoints[2][1] = 106;
      currentEnemy.waypoints[3][0] = 0;
      currentEnemy.waypoints[3][1] = 0;
    }
    startSegment(currentEnemy);
  }
  
  boolean acquireSideEnemy() {
    int index = 0;
    while (index < enemies.length) {
      if (enemies[index].inactive) {
        currentEnemy = enemies[index];
        currentEnemy.segmentCount = 4;
        currentEnemy.hp = 70;
        currentEnemy.layer = 0;
        currentEnemy.fireInterval = 70;
        currentEnemy.fireTimer = MathUtil.randomInt(20, 70);
        currentEnemy.speed = 2;
        currentEnemy.spriteIndex = 13;
        currentEnemy.kind = 7;
        currentEnemy.looping = false;
        currentEnemy.cooldown = 40;
        currentEnemy.points = 140;
        resetCurrent();
        return true;
      } else {
        index++;
      }
    }
    return false;
  }
  
  /**
   * All eight waypoints share startY, so the enemy sweeps back and forth between x 0 and 113; kind
   * 14 also sinks itself and its waypoints one pixel per frame in updateEnemyMovement, turning the
   * sweep into a descending zigzag.
   */
  public void spawnWideZigzag(int startX, int startY) {
    if (!acquireWideEnemy()) return;
    if (MathUtil.randomInt(0, 1) == 0) {
      currentEnemy.waypoints[0][0] = MathUtil.randomInt(0, 30);
      currentEnemy.waypoints[0][1] = startY;
      currentEnemy.waypoints[1][0] = 113;
      currentEnemy.waypoints[1][1] = startY;
      currentEnemy.waypoints[2][0] = 0;
      currentEnemy.waypoints[2][1] = startY;
      currentEnemy.waypoints[3][0] = 113;
      currentEnemy.waypoints[3][1] = startY;
      currentEnemy.waypoints[4][0] = 0;
      currentEnemy.waypoints[4][1] = startY;
      currentEnemy.waypoints[5][0] = 113;
      currentEnemy.waypoints[5][1] = startY;
      currentEnemy.waypoints[6][0] = 0;
      currentEnemy.waypoints[6][1] = startY;
      currentEnemy.waypoints[7][0] = 113;
      currentEnemy.waypoints[7][1] = startY;
    } else {
      currentEnemy.waypoints[0][0] = MathUtil.randomInt(83, 113);
      currentEnemy.waypoints[0][1] = startY;
      currentEnemy.waypoints[1][0] = 0;
      currentEnemy.waypoints[1][1] = startY;
      currentEnemy.waypoints[2][0] = 113;
      currentEnemy.waypoints[2][1] = startY;
      currentEnemy.waypoints[3][0] = 0;
      currentEnemy.waypoints[3][1] = startY;
      currentEnemy.waypoints[4][0] = 113;
      currentEnemy.waypoints[4][1] = startY;
      currentEnemy.waypoints[5][0] = 0;
      currentEnemy.waypoints[5][1] = startY;
      currentEnemy.waypoints[6][0] = 113;
      currentEnemy.waypoints[6][1] = startY;
      currentEnemy.waypoints[7][0] = 0;
      currentEnemy.waypoints[7][1] = startY;
    }
    startSegment(currentEnemy);
  }
  
  boolean acquireWideEnemy() {
    int index = 0;
    while (index < enemies.length) {
      if (enemies[index].inactive) {
        currentEnemy = enemies[index];
        currentEnemy.segmentCount = 8;
        currentEnemy.hp = 120;
        currentEnemy.layer = 0;
        currentEnemy.fireInterval = 60;
        currentEnemy.fireTimer = 10;
        currentEnemy.speed = (byte) MathUtil.randomInt(2, 3);
        currentEnemy.spriteIndex = 23;
        currentEnemy.kind = 14;
        currentEnemy.looping = false;
        currentEnemy.cooldown = 40;
        currentEnemy.points = 110;
        resetCurrent();
        return true;
      } else {
        index++;
      }
    }
    return false;
  }
  
  /**
   * Drops to y 20 and then roams; itemSprite and itemKind are what dropItem turns it into after
   * its explosion, here a kind 12 item.
   */
  public void spawnWeaponCarrier(int startX, int startY) {
    if (!acquireWeaponCarrier()) return;
    currentEnemy.waypoints[0][0] = startX;
    currentEnemy.waypoints[0][1] = startY;
    currentEnemy.waypoints[1][0] = currentEnemy.waypoints[0][0];
    currentEnemy.waypoints[1][1] = 20;
    currentEnemy.itemSprite = 20;
    currentEnemy.itemKind = 12;
    startSegment(currentEnemy);
  }
  
  /**
   * Unlike the regular acquire methods this never fails: with no free slot it overwrites slot 0,
   * whatever it holds.
   */
  boolean acquireWeaponCarrier() {
    for (int i = 0; i < enemies.length; i++) {
      if (enemies[i].inactive) {
        currentEnemy = enemies[i];
        configureWeaponCarrier();
        return true;
      }
    }
    currentEnemy = enemies[0];
    configureWeaponCarrier();
    return true;
  }
  
  /**
   * Sets every field itself instead of calling resetCurrent because it needs deathMode 2, which
   * makes drawExplosion drop an item.
   */
  void configureWeaponCarrier() {
    currentEnemy.segment = 0;
    currentEnemy.segmentCount = 3;
    currentEnemy.hp = 120;
    currentEnemy.layer = 0;
    currentEnemy.deathFrame = 0;
    currentEnemy.fireInterval = 110;
    currentEnemy.fireTimer = 80;
    currentEnemy.speed = 2;
    currentEnemy.spriteIndex = 17;
    currentEnemy.kind = 8;
    currentEnemy.looping = true;
    currentEnemy.cooldown = 60;
    currentEnemy.dying = false;
    currentEnemy.inactive = false;
    currentEnemy.points = 200;
    currentEnemy.deathMode = 2;
  }
  
  /**
   * Same flow as spawnWeaponCarrier, but the carrier is kind 13 and leaves a kind 11 item.
   */
  public void spawnBombCarrier(int startX, int startY) {
    if (!acquireBombCarrier()) return;
    currentEnemy.waypoints[0][0] = startX;
    currentEnemy.waypoints[0][1] = startY;
    currentEnemy.waypoints[1][0] = currentEnemy.waypoints[0][0];
    currentEnemy.waypoints[1][1] = 20;
    currentEnemy.itemSprite = 19;
    currentEnemy.itemKind = 11;
    startSegment(currentEnemy);
  }
  
  /**
   * Falls back to slot 0 like acquireWeaponCarrier.
   */
  boolean acquireBombCarrier() {
    for (int i = 0; i < enemies.length; i++) {
      if (enemies[i].inactive) {
        currentEnemy = enemies[i];
        configureBombCarrier();
        return true;
      }
    }
    currentEnemy = enemies[0];
    configureBombCarrier();
    return true;
  }
  
  void configureBombCarrier() {
    currentEnemy.segment = 0;
    currentEnemy.segmentCount = 3;
    currentEnemy.hp = 100;
    currentEnemy.layer = 0;
    currentEnemy.deathFrame = 0;
    currentEnemy.fireInterval = 60;
    currentEnemy.fireTimer = MathUtil.randomInt(20, 60);
    currentEnemy.speed = 2;
    currentEnemy.spriteIndex = 22;
    currentEnemy.kind = 13;
    currentEnemy.looping = true;
    currentEnemy.cooldown = 60;
    currentEnemy.dying = false;
    currentEnemy.inactive = false;
    currentEnemy.points = 200;
    currentEnemy.deathMode = 2;
  }
  
  /**
   * Centres the boss at (176 - width) / 2 and brings it from just above the top edge down to its
   * own height less 10, after which it loops. Example: a 60 by 40 sprite starts at (58,-34) and
   * reaches y 30 before roaming.
   */
  public void spawnSpecial(byte bossType) {
    if (!acquireSpecialEnemy(bossType)) return;
    currentEnemy.waypoints[0][0] = (176 - spriteSizes[18][0]) / 2;
    currentEnemy.waypoints[0][1] = -spriteSizes[18][1] + 6;
    currentEnemy.waypoints[1][0] = currentEnemy.waypoints[0][0];
    currentEnemy.waypoints[1][1] = spriteSizes[18][1] - 10;
    startSegment(currentEnemy);
    bossSpawned = true;
  }
  
  /**
   * bossType becomes the enemy kind (9, 15 or 16 from updatePhase) before configureBoss reads it
   * to pick stats; with no free slot, slot 0 is taken.
   */
  boolean acquireSpecialEnemy(byte bossType) {
    for (int i = 0; i < enemies.length; i++) {
      if (enemies[i].inactive) {
        currentEnemy = enemies[i];
        currentEnemy.kind = bossType;
        configureBoss();
        return true;
      }
    }
    currentEnemy = enemies[0];
    currentEnemy.kind = bossType;
    configureBoss();
    return true;
  }
  
  /**
   * Kind 16 gets hp 2500, kind 15 hp 2000 and any other kind hp 1500, with points to match. The
   * static Enemy fields phaseCount, pulseTimer, pulseInterval, retreating and hiding drive the
   * boss cycle in updateEnemyMovement and are reset here because they are shared, not per enemy.
   * deathMode 3 exempts the boss from hits while hiding or retreating and ends the whole wave when
   * it explodes.
   */
  void configureBoss() {
    currentEnemy.segment = 0;
    currentEnemy.segmentCount = 3;
    currentEnemy.layer = 0;
    currentEnemy.deathFrame = 0;
    currentEnemy.fireInterval = 30;
    currentEnemy.fireTimer = 25;
    if (currentEnemy.kind == 16) {
      currentEnemy.speed = 3;
      currentEnemy.points = 4000;
      currentEnemy.hp = 2500;
    } else if (currentEnemy.kind == 15) {
      currentEnemy.speed = 2;
      currentEnemy.points = 3000;
      currentEnemy.hp = 2000;
    } else {
      currentEnemy.speed = 2;
      currentEnemy.points = 2000;
      currentEnemy.hp = 1500;
    }
    // bossHp and bossMaxHp start equal; checkCollisions lowers bossHp on each hit.
    bossHp = currentEnemy.hp;
    bossMaxHp = bossHp;
    currentEnemy.spriteIndex = 18;
    currentEnemy.looping = true;
    currentEnemy.cooldown = 400;
    currentEnemy.dying = false;
    currentEnemy.inactive = false;
    currentEnemy.shield = true;
    Enemy.phaseCount = 16;
    Enemy.pulseTimer = 6;
    Enemy.pulseInterval = 6;
    Enemy.retreating = false;
    Enemy.hiding = false;
    currentEnemy.counter = 0;
    currentEnemy.secondaryCounter = 0;
    currentEnemy.deathMode = 3;
  }
  
  /**
   * Layer 1 is drawn before layer 0 so layer 0 appears on top; collisions run last, on the
   * positions just drawn.
   */
  public void render(Graphics g) {
    drawBackground(g);
    drawEnemies(enemies, 1, g);
    drawEnemies(enemies, 0, g);
    drawBullets(playerBullets, g);
    drawBullets(enemyBullets, g);
    player.renderFrame(g);
    checkCollisions();
  }
  
  /**
   * Player bullets are tested against enemies first; then either items alone are picked up (while
   * invincible or bombing) or enemy bullets and enemy bodies are tested against the player's hit
   * box. Items, kinds 11 and 12, ignore bullets, and each bullet damages at most one enemy.
   */
  void checkCollisions() {
    for (int i = 0; i < playerBullets.length; i++) {
      if (!playerBullets[i].inactive) {
        shapeW = spriteSizes[playerBullets[i].spriteIndex][0];
        shapeH = spriteSizes[playerBullets[i].spriteIndex][1];
        for (int j = 0; j < enemies.length; j++) {
          if (!enemies[j].inactive && !enemies[j].dying && enemies[j].kind != 11 && enemies[j].kind != 12) {
            if (enemies[j].deathMode == 3 && (Enemy.hiding || Enemy.retreating))
              continue;
            // Example: a 16 by 16 enemy at (50,20) has hitW 4, so a bullet must overlap x 54..62
            // and y 24..32.
            hitW = spriteSizes[enemies[j].spriteIndex][0] / 4;
            hitH = spriteSizes[enemies[j].spriteIndex][1] / 4;
            if (enemies[j].posX + hitW <= playerBullets[i].posX + shapeW && 
                enemies[j].posY + hitH <= playerBullets[i].posY + shapeH && 
                enemies[j].posX + hitW * 3 >= playerBullets[i].posX && 
                enemies[j].posY + hitH * 3 >= playerBullets[i].posY) {
              playerBullets[i].inactive = true;
              // Score is added once, on the hit that takes hp to zero or below; the enemy is then
              // dying and skipped by later bullets.
              if (enemies[j].hp > 0) {
                enemies[j].hp -= playerBullets[i].damage;
                if (enemies[j].hp <= 0) {
                  enemies[j].dying = true;
                  player.addScore(enemies[j].points);
                }
              }
              // For the boss the shared bossHp mirrors its hp, never below 0.
              if (enemies[j].deathMode == 3) {
                bossHp = enemies[j].hp;
                if (bossHp < 0) bossHp = 0;
              }
              // Stops after the first enemy hit because the bullet is spent.
              break;
            }
          }
        }
      }
    }
    // While invincible or during a bomb, enemy bullets and body contact do nothing; only items are
    // picked up, using a 2-pixel inset on the enemy box.
    if (Player.invincible || bombActive) {
      player.updateHitBox();
      for (int k = 0; k < enemies.length; k++) {
        if (!enemies[k].inactive && !enemies[k].dying && enemies[k].layer != 1) {
          shapeW = spriteSizes[enemies[k].spriteIndex][0];
          shapeH = spriteSizes[enemies[k].spriteIndex][1];
          if (enemies[k].posX + 2 <= Player.hitBox[0] + Player.hitBox[2] && 
              enemies[k].posY + 2 <= Player.hitBox[1] + Player.hitBox[3] && 
              enemies[k].posX + shapeW - 2 >= Player.hitBox[0] && 
              enemies[k].posY + shapeH - 2 >= Player.hitBox[1]) {
            if (enemies[k].kind == 11 || enemies[k].kind == 12) {
              player.collectItem(enemies[k].kind);
              enemies[k].inactive = true;
            }
          }
        }
      }
    } else {
      // Enemy bullets use their full sprite box against the player's hit box, read as x, y, width
      // and height from hitBox[0..3].
      player.updateHitBox();
      for (int i = 0; i < enemyBullets.length; i++) {
        if (!enemyBullets[i].inactive) {
          shapeW = spriteSizes[enemyBullets[i].spriteIndex][0];
          shapeH = spriteSizes[enemyBullets[i].spriteIndex][1];
          if (enemyBullets[i].posX <= Player.hitBox[0] + Player.hitBox[2] && 
              enemyBullets[i].posY <= Player.hitBox[1] + Player.hitBox[3] && 
              enemyBullets[i].posX + shapeW >= Player.hitBox[0] && 
              enemyBullets[i].posY + shapeH >= Player.hitBox[1]) {
            enemyBullets[i].inactive = true;
            player.takeDamage(enemyBullets[i].damage);
          }
        }
      }
      // Body contact uses a 3-pixel inset; touching an item collects it unless the player is
      // animating, and touching any other enemy deals 1000 damage while health is above 0.
      for (int j = 0; j < enemies.length; j++) {
        if (!enemies[j].inactive && !enemies[j].dying && enemies[j].layer != 1) {
          shapeW = spriteSizes[enemies[j].spriteIndex][0];
          shapeH = spriteSizes[enemies[j].spriteIndex][1];
          if (enemies[j].posX + 3 <= Player.hitBox[0] + Player.hitBox[2] && 
              enemies[j].posY + 3 <= Player.hitBox[1] + Player.hitBox[3] && 
              enemies[j].posX + shapeW - 3 >= Player.hitBox[0] && 
              enemies[j].posY + shapeH - 3 >= Player.hitBox[1]) {
            if (enemies[j].kind == 11 || enemies[j].kind == 12) {
              if (!Player.animating) {
                player.collectItem(enemies[j].kind);
                enemies[j].inactive = true;
              }
            } else if (Player.health > 0) {
              player.takeDamage(1000);
            }
          }
        }
      }
    }
  }
  
  /**
   * Spends a bomb only when ammo remains, the game is not over, no bomb is running and the player
   * is not animating; enemy bullets vanish at once, and fireEnemyAttacks holds fire while the bomb
   * lasts.
   */
  void useBomb() {
    if (Player.ammo > 0 && !Player.gameOver && !bombActive && !Player.animating) {
      Player.ammo--;
      bombActive = true;
      bombTimer = 60;
      for (int i = 0; i < enemyBullets.length; i++)
        enemyBullets[i].inactive = true;
    }
  }
  
  /**
   * Turns a destroyed carrier into its item in the same slot. The item is centred on the carrier's
   * sprite, gets a one-pixel first segment and loops, so it wanders to random points on screen.
   * Example: a 24-pixel-wide carrier at x 40 and an 8-pixel item give x 40 + 12 - 4 = 48.
   */
  void dropItem(Enemy enemy) {
    enemy.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[enemy.itemSprite][0] / 2;
    enemy.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1] / 2 - spriteSizes[enemy.itemSprite][1] / 2;
    enemy.waypoints[1][0] = enemy.waypoints[0][0] + 1;
    enemy.waypoints[1][1] = enemy.waypoints[0][1] + 1;
    enemy.segment = 0;
    enemy.segmentCount = 3;
    enemy.layer = 0;
    enemy.speed = 1;
    enemy.spriteIndex = enemy.itemSprite;
    enemy.kind = enemy.itemKind;
    enemy.dying = false;
    enemy.inactive = false;
    enemy.looping = true;
    // currentEnemy is the enemy passed in when drawExplosion calls this, so the item's own timer
    // is set; kinds 11 and 12 count it down in both updateEnemyMovement and fireEnemyAttacks, so
    // 300 lasts about 150 frames before looping stops.
    currentEnemy.fireTimer = 300;
    startSegment(enemy);
  }
  
  /**
   * Advances to the next waypoint pair and sets the per-frame steps toward it. On reaching
   * segmentCount it returns before touching the steps, so the object keeps its last heading;
   * enemies and bullets rely on this to fly past their final waypoint until culled. Each step is a
   * whole-pixel part plus a hundredths part, both non-negative until the direction flags at the
   * end negate the whole parts.
   */
  void startSegment(Bullet bullet) {
    bullet.segment++;
    if (bullet.segment == bullet.segmentCount) return;
    bullet.moveSpeed = bullet.speed;
    bullet.fracX = 0;
    bullet.fracY = 0;
    deltaX = bullet.waypoints[bullet.segment][0] - bullet.waypoints[bullet.segment - 1][0];
    deltaY = bullet.waypoints[bullet.segment][1] - bullet.waypoints[bullet.segment - 1][1];
    bullet.posX = (short) bullet.waypoints[bullet.segment - 1][0];
    bullet.posY = (short) bullet.waypoints[bullet.segment - 1][1];
    bullet.targetX = (short) bullet.waypoints[bullet.segment][0];
    bullet.targetY = (short) bullet.waypoints[bullet.segment][1];
    // A zero-length segment gets zero steps, and reachedSegmentEnd treats it as finished at once;
    // the boss uses this to stand still.
    if (deltaY == 0 && deltaX == 0) {
      bullet.stepX = 0;
      bullet.fracStepX = 0;
      bullet.stepY = 0;
      bullet.fracStepY = 0;
      return;
    }
    if (deltaX < 0) deltaX *= -1;
    // Only downward movement gets one extra unit of speed, because the y sign is checked before
    // the value is made positive.
    if (deltaY < 0) 
      deltaY *= -1;
    else if (deltaY > 0) 
      bullet.moveSpeed++;
    // Straight horizontal or vertical moves put the whole speed on one axis with no fraction.
    if (deltaY == 0) {
      bullet.stepX = (short) bullet.moveSpeed;
      bullet.fracStepX = 0;
      bullet.stepY = 0;
      bullet.fracStepY = 0;
    } else if (deltaX == 0) {
      bullet.stepX = 0;
      bullet.fracStepX = 0;
      bullet.stepY = (short) bullet.moveSpeed;
      bullet.fracStepY = 0;
    } else {
      // 以1/100像素为单位的定点速度分量
      scale = 100 * 100;
      // Speed is split along the direction in hundredths of a pixel. Example: deltaX 30, deltaY 40
      // and speed 2 plus 1 for moving down: distance is the square root of 25,000,000, 5000, so
      // velocityX = 30 * 10000 * 3 / 5000 = 180 and velocityY = 240, giving 1 px + 80 and 2 px +
      // 40 hundredths per frame. The int arithmetic stays in range only while deltaX² + deltaY² is
      // below about 214,748.
      distance = MathUtil.sqrt(deltaY * deltaY * scale + deltaX * deltaX * scale);
      velocityX = deltaX * scale * bullet.moveSpeed / distance;
      velocityY = deltaY * scale * bullet.moveSpeed / distance;
      bullet.stepX = (short) (velocityX / 100);
      bullet.fracStepX = (short) (velocityX % 100);
      bullet.stepY = (short) (velocityY / 100);
      bullet.fracStepY = (short) (velocityY % 100);
    }
    bullet.movingLeft = false;
    bullet.movingUp = false;
    // Direction is applied last: the whole steps are negated, and movingLeft and movingUp tell
    // moveBullet which way to carry the fraction.
    if (bullet.posX > bullet.targetX) {
      bullet.stepX = (short) (bullet.stepX * -1);
      bullet.movingLeft = true;
    }
    if (bullet.posY > bullet.targetY) {
      bullet.stepY = (short) (bullet.stepY * -1);
      bullet.movingUp = true;
    }
  }
  
  /**
   * Adds the whole step each frame and accumulates the hundredths; once a fraction passes 100, one
   * extra pixel is added in the travel direction and the remainder kept. With stepX 1 and
   * fracStepX 80 the fraction goes 80, then 160 (one extra pixel, leaving 60), then 140, and so
   * on. Enemy objects are moved here too, passed as Bullets.
   */
  void moveBullet(Bullet bullet) {
    bullet.posX = (short) (bullet.posX + bullet.stepX);
    bullet.posY = (short) (bullet.posY + bullet.stepY);
    bullet.fracX = (short) (bullet.fracX + bullet.fracStepX);
    bullet.fracY = (short) (bullet.fracY + bullet.fracStepY);
    if (bullet.fracX > 100) {
      if (bullet.movingLeft)
        bullet.posX = (short) (bullet.posX - 1);
      else
        bullet.posX = (short) (bullet.posX + 1);
      bullet.fracX %= 100;
    }
    if (bullet.fracY > 100) {
      if (bullet.movingUp)
        bullet.posY = (short) (bullet.posY - 1);
      else
        bullet.posY = (short) (bullet.posY + 1);
      bullet.fracY %= 100;
    }
  }
  
  /**
   * Moves each active bullet and deactivates it once its sprite lies wholly outside the bounds;
   * bullets never test for reaching a waypoint, so waypoint 1 only sets their heading.
   */
  void updateBullets(Bullet[] bullets) {
    for (index = 0; index < bullets.length; index++) {
      tmpBullet = bullets[index];
      if (!tmpBullet.inactive) {
        moveBullet(tmpBullet);
        if (tmpBullet.posX + spriteSizes[tmpBullet.spriteIndex][0] < minX || 
            tmpBullet.posX > maxX || 
            tmpBullet.posY + spriteSizes[tmpBullet.spriteIndex][1] < minY || 
            tmpBullet.posY > maxY)
          tmpBullet.inactive = true;
      }
    }
  }
  
  /**
   * Anchor 0 places the sprite's top-left corner at the bullet position.
   */
  void drawBullets(Bullet[] bullets, Graphics g) {
    for (index = 0; index < bullets.length; index++) {
      tmpBullet = bullets[index];
      if (!tmpBullet.inactive) {
        g.drawImage(sprites[tmpBullet.spriteIndex], tmpBullet.posX, tmpBullet.posY, 0);
      }
    }
  }
  
  /**
   * Counts fireTimer down while it is positive and fires on the first call at zero, resetting it
   * to fireInterval, so shots come every fireInterval + 1 calls (81 for kind 0). Kind 8 skips the
   * early return and times its bursts from the countdown itself. A running bomb holds fire with
   * the timer left at 0, so the shot comes right after. Kinds with no case, such as 1, 14 and 15,
   * do not shoot.
   */
  void fireEnemyAttacks(Enemy enemy) {
    // Dying enemies never fire.
    if (enemy.dying) return;
    if (enemy.fireTimer > 0) {
      enemy.fireTimer--;
      if (enemy.kind != 8) return;
    }
    if (bombActive) return;
    if (enemy.fireTimer == 0) enemy.fireTimer = enemy.fireInterval;
    switch (enemy.kind) {
      case 0:
        if (!acquireBullet(1, 10, 16)) return;
        // The bullet starts at the enemy centre, shifted left by half the bullet width, and heads
        // for the player's centre, flying on past it until culled.
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1] / 2;
        tmpBullet.waypoints[1][0] = player.getCenterX();
        tmpBullet.waypoints[1][1] = player.getCenterY();
        startSegment(tmpBullet);
        break;
      case 2:
        if (!acquireBullet(2, 10, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1] / 2;
        tmpBullet.waypoints[1][0] = player.getCenterX();
        tmpBullet.waypoints[1][1] = player.getCenterY();
        startSegment(tmpBullet);
        break;
      case 3:
        // Two bullets slanted 4 pixels left and right over 15 down, starting at the enemy's bottom
        // edge.
        if (!acquireBullet(1, 20, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1];
        tmpBullet.waypoints[1][0] = tmpBullet.waypoints[0][0] - 4;
        tmpBullet.waypoints[1][1] = tmpBullet.waypoints[0][1] + 15;
        startSegment(tmpBullet);
        if (!acquireBullet(1, 20, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1];
        tmpBullet.waypoints[1][0] = tmpBullet.waypoints[0][0] + 4;
        tmpBullet.waypoints[1][1] = tmpBullet.waypoints[0][1] + 15;
        startSegment(tmpBullet);
        break;
      case 4:
        if (!acquireBullet(2, 10, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1] / 2;
        tmpBullet.waypoints[1][0] = player.getCenterX();
        tmpBullet.waypoints[1][1] = player.getCenterY();
        startSegment(tmpBullet);
        break;
      case 5:
        if (!acquireBullet(2, 10, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1] / 2;
        tmpBullet.waypoints[1][0] = player.getCenterX();
        tmpBullet.waypoints[1][1] = player.getCenterY();
        startSegment(tmpBullet);
        break;
      case 6:
        // Four bullets fan downward: two steep at 4 pixels either side over 10 down, and two flat
        // at 12 either side over 8 down.
        if (!acquireBullet(2, 10, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1];
        tmpBullet.waypoints[1][0] = tmpBullet.waypoints[0][0] - 12;
        tmpBullet.waypoints[1][1] = tmpBullet.waypoints[0][1] + 8;
        startSegment(tmpBullet);
        if (!acquireBullet(2, 10, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1];
        tmpBullet.waypoints[1][0] = tmpBullet.waypoints[0][0] - 4;
        tmpBullet.waypoints[1][1] = tmpBullet.waypoints[0][1] + 10;
        startSegment(tmpBullet);
        if (!acquireBullet(2, 10, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1];
        tmpBullet.waypoints[1][0] = tmpBullet.waypoints[0][0] + 4;
        tmpBullet.waypoints[1][1] = tmpBullet.waypoints[0][1] + 10;
        startSegment(tmpBullet);
        if (!acquireBullet(2, 10, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1];
        tmpBullet.waypoints[1][0] = tmpBullet.waypoints[0][0] + 12;
        tmpBullet.waypoints[1][1] = tmpBullet.waypoints[0][1] + 8;
        startSegment(tmpBullet);
        break;
      case 7:
        if (!acquireBullet(2, 10, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1] / 2;
        tmpBullet.waypoints[1][0] = player.getCenterX();
        tmpBullet.waypoints[1][1] = player.getCenterY();
        startSegment(tmpBullet);
        break;
      case 13:
        // Eight bullets in the eight compass directions, aimed 10 pixels out from the enemy
        // centre.
        if (!acquireBullet(3, 10, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1] / 2;
        tmpBullet.waypoints[1][0] = tmpBullet.waypoints[0][0];
        tmpBullet.waypoints[1][1] = tmpBullet.waypoints[0][1] + 10;
        startSegment(tmpBullet);
        if (!acquireBullet(3, 10, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1] / 2;
        tmpBullet.waypoints[1][0] = tmpBullet.waypoints[0][0] + 10;
        tmpBullet.waypoints[1][1] = tmpBullet.waypoints[0][1] + 10;
        startSegment(tmpBullet);
        if (!acquireBullet(3, 10, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1] / 2;
        tmpBullet.waypoints[1][0] = tmpBullet.waypoints[0][0] + 10;
        tmpBullet.waypoints[1][1] = tmpBullet.waypoints[0][1];
        startSegment(tmpBullet);
        if (!acquireBullet(3, 10, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1] / 2;
        tmpBullet.waypoints[1][0] = tmpBullet.waypoints[0][0] + 10;
        tmpBullet.waypoints[1][1] = tmpBullet.waypoints[0][1] - 10;
        startSegment(tmpBullet);
        if (!acquireBullet(3, 10, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1] / 2;
        tmpBullet.waypoints[1][0] = tmpBullet.waypoints[0][0];
        tmpBullet.waypoints[1][1] = tmpBullet.waypoints[0][1] - 10;
        startSegment(tmpBullet);
        if (!acquireBullet(3, 10, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1] / 2;
        tmpBullet.waypoints[1][0] = tmpBullet.waypoints[0][0] - 10;
        tmpBullet.waypoints[1][1] = tmpBullet.waypoints[0][1] - 10;
        startSegment(tmpBullet);
        if (!acquireBullet(3, 10, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1] / 2;
        tmpBullet.waypoints[1][0] = tmpBullet.waypoints[0][0] - 10;
        tmpBullet.waypoints[1][1] = tmpBullet.waypoints[0][1];
        startSegment(tmpBullet);
        if (!acquireBullet(3, 10, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1] / 2;
        tmpBullet.waypoints[1][0] = tmpBullet.waypoints[0][0] - 10;
        tmpBullet.waypoints[1][1] = tmpBullet.waypoints[0][1] + 10;
        startSegment(tmpBullet);
        break;
      case 8:
        // Kind 8 fires only while its timer, after this frame's decrement, is 30 or less and
        // leaves remainder 5 when divided by 6: at 29, 23, 17, 11 and 5, giving five volleys of
        // three in each 110-frame cycle.
        if (enemy.fireTimer > 30) return;
        if (enemy.fireTimer % 6 < 5) return;
        if (!acquireBullet(2, 10, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1] / 2;
        tmpBullet.waypoints[1][0] = tmpBullet.waypoints[0][0] - 7;
        tmpBullet.waypoints[1][1] = tmpBullet.waypoints[0][1] + 10;
        startSegment(tmpBullet);
        if (!acquireBullet(2, 10, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1] / 2;
        tmpBullet.waypoints[1][0] = tmpBullet.waypoints[0][0];
        tmpBullet.waypoints[1][1] = tmpBullet.waypoints[0][1] + 10;
        startSegment(tmpBullet);
        if (!acquireBullet(2, 10, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1] / 2;
        tmpBullet.waypoints[1][0] = tmpBullet.waypoints[0][0] + 7;
        tmpBullet.waypoints[1][1] = tmpBullet.waypoints[0][1] + 10;
        startSegment(tmpBullet);
        break;
      case 9:
        // Every 8th volley of the kind 9 boss also spawns a random formation; the five bullets aim
        // at the player's centre and at points 30 and 90 pixels to either side. The spawn repoints
        // currentEnemy, but this method only uses its enemy parameter.
        Enemy.pulseTimer--;
        if (Enemy.pulseTimer <= 0) {
          Enemy.pulseTimer = 8;
          spawnRandomPattern(0, -spriteSizes[2][1] + 5);
        }
        if (!acquireBullet(MathUtil.randomInt(2, 3), 10, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1] / 2;
        tmpBullet.waypoints[1][0] = player.getCenterX();
        tmpBullet.waypoints[1][1] = player.getCenterY();
        startSegment(tmpBullet);
        if (!acquireBullet(MathUtil.randomInt(2, 3), 10, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1] / 2;
        tmpBullet.waypoints[1][0] = player.getCenterX() + 90;
        tmpBullet.waypoints[1][1] = player.getCenterY();
        startSegment(tmpBullet);
        if (!acquireBullet(MathUtil.randomInt(2, 3), 10, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1] / 2;
        tmpBullet.waypoints[1][0] = player.getCenterX() + 30;
        tmpBullet.waypoints[1][1] = player.getCenterY();
        startSegment(tmpBullet);
        if (!acquireBullet(MathUtil.randomInt(2, 3), 10, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1] / 2;
        tmpBullet.waypoints[1][0] = player.getCenterX() - 30;
        tmpBullet.waypoints[1][1] = player.getCenterY();
        startSegment(tmpBullet);
        if (!acquireBullet(MathUtil.randomInt(2, 3), 10, 16)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[16][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1] / 2;
        tmpBullet.waypoints[1][0] = player.getCenterX() - 90;
        tmpBullet.waypoints[1][1] = player.getCenterY();
        startSegment(tmpBullet);
        break;
      case 16:
        // Kind 16 holds fire while hiding or retreating and shortens its interval to 24 on its
        // first shot; it fires four bullets from sprite slot 14, fanned downward at 3 and 9 pixels
        // to either side over 10.
        if (Enemy.hiding || Enemy.retreating) return;
        enemy.fireInterval = 24;
        if (!acquireBullet(2, 10, 14)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[14][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1];
        tmpBullet.waypoints[1][0] = tmpBullet.waypoints[0][0] - 9;
        tmpBullet.waypoints[1][1] = tmpBullet.waypoints[0][1] + 10;
        startSegment(tmpBullet);
        if (!acquireBullet(2, 10, 14)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[14][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1];
        tmpBullet.waypoints[1][0] = tmpBullet.waypoints[0][0] - 3;
        tmpBullet.waypoints[1][1] = tmpBullet.waypoints[0][1] + 10;
        startSegment(tmpBullet);
        if (!acquireBullet(2, 10, 14)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[14][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1];
        tmpBullet.waypoints[1][0] = tmpBullet.waypoints[0][0] + 3;
        tmpBullet.waypoints[1][1] = tmpBullet.waypoints[0][1] + 10;
        startSegment(tmpBullet);
        if (!acquireBullet(2, 10, 14)) return;
        tmpBullet.waypoints[0][0] = enemy.posX + spriteSizes[enemy.spriteIndex][0] / 2 - spriteSizes[14][0] / 2;
        tmpBullet.waypoints[0][1] = enemy.posY + spriteSizes[enemy.spriteIndex][1];
        tmpBullet.waypoints[1][0] = tmpBullet.waypoints[0][0] + 9;
        tmpBullet.waypoints[1][1] = tmpBullet.waypoints[0][1] + 10;
        startSegment(tmpBullet);
        break;
    }
  }
  
  /**
   * Works on currentEnemy, which drawEnemies sets just before calling. Mode 1 shows the four block
   * images for two frames each and frees the slot after 8 frames. Other modes redraw the first two
   * block images at a random spot inside the sprite; mode 2 ends after 40 frames by turning the
   * enemy into its item, and mode 3 ends after 80.
   */
  void drawExplosion(Graphics g) {
    if (!currentEnemy.dying) return;
    if (currentEnemy.deathMode == 1) {
      g.drawImage(blockImages[currentEnemy.deathFrame / 2], currentEnemy.posX, currentEnemy.posY, 0);
      currentEnemy.deathFrame++;
      if (currentEnemy.deathFrame == blockImages.length * 2) currentEnemy.inactive = true;
    } else {
      if (currentEnemy.deathFrame % 8 == 0) {
        // A new random offset is picked whenever deathFrame is a multiple of 8; deathFrame % 8 / 4
        // is 0 for the first four frames of each 8 and 1 for the rest.
        currentEnemy.offsetX = MathUtil.randomInt(0, spriteSizes[currentEnemy.spriteIndex][0] - blockImages[currentEnemy.deathFrame % 8 / 4].getWidth());
        currentEnemy.offsetY = MathUtil.randomInt(0, spriteSizes[currentEnemy.spriteIndex][1] - blockImages[currentEnemy.deathFrame % 8 / 4].getHeight());
      }
      g.drawImage(blockImages[currentEnemy.deathFrame % 8 / 4], currentEnemy.posX + currentEnemy.offsetX, currentEnemy.posY + currentEnemy.offsetY, 0);
      // On the boss's first explosion frame every enemy is set dying and every enemy bullet
      // removed, so the rest of the wave explodes with it.
      if (currentEnemy.deathMode == 3 && currentEnemy.deathFrame == 0) {
        for (int i = 0; i < enemies.length; i++)
          enemies[i].dying = true;
        for (int j = 0; j < enemyBullets.length; j++)
          enemyBullets[j].inactive = true;
      }
      currentEnemy.deathFrame++;
      if (currentEnemy.deathMode == 2) {
        if (currentEnemy.deathFrame >= 40) {
          // The slot is marked inactive and dropItem then reactivates it as the item.
          currentEnemy.inactive = true;
          dropItem(currentEnemy);
        }
      } else if (currentEnemy.deathFrame >= 80) {
        currentEnemy.inactive = true;
      }
    }
  }
  
  /**
   * Reports true once currentEnemy has moved past its target along an axis it travels on, or when
   * the segment has zero length. Direction comes from comparing the segment's start waypoint with
   * the target, and segment must be at least 1, which startSegment ensures after every spawn.
   * Example: moving from x 20 to 91, it returns true once posX first exceeds 91.
   */
  boolean reachedSegmentEnd() {
    if (currentEnemy.waypoints[currentEnemy.segment - 1][0] > currentEnemy.targetX) {
      if (currentEnemy.posX < currentEnemy.waypoints[currentEnemy.segment][0])
        return true;
    } else if (currentEnemy.waypoints[currentEnemy.segment - 1][0] < currentEnemy.targetX && 
        currentEnemy.posX > currentEnemy.waypoints[currentEnemy.segment][0]) {
      return true;
    }
    if (currentEnemy.waypoints[currentEnemy.segment - 1][1] > currentEnemy.targetY) {
      if (currentEnemy.posY < currentEnemy.waypoints[currentEnemy.segment][1])
        return true;
    } else if (currentEnemy.waypoints[currentEnemy.segment - 1][1] < currentEnemy.targetY && 
        currentEnemy.posY > currentEnemy.waypoints[currentEnemy.segment][1]) {
      return true;
    }
    if (currentEnemy.waypoints[currentEnemy.segment - 1][0] == currentEnemy.targetX && 
        currentEnemy.waypoints[currentEnemy.segment - 1][1] == currentEnemy.targetY)
      return true;
    return false;
  }
  
  /**
   * Starts the next segment when the current one ends, then applies per-frame behaviour by kind.
   * Looping enemies step segment back before startSegment moves it forward again, so they only use
   * waypoints 0 and 1: 0 becomes the current position and 1 a new random target. Non-looping
   * enemies snap the reached waypoint to their real position, absorbing rounding, and move on to
   * the next listed waypoint.
   */
  void updateEnemyMovement() {
    if (reachedSegmentEnd()) {
      if (currentEnemy.looping) {
        currentEnemy.segment--;
        if (currentEnemy.kind == 11 || currentEnemy.kind == 12 || currentEnemy.kind == 13) {
          // Items and kind 13 roam the whole screen down to 10 pixels above the bottom; other
          // looping kinds stay within y 0..35.
          currentEnemy.waypoints[currentEnemy.segment + 1][0] = MathUtil.randomInt(0, GameScreen.screenWidth - spriteSizes[currentEnemy.spriteIndex][0]);
          currentEnemy.waypoints[currentEnemy.segment + 1][1] = MathUtil.randomInt(0, GameScreen.screenHeight - 10 - spriteSizes[currentEnemy.spriteIndex][1]);
        } else {
          currentEnemy.waypoints[currentEnemy.segment + 1][0] = MathUtil.randomInt(0, GameScreen.screenWidth - spriteSizes[currentEnemy.spriteIndex][0]);
          currentEnemy.waypoints[currentEnemy.segment + 1][1] = MathUtil.randomInt(0, 35);
        }
        currentEnemy.waypoints[currentEnemy.segment][0] = currentEnemy.posX;
        currentEnemy.waypoints[currentEnemy.segment][1] = currentEnemy.posY;
        // Kind 9 only moves sideways, to a random x.
        if (currentEnemy.kind == 9) {
          currentEnemy.waypoints[currentEnemy.segment + 1][0] = MathUtil.randomInt(0, 99);
          currentEnemy.waypoints[currentEnemy.segment + 1][1] = currentEnemy.posY;
        } else if (currentEnemy.kind == 15) {
          if (!Enemy.retreating) {
            currentEnemy.counter++;
            if (currentEnemy.counter > 4) {
              currentEnemy.counter = 0;
              Enemy.retreating = true;
              currentEnemy.speed = 6;
            }
          } else {
            currentEnemy.secondaryCounter++;
            if (currentEnemy.secondaryCounter > 3) {
              currentEnemy.secondaryCounter = 0;
              Enemy.retreating = false;
              minX = 0;
              minY = 0;
              Player.stateFlag = 0;
              currentEnemy.speed = 2;
            } else {
              currentEnemy.speed--;
            }
            currentEnemy.waypoints[currentEnemy.segment + 1][0] = player.getCenterX() - 25;
            currentEnemy.waypoints[currentEnemy.segment + 1][1] = player.getCenterY() - 10;
          }
        } else if (currentEnemy.kind == 16) {
          if (!Enemy.hiding && !Enemy.retreating) {
            currentEnemy.counter++;
            if (currentEnemy.counter > 8) {
              currentEnemy.counter = 0;
              Enemy.retreating = true;
              currentEnemy.shield = false;
              Enemy.hiding = true;
            }
          } else if (Enemy.hiding && !Enemy.retreating) {
            currentEnemy.secondaryCounter++;
            if (currentEnemy.secondaryCounter > 5) {
              currentEnemy.secondaryCounter = 0;
              Enemy.retreating = true;
              Enemy.hiding = false;
              currentEnemy.shield = false;
            }
          }
          // A retreating boss targets its own position, giving a zero-length segment that ends
          // every frame, so it stays put.
          if (Enemy.retreating) {
            currentEnemy.waypoints[currentEnemy.segment + 1][0] = currentEnemy.waypoints[currentEnemy.segment][0];
            currentEnemy.waypoints[currentEnemy.segment + 1][1] = currentEnemy.waypoints[currentEnemy.segment][1];
          }
        }
        currentEnemy.moveSpeed = currentEnemy.speed;
      } else {
        currentEnemy.waypoints[currentEnemy.segment][0] = currentEnemy.posX;
        currentEnemy.waypoints[currentEnemy.segment][1] = currentEnemy.posY;
        currentEnemy.moveSpeed = currentEnemy.speed;
      }
      startSegment(currentEnemy);
    }
    switch (currentEnemy.kind) {
      case 11:
      case 12:
        // Items count fireTimer down, also in fireEnemyAttacks, and stop picking new targets once
        // it runs out.
        currentEnemy.fireTimer--;
        if (currentEnemy.fireTimer <= 0) {
          currentEnemy.looping = false;
        }
        break;
      case 14: 
        // Kind 14 sinks one pixel per frame, and its waypoints sink with it so the sweep targets
        // stay level with it.
        currentEnemy.posY = (short) (currentEnemy.posY + 1);
        for (int i = 0; i < currentEnemy.segmentCount; i++) {
          currentEnemy.waypoints[i][1]++;
        }
        break;
      case 15:
        if (currentEnemy.dying) break;
        // Outside a retreat the screen shake below is skipped.
        if (!Enemy.retreating) return;
        // flashTimer cycles through 8 down to 1; on even values minX takes a random 2 to 4 pixel
        // step left or right and is copied to Player.stateFlag, on odd values both are reset, so
        // the background and culling edge jitter.
        currentEnemy.flashTimer--;
        if (currentEnemy.flashTimer <= 0) currentEnemy.flashTimer = 8;
        if (currentEnemy.flashTimer % 2 == 0) {
          if (MathUtil.randomInt(0, 1) == 1)
            minX += MathUtil.randomInt(2, 4);
          else
            minX -= MathUtil.randomInt(2, 4);
          Player.stateFlag = (byte) minX;
        } else {
          minX = 0;
          minY = 0;
          Player.stateFlag = 0;
        }
        break;
      case 16:
        if (currentEnemy.dying) break;
        if (currentEnemy.shield && !Enemy.hiding) break;
        // During a blink phaseCount counts from 16 down to -1. Even phases, when drawEnemies shows
        // the boss, last pulseInterval + 1 frames; odd phases last as long and then shrink
        // pulseInterval by one, down to 1, so the blinking speeds up.
        if (Enemy.retreating) {
          if (Enemy.phaseCount % 2 == 0) {
            if (Enemy.pulseTimer > 0) {
              Enemy.pulseTimer--;
            } else {
              Enemy.pulseTimer = Enemy.pulseInterval;
              Enemy.phaseCount--;
            }
          } else if (Enemy.phaseCount % 2 == 1) {
            if (Enemy.pulseTimer > 0) {
              Enemy.pulseTimer--;
            } else {
              if (Enemy.pulseInterval > 1) Enemy.pulseInterval--;
              Enemy.phaseCount--;
              Enemy.pulseTimer = Enemy.pulseInterval;
            }
          }
          // At -1 the blink ends and the shield returns; if the boss was entering its hidden
          // stretch, fireBurst sends in a burst of enemies.
          if (Enemy.phaseCount == -1) {
            Enemy.retreating = false;
            Enemy.phaseCount = 16;
            Enemy.pulseTimer = 6;
            Enemy.pulseInterval = 6;
            currentEnemy.shield = true;
            if (Enemy.hiding) fireBurst();
          }
        }
        break;
    }
  }
  
  /**
   * Spawns one of four mixes of three or four regular enemies, mostly kind 6 droppers plus a kind
   * 4 or kind 7; members that find no free slot are skipped. It repoints currentEnemy, so callers
   * must not rely on it afterwards.
   */
  void fireBurst() {
    int pattern = MathUtil.randomInt(0, 4);
    if (pattern == 0) {
      spawnDrop(0, -10);
      spawnDrop(0, -10);
      spawnDrop(0, -10);
      spawnSlash(MathUtil.randomInt(0, 156), 0);
    } else if (pattern == 1) {
      spawnDrop(0, -10);
      spawnDrop(0, -10);
      spawnDrop(0, -10);
      spawnSideStrafe(0, -10);
    } else if (pattern == 2) {
      spawnDrop(0, -10);
      spawnSideStrafe(0, -10);
      spawnDrop(0, -10);
      spawnSlash(MathUtil.randomInt(0, 156), 0);
    } else {
      spawnDrop(0, -10);
      spawnDrop(0, -10);
      spawnDrop(0, -10);
      spawnSlash(MathUtil.randomInt(88, 156), 0);
    }
  }
  
  /**
   * Moves each active enemy, then either advances its path or, once it is past its last waypoint,
   * removes it when wholly outside the bounds. fireEnemyAttacks is given enemies[i] rather than
   * currentEnemy because movement can spawn enemies and repoint currentEnemy. The parameter
   * shadows the pool field; update passes that same pool.
   */
  void updateEnemies(Enemy[] enemies) {
    for (int i = 0; i < enemies.length; i++) {
      currentEnemy = enemies[i];
      if (!currentEnemy.inactive) {
        moveBullet(currentEnemy);
        // Enemies past their last waypoint keep their last step; a removed one is skipped for
        // firing this frame.
        if (currentEnemy.looping || currentEnemy.segment < currentEnemy.segmentCount) {
          updateEnemyMovement();
        } else if (currentEnemy.posX + spriteSizes[currentEnemy.spriteIndex][0] < minX || 
            currentEnemy.posX > maxX || 
            currentEnemy.posY + spriteSizes[currentEnemy.spriteIndex][1] < minY || 
            currentEnemy.posY > maxY) {
          currentEnemy.inactive = true;
          continue;
        }
        fireEnemyAttacks(enemies[i]);
      }
    }
  }
  
  /**
   * Draws enemies of one layer, then their explosion frame if dying. The kind 16 boss is drawn
   * only while shielded and not hiding, or during the visible half of a blink, and otherwise not
   * at all.
   */
  void drawEnemies(Enemy[] enemies, int layer, Graphics g) {
    for (int i = 0; i < enemies.length; i++) {
      currentEnemy = enemies[i];
      if (!currentEnemy.inactive && currentEnemy.layer == layer) {
        if (currentEnemy.kind == 16) {
          if (currentEnemy.shield && !Enemy.hiding) {
            g.drawImage(sprites[currentEnemy.spriteIndex], currentEnemy.posX, currentEnemy.posY, 0);
          } else if (Enemy.retreating && Enemy.phaseCount % 2 == 0 && Enemy.pulseTimer > 0) {
            g.drawImage(sprites[currentEnemy.spriteIndex], currentEnemy.posX, currentEnemy.posY, 0);
          }
        } else {
          g.drawImage(sprites[currentEnemy.spriteIndex], currentEnemy.posX, currentEnemy.posY, 0);
        }
        drawExplosion(g);
      }
    }
  }
  
  /**
   * Sets up the first free enemy bullet as a two-waypoint shot with the given speed, damage and
   * sprite slot and leaves it in tmpBullet; the caller fills waypoints 0 and 1 and calls
   * startSegment. Returns false, leaving tmpBullet as it was, when all fifteen are active.
   */
  boolean acquireBullet(int speed, int damage, int spriteIndex) {
    int index = 0;
    while (index < enemyBullets.length) {
      if (enemyBullets[index].inactive) {
        tmpBullet = enemyBullets[index];
        tmpBullet.segment = 0;
        tmpBullet.segmentCount = 2;
        tmpBullet.speed = (byte) speed;
        tmpBullet.layer = 1;
        tmpBullet.spriteIndex = (byte) spriteIndex;
        tmpBullet.kind = 10;
        tmpBullet.damage = (byte) damage;
        tmpBullet.inactive = false;
        tmpBullet.deathMode = 0;
        return true;
      } else {
        index++;
      }
    }
    return false;
  }
  
  /**
   * Counts the bomb down and moves only the player bullets; enemies and enemy bullets are not
   * updated on this path.
   */
  void updateBomb() {
    if (bombTimer > 0)
      bombTimer--;
    else
      bombActive = false;
    updateBullets(playerBullets);
  }
  
  /**
   * Keeps player bullets moving and drawn while the player is drawn through renderFrozen; no
   * background or enemies are drawn here.
   */
  void renderFrame(Graphics g) {
    updateBomb();
    drawBullets(playerBullets, g);
    player.renderFrozen(g);
  }
  
  /**
   * Unlike useBomb, it spends no ammo and leaves enemy bullets in place.
   */
  void startBomb() {
    bombActive = true;
    bombTimer = 60;
  }
  
  /**
   * Draws the end screen: the background keeps scrolling, black bars cover the top 15 and bottom
   * 20 pixels, and three image-and-text lines followed by a centred final line appear as
   * canvas.stateTimer passes 10, 20, 30 and 40.
   */
  void renderMissionComplete(Graphics g) {
    // Slot 0 is null after unloadEnemyImages, so the three boss images are loaded into slots 0 to
    // 2 once and reused on later frames.
    if (sprites[0] == null) {
      sprites[0] = canvas.loadImage("/enemy/s12.png");
      sprites[1] = canvas.loadImage("/enemy/s13.png");
      sprites[2] = canvas.loadImage("/enemy/s14.png");
    }
    backgroundOffset += scrollSpeed;
    backgroundOffset %= mapHeight;
    g.drawImage(background, minX, backgroundOffset - mapHeight, 0);
    g.drawImage(background, minX, backgroundOffset, 0);
    g.drawImage(background, minX, backgroundOffset + mapHeight, 0);
    g.setColor(0);
    g.fillRect(0, 0, GameScreen.screenWidth, 15);
    g.fillRect(0, GameScreen.screenHeight - 20, GameScreen.screenWidth, 20);
    g.setColor(255, 0, 0);
    if (canvas.stateTimer > 10) {
      g.drawImage(sprites[0], 5, 25, 0);
      String msg = "MG450\u6e05\u9664\u5b8c\u6bd5";
      g.drawString(msg, 45, 25, 0);
    }
    if (canvas.stateTimer > 20) {
      g.drawImage(sprites[1], 5, 47, 0);
      String msg = "RJ748\u6e05\u9664\u5b8c\u6bd5";
      g.drawString(msg, 45, 50, 0);
    }
    if (canvas.stateTimer > 30) {
      g.drawImage(sprites[2], 6, 75, 0);
      String msg = "JV900\u6e05\u9664\u5b8c\u6bd5";
      g.drawString(msg, 45, 75, 0);
    }
    if (canvas.stateTimer > 40) {
      Font font = Font.getDefaultFont();
      String msg = "\u4efb\u52a1\u7ed3\u675f";
      // Centred in the 128-pixel width using the default font's measured string width.
      g.drawString(msg, (128 - font.stringWidth(msg)) / 2, 110, 0);
    }
  }
}
