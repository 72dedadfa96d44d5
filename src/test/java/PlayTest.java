import org.junit.Test;

import static org.junit.Assert.*;

public class PlayTest {
    StageScene stage;

    /**
     * Each test takes off anew and works on that game's stage.
     */
    void inLevelOne() {
        Phone.takeOff();
        stage = Phone.screen.stage;
    }

    // no enemy and no wave for a while
    void quiet() {
        Phone.act(() -> {
            stage.killAll();
            // Holds off the next wave.
            StageScene.spawnTimer = 100000;
        });
    }

    // an enemy bullet standing still at x, y
    void enemyBullet(int x, int y) {
        Phone.act(() -> {
            stage.acquireBullet(0, 10, 16);
            // Both waypoints are the same point, so the segment has no length and the bullet stays
            // still.
            stage.tmpBullet.waypoints[0][0] = stage.tmpBullet.waypoints[1][0] = x;
            stage.tmpBullet.waypoints[0][1] = stage.tmpBullet.waypoints[1][1] = y;
            stage.startSegment(stage.tmpBullet);
        });
    }

    void shootPlayer() {
        // A still bullet a few pixels inside the helicopter, so it hits it.
        enemyBullet(Player.posX + 3, Player.posY + 2);
    }

    // an enemy standing still at x, y
    Enemy standingEnemy(int x, int y) {
        Phone.act(() -> {
            stage.acquireLineEnemy();
            stage.currentEnemy.waypoints[0][0] = stage.currentEnemy.waypoints[1][0] = x;
            stage.currentEnemy.waypoints[0][1] = stage.currentEnemy.waypoints[1][1] = y;
            stage.startSegment(stage.currentEnemy);
        });
        return activeEnemy();
    }

    // a carrier's item left at x, y
    void dropItem(int x, int y, int sprite, int kind) {
        Phone.act(() -> {
            // Item fields are set on a fresh enemy, then dropped at its position.
            stage.acquireEnemy(3);
            Enemy carrier = stage.currentEnemy;
            carrier.posX = (short) x;
            carrier.posY = (short) y;
            carrier.itemSprite = (byte) sprite;
            carrier.itemKind = (byte) kind;
            stage.dropItem(carrier);
        });
    }

    /**
     * The shot's sprite shows which weapon fired: 3 normal, 8 full power, 24 the special attack.
     */
    boolean shotOut(int sprite) {
        for (Bullet shot : stage.playerBullets)
            if (!shot.inactive && shot.spriteIndex == sprite) return true;
        return false;
    }

    Enemy activeEnemy() {
        for (Enemy enemy : stage.enemies)
            if (!enemy.inactive && !enemy.dying) return enemy;
        return null;
    }

    // job 9: the waves come, the arrows and 2/4/6/8 move the helicopter, its shots destroy enemies for points
    @Test
    public void wavesComeAndShotsDestroyEnemiesForPoints() {
        inLevelOne();
        assertEquals(1, GameScreen.levelNumber);
        assertSame(MathUtil.waveA, stage.waveTable);
        int x = Player.posX, y = Player.posY;
        // Right and 2 move one way, 4 and 8 back; equal holds must bring the helicopter back to
        // the same spot.
        Phone.hold(-4, 3);
        assertTrue(Player.posX > x);
        Phone.hold(50, 3);
        assertTrue(Player.posY < y);
        Phone.hold(52, 3);
        Phone.hold(56, 3);
        assertEquals(x, Player.posX);
        assertEquals(y, Player.posY);
        Phone.waitFor(() -> shotOut(3));
        Phone.waitFor(() -> {
            Enemy target = activeEnemy();
            // Keeps the helicopter under the first enemy on screen, within 0..112, until a kill
            // scores.
            if (target != null && target.posY > 0) Player.posX = Math.max(0, Math.min(112, target.posX));
            return Player.score > 0;
        });
    }

