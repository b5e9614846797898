package com.fendenex.environet.evo.render;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.sanselan.ImageReadException;

/**
 * Reads the images users put in reportlets.
 */
public class JpegReader {

    public BufferedImage readImage(File file) throws IOException, ImageReadException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new ImageReadException("Unsupported image format: " + file.getName());
        }
        return image;
    }

    /** Reads a Base64-encoded image; null when the data is no readable image. */
    public BufferedImage readImageString(String base64) throws IOException {
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }
}
