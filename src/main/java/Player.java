/*
 * Keeps the player craft's state, mostly in static fields, and advances it one frame at a time.
 * update runs the damage animation and the invincibility blink, then fires bomb and normal
 * attacks, then applies at most one direction key. Each shot takes a free slot in
 * stage.playerBullets, gets two waypoints, and is passed to stage.startSegment through
 * spawnProjectile. renderFrame draws the craft or its damage effect, then lives, an ammo-placed
 * icon, a five-digit score and the boss health bar. The stage field must be set before
 * updateLayout, setMode, renderFrame's damage effect or any attack runs, because they all read
 * stage arrays.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 玩家角色：移动、射击、受伤、得分与 HUD 绘制
public class Player
{
    // ── 图片资源 ─────────────────────────────────────────────────
    public  Image rotorFrame0;
    public  Image rotorFrame1;
    public  Image currentFrame;
    public  Image attackFrame0;
    public  Image attackFrame1;
    public  Image digitImage;
    /**
     * Weapon level is kept in 0 to 5 by the checks in collectItem, reset and takeDamage. It
     * selects the shot sprite, damage, speed, fire rate and volley size.
     */
    public  static byte weaponLevel = 0;

    // ── 引用 ─────────────────────────────────────────────────────
    public  GameScreen game;

    // ── 分数/命数 ───────────────────────────────────────────────
    public  static int lifeThreshold = 10000;
    /**
     * Shown as five digits by renderFrame. addScore adds a life each time the score passes
     * lifeThreshold.
     */
    public  static int score = 0;

    // ── 位置/尺寸 ───────────────────────────────────────────────
    public  static int posX = 45;
    /**
     * posX and posY are the craft's top-left corner. They are static, so every Player instance
     * shares one position.
     */
    public  static int posY = 90;
    /**
     * Size of currentFrame, refreshed by the constructor and setMode. Used to centre shots and, in
     * the constructor, to derive the movement bounds.
     */
    public  static int spriteWidth;
    public  static int spriteHeight;

    // ── 步长 ──────────────────────────────────────────────────────
    public  static byte stepX = 4;
    public  static byte stepY = 4;

    // ── 边界辅助 ──────────────────────────────────────────────────
    static  int minX = 0;  static  int maxX = 0;
    static  int minY = 0;   static  int maxY = 0;

    /**
     * Offset from posX to where a centred shot starts, set by updateLayout from the craft and shot
     * widths.
     */
    public  static int centerOffsetX = 0;
    public  static byte stateFlag = 0;

    /**
     * Ammo rises by one per non-weapon pickup, up to 7. It is set to 3 by reset and after a damage
     * animation if health remains, and to 0 on game over. renderFrame uses it to place the icon.
     */
    static byte ammo = 3;    Image bloodBarImage;
    Image lifeIcon;
    Image bombIcon;
    /**
     * Form 0 or 1. It chooses single shots or volleys, the ring or upward bomb pattern, and which
     * sprite-size row updateLayout reads.
     */
    static byte mode = 0;

    // ── 引用协作 ─────────────────────────────────────────────────
    StageScene stage;

    static boolean gameOver = false;
    /**
     * True during the damage animation. While set, update skips firing and input, renderFrame
     * draws the effect instead of the craft, and takeDamage ignores hits.
     */
    static boolean animating = false;
    /**
     * Flipped every frame to alternate the two rotor images.
     */
    static boolean frameToggle  = false;
    static int[] hitBox = {0, 0, 0, 0};
    /**
     * Set on damage. After the animation, renderFrame blinks the craft, and update clears the flag
     * once blinkTimer passes 40.
     */
    static boolean invincible = false;
    static byte[] scoreDigits = new byte[5];
    static int bloodWidth;
    /**
     * health starts at 3, or 5 when bonusTier is nonzero. It falls by one per accepted hit and
     * rises in addScore.
     */
    static int blinkTimer = 0;      static int health = 5;
    /**
     * Frames left before the next normal shot. tickAttack decrements it every frame, and the shot
     * methods reset it to 2, 3 or 4.
     */
    static int actionDelay = 1;
    /**
     * Damage-animation frame counter. update ends the animation after it passes 24, and
     * renderFrame draws effects only for values 0 to 15.
     */
    static int effectFrame = 0;
    /**
     * Bullet slot being configured. Each attack method points it at a free slot before calling
     * spawnProjectile.
     */
    Bullet target;
    int idleTicks = 0;
    /**
     * Upper limit of the burst cycle in tickAttack. The shot methods set it to 6 to 9 depending on
     * level and form.
     */
    static byte maxIdle = 11;
    /**
     * Pattern step shared by all bomb attacks. It starts at -1, so the first increment gives step
     * 0.
     */
    static byte phase = -1;
    /**
     * Left edge of a volley fan, -3 per level. Volleys of level L then span -3L to +3L around the
     * centre.
     */
    static int volleyOffsetX = 0;

    // ── 拾取道具 ──────────────────────────────────────────────
    void collectItem(byte itemType)
    {
        // Item type 12 raises weaponLevel up to 5 and refreshes the layout, since the shot sprite
        // changes. Any other type adds one ammo up to 7. Every pickup scores 100, even when a cap
        // blocks the gain.
        if (itemType == 12)
        {
            if (weaponLevel < 5) {
                weaponLevel++;
                updateLayout();
            }
        }
        else if (ammo < 7)
        {
            ammo++;
        }
        addScore(100);
    }

    // ── 刷新 ──────────────
    void updateLayout()
    {
        // centerOffsetX is half of the craft width minus the shot width. For example, a 20-wide
        // craft with a 6-wide shot gives (20 - 6) / 2 = 7. Form 0 reads sprite rows 3 to 8,
        // matching levels 0 to 5.
        if (mode == 0) {
            switch (weaponLevel) {
            case 0: centerOffsetX = (spriteWidth - stage.spriteSizes[3][0]) / 2; volleyOffsetX = 0;  break;
            case 1: centerOffsetX = (spriteWidth - stage.spriteSizes[4][0]) / 2; volleyOffsetX = -3; break;
            case 2: centerOffsetX = (spriteWidth - stage.spriteSizes[5][0]) / 2; volleyOffsetX = -6; break;
            case 3: centerOffsetX = (spriteWidth - stage.spriteSizes[6][0]) / 2; volleyOffsetX = -9; break;
            case 4: centerOffsetX = (spriteWidth - stage.spriteSizes[7][0]) / 2; volleyOffsetX = -12; break;
            case 5: centerOffsetX = (spriteWidth - stage.spriteSizes[8][0]) / 2; volleyOffsetX = -15; break;
            }
        }
        else {
            // Form 1 always centres on sprite row 15, so only volleyOffsetX changes with level. A
            // weaponLevel outside 0 to 5 leaves both fields unchanged.
            switch (weaponLevel) {
            case 0: centerOffsetX = (spriteWidth - stage.spriteSizes[15][0]) / 2; volleyOffsetX = 0;  break;
            case 1: centerOffsetX = (spriteWidth - stage.spriteSizes[15][0]) / 2; volleyOffsetX = -3; break;
            case 2: centerOffsetX = (spriteWidth - stage.spriteSizes[15][0]) / 2; volleyOffsetX = -6; break;
            case 3: centerOffsetX = (spriteWidth - stage.spriteSizes[15][0]) / 2; volleyOffsetX = -9; break;
            case 4: centerOffsetX = (spriteWidth - stage.spriteSizes[15][0]) / 2; volleyOffsetX = -12; break;
            case 5: centerOffsetX = (spriteWidth - stage.spriteSizes[15][0]) / 2; volleyOffsetX = -15; break;
            }
        }
    }

    // ── 重置位置 ───────────────────────────────────────────────
    void resetPosition()
    {
        // Places the craft at 60, 90, which is not the field default of 45, 90.
        posX = 60;  posY = 90;
    }

    // ── 开始关卡：可操作，不留上一条命的受伤与闪烁 ──────────────
    void beginLevel()
    {
        animating = false;  invincible = false;
        blinkTimer = 0;
    }

    // ── 切换形态 (mode: 0 或 1) ──────────────────
    void setMode(int newMode)
    {
        // Swaps the craft image and size, then marks every player bullet inactive, which clears
        // all shots in flight.
        mode = (byte) newMode;
        if (newMode == 0)
            currentFrame = attackFrame0;
        else
            currentFrame = attackFrame1;
        spriteWidth  = currentFrame.getWidth();
        spriteHeight = currentFrame.getHeight();
        for (int i = 0; i < stage.playerBullets.length; i++)
            stage.playerBullets[i].inactive = true;
    }

    // ── 构造器 ────────────────────────────────────────────────────
    public Player(GameScreen game)
    {
        this.game = game;
        // Uses the _S image set when bonusTier is 2 and _N otherwise. All getImage calls sit
        // between loadResourceFile and releaseResourceFile.
        String suffix = "_N";
        if (GameScreen.bonusTier == 2) suffix = "_S";
        this.game.loadResourceFile("/actor/actor.nbp");

        rotorFrame0  = this.game.getImage("J_0" + suffix + ".png");
        rotorFrame1  = this.game.getImage("J_1" + suffix + ".png");
        attackFrame0 = this.game.getImage("A_0" + suffix + ".png");
        attackFrame1 = this.game.getImage("A_1" + suffix + ".png");
        lifeIcon     = this.game.getImage("tiny.png");
        bombIcon     = this.game.getImage("tinyBom.png");
        digitImage   = this.game.getImage("number.png");
        this.game.releaseResourceFile();

        // Starts in form 0 and derives the bounds from that frame. For example, a 176-wide screen
        // and a 16-wide sprite give maxX = 160.
        currentFrame = attackFrame0;
        spriteWidth  = currentFrame.getWidth();
        spriteHeight = currentFrame.getHeight();
        minX = 0;  maxX = GameScreen.screenWidth  - spriteWidth;
        minY = 0;  maxY = GameScreen.screenHeight  - spriteHeight;
    }

    // ── 获取中心点 ─────────────────────────────────────────────
    int getCenterX() { return posX + spriteWidth / 2; }
    int getCenterY() { return posY + spriteHeight / 2; }

    // ── 更新碰撞箱 ─────────────────────────────────────────────
    void updateHitBox() {
        // Hit box as x, y, width, height: a fixed 5 by 9 area offset 3 right and 2 down from the
        // top-left corner.
        hitBox[0] = posX + 3;
        hitBox[1] = posY + 2;
        hitBox[2] = 5;
        hitBox[3] = 9;
    }

    // ── 重置状态 ──────────────────────────────────────────────
    void reset()
    {
        gameOver = false;
        // A nonzero bonusTier starts with 5 health and weaponLevel 2 instead of 3 and 0. The clamp
        // keeps weaponLevel at or below 5.
        health = 3; weaponLevel = 0;
        if (GameScreen.bonusTier != 0) {
            health += 2; weaponLevel += 2;
        }
        if (weaponLevel > 5) weaponLevel = 5;
        ammo = 3;        animating = false;
        invincible = false;
        lifeThreshold = 10000;
        updateLayout();        score = 0;
        effectFrame = 0;
    }

    // ── 绘制 ─────────────────────────────────────────────────
    public void renderFrame(Graphics graphics)
    {
        // Full-screen clip first, because the score loop below narrows the clip. It is restored
        // after that loop so the boss bar is not clipped.
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // On game over the text and soft-key labels replace the craft. The HUD below is still
        // drawn.
        if (gameOver) {
            graphics.setColor(0xff0000);
            graphics.drawString("游戏结束", (GameScreen.screenWidth - Font.getDefaultFont().stringWidth("游戏结束"))/2, 55, 0);
            graphics.drawString("菜单", GameScreen.screenWidth - Font.getDefaultFont().stringWidth("菜单") - 2, GameScreen.screenHeight - Font.getDefaultFont().getHeight() - 2, 0);
            graphics.drawString("开始", 2, GameScreen.screenHeight - Font.getDefaultFont().getHeight() - 2, 0);
        } else if (!animating) {
            // While invincible, the craft is drawn only when blinkTimer % 8 is 0 to 3, so it shows
            // four frames out of every eight.
            if (!invincible) {
                graphics.drawImage(currentFrame, posX, posY, 0);
                // The rotor is drawn 4 px up and left of the craft, switching images each frame
                // via frameToggle.
                if (frameToggle) graphics.drawImage(rotorFrame0, posX - 4, posY - 4, 0);
                else graphics.drawImage(rotorFrame1, posX - 4, posY - 4, 0);
            } else if (blinkTimer % 8 < 4) {
                graphics.drawImage(currentFrame, posX, posY, 0);
                if (frameToggle) graphics.drawImage(rotorFrame0, posX - 4, posY - 4, 0);
                else graphics.drawImage(rotorFrame1, posX - 4, posY - 4, 0);
            }
        }
        if (animating) {
            // Each 4-frame band uses block image effectFrame / 4, which is 0 to 3, at its own
            // small offset. Frames 16 and later draw nothing.
            if (effectFrame < 4 && effectFrame >= 0) graphics.drawImage(stage.blockImages[effectFrame / 4], posX + 1, posY , 0);
            if (effectFrame < 8 && effectFrame >= 4) graphics.drawImage(stage.blockImages[effectFrame / 4], posX - 2, posY + 3, 0);
            if (effectFrame < 12 && effectFrame >= 8) graphics.drawImage(stage.blockImages[effectFrame / 4], posX, posY + 7, 0);
            if (effectFrame < 16 && effectFrame >= 12) graphics.drawImage(stage.blockImages[effectFrame / 4], posX, posY + 2, 0);
        }
        graphics.setColor(4, 5, 18);
        // One life icon per health point, 9 px apart along the bottom left.
        for (int i = 0; i < health; ++i) graphics.drawImage(lifeIcon, 2 + (i * 9), GameScreen.screenHeight - 10, 0);
        // The icon moves 8 px left per ammo. With 0 ammo its x equals the screen width.
        graphics.drawImage(bombIcon, GameScreen.screenWidth - (ammo * 8), GameScreen.screenHeight - 8, 0);
        // Splits the score into five decimal digits. For example, 4070 gives 0, 4, 0, 7, 0.
        scoreDigits[0] = (byte)(score / 10000);
        scoreDigits[1] = (byte)(score / 1000 % 10);
        scoreDigits[2] = (byte)(score / 100 % 10);
        scoreDigits[3] = (byte)(score / 10 % 10);
        scoreDigits[4] = (byte)(score % 10);
        for (int i = 0; i < 5; ++i) {
            // Each digit shows through an 8 by 10 clip window. digitImage is shifted 9 px left per
            // digit value so that digit's cell falls in the window. For example, digit 3 in slot 0
            // draws the image at x = 1 - 27 = -26.
            graphics.setClip(1 + i * 8, 1, 8, 10);
            graphics.drawImage(digitImage, 1 - scoreDigits[i] * 9 + i * 8, 1, 0);
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (StageScene.bossSpawned) {
            // The bar image is loaded the first time a boss is present and then kept.
            if (bloodBarImage == null) bloodBarImage = game.loadImage("/actor/bloodBar.png");
            graphics.drawImage(bloodBarImage, 68, 0, 0);
            graphics.setColor(0xbc0000);
            // Scales boss health to a 47 px bar. For example, 30 of 120 hp gives 30 * 47 / 120 =
            // 11 px. Multiplying before dividing keeps the integer result from collapsing to 0.
            bloodWidth = (StageScene.bossHp * 47) / StageScene.bossMaxHp;
            graphics.fillRect(74, 4, bloodWidth, 3);
        }
    }

    // ── 受到伤害 ────────────────────────────────────────────────
    public boolean takeDamage(int amount)
    {
        // Returns false only when a damage animation is already running. Every other path returns
        // true.
        if (animating) return false;
        health--;
        // Reached only when health was already 0. It stays 0 and no other state changes.
        if (health < 0) {
            health = 0;
            return true;
        }
        // Starts the damage animation together with invincibility. The blink runs after the
        // animation, because update returns early while animating.
        effectFrame = 0; invincible = true; animating = true;
        // Each hit saves a new high score, capped at 99999 to fit the five-digit display.
        if (score > GameScreen.highScore) {
            GameScreen.highScore = score;
            if (score > 99999) GameScreen.highScore = 99999;
            GameScreen.saveSettings();
        }
        // Each hit costs one weapon level, not below 0. updateLayout then recentres the shot for
        // the new level.
        weaponLevel--;  if (weaponLevel < 0) weaponLevel = 0;
        // Losing the last life sets gameOver, empties ammo and sets StageScene.phase to 103.
        if (health <= 0) {
            health = 0;
            gameOver = true; ammo = 0;
            StageScene.phase = 103;
        }
        updateLayout();
        return true;
    }

    // ── 发射子弹 ─────────────────────────────────────────────────
    void spawnProjectile(int damage, int speed, byte spriteIndex)
    {
        // Marks the slot chosen by the caller as an active kind-10 bullet with segmentCount 2 at
        // segment 0, using the two waypoints the caller set. Damage and speed are narrowed to byte
        // before stage.startSegment takes over.
        target.damage = (byte) damage;
        target.speed = (byte) speed;
        target.spriteIndex = spriteIndex;
        target.kind = 10;
        target.segmentCount = 2;
        target.segment = 0;
        target.inactive = false;
        target.deathMode = 0;
        stage.startSegment(target);
    }

    // ── 特殊攻击（按难度和形态选择） ──────────────────────────────
    void bombAttack()
    {
        // The bonusTier 2 variants differ only in start offset and damage per shot.
        if (GameScreen.bonusTier == 2) {
            if (mode == 0) ringAttackSuper();
            else upwardAttackSuper();
        }
        else {
            if (mode == 0) ringAttack();
            else upwardAttack();
        }
    }

    //  旋转环形弹幕，每次三发
    void ringAttack()
    {
        // phase cycles 0 to 11, so each call turns the ring by one of twelve directions.
        phase++;
        if (phase > 11) phase = 0;
        // Three shots per call, 4 steps apart, a third of the circle. For example, phase 2 fires
        // directions 2, 6 and 10.
        for (int group = 0; group < 3; group++) {
            // Takes the first inactive slot and stops searching. If no slot is free, that shot is
            // skipped.
            for (int i = 0; i < stage.playerBullets.length; i++) {
                if (!stage.playerBullets[i].inactive) continue;
                target = stage.playerBullets[i];
                target.waypoints[0][0] = posX + 3;
                target.waypoints[0][1] = posY + 3;
                // The second waypoint lies a short step from the start. Direction 0 is straight
                // up, and directions run counter-clockwise on screen through left (3), down (6)
                // and right (9), since y grows downward.
                switch ((phase + group * 4) % 12) {
                case 0:  target.waypoints[1][0] = target.waypoints[0][0];      target.waypoints[1][1] = target.waypoints[0][1] - 10; break;
                case 1:  target.waypoints[1][0] = target.waypoints[0][0] - 3;  target.waypoints[1][1] = target.waypoints[0][1] - 6;  break;
                case 2:  target.waypoints[1][0] = target.waypoints[0][0] - 6;  target.waypoints[1][1] = target.waypoints[0][1] - 3;  break;
                case 3:  target.waypoints[1][0] = target.waypoints[0][0] - 10; target.waypoints[1][1] = target.waypoints[0][1];      break;
                case 4:  target.waypoints[1][0] = target.waypoints[0][0] - 6;  target.waypoints[1][1] = target.waypoints[0][1] + 3;  break;
                case 5:  target.waypoints[1][0] = target.waypoints[0][0] - 3;  target.waypoints[1][1] = target.waypoints[0][1] + 6;  break;
                case 6:  target.waypoints[1][0] = target.waypoints[0][0];      target.waypoints[1][1] = target.waypoints[0][1] + 10; break;
                case 7:  target.waypoints[1][0] = target.waypoints[0][0] + 3;  target.waypoints[1][1] = target.waypoints[0][1] + 6;  break;
                case 8:  target.waypoints[1][0] = target.waypoints[0][0] + 6;  target.waypoints[1][1] = target.waypoints[0][1] + 3;  break;
                case 9:  target.waypoints[1][0] = target.waypoints[0][0] + 10; target.waypoints[1][1] = target.waypoints[0][1];      break;
                case 10: target.waypoints[1][0] = target.waypoints[0][0] + 3;  target.waypoints[1][1] = target.waypoints[0][1] - 6;  break;
                case 11: target.waypoints[1][0] = target.waypoints[0][0] + 6;  target.waypoints[1][1] = target.waypoints[0][1] - 3;  break;
                }
                spawnProjectile(15, 15, (byte)24);
                break;
            }
        }
    }

    //  旋转环形弹幕 (bonusTier 2)
    void ringAttackSuper()
    {
        // Same twelve-direction ring as ringAttack, starting 1 px further right and dealing 21
        // damage instead of 15.
        phase++;
        if (phase > 11) phase = 0;
        for (int group = 0; group < 3; group++) {
            for (int i = 0; i < stage.playerBullets.length; i++) {
                if (!stage.playerBullets[i].inactive) continue;
                target = stage.playerBullets[i];
                target.waypoints[0][0] = posX + 4;
                target.waypoints[0][1] = posY + 3;
                switch ((phase + group * 4) % 12) {
                case 0:  target.waypoints[1][0] = target.waypoints[0][0];      target.waypoints[1][1] = target.waypoints[0][1] - 10; break;
                case 1:  target.waypoints[1][0] = target.waypoints[0][0] - 3;  target.waypoints[1][1] = target.waypoints[0][1] - 6;  break;
                case 2:  target.waypoints[1][0] = target.waypoints[0][0] - 6;  target.waypoints[1][1] = target.waypoints[0][1] - 3;  break;
                case 3:  target.waypoints[1][0] = target.waypoints[0][0] - 10; target.waypoints[1][1] = target.waypoints[0][1];      break;
                case 4:  target.waypoints[1][0] = target.waypoints[0][0] - 6;  target.waypoints[1][1] = target.waypoints[0][1] + 3;  break;
                case 5:  target.waypoints[1][0] = target.waypoints[0][0] - 3;  target.waypoints[1][1] = target.waypoints[0][1] + 6;  break;
                case 6:  target.waypoints[1][0] = target.waypoints[0][0];      target.waypoints[1][1] = target.waypoints[0][1] + 10; break;
                case 7:  target.waypoints[1][0] = target.waypoints[0][0] + 3;  target.waypoints[1][1] = target.waypoints[0][1] + 6;  break;
                case 8:  target.waypoints[1][0] = target.waypoints[0][0] + 6;  target.waypoints[1][1] = target.waypoints[0][1] + 3;  break;
                case 9:  target.waypoints[1][0] = target.waypoints[0][0] + 10; target.waypoints[1][1] = target.waypoints[0][1];      break;
                case 10: target.waypoints[1][0] = target.waypoints[0][0] + 3;  target.waypoints[1][1] = target.waypoints[0][1] - 6;  break;
                case 11: target.waypoints[1][0] = target.waypoints[0][0] + 6;  target.waypoints[1][1] = target.waypoints[0][1] - 3;  break;
                }
                spawnProjectile(21, 15, (byte)24);
                break;
            }
        }
    }

    //  每4帧向上发射一发
    void upwardAttack()
    {
        // phase runs 0 to 3 and a shot fires only on 0, so one shot goes out every fourth call.
        phase++;
        if (phase > 3) phase = 0;
        if (phase != 0) return;
        for (int i = 0; i < stage.playerBullets.length; i++) {
            if (!stage.playerBullets[i].inactive) continue;
            target = stage.playerBullets[i];
            // Starts 4 px left of the centred shot position, 10 px above the craft, and aims
            // straight up a further 30 px.
            target.waypoints[0][0] = posX + centerOffsetX - 4;
            target.waypoints[0][1] = posY - 10;
            target.waypoints[1][0] = target.waypoints[0][0];
            target.waypoints[1][1] = posY - 40;
            spawnProjectile(35, 25, (byte)21);
            break;
        }
    }

    //  每4帧向上发射一发 (bonusTier 2)
    void upwardAttackSuper()
    {
        // Same rhythm as upwardAttack, starting 2 px further left and dealing 50 damage instead of
        // 35.
        phase++;
        if (phase > 3) phase = 0;
        if (phase != 0) return;
        for (int i = 0; i < stage.playerBullets.length; i++) {
            if (!stage.playerBullets[i].inactive) continue;
            target = stage.playerBullets[i];
            target.waypoints[0][0] = posX + centerOffsetX - 6;
            target.waypoints[0][1] = posY - 10;
            target.waypoints[1][0] = target.waypoints[0][0];
            target.waypoints[1][1] = posY - 40;
            spawnProjectile(50, 25, (byte)21);
            break;
        }
    }

    // ── 普通攻击节奏控制 ──────────────────────
    void tickAttack()
    {
        // The delay counts down even while animating or after game over, so a shot can be ready as
        // soon as play resumes.
        actionDelay--;
        if (animating || gameOver) return;
        if (actionDelay > 0) return;
        // Burst rhythm. Turns with idleTicks 0 to 5 fire, then later turns only count until
        // idleTicks reaches maxIdle, which resets it to 0. For example, with maxIdle 8 there are
        // six shots, then silent turns at 6, 7 and 8. Shots are actionDelay frames apart, while
        // silent turns take one frame each because actionDelay is not reset.
        if (idleTicks > 5) {
            if (idleTicks >= maxIdle) {
                idleTicks = 0; return;
            }
            idleTicks++; return;
        }
        idleTicks++;
        if (GameScreen.bonusTier == 2) {
            if (mode == 0) singleAttackSuper();
            else volleyAttackSuper();
        }
        else {
            if (mode == 0) singleAttack();
            else volleyAttack();
        }
    }

    //  单发 (mode 0)
    void singleAttack()
    {
        // Fires one shot straight up from the centred position into the first free slot. If every
        // slot is busy nothing fires, actionDelay stays spent, and the next frame tries again.
        for (int i = 0; i < stage.playerBullets.length; i++) {
            if (!stage.playerBullets[i].inactive) continue;
            target = stage.playerBullets[i];
            target.waypoints[0][0] = posX + centerOffsetX;
            target.waypoints[0][1] = posY - 8;
            target.waypoints[1][0] = posX + centerOffsetX;
            target.waypoints[1][1] = posY - 40;
            // Higher levels use sprites 3 to 8, more damage and speed, and shorter waits. For
            // example, level 4 fires 24 damage every 2 frames during a burst.
            switch (weaponLevel) {
            case 0: actionDelay = 3; maxIdle = 8;  spawnProjectile(12, 10, (byte)3); break;
            case 1: actionDelay = 3; maxIdle = 8;  spawnProjectile(15, 10, (byte)4); break;
            case 2: actionDelay = 3; maxIdle = 7;  spawnProjectile(18, 11, (byte)5); break;
            case 3: actionDelay = 3; maxIdle = 7;  spawnProjectile(21, 11, (byte)6); break;
            case 4: actionDelay = 2; maxIdle = 6;  spawnProjectile(24, 12, (byte)7); break;
            case 5: actionDelay = 2; maxIdle = 6;  spawnProjectile(27, 12, (byte)8); break;
            }
            break;
        }
    }

    //  单发 (mode 0, bonusTier 2)
    void singleAttackSuper()
    {
        // Same as singleAttack, with about a third more damage at each level, 16 to 36.
        for (int i = 0; i < stage.playerBullets.length; i++) {
            if (!stage.playerBullets[i].inactive) continue;
            target = stage.playerBullets[i];
            target.waypoints[0][0] = posX + centerOffsetX;
            target.waypoints[0][1] = posY - 8;
            target.waypoints[1][0] = posX + centerOffsetX;
            target.waypoints[1][1] = posY - 40;
            switch (weaponLevel) {
            case 0: actionDelay = 3; maxIdle = 8;  spawnProjectile(16, 10, (byte)3); break;
            case 1: actionDelay = 3; maxIdle = 8;  spawnProjectile(20, 10, (byte)4); break;
            case 2: actionDelay = 3; maxIdle = 7;  spawnProjectile(24, 11, (byte)5); break;
            case 3: actionDelay = 3; maxIdle = 7;  spawnProjectile(28, 11, (byte)6); break;
            case 4: actionDelay = 2; maxIdle = 6;  spawnProjectile(32, 12, (byte)7); break;
            case 5: actionDelay = 2; maxIdle = 6;  spawnProjectile(36, 12, (byte)8); break;
            }
            break;
        }
    }

    //  多发齐射，发数为 weaponLevel + 1 (mode 1)
    void volleyAttack()
    {
        // Fires weaponLevel + 1 shots from one point, each aimed 6 px further right than the last,
        // starting at volleyOffsetX. For example, level 2 aims at -6, 0 and +6, 30 px up.
        for (int group = 0; group <= weaponLevel; group++) {
            for (int i = 0; i < stage.playerBullets.length; i++) {
                if (!stage.playerBullets[i].inactive) continue;
                target = stage.playerBullets[i];
                target.waypoints[0][0] = posX + centerOffsetX;
                target.waypoints[0][1] = posY - 10;
                target.waypoints[1][0] = posX + centerOffsetX + volleyOffsetX + group * 6;
                target.waypoints[1][1] = posY - 40;
                // Each shot in the volley sets the same delay and idle limit. Per-shot damage
                // falls slightly as the volley grows.
                switch (weaponLevel) {
                case 0: actionDelay = 3; maxIdle = 8;  spawnProjectile(12, 10, (byte)15); break;
                case 1: actionDelay = 3; maxIdle = 8;  spawnProjectile(12, 10, (byte)15); break;
                case 2: actionDelay = 4; maxIdle = 8;  spawnProjectile(11, 11, (byte)15); break;
                case 3: actionDelay = 4; maxIdle = 8;  spawnProjectile(11, 11, (byte)15); break;
                case 4: actionDelay = 4; maxIdle = 9;  spawnProjectile(10, 12, (byte)15); break;
                case 5: actionDelay = 4; maxIdle = 9;  spawnProjectile(10, 12, (byte)15); break;
                }
                break;
            }
        }
    }

    //  多发齐射 (mode 1, bonusTier 2)
    void volleyAttackSuper()
    {
        // Same fan as volleyAttack, with higher per-shot damage at each level.
        for (int group = 0; group <= weaponLevel; group++) {
            for (int i = 0; i < stage.playerBullets.length; i++) {
                if (!stage.playerBullets[i].inactive) continue;
                target = stage.playerBullets[i];
                target.waypoints[0][0] = posX + centerOffsetX;
                target.waypoints[0][1] = posY - 10;
                target.waypoints[1][0] = posX + centerOffsetX + volleyOffsetX + group * 6;
                target.waypoints[1][1] = posY - 40;
                switch (weaponLevel) {
                case 0: actionDelay = 3; maxIdle = 8;  spawnProjectile(16, 10, (byte)15); break;
                case 1: actionDelay = 3; maxIdle = 8;  spawnProjectile(16, 10, (byte)15); break;
                case 2: actionDelay = 4; maxIdle = 8;  spawnProjectile(15, 11, (byte)15); break;
                case 3: actionDelay = 4; maxIdle = 8;  spawnProjectile(14, 11, (byte)15); break;
                case 4: actionDelay = 4; maxIdle = 9;  spawnProjectile(13, 12, (byte)15); break;
                case 5: actionDelay = 4; maxIdle = 9;  spawnProjectile(12, 12, (byte)15); break;
                }
                break;
            }
        }
    }

    // ── 移动 ───────────────────────────────────────────────────
    void moveLeft()
    {
        // Each move adds or subtracts the step and clamps to the bounds set in the constructor.
        posX = posX - stepX;
        if (posX < minX) posX = minX;
    }

    void moveRight()
    {
        posX = posX + stepX;
        if (posX > maxX) posX = maxX;
    }

    void moveUp()
    {
        posY = posY - stepY;
        if (posY < minY) posY = minY;
    }

    void moveDown()
    {
        posY = posY + stepY;
        if (posY > maxY) posY = maxY;
    }

    // ── 每帧更新 ────────────────────────────────────────────
    public void update()
    {
        frameToggle = !frameToggle;
        // While animating nothing else runs, so there is no blink, firing or movement. Once
        // effectFrame passes 24, the animation ends and ammo refills to 3 if lives remain.
        if (animating) {
            if (effectFrame > 24) {
                animating = false;
                effectFrame = 0;
                if (health > 0) ammo = 3;
            }
            effectFrame++; return;
        }
        if (invincible) {
            blinkTimer++;
            if (blinkTimer > 40) {
                blinkTimer = 0; invincible = false;
            }
        }
        // The bomb pattern fires on every frame that StageScene.bombActive is set, on top of
        // normal fire.
        if (StageScene.bombActive) bombAttack();
        tickAttack();
        // Only one direction applies per frame, checked in the order right, left, down, up, so
        // diagonal moves are not possible.
        if (GameScreen.keyStates[GameScreen.KEY_NUM6] == 1) moveRight();
        else if (GameScreen.keyStates[GameScreen.KEY_NUM4] == 1) moveLeft();
        else if (GameScreen.keyStates[GameScreen.KEY_NUM8] == 1) moveDown();
        else if (GameScreen.keyStates[GameScreen.KEY_NUM2] == 1) moveUp();
    }

    // ── 以满级状态绘制并射击 ────────────────────────────────────────
    public void renderFrozen(Graphics graphics)
    {
        // Forces weaponLevel to 5 and keeps normal and bomb fire going. It draws only the craft
        // and rotor, with no HUD, input or damage handling. The forced level remains after the
        // call.
        frameToggle = !frameToggle;
        weaponLevel = 5;
        updateLayout();
        tickAttack();
        graphics.drawImage(currentFrame, posX, posY, 0);
        if (frameToggle) graphics.drawImage(rotorFrame0, posX - 4, posY - 4, 0);
        else graphics.drawImage(rotorFrame1, posX - 4, posY - 4, 0);
        if (StageScene.bombActive) bombAttack();
    }

    // ── 加分，超过阈值奖励一条命 ─────────────────────────────────────────────────
    void addScore(int amount)
    {
        // At most one life per call. For example, with the threshold at 10000, going from 9950 to
        // 10050 grants one life and moves the threshold to 20000. A score of exactly 10000 grants
        // nothing until it is exceeded.
        score += amount;
        if (score > lifeThreshold) {
            health++; lifeThreshold += 10000;
        }
    }
}
