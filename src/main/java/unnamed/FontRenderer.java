package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders text with a recolourable bitmap font, falling back to native
 * drawing when no bitmap font is available.
 * 
 * 
 */
public final class FontRenderer {

	/**
	 * Holds the whole PNG file. Its palette is patched in place for each new colour.
	 */
	private static byte[] fontPng;

	private static int fontLineHeight;

	private static int fontStyleMask;

	private static int fontMetricsOffset;

	private static int fontMapOffset;

	private static int fontPixelBytes;

	/**
	 * A value of -1 means no text colour has been set, so drawText uses the Graphics colour.
	 */
	private static int cachedColor = -1;

	/**
	 * This table and the next two have one entry per character code 0..255.
	 */
	private static byte[] charOffsetX = new byte[256];

	private static byte[] charOffsetY = new byte[256];

	private static byte[] charAdvances = new byte[256];

	private static Image[] cachedImages;

	private static int[] cachedColors;

	// Read the font specification into memory.
	static {
	// Header layout is four big-endian 16-bit values (PNG length, metrics offset, map offset,
	// style mask), then a 1-byte line height, then 256 bytes each of x offsets, y offsets and
	// advances.
	InputStream in = null;
	try {
	in = "/fontImg.dat".getClass().getResourceAsStream(
		"/fontImg.dat");
	int totalLength = ( ( FontRenderer.unsignedInt(in.read()) << 8 ) | FontRenderer
		.unsignedInt(in.read()) );
	FontRenderer.fontMetricsOffset = ( ( FontRenderer
		.unsignedInt(in.read()) << 8 ) | FontRenderer.unsignedInt(in
		.read()) );
	FontRenderer.fontMapOffset = ( ( FontRenderer.unsignedInt(in.read()) << 8 ) | FontRenderer
		.unsignedInt(in.read()) );
	FontRenderer.fontStyleMask = ( ( FontRenderer
		.unsignedInt(in.read()) << 8 ) | FontRenderer.unsignedInt(in
		.read()) );
	FontRenderer.fontLineHeight = FontRenderer.unsignedInt(in.read());
	// Perform some checks.
	if ( ( ( FontRenderer.fontLineHeight < 1 )
		|| ( FontRenderer.fontMetricsOffset + 4 > FontRenderer.fontMapOffset )
		|| ( FontRenderer.fontMapOffset == 0 ) || ( totalLength < ( 3 * 6 ) ) ) ) {
		throw new Exception();// Error - font format
	} // end if format is bad
		// metrics
	int characterBytesRead;
	int offset = 0;
	// Reads repeat until one read returns the whole remainder.
	while ( ( characterBytesRead = in.read(FontRenderer.charOffsetX,
		offset, FontRenderer.charOffsetX.length
			- offset) ) < ( FontRenderer.charOffsetX.length - offset ) ) {
		offset += characterBytesRead;
	}
	offset = 0;
	while ( ( characterBytesRead = in.read(FontRenderer.charOffsetY,
		offset, FontRenderer.charOffsetY.length
			- offset) ) < ( FontRenderer.charOffsetY.length - offset ) ) {
		offset += characterBytesRead;
	}
	offset = 0;
	while ( ( characterBytesRead = in.read(FontRenderer.charAdvances,
		offset, FontRenderer.charAdvances.length
			- offset) ) < ( FontRenderer.charAdvances.length - offset ) ) {
		offset += characterBytesRead;
	}
	// Close specification file.
	in.close();
	// Read in the font pixel data.
	in = "/fontImg.png".getClass().getResourceAsStream("/fontImg.png");
	FontRenderer.fontPng = new byte[totalLength];
	offset = 0;
	while ( ( characterBytesRead = in.read(FontRenderer.fontPng,
		offset, FontRenderer.fontPng.length
			- offset) ) < ( FontRenderer.fontPng.length - offset ) ) {
		offset += characterBytesRead;
	}
	in.close();
	// Check the total bytes of RGB data
	FontRenderer.fontPixelBytes = FontRenderer
		.unsignedByte(FontRenderer.fontPng[FontRenderer.fontMetricsOffset - 4]) << 24;
	FontRenderer.fontPixelBytes |= FontRenderer
		.unsignedByte(FontRenderer.fontPng[FontRenderer.fontMetricsOffset - 3]) << 16;
	FontRenderer.fontPixelBytes |= FontRenderer
		.unsignedByte(FontRenderer.fontPng[FontRenderer.fontMetricsOffset - 2]) << 8;
	FontRenderer.fontPixelBytes |= FontRenderer
		.unsignedByte(FontRenderer.fontPng[FontRenderer.fontMetricsOffset - 1]);
	// The palette length must be a multiple of 3 bytes per RGB entry. For example, 6 bytes is two
	// entries, while 7 bytes is rejected.
	if ( ( ( 3 * ( ( FontRenderer.fontPixelBytes / 3 ) ) ) != FontRenderer.fontPixelBytes ) ) {
		throw new Exception();// Error - data malformed
	} // end if bad RGB length
	// Up to four colour images are cached.
	FontRenderer.ensureCacheSize(4);
	System.gc();
	} catch ( Exception e ) {
	// Error reading font data - prevent font usage.
	FontRenderer.fontStyleMask = 0;
	try {
		if ( in != null ) {
		in.close();
		}
	} catch ( Exception e2 ) {
	}
	}
	}

