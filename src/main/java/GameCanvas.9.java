import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] positionsX;
    private static int[] positionsY;
    private static int[] velocities;
    private static int[] flags;
    private static int[] scores;
    private static Image spriteSheet;
    private static int halfWidth;
    private static int halfHeight;
    private static int textColor;
    private static int tickCount;
    private static boolean needsRepaint;
    private static int pendingTrack;
    private static int yesTextId;
    private static int noTextId;
    private static int okTextId;
    private static int backTextId;

    static {
        // No music mode is chosen before the first setMusicMode. The yes/no box shows texts 3
        // "Yes" and 4 "No"; the name editor's soft keys show 21 "OK" and 14 "Back".
        pendingTrack = -1;
        yesTextId = 3;
        noTextId = 4;
        okTextId = 21;
        backTextId = 14;
    }
    private static int pressedItem;
    private static int defaultMessageTime;
    private static long lastSliderStepTime;
    private static boolean extraOptionEnabled;
    private static int recordPage;
    private static int[] packOffsets;
    private static DataInputStream packStream;
    private static int packPosition;
    private static String packName;
    private static int menuAnimation;
    private static int menuResult;
    private static boolean backChosen;
    private static int messageKey = -999;
    private static boolean plainMenu;
    private static ByteArrayOutputStream saveBuffer;
    private static int frameSlack;

    // Opens a resource pack and reads its table of entry offsets.
    private static void openPack(String name) {
        if (name == null) {
            closePack();
            return;
        }
        // Reopening the pack already open is skipped, so the stream keeps its current read
        // position.
        if (name.equals(packName)) {
            return;
        }
        try {
            if (packStream != null) {
                packStream.close();
            }
            packName = name;
            Class owner = midlet.getClass();
            (packStream = new DataInputStream(openResource(owner, name))).skip(3L);
            (packOffsets = new int[(packPosition = packStream.readInt()) >> 2])[0] = packPosition;
            for (int i = 1; i < packOffsets.length; i++) {
                packOffsets[i] = packStream.readInt();
            }
        } catch (Exception e) {
        }
    }

    private static void closePack() {
        try {
            if (packStream != null) {
                packStream.close();
            }
            packStream = null;
            packOffsets = null;
            packName = null;
            // A position of -1 makes the next readPackEntry reopen the pack before reading.
            packPosition = -1;
        } catch (Exception e) {
        }
    }

    // Reads one entry of a pack; a pack opened only for this read is closed again and the previous one reopened.
    private static byte[] readPackEntry(String name, int index) {
        requestRepaint(0);
        byte[] data = null;
        try {
            boolean switched = false;
            String previousName = packName;
            // The pack is opened here when none is open, when its position is unknown or when
            // another pack is open; only in that case is it closed again after the read.
            if (packStream == null || packPosition == -1 || !name.equals(previousName)) {
                openPack(name);
                switched = true;
            }
            int start = packOffsets[index];
            int end = packOffsets[index + 1];
            // The stream only moves forward, so reading an entry that lies before the current
            // position needs a fresh open; clearing packName stops openPack from returning early.
            if (start < packPosition) {
                packName = null;
                openPack(name);
            }
            // Entries after the current one are reached by skipping the bytes in between, so
            // reading entries in ascending order avoids reopening. skipBytes repeats the skip: a
            // buffered resource stream skips at most what it holds.
            packStream.skipBytes(start - packPosition);
            // An entry's length is the gap to the next offset, so index must be below the table
            // length minus one.
            data = new byte[end - start];
            packStream.readFully(data);
            // The stream now rests at the end of this entry, which is where the next read starts
            // from.
            packPosition = end;
            if (switched) {
                closePack();
                // The pack that was open before the call is reopened from its start, so its read
                // position is lost.
                if (previousName != null) {
                    openPack(previousName);
                }
            }
        } catch (Exception e) {
        }
        // Entry data can be large, so memory is reclaimed before returning.
        System.gc();
        requestRepaint(-1);
        return data;
    }

    private static void resetMenu(int style) {
        requestRepaint(3);
        requestRepaint(-1);
        // Every menu holds at most 26 items; adding more overruns these arrays.
        dataLines = new char[26][];
        dataShorts = new short[26];
        dataBytes = new byte[26];
        dataExtra = new short[26];
        dataIds = new int[26];
        dataValues = new int[26];
        dataCount = -1;
        dataFlags = new boolean[26];
        dataIndex = -1;
        dataStart = 0;
        menuStyle = style;
        // Style 1 is shown as style 0.
        if (style == 1) {
            menuStyle = 0;
        }
        // Only menus made of plain items keep this flag; toggles and sliders clear it, and it
        // decides whether ids and values survive runMenu.
        plainMenu = true;
        fadeTimer = -1;
        listWidth = -1;
        dataMode = 0;
    }

    private static void setMenuTitle(char[] title) {
        setMessage(title, 0, menuStyle);
    }

    private static void addMenuItem(int id, char[] label, boolean selected) {
        dataShorts[dataStart] = (short) id;
        dataValues[dataStart] = -1;
        dataLines[dataStart] = label;
        if (selected) {
            dataIndex = dataStart;
        }
        dataStart++;
    }

    private static void addToggleItem(int id, char[] label, boolean checked, int setting, boolean focused) {
        dataShorts[dataStart] = (short) id;
        dataLines[dataStart] = label;
        dataBytes[dataStart] = 1;
        // A toggle always starts unchecked; the loop in runMenu copies the real setting into it on
        // the first frame.
        dataExtra[dataStart] = 0;
        dataValues[dataStart] = setting;
        dataStart++;
        plainMenu = false;
    }

    private static void addSliderItem(int id, char[] label, int min, int max, int value, int setting, boolean compact, boolean selected) {
        dataShorts[dataStart] = (short) id;
        dataLines[dataStart] = label;
        dataBytes[dataStart] = (byte) (compact ? 3 : 2);
        dataExtra[dataStart] = (short) value;
        // upper bound in the high half, lower bound in the low half
        dataIds[dataStart] = ((short) max << 16) + (short) min;
        dataValues[dataStart] = setting;
        if (selected) {
            dataIndex = dataStart;
        }
        dataStart++;
        plainMenu = false;
    }

    private static void setItemEnabled(int id, boolean enabled) {
        for (int i = 0; i < dataStart; i++) {
            if (dataShorts[i] == id) {
                dataFlags[i] = !enabled;
            }
        }
    }

    // Runs the menu built with the add methods until an item is chosen; returns the chosen item's id.
    private static int runMenu(int backId) {
        backChosen = false;
        if (arrowIcon == null) {
            imagePage = loadImage("/mb", -1, 0, 0);
            arrowIcon = loadImage("/ma", -1, 0, 0);
        }
        pressedItem = -1;
        int backIndex = -1;
        // Scanning backwards leaves backIndex at the first item whose id matches backId.
        for (int i = dataStart - 1; i >= 0; i--) {
            if (dataShorts[i] == backId) {
                backIndex = i;
            }
        }
        // An empty menu returns -1 without showing anything.
        if (dataStart <= 0) {
            return -1;
        }
        dataEnd = dataStart;
        if (dataIndex < 0) {
            // With no preselected item, focus goes to the first enabled one, or to item 0 when
            // every item is disabled.
            for (int i = 0; i < dataStart; i++) {
                if (!dataFlags[i]) {
                    dataIndex = i;
                    break;
                }
            }
            if (dataIndex < 0) {
                dataIndex = 0;
            }
        }
        applyOption(dataCount, dataShorts[dataIndex]);
        dataTotal = dataIndex % dataEnd;
        menuAnimation = 0;
        menuDone = false;
        menuResult = -1;
        resetKeys();
        dataBlock = swapScreenState(2, 0);
        int frameTime = 50;
        while (!menuDone) {
            frameStart = currentTime();
            stopRequested = false;
            int previousSelection = dataIndex;
            boolean clearInput = true;
            int savedLastKey = keyEvent;
            int savedKey = keyEvent3;
            // In list view, left and right turn record pages and confirm or back keys close the
            // list with result -1, before the general key handling below.
            if ((keyEvent3 != 0 || keyEvent != 0) && listingOpen) {
                switch (keyEvent3) {
                    case 2:
                    case 4:
                        if (listingMode) {
                            int direction = keyEvent3 == 4 ? -1 : 1;
                            if ((recordPage += direction) < 0) {
                                // There are four pages of ten records, wrapping at both ends, so
                                // the record arrays need at least 40 entries.
                                recordPage = 3;
                            } else if (recordPage > 3) {
                                recordPage = 0;
                            }
                            for (int i = 0; i < 10; i++) {
                                int entry = i + recordPage * 10;
                                dataShorts[i] = (short) entry;
                                dataLines[i] = itemNames[entry];
                                // Score and bonus are each rounded to tens before adding; e.g. 124
                                // and 57 give 12 plus 6, shown as 18.
                                dataExtra[i] = (short) ((priceValues[entry] + 5) / 10 + (stockValues[entry] + 5) / 10);
                            }
                            showScoreDetail(dataShorts[dataIndex]);
                            updateListTitle();
                            fadeTimer = -1;
                            listWidth = -1;
                            resetKeys();
                        }
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 14:
                        menuDone = true;
                        menuResult = -1;
                        resetKeys();
                        break;
                    default:
                        break;
                }
            }
            switch (keyEvent3) {
                case 1:
                    // Style 3 is the yes/no box, where up and down do not move the focus.
                    if (menuStyle != 3 && --dataIndex < 0) {
                        dataIndex = dataStart - 1;
                    }
                    break;
                case 2:
                case 4:
                    if (menuStyle != 3 && (dataBytes[dataIndex] == 2 || dataBytes[dataIndex] == 3) && !dataFlags[dataIndex]) {
                        // a held key keeps changing the slider
                        clearInput = false;
                        // A fresh press clears the input once so the first step is not repeated; a
                        // held key keeps its state for the next frame.
                        if (keyEvent != keyEvent3) {
                            clearInput = true;
                        }
                        int value = dataExtra[dataIndex];
                        // The arithmetic shift keeps the sign of the upper bound.
                        int max = dataIds[dataIndex] >> 16;
                        short min = (short) dataIds[dataIndex];
                        short id = dataShorts[dataIndex];
                        int step = 0;
                        int repeatDelay = 300;
                        int stepSize = 1;
                        // Item 35 moves in steps of 10 every 50 ms instead of 1 every 300 ms.
                        switch (id) {
                            case 35:
                                repeatDelay = 50;
                                stepSize = 10;
                                break;
                            default:
                                break;
                        }
                        if (currentTime() - lastSliderStepTime > repeatDelay && (dataBytes[dataIndex] == 2 || dataBytes[dataIndex] == 3)) {
                            lastSliderStepTime = currentTime();
                            step = stepSize;
                        }
                        // The step is clamped so the value never leaves the range; e.g. 5 with a
                        // step of 10 and min 0 becomes 0.
                        if (keyEvent3 == 4 && value > min && (value -= step) < min) {
                            value = min;
                        }
                        if (keyEvent3 == 2 && value < max && (value += step) > max) {
                            value = max;
                        }
                        dataExtra[dataIndex] = (short) value;
                        if (dataValues[dataIndex] >= 0) {
                            setOption(dataValues[dataIndex], value);
                        }
                    }
                    break;
                case 3:
                    if (menuStyle != 3 && ++dataIndex >= dataStart) {
                        dataIndex = 0;
                    }
                    break;
                case 9:
                case 10:
                    {
                        short id = dataShorts[dataIndex];
                        byte type = dataBytes[dataIndex];
                        // Item 24 cycles through 2, 3 and 4 on every confirm.
                        if (id == 24) {
                            dataExtra[dataIndex]++;
                            if (dataExtra[dataIndex] > 4) {
                                dataExtra[dataIndex] = 2;
                            }
                            if (dataValues[dataIndex] >= 0) {
                                setOption(dataValues[dataIndex], dataExtra[dataIndex]);
                            }
                        }
                        // Sliders are never chosen by confirm, and in list view only the item with
                        // id -1 is.
                        if (type != 2 && type != 3 && !(listingOpen && id != -1)) {
                            if (menuStyle == 3) {
                                // In the yes/no box confirm always returns the first item's id,
                                // which askYesNo makes "yes".
                                if (!dataFlags[0]) {
                                    menuResult = dataShorts[0];
                                    menuDone = true;
                                }
                            } else {
                                switch (dataBytes[dataIndex]) {
                                    case 0:
                                    case 2:
                                    case 3:
                                    case 4:
                                        if (!dataFlags[dataIndex]) {
                                            menuResult = dataShorts[dataIndex];
                                            menuDone = true;
                                        }
                                        break;
                                    case 1:
                                        if (!dataFlags[dataIndex]) {
                                            // A toggle flips between 0 and 1 and does not close
                                            // the menu.
                                            dataExtra[dataIndex] = (short) (1 - dataExtra[dataIndex]);
                                            playSelectSound();
                                            if (dataValues[dataIndex] >= 0) {
                                                boolean on = dataExtra[dataIndex] == 1;
                                                switch (dataValues[dataIndex]) {
                                                    case 0:
                                                        vibrationEnabled = on;
                                                        if (on) {
                                                            vibrate(200);
                                                        }
                                                        break;
                                                    case 1:
                                                        soundEnabled = on;
                                                        // Item 35 is usable only while sound or music is on.
                                                        setItemEnabled(35, soundRequested || soundEnabled);
                                                        break;
                                                    case 2:
                                                        soundRequested = on;
                                                        if (on) {
                                                            // Clearing both tracks makes playSound start the
                                                            // track even if it was the last one played.
                                                            currentMusic = -1;
                                                            pendingTrack = -1;
                                                            setMusicMode(0);
                                                            playSound(17);
                                                        } else {
                                                            fadeOutAndStop();
                                                        }
                                                        setItemEnabled(35, soundRequested || soundEnabled);
                                                        break;
                                                    case 3:
                                                        extraOptionEnabled = on;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (menuDone) {
                                playSelectSound();
                            }
                        }
                        break;
                    }
                case 11:
                case 14:
                    // Back does nothing in a menu with no item carrying backId.
                    if (backIndex >= 0) {
                        menuResult = dataShorts[backIndex];
                        menuDone = true;
                        dataIndex = backIndex;
                        playSelectSound();
                        menuDone = true;
                    }
                    break;
                default:
                    break;
            }
            // dataEnd equals dataStart here, so dataTotal equals dataIndex.
            dataTotal = dataIndex % dataEnd;
            if (clearInput) {
                resetKeys();
            } else {
                keyEvent = savedLastKey;
                keyEvent3 = savedKey;
            }
            if (previousSelection != dataIndex) {
                applyOption(dataCount, dataShorts[dataIndex]);
            }
            // keep the shown values in step with the settings they are linked to
            for (int i = 0; i < dataStart; i++) {
                // Toggle settings 0 to 3 and slider settings 0 and 1 are mirrored; any other
                // setting shows 0.
                if (dataValues[i] >= 0) {
                    short value;
                    if (dataBytes[i] == 1) {
                        boolean on;
                        switch (dataValues[i]) {
                            case 0:
                                on = vibrationEnabled;
                                break;
                            case 1:
                                on = soundEnabled;
                                break;
                            case 2:
                                on = soundRequested;
                                break;
                            case 3:
                                on = extraOptionEnabled;
                                break;
                            default:
                                on = false;
                                break;
                        }
                        value = (short) (on ? 1 : 0);
                    } else {
                        switch (dataValues[i]) {
                            case 0:
                                value = (short) difficulty2;
                                break;
                            case 1:
                                value = (short) maxVolume;
                                break;
                            default:
                                value = 0;
                                break;
                        }
                    }
                    dataExtra[i] = value;
                }
            }
            updateButtons(frameTime);
            if (!menuDone && messageText != null) {
                updateMessage(frameTime, 0);
            }
            repaintNow();
            frameTime = endFrame();
        }
        swapScreenState(dataBlock, -1);
        // The item arrays are dropped after each run, so a menu must be rebuilt with resetMenu
        // before the next run.
        dataLines = null;
        dataBytes = null;
        dataIds = null;
        dataValues = null;
        setMessage((char[]) null, -1, -1);
        setPendingText((char[]) null);
        dataFlags = null;
        if (backIndex >= 0) {
            // backChosen tells callers whether the menu ended through the back item.
            backChosen = menuResult == dataShorts[backIndex];
        }
        // Ids and values are kept for non-plain menus so callers can read the final toggle and
        // slider values.
        if (plainMenu) {
            dataShorts = null;
            dataExtra = null;
            dataStart = 0;
        }
        frameStart = currentTime();
        return menuResult;
    }

    private static int askYesNo(char[] question, char[][] options) {
        resetMenu(3);
        setMessage(question, 1, 3);
        addMenuItem(0, resolveText(yesTextId), true);
        addMenuItem(1, resolveText(noTextId), false);
        // Back answers "no", id 1.
        return runMenu(1);
    }

    private static void showMessage(int textId, int duration, int style) {
        char[] text = resolveText(textId);
        setMessage(text, 2, style);
        defaultResult = duration;
        // A duration of -1 uses the default message time.
        if (duration == -1) {
            defaultResult = defaultMessageTime;
        }
        // A key held when the message opens stays held, so it is not taken as a fresh press that
        // dismisses the message at once.
        boolean keyHeld = keyEvent3 == messageKey;
        resetKeys();
        if (keyHeld) {
            keyEvent3 = messageKey;
        }
        dataBlock = swapScreenState(2, 1);
        subState = 1;
        startTime = currentTime();
        menuDone = false;
        backChosen = false;
        int frameTime = 50;
        while (!menuDone) {
            frameStart = currentTime();
            stopRequested = false;
            updateMessage(duration, 2);
            updateButtons(frameTime);
            repaintNow();
            frameTime = endFrame();
        }
        swapScreenState(dataBlock, -1);
        dataBlock = -1;
        setMessage((char[]) null, -1, -1);
        frameStart = currentTime();
        boolean keyStillHeld = keyEvent3 == messageKey;
        resetKeys();
        if (keyStillHeld) {
            keyEvent3 = messageKey;
        }
    }

    // Lets the player enter up to 10 characters from the given alphabet.
    private static char[] editText(char[] title, char[] alphabet, char[] initial, int flags) {
        resetMenu(0);
        setMessage(title, 3, -1);
        resetKeys();
        dataBlock = swapScreenState(2, 2);
        menuDone = false;
        resetKeys();
        // Text is limited to 10 characters; a longer initial text is cut off.
        char[] buffer = new char[10];
        int length;
        if ((length = initial.length) > 10) {
            length = 10;
        }
        System.arraycopy(initial, 0, buffer, 0, length);
        dataLines[0] = buffer;
        dataLines[1] = resolveText(okTextId);
        dataLines[2] = resolveText(backTextId);
        // An empty initial text leaves the cursor at -1, which the first buffer access does not
        // accept.
        dataStep = length - 1;
        dataIndex = 0;
        int letterIndex = 0;
        boolean resync = true;
        long nextRepeat = currentTime();
        int frameTime = 50;
        dataEnd = 0;
        while (!menuDone) {
            frameStart = currentTime();
            stopRequested = false;
            // Confirm and back keys are acted on in the next input frame even if they are released
            // meanwhile.
            if (keyEvent3 == 10 || keyEvent3 == 11 || keyEvent3 == 9) {
                dataEnd = 1;
                keyEvent = keyEvent3;
            }
            // input is handled on every second frame
            if (dataEnd == 0) {
                dataEnd = 1;
            } else {
                switch (keyEvent) {
                    case 1:
                        {
                            long now = currentTime();
                            if (now >= nextRepeat) {
                                char letter;
                                if (letterIndex > 0) {
                                    letterIndex--;
                                    letter = alphabet[letterIndex];
                                } else {
                                    letter = alphabet[letterIndex = alphabet.length - 1];
                                }
                                buffer[dataStep] = letter;
                                // Holding up or down changes the letter at most every 300 ms.
                                nextRepeat = now + 300L;
                            }
                            break;
                        }
                    case 2:
                        if (dataStep < 9) {
                            // Moving right copies the current letter to the new position as a
                            // starting point.
                            buffer[++dataStep] = buffer[dataStep - 1];
                            resync = true;
                        }
                        break;
                    case 3:
                        {
                            long now = currentTime();
                            if (now >= nextRepeat) {
                                char letter;
                                if (letterIndex < alphabet.length - 1) {
                                    letterIndex++;
                                    letter = alphabet[letterIndex];
                                } else {
                                    letterIndex = 0;
                                    letter = alphabet[0];
                                }
                                buffer[dataStep] = letter;
                                nextRepeat = now + 300L;
                            }
                            break;
                        }
                    case 4:
                        if (dataStep > 0) {
                            // Moving left erases the current character, so the result ends at the
                            // cursor.
                            buffer[dataStep--] = '\0';
                            resync = true;
                        }
                        break;
                    case 11:
                        // Back restores the initial text and then falls through to end editing
                        // like confirm.
                        buffer = initial;
                        dataStep = initial.length - 1;
                    case 9:
                    case 10:
                        // dataIndex records how editing ended: 1 for ok, 2 for back.
                        dataIndex = keyEvent == 11 ? 2 : 1;
                        menuDone = true;
                        break;
                    default:
                        break;
                }
                dataEnd = 0;
            }
            if (resync) {
                keyEvent = 0;
                if (buffer[dataStep] != '\0') {
                    // The letter index is found again from the character under the cursor,
                    // ignoring case; an unknown character leaves it at the alphabet's length.
                    for (letterIndex = 0; letterIndex < alphabet.length
                            && (buffer[dataStep] != alphabet[letterIndex] && Character.toUpperCase(buffer[dataStep]) != Character.toUpperCase(alphabet[letterIndex])); letterIndex++) {}
                } else {
                    letterIndex = 0;
                }
                resync = false;
            }
            updateButtons(frameTime);
            repaintNow();
            frameTime = endFrame();
        }
        playSelectSound();
        swapScreenState(dataBlock, -1);
        setMessage((char[]) null, -1, -1);
        frameStart = currentTime();
        resetKeys();
        // The result covers the buffer up to the cursor, so with back it is the whole initial
        // text.
        char[] result = new char[dataStep + 1];
        System.arraycopy(buffer, 0, result, 0, dataStep + 1);
        resetMenu(0);
        return result;
    }

    // Sleeps out the rest of a 50 ms frame and returns the frame's length.
    private static int endFrame() {
        long before = currentTime();
        int delay;
        // Slack carried over from the last frame shortens or lengthens the sleep; a frame that
        // overran still sleeps 1 ms to let other threads run.
        if ((delay = (int) (50L - before + frameStart + frameSlack)) > 0) {
            sleepAdjusted(delay);
        } else {
            sleepAdjusted(1);
        }
        long after = currentTime();
        int elapsed = (int) (after - frameStart);
        // Slack is the planned sleep minus the time actually slept, capped at one second.
        if ((frameSlack = (int) (delay - (after - before))) > 1000) {
            frameSlack = 1000;
        }
        return accumulateFrameTime(elapsed);
    }

    private static void closeStore(RecordStore store) {
        if (store == null) {
            return;
        }
        boolean closed = false;
        // a store opened several times needs as many closes
        while (!closed) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                closed = true;
            } catch (Exception e) {}
        }
    }

    private static byte[] readLastRecord(String name) {
        try {
            // Only the record with the highest id ever given out is read; if that record was
            // deleted, the read fails and null is returned.
            return (recordStore = RecordStore.openRecordStore(name, false)).getRecord(recordStore.getNextRecordID() - 1);
        } catch (Exception e) {
            return null;
        }
    }

    private static DataInputStream openRecordInput(String name) {
        byte[] data;
        if ((data = readLastRecord(name)) == null) {
            return null;
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private static DataOutputStream openRecordOutput(String name, boolean overwrite) {
        try {
            // A store with records is deleted and recreated, so it holds only the record added by
            // commitRecord.
            if ((recordStore = RecordStore.openRecordStore(name, true)).getNumRecords() > 0) {
                closeStore(recordStore);
                RecordStore.deleteRecordStore(name);
                recordStore = RecordStore.openRecordStore(name, true);
            }
            saveBuffer = new ByteArrayOutputStream();
            return new DataOutputStream(saveBuffer);
        } catch (Exception e) {
            return null;
        }
    }

    private static void commitRecord() {
        // Nothing is written when no bytes were buffered, but the store is still closed.
        if (saveBuffer.size() > 0) {
            byte[] data = saveBuffer.toByteArray();
            try {
                recordStore.addRecord(data, 0, data.length);
                saveBuffer.reset();
            } catch (Exception e) {}
        }
        saveBuffer = null;
        closeStore(recordStore);
    }

    private static boolean hasRecord(String name) {
        boolean found = false;
        RecordStore store = null;
        try {
            (store = RecordStore.openRecordStore(name, false)).getRecord(store.getNextRecordID() - 1);
            closeStore(store);
            found = true;
        } catch (Exception e) {
            closeStore(store);
        }
        return found;
    }

    // The id holds the audio format in its middle bits; the top bit marks music.
    private static void loadSound(int id, byte[] data) {
        stopRequested = true;
        if (id != -1 && data != null) {
            try {
                int format;
                // Ids without bit 0x1000 are not loaded, so no player is made.
                if (((format = id & 0xffff00) & 0x1000) == 0) {
                    return;
                }
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                String type;
                // Each format value selects a content type; any other value leaves the type to the
                // platform.
                switch (format & 0xffff00) {
                    case 4352:
                        type = "audio/midi";
                        break;
                    case 4608:
                        type = "audio/x-wav";
                        break;
                    case 4864:
                        type = "audio/amr";
                        break;
                    case 5120:
                        type = "audio/x-smaf";
                        break;
                    default:
                        type = null;
                        break;
                }
                Player player = Manager.createPlayer(stream, type);
                try {
                    player.realize();
                } catch (Exception e) {}
                try {
                    player.prefetch();
                } catch (Exception e) {}
                VolumeControl control;
                if ((control = (VolumeControl) player.getControl("VolumeControl")) != null) {
                    // Music players get the music volume and all others the effect volume.
                    control.setLevel((id & 0x80000000) != 0 ? savedVolume : savedSfx);
                }
                if ((id & 0x80000000) != 0) {
                    // A new player replaces the last one of its kind.
                    musicPlayer = player;
                    return;
                }
                sfxPlayer = player;
            } catch (Exception e) {
            }
        }
    }

    private static void stopSounds() {
        stopPlayer(true);
        stopPlayer(false);
    }

    // Sound id i is entry i of this pack: 0 to 16 are effects, 17 is the menu music.
    private static final String SOUND_PACK = "/snd.bin";
    // Ids 5, 14, 15 and 17 belong to no event's set; they are read from the pack when played.
    private static final int GLOBAL_SOUNDS = (1 << 5) | (1 << 14) | (1 << 15) | (1 << 17);

    // Effects play when sound is on; the music (17) loops while music is on and is not restarted
    // while it already plays.
    private static void playSound(int id) {
        boolean music = id == 17;
        if (music ? !soundRequested || (currentMusic == id && musicPlayer != null) : !soundEnabled) {
            return;
        }
        byte[] data = soundData != null ? soundData[id] : null;
        if (data == null && (GLOBAL_SOUNDS & (1 << id)) != 0) {
            data = readPackEntry(SOUND_PACK, id);
        }
        if (data == null || data.length < 4) {
            return;
        }
        // The format comes from the file's header: "MThd" is MIDI, anything else is taken as WAV.
        int format = data[0] == 'M' && data[1] == 'T' ? 0x1100 : 0x1200;
        stopPlayer(music);
        loadSound(music ? format | 0x80000000 : format, data);
        Player player = music ? musicPlayer : sfxPlayer;
        if (music) {
            currentMusic = id;
        }
        if (player != null) {
            try {
                if (music) {
                    player.setLoopCount(-1);
                }
                player.start();
            } catch (Exception e) {
            }
        }
    }

    // Mode 0 is the menu, whose music is 17; in play (mode 1) no music runs. pendingTrack keeps the
    // music of the mode for the return from the pause screen.
    private static void setMusicMode(int mode) {
        pendingTrack = mode == 0 ? 17 : -1;
        if (pendingTrack >= 0) {
            playSound(pendingTrack);
        } else if (musicPlayer != null) {
            stopPlayer(true);
        }
    }

    // Loads an event's sound set: bit i of mask is sound id i. The set replaces the previous one.
    // The global effects are kept with it, so no pack read (and its wait screen) interrupts play;
    // the music is read when the menu starts it.
    private static void finishScene(int mask) {
        int set = mask | (GLOBAL_SOUNDS & ~(1 << 17));
        soundData = new byte[18][];
        for (int id = 0; id < soundData.length; id++) {
            if ((set & (1 << id)) != 0) {
                soundData[id] = readPackEntry(SOUND_PACK, id);
            }
        }
    }

    // The feedback of a menu choice: the chosen row or soft key blinks for 160 ms (p4 runIntro).
    private static void playSelectSound() {
        runIntro();
    }
}
