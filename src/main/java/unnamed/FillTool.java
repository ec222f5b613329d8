package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Fills a whole flag table with one bit value chosen by the mode.
 */
public final class FillTool extends ScreenEffects
{
	private int imageId;
	private int mode;
	private boolean enabled;


	/**
	 * Fields are read in this order. On IOException, any field not yet read keeps 0 or false.
	 */
	public FillTool( DataInputStream input )
	{
		this.type = 49;
		try
		{
			this.imageId = input.readInt();
			this.mode = input.readInt();
			this.enabled = input.readBoolean();
		}
		catch ( IOException exception )
		{
			exception.printStackTrace();
		}
	}


	public final void fillMask()
	{
		// Mode n selects bit 1 << n, so mode 2 enabled writes 4 to every entry. Disabled, or a
		// mode outside 0 to 3, writes 0.
		int fillValue = 0;
		switch ( this.mode )
		{
			case 0:
				fillValue = this.enabled ? 1 : 0;
				break;
			case 1:
				fillValue = this.enabled ? 2 : 0;
				break;
			case 2:
				fillValue = this.enabled ? 4 : 0;
				break;
			case 3:
				fillValue = this.enabled ? 8 : 0;
				break;
		}
		byte[] mask = GameScreen.instance.config.tableFor( this.imageId );
		for ( int i = 0; i < mask.length; ++i )
		{
			mask[ i ] = (byte) fillValue;
		}
	}
}