	/**
	 * Encodes a font's size, style and face into the flags used by this
	 * rendering engine.
	 * 
	 * @param font
	 * Font to encode into a compressed form.
	 * @return encoded Font characteristics as an integer code
	 */
	public static final int encodeFontStyle(final Font font) {
	// Medium size, system face and plain style are all 0 in MIDP, so extra bits give them nonzero
	// flags. The default font encodes as 0x380.
	int fontStyle = ( font.getSize() | font.getStyle() | font.getFace() );
	if ( font.getSize() == Font.SIZE_MEDIUM ) {
		fontStyle |= 0x100;
	} // end if medium font size
	if ( font.getFace() == Font.FACE_SYSTEM ) {
		fontStyle |= 0x200;
	} // end if system font face
	if ( font.isPlain() ) {
		fontStyle |= 0x80;
	} // end if plain style
	return fontStyle;
	}

	/**
	 * Tells you if a particular font is being accurately rendered via the
	 * rendering engine and can be accurately measured via the
	 * <code>stringWidth(Font, String)</code> function.
	 * 
	 * @param fontStyle	Font information.
	 * @return					Whether or not the font can be used.
	 */
	public static final boolean isFontStyleSupported(
		final int fontStyle ) {
	// The masks group style (0x87), size (0x118) and face (0x260). The mask must share a bit with
	// each group.
	return ( ( ( fontStyle & 0x87 ) & FontRenderer.fontStyleMask ) != 0 )
		&& ( ( ( fontStyle & 0x118 ) & FontRenderer.fontStyleMask ) != 0 )
		&& ( ( ( fontStyle & 0x260 ) & FontRenderer.fontStyleMask ) != 0 );
	}

	/**
	 * Draws a substring;
	 * 
	 * @param g
	 * Graphics to draw the substring to.
	 * @param s
	 * String we want to draw.
	 * @param startOffset
	 * Starting offset of the text.
	 * @param len
	 * Length of the string to draw.
	 * @param x
	 * X coordinate of the string.
	 * @param y
	 * Y coordinate of the string.
	 * @param justify
	 * Justification to apply to the string. See
	 * <code>Graphics.drawString</code> for details.
	 */
	public static final void drawSubstring(final Graphics g, final String s,
	final int startOffset, final int len, final int x, final int y,
	final int justify) {
	// The end index is exclusive, so startOffset + len must not exceed the string length.
	drawText(g, s.substring(startOffset, startOffset + len), x, y, justify);

	}

