package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Singolo frame di una GIF: immagine e delay.
 */
final class GifFrame {

    Image image;
    /**
     * Milliseconds, not the GIF's hundredths of a second.
     */
    int delay;

    /**
     * Crea un frame.
     * @param image immagine del frame
     * @param delay delay del frame in ms
     */
    GifFrame(Image image, int delay) {
        this.image = image;
        this.delay = delay;
    }
}
