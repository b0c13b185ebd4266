/*
 * Keeps one widget's note settings in public fields. The constructor loads them from a shared
 * preferences file, using keys made of a prefix plus the widget id. When a text file for the
 * widget exists on external storage, its contents replace the note text. Callers change the fields
 * and then call savePostitConfig, which writes the preferences and, when storage is mounted
 * writable, the text file. deletePostitConfig removes the stored keys and the file.
 */
package com.ixvezo.desknote.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

public class NotePref {

	/**
	 * Every key lives in this one preferences file and is a prefix joined to the widget id, so
	 * widget 12's text is stored under "prefix_txt_12".
	 */
	private static final String PREFS_NAME = "com.ixvezo.postme.widget.PostitWidget";
	private static final String PREF_PREFIX_TXT = "prefix_txt_";
	private static final String PREF_PREFIX_TXTSIZE = "prefix_txtsize_";
	private static final String PREF_PREFIX_TXTFONT = "prefix_txtpolice_";
	private static final String PREF_PREFIX_TXTCOLOR = "prefix_txtcolor_";
	private static final String PREF_PREFIX_BACKPOS = "prefix_backpos_";
	private static final String PREF_PREFIX_WIDTH = "prefix_width_";
	private static final String PREF_PREFIX_HEIGHT = "prefix_height_";
	private static final String PREF_PREFIX_MTOP = "prefix_mtop_";
	private static final String PREF_PREFIX_MBOTTOM = "prefix_mbottom_";
	private static final String PREF_PREFIX_MLEFT = "prefix_mleft_";
	private static final String PREF_PREFIX_MRIGHT = "prefix_mright_";

	/**
	 * Callers read and write these fields directly. Changes stay in memory until savePostitConfig
	 * writes them out.
	 */
	public String strNoteText;
	public int iNoteTxtSize;
	public int iNoteTxtFont;
	public int iNoteTxtColor;
	public int iBackPos;
	public int width;
	public int height;
	public int iMTop;
	public int iMBottom;
	public int iMLeft;	
	public int iMRight;
	int appWidgetId;
	Context context;
	
	/**
	 * Loading runs here, so the fields are filled by the time the constructor returns.
	 */
	public NotePref(Context ctxt, int nAppWidgetId) {
		context = ctxt;
		appWidgetId = nAppWidgetId;
		loadNoteConfig();
	}
	
	private void loadDataFromPrefs() {
	    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    strNoteText = prefs.getString(PREF_PREFIX_TXT + appWidgetId, "");
	    // Size, font and background position are stored as strings, written by saveDataToPrefs
	    // with Integer.toString, and parsed back here. A stored value that is not numeric makes
	    // Integer.parseInt throw NumberFormatException.
	    iNoteTxtSize = Integer.parseInt(prefs.getString(PREF_PREFIX_TXTSIZE + appWidgetId, "4"));
	    iNoteTxtFont = Integer.parseInt(prefs.getString(PREF_PREFIX_TXTFONT + appWidgetId, "0"));
	    iNoteTxtColor = prefs.getInt(PREF_PREFIX_TXTCOLOR + appWidgetId, Color.BLACK);
	    iBackPos = Integer.parseInt(prefs.getString(PREF_PREFIX_BACKPOS + appWidgetId, "2"));
	    width = prefs.getInt(PREF_PREFIX_WIDTH + appWidgetId, 146);
	    height = prefs.getInt(PREF_PREFIX_HEIGHT + appWidgetId, 146);
	    iMTop = prefs.getInt(PREF_PREFIX_MTOP + appWidgetId, 0);
	    iMBottom = prefs.getInt(PREF_PREFIX_MBOTTOM + appWidgetId, 0);
	    iMLeft = prefs.getInt(PREF_PREFIX_MLEFT + appWidgetId, 0);
	    iMRight = prefs.getInt(PREF_PREFIX_MRIGHT + appWidgetId, 0);
	    // A margin of zero counts as unset and gets a default. A stored left margin of 0 comes
	    // back as 15, so a real zero margin can never be kept.
	    if (iMLeft == 0) iMLeft = 15;
	    if (iMRight == 0) iMRight = 15;
	    if (iMTop == 0) iMTop = 30;
	    if (iMBottom == 0) iMBottom = 30;
	    
	}	
	