    // job 8: left/right choose, select brings the chosen one to the centre firing at full power,
    // right soft goes back a step, then to the menu; select twice takes off into level 1
    @Test
    public void chooseAHelicopterAndTakeOff() {
        Phone.toMenu();
        Phone.press(-6);
        Phone.waitFor(() -> GameScreen.arrived);
        Phone.press(-4);
        assertEquals(1, GameScreen.playerChoice);
        Phone.press(-3);
        assertEquals(0, GameScreen.playerChoice);
        Phone.press(-5);
        Phone.waitFor(() -> GameScreen.engaged);
        // The chosen helicopter shows at x 60 firing at level 5; the game itself starts at level
        // 0.
        assertEquals(60, Player.posX);
        assertEquals(5, Player.weaponLevel);
        stage = Phone.screen.stage;
        Phone.waitFor(() -> shotOut(8));
        Phone.press(-7);
        // Right soft puts the helicopter back: none chosen, the first one back at x 20.
        Phone.waitFor(() -> GameScreen.selectedCraft == -1);
        assertEquals(20, GameScreen.craft0X);
        Phone.press(-7);
        assertEquals(GameScreen.STATE_MAIN_MENU, GameScreen.state);
        Phone.press(-6);
        Phone.waitFor(() -> GameScreen.arrived);
        // Key 6 chooses the second helicopter, key 5 selects it.
        Phone.press(54);
        Phone.press(53);
        Phone.waitFor(() -> GameScreen.engaged);
        assertEquals(60, GameScreen.craft1X);
        Phone.press(53);
        Phone.waitFor(() -> GameScreen.state == GameScreen.STATE_PLAYING);
        assertEquals(1, GameScreen.levelNumber);
        // Mode 1 follows the second helicopter's choice.
        assertEquals(1, Player.mode);
        assertEquals(0, Player.weaponLevel);
    }

    // job 10: 5 spends a bomb, clears the enemy bullets and fires the special attack for a while; none is left to spend at 0
    @Test
    public void bombClearsBulletsAndFiresTheSpecialAttack() {
        inLevelOne();
        quiet();
        enemyBullet(10, 10);
        // Sent without release; the asserts right after show that the key press itself spends a
        // bomb (3 to 2) and clears the bullets.
        Phone.act(() -> Phone.screen.keyPressed(53));
        assertEquals(2, Player.ammo);
        assertTrue(StageScene.bombActive);
        for (Bullet bullet : stage.enemyBullets) assertTrue(bullet.inactive);
        Phone.waitFor(() -> shotOut(24));
        Phone.waitFor(() -> !StageScene.bombActive);
        assertEquals(3, Player.health);
        Phone.act(() -> Player.ammo = 0);
        // With no bomb the key does nothing.
        Phone.press(53);
        assertFalse(StageScene.bombActive);
        assertEquals(0, Player.ammo);
    }

    // job 11: a soft key pauses; the pause menu resumes, toggles the sound, shows the score, goes to the menu
    @Test
    public void softKeyPausesAndThePauseMenuWorks() {
        inLevelOne();
        Phone.press(-6);
        assertEquals(GameScreen.STATE_PAUSED, GameScreen.state);
        assertEquals(0, GameScreen.submenuIndex);
        // Right soft resumes from the pause menu; pressed again it pauses.
        Phone.press(-7);
        assertEquals(GameScreen.STATE_PLAYING, GameScreen.state);
        Phone.press(-7);
        // Item 1 is sound, item 2 the score.
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(0, GameScreen.soundOn);
        Phone.press(-5);
        assertEquals(1, GameScreen.soundOn);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(GameScreen.STATE_SCORE, GameScreen.state);
        Phone.press(-7);
        assertEquals(GameScreen.STATE_PAUSED, GameScreen.state);
        // Up three times from item 2 wraps 1, 0, 4; item 4 goes to the main menu and frees the
        // background.
        Phone.press(-1);
        Phone.press(-1);
        Phone.press(-1);
        assertEquals(4, GameScreen.submenuIndex);
        Phone.press(-5);
        assertEquals(GameScreen.STATE_MAIN_MENU, GameScreen.state);
        assertNull(stage.background);
    }

