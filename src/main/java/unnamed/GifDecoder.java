/*
 * Decodes a GIF stream into a list of frames, each a full logical-screen Image paired with its
 * delay in milliseconds. decode resets the per-run state; readHeader then reads the signature, the
 * logical screen descriptor and any global colour table, and readContents loops over blocks until
 * the trailer byte or the first error. A graphic control extension sets the dispose, transparency
 * and delay fields, which the next image descriptor uses. Each image descriptor runs an LZW
 * decoder into the shared pixels buffer, draws the result over a base canvas chosen by the
 * previous frame's disposal, and appends a GifFrame. Read errors are not thrown: the low-level
 * readers set status, and each loop checks hasError before going on; afterwards getFrame,
 * getFirstFrame, getFrameCount and getDelay read the collected frames.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Classe di supporto per il decoding di file GIF e costruzione degli
 * Image object.
 */
final class GifDecoder {

    /**
     * Set by decode and used by every reader method until decode closes it.
     */
    private DataInputStream stream;
    /**
     * status is 0 while decoding succeeds, 1 after a format or read error and 2 for a null stream;
     * width and height are the logical screen size, which sizes every output frame.
     */
    private int status, width, height;
    private boolean gctFlag;
    private int gctSize;
    /**
     * Every table built by readColorTable has 256 entries, so any byte index lands inside it; act
     * is whichever table applies to the current image.
     */
    private int[] gct, lct, act;
    /**
     * prevBgColor keeps the bgColor in force when the previous frame was drawn, for when disposal
     * 2 clears that frame's rectangle.
     */
    private int bgIndex, bgColor, prevBgColor, lctSize;
    private boolean lctFlag, interlace;
    /**
     * The current image rectangle from its descriptor; the prev fields hold the previous frame's
     * rectangle for disposal 2.
     */
    private int ix, iy, iw, ih;
    private int prevIx, prevIy, prevIw, prevIh;
    private static Image image, prevImage;
    private byte[] block;
    private int blockSize;
    /**
     * dispose comes from the latest graphic control extension; lastDispose belongs to the previous
     * frame and decides what the new frame is drawn over.
     */
    private int dispose, lastDispose, transparentIndex, delay;
    private boolean transparency;
    /**
     * LZW tables sized for 12-bit codes, allocated on first use and reused across frames and
     * decode calls.
     */
    private short[] prefix;
    private byte[] suffix, pixelStack, pixels;
    /**
     * pixelArray is the ARGB canvas of the frame being built; lastImage receives the pixels of the
     * base frame.
     */
    private int[] pixelArray, lastImage;
    private Vector frames;
    private int frameCount;

    /**
     * Inizializza il buffer dei blocchi e lo stato del decoder.
     */
    GifDecoder() {
        // A data sub-block's length comes from a single byte, so 256 bytes hold any sub-block.
        block = new byte[256];
        blockSize = 0;
        dispose = 0;
        lastDispose = 0;
        transparency = false;
        delay = 0;
    }

    /**
     * Restituisce il delay (in ms) di un singolo frame.
     * @param frameIndex
     * @return
     */
    public final int getDelay(int frameIndex) {
        // -1 se l'indice non è valido
        delay = -1;
        // An out-of-range index, including any index before decode has run, yields -1 instead of
        // an exception.
        if ((frameIndex >= 0) && (frameIndex < frameCount)) {
            delay = ((GifFrame)frames.elementAt(frameIndex)).delay;
        }
        return delay;
    }

    /**
     * Restituisce il numero di frame di cui è composta la sequenza gif.
     * @return
     */
    public final int getFrameCount() {
        return frameCount;
    }

    /**
     * Restituisce l'Image object corrispondente al primo frame.
     * @return
     */
    public final Image getFirstFrame() {
        // Returns null when no frame was decoded, because getFrame range-checks the index.
        return getFrame(0);
    }

    /**
     * Restituisce un Image object corrispondente al frame selezionato,
     * altrimenti ritorna "null".
     * @param frameIndex
     * @return
     */
    public final Image getFrame(int frameIndex) {
        Image im = null;
        if ((frameIndex >= 0) && (frameIndex < frameCount)) {
            // Frames are stored in decode order, so index 0 is the first image in the stream.
            im = ((GifFrame)frames.elementAt(frameIndex)).image;
        }
        return im;
    }