	private void saveDataToPrefs() {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(PREF_PREFIX_TXT + appWidgetId, strNoteText);
		prefs.putString(PREF_PREFIX_TXTSIZE + appWidgetId, Integer.toString(iNoteTxtSize));
		prefs.putString(PREF_PREFIX_TXTFONT + appWidgetId, Integer.toString(iNoteTxtFont));
		prefs.putInt(PREF_PREFIX_TXTCOLOR + appWidgetId, iNoteTxtColor);
		prefs.putString(PREF_PREFIX_BACKPOS + appWidgetId, Integer.toString(iBackPos));
		prefs.putInt(PREF_PREFIX_WIDTH + appWidgetId, width);
		prefs.putInt(PREF_PREFIX_HEIGHT + appWidgetId, height);
		prefs.putInt(PREF_PREFIX_MTOP + appWidgetId, iMTop);
		prefs.putInt(PREF_PREFIX_MBOTTOM + appWidgetId, iMBottom);
		prefs.putInt(PREF_PREFIX_MLEFT + appWidgetId, iMLeft);
		prefs.putInt(PREF_PREFIX_MRIGHT + appWidgetId, iMRight);
		prefs.commit();
	}
	
	/**
	 * Replaces strNoteText with the contents of DeskNoteData/note_<id>.txt when that file exists;
	 * otherwise the text from the preferences stays. It creates the directory if it is missing,
	 * even though it only reads.
	 */
	private void loadDataFromSD() {
		if (Environment.getExternalStorageDirectory().exists() && Environment.getExternalStorageDirectory().isDirectory()) {
			File dirDeskNote = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DeskNoteData");
			if (dirDeskNote.exists() == false) {
				dirDeskNote.mkdir();
			}
			if (dirDeskNote.isDirectory()) {
				File ficConfig= new File(dirDeskNote.getAbsolutePath() + "/note_" + appWidgetId + ".txt");
				if (ficConfig.exists()) {
					// The buffer is sized from the file length in bytes, which can exceed the
					// number of characters decoded. Only the first charsRead characters become the
					// text.
					char[] strBuff = new char[(int) ficConfig.length()];
					Arrays.fill(strBuff, (char) 0);					
					try (FileReader ficReader = new FileReader(ficConfig)) {
						int charsRead = ficReader.read(strBuff, 0, (int) ficConfig.length());
						strNoteText = new String(strBuff, 0, charsRead);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
			}
		}
	}
	
	/**
	 * Writes only the note text to the file. The other settings live only in the preferences.
	 */
	private void saveDataToSD() {
		if (Environment.getExternalStorageDirectory().exists() && Environment.getExternalStorageDirectory().isDirectory()) {
			File dirDeskNote = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DeskNoteData");
			if (dirDeskNote.exists() == false) {
				dirDeskNote.mkdir();
			}
			if (dirDeskNote.isDirectory()) {
				File ficConfig= new File(dirDeskNote.getAbsolutePath() + "/note_" + appWidgetId + ".txt");
				// false truncates the file, so it holds exactly the current text or, after a failed write, is removed.
				try (FileWriter ficWriter = new FileWriter(ficConfig, false)) {
					ficWriter.write(strNoteText);
					ficWriter.flush();
				} catch (IOException e) {
					e.printStackTrace();
					// A partly written file would override the prefs text on the next load.
					ficConfig.delete();
				}
			}
		}
	}
	
	/**
	 * The preferences load first, so the file text can override them. Storage mounted read-only
	 * still lets the file be read.
	 */
	public void loadNoteConfig() {
	    loadDataFromPrefs();
	    
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	loadDataFromSD();
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	    	loadDataFromSD();
	    }
	}	
	
	/**
	 * The preferences are committed first. The text file is written only when storage is mounted
	 * writable.
	 */
	public void savePostitConfig() {
		saveDataToPrefs();
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	saveDataToSD();
	    }
	}	
	
	/**
	 * Removes the text, size, font, color and background keys, then deletes the text file when
	 * storage is mounted writable.
	 */
	public void deletePostitConfig() {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.remove(PREF_PREFIX_TXT + appWidgetId);
		prefs.remove(PREF_PREFIX_TXTSIZE + appWidgetId);
		prefs.remove(PREF_PREFIX_TXTFONT + appWidgetId);
		prefs.remove(PREF_PREFIX_TXTCOLOR + appWidgetId);
		prefs.remove(PREF_PREFIX_BACKPOS + appWidgetId);
		prefs.commit();		
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	deleteTxtFile();
	    }
	}	
	
	private void deleteTxtFile() {
		if (Environment.getExternalStorageDirectory().exists() && Environment.getExternalStorageDirectory().isDirectory()) {
			File dirDeskNote = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DeskNoteData");
			if (dirDeskNote.exists() == false) {
				dirDeskNote.mkdir();
			}
			if (dirDeskNote.isDirectory()) {
				File ficConfig= new File(dirDeskNote.getAbsolutePath() + "/note_" + appWidgetId + ".txt");
				if (ficConfig.exists()) {
					ficConfig.delete();
				}
			}
		}
	}	
	
	/**
	 * Adds 7 to the stored size index, so the default index 4 gives 11. NoteWidget passes this
	 * value to setTextSize.
	 */
	public int getTxtSize() {
		return (7 + iNoteTxtSize);
	}
}
