package flashlight;

import com.nokia.mid.ui.DeviceControl;

/**
 * Thread che mantiene accesa la retroilluminazione dello schermo
 * riattivandola ogni 5 secondi.
 */
final class LightKeeper extends Thread {

    LightKeeper(Flashlight midlet) {}

    public final void run() {
        while (true) {
            // Light 0 is the display backlight, set to level 100. Repeating it every 5 seconds
            // keeps it from timing out.
            DeviceControl.setLights(0, 100);

            try {
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
}
