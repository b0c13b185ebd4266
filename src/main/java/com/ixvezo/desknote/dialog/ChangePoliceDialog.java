/*
 * Lets the user pick a text size from a spinner and a text color from a color picker, then reports
 * both to a listener when the positive button is pressed. The starting size index and color come
 * from the NotePref passed in. The picked color is held in textColor and shown as the color
 * button's background until the choice is confirmed. Cancel dismisses without calling the
 * listener.
 */
package com.ixvezo.desknote.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.ixvezo.desknote.R;
import com.ixvezo.desknote.widget.NotePref;

public class ChangePoliceDialog extends AlertDialog implements android.content.DialogInterface.OnClickListener
{
	public interface OnFontChangedListener 
	{
		/**
		 * iNewFontSize is the spinner position in the TxtSizes array, not a point size.
		 */
		void fontChanged(int iNewFontSize,int iNewFontColor);
	}
		
	OnFontChangedListener mListener;
	Spinner spTxtSize;
	NotePref prefs;
	
	public ChangePoliceDialog( Context context, OnFontChangedListener listener,NotePref prefs ) 
	{
        super(context);        
        
        mListener = listener;  
        this.prefs = prefs;
        
        Resources res = context.getResources();
		setTitle(res.getText(R.string.police_dialog_title));        
		setButton(AlertDialog.BUTTON_POSITIVE,res.getText(android.R.string.yes),this);
		setButton(AlertDialog.BUTTON_NEGATIVE,res.getText(android.R.string.cancel),this);
		
		LayoutInflater inflater = LayoutInflater.from (context);
		View dialoglayout = inflater.inflate(R.layout.dialog_change_police, null);
		setView(dialoglayout);
		
		// Spinner
		spTxtSize = (Spinner) dialoglayout.findViewById(R.id.SpTxtSize);
		
		ArrayAdapter<CharSequence> arList = ArrayAdapter.createFromResource(context, R.array.TxtSizes, android.R.layout.simple_spinner_item);
		arList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spTxtSize.setAdapter(arList);
		// iNoteTxtSize is used directly as a spinner index, so it must lie within the TxtSizes
		// array.
		spTxtSize.setSelection(prefs.iNoteTxtSize);
		
		btnChgFontColor = (Button) dialoglayout.findViewById(R.id.btnChangeFontColor);
		
		btnChgFontColor.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		    	openChangeFontColorDialog();
		    }
		});
		btnChgFontColor.setBackgroundColor(prefs.iNoteTxtColor);
		// Seeded here so that pressing the positive button without opening the picker reports the
		// current color unchanged.
		textColor = prefs.iNoteTxtColor;
	}


	public void openChangeFontColorDialog()
	{
		 ColorPickerDialog cd = new ColorPickerDialog(
		            this.getContext(),new ColorPickerDialog.OnColorChangedListener(){
				// Only updates the preview button and textColor; nothing reaches the listener
				// until the positive button is pressed.
				public void colorChanged(int color) {
					btnChgFontColor.setBackgroundColor(color);
					textColor = color;
				}
			},0);

		cd.show();
	}

	public void onClick(DialogInterface dialog, int which) 
	{
		switch ( which ) {
			case AlertDialog.BUTTON_POSITIVE:
				mListener.fontChanged(spTxtSize.getSelectedItemPosition(),textColor);
				break;
		}
		dismiss();
	}
	Button btnChgFontColor;
	int textColor;
}
