import java.util.Calendar;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    static {
        // Loader lists. Each entry packs a file slot (bits 24 to 31, an index into the ids table)
        // and an entry number (bits 0 to 23); the ids table gives the N of "/b<N>.bin" (sprite
        // sheets) or "/a<N>.bin" (animations). Part lists come in pairs: packed entry, then the
        // first sheet slot its parts use. All events share the one sheet of "/b0.bin", which
        // takes sheet slot 0; animation entry k becomes frame k, in load order.
        // TMC (state 8): frames 0 to 11 from "/a1.bin".
        tmcImageKeys = new int[]{0};
        tmcImageData = new int[]{0};
        tmcPartKeys = new int[]{1};
        tmcPartData = new int[]{0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0};
        // TOK (state 18): frames 0 to 11 from "/a2.bin".
        tokImageKeys = new int[]{0};
        tokImageData = new int[]{0};
        tokPartKeys = new int[]{2};
        tokPartData = new int[]{0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0};
        // TSB (state 25): frames 0 to 10 from "/a3.bin".
        imageLoadIds = new int[]{0};
        imageLoadList = new int[]{0};
        spriteLoadIds = new int[]{3};
        spriteLoadList = new int[]{0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0};
        // Results scene (state 30): frames 0 and 1, one per score side, from "/a4.bin".
        enemyX = new int[]{0};
        enemyState = new int[]{0};
        animSeq = new int[]{4};
        columnCounts = new int[]{0, 0, 1, 0};
        // TSB targets: the character shown and the raw key code that answers it (keyEvent2 is
        // the code keyPressed receives, which for these keys is the character itself). '*' is
        // left out, because that key also asks for the pause screen.
        charSet = new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '#'};
        colorPalette = new int[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '#'};
        // Colours of the ^0, ^1 and ^2 text markers: plain text, headings, highlights.
        colorTable = new int[]{0xFF000000, 0xFF1E50A0, 0xFFC00000};
        // A record's date and time for text 49's :0: to :5:; MONTH is shown plus one, and the
        // last field picks text 0x32 + AM_PM ("AM" or "PM"). The widths pad with zeros.
        dateFields = new int[]{Calendar.DATE, Calendar.MONTH, Calendar.YEAR, Calendar.HOUR, Calendar.MINUTE, Calendar.AM_PM};
        dateOffsets = new int[]{2, 2, 4, 2, 2, 0};
        // TOK obstacles of kinds 12 to 16: a jump whose distance plus height is below this
        // bounces back off it; anything stronger breaks through.
        obstacleStrength = new int[]{500, 250, 750, 350, 1000};
    }
}
