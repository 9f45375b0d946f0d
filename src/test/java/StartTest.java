/*
 * Walks the emulator from start through splash and logo into the main menu, pressing each key only
 * after Phone.until sees the expected screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void titleSplashLogoThenMenu() {
        Phone.start();
        assertEquals(StringTable.strings[51], Phone.get(MainCanvas.class, "rightHint"));
        Phone.press(Phone.OK);
        Phone.until("splash", Phone.HOST, () -> Phone.screen() == 1);
        assertTrue(SoundManager.isEnabled());
        Phone.until("players", () -> SoundManager.instance != null);
        // Any null slot in the sound manager's players array fails the test.
        for (Object player : (Object[]) Phone.get(SoundManager.instance, "players")) {
            assertNotNull("every track realizes", player);
        }
        // The key press waits for stepIndex 1 as well as screen 2.
        Phone.until("logo", () -> Phone.screen() == 2 && (int) Phone.get(MainCanvas.class, "stepIndex") == 1);
        Phone.press(Phone.FIVE);
        Phone.until("main menu", () -> Phone.screen() == 3);
        assertEquals(7, MainCanvas.rowCount);
    }
}