    // job 12: at game over, right soft goes to the menu and left soft starts level 1 again
    @Test
    public void gameOverGoesToTheMenuOrStartsAgain() {
        inLevelOne();
        // One life, so the next hit ends the game.
        Phone.act(() -> Player.health = 1);
        shootPlayer();
        Phone.waitFor(() -> Player.gameOver);
        Phone.press(-7);
        assertEquals(GameScreen.STATE_MAIN_MENU, GameScreen.state);
        inLevelOne();
        Phone.act(() -> Player.health = 1);
        shootPlayer();
        Phone.waitFor(() -> Player.gameOver);
        // Left soft starts level 1 again with a full 3 lives.
        Phone.press(-6);
        Phone.waitFor(() -> GameScreen.state == GameScreen.STATE_PLAYING);
        assertFalse(Player.gameOver);
        assertEquals(3, Player.health);
        assertEquals(1, GameScreen.levelNumber);
    }

    // job 13: the boss comes with its health bar; destroyed, the helicopter flies off to the stage's score,
    // then the trial's end, then the menu
    @Test
    public void bossDestroyedClearsTheStageThenTheTrialEnds() {
        inLevelOne();
        quiet();
        Phone.act(() -> {
            // The second-last row brings the boss.
            StageScene.waveIndex = (short) (stage.waveTable.length - 2);
            StageScene.spawnTimer = 0;
            Player.health = 50;
        });
        Phone.waitFor(() -> StageScene.bossSpawned);
        Enemy boss = Phone.boss();
        // Level 1's boss is kind 9.
        assertEquals(9, boss.kind);
        // Both are set: the enemy's hp and the bar's value, so the boss falls quickly.
        Phone.act(() -> boss.hp = StageScene.bossHp = 40);
        Phone.waitFor(() -> Phone.screen.player.bloodBarImage != null);
        Phone.waitFor(() -> {
            // Keeps the helicopter under the boss so its shots hit.
            Player.posX = Math.max(0, Math.min(112, boss.posX + 12));
            return boss.dying;
        });
        assertEquals(0, StageScene.bossHp);
        Phone.waitFor(() -> GameScreen.state == GameScreen.STATE_STAGE_CLEAR);
        assertTrue(GameScreen.bossDefeated);
        int score = Player.score;
        // Select on the stage score saves the high score and, in the trial, leads to its end
        // instead of level 2.
        Phone.press(-5);
        assertEquals(score, GameScreen.highScore);
        assertEquals(GameScreen.STATE_TRIAL_END, GameScreen.state);
        assertEquals(1, GameScreen.levelNumber);
        Phone.waitFor(() -> Phone.screen.stateTimer > 50);
        Phone.press(-5);
        assertEquals(GameScreen.STATE_MAIN_MENU, GameScreen.state);
    }

    // job 14: the host hides the game: the music and the loop stop; shown again, a game in play is paused
    @Test
    public void hostHidesAndShowsTheGame() throws Exception {
        inLevelOne();
        Phone.act(() -> Phone.screen.hideNotify());
        assertTrue(GameScreen.soundPaused);
        long frame = GameScreen.frameEnd;
        // No frame in 300 ms shows that the loop has stopped.
        Thread.sleep(300);
        assertEquals(frame, GameScreen.frameEnd);
        // Called outside act: with the loop stopped, act would wait for a frame that never comes.
        Phone.screen.showNotify();
        assertEquals(GameScreen.STATE_PAUSED, GameScreen.state);
        assertFalse(GameScreen.soundPaused);
        // The loop runs again, as the later tests need.
        Phone.frames(2);
    }

    // a shot takes its damage off the enemy's hp; the enemy's points past 10000 give an extra life
    @Test
    public void shotsTakeTheirDamageAndPointsPast10000GiveALife() {
        inLevelOne();
        quiet();
        // An enemy a little right of the helicopter's x, in line with its shots.
        Enemy target = standingEnemy(Player.posX + 2, 20);
        Phone.act(() -> Player.score = 9990);
        Phone.waitFor(() -> target.dying);
        // The value reads as 40 hp less four hits of 12: -8, so the fourth hit kills.
        assertEquals(40 - 4 * 12, target.hp);
        // 9990 plus the enemy's 15 is 10005, past 10000: a life is added (3 to 4) and the next
        // threshold is 20000.
        assertEquals(10005, Player.score);
        assertEquals(4, Player.health);
        assertEquals(20000, Player.lifeThreshold);
    }

