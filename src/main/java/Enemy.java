// 敌人：血量、得分、开火节奏、死亡动画与掉落道具
public class Enemy extends Bullet {
  /**
   * Can end below zero: four shots of 12 on a 40-hp enemy leave it at -8.
   */
  int hp;
  int points;
  boolean looping;
  int fireTimer;
  int fireInterval;
  int cooldown;
  
  // 死亡
  boolean dying;
  int deathFrame;
  int offsetX;
  int offsetY;
  byte itemSprite;
  byte itemKind;
  
  // BOSS
  boolean shield;
  int counter;
  int secondaryCounter;
  int flashTimer;
  static int phaseCount;
  /**
   * Static, so one value is shared by every Enemy rather than kept per boss.
   */
  static int pulseTimer;
  static int pulseInterval;
  static boolean retreating;
  static boolean hiding;
}
