/*
 * Checks the configure screen against what it saves and against the widget it updates, on an xhdpi
 * device where one dp is two pixels. Each test binds a widget through DeskNoteHost, opens the
 * screen for it and drives menus and dialogs by clicking, idling the main looper when a click
 * sends a broadcast. Results are read back through a fresh NotePref for the id and through the
 * view the provider pushed to the widget manager.
 */
package com.ixvezo.desknote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvezo.desknote.widget.NoteConfig;
import com.ixvezo.desknote.widget.NotePref;
import com.ixvezo.desknote.widget.provider.NoteWidget;
import com.ixvezo.desknote.widget.provider.NoteWidgets;

import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class NoteConfigTest {
	Context ctx = RuntimeEnvironment.getApplication();

	private NoteConfig open(int id) {
		DeskNoteHost.place(ctx, NoteWidget.class, id, 120);
		return DeskNoteHost.configure(ctx, id);
	}

	/**
	 * Clicking a menu item opens an AlertDialog, and the most recently shown dialog is taken to be
	 * that one.
	 */
	private static AlertDialog menu(NoteConfig screen, int item) {
		shadowOf(screen).clickMenuItem(item);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * A button click can queue a broadcast, so the looper is idled to let that work finish before
	 * anything is asserted.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Drawables are compared by the resource they were loaded from, because the preview and the
	 * widget hold separate drawable instances.
	 */
	private static int resId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	/**
	 * The class runs at xhdpi, density 2, so for example 120 dp is 240 px.
	 */
	private static int px(int dp) {
		return dp * 2;
	}

	@Test
	public void okSavesTheNoteUpdatesItsOwnWidgetAndReturnsItsId() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DeskNoteHost.place(ctx, NoteWidgets.class, 2, 120);
		NoteConfig screen = DeskNoteHost.configure(ctx, 2);
		assertEquals(px(120), screen.findViewById(R.id.ConfWidgetLayout).getLayoutParams().width);
		assertEquals(px(120), screen.findViewById(R.id.ConfWidgetLayout).getLayoutParams().height);
		((EditText) screen.findViewById(R.id.ConfNoteText)).setText("Call Bob");
		((SeekBar) screen.findViewById(R.id.seekMTop)).setProgress(5);
		((SeekBar) screen.findViewById(R.id.seekMLeft)).setProgress(6);
		// The right and bottom sliders run backwards: a progress of max minus 7 stores a margin of
		// 7, and the assertion below expects 7 and 9.
		SeekBar right = screen.findViewById(R.id.seekMRight);
		right.setProgress(right.getMax() - 7);
		SeekBar bottom = screen.findViewById(R.id.seekMBottom);
		bottom.setProgress(bottom.getMax() - 9);
		screen.findViewById(R.id.ButtonOK).performClick();
		// Index 0 is the update that place sent; index 1 is the one OK sent. It must target
		// NoteWidgets, the provider that owns id 2.
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(1);
		assertEquals(NoteWidgets.class.getName(), update.getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idle();

		NotePref prefs = new NotePref(ctx, 2);
		assertEquals("Call Bob", prefs.strNoteText);
		assertEquals("5 6 7 9", prefs.iMTop + " " + prefs.iMLeft + " " + prefs.iMRight + " " + prefs.iMBottom);
		// With storage mounted, OK also writes the raw text to this widget's note file.
		assertEquals("Call Bob", new String(Files.readAllBytes(NoteWidgetTest.noteFile(2).toPath())));
		TextView widgetText = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(2).findViewById(R.id.NoteText);
		assertEquals("Call Bob", widgetText.getText().toString());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(2, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void savedMarginsShowInvertedOnRightAndBottomAndZeroReloadsAsDefault() {
		// Top and left are saved as 0, yet the assertion below expects 30 dp top and 15 dp left,
		// so a zero margin reloads as its default.
		NotePref prefs = new NotePref(ctx, 1);
		prefs.iMTop = 0;
		prefs.iMLeft = 0;
		prefs.iMRight = 7;
		prefs.iMBottom = 9;
		prefs.savePostitConfig();
		NoteConfig screen = open(1);

		SeekBar right = screen.findViewById(R.id.seekMRight);
		SeekBar bottom = screen.findViewById(R.id.seekMBottom);
		assertEquals(right.getMax() - 7, right.getProgress());
		assertEquals(bottom.getMax() - 9, bottom.getProgress());
		ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) screen.findViewById(R.id.ConfNoteText).getLayoutParams();
		// Expected left, top, right and bottom in pixels are 30, 60, 14 and 18.
		assertEquals(px(15) + " " + px(30) + " " + px(7) + " " + px(9), margins.leftMargin + " " + margins.topMargin + " " + margins.rightMargin + " " + margins.bottomMargin);
	}

	@Test
	public void withoutAWidgetIdTheScreenFinishes() {
		// No intent extra is given, so there is no widget id, and the screen cancels and finishes
		// during setup.
		NoteConfig screen = Robolectric.buildActivity(NoteConfig.class).setup().get();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void fontDialogSavesSizeAndColourAtOnceAndCancelChangesNothing() {
		NoteConfig screen = open(1);
		AlertDialog font = menu(screen, R.id.menu_police);
		((Spinner) font.findViewById(R.id.SpTxtSize)).setSelection(9);
		font.findViewById(R.id.btnChangeFontColor).performClick();
		AlertDialog colours = (AlertDialog) ShadowDialog.getLatestDialog();
		// The colour dialog's custom frame holds the swatch row as its first child. Swatch 1 is
		// 0xFFD00000, and tapping it closes the colour dialog.
		ViewGroup swatches = (ViewGroup) ((ViewGroup) colours.findViewById(android.R.id.custom)).getChildAt(0);
		swatches.getChildAt(1).performClick();
		assertFalse(colours.isShowing());
		// The positive button saves at once, without OK on the main screen, as the NotePref read
		// below shows.
		press(font, AlertDialog.BUTTON_POSITIVE);

		EditText text = screen.findViewById(R.id.ConfNoteText);
		NotePref prefs = new NotePref(ctx, 1);
		assertEquals(9, prefs.iNoteTxtSize);
		assertEquals(0xFFD00000, prefs.iNoteTxtColor);
		assertEquals(px(16), text.getTextSize(), 0.01);
		assertEquals(0xFFD00000, text.getCurrentTextColor());

		font = menu(screen, R.id.menu_police);
		((Spinner) font.findViewById(R.id.SpTxtSize)).setSelection(2);
		// Cancel leaves both the stored size and the editor's text size at the values from the
		// first pass.
		press(font, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(9, new NotePref(ctx, 1).iNoteTxtSize);
		assertEquals(px(16), text.getTextSize(), 0.01);
	}

	@Test
	public void backgroundTapSetsThePreviewAndOkShowsItOnTheWidget() {
		NoteConfig screen = open(1);
		View preview = screen.findViewById(R.id.ConfWidgetLayout);
		// A newly bound widget starts on widget_note_bg_j, and cancelling the background dialog
		// keeps it.
		assertEquals(R.drawable.widget_note_bg_j, resId(preview.getBackground()));

		press(menu(screen, R.id.menu_back), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(R.drawable.widget_note_bg_j, resId(preview.getBackground()));

		GridView grid = menu(screen, R.id.menu_back).findViewById(R.id.bgGrid);
		// The cell for position 5 is built through the adapter so its drawable can be compared
		// with the preview after the tap. On the widget, position 5 maps to widget_note_bg_v.
		ImageView cell = (ImageView) grid.getAdapter().getView(5, null, grid);
		grid.performItemClick(cell, 5, 5);
		assertEquals(resId(cell.getDrawable()), resId(preview.getBackground()));
		screen.findViewById(R.id.ButtonOK).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(5, new NotePref(ctx, 1).iBackPos);
		ImageView back = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(1).findViewById(R.id.NoteBack);
		assertEquals(R.drawable.widget_note_bg_v, resId(back.getDrawable()));
	}

	@Test
	public void sendStartsSmsOrEmailWithTheEditorText() {
		NoteConfig screen = open(1);
		((EditText) screen.findViewById(R.id.ConfNoteText)).setText("Hello");
		AlertDialog send = menu(screen, R.id.menu_send);
		// The send-type spinner starts on SMS, and position 1 selects e-mail further down.
		press(send, AlertDialog.BUTTON_POSITIVE);
		Intent sms = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("Hello", sms.getStringExtra("sms_body"));

		send = menu(screen, R.id.menu_send);
		((Spinner) send.findViewById(R.id.SpSendTypes)).setSelection(1);
		press(send, AlertDialog.BUTTON_POSITIVE);
		Intent email = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		assertEquals("Hello", email.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void encryptIsDesOverAZeroFilledBlockAndNullWhenTooLong() throws Exception {
		// Recomputes the expected value. It applies DES in ECB mode without padding to the text
		// zero-filled to 256 bytes, which is 32 eight-byte blocks, then turns the result into a
		// String with the default charset.
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("ENCRYPTION_KEY_PLACEHOLDER".getBytes())));
		assertEquals(new String(des.doFinal(Arrays.copyOf("note".getBytes(), 256))), new NoteConfig().encrypt("note"));
		char[] tooLong = new char[257];
		Arrays.fill(tooLong, 'x');
		// 257 characters do not fit the 256-byte block, and encrypt then returns null.
		assertNull(new NoteConfig().encrypt(new String(tooLong)));
	}
}
