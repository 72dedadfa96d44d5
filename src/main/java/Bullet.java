// 子弹：沿路点逐段移动的物体，敌人由此派生
public class Bullet {
  /**
   * Defaults to true, so a newly constructed object starts out inactive.
   */
  boolean inactive = true;
  byte kind;
  byte layer;
  byte spriteIndex;
  byte damage;
  byte deathMode;
  
  // 路点：最多8个点，当前段与段数
  int[][] waypoints = new int[8][2];
  /**
   * Indexes the rows of waypoints, so it and segmentCount must stay within its 8 rows.
   */
  byte segment;
  byte segmentCount;
  byte speed;
  byte moveSpeed;
  
  // 位置、目标点与每帧步长（余数以1/100像素计）
  short posX;
  short posY;
  short targetX;
  short targetY;
  short stepX;
  short stepY;
  short fracX;
  short fracY;
  short fracStepX;
  short fracStepY;
  boolean movingLeft;
  boolean movingUp;
}
