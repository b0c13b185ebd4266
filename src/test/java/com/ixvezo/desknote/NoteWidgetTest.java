/*
 * Checks the four widget providers from the outside by sending them the broadcasts a launcher
 * would send, then reading what they store and show. Preferences for an id are saved through
 * NotePref before DeskNoteHost.place sends the update, so the provider renders those values. The
 * note file on external storage is a second store, and its text takes precedence over the
 * preferences text when the file is present. All sizes are asserted at xhdpi, two pixels per dp.
 */
package com.ixvezo.desknote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvezo.desknote.widget.NoteConfig;
import com.ixvezo.desknote.widget.NotePref;
import com.ixvezo.desknote.widget.provider.NoteWidget;
import com.ixvezo.desknote.widget.provider.NoteWidgetm;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class NoteWidgetTest {
	Context ctx = RuntimeEnvironment.getApplication();
	AppWidgetManager manager = AppWidgetManager.getInstance(ctx);

	/**
	 * This is the path where the code under test keeps a widget's note text, one file per id.
	 */
	static File noteFile(int id) {
		return new File(Environment.getExternalStorageDirectory(), "DeskNoteData/note_" + id + ".txt");
	}

	@Test
	public void fourProvidersAreRegisteredForUpdates() {
		List<String> names = new ArrayList<>();
		for (ResolveInfo info : ctx.getPackageManager().queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(ctx.getPackageName()), PackageManager.GET_META_DATA)) {
			// The greedy pattern removes everything up to the last dot, leaving the simple class
			// name.
			names.add(info.activityInfo.name.replaceAll(".*\\.", ""));
			// Each receiver's provider meta-data must point to a nonzero resource id.
			assertNotEquals(0, info.activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		}
		Collections.sort(names);
		assertEquals("[NoteWidget, NoteWidgetb, NoteWidgetm, NoteWidgets]", names.toString());
	}

	@Test
	public void updateRendersTheNoteAndATapOpensNoteConfig() {
		NotePref prefs = new NotePref(ctx, 7);
		prefs.strNoteText = "Buy milk";
		prefs.iMLeft = 10;
		prefs.iMTop = 20;
		prefs.iMRight = 12;
		prefs.iMBottom = 25;
		prefs.iNoteTxtSize = 5;
		prefs.iNoteTxtColor = 0xFFD00000;
		prefs.iBackPos = 4;
		prefs.savePostitConfig();
		DeskNoteHost.place(ctx, NoteWidgetm.class, 7, 220);

		View widget = shadowOf(manager).getViewFor(7);
		TextView text = widget.findViewById(R.id.NoteText);
		assertEquals("Buy milk", text.getText().toString());
		// Margins of 10, 20, 12 and 25 dp become padding of 20, 40, 24 and 50 px on the text view.
		assertEquals("20 40 24 50", text.getPaddingLeft() + " " + text.getPaddingTop() + " " + text.getPaddingRight() + " " + text.getPaddingBottom());
		// Stored size 5 renders as 24 px, which is 12 at density 2.
		assertEquals(24f, text.getTextSize(), 0.01);
		assertEquals(0xFFD00000, text.getCurrentTextColor());
		ImageView back = widget.findViewById(R.id.NoteBack);
		// Background position 4 maps to widget_note_bg_r.
		assertEquals(R.drawable.widget_note_bg_r, shadowOf(back.getDrawable()).getCreatedFromResId());

		// The tap target is the background image, and its intent starts NoteConfig carrying this
		// widget's id.
		back.performClick();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NoteConfig.class.getName(), started.getComponent().getClassName());
		assertEquals(7, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void noteFileReplacesPrefsTextAndIsWrittenOnlyWhenMounted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		NotePref prefs = new NotePref(ctx, 4);
		prefs.strNoteText = "in prefs";
		prefs.savePostitConfig();
		// With storage unmounted, saving writes no note file.
		assertFalse(noteFile(4).exists());

		noteFile(4).getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(noteFile(4))) {
			writer.write("from file");
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DeskNoteHost.place(ctx, NoteWidget.class, 4, 146);
		TextView text = shadowOf(manager).getViewFor(4).findViewById(R.id.NoteText);
		// With the file present and storage mounted, its text is shown instead of the text saved
		// in preferences.
		assertEquals("from file", text.getText().toString());

		noteFile(4).delete();
		// Every write to /dev/full fails, so the note file cannot be written. The save must still
		// keep the new text in preferences.
		Files.createSymbolicLink(noteFile(4).toPath(), Paths.get("/dev/full"));
		prefs.strNoteText = "card full";
		prefs.savePostitConfig();
		assertEquals("card full", new NotePref(ctx, 4).strNoteText);
	}

	@Test
	public void resizeRerendersAndSavesTheSizeFallingBackTo146() {
		DeskNoteHost.place(ctx, NoteWidget.class, 3, 146);
		NotePref prefs = new NotePref(ctx, 3);
		prefs.strNoteText = "resized";
		prefs.savePostitConfig();

		// Only NoteWidget receives this broadcast, and id 3 belongs to it, so it rerenders from
		// preferences and stores the new 220 dp size.
		optionsChanged(3, DeskNoteHost.sizeOptions(220));
		TextView text = shadowOf(manager).getViewFor(3).findViewById(R.id.NoteText);
		assertEquals("resized", text.getText().toString());
		prefs = new NotePref(ctx, 3);
		assertEquals(220, prefs.width);
		assertEquals(220, prefs.height);

		// An options bundle with no sizes makes the provider fall back to 146 dp for both width
		// and height.
		optionsChanged(3, new Bundle());
		prefs = new NotePref(ctx, 3);
		assertEquals(146, prefs.width);
		assertEquals(146, prefs.height);
	}

	@Test
	public void deleteClearsTheNoteButKeepsSizeAndMargins() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NotePref prefs = new NotePref(ctx, 5);
		prefs.strNoteText = "gone";
		prefs.iNoteTxtSize = 9;
		prefs.iNoteTxtColor = 0xFFD00000;
		prefs.iBackPos = 0;
		prefs.iMLeft = 40;
		prefs.savePostitConfig();
		DeskNoteHost.place(ctx, NoteWidget.class, 5, 220);

		Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(new ComponentName(ctx, NoteWidget.class));
		// The delete resets text, size, colour and background to "", 4, 0xFF000000 and position 2,
		// while the width and the left margin keep their values.
		ctx.sendBroadcast(deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5));
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(noteFile(5).exists());
		prefs = new NotePref(ctx, 5);
		assertEquals("", prefs.strNoteText);
		assertEquals(4, prefs.iNoteTxtSize);
		assertEquals(0xFF000000, prefs.iNoteTxtColor);
		assertEquals(2, prefs.iBackPos);
		assertEquals(220, prefs.width);
		assertEquals(40, prefs.iMLeft);
	}

	private void optionsChanged(int id, Bundle options) {
		// The broadcast is always addressed to NoteWidget, so callers must pass an id bound to
		// that provider.
		Intent changed = new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(new ComponentName(ctx, NoteWidget.class));
		changed.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options);
		ctx.sendBroadcast(changed);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
