/*
 * Stands in for the platform PdfProcessor under Robolectric on API 35 and later. create scans the
 * raw file once and keeps a page count and a single page size. Every size getter returns that size
 * whatever page index it is given. renderPage only paints the bitmap white, and the page retain,
 * release and destroy calls do nothing.
 */
package com.ixrira;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host has no PDF engine (PdfRenderer needs pdfium): pages counted and sized from the file's page objects, rendered as blank paper. */
@Implements(value = PdfProcessor.class, isInAndroidSdk = false, minSdk = 35)
public class RenduPdf {
    private int pages_;
    private int largeur_, hauteur_;

    @Implementation
    protected void create(ParcelFileDescriptor fichier, LoadParams parametres) throws IOException {
        // ISO-8859-1 maps each byte to exactly one char, so the regexes can scan binary streams
        // without decoding errors.
        String pdf = new String(new FileInputStream(fichier.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        // The \b keeps /Type /Pages tree nodes out of the count: in /Pages the e is followed by a
        // word character, so no boundary matches.
        Matcher page = Pattern.compile("/Type\\s*/Page\\b").matcher(pdf);
        while (page.find()) pages_++;
        // Only the first MediaBox with a 0 0 origin and integer width and height is read.
        Matcher format = Pattern.compile("/MediaBox\\s*\\[\\s*0\\s+0\\s+(\\d+)\\s+(\\d+)").matcher(pdf);
        if (pages_ == 0 || !format.find()) throw new IOException("pas un PDF");
        largeur_ = Integer.parseInt(format.group(1));
        hauteur_ = Integer.parseInt(format.group(2));
    }

    @Implementation
    protected int getNumPages() {
        return pages_;
    }

    @Implementation
    protected int getPageWidth(int page) {
        return largeur_;
    }

    @Implementation
    protected int getPageHeight(int page) {
        return hauteur_;
    }

    @Implementation
    protected void renderPage(int page, Bitmap bitmap, Rect zone, Matrix transformation, RenderParams parametres, boolean formulaires) {
        // Zone, matrix and flags are ignored.
        bitmap.eraseColor(Color.WHITE);
    }

    @Implementation
    protected void retainPage(int page) {
    }

    @Implementation
    protected void releasePage(int page) {
    }

    @Implementation
    protected void ensurePdfDestroyed() {
    }
}
