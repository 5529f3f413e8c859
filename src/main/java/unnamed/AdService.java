package unnamed;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Servizio che scarica le pubblicità dal server indicato nel JAD.
 */
public final class AdService {

    // Ultima pubblicità scaricata: {Image, String link}
    static Vector cache;
    // Vero se il server non aveva pubblicità all'ultimo scaricamento
    static boolean failed;

    /**
     * Scarica una pubblicità, o la aggiorna se ne è già stata scaricata una.
     * @param midlet MIDlet da cui leggere "Ad-Server-URL"
     * @return Vector {Image, String link}, oppure null se non c'è pubblicità
     */
    public static Vector load(MIDlet midlet) {
        String url = midlet.getAppProperty("Ad-Server-URL");
        if (url == null) {
            return null;
        }
        // It is a refresh whenever an ad is cached, so clearCache makes the next call a first
        // load.
        LoaderThread thread = new LoaderThread(new AdDownloader(url), cache != null);
        thread.start();
        try {
            // load blocks until the download ends; an interrupt gives null with no ad.
            thread.join();
        } catch (InterruptedException e) {
            return null;
        }
        // This hides the cached ad without clearing it, so later refreshes still count from it.
        if (failed) {
            return null;
        }
        return cache;
    }

    /**
     * Dimentica la pubblicità scaricata.
     */
    static void clearCache() {
        cache = null;
    }

    /**
     * Cancella il segno di scaricamento fallito.
     */
    static void clearFailed() {
        failed = false;
    }
}
