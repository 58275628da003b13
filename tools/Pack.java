// Makes the game's resources in src/main/resources (i, l, p, g0, g1, b0, s) from
// tools/strings.txt, the word list /usr/share/dict/words (Debian wamerican), the
// DejaVu fonts and the tables below, then reads them back the way the game does.
// Run from the repository root:   java tools/Pack.java
// Layouts: see the notes on the resource files (resources.md); all values big-endian.
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;

/**
 * Builds every game resource in memory and writes it under RES, then Check reads the written files
 * back. Tables are shared as static state: the string, image, menu and sound steps fill dt, db and
 * af as they go. main writes those three arrays into "i" only after all steps have run, as db
 * (1570 bytes), then dt as shorts (3488), then af as ints (328), for 5386 bytes in all.
 */
public class Pack {
    static final String RES = "src/main/resources/", DEJAVU = "/usr/share/fonts/truetype/dejavu/";
    /**
     * Index ranges of dt used below: 0..29 keys; 30..41 font glyph ranges; 42..555 glyph
     * characters; 556..560 string groups; 561..566 image slot starts; 567..982 frame-to-slot map;
     * 983..1014 sounds; 1015..1093 menu records; 1094..1110 menu offsets and length; 1111..1226
     * items; 1227..1229 glyph frame starts; 1230..1743 glyph frames.
     */
    static short[] dt = new short[1744];   // "i": dataTable
    /**
     * Ranges: 0..513 glyph advances, 514..1027 glyph x offsets, 1028..1541 glyph y offsets,
     * 1542..1543 font heights, 1544..1569 one type byte per sound.
     */
    static byte[] db = new byte[1570];     // "i": dataBytes
    /**
     * Ranges: 0..3 byte offsets of string groups in "l"; 4..29 sound offsets in "s"; 30..55 sound
     * lengths in ms; 56..81 WAV sizes in bytes.
     */
    static int[] af = new int[82];         // "i": dataInts

    // ---- keys: MIDP key code + 50 (UP -1 -> 49 ... right soft key -7 -> 43, '0'..'9' -> 98..107)
    static final int UP = 49, DOWN = 48, LEFT = 47, RIGHT = 46, FIRE = 45, LSK = 44, NO = 111;
    /**
     * main copies these 30 entries into dt[0..29] in this order, so the index ranges in the
     * comments are the positions the tables keep. For example, UP is -1 + 50 = 49 and '2' is 50 +
     * 50 = 100.
     */
    static final int[] KEYS = {
        UP, '2' + 50, DOWN, '8' + 50, LEFT, '4' + 50, RIGHT, '6' + 50,   // 0-7 cursor
        LSK, FIRE, '5' + 50,          // 8-10 accept (continue a saved game)
        FIRE, '5' + 50,               // 11-12 fire
        UP, '2' + 50, DOWN, '8' + 50, // 13-16 menu up / down
        LSK, FIRE, '5' + 50,          // 17-19 menu select
        NO, NO, NO, NO, NO, NO,       // 20-25 unused
        RIGHT, '6' + 50, LEFT, '4' + 50 }; // 26-29 slider + / -

    // ---- strings: first index of groups 0 (always), 1 (splash), 2 (main menus), 3 (game), end
    static final int[] SGROUP = {0, 52, 54, 122, 216};

    // ---- menus: {type, title string, ...}; type 0 list: count, item ids (-1 = spare slot);
    // type 1 text page: 1, string; type 2 screen drawn by the code. null = unused id.
    static final int[][] MENUS = {
        {0, -1, 8, 0, 2, 4, 1, 3, 6, 5, -1}, // 0 main; item 14 goes in after 3, the -1 drops
        {0, 80, 4, 25, 26, 27, 28},          // 1 new game
        {0, 1, 3, 9, 4, 10},                 // 2 pause menu in a game
        {1, 43, 1, 54},                      // 3 help (the code appends string 56)
        {0, 42, 4, 22, 23, 24, 19},          // 4 records
        {1, 44, 1, 55},                      // 5 about (Select opens X-Mrg-GMG-URL)
        {0, 12, 4, 15, 16, 17, 21},          // 6 options (21 is hidden in a game)
        null, null, null,                    // 7-9
        {2, 48},                             // 10 records reset (text 51)
        {2, -1},                             // 11 game saved (text 62)
        null,                                // 12
        {2, 42},                             // 13 records page
        {2, -1},                             // 14 new-game set-up
        {1, 46, 1, 57}};                     // 15 tiles (item 1)
    // ---- items: {type, value, state, label}. type 1 submenu [value], 2 dialog, 3 command,
    // 4 on/off of option [value], 5 volume; value 1 on type 2/3 = confirm first; state 2 hidden
    static final int[][] ITEMS = {
        {1, 1, 0, 80}, {3, 0, 0, 46}, {1, 4, 0, 42}, {1, 3, 0, 43},  // 0 new game, 1 tiles, 2 records, 3 help
        {1, 6, 0, 12}, {2, 1, 0, 8}, {1, 5, 0, 44}, {2, 1, 0, 18},   // 4 options, 5 exit, 6 about, 7 enable sound?
        {0, 0, 2, 0}, {2, 0, 0, 16}, {3, 1, 0, 17}, {2, 0, 0, 6},    // 8 -, 9 resume, 10 save & quit, 11 back
        {2, 0, 0, 2}, {2, 0, 0, 3}, {3, 0, 0, 45}, {4, 0, 0, 13},    // 12 yes, 13 no, 14 more games, 15 sound
        {4, 1, 0, 14}, {5, 0, 0, 15}, {0, 0, 2, 0}, {3, 1, 0, 48},   // 16 vibration, 17 volume, 18 -, 19 reset
        {0, 0, 2, 0}, {3, 1, 0, 26},                                 // 20 -, 21 word check
        {3, 0, 0, 75}, {3, 0, 0, 76}, {3, 0, 0, 38},                 // 22-24 records of game type 0/1/2
        {3, 0, 0, 75}, {3, 0, 0, 76}, {3, 0, 0, 38}, {3, 0, 0, 47}}; // 25-27 new game of type 0/1/2, 28 tutorial

    // ---- b0 tables
    static final int[] GOALS = {   // [mode*12 + (goal-1)*4 + choice]: turns, points, minutes
        5, 10, 15, 20, 100, 200, 300, 400, 5, 10, 15, 20,    // mode 0 classic (minutes per player)
        5, 10, 15, 20, 100, 200, 300, 400, 2, 3, 5, 10};     // mode 1 solo (minutes in all)
    /**
     * Only rows and columns 0..7 are given. packB0 mirrors them with min(y, 14 - y) and min(x, 14
     * - x), so row 7 and column 7 are the middle of the 15x15 board. Cell (7,7) reads
     * QUARTER[7].charAt(7) = '5', which Check requires at the centre.
     */
    static final String[] QUARTER = { // premium kinds of the top-left quarter, mirrored to 15x15:
        "4..1...4", ".3...2..", "..3...1.", "1..3...1",       // 1 double letter, 2 triple letter,
        "....3...", ".2...2..", "..1...1.", "4..1...5"};      // 3 double word, 4 triple word, 5 start
    /**
     * Each frame id is written as a 4-byte big-endian int at b0 offset 273. Check requires every
     * one to be below 416.
     */
    static final int[] ICONS = {36, 307, 308, 309, 310, 408, 412, 313, 312, 33}; // \O100: .. \O109:
    /**
     * packB0 packs each pair into one byte as count << 4 | score, so both numbers must stay below
     * 16. For example E "12,1" becomes 0xC1. Check requires the counts to total 100 and the
     * blank's score to be 0.
     */
    static final String TILES = // per letter A..Z, blank: count,score
        "9,1 2,3 2,3 4,2 12,1 2,4 3,2 2,4 9,1 1,8 1,5 4,1 2,3 6,1 8,1 2,3 1,10 6,1 4,1 6,1 4,1 2,4 2,4 1,8 2,4 1,10 2,0";
    /**
     * Index 26, '?', is the blank. makeFrames draws an empty label for it, and lookup uses it to
     * find the blank's AI value.
     */
    static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ?";
    /**
     * Byte offsets inside b0. Goals take 0..47, the board 48..272, icons 273..312, tile counts
     * 313..339 and letters 340..366. The trie then fills TRIE_LEN bytes up to 1014447. After it
     * come 27 three-byte weights up to 1014528 and 26 two-byte penalties up to B0_LEN.
     */
    static final int TRIE = 367, TRIE_LEN = 1014080, WEIGHTS = 1014447, LEAVE = 1014528, B0_LEN = 1014580;
    // AI: letters worth keeping for big moves (value = points per tile x100, weight %) and rack-leave penalties
    static final String AI_VALUE = "S:1400:80 ?:2500:100 E:700:40 R:700:30 *:100:50";
    /**
     * Entries are "letter:penalty". lookup takes only the first number, and every letter with no
     * entry of its own gets the '*' value, 20.
     */
    static final String LEAVE_PEN = "Q:400 V:200 J:150 U:100 W:100 Z:100 C:60 X:50 *:20";

