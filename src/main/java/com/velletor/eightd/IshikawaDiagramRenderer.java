/*
 * Draws a fishbone (cause-and-effect) diagram for an EightD report into a new RGB image. render
 * draws a horizontal spine whose arrow points at the failure text on the right. It then hangs six
 * diagonal branches from three anchor points on the spine, one above and one below each anchor.
 * Each branch's causes become horizontal ticks with right-aligned wrapped text. All text goes
 * through drawWrappedText, which uses wrapLines for greedy word wrapping, while clean, clamp and
 * firstNonBlank tidy inputs and sizes; a null report gives empty branches and placeholder failure
 * text.
 */
package com.velletor.eightd;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class IshikawaDiagramRenderer {
    private static final String[] BRANCH_NAMES = {"Method", "Machine", "Measurements", "Environment", "Material", "Manpower"};

    private IshikawaDiagramRenderer() {
    }

    public static BufferedImage render(EightD report, int width, int height) {
        // Requests below 900 by 420 are enlarged, so the returned image may be larger than asked.
        int w = Math.max(900, width);
        int h = Math.max(420, height);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, w, h);

            // The failure text is the first non-blank of the Ishikawa failure description, the
            // non-conformance notification and the fixed placeholder, so it is never empty.
            String failure = firstNonBlank(report == null ? null : report.getIshikawaFailureDescription(),
                    report == null ? null : report.getNonConformanceNotification(),
                    "Failure Description");

            // The list order must match BRANCH_NAMES, because the drawing loop pairs causes and
            // names by index.
            List<List<String>> causesByBranch = List.of(
                    clean(report == null ? null : report.getIshikawaCausesMethod()),
                    clean(report == null ? null : report.getIshikawaCausesMachine()),
                    clean(report == null ? null : report.getIshikawaCausesMeasurements()),
                    clean(report == null ? null : report.getIshikawaCausesEnvironment()),
                    clean(report == null ? null : report.getIshikawaCausesMaterial()),
                    clean(report == null ? null : report.getIshikawaCausesManpower())
            );

            // Margins are one eighteenth of each side with fixed floors; at 1800 by 900, left and
            // right are 100 and top and bottom are 50.
            int left = Math.max(70, w / 18);
            int right = Math.max(90, w / 18);
            int top = Math.max(50, h / 18);
            int bottom = Math.max(50, h / 18);

            int spineY = h / 2;
            // With w 1800 and those margins, failureWidth is 257, failureX 1443, spineEndX 1409
            // and spineStartX 120, leaving 34 px between the spine end and the text for the
            // arrowhead.
            int failureWidth = clamp(w / 7, 170, 300);
            int failureX = w - right - failureWidth;
            int spineEndX = failureX - 34;
            int spineStartX = left + 20;

            // Main spine + arrow.
            g2.setColor(new Color(31, 41, 55));
            g2.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.drawLine(spineStartX, spineY, spineEndX, spineY);

            // The arrowhead is a triangle from the spine end to arrowSize px right of it; at w
            // 1800 it is 24 px wide and tall, with its tip 10 px short of the failure text.
            int arrowSize = Math.max(18, w / 75);
            int[] arrowX = {spineEndX, spineEndX + arrowSize, spineEndX};
            int[] arrowY = {spineY - arrowSize / 2, spineY, spineY + arrowSize / 2};
            g2.fillPolygon(arrowX, arrowY, 3);

            // Failure box text (left aligned, wrapped).
            g2.setFont(new Font("SansSerif", Font.BOLD, 22));
            g2.setColor(Color.BLACK);
            // The failure text is left-aligned at failureX + 4, centred vertically on the spine
            // and cut to four lines.
            drawWrappedText(g2, failure, failureX + 4, spineY, Math.max(120, failureWidth - 8), 4, HorizontalAlign.LEFT);

            int branchArea = Math.max(320, spineEndX - spineStartX);
            int pairCount = 3;
            int[] pairAnchors = new int[pairCount];
            // Anchors are spread evenly between firstAnchor and lastAnchor; for a branch area of
            // 1289, firstAnchor is 120 + 360 = 480, lastAnchor is 1409 - 116 = 1293, and the three
            // anchors come out at 480, 887 and 1293.
            int firstAnchor = spineStartX + clamp((int) Math.round(branchArea * 0.30), 180, 360);
            int lastAnchor = spineEndX - clamp((int) Math.round(branchArea * 0.09), 40, 120);
            double gap = pairCount > 1 ? (double) (lastAnchor - firstAnchor) / (pairCount - 1) : 0d;
            for (int i = 0; i < pairCount; i++) {
                pairAnchors[i] = (int) Math.round(firstAnchor + gap * i);
            }

            // At 62 degrees a branch runs up or down and back to the left from its anchor; cos is
            // about 0.469 and sin about 0.883.
            double angle = Math.toRadians(62d);
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            int baseLength = clamp((int) Math.round(h * 0.24), 120, 260);

            // Even indexes go above the spine and odd ones below, and index / 2 picks the anchor,
            // so Method and Machine share the first anchor, Measurements and Environment the
            // second, and Material and Manpower the third.
            for (int branchIndex = 0; branchIndex < BRANCH_NAMES.length; branchIndex++) {
                boolean topBranch = (branchIndex % 2) == 0;
                int direction = topBranch ? -1 : 1;
                int pairIndex = branchIndex / 2;
                int anchorX = pairAnchors[pairIndex];

                List<String> causes = causesByBranch.get(branchIndex);
                // Each cause adds 10 px, up to 60, and an empty branch is 24 px shorter; with h
                // 900 the base is 216, so three causes give 246.
                int rawLength = baseLength + Math.min(60, causes.size() * 10);
                if (causes.isEmpty()) {
                    rawLength -= 24;
                }

                // These caps keep the branch end inside the left margin plus 12 and the top or
                // bottom margin plus 28. The final clamp to at least 92 overrides them when space
                // is tight.
                int maxByLeft = (int) Math.floor((anchorX - (left + 12)) / cos);
                int maxByVertical;
                if (topBranch) {
                    maxByVertical = (int) Math.floor((spineY - (top + 28)) / sin);
                } else {
                    maxByVertical = (int) Math.floor(((h - bottom - 28) - spineY) / sin);
                }

                int branchLength = clamp(Math.min(rawLength, Math.min(maxByLeft, maxByVertical)), 92, 320);
                // With anchor 480, length 246 and a top branch at spineY 450, the end lands at
                // about (365, 233).
                int endX = (int) Math.round(anchorX - cos * branchLength);
                int endY = (int) Math.round(spineY + direction * sin * branchLength);

                g2.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.setColor(Color.BLACK);
                g2.drawLine(anchorX, spineY, endX, endY);

                g2.setFont(new Font("SansSerif", Font.BOLD, 24));
                int labelWidth = 190;
                // The 190 px label normally sits right-aligned to the left of the branch end. If
                // that would cross the left margin, it is drawn left-aligned to the right of the
                // end instead, above top branches and below bottom ones.
                boolean overflowLeft = endX - labelWidth - 8 < left;
                int branchLabelY = topBranch ? endY - 14 : endY + 20;
                if (overflowLeft) {
                    drawWrappedText(g2, BRANCH_NAMES[branchIndex], endX + 8, branchLabelY, labelWidth, 2, HorizontalAlign.LEFT);
                } else {
                    drawWrappedText(g2, BRANCH_NAMES[branchIndex], endX - 8, branchLabelY, labelWidth, 2, HorizontalAlign.RIGHT);
                }

                // A branch without causes gets its label only.
                if (causes.isEmpty()) {
                    continue;
                }

                g2.setFont(new Font("SansSerif", Font.PLAIN, 20));
                for (int causeIndex = 0; causeIndex < causes.size(); causeIndex++) {
                    // Causes sit at equal fractions along the branch, never at its ends; three
                    // causes use t 0.25, 0.5 and 0.75 from the anchor towards the end.
                    double t = (causeIndex + 1d) / (causes.size() + 1d);
                    int originX = (int) Math.round(anchorX + (endX - anchorX) * t);
                    int originY = (int) Math.round(spineY + (endY - spineY) * t);

                    // The tick grows 2 px per character of the cause, from 56 up to 140, so a
                    // 20-character cause gets a 96 px tick pointing left.
                    int horizontalLength = clamp(56 + causes.get(causeIndex).length() * 2, 56, 140);
                    int targetX = originX - horizontalLength;
                    int targetY = originY;

                    g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g2.drawLine(originX, originY, targetX, targetY);

                    // Cause text is right-aligned 8 px left of the tick end, with up to six lines.
                    // Its width is the room left of the tick, held between 140 and 440.
                    int maxTextWidth = clamp(targetX - left - 14, 140, 440);
                    drawWrappedText(g2, causes.get(causeIndex), targetX - 8, targetY, maxTextWidth, 6, HorizontalAlign.RIGHT);
                }
            }
        } finally {
            // Disposing in finally releases the graphics context even when drawing throws.
            g2.dispose();
        }
        return image;
    }

    /**
     * Returns the trimmed non-blank entries in their original order; null or empty input gives an
     * immutable empty list.
     */
    private static List<String> clean(List<String> source) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        for (String value : source) {
            if (value == null) {
                continue;
            }
            String trimmed = value.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    /**
     * Returns the total height of the drawn lines, or 0 when the text is null or blank. anchorX is
     * each line's left edge for LEFT and right edge for RIGHT, and the block is centred on
     * centerY.
     */
    private static int drawWrappedText(Graphics2D g2, String text, int anchorX, int centerY, int maxWidth, int maxLines, HorizontalAlign align) {
        String normalized = text == null ? "" : text.trim();
        if (normalized.isEmpty()) {
            return 0;
        }
        // Width is held to at least 30 px and at least one line is allowed, so small or negative
        // limits still draw something.
        int width = Math.max(30, maxWidth);
        int lineLimit = Math.max(1, maxLines);
        FontMetrics fm = g2.getFontMetrics();
        List<String> lines = wrapLines(normalized, fm, width);
        if (lines.isEmpty()) {
            return 0;
        }
        // Surplus lines are dropped, and the last kept line loses trailing characters until it
        // fits with "..." appended; if no characters fit, the line becomes just "...".
        if (lines.size() > lineLimit) {
            lines = new ArrayList<>(lines.subList(0, lineLimit));
            int idx = lines.size() - 1;
            String last = lines.get(idx);
            String ellipsis = "...";
            while (!last.isEmpty() && fm.stringWidth(last + ellipsis) > width) {
                last = last.substring(0, last.length() - 1).trim();
            }
            lines.set(idx, last.isEmpty() ? ellipsis : last + ellipsis);
        }

        int lineHeight = fm.getHeight();
        int totalHeight = lineHeight * lines.size();
        // The first baseline is raised by half the block and lowered by the ascent; two lines of
        // height 26 with ascent 20 centred at 450 start at baseline 444.
        int y = centerY - (totalHeight / 2) + fm.getAscent();
        for (String line : lines) {
            int drawX = align == HorizontalAlign.RIGHT ? anchorX - fm.stringWidth(line) : anchorX;
            g2.drawString(line, drawX, y);
            y += lineHeight;
        }
        return totalHeight;
    }

    /**
     * Wraps greedily at whitespace, adding words to a line while it fits maxWidth; a word wider
     * than maxWidth is not split and takes a line of its own.
     */
    private static List<String> wrapLines(String text, FontMetrics fm, int maxWidth) {
        if (text == null || text.isBlank()) {
            return Collections.emptyList();
        }
        String[] words = text.trim().split("\\s+");
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            if (line.length() == 0) {
                line.append(word);
                continue;
            }
            String candidate = line + " " + word;
            if (fm.stringWidth(candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
            } else {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * Returns min when value is below it, max when above it, otherwise value.
     */
    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Returns the trimmed first value that is non-null and non-blank, or "" when there is none.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Chooses whether drawWrappedText treats its x as each line's left or right edge.
     */
    private enum HorizontalAlign {
        LEFT,
        RIGHT
    }
}
