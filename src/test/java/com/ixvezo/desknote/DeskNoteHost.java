/*
 * Drives the app end to end on a simulated device. It binds four widget ids, gives each a size and
 * sends it an update, then opens the configure screen for id 1. The printed lines let a person
 * check each provider's rendered text, and the PNG files show the configure screen and the first
 * widget as drawn. place runs first so that every id is bound and sized before the configure
 * screen and the printed checks look it up.
 */
package com.ixvezo.desknote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixvezo.desknote.widget.NoteConfig;
import com.ixvezo.desknote.widget.provider.NoteWidget;
import com.ixvezo.desknote.widget.provider.NoteWidgetb;
import com.ixvezo.desknote.widget.provider.NoteWidgetm;
import com.ixvezo.desknote.widget.provider.NoteWidgets;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The launcher's part, with Robolectric as the device: places one widget of each provider, starts
 * NoteConfig for the first one, prints what the widgets show and writes PNGs under target/.
 * Run it with: mvn test -Dtest=DeskNoteHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeskNoteHost {

	@Test
	public void run() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Class<?>[] providers = { NoteWidget.class, NoteWidgets.class, NoteWidgetm.class, NoteWidgetb.class };
		// Sizes are in dp and pair with providers by index, and ids start at 1, so id i+1 belongs
		// to providers[i].
		int[] sizes = { 146, 72, 220, 294 };
		for (int i = 0; i < providers.length; i++) {
			place(ctx, providers[i], i + 1, sizes[i]);
		}
		Activity screen = configure(ctx, 1);

		AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
		for (int i = 0; i < providers.length; i++) {
			// getViewFor returns the view built from what the provider last pushed for that id, so
			// this reads the rendered text rather than the saved preferences.
			TextView text = shadowOf(manager).getViewFor(i + 1).findViewById(R.id.NoteText);
			System.out.println(providers[i].getSimpleName() + " (id " + (i + 1) + "): \"" + text.getText() + "\"");
		}
		save(screen.getWindow().getDecorView(), "target/desknote-config.png");
		save(shadowOf(manager).getViewFor(1), "target/desknote-widget.png");
	}

	/**
	 * Binds the id to the provider, gives the widget a size in dp and sends it APPWIDGET_UPDATE.
	 */
	static void place(Context ctx, Class<?> provider, int id, int dp) {
		AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(ctx, provider);
		shadowOf(manager).addBoundWidget(id, info);
		// The options are set before the update broadcast, so the provider can already read this
		// size while it builds its views.
		manager.updateAppWidgetOptions(id, sizeOptions(dp));
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider);
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });
		ctx.sendBroadcast(update);
		// Broadcasts are queued on the main looper, and idling it delivers them now, so the widget
		// is rendered when place returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Min and max are equal in both directions, giving a fixed dp-by-dp square. NoteWidgetTest
	 * also uses this bundle for its resize broadcasts.
	 */
	static Bundle sizeOptions(int dp) {
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, dp);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, dp);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, dp);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, dp);
		return options;
	}

	/**
	 * Starts the configure activity with the widget's id.
	 */
	static NoteConfig configure(Context ctx, int id) {
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(ctx, NoteConfig.class);
		configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// setup takes the activity through create, start and resume, so the returned screen has
		// already read the id and built its views.
		return Robolectric.buildActivity(NoteConfig.class, configure).setup().get();
	}

	private static void save(View view, String strFile) throws Exception {
		// A view that has never been laid out has zero width, and a zero-sized bitmap cannot be
		// created. Such a view is first measured and placed as an exact 146 dp square, converted
		// to pixels for the current density.
		if (view.getWidth() == 0) {
			int px = NoteConfig.convertDpToPixel(view.getResources(), 146);
			view.measure(View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, px, px);
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(strFile)) {
			// PNG is lossless, so the quality argument of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + strFile);
	}
}
