package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Used for transforming and rendering MIDP graphics.
 * 
 *
 */
public final class TransformGraphics {
	
	/**
	 * 	The wrapped graphics object
	 */
	public Graphics graphics;
	
   
	/**
	 * Creates a new wrapper object from the given Graphics object. 
	 */
	public TransformGraphics(final Graphics graphics) {
		this.graphics = graphics;
	} // end constructor TransformGraphics
	
	
	/**
	 * Renders a transformed region onto the graphics surface.
	 * 
	 * @param image			Original image.
	 * @param x_dst			Destination X.
	 * @param y_dst			Destination Y.
	 * @param anchor		Anchor, defines position relative to (x_dst, y_dst)
	 * @param transform		Transform code: 90, 180, 270, 8192 or 16384;
	 * 						anything else draws untransformed
	 */
	public final void drawTransformedRegion(
		final Image image, final int x_dst, final int y_dst,
		final int anchor, final int transform ) {
		
		final int mappedTransform;
		switch ( transform ) {
			case 90:
				mappedTransform = Sprite.TRANS_ROT270;
				break;
			case 180:
				mappedTransform = Sprite.TRANS_ROT180;
				break;
			case 270:
				mappedTransform = Sprite.TRANS_ROT90;
				break;                        
			case 8192:
				mappedTransform = Sprite.TRANS_MIRROR;
				break;
			case 16384:
				mappedTransform = Sprite.TRANS_MIRROR_ROT180;
				break;
			default:
				mappedTransform = Sprite.TRANS_NONE;
		} // end switch transform code

		this.graphics.drawRegion( image, 0, 0, image.getWidth(),
			image.getHeight(), mappedTransform, x_dst, y_dst, anchor );
	} // end function drawTransformedRegion

} // end class TransformGraphics
