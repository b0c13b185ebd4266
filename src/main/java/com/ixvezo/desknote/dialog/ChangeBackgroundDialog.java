/*
 * Shows a dialog with a grid of background images and a Cancel button; tapping a cell reports that
 * cell's grid position to the listener given at construction and closes the dialog, while Cancel
 * only closes it.
 */
package com.ixvezo.desknote.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ixvezo.desknote.R;

public class ChangeBackgroundDialog extends AlertDialog implements android.content.DialogInterface.OnClickListener, android.widget.AdapterView.OnItemClickListener
{
	/**
	 * Receives the position of the tapped grid cell, not a drawable id; NoteConfig turns it into a
	 * drawable with getBackgroundIdFromPosition.
	 */
	public interface OnBackgroundChangedListener 
	{
		void backgroundChanged(int iNewBackgroundPos);
	}
		
	OnBackgroundChangedListener mListener;
	GridView mGrid;
	
	public ChangeBackgroundDialog( Context context, OnBackgroundChangedListener listener ) 
	{
        super(context);  
        
        mListener = listener;  
        Resources res = context.getResources();
		setTitle(res.getText(R.string.background_dialog_title));        
		setButton(AlertDialog.BUTTON_NEGATIVE,res.getText(android.R.string.cancel),this);
		
		LayoutInflater inflater = LayoutInflater.from (context);
		View dialoglayout = inflater.inflate(R.layout.dialog_change_background, null);
		setView(dialoglayout);		        
		// The grid belongs to the inflated layout, so it is looked up on that view rather than on
		// the dialog.
		mGrid = (GridView) dialoglayout.findViewById(R.id.bgGrid);
		
		// Grid of the available background images
		mGrid.setAdapter(new NoteImagesAdapter(context));
		mGrid.setOnItemClickListener(this);
		mGrid.setSelected(false);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int iPosition, long id) 
	{
		// The position is passed on unchecked, and the listener runs before the dialog is
		// dismissed.
		mListener.backgroundChanged(iPosition);
		dismiss();
	}	
}
