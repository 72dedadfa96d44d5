import org.junit.Test;

import static org.junit.Assert.*;

public class BonusCodeTest {

    // job 2: 20080808 on the start screen gives the super tier: 2 more lives and weapon levels in a new game
    @Test
    public void superCodeGivesTwoMoreLivesAndWeaponLevels() {
        Phone.start("20080808");
        assertEquals(2, GameScreen.bonusTier);
        Phone.toMenu();
        // Left soft on menu item 0 starts a new game with the tier's lives and weapon level.
        Phone.press(-6);
        assertEquals(GameScreen.STATE_PREGAME, GameScreen.state);
        assertEquals(5, Player.health);
        assertEquals(2, Player.weaponLevel);
    }

    // 2008 then other digits gives the plus tier; anything else gives none
    @Test
    public void codeStartingWith2008GivesThePlusTierOthersNone() {
        Phone.start("2008123");
        assertEquals(1, GameScreen.bonusTier);
        // Here 2008 comes after the first digit, not at the start, so no tier is given.
        Phone.start("12008");
        assertEquals(0, GameScreen.bonusTier);
        Phone.toMenu();
        Phone.press(-6);
        assertEquals(3, Player.health);
        assertEquals(0, Player.weaponLevel);
    }
}