	/**
	 * Draws a string with bitmap font imaging.
	 * 
	 * @param g
	 * Graphics to draw with.
	 * @param s
	 * String to draw.
	 * @param x
	 * X coordinate of the string.
	 * @param y
	 * Y coordinate of the string.
	 * @pre <code>setTextColor</code> or <code>setTextColorRgb</code> called
	 * previously.
	 */
	public static final void drawText(final Graphics g, final String s,
	int x, int y, final int justify) {
	// But, can we draw it with a bitmap font ?
	final Image fontImage = FontRenderer.getFontImage(
		FontRenderer.cachedColor == -1 ? ( 0x00FFFFFF & g.getColor() )
			: FontRenderer.cachedColor, FontRenderer
			.encodeFontStyle(g.getFont()));
	if ( fontImage != null ) {
		// Draw the text with bitmap font imaging.
		int clipLeft = g.getClipX();
		int clipTop = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		// Choose the Y coordinate.
		if ( ( justify & Graphics.BOTTOM ) > 0
			|| ( justify & Graphics.BASELINE ) > 0 ) {
		// Bottom and baseline both shift up by the full line height.
		y -= fontLineHeight;
		} // end if justified with bottom or baseline
		// Choose the X coordinate.
		if ( ( justify & Graphics.HCENTER ) > 0 ) {
		x -= ( FontRenderer.stringWidth(g.getFont(), s) / 2 );
		} // end if centered horizontally
		else if ( ( justify & Graphics.RIGHT ) > 0 ) {
		x -= FontRenderer.stringWidth(g.getFont(), s);
		} // end if aligned to the right

		// This is the vertical overlap of the clip with the text line. If the overlap is empty,
		// nothing is drawn.
		int subY = ( clipTop > y ) ? clipTop : y;
		int subHeight = ( ( clipTop + clipHeight > y + fontLineHeight ) ? ( y + fontLineHeight )
			: ( clipTop + clipHeight ) ) - subY;
		if ( subHeight > 0 ) {
		// Draw each character.
		for ( int i = 0; i < s.length(); ++i ) {
			final char c = s.charAt(i);
			if ( c > 0xFF ) {
			// Characters above 0xFF are skipped and add no advance. stringWidth skips them too.
			continue;// no glyph in the font
			}
			// The clip is narrowed to this glyph's cell, so only that glyph of the shifted font
			// image shows.
			int subX = ( clipLeft > x ) ? clipLeft : x;
			int subWidth = ( ( clipLeft + clipWidth > x
				+ charAdvances[c] ) ? ( x + charAdvances[c] )
				: ( clipLeft + clipWidth ) )
				- subX;
			if ( subWidth > 0 ) {
				g.setClip(subX, subY, subWidth, subHeight);
				g.drawImage(fontImage, x - FontRenderer
					.unsignedByte(charOffsetX[c]), y
					- FontRenderer.unsignedByte(charOffsetY[c]),
					Graphics.TOP | Graphics.LEFT);
			} // end if visible
			// Apply character width.
			x += charAdvances[c];
		} // end loop rendering string
		} // end if visible
		// Undo clipping.
		g.setClip(clipLeft, clipTop, clipWidth, clipHeight);
	} // end if we can render the text
	else {
		// Fall back to native drawing for this text.
		g.drawString(s, x, y, justify);
	} // end else we need to fall back
	}

	/**
	 * Calculates the width of a string as it would be rendered by this
	 * portable
	 * text engine.
	 * 
	 * @param font
	 * Font set that contains information about the string length.
	 * @param s
	 * String to be analyzed.
	 * @return Width of the string in pixels.
	 */
	public static final int stringWidth(final Font font, final String s) {
	// Check if this font has a bitmap font.
	final int fontStyle = FontRenderer.encodeFontStyle(font);
	final boolean thisFontSupported =
		FontRenderer.isFontStyleSupported(fontStyle);
	if ( thisFontSupported ) {
		// We have a bitmap font version of this -- calculate width manually.
		int aggregateWidth = ( 0 );
		for ( int i = ( 0 ); i < s.length(); ++i ) {
		if ( s.charAt(i) <= 0xFF ) {
		aggregateWidth += ( FontRenderer.charAdvances[s.charAt(i)] );
		}
		} // end loop for all chars
		return aggregateWidth;
	} else {
		// No bitmap font available -- use same font width as the default font.
		return ( ( font.stringWidth(s) ) );
	}
	}

