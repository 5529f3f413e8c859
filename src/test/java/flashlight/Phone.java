package flashlight;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.CommandUI;

/**
 * Il telefono dei test: avvia Flashlight in MicroEmulator senza finestra e lo usa come un utente.
 */
public final class Phone {

    public static final String LARGE = "org/microemu/device/large/device.xml";
    public static final String NARROW = "org/microemu/device/default/device.xml";

    // Messaggi del telefono, tra cui le richieste di platformRequest
    public static final List<String> messages = new Vector<String>();

    static {
        // Added once per class load; nothing clears the list but the tests.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
    }

    /**
     * Avvia la MIDlet dal JAD sul dispositivo dato e attende la prima schermata.
     * @param device descrittore del dispositivo
     * @return la MIDlet avviata
     */
    public static Flashlight start(String device) throws InterruptedException {
        // The system class loader lets the MIDlet be cast to this test's Flashlight class.
        Headless.main(new String[] {"--usesystemclassloader", "--device", device,
                "--propertiesjad", "Flashlight.jad", "flashlight.Flashlight"});
        Flashlight midlet = (Flashlight)MIDletBridge.getCurrentMIDlet();
        // The first screen may be set after start returns.
        await(() -> current(midlet) != null);
        return midlet;
    }

    /**
     * @return la schermata mostrata dalla MIDlet
     */
    public static Displayable current(Flashlight midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Preme il comando mostrato con l'etichetta data, come fa il telefono.
     * @param label etichetta del comando
     */
    public static void press(Flashlight midlet, String label) {
        DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Only the current screen's commands are searched, and the first with the label is used.
        for (Object ui : access.getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI)ui).getCommand();
            if (command.getLabel().equals(label)) {
                access.commandAction(command, access.getCurrent());
                return;
            }
        }
        // Fails the test rather than ignoring a missing command.
        fail("No command " + label + " on " + access.getCurrent());
    }

    /**
     * @return vero se la MIDlet è terminata
     */
    public static boolean ended(Flashlight midlet) {
        // True also when no MIDlet is current.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /**
     * Attende fino a 10 secondi che la condizione sia vera.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 10 s; a condition that is already true passes at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
