/*
 * Shows a shopping list held on a TCP server and lets the user tick, add, edit and delete items,
 * sending each action as one colon-separated request line over a fresh socket. Every action goes
 * through ConnectToSrv, which clears the list, stores the request in gstringtosend, shows progress
 * dialog 0 (whose creation starts a ProgressThread) and starts a ClientThread. ClientThread
 * connects, writes the line, reads one reply line and posts messages to handler_. On the UI
 * thread, handler_ stops the progress thread, checks the server version, rebuilds the list or
 * shows errors. Connection settings, list data, the socket and the current instance live in static
 * fields, and settings persist in activity-private SharedPreferences.
 */
package se.tellenia.ShopList;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class ShopListActivity extends ListActivity 
{
	/**
	 * Shared by ClientThread and the UI code; the previous socket is closed and replaced on every
	 * request.
	 */
	public static Socket skt = null;
	
	/**
	 * Set in onCreate and nulled in onDestroy; ProgressThread and ClientThread check it before
	 * posting, so nothing is posted after destruction.
	 */
	public static ShopListActivity shop;
	
	public static String SrvIPAdress;
	public static int SrvPort;
	/**
	 * UserName and Password come from preferences, IMEInumber from the telephony device ID, and
	 * ServerVersion from the version field of a reply.
	 */
	public static String UserName, Password, IMEInumber, ServerVersion;
	/**
	 * Only loaded from and saved back to preferences in the code shown here.
	 */
	public static int ReconnectTimer = 10000;

	  private PrintWriter output = null;
	  private BufferedReader input = null;
	      
	  /**
	   * Written by ConnectToSrv just before a ClientThread starts and read by that thread when it
	   * sends, so a second call made before the send overwrites the pending request.
	   */
	  private static String gstringtosend = "";
	  
	  /**
	   * One row of a RETITEMLIST reply; its five fields are filled in the same order they appear
	   * in the reply.
	   */
	  public class ShopListItem
	  {
		 int ItemNr;
		 String ItemName;
		 boolean Aktiv;
		 int Antal;
		 int ItemType;
	  }
	  
	  /**
	   * Set by the long-click listener before the context menu is built; while it is -1 the
	   * context menu gets no entries.
	   */
	  private int clickedposition = -1;
	  
	  /**
	   * Becomes true after a successful connect; decides whether a later failed connect reports
	   * ConnectionLost or DisbleSettingsSave.
	   */
	  private boolean ConnectSettingsOK = false;
	  
	  /**
	   * These two lists run in parallel: index i in both refers to the same item, and UpdateListan
	   * reads currentshoplist by the list view's row index.
	   */
	  public static List<ShopListItem> currentshoplist;
	  public static List<String> shoplistStr;
	   
	  public static TextView lblInfo = null;
	  
	  public EditText itemnameinput;
	  public Spinner itemtypeinput;
	  /**
	   * The spinner position is sent as the item type number, and ItemType is later used as the
	   * spinner selection, so the order of this array is part of the protocol.
	   */
	  private String shopitemtypes[] = {"Mat","Kylvara","Frysvara","Godis","Leksak","Verktyg","Övrigt"};
	  public Editable editable;
	  
	  public static boolean SettingsVisible = false;
	  
	  /**
	   * DONE and RUNNING are ProgressThread states; the other constants are handler message codes,
	   * so the shared value 1 never meets in the same place.
	   */
	  private static final int DONE = 0;
	  private static final int RUNNING = 1;
	  private static final int EnableSettingsSave = 2;
	  private static final int DisbleSettingsSave = 3;
	  private static final int ConnectionLost = 4;
	  private static final int UpdateProgressbar = 5;
	  private static final int ErrorInTCP = 6;
	  private static final int DataReceivedFromShopListServer = 1;
	  
	  private static final int LeastServerVersion = 1000; //Least server version required, compared with the version string without dots
	  
	  private ProgressDialog progDialog;
	  private ProgressThread progThread;
	  
	  private ListView listView;
	  
	  private int typeBar;
	  /**
	   * ProgressThread ticks every delay ms, counting from maxBarValue down to 0: 200 ticks of 40
	   * ms, so the dialog is removed after roughly 8 seconds if no reply arrives.
	   */
	  private int delay = 40;
	  private int maxBarValue = 200;
	  public ToggleButton toggleButton1;
	  
	  /**
	   * True only on a fresh start without a retained instance, so onPostCreate logs in then but
	   * not after a rotation.
	   */
	  private boolean connectnow = false;
	  	  
	  @Override
	  protected void onPostCreate(Bundle savedInstanceState) 
	  {
		 super.onPostCreate(savedInstanceState);
		 if (SrvIPAdress.contentEquals("0.0.0.0")) {
				lblInfo.setText("Tryck Meny - Inställningar och välj Server och Port.");
		  } else if (UserName.contentEquals("")) {
				lblInfo.setText("Tryck Meny - Inställningar och ställ in Användarnamn.");
		  } else {
    		 if (connectnow == true) {
	    			// When the toggle is checked, the user name field carries UserName directly
	    			// followed by the device ID; every request below uses this same rule.
	    			if (toggleButton1.isChecked()) {
	    				ConnectToSrv("¤LOGIN:" + UserName + IMEInumber + ":" + Password + ":" + IMEInumber + ":LOGIN¤");
	    			} else {
	    				ConnectToSrv("¤LOGIN:" + UserName + ":" + Password + ":" + IMEInumber + ":LOGIN¤");
	    			}
   		 		}
   		} 
	  }
	  
	  /**
	   * Hands the lists and toggle state to the instance recreated after a configuration change;
	   * the skt field of the holder is left unset.
	   */
	  @Override  
	  public Object onRetainNonConfigurationInstance( ) { 
		 ShoppLista retur = new ShoppLista();
		 retur.currentshoplist = ShopListActivity.currentshoplist;
		 retur.shoplistStr = ShopListActivity.shoplistStr;
		 retur.personlig = toggleButton1.isChecked();
		 return retur; 
	  }

	  
	  @Override
	  public void onCreate(Bundle savedInstanceState) 
	  {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.main);
		 shop = this;
		 Button btnSave = (Button)findViewById(R.id.btnSave);
		 Button btnCancel = (Button)findViewById(R.id.btnCancel);
		 Button btnAddItem = (Button)findViewById(R.id.btnAddItem);
		 toggleButton1 = (ToggleButton)findViewById(R.id.toggleButton1);
		 lblInfo = (TextView)findViewById(R.id.textView1);
	  	 toggleButton1.setTextOff("Global");
	  	 toggleButton1.setTextOn("Personlig");
		 btnSave.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
		 btnSave.setTextColor(Color.WHITE);
		 btnCancel.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
		 btnCancel.setTextColor(Color.WHITE);
		 listView = getListView( );
		 registerForContextMenu(listView);
		 
		 TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
	     IMEInumber = telephonyManager.getDeviceId(); 
		    
		 // Defaults apply on first run: port 102, reconnect timer 10000, empty user name and
		 // password.
		 SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
		 SrvIPAdress = settings.getString("ServerIPAdress","0.0.0.0");
		 SrvPort = settings.getInt("ServerPort", 102);
		 ReconnectTimer = settings.getInt("ReconnectTimer", 10000);
		 UserName = settings.getString("UserName", "");
		 Password = settings.getString("Password", "");
		 
		 // The background is chosen once per creation; a rotation recreates the activity, which
		 // then picks the other drawable.
		 int ori = getResources().getConfiguration().orientation;
		 LinearLayout lin = (LinearLayout)findViewById(R.id.LinearLayoutB);
		 Drawable background; 
		 
		 if(ori == Configuration.ORIENTATION_LANDSCAPE){
			  background = getResources().getDrawable(R.drawable.backgroundlandscape);
	      } else {
			  background = getResources().getDrawable(R.drawable.backgroundportrait);
		 }
		 lin.setBackgroundDrawable(background);
		 
		 // Restores from the retained holder only when both saved state and a retained object
		 // exist; otherwise starts with empty lists and lets onPostCreate log in.
		 if (savedInstanceState != null && getLastNonConfigurationInstance() != null)
		 {
			 ShoppLista retur = (ShoppLista) getLastNonConfigurationInstance();
			 shoplistStr = retur.shoplistStr;
		     currentshoplist = retur.currentshoplist;
		     toggleButton1.setChecked(retur.personlig);
			 UpdateListan();
		 } else {
			 currentshoplist = new ArrayList<ShopListItem>();
			 shoplistStr = new ArrayList<String>();
			 connectnow = true;
			 toggleButton1.setChecked(settings.getBoolean("Personlig", false));
		 }
		 
		 // Sends ItemNr and row position for every checked row; unchecked rows are left out. For
		 // example, rows 0 and 2 checked with ItemNr 7 and 9 append "7:0:9:2:" before the closing
		 // marker.
		 btnSave.setOnClickListener(
        new OnClickListener() { 
    	public void onClick (View arg0) { 
    		ListView listView = getListView(); 
    		
    		SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();

    		if (checkedPositions != null) {
    			String stringtosend;
    			if (toggleButton1.isChecked()) {
    				stringtosend = "¤POSTSHOPLIST:" + UserName + IMEInumber + ":" + Password + ":" + IMEInumber + ":";
    			} else {
    				stringtosend = "¤POSTSHOPLIST:" + UserName + ":" + Password + ":" + IMEInumber + ":";
    			}
    			
    			// The row count equals the size of currentshoplist because the adapter is built
    			// from the parallel shoplistStr.
    			int count = listView.getCount();
    			for (int i = 0; i < count; i++) {
    				if (checkedPositions.get(i)) {
    					ShopListItem ps = currentshoplist.get(i);
    					stringtosend = stringtosend + ps.ItemNr + ":" + String.valueOf(i) + ":";
    				}
    			}
    			shop.ConnectToSrv(stringtosend + "POSTSHOPLIST¤");
    		}
    	}
		 });
	  
	   btnAddItem.setOnClickListener(
      new OnClickListener() { 

  	public void onClick (View arg0) { 
  		AlertDialog.Builder builder = new AlertDialog.Builder(shop);
  		
  		builder.setTitle("Ny artikel");
		builder.setMessage("Ange artikelnamn:");
		
		LinearLayout lila1 = new LinearLayout(shop);
		 lila1.setOrientation(LinearLayout.VERTICAL);
		 itemnameinput = new EditText(shop);
		 itemnameinput.setText("");
		 itemtypeinput = new Spinner(shop);
		 ArrayAdapter aa = new ArrayAdapter(shop,android.R.layout.simple_spinner_item,shopitemtypes);
		 aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 itemtypeinput.setAdapter(aa);
		 // New items start at spinner index 1 rather than the first type.
		 itemtypeinput.setSelection(1);
		 lila1.addView(itemnameinput);
		 lila1.addView(itemtypeinput);
		 builder.setView(lila1);

		builder.setPositiveButton("Spara", new DialogInterface.OnClickListener() {
	  			public void onClick(DialogInterface dialog, int which) {
	  	
    			editable = itemnameinput.getText();
    			String aString = editable.toString();
    			
	  			int i = itemtypeinput.getSelectedItemPosition();

    			String stringtosend;
    			if (toggleButton1.isChecked()) {
    				// Fields are user, password, device ID, item name and type index, each
    				// followed by ':'.
    				stringtosend = "¤POSTNEWSHOPITEM:" + UserName + IMEInumber + ":" + Password + ":" + IMEInumber + ":" + aString + ":" + String.valueOf(i) + ":";
    			} else {
    				stringtosend = "¤POSTNEWSHOPITEM:" + UserName + ":" + Password + ":" + IMEInumber + ":" + aString + ":" + String.valueOf(i) + ":";
    			}
    			shop.ConnectToSrv(stringtosend + "POSTNEWSHOPITEM¤");
		  		}});
		builder.setNegativeButton("Avbryt", new DialogInterface.OnClickListener() {
  			public void onClick(DialogInterface dialog, int whichButton) {
  			}             
		});
		
		builder.show();
    	}
		 });    
	  
       // Re-sends LOGIN, which clears the list and reloads it from the server, dropping local
       // ticks that were not saved.
       btnCancel.setOnClickListener(
      new OnClickListener() { 

  	public void onClick (View arg0) { 
  			if (toggleButton1.isChecked()) {
  				ConnectToSrv("¤LOGIN:" + UserName + IMEInumber + ":" + Password + ":" + IMEInumber + ":LOGIN¤");
  			    } else {
  				ConnectToSrv("¤LOGIN:" + UserName + ":" + Password + ":" + IMEInumber + ":LOGIN¤");
  			}
    	}});     
       
       // The toggle state has already changed when this runs, so the login goes out under the
       // newly chosen name form.
       toggleButton1.setOnClickListener(new OnClickListener()
       {
          public void onClick(View arg0)
          {
   			if (toggleButton1.isChecked()) {
   				ConnectToSrv("¤LOGIN:" + UserName + IMEInumber + ":" + Password + ":" + IMEInumber + ":LOGIN¤");
   			    } else {
   				ConnectToSrv("¤LOGIN:" + UserName + ":" + Password + ":" + IMEInumber + ":LOGIN¤");
   			}}});
            
       listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    	   
   		// Stores the row and returns false so the long-click is not consumed and the registered
   		// context menu still opens.
   		public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
   		clickedposition = position; 
   		
   		return false; 
   		}
   		}); 
       }
	  
	  @Override
	  protected void onListItemClick(ListView l, View v, int position, long id)
	  {
	  }
	  
	  @Override
	  public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) 
	  {
	    // Entries are added only for the list view and only after a long-click has set
	    // clickedposition.
	    if (v == listView) {
	    if (clickedposition > -1) { 
		   menu.setHeaderTitle("Välj åtgärd för " + currentshoplist.get(clickedposition).ItemName);
	       menu.add(0, 0, 0, "Redigera");
	       menu.add(0, 1, 1, "Radera");
	    }
	   }}
	  
	  @Override
	  public boolean onContextItemSelected(MenuItem item) 
	  {
	   // Item id 0 is edit; any other id (the menu adds only 1) is delete.
	   int menuItemIndex = item.getItemId();
	   if (menuItemIndex == 0) {
   	 		AlertDialog.Builder builder = new AlertDialog.Builder(shop);
		  		
	   		builder.setTitle("Redigera artikel");
			builder.setMessage("Ange artikelnamn:");
			
			LinearLayout lila1 = new LinearLayout(shop);
			 lila1.setOrientation(LinearLayout.VERTICAL);
			 itemnameinput = new EditText(shop);
			 // Prefilled with the stored name and type of the long-clicked row.
			 itemnameinput.setText(currentshoplist.get(clickedposition).ItemName);
			 itemtypeinput = new Spinner(shop);
			 ArrayAdapter aa = new ArrayAdapter(shop,android.R.layout.simple_spinner_item,shopitemtypes);
			 aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			 itemtypeinput.setAdapter(aa);
			 itemtypeinput.setSelection(currentshoplist.get(clickedposition).ItemType);
			 lila1.addView(itemnameinput);
			 lila1.addView(itemtypeinput);
			 builder.setView(lila1);
	
			builder.setPositiveButton("Spara", 
										new DialogInterface.OnClickListener() 
										{
									public void onClick(DialogInterface dialog, int which) {
					    			editable = itemnameinput.getText();
					    			String aString = editable.toString();
				    				 int i = itemtypeinput.getSelectedItemPosition();
					    			String stringtosend;
					    			if (toggleButton1.isChecked()) {
					    				// Reuses the POSTNEWSHOPITEM command but appends the
					    				// item's ItemNr as an extra field, which the add dialog
					    				// does not send.
					    				stringtosend = "¤POSTNEWSHOPITEM:" + UserName + IMEInumber + ":" + Password + ":" + IMEInumber + ":" + aString + ":" + String.valueOf(i) + ":" + currentshoplist.get(clickedposition).ItemNr + ":";
					    			} else {
					    				stringtosend = "¤POSTNEWSHOPITEM:" + UserName + ":" + Password + ":" + IMEInumber + ":" + aString + ":" + String.valueOf(i) + ":" + currentshoplist.get(clickedposition).ItemNr + ":";
					    			}
					    			shop.ConnectToSrv(stringtosend + "POSTNEWSHOPITEM¤");
			  						}
									});
			builder.setNegativeButton("Avbryt", new DialogInterface.OnClickListener()
													{
			  			public void onClick(DialogInterface dialog, int whichButton) {
			  			}             
											});
			builder.show();
	   } else {
	   		String stringtosend;
	   		if (toggleButton1.isChecked()) {
	   			// The delete request names the item by ItemName, not by ItemNr.
	   			stringtosend = "¤DELETESHOPITEM:" + UserName + IMEInumber + ":" + Password + ":" + IMEInumber + ":" + currentshoplist.get(clickedposition).ItemName + ":";
	   		} else {
	   			stringtosend = "¤DELETESHOPITEM:" + UserName + ":" + Password + ":" + IMEInumber + ":" + currentshoplist.get(clickedposition).ItemName + ":";
	   		}
	   			shop.ConnectToSrv(stringtosend + "DELETESHOPITEM¤");
	   }
	   return true; 
	  } 
	  
     
	  /**
	   * Builds a new multiple-choice adapter on every call and sets each row's check from Aktiv,
	   * reading currentshoplist by row index.
	   */
	  public void UpdateListan() {
		 setListAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_multiple_choice, shoplistStr));
		 
		 listView.setItemsCanFocus(false);
		 listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		 
		 int count = listView.getCount();
		 for(int i = 0; i < count; i++){
          ShopListItem ps = currentshoplist.get(i);
          listView.setItemChecked(i,ps.Aktiv);
         }
	  }
	  
	  /**
	   * Saves settings, nulls shop so background threads stop posting, then closes the socket and
	   * streams.
	   */
	  @Override
	  public void onDestroy() {
		  SaveIniFileData();

		  shop = null;
		  
		  if (skt != null) {
		        	try 
		        	{
						skt.close();
						skt = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
		     }

		  	
		       if (input != null) {
		         	try {
		         		input.close();
		         		input = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
		        }
		        
		        
		  if (output != null) {
		       output.close();
		       output = null;
		       
		       }
		       
		       stop();
		       super.onDestroy();
	    	  }
	  
	  @Override
	  protected void onStop(){
		  super.onStop();
		  }
  
	  public void SaveIniFileData() {
	 		// We need an Editor object to make preference changes.
	 		SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
	 		SharedPreferences.Editor editor = settings.edit();
	    
	 		editor.putString("ServerIPAdress", SrvIPAdress);
	 		editor.putInt("ServerPort", SrvPort);
	 		editor.putInt("ReconnectTimer", ReconnectTimer);
	 		editor.putString("UserName", UserName);
	 		editor.putString("Password", Password);
	 		editor.putBoolean("Personlig", toggleButton1.isChecked());

	 		// commit writes synchronously before onDestroy goes on to close the connection.
	 		editor.commit();
	 	}
	  
		public void stop() {
		}
		    
		@Override
		public boolean onPrepareOptionsMenu(Menu menu)
		{
		  return true;
		}
		    
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
		  MenuInflater inflater = getMenuInflater();
		  inflater.inflate(R.menu.mainmenu, menu);
		  menu.findItem(R.id.settings).setEnabled(true);
		  menu.findItem(R.id.reconnect).setEnabled(true);
		  
		  return true;
		}
 
		
@Override
public boolean onOptionsItemSelected(MenuItem item)
{
	boolean result = true;

  switch (item.getItemId())
  {
     
      case R.id.settings:     
    	// The settings screen is a separate activity; values changed there reach this class
    	// through the static fields.
    	Intent i = new Intent(ShopListActivity.this, ShopList_Settings.class);
   	    startActivity(i);
    	  break;
    	  
     case R.id.reconnect:
    	 if (toggleButton1.isChecked()) {
    		 ConnectToSrv("¤LOGIN:" + UserName + IMEInumber + ":" + Password + ":" + IMEInumber + ":LOGIN¤");
    	 } else {
    		 ConnectToSrv("¤LOGIN:" + UserName + ":" + Password + ":" + IMEInumber + ":LOGIN¤");
    	 }
    	 break;
      case R.id.about:
     	  Intent j = new Intent(ShopListActivity.this, ShopList_About.class);
     	  startActivity(j);
     	  break;
  
     default:
       result = super.onOptionsItemSelected(item);
  }

  return result;
}

/**
 * Returns field number NoOfTuple (0-based) of s split on ch, trimmed, or "" if there are fewer
 * fields. Appending ch makes the last field end in a separator. For example, s "X:5:Milk:1:" with
 * 2 becomes "X:5:Milk:1::"; pos reaches 2 at index 4, the rest "Milk:1::" is cut at ':' and gives
 * "Milk".
 */
public String retrieveText(String s, int NoOfTuple, char ch) {
	  String result = "";
	  String tuple = s + ch;
	  int start = tuple.length();
	  int i;
	  int pos = 0;
	  for (i = 0; i < tuple.length(); i++) {
	    if (pos == NoOfTuple) {
	      start = i;
	      break;
	    }
	    if (tuple.charAt(i) == ch)
	      pos++;
	  }
	  
	  // If the loop ran off the end before reaching the wanted field, start still equals the
	  // length and the empty result is returned.
	  if (start == tuple.length())
	    return result;
	  else result = tuple.substring(start, tuple.length());
	  
	  if (result.indexOf(ch) != -1)
	    result = result.substring(0, result.indexOf(ch));
	  return result.trim();
}
		    
		    
/**
 * Clears the visible list at once, so the list stays empty until a reply arrives. Any running
 * progress thread is stopped first, because showDialog(0) creates a new one. The result is always
 * true.
 */
public boolean ConnectToSrv(String tosend) 
		    {
		       currentshoplist.clear();
		       shoplistStr.clear();
		       UpdateListan();
		       gstringtosend = tosend;  
		       lblInfo.setText("Ansluter...");
		       
		       if ((progThread != null)&&progThread.isAlive()) { 
		    	   		progThread.setState(DONE);
		    	   		progThread.interrupt();
		    	   		}
		    		 
		       // handler_ calls removeDialog(0) on every outcome, so each showDialog(0) goes
		       // through onCreateDialog again and starts a fresh ProgressThread.
		       showDialog(0);
		       return ( ConnectToServer(false) );
		    }

private boolean ConnectToServer(boolean CreateButtons) {
		      
		      // Closes the previous socket before starting the thread; ClientThread closes it
		      // again before replacing it.
		      if ( skt != null)
		        {
		        	try 
		        	{
						skt.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
		        }
		        
		        final Thread cThread = new Thread(new ClientThread());
		        cThread.start();
		        
		        return true;
		}

/**
 * Created on the UI thread, so messages from ClientThread and ProgressThread are handled there.
 * Every reply and error case removes the dialog and stops the progress thread.
 */
public Handler handler_ = new Handler() 
		{
		    @Override
		    public void handleMessage(Message msg) 
		    {  
		      switch ( msg.what )
		      {
		         case DataReceivedFromShopListServer:
		         	removeDialog(0);

		           if (progThread != null) {
			    		progThread.setState(DONE);
			    		progThread.interrupt();
			    	   }
		         	
		        	String incomestring = (String)msg.obj;
		        	String datastring;

		        	int datastringstart;
		        	int datastringend;
		        	
		        	if ( incomestring.contains("¤RETSERVERVERSION:") )
		          {
		        		datastringstart = incomestring.indexOf("¤RETSERVERVERSION:");
		        		datastringend = incomestring.indexOf(":RETSERVERVERSION¤");
		            datastring = incomestring.substring(datastringstart, datastringend + 1);
		            ServerVersion = retrieveText(datastring, 1, ':');
		           
		            String versionnumber = ServerVersion.replace(".","");
		            
		            if (Integer.parseInt(versionnumber) < LeastServerVersion) {
		            	iBox("Fel serverversion: " + ServerVersion + "! Minst " + LeastServerVersion + " behövs.");
		            	try 
		            	{
		            		skt.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
		            	// break leaves the switch, so a reply from a too-old server is not parsed
		            	// for an item list.
		            	break;
		            }
		          }

		        	if ( incomestring.contains("¤RETITEMLIST:") )
		        	{
		        		datastringstart = incomestring.indexOf("¤RETITEMLIST:");
		        		datastringend = incomestring.indexOf(":RETITEMLIST¤");
		        		datastring = incomestring.substring(datastringstart, datastringend + 1);
		        		
		        		currentshoplist.clear();
		        		shoplistStr.clear();
		        		
		        		int i = 0;
		        		while (true) {
		        			// Each item takes five fields starting at field 1, and the loop stops
		        			// at the first empty ItemNr field. For example,
		        			// "¤RETITEMLIST:3:Milk:1:2:0:" gives one item, ItemNr 3, Aktiv true,
		        			// Antal 2, type 0; field 6 is empty, so parsing ends.
		        			if (retrieveText(datastring, ((i*5)+1),':').length() > 0) {
		        				ShopListItem ps = new ShopListItem();

		        				ps.ItemNr = Integer.parseInt(retrieveText(datastring, ((i*5)+1),':'));
		        				ps.ItemName  = retrieveText(datastring, ((i*5)+2),':');
		        				ps.Aktiv = (Integer.parseInt(retrieveText(datastring, ((i*5)+3),':')) == 1);
		        				ps.Antal = Integer.parseInt(retrieveText(datastring, ((i*5)+4),':'));
		        				ps.ItemType = Integer.parseInt(retrieveText(datastring, ((i*5)+5),':'));
		        				currentshoplist.add(ps);
		        				shoplistStr.add(ps.ItemName);
		        	
		        				} else break;
		        			i++;
		        					}
		        			UpdateListan();
		        	}  
		        	
		        	if ( incomestring.contains("ERROR:") )
		        	{
		        		if ( incomestring.contains("ERROR: 001") )
		        		{
		        			lblInfo.setText("Felaktigt användarnamn eller lösen! Tryck Meny - Inställningar och ställ in ett giltigt Användarnamn.");
		        		} else
		        		{
		        			
		        			// Shows the reply text from character index 10 onward.
		        			lblInfo.setText("Servern returnerade följande fel: " + incomestring.substring(10,incomestring.length()));
		        		}
		        		}
		        	
		          break;
		         
		        // Posted by ClientThread right after connecting, before the reply is read, so the
		        // status reads connected while the request is still pending.
		        case EnableSettingsSave:
		         	removeDialog(0);
		        
				  if (progThread != null) {
			    		progThread.setState(DONE);
			    		progThread.interrupt();
			    	   }

		          ConnectSettingsOK = true;
		          lblInfo.setText("Saker att handla: (ansluten)");
		          
		          break;
		          
		         // Posted when a connect fails and no earlier connect in this instance succeeded.
		         case DisbleSettingsSave:
		         	removeDialog(0);
		        
				  if (progThread != null) {
			    		progThread.setState(DONE);
			    		progThread.interrupt();
			    	   }
				  
				  ConnectSettingsOK = false;
		          iBox("Det gick inte att ansluta med de angivna uppgifterna!");
		          lblInfo.setText("Status: Ej ansluten!");
		          
		          break;
				  
		         case ConnectionLost:
		         	removeDialog(0);
		        
				  if (progThread != null) {
			    		progThread.setState(DONE);
			    		progThread.interrupt();
			    	   }
		        
				  ConnectSettingsOK = false;
				  lblInfo.setText("Saker att handla: (ej ansluten)");
				  
		          break;
		          
		         // Each tick sets the progress value; when total reaches 0 the dialog is removed
		         // and the thread stopped, which caps the wait at the countdown length.
		         case UpdateProgressbar:
				  int total = msg.getData().getInt("total");
				  
			   	  if ( progThread != null){
				    progDialog.setProgress(total);
				    if (total <= 0){
				    removeDialog(0);
				    progThread.setState(DONE);
				    progThread.interrupt();
				    	}
				    	}
			 	  break;
		         
		         case ErrorInTCP:
		         	removeDialog(0);

		        	if (progThread != null) {
			    		progThread.setState(DONE);
			    		progThread.interrupt();
			    	   }

		        	// Shows the IOException message from ClientThread as the status text.
		        	String errmsg = msg.getData().getString("ErrorMessage");
		      		lblInfo.setText(errmsg);

		      		break;
		      };
		    };
		};

protected Dialog onCreateDialog(int id) {
			    switch(id) 
			    {
			      case 0:
			        // Case 0 is the dialog ConnectToSrv requests; creating it also starts a
			        // ProgressThread that drives the countdown.
			        progDialog = new ProgressDialog(this);
			        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			        progDialog.setMessage("Uppdaterar...");
			        progThread = new ProgressThread(handler_);
			        progThread.start();
			        return progDialog;
			      
			      case 1:
				        progDialog = new ProgressDialog(this);
				        progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				        progDialog.setMax(maxBarValue);
				        progDialog.setMessage("Dollars in checking account:");
				        progThread = new ProgressThread(handler_);
				        progThread.start();
				        return progDialog;
				        
			      default:
			        return null;
			    }
			};

/**
 * Counts total down once per delay ms and posts each value as UpdateProgressbar. It ends when the
 * state is set to DONE, when interrupted during sleep, or when shop is null.
 */
private class ProgressThread extends Thread {

			    Handler mHandler;
			    int mState;
			    int total;
			   
			  // Constructor with an argument that specifies
			  // Handler on main thread
			  // to which messages will be sent by this thread.

		ProgressThread(Handler h) {
			        mHandler = h;
		}

		public void run() {
			        // run sets RUNNING itself, so a setState(DONE) made before the thread starts
			        // running is overwritten.
			        mState = RUNNING;   
			        total = maxBarValue;
			        
			        while (mState == RUNNING) {
			      // The method Thread.sleep throws an InterruptedException
			      // if Thread.interrupt() were to be issued while
			      // thread is sleeping; the exception must be caught.
			            try {
			      // Control speed of update (but precision of delay not guaranteed)
			                Thread.sleep(delay);
			            } catch (InterruptedException e) {
			                Log.e("ERROR", "Thread was Interrupted");
			                 break;
			            }
			      // Send message (with current value  of  total as data)
			            if (shop != null) {
			            Message msg = mHandler.obtainMessage();
			            Bundle b = new Bundle();
			            b.putInt("total", total);
			            msg.what = UpdateProgressbar;
		       	    	msg.setData(b);
			            mHandler.sendMessage(msg);
			            total--;  // Count towards 0
			            	} else {
			            		break;
			            	}
			        }
		}
		      
			// Set current state of thread (use state=0 to stop thread)
		public void setState(int state) {
			        mState = state;
		}
}



/**
 * Holder passed from onRetainNonConfigurationInstance to the next instance's onCreate.
 */
public class ShoppLista {
	List<ShopListItem> currentshoplist;
	List<String> shoplistStr;
	boolean personlig;
	Socket skt;
}

/**
 * The OK handler is empty; pressing it only dismisses the dialog.
 */
private void iBox(String msg)
{
	//Pop up a message box
    AlertDialog alertDialog;
    
	alertDialog = new AlertDialog.Builder(this).create();
	alertDialog.setTitle("Information");
	alertDialog.setMessage(msg);
	alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		} });
    alertDialog.show();  
}

    /**
     * Handles one request per connection. It closes the old socket, connects with a 4000 ms
     * timeout, opens ISO-8859-1 streams, sends gstringtosend as one line, and posts the single
     * reply line or an error to handler_.
     */
    private class ClientThread implements Runnable 
    {
    	public void run()
    	{
    		if ( skt != null)
    		{
    			try {
    				skt.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}

    		SocketAddress sockaddr = new InetSocketAddress(SrvIPAdress, SrvPort);
            skt = new Socket();

            try {
				// A failed connect is only logged; isConnected below then picks the failure
				// message.
				skt.connect(sockaddr, 4000);
			} catch (IOException e) {
				e.printStackTrace();
			}

          if (skt.isConnected()) {
        	  handler_.sendMessage(Message.obtain(handler_, ShopListActivity.EnableSettingsSave, null));

        	  try {
        		  skt.setKeepAlive(false);
			} catch (SocketException e1) {
				e1.printStackTrace();
			}
          
        	  try {
        		  // Reads wait at most 10000 ms; a timeout raises SocketTimeoutException and is
        		  // reported as ConnectionLost.
        		  skt.setSoTimeout(10000);
			} catch (SocketException e2) {
				e2.printStackTrace();
			}
        
        	  if (output != null) {
        		  output.close();
        	  }
          
        	  try {
        		  // Reading and writing both use ISO-8859-1, so every character maps to one byte
        		  // in each direction.
        		  output = new PrintWriter( new OutputStreamWriter(skt.getOutputStream(), "ISO-8859-1" ) );
        	  } catch (UnsupportedEncodingException e1) {
        		  e1.printStackTrace();
        	  } catch (IOException e1) {
        		  e1.printStackTrace();
        	  }
        	
        	  if (input != null) {
        		  try {
        			  input.close();
        		  } catch (IOException e1) {
        			  e1.printStackTrace();
        		  }
        	  }
          
        	  try {
        		  input = new BufferedReader( new InputStreamReader( skt.getInputStream(), "ISO-8859-1" ) );
        	  } catch (UnsupportedEncodingException e) {
        		  e.printStackTrace();
        	  } catch (IOException e) {
        		  e.printStackTrace();
        	  }	
        	
        	  // The request ends with a line break from println, and the server's reply is read as
        	  // exactly one line.
        	  output.println( gstringtosend );
        	  output.flush();
        	  
        	  try {
        		  String incomestring;
        		  incomestring = input.readLine();
        		
        		  if ( shop != null) {
        			  // A null line means the server closed the stream without a reply, which is
        			  // reported as ConnectionLost.
        			  if (incomestring != null) {
        				  handler_.sendMessage(Message.obtain(handler_, ShopListActivity.DataReceivedFromShopListServer, incomestring));
        			  }  else { 
        				  handler_.sendMessage(Message.obtain(handler_, ShopListActivity.ConnectionLost, null));
        			  }
        		  }
        	  } catch ( SocketTimeoutException e ) {
        		  if ( shop != null)
        			  handler_.sendMessage(Message.obtain(handler_, ShopListActivity.ConnectionLost, null));
        		  } catch ( IOException e) {
        			  e.printStackTrace();


        			  if ( shop != null)
        			  {
        				  Message msg = handler_.obtainMessage();
        				  Bundle b = new Bundle();
        				  b.putString("ErrorMessage", e.getMessage());      		  
        				  msg.what = ErrorInTCP;
        				  msg.setData(b);
        				  handler_.sendMessage(msg);
        			  }
        		  }
        	  } else {
        		  // Picks the message by whether an earlier connect in this instance succeeded.
        		  if (ConnectSettingsOK) {
        			  handler_.sendMessage(Message.obtain(handler_, ConnectionLost, null));
        		  } else	{
        			  handler_.sendMessage(Message.obtain(handler_, DisbleSettingsSave, null));
        		  	}
        	  }
    	}
}

}
