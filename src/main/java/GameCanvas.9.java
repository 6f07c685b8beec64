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
    private static int volumeLevel;
    private static int pendingTrack;
    private static int currentTrack;
    private static int yesTextId;
    private static int noTextId;
    private static int okTextId;
    private static int backTextId;
    private static int drawnMenuStart;
    private static int drawnMenuEnd;
    private static int menuScroll;
    private static int pressedItem;
    private static int defaultMessageTime;
    private static long lastSliderStepTime;
    private static Image menuOverlayImage;
    private static int[] recordScores;
    private static int[] recordBonuses;
    private static char[][] recordNames;
    private static int sliderLevel;
    private static boolean extraOptionEnabled;
    private static boolean recordPaging;
    private static boolean listViewMode;
    private static int recordPage;
    private static int[] packOffsets;
    private static DataInputStream packStream;
    private static int packPosition;
    private static String packName;
    private static int screenSubMode;
    private static char[] menuDescription;
    private static char[][] itemLabels;
    private static boolean[] itemDisabled;
    private static byte[] itemTypes;
    private static short[] itemValues;
    private static int[] itemRanges;
    private static int[] itemSettings;
    private static int menuId;
    private static int selectedItem;
    private static int itemCount;
    private static int visibleCount;
    private static int textCursor;
    private static int menuAnimation;
    private static int menuResult;
    private static boolean backChosen;
    private static int messageDuration;
    private static long messageStart;
    private static int messageKey;
    private static int visibleCursor;
    private static int previousMode;
    private static boolean plainMenu;
    private static ByteArrayOutputStream saveBuffer;
    private static int musicVolume;
    private static int effectVolume;
    private static Player effectPlayer;
    private static volatile boolean slowFrame;
    private static int frameSlack;
    private static volatile int lastKey;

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
        setBusyIndicator(0);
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
            // reading entries in ascending order avoids reopening.
            packStream.skip(start - packPosition);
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
        setBusyIndicator(-1);
        return data;
    }

    private static void resetMenu(int style) {
        setBusyIndicator(3);
        setBusyIndicator(-1);
        // Every menu holds at most 26 items; adding more overruns these arrays.
        itemLabels = new char[26][];
        dataShorts = new short[26];
        itemTypes = new byte[26];
        itemValues = new short[26];
        itemRanges = new int[26];
        itemSettings = new int[26];
        menuId = -1;
        itemDisabled = new boolean[26];
        selectedItem = -1;
        itemCount = 0;
        menuStyle = style;
        // Style 1 is shown as style 0.
        if (style == 1) {
            menuStyle = 0;
        }
        // Only menus made of plain items keep this flag; toggles and sliders clear it, and it
        // decides whether ids and values survive runMenu.
        plainMenu = true;
        drawnMenuEnd = -1;
        drawnMenuStart = -1;
        menuScroll = 0;
    }

    private static void setMenuTitle(char[] title) {
        setHeader(title, 0, menuStyle);
    }

    private static void addMenuItem(int id, char[] label, boolean selected) {
        dataShorts[itemCount] = (short) id;
        itemSettings[itemCount] = -1;
        itemLabels[itemCount] = label;
        if (selected) {
            selectedItem = itemCount;
        }
        itemCount++;
    }

    private static void addToggleItem(int id, char[] label, boolean checked, int setting, boolean focused) {
        dataShorts[itemCount] = (short) id;
        itemLabels[itemCount] = label;
        itemTypes[itemCount] = 1;
        // A toggle always starts unchecked; the loop in runMenu copies the real setting into it on
        // the first frame.
        itemValues[itemCount] = 0;
        itemSettings[itemCount] = setting;
        itemCount++;
        plainMenu = false;
    }

    private static void addSliderItem(int id, char[] label, int min, int max, int value, int setting, boolean compact, boolean selected) {
        dataShorts[itemCount] = (short) id;
        itemLabels[itemCount] = label;
        itemTypes[itemCount] = (byte) (compact ? 3 : 2);
        itemValues[itemCount] = (short) value;
        // upper bound in the high half, lower bound in the low half
        itemRanges[itemCount] = ((short) max << 16) + (short) min;
        itemSettings[itemCount] = setting;
        if (selected) {
            selectedItem = itemCount;
        }
        itemCount++;
        plainMenu = false;
    }

    private static void setItemEnabled(int id, boolean enabled) {
        for (int i = 0; i < itemCount; i++) {
            if (dataShorts[i] == id) {
                itemDisabled[i] = !enabled;
            }
        }
    }

    // Runs the menu built with the add methods until an item is chosen; returns the chosen item's id.
    private static int runMenu(int backId) {
        backChosen = false;
        if (menuImage == null) {
            menuOverlayImage = loadImage("/mb", -1, 0, 0);
            menuImage = loadImage("/ma", -1, 0, 0);
        }
        pressedItem = -1;
        int backIndex = -1;
        // Scanning backwards leaves backIndex at the first item whose id matches backId.
        for (int i = itemCount - 1; i >= 0; i--) {
            if (dataShorts[i] == backId) {
                backIndex = i;
            }
        }
        // An empty menu returns -1 without showing anything.
        if (itemCount <= 0) {
            return -1;
        }
        visibleCount = itemCount;
        if (selectedItem < 0) {
            // With no preselected item, focus goes to the first enabled one, or to item 0 when
            // every item is disabled.
            for (int i = 0; i < itemCount; i++) {
                if (!itemDisabled[i]) {
                    selectedItem = i;
                    break;
                }
            }
            if (selectedItem < 0) {
                selectedItem = 0;
            }
        }
        menuFocusChanged(menuId, dataShorts[selectedItem]);
        visibleCursor = selectedItem % visibleCount;
        menuAnimation = 0;
        menuDone = false;
        menuResult = -1;
        clearKeys();
        previousMode = setScreenMode(2, 0);
        int frameTime = 50;
        while (!menuDone) {
            frameStart = currentTime();
            slowFrame = false;
            int previousSelection = selectedItem;
            boolean clearInput = true;
            int savedLastKey = lastKey;
            int savedKey = currentKey;
            // In list view, left and right turn record pages and confirm or back keys close the
            // list with result -1, before the general key handling below.
            if ((currentKey != 0 || lastKey != 0) && listViewMode) {
                switch (currentKey) {
                    case 2:
                    case 4:
                        if (recordPaging) {
                            int direction = currentKey == 4 ? -1 : 1;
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
                                itemLabels[i] = recordNames[entry];
                                // Score and bonus are each rounded to tens before adding; e.g. 124
                                // and 57 give 12 plus 6, shown as 18.
                                itemValues[i] = (short) ((recordScores[entry] + 5) / 10 + (recordBonuses[entry] + 5) / 10);
                            }
                            showEntryDetails(dataShorts[selectedItem]);
                            layoutMenu();
                            drawnMenuEnd = -1;
                            drawnMenuStart = -1;
                            clearKeys();
                        }
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 14:
                        menuDone = true;
                        menuResult = -1;
                        clearKeys();
                        break;
                    default:
                        break;
                }
            }
            switch (currentKey) {
                case 1:
                    // Style 3 is the yes/no box, where up and down do not move the focus.
                    if (menuStyle != 3 && --selectedItem < 0) {
                        selectedItem = itemCount - 1;
                    }
                    break;
                case 2:
                case 4:
                    if (menuStyle != 3 && (itemTypes[selectedItem] == 2 || itemTypes[selectedItem] == 3) && !itemDisabled[selectedItem]) {
                        // a held key keeps changing the slider
                        clearInput = false;
                        // A fresh press clears the input once so the first step is not repeated; a
                        // held key keeps its state for the next frame.
                        if (lastKey != currentKey) {
                            clearInput = true;
                        }
                        int value = itemValues[selectedItem];
                        // The arithmetic shift keeps the sign of the upper bound.
                        int max = itemRanges[selectedItem] >> 16;
                        short min = (short) itemRanges[selectedItem];
                        short id = dataShorts[selectedItem];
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
                        if (currentTime() - lastSliderStepTime > repeatDelay && (itemTypes[selectedItem] == 2 || itemTypes[selectedItem] == 3)) {
                            lastSliderStepTime = currentTime();
                            step = stepSize;
                        }
                        // The step is clamped so the value never leaves the range; e.g. 5 with a
                        // step of 10 and min 0 becomes 0.
                        if (currentKey == 4 && value > min && (value -= step) < min) {
                            value = min;
                        }
                        if (currentKey == 2 && value < max && (value += step) > max) {
                            value = max;
                        }
                        itemValues[selectedItem] = (short) value;
                        if (itemSettings[selectedItem] >= 0) {
                            applySetting(itemSettings[selectedItem], value);
                        }
                    }
                    break;
                case 3:
                    if (menuStyle != 3 && ++selectedItem >= itemCount) {
                        selectedItem = 0;
                    }
                    break;
                case 9:
                case 10:
                    {
                        short id = dataShorts[selectedItem];
                        byte type = itemTypes[selectedItem];
                        // Item 24 cycles through 2, 3 and 4 on every confirm.
                        if (id == 24) {
                            itemValues[selectedItem]++;
                            if (itemValues[selectedItem] > 4) {
                                itemValues[selectedItem] = 2;
                            }
                            if (itemSettings[selectedItem] >= 0) {
                                applySetting(itemSettings[selectedItem], itemValues[selectedItem]);
                            }
                        }
                        // Sliders are never chosen by confirm, and in list view only the item with
                        // id -1 is.
                        if (type != 2 && type != 3 && !(listViewMode && id != -1)) {
                            if (menuStyle == 3) {
                                // In the yes/no box confirm always returns the first item's id,
                                // which askYesNo makes "yes".
                                if (!itemDisabled[0]) {
                                    menuResult = dataShorts[0];
                                    menuDone = true;
                                }
                            } else {
                                switch (itemTypes[selectedItem]) {
                                    case 0:
                                    case 2:
                                    case 3:
                                    case 4:
                                        if (!itemDisabled[selectedItem]) {
                                            menuResult = dataShorts[selectedItem];
                                            menuDone = true;
                                        }
                                        break;
                                    case 1:
                                        if (!itemDisabled[selectedItem]) {
                                            // A toggle flips between 0 and 1 and does not close
                                            // the menu.
                                            itemValues[selectedItem] = (short) (1 - itemValues[selectedItem]);
                                            playSelectSound();
                                            if (itemSettings[selectedItem] >= 0) {
                                                boolean on = itemValues[selectedItem] == 1;
                                                switch (itemSettings[selectedItem]) {
                                                    case 0:
                                                        vibrationEnabled = on;
                                                        if (on) {
                                                            vibrate(200);
                                                        }
                                                        break;
                                                    case 1:
                                                        soundEnabled = on;
                                                        // Item 35 is usable only while sound or music is on.
                                                        setItemEnabled(35, musicEnabled || soundEnabled);
                                                        break;
                                                    case 2:
                                                        musicEnabled = on;
                                                        if (on) {
                                                            // Clearing both tracks makes playMusic start the
                                                            // track even if it was the last one played.
                                                            currentTrack = -1;
                                                            pendingTrack = -1;
                                                            startMusicChannel(0);
                                                            playMusic(17);
                                                        } else {
                                                            stopMusic();
                                                        }
                                                        setItemEnabled(35, musicEnabled || soundEnabled);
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
                        selectedItem = backIndex;
                        playSelectSound();
                        menuDone = true;
                    }
                    break;
                default:
                    break;
            }
            // visibleCount equals itemCount here, so visibleCursor equals selectedItem.
            visibleCursor = selectedItem % visibleCount;
            if (clearInput) {
                clearKeys();
            } else {
                lastKey = savedLastKey;
                currentKey = savedKey;
            }
            if (previousSelection != selectedItem) {
                menuFocusChanged(menuId, dataShorts[selectedItem]);
            }
            // keep the shown values in step with the settings they are linked to
            for (int i = 0; i < itemCount; i++) {
                // Toggle settings 0 to 3 and slider settings 0 and 1 are mirrored; any other
                // setting shows 0.
                if (itemSettings[i] >= 0) {
                    short value;
                    if (itemTypes[i] == 1) {
                        boolean on;
                        switch (itemSettings[i]) {
                            case 0:
                                on = vibrationEnabled;
                                break;
                            case 1:
                                on = soundEnabled;
                                break;
                            case 2:
                                on = musicEnabled;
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
                        switch (itemSettings[i]) {
                            case 0:
                                value = (short) volumeLevel;
                                break;
                            case 1:
                                value = (short) sliderLevel;
                                break;
                            default:
                                value = 0;
                                break;
                        }
                    }
                    itemValues[i] = value;
                }
            }
            tick(frameTime);
            if (!menuDone && menuDescription != null) {
                drawPopup(frameTime, 0);
            }
            waitForPaint();
            frameTime = endFrame();
        }
        setScreenMode(previousMode, -1);
        // The item arrays are dropped after each run, so a menu must be rebuilt with resetMenu
        // before the next run.
        itemLabels = null;
        itemTypes = null;
        itemRanges = null;
        itemSettings = null;
        setHeader((char[]) null, -1, -1);
        setFooter((char[]) null);
        itemDisabled = null;
        if (backIndex >= 0) {
            // backChosen tells callers whether the menu ended through the back item.
            backChosen = menuResult == dataShorts[backIndex];
        }
        // Ids and values are kept for non-plain menus so callers can read the final toggle and
        // slider values.
        if (plainMenu) {
            dataShorts = null;
            itemValues = null;
            itemCount = 0;
        }
        frameStart = currentTime();
        return menuResult;
    }

    private static int askYesNo(char[] question, char[][] options) {
        resetMenu(3);
        setHeader(question, 1, 3);
        addMenuItem(0, getText(yesTextId), true);
        addMenuItem(1, getText(noTextId), false);
        // Back answers "no", id 1.
        return runMenu(1);
    }

    private static void showMessage(int textId, int duration, int style) {
        char[] text = getText(textId);
        setHeader(text, 2, style);
        messageDuration = duration;
        // A duration of -1 uses the default message time.
        if (duration == -1) {
            messageDuration = defaultMessageTime;
        }
        // A key held when the message opens stays held, so it is not taken as a fresh press that
        // dismisses the message at once.
        boolean keyHeld = currentKey == messageKey;
        clearKeys();
        if (keyHeld) {
            currentKey = messageKey;
        }
        previousMode = setScreenMode(2, 1);
        screenSubMode = 1;
        messageStart = currentTime();
        menuDone = false;
        backChosen = false;
        int frameTime = 50;
        while (!menuDone) {
            frameStart = currentTime();
            slowFrame = false;
            drawPopup(duration, 2);
            tick(frameTime);
            waitForPaint();
            frameTime = endFrame();
        }
        setScreenMode(previousMode, -1);
        previousMode = -1;
        setHeader((char[]) null, -1, -1);
        frameStart = currentTime();
        boolean keyStillHeld = currentKey == messageKey;
        clearKeys();
        if (keyStillHeld) {
            currentKey = messageKey;
        }
    }

    // Lets the player enter up to 10 characters from the given alphabet.
    private static char[] editText(char[] title, char[] alphabet, char[] initial, int flags) {
        resetMenu(0);
        setHeader(title, 3, -1);
        clearKeys();
        previousMode = setScreenMode(2, 2);
        menuDone = false;
        clearKeys();
        // Text is limited to 10 characters; a longer initial text is cut off.
        char[] buffer = new char[10];
        int length;
        if ((length = initial.length) > 10) {
            length = 10;
        }
        System.arraycopy(initial, 0, buffer, 0, length);
        itemLabels[0] = buffer;
        itemLabels[1] = getText(okTextId);
        itemLabels[2] = getText(backTextId);
        // An empty initial text leaves the cursor at -1, which the first buffer access does not
        // accept.
        textCursor = length - 1;
        selectedItem = 0;
        int letterIndex = 0;
        boolean resync = true;
        long nextRepeat = currentTime();
        int frameTime = 50;
        visibleCount = 0;
        while (!menuDone) {
            frameStart = currentTime();
            slowFrame = false;
            // Confirm and back keys are acted on in the next input frame even if they are released
            // meanwhile.
            if (currentKey == 10 || currentKey == 11 || currentKey == 9) {
                visibleCount = 1;
                lastKey = currentKey;
            }
            // input is handled on every second frame
            if (visibleCount == 0) {
                visibleCount = 1;
            } else {
                switch (lastKey) {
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
                                buffer[textCursor] = letter;
                                // Holding up or down changes the letter at most every 300 ms.
                                nextRepeat = now + 300L;
                            }
                            break;
                        }
                    case 2:
                        if (textCursor < 9) {
                            // Moving right copies the current letter to the new position as a
                            // starting point.
                            buffer[++textCursor] = buffer[textCursor - 1];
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
                                buffer[textCursor] = letter;
                                nextRepeat = now + 300L;
                            }
                            break;
                        }
                    case 4:
                        if (textCursor > 0) {
                            // Moving left erases the current character, so the result ends at the
                            // cursor.
                            buffer[textCursor--] = '\0';
                            resync = true;
                        }
                        break;
                    case 11:
                        // Back restores the initial text and then falls through to end editing
                        // like confirm.
                        buffer = initial;
                        textCursor = initial.length - 1;
                    case 9:
                    case 10:
                        // selectedItem records how editing ended: 1 for ok, 2 for back.
                        selectedItem = lastKey == 11 ? 2 : 1;
                        menuDone = true;
                        break;
                    default:
                        break;
                }
                visibleCount = 0;
            }
            if (resync) {
                lastKey = 0;
                if (buffer[textCursor] != '\0') {
                    // The letter index is found again from the character under the cursor,
                    // ignoring case; an unknown character leaves it at the alphabet's length.
                    for (letterIndex = 0; letterIndex < alphabet.length
                            && (buffer[textCursor] != alphabet[letterIndex] && Character.toUpperCase(buffer[textCursor]) != Character.toUpperCase(alphabet[letterIndex])); letterIndex++) {}
                } else {
                    letterIndex = 0;
                }
                resync = false;
            }
            tick(frameTime);
            waitForPaint();
            frameTime = endFrame();
        }
        playSelectSound();
        setScreenMode(previousMode, -1);
        setHeader((char[]) null, -1, -1);
        frameStart = currentTime();
        clearKeys();
        // The result covers the buffer up to the cursor, so with back it is the whole initial
        // text.
        char[] result = new char[textCursor + 1];
        System.arraycopy(buffer, 0, result, 0, textCursor + 1);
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
            sleep(delay);
        } else {
            sleep(1);
        }
        long after = currentTime();
        int elapsed = (int) (after - frameStart);
        // Slack is the planned sleep minus the time actually slept, capped at one second.
        if ((frameSlack = (int) (delay - (after - before))) > 1000) {
            frameSlack = 1000;
        }
        return clampFrameTime(elapsed);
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
        slowFrame = true;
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
                    control.setLevel((id & 0x80000000) != 0 ? musicVolume : effectVolume);
                }
                if ((id & 0x80000000) != 0) {
                    // A new player replaces the last one of its kind.
                    musicPlayer = player;
                    return;
                }
                effectPlayer = player;
            } catch (Exception e) {
            }
        }
    }

    private static void stopSounds() {
        stopPlayer(true);
        stopPlayer(false);
    }
}