    /**
     * Esegue il decoding del file GIF.
     * @param dis
     * @return 0 se ok, 1 in caso di errore di formato o lettura, 2 se lo stream è nullo.
     */
    public final int decode(DataInputStream dis) {
        // Inizializza
        status = 0;
        // Cross-frame state is cleared so one decoder can decode several streams in turn; with gct
        // null, an image without a local table fails unless the header supplies a global one.
        frameCount = 0;
        frames = new Vector();
        gct = null;
        lct = null;
        bgColor = 0;
        dispose = 0;
        lastDispose = 0;
        transparency = false;
        delay = 0;
        prevImage = null;

        // Controlla eventuali errori
        if (dis != null) {
            stream = dis;

            // Decoder core
            readHeader();
            // The block loop runs only when the header and global table were read without error.
            if (!hasError()) {
                // Estrae le box del file GIF
                readContents();
                if (frameCount < 0) {
                    status = 1;
                }
            }
        } else {
            // Status 2 tells a null input apart from a malformed one.
            status = 2;
        }

        // The stream is closed on both the success and the error path; a failure to close leaves
        // status unchanged.
        if (dis != null) {
            try {
                dis.close();
            } catch (IOException e) {
            }
        }

        return status;
    }

    /**
     * Ritorna "true" se c'è stato un qualche errore di lettura.
     * @return
     */
    private boolean hasError() {
        if (status != 0) {
            return true;
        }
        return false;
    }

    /**
     * Lettura di un singolo byte dallo stream.
     * @return
     */
    private int readByte() {
        // At end of stream DataInputStream.read returns -1 without setting status; readContents
        // treats -1 as an unknown block. An IOException sets status 1 and yields 0.
        int b = 0;
        try {
            b = stream.read();
        } catch (IOException e) {
            status = 1;
        }
        return b;
    }

    /**
     * Lettura di un blocco di byte dallo stream.
     * @return
     */
    private int readBlock() {
        // The first byte is the sub-block length, and 0 marks the terminator. The loop is needed
        // because read may return fewer bytes than asked; a short result sets status 1. At end of
        // stream blockSize is -1, nothing is read and 0 is returned.
        blockSize = readByte();
        int i = 0;
        if (blockSize > 0) {
            try {
                while (i < blockSize) {
                    int c = stream.read(block, i, blockSize - i);
                    if (c == -1) {
                        break;
                    }
                    i += c;
                }
            } catch (IOException e) {
            }
            if (i < blockSize) {
                status = 1;
            }
        }
        return i;
    }

