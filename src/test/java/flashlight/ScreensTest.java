/*
 * Walks the help and about screens, an exit with no ad, and a pause-resume cycle on the large
 * device, with no ad server listening.
 */
package flashlight;

import static flashlight.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Le schermate della torcia, senza server di pubblicità.
 */
public class ScreensTest {

    @Test
    public void helpShowsTextAndBackReturns() throws Exception {
        Flashlight midlet = start(LARGE);
        press(midlet, "Help");
        await(() -> current(midlet) == midlet.getHelpForm());
        Form help = midlet.getHelpForm();
        assertEquals("Help - Flashlight Torch", help.getTitle());
        // Only the end of the help text is pinned, so earlier wording does not affect this check.
        assertTrue(((StringItem)help.get(0)).getText().endsWith("The app requires an internet connection to fetch the ads."));
        press(midlet, "Back");
        await(() -> current(midlet) == midlet.getMainForm());
    }

    @Test
    public void aboutShowsVersionFromJadAndBackReturns() throws Exception {
        Flashlight midlet = start(LARGE);
        press(midlet, "About");
        await(() -> current(midlet) == midlet.getAboutForm());
        Form about = midlet.getAboutForm();
        assertEquals("About Flashlight Torch", about.getTitle());
        // Form items are checked by index, so reordering the about form breaks these assertions.
        assertEquals("Version 1.0.6", ((StringItem)about.get(0)).getText());
        assertEquals("Example Apps", ((StringItem)about.get(1)).getText());
        assertEquals("support@mail.example", ((StringItem)about.get(2)).getText());
        press(midlet, "Back");
        await(() -> current(midlet) == midlet.getMainForm());
    }

    @Test
    public void exitWithoutAdEnds() throws Exception {
        Flashlight midlet = start(LARGE);
        // Nessun server: AdService.load risponde null
        new AdFetchTask(midlet).run();
        // Unlike the ad tests, a single Exit must end the MIDlet, since no ad was loaded to show
        // first.
        press(midlet, "Exit");
        await(() -> ended(midlet));
    }

    @Test
    public void pauseThenStartResumes() throws Exception {
        Flashlight midlet = start(LARGE);
        press(midlet, "Help");
        await(() -> current(midlet) == midlet.getHelpForm());
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        // Calling pauseApp and then startApp directly mimics the system pausing and resuming the
        // MIDlet while help is shown.
        access.pauseApp();
        access.startApp();
        // Ripartendo, la MIDlet mostrerebbe di nuovo la form principale
        Thread.sleep(500);
        // The half-second wait gives any screen switch time to happen, so passing means help
        // really stayed current.
        assertSame(midlet.getHelpForm(), current(midlet));
    }
}
