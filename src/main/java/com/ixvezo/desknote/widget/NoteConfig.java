/*
 * Runs as the configuration activity for one home-screen widget: it reads the widget id from the
 * launching intent, loads that widget's NotePref, and lays out a preview sized from the widget's
 * reported dimensions in dp. Four seek bars set the text margins, a spinner and ChangePoliceDialog
 * set text size and color, and ChangeBackgroundDialog picks a background, each updating the
 * preview and prefs in memory. createWidget then copies the text and margins into prefs, saves
 * them, asks the widget's provider to update and returns RESULT_OK with the widget id. Options
 * menu items open the send, font and background dialogs.
 */
package com.ixvezo.desknote.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixvezo.desknote.R;
import com.ixvezo.desknote.dialog.ChangeBackgroundDialog;
import com.ixvezo.desknote.dialog.ChangePoliceDialog;
import com.ixvezo.desknote.dialog.SendNoteDialog;

import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The configuration screen for the DeskNote widget.
 */
public class NoteConfig extends Activity 
{
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries an id; onCreate calls finish
     * in that case.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
       
    EditText confPostitText;
    RelativeLayout confWidgetLayout;
    View layoutPostit;
    int	iPoliceSize;
    SeekBar seekMTop, seekMBottom,seekMRight,seekMLeft;
    /**
     * Working margins for the note text, shared by onCreate and every SeekBarListener call and
     * rebuilt from all four bars each time.
     */
    ViewGroup.MarginLayoutParams mParams;
    DisplayMetrics metrics;
    private AdView mAdView;
    
    NotePref prefs;
    
    public static final int MSG_CHANGE_BACKGROUND_IMAGE = 1;
    
    /**
     * One instance listens to all four bars and recomputes every margin from their current
     * positions, whichever bar moved.
     */
    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    	Resources resources;
    	
        public SeekBarListener(Resources resources) {
			this.resources = resources;
		}