    // ---- sounds: total ms, wave (s = sine, q = square), notes in Hz played one after another
    static final String[] SOUNDS = {
        "60 s 660 440", "60 s 880 1320", "40 s 990", "120 s 1000",                       // 0 back, 1 select, 2 move, 3 volume
        "1440 s 523 659 784 1047 784 659 587 523",                                        // 4 menu music (loops)
        "50 s 1200", "150 s 400 500 600 800", "200 s 784 988 1175", "80 s 700",           // 5 cursor, 6 refill, 7 score, 8 message
        "50 s 1000", "60 s 500", "60 s 350", "60 s 900", "60 s 600", "60 s 800", "60 s 800", // 9..15
        "100 s 1300 1568", "200 q 200 150", "240 s 784 988 1175 1568", "240 s 1047 1319 1568 2093", // 16 premium, 17 error, 18 record, 19 bingo
        "150 s 587 880", "300 s 784 659 523", "120 q 300 500 400 600", "120 s 400 600 800", // 20 turn, 21 game over, 22 shuffle, 23 sort
        "200 q 880 0 880", "150 s 500 700 900"};                                        // 24 time up, 25 refill

    /**
     * BOLD is the loaded face at its default size, which every label resizes with deriveFont. F3
     * and F4 are both 12 pt and are rendered as bitmap fonts 0 and 1 by font().
     */
    static Font F3, F4, BOLD;  // F3 normal text, F4 score digits

    /**
     * Order matters here. makeFrames must run before packFrames, because font() adds glyph frames
     * to fr and fills the glyph tables. All pack steps must finish before "i" is assembled from
     * dt, db and af. Check runs last because it reads the written files from disk.
     */
    public static void main(String[] args) throws Exception {
        // Lets fonts load and images be drawn without a display.
        System.setProperty("java.awt.headless", "true");
        Font base = Font.createFont(Font.TRUETYPE_FONT, new File(DEJAVU + "DejaVuSans-Bold.ttf"));
        BOLD = base; F3 = base.deriveFont(12f); F4 = base.deriveFont(12f);
        String[] str = readStrings("tools/strings.txt");
        // Key codes take the first 30 shorts of dt.
        for (int i = 0; i < 30; i++) dt[i] = (short) KEYS[i];
        makeFrames();
        byte[] l = packStrings(str);
        byte[][] g = packFrames();
        byte[] s = packSounds();
        packMenus();
        // The TreeSet sorts the words and drops duplicates. Only words of 2 to 15 lowercase ASCII
        // letters are kept, so entries with capitals, apostrophes or accents never reach the trie.
        Set<String> words = new TreeSet<>();
        for (String w : Files.readAllLines(Paths.get("/usr/share/dict/words")))
            if (w.matches("[a-z]{2,15}")) words.add(w);
        byte[] b0 = packB0(words);
        // Layout of "i": db first, then all 1744 shorts of dt, then the 82 ints of af, all
        // big-endian.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.write(db);
        for (short v : dt) o.writeShort(v);
        for (int v : af) o.writeInt(v);
        Files.createDirectories(Paths.get(RES));
        // g[5] is the palette produced by packFrames, stored as file "p".
        write("i", bo.toByteArray()); write("l", l); write("p", g[5]); write("s", s); write("b0", b0);
        // packFrames gives frames only to groups 0 and 1, so only g0 and g1 are written.
        // Check.frames skips any group whose first and end slot are equal, so it never opens the
        // others.
        for (int n = 0; n < 5; n++) if (g[n].length > 0) write("g" + n, g[n]);
        Check.all(str, words);
        // dt[566] is the slot count packFrames stored after the last group.
        System.out.println("ok: " + words.size() + " words in " + nodes + " trie nodes, " + dt[566] + " image slots");
    }

    /**
     * Replaces any earlier file of the same name.
     */
    static void write(String name, byte[] b) throws IOException { Files.write(Paths.get(RES + name), b); }

    // ================= strings =================
    static String[] readStrings(String file) throws IOException {
        // The string ids are fixed: every line must carry the next index, and there must be
        // exactly 216.
        String[] s = new String[216];
        int n = 0;
        for (String line : Files.readAllLines(Paths.get(file))) {
            // Lines starting with '#' and empty lines are skipped without using up an index.
            if (line.startsWith("#") || line.isEmpty()) continue;
            // Each line begins with its three-digit index, which must equal the running count, for
            // example "007 ...". The text starts at character 4, after one separator.
            if (Integer.parseInt(line.substring(0, 3)) != n) throw new IllegalStateException("string " + n + " out of order");
            StringBuilder b = new StringBuilder();
            // A line holding only its index gives an empty string.
            String t = line.length() > 4 ? line.substring(4) : "";
            for (int i = 0; i < t.length(); i++) {
                char c = t.charAt(i);
                // A backslash takes the next character. Each of n F L R C O K P and backslash maps
                // to the character at the same position in the second string: newline, then codes
                // 19, 20, 21, 22, 25, 27, 28, and the backslash itself. Any other character
                // throws.
                if (c == '\\') {
                    c = t.charAt(++i);
                    int k = "nFLRCOKP\\".indexOf(c);
                    if (k < 0) throw new IllegalStateException("string " + n + ": bad escape \\" + c);
                    c = "\n\u0013\u0014\u0015\u0016\u0019\u001b\u001c\\".charAt(k);
                }
                b.append(c);
            }
            s[n++] = b.toString();
        }
        // Checked after the loop, so a missing line at the end fails here instead of leaving a
        // null.
        if (n != 216) throw new IllegalStateException(n + " strings, not 216");
        return s;
    }

