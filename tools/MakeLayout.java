import java.io.*;
import java.nio.file.*;
import java.util.*;

/**
 * Writes src/main/resources/layout.dat from the level description tools/layout.txt.
 * Run from the project root: java tools/MakeLayout.java
 *
 * layout.dat (big-endian, as GameCallback's two loadLayout methods read it):
 *   s8 levelCount, s32 total positions (board cards + initial piles over all levels);
 *   per level: s8 id, s8 0, s8 initial piles, 10 x s8 runs per suit, 10 x s8 special cards
 *   (faces 13..22), s16 n, n x (s8 x, s8 y) board cards (later ones lie on top),
 *   s8 extentX, s8 extentY, s8 slotCount, slotCount x (s8 x, s8 y) pile slots,
 *   s8 deckX, s8 deckY, s32 jewel mask rows 0-3, s32 jewel mask rows 4-7.
 * Units: a card is 8 wide and 11 tall; the extents are the largest x and y used.
 */
public class MakeLayout {
    static class Level {
        int[] runs = new int[10], specials = new int[10];
        int piles;
        List<int[]> board = new ArrayList<>(), slots = new ArrayList<>();
        int[] deck;
        int maskLow, maskHigh, maskRows;
    }

    public static void main(String[] args) throws IOException {
        Map<String, List<int[]>> shapes = new HashMap<>();
        List<Level> levels = new ArrayList<>();
        List<int[]> shape = null;
        Level level = null;
        for (String raw : Files.readAllLines(Paths.get("tools/layout.txt"))) {
            // Everything from '#' on is a comment.
            String line = raw.replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            String[] w = line.split("\\s+");
            // maskRows is -1 until "mask", so a row of dots and o's is taken only in the eight
            // lines after it; elsewhere it falls to "cannot read".
            if (level != null && level.maskRows < 8 && level.maskRows >= 0 && w[0].matches("[.o]{8}")) {
                for (int c = 0; c < 8; c++) {
                    if (w[0].charAt(c) == 'o') {
                        // For example, row 5, column 2 is cell 42, which is bit 10 of maskHigh.
                        int cell = level.maskRows * 8 + c;
                        if (cell < 32) level.maskLow |= 1 << cell; else level.maskHigh |= 1 << (cell - 32);
                    }
                }
                level.maskRows++;
            } else if (w[0].equals("shape")) {
                // "y:" rows go to the latest shape, and one before any "shape" line throws a
                // NullPointerException.
                shapes.put(w[1], shape = new ArrayList<>());
            } else if (w[0].endsWith(":")) {          // "y: x x x" row of a shape
                int y = Integer.parseInt(w[0].substring(0, w[0].length() - 1));
                for (int i = 1; i < w.length; i++) shape.add(new int[] {Integer.parseInt(w[i]), y});
            } else if (w[0].equals("level")) {
                levels.add(level = new Level());
                level.maskRows = -1;
            } else if (w[0].equals("board")) {
                level.board = shapes.get(w[1]);
                if (level.board == null) throw new IOException("no shape " + w[1]);
            } else if (w[0].equals("runs")) {
                // More than 10 values overflow the array, and missing ones stay 0.
                for (int i = 1; i < w.length; i++) level.runs[i - 1] = Integer.parseInt(w[i]);
            } else if (w[0].equals("specials")) {        // face:count pairs
                for (int i = 1; i < w.length; i++) {
                    String[] p = w[i].split(":");
                    // Faces 13..22 go to indexes 0..9; any other face overflows the array.
                    level.specials[Integer.parseInt(p[0]) - 13] = Integer.parseInt(p[1]);
                }
            } else if (w[0].equals("piles")) {
                level.piles = Integer.parseInt(w[1]);
            } else if (w[0].equals("slots")) {
                for (int i = 1; i < w.length; i++) level.slots.add(xy(w[i]));
            } else if (w[0].equals("deck")) {
                level.deck = xy(w[1]);
            } else if (w[0].equals("mask")) {
                level.maskRows = 0;
            } else {
                throw new IOException("cannot read: " + raw);
            }
        }

        int total = 0;
        for (Level l : levels) total += l.board.size() + l.piles;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeByte keeps the low 8 bits and the format is s8, so counts and coordinates above 127
        // come back negative.
        out.writeByte(levels.size());
        out.writeInt(total);
        for (int id = 0; id < levels.size(); id++) {
            Level l = levels.get(id);
            int cards = 0;
            // Each run is 13 cards, so runs of 2 plus 3 specials make 29, and that must cover the
            // board and the initial piles.
            for (int i = 0; i < 10; i++) cards += 13 * l.runs[i] + l.specials[i];
            // Both mask halves need at least one jewel, so a mask with jewels only in rows 0-3
            // fails.
            if (l.maskRows != 8 || l.maskLow == 0 || l.maskHigh == 0 || l.piles < 1
                    || l.piles > l.slots.size() || l.slots.size() > 10 || l.deck == null
                    || cards < l.board.size() + l.piles)
                throw new IOException("level " + (id + 1) + " is incomplete or inconsistent");
            // The id is the level's place in the file, counted from 0, while the message above
            // counts from 1.
            out.writeByte(id);
            out.writeByte(0);
            out.writeByte(l.piles);
            for (int v : l.runs) out.writeByte(v);
            for (int v : l.specials) out.writeByte(v);
            out.writeShort(l.board.size());
            // Starting from the deck makes the extents cover the deck, the board and the slots.
            int extentX = l.deck[0], extentY = l.deck[1];
            for (int[] p : l.board) {
                out.writeByte(p[0]);
                out.writeByte(p[1]);
                extentX = Math.max(extentX, p[0]);
                extentY = Math.max(extentY, p[1]);
            }
            for (int[] p : l.slots) {
                extentX = Math.max(extentX, p[0]);
                extentY = Math.max(extentY, p[1]);
            }
            out.writeByte(extentX);
            out.writeByte(extentY);
            out.writeByte(l.slots.size());
            for (int[] p : l.slots) {
                out.writeByte(p[0]);
                out.writeByte(p[1]);
            }
            out.writeByte(l.deck[0]);
            out.writeByte(l.deck[1]);
            out.writeInt(l.maskLow);
            out.writeInt(l.maskHigh);
        }
        Files.write(Paths.get("src/main/resources/layout.dat"), bytes.toByteArray());
        System.out.println(levels.size() + " levels, " + total + " positions, " + bytes.size() + " bytes");
    }

    static int[] xy(String s) {
        String[] p = s.split(",");
        return new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])};
    }
}
