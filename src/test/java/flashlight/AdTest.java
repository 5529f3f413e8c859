/*
 * Runs the MIDlet against a local ad server on port 8765 that hands out a set number of ads. A
 * first load gets ad 1 and each refresh gets the next one. Past the count the server answers 204,
 * which AdDownloader treats as a failure, so AdService.load returns null; the number of ads
 * therefore decides whether a fetch succeeds.
 */
package flashlight;

import static flashlight.Phone.*;
import static org.junit.Assert.*;

import java.net.URL;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import org.junit.After;
import org.junit.Test;

import adserver.AdServer;

/**
 * Le pubblicità, con lo stand-in del server di pubblicità all'indirizzo del JAD.
 */
public class AdTest {

    private AdServer server;

    /**
     * Every test sets server, and the failed-download test replaces it, so this stops the last one
     * created.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Avvia il server con le pubblicità date e la MIDlet, e attende la prima pubblicità.
     */
    private Flashlight startWithAd(int ads) throws Exception {
        server = new AdServer(8765, ads);
        Flashlight midlet = start(LARGE);
        await(() -> midlet.getAdvertImageItem().getImage() != null);
        return midlet;
    }

    @Test
    public void narrowScreenFetchesNoAd() throws Exception {
        // The server is up, so an empty image after the pause comes from the narrow device and not
        // from a missing server.
        server = new AdServer(8765, 1);
        Flashlight midlet = start(NARROW);
        Thread.sleep(1000);
        assertNull(midlet.getAdvertImageItem().getImage());
        press(midlet, "Exit");
        await(() -> ended(midlet));
    }

    @Test
    public void adIsFetchedScaledToFormAndRefreshed() throws Exception {
        Flashlight midlet = startWithAd(2);
        ImageItem item = midlet.getAdvertImageItem();
        Image first = item.getImage();
        // The server draws 320x80 banners; the expected 240x60 is that size scaled by three
        // quarters.
        assertEquals(240, first.getWidth());
        assertEquals(60, first.getHeight());
        assertEquals("", item.getLabel());
        // An ad is already cached, so this fetch is a refresh and receives ad 2, a different
        // image.
        new AdFetchTask(midlet).run();
        assertNotSame(first, item.getImage());
    }

    @Test
    public void exitWithAdShowsAdvertisementThenEnds() throws Exception {
        Flashlight midlet = startWithAd(1);
        press(midlet, "Exit");
        await(() -> current(midlet) == midlet.getAdvertForm());
        press(midlet, "Exit");
        await(() -> ended(midlet));
    }

    @Test
    public void goOpensAdLink() throws Exception {
        Flashlight midlet = startWithAd(1);
        messages.clear();
        press(midlet, "Exit");
        await(() -> current(midlet) == midlet.getAdvertForm());
        press(midlet, "Go");
        // Go and the OK command on the image item must each open the link, hence the wait for two
        // messages.
        midlet.commandAction(midlet.getAdOkCommand(), midlet.getAdvertImageItem());
        await(() -> messages.size() == 2);
        for (String message : messages) {
            assertTrue(message, message.endsWith(" http://www.example.com/offer/1"));
        }
    }

    @Test
    public void noAdLeftKeepsShownAd() throws Exception {
        Flashlight midlet = startWithAd(1);
        Image shown = midlet.getAdvertImageItem().getImage();
        // With only one ad, the refresh asks for ad 2 and gets 204, so load returns null and the
        // shown image must stay.
        new AdFetchTask(midlet).run();
        assertSame(shown, midlet.getAdvertImageItem().getImage());
    }

    @Test
    public void failedDownloadStartsOverWithFirstAd() throws Exception {
        Flashlight midlet = startWithAd(2);
        server.stop();
        new AdFetchTask(midlet).run();
        server = new AdServer(8765, 2);
        // This first load on the new server sets its last served ad to 1.
        new URL("http://localhost:8765/ad?refresh=0").openStream().close();
        // Un aggiornamento riceverebbe ora la pubblicità 2, un primo caricamento la 1
        messages.clear();
        new AdFetchTask(midlet).run();
        press(midlet, "Exit");
        await(() -> current(midlet) == midlet.getAdvertForm());
        press(midlet, "Go");
        await(() -> messages.size() == 1);
        assertTrue(messages.get(0).endsWith("/offer/1"));
    }
}
