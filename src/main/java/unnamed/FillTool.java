package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Fills a whole flag table with one bit value chosen by bit.
 */
public final class FillTool extends ScreenEffects
{
	private int mapId;
	private int bit;
	private boolean set;


	/**
	 * Fields are read in this order. On IOException, any field not yet read keeps 0 or false.
	 */
	public FillTool( DataInputStream input )
	{
		this.type = 49;
		try
		{
			this.mapId = input.readInt();
			this.bit = input.readInt();
			this.set = input.readBoolean();
		}
		catch ( IOException exception )
		{
			exception.printStackTrace();
		}
	}


	public final void fillMask()
	{
		// Bit n writes 1 << n, so bit 2 set writes 4 to every entry. Not set, or a bit outside
		// 0 to 3, writes 0.
		int fillValue = 0;
		switch ( this.bit )
		{
			case 0:
				fillValue = this.set ? 1 : 0;
				break;
			case 1:
				fillValue = this.set ? 2 : 0;
				break;
			case 2:
				fillValue = this.set ? 4 : 0;
				break;
			case 3:
				fillValue = this.set ? 8 : 0;
				break;
		}
		byte[] mask = GameScreen.instance.config.tableFor( this.mapId );
		for ( int i = 0; i < mask.length; ++i )
		{
			mask[ i ] = (byte) fillValue;
		}
	}
}
