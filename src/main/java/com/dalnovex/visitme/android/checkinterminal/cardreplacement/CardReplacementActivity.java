/*
 * Drives the kiosk screen where a host gets a replacement access card. onResume loads the host for
 * the session id carried by the Intent, and the create button starts assignAccessCardToHost. That
 * method either reads a card through CardDispenserManager directly or first opens a WebSocket,
 * whose onOpen continues with the step chosen by CURRENT_WEBSOCKET_COMMAND. Socket callbacks run
 * off the UI thread and hand their work to runOnUiThread, and server messages such as
 * encoding_finished or errors end the flow through showMessageAndBackToHome. Host fields gathered
 * by setUiElements are later sent with encoded data by websocketExternalEncodingMiddle, which also
 * moves the on-screen highlight from step 1 to step 2.
 */
package com.dalnovex.visitme.android.checkinterminal.cardreplacement;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.AppPreferences;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.Base64Helper;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.apphelper.PermissionRequestor;
import com.dalnovex.visitme.android.checkinterminal.components.Border;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;
import com.dalnovex.visitme.android.checkinterminal.services.ServerManager;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserManager;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserSettings;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserType;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;
import com.dalnovex.visitme.android.checkinterminal.websocket.models.HostData;
import com.dalnovex.visitme.android.checkinterminal.websocket.models.WebSocketMessage;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import pl.droidsonroids.gif.GifImageView;

public class CardReplacementActivity extends WorkflowActivity 
{		
    private AppPreferences appPreferences;
    private ServerManager sManager;    
    private GifImageView gifKioskGiveCard;
        	
	
	/**
	 * Built when the activity object is created, with the activity itself as context;
	 * initVariables replaces it on every onResume, and onStop and onDestroy set it to null.
	 */
	private CardDispenserManager cardDispenser = new CardDispenserManager(CardReplacementActivity.this, CardDispenserType.CardDispenser310N, ApplicationSingelton.getInstance().getCardDispenserCardReplacementSettings(CardReplacementActivity.this));
	/**
	 * Passed as the millisecond argument of readFromBackDispenseAccessCardReplacementHost on both
	 * the direct and the external-socket paths, giving 10 000 ms, or 10 seconds.
	 */
	private int timeCountInMilliSeconds = 10000; 
	
	//WebSocket
	private volatile WebSocketClient mWebSocketClient;
	/**
	 * Message kept while the socket was not open. onOpen sends it for the "magtek_write" command.
	 */
	private volatile String pendingWebSocketMessage;
	/**
	 * Empty until the server sends a successful "conn_id" action; sendWebSocketMessage stamps it
	 * as the sender, so messages sent before then carry an empty sender.
	 */
	private String CONN_ID = "";
	/**
	 * Host details filled by setUiElements and packed into HostData by
	 * websocketExternalEncodingMiddle; each keeps "" when its key is absent from the JSON.
	 */
	private String firstname = "";
	private String lastname = "";	
	private String poNumber = "";
	private String adUser = "";
	private String email = "";
	/**
	 * Decides what onOpen does once the socket connects and which branch onError takes; it holds
	 * "init_websocket", "init_websocket_external" or "magtek_write", and starts as "".
	 */
	private String CURRENT_WEBSOCKET_COMMAND = "";
	
