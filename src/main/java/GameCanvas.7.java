import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] xPositions;
    private static int[] widths;
    private static int[] heights;
    private static boolean[] visible;
    private static int[][] cellValues;
    private static int[][] cellStates;
    private static boolean ready;
    private static int viewHeight;
    private static int viewX;
    private static int viewY;
    private static boolean dirty;
    private static int[] cursorY2;
    private static int[][] debrisPositions;
    private static int[] colorPalette;
    private static int debrisCount;
    private static int lastY2;
    private static boolean shiftPressed;
    private static int rumbleLevel;
    private static int blinkCount;
    private static boolean blinkOn;
    private static int modeFrame;
    private static boolean pausedFlag;
    private static int backgroundWidth;
    private static int backgroundHeight;
    private static int[] imagePalette;
    private static int[] priceValues;
    private static int[] stockValues;
    private static long[] messageTimes;
    private static char[][] itemNames;
    private static boolean creditsScrolling;
    private static long creditsTime;
    private static boolean listingMode;
    private static boolean listingOpen;
    private static int[] dateFields;
    private static int[] dateOffsets;
    private static short[][] frameHeaders;
    private static byte[][] spriteFlags;
    private static short[][][] spriteParts;
    private static short[][] paletteData;
    private static char[][] dataLines;
    private static short[] dataShorts;
    private static byte[] dataBytes;
    private static short[] dataExtra;
    private static int[] dataValues;
    private static int dataCount;
    private static int dataIndex;
    private static int dataStart;
    private static int savedVolume;
    private static int savedSfx;
    private static volatile boolean stopRequested;
    private static boolean isDemo;

    private static void updateSelection( int a )
    {
	int b = updateAnimation( 4 );
	
	for ( int i = 0xF; i > 0; i-- )
	{
	    int c = cursorX2[ i ];
	    int d = cursorX2[ 0 ];
	    int e = i + 2;
	    
	    updateInstance( e, a );
	    
	    boolean f = ( getPartFlipBits( e ) & 1 ) == 0;
	    
	    // An active slot that falls behind cursorX2[0] ends. If no color was assigned to it yet,
	    // it is marked red and counted as a miss.
	    if ( ( i == debrisCount ) && ( c < d ) )
	    {
		if ( debrisCount == 0xF )
		{
		    centerX = -1;
		}
		
		if ( debrisPositions[ debrisCount - 1 ][ 1 ] == -1 )
		{
		    debrisPositions[ debrisCount - 1 ][ 1 ] = 0xFFFF0000;
		    
		    playSound( 0xC );
		    colors[ ( rumbleLevel << 1 ) + 1 ]++;
		}
		
		lastY2 = -1;
		debrisCount = -1;
	    }
	    // A slot is picked up only when none is active, its flip bit 0 is clear, and it lies no
	    // more than 512 units past the scroll position.
	    if ( ( debrisCount == -1 ) && f && ( c >= d ) && ( c < b + 512 ) )
	    {
		debrisCount = i;
		lastY2 = colorPalette[ debrisPositions[ i - 1 ][ 0 ] & 0xFF ];
		shiftPressed = debrisPositions[ i - 1 ][ 0 ] > 0xFF;
		rumbleLevel = ( shiftPressed ) ? 1 : 0;
	    }
	}
	if ( debrisCount != -1 )
	{
	    if ( cursorY2[ debrisCount ] != 512 )
	    {
		int g = cursorX2[ debrisCount ] - cursorX2[ 0 ];
		int h = cursorX2[ debrisCount ] - b + 180;
		int i = cursorY2[ debrisCount ] - 512 - 200;
		// The y position is interpolated along the remaining distance. A zero distance is guarded
		// against, which avoids a division by zero.
		int j = ( g == 0 ) ? 0 : ( i * h ) / g;
		
		cursorY2[ debrisCount ] = 712 + j;
	    }
	    
	    int x = readInstanceValue( debrisCount + 2, 7 );
	    int y = readInstanceValue( debrisCount + 2, 9 );
	    
	    if ( x + ( y >> 1 ) >= 0 )
	    {
		centerY = x + ( y >> 1 );
	    }
	}
	if ( !keyPressed[ 4 ] )
	{
	    setScrollX( b );
	}
	// Past 12538 the scroll stops and the end sequence starts. The frame check makes this start
	// only once.
	if ( ( b > 12538 ) && ( readInstanceValue( 0, 0 ) != 5 ) )
	{
	    setInstanceFrame( 0, 5 );
	    
	    int k;
	    
	    pauseInstance( k = 0 );
	    applyFrameRefs( k = 2, 0 );
	    pauseInstance( k );
	}
	else if ( keyPressed[ 4 ] )  
	{
	    if ( readInstanceValue( 2, 0 ) != 0 )
	    {
		setInstanceFrame( 2, 0 );
	    }
	    
	    setPartFlipped( 2, 0x20, false );
	    resumeInstance( 0 );
	    updateInstance( 0, a );
	    updateInstance( 1, a );
	    
	    if ( keyHit )
	    {
		resetKeys();
		beginScreen( 0x26, 12, 11, average( 0 ), average( 1 ) );
	    }
	}
	else
	{
	    if ( b <= 12538 )
	    {
		cursorX2[ 0 ] = b - 180;
	    }
	    if ( debrisCount != -1 )
	    {
		int l;
		int e;
		
		if (
		    ( readInstanceValue( 2, 0 ) != 0 )     &&
		    ( ( ( e = getPartFlipBits( l = debrisCount + 2 ) ) & 1 ) == 0 ) &&
		    ( ( e & 4 ) != 0 )
		)
		{
		    int m = readInstanceValue( l, 6 );
		    int n = readInstanceValue( l, 7 );
		    int o = readInstanceValue( l, 8 );
		    int p = readInstanceValue( l, 9 );
		    
		    if ( readInstanceValue( l, 0 ) == 9 )
		    {
			// For instance frame 9, the box is widened about its x origin and stretched
			// vertically, while the origin moves up by half the height.
			m -= o;
			o <<= 1;
			n -= p >> 1;
			p <<= 1;
		    }
		    
		    // Test the target box against the visible parts of the frame on layer 2
		    short[] layer = frameLayers[ 2 ];
		    short s = layer[ 0 ];
		    
		    short u = layer[ s + 6 ];
		    short v = layer[ s + 7 ];
		    short w = layer[ s + 8 ];
		    short x = layer[ s + 9 ];
		    
		    int r;
		    
		    if (
			( u + w - 1 >= m ) &&
			( u <= m + o - 1 ) &&
			( v + x - 1 >= n ) &&
			( v <= n + p - 1 )
		    )
		    {
			short y = layer[ s ];
			short[] header = frameHeaders[ y ];
			short z = header[ 2 ];
			short[][] parts = spriteParts[ y ];
			byte[] flags = spriteFlags[ y ];
			
			int hits = 0;
			int bit = 1;
			int offset = s + 10 + z;
			short baseX = layer[ s + 4 ];
			short baseY = layer[ s + 5 ];
			int k = 0;
			
			while ( true )
			{
			    if ( k >= z )
			    {
				r = hits;
				break;
			    }
			    
			    byte g;
			    short h;
			    
			    if (
				( ( ~0 & bit ) != 0 ) &&
				( ( ( g = flags[ z + k ] ) >> 1 & 0x3 ) != 1 ) &&
				( ( ( h = layer[ offset ] ) & 0x8000 ) != 0 )
			    )
			    {
				int q;
				
				if ( ( q = h & 0x7FFF ) == 0x7FFF )
				{
				    // A part index of 0x7FFF cancels the whole hit test, even if earlier parts
				    // already registered hits.
				    r = 0;
				    break;
				}
				
				int stride = 5;
				
				if ( ( g & 0x80 ) != 0 )
				{
				    stride += 2;
				}
				
				short[] part = parts[ k ];
				int base = q * stride;
				short attr = part[ base + 4 ];
				short image;
				
				if ( ( image = part[ base + 1 ] ) >= 0 )
				{
				    short[] palette = paletteData[ header[ 3 ] + ( ( attr & 0x70 ) >> 4 ) ];
				    int px = part[ base + 2 ] + baseX;
				    int py = part[ base + 3 ] + baseY;
				    short pw = palette[ ( image << 2 ) + 2 ];
				    short ph = palette[ ( image << 2 ) + 3 ];
				    
				    if (
					( px + pw - 1 >= m ) &&
					( px <= m + o - 1 ) &&
					( py + ph - 1 >= n ) &&
					( py <= n + p - 1 )
				    )
				    {
					hits |= bit;
				    }
				}
			    }
			    k++;
			    offset += 2;
			    bit <<= 1;
			}
		    }
		    else
		    {
			r = 0;
		    }
		    if ( r != 0 )
		    {
			applyFrameRefs( l, 0 );
			setPartFlipped( l, 0x1, true );
			vibrate( 200 );
			playSound( 0xB );
			setInstanceScale( l, 150 );
			
			if ( debrisCount == 0xF )
			{
			    centerX = -1;
			}
			
			lastY2 = -1;
			debrisCount = -1;
		    }
		}
		if ( lastY2 != -1 )
		{
		    int i;
		    
		    for ( i = 0; i < colorPalette.length; i++ )
		    {
			if ( colorPalette[ i ] == keyEvent2 )
			{
			    break;
			}
		    }
		    
		    if ( i < colorPalette.length )
		    {
			if ( keyEvent2 == lastY2 )
			{
			    if ( readInstanceValue( 2, 0 ) == 0 )
			    {
				resetKeys();
				
				if ( shiftPressed )
				{
				    shiftPressed = false;
				}
				else if ( debrisPositions[ debrisCount - 1 ][ 1 ] == -1 )
				{
				    int k = b + 170;
				    int dist = absValue( k - cursorX2[ debrisCount ] );
				    // The distance is scaled so that 350 units map to 100. The result sets the
				    // blend color, and 100 - m is added to the score. A distance over 350 makes m
				    // exceed 100 and the score gain negative.
				    int m = ( dist * 100 ) / 350;
				    
				    debrisPositions[ debrisCount - 1 ][ 1 ] = blendColorsByPhase(
					0xFF90EE90,
					0xFFFFFF00,
					0xFFFF0000,
					m
				    );
				    colors[ rumbleLevel << 1 ] += 100 - m;
				    colors[ ( rumbleLevel << 1 ) + 1 ]++;
				    
				    setInstanceFrame( 2, ( cursorY2[ debrisCount ] == 512 ) ? 2 : 1 );
				}
			    }
			    else
			    {
				resetKeys();
			    }
			}
			else
			{
			    resetKeys();
			    debrisPositions[ debrisCount - 1 ][ 1 ] = 0xFFFF0000;
			    
			    playSound( 0xC );
			    colors[ ( rumbleLevel << 1 ) + 1 ]++;
			}
		    }
		}
	    }
	}
	resetKeys();
	updateInstance( 2, a );
    }

    private static void checkRewards()
    {
	// The previous value is read before updating, so the sound plays only on the transition from 0
	// to a positive value.
	int a = animValue[ 1 ];
	int b = updateAnimation( 1 );

	updateAnimation( 1 );

	if ( ( b > 0 ) && ( a == 0 ) )
	{
	    playSound( 0x10 );
	}

	resetKeys();

	if ( keyPressed[ 1 ] )
	{
	    beginScreen( 0x26, 12, 11, average( 0 ), average( 1 ) );
	}
    }

    private static void setSceneImage( Image a, int b )
    {
	backgroundImage = a;
	backgroundWidth = backgroundImage.getWidth();
	backgroundHeight = backgroundImage.getHeight();
	
	fillColor = b;
    }

    private static void runSubScreen( int a, int b )
    {
	// Modes 3 to 6 and 9 to 10 collapse to blink style 1 or 2 before the blink state is set.
	if ( a == 3 || a == 4 )
	{
	    a = 1;
	}

	if ( a == 5 )
	{
	    a = 1;
	}
	else if ( a == 6 )
	{
	    a = 2;
	}

	if ( a == 9 )
	{
	    a = 1;
	}
	else if ( a == 10 )
	{
	    a = 2;
	}

	resetKeys();

	int c = gameState;

	modeFrame = b;
	gameState = 6;
	blinkCount = a;

	keyPressed[ 8 ] = false;
	blinkOn = false;
	
	// The loading flag and the game state are saved here and restored after the loop, so the
	// caller's mode resumes unchanged.
	boolean e = loading;
	
	loading = true;

	currentTime();
	
	stopRequested = true;

	while ( !keyPressed[ 8 ] )
	{
	    repaintNow();
	    currentTime();
	    
	    // Key 9 always exits the loop. Any other key exits only while the game is paused, no exit
	    // is requested, and less than 300 ms have passed since the pause began.
	    if ( keyEvent3 != 9 )
	    {
		if ( exitRequested || !pausedFlag )
		{
		    continue;
		}
		if ( currentTime() - pauseStartTime >= 300L )
		{
		    continue;
		}
	    }
	    
	    resetKeys();
	    animValue[ 8 ] = animTo[ 8 ];

	    keyPressed[ 8 ] = true;
	    pausedFlag = exitRequested;
	}

	repaintNow();

	loading = e;
	
	// Restarting the pause timer keeps the sub-screen's closing key from also counting toward the
	// 300 ms window that follows.
	pauseStartTime = currentTime();

	gameState = c;
	blinkCount = -1;
	blinkOn = false;
    }

    private static char[] formatMarkup( char[] a )
    {
	StringBuffer b = textBuffer;
	
	// There is room for 40 spans. A text with 40 or more markers overruns this array.
	int[] f = new int[ 80 ];
	int g = -16777216;
	int k = 0;
	int i = 0;

	b.setLength( 0 );
	b.append( a );

	int j;

	for ( j = 0; j < b.length(); j++ )
	{
	    if ( b.charAt( j ) == '^' )
	    {
		// A marker is '^' followed by a single digit. Both characters are deleted, so the next
		// character moves to index j. A '^' as the last character makes charAt(j + 1) throw.
		int l = b.charAt( j + 1 ) - 48;

		b.delete( j, j + 2 );

		// Each span packs its start in the high 16 bits and its length in the low 16 bits. Since j
		// is already an index into the buffer after the marker was removed, j - i is the length of
		// the span that just ended.
		f[ k << 1 ] = ( i << 16 ) + j - i;
		f[ ( k << 1 ) + 1 ] = g;

		i = j;

		// If the digit has no entry in colorTable, the previous color is kept.
		if ( l < colorTable.length )
		{
		    g = colorTable[ l ];
		}

		k++;
	    }
	}
	if ( k > 0 )
	{
	    f[ k << 1 ] = ( i << 16 ) + j - i;
	    f[ ( k << 1 ) + 1 ] = g;
	    
	    // One extra span is added to cover the text after the last marker. When there are no
	    // markers, the palette is null and the text has one color.
	    imagePalette = new int[ ++k << 1 ];
	    
	    System.arraycopy( f, 0, imagePalette, 0, imagePalette.length );
	}
	else
	{
	    imagePalette = null;
	}

	char[] h = new char[ b.length() ];

	b.getChars( 0, h.length, h, 0 );
	b.setLength( 0 );

	return h;
    }

    private static void initScoreTable()
    {
	entryNames = new char[ 4 ][];
	
	if ( !( readScores() ) )
	{
	    priceValues = new int[ 40 ];
	    stockValues = new int[ 40 ];
	    messageTimes = new long[ 40 ];
	    itemNames = new char[ 40 ][];
	    
	    long a = currentTime();
	    
	    for ( int i = 0; i < 40; i++ )
	    {
		itemNames[ i ] = "Nostromo".toCharArray();
		
		// Price is ((11 - i%10) / 2) * 10, and tables 30–39 get a further factor of 3. Example: i
		// = 0 gives 50, i = 9 gives 10, i = 30 gives 150.
		priceValues[ i ] = ( ( 10 - i % 10 + 1 ) / 2 ) * ( ( i >= 30 ) ? 3 : 1 ) * 10;
		// Stock is 10 on even slots and 0 on odd slots, and three times that for table 3.
		stockValues[ i ] = ( 1 - i % 2 ) * ( ( i >= 30 ) ? 3 : 1 ) * 10;
		
		messageTimes[ i ] = a;
	    }
	    saveScores();
	}
	if ( !( loadPrefs() ) )
	{
	    difficulty2 = 1;
	    entryNames = new char[ 4 ][];
	    
	    char[] b = resolveText( 22 );
	    
	    for ( int i = 0; i < 4; i++ )
	    {
		char[] c;
		
		System.arraycopy( b, 0, c = entryNames[ i ] = new char[ b.length + 2 ], 0, b.length );
		
		c[ b.length ] = ' ';
		c[ b.length + 1 ] = (char) ( i + 49 );
	    }
	    
	    baseProgress = 0;
	    
	    savePrefs();
	}
    }

    private static void resetScores()
    {
	try
	{
	    closeStore( recordStore );
	    RecordStore.deleteRecordStore( "toptengdd" );
	    
	    initScoreTable();
	    
	    baseProgress = 0;
	    
	    savePrefs();
	}
	catch ( Exception a )
	{
	}
    }

    private static void saveScores()
    {
	requestRepaint( 2 );
	
	DataOutputStream a = openRecordOutput( "toptengdd", false );
	
	try
	{
	    for ( int i = 0; i < 40; i++ )
	    {
		a.writeInt( priceValues[ i ] );
	    }
	    for ( int i = 0; i < 40; i++ )
	    {
		a.writeInt( stockValues[ i ] );
	    }
	    for ( int i = 0; i < 40; i++ )
	    {
		a.writeLong( messageTimes[ i ] );
	    }
	    for ( int i = 0; i < 40; i++ )
	    {
		char[] c = itemNames[ i ];
		
		int b;
		
		// The length is stored as one byte, so names longer than 127 characters will not read back
		// correctly.
		a.writeByte( (byte) ( b = c.length ) );
		
		for ( int j = 0; j < b; j++ )
		{
		    a.writeChar( c[ j ] );
		}
	    }
	    commitRecord();
	}
	catch ( Exception b )
	{
	}
	
	requestRepaint( -1 );
    }

    private static boolean readScores()
    {
	DataInputStream a;
	
	if ( ( a = openRecordInput( "toptengdd" ) ) == null )
	{
	    return false;
	}
	
	requestRepaint( 0x1 );
	try
	{
	    int i;
		
	    priceValues = new int[ 40 ];
	    
	    for ( i = 0; i < 40; i++ )
	    {
		priceValues[ i ] = a.readInt();
	    }
	    
	    stockValues = new int[ 40 ];
	    
	    for ( i = 0; i < 40; i++ )
	    {
		stockValues[ i ] = a.readInt();
	    }
	    
	    messageTimes = new long[ 40 ];
	    
	    for ( i = 0; i < 40; i++ )
	    {
		messageTimes[ i ] = a.readLong();
	    }
	    
	    itemNames = new char[ 40 ][];
	    
	    for ( i = 0; i < 40; i++ )
	    {
		// A length that was written as a byte above 127 reads back negative, and the array
		// allocation then throws. Any exception makes this method return false, which causes the
		// defaults to be rebuilt.
		char[] b = itemNames[ i ] = new char[ (int) a.readByte() ];
		
		for ( int j = 0; j < b.length; j++ )
		{
		    b[ j ] = a.readChar();
		}
	    }
		
	    closeStore( recordStore );
	}
	catch ( Exception b )
	{
	    requestRepaint( -1 );
	    
	    return false;
	}
	
	requestRepaint( -1 );
	
	return true;
    }
    
    private static void saveSettings()
    {
	DataOutputStream a = openRecordOutput( "gamegdd", false );
	
	requestRepaint( 2 );
	
	try
	{
	    a.writeByte( difficulty2 );
	    a.writeByte( itemPage );
	    a.writeByte( currentEntry );
	    
	    // Only difficulty2 pairs are written. Each value is cut to a short, so it must fit in 16
	    // bits to round-trip.
	    for ( int i = 0; i < difficulty2; i++ )
	    {
		a.writeShort( entryScoresA[ i ] );
		a.writeShort( entryScoresB[ i ] );
	    }
	    
	    commitRecord();
	}
	catch ( Exception b )
	{
	}
	
	requestRepaint( -1 );
    }

    private static void deleteSettings()
    {
	try
	{
	    RecordStore.deleteRecordStore( "gamegdd" );
	}
	catch ( Exception a )
	{
	}
    }
    private static void loadSettings()
    {
	DataInputStream a;
	
	if ( ( a = openRecordInput( "gamegdd" ) ) == null )
	{
	    return;
	}
	
	requestRepaint( 0x1 );
	try
	{
	    difficulty2 = a.readByte();
	    itemPage = a.readByte();
	    currentEntry = a.readByte();
	    entryScoresA = new int[ difficulty2 ];
	    entryScoresB = new int[ difficulty2 ];
	    
	    for ( int i = 0; i < difficulty2; i++ )
	    {
		entryScoresA[ i ] = a.readShort();
		entryScoresB[ i ] = a.readShort();
	    }
	}
	catch ( Exception b )
	{
	}
	
	closeStore( recordStore );
	requestRepaint( -1 );
    }

    private static void insertScore( int a, int b, int c, int d )
    {
	// Each table has 10 slots, so table a occupies indices a*10 to a*10+9 of the 40-entry arrays.
	int i = a * 10;
	int k;
	
	// Both parts are rounded to the nearest ten before they are added. Example: c = 47 and d = 12
	// give 5 + 1 = 6.
	k = ( ( ( c + 5 ) / 10 ) + ( ( d + 5 ) / 10 ) );
	
	int p = -1;
	int j;
	
	for ( j = 0; j < 10; j++ )
	{
	    int l = i + j;
	    int m = ( ( priceValues[ l ] + 5 ) / 10 ) + ( ( stockValues[ l ] + 5 ) / 10 );
	    
	    // A higher combined rank wins the slot. On a tie, the larger raw price wins. An equal rank
	    // with an equal price does not displace the entry that is already there.
	    if ( ( k > m ) || ( ( k == m ) && ( c > priceValues[ l ] ) ) )
	    {
		p = j;
		
		// Entries at and below j move down one place and the last of the ten is dropped. Name
		// references are moved, not copied, which is safe because slot l gets a fresh array just
		// below.
		for ( int n = 9; n > j; n-- )
		{
		    priceValues[ i + n ] = priceValues[ ( i + n ) - 1 ];
		    stockValues[ i + n ] = stockValues[ ( i + n ) - 1 ];
		    itemNames[ i + n ] = itemNames[ ( i + n ) - 1 ];
		    messageTimes[ i + n ] = messageTimes[ ( i + n ) - 1 ];
		}
		
		messageTimes[ l ] = currentTime();
		
		priceValues[ l ] = c;
		stockValues[ l ] = d;
		
		// On the first score recorded while difficulty2 is 1, the first entry name is rebuilt
		// through editText. This happens once per run.
		if ( ( !dirty ) && ( difficulty2 == 1 ) )
		{
		    dirty = true;
		    entryNames[ 0 ] = editText( resolveText( 0x17 ), resolveText( 0 ), entryNames[ 0 ], 10 );
		}
		itemNames[ l ] = new char[ entryNames[ b ].length ];
		
		System.arraycopy( entryNames[ b ], 0, itemNames[ l ], 0, entryNames[ b ].length );
		
		break;
	    }
	}
	if ( p >= 0 )
	{
	    saveScores();
	    playSound( ( a == 3 ) ? 15 : 14 );
	    showScoreList( a, p );
	}
    }

    private static void showScoreList( int a, int b )
    {
	recordPage = a;
	
	if ( recordPage == -1 )
	{
	    recordPage = 3;
	}
	
	resetMenu( 0 );
	
	updateListTitle();
	
	for ( int i = recordPage * 10; i < ( recordPage * 10 ) + 10; i++ )
	{
	    char[] c = itemNames[ i ];
	    int k = ( ( priceValues[ i ] + 5 ) / 10 ) + ( ( stockValues[ i ] + 5 ) / 10 );
	    boolean l = i == ( ( recordPage * 10 ) + b );
	    
	    dataShorts[ dataStart ] = (short) i;
	    dataValues[ dataStart ] = -1;
	    dataLines[ dataStart ] = c;
	    dataBytes[ dataStart ] = 4;
	    dataExtra[ dataStart ] = (short) k;
	    
	    if ( l )
	    {
		dataIndex = dataStart;
	    }
	    
	    dataStart++;
	}
	
	addMenuItem( -1, resolveText( 14 ), false );

	dataCount = 0;
	listingOpen = true;

	if ( a == -1 )
	{
	    listingMode = true;
	}

	runMenu( -1 );

	listingMode = false;
	listingOpen = false;
    }

    private static void updateListTitle()
    {
	byte a;
		
	switch ( recordPage )
	{
	    case 0 :
	    {
		a = 0x25;
	    }
		
	    break;
		
	    case 1 :
	    {
		a = 0x24;
	    }
		
	    break;
		
	    case 2 :
	    {
		a = 0x26;
	    }
		
	    break;
		
	    case 3 :
	    {
		a = 0x30;
	    }
		
	    break;
		
	    default :
	    {
		return;
	    }
	}
	setMenuTitle( resolveText( a ) );
    }

    private static void showScoreDetail( int a )
    {
	int b = -1;
	char[] c;
	
	if ( a != -1 )
	{
	    Calendar d = Calendar.getInstance();
	    
	    d.setTime( new Date( messageTimes[ a ] ) );
	    
	    textBuffer.setLength( 0 );
	    
	    appendText( 0x31, false );
	    
	    insertPadded( 8, ( ( priceValues[ a ] + 5 ) / 10 ), 0 );
	    insertPadded( 9, ( ( stockValues[ a ] + 5 ) / 10 ), 0 );

	    b = -1;
	    
	    int e = -1;
	    
	    switch ( recordPage )
	    {
		case 0 :
		{
		    b = 7;
		    e = 8;
		}
		    
		break;
		
		case 1 :
		{
		    b = 5;
		    e = 6;
		}
		    
		break;
		    
		case 2 :
		{
		    b = 12;
		    e = 11;
		}
	
		break;
		
		case 3 :
		{
		    b = 9;
		    e = 10;
		}
	
		break;
	    }
	    insertText( 10, b );
	    insertText( 11, e );

	    for ( int f = dateFields.length - 1; f >= 0; f-- )
	    {
		if ( f == 5 )
		{
		    StringBuffer g = new StringBuffer();
		    
		    g.append( ' ' );
		    g.append( resolveText( 0x32 + d.get( dateFields[ f ] ) ) );
			
		    replacePlaceholders( f, g.toString().toCharArray() );
		}
		else if ( f == 1 )
		{
		    insertPadded( f, ( d.get( dateFields[ f ] ) + 1 ), dateOffsets[ f ] );
		}
		else
		{
		    insertPadded( f, d.get( dateFields[ f ] ), dateOffsets[ f ] );
		}
	    }
	    c = resolveText( -2 );
	}
	else
	{
	    c = resolveText( 14 );
	}
	setPendingText( c );
    }

    private static void savePrefs()
    {
	requestRepaint( 2 );
		
	DataOutputStream a = openRecordOutput( "prefsgdd", false );
		
	try
	{
	    a.writeByte( difficulty2 );
			
	    for ( int i = 0; i < 4; i++ )
	    {
		char[] c;
		
		int b;
		
		a.writeByte( (byte) ( b = ( c = entryNames[ i ] ).length ) );
		
		for ( int j = 0; j < b; j++ )
		{
		    a.writeChar( c[ j ] );
		}
	    }
	    a.writeBoolean( isDemo );
	    a.writeByte( maxVolume );
	    a.writeBoolean( creditsScrolling );
	    a.writeByte( baseProgress );
	    
	    creditsTime = currentTime();
	    a.writeLong( creditsTime );
	    commitRecord();
	}
	catch ( Exception b )
	{
	}
	
	requestRepaint( -1 );
    }

    private static boolean loadPrefs()
    {
	DataInputStream a;
	
	if ( ( a = openRecordInput( "prefsgdd" ) ) == null )
	{
	    return false;
	}
	
	requestRepaint( 0x1 );
	
	// This default stays in effect only when the read fails before the volume byte. A failure part
	// way leaves any fields that were already read in place.
	maxVolume = 0x32;
	
	try
	{
	    difficulty2 = a.readByte();
	    
	    for ( int i = 0; i < 4; i++ )
	    {
		char[] c = entryNames[ i ] = new char[ (int) a.readByte() ];
		
		for ( int j = 0; j < c.length; j++ )
		{
		    c[ j ] = a.readChar();
		}
	    }
	    isDemo = a.readBoolean();
	    maxVolume = a.readByte();
	    creditsScrolling = a.readBoolean();
	    baseProgress = a.readByte();
	    creditsTime = a.readLong();
	    
	    // Progress drops by 100 for every three days since the last save
	    baseProgress = (int) ( baseProgress - ( currentTime() - creditsTime ) / 259200000L * 100L );
	    
	    if ( baseProgress < 0 )
	    {		    
		baseProgress = 0;
	    }
		
	    closeStore( recordStore );
	    // Saving again right away stamps the current time, so the same elapsed days are not
	    // subtracted a second time on the next load.
	    savePrefs();
	}
	catch ( Exception b )
	{
	}
	
	// Both saved levels are taken from maxVolume even when the read threw, so they always match
	// whatever value maxVolume ended up with.
	savedVolume = maxVolume;
	savedSfx = maxVolume;
	
	requestRepaint( -1 );
	
	return true;
    }
}