		public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
        	// Left and top margins equal their bar's progress, while right and bottom are max
        	// minus progress, so those bars run inverted: with a right max of 60 and progress 50
        	// the right margin is 10 dp.
        	mParams.setMargins(	convertDpToPixel(resources, seekMLeft.getProgress()), 
					convertDpToPixel(resources, seekMTop.getProgress()), 
					convertDpToPixel(resources, seekMRight.getMax()-seekMRight.getProgress()), 
					convertDpToPixel(resources, seekMBottom.getMax()-seekMBottom.getProgress()) );
        		
    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mParams);        		
    		confPostitText.setLayoutParams(params);
    		// requestLayout makes the preview measure again with the new margins.
    		confWidgetLayout.requestLayout();
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
    
    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);
        
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        
        prefs = new NotePref(this, mAppWidgetId);
        prefs.loadNoteConfig();
 	            
        // The size options are in dp; they are converted to pixels only when the preview is sized.
        Bundle options = AppWidgetManager.getInstance(this).getAppWidgetOptions(mAppWidgetId);
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        
        int orientation = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();     
    
        // In landscape the preview takes the maximum width and minimum height, in portrait the
        // minimum width and maximum height; the chosen pair overwrites the width and height
        // loadNoteConfig read.
        if ( orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270 ) {
	        prefs.width = maxWidth;
	        prefs.height = minHeight;
        }
        else { // Surface.ROTATION_0,Surface.ROTATION_180
        	prefs.width = minWidth;
        	prefs.height = maxHeight;
        }
        
        setContentView(R.layout.configlayout);
        
        confPostitText = (EditText) findViewById(R.id.ConfNoteText);
        confWidgetLayout = (RelativeLayout) findViewById(R.id.ConfWidgetLayout);
        
    	TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
    			convertDpToPixel(getResources(), prefs.width), 
    			convertDpToPixel(getResources(), prefs.height));
        
        confWidgetLayout.setLayoutParams(layoutParams);
        
        mParams = new ViewGroup.MarginLayoutParams(confPostitText.getLayoutParams());
        
        seekMTop = (SeekBar) findViewById(R.id.seekMTop);        
        seekMBottom = (SeekBar) findViewById(R.id.seekMBottom);
        seekMRight = (SeekBar) findViewById(R.id.seekMRight);
        seekMLeft = (SeekBar) findViewById(R.id.seekMLeft);
        // Top and bottom bars range up to half the width and left and right up to half the height,
        // in dp: with a 200 by 120 widget the top max is 100 and the left max is 60.
        seekMTop.setMax(prefs.width / 2);
        seekMBottom.setMax(prefs.width / 2);
        seekMRight.setMax(prefs.height / 2);
        seekMLeft.setMax(prefs.height / 2);  
        seekMTop.setProgress(prefs.iMTop);
        seekMLeft.setProgress(prefs.iMLeft);
        // Bottom and right are stored as margins but shown inverted, so their progress is max
        // minus the saved margin.
        seekMBottom.setProgress(seekMBottom.getMax()-prefs.iMBottom);
        seekMRight.setProgress(seekMRight.getMax()-prefs.iMRight);
        
        // Applies the loaded margins once before the listeners are attached, using the same
        // mapping as SeekBarListener.
        mParams.setMargins(	convertDpToPixel(getResources(), seekMLeft.getProgress()), 
        		convertDpToPixel(getResources(), seekMTop.getProgress()), 
        		convertDpToPixel(getResources(), seekMRight.getMax()-seekMRight.getProgress()), 
				convertDpToPixel(getResources(), seekMBottom.getMax()-seekMBottom.getProgress()) );
        
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mParams);        		
		confPostitText.setLayoutParams(params);
		confWidgetLayout.requestLayout();
		
		SeekBarListener myListener = new SeekBarListener(getResources());
		seekMTop.setOnSeekBarChangeListener( myListener );
		seekMBottom.setOnSeekBarChangeListener( myListener );
		seekMLeft.setOnSeekBarChangeListener( myListener );
		seekMRight.setOnSeekBarChangeListener( myListener );
				
		// AdMob
		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
        
		// Spinner
		Spinner spTxtSize = (Spinner) findViewById(R.id.SpTxtSizeUI);
		
		ArrayAdapter<CharSequence> arList = ArrayAdapter.createFromResource(this, R.array.TxtSizes, android.R.layout.simple_spinner_item);
		arList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spTxtSize.setAdapter(arList);
		spTxtSize.setSelection(prefs.iNoteTxtSize);
		
		// Spinner onChange
		spTxtSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {			
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int pos, long id) {
				// Only the in-memory size index changes here; it is saved when createWidget or the
				// font dialog saves prefs.
				prefs.iNoteTxtSize = pos;
				EditText txtConf = (EditText) findViewById(R.id.ConfNoteText);
				txtConf.setTextSize(prefs.getTxtSize());
				txtConf.postInvalidate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
			}
		}
		);
        
        // The preview is filled from prefs last, after the spinner exists, because changePolice
        // selects in that same spinner.
        confPostitText.setText(prefs.strNoteText);
        changePolice(confPostitText);
        changeBackGroundImage(prefs.iBackPos);
                    
		// Bind the action for the save button.
		Button btn = (Button) findViewById(R.id.ButtonOK);
		btn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				createWidget();
			}
		});
    }
    
    public void createWidget() {    	
    	confPostitText.setCursorVisible(false);
    	
        final Context context = NoteConfig.this;
        
        // Text and margins are copied into prefs only here; background, size and color were
        // already put into prefs by their handlers.
        prefs.strNoteText = confPostitText.getText().toString();
        prefs.iMTop = seekMTop.getProgress();
        prefs.iMLeft = seekMLeft.getProgress();
        // Undoes the inversion: a right bar at 50 of 60 saves a right margin of 10.
        prefs.iMRight = seekMRight.getMax()-seekMRight.getProgress();
        prefs.iMBottom = seekMBottom.getMax()-seekMBottom.getProgress();
        
        prefs.savePostitConfig();
                
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Ask the widget provider to update this widget
        AppWidgetProviderInfo mAppWidgetInfo = appWidgetManager.getAppWidgetInfo(mAppWidgetId);
        
        try {
            // The provider class comes from the widget's AppWidgetProviderInfo, so the update
            // broadcast is addressed to that receiver and carries only this widget's id.
            Class<?> ncls = Class.forName(mAppWidgetInfo.provider.getClassName());
            Intent newIntent = new Intent(context,ncls);
            newIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int ids[] = { mAppWidgetId };
            newIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(newIntent);
        } catch ( ClassNotFoundException e ) {
            // If the class cannot be loaded the update is only logged, and the activity still
            // reports success below.
            Log.e("DeskNote", "Provider Class not found : " + mAppWidgetInfo.provider.getClassName());
        }
        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // RESULT_OK replaces the RESULT_CANCELED set in onCreate, so the host keeps the widget it
        // is placing.
        setResult(RESULT_OK, resultValue);
        finish();
    }
    
    /**
     * Maps a grid position from ChangeBackgroundDialog to one of six note drawables; any position
     * outside 0 to 5 yields 0.
     */
    public static int getBackgroundIdFromPosition(int iBackPos)
    {
    	int iBackground = 0;
    	
    	 // Change background image
        switch ( iBackPos ) {
    		case 0:
    			iBackground = R.drawable.widget_note_bg_b;
    			break;
        	case 1:
        		iBackground = R.drawable.widget_note_bg_c;
        		break;
        	case 2:
        		iBackground = R.drawable.widget_note_bg_j;
        		break;
        	case 3:
        		iBackground = R.drawable.widget_note_bg_m;
        		break;
        	case 4:
        		iBackground = R.drawable.widget_note_bg_r;
        		break;
        	case 5:
        		iBackground = R.drawable.widget_note_bg_v;
        		break;        		
        	default:
        		break;
    	}
    	return iBackground;
    }
    
    
    public void changeBackGroundImage(int iBackPos){        
        
    	// The text view's layout params are read before the background change and set again after
    	// it, so its margins are kept.
    	ViewGroup.LayoutParams txtParams = confPostitText.getLayoutParams();          
        // A 0 from getBackgroundIdFromPosition clears the preview background, since
        // setBackgroundResource treats 0 as no resource.
        confWidgetLayout.setBackgroundResource(getBackgroundIdFromPosition(iBackPos));
        confPostitText.setLayoutParams(txtParams); 
        // Held in memory only; createWidget saves it with the rest of prefs.
        prefs.iBackPos = iBackPos;
   }
    
    /**
     * Pushes the size and color from prefs into the given text view and moves the size spinner to
     * match, so the screen agrees with prefs after a font change.
     */
    public void changePolice(EditText confPostitText){        
    	confPostitText.setTextSize(prefs.getTxtSize());
    	confPostitText.setTextColor(prefs.iNoteTxtColor);
		Spinner spTxtSize = (Spinner) findViewById(R.id.SpTxtSizeUI);
		spTxtSize.setSelection(prefs.iNoteTxtSize);       
        confPostitText.postInvalidate();
   }

    /**
     * Scales dp by densityDpi over the 160 dpi baseline and truncates: 10 dp at 240 dpi gives 15
     * px, and 7 dp at 240 dpi gives 10.5, returned as 10.
     */
    public static int convertDpToPixel(Resources resources, float dp){
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float fpx = dp * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
	    return (int)fpx;
	}
	
	public void openChangeBackgroundDialog()
	{
		ChangeBackgroundDialog cd = new ChangeBackgroundDialog(this,new ChangeBackgroundDialog.OnBackgroundChangedListener(){
			public void backgroundChanged(int iNewBackgroundPos) {
				changeBackGroundImage(iNewBackgroundPos);
			}			
		});

		cd.show();
	}

	public void openChangePoliceDialog()
	{
		 ChangePoliceDialog cd = new ChangePoliceDialog(this,new ChangePoliceDialog.OnFontChangedListener(){
			public void fontChanged(int iNewFontSize,int iNewFontColor) {
				// The font choice is written to prefs and saved at once, before createWidget runs.
				prefs.iNoteTxtSize = iNewFontSize;
				prefs.iNoteTxtColor = iNewFontColor;
				prefs.savePostitConfig();
				changePolice(confPostitText);
			}
		},prefs);

		cd.show();
	}
	
	public void openSendNoteDialog()
	{
		 // Sends the text currently in the editor, which may differ from the saved prefs text.
		 SendNoteDialog cd = new SendNoteDialog(this,confPostitText.getText().toString());
		 cd.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.options_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
		boolean bResult = true;
		
		switch (item.getItemId()) 
		{
			case R.id.menu_send:
				openSendNoteDialog();
		        break;
			case R.id.menu_police:
    			openChangePoliceDialog();
    			break;
			case R.id.menu_back:
				openChangeBackgroundDialog();
				break;
			default:
				// Returning false for other ids lets the menu event go on to other handlers.
				bResult =  false;
				break;
		}
		
		return bResult;
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}	
	
	/**
	 * Copies the default-charset bytes of the string into a zero-filled 256-byte block and
	 * encrypts it with DES in ECB mode without padding; 256 is a multiple of the 8-byte DES block,
	 * so no padding is needed. DESKeySpec uses the first 8 key bytes. The ciphertext is turned
	 * back into a String with the default charset. Input longer than 256 bytes throws inside the
	 * try, and any exception is logged and yields null.
	 */
	public String encrypt( String strToEnc )
    {    	
    	String strCypher = null;
    	try
    	{
    		// Copy the text into a zero-filled 256-byte block
    		byte[] toEnc = new byte[256];
    		Arrays.fill(toEnc, (byte)0);
    		byte[] alignedPassword = strToEnc.getBytes();
    		for ( int i=0;i<alignedPassword.length;i++)
    			toEnc[i] = alignedPassword[i]; 
    		String strKey = "ENCRYPTION_KEY_PLACEHOLDER";
    		byte[] theKey = strKey.getBytes();
            KeySpec ks = new DESKeySpec(theKey);
            SecretKeyFactory kf = SecretKeyFactory.getInstance("DES");
            SecretKey ky = kf.generateSecret(ks);

            Cipher cf = Cipher.getInstance("DES/ECB/NoPadding");

            cf.init(Cipher.ENCRYPT_MODE, ky);

            byte[] theCph = cf.doFinal(toEnc);
            strCypher = new String(theCph);
    	}
    	catch ( Exception e )
    	{
    		Log.e("Post Me",e.getMessage());
    	}
    	return strCypher;
    }
}
