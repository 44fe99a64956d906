/*
 * Drives a kiosk card dispenser and card reader for Android screens. Each public request method
 * sets the dialog text, packs its arguments into JSON and starts a CardDispenserServerConnector
 * task with an action name. In the background, the task hands that name to a handler that moves
 * and reads cards and calls backend endpoints. When the reply flags an access system, the handler
 * polls it before keeping or capturing the card. The handler's map of "action" and a "json" reply
 * is then turned, on the UI thread, into a call on the hosting activity. Both sides share
 * dialogMessage, interrupReading, processFinisehd and the key-event queue.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalnovex.visitme.android.checkinterminal.admin.ShowMifareKey;
import com.dalnovex.visitme.android.checkinterminal.apphelper.AppPreferences;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HostAuthentication;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.apphelper.keyevents.DalnovexKeyEvent;
import com.dalnovex.visitme.android.checkinterminal.cardreplacement.CardReplacementActivity;
import com.dalnovex.visitme.android.checkinterminal.cardreplacement.CardReplacementTemporaryActivity;
import com.dalnovex.visitme.android.checkinterminal.services.AlertSendingManager;
import com.dalnovex.visitme.android.checkinterminal.services.HttpRequestsCallHttpsURLConnection;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.general.SensorStatusCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.movement.CardToIccCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.movement.HomeCardCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBHostEntity;
import com.dalnovex.visitme.android.checkinterminal.services.db.DatabaseHandler;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitHostAuthenticationActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitHostPresentActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitHostRemoteConfirmationActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitVisitorCheckOutAccessCardActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitVisitorToConfirmActivity;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitDataWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorDataWorkflowSingeltonPref;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CardDispenserManager {

	private Context context;
	CardDispenserType cardDispenserType;
	CardDispenserSettings settings;
	public ProgressDialog progrDialog;
	private Activity activity;
	/**
	 * Text for the next task's progress dialog. onPreExecute shows no dialog when it is empty, so
	 * the request methods that set "" run without one.
	 */
	private String dialogMessage = "Initialize badge reading";
	/**
	 * Set by interrupReading() to stop readAccessCard's loop. onPreExecute clears it when a task
	 * starts, so an interrupt made before that point has no effect on the task.
	 */
	private boolean interrupReading = false;
	/**
	 * False from a task's onPreExecute until the end of its onPostExecute, so screens polling
	 * getProcesFinished see true only after the outcome has been handled.
	 */
	private boolean processFinisehd = false;
	/**
	 * Filled on the caller's thread through addKeyEvent and drained by the background task in
	 * readKeyStrokeReader. Each character from a keystroke reader arrives as one event, in order.
	 */
	private ConcurrentLinkedQueue<DalnovexKeyEvent> eventQueue= new ConcurrentLinkedQueue<DalnovexKeyEvent>(); 

	/**
	 * Latch kept across readKeyStrokeReader calls. Once a card has been seen inserted, later polls
	 * skip the insertion check until a read attempt ends or gives up.
	 */
	private boolean testing_cardAt4P = false;
	
	/**
	 * The context is cast to Activity, so it must be one. onPostExecute uses that activity to pick
	 * and call back the screen that started the request.
	 */
	public CardDispenserManager(Context context, CardDispenserType cardDispenserType, CardDispenserSettings settings){
		this.context = context;
		this.activity = (Activity) context;
		this.cardDispenserType = cardDispenserType;
		this.settings = settings;
	}
	
	public void addKeyEvent(DalnovexKeyEvent e){
		Log.d("ADD KEY TO Queue", String.valueOf(e.unicodeChar));
		eventQueue.add(e);
	}
	
	public void resetKeyEventQueue(){
		// Swaps in a fresh queue instead of clearing the old one, dropping any pending keystrokes.
		// The handlers call it after each read so that leftover characters cannot be appended to
		// the next card id.
		eventQueue = new ConcurrentLinkedQueue<DalnovexKeyEvent>();
	}

	public void interrupReading(){
		interrupReading = true;
	}


	public boolean getProcesFinished(){
		return processFinisehd;
	}

	/**
	 * Sends an empty payload. The handler runs the sensor-status command but returns no "json", so
	 * onPostExecute calls back no screen.
	 */
	public void getStackerStatus() throws ServerException{
		dialogMessage = "";
		interrupReading = false;

		JSONObject cardData = new JSONObject();
		CardDispenserServerConnector dispenserConnector = new CardDispenserServerConnector();
		dispenserConnector.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "get_stacker_status",cardData.toString());
	}
	
	public void readCollectAccessCard(int timeToReact) throws ServerException{
		readCollectAccessCard(timeToReact, "Reading access card",true);
	}
	
	public void readCollectAccessCard(int timeToReact, String dialogMessage) throws ServerException{
		readCollectAccessCard(timeToReact, dialogMessage,true);
	}
	public void readCollectAccessCard(int timeToReact,String dialogMessage,boolean inTime) throws ServerException{
		this.dialogMessage = dialogMessage;
		// doInBackground reads these keys back with getInt and getBoolean. If one were missing,
		// the JSONException is swallowed and the task ends without a "json" entry, so no screen is
		// called.
		JSONObject cardData = new JSONObject();
		try {
			cardData.put("time", timeToReact);
			cardData.put("inTime", inTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CardDispenserServerConnector dispenserConnector = new CardDispenserServerConnector();
		dispenserConnector.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "read_collect_access_card",cardData.toString());
	}
	
	/**
	 * Only for CardReplacementTemporaryActivity: on success, onPostExecute casts the activity to
	 * that class without a name check.
	 */
	public void readCollectAccessCardTmpHost(int timeToReact,String dialogMessage) throws ServerException{
		this.dialogMessage = dialogMessage;
		JSONObject cardData = new JSONObject();
		try {
			cardData.put("time", timeToReact);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CardDispenserServerConnector dispenserConnector = new CardDispenserServerConnector();
		dispenserConnector.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "read_collect_access_card_tmp_host",cardData.toString());
	}

	
	public void readFromFrontAndDispenseAccessCard(int timeToReact) throws ServerException{
		// -1 stands for no visit and is passed on to HostAuthentication unchanged.
		readFromFrontAndDispenseAccessCard(timeToReact,-1);
	}
	
	/**
	 * The error text onPostExecute shows for an unknown badge depends on the workflow singleton's
	 * visit id, not on the visitId passed here.
	 */
	public void readFromFrontAndDispenseAccessCard(int timeToReact, int visitId) throws ServerException{
		dialogMessage = "";
		interrupReading = false;

		JSONObject cardData = new JSONObject();
		try {
			cardData.put("time", timeToReact);
			cardData.put("visit_id",visitId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CardDispenserServerConnector dispenserConnector = new CardDispenserServerConnector();
		dispenserConnector.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "read_front_dispense_access_card",cardData.toString());
	}
	
	public void readFromBackDispenseAccessCard(int timeToReact) throws ServerException{
		dialogMessage = "Assigning access card";
		interrupReading = false;

		JSONObject cardData = new JSONObject();
		try {
			cardData.put("time", timeToReact);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CardDispenserServerConnector dispenserConnector = new CardDispenserServerConnector();
		// Runs on the serial executor, so this dispense waits for any earlier serial task to
		// finish instead of running in parallel with it.
		dispenserConnector.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "read_back_dispense_access_card",cardData.toString());
	}
	
	public void getFromBackDispenseAccessCard(int timeToReact) throws ServerException{
		dialogMessage = "Assigning access card";
		interrupReading = false;

		JSONObject cardData = new JSONObject();
		try {
			cardData.put("time", timeToReact);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CardDispenserServerConnector dispenserConnector = new CardDispenserServerConnector();
		// Starts the same action as readFromBackDispenseAccessCard, also on the serial executor.
		dispenserConnector.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "read_back_dispense_access_card",cardData.toString());
	}

	
	public void wasCardTaken(int timeToReact) throws ServerException{
		dialogMessage = "Assigning access card";
		dialogMessage = "";
		interrupReading = false;

		JSONObject cardData = new JSONObject();
		try {
			cardData.put("time", timeToReact);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		CardDispenserServerConnector dispenserConnector = new CardDispenserServerConnector();
		// The handler polls the take sensor once a second. On success, onPostExecute sends the
		// remote-confirmation and card-replacement screens to their "all set" message.
		dispenserConnector.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "was_card_taken", cardData.toString());
	}

	public void readFromBackDispenseAccessCardReplacementHost(int timeToReact) throws ServerException{
		dialogMessage = "Assigning access card";
		dialogMessage = "";
		interrupReading = false;
		
		JSONObject cardData = new JSONObject();
		try {
			cardData.put("time", timeToReact);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		CardDispenserServerConnector dispenserConnector = new CardDispenserServerConnector();
		// What happens depends on the configured card reader type; see
		// onReadFromBackDispenseAccessCardReplacementHost.
		dispenserConnector.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "read_back_dispense_access_card_host",cardData.toString());
	}

	public void readFromBackDispenseAccessCardHostTmp(int timeToReact, String dialogMessage) throws ServerException{
		this.dialogMessage = dialogMessage;
		interrupReading = false;
		
		JSONObject cardData = new JSONObject();
		try {
			cardData.put("time", timeToReact);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		CardDispenserServerConnector dispenserConnector = new CardDispenserServerConnector();
		// On success, onPostExecute expects CardReplacementTemporaryActivity and shows it the
		// all-set text. On failure, that screen returns home with the error text.
		dispenserConnector.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "read_back_dispense_access_card_host_tmp",cardData.toString());
	}
	
	public void writeSectorKey(String keyType, String sector, String key,int timeToReact) throws ServerException{
		dialogMessage = "";
		interrupReading = false;

		JSONObject cardData = new JSONObject();
		try {
			cardData.put("time", timeToReact);
			cardData.put("keyType", keyType);
			cardData.put("sector", sector);
			cardData.put("key", key);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		CardDispenserServerConnector dispenserConnector = new CardDispenserServerConnector();
		// keyType, sector and key travel as strings and are handed unchanged to the facade. The
		// handler returns no "json", so only a dispenser exception produces a visible failure.
		dispenserConnector.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "write_sector_key",cardData.toString());
	}
	
	public void readFromFrontDispenseAccessCardReturnKey(int timeToReact) throws ServerException{
		dialogMessage = "Waiting for badge";
		JSONObject cardData = new JSONObject();
		try {
			cardData.put("time", timeToReact);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CardDispenserServerConnector dispenserConnector = new CardDispenserServerConnector();
		// On success, onPostExecute passes the read card id to a ShowMifareKey screen.
		dispenserConnector.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "read_front_dispense_access_card_show_key",cardData.toString());
	}
	
	/**
	 * The reset handler reports success once facade.reset returns. A CardDispenserException
	 * instead becomes a failure reply, and doInBackground's catch resets the device again.
	 */
	public void resetDevice() throws ServerException{
		dialogMessage = "Reseting device";
		JSONObject cardData = new JSONObject();
		CardDispenserServerConnector dispenserConnector = new CardDispenserServerConnector();
		dispenserConnector.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "reset",cardData.toString());
	}


	private class CardDispenserServerConnector extends AsyncTask<String, Void, HashMap<String, Object>> {
		static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

		/**
		 * Runs on the UI thread before doInBackground. progrDialog is replaced each time, so only
		 * the latest task's dialog is referenced and later cancelled. The flags are reset so a new
		 * run starts uninterrupted and unfinished.
		 */
		protected void onPreExecute() {
			if(TextUtils.isEmpty(dialogMessage)) {
				progrDialog = null;
			}else{
				progrDialog = null;
				progrDialog = new ProgressDialog(context);
				progrDialog.setCancelable(false);
				progrDialog.setMessage(dialogMessage);
				progrDialog.setIndeterminate(true);
				progrDialog.show();
			}
			interrupReading = false;
			processFinisehd = false;
		}

		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			// params are (action, JSON payload). An empty payload string leaves jData empty. An
			// unparsable one is only printed, and the first getInt on it then throws.
			String action = params[0];
			JSONObject jData = new JSONObject();
			try {
				String jDataString = params[1];
				if(params.length >=2 && !TextUtils.isEmpty(jDataString)) {
					jData = new JSONObject(jDataString);
				}
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			HashMap<String,Object> result  = new HashMap<String,Object>();
			// Each branch stores its handler's map. "action" is added only after the branch
			// completes, so a swallowed JSONException leaves a map with neither "action" nor
			// "json".
			try{
				if(action.equals("get_stacker_status")){
					result = onGetStackerSensorStatus();
				}else if(action.equals("read_collect_access_card")){
					int timeToReact = jData.getInt("time");
					boolean inTime  = jData.getBoolean("inTime");
					result = onReadCollectAccessCard(timeToReact,inTime);
				}else if(action.equals("read_collect_access_card_tmp_host")){
					int timeToReact = jData.getInt("time");
					result = onReadCollectAccessCardTmpHost(timeToReact);
				}else if(action.equals("read_front_dispense_access_card")){
					int timeToReact = jData.getInt("time");
					int visitId = jData.getInt("visit_id");
					result = onReadFromFrontDispenseAccessCard(timeToReact,visitId);
				}else if(action.equals("read_front_collect_unassign")){
					result = onReadFromFrontCollectUnassign();
				}else if(action.equals("read_back_dispense_access_card")){
					int timeToReact = jData.getInt("time");
					result = onReadFromBackDispenseAccessCard(timeToReact);
				}else if(action.equals("was_card_taken")){
					int timeToReact = jData.getInt("time");
					result = onWasCardTaken(timeToReact);
				}else if(action.equals("read_back_dispense_access_card_host")){
					int timeToReact = jData.getInt("time");
					result = onReadFromBackDispenseAccessCardReplacementHost(timeToReact);
				}else if(action.equals("read_back_dispense_access_card_host_tmp")){
					int timeToReact = jData.getInt("time");
					result = onReadFromBackDispenseAccessCardHostTmp(timeToReact);
				}else if(action.equals("write_sector_key")){
					int timeToReact = jData.getInt("time");
					String keyType = jData.getString("keyType");
					String sector = jData.getString("sector");
					String key = jData.getString("key");
					result = onWriteSectorKey(keyType,sector,key,timeToReact);
				}else if(action.equals("read_front_dispense_access_card_show_key")){
					int timeToReact = jData.getInt("time");
					result = onReadFromFrontDispenseAccessCardKeyKey(timeToReact);
				}else if(action.equals("reset")){
					// Reset needs no card or payload. A fresh dispenser and facade are built from
					// the manager's type and settings, as every handler does.
					CardDispenser dispenser = CardDispenserFactory.getCardDispenser(cardDispenserType, context, settings);
					CardDispenserFacade facade = new CardDispenserFacade(context,dispenser);
					facade.reset();
					JSONObject jObRet = new JSONObject();
					jObRet.put("success", true);
					jObRet.put("message", "Ressetted device");
					result.put("json", jObRet);
				}
				result.put("action", action);
			}catch(CardDispenserException e){
				try {
					JSONObject jObRet = new JSONObject();
					jObRet.put("success", false);
					jObRet.put("message",e.getMessage());
					result.put("action", action);
					result.put("json", jObRet);
					CardDispenser dispenser = CardDispenserFactory.getCardDispenser(cardDispenserType, context, settings);
					CardDispenserFacade facade = new CardDispenserFacade(context,dispenser);
					facade.reset();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (JSONException e) {
			} 
			return result; 
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			// Runs on the UI thread. Without a "json" entry (status query, key writing, swallowed
			// JSON errors) no screen is called, and only the flags at the end change.
			if(progrDialog!=null) { progrDialog.cancel(); }
			JSONObject jObAccessCard = (JSONObject)result.get("json");
			if(jObAccessCard!=null){
				Log.d("post execute result", jObAccessCard.toString());
				
				String action = (String) result.get("action");  
				// Every callback below is chosen by comparing this name with a full class name
				// before casting the activity. A screen that matches no name is simply not called.
				String localClassName = activity.getLocalClassName();

				try{
					// The flag is read as a string so that both forms count. getString gives
					// "true" for JSON true and "1" for the number 1; anything else, or no key,
					// takes the failure path.
					String success = "false";
					if(jObAccessCard!=null && jObAccessCard.has("success")){
						success = jObAccessCard.getString("success");
					} 
					if(success.equals("true") || success.equals("1")){
						// A successful checkout shows the translated checkout_success_txt. When
						// that translation is empty, the built-in HTML thank-you text is used
						// instead.
						if(action.equals("read_collect_access_card")){
							if(localClassName.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitVisitorCheckOutAccessCardActivity")){
								VisitVisitorCheckOutAccessCardActivity thisActivity = (VisitVisitorCheckOutAccessCardActivity) activity;
								String checkoutMessage = TranslateCache.getInstance().get("checkout_success_txt");
								if(TextUtils.isEmpty(checkoutMessage)){
									thisActivity.showMessageAndBackToHome("<center><br><font class=\"welcome-text-small-bold\" >Thank you for visiting us. <br><br> You are now Checked-Out.</font><br></center>");
								}else{
									thisActivity.showMessageAndBackToHome(checkoutMessage);
								}
							}else if(localClassName.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitHostRemoteConfirmationActivity")){
								VisitHostRemoteConfirmationActivity thisActivity = (VisitHostRemoteConfirmationActivity) activity;
								String checkoutMessage = TranslateCache.getInstance().get("card_not_taken_in_time");
								if(TextUtils.isEmpty(checkoutMessage)){
									thisActivity.showMessageAndBackToHome("<center><br><font class=\"welcome-text-small-bold\" >We are sorry. <br><br> Card was not taken in time.<br><br> Please see the front desk or contact your host</font><br></center>");
								}else{
									thisActivity.showMessageAndBackToHome(checkoutMessage);
								}
							}
						}else if(action.equals("read_collect_access_card_tmp_host")){
							// Cast without a class-name check, so this action must only be started
							// from CardReplacementTemporaryActivity.
							CardReplacementTemporaryActivity thisActivity = (CardReplacementTemporaryActivity) activity;
							thisActivity.showMessageAndBackToHome("<center><br><font class=\"welcome-text-small-bold\" >You are all Set.</font><br></center>");
						}else if(action.equals("read_front_dispense_access_card")){
							// A host badge read. A reply with data and a non-empty entityId caches
							// the host in the local database and moves on to the visitors to
							// confirm. Anything else shows an error dialog.
							if(localClassName.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitHostAuthenticationActivity")){
								VisitHostAuthenticationActivity thisActivity = (VisitHostAuthenticationActivity) activity;
								String errMsgCannotFindBadge = TranslateCache.getInstance().get("errMsgCannotFindBadge","We are sorry. \n\nWe cannot identify this card.");
								String errMsgCannotFindBadgeVisit = TranslateCache.getInstance().get("errMsgCannotFindBadgeVisit","We are sorry. \n\nWe cannot associate this card to this visit.");

								// An unreadable card also arrives here as success, without "data".
								// With a workflow visit id of 42, the dialog uses
								// errMsgCannotFindBadgeVisit; with -1, it uses
								// errMsgCannotFindBadge.
								if(jObAccessCard.has("data") && !jObAccessCard.isNull("data")){
									JSONObject jObHostData = (JSONObject)jObAccessCard.getJSONObject("data");
									
									if(jObHostData.has("entityId") && !TextUtils.isEmpty(jObHostData.getString("entityId"))){
										DatabaseHandler db = new DatabaseHandler(context);
										
										// The cached host gets an empty picture, and names default
										// to empty strings when the reply lacks them.
										DBHostEntity host = new DBHostEntity();
										host.setEntityId(jObHostData.getInt("entityId"));
										host.setFirstName((jObHostData.has("firstname")?jObHostData.getString("firstname"):""));
										host.setLastName((jObHostData.has("lastname")?jObHostData.getString("lastname"):""));
										host.setPicture("");
										db.addHost(host);

										thisActivity.goToVisitorsToConfirm(jObHostData.getInt("entityId"), -1); 
									}else{
										thisActivity.showErrorDialogBox(errMsgCannotFindBadge);
									}


								}else{
									if(VisitDataWorkflowSingelton.getInstance().getVisitId()>-1){
										thisActivity.showErrorDialogBox(errMsgCannotFindBadgeVisit);
									}else{
										thisActivity.showErrorDialogBox(errMsgCannotFindBadge);
									}	
								}
						}
					}else if(action.equals("read_back_dispense_access_card")){
						// Stock is checked before the screen is notified, so each successful
						// dispense can raise a low-stock alert. Then the screen that asked
						// continues its own flow.
						checkAccessCardCount();
							if(localClassName.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitVisitorToConfirmActivity")){
								VisitVisitorToConfirmActivity thisActivity = (VisitVisitorToConfirmActivity) activity;
								thisActivity.updateVisitInformation();
							}else if(localClassName.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitHostPresentActivity")){
								VisitHostPresentActivity thisActivity = (VisitHostPresentActivity) activity;
								thisActivity.hostPresent();
							}else if(localClassName.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitHostRemoteConfirmationActivity")){
								VisitHostRemoteConfirmationActivity thisActivity = (VisitHostRemoteConfirmationActivity) activity;
								thisActivity.waitUntilCardWasTaken();
							}
						}else if(action.equals("was_card_taken")){
							// The three checks are separate ifs. Whichever of the listed screens
							// is showing gets lblKioskYouAreAllSet, or the built-in text when the
							// translation is missing.
							if(localClassName.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitHostRemoteConfirmationActivity")){
								VisitHostRemoteConfirmationActivity thisActivity = (VisitHostRemoteConfirmationActivity) activity;
								String youAreGooSet = TranslateCache.getInstance().get(
										"lblKioskYouAreAllSet","<center><br><font class=\"welcome-text-small-bold\" >Thank you you are all set</font><br></center>");
								thisActivity.showMessageAndBackToHome(youAreGooSet);
							}
							if(localClassName.equals("com.dalnovex.visitme.android.checkinterminal.cardreplacement.CardReplacementTemporaryActivity")){
								CardReplacementTemporaryActivity thisActivity = (CardReplacementTemporaryActivity) activity;
								String youAreGooSet = TranslateCache.getInstance().get(
										"lblKioskYouAreAllSet","<center><br><font class=\"welcome-text-small-bold\" >Thank you you are all set</font><br></center>");
								thisActivity.showMessageAndBackToHome(youAreGooSet);
							}
							if(localClassName.equals("com.dalnovex.visitme.android.checkinterminal.cardreplacement.CardReplacementActivity")){
								CardReplacementActivity thisActivity = (CardReplacementActivity) activity;
								String youAreGooSet = TranslateCache.getInstance().get(
										"lblKioskYouAreAllSet","<center><br><font class=\"welcome-text-small-bold\" >Thank you you are all set</font><br></center>");
								thisActivity.showMessageAndBackToHome(youAreGooSet);
							}
						}
						else if(action.equals("read_back_dispense_access_card_host")){
							checkAccessCardCount();
							if(localClassName.equals("com.dalnovex.visitme.android.checkinterminal.cardreplacement.CardReplacementActivity")){
								CardReplacementActivity thisActivity = (CardReplacementActivity) activity;
								String youAreGooSet = TranslateCache.getInstance().get(
										"lblKioskYouAreAllSet","<center><br><font class=\"welcome-text-small-bold\" >Thank you you are all set</font><br></center>");
								
								// For the "web_socket_external" reader, the screen continues with
								// websocketExternalEncodingMiddle instead of going home. Every
								// other reader type goes home with the all-set text.
								if(settings.getCardReaderType().equals("web_socket")){
									thisActivity.showMessageAndBackToHome(youAreGooSet);
								}else if(settings.getCardReaderType().equals("web_socket_external")){
									thisActivity.websocketExternalEncodingMiddle(youAreGooSet);
								}else{
									thisActivity.showMessageAndBackToHome(youAreGooSet);
								}
							}
						}
						else if(action.equals("read_back_dispense_access_card_host_tmp")){
							checkAccessCardCount();
							if(localClassName.equals("com.dalnovex.visitme.android.checkinterminal.cardreplacement.CardReplacementTemporaryActivity")){
								CardReplacementTemporaryActivity thisActivity = (CardReplacementTemporaryActivity) activity;
								String youAreGooSet = TranslateCache.getInstance().get(
										"lblKioskYouAreAllSet","<center><br><font class=\"welcome-text-small-bold\" >Thank you you are all set</font><br></center>");
								thisActivity.showMessageAndBackToHome(youAreGooSet);
							}
						}
						else if(action.equals("read_front_dispense_access_card_show_key")){
							if(localClassName.equals("com.dalnovex.visitme.android.checkinterminal.admin.ShowMifareKey")){
								ShowMifareKey thisActivity = (ShowMifareKey) activity;
								String accessCard = "";
								// A missing "access_card" key shows an empty string.
								if(jObAccessCard.has("access_card")){
									accessCard = jObAccessCard.getString("access_card");
								}
								thisActivity.showAccesscardValue(accessCard);
							}
						}
					}else{
						// The failure text comes from "message", else from "error", else stays at
						// this fixed default.
						String errorMsg ="no error message";
						if(jObAccessCard==null){
							errorMsg = (String) result.get("exception");
						}else if(jObAccessCard.has("message")){
							errorMsg = jObAccessCard.getString("message");	
						}else if (jObAccessCard.has("error")){
							errorMsg = jObAccessCard.getString("error");
						}
						// These two checks stand apart from the if/else chain below. Neither
						// screen matches that chain's conditions, so both also get its final
						// Toast.
						if(localClassName.equals("com.dalnovex.visitme.android.checkinterminal.cardreplacement.CardReplacementTemporaryActivity")){
							CardReplacementTemporaryActivity thisActivity = (CardReplacementTemporaryActivity) activity;
							thisActivity.showMessageAndBackToHome(errorMsg);
						}
						if(localClassName.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitHostRemoteConfirmationActivity")){
							VisitHostRemoteConfirmationActivity thisActivity = (VisitHostRemoteConfirmationActivity) activity;
							thisActivity.captureCardAndUnassign();
						}
						if(action!=null && action.equals("read_collect_access_card") && localClassName.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitVisitorCheckOutAccessCardActivity")){
							VisitVisitorCheckOutAccessCardActivity thisActivity = (VisitVisitorCheckOutAccessCardActivity) activity;
							thisActivity.showErrorDialogBox(errorMsg);
						}else if(action!=null && action.equals("read_back_dispense_access_card") && localClassName.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitVisitorToConfirmActivity")){
							VisitVisitorToConfirmActivity thisActivity = (VisitVisitorToConfirmActivity) activity;
							checkAccessCardCount();
							thisActivity.showMessageAndBackToHome(errorMsg);
						}
						else{
							// Any other failure, including those for screens not named above, is
							// shown as a long Toast on the activity.
							Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
						} 
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Set only after the screen callbacks have run, so a caller polling getProcesFinished
			// sees completion after the outcome has been handled.
			interrupReading = false;
			processFinisehd = true;
		}


		/**
		 *  Reading Access card
		 */
		private String readAccessCard(int timeToReact) throws CardDispenserException{
			
			// Loops until a non-blank value arrives or interrupReading is set. The reader type
			// picks between the dispenser's Mifare read and the keystroke reader. A null from the
			// keystroke reader counts as blank, so the loop polls again.
			Date time = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("mm:ss.S");

			CardDispenser dispenser = CardDispenserFactory.getCardDispenser(cardDispenserType, context, settings);
			CardDispenserFacade facade = new CardDispenserFacade(context,dispenser);
			String accessCard="";
			while(!interrupReading){
				String cardReaderType = dispenser.getSettings().getCardReaderType();
				
				if(cardReaderType.equals(CardDispenserSettings.defaultCardReaderType)){
					accessCard = dispenser.readMifareCard();
				}else if(cardReaderType.equals("rf_ideas_keystroke")){
					accessCard = readKeyStrokeReader(facade);
				}else{
					accessCard = dispenser.readMifareCard();
				}
				
				// Stops on any non-blank value, including the keystroke sentinel; callers test for
				// the sentinel themselves.
				if(StringUtils.isNotBlank(accessCard) || (StringUtils.isNotBlank(accessCard) && accessCard.equals("NOTHINGFOUNDSADEVIO"))){
					break;
				}
			}

			// An interrupt before any read returns "" unparsed. Otherwise the raw id goes through
			// the settings' dynamic script transform before callers see it.
			if(!TextUtils.isEmpty(accessCard)){
				accessCard = CardDispenserFactory.parseDynamicJavascript(accessCard, dispenser.getSettings());
			}
			
			Log.d("", "finished reading card " + sdf.format(System.currentTimeMillis() - time.getTime()));
			// Drops keystrokes left over from this read so they cannot join the next card id.
			resetKeyEventQueue();
			return accessCard;
		}

		
		

		
		/**
		 * Getting Stacker Status
		 */
		private HashMap<String,Object> onGetStackerSensorStatus() throws CardDispenserException{
			
			// Executes the sensor-status command and then readyForInsertCard on it. The map stays
			// empty, so no reply reaches the screen.
			HashMap<String,Object> result = new HashMap<String,Object>();
			JSONObject jDataRet = new JSONObject();
			CardDispenser dispenser = CardDispenserFactory.getCardDispenser(cardDispenserType, context, settings);
			SensorStatusCommand command = new SensorStatusCommand(context, dispenser);
			command.execute();
			command.readyForInsertCard();
			
	      return result;
		}

		/**
		 * Read access card or other type of card operations
		 * @param timeToReact
		 * @param inTime
		 * @return
		 * @throws CardDispenserException 
		 */
		private HashMap<String,Object> onReadCollectAccessCard(int timeToReact, boolean inTime) throws CardDispenserException {
			// Opens the slot, reads the inserted card and posts it to the visitor checkout
			// endpoint. Each normal exit resets the device, blocks insertion and clears the key
			// queue. A CardDispenserException skips those steps and is handled by doInBackground.
			HashMap<String,Object> result = new HashMap<String,Object>();
			JSONObject jDataRet = new JSONObject();
			CardDispenser dispenser = CardDispenserFactory.getCardDispenser(cardDispenserType, context, settings);
			
			dispenser.allowInsertCard();
			String accessCard = readAccessCard(timeToReact);

			// Blank ids and the keystroke sentinel both count as unread and give a failure reply
			// without a server call.
			if(!StringUtils.isNotBlank(accessCard) || (StringUtils.isNotBlank(accessCard) && accessCard.equals("NOTHINGFOUNDSADEVIO"))){
				try {
					jDataRet.put("success", false);
					jDataRet.put("message", "Could not read a access card");
					result.put("json", jDataRet);
				} catch (JSONException e1) {}
			}else{
				Log.i("",accessCard);
				try {
					HttpRequestsCallHttpsURLConnection connecter = new HttpRequestsCallHttpsURLConnection();
					JSONObject locationData = ApplicationSingelton.getInstance().getLocationJSON();
					// The checkout body is the location JSON from the application singleton with
					// inTime added.
					locationData.put("inTime", inTime);
					
					// callServer's map holds the parsed reply under "json". A null reply leaves
					// success "false" and the default message below.
					JSONObject cardData = (JSONObject)connecter.callServer("visitor/"+accessCard+"/checkout/accesscard",locationData,"POST",context).get("json");
					
					String success = "false";
					if(cardData!=null && cardData.has("success")){
						success = cardData.getString("success");
					}
					String message = "Something went wrong";
					if(cardData!=null && cardData.has("message")){
						message = cardData.getString("message");
					}

					if(success.equals("true") || success.equals("1")){
						Log.d("post execute result", cardData.toString());
						 
						// A success reply without "data" throws here and ends in the catch below
						// as a failure with the exception message.
						JSONObject cardDataData = cardData.getJSONObject("data");

						//check if access system or not:
						String isAccessSystem = "false";
						if(cardDataData!=null && cardDataData.has("access_system") && !cardDataData.isNull("access_system")){
							isAccessSystem = cardDataData.getString("access_system");
						}
						// With an access-system wait time of 10, the loop makes at most 10 polls.
						// Each unfinished or unanswered poll costs about one second, so the card
						// is held for roughly ten seconds plus request time.
						if(isAccessSystem.equals("true") || isAccessSystem.equals("1")){
							Integer visitId = cardDataData.getInt("visit_id");
							String processingKey = cardDataData.getString("entity_id");
							
							int waitTime = settings.getAccessSystemWaitTime();
							// poll the access system once per second until it reports "finished"
							boolean finished = false;
							for(int i=0;i<waitTime;i++){
								JSONObject accessSystemJson = accessSystemStatus(connecter, "access_system/processing/"+visitId+"/"+processingKey);
								if(accessSystemJson==null){
									continue;
								}
								
								JSONObject accessSystemJsonData = accessSystemJson.getJSONObject("data");
								
							
								String  thing = accessSystemJsonData.getString("processingStatus");
								if( thing.equals("finished")){
									
									if(!accessSystemJsonData.isNull("processingData")){
										String datSting = accessSystemJsonData.getString("processingData");
										JSONObject jsonDataSting = new JSONObject(datSting);
										boolean accessGranted = false;
										if(jsonDataSting.has("success")){
											accessGranted = jsonDataSting.getBoolean("success") ;
										}
										// When collecting, the card is captured only when the
										// access system reports success. A denial or a missing
										// "success" key leaves it uncaptured.
										if(accessGranted){
											dispenser.captureCard();
										}
									}
									finished = true;
									break;
								}
	
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {}
							}
							// A timeout only raises an alert. The checkout is still reported as
							// successful below.
							if(!finished){
								sendAlertMessage("(on collect card) Access system did not finish in time. It took longer then : " + waitTime + "  - Card ID : " + accessCard);
							}
						}
						
						jDataRet.put("success", true);
						jDataRet.put("message", "Checked out and unassigned");
						result.put("json", jDataRet);
					}else{
						ApplicationSingelton.getInstance().log(0, "CardDispenserManager - onReadCollectAccessCard", "url called : " + "visitor/"+accessCard+"/checkout/accesscard");
						jDataRet.put("success", false);
						jDataRet.put("message", message);
						result.put("json", jDataRet);
					}
				} catch (JSONException e1) {
					ApplicationSingelton.getInstance().logException(e1);
					try {
						jDataRet.put("success", false);
						jDataRet.put("message", e1.getMessage());
						result.put("json", jDataRet);
					} catch (JSONException e11) {}
				}
			}
			dispenser.resetDevice();
			dispenser.blockInsertCard();
			resetKeyEventQueue();
	      return result;
	}

		/**
		 * Read access card or other type of card operations
		 * @param timeToReact
		 * @return
		 * @throws CardDispenserException 
		 */
		private HashMap<String,Object> onReadCollectAccessCardTmpHost(int timeToReact) throws CardDispenserException {
			// Follows onReadCollectAccessCard. Here the card is posted as an unassignment for the
			// host id saved under KEY_CARD_REPLACEMENT_HOST_ENTITY_ID_ACCESS_CARD, and the access
			// system is polled under its host path.
			HashMap<String,Object> result = new HashMap<String,Object>();
			JSONObject jDataRet = new JSONObject();
			CardDispenser dispenser = CardDispenserFactory.getCardDispenser(cardDispenserType, context, settings);
			CardDispenserFacade facade = new CardDispenserFacade(context,dispenser);
			
			dispenser.allowInsertCard();
			String accessCard = readAccessCard(timeToReact);

			if(!StringUtils.isNotBlank(accessCard) || (StringUtils.isNotBlank(accessCard) && accessCard.equals("NOTHINGFOUNDSADEVIO"))){
				try {
					jDataRet.put("success", false);
					jDataRet.put("message", "Could not read a access card");
					result.put("json", jDataRet);
				} catch (JSONException e1) {}
			}else{
				Log.i("",accessCard);
				try {
					AppPreferences p = new AppPreferences(context);
					Integer hostEntityId = p.getIntPrefs("KEY_CARD_REPLACEMENT_HOST_ENTITY_ID_ACCESS_CARD");

					HttpRequestsCallHttpsURLConnection connecter = new HttpRequestsCallHttpsURLConnection();
					JSONObject cardDataPOST = new JSONObject();
					cardDataPOST.put("access_card", accessCard);
					
					JSONObject cardData = (JSONObject)connecter.callServer("host/"+hostEntityId+"/accesscard/host_tmp_card_replacement_unassign",cardDataPOST,"POST",context).get("json");
					String success = "false";
					if(cardData!=null && cardData.has("success")){
						success = cardData.getString("success");
					}
					String message = "Something went wrong";
					if(cardData!=null && cardData.has("message")){
						message = cardData.getString("message");
					}

					if(success.equals("true") || success.equals("1")){
						Log.d("post execute result", cardData.toString());
						 
						JSONObject cardDataData = cardData.getJSONObject("data");

						//check if access system or not:
						String isAccessSystem = "false";
						if(cardDataData!=null && cardDataData.has("access_system") && !cardDataData.isNull("access_system")){
							isAccessSystem = cardDataData.getString("access_system");
						}
						if(isAccessSystem.equals("true") || isAccessSystem.equals("1")){
							String processingKey = cardDataData.getString("entity_id");
							// The value is discarded, but getInt still requires "host_entity_id".
							// Without it, a JSONException turns the result into a failure.
							cardDataData.getInt("host_entity_id");
							
							int waitTime = settings.getAccessSystemWaitTime();
							// poll the access system once per second until it reports "finished"
							boolean finished = false;
							for(int i=0;i<waitTime;i++){
								// Polls with the host id from preferences, not with one taken from
								// the reply.
								JSONObject accessSystemJson = accessSystemStatus(connecter, "access_system/processing/host/"+hostEntityId+"/"+processingKey);
								if(accessSystemJson==null){
									continue;
								}
								
								JSONObject accessSystemJsonData = accessSystemJson.getJSONObject("data");
								
							
								String  thing = accessSystemJsonData.getString("processingStatus");
								if( thing.equals("finished")){
									
									if(!accessSystemJsonData.isNull("processingData")){
										String datSting = accessSystemJsonData.getString("processingData");
										JSONObject jsonDataSting = new JSONObject(datSting);
										boolean accessGranted = false;
										if(jsonDataSting.has("success")){
											accessGranted = jsonDataSting.getBoolean("success") ;
										}
										// As in the checkout collect, the card is captured only
										// when access was granted.
										if(accessGranted){
											dispenser.captureCard();
										}
									}
									finished = true;
									break;
								}
	
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {}
							}
							if(!finished){
								sendAlertMessage("(on collect card) Access system did not finish in time. It took longer then : " + waitTime + "  - Card ID : " + accessCard);
							}
						}
						
						jDataRet.put("success", true);
						jDataRet.put("message", "Checked out and unassigned");
						result.put("json", jDataRet);
					}else{
						ApplicationSingelton.getInstance().log(0, "CardDispenserManager - onReadCollectAccessCard", "url called : " + "visitor/"+accessCard+"/checkout/accesscard");
						jDataRet.put("success", false);
						jDataRet.put("message", message);
						result.put("json", jDataRet);
					}
				} catch (JSONException e1) {
					ApplicationSingelton.getInstance().logException(e1);
					try {
						jDataRet.put("success", false);
						jDataRet.put("message", e1.getMessage());
						result.put("json", jDataRet);
					} catch (JSONException e11) {}
				}
			}
			dispenser.resetDevice();
			dispenser.blockInsertCard();
			resetKeyEventQueue();
	      return result;
	  }
		
		/**
		 * Reading from front and sending generated access card to back, so only to dispense it.
		 * 
		 * @param timeToReact
		 * @return
		 * @throws CardDispenserException 
		 */
		private HashMap<String,Object> onReadFromFrontDispenseAccessCard(int timeToReact) throws CardDispenserException{
			// Delegates with visit id -1, the same "no visit" value the public overload uses.
			return onReadFromFrontDispenseAccessCard(timeToReact,-1);
		}
		
		private HashMap<String,Object> onReadFromFrontDispenseAccessCard(int timeToReact, int visitId) throws CardDispenserException{

			HashMap<String,Object> result = new HashMap<String,Object>();
			JSONObject jDataRet = new JSONObject();
			
			CardDispenser dispenser = CardDispenserFactory.getCardDispenser(cardDispenserType, context, settings);
			
			dispenser.allowInsertCard();
			String accessCard = readAccessCard(timeToReact);

			// Unlike the other handlers, an unread card is reported with success true.
			// onPostExecute then finds no "data" and shows the cannot-identify error instead of a
			// generic Toast.
			if(!StringUtils.isNotBlank(accessCard) || (StringUtils.isNotBlank(accessCard) && accessCard.equals("NOTHINGFOUNDSADEVIO"))){
				try {
					jDataRet.put("success", true);
					jDataRet.put("message", "Could not read a access card. Please try again.");
					result.put("json", jDataRet);
				} catch (JSONException e1) {}
			}else{
				Log.i("",accessCard);
				// The authentication reply is stored as is, so its success flag and "data" object
				// drive onPostExecute.
				result.put("json",  HostAuthentication.authenticateHost(visitId,accessCard,context));
			}
			dispenser.resetDevice();
			dispenser.blockInsertCard();
			resetKeyEventQueue();
	      return result;
	  }
		
		/**
		 * Calling API to unassign access card.
		 * 
		 * @return
		 * @throws CardDispenserException 
		 */
		private HashMap<String,Object> onReadFromFrontCollectUnassign() throws CardDispenserException{
			// Reads a card and posts it to the visit unassign endpoint. An unreadable card or a
			// refused reply captures the card. For access systems, a denial or a poll timeout also
			// captures it.
			HashMap<String,Object> result = new HashMap<String,Object>();
			JSONObject jDataRet = new JSONObject();
			CardDispenser dispenser = CardDispenserFactory.getCardDispenser(cardDispenserType, context, settings);
			CardDispenserFacade facade = new CardDispenserFacade(context,dispenser);
			
			
			dispenser.allowInsertCard();
			// Unlike the other readers, the payload time here is a fixed 5.
			String accessCard = readAccessCard(5);

			if(!StringUtils.isNotBlank(accessCard) || (StringUtils.isNotBlank(accessCard) && accessCard.equals("NOTHINGFOUNDSADEVIO"))){
				try {
					jDataRet.put("success", false);
					jDataRet.put("message", "Could not read a access card");
					result.put("json", jDataRet);
					dispenser.captureCard();
				} catch (JSONException e1) {
					ApplicationSingelton.getInstance().logException(e1);
				}
			}else{
				Log.i("",accessCard);
				try {
					JSONObject jData = new JSONObject();
					jData.put("access_card", accessCard);
					jData.put("self_check_in",true);
					
					HttpRequestsCallHttpsURLConnection connecter = new HttpRequestsCallHttpsURLConnection();
					JSONObject jObRet = (JSONObject) connecter.callServer("visit/accesscard/unassign", jData, "POST", context).get("json");
	    			String success = "false";
	    			if(jObRet!=null && jObRet.has("success")){
	    				success = jObRet.getString("success");
	    			}
	    			String message = "Something went wrong";
	    			if(jObRet!=null && jObRet.has("message")){
	    				message = jObRet.getString("message");
	    			}
	    			if(success.equals("true") || success.equals("1")){
	    				JSONObject jDataRetInside = jObRet.getJSONObject("data");

	    				//check if access system or not:
						String isAccessSystem = "false";
						if(jDataRetInside!=null && jDataRetInside.has("access_system") && !jDataRetInside.isNull("access_system")){
							isAccessSystem = jDataRetInside.getString("access_system");
						}
						
						if(isAccessSystem.equals("true") || isAccessSystem.equals("1")){
							// The visit id for the poll comes from the workflow singleton rather
							// than from the reply.
							Integer visitId = VisitDataWorkflowSingelton.getInstance().getVisitId();
							String processingKey = jDataRetInside.getString("entity_id");
							int waitTime = settings.getAccessSystemWaitTime();
							
							// poll the access system once per second until it reports "finished"
							boolean finished = false;
							for(int i=0;i<waitTime;i++){
								JSONObject accessSystemJson = accessSystemStatus(connecter, "access_system/processing/"+visitId+"/"+processingKey);
								if(accessSystemJson==null){
									continue;
								}
								
								JSONObject accessSystemJsonData = accessSystemJson.getJSONObject("data");
								
							
								String  thing = accessSystemJsonData.getString("processingStatus");
								if( thing.equals("finished")){
									
									if(!accessSystemJsonData.isNull("processingData")){
										String datSting = accessSystemJsonData.getString("processingData");
										JSONObject jsonDataSting = new JSONObject(datSting);
										// Defaults to denied, so processingData without a
										// "success" key also captures the card.
										boolean accessDenied = true;
										if(jsonDataSting.has("success")){
											accessDenied = !jsonDataSting.getBoolean("success") ;
										}
										if(accessDenied){
											dispenser.captureCard();
										}
									}
									finished = true;
									break;
								}
	
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {}
							}
							if(!finished){
								dispenser.captureCard();
								sendAlertMessage("(on dispense card) Access system did not finish in time. It took longer then : " + waitTime + "  - Card ID : " + accessCard);
							}
						}
						// On success the server reply is passed on unchanged, even when the card
						// was captured during the poll.
						result.put("json", jObRet);
	    			}else{
	    				dispenser.captureCard();
	    				//set log for debug
	    				ApplicationSingelton.getInstance().log(0, "CardDispenserManager - onReadFromBackDispenseAccessCard", "cardData : "+jData.toString());
						jDataRet.put("success", false);
						jDataRet.put("message", message);
						result.put("json", jDataRet);
	    			}
				} catch (JSONException e1) {
					ApplicationSingelton.getInstance().logException(e1);
					try {
						jDataRet.put("success", false);
						jDataRet.put("message", e1.getMessage());
						result.put("json", jDataRet);
						dispenser.captureCard();
					} catch (JSONException e11) {}
				}
			}
			// Decremented on every normal return, whether the card was captured or not.
			ApplicationSingelton.getInstance().decreaseStackerCount(context);
			dispenser.resetDevice();
			dispenser.blockInsertCard();
			resetKeyEventQueue();
	      return result;
	  }


		/**
		 * Reading from front and sending generated access card to back, so only to dispense it.
		 * 
		 * @param timeToReact
		 * @return
		 * @throws CardDispenserException 
		 */
		private HashMap<String,Object> onReadFromBackDispenseAccessCard(int timeToReact) throws CardDispenserException{
			// Pulls a card from the stacker into the reader, reads its id and assigns it to the
			// current visit and visitor. The card is captured when it cannot be read, when the
			// server refuses or the reply cannot be parsed, and when access is denied or the
			// access system times out.
			HashMap<String,Object> result = new HashMap<String,Object>();
			JSONObject jDataRet = new JSONObject();
			CardDispenser dispenser = CardDispenserFactory.getCardDispenser(cardDispenserType, context, settings);
			CardDispenserFacade facade = new CardDispenserFacade(context,dispenser);
			
			dispenser.getCardFromStacker();
			String accessCard = readAccessCard(timeToReact);
			
			if(!StringUtils.isNotBlank(accessCard) || (StringUtils.isNotBlank(accessCard) && accessCard.equals("NOTHINGFOUNDSADEVIO"))){
				try {
					jDataRet.put("success", false);
					jDataRet.put("message", "Could not read a access card");
					result.put("json", jDataRet);
					dispenser.captureCard();
				} catch (JSONException e1) {
					ApplicationSingelton.getInstance().logException(e1);
				}
			}else{
				Log.i("",accessCard);
				try {
					// visitor_id comes from stored visitor fields as a numeric string; visit_id
					// comes from the workflow singleton.
					Integer visitorId = Integer.valueOf(VisitorDataWorkflowSingeltonPref.getInstance().getVisitorField(context,"visitorId"));
					JSONObject jData = new JSONObject();
					jData.put("access_card", accessCard);
					jData.put("visit_id",VisitDataWorkflowSingelton.getInstance().getVisitId());
					jData.put("visitor_id",visitorId);
					jData.put("self_check_in",true);
					
					HttpRequestsCallHttpsURLConnection connecter = new HttpRequestsCallHttpsURLConnection();
					JSONObject jObRet = (JSONObject) connecter.callServer("visit/accesscard/assign", jData, "POST", context).get("json");
	    			String success = "false";
	    			if(jObRet!=null && jObRet.has("success")){
	    				success = jObRet.getString("success");
	    			}
	    			String message = "Something went wrong";
	    			if(jObRet!=null && jObRet.has("message")){
	    				message = jObRet.getString("message");
	    			}
	    			if(success.equals("true") || success.equals("1")){
	    				JSONObject jDataRetInside = jObRet.getJSONObject("data");
	    				//check if access system or not:
						String isAccessSystem = "false";
						if(jDataRetInside!=null && jDataRetInside.has("access_system") && !jDataRetInside.isNull("access_system")){
							isAccessSystem = jDataRetInside.getString("access_system");
						}
						boolean cardCaptured = false;
						if(isAccessSystem.equals("true") || isAccessSystem.equals("1")){
							Integer visitId = VisitDataWorkflowSingelton.getInstance().getVisitId();
							String processingKey = jDataRetInside.getString("entity_id");
							int waitTime = settings.getAccessSystemWaitTime();
							
							// poll the access system once per second until it reports "finished"
							boolean finished = false;
							for(int i=0;i<waitTime;i++){
								JSONObject accessSystemJson = accessSystemStatus(connecter, "access_system/processing/"+visitId+"/"+processingKey);
								if(accessSystemJson==null){
									continue;
								}
								
								JSONObject accessSystemJsonData = accessSystemJson.getJSONObject("data");
								
							
								String  thing = accessSystemJsonData.getString("processingStatus");
								if( thing.equals("finished")){
									
									if(!accessSystemJsonData.isNull("processingData")){
										String datSting = accessSystemJsonData.getString("processingData");
										JSONObject jsonDataSting = new JSONObject(datSting);
										// For example, processingData of {"success":false} or {}
										// leaves accessDenied true and captures the card. Only
										// {"success":true} lets it be issued.
										boolean accessDenied = true;
										if(jsonDataSting.has("success")){
											accessDenied = !jsonDataSting.getBoolean("success") ;
										}
										if(accessDenied){
											dispenser.captureCard();
											cardCaptured = true;
										}
									}
									finished = true;
									break;
								}
	
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {}
							}
							if(!finished){
								dispenser.captureCard();
								cardCaptured = true;
								sendAlertMessage("(on dispense card) Access system did not finish in time. It took longer then : " + waitTime + "  - Card ID : " + accessCard);
							}
						}
						// Unless the card was captured, the server reply is passed on as is, so its
						// "success" and "data" reach onPostExecute.
						if(cardCaptured){
							// onPostExecute receives this failure. On the confirm screen it checks
							// stock and returns home with this message.
							jDataRet.put("success", false);
							jDataRet.put("message", "Access card could not be issued");
							result.put("json", jDataRet);
						}else{
							result.put("json", jObRet);
						}
	    			}else{
	    				dispenser.captureCard();
	    				//set log for debug
	    				ApplicationSingelton.getInstance().log(0, "CardDispenserManager - onReadFromBackDispenseAccessCard", "cardData : "+jData.toString());
						jDataRet.put("success", false);
						jDataRet.put("message", message);
						result.put("json", jDataRet);
	    			}
				} catch (JSONException e1) {
					ApplicationSingelton.getInstance().logException(e1);
					try {
						jDataRet.put("success", false);
						jDataRet.put("message", e1.getMessage());
						result.put("json", jDataRet);
						dispenser.captureCard();
					} catch (JSONException e11) {}
				}
			}
			// Counts the card as gone from the stacker on every normal return, issued or captured.
			ApplicationSingelton.getInstance().decreaseStackerCount(context);
			dispenser.resetDevice();
			dispenser.blockInsertCard();
			resetKeyEventQueue();
	      return result;
	  }
		

		/**
		 * Checks wheter card is taken or not.
		 *  
		 * @param timeToReact
		 * @return
		 * @throws CardDispenserException
		 */
		private HashMap<String,Object> onWasCardTaken(int timeToReact) throws CardDispenserException{
			// Polls the take sensor once per second. The count is checked after each sleep, so a
			// card never taken ends the wait after the 16th sleep (count 15), about 16 seconds.
			HashMap<String,Object> result = new HashMap<String,Object>();
			JSONObject jDataRet = new JSONObject();
			CardDispenser dispenser = CardDispenserFactory.getCardDispenser(cardDispenserType, context, settings);
			CardDispenserFacade facade = new CardDispenserFacade(context,dispenser);
			
			//wait until card is presented to be picked
			int count = 0;
			boolean taken = false;
			try{
				while(!taken){
					taken = dispenser.wasCardTaken(context);
					if(taken){
						break;
					}
					Thread.sleep(1000);
					//timeout of about 15 seconds
					if(count>=15){
						//card was not taken in time so break out of here
						try {
							jDataRet.put("success", false);
							jDataRet.put("message", "Card was not taken in time");
							result.put("json", jDataRet);
						} catch (JSONException e1) {
							ApplicationSingelton.getInstance().logException(e1);
						}
						return result;
					}
					count++;
				}
				
				jDataRet.put("success", true);
				jDataRet.put("message", "");
				result.put("json", jDataRet);
				return result;
			}catch (CardDispenserException e) {
				throw e;
			}catch (Exception e) {
			}
			return result;
	  }

		
		/**
		 * Reading from front and sending generated access card to back, so only to dispense it.
		 * 
		 * 
		 * @param timeToReact
		 * @return
		 * @throws CardDispenserException 
		 */
		private HashMap<String,Object> onReadFromBackDispenseAccessCardReplacementHost(int timeToReact) throws CardDispenserException{
			// Behaviour depends on the card reader type. "web_socket" only ejects the card to the
			// front. "web_socket_external" ejects it and waits for it to be taken. Any other type
			// reads the card and assigns it through the host_card_replacement endpoint. Only this
			// last path ends with the stock check, reset and insertion block.
			HashMap<String,Object> result = new HashMap<String,Object>();
			JSONObject jDataRet = new JSONObject();
			CardDispenser dispenser = CardDispenserFactory.getCardDispenser(cardDispenserType, context, settings);
			CardDispenserFacade facade = new CardDispenserFacade(context,dispenser);
			
			dispenser.getCardFromStacker();
			if(settings.getCardReaderType().equals("web_socket")){
				// No reply is stored for this reader type, so onPostExecute calls no screen.
				dispenser.ejectCardToFront();
			}else if(settings.getCardReaderType().equals("web_socket_external")){
				try{
					dispenser.ejectCardToFront();
					int count = 0;
					boolean taken = false;
					while(!taken){
						
						taken = dispenser.wasCardTaken(context);
						
						if(taken){
							break;
						}
						// The sensor is checked every 500 ms. The 75th failed check, after 75
						// sleeps or about 37.5 seconds, captures the card and returns a failure.
						Thread.sleep(500);
						
						if(++count>=75){
							//card was not taken in time so break out of here
							try {
								jDataRet.put("success", false);
								jDataRet.put("message", "Card was not taken in time");
								result.put("json", jDataRet);
								dispenser.captureCard();
							} catch (JSONException e1) {
								ApplicationSingelton.getInstance().logException(e1);
							}
							return result;
						}
					}
					
					// The replacement stacker count drops only once the card is taken. A card
					// captured on timeout returns before this line.
					ApplicationSingelton.getInstance().decreaseStackerCountCardReplacement(context);
					jDataRet.put("success", true);
					jDataRet.put("message", "");
					result.put("json", jDataRet);
					
				}catch (CardDispenserException e) {
					throw e;
				}catch (Exception e) {
				}
			}else{
				String accessCard = readAccessCard(timeToReact);	
				
				if(!StringUtils.isNotBlank(accessCard) || (StringUtils.isNotBlank(accessCard) && accessCard.equals("NOTHINGFOUNDSADEVIO"))){
					try {
						jDataRet.put("success", false);
						jDataRet.put("message", "Could not read a access card");
						result.put("json", jDataRet);
						dispenser.captureCard();
					} catch (JSONException e1) {
						ApplicationSingelton.getInstance().logException(e1);
					}
				}else{
					Log.i("",accessCard);
					try {
						AppPreferences appPrefs = new AppPreferences(context);
						// The host comes from the id saved in preferences under
						// KEY_CARD_REPLACEMENT_HOST_ENTITY_ID_ACCESS_CARD.
						Integer hostId = appPrefs.getIntPrefs("KEY_CARD_REPLACEMENT_HOST_ENTITY_ID_ACCESS_CARD");
						JSONObject jData = new JSONObject();
						jData.put("access_card", accessCard);
						
						HttpRequestsCallHttpsURLConnection connecter = new HttpRequestsCallHttpsURLConnection();
						JSONObject jObRet = (JSONObject) connecter.callServer("host/"+hostId+"/accesscard/host_card_replacement", jData, "POST", context).get("json");
		    			String success = "false";
		    			if(jObRet!=null && jObRet.has("success")){
		    				success = jObRet.getString("success");
		    			}
		    			String message = "Something went wrong";
		    			if(jObRet!=null && jObRet.has("message")){
		    				message = jObRet.getString("message");
		    			}
		    			if(success.equals("true") || success.equals("1")){
		    				JSONObject jDataRetInside = jObRet.getJSONObject("data");
		    				//check if access system or not:
							String isAccessSystem = "false";
							if(jDataRetInside!=null && jDataRetInside.has("access_system") && !jDataRetInside.isNull("access_system")){
								isAccessSystem = jDataRetInside.getString("access_system");
							}
							if(isAccessSystem.equals("true") || isAccessSystem.equals("1")){
								String processingKey = jDataRetInside.getString("entity_id");
								// On this path, the host id used for polling comes from the
								// reply's host_entity_id.
								Integer entityId = jDataRetInside.getInt("host_entity_id");
								int waitTime = settings.getAccessSystemWaitTime();
								
								// poll the access system once per second until it reports "finished"
								boolean finished = false;
								for(int i=0;i<waitTime;i++){
									JSONObject accessSystemJson = accessSystemStatus(connecter, "access_system/processing/host/"+entityId+"/"+processingKey);
									if(accessSystemJson==null){
										continue;
									}
									
									JSONObject accessSystemJsonData = accessSystemJson.getJSONObject("data");
									
								
									String  thing = accessSystemJsonData.getString("processingStatus");
									if( thing.equals("finished")){
										
										if(!accessSystemJsonData.isNull("processingData")){
											String datSting = accessSystemJsonData.getString("processingData");
											JSONObject jsonDataSting = new JSONObject(datSting);
											boolean accessDenied = true;
											if(jsonDataSting.has("success")){
												accessDenied = !jsonDataSting.getBoolean("success") ;
											}
											if(accessDenied){
												dispenser.captureCard();
											}
										}
										finished = true;
										break;
									}
		
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {}
								}
								if(!finished){
									dispenser.captureCard();
									sendAlertMessage("(on dispense card) Access system did not finish in time. It took longer then : " + waitTime + "  - Card ID : " + accessCard);
								}
							}
														
							// The reply is stored unchanged after the poll, so a card captured on
							// denial or timeout still reaches the screen with the server's success
							// flag.
							result.put("json", jObRet);
		    			}else{
		    				//set log for debug
		    				ApplicationSingelton.getInstance().log(0, "CardDispenserManager - onReadFromBackDispenseAccessCardHostTmp", "cardData : "+jData.toString());
							jDataRet.put("success", false);
							jDataRet.put("message", message);
							result.put("json", jDataRet);
							// A refused assignment captures the card after the failure reply has
							// been built.
							dispenser.captureCard();
		    			}
					} catch (JSONException e1) {
						ApplicationSingelton.getInstance().logException(e1);
						try {
							jDataRet.put("success", false);
							jDataRet.put("message", e1.getMessage());
							result.put("json", jDataRet);
							dispenser.captureCard();
						} catch (JSONException e11) {}
					}
				}
				
				// Reached by every outcome of the read-and-assign path, so each card pulled from
				// the stacker is counted once.
				ApplicationSingelton.getInstance().decreaseStackerCountCardReplacement(context);
				checkAccessCardCount();

				dispenser.resetDevice();
				dispenser.blockInsertCard();
				resetKeyEventQueue();
			}
	      return result;
	  }

		/**
		 * Reading from front and sending generated access card to back, so only to dispense it.
		 * 
		 * @param timeToReact
		 * @return
		 * @throws CardDispenserException 
		 */
		private HashMap<String,Object> onReadFromBackDispenseAccessCardHostTmp(int timeToReact) throws CardDispenserException{
			// Pulls a card, reads it and assigns it as a temporary replacement for the host saved
			// in preferences. When the reply flags an access system, the poll is followed by
			// ejecting the card to the front and waiting for it to be taken.
			HashMap<String,Object> result = new HashMap<String,Object>();
			JSONObject jDataRet = new JSONObject();
			CardDispenser dispenser = CardDispenserFactory.getCardDispenser(cardDispenserType, context, settings);
			CardDispenserFacade facade = new CardDispenserFacade(context,dispenser);
			
			dispenser.getCardFromStacker();
			String accessCard = readAccessCard(timeToReact);

			if(!StringUtils.isNotBlank(accessCard) || (StringUtils.isNotBlank(accessCard) && accessCard.equals("NOTHINGFOUNDSADEVIO"))){
				try {
					jDataRet.put("success", false);
					jDataRet.put("message", "Could not read a access card");
					result.put("json", jDataRet);
					dispenser.captureCard();
				} catch (JSONException e1) {
					ApplicationSingelton.getInstance().logException(e1);
				}
			}else{
				Log.i("",accessCard);
				try {
					AppPreferences appPrefs = new AppPreferences(context);
					Integer hostId = appPrefs.getIntPrefs("KEY_CARD_REPLACEMENT_HOST_ENTITY_ID_ACCESS_CARD");
					JSONObject jData = new JSONObject();
					jData.put("access_card", accessCard);
					
					HttpRequestsCallHttpsURLConnection connecter = new HttpRequestsCallHttpsURLConnection();
					JSONObject jObRet = (JSONObject) connecter.callServer("host/"+hostId+"/accesscard/host_tmp_card_replacement_assign", jData, "POST", context).get("json");
	    			String success = "false";
	    			if(jObRet!=null && jObRet.has("success")){
	    				success = jObRet.getString("success");
	    			}
	    			String message = "Something went wrong";
	    			if(jObRet!=null && jObRet.has("message")){
	    				message = jObRet.getString("message");
	    			}
	    			if(success.equals("true") || success.equals("1")){
	    				JSONObject jDataRetInside = jObRet.getJSONObject("data");
	    				//check if access system or not:
						String isAccessSystem = "false";
						if(jDataRetInside!=null && jDataRetInside.has("access_system") && !jDataRetInside.isNull("access_system")){
							isAccessSystem = jDataRetInside.getString("access_system");
						}
						if(isAccessSystem.equals("true") || isAccessSystem.equals("1")){
							String processingKey = jDataRetInside.getString("entity_id");
							Integer entityId = jDataRetInside.getInt("host_entity_id");
							int waitTime = settings.getAccessSystemWaitTime();
							
							// poll the access system once per second until it reports "finished"
							boolean finished = false;
							for(int i=0;i<waitTime;i++){
								JSONObject accessSystemJson = accessSystemStatus(connecter, "access_system/processing/host/"+entityId+"/"+processingKey);
								if(accessSystemJson==null){
									continue;
								}
								
								JSONObject accessSystemJsonData = accessSystemJson.getJSONObject("data");
								
							
								String  thing = accessSystemJsonData.getString("processingStatus");
								if( thing.equals("finished")){
									
									if(!accessSystemJsonData.isNull("processingData")){
										String datSting = accessSystemJsonData.getString("processingData");
										JSONObject jsonDataSting = new JSONObject(datSting);
										boolean accessDenied = true;
										if(jsonDataSting.has("success")){
											accessDenied = !jsonDataSting.getBoolean("success") ;
										}
										if(accessDenied){
											dispenser.captureCard();
										}
									}
									finished = true;
									break;
								}
	
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {}
							}
							if(!finished){
								dispenser.captureCard();
								sendAlertMessage("(on dispense card) Access system did not finish in time. It took longer then : " + waitTime + "  - Card ID : " + accessCard);
							}
							
							// Ejection and the take wait happen only on the access-system path.
							dispenser.ejectCardToFront();
							int count = 0;
							boolean taken = false;
							while(!taken){
								taken = dispenser.wasCardTaken(context);
								if(taken){
									break;
								}
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// 75 checks at 500 ms give about 37.5 seconds. The card is then
								// moved home, and the temporary-host collect runs inline to read
								// and unassign it; its own result is not used. This return skips
								// the replacement stack decrement at the end.
								if(++count>=75){
									//card was not taken in time so break out of here
									try {
										jDataRet.put("success", false);
										String noCardInTimeMessage = TranslateCache.getInstance().get(
												"card_not_taken_in_time","<center><br><font class=\"welcome-text-small-bold\" >We are sorry. <br><br> Card was not taken in time.<br><br> Please see the front desk or contact your host</font><br></center>");
										jDataRet.put("message", noCardInTimeMessage);
										result.put("json", jDataRet);
										dispenser.moveCardToHomePosition();
										onReadCollectAccessCardTmpHost(2000);
									} catch (JSONException e1) {
										ApplicationSingelton.getInstance().logException(e1);
									}
									return result;
								}
							}

							jDataRet.put("success", true);
							jDataRet.put("message", "");
							result.put("json", jDataRet);
						}
						// Stored on both the access-system and plain paths. After a successful
						// take wait, it replaces the object written just above, so the reply's own
						// success flag decides the screen.
						result.put("json", jObRet);
	    			}else{
	    				//set log for debug
	    				ApplicationSingelton.getInstance().log(0, "CardDispenserManager - onReadFromBackDispenseAccessCardHostTmp", "cardData : "+jData.toString());
						jDataRet.put("success", false);
						jDataRet.put("message", message);
						result.put("json", jDataRet);
						dispenser.captureCard();
	    			}
				} catch (JSONException e1) {
					ApplicationSingelton.getInstance().logException(e1);
					try {
						jDataRet.put("success", false);
						jDataRet.put("message", e1.getMessage());
						result.put("json", jDataRet);
						dispenser.captureCard();
					} catch (JSONException e11) {}
				}
			}
			// Counts the card as gone from the replacement stack on every return that reaches the
			// end.
			ApplicationSingelton.getInstance().decreaseStackerCountCardReplacement(context);
			dispenser.resetDevice();
			dispenser.blockInsertCard();
			resetKeyEventQueue();
	      return result;
	  }


		/**
		 * Write sector key
		 * 
		 * @param timeToReact
		 * @return
		 * @throws CardDispenserException 
		 */
		private HashMap<String,Object> onWriteSectorKey(String keyType,String sector,String key,int timeToReact) throws CardDispenserException{
			
			// Opens the slot and has the facade write the given key to the given sector of the
			// inserted card. It then resets the device and blocks insertion. The map carries no
			// reply, so a failure only shows through a CardDispenserException handled in
			// doInBackground.
			HashMap<String,Object> result = new HashMap<String,Object>();
			JSONObject jDataRet = new JSONObject();
			CardDispenser dispenser = CardDispenserFactory.getCardDispenser(cardDispenserType, context, settings);
			CardDispenserFacade facade = new CardDispenserFacade(context,dispenser);
			dispenser.allowInsertCard();
			
			Date time = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("mm:ss.S");

			int triesMax = timeToReact/100;
			
			facade.writeSectorKey(keyType, sector, key);
			
			Log.d("", "finished getting json data " + sdf.format(System.currentTimeMillis() - time.getTime()) );
			
			dispenser.resetDevice();
			dispenser.blockInsertCard();

	      return result;
	  }



		/**
		 * Reading layout
		 * 
		 * @param timeToReact
		 * @return
		 * @throws CardDispenserException 
		 */
		private HashMap<String,Object> onReadFromFrontDispenseAccessCardKeyKey(int timeToReact) throws CardDispenserException{
			// Reads one card and returns its id under "access_card" with success true, without
			// calling the backend. onPostExecute hands the id to the ShowMifareKey screen.
			HashMap<String,Object> result = new HashMap<String,Object>();
			JSONObject jDataRet = new JSONObject();
			CardDispenser dispenser = CardDispenserFactory.getCardDispenser(cardDispenserType, context, settings);
			
			dispenser.allowInsertCard();
			String accessCard = readAccessCard(timeToReact);
			
			if(!StringUtils.isNotBlank(accessCard) || (StringUtils.isNotBlank(accessCard) && accessCard.equals("NOTHINGFOUNDSADEVIO"))){
				try {

					jDataRet.put("success", false);
					jDataRet.put("message", "Could not read a access card");
					result.put("json", jDataRet);
				} catch (JSONException ex){}
			}else{
				Log.i("",accessCard);
				try {
					JSONObject jData = new JSONObject();
					jDataRet.put("success", true);
					jDataRet.put("access_card", accessCard);
					result.put("json", jDataRet);
				} catch (JSONException e1) {
					ApplicationSingelton.getInstance().logException(e1);
					try {
						jDataRet.put("success", false);
						jDataRet.put("message", e1.getMessage());
						result.put("json", jDataRet);
					} catch (JSONException e11) {}
				}
			}
			dispenser.resetDevice();
			dispenser.blockInsertCard();
			resetKeyEventQueue();
	      return result;
	  }


	}



	/**
	 * Sends a low-stock alert when the settings' count is below the application minimum; negative
	 * counts are skipped. With a minimum of 10, a count of 3 alerts with "3 cards left", while 10
	 * or -1 sends nothing. Returns whether any card is left.
	 */
	private boolean checkAccessCardCount(){
		int cardCounter = settings.getCardCount();
		if(cardCounter<ApplicationSingelton.getInstance().getAcccessCardMinimum() && cardCounter>=0){
			AlertSendingManager manager = new AlertSendingManager(context);
			try {
				manager.applicationAlert("The access card count is low. The kiosk has " +  cardCounter + " cards left. Please make sure to refill the kiosk soon. <br><br> " + ApplicationSingelton.getInstance().getFrontDesk(context).getFrontDeskId() + " - " + ApplicationSingelton.getInstance().getDeviceID(),"Kiosk Access card count low");
			} catch (ServerException e) {
				e.printStackTrace();
				ApplicationSingelton.getInstance().logException(e);
			}
		}
		return cardCounter > 0;
	}
	
	/**
	 * Server errors are only printed, so a failed alert never interrupts the card flow that called
	 * it.
	 */
	private void sendAlertMessage(String message){
		AlertSendingManager manager = new AlertSendingManager(context);
		try {
			manager.applicationAlert(message,"Kiosk card dispenser problem");
		} catch (ServerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One poll of the access system's processing status. Without an answer from the backend it
	 * waits a second and returns null, so the polling loop asks again.
	 */
	private JSONObject accessSystemStatus(HttpRequestsCallHttpsURLConnection connecter, String path){
		// GET with no body; only the parsed "json" entry of the call's map is used.
		JSONObject accessSystemJson = (JSONObject)connecter.callServer(path,null,"GET",context).get("json");
		if(accessSystemJson==null){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
		}
		return accessSystemJson;
	}


	/**
	 * RF IDeas or External Keystroke reader that is connected to the extend USB cable.
	 *  If card is present and function should handle it.
	 * @param facade
	 * @return
	 */
	private String readKeyStrokeReader(CardDispenserFacade facade){
		// Starts the retry counter at 0, giving up to three attempts in the overload below.
		return readKeyStrokeReader(0, facade);
	}
	/**
	 * Reads one card through a keystroke reader whose characters arrive as key events in
	 * eventQueue. Returns null when no card is in the slot, the card does not reach the reader
	 * position within three moves, or the dispenser throws, so readAccessCard polls again.
	 * Otherwise returns the card id, or "NOTHINGFOUNDSADEVIO" once three read attempts (retries
	 * 0, 1 and 2) have produced no characters.
	 */
	private String readKeyStrokeReader(int retries,CardDispenserFacade facade){
		String cardId = "";
		int sleepTimeLong = 100;
		
		try {
		
		CardDispenser dispenser = CardDispenserFactory.getCardDispenser(cardDispenserType, context, settings);
		//read card sensor and see if card is in the stable. only then go on.
		
		if(testing_cardAt4P || DeviceStatusChecker.wasCardInserted(context,dispenser)){
			// Latched so that later polls for the same card skip wasCardInserted while the card is
			// moved and read.
			testing_cardAt4P = true;
				// A card not yet at the reader is moved there and given a second to settle. Each
				// move counts as one retry.
				if(!DeviceStatusChecker.isCardAtReaderPosition(context,dispenser)){
					Log.d("Card Dispenser", "Move card to reader position");
					CardToIccCommand c = new CardToIccCommand(context, dispenser);
					c.execute();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
					// Each move counts as a retry. After the last one, null tells readAccessCard
					// to poll again from the insertion check.
					if(retries>=2){
						testing_cardAt4P = false;
						return null;
					}
					return readKeyStrokeReader(++retries,facade);
				}else{
					Log.d("Card Dispenser", "read card");
					//read card. not move anything
					long startTime = System.currentTimeMillis();
					// Busy-polls the queue for up to 2000 ms, appending characters in arrival
					// order until they end with "sss". For example, events A,1,b,s,s,s give
					// "A1bsss", which becomes "A1B". If the 2 seconds pass first, the partial text
					// is kept as is, not upper-cased.
					boolean needsToContinueReading = true;
					String tempId = "";
					while(needsToContinueReading){
						DalnovexKeyEvent currKeyEvent = eventQueue.poll();
						if(currKeyEvent!=null && currKeyEvent instanceof DalnovexKeyEvent){
							final DalnovexKeyEvent e = currKeyEvent;
							tempId += e.unicodeChar;
							if(tempId.endsWith("sss")){
								Log.d("end",tempId);
								tempId = tempId.replace("sss","").toUpperCase();
								Log.d("",tempId);
								break;
							}
						}
						if(System.currentTimeMillis() - startTime >2000){
							needsToContinueReading = false;
						}
					}
					cardId = tempId;
					
					// The card is sent home and pushed back to the reader before each retry,
					// giving it another pass under the reader. The third empty read falls through
					// to the sentinel return.
					if(TextUtils.isEmpty(cardId)){
						if(retries<2){
							HomeCardCommand hcc = new HomeCardCommand(context, dispenser);
							hcc.execute();
							
							//put the card back in
							CardToIccCommand cic = new CardToIccCommand(context, dispenser);
							cic.execute();
							return readKeyStrokeReader(++retries,facade);
						}
					}
				}
		}else{
			// No card inserted: a short 100 ms pause keeps readAccessCard's loop from spinning,
			// and null tells it to poll again.
			try {
				//quick sleep time before retry
				Thread.sleep(sleepTimeLong);
			} catch (InterruptedException e) {}
			return null;
		}

		} catch (CardDispenserException ex) {
			// Dispenser errors are reported as null, so readAccessCard keeps polling instead of
			// failing the task.
			return null;
		}

		// The latch is released once a read attempt finishes, with or without an id.
		testing_cardAt4P = false;

		if(!TextUtils.isEmpty(cardId)){
			Log.i("CARD ID IS", cardId);
			return cardId;
		}
		return "NOTHINGFOUNDSADEVIO";
	}
	
	/**
	 * Runs synchronously on the calling thread and blocks it for about three seconds: red on, off,
	 * red again, off, one second apart. A dispenser error stops the sequence without any report.
	 */
	public void flashRed(){
		CardDispenser dispenser = CardDispenserFactory.getCardDispenser(cardDispenserType, context, settings);
		try {
			dispenser.ledOn();
			dispenser.ledRed();
			Thread.sleep(1000);
			dispenser.ledOff();
			Thread.sleep(1000);
			dispenser.ledRed();
			Thread.sleep(1000);
			dispenser.ledOff();
		} catch (CardDispenserException e) {
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		
	}
	
	
	
	
	
}
