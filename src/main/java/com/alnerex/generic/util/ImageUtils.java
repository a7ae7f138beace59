/*
 * Scales the first image in a file to fit inside a width-by-height box, keeping its aspect ratio.
 * The result is written in the same format it was read in.
 */
package com.alnerex.generic.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageUtils {

    public static void resizeImage(String src, String dest, int width, int height) throws IOException {
        ImageInputStream in = ImageIO.createImageInputStream(new File(src));
        try {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            // Fails with IOException when no ImageIO reader recognises the file.
            if (!readers.hasNext())
                throw new IOException("not an image: " + src);
            ImageReader reader = readers.next();
            reader.setInput(in);
            BufferedImage image = reader.read(0);
            // The smaller ratio makes both sides fit. An 800x600 source in a 200x200 box gives
            // scale 0.25 and a 200x150 result, and a smaller source is enlarged.
            double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
            // Each side is at least 1 pixel, even for very thin images.
            int w = Math.max(1, (int) (image.getWidth() * scale)), h = Math.max(1, (int) (image.getHeight() * scale));
            // Sources with alpha keep their transparency through ARGB.
            BufferedImage scaled = new BufferedImage(w, h, image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, w, h, null);
            g.dispose();
            ImageIO.write(scaled, reader.getFormatName(), new File(dest));
        } finally {
            // The input stream is closed even when reading or writing fails.
            in.close();
        }
    }
}
