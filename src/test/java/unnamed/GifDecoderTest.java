/*
 * Builds small GIFs in memory with javax.imageio, decodes them with GifDecoder, and checks status
 * codes, frame count, delays and pixel colours. A shared eight-colour palette gives every index a
 * known colour, which the color and pixel helpers compare against the decoded MIDP images.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import flashlight.Phone;

/**
 * Le regole di GifDecoder su GIF fatte con javax.imageio.
 */
public class GifDecoderTest {

    // Tavolozza di 8 colori: il colore i è (i * 32, 255 - i * 32, 0)
    private static final IndexColorModel PALETTE;

    static {
        // Blue stays zero, so index 7 is (224, 31, 0) and index 0 is (0, 255, 0); each index gives
        // a distinct colour.
        byte[] r = new byte[8], g = new byte[8], b = new byte[8];
        for (int i = 0; i < 8; i++) {
            r[i] = (byte)(i * 32);
            g[i] = (byte)(255 - i * 32);
        }
        PALETTE = new IndexColorModel(3, 8, r, g, b);
    }

    @BeforeClass
    public static void startPhone() throws Exception {
        // Le Image MIDP richiedono il dispositivo del telefono
        Phone.start(Phone.NARROW);
    }

    @Test
    public void decodesFramesDelaysTransparencyAndInterlace() throws Exception {
        // Frame 1, interlacciato: la riga y ha il colore y
        BufferedImage first = new BufferedImage(4, 8, BufferedImage.TYPE_BYTE_INDEXED, PALETTE);
        // Frame 2: metà sinistra trasparente (colore 0), metà destra colore 7
        BufferedImage second = new BufferedImage(4, 8, BufferedImage.TYPE_BYTE_INDEXED, PALETTE);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 4; x++) {
                // Row y of the first frame holds index y, so any row the interlace passes put in
                // the wrong place shows the wrong colour.
                first.getRaster().setSample(x, y, 0, y);
                second.getRaster().setSample(x, y, 0, x < 2 ? 0 : 7);
            }
        }
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(gif)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            // Frame 1 uses 10 hundredths, is opaque and is interlaced; frame 2 uses 25 hundredths,
            // has index 0 transparent and is not interlaced.
            writer.writeToSequence(frame(writer, first, 10, false, true), null);
            writer.writeToSequence(frame(writer, second, 25, true, false), null);
            writer.endWriteSequence();
        }

        GifDecoder decoder = new GifDecoder();
        assertEquals(0, decoder.decode(new DataInputStream(new ByteArrayInputStream(gif.toByteArray()))));
        assertEquals(2, decoder.getFrameCount());
        // Delays come back in milliseconds: 10 hundredths becomes 100 ms and 25 becomes 250 ms.
        assertEquals(100, decoder.getDelay(0));
        assertEquals(250, decoder.getDelay(1));
        for (int y = 0; y < 8; y++) {
            assertEquals(color(y), pixel(decoder.getFirstFrame(), 0, y));
            // Column 1 of frame 2 is transparent, so it must show frame 1's colour for that row,
            // because each frame is drawn over the previous one.
            assertEquals(color(y), pixel(decoder.getFrame(1), 1, y));
            assertEquals(color(7), pixel(decoder.getFrame(1), 2, y));
        }

        // Lo stesso decoder su una GIF col solo frame 2: la metà trasparente non mostra la GIF di prima
        ByteArrayOutputStream alone = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(alone)) {
            writer.setOutput(out);
            writer.write(frame(writer, second, 25, true, false));
        }
        // The decoder is reused here, and its earlier canvas must not leak into this decode.
        assertEquals(0, decoder.decode(new DataInputStream(new ByteArrayInputStream(alone.toByteArray()))));
        GifDecoder fresh = new GifDecoder();
        assertEquals(0, fresh.decode(new DataInputStream(new ByteArrayInputStream(alone.toByteArray()))));
        // A fresh decoder serves as the reference, so matching it shows nothing was carried over
        // from the earlier GIF.
        assertEquals(pixel(fresh.getFirstFrame(), 0, 0), pixel(decoder.getFirstFrame(), 0, 0));
    }

    @Test
    public void rejectsWhatIsNotGif() {
        GifDecoder decoder = new GifDecoder();
        // The same decoder is reused across these checks: status 1 means invalid GIF data, and 2
        // is returned for a null stream.
        assertEquals(1, decoder.decode(new DataInputStream(new ByteArrayInputStream("PNG not a GIF".getBytes()))));
        assertEquals(2, decoder.decode(null));
        // Tavolozza globale di 2 colori troncata dopo il primo
        assertEquals(1, decoder.decode(gif(1, 0, 1, 0, 0x80, 0, 0, 0xFF, 0, 0)));
        // Frame con colore trasparente ma senza tavolozza
        assertEquals(1, decoder.decode(gif(1, 0, 1, 0, 0, 0, 0,
                0x21, 0xF9, 4, 1, 0, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0)));
    }

    /**
     * Una GIF89a coi byte dati dopo l'header.
     */
    private static DataInputStream gif(int... bytes) {
        // Prefixes the six header bytes; each int is cast to a byte, so values up to 0xFF fit.
        byte[] data = new byte[6 + bytes.length];
        System.arraycopy("GIF89a".getBytes(), 0, data, 0, 6);
        for (int i = 0; i < bytes.length; i++) {
            data[6 + i] = (byte)bytes[i];
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Un frame col suo delay, il colore 0 trasparente o no, interlacciato o no.
     */
    private static IIOImage frame(ImageWriter writer, BufferedImage image, int hundredths,
            boolean transparent, boolean interlaced) throws Exception {
        // Starts from the writer's default metadata for this image type and edits its native tree.
        IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
        String format = metadata.getNativeMetadataFormatName();
        IIOMetadataNode root = (IIOMetadataNode)metadata.getAsTree(format);
        IIOMetadataNode control = (IIOMetadataNode)root.getElementsByTagName("GraphicControlExtension").item(0);
        control.setAttribute("delayTime", String.valueOf(hundredths));
        // The GIF metadata format takes booleans as TRUE or FALSE, hence the upper-casing; index 0
        // is set as the transparent index even when the flag is FALSE.
        control.setAttribute("transparentColorFlag", String.valueOf(transparent).toUpperCase());
        control.setAttribute("transparentColorIndex", "0");
        ((IIOMetadataNode)root.getElementsByTagName("ImageDescriptor").item(0))
                .setAttribute("interlaceFlag", String.valueOf(interlaced).toUpperCase());
        // setFromTree writes the edited tree back into the metadata; without it, the edits would
        // not reach the writer.
        metadata.setFromTree(format, root);
        return new IIOImage(image, null, metadata);
    }

    private static int color(int index) {
        // Forces the alpha to 0xFF so the value matches fully opaque ARGB read back from the
        // image.
        return 0xFF000000 | PALETTE.getRGB(index);
    }

    private static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }
}
