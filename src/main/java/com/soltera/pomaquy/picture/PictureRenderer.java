/*
 * Reads the SVG text from a raw resource and swaps the hex form of bgColor, and the word black
 * when bgColor is black, for fgColor. androidsvg then parses it and renders it into a Picture of
 * the requested size or the SVG's own size. fgColor's alpha is applied once to the whole drawing
 * through a layer. Any failure comes back as PictureRuntimeException.
 */
package com.soltera.pomaquy.picture;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.RectF;

import com.caverock.androidsvg.SVG;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Records an SVG raw resource into a Picture. Every fill or stroke drawn in bgColor is painted in
 * fgColor instead; parsing and drawing are done by androidsvg.
 */
public class PictureRenderer {

    private PictureRenderer() {}

    /**
     * @param reqWidth width of the picture in pixels; 0 or less takes the SVG's own width
     * @param reqHeight height of the picture in pixels; 0 or less takes the SVG's own height
     */
    public static PictureHolder create(Resources res, int resId, int bgColor, int fgColor, int reqWidth, int reqHeight) {
        try {
            String text = readRaw(res, resId);
            String to = rgb(fgColor);
            // Only the six-digit form matches, in any case: bgColor 0xFFAABBCC replaces both
            // "#aabbcc" and "#AABBCC", while a short "#abc" stays as it is.
            text = Pattern.compile(Pattern.quote(rgb(bgColor)), Pattern.CASE_INSENSITIVE).matcher(text).replaceAll(to);
            if ((bgColor & 0xffffff) == 0) {
                // Black is also written by name: fill="black" becomes fill="#rrggbb" and
                // fill:black becomes fill:#rrggbb, because the quote or colon is captured as $1
                // and put back.
                text = text.replaceAll("(?i)([\"':])\\s*black\\b", "$1" + to);
            }
            SVG svg = SVG.getFromString(text);
            int width = reqWidth > 0 ? reqWidth : Math.round(svg.getDocumentWidth());
            int height = reqHeight > 0 ? reqHeight : Math.round(svg.getDocumentHeight());
            // The icon's own width and height would fix its size: it fills the picture instead.
            svg.setDocumentWidth("100%");
            svg.setDocumentHeight("100%");
            RectF bounds = new RectF(0, 0, width, height);
            Picture picture = new Picture();
            Canvas canvas = picture.beginRecording(width, height);
            // rgb() drops the alpha, so a translucent fgColor such as 0x80FFFFFF takes effect here
            // as a layer over everything drawn, whether it was recolored or not.
            int alpha = Color.alpha(fgColor);
            if (alpha < 255) {
                canvas.saveLayerAlpha(bounds, alpha);
            }
            svg.renderToCanvas(canvas, bounds);
            if (alpha < 255) {
                canvas.restore();
            }
            picture.endRecording();
            return new PictureHolder(picture, bounds);
        } catch (Exception e) {
            throw new PictureRuntimeException(e);
        }
    }

    private static String rgb(int color) {
        return String.format(Locale.US, "#%06x", color & 0xffffff);
    }

    private static String readRaw(Resources res, int resId) throws Exception {
        InputStream in = res.openRawResource(resId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
