package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Scarica una pubblicità dal server: una GIF e il suo link.
 */
final class AdDownloader {

    /**
     * Nothing here tacks "?refresh=" onto an address that already has a query, so the address must
     * have none of its own.
     */
    private final String url;
    // 0 inattivo, 1 primo caricamento, 2 aggiornamento
    private int phase;
    private boolean refresh;

    /**
     * @param url indirizzo del server di pubblicità
     */
    AdDownloader(String url) {
        this.url = url;
    }

    /**
     * Imposta la fase dello scaricamento.
     * @param loader downloader
     * @param phase 1 primo caricamento, 2 aggiornamento
     */
    static void setPhase(AdDownloader loader, int phase) {
        loader.phase = phase;
    }

    /**
     * Registra se è un aggiornamento ed esegue lo scaricamento.
     * @param loader downloader
     * @param refresh vero se una pubblicità è già stata scaricata
     * @throws IOException se la connessione o la decodifica falliscono
     */
    static void download(AdDownloader loader, boolean refresh) throws IOException {
        loader.refresh = refresh;
        loader.download();
    }

    /**
     * Riporta il downloader allo stato inattivo.
     * @param loader downloader
     */
    static void reset(AdDownloader loader) {
        loader.phase = 0;
    }

    /**
     * GET <url>?refresh=0|1: con 200 la GIF diventa la pubblicità di AdService,
     * altrimenti AdService viene segnato come fallito.
     * @throws IOException se la connessione o la decodifica falliscono
     */
    private void download() throws IOException {
        HttpConnection conn = (HttpConnection)Connector.open(url + "?refresh=" + (refresh ? "1" : "0"));
        try {
            // Any status but 200, 204 included, marks the service failed and leaves the cached ad
            // as it was.
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                AdService.failed = true;
                return;
            }
            GifDecoder decoder = new GifDecoder();
            // A non-zero decoder status is an error, so failed and cache keep their previous
            // values.
            if (decoder.decode(conn.openDataInputStream()) != 0) {
                throw new IOException("Invalid ad image");
            }
            // Readers expect this order: the Image at 0, then the link at 1, which is null if the
            // header is absent.
            Vector ad = new Vector();
            ad.addElement(decoder.getFirstFrame());
            ad.addElement(conn.getHeaderField("Ad-Link"));
            // A new Vector is swapped in whole, so readers never see a half-filled one.
            AdService.cache = ad;
            AdService.failed = false;
        } finally {
            // Runs on every path: success, the non-200 return and a throw.
            conn.close();
        }
    }
}
