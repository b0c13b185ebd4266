/*
 * Renders each widget's note from NotePref and opens the NoteConfig screen on tap. onUpdate and
 * onAppWidgetOptionsChanged both go through updateWidget, which loads the config, records the
 * current size from the widget options, saves it, builds the RemoteViews and pushes them.
 * onDeleted clears the stored config for each removed widget.
 */
package com.ixvezo.desknote.widget.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.ixvezo.desknote.R;
import com.ixvezo.desknote.widget.NoteConfig;
import com.ixvezo.desknote.widget.NotePref;

public class NoteWidget extends AppWidgetProvider {
	
	/**
	 * Gives each widget's config intent a distinct data URI. Intent matching compares data but not
	 * extras, so without it the PendingIntents of several widgets would be treated as one.
	 */
	public static final String URI_SCHEME = "desknote_widget";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		final int N = appWidgetIds.length;

		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];
			//obtain widget options from the widget manager
			Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
			updateWidget(context, appWidgetManager, appWidgetId, widgetOptions);
		}
	}

	
	private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle widgetOptions){
		//Load the note config
		NotePref notePrefs = new NotePref(context, appWidgetId);
		notePrefs.loadNoteConfig();
		// The text is captured before saving; saving does not change it.
		CharSequence widgetText = notePrefs.strNoteText;
		int minWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		int maxWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
		int minHeight = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		int maxHeight = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = display.getRotation();
		// Landscape uses max width × min height; portrait uses min width × max height.
		if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
			notePrefs.width = maxWidth;
			notePrefs.height= minHeight;			
		} else {
			notePrefs.width = minWidth;
			notePrefs.height= maxHeight;
		}
		
		// Options without a size give 0 from getInt, so 146 is used for the missing side.
		if (notePrefs.width == 0) notePrefs.width = 146;
		if (notePrefs.height == 0) notePrefs.height = 146;
		
		// Stores the new width and height, and also rewrites the text file with the text just
		// loaded.
		notePrefs.savePostitConfig();		

		RemoteViews divWidgetView = new RemoteViews(context.getPackageName(), R.layout.widget_note);
		divWidgetView.setTextViewText(R.id.NoteText, widgetText);
		divWidgetView.setViewPadding(R.id.NoteText, NoteConfig.convertDpToPixel(context.getResources(), notePrefs.iMLeft), 
												NoteConfig.convertDpToPixel(context.getResources(), notePrefs.iMTop), 
												NoteConfig.convertDpToPixel(context.getResources(), notePrefs.iMRight), 
												NoteConfig.convertDpToPixel(context.getResources(), notePrefs.iMBottom));
		// The float goes to TextView.setTextSize, which uses scaled pixels. A size index of 4
		// therefore renders at 11sp.
		divWidgetView.setFloat(R.id.NoteText, "setTextSize", notePrefs.getTxtSize());
		divWidgetView.setInt(R.id.NoteText, "setTextColor", notePrefs.iNoteTxtColor);
		divWidgetView.setImageViewResource(R.id.NoteBack, NoteConfig.getBackgroundIdFromPosition(notePrefs.iBackPos));

		Intent configIntent = new Intent(context, NoteConfig.class);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		configIntent.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));

		// Every widget uses request code 0; the data URI keeps each widget's intent apart.
		// FLAG_CANCEL_CURRENT replaces an earlier intent for the same widget, so its extras are
		// current.
		PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		divWidgetView.setOnClickPendingIntent(R.id.NoteBack, configPendingIntent);

		appWidgetManager.updateAppWidget(appWidgetId, divWidgetView);			
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// A fresh NotePref loads each widget's config before deleting it.
		final int N = appWidgetIds.length;

		for (int i=0; i<N; i++) {
			NotePref notePrefs = new NotePref(context, appWidgetIds[i]);
			notePrefs.deletePostitConfig();
			
		}
	}
	
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle widgetOptions){
		// Redraws the widget with the new options, so the stored width and height follow each
		// resize.
		updateWidget(context, appWidgetManager, appWidgetId, widgetOptions);
	}

}
