/*
 * Shows a read-only info screen built from the static connection and device fields held on
 * ShopListActivity, plus a fixed client version string. The screen closes with RESULT_OK when its
 * one button is pressed.
 */
package se.tellenia.ShopList;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ShopList_About extends Activity {
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    setContentView(R.layout.about);
	    Button btnCancel = (Button)findViewById(R.id.btnCancel);
	    TextView txtVersion = (TextView)findViewById(R.id.txtVersion);
	    TextView txtServerIP = (TextView)findViewById(R.id.txtServerIP);
	    TextView txtServerPort = (TextView)findViewById(R.id.txtServerPort);
	    TextView txtServerVersion = (TextView)findViewById(R.id.txtServerVersion);
	    TextView txtDeviceInfo = (TextView)findViewById(R.id.txtDeviceInfo);
	    TextView txtIMEUnumber = (TextView)findViewById(R.id.txtIMEUnumber);
	    txtIMEUnumber.setText("IMEInummer: " + ShopListActivity.IMEInumber);
	    txtDeviceInfo.setText("Klientinformation: " + ShopListActivity.UserName);
	    txtServerIP.setText("Server IP: " + ShopListActivity.SrvIPAdress);
	    // The client version is a fixed literal here rather than a value read from the package.
	    txtVersion.setText("Version: " + "1.00.0");
	    txtServerPort.setText("Server Port: " + String.valueOf(ShopListActivity.SrvPort));
	    txtServerVersion.setText("Server version: " + ShopListActivity.ServerVersion);
	    
		btnCancel.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
		btnCancel.setTextColor(Color.WHITE);
		// getTextSize returns pixels, so the size is set back in COMPLEX_UNIT_PX to double it
		// exactly, e.g. 20px becomes 40px.
		btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnCancel.getTextSize() * 2);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					// The result carries no data and only reports that the screen closed.
					setResult(RESULT_OK);
				    finish();			
			}
	    });
	}
}
