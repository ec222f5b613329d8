/*
 * Loads an animated sprite from a binary resource and paints its current frame, either straight to
 * the screen or through an offscreen buffer where pixels are keyed out and tinted. loadSpriteFile
 * opens the stream, and the private constructor calls readFrom to parse sizes, image bundles,
 * parts, frames and frame tables. It then builds frameOrder, the slot-to-frame mapping that
 * getCurrentFrame, advanceFrame, getTotalDuration and findFrameAt all index through. The buffer,
 * its Graphics and its pixel array are created together on first need by setTint or paint, and
 * each later buffered paint reuses them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.pelbelix.MIDletBridge;

// Frame-based sprite read from a resource; frames can be tinted through an offscreen buffer.
public class AnimSprite
{
	/**
	 * Anchor class for resource lookups; resolved on the first loadSpriteFile call and kept for
	 * all later loads.
	 */
	private static Class	cachedClass;

	public int posX;
	public int posY;
	/**
	 * Slot index into frameOrder, not an index into frames; advanceFrame keeps it in range.
	 */
	public int frameIndex;
	/**
	 * When set together with useBuffer, paint takes the buffered, recoloured path even for frames
	 * whose layer is not marked buffered.
	 */
	public boolean forceRedraw;
	/**
	 * Read from the resource; when true, paint limits drawing to the width by height box at posX,
	 * posY.
	 */
	private boolean clipToBounds;
	public ImageBundle[] images;

	public MapTileLayer[] frames;
	public byte blendMode;
	/**
	 * Offscreen surface of width by height pixels, created once by ensureBuffer; later changes to
	 * width or height do not resize it.
	 */
	private Image buffer;
	private Graphics bufferGraphics;
	private int[] bufferPixels;

	public TileEntry[] parts;
	/**
	 * Each element is a short[rows][3] table from the resource; the constructor uses only column 0
	 * of the first table.
	 */
	private Vector frameTables;
	public int anchorX;
	public AnimSprite linked;
	public int anchorY;

	public boolean acting;
	public boolean struck;
	public boolean targeted;
	public boolean blendEnabled;
	public short width;
	public short height;
	public boolean visible;
	public boolean useBuffer ;
	public int tint;
	public int transform;
	private short[] frameOrder;


	/**
	 * Defaults are set before readFrom, which then replaces width and height. frameOrder takes
	 * column 0 of each row of the first frame table, so rows starting 3 and 1 give the order 3, 1.
	 * When there is no table, or the first table has zero rows, the order is 0 to frames.length -
	 * 1.
	 */
	private AnimSprite( DataInputStream input, String dirName )
	{
		this.width = 100;
		this.height = 100;
		this.visible = true;
		this.useBuffer = true;
		this.tint = -1;
		this.transform = 0;
		this.readFrom( input, dirName );
		if ( this.frameTables.size() > 0 )
		{
			short[][] table = (short[][]) this.frameTables.firstElement();
			this.frameOrder = new short[table.length];

			for ( int i = 0; i < this.frameOrder.length; i++ )
			{
				this.frameOrder[i] = table[i][0];
			}

			if ( this.frameOrder.length == 0 )
			{
				this.frameOrder = new short[this.frames.length];

				for ( int i = 0; i < this.frameOrder.length; i++ )
				{
					this.frameOrder[i] = (short) i;
				}
			}
		}
		else
		{
			this.frameOrder = new short[this.frames.length];

			for ( int i = 0; i < this.frameOrder.length; i++ )
			{
				this.frameOrder[i] = (short) i;
			}
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError, so callers
	 * need no try block.
	 */
	private static Class loadClass( String className )
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}

	/**
	 * The file name is the decimal id under the default directory, so id 12 reads
	 * /animation/newsprite/12.
	 */
	public static AnimSprite loadSprite( int id )
	{
		return loadSpriteFile( String.valueOf( id ), "/animation/newsprite/" );
	}


	public static AnimSprite loadSpriteAt( int id, String path )
	{
		return loadSpriteFile( String.valueOf( id ), path );
	}


	/**
	 * Returns null after printing the file name when the resource is missing. Paths are joined by
	 * plain concatenation, so basePath needs its trailing slash. basePath is also handed to the
	 * constructor, so image bundles are looked up under basePath plus imagecontent/.
	 */
	public static AnimSprite loadSpriteFile( String filename, String basePath)
	{
		if (cachedClass == null) {
			cachedClass = loadClass("unnamed.AnimSprite");
		}

		InputStream is = MIDletBridge.getResourceAsStream(cachedClass, basePath + filename);

		AnimSprite sprite;
		if (is != null) {
			DataInputStream input = new DataInputStream(is);
			sprite = new AnimSprite(input, basePath);
			// The stream is closed only after the constructor has read everything. A failed close
			// is printed, and the sprite is still returned.
			try
			{
				input.close();
			}
			catch ( Exception exception )
			{
				exception.printStackTrace();
			}
		}
		else
		{
			System.out.println( new StringBuffer().append("newsprite error ").append(filename).toString() );
			sprite = null;
		}

		return sprite;
	}


	/**
	 * Reads, in order: short width, short height, and a byte image count followed by one int id
	 * per image. Next come a short part count and one TileEntry each, then a short frame count and
	 * one MapTileLayer each, then a boolean clip flag. Last is a byte table count, with each table
	 * holding a UTF name, a short row count and three shorts per row. An IOException is printed,
	 * and the fields read so far are kept.
	 */
	private void readFrom( DataInputStream input, String dirName )
	{
		try
		{
			this.width = input.readShort();
			this.height = input.readShort();
			this.images = new ImageBundle[ input.readByte() ];

			for ( int i = 0; i < this.images.length; ++i )
			{
				this.images[ i ] = ImageBundle.load( input.readInt(), new StringBuffer().append( dirName ).append( "imagecontent/" ).toString() );
			}

			this.parts = new TileEntry[ input.readShort() ];
			for ( int i = 0; i < this.parts.length; ++i )
			{
				this.parts[ i ] = new TileEntry( input );
			}

			this.frames = new MapTileLayer[ input.readShort() ];
			for ( int i = 0; i < this.frames.length; ++i )
			{
				this.frames[ i ] = new MapTileLayer( input );
			}

			this.clipToBounds = input.readBoolean();
			this.frameTables = new Vector();
			int tableCount = input.readByte();
			for ( int i = 0; i < tableCount; ++i )
			{
				// The name is read only to advance the stream; it is not stored.
				input.readUTF();
				short[][] table = new short[ input.readShort() ][ 3 ];

				for ( int j = 0; j < table.length; ++j )
				{
					table[ j ][ 0 ] = input.readShort();
					table[ j ][ 1 ] = input.readShort();
					table[ j ][ 2 ] = input.readShort();
				}

				this.frameTables.addElement( table );
			}
		}
		catch ( IOException exception )
		{
			exception.printStackTrace();
		}
	}


	/**
	 * True for the four quarter-turn transforms, which swap the drawn width and height.
	 */
	private boolean isRotated()
	{
		return this.transform == Sprite.TRANS_MIRROR_ROT270 || this.transform == Sprite.TRANS_MIRROR_ROT90
				|| this.transform == Sprite.TRANS_ROT270 || this.transform == Sprite.TRANS_ROT90;
	}


	private void ensureBuffer()
	{
		if ( this.buffer == null )
		{
			this.buffer = Image.createImage( this.width, this.height );
			this.bufferGraphics = this.buffer.getGraphics();
			this.bufferPixels = new int[ this.width * this.height ];
		}
	}


	/**
	 * Sums over frameOrder slots, so a frame listed twice counts twice: order 0, 1, 0 with
	 * durations 100 and 50 gives 250.
	 */
	public final int getTotalDuration()
	{
		int total = 0;

		for ( int i = 0; i < this.frameOrder.length; ++i )
		{
			total += this.getDuration( this.frameOrder[ i ] );
		}

		return total;
	}


	/**
	 * A frame's duration in milliseconds.
	 */
	public final int getDuration( int index )
	{
		return this.frames[ index ].duration;
	}


	/**
	 * Sums frames 0 to frameCount - 1 by frame index, not through frameOrder: durations 100, 50,
	 * 30 with frameCount 2 give 150, and frameCount 0 gives 0.
	 */
	public final int getDurationBefore( int slotIndex, int frameCount )
	{
		int total = 0;

		for ( int i = 0; i < frameCount; ++i )
		{
			total += this.getDuration( i );
		}

		return total;
	}


	/**
	 * startMs is when the first slot starts. Returns the frame index, not the slot, whose window
	 * [start, start + duration) holds time. With durations 100 and 50 from 0, time 120 gives the
	 * second frame; time 150 or a negative time gives -1.
	 */
	public final int findFrameAt( int startMs, long time )
	{
		short frame = -1;
		
		for ( int i = 0; i < this.frameOrder.length; ++i )
		{
			short duration = this.frames[ this.frameOrder[ i ] ].duration;
			if ( time >= startMs && time < startMs + duration )
			{
				frame = this.frameOrder[ i ];
				break;
			}

			startMs += duration;
		}

		return frame;
	}


	public final MapTileLayer getCurrentFrame()
	{
		return this.frames[ this.frameOrder[ this.frameIndex ] ];
	}


	public final void advanceFrame()
	{
		// With 3 slots, index 2 wraps to 0. Math.abs keeps the result non-negative if frameIndex
		// was set negative: -3 gives abs(-2) % 3 = 2.
		this.frameIndex = Math.abs( this.frameIndex + 1 ) % this.frameOrder.length;
	}


	public final void setTint( int tint )
	{
		this.tint = tint;
		this.ensureBuffer();
	}


	public final void setAnchor( int x, int y )
	{
		this.anchorX = x;
		this.anchorY = y;
	}


	/**
	 * Does nothing when not visible. The frame goes straight to g at posX, posY unless useBuffer
	 * is set and the layer is buffered or forceRedraw is set. In that case it is drawn into the
	 * buffer at 0, 0, recoloured pixel by pixel, and copied to g with drawRGB at posX, posY.
	 */
	public final void paint( Graphics g )
	{
		if ( this.visible )
		{
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			if ( this.clipToBounds )
			{
				g.setClip( this.posX, this.posY, this.width, this.height );
			}

			MapTileLayer layer = this.getCurrentFrame();
			if ( this.useBuffer && ( layer.buffered || this.forceRedraw ) )
			{
				this.ensureBuffer();
				// Clears the whole buffer with the buffer Graphics' current colour, so pixels from
				// the previous frame do not remain.
				this.bufferGraphics.fillRect( 0, 0, this.buffer.getWidth(), this.buffer.getHeight() );
			}

			if ( this.useBuffer && ( layer.buffered || this.forceRedraw ) )
			{
				layer.paint( this.bufferGraphics, this, 0, 0, this.transform );
			}
			else
			{
				layer.paint( g, this, this.posX, this.posY, this.transform );
			}

			if ( this.useBuffer && ( layer.buffered || this.forceRedraw ) )
			{
				this.buffer.getRGB( this.bufferPixels, 0, this.width, 0, 0, this.width, this.height );

				for ( int i = 0; i < this.bufferPixels.length; ++i )
				{
					// Pixels equal to -16777216 become 0, which drawRGB with alpha processing
					// draws fully transparent. Other pixels are ORed with tint in blend mode 0,
					// ANDed in mode 1, left unchanged in any other mode, or replaced by tint when
					// blending is off.
					if ( this.bufferPixels[ i ] == -16777216 )
					{
						this.bufferPixels[ i ] = 0;
					}
					else if ( this.blendEnabled )
					{
						if ( this.blendMode == 0 )
						{
							this.bufferPixels[ i ] = this.tint | this.bufferPixels[ i ];
						}
						else if ( this.blendMode == 1 )
						{
							this.bufferPixels[ i ] = this.tint & this.bufferPixels[ i ];
						}
					}
					else
					{
						this.bufferPixels[ i ] = this.tint;
					}
				}

				g.drawRGB( this.bufferPixels, 0, this.buffer.getWidth(), this.posX, this.posY, this.buffer.getWidth(), this.buffer.getHeight(), true );
			}

			// Restores the caller's clip, undoing the setClip made for clipToBounds.
			g.setClip( clipX, clipY, clipWidth, clipHeight );
		}
	}


	/**
	 * other must be non-null. It receives this sprite's current anchor and position once; later
	 * moves of this sprite are not copied by this method.
	 */
	public final void setLinked( AnimSprite other )
	{
		this.linked = other;
		this.linked.setAnchor( this.anchorX, this.anchorY );
		this.linked.setPosition( this.posX, this.posY );
	}


	public final int getWidth()
	{
		// A quarter-turn transform swaps in height; getHeight does the reverse.
		return this.isRotated() ? this.height : this.width;
	}


	public final void setPosition( int x, int y )
	{
		this.posX = x;
		this.posY = y;
	}


	public final int getHeight()
	{
		return this.isRotated() ? this.width : this.height;
	}


	public final int getLeft()
	{
		// Treats the anchor as the centre and uses the unrotated width: anchorX 50 with width 21
		// gives 50 - 10 = 40 by integer division.
		return this.anchorX - this.width / 2;
	}


	public final int getTop()
	{
		return this.anchorY - this.height / 2;
	}
}
