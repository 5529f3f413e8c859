package unnamed;

/**
 * Thread che aggiorna lo stato di un AdDownloader.
 */
final class LoaderThread extends Thread {

    private final boolean refresh;
    private final AdDownloader loader;

    LoaderThread(AdDownloader loader, boolean isRefresh) {
        this.loader = loader;
        refresh = isRefresh;
    }

    public final void run() {
        try {
            if (!refresh) {
                // Phase 1 marks a first download and phase 2 a refresh. It is set before the
                // download starts.
                AdDownloader.setPhase(loader, 1);
            } else {
                AdDownloader.setPhase(loader, 2);
            }
            AdDownloader.download(loader, refresh);
        } catch (Exception e) {
            e.printStackTrace();
            // In caso di errore ripristina lo stato
            AdDownloader.reset(loader);
            AdService.clearCache();
            AdService.clearFailed();
        }
    }
}