    // enemy fire costs a life, then none while invincible; a crash costs the last one: game over
    @Test
    public void hitsCostLivesButNotWhileInvincible() {
        inLevelOne();
        quiet();
        shootPlayer();
        // The first hit takes 3 to 2 and makes the helicopter invincible.
        Phone.waitFor(() -> Player.health == 2);
        assertTrue(Player.invincible);
        shootPlayer();
        // A bullet during invincibility costs nothing.
        Phone.frames(10);
        assertEquals(2, Player.health);
        // That bullet stays still, so it hits once invincibility is over.
        Phone.waitFor(() -> Player.health == 1);
        Phone.waitFor(() -> !Player.invincible);
        // A crash with an enemy costs the last life.
        standingEnemy(Player.posX, Player.posY);
        Phone.waitFor(() -> Player.gameOver);
        assertEquals(0, Player.health);
        assertEquals(0, Player.ammo);
        // Game over empties the bombs and sets phase 103.
        assertEquals(103, StageScene.phase);
    }

    // a destroyed carrier leaves its item; w raises the weapon level up to 5, b adds a bomb up to 7, +100 each, no life lost
    @Test
    public void itemsRaiseWeaponAndBombsUpToTheirCaps() {
        inLevelOne();
        quiet();
        Phone.act(() -> {
            // Both are one below their caps, 5 and 7.
            Player.weaponLevel = 4;
            Player.ammo = 6;
            // Invincible, so no stray fire costs a life while collecting.
            Player.invincible = true;
            Player.blinkTimer = -100000;
            stage.spawnWeaponCarrier(Player.posX, -20);
        });
        Enemy carrier = activeEnemy();
        Phone.waitFor(() -> {
            Player.posX = Math.max(0, Math.min(112, carrier.posX + 2));
            // Shooting the carrier until it turns into kind 12, the w item it carries.
            return carrier.kind == 12;
        });
        int score = Player.score;
        Phone.waitFor(() -> {
            // Moves onto the item to collect it: +100 and level 5.
            Player.posX = carrier.posX;
            Player.posY = carrier.posY;
            return Player.weaponLevel == 5;
        });
        // A second w at the cap only adds 100: 200 in all.
        dropItem(Player.posX, Player.posY, 20, 12);
        Phone.waitFor(() -> Player.score == score + 200);
        assertEquals(5, Player.weaponLevel);
        Phone.act(() -> {
            for (Bullet bullet : stage.enemyBullets) bullet.inactive = true;
            Player.invincible = false;
        });
        // Sprite 19, kind 11 is the b item.
        dropItem(Player.posX, Player.posY, 19, 11);
        Phone.waitFor(() -> Player.ammo == 7);
        // A b at 7 bombs only adds 100: 400 in all.
        dropItem(Player.posX, Player.posY, 19, 11);
        Phone.waitFor(() -> Player.score == score + 400);
        assertEquals(7, Player.ammo);
        assertEquals(3, Player.health);
    }

    // the wave table is read to its end row, then wraps; phase 100 clears the stage only when no enemy but items is left
    @Test
    public void lastRowClearsTheStageOnlyWhenOnlyItemsAreLeft() {
        inLevelOne();
        quiet();
        Enemy straggler = standingEnemy(10, 20);
        Phone.act(() -> {
            StageScene.waveIndex = (short) (stage.waveTable.length - 1);
            StageScene.spawnTimer = 0;
        });
        Phone.waitFor(() -> StageScene.phase == 100);
        // Reading the last row wraps the index to 0.
        assertEquals(0, StageScene.waveIndex);
        // With a live enemy left, 60 frames pass without the stage clearing.
        Phone.frames(60);
        assertFalse(StageScene.stageClear);
        // An item on screen and no enemy: the stage clears.
        dropItem(10, 60, 19, 11);
        Phone.act(() -> straggler.inactive = true);
        Phone.waitFor(() -> StageScene.stageClear);
    }
}