	/**
	 * Sets the RGB color to use for subsequent <code>drawText</code> calls and
	 * on the given graphics object.
	 * 
	 * @param graphics
	 * Graphics whose color is set as well.
	 * @param red
	 * Red level (0 to 255).
	 * @param green
	 * Green level (0 to 255).
	 * @param blue
	 * Blue level (0 to 255).
	 */
	public static final void setTextColor(final Graphics graphics,
	final int red, final int green, final int blue) {
	// For example, red 255, green 128, blue 0 gives 0xFF8000.
	FontRenderer.cachedColor = ( ( ( ( ( red & 0xFF ) << 16 ) | ( ( green & 0xFF ) << 8 ) | ( blue & 0xFF ) ) & 0xFFFFFF ) );
	graphics.setColor(red, green, blue);
	}

	/**
	 * Same as <code>setTextColor</code> except using RGB data packed into
	 * a
	 * single integer.
	 * 
	 * @param graphics
	 * Graphics whose color is set as well.
	 * @param rgb
	 * 24-bit packed RGB value.
	 */
	public static final void setTextColorRgb(final Graphics graphics,
	final int rgb) {
	graphics.setColor(rgb);
	FontRenderer.cachedColor = ( rgb & 0xFFFFFF );
	}

	/**
	 * The size is forced to at least 1. When shrinking, the first entries, which are the most
	 * recently used, are kept.
	 */
	public static final synchronized void ensureCacheSize(final int lruSize) {
	int size = lruSize;
	if ( size < 1 ) {
		size = 1;
	} // end if buggy size
	final Image[] lruImages = new Image[size];
	final int[] lruColors = new int[size];
	for ( int i = 0; i < lruColors.length; ++i ) {
		// New slots have colour 0 and a null image. A colour-0 lookup that hits one of them still
		// regenerates the image, because fontImage stays null.
		lruColors[i] = 0;
	}
	if ( ( FontRenderer.cachedImages != null )
		&& ( FontRenderer.cachedColors != null ) ) {
		// Copy existing data into new LRU structures.
		for ( int i = 0; ( i < FontRenderer.cachedImages.length )
			&& ( i < lruImages.length ); ++i ) {
		lruImages[i] = FontRenderer.cachedImages[i];
		lruColors[i] = FontRenderer.cachedColors[i];
		} // end loop copying cached data
	} // end if any cached data
	FontRenderer.cachedImages = lruImages;
	FontRenderer.cachedColors = lruColors;
	}

	/**
	 * Tries to get the font image from the cache or generate one of the
	 * specified color and font style.
	 * @param fontRgb
	 * RGB values of font.
	 * @param fontStyle
	 * Font settings.
	 * @return Font image from cache or created new.
	 */
	public static final synchronized Image getFontImage(
	final int fontRgb, final int fontStyle) {
	// Check that the font style is supported first.
	if ( !FontRenderer.isFontStyleSupported(fontStyle) ) {
		System.out.println("No font mapping found.");
		return null;
	} // end if unsupported font style
	Image fontImage = null;
		// The LRU eviction position; if no images, then the zero position is
		// also
		// the eviction position.
		int evictPosition = FontRenderer.cachedImages.length - 1;

	// Try to find a cached image.
		for ( int i = 0; i < FontRenderer.cachedImages.length; ++i ) {
		if ( FontRenderer.cachedColors[i] == fontRgb ) {
				// OK, we already have this image in memory --
				// so, 'move it to the front of the line' in the LRU caches.
				fontImage = FontRenderer.cachedImages[i];
				evictPosition = i;
			break;
		} // end if same color
	} // end loop locating matching image

		// What if we already have the image stored? Only recreate it if we have
		// to.
		if ( fontImage == null ) {
	// Alter the palette in the image data array.
			FontRenderer.fontPng[FontRenderer.fontMapOffset] = (byte) ( ( ( fontRgb >> 16 ) & 0xFF ) );
			FontRenderer.fontPng[FontRenderer.fontMapOffset + 1] = (byte) ( ( ( fontRgb >> 8 ) & 0xFF ) );
			FontRenderer.fontPng[FontRenderer.fontMapOffset + 2] = (byte) ( ( ( fontRgb & 0xFF ) ) );
	// Update the PNG CRC-32 to match the newly patched PNG file.
	int crcResult = FontRenderer.crc32Update(0xFFFFFFFF,
		FontRenderer.fontPng, FontRenderer.fontMetricsOffset,
			( 4 + FontRenderer.fontPixelBytes ));
	crcResult = ~crcResult;
	FontRenderer.fontPng[( FontRenderer.fontMetricsOffset + 4 + FontRenderer.fontPixelBytes )] = (byte) ( ( ( crcResult >> 24 ) & 0xFF ) );
	FontRenderer.fontPng[( FontRenderer.fontMetricsOffset + 5 + FontRenderer.fontPixelBytes )] = (byte) ( ( ( crcResult >> 16 ) & 0xFF ) );
	FontRenderer.fontPng[( FontRenderer.fontMetricsOffset + 6 + FontRenderer.fontPixelBytes )] = (byte) ( ( ( crcResult >> 8 ) & 0xFF ) );
	FontRenderer.fontPng[( FontRenderer.fontMetricsOffset + 7 + FontRenderer.fontPixelBytes )] = (byte) ( ( ( crcResult & 0xFF ) ) );
	// Generate the font image from the PNG file modified above.
	try {
		fontImage = Image.createImage(FontRenderer.fontPng, 0,
			FontRenderer.fontPng.length);
	} catch ( Exception e ) {
		System.out.println("Error creating font image.");
		// On failure the cache is unchanged, but the buffer stays patched.
		return null;
	} // end catch problems creating an image
} // end if we don't yet have a working image

		// Shift everything down one in the LRU (least recently used) list.
		for ( int j = evictPosition; j > 0; --j ) {
		FontRenderer.cachedColors[j] = FontRenderer.cachedColors[j - 1];
		FontRenderer.cachedImages[j] = FontRenderer.cachedImages[j - 1];
	} // end loop shifting elements down without NPE

		// Update first palette color and image.
		FontRenderer.cachedColors[0] = fontRgb;
		FontRenderer.cachedImages[0] = fontImage;

	return fontImage;
	}

