/*
 * Dialog button handler with an empty body, so the click only closes the dialog through
 * AlertDialog's own dismissal.
 */
package ir.valvitra.lib;

import android.content.DialogInterface;

class FaDismissListener implements android.content.DialogInterface.OnClickListener {
	final MainList activity;
	
	FaDismissListener ( MainList activity )
	{
		this . activity = activity;
	}
	
	public void onClick ( DialogInterface dialog, int which )
	{
		
	}
}
