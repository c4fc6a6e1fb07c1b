/*
 * Supplies the application logo for PDF output, either as an OpenPDF Image or as raw bytes, taken
 * from a bundled classpath resource or from a file path. The bundled resource is read into a
 * shared array by ensureLogoBytes and reused on later calls, while path-based loads read the file
 * on every call. A missing resource, an unreadable file or an undecodable image is returned as
 * null rather than thrown.
 */
package com.velletor.pdf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.openpdf.text.Image;

public final class PdfAssets {

    private PdfAssets() {
    }

    private static final String LOGO_RESOURCE = "/icons/icon.png";

    /**
     * Cache of the bundled logo, volatile so a value written by one thread is seen by others. Null
     * means not yet read or not found, so a failed read is tried again on the next call.
     */
    private static volatile byte[] logoBytes;

    
    public static Image loadLogo() {
        byte[] data = ensureLogoBytes();
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            return Image.getInstance(data);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * A null path falls back to the bundled logo; otherwise the file's bytes go to OpenPDF
     * unchanged.
     */
    public static Image loadLogo(Path logoPath) {
        if (logoPath == null) {
            return loadLogo();
        }
        byte[] data = readFileBytes(logoPath);
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            return Image.getInstance(data);
        } catch (Exception ex) {
            return null;
        }
    }

    public static byte[] loadLogoBytes() {
        byte[] data = ensureLogoBytes();
        if (data == null || data.length == 0) {
            return null;
        }
        // Returns a copy so callers cannot alter the shared cached array.
        return data.clone();
    }

    public static byte[] loadLogoBytes(Path logoPath) {
        if (logoPath == null) {
            return loadLogoBytes();
        }
        // Unlike loadLogo(Path), the file is decoded and re-encoded, so any format ImageIO can
        // read comes back as PNG bytes.
        byte[] data = readImageAsPngBytes(logoPath);
        if (data == null || data.length == 0) {
            return null;
        }
        return data;
    }

    private static byte[] ensureLogoBytes() {
        byte[] data = logoBytes;
        if (data == null) {
            data = readLogoBytes();
            logoBytes = data;
        }
        return data;
    }

    private static byte[] readLogoBytes() {
        try (InputStream in = PdfAssets.class.getResourceAsStream(LOGO_RESOURCE)) {
            if (in == null) {
                return null;
            }
            return in.readAllBytes();
        } catch (IOException ex) {
            return null;
        }
    }

    private static byte[] readFileBytes(Path path) {
        try {
            if (path == null || !Files.isRegularFile(path)) {
                return null;
            }
            return Files.readAllBytes(path);
        } catch (IOException ex) {
            return null;
        }
    }

    private static byte[] readImageAsPngBytes(Path path) {
        try {
        if (path == null || !Files.isRegularFile(path)) {
            return null;
        }
        BufferedImage img = ImageIO.read(path.toFile());
        if (img == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(img, "png", out)) {
            return null;
        }
        return out.toByteArray();

        } catch (Exception ex) {
            return null;

        }
    }
}
