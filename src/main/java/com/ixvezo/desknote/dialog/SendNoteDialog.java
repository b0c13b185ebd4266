/*
 * Offers a spinner of send methods and, on the positive button, hands the note text passed at
 * construction to another app by starting an intent: position 0 builds an SMS view intent and
 * position 1 an email send intent. Either button dismisses the dialog afterwards.
 */
package com.ixvezo.desknote.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.ixvezo.desknote.R;

public class SendNoteDialog extends AlertDialog implements android.content.DialogInterface.OnClickListener
{		
	Spinner SpSendTypes;
	Context context;
	String strText;
	
	public SendNoteDialog( Context context, String strText ) 
	{
        super(context);        
        
        this.context = context;     
        this.strText = strText;
        
        Resources res = context.getResources();
		setTitle(res.getText(R.string.send_via));        
		setButton(AlertDialog.BUTTON_POSITIVE,res.getText(android.R.string.yes),this);
		setButton(AlertDialog.BUTTON_NEGATIVE,res.getText(android.R.string.cancel),this);
		
		LayoutInflater inflater = LayoutInflater.from (context);
		View dialoglayout = inflater.inflate(R.layout.dialog_send_note, null);
		setView(dialoglayout);
		
		// Spinner
		SpSendTypes = (Spinner) dialoglayout.findViewById(R.id.SpSendTypes);
		
		ArrayAdapter<CharSequence> arList = ArrayAdapter.createFromResource(context, R.array.TxtSendTypes, android.R.layout.simple_spinner_item);
		arList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SpSendTypes.setAdapter(arList);
		// Position 0, the SMS choice, is preselected.
		SpSendTypes.setSelection(0);
	}
	
	public boolean sendPostit()
	{
		boolean bSend = true;
		// Positions follow the order of the TxtSendTypes array; any other position, including no
		// selection, leaves bSend false and starts nothing.
		switch ( SpSendTypes.getSelectedItemPosition() ) {
			case 0:
	            // Send SMS
				Intent smsIntent = new Intent(Intent.ACTION_VIEW);
				// The sms_body extra carries the note text to the messaging app that handles this
				// type.
				smsIntent.putExtra("sms_body",strText);
				smsIntent.setType("vnd.android-dir/mms-sms");
				context.startActivity(smsIntent);				
			    break;
			case 1:	
				// Send Email
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, strText);
				// The message/rfc822 type directs the send intent to apps that handle email.
				sendIntent.setType("message/rfc822");
				context.startActivity(sendIntent);
				break;
			default:
				bSend = false;				    
				break;
		}
		return bSend;
	}

	public void onClick(DialogInterface dialog, int which) 
	{
		switch ( which ) {
			case AlertDialog.BUTTON_POSITIVE:
				// The boolean result is not checked; the dialog closes either way.
				sendPostit();
				break;
		}
		dismiss();
	}
}
