package flashlight;

import java.util.TimerTask;

/**
 * Classe TimerTask che si occupa di aggiornare l'immagine pubblicitaria
 * ogni 2 minuti.
 */
final class AdFetchTask extends TimerTask {

    private final Flashlight midlet;

    AdFetchTask(Flashlight midlet) {
        this.midlet = midlet;
    }

    public final void run() {
        // Catches everything because a TimerTask that throws stops its Timer, which would end all
        // later ad refreshes.
        try {
            midlet.fetchAdImage();
        } catch (Throwable t) {
            System.out.println("Error in retrieving ad: " + t);
        }
    }
}
