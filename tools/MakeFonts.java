import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;

/**
 * Makes the four bitmap fonts read by Sprite.loadResources: NAME.font (u8 cellW, u8 cellH, u8
 * baseline, u8 spaceWidth, s8 tracking, UTF characters, u8 width per character) and NAME.png (glyph
 * i in the cell at column i % 16, row i / 16, drawn from the cell's left edge). Glyphs are DejaVu
 * (free licence) drawn without antialiasing, each with a 1-pixel outline so that the same font
 * reads on the parchment, white, dark and coloured screens it is drawn on.
 * Run from the project directory: java -Djava.awt.headless=true tools/MakeFonts.java
 */
public class MakeFonts {
    static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/";
    static final String OUT = "src/main/resources/";
    static final int COLUMNS = 16;
    static final int S = 64, OX = 16, OY = 40; // scratch image size and pen origin

    public static void main(String[] args) throws Exception {
        StringBuilder sb = new StringBuilder();
        // That is 95 printable ASCII and 96 Latin-1 characters, 191 in all; a glyph's index in
        // this string is its cell number.
        for (char c = 0x20; c <= 0x7e; c++) sb.append(c);
        for (char c = 0xa0; c <= 0xff; c++) sb.append(c);
        String chars = sb.toString();
        // name, font file, pixel size, fill colour, outline colour
        make("PROPORTIONAL_PLAIN_MEDIUM", "DejaVuSansCondensed.ttf", 10f, 0xFFFFFF, 0x000000, chars);
        make("PROPORTIONAL_PRESS5_MEDIUM", "DejaVuSansCondensed.ttf", 10f, 0x50322A, 0xFFFFFF, chars);
        make("PROPORTIONAL_BOLD_SMALL", "DejaVuSansCondensed-Bold.ttf", 8f, 0xFFE060, 0x000000, chars);
        make("PROPORTIONAL_ITALIC_SMALL", "DejaVuSansCondensed-Oblique.ttf", 8f, 0xFFFFFF, 0x000000, chars);
    }

    static void make(String name, String file, float size, int fill, int outline, String chars) throws Exception {
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(DEJAVU + file)).deriveFont(size);
        int n = chars.length();
        boolean[][][] ink = new boolean[n][S][S];
        int[] x0 = new int[n], x1 = new int[n], y1 = new int[n];
        int top = S, bottom = -1, spaceWidth = 0;
        for (int i = 0; i < n; i++) {
            char c = chars.charAt(i);
            // the soft hyphen is shown as a hyphen
            String s = String.valueOf(c == 0xad ? '-' : c);
            BufferedImage img = new BufferedImage(S, S, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(s, OX, OY);
            // At least 3 pixels, so words stay apart in a font whose space is narrower.
            if (c == ' ') spaceWidth = Math.max(3, g.getFontMetrics().charWidth(' '));
            g.dispose();
            x0[i] = S;
            x1[i] = y1[i] = -1;
            for (int y = 0; y < S; y++)
                for (int x = 0; x < S; x++)
                    if ((img.getRGB(x, y) >>> 24) >= 128) {
                        ink[i][y][x] = true;
                        x0[i] = Math.min(x0[i], x);
                        x1[i] = Math.max(x1[i], x);
                        y1[i] = y;
                        top = Math.min(top, y);
                        // The underscore is left out so it cannot deepen the cell; the step after
                        // the loop moves it up instead.
                        if (c != '_') bottom = Math.max(bottom, y);
                    }
        }
        // The underscore may hang lower than every other glyph: it is lifted to the lowest row.
        int u = chars.indexOf('_');
        // Each pass moves the underscore up one row, but the last row is copied rather than
        // cleared, so ink must not reach it. d is set once from y1, which the shift does not
        // update.
        for (int d = y1[u] - bottom; d > 0; d--)
            for (int y = 1; y < S; y++) ink[u][y - 1] = ink[u][y].clone();
        // one outline pixel on every side of the ink
        int cellH = bottom - top + 1 + 2;
        // With top 30 the baseline is 11: cell row 0 is scratch row 29, so OY 40 lands on cell row
        // 11.
        int baseline = 1 + OY - top; // cell top to the baseline (the row under the letters)
        int cellW = 0;
        int[] widths = new int[n];
        for (int i = 0; i < n; i++) {
            // no ink (the two spaces): width 0, drawn as the space width
            widths[i] = x1[i] < 0 ? 0 : x1[i] - x0[i] + 1 + 2;
            cellW = Math.max(cellW, widths[i]);
        }
        int rows = (n + COLUMNS - 1) / COLUMNS;
        BufferedImage sheet = new BufferedImage(COLUMNS * cellW, rows * cellH, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < n; i++) {
            if (widths[i] == 0) continue;
            // This moves ink column x0 to cell column 1 and row top to cell row 1, leaving row and
            // column 0 for the outline.
            int cx = i % COLUMNS * cellW + 1 - x0[i], cy = i / COLUMNS * cellH + 1 - top;
            // near() looks one pixel beyond these bounds, so ink must stay two pixels inside the
            // scratch image or the arrays are overrun.
            for (int y = top - 1; y <= bottom + 1; y++)
                for (int x = x0[i] - 1; x <= x1[i] + 1; x++) {
                    int argb = 0;
                    if (ink[i][y][x]) argb = 0xff000000 | fill;
                    else if (near(ink[i], x, y)) argb = 0xff000000 | outline;
                    if (argb != 0) sheet.setRGB(cx + x, cy + y, argb);
                }
        }
        ImageIO.write(sheet, "png", new File(OUT + name + ".png"));
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + name + ".font"))) {
            // writeByte keeps only the low 8 bits, so cell sizes and widths above 255 would be
            // stored wrong.
            out.writeByte(cellW);
            out.writeByte(cellH);
            out.writeByte(baseline);
            out.writeByte(spaceWidth);
            out.writeByte(0); // tracking: the two outlines already keep letters 2 pixels apart
            out.writeUTF(chars);
            for (int w : widths) out.writeByte(w);
        }
        System.out.println(name + ": cell " + cellW + "x" + cellH + ", baseline " + baseline + ", space " + spaceWidth
                + ", sheet " + sheet.getWidth() + "x" + sheet.getHeight());
    }

    /**
     * This is also true for the pixel itself; make() calls it only for pixels without ink.
     */
    static boolean near(boolean[][] ink, int x, int y) {
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++)
                if (ink[y + dy][x + dx]) return true;
        return false;
    }
}
