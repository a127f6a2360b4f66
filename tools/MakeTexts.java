/*
 * Turns each language's numbered text source into a binary text table and stops with an exception
 * at the first bad line. Lines are checked to be consecutive ids, unescaped, and limited to
 * characters the fonts hold. Each "##" marks the start of a section. The first language's section
 * boundaries become the reference, and every later language must match them exactly, so all tables
 * index the same ids.
 */
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes the text tables /EN.jutf8 ... /ES.jutf8 from tools/text/XX.txt.
 * Source format (UTF-8): "## ..." starts the next section; every other line is "NNN text", one
 * line per text id in order. In the text, \n is a line break, \\ a backslash and \\uXXXX a char.
 * Output: short N, N x (int first, int end), then one writeUTF per text, numbered from 0.
 * Run from the project directory: java tools/MakeTexts.java
 */
public class MakeTexts {
    /**
     * EN is read first, so its section table is the one the other languages are compared against.
     */
    static final String[] LANGS = {"EN", "FR", "IT", "DE", "ES"};

    public static void main(String[] args) throws Exception {
        // Stays null until the first language is done, then holds that language's boundary pairs.
        int[] table = null;
        for (String lang : LANGS) {
            List<String> texts = new ArrayList<>();
            List<Integer> starts = new ArrayList<>();
            int lineNo = 0;
            for (String line : Files.readAllLines(Path.of("tools/text/" + lang + ".txt"), StandardCharsets.UTF_8)) {
                lineNo++;
                if (line.startsWith("##")) {
                    starts.add(texts.size());
                    continue;
                }
                String where = lang + ".txt:" + lineNo;
                // The shortest accepted line is three digits, a space and one more character, for
                // example "007 x".
                if (line.length() < 5 || line.charAt(3) != ' ' || !line.substring(0, 3).matches("\\d{3}")) {
                    throw new IllegalArgumentException(where + ": expected \"NNN text\"");
                }
                if (starts.isEmpty()) {
                    throw new IllegalArgumentException(where + ": text before the first section");
                }
                // Ids keep counting across "##" lines instead of restarting, so after three texts
                // the next line must start with "003".
                if (Integer.parseInt(line.substring(0, 3)) != texts.size()) {
                    throw new IllegalArgumentException(where + ": id " + line.substring(0, 3) + ", expected " + texts.size());
                }
                String text = unescape(line.substring(4), where);
                for (char c : text.toCharArray()) {
                    // Accepts newline, printable ASCII, the upper half of Latin-1 and anything
                    // above U+2568; other control characters and U+0100..U+2568 are rejected.
                    boolean ok = c == '\n' || (c >= 0x20 && c <= 0x7E) || (c >= 0xA0 && c <= 0xFF) || c > 0x2568;
                    if (!ok) {
                        throw new IllegalArgumentException(where + ": character U+" + Integer.toHexString(c) + " not in the fonts");
                    }
                }
                texts.add(text);
            }
            int[] sections = new int[starts.size() * 2];
            for (int i = 0; i < starts.size(); i++) {
                sections[i * 2] = starts.get(i);
                // Each section ends where the next one starts, and the last ends at the text
                // count; starts [0, 5] with 9 texts give [0, 5, 5, 9].
                sections[i * 2 + 1] = i + 1 < starts.size() ? starts.get(i + 1) : texts.size();
                // Two "##" lines in a row, or a "##" at the end of the file, give end == start and
                // fail here.
                if (sections[i * 2 + 1] <= sections[i * 2]) {
                    throw new IllegalArgumentException(lang + ": section " + i + " is empty");
                }
            }
            if (table == null) {
                table = sections;
            } else if (!Arrays.equals(table, sections)) {
                throw new IllegalArgumentException(lang + ": sections differ from " + LANGS[0]);
            }
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream("src/main/resources/" + lang + ".jutf8"))) {
                out.writeShort(sections.length / 2);
                for (int v : sections) {
                    out.writeInt(v);
                }
                for (String t : texts) {
                    // writeUTF throws if a text's encoded form exceeds 65535 bytes.
                    out.writeUTF(t);
                }
            }
            System.out.println(lang + ": " + texts.size() + " texts, sections " + Arrays.toString(sections));
        }
    }

    static String unescape(String s, String where) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                b.append(c);
                continue;
            }
            // A trailing backslash sees ' ' here, so it ends as a bad escape.
            char n = i + 1 < s.length() ? s.charAt(i + 1) : ' ';
            if (n == 'n') {
                b.append('\n');
                i++;
            } else if (n == '\\') {
                b.append('\\');
                i++;
            } else if (n == 'u' && i + 5 < s.length()) {
                b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                throw new IllegalArgumentException(where + ": bad escape");
            }
        }
        if (b.length() == 0) {
            throw new IllegalArgumentException(where + ": empty text");
        }
        return b.toString();
    }
}
