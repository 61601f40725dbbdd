/*
 * Dialog button handler that opens the archive section of the download web page in whatever app
 * accepts a view intent.
 */
package ir.valvitra.lib;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

class FaArchiveLinkListener implements android.content.DialogInterface.OnClickListener
{
	
	final MainList activity;
	
	FaArchiveLinkListener ( MainList activity )
	{
		this . activity = activity;
	}
	
	@Override
	public void onClick ( DialogInterface dialog, int which )
	{
		try
		{
			Uri uri = Uri . parse ( "https://www.app-site.example/download/#Archive" );
			Intent intent = new Intent ( Intent . ACTION_VIEW, uri );
			activity.startActivity ( intent );
		}
		catch ( Exception e )
		{
			// A failure to start a viewer is logged under tag w and not rethrown, so the click
			// ends quietly.
			Log . i ( "w", "error link site" );
		}
		
	}
}