	/**
	 * Shifts a CRC-32 table entry by one bit.
	 * @param i
	 * Table entry to shift.
	 * @return Shifted entry.
	 */
	public static final int crcBitStep(final int i) {
	// Computes one byte's table entry on the fly with the reflected polynomial, instead of using a
	// 256-entry table.
	int value = i;
	for ( int i2 = 0; i2 < 8; ++i2 ) {
		if ( ( value & 1 ) > 0 ) {
		value = ( ( 0xEDB88320 ) ^ ( value >>> 1 ) );
	} else {
		value = ( value >>> 1 );
	} // end else we shift and we're done
	} // end bit shuffling loop
	return value;
	}

	/**
	 * Updates a PNG CRC-32 value.
	 * @param crc
	 * Current CRC-32.
	 * @param buffer
	 * Byte buffer to CRC.
	 * @param offset
	 * Starting position in buffer.
	 * @param len
	 * Number of bytes -- if <code>len + offset</code> triggers an overflow,
	 * an
	 * <code>ArrayIndexOutOfBoundsException</code> is thrown.
	 * @return CRC-32 with buffer zones added in.
	 */
	public static final int crc32Update(int crc, final byte[] buffer,
	final int offset, final int len) {
	// start from our current value
	int overwriteIndex = offset;
	// process one byte at a time
	for ( int i = offset; i < offset + len; ++i ) {
		// overwriteIndex advances in step with i.
		crc = ( FontRenderer.crcBitStep((crc ^ buffer[overwriteIndex++]) & 0xFF) ^ ( crc >>> 8 ) );
	} // end loop updating all the bytes
	return crc;
	}

	/**
	 * Special helper function for making a signed byte unsigned.
	 */
	public static final int unsignedByte(final byte aByte) {
	// For example, -1 becomes 255.
	if ( aByte >= 0X00 ) {
		return aByte;
	} // end if positive
	return 256 + aByte;// the negative value plus 256
	}

	/**
	 * Gets an unsigned byte as an int.
	 * 
	 * @return The value, with 256 added if it is negative.
	 */
	public static final int unsignedInt(final int anInt) {
	// A read result of -1 at end of stream also becomes 255.
	if ( anInt >= 0 ) {
		return anInt;
	} // end if positive
	return 256 + anInt;// the negative value plus 256
	}

} // end class FontRenderer
