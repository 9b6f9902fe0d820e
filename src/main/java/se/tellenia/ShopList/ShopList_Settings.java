/*
 * Lets the user edit the server address, port, reconnect interval, user name and password held as
 * static fields on ShopListActivity. Save checks the two numeric fields and writes all values
 * back. It then stores them through SaveIniFileData and sends a fresh login message through
 * ConnectToSrv, while Cancel just closes the screen. SettingsVisible is raised in onCreate and
 * lowered by either button, so other code can see whether this screen is open.
 */
package se.tellenia.ShopList;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class ShopList_Settings extends Activity {
	
	private EditText edSrvIP;
	private EditText edUserName;
	private EditText edPort;
	private EditText edReconnectTimer;
	private EditText edPassword;
	public Button btnSave;
	/**
	 * Static handle to the most recently created instance, set in onCreate.
	 */
	public static ShopList_Settings pss;
	
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    setContentView(R.layout.settings);
	    btnSave = (Button)findViewById(R.id.btnSave);
	    Button btnCancel = (Button)findViewById(R.id.btnCancel);
	    pss = this;

	    edSrvIP = (EditText)findViewById(R.id.edIPAdress);
	    edUserName = (EditText)findViewById(R.id.edUserName);
	    edPassword = (EditText)findViewById(R.id.edPassword);
	    edPort = (EditText)findViewById(R.id.edPort);
	    edReconnectTimer = (EditText)findViewById(R.id.edReconnectTimer);
	    edSrvIP.setText(ShopListActivity.SrvIPAdress);
	    edPort.setText(String.valueOf(ShopListActivity.SrvPort));
	    // ReconnectTimer is kept in milliseconds but edited in whole seconds, e.g. 30000 shows as
	    // 30. Integer division drops any remainder, so 2500 shows as 2.
	    edReconnectTimer.setText(String.valueOf(ShopListActivity.ReconnectTimer / 1000));
	    edUserName.setText(ShopListActivity.UserName);
	    edPassword.setText(ShopListActivity.Password);
	    btnSave.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
	    btnSave.setTextColor(Color.WHITE);
	    btnCancel.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
	    btnCancel.setTextColor(Color.WHITE);
	    ShopListActivity.SettingsVisible = true;
	    btnSave.setEnabled(true);
	    
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					int port, reconnectTimer;
					try {
						port = Integer.parseInt(edPort.getText().toString());
						reconnectTimer = Integer.parseInt(edReconnectTimer.getText().toString()) * 1000;
						// An out-of-range port is thrown as NumberFormatException so it reaches
						// the same message as non-numeric input, and nothing is saved.
						if (port < 0 || port > 65535)
							throw new NumberFormatException();
					} catch (NumberFormatException e) {
						iBox("Ange Port (0-65535) och Återanslutning (sekunder) med siffror!");
						return;
					}
					ShopListActivity.SrvIPAdress = edSrvIP.getText().toString();
					ShopListActivity.SrvPort = port;
					ShopListActivity.UserName = edUserName.getText().toString();
					ShopListActivity.Password = edPassword.getText().toString();
					ShopListActivity.ReconnectTimer = reconnectTimer;
					// The values are stored before the login is sent, and the login reads the same
					// static fields that were just assigned.
					ShopListActivity.shop.SaveIniFileData();
					// Try to login again to server...
					if (ShopListActivity.shop.toggleButton1.isChecked()) 
						ShopListActivity.shop.ConnectToSrv("¤LOGIN:" + ShopListActivity.UserName + 
							ShopListActivity.IMEInumber + ":" + ShopListActivity.Password + ":" + 
							ShopListActivity.IMEInumber + ":LOGIN¤");
					else
						ShopListActivity.shop.ConnectToSrv("¤LOGIN:" + ShopListActivity.UserName + ":" +
								ShopListActivity.Password + ":" + ShopListActivity.IMEInumber + ":LOGIN¤");
					  ShopListActivity.SettingsVisible = false;
					setResult(RESULT_OK);
				    finish();
			}
	    });

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShopListActivity.SettingsVisible = false;
				setResult(RESULT_OK);
			    finish();			
			}
	    });
	}

	/**
	 * Shows Msg in an alert titled Information whose OK button only dismisses it.
	 */
	public void iBox(String Msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Information");
        alertDialog.setMessage(Msg);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {return;} }); 
        alertDialog.show();
	}
}
