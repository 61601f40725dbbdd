/*
 * Dialog button handler that opens the direct Android package download in whatever app accepts a
 * view intent.
 */
package ir.valvitra.lib;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

class ArApkLinkListener implements DialogInterface.OnClickListener
{
	
	final MainList activity;
	
	ArApkLinkListener ( MainList activity )
	{
		this . activity = activity;
	}
	
	@Override
	public void onClick ( DialogInterface dialog, int which )
	{
		try
		{
			Uri uri = Uri . parse ( "https://app-site.example/download/OffLine/Mobile/Android/Archive.apk" );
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
