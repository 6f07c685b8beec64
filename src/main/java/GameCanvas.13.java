import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable{
    private static volatile boolean repaintDone;
    private static volatile boolean repaintLocked;
    private static volatile boolean pause;
    private byte dataVersion = 2;
    private final byte[] hashKey = new byte[256];
    private int  j;
    private int  k;
    private static int enableLevel;
    private long seqBarCount;
    private int seqLength;
    private static  long checkOffset;
    private static int loopCount;
    private static String[] checkCodes;
    private static GameCanvas _this;
    private static volatile int  keyEvent;
    private static volatile int  keyEvent2;
    private static volatile int  keyEvent3;
    private static volatile int cache;
    private static volatile boolean keyHit;


    private static void repaintNow() {
        if (repaintLocked)
            return;
        // serviceRepaints blocks until paint finishes, so repaintDone is false only while a frame
        // is being drawn.
        repaintDone = false;
        instance.repaint();
        instance.serviceRepaints();
        repaintDone = true;
    }


    public final void sizeChanged(int width, int height) {

    }


    public final void keyPressed(int i) {
        keyHit = true;
        keyEvent2 = i;
        cache = i;
        keyPressTime = currentTime();
        switch (i) {
            case 35: //'#'
                keyEvent = 13;
                break;

            case 42: //'*'
                keyEvent = 12;
                break;

            default:
                try {
                    // MIDP game actions are UP=1, LEFT=2, RIGHT=5, DOWN=6 and FIRE=8. They map to
                    // the same codes as digits 2/4/6/8/5.
                    switch (instance.getGameAction(i)) {
                        case 8:
                            keyEvent = 9;
                            break;

                        case 1:
                            keyEvent = 1;
                            break;

                        case 5:
                            keyEvent = 2;
                            break;

                        case 6:
                            keyEvent = 3;
                            break;

                        case 2:
                            keyEvent = 4;
                            break;

                        default:
                            keyEvent = 17;
                            break;
                    }
                } catch (Exception exception) {
                }
                break;

            case 49: // '1'
                keyEvent = 5;
                break;

            case 50: // '2'
                keyEvent = 1;
                break;

            case 51: // '3'
                keyEvent = 6;
                break;

            case 52: // '4'
                keyEvent = 4;
                break;

            case 53: // '5'
                keyEvent = 9;
                break;

            case 54: // '6'
                keyEvent = 2;
                break;

            case 55: // '7'
                keyEvent = 7;
                break;

            case 56: // '8'
                keyEvent = 3;
                break;

            case 57: // '9'
                keyEvent = 8;
                break;

            // Negative codes are device-specific soft keys.
            case -6:
                keyEvent = 10;
                break;

            case -7:
                keyEvent = 11;
                break;
        }
        // keyEvent3 keeps the last press after release. '*' (12) also requests pause.
        if ((keyEvent3 = keyEvent) == 12)
            pauseRequested = true;
    }


    public final void keyReleased(int i) {
        // keyEvent3 and keyHit are not cleared here; only resetKeys clears them.
        keyEvent = 0;
        cache = -99999;
        keyReleaseTime = currentTime();
    }


    private static void resetKeys() {
        keyEvent3 = keyEvent = 0;
        // -99999 marks "no key" for the raw key code.
        keyEvent2 = cache = -99999;
        keyHit = false;
    }

    private static void vibrate(int i) {
        if (!vibrationEnabled)
            return;
        try {
            if (display == null)
                return;
            display.vibrate(i);
        } catch (Exception exception) {
        }
    }

    private void  initRc4(byte[] i)
    {
        for (int j = 0; j < 256; j++)
            hashKey[j] = (byte)j;

        int k = 0;
        for (int l = 0; l < 256; l++)
        {
            // Bytes are signed, so the sum is masked back into 0..255. The key must be non-empty,
            // or l % i.length throws ArithmeticException.
            k = k + hashKey[l] + i[l % i.length] & 255;
            byte byte0 = hashKey[l];
            hashKey[l] = hashKey[k];
            hashKey[k] = byte0;
        }

        // Both counters restart with each new key. rc4Process continues from them, so consecutive
        // calls on the same key produce one continuous stream.
        j = 0;
        this.k = 0;
    }

    private static final int  hash(String s) {
        int i = 147;

        byte abyte0[] = s.getBytes();
        try {
            for (int j = abyte0.length; j > 0; )
                i = i * 147 ^ abyte0[--j];

        } catch (Exception exception) {
        }
        return i;
    }


    public static long currentTime() {
        // This returns 0 until enable() has run at least once. Key press and release times are 0
        // before then.
        if (enableLevel >= 1)
            return System.currentTimeMillis();

        return 0L;
    }


    public static InputStream openResource(Class class1, String s) {
        // This returns null until enable() has run. Without a class, a leading '/' is added so the
        // lookup is absolute.
        if (enableLevel >= 1) {
            if (class1 != null)
                return class1.getResourceAsStream(s);

            String s1 = s;
            if (!s1.startsWith("/"))
                s1 = "/" + s1;

            return "".getClass().getResourceAsStream(s1);
        }
        return null;
    }


    private String decodeString(String str) {
        char[] ac = new char[str.length()];
        str.getChars(0, str.length(), ac, 0);
        char c1 = '\0';
        for (int j = 0; j < ac.length; j++)
            ac[j] = (char)(ac[j] - 1 ^ c1++);

        return new String(ac);
    }


    private void  rc4Process(byte[] as, int p0, byte[] i, int p1, int l)
    {
        int x = j;
        int y = k;
        for (int j1 = 0; j1 < l; j1++)
        {
            x = x + 1 & 255;
            y = y + hashKey[x] & 255;
            byte byte0 = hashKey[x];
            hashKey[x] = hashKey[y];
            hashKey[y] = byte0;
            i[p1 + j1] = (byte)(as[p0 + j1] ^ hashKey[hashKey[x] + hashKey[y] & 255]);
        }

        // The state is saved back so the next call continues the stream instead of restarting it.
        j = x;
        k = y;
    }

    private final void initSha1()
    {
        h0 = 0x67452301;
        h1 = 0xefcdab89;
        h2 = 0x98badcfe;
        h3 = 0x10325476;
        h4 = 0;
        bc = 0;
        bufferOffset = 0;
        h4 = 0xc3d2e1f0;
        buffer = new byte[64];
        chain = new int[80];
    }


    private static void writeInt(byte[] buffer, int outputOffset, int i)
    {
        buffer[outputOffset++] = (byte)(i >>> 24);
        buffer[outputOffset++] = (byte)(i >>> 16);
        buffer[outputOffset++] = (byte)(i >>> 8);
        buffer[outputOffset++] = (byte)i;
    }

    private void  processBlock(byte[] buffer, int offset)
    {
        int[] temp = chain;
        for (int i = 0; i < 16; i++)
        {
            temp[i] = (buffer[offset++] << 24) | (buffer[offset++] & 255) << 16 |
                    (buffer[offset++] & 255) << 8 | (buffer[offset++] & 255);
        }

        for (int i = 16; i < 80; i++)
        {
            int i2 = temp[i - 3] ^ temp[i - 8] ^ temp[i - 14] ^ temp[i - 16];
            temp[i] = i2 << 1 | i2 >>> 31;
        }

        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;
        int t;
        int i;
        for (i = 0; i < 20; i++)
        {
            t = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + temp[i] + 0x5a827999;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }

        for (; i < 40; i++)
        {
            t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + temp[i] + 0x6ed9eba1;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }

        for (; i < 60; i++)
        {
            // -0x70e44324 is the same 32-bit value as the SHA-1 round constant 0x8f1bbcdc, and
            // -0x359d3e2a below is 0xca62c1d6.
            t = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + temp[i] - 0x70e44324;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }

        for (; i < 80; i++)
        {
            t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + temp[i] - 0x359d3e2a;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }

        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
        // bc counts message bits already hashed: 512 per 64-byte block.
        bc += 512L;
    }

    private final void finishDigest(byte[] buffer, int offset)
    {
        if (this.buffer != null)
        {

            int i = bufferOffset;
            // Total bits = full blocks + pending bytes * 8. For example, 7 + 16 bytes in one
            // update gives 23 * 8 = 184.
            long bits = bc + (bufferOffset << 3);
            this.buffer[i++] = (byte)0x80;
            // Past byte 56 there is no room for the 8-byte length after the 0x80 marker, so an
            // extra zero-padded block is hashed first.
            if (i > 56)
            {
                while (i < 64)
                {
                    this.buffer[i++] = 0;
                }

                processBlock(this.buffer, 0);
                i = 0;
            }

            while (i < 56)
            {
                this.buffer[i++] = 0;
            }
            writeInt(this.buffer, 56, (int)(bits >> 32));
            writeInt(this.buffer, 60, (int)bits);
            processBlock(this.buffer, 0);
            // Dropping the buffer makes a repeat call just re-emit h0..h4. update() must not be
            // called again until initSha1().
            this.buffer = null;
            chain = null;
        }
        writeInt(buffer, offset, h0);
        writeInt(buffer, offset + 4, h1);
        writeInt(buffer, offset + 8, h2);
        writeInt(buffer, offset + 12, h3);
        writeInt(buffer, offset + 16, h4);
    }

    private final byte[] digest()
    {
        byte[] temp = new byte[20];
        finishDigest(temp, 0);
        return temp;
    }

    private final void update(byte[] buffer, int offset, int len)
    {
        // If the pending partial block cannot be filled, it falls through, and the bytes are
        // appended after the existing ones at the end.
        if (bufferOffset > 0)
        {
            int i = 64 - bufferOffset;
            if (len >= i)
            {
                System.arraycopy(buffer, offset, this.buffer, bufferOffset, i);
                processBlock(this.buffer, 0);
                bufferOffset = 0;
                offset += i;
                len -= i;
            }

        }

        while (len >= 64)
        {
            processBlock(buffer, offset);
            offset += 64;
            len -= 64;
        }

        System.arraycopy(buffer, offset, this.buffer, bufferOffset, len);
        bufferOffset += len;
    }


    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : enableLevel >= 1 ? Display.getDisplay(midlet).getCurrent() :
                null;
    }

    private void enable() {
        enableLevel++;
    }

    private static int readInt(byte[] buffer, int pos)
    {
        return ( buffer[pos]   & 0xff) << 24
                | (buffer[pos+1] & 0xff) << 16
                | (buffer[pos+2] & 0xff) << 8
                | (buffer[pos+3] & 0xff);
    }

    // RC4 with a SHA-1 derived key, followed by a SHA-1 integrity check of the plain text
    private byte[] decryptData(byte[] key, byte[] buf)
    {
        int len = buf.length;
        if ((len < 36) || (buf[0] != dataVersion))
        {
            throw new IllegalArgumentException();
        }
        byte[] buffer = null;
        initSha1();
        update(buf, 1, 7);
        update(key, 0, key.length);
        // The RC4 key is SHA-1(salt bytes 1-7 + key), so each salt gives a different key stream
        // for the same 16-byte key.
        initRc4(digest());
        buffer = new byte[len - 8];
        rc4Process(buf, 8, buffer, 0, len - 8);
        // The check hash covers the 8 clear header bytes plus the plain text up to its trailing
        // digest. Any change to version, salt or payload makes the loop below throw.
        initSha1();
        update(buf, 0, 8);
        update(buffer, 0, len - 28);
        byte[] digest = digest();
        for (int i = 0; i < 20; i++)
        {
            if (digest[i] != buffer[(len - 28 + i)])
            {
                throw new IllegalArgumentException();
            }
        }
        int padding = readInt(buffer, 0);
        int fileSize = readInt(buffer, 4);
        byte[] result;
        // The result is sized from the stored length, not from len. If the stored length is
        // smaller than len - 36, arraycopy throws. If it is larger, the tail stays zero.
        result = new byte[padding];
        // Only the marker -1 is accepted; every other value is rejected.
        if (fileSize == -1)
        {
            System.arraycopy(buffer, 8, result, 0, len - 36);
        }
        else
        {
            throw new IllegalArgumentException();
        }
        return result;
    }

    private byte[] unpackData()
    {
        try
        {
            byte[] arrayOfByte2 = new byte[16];
            // Each decoded string must give at least 8 bytes, or arraycopy throws and null is
            // returned.
            byte[] localObject = decodeString("154a7=f?").getBytes();
            System.arraycopy(localObject, 0, arrayOfByte2, 0, 8);
            localObject = decodeString("68873a33").getBytes();
            System.arraycopy(localObject, 0, arrayOfByte2, 8, 8);

            return decryptData(arrayOfByte2, data);
        }
        catch (Exception localException)
        {

        }
        return null;
    }

    private void loadResources()
    {
        int len = 0;
        try
        {
            data = unpackData();
            for (int i = 0; i < checkCodes.length; i++)
            {

                // Each code is 4 big-endian bytes from the start of the plain text, kept as a
                // decimal string. The image starts at byte 80, so at most 20 codes fit before it.
                checkCodes[i] = ("" + ((data[len] & 0xff) << 24 | (data[(len + 1)] & 0xff) << 16 | (data[(len + 2)] & 0xff) << 8 | data[(len + 3)] & 0xff));
                len += 4;
            }

            // If unpackData returned null or checkCodes is null, the exception path below ends the
            // MIDlet.
            image = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (image == null)
            {
                midlet.notifyDestroyed();
            }
        }
        catch (Exception localException)
        {
            data = null;
            midlet.notifyDestroyed();
        }
    }



    private static final void DrawEffect(Graphics g, String str, int x, int y) {
        g.setColor(0);
        // Drawing in black at four one-pixel offsets outlines the white text. 20 is TOP|LEFT.
        g.drawString(str, x, y - 1, 20);
        g.drawString(str, x - 1, y, 20);
        g.drawString(str, x + 1, y, 20);
        g.drawString(str, x, y + 1, 20);
        g.setColor(0xffffff);
        g.drawString(str, x, y, 20);
    }

    public void startGame() throws Exception {
        ((MainMidlet) midlet).initController();
        ((MainMidlet) midlet).resumeApp();
    }

    private void onReady() {

    }



    public GameCanvas(MIDlet midlet, int keyBufferSize, int size) {
        seqLength = 64;
        seqBarCount = 2048L;
        checkOffset = 0L;
        GameCanvas.midlet = (MainMidlet) midlet;
        // Resources are decrypted before the canvas is shown. A failure ends the MIDlet instead.
        loadResources();
        setFullScreenMode(true);
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
    }


    public void startThread() {
        Thread thread = new Thread(this);
        thread.start();
    }


    private static <T extends Throwable> RuntimeException _wrapCaughtException(Throwable _t) throws T {
        // The unchecked cast lets any Throwable, including checked ones, be rethrown without a
        // throws clause.
        throw (T) _t;
    }

    private int  h0;

    private int  h1;

    private int  h2;

    private int  h3;

    private int   h4;

    private long bc;

    private byte[] buffer;

    private int bufferOffset;

    private int[] chain;

    private static int expectedHash0 = 1181748058;
    private static int expectedHash16 = 1181748058;


    public static boolean checkA()
    {
        // True means the code does not match, after checkOffset is subtracted.
        return expectedHash0 != (hash(checkCodes[0]) - checkOffset);
    }

    public static boolean recheckA()
    {
        return expectedHash0 != (hash(checkCodes[0]) - checkOffset);
    }

    public static boolean checkB()
    {
        // checkCodes needs at least 17 entries, or this throws ArrayIndexOutOfBoundsException.
        return expectedHash16 != (hash(checkCodes[16]) - checkOffset);
    }

}
