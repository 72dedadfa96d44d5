import org.junit.Test;

import static org.junit.Assert.*;

public class LevelsTest {
    StageScene stage;

    // the test starts a later level itself (the trial ends after level 1), the helicopter just hit in the last one;
    // it begins the level whole, and the level's wave table is read up to its boss
    Enemy bossOf(int level) {
        Phone.act(() -> {
            // Both flags are set so the assert below shows that loading the level clears them.
            Player.animating = Player.invincible = true;
            GameScreen.levelNumber = level;
            GameScreen.state = GameScreen.STATE_LOADING;
        });
        Phone.waitFor(() -> GameScreen.state == GameScreen.STATE_PLAYING);
        assertFalse(Player.animating || Player.invincible);
        Phone.act(() -> {
            stage.killAll();
            // The second-last row brings the boss; the last row ends the stage (see PlayTest).
            StageScene.waveIndex = (short) (stage.waveTable.length - 2);
            StageScene.spawnTimer = 0;
            // Plenty of lives, so no hit during the wait can end the game.
            Player.health = 50;
        });
        Phone.waitFor(() -> StageScene.bossSpawned);
        return Phone.boss();
    }

    /**
     * Only live enemies count; a dying one is skipped.
     */
    boolean anyActive(int kind) {
        for (Enemy enemy : stage.enemies)
            if (!enemy.inactive && !enemy.dying && enemy.kind == kind) return true;
        return false;
    }

    // job 15: levels 2-6 have their maps, waves and bosses; the bosses' own moves
    @Test
    public void laterLevelsHaveTheirMapsWavesAndBosses() {
        Phone.takeOff();
        stage = Phone.screen.stage;
        // These arrays are indexed by level - 2.
        short[][][] waves = {MathUtil.waveB, MathUtil.waveC, MathUtil.waveD, MathUtil.waveE, MathUtil.waveF};
        int[] mapHeights = {288, 320, 256, 288, 320};
        int[] kinds = {15, 16, 9, 15, 16};
        for (int level = 2; level <= 6; level++) {
            Enemy boss = bossOf(level);
            assertSame(waves[level - 2], stage.waveTable);
            assertEquals(mapHeights[level - 2], StageScene.mapHeight);
            assertEquals(kinds[level - 2], boss.kind);
            if (level == 2) {
                // s13 charges after five turns and shakes the screen
                Phone.act(() -> boss.counter = 4);
                Phone.waitFor(() -> Enemy.retreating);
                // A nonzero minX shows that the screen is shaking.
                Phone.waitFor(() -> StageScene.minX != 0);
            } else if (level == 3) {
                // s14 drops its shield, hides, then sends a burst of enemies
                Phone.act(() -> boss.counter = 8);
                Phone.waitFor(() -> Enemy.hiding);
                assertFalse(boss.shield);
                Phone.waitFor(() -> anyActive(6));
            } else if (level == 4) {
                // s12 calls in escorts
                Phone.act(() -> Enemy.pulseTimer = 1);
                // Escorts come as kind 0 or 2.
                Phone.waitFor(() -> anyActive(0) || anyActive(2));
            }
        }
    }
}
