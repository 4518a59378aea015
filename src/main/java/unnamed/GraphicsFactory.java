package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Constructs transformation and rendering utilities for MIDP graphics.
 * 
 *
 */
public final class GraphicsFactory {
	
	/**
	 * @return	A helper class for transforming and rendering graphics.
	 */
	public static final TransformGraphics wrap(
		final Graphics graphics ) {
		// Each call builds a new wrapper around the given Graphics.
		return new TransformGraphics(graphics);
	} // end function wrap

} // end class GraphicsFactory