    /**
     * Lettura della color table GIF.
     * @param ncolors
     * @return
     */
    private int[] readColorTable(int ncolors) {
        // Three bytes, red, green and blue, per entry. DataInputStream.readByte throws at end of
        // stream, leaving n short, which sets status 1 and returns null.
        int nbytes = 3 * ncolors;
        int[] tab = null;
        byte[] c = new byte[nbytes];
        int n = 0;
        try {
            for (n = 0; n < nbytes; n++) {
                c[n] = stream.readByte();
            }
        } catch (IOException e) {
        }
        if (n < nbytes) {
            status = 1;
        } else {
            tab = new int[256];
            int i = 0;
            int j = 0;
            while (i < ncolors) {
                int r = c[j++] & 0xff;
                int g = c[j++] & 0xff;
                int b = c[j++] & 0xff;
                // Packed as opaque ARGB, e.g. r=0x12, g=0x34, b=0x56 gives 0xFF123456. Slots at
                // and above ncolors stay 0, and 0 is never painted during composition.
                tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return tab;
    }

    /**
     * Lettura GIF principale.
     * @return
     */
    private void readContents() {
        // Legge i blocchi fino al trailer o al primo errore
        boolean done = false;
        // Stops after the trailer or as soon as any reader has set status.
        while (!(done || hasError())) {
            switch (readByte()) {
                // Byte di riempimento: ignorato
                case 0x00:
                    break;

                // Block Introducer: Image Separator Character (,)
                // Descrittori di immagine
                case 0x2C: {
                    // Posizione del frame
                    ix = readShort();
                    iy = readShort();
                    // Dimensioni del frame
                    iw = readShort();
                    ih = readShort();

                    // Leggi il packed fields
                    int packed = readByte();
                    // Flag colour table locale
                    lctFlag = (packed & 0x80) != 0;
                    // Flag tecnica interlace
                    interlace = (packed & 0x40) != 0;
                    // Dimensione LCT
                    lctSize = 2 << (packed & 7);

                    if (lctFlag) {
                        // Leggi LCT
                        lct = readColorTable(lctSize);
                        // Seleziona LCT attuale
                        act = lct;
                    } else {
                        // Seleziona colour table globale
                        act = gct;
                        // Trasparenza?
                        if (bgIndex == transparentIndex) {
                            bgColor = 0;
                        }
                    }
                    // With neither a local nor a global table there is nothing to map indices
                    // through, so decoding stops.
                    if (act == null) {
                        // Formato file scorretto
                        status = 1;
                    }
                    if (hasError()) {
                        break;
                    }
                    int save = 0;
                    // Usa colore trasparente
                    if (transparency) {
                        // Salva colore
                        save = act[transparentIndex];
                        // Cancella colore
                        act[transparentIndex] = 0;
                    }

                    // Decodifica pixel-data in pixelIndex ...
                    int npix = iw * ih;
                    int available,
                     clear,
                     code_mask,
                     code_size,
                     end_of_information,
                     in_code,
                     old_code,
                     bits,
                     code,
                     count,
                     i,
                     datum,
                     data_size,
                     first,
                     top,
                     bi,
                     pi;

                    // The index buffer only grows, so a smaller later frame reuses the larger
                    // array.
                    if ((pixels == null) || (pixels.length < npix)) {
                        pixels = new byte[npix]; // Alloca nuovi pixel
                    }
                    // 4096 is the number of 12-bit codes; the stack has one slot more so the
                    // longest string plus its first character fits.
                    if (prefix == null) {
                        prefix = new short[4096];
                    }
                    if (suffix == null) {
                        suffix = new byte[4096];
                    }
                    if (pixelStack == null) {
                        pixelStack = new byte[4097];
                    }

                    // Inizializza decoder
                    data_size = readByte();
                    // For data_size 8: clear is 256, end of information 257, the first free code
                    // 258, and codes start at 9 bits with mask 0x1FF.
                    clear = 1 << data_size;
                    end_of_information = clear + 1;
                    available = clear + 2;
                    old_code = -1;
                    code_size = data_size + 1;
                    code_mask = (1 << code_size) - 1;
                    // Each root code stands for the single index equal to itself.
                    for (code = 0; code < clear; code++) {
                        prefix[code] = 0;
                        suffix[code] = (byte)code;
                    }

                    // Decode GIF pixel stream
                    datum = bits = count = first = top = pi = bi = 0;
                    // When top is 0 the stack is empty and a new code must be decoded; otherwise
                    // each pass pops one pixel.
                    for (i = 0; i < npix; ) {
                        if (top == 0) {
                            // Bytes are added to datum least significant first, one per pass,
                            // until a whole code is available.
                            if (bits < code_size) {
                                // Leggi nuovi dati
                                if (count == 0) {
                                    // No byte in pool
                                    // Leggi block dati successivi
                                    count = readBlock();
                                    // No more data sub-blocks: decoding stops and the remaining
                                    // pixels are zero-filled below.
                                    if (count <= 0) {
                                        break;
                                    }
                                    bi = 0;
                                }
                                datum += (block[bi] & 0xff) << bits;
                                bits += 8;
                                bi++;
                                count--;
                                continue;
                            }
                            // Ottieni prossimo codice
                            code = datum & code_mask;
                            datum >>>= code_size;
                            bits -= code_size;

                            // Controlla nuovi codici
                            if ((code > available) || (code == end_of_information)) {
                                break;
                            }
                            // A clear code drops all learned entries by restoring the first free
                            // slot and the starting code width.
                            if (code == clear) {
                                // Reset dell'indice
                                code_size = data_size + 1;
                                code_mask = (1 << code_size) - 1;
                                available = clear + 2;
                                old_code = -1;
                                continue;
                            }
                            // Se ancora non ci sono prefissi
                            if (old_code == -1) {
                                pixelStack[top++] = suffix[code];
                                old_code = code;
                                first = code;
                                continue;
                            }
                            in_code = code;
                            // A code equal to the next free slot is not in the table yet; its
                            // string is the previous string plus that string's first character, so
                            // first is pushed and old_code expanded.
                            if (code == available) {
                                pixelStack[top++] = (byte)first;
                                code = old_code;
                            }
                            // Walking the prefix chain pushes characters last to first, so popping
                            // yields them in order.
                            while (code > clear) {
                                pixelStack[top++] = suffix[code];
                                code = prefix[code];
                            }
                            first = suffix[code] & 0xff;
                            // Aggiungi un nuovo codice alla tabella
                            if (available >= 4096) {
                                break;
                            }
                            pixelStack[top++] = (byte)first;
                            // The new entry is the previous string followed by the first character
                            // of the current one.
                            prefix[available] = (short)old_code;
                            suffix[available] = (byte)first;
                            available++;
                            // Code width grows when the next free slot reaches a power of two: at
                            // 9 bits with mask 0x1FF, available 512 gives 512 & 511 == 0, so
                            // code_size becomes 10 and mask 0x1FF + 512 = 0x3FF; the 4096 limit
                            // caps codes at 12 bits.
                            if (((available & code_mask) == 0) &&
                                    (available < 4096)) {
                                code_size++;
                                code_mask += available;
                            }
                            // The original code is kept, not the one replaced in the
                            // not-yet-defined case.
                            old_code = in_code;
                        }
                        // Pop della pixel-stack
                        top--;
                        pixels[pi++] = pixelStack[top];
                        i++;
                    }
                    // Data that ran out early leaves the tail of the frame as index 0.
                    for (i = pi; i < npix; i++) {
                        // Riempo gli ultimi pixel con "0".
                        pixels[i] = 0;
                    }
                    // Skip di ogni altro dato
                    skipBlocks();
                    if (hasError()) {
                        break;
                    }
                    frameCount++;

                    // Crea nuova immagine
                    image = Image.createImage(width, height);

                    try {
                        // The canvas starts as the pixels of a new blank image of full logical
                        // size.
                        pixelArray = new int[width * height];
                        image.getRGB(pixelArray, 0, width, 0, 0, width, height);
                    } catch (Exception e) {
                    }

                    // Setta il previous frame
                    if (lastDispose > 0) {
                        // Disposal 3 restores the frame before the previous one: frameCount
                        // already counts this frame, so with frameCount 4, n is 2 and getFrame(1)
                        // is used; with frameCount 2 or less there is no such frame.
                        if (lastDispose == 3) {
                            // Ripristina un frame già decodificato
                            int n = frameCount - 2;
                            if (n > 0) {
                                prevImage = getFrame(n - 1);
                            } else {
                                prevImage = null;
                            }
                        }

                        if (prevImage != null) {
                            try {
                                lastImage = new int[width * height];
                                prevImage.getRGB(lastImage, 0, width, 0, 0, width, height);
                            } catch (Exception e) {
                            }
                            System.arraycopy(lastImage, 0,
                                    pixelArray, 0, width * height);

                            // Cancella l'immagine precedente in accordo con il disposal corrente
                            if (lastDispose == 2) {
                                int c = 0;
                                if (!transparency) {
                                    c = prevBgColor;
                                }
                                for (int n = 0; n < prevIh; n++) {
                                    int y1 = prevIy + n;
                                    int y2 = y1 * width;
                                    int x1 = y2 + prevIx;
                                    int x2 = x1 + prevIw;
                                    for (int k = x1; k < x2; k++) {
                                        pixelArray[k] = c;
                                    }
                                }
                            }
                        }
                    }

                    // Copia i pixel del frame nell'immagine
                    int pass = 1;
                    int inc = 8;
                    int interlaceNo = 0;
                    for (i = 0; i < ih; i++) {
                        int line = i;
                        // Ordine delle righe per le immagini interlacciate
                        if (interlace) {
                            if (interlaceNo >= ih) {
                                pass++;
                                switch (pass) {
                                    case 2:
                                        interlaceNo = 4;
                                        break;
                                    case 3:
                                        interlaceNo = 2;
                                        inc = 4;
                                        break;
                                    case 4:
                                        interlaceNo = 1;
                                        inc = 2;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            line = interlaceNo;
                            interlaceNo += inc;
                        }
                        // Rows below the canvas are dropped and the right edge is clamped to the
                        // end of the canvas row.
                        int y = line + iy;
                        if (y < height) {
                            int start = y * width;
                            // Inizio copia linea
                            int dx = start + ix;
                            // Fine scan linea
                            int dlim = dx + iw;
                            if ((start + width) < dlim) {
                                dlim = start + width;
                            }
                            // The source is the i-th decoded row, since pixels is in stream order
                            // even when the destination line is interlaced.
                            int sx = i * iw;
                            while (dx < dlim) {
                                // Mappa colori dalla colour table
                                int index = pixels[sx++] & 0xff;
                                int c = act[index];
                                // Zero colours, the transparent index or an unused table slot,
                                // leave the canvas pixel as it was.
                                if (c != 0) {
                                    pixelArray[dx] = c;
                                }
                                dx++;
                            }
                        }
                    }
                    image = Image.createRGBImage(pixelArray, width, height,
                            false);

                    // The delay is the one from the latest graphic control extension, or 0 if none
                    // came before.
                    frames.addElement(new GifFrame(image, delay));

                    // Reset trasparenza
                    if (transparency) {
                        act[transparentIndex] = save;
                    }

                    // Salva lo stato del frame corrente
                    lastDispose = dispose;
                    prevIx = ix;
                    prevIy = iy;
                    prevIw = iw;
                    prevIh = ih;
                    prevImage = image;
                    prevBgColor = bgColor;
                    lct = null;
                    break;
                }

                // Block Introducer: Extension Introducer Character
                // Estensioni
                case 0x21:
                    switch (readByte()) {
                        // Graphic control label
                        case 0xf9:
                            // Block size
                            readByte();
                            int packed = readByte();
                            // The disposal method sits in bits 2 to 4: packed 0x09 gives dispose 2
                            // and transparency true; 0 is stored as 1.
                            dispose = (packed & 0x1c) >> 2;
                            // 0 o 1 => non fare niente
                            if (dispose == 0) {
                                dispose = 1;
                            }
                            transparency = (packed & 1) != 0;
                            // The stored delay is in hundredths of a second, so 5 becomes 50 ms.
                            delay = readShort() * 10;
                            transparentIndex = readByte();
                            // Block Terminator
                            readByte();
                            break;
                        // Application extension label
                        case 0xff:
                            // The first sub-block of an application extension carries an 11-byte
                            // identifier, read here one byte per character.
                            readBlock();
                            String app = "";
                            for (int i = 0; i < 11; i++) {
                                app += (char)block[i];
                            }
                            // "Netscape 2.0 loop"
                            if (app.equals("NETSCAPE2.0")) {
                                // The loop sub-blocks are read and discarded, the same way
                                // skipBlocks treats other extensions.
                                readNetscapeBlocks();
                            } else {
                                skipBlocks(); // Ignora
                            }
                            break;
                        default:
                            skipBlocks(); // Ignora
                            break;
                    }
                    break;
                // Block Introducer: Trailer Character
                case 0x3b:
                    done = true;
                    break;
                // Gestione errore
                default:
                    // Blocco non riconosciuto
                    status = 1;
                    break;
            }
        }
    }

    /**
     * Lettura dell'header GIF.
     */
    private void readHeader() {
        String id = "";
        for (int i = 0; i < 6; i++) {
            // Six bytes of signature and version are read, but only the leading three are checked.
            id += (char)readByte();
        }
        if (!id.startsWith("GIF")) {
            status = 1;
            return;
        }
        readLSD();
        if (gctFlag && (!hasError())) {
            gct = readColorTable(gctSize);
            if (!hasError()) {
                // bgIndex is a byte, so it always falls inside the 256-entry table.
                bgColor = gct[bgIndex];
            }
        }
    }

    /**
     * Lettura Logical Screen Descriptor.
     */
    private void readLSD() {
        // Logical screen size
        width = readShort();
        height = readShort();

        // Packed fields
        int packed = readByte();

        // 1: GCT
        gctFlag = (packed & 0x80) != 0;
        // Dimensione GCT
        gctSize = 2 << (packed & 7);
        // Background colour index
        bgIndex = readByte();
        // Pixel aspect ratio
        readByte();
    }

    /**
     * Lettura Netscape Extension.
     */
    private void readNetscapeBlocks() {
        // Reads sub-blocks until the zero-length terminator, an error, or end of stream, where
        // blockSize is -1.
        do {
            readBlock();
        } while ((blockSize > 0) && !hasError());
    }

    /**
     * Lettura unsigned short.
     * @return
     */
    private int readShort() {
        // Little-endian
        return readByte() | (readByte() << 8);
    }

    /**
     * Skippa un block del file.
     */
    private void skipBlocks() {
        // Same termination as readNetscapeBlocks: a zero-length or missing sub-block, or a read
        // error.
        do {
            readBlock();
        } while ((blockSize > 0) && !hasError());
    }
}
