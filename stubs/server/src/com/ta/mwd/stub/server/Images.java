// Stand-in for the app's JSON server (see README "Stand-ins"): image work of StandInServer —
// Base64, marked body models, thumbnails, the analysis of a wound photo and the analysis image
// (java.awt, headless).
package com.ta.mwd.stub.server;

import com.ta.mwd.model.WoundAnalysis;
import com.ta.mwd.model.WoundAnalysisMeasurement;
import com.ta.mwd.model.WoundMeasurement;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javax.imageio.ImageIO;

final class Images {

    static final int THUMB_SIDE = 160;
    /** The photo's blue calibration dot is this wide in reality. */
    static final double DOT_DIAMETER_CM = 0.5;

    private Images() {
    }

    static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    static byte[] fromBase64(String s) {
        return Base64.getMimeDecoder().decode(s);
    }

    static BufferedImage read(byte[] bytes) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        if (img == null) throw new IOException("not an image");
        return img;
    }

    static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** The model picture with the marker's top-left corner at (x, y), fractions of its size, as PNG. */
    static byte[] markedModel(byte[] model, byte[] marker, BigDecimal x, BigDecimal y) throws IOException {
        BufferedImage img = read(model);
        Graphics2D g = img.createGraphics();
        g.drawImage(read(marker), (int) (x.doubleValue() * img.getWidth()), (int) (y.doubleValue() * img.getHeight()), null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The image scaled down so its longer side is THUMB_SIDE, as JPEG. */
    static byte[] thumbnail(byte[] image) throws IOException {
        BufferedImage src = read(image);
        double scale = Math.min(1.0, (double) THUMB_SIDE / Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(1, (int) Math.round(src.getWidth() * scale)), h = Math.max(1, (int) Math.round(src.getHeight() * scale));
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return jpeg(dst);
    }

    // pixel classes
    private static final int SKIN = 0, DOT = 1, BLACK = 2, RED = 3, YELLOW = 4;

    private static int classify(int rgb) {
        float[] hsb = Color.RGBtoHSB((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, null);
        float h = hsb[0], s = hsb[1], b = hsb[2];
        if (b < 0.22f) return BLACK;
        if (h > 0.52f && h < 0.72f && s > 0.5f && b > 0.3f) return DOT;
        if ((h < 0.05f || h > 0.93f) && s > 0.5f && b > 0.3f) return RED;
        if (h > 0.10f && h < 0.20f && s > 0.45f && b > 0.5f) return YELLOW;
        return SKIN;
    }

    /**
     * Measures a wound photo: the blue dot gives the scale; black, red and yellow pixels are the
     * wound. Without a dot or a wound the analysis says so and has no measurements.
     */
    static WoundAnalysis analyse(byte[] image) throws IOException {
        BufferedImage img = read(image);
        int w = img.getWidth(), h = img.getHeight();
        int[][] cls = new int[h][w];
        long[] count = new long[5];
        double sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
        int minX = w, maxX = -1, minY = h, maxY = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = classify(img.getRGB(x, y));
                cls[y][x] = c;
                count[c]++;
                if (c >= BLACK) {
                    sx += x; sy += y; sxx += (double) x * x; syy += (double) y * y; sxy += (double) x * y;
                    minX = Math.min(minX, x); maxX = Math.max(maxX, x); minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                }
            }
        }
        WoundAnalysis a = new WoundAnalysis();
        long n = count[BLACK] + count[RED] + count[YELLOW];
        a.setNoDot(count[DOT] == 0);
        a.setNoWound(n == 0);
        if (a.isNoDot() || a.isNoWound()) return a;

        double dotPx = 2 * Math.sqrt(count[DOT] / Math.PI);
        double cm = DOT_DIAMETER_CM / dotPx, cm2 = cm * cm;
        List<int[]> edge = new ArrayList<>();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (cls[y][x] < BLACK) continue;
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1 || cls[y][x - 1] < BLACK || cls[y][x + 1] < BLACK
                        || cls[y - 1][x] < BLACK || cls[y + 1][x] < BLACK) edge.add(new int[] {x, y});
            }
        }
        WoundAnalysisMeasurement m = new WoundAnalysisMeasurement();
        m.setDotDiameter(round(DOT_DIAMETER_CM));
        m.setBlackArea(round(count[BLACK] * cm2));
        m.setRedArea(round(count[RED] * cm2));
        m.setYellowArea(round(count[YELLOW] * cm2));
        m.setOtherArea(round(0));
        m.setTotalArea(round(n * cm2));
        m.setWoundBoundArea(round((maxX - minX + 1) * (maxY - minY + 1) * cm2));
        m.setPerimeterLength(round(edge.size() * cm));

        double cx = sx / n, cy = sy / n;
        // compass: head-to-toe length and side-to-side width through the centre
        m.setCompass(measurement(cx, minY, cx, maxY + 1, minX, cy, maxX + 1, cy, cm));
        // ellipse of the same second moments
        double vxx = sxx / n - cx * cx, vyy = syy / n - cy * cy, vxy = sxy / n - cx * cy;
        double tr = (vxx + vyy) / 2, d = Math.sqrt(Math.max(0, tr * tr - (vxx * vyy - vxy * vxy)));
        double l1 = tr + d, l2 = Math.max(0, tr - d), ang = 0.5 * Math.atan2(2 * vxy, vxx - vyy);
        double a1 = 2 * Math.sqrt(l1), a2 = 2 * Math.sqrt(l2), ux = Math.cos(ang), uy = Math.sin(ang);
        m.setEllipse(measurement(cx - ux * a1, cy - uy * a1, cx + ux * a1, cy + uy * a1,
                cx + uy * a2, cy - ux * a2, cx - uy * a2, cy + ux * a2, cm));
        // longest chord between edge points, and the widest extent across it
        int[] p = edge.get(0), q = edge.get(0);
        long best = -1;
        for (int i = 0; i < edge.size(); i++) {
            for (int j = i + 1; j < edge.size(); j++) {
                long dx = edge.get(i)[0] - edge.get(j)[0], dy = edge.get(i)[1] - edge.get(j)[1];
                if (dx * dx + dy * dy > best) { best = dx * dx + dy * dy; p = edge.get(i); q = edge.get(j); }
            }
        }
        double len = Math.max(1, Math.sqrt(best)), nx = -(q[1] - p[1]) / len, ny = (q[0] - p[0]) / len;
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (int[] e : edge) { double t = (e[0] - cx) * nx + (e[1] - cy) * ny; lo = Math.min(lo, t); hi = Math.max(hi, t); }
        m.setMaxLength(measurement(p[0], p[1], q[0], q[1], cx + nx * lo, cy + ny * lo, cx + nx * hi, cy + ny * hi, cm));
        a.setMeasurements(m);
        return a;
    }

    private static WoundMeasurement measurement(double mx1, double my1, double mx2, double my2,
                                                double nx1, double ny1, double nx2, double ny2, double cm) {
        WoundMeasurement wm = new WoundMeasurement();
        wm.setMajorX1(round(mx1)); wm.setMajorY1(round(my1)); wm.setMajorX2(round(mx2)); wm.setMajorY2(round(my2));
        wm.setMinorX1(round(nx1)); wm.setMinorY1(round(ny1)); wm.setMinorX2(round(nx2)); wm.setMinorY2(round(ny2));
        wm.setMajorAxisLength(round(Math.hypot(mx2 - mx1, my2 - my1) * cm));
        wm.setMinorAxisLength(round(Math.hypot(nx2 - nx1, ny2 - ny1) * cm));
        return wm;
    }

    private static BigDecimal round(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP);
    }

    /** The photo with the measured axes drawn over it (green length, blue width), as JPEG. */
    static byte[] analysisImage(byte[] image, WoundAnalysis a) throws IOException {
        BufferedImage src = read(image);
        BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.drawImage(src, 0, 0, null);
        if (a.getMeasurements() != null) {
            WoundMeasurement c = a.getMeasurements().getCompass();
            g.setStroke(new BasicStroke(Math.max(2f, src.getWidth() / 150f)));
            g.setColor(Color.GREEN);
            g.drawLine(c.getMajorX1().intValue(), c.getMajorY1().intValue(), c.getMajorX2().intValue(), c.getMajorY2().intValue());
            g.setColor(Color.BLUE);
            g.drawLine(c.getMinorX1().intValue(), c.getMinorY1().intValue(), c.getMinorX2().intValue(), c.getMinorY2().intValue());
        }
        g.dispose();
        return jpeg(dst);
    }
}
