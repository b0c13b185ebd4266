package com.ixvezo.desknote.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvezo.desknote.R;
import com.ixvezo.desknote.widget.NoteConfig;

/**
 * Dialog showing a row of colour swatches. Tapping one reports its ARGB colour to the listener and
 * closes the dialog.
 */
public class ColorPickerDialog extends AlertDialog implements android.content.DialogInterface.OnClickListener
{
	public interface OnColorChangedListener 
	{
		void colorChanged(int color);
	}
	
	/**
	 * Black, the default text colour, comes first.
	 */
	private static final int[] COLORS = { 0xFF000000, 0xFFD00000, 0xFF0040C0, 0xFF008000, 0xFF808080, 0xFF800080 };
	
	OnColorChangedListener mListener;
	
	/**
	 * initialColor is accepted for the caller's sake; the swatches show no current selection.
	 */
	public ColorPickerDialog( Context context, OnColorChangedListener listener, int initialColor ) 
	{
		super(context);
		
		mListener = listener;
		Resources res = context.getResources();
		setTitle(res.getText(R.string.color_dialog_title));
		setButton(AlertDialog.BUTTON_NEGATIVE,res.getText(android.R.string.cancel),this);
		
		LinearLayout swatches = new LinearLayout(context);
		int iSize = NoteConfig.convertDpToPixel(res, 40);
		for ( final int color : COLORS ) {
			View swatch = new View(context);
			swatch.setBackgroundColor(color);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iSize, iSize);
			params.setMargins(iSize / 8, iSize / 8, iSize / 8, iSize / 8);
			swatch.setLayoutParams(params);
			swatch.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					mListener.colorChanged(color);
					dismiss();
				}
			});
			swatches.addView(swatch);
		}
		setView(swatches);
	}

	public void onClick(DialogInterface dialog, int which) 
	{
		// Only the cancel button is registered: it closes the dialog without a colour.
		dismiss();
	}
}
