/*
 * Supplies a shared Random, bounded random integers, an integer square root and per-level
 * timelines whose rows pair a frame delay with a stage code.
 */
import java.util.Random;

// 整数数学与各关时间轴
public class MathUtil {
  static Random random = new Random();
  
  // min 到 max 之间（含两端）的随机数；max 小于 min 时取 min
  static int randomInt(int min, int max) {
    // Also protects nextInt, whose bound would be zero or negative when max is below min;
    // randomInt(5, 3) returns 5.
    if (max <= min) return min;
    // randomInt(2, 4) draws nextInt(3), giving 2, 3 or 4.
    return min + random.nextInt(max - min + 1);
  }
  
  static int randomInt(int max) {
    return randomInt(0, max);
  }
  
  // 整数平方根（逐位求）
  static int sqrt(int n) {
    int root = 0;
    // Working through bit pairs from 2 to the 30 downward gives the floor of the square root; n =
    // 10 yields 3, and negative n yields 0.
    for (int bit = 1 << 30; bit > 0; bit >>= 2) {
      if (n >= root + bit) {
        n -= root + bit;
        root = (root >> 1) + bit;
      } else {
        root >>= 1;
      }
    }
    return root;
  }
  
  // 时间轴：{等待帧数, 阶段}；阶段1-11出敌，12/13/14为BOSS，100结束本关
  static short[][] waveA = {
    {20, 1}, {30, 2}, {40, 1}, {30, 3}, {40, 10}, {30, 2}, {40, 1},
    {30, 4}, {40, 3}, {30, 11}, {40, 1}, {30, 2}, {60, 12}, {40, 100}
  };
  static short[][] waveB = {
    {20, 1}, {30, 3}, {30, 5}, {40, 2}, {30, 10}, {30, 6}, {40, 4},
    {30, 5}, {30, 11}, {40, 7}, {30, 3}, {30, 6}, {60, 13}, {40, 100}
  };
  static short[][] waveC = {
    {20, 2}, {30, 4}, {30, 6}, {30, 8}, {30, 10}, {30, 5}, {40, 9},
    {30, 7}, {30, 11}, {30, 8}, {40, 3}, {30, 9}, {60, 14}, {40, 100}
  };
  static short[][] waveD = {
    {20, 1}, {20, 3}, {20, 5}, {30, 7}, {20, 10}, {20, 8}, {30, 2},
    {20, 9}, {20, 6}, {20, 11}, {30, 4}, {20, 8}, {20, 7}, {60, 12}, {40, 100}
  };
  static short[][] waveE = {
    {20, 4}, {20, 6}, {20, 8}, {20, 9}, {20, 10}, {20, 5}, {20, 7},
    {20, 3}, {20, 11}, {20, 9}, {20, 6}, {20, 8}, {20, 7}, {60, 13}, {40, 100}
  };
  /**
   * Shortest waits of all the tables, 15 frames per row before the boss row.
   */
  static short[][] waveF = {
    {15, 5}, {15, 7}, {15, 8}, {15, 9}, {15, 10}, {15, 6}, {15, 9},
    {15, 4}, {15, 11}, {15, 8}, {15, 7}, {15, 9}, {15, 6}, {15, 8}, {60, 14}, {40, 100}
  };
}