	/**
	 * ARGB colour string: alpha 0x99 (153 of 255, about 60%) over black, used to shade a step that
	 * is not active.
	 */
	private String greyedOutTransparancy = "#99000000";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before transFormComponents, because the theme calls look
        // views up by id.
        setContentView(R.layout.card_replacement);       
        transFormComponents();
    }
    
    /**
     * Each theme call pairs a view id with a theme key string and a ComponentType, covering the
     * title, three buttons and the background.
     */
    public void transFormComponents()
    {
    	//Check for current ui, to get the right theme xml, sets to current UI to singelton
    	ApplicationSingelton.getInstance().setCurrentUI(this.getClass().getSimpleName(), getApplicationContext());    
        ApplicationSingelton.getInstance().changeThemeColor (this, R.id.lblCreateNewAccessCard, "lblCreateNewAccessCard", ComponentType.TEXT_VIEW_TOP);	    
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnCardReplacementCreateCard, "btnCardReplacementCrateCard", ComponentType.BUTTON_NEXT);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnBack, "btnBack", ComponentType.BUTTON_BACK);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnCancel, "btnCancel", ComponentType.BUTTON_CANCEL);
	     
	    ApplicationSingelton.getInstance().changeThemeColor(this, R.id.background, "background", ComponentType.BACKGROUND);
    }
    
    /**
     * Runs on every onResume, so each return to the screen gets a new ServerManager, preferences
     * and dispenser manager, replacing the ones from the previous pass.
     */
    public void initVariables()
    {    	    	
    	sManager = new ServerManager(this);
    	appPreferences = new AppPreferences(getApplicationContext());    
    	// This replaces the manager built at field initialisation, this time with settings read
    	// through the application context.
    	cardDispenser = new CardDispenserManager(CardReplacementActivity.this, CardDispenserType.CardDispenser310N, ApplicationSingelton.getInstance().getCardDispenserCardReplacementSettings(getApplicationContext()));
    	gifKioskGiveCard = (GifImageView) findViewById(R.id.gifCardReplacementAnimation);
    }
       
    /**
     * Order matters: the header is built and initVariables has created sManager before the host
     * lookup below uses it.
     */
    public void onResume() 
	{	        
    	super.onResume();        
    	hideToolbar();
        HeaderBuilder.buildHeader(CardReplacementActivity.this);
    	initVariables();
    	
    	// The starting Intent must carry extras; if the "session_id" key is missing, getString
    	// yields null and that null is passed to the lookup.
    	String sessionId = this.getIntent().getExtras().getString("session_id"); 
    	
		try {
			// On a ServerException the screen returns home with a message.
			sManager.getHostBySessionId(sessionId);
		} catch (ServerException e) {
			showMessageAndBackToHome("<center><br><font class=\"welcome-text-small-bold\" ><br>The host data could not be loaded <br><br>Please try at a later time again</font><br></center>");
			
		}    	
	}    
       
    /**
     * Stops any dispenser read still running before dropping the reference, so the reader does not
     * outlive the screen.
     */
    public void onDestroy() 
    {
        super.onDestroy();        
        
        if(cardDispenser != null)
        {
        	cardDispenser.interrupReading();
        	cardDispenser = null;
        }
        if(gifKioskGiveCard != null)
        {
        	gifKioskGiveCard = null;
        }            	
    }
      
    public void onStart() 
    {
        super.onStart();  
    }
     
    /**
     * Closing the socket here means a later visit builds or reconnects a client through
     * connectWebSocket; the onClose callback also clears the field.
     */
    public void onStop() 
    {
        super.onStop();
        if(cardDispenser != null)
        {
        	cardDispenser = null;
        }
        
        if(mWebSocketClient != null)
        {
        	mWebSocketClient.close();
        	mWebSocketClient = null;
        }
        
    }
    
    /**
     * Back and Cancel both only open the cancel dialog, so leaving this screen always goes through
     * that confirmation.
     */
    public void onButtonClick(View view)
	    {
		    switch (view.getId())
		    {
			    case R.id.btnBack:
			    	showCancelDialogBox();
			    	break;
			    case R.id.btnCancel:
			    	showCancelDialogBox();
			    	break;
			    // The create button is hidden before the card flow starts, which keeps a second
			    // tap from starting a second read; only a ServerException on the direct path shows
			    // it again.
			    case R.id.btnCardReplacementCreateCard:
			    	((Button)findViewById(R.id.btnCardReplacementCreateCard)).setVisibility(View.GONE);
			    	((LinearLayout)findViewById(R.id.llKioskInstructions)).setVisibility(View.VISIBLE);
			    	assignAccessCardToHost();
			    	break;
			 }
    }
    //Override to stop the reading running at background
    public void cancelClickedBackHome()
    {
    	// Interrupts a running dispenser read but leaves the field set; onStop clears it once
    	// WelcomeActivity covers this screen.
    	if(cardDispenser != null)
        {
        	cardDispenser.interrupReading();
        }
        
    	Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
		//Clear top in backstack so, all activities above this are removed!
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Start the activity
		startActivity(intent);
    }
        
    /**
     * Checks run in a fixed order (dispenser active, then permission, then reader type), and the
     * first failing check shows its own error dialog.
     */
    public void assignAccessCardToHost(){
    	CardDispenserSettings cardDispenserSettings = ApplicationSingelton.getInstance().getCardDispenserCardReplacementSettings(CardReplacementActivity.this);
		if(cardDispenserSettings.isActive())
		{
			if(PermissionRequestor.hasCardDispenserPermission(getApplicationContext()))
			{
				// "web_socket" and "web_socket_external" only open the socket; the real work
				// happens in onOpen through the command stored here. Any other reader type reads
				// from the dispenser at once.
				if(cardDispenserSettings.getCardReaderType().equals("web_socket"))
				{
					CURRENT_WEBSOCKET_COMMAND = "init_websocket";
					connectWebSocket();
				}
				else if(cardDispenserSettings.getCardReaderType().equals("web_socket_external"))
				{
					CURRENT_WEBSOCKET_COMMAND = "init_websocket_external";
					connectWebSocket();
				}
				else
				{
					// A ServerException re-shows the create button so the host can try again,
					// while the instructions panel stays visible.
					try {
						cardDispenser.readFromBackDispenseAccessCardReplacementHost(timeCountInMilliSeconds);
					} catch (ServerException e1) {			
						e1.printStackTrace();
						((Button)findViewById(R.id.btnCardReplacementCreateCard)).setVisibility(View.VISIBLE);
						showErrorDialogBox("The card could not be read from the card dispenser !");
					}
				}
			}
			else
			{
				showErrorDialogBox("The application does not has the proper card dispenser permissions !");
			}
		}
		else
		{
			showErrorDialogBox("The card dispenser is not activated !");
		}
    }
	
	/**
	 * Called on the UI thread from onOpen for "init_websocket". It drives the dispenser hardware
	 * step by step and sends the write message only when every step succeeded.
	 */
	private void iniWebsocketDone()
	{		
		//Create a card dispenser item !
		CardDispenserSettings cardDispenserSettings = ApplicationSingelton.getInstance().getCardDispenserCardReplacementSettings(CardReplacementActivity.this);
		// A separate dispenser object from the factory, with the card-replacement settings; it is
		// not the cardDispenser field.
		CardDispenser cardDispenserN310e = CardDispenserFactory.getCardDispenser(CardDispenserType.CardDispenser310N, CardReplacementActivity.this, cardDispenserSettings);		
		
		//stacker_position, has to be from the card holder to the dispenser
    	try {    		
    		// The stacker move must come before the front eject, since the card has to reach the
    		// dispenser before it can be pushed out.
    		cardDispenserN310e.getCardFromStacker(); //Stacker move from card holder till dispenser and back
    		cardDispenserN310e.ejectCardToFront();// Move from the dispenser dispenser till outside
    		//stacker_position, has to be from holding world outside till the dispenser    		
    		
    		while(!cardDispenserN310e.readyToActivateInserCard(CardReplacementActivity.this))
    		{
    			// The body only logs; the while re-polls readyToActivateInserCard with no delay
    			// until it returns true, and an exception thrown while polling goes to the catch
    			// below.
    			Log.i("", "");    		
    		}		
    	} catch (CardDispenserException e1) {
			e1.printStackTrace();
			// After a dispenser failure the method returns here, so no write message reaches the
			// socket.
			showMessageAndBackToHome("<center><br><font class=\"welcome-text-small-bold\" ><br>The card could not be prepared by the card dispenser <br><br>Please try at a later time again</font><br></center>");
			return;
		}	
    	
		// Reached only when all dispenser steps succeeded, because the catch returns.
		sendWebSocketMessage("123456");
	}
	
	/**
	 * Called on the UI thread from onOpen for "init_websocket_external". It starts the same
	 * dispenser read as the direct path, but a ServerException is only printed: no dialog appears
	 * and the create button stays hidden.
	 */
	private void iniWebsocketExternalDone()
	{
		try {
			cardDispenser.readFromBackDispenseAccessCardReplacementHost(timeCountInMilliSeconds);
		} catch (ServerException e) {			
			e.printStackTrace();
		}
	}
       
    /**
     * "entityId" is required: getInt throws a JSONException if it is missing, so no field is set,
     * nothing is stored and step 1 is not highlighted. The other five keys are optional.
     */
    public void setUiElements(JSONObject data)
    {    	
    	try {    		
    	        
    		Integer entityId = data.getInt("entityId");    		
    		
    		//poNumber,firstname,lastname,adUser,email
    		
    		if(data.has("poNumber"))
	        {
    			this.poNumber = data.getString("poNumber");
	        }
    		if(data.has("adUser"))
	        {
    			this.adUser = data.getString("adUser");
	        }
    		if(data.has("email"))
	        {
    			this.email = data.getString("email");
	        }
    		if(data.has("firstname"))
	        {
    			this.firstname = data.getString("firstname");
	        }
    		if(data.has("lastname"))
	        {
    			this.lastname = data.getString("lastname");
	        }   		
    		
    		//Set host information in local pref
    		appPreferences.setIntPrefs("KEY_CARD_REPLACEMENT_HOST_ENTITY_ID_ACCESS_CARD", entityId);
    		
    		// Highlighting step 1 happens only after the entity id is stored in preferences, so a
    		// highlighted step implies a saved host id.
    		activateRightTakeCard();
    		
		}
        catch (JSONException e) {			
			e.printStackTrace();
		}    	    	
    }
    
    private void connectWebSocket() {
    	
    	URI uri = null;    	
		try {
			String ip =  ApplicationSingelton.getInstance().getCardDispenserCardReplacementSettings(getApplicationContext()).getWebSocketIp();
			
			uri = new URI("ws://"+ip);
		} catch (URISyntaxException e) {			
			ApplicationSingelton.getInstance().logException(e);
		}
        if(mWebSocketClient != null)//Open websocket
        {
	        if(!mWebSocketClient.isOpen())
	        {	        	    	
		        mWebSocketClient.reconnect();
	        }
	        
        }
        else if(uri == null)
        {
        	// Reached only when there is no client and the URI could not be parsed; the message is
        	// posted to the UI thread before returning home.
        	runOnUiThread(new Runnable() {
        	    @Override
        	    public void run() {
        	    	showMessageAndBackToHome("<center><br><font class=\"welcome-text-small-bold\" ><br>Something went wrong during the websocket connection <br><br>Please try at a later time again</font><br></center>");
        	    }
        	});
        }
        else
        {
	         // The callbacks below run on the socket library's thread, so every UI change inside
	         // them goes through runOnUiThread.
	         mWebSocketClient = new WebSocketClient(uri) {
	            @Override
	            public void onOpen(ServerHandshake serverHandshake) {
	            		// The greeting is sent first on every open, and only then is the stored
	            		// command acted on.
	            		Log.i("Websocket", "Opened");	     	    		     	    	     	    		     	    		     	    		
		    		WebSocketMessage webSocketMessage = new WebSocketMessage(true, "open", "Hello from " + Build.MANUFACTURER + " " + Build.MODEL);
		    		send(webSocketMessage.toJSONObject().toString());
			    	    	
		    		// The init steps are posted to the UI thread because they touch views and
		    		// start dispenser work.
		    		if(CURRENT_WEBSOCKET_COMMAND.equals("init_websocket"))
		    		{
		    			runOnUiThread(new Runnable() {
		    			    @Override
		    			    public void run() {		    	
		    			    	iniWebsocketDone();
		    			    }
		    			});
		    		}
		    		else if(CURRENT_WEBSOCKET_COMMAND.equals("init_websocket_external"))
		    		{
		    			runOnUiThread(new Runnable() {
		    			    @Override
		    			    public void run() {		    	
		    			    	iniWebsocketExternalDone();
		    			    }
		    			});
		    		}
		    		else if(CURRENT_WEBSOCKET_COMMAND.equals("magtek_write"))
		    		{
		    			// A message queued while the socket was not open is sent now.
		    			String pending = pendingWebSocketMessage;
		    			// Read-and-clear: the field is emptied before sending, so a queued message
		    			// goes out at most once even if onOpen runs again.
		    			pendingWebSocketMessage = null;
		    			if(pending != null)
		    			{
		    				send(pending);
		    			}
		    		}
		    		else
		    		{
		    			runOnUiThread(new Runnable() {
		    			    @Override
		    			    public void run() {
		    			    	showErrorDialogBox("Something went wrong during the websocket connection");
		    			    }
		    			});
		    		}
	            }
	
	            // Parsing and branching happen on the UI thread. All four keys success, action,
	            // data and message must be present: getBoolean or getString throws a
	            // JSONException, so a message missing any of them is only printed and otherwise
	            // ignored.
	            @Override
	            public void onMessage(final String s) {
		            	runOnUiThread(new Runnable() {
		    			    @Override
		    			    public void run() {
		    			    		Log.i("", s);
		    			    	
		    			    		JSONTokener parser = new JSONTokener(s);
		    		    	    	JSONObject receivedJsonObject;
		    			    			try
		    		    	    	{
		    		    	    		receivedJsonObject = new JSONObject(parser);	
		    		    	    		Boolean success =  receivedJsonObject.getBoolean("success");
		    		    	    		String action = receivedJsonObject.getString("action");
		    		    	    		String data = receivedJsonObject.getString("data");
		    		    	    		String message = receivedJsonObject.getString("message");    		    	    		
		    		    	    		    		    	    		
		    		    	    		if(success)
		    		    	    		{    		    	    		
		    		    	    			// The connection id from the server is kept for the
		    		    	    			// sender field of later writes; success actions other
		    		    	    			// than the ones tested here are ignored.
		    		    	    			if(action.equals("conn_id"))
		    		        	    		{
		    		        	    			CONN_ID = data;
		    		        	    		}
		    		    	    			else if(action.equals("passport_image"))
		    		        	    		{
		    		        	    			((ImageView)findViewById(R.id.imageView)).setImageBitmap(Base64Helper.base64ToBitmap(data, getApplicationContext()));
		    		        	    		}
		    		    	    			else if(action.equals("magtek_encoding_initiated"))
		    		    	    			{
		    		    	    				// This success message is passed as plain text,
		    		    	    				// unlike "encoding_finished", which is wrapped in
		    		    	    				// the HTML used by the other home messages.
		    		    	    				showMessageAndBackToHome("You are all set");
		    		    	    			}
		    		    	    			else if(action.equals("encoding_started"))
		    		    	    			{
		    		    	    				System.out.println("skip");
		    		    	    			}
		    		    	    			else if(action.equals("encoding_finished"))
		    		    	    			{
		    		    	    				showMessageAndBackToHome("<center><br><font class=\"welcome-text-small-bold\" >You are all set</font><br></center>");
		    		    	    			}
		    		    	    		}
		    		    	    		else
		    		    	    		{	    		    		    	    		
		    		    	    			//If the message contains no class, reformat it	    		    	    		
		    		    	    			if(!TextUtils.isEmpty(message) && !message.contains("class"))
		    		        	    		{
		    		        	    			// Example: a failure message "Card jam" becomes
		    		        	    			// "<center><br><font
		    		        	    			// class=\"welcome-text-small-bold\" >Card
		    		        	    			// jam</font><br></center>". A message already
		    		        	    			// containing "class" is passed on unchanged.
		    		        	    			message = "<center><br><font class=\"welcome-text-small-bold\" >"+ message +"</font><br></center>";	
		    		        	    		}
		    		    	    			
		    		    	    			// An "error" action sends the host home even when the
		    		    	    			// message is empty; "open" is ignored, and any other
		    		    	    			// failure shows its message or "Something wrong" when
		    		    	    			// none was given.
		    		    	    			if(action.equals("error"))
		    		        	    		{
		    		    	    				showMessageAndBackToHome(message);
		    		        	    		}
		    		    	    			else if(action.equals("open"))
		    		        	    		{
		    		        	    			System.out.println("skip");
		    		        	    		}	    		    	    			
		    		        	    		else if(!TextUtils.isEmpty(message))
		    		        	    		{
		    		        	    			showMessageAndBackToHome(message);
		    		        	    		}	    	
		    		        	    		else
		    		        	    		{
		    		        	    			showMessageAndBackToHome("Something wrong");
		    		        	    		}    		    	    			
		    		    	    		}
		    		    				    		    	    		
		    		    			}
		    			    		catch(JSONException ex)
		    			    		{
		    			    			ex.printStackTrace();
		    			    		}    		    	    	    		    	
		    			    }
		    			});		    		
	            }
	            
	            // Binary frames carry the same JSON as text frames, but only "passport_image" and
	            // "encoding_finished" are handled, and there is no "success" check here.
	            @Override
	            public void onMessage(final ByteBuffer messageBuffer) {
	            	
	            	runOnUiThread(new Runnable() {
	    			    @Override
	    			    public void run() {
	    			    		Log.i("", "onMessage ByteBuffer triggered");
    			    			
	    			    		byte[] bytes;
	    			    		
	    			    		// With a backing array the whole array is taken as-is. Otherwise
	    			    		// rewind moves to position 0 so that every byte up to the limit is
	    			    		// copied before UTF-8 decoding.
	    			    		if(messageBuffer.hasArray())
	    			    		{
	    			    			bytes = messageBuffer.array();	    			    			
	    			    			
	    			    		}
	    			    		else
	    			    		{
	    			    			messageBuffer.rewind();
	    				            bytes = new byte[messageBuffer.remaining()];
	    				            messageBuffer.get(bytes);
	    			    		} 	
	    			    		
	    			    		String s = new String(bytes, Charset.forName("UTF-8"));		        	    	
	    	    		    	JSONTokener parser = new JSONTokener(s);
	    	    		    	JSONObject receivedJsonObject;
	    	    		    			try
	    	    		    			{
	    	    		    				receivedJsonObject = new JSONObject(parser);	    	    		    				
	    	    		    				String action = receivedJsonObject.getString("action");
	    	    		    	    		String data = receivedJsonObject.getString("data");	    
	    	    		    	    		if(action.equals("passport_image"))
	        		    	    		{
	        		    	    			((ImageView)findViewById(R.id.imageView)).setImageBitmap(Base64Helper.base64ToBitmap(data, getApplicationContext()));	        		    	    			
	        		    	    		}
	        		    	    		else if(action.equals("encoding_finished"))
	        		    	    		{
	        		    	    			showMessageAndBackToHome("<center><br><font class=\"welcome-text-small-bold\" >You are all set</font><br></center>");	        		    	    			
	        		    	    		}	    	    		    	    		
	    	    		    			}
	    	    		    			catch(JSONException ex)
	    	    		    			{
	    	    		    				ex.printStackTrace();
	    	    		    			}
	    	    		    		
	    			    }
	    			});
	            	    	            	            	         
	            }
	
	            @Override
	            public void onClose(int i, String s, boolean b) {
	        		Log.i("Websocket", "Closed " + s);
	        		// Clearing the field makes the next connectWebSocket or sendWebSocketMessage
	        		// build a new client instead of reconnecting this one.
	        		mWebSocketClient = null;
	            }
	
	            // Every socket error is logged, and the branches below all show the same message
	            // and return home, whatever the current command.
	            @Override
	            public void onError(Exception e) {
	        		e.printStackTrace();
	        		Log.i("Websocket", "Error " + e.getMessage());
	        		ApplicationSingelton.getInstance().logException(e);
	        		
	        		runOnUiThread(new Runnable() {
	    			    @Override
	    			    public void run() {	    			    	
	    			    		Log.i("", "onMessage ByteBuffer triggered");	    	    		    	    		    	    		    	    		    	    		    	    		    	    		    	 
	    		         
	    		         if(CURRENT_WEBSOCKET_COMMAND.equals("init_websocket"))
	    		         {
	    		        	 showMessageAndBackToHome("<center><br><font class=\"welcome-text-small-bold\" ><br>Something went wrong during the websocket connection <br><br>Please try at a later time again</font><br></center>");
	    		         }
	    		         else if(CURRENT_WEBSOCKET_COMMAND.equals("init_websocket_external"))
	    		         {		    
	    		        	 showMessageAndBackToHome("<center><br><font class=\"welcome-text-small-bold\" ><br>Something went wrong during the websocket connection <br><br>Please try at a later time again</font><br></center>");
	    		        	 
	    		         }
	    		         else
	    		         {
	    		        	 showMessageAndBackToHome("<center><br><font class=\"welcome-text-small-bold\" ><br>Something went wrong during the websocket connection <br><br>Please try at a later time again</font><br></center>");
	    		         }    		        
	    			    }
	    			});    			
	    			
	            }
	        };
	        
	        // connect is asynchronous: it returns at once, and the result arrives later through
	        // onOpen or onError. Only exceptions thrown by the call itself are caught and logged
	        // here.
	        try{
	        	mWebSocketClient.connect();
	        }
	        catch(Exception ex)
	        {
	        	ApplicationSingelton.getInstance().logException(ex);
	        }	        
    	}
   }
			
	/**
	 * Sends a "magtek_write" message stamped with CONN_ID. An open socket sends it at once; a
	 * socket that is not open keeps it in pendingWebSocketMessage and reconnects, and onOpen sends
	 * it after that. A newer call overwrites an earlier pending message.
	 */
	public void sendWebSocketMessage(String message)
	{
		if(mWebSocketClient == null)
		{
			connectWebSocket();
		}
		
		// Set before any reconnect below, so the onOpen that follows takes the "magtek_write"
		// branch and sends the pending message.
		CURRENT_WEBSOCKET_COMMAND = "magtek_write";
    		
		WebSocketMessage webSocketMessage = new WebSocketMessage(true, "magtek_write", message, message);    	    		
	    webSocketMessage.setFrom(CONN_ID);    		
		 	    		
		try
		{	
			String webSocketMessageJson = webSocketMessage.toJSONObject().toString();		    	    	    	    	
		    // A local copy is used because onClose can set the field to null on the socket thread
		    // between the checks below.
		    WebSocketClient client = mWebSocketClient;
		    if(client != null)//Open websocket
		    {
		        if(client.isOpen())
		        {	        	    	
		        	if(!TextUtils.isEmpty(webSocketMessageJson))
			        {
			        	client.send(webSocketMessageJson);		        	
			        }		        
		        }
		        else
		        {
		        	// reconnect is asynchronous, so the message waits for onOpen.
		        	if(!TextUtils.isEmpty(webSocketMessageJson))
			        {
			        	pendingWebSocketMessage = webSocketMessageJson;
			        }
		        	// Nothing is sent when the client is still null here, for example when
		        	// connectWebSocket could not build a URI.
		        	client.reconnect();
		        }
		    }	  
		}
		catch(WebsocketNotConnectedException ex)
		{
			// Thrown when send hits a socket that has closed since the isOpen check; it is only
			// logged, and only when it carries a message.
			String message2 = ex.getMessage();
			if(message2 != null)
			{
				Log.i("", message2);    			
			}
		}
	    
	}
	
	/**
	 * Combines the host fields stored by setUiElements with encodedData, sends them as one write,
	 * then waits one second and moves the highlight from step 1 to step 2.
	 */
	public void websocketExternalEncodingMiddle(String encodedData)
	{
		// initVariables replaces sManager, the preferences and the cardDispenser field with new
		// instances before the send.
		initVariables();
		HostData hostData = new HostData(this.firstname, this.lastname, this.poNumber, this.adUser, this.email, encodedData);    			
		connectWebSocket();
		// If connectWebSocket had to build or reconnect the client, the socket is not open yet,
		// and this payload waits in pendingWebSocketMessage for onOpen.
		sendWebSocketMessage(hostData.toJSONObject().toString());
		
		try {
			// The one-second pause runs on the calling thread before the step highlight changes.
			Thread.sleep(1000);
		} catch (InterruptedException e) {			
			e.printStackTrace();
		}		
    	
    	//next animation, when done right side permanently enabled again and activate new right side
    	deactivateRightTakeCard();
    	// Step 2 is highlighted only after step 1 has been shaded, so at most one of the two steps
    	// shows the green border after this call.
    	activateMidGiveCard();
	}
	
	
	/**
	 * Applies the green border from Border.getBorders to step 1 and sets its overlay and label to
	 * #00000000 (alpha 0), so the step shows unshaded.
	 */
	private void activateRightTakeCard()
	{	
		//Add border or colours here!
		LayerDrawable ld = Border.getBorders(Color.WHITE, Color.GREEN, 5, 5, 5, 5);
		(((LinearLayout)findViewById(R.id.linearLayoustStep1))).setBackground(ld);
		(((LinearLayout)findViewById(R.id.greyOverlayStep1))).setBackgroundColor(Color.parseColor("#00000000"));
		(((TextView)findViewById(R.id.txtCardReplacementActions1))).setBackgroundColor(Color.parseColor("#00000000"));		
	}
	
	/**
	 * Reverses activateRightTakeCard: a border built with zero colour and widths, then the 60%
	 * black shade on the layout, its overlay and its label.
	 */
	private void deactivateRightTakeCard()
	{	
		//Add border or colours here!
		LayerDrawable ld = Border.getBorders(Color.WHITE, 0, 0, 0, 0, 0);
		(((LinearLayout)findViewById(R.id.linearLayoustStep1))).setBackground(ld);
		(((LinearLayout)findViewById(R.id.linearLayoustStep1))).setBackgroundColor(Color.parseColor(greyedOutTransparancy));
		(((LinearLayout)findViewById(R.id.greyOverlayStep1))).setBackgroundColor(Color.parseColor(greyedOutTransparancy));
		(((TextView)findViewById(R.id.txtCardReplacementActions1))).setBackgroundColor(Color.parseColor(greyedOutTransparancy));
	}
	
	/**
	 * Same highlight as activateRightTakeCard, applied to the step 2 views.
	 */
	private void activateMidGiveCard()
	{	
		//Add border or colours here!
		LayerDrawable ld = Border.getBorders(Color.WHITE, Color.GREEN, 5, 5, 5, 5);
		(((LinearLayout)findViewById(R.id.linearLayoustStep2))).setBackground(ld);
		(((LinearLayout)findViewById(R.id.greyOverlayStep2))).setBackgroundColor(Color.parseColor("#00000000"));
		(((TextView)findViewById(R.id.txtCardReplacementActions2))).setBackgroundColor(Color.parseColor("#00000000"));
	}
	
	/**
	 * Same shading as deactivateRightTakeCard, applied to the step 2 views.
	 */
	private void deactivateMidGiveCard()
	{	
		//Add border or colours here!
		LayerDrawable ld = Border.getBorders(Color.WHITE, 0, 0, 0, 0, 0);
		(((LinearLayout)findViewById(R.id.linearLayoustStep2))).setBackground(ld);		
		(((LinearLayout)findViewById(R.id.greyOverlayStep2))).setBackgroundColor(Color.parseColor(greyedOutTransparancy));
		(((TextView)findViewById(R.id.txtCardReplacementActions2))).setBackgroundColor(Color.parseColor(greyedOutTransparancy));
	}	
	
	/**
	 * The empty body makes the hardware back key do nothing, so the screen can only be left
	 * through the Back or Cancel dialog or the flow's own return home.
	 */
	@Override
	public void onBackPressed() 
	{	
		
	}
}
