/*
 * Supplies the six background thumbnails to a grid, each cell a 64 dp square with the image
 * stretched to fill it. The drawable for a position comes from the same NoteConfig lookup that
 * getItem returns.
 */
package com.ixvezo.desknote.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixvezo.desknote.widget.NoteConfig;

/**
 * Adapter of the background grid. Position p shows NoteConfig.getBackgroundIdFromPosition(p), so
 * the position that a tap reports maps back to the same image.
 */
public class NoteImagesAdapter extends BaseAdapter
{
	private static final int BACKGROUND_COUNT = 6;
	Context mContext;
	
	public NoteImagesAdapter( Context context ) 
	{
		mContext = context;
	}

	public int getCount() 
	{
		return BACKGROUND_COUNT;
	}

	public Object getItem(int iPosition) 
	{
		return NoteConfig.getBackgroundIdFromPosition(iPosition);
	}

	public long getItemId(int iPosition) 
	{
		return iPosition;
	}

	public View getView(int iPosition, View convertView, ViewGroup parent) 
	{
		ImageView imageView = (ImageView) convertView;
		// A recycled view is reused as it is, and only a new one gets its size and scale type.
		// Both paths then set the image for the current position.
		if (imageView == null) {
			int iSize = NoteConfig.convertDpToPixel(mContext.getResources(), 64);
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(iSize, iSize));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		imageView.setImageResource(NoteConfig.getBackgroundIdFromPosition(iPosition));
		return imageView;
	}
}