    /**
     * writeUTF gives each string a 2-byte length and then its modified UTF-8 bytes, so a reader
     * can only walk the strings in sequence. af[g] records where group g begins so a reader can
     * start there. For example af[1] is the byte size of strings 0..51.
     */
    static byte[] packStrings(String[] s) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        for (int i = 0, g = 0; i < 216; i++) {
            while (g < 4 && SGROUP[g] == i) af[g++] = o.size();
            o.writeUTF(s[i]);
        }
        // dt[556..560] keeps the string index bounds 0, 52, 54, 122 and 216, which Check reads
        // alongside the byte offsets in af.
        for (int g = 0; g < 5; g++) dt[556 + g] = (short) SGROUP[g];
        return bo.toByteArray();
    }

    // ================= menus =================
    static void packMenus() {
        // off counts shorts used so far in the menu pool that starts at dt[1015].
        int off = 0;
        for (int id = 0; id < 16; id++) {
            int[] m = MENUS[id];
            // A null menu gets offset 0, the same as menu 0, so a reader of that id finds menu 0's
            // record.
            if (m == null) { dt[1094 + id] = 0; continue; }
            // Records are packed back to back. Each menu's start is kept at dt[1094 + id] relative
            // to 1015, for example menu 1 starts at 11 because menu 0 takes 11 shorts.
            dt[1094 + id] = (short) off;
            for (int v : m) dt[1015 + off++] = (short) v;
        }
        // The listed menus take 58 shorts. The pool may use at most 79, because dt[1094] is where
        // the offsets begin.
        dt[1110] = (short) off;
        if (off > 79) throw new IllegalStateException("menus too long");
        // Each of the 29 items takes 4 shorts at dt[1111 + 4 * i]. Its label lands at 1114 + 4 *
        // i, where Check reads it.
        for (int i = 0; i < 29; i++) for (int j = 0; j < 4; j++) dt[1111 + 4 * i + j] = (short) ITEMS[i][j];
    }

    // ================= images =================
    static class Img { int w, h; int[] px; byte[] tr = {}; }
    /**
     * Logical frames by id. makeFrames fills the ids it needs. Any left null are then pointed at
     * one shared transparent image, so packFrames never meets a null.
     */
    static Img[] fr = new Img[416];
    /**
     * Glyph frames take ids from 111 upward. The two fonts have at most 95 + 17 glyphs, so they
     * end below 300, where the fixed frames resume. glyphs counts glyph entries across both fonts.
     */
    static int nextGlyph = 111, glyphs = 0;
    static final int DARK = 0x0A1A24, BAR = 0x1E4E6A, LIGHT = 0x6FB0D0, FILL = 0x123A4E, GOLD = 0xFFD040,
        INK = 0x302010, WHITE = 0xFFFFFF, TILE = 0xF4E2B0, TILE_HI = 0xFFF6DC, TILE_LO = 0xB89860;
    static final int[] PLAYER = {0xE04040, 0x4080F0, 0x40C040, 0xF0A020};
    static final int[] KIND = {0x3A7D6B, 0x8CC8F0, 0x2F6FD8, 0xF2A0B0, 0xE03C3C, 0xF2A0B0}; // cell colours
    static final int[] KIND_HI = {0xFFFFFF, 0x8CC8F0, 0x5F9FFF, 0xFF90B0, 0xFF5050, 0xFF90B0}; // highlights

    /**
     * ARGB pixels start fully transparent, so anything not painted stays see-through.
     */
    static BufferedImage bi(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }
    /**
     * Antialiasing is off so every pixel is either a drawn colour or transparent. Blended edges
     * would add colours against the 254-colour palette limit and fall on both sides of the
     * alpha-128 threshold used by packFrames and crop.
     */
    static Graphics2D gr(BufferedImage b) {
        Graphics2D g = b.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }
    /**
     * Returns g so a fill or draw can follow on the same line. Color(int) ignores the top byte, so
     * the colour is opaque.
     */
    static Graphics2D col(Graphics2D g, int rgb) { g.setColor(new Color(rgb)); return g; }
    /**
     * Copies the pixels row by row as ARGB ints. Each extra argument becomes one transform tag
     * written after the image; Check accepts only tags 1 to 7.
     */
    static Img img(BufferedImage b, int... tr) {
        Img m = new Img();
        m.w = b.getWidth(); m.h = b.getHeight();
        m.px = b.getRGB(0, 0, m.w, m.h, null, 0, m.w);
        m.tr = new byte[tr.length];
        for (int i = 0; i < tr.length; i++) m.tr[i] = (byte) tr[i];
        return m;
    }
    /**
     * An edge of -1 leaves the fill without a border.
     */
    static BufferedImage box(int w, int h, int fill, int edge) {
        BufferedImage b = bi(w, h);
        Graphics2D g = gr(b);
        col(g, fill).fillRect(0, 0, w, h);
        if (edge != -1) col(g, edge).drawRect(0, 0, w - 1, h - 1);
        return b;
    }
    /**
     * Draws th nested one-pixel rectangles, each inset by one, and leaves the inside transparent.
     */
    static BufferedImage outline(int w, int h, int c, int th) {
        BufferedImage b = bi(w, h);
        Graphics2D g = gr(b);
        for (int i = 0; i < th; i++) col(g, c).drawRect(i, i, w - 1 - 2 * i, h - 1 - 2 * i);
        return b;
    }
    /**
     * A bevel: the light top and left lines are drawn first, then the dark bottom and right lines
     * overwrite the corners they share.
     */
    static BufferedImage tile(int w, int h) {
        BufferedImage b = box(w, h, TILE, -1);
        Graphics2D g = gr(b);
        col(g, TILE_HI).drawLine(0, 0, w - 1, 0); g.drawLine(0, 0, 0, h - 1);
        col(g, TILE_LO).drawLine(0, h - 1, w - 1, h - 1); g.drawLine(w - 1, 0, w - 1, h - 1);
        return b;
    }
    // draws text centred on (cx, cy) with an optional 1-pixel shadow (-1 = none)
    static void text(BufferedImage b, String s, Font f, int c, int shadow, int cx, int cy) {
        Graphics2D g = gr(b);
        g.setFont(f);
        FontMetrics fm = g.getFontMetrics();
        // The baseline is set so the glyphs' middle falls on cy. For example ascent 12 and descent
        // 3 give y = cy + 4.
        int x = cx - fm.stringWidth(s) / 2, y = cy + (fm.getAscent() - fm.getDescent()) / 2;
        if (shadow != -1) col(g, shadow).drawString(s, x + 1, y + 1);
        col(g, c).drawString(s, x, y);
    }
    static BufferedImage label(int w, int h, String s, float size, int c, int bg, int shadow) {
        // A bg of -1 gives a transparent background; any other colour gives a filled box with a
        // DARK border.
        BufferedImage b = bg == -1 ? bi(w, h) : box(w, h, bg, DARK);
        text(b, s, BOLD.deriveFont(size), c, shadow, w / 2, h / 2);
        return b;
    }
    /**
     * Ten points alternate between radius size/2 and size/4.5, 36 degrees apart, starting straight
     * up. For size 9 this gives tips at 4.5 and notches at 2.
     */
    static BufferedImage star(int size, int c) {
        BufferedImage b = bi(size, size);
        Polygon p = new Polygon();
        for (int i = 0; i < 10; i++) {
            double a = Math.PI * i / 5 - Math.PI / 2, r = (i % 2 == 0 ? size / 2.0 : size / 4.5);
            p.addPoint((int) Math.round(size / 2.0 - 0.5 + r * Math.cos(a)), (int) Math.round(size / 2.0 + r * Math.sin(a)));
        }
        col(gr(b), c).fillPolygon(p);
        return b;
    }
    static BufferedImage sparkle(int size, int c, int r, int d) { // a cross of arm r and 4 dots at distance d
        BufferedImage b = bi(size, size);
        Graphics2D g = col(gr(b), c);
        int m = size / 2;
        g.drawLine(m - r, m, m + r, m); g.drawLine(m, m - r, m, m + r);
        // For i = 0..3, (i & 1) * 2 - 1 and (i & 2) - 1 each give -1 or +1, so the four dots sit
        // on the diagonals at (m ± d, m ± d). A d of 0 draws no dots.
        if (d > 0) for (int i = 0; i < 4; i++) g.fillRect(m + ((i & 1) * 2 - 1) * d, m + ((i & 2) - 1) * d, 1, 1);
        return b;
    }
    /**
     * Each symbol is drawn in a 2-pixel stroke around the button's centre; any other sym value
     * leaves the button plain.
     */
    static BufferedImage button(int w, int h, int fill, int sym, int symCol) { // symbol: 0 tick, 1 bars, 2 left
        BufferedImage b = box(w, h, fill, DARK);
        Graphics2D g = col(gr(b), symCol);
        g.setStroke(new BasicStroke(2));
        int cx = w / 2, cy = h / 2;
        if (sym == 0) { g.drawLine(cx - 5, cy, cx - 2, cy + 4); g.drawLine(cx - 2, cy + 4, cx + 5, cy - 4); }
        if (sym == 1) for (int i = -4; i <= 4; i += 4) g.fillRect(cx - 5, cy + i - 1, 11, 2);
        if (sym == 2) g.fillPolygon(new int[] {cx - 5, cx + 4, cx + 4}, new int[] {cy, cy - 5, cy + 5}, 3);
        return b;
    }
    /**
     * An up triangle fills only the lower half of the image. Otherwise the triangle points left or
     * right across the full height.
     */
    static BufferedImage triangle(int w, int h, boolean up, boolean left) {
        BufferedImage b = bi(w, h);
        Graphics2D g = col(gr(b), 0xC8E8F0);
        if (up) g.fillPolygon(new int[] {w / 4, w / 2, w - 1 - w / 4}, new int[] {h - 1, h / 2, h - 1}, 3); // low: titles stand above
        else if (left) g.fillPolygon(new int[] {w - 1, 0, w - 1}, new int[] {0, h / 2, h - 1}, 3);
        else g.fillPolygon(new int[] {0, w - 1, 0}, new int[] {0, h / 2, h - 1}, 3);
        return b;
    }

    /**
     * Frame ids are fixed. Frames 3, 107, 108, 109 and 110 carry transform tags, and Check.frames
     * expects exactly these tags on them. Ids left null at the end share one empty image.
     */
    static void makeFrames() {
        fr[0] = img(bar(24, 26));
        BufferedImage b = box(24, 4, BAR, -1);
        col(gr(b), LIGHT).drawLine(0, 3, 23, 3);
        fr[1] = img(b);
        fr[2] = img(label(96, 28, "WORDS", 18, GOLD, BAR, DARK));
        // Tag 5 is checked for frame 3 in Check's need list.
        fr[3] = img(triangle(30, 12, true, false), 5);
        BufferedImage d = bi(9, 9);
        col(gr(d), GOLD).fillPolygon(new int[] {4, 8, 4, 0}, new int[] {0, 4, 8, 4}, 4);
        fr[4] = img(d);
        // Each player colour p gets three frames: 5 + p a person, 9 + p a computer, and 14 + p a
        // badge of p + 1 pips. Frame 13 between them is the dashed circle drawn below.
        for (int p = 0; p < 4; p++) {
            b = bi(18, 18);                       // human: head and shoulders
            Graphics2D g = col(gr(b), DARK);
            g.fillOval(4, 0, 10, 10); g.fillOval(0, 9, 18, 16);
            col(g, PLAYER[p]).fillOval(5, 1, 8, 8); g.fillOval(1, 10, 16, 14);
            fr[5 + p] = img(b);
            b = box(18, 14, PLAYER[p], DARK);     // computer: a screen on a stand
            BufferedImage c = bi(18, 18);
            g = gr(c);
            g.drawImage(b, 0, 0, null);
            col(g, DARK).fillRect(3, 3, 12, 8); g.fillRect(6, 14, 6, 4);
            col(g, PLAYER[p]).fillRect(7, 14, 4, 3);
            fr[9 + p] = img(c);
            b = bi(18, 18);                       // level badge: 1..4 pips
            g = gr(b);
            // Pips go right to left: pip 0 at x 13, pip 3 at x 1.
            for (int i = 0; i <= p; i++) { col(g, DARK).fillRect(13 - 4 * i, 13, 5, 5); col(g, GOLD).fillRect(14 - 4 * i, 14, 3, 3); }
            fr[14 + p] = img(b);
        }
        b = bi(18, 18);
        Graphics2D g = col(gr(b), 0x808080);
        // A dash pattern of 2 pixels on and 2 off.
        g.setStroke(new BasicStroke(1, 0, 0, 1, new float[] {2, 2}, 0));
        g.drawOval(1, 1, 15, 15);
        fr[13] = img(b);
        fr[18] = img(splash());
        fr[19] = img(box(32, 2, 0x8FB8C8, -1));
        // Six cell kinds at two sizes: 23-pixel cells at 20..25 and 14-pixel cells at 27..32. The
        // plain 14-pixel tile fills frame 26 between them.
        for (int k = 0; k < 6; k++) {
            fr[20 + k] = img(cell(23, k));
            fr[27 + k] = img(cell(14, k));
        }
        fr[26] = img(tile(14, 14));
        fr[33] = img(star(9, 0xA01830));
        fr[36] = img(tile(22, 22));
        b = box(22, 22, 0x8A6A40, 0x5A4020);
        g = col(gr(b), 0x6A5030);
        for (int i = -22; i < 22; i += 5) g.drawLine(i + 1, 20, i + 20, 1);
        col(g, 0x5A4020).drawRect(0, 0, 21, 21);
        fr[40] = img(b);
        Font big = BOLD.deriveFont(15f);
        // Digits 0 to 10 are cropped to their visible pixels.
        for (int v = 0; v <= 10; v++) fr[41 + v] = img(crop(label(14, 10, "" + v, 8, INK, -1, -1)));
        // Letter c gets a small frame at 52 + c and a large one at 79 + c. The blank, c = 26, gets
        // empty text, so both of its frames are transparent images of full size.
        for (int c = 0; c < 27; c++) {
            String s = c < 26 ? "" + ALPHABET.charAt(c) : "";
            fr[52 + c] = img(label(14, 12, s, 11, 0x202020, -1, -1));
            b = bi(22, 18);
            text(b, s, big, 0x202020, -1, 10, 8);
            fr[79 + c] = img(b);
        }
        fr[106] = img(box(32, 32, FILL, -1));
        // Both corner frames carry tags 4, 3, 2 and both edge frames carry tags 3, 1, 5, matching
        // Check's need list.
        fr[107] = img(corner(0x8FC8E0), 4, 3, 2);
        fr[108] = img(edge(0x8FC8E0), 3, 1, 5);
        fr[109] = img(corner(0xE8B840), 4, 3, 2);
        fr[110] = img(edge(0xE8B840), 3, 1, 5);
        // font() must run here, before packFrames, because it adds glyph frames to fr from id 111
        // and fills the glyph tables in dt and db.
        font(0, F3, WHITE);
        font(1, F4, GOLD);
        fr[300] = img(label(200, 50, "WORDS", 40, GOLD, -1, DARK));
        fr[301] = img(bar(16, 53)); fr[302] = img(bar(84, 53)); fr[303] = img(bar(16, 53)); fr[304] = img(bar(42, 53));
        fr[305] = img(box(40, 4, LIGHT, -1));
        b = bi(16, 16);                           // 307 the bag
        g = col(gr(b), DARK);
        g.fillOval(1, 4, 14, 12); g.fillRect(5, 1, 6, 4);
        col(g, 0xC08848).fillOval(2, 5, 12, 10); g.fillRect(6, 2, 4, 3);
        fr[307] = img(b);
        b = bi(16, 16);                           // 308 turns: a stack of bars
        g = gr(b);
        for (int i = 0; i < 3; i++) { col(g, DARK).fillRect(1, 2 + 5 * i, 14, 4); col(g, LIGHT).fillRect(2, 3 + 5 * i, 12, 2); }
        fr[308] = img(b);
        b = bi(16, 16);                           // 309 score: a target
        g = gr(b);
        col(g, 0xE03C3C).fillOval(0, 0, 16, 16); col(g, WHITE).fillOval(3, 3, 10, 10); col(g, 0xE03C3C).fillOval(6, 6, 4, 4);
        fr[309] = img(b);
        b = bi(16, 16);                           // 310 time: a clock
        g = gr(b);
        col(g, DARK).fillOval(0, 0, 16, 16); col(g, WHITE).fillOval(1, 1, 14, 14);
        col(g, DARK).drawLine(8, 8, 8, 3); g.drawLine(8, 8, 11, 8);
        fr[310] = img(b);
        fr[311] = img(button(22, 18, 0x808890, 2, WHITE));
        fr[312] = img(button(22, 18, 0x2F6FD8, 1, WHITE));
        fr[313] = img(button(22, 18, 0x30A040, 0, WHITE));
        // Frames 314..318 are the plain symbols and 319..323 the same symbols highlighted on gold.
        String[] sym = {"\u21c4", "\u21bb", "\u2193", "+", "\u2190"}; // exchange, shuffle, sort, zoom, back
        for (int i = 0; i < 5; i++) {
            fr[314 + i] = img(label(16, 14, sym[i], 11, WHITE, FILL, -1));
            fr[319 + i] = img(label(16, 14, sym[i], 11, DARK, GOLD, -1));
        }
        int[] spark = {WHITE, 0xFFE060, 0x80E0FF};
        // Three colours with four growing steps each. Step f has arm 1 + 2f and dots at 2 + 3f, so
        // step 3 reaches 12 + 11 = 23, the last pixel of the 24-pixel image.
        for (int s = 0; s < 3; s++) for (int f = 0; f < 4; f++) fr[336 + 4 * s + f] = img(sparkle(24, spark[s], 1 + 2 * f, 2 + 3 * f));
        for (int f = 0; f < 3; f++) {
            b = bi(20, 18);
            g = col(gr(b), WHITE);
            // Two parallel lines that move 5 pixels right in each of the 3 frames.
            for (int i = 0; i < 2; i++) g.drawLine(4 + 5 * f + i, 0, 5 * f + i - 6, 17);
            fr[348 + f] = img(b);
        }
        // Three 8-frame runs. 351..358 are stars of 9, 9, 7, 7, 5, 5, 3, 3 pixels; 359..366 have
        // sparkle arms 4, 4, 3, 3, 2, 2, 1, 1; 374..381 have arms 1, 2, 3, 4, 4, 3, 2, 1.
        for (int f = 0; f < 8; f++) {
            fr[351 + f] = img(star(9 - f / 2 * 2, GOLD));
            fr[359 + f] = img(sparkle(9, WHITE, 4 - f / 2, 0));
            fr[374 + f] = img(sparkle(9, WHITE, f < 4 ? f + 1 : 8 - f, 0));
        }
        fr[367] = img(star(7, WHITE));
        String[] prem = {"2L", "3L", "2W", "3W"};
        for (int i = 0; i < 4; i++) fr[368 + i] = img(label(18, 11, prem[i], 8, WHITE, KIND[i + 1], -1));
        fr[372] = img(label(24, 11, "+50", 8, DARK, GOLD, -1));
        fr[373] = img(label(11, 11, "X", 9, WHITE, 0xE03C3C, -1));
        // Kind k and blink b go to 382 + 2k + b at 27 pixels and to 394 + 2k + b at 22 pixels.
        // Blink 0 is a 2-pixel outline in the kind's highlight colour; blink 1 is a 1-pixel white
        // one.
        for (int k = 0; k < 6; k++) for (int blink = 0; blink < 2; blink++) {
            int c = blink == 0 ? KIND_HI[k] : WHITE;
            fr[382 + 2 * k + blink] = img(outline(27, 27, c, 2 - blink));
            fr[394 + 2 * k + blink] = img(outline(22, 22, c, 2 - blink));
        }
        fr[406] = img(triangle(7, 11, false, true));
        fr[407] = img(triangle(7, 11, false, false));
        fr[408] = img(button(22, 22, 0x30A040, 0, WHITE));
        fr[409] = img(button(22, 22, 0x50D060, 0, WHITE));
        // Both ids hold the same Img object. packFrames' seen map uses Img's default identity
        // equality, so the image is stored once and both frames point to one slot.
        fr[410] = fr[408];
        fr[411] = img(button(22, 22, GOLD, 0, DARK));
        fr[412] = img(button(22, 22, 0x2F6FD8, 1, WHITE));
        fr[413] = img(button(22, 22, GOLD, 1, DARK));
        fr[414] = img(outline(15, 15, 0xFFE000, 2));
        fr[415] = img(outline(24, 24, 0xFFE000, 2));
        // One shared object, so every unused id maps to the same single slot in g0.
        Img none = img(bi(1, 1));                 // ids no code draws: one transparent pixel
        for (int f = 0; f < 416; f++) if (fr[f] == null) fr[f] = none;
    }

    /**
     * A BAR-coloured box whose top 2 rows are LIGHT.
     */
    static BufferedImage bar(int w, int h) {
        BufferedImage b = box(w, h, BAR, -1);
        col(gr(b), LIGHT).fillRect(0, 0, w, 2);
        return b;
    }
    static BufferedImage cell(int size, int kind) {
        BufferedImage b = box(size, size, KIND[kind], -1);
        // Kind 5 gets a star: 13 pixels at offset 5 in large cells, 8 pixels at offset 3 in small
        // ones. Kinds 1 to 4 are labelled only when the cell is wider than 20 pixels, and kind 0
        // stays plain.
        if (kind == 5) gr(b).drawImage(star(size > 20 ? 13 : 8, 0xA01830), size > 20 ? 5 : 3, size > 20 ? 5 : 3, null);
        else if (kind > 0 && size > 20) text(b, new String[] {"", "2L", "3L", "2W", "3W"}[kind], BOLD.deriveFont(9f), WHITE, DARK, size / 2, size / 2);
        return b;
    }
    static BufferedImage corner(int c) { // panel corner (top left), rounded, matching edge()
        BufferedImage b = bi(4, 4);
        // Each character picks a colour: '.' transparent, 'D' DARK, 'c' the given colour, 'F'
        // FILL. Only k > 0 is painted, so '.' pixels stay clear.
        String[] rows = {".DDD", "DDcc", "Dccc", "DccF"};
        for (int y = 0; y < 4; y++) for (int x = 0; x < 4; x++) {
            int k = ".DcF".indexOf(rows[y].charAt(x));
            if (k > 0) b.setRGB(x, y, 0xFF000000 | new int[] {0, DARK, c, FILL}[k]);
        }
        return b;
    }
    static BufferedImage edge(int c) { // panel top edge, 32x4: outer line, border, fill
        BufferedImage b = bi(32, 4);
        // Row y takes band[y]: one dark outer line, two rows of border colour, then the fill,
        // matching corner's rows.
        int[] band = {DARK, c, c, FILL};
        for (int y = 0; y < 4; y++) for (int x = 0; x < 32; x++) b.setRGB(x, y, 0xFF000000 | band[y]);
        return b;
    }
    /**
     * Five 22-pixel tiles placed 23 pixels apart from x 43 end at 43 + 92 + 22 = 157, leaving 43
     * pixels on each side of the 200-pixel image.
     */
    static BufferedImage splash() {
        BufferedImage b = box(200, 120, BAR, LIGHT);
        text(b, "WORDS", BOLD.deriveFont(36f), GOLD, DARK, 100, 40);
        text(b, "a word game", BOLD.deriveFont(12f), WHITE, DARK, 100, 72);
        Graphics2D g = gr(b);
        for (int i = 0; i < 5; i++) {
            BufferedImage t = tile(22, 22);
            text(t, "" + "WORDS".charAt(i), BOLD.deriveFont(16f), 0x202020, -1, 10, 11);
            g.drawImage(t, 43 + 23 * i, 88, null);
        }
        return b;
    }
    /**
     * A pixel counts as visible at alpha 128 or more, the same threshold packFrames uses for the
     * palette. The offset of the box is left in cropX and cropY only when the result is not null.
     */
    static BufferedImage crop(BufferedImage b) { // smallest box holding every visible pixel, or null
        int x0 = b.getWidth(), y0 = b.getHeight(), x1 = -1, y1 = -1;
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++)
            if ((b.getRGB(x, y) >>> 24) >= 128) { x0 = Math.min(x0, x); y0 = Math.min(y0, y); x1 = Math.max(x1, x); y1 = Math.max(y1, y); }
        if (x1 < 0) return null;
        cropX = x0; cropY = y0;
        return b.getSubimage(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
    }
    /**
     * Side outputs of crop, read by font() right after each call.
     */
    static int cropX, cropY;

    // bitmap font k (0 = font 3, 1 = font 4): glyph 0 is the fallback for missing characters
    static void font(int k, Font f, int c) {
        // '?' comes first so each font's glyph 0 is '?'.
        String chars = "?";
        // Font 0 covers ASCII 32 to 126 once, with '?' moved to the front. Font 1 gets only a
        // space, digits and a few signs.
        if (k == 0) for (char ch = 32; ch < 127; ch++) chars += ch == '?' ? "" : "" + ch;
        else chars = " 0123456789+-:/x";
        // A throwaway 1x1 image supplies a Graphics whose metrics match what text0 renders with.
        FontMetrics fm = gr(bi(1, 1)).getFontMetrics(f);
        int asc = fm.getAscent();
        // Line height is ascent plus descent.
        db[1542 + k] = (byte) (asc + fm.getDescent());
        dt[30 + k] = dt[33 + k] = dt[36 + k] = dt[39 + k] = dt[1227 + k] = (short) glyphs;
        for (char ch : chars.toCharArray()) {
            int i = glyphs++;
            // The character code of glyph i, which Check.chars collects to list a font's
            // characters.
            dt[42 + i] = (short) ch;
            // Font 1 glyphs get one extra pixel of advance; font 0 uses the metrics as given.
            db[i] = (byte) (fm.charWidth(ch) + (k == 0 ? 0 : 1));
            BufferedImage b = bi(40, 40);
            // Drawn with its baseline at 10 + asc and a 10-pixel margin, so glyphs that overhang
            // the pen position or drop below the baseline are not clipped.
            text0(b, "" + ch, f, c, DARK, 10, 10 + asc);
            BufferedImage m = crop(b);
            // A glyph with no visible pixels, such as the space, keeps its advance but gets no
            // frame, so dt[1230 + i] stays 0.
            if (m == null) continue;
            // Offsets of the cropped box from the pen x and from the top of the line, both
            // measured from the (10, 10) origin of the canvas.
            db[514 + i] = (byte) (cropX - 10);
            db[1028 + i] = (byte) (cropY - 10);
            fr[nextGlyph] = img(m);
            // Stored as frame + 1 so that 0 can mean no frame. Check subtracts 1 before looking up
            // the slot.
            dt[1230 + i] = (short) (++nextGlyph);   // logical frame + 1
        }
        dt[32] = dt[35] = dt[38] = dt[41] = dt[1229] = (short) glyphs;
    }
    /**
     * Unlike text, draws at a given baseline and always draws the shadow.
     */
    static void text0(BufferedImage b, String s, Font f, int c, int shadow, int x, int y) {
        Graphics2D g = gr(b);
        g.setFont(f);
        col(g, shadow).drawString(s, x + 1, y + 1);
        col(g, c).drawString(s, x, y);
    }

    // frame records of groups g0 (everything but the splash, frame 2 first) and g1 (splash 18);
    // returns g0..g4 and the palette file p
    static byte[][] packFrames() throws IOException {
        // Maps each RGB565 colour to its palette index in order of first use, starting at 1 so
        // that 0 stays free for transparent pixels.
        Map<Integer, Integer> pal = new LinkedHashMap<>();
        for (Img m : fr) for (int v : m.px) if ((v >>> 24) >= 128) pal.putIfAbsent(rgb565(v), pal.size() + 1);
        // With transparent added, the entry count pal.size() + 1 must fit the unsigned count byte.
        if (pal.size() > 254) throw new IllegalStateException(pal.size() + " colours");
        ByteArrayOutputStream po = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(po);
        // Layout of "p": the palette count (1), then the entry count including transparent, then
        // only the real colours as shorts. Check therefore reads 2 * (count - 1) bytes.
        p.writeByte(1); p.writeByte(pal.size() + 1);
        for (int c : pal.keySet()) p.writeShort(c);
        byte[][] out = new byte[6][];
        out[5] = po.toByteArray();
        int slot = 0;
        List<Integer> order = new ArrayList<>();
        // Frame 2 goes first into g0. Frame 18, the splash, goes alone into g1. Groups 2 to 4 get
        // no frames and stay empty.
        order.add(2);
        for (int f = 0; f < 416; f++) if (f != 2 && f != 18) order.add(f);
        for (int n = 0; n < 5; n++) {
            // dt[561 + n] is group n's first slot. Because slots keep counting across groups,
            // dt[562 + n] is its end, and dt[566] closes the last group.
            dt[561 + n] = (short) slot;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // Reset per group, so a shared Img is stored once within one group.
            Map<Img, Integer> seen = new HashMap<>();
            for (int f : n == 0 ? order : n == 1 ? List.of(18) : List.<Integer>of()) {
                Img m = fr[f];
                Integer at = seen.get(m);
                if (at == null) {
                    seen.put(m, at = slot);
                    DataOutputStream o = new DataOutputStream(bo);
                    // Record layout: width, height, palette number 0, one index byte per pixel,
                    // then the tag count and the tags. Check reads the count through & 15, so a
                    // frame may carry at most 15 tags.
                    o.writeShort(m.w); o.writeShort(m.h); o.writeByte(0);
                    // Uses the same alpha test as the palette pass, so every colour looked up here
                    // was added there.
                    for (int v : m.px) o.writeByte((v >>> 24) >= 128 ? pal.get(rgb565(v)) : 0);
                    o.writeByte(m.tr.length); o.write(m.tr);
                    // A record takes one slot for its base image and one per transform tag. This
                    // matches Check marking slots slot + k + 1 as variants.
                    slot += 1 + m.tr.length;
                }
                // Frames that share an Img map to the slot of its first record.
                dt[567 + f] = (short) (int) at;
            }
            out[n] = bo.toByteArray();
        }
        dt[566] = (short) slot;
        return out;
    }
    /**
     * Keeps the top 5, 6 and 5 bits of red, green and blue and drops alpha. For example GOLD
     * 0xFFD040 becomes 0xF800 | 0x680 | 0x08 = 0xFE88.
     */
    static int rgb565(int v) { return (v >> 8 & 0xF800) | (v >> 5 & 0x7E0) | (v >> 3 & 0x1F); }

    // ================= sounds: 8-bit mono 8000 Hz WAV =================
    static byte[] packSounds() throws IOException {
        // Sounds come in three runs: 0..3, 4 alone, and 5..25. Counts go to dt[983..985] and first
        // ids to dt[986..988].
        int[] first = {0, 4, 5}, count = {4, 1, 21};
        for (int g = 0; g < 3; g++) { dt[983 + g] = (short) count[g]; dt[986 + g] = (short) first[g]; }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int j = 0; j < 26; j++) {
            String[] t = SOUNDS[j].split(" ");
            // Each note gets ms * 8 samples (8 per ms at 8000 Hz) split evenly, then rounded down
            // to even, since & binds after /. For example "200 s 784 988 1175" gives 1600 / 3 =
            // 533, stored as 532 per note.
            int ms = Integer.parseInt(t[0]), notes = t.length - 2, per = ms * 8 / notes & ~1; // even: no RIFF pad byte
            byte[] pcm = new byte[per * notes];
            for (int n = 0; n < notes; n++) {
                double hz = Double.parseDouble(t[2 + n]);
                for (int i = 0; i < per; i++) {
                    // The phase restarts with each note. The envelope rises over the first 40
                    // samples (5 ms), falls over the last 160 (20 ms), and is capped at 1.
                    double ph = hz * i / 8000.0, env = Math.min(1, Math.min(i / 40.0, (per - i) / 160.0));
                    // A 0 Hz note is silence, used for the gap in sound 24. Square waves are
                    // scaled to 0.6; sine waves keep full height.
                    double w = hz == 0 ? 0 : t[1].equals("q") ? (ph % 1 < 0.5 ? 1 : -1) * 0.6 : Math.sin(2 * Math.PI * ph);
                    // Unsigned 8-bit samples centred on 128 with a peak of 90, so values stay
                    // within 38..218.
                    pcm[n * per + i] = (byte) (128 + (int) Math.round(90 * env * w));
                }
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            // A 44-byte WAV header. DataOutputStream writes big-endian, so every number goes
            // through reverseBytes to become little-endian. The RIFF size is the 36 header bytes
            // after it plus the data.
            o.writeBytes("RIFF"); o.writeInt(Integer.reverseBytes(36 + pcm.length)); o.writeBytes("WAVEfmt ");
            o.writeInt(Integer.reverseBytes(16)); o.writeShort(Short.reverseBytes((short) 1)); o.writeShort(Short.reverseBytes((short) 1));
            // Sample rate and byte rate are both 8000, since mono 8-bit audio takes one byte per
            // sample; block align is 1 and bits per sample 8.
            o.writeInt(Integer.reverseBytes(8000)); o.writeInt(Integer.reverseBytes(8000));
            o.writeShort(Short.reverseBytes((short) 1)); o.writeShort(Short.reverseBytes((short) 8));
            o.writeBytes("data"); o.writeInt(Integer.reverseBytes(pcm.length)); o.write(pcm);
            // Offset of this WAV in "s", taken before it is appended.
            af[4 + j] = all.size();
            // Samples / 8 is the length in ms, for example 480 samples gives 60.
            af[30 + j] = pcm.length / 8;
            af[56 + j] = bo.size();
            // Check requires each sound of type 3 to start with "RIFF".
            db[1544 + j] = 3;
            dt[989 + j] = (short) j;
            all.write(bo.toByteArray());
        }
        return all.toByteArray();
    }

    // ================= b0 =================
    static byte[] packB0(Set<String> words) {
        // Starts zero-filled; the trie region past the trie's own length stays zero.
        byte[] b = new byte[B0_LEN];
        // The 24 goal limits as big-endian shorts at 0..47.
        for (int i = 0; i < 24; i++) { b[2 * i] = (byte) (GOALS[i] >> 8); b[2 * i + 1] = (byte) GOALS[i]; }
        for (int y = 0; y < 15; y++) for (int x = 0; x < 15; x++) {
            // Mirrors the quarter into all four corners. For example (y 3, x 11) reads
            // QUARTER[3].charAt(3) = '3'.
            char c = QUARTER[Math.min(y, 14 - y)].charAt(Math.min(x, 14 - x));
            b[48 + y * 15 + x] = (byte) (c == '.' ? 0 : c - '0');
        }
        for (int i = 0; i < 10; i++) for (int j = 0; j < 4; j++) b[273 + 4 * i + j] = (byte) (ICONS[i] >> (24 - 8 * j));
        String[] t = TILES.split(" ");
        for (int i = 0; i < 27; i++) {
            String[] cs = t[i].split(",");
            // For example Q "1,10" becomes 0x1A, and the blank "2,0" becomes 0x20.
            b[313 + i] = (byte) (Integer.parseInt(cs[0]) << 4 | Integer.parseInt(cs[1]));
            b[340 + i] = (byte) ALPHABET.charAt(i);
        }
        byte[] trie = trie(words);
        // The node count includes node 0, the header node.
        nodes = trie.length / 4;
        // The trie must end before WEIGHTS.
        if (trie.length > TRIE_LEN) throw new IllegalStateException("trie too big");
        System.arraycopy(trie, 0, b, TRIE, trie.length);
        for (int i = 0; i < 27; i++) {
            // Each of the 27 symbols gets a 2-byte value and a 1-byte weight. For example S gives
            // 1400 and 80, while B falls to '*' and gives 100 and 50.
            int[] v = lookup(AI_VALUE, ALPHABET.charAt(i));
            b[WEIGHTS + 3 * i] = (byte) (v[0] >> 8); b[WEIGHTS + 3 * i + 1] = (byte) v[0]; b[WEIGHTS + 3 * i + 2] = (byte) v[1];
            // Only the 26 letters get a penalty; the blank has none. For example Q gives 400 and E
            // the default 20.
            if (i < 26) { int p = lookup(LEAVE_PEN, ALPHABET.charAt(i))[0]; b[LEAVE + 2 * i] = (byte) (p >> 8); b[LEAVE + 2 * i + 1] = (byte) p; }
        }
        return b;
    }
    static int nodes;
    /**
     * An entry for the letter itself stops the search. '*' is only remembered, so a letter listed
     * after '*' still wins. Both tables include a '*' entry, so def always ends up set.
     */
    static int[] lookup(String table, char c) { // "L:v:w" entries, '*' = every other letter
        String[] def = null;
        for (String e : table.split(" ")) {
            String[] v = e.split(":");
            if (v[0].charAt(0) == c) { def = v; break; }
            if (v[0].equals("*")) def = v;
        }
        int[] r = new int[def.length - 1];
        for (int i = 1; i < def.length; i++) r[i - 1] = Integer.parseInt(def[i]);
        return r;
    }

    // Trie with shared sibling lists (a DAWG). Node = 4 bytes: flags (0x80 more siblings follow,
    // 0x20 end of word, low 5 bits letter), then the 24-bit index of the first child (0 = none).
    // Node 0 is the root; its children start at node 1. Byte 0 holds the node size, 4.
    static class Node { TreeMap<Character, Node> kids = new TreeMap<>(); boolean end; int list; }
    /**
     * Builds a plain trie first. number() then gives identical child lists one shared id. A
     * breadth-first pass from the root's list assigns each distinct list a run of consecutive node
     * indices, with the root's children at node 1. A list reached a second time reuses its first
     * place.
     */
    static byte[] trie(Set<String> words) {
        Node root = new Node();
        for (String w : words) {
            Node n = root;
            for (char c : w.toCharArray()) n = n.kids.computeIfAbsent(c, k -> new Node());
            n.end = true;
        }
        Map<String, Integer> ids = new HashMap<>();
        List<Node> lists = new ArrayList<>();            // a representative node per distinct child list
        number(root, ids, lists);
        int[] at = new int[lists.size()];
        Arrays.fill(at, -1);
        List<Integer> todo = new ArrayList<>(List.of(root.list));
        at[root.list] = 1;
        int next = 1 + root.kids.size();
        for (int i = 0; i < todo.size(); i++)
            for (Node k : lists.get(todo.get(i)).kids.values())
                if (!k.kids.isEmpty() && at[k.list] < 0) { at[k.list] = next; next += k.kids.size(); todo.add(k.list); }
        // Node 0 is written only as the header. Byte 0 holds the node size 4, and its child
        // pointer stays 0; Check sets it to 1 before searching.
        byte[] b = new byte[next * 4];
        b[0] = 4;
        for (int l : todo) {
            int pos = at[l], i = 0;
            Node parent = lists.get(l);
            for (Map.Entry<Character, Node> e : parent.kids.entrySet()) {
                Node k = e.getValue();
                int child = k.kids.isEmpty() ? 0 : at[k.list], o = 4 * (pos + i);
                // Low 5 bits are the letter 0..25, 0x20 marks a word end, and 0x80 is set on every
                // sibling but the last. For example a list of "a", "b" gets 0x80 on the a node
                // only.
                b[o] = (byte) ((e.getKey() - 'a') | (k.end ? 0x20 : 0) | (++i < parent.kids.size() ? 0x80 : 0));
                // The first child's node index as a 24-bit big-endian number; 0 means no children.
                b[o + 1] = (byte) (child >> 16); b[o + 2] = (byte) (child >> 8); b[o + 3] = (byte) child;
            }
        }
        return b;
    }
    /**
     * Works bottom-up. Children are numbered first so each child's list id can go into this node's
     * signature of letter, end mark and child list, and equal signatures mean identical subtrees.
     * Childless nodes get no id; their list field stays 0 and is never read, because callers test
     * kids.isEmpty() first.
     */
    static void number(Node n, Map<String, Integer> ids, List<Node> lists) {
        StringBuilder sig = new StringBuilder();
        for (Map.Entry<Character, Node> e : n.kids.entrySet()) {
            Node k = e.getValue();
            if (!k.kids.isEmpty()) number(k, ids, lists);
            sig.append(e.getKey()).append(k.end ? '!' : '.').append(k.kids.isEmpty() ? -1 : k.list).append(',');
        }
        if (n.kids.isEmpty()) return;
        Integer id = ids.get(sig.toString());
        if (id == null) { ids.put(sig.toString(), id = lists.size()); lists.add(n); }
        n.list = id;
    }

    // ================= self-check: reads the files back the way the game's readers do =================
    static class Check {
        /**
         * T, B and A hold dt, db and af as read back from "i", and S the strings from "l", so each
         * later check compares what was written.
         */
        static short[] T; static byte[] B; static int[] A; static String[] S;
        static void ok(boolean c, String what) { if (!c) throw new IllegalStateException("check failed: " + what); }
        /**
         * Returns null for a missing file; in() then fails its check instead of throwing inside a
         * stream.
         */
        static byte[] file(String n) throws IOException {
            Path p = Paths.get(RES + n);
            return Files.exists(p) ? Files.readAllBytes(p) : null;
        }
        /**
         * The stream covers bytes off to the end of b.
         */
        static DataInputStream in(byte[] b, int off) {
            ok(b != null && off >= 0 && off <= b.length, "offset " + off + " inside the file"); // skip() past EOF loops forever
            return new DataInputStream(new ByteArrayInputStream(b, off, b.length - off));
        }

        /**
         * The order matters: fonts needs the strings and the slot flags that frames returns.
         */
        static void all(String[] src, Set<String> words) throws IOException {
            byte[] i = file("i");
            // 1570 bytes + 1744 * 2 + 82 * 4 = 5386.
            ok(i.length == 5386, "i is 5386 bytes");
            DataInputStream d = in(i, 0);
            B = new byte[1570]; T = new short[1744]; A = new int[82];
            d.readFully(B);
            for (int k = 0; k < 1744; k++) T[k] = d.readShort();
            for (int k = 0; k < 82; k++) A[k] = d.readInt();
            strings(src);
            // One tag entry per image slot. After a frame's last tag, 15 marks the end of its
            // variants.
            int[] tags = new int[432];
            boolean[] have = frames(tags);
            fonts(have);
            menus();
            sounds();
            b0(words);
        }

        static void strings(String[] src) throws IOException {
            byte[] l = file("l");
            S = new String[216];
            // Groups must start at string 0 and end at 216.
            ok(T[556] == 0 && T[560] == 216, "string groups cover 0..215");
            for (int g = 0; g < 4; g++) {
                ok(T[556 + g] < 216 && T[556 + g] <= T[557 + g], "string group " + g + " start");
                DataInputStream d = in(l, A[g]);
                // Each group is read from its own byte offset A[g], so the offsets and the index
                // bounds must agree with the writer for every string to match its source.
                for (int k = T[556 + g]; k < T[557 + g]; k++) S[k] = d.readUTF();
            }
            for (int k = 0; k < 216; k++) ok(src[k].equals(S[k]), "string " + k + " read back");
        }

        static boolean[] frames(int[] tags) throws IOException {
            DataInputStream d = in(file("p"), 0);
            int np = d.readUnsignedByte();
            int[] plen = new int[np];
            // Skips each palette's colours after recording its entry count, which the pixel checks
            // use as their bound.
            for (int q = 0; q < np; q++) { plen[q] = d.readUnsignedByte(); d.readFully(new byte[2 * (plen[q] - 1)]); }
            ok(d.available() == 0, "p read to its end");
            boolean[] have = new boolean[432];
            for (int n = 0; n < 5; n++) {
                int slot = T[561 + n], end = T[562 + n];
                ok(slot < 432 && slot <= end && end <= 432, "image group " + n + " slots");
                if (slot == end) continue;
                d = in(file("g" + n), 0);
                while (slot < end) {
                    int w = d.readUnsignedShort(), h = d.readUnsignedShort(), pal = d.readUnsignedByte();
                    ok(w > 0 && h > 0 && pal < np, "image " + slot + " size and palette");
                    // An upper bound on each image's size in terms of its width, height and
                    // palette length.
                    ok(2 * w * h + h + 17 * (w * h / 4087 + 1) + 3 * plen[pal] + 120 < 68958, "image " + slot + " fits bitmapData");
                    byte[] px = new byte[w * h];
                    d.readFully(px);
                    for (byte v : px) ok((v & 255) < plen[pal], "image " + slot + " pixel in palette");
                    // The low 4 bits give the number of transform tags that follow.
                    int t = d.readByte() & 15;
                    have[slot] = true;
                    for (int k = 0; k < t; k++) {
                        // Tag k belongs to variant slot slot + k + 1, which is marked as present.
                        tags[slot + k] = d.readByte();
                        ok(tags[slot + k] >= 1 && tags[slot + k] <= 7, "transform id");
                        have[slot + k + 1] = true;
                    }
                    if (t > 0) tags[slot + t] = 15;
                    slot += t + 1;
                }
                // The slots read must land exactly on the next group's start with no bytes left
                // over.
                ok(slot == end && d.available() == 0, "g" + n + " holds exactly its records");
            }
            // Every frame id must point at a slot that holds a base image or a variant.
            for (int f = 0; f < 416; f++) ok(T[567 + f] >= 0 && T[567 + f] < 432 && have[T[567 + f]], "frame " + f + " has an image");
            // Frame ids followed by the tags each must carry, the same tags makeFrames gives them.
            int[][] need = {{3, 5}, {107, 4, 3, 2}, {109, 4, 3, 2}, {108, 3, 1, 5}, {110, 3, 1, 5}};
            for (int[] n : need) for (int k = 1; k < n.length; k++) {
                int s = T[567 + n[0]], tag;
                // Walks the frame's tags until the wanted one turns up. Reaching the end marker 15
                // first fails the check.
                do { tag = tags[s++]; ok(tag != 15 && s < 432, "frame " + n[0] + " carries transform " + n[k]); } while (tag != n[k]);
                // s now points one past the matched tag, which is that tag's variant slot.
                ok(have[s], "variant image");
            }
            return have;
        }

        /**
         * T[39 + k] and T[40 + k] bound font k because font 1 starts where font 0 ends.
         */
        static String chars(int k) {
            String c = "";
            for (int g = T[39 + k]; g < T[40 + k]; g++) c += (char) T[42 + g];
            return c;
        }
        static void fonts(boolean[] have) {
            // The glyph arrays in db hold 514 entries each.
            ok(T[41] <= 514, "glyphs fit");
            for (int k = 0; k < 2; k++) {
                ok(B[1542 + k] > 0 && T[39 + k] < T[40 + k], "font " + (k + 3) + " height and glyphs");
                for (int g = 0; g < T[40 + k] - T[39 + k]; g++) {
                    // Glyph frames are stored as frame + 1. A 0 means no image, as for the space.
                    int f = T[1230 + T[1227 + k] + g];
                    ok(f >= 0 && f <= 416 && (f == 0 || have[T[567 + f - 1]]), "glyph frame");
                    // Every glyph, visible or not, must move the pen forward.
                    ok(B[T[30 + k] + g] > 0, "glyph advance");
                }
            }
            String f3 = chars(0), f4 = chars(1);
            for (char c : "0123456789+-".toCharArray()) ok(f4.indexOf(c) >= 0, "font 4 has " + c);
            for (char c : "0123456789+-:/x(). ABCDEFGHIJKLMNOPQRSTUVWXYZ?".toCharArray()) ok(f3.indexOf(c) >= 0, "font 3 has " + c);
            for (int k = 0; k < 216; k++) {
                String s = S[k];
                for (int j = 0; j < s.length(); j++) {
                    char c = s.charAt(j);
                    // Codes 19, 25, 27 and 28 take a decimal number ended by ':'. For 25 and 28
                    // the number must also fall in the listed ranges. j then jumps to the ':' so
                    // the digits are not tested as text.
                    if (c == 19 || c == 25 || c == 27 || c == 28) {
                        int e = s.indexOf(':', j);
                        ok(e > j + 1 && s.substring(j + 1, e).matches("[0-9]+"), "string " + k + ": code ends with digits and ':'");
                        int n = Integer.parseInt(s.substring(j + 1, e));
                        if (c == 25 || c == 28) ok(n == 32 || n == 33 || n >= 37 && n <= 44 || n >= 64 && n <= 73
                            || n >= 100 && n <= 109 || n >= 137 && n <= 140 || n == 200, "string " + k + ": object " + n);
                        j = e;
                    } else ok(c == 10 || c >= 20 && c <= 22 || c >= 32 && f3.indexOf(c) >= 0, "string " + k + ": character " + (int) c);
                }
                layout(s, "string " + k);
            }
            // Strings 54 and 56 are also checked together, joined by a blank line.
            layout(S[54] + "\n\n" + S[56], "help page");
        }
        // layoutTextRuns keeps 6 shorts per run (at most one run per line of a piece of text between codes)
        // and 1 per font/colour code in textRuns[1050], 175 lines, 30 objects; a line is at least half full
        static void layout(String s, String what) {
            int runs = 0, lines = 0, objects = 0;
            // Splits at newlines, bare codes 20 to 22, and each numbered code with its digits and
            // ':', so only plain text is measured.
            for (String piece : s.split("[\n\u0014-\u0016]|[\u0013\u0019\u001b\u001c][0-9]*:")) {
                int w = 0;
                // Characters font 0 lacks are measured with glyph 0's advance, since indexOf gives
                // -1.
                for (char c : piece.toCharArray()) w += B[T[30] + Math.max(0, chars(0).indexOf(c))];
                // For example a piece 300 pixels wide counts as 2 * 300 / 208 + 1 = 3 lines.
                lines += 2 * w / 208 + 1;
            }
            for (char c : s.toCharArray()) { if (c == 19 || c == 27) runs++; if (c == 25 || c == 28) objects++; }
            // Each line counts 6 toward the run limit; each font or colour code adds one more.
            runs += 6 * lines;
            ok(runs <= 1050 && lines + objects <= 174 && objects <= 30, what + " fits the text layout");
        }

        /**
         * Index in T of the menu's record: type, title, then its data.
         */
        static int menu(int id) { return 1015 + T[1094 + id]; }
        static void menus() {
            ok(T[1110] <= 79, "menus fit");
            for (int id = 0; id < 16; id++) {
                int m = menu(id), type = T[m];
                // A title of -1 is allowed and means none.
                ok(T[1094 + id] >= 0 && T[m + 1] >= -1 && T[m + 1] < 216, "menu " + id);
                if (type == 0) {
                    // At most 9 item slots per list menu.
                    ok(T[m + 2] <= 9, "menu " + id + " items");
                    for (int k = 0; k < T[m + 2]; k++) ok(T[m + 3 + k] >= -1 && T[m + 3 + k] < 29, "menu " + id + " item id");
                }
                if (type == 1) ok(T[m + 2] == 1 && T[m + 3] >= 0 && T[m + 3] < 216, "menu " + id + " text");
            }
            for (int it = 0; it < 29; it++) ok(T[1114 + 4 * it] >= 0 && T[1114 + 4 * it] < 216, "item " + it + " label");
            // Item 14 is placed after item 3 in menu 0, and the last slot must be a spare. For
            // menu 0, items 0, 2, 4, 1, 3, 6, 5, -1 give at = 4, a real item 6 after it, and -1 at
            // the end.
            int m = menu(0), n = T[m + 2], at = -1;      // insertItemAfter(0, 14, 3)
            for (int k = 0; k < n; k++) if (T[m + 3 + k] == 3) at = k;
            ok(at >= 0 && at + 1 < n - 1 && T[m + 4 + at] != -1 && T[m + 2 + n] == -1, "main menu: item 3, another item, spare slot");
            // These string ids, and every string reachable from menu 2, must lie in group 0, below
            // T[557].
            Set<Integer> pause = new TreeSet<>(List.of(2, 3, 4, 5, 6, 7, 9, 10, 11, 19, 26, 27, 29, 30, 31, 32, 33, 38, 39, 40, 41));
            collect(2, pause);
            for (int s : pause) ok(s < T[557], "string " + s + " (used in a game) is in group 0");
            Set<Integer> main = new TreeSet<>(List.of(51, 62, 63, 65, 66, 67, 68, 74, 78, 79, 80, 81));
            // Strings of these menus, with their submenus, must be in group 0 or in group 2
            // (T[558] up to T[559]).
            for (int id : new int[] {0, 10, 11, 13, 14, 15}) collect(id, main);
            for (int s : main) ok(s < T[557] || s >= T[558] && s < T[559], "string " + s + " (menus) is in group 0 or 2");
        }
        /**
         * Adds the title, a text page's string, and for list menus each item's label, following
         * type-1 items into their submenus.
         */
        static void collect(int id, Set<Integer> out) {
            int m = menu(id);
            if (T[m + 1] >= 0) out.add((int) T[m + 1]);
            if (T[m] == 1) out.add((int) T[m + 3]);
            if (T[m] != 0) return;
            for (int k = 0; k < T[m + 2]; k++) {
                int it = T[m + 3 + k];
                if (it < 0) continue;
                out.add((int) T[1114 + 4 * it]);
                if (T[1111 + 4 * it] == 1) collect(T[1112 + 4 * it], out);
            }
        }

        static void sounds() throws IOException {
            byte[] s = file("s");
            boolean[] seen = new boolean[26];
            for (int g = 0; g < 3; g++) {
                // Sounds of a group must lie back to back from the first sound's offset. seen
                // makes sure no sound belongs to two groups.
                int first = T[986 + g], n = T[983 + g], off = A[4 + first];
                // Called only for its offset check.
                in(s, off);
                for (int j = first; j < first + n; j++) {
                    ok(!seen[j] && off == A[4 + j] && off + A[56 + j] <= s.length, "sound " + j + " offset and size");
                    ok(B[1544 + j] != 3 || new String(s, off, 4).equals("RIFF"), "sound " + j + " is a WAV");
                    ok(T[989 + j] >= 0 && T[989 + j] < 26, "sound slot");
                    seen[j] = true;
                    off += A[56 + j];
                }
            }
        }

        static void b0(Set<String> words) throws IOException {
            byte[] b = file("b0");
            ok(b.length >= B0_LEN, "b0 length");
            byte[] t = Arrays.copyOfRange(b, TRIE, TRIE + TRIE_LEN);
            ok(t[0] == 4, "node size 4");
            // The stored header keeps only the node size. Setting bytes 1..3 to 0, 0, 1 points
            // node 0 at the root's children at node 1, and clearing byte 0 leaves no flags on node
            // 0.
            t[0] = 0; t[1] = 0; t[2] = 0; t[3] = 1;
            for (String w : words) ok(isWord(t, w), "word " + w + " in the trie");
            // Every 3-letter string, then every 2-letter one, must be found exactly when it is in
            // the word list. x = 0 gives "aaa", x = 677 gives "bab", and from x = 17576 on x / 676
            // is 26, which gives two letters such as "aa".
            for (int x = 0; x < 26 * 26 * 27; x++) {
                String w = "" + (char) ('a' + x % 26) + (char) ('a' + x / 26 % 26) + (x / 676 < 26 ? "" + (char) ('a' + x / 676) : "");
                ok(isWord(t, w) == words.contains(w), "trie answers " + w);
            }
            int tiles = 0;
            for (int k = 0; k < 27; k++) {
                tiles += (b[313 + k] >> 4) & 15;
                ok((b[313 + k] & 15) <= 10, "tile score");
            }
            // Also requires the blank's score to be 0 and the centre cell to be the start kind 5.
            ok(tiles == 100 && (b[313 + 26] & 15) == 0 && b[48 + 7 * 15 + 7] == 5, "tiles and centre square");
            // Each cell must equal its mirror across the diagonal and hold a kind from 0 to 5.
            for (int k = 0; k < 225; k++) ok(b[48 + k] >= 0 && b[48 + k] <= 5 && b[48 + k] == b[48 + (k % 15) * 15 + k / 15], "premium map");
            DataInputStream d = in(b, 0);
            for (int k = 0; k < 24; k++) ok(d.readShort() > 0, "goal limits");
            d = in(b, 273);
            for (int k = 0; k < 10; k++) { int f = d.readInt(); ok(f >= 0 && f < 416, "icon frame"); }
        }
        /**
         * Starts at node 0, follows its child pointer and scans the sibling list until the letter
         * matches or a node without 0x80 ends the list. found stays 0 on a miss, and node 0 is
         * never a child, so 0 can mean no match; an empty word reads node 0's flags, which Check
         * cleared.
         */
        static boolean isWord(byte[] t, String w) {      // isWord/trieStep/childOffset with node size 4
            int node = 0;
            for (char c : w.toCharArray()) {
                int n = (t[node * 4 + 1] & 255) << 16 | (t[node * 4 + 2] & 255) << 8 | t[node * 4 + 3] & 255, found = 0;
                do { if (c - 'a' == (t[n * 4] & 31)) { found = n; break; } } while ((t[n++ * 4] & 0x80) != 0);
                if ((node = found) == 0) return false;
            }
            return (t[node * 4] & 0x20) != 0;
        }
    }
}
