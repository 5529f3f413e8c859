/*
 * Checks that startup shows an all-white torch image sized to the main form and that the backlight
 * is switched on twice, by counting the setLights lines printed to System.out.
 */
package flashlight;

import static flashlight.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * L'avvio: la luce della torcia e la retroilluminazione.
 */
public class StartTest {

    @Test
    public void startShowsBlankTorchAndKeepsBacklightOn() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Console output is captured so setLights lines can be counted; the finally block restores
        // the real stream even if an assertion fails.
        System.setOut(new PrintStream(out, true));
        try {
            Flashlight midlet = start(LARGE);
            await(() -> current(midlet) == midlet.getMainForm());
            Image light = midlet.getScreenImageItem().getImage();
            assertEquals(midlet.getMainForm().getWidth(), light.getWidth());
            assertEquals(midlet.getMainForm().getHeight(), light.getHeight());
            int[] pixels = new int[light.getWidth() * light.getHeight()];
            light.getRGB(pixels, 0, light.getWidth(), 0, 0, light.getWidth(), light.getHeight());
            for (int pixel : pixels) {
                assertEquals(0xFFFFFFFF, pixel);
            }
            Thread.sleep(5500);
        } finally {
            System.setOut(console);
        }
        // Splitting with limit -1 yields one more piece than there are matches, so two calls
        // within the 5.5 s wait give three pieces.
        assertEquals(2, out.toString().split("DeviceControl.setLights\\(0, 100\\)", -1).length - 1);
    }
}
