/*
 * Dialog button handler with an empty body, so the click only closes the dialog through
 * AlertDialog's own dismissal.
 */
package ir.valvitra.lib;

import android.content.DialogInterface;

class ArDismissListener implements DialogInterface.OnClickListener
{
	
	final MainList activity;
	
	ArDismissListener ( MainList activity )
	{
		this . activity = activity;
	}
	
	@Override
	public void onClick ( DialogInterface dialog, int which )
	{
		
	}
}
