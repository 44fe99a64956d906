/*
 * Admin screen for a kiosk card dispenser: it shows the CardDispenserSettings held by
 * ApplicationSingelton in pickers, spinners, check boxes and text fields, and writes the whole
 * form back through saveForm when a spinner selection or check box changes or a navigating button
 * is pressed. onCreate builds the widgets and adapters and leaves them disabled; onResume then
 * fills them through loadForm, checks the USB permission for the dispenser and enables them
 * according to the stored active flag. Buttons reset the device, flash its red LED, write a Mifare
 * sector key or switch its LED off, and others open further admin screens. A touch combo on two
 * invisible buttons reveals two hidden buttons.
 */
package com.dalnovex.visitme.android.checkinterminal.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.Fenvavio.Crt;
import com.Fenvavio.sdk.KioskCardDispenser;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.Errormessage;
import com.dalnovex.visitme.android.checkinterminal.apphelper.PermissionRequestor;
import com.dalnovex.visitme.android.checkinterminal.apphelper.TouchComboHandler;
import com.dalnovex.visitme.android.checkinterminal.models.SpinnerElement;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserManager;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserSettings;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Every setting on this screen is read from and written to the settings object in
 * ApplicationSingelton; the activity keeps no copy of its own apart from the widgets.
 */
public class AdminCardDispenserActivity extends Activity
{

	/**
	 * Set to this activity in onCreate and used there to reach the USB system service.
	 */
	private Context context;
	/**
	 * The four adapters hold the spinner entries built in onCreate; loadForm later reads them back
	 * from each spinner to find the position of a stored key.
	 */
	ArrayAdapter<SpinnerElement> spinnerArrayAdapterCardType;
	ArrayAdapter<SpinnerElement> spinnerArrayAdapterSerialNumber;
	ArrayAdapter<SpinnerElement> spinnerArrayAdapterMifareSector;
	ArrayAdapter<SpinnerElement> spinnerArrayAdapterReadFormat;
	/**
	 * Text view that showErrorDialogBox writes into.
	 */
	TextView error;
	/**
	 * Each of these four flags is true until its spinner delivers its first selection callback,
	 * which then only clears the flag. Later callbacks save the form, so the selection Android
	 * reports when the spinner is first laid out does not write settings.
	 */
	boolean initReadFormat = true;
	boolean initCardReaderType = true;
	boolean initSerialNumber = true;
	boolean initSector = true;
	/**
	 * Shared combo detector fed by the two invisible buttons; showHiddenElements runs only when it
	 * reports a completed combo.
	 */
	private TouchComboHandler comboHandler = TouchComboHandler.getInstance();
	/**
	 * Counts automatic permission requests made by checkPermissions for this activity instance;
	 * only the first missing-permission check requests, later ones just clear the check box.
	 */
	private int retryPermission = 0;

	/**
	 * Builds the widgets from the layout, seeds the two number pickers from the stored settings,
	 * attaches adapters and listeners to the four spinners, and ends by disabling the editable
	 * controls. onResume runs afterwards and loads the rest of the form and re-enables the
	 * controls if the dispenser is marked active.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// layout
		setContentView(R.layout.admin_card_dispenser);
		error = (TextView) findViewById(R.id.txtError);

		context = AdminCardDispenserActivity.this;

		// Picker Access Card Count
		int cardCountTemp = 0;
		// The settings are fetched twice below, once per picker; both reads return the object held
		// by the singleton.
		CardDispenserSettings cardsSettings = ApplicationSingelton.getInstance().getCardDispenserSettings(getApplicationContext());
		cardCountTemp = cardsSettings.getCardCount();

		NumberPicker accessCardCountNumPicker = (NumberPicker) findViewById(R.id.numPickerAccessCardCount);
		// Card count range is 0 to 130; a stored value is set before wrapping is switched on.
		accessCardCountNumPicker.setMinValue(0);
		accessCardCountNumPicker.setMaxValue(130);
		accessCardCountNumPicker.setValue(cardCountTemp);
		accessCardCountNumPicker.setWrapSelectorWheel(true);

		// Picker Wait time
		int waitTimeTemp = 0;
		CardDispenserSettings cd = ApplicationSingelton.getInstance().getCardDispenserSettings(getApplicationContext());
		waitTimeTemp = cd.getAccessSystemWaitTime();
		NumberPicker accessSystemWaitTimeNumPicker = (NumberPicker) findViewById(R.id.numPickerAccessSystemWaitTime); // initiate numberpicker
		// Wait time range is 5 to 30, so a stored value of 0 cannot be shown as such.
		accessSystemWaitTimeNumPicker.setMinValue(5);
		accessSystemWaitTimeNumPicker.setMaxValue(30);
		accessSystemWaitTimeNumPicker.setValue(waitTimeTemp);
		accessSystemWaitTimeNumPicker.setWrapSelectorWheel(true);

		// Card reader type spinner values
		Spinner spinnerCardReaderType = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReader);
		// Entries come from CardDispenserSettings; their keys are what saveForm stores and what
		// loadForm searches for.
		ArrayList<SpinnerElement> arraySpinner = CardDispenserSettings.getCardReaderTypes();

		spinnerArrayAdapterCardType = new ArrayAdapter<>(this, R.layout.spinner_item, arraySpinner);
		spinnerArrayAdapterCardType.setDropDownViewResource(R.layout.spinner_item);
		spinnerCardReaderType.setAdapter(spinnerArrayAdapterCardType);

		// Switches between the Mifare and web socket settings blocks and, after the first
		// callback, saves the form.
		spinnerCardReaderType.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
			{

				SpinnerElement selectedSE = (SpinnerElement) parentView.getSelectedItem();

				if (selectedSE != null)
				{
					LinearLayout layoutMifareSettings = (LinearLayout) findViewById(R.id.linMifareSettings);
					LinearLayout layoutWebSocketSettings = (LinearLayout) findViewById(R.id.linWebSocketSettings);

					// The key is tested against three literals: the Mifare one shows only the
					// Mifare block, the web socket one only the web socket block, the keystroke
					// one hides both, and a key matching none of them leaves visibility unchanged.
					if (selectedSE.getKey() == "mifare_1k")
					{
						layoutMifareSettings.setVisibility(View.VISIBLE);
						layoutWebSocketSettings.setVisibility(View.GONE);
					}
					else if (selectedSE.getKey() == "rf_ideas_keystroke")
					{
						layoutMifareSettings.setVisibility(View.GONE);
						layoutWebSocketSettings.setVisibility(View.GONE);
					}
					else if (selectedSE.getKey() == "web_socket")
					{
						layoutMifareSettings.setVisibility(View.GONE);
						layoutWebSocketSettings.setVisibility(View.VISIBLE);
					}
				}
				// Runs whether or not an element was selected; on the very first callback it only
				// clears initCardReaderType.
				if (!initCardReaderType) saveForm();
				else
					initCardReaderType = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView)
			{
			}

		});

		// Card reader read format spinner values
		Spinner spinnerReadFormat = (Spinner) findViewById(R.id.spinnerAdminCardDispensertReadFormat);
		ArrayList<SpinnerElement> arraySpinnerReadFormat = CardDispenserSettings.getReadFormats();

		spinnerArrayAdapterReadFormat = new ArrayAdapter<>(this, R.layout.spinner_item, arraySpinnerReadFormat);
		spinnerArrayAdapterReadFormat.setDropDownViewResource(R.layout.spinner_item);
		spinnerReadFormat.setAdapter(spinnerArrayAdapterReadFormat);

		// After the first callback each change of read format saves the whole form.
		spinnerReadFormat.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
			{
				if (!initReadFormat)
				{
					SpinnerElement selectedSE = (SpinnerElement) parentView.getSelectedItem();
					saveForm();
				}
				else
					initReadFormat = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView)
			{
			}

		});

		// Card reader sectors (mifare only) spinner values
		Spinner spinnerMifareSectors = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReaderSector);
		// The sector list is built with the currently stored sector passed in.
		ArrayList<SpinnerElement> arraySpinnerMifareSectors = CardDispenserSettings.getMifareSectorList((ApplicationSingelton.getInstance().getCardDispenserSettings(this).getSector()));
		// selected item from settings

		spinnerArrayAdapterMifareSector = new ArrayAdapter<SpinnerElement>(this, R.layout.spinner_item, arraySpinnerMifareSectors);
		spinnerArrayAdapterMifareSector.setDropDownViewResource(R.layout.spinner_item);
		spinnerMifareSectors.setAdapter(spinnerArrayAdapterMifareSector);

		// After the first callback each change of sector saves the whole form.
		spinnerMifareSectors.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
			{
				if (!initSector)
				{
					SpinnerElement selectedSE = (SpinnerElement) parentView.getSelectedItem();
					saveForm();
				}
				else
					initSector = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView)
			{
			}

		});

		// Card reader serial numbers spinner values
		Spinner spinnerSerailNumbers = (Spinner) findViewById(R.id.spinnerAdminCardDispensertSerialNumbers);
		// Serial number list always starts with an entry whose key is empty and label is none, so
		// the admin can clear the serial number; USB devices are appended after it.
		ArrayList<SpinnerElement> arraySpinnerSerialNumbers = new ArrayList<>();
		arraySpinnerSerialNumbers.add(new SpinnerElement("", "none"));

		// Scans the USB devices attached now; a dispenser plugged in later appears only after the
		// activity is recreated.
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (usbManager != null)
		{
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			if (!deviceList.isEmpty())
			{
				StringBuffer deviceInformation = new StringBuffer();
				Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
				while (deviceIterator.hasNext())
				{
					UsbDevice device = deviceIterator.next();
					deviceInformation.append(device.toString());
					deviceInformation.append("\n");
					// Only devices matching this one fixed vendor and product id pair are offered,
					// each with its USB serial number as both key and label.
					if (device.getVendorId() == Integer.parseInt("23D8", 16)
							&& device.getProductId() == Integer.parseInt("0591", 16))
					{
						arraySpinnerSerialNumbers.add(new SpinnerElement(device.getSerialNumber(), device.getSerialNumber()));
					}
				}
			}
		}

		spinnerArrayAdapterSerialNumber = new ArrayAdapter<>(this, R.layout.spinner_item, arraySpinnerSerialNumbers);
		spinnerArrayAdapterSerialNumber.setDropDownViewResource(R.layout.spinner_item);
		spinnerSerailNumbers.setAdapter(spinnerArrayAdapterSerialNumber);

		// on change event
		spinnerSerailNumbers.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
			{
				if (!initSerialNumber)
				{
					SpinnerElement selectedSE = (SpinnerElement) parentView.getSelectedItem();
					EditText et = (EditText) AdminCardDispenserActivity.this.findViewById(R.id.et_admin_card_dispenser_serial_number);
					et.setText(selectedSE.getKey());
					saveForm();
				}
				else
					initSerialNumber = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView)
			{
			}

		});

		// disable the fields

		activateUiElements(false);

	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Order matters: loadForm fills the widgets and runs a permission check, a second check
	 * follows, and only then are the controls enabled from the stored active flag. On the first
	 * resume without permission, the first check requests it and the second clears the check box
	 * if it is still missing.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		CardDispenserSettings cardDispenserSettings = ApplicationSingelton.getInstance().getCardDispenserSettings(this);

		loadForm(this);
		checkPermissions();
		activateUiElements(cardDispenserSettings.isActive());
	}

	/**
	 * Copies each stored setting into its widget; spinner positions are found by key through
	 * ApplicationSingelton. The context parameter is not used; settings are read through this
	 * activity.
	 */
	private void loadForm(Context context)
	{
		CardDispenserSettings cardDispenserSettings = ApplicationSingelton.getInstance().getCardDispenserSettings(this);
		CheckBox checkBoxIsActive = (CheckBox) findViewById(R.id.chk_admin_card_dispenser_activate);
		checkBoxIsActive.setChecked(cardDispenserSettings.isActive());

		// card count
		NumberPicker serverStatusWaitTime = (NumberPicker) findViewById(R.id.numPickerAccessCardCount);
		serverStatusWaitTime.setValue(cardDispenserSettings.getCardCount());

		// server_status_wait_screen_time
		NumberPicker accessSystemWaitTime = (NumberPicker) findViewById(R.id.numPickerAccessSystemWaitTime);
		accessSystemWaitTime.setValue(cardDispenserSettings.getAccessSystemWaitTime());

		// spinnerCardReaderType
		Spinner spinCardReaderType = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReader);
		// The unchecked cast holds because onCreate sets an ArrayAdapter of SpinnerElement on each
		// of these spinners.
		ArrayAdapter<SpinnerElement> myAdapterCardReaderType = (ArrayAdapter<SpinnerElement>) spinCardReaderType.getAdapter();
		int spinnerCardReaderTypePosition = ApplicationSingelton.getInstance().getPositioninArrayAdapterByKey(myAdapterCardReaderType, cardDispenserSettings.getCardReaderType());
		spinCardReaderType.setSelection(spinnerCardReaderTypePosition);

		// spinnerMifareSector
		Spinner spinMifareSector = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReaderSector);
		ArrayAdapter<SpinnerElement> myAdapterMifareSector = (ArrayAdapter<SpinnerElement>) spinMifareSector.getAdapter();
		int spinnerMifareSectorPosition = ApplicationSingelton.getInstance().getPositioninArrayAdapterByKey(myAdapterMifareSector, cardDispenserSettings.getSector());
		spinMifareSector.setSelection(spinnerMifareSectorPosition);

		// spinnerReadFormat
		Spinner spinReadFormat = (Spinner) findViewById(R.id.spinnerAdminCardDispensertReadFormat);
		ArrayAdapter<SpinnerElement> myAdapterReadFormat = (ArrayAdapter<SpinnerElement>) spinReadFormat.getAdapter();
		int spinnerReadFormatPosition = ApplicationSingelton.getInstance().getPositioninArrayAdapterByKey(myAdapterReadFormat, cardDispenserSettings.getReadFormat());
		spinReadFormat.setSelection(spinnerReadFormatPosition);

		// spinnerSerialNumbers
		Spinner spinSerialNumbers = (Spinner) findViewById(R.id.spinnerAdminCardDispensertSerialNumbers);
		ArrayAdapter<SpinnerElement> myAdapterSerialNumber = (ArrayAdapter<SpinnerElement>) spinSerialNumbers.getAdapter();
		int spinnerSerialNumberPosition = ApplicationSingelton.getInstance().getPositioninArrayAdapterByKey(myAdapterSerialNumber, cardDispenserSettings.getSerialNumber());
		spinSerialNumbers.setSelection(spinnerSerialNumberPosition);
		// The serial number field is only overwritten when a serial number is stored, so an empty
		// stored value leaves whatever the field holds.
		if (!TextUtils.isEmpty(cardDispenserSettings.getSerialNumber()))
		{
			EditText et = (EditText) findViewById(R.id.et_admin_card_dispenser_serial_number);
			et.setText(cardDispenserSettings.getSerialNumber());
		}

		// et_admin_card_dispenser_key
		EditText et_admin_card_dispenser_key = (EditText) findViewById(R.id.et_admin_card_dispenser_key);
		// The key field is reset to this 12-character value on every load rather than read from
		// settings; 12 characters is the length the load-keys button requires.
		et_admin_card_dispenser_key.setText("FFFFFFFFFFFF");

		// et_card_processor
		EditText et_card_processor = (EditText) findViewById(R.id.et_card_processor);
		et_card_processor.setText(cardDispenserSettings.getCardProcessor());

		// et_websocket_ip
		EditText et_websocket_ip = (EditText) findViewById(R.id.et_websocket_ip);
		et_websocket_ip.setText(cardDispenserSettings.getWebSocketIp());

		// card processor is active check-box
		CheckBox checkboxCardProcessorIsActive = (CheckBox) findViewById(R.id.chk_admin_card_processor_active);
		checkboxCardProcessorIsActive.setChecked(cardDispenserSettings.isCardProcessorActive());

		checkPermissions();
	}

	/**
	 * Shared click handler for the buttons of this screen, dispatched on the view id. Buttons that
	 * open another screen save the form first; the device buttons build a CardDispenserManager for
	 * the 310N type from the stored settings, not from unsaved form values.
	 */
	public void onButtonClick(View v)
	{
		int viewID = v.getId();
		switch (viewID)
		{

			case R.id.btn_admin_access_card_back:
				saveFormGoBack();
				break;
			case R.id.btn_admin_access_card_crt:
				saveForm();
				Intent i = new Intent(getApplicationContext(), Crt.class)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				break;
			case R.id.btn_admin_access_card_testing:

				// Test button: gets a dispenser from the factory with a null third argument and
				// switches its LED off; any failure is only printed.
				CardDispenser cd = CardDispenserFactory.getCardDispenser(CardDispenserType.CardDispenser310N, this, null);
				try
				{
					cd.ledOff();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			case R.id.btn_admin_access_card_lookup:
				saveForm();
				Intent i2 = new Intent(getApplicationContext(), ShowMifareKey.class)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// ShowMifareKey receives this extra under the key card_dispenser_type.
				i2.putExtra("card_dispenser_type","visitor_management");
				startActivity(i2);
				break;
			// Both invisible buttons feed the same combo handler; whichever completes the combo
			// reveals the hidden buttons.
			case R.id.btnCardDispenserInvisibleLeft:
				if (comboHandler.touchLeft())
				{
					showHiddenElements();
				}
				break;
			case R.id.btnCardDispenserInvisibleRight:
				if (comboHandler.touchRight())
				{
					showHiddenElements();
				}
				break;
			// Reset failures are shown to the admin in a dialog with the exception message.
			case R.id.btn_admin_card_dispenser_reset:


				CardDispenserSettings cardDispenserSettings = ApplicationSingelton.getInstance().getCardDispenserSettings(this);
				CardDispenserManager cardDispenserManager = new CardDispenserManager(this, CardDispenserType.CardDispenser310N, cardDispenserSettings);
				try
				{
					cardDispenserManager.resetDevice();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
					startDialogBox("Card dispenser reset failed: " + e1.getMessage());
				}
				break;
			case R.id.btn_admin_card_dispenser_led_red:
				CardDispenserSettings cardDispenserSettings2 = ApplicationSingelton.getInstance().getCardDispenserSettings(this);
				CardDispenserManager cardDispenserManager2 = new CardDispenserManager(this, CardDispenserType.CardDispenser310N, cardDispenserSettings2);
				try
				{
					// Unlike reset, a failed red flash is only printed and no dialog is shown.
					cardDispenserManager2.flashRed();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
				break;
			// Writes a Mifare sector key through the dispenser, with the key type from the radio
			// group, the sector from the sector spinner's current label and the key from the text
			// field. Only ServerException is caught here.
			case R.id.btn_admin_access_card_load_keys:
				CardDispenserSettings cardDispenserSettings3 = ApplicationSingelton.getInstance().getCardDispenserSettings(this);
				CardDispenserManager cardDispenserManager3 = new CardDispenserManager(this, CardDispenserType.CardDispenser310N, cardDispenserSettings3);
				try
				{
					RadioGroup rg = (RadioGroup) findViewById(R.id.radio_group_mifare_keys); 
					// Position of the checked radio button within the group; position 0 keeps key
					// type A and any later position selects B, and with none checked the index is
					// not above 0, so A is used.
					int selected = rg.indexOfChild(rg.findViewById(rg.getCheckedRadioButtonId()));

					String keyType = "A";
					if (selected > 0)
					{
						// load B key
						keyType = "B";
					}
					
					EditText et_admin_card_dispenser_key = (EditText) findViewById(R.id.et_admin_card_dispenser_key);
					String keyValue = et_admin_card_dispenser_key.getText().toString();
					
					Spinner spinMifareSector = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReaderSector);
					
					// The sector string is parsed from the label, not the key: a label such as
					// Sector 5 x becomes sector 5 x after lowercasing, 5 x after removing the
					// prefix, then 5 as the text before the first space. The label must contain a
					// space after the prefix for substring to succeed.
					String sectorString = CardDispenserSettings.defaultCardReaderType;
					if (spinMifareSector!=null && spinMifareSector.getSelectedItem()!=null && !TextUtils.isEmpty(spinMifareSector.getSelectedItem().toString()))
					{
							SpinnerElement se = (SpinnerElement) spinMifareSector.getSelectedItem();
							String tmp = se.getLabel().toLowerCase().replace("sector ", "").trim();
							sectorString = tmp.substring(0, tmp.indexOf(" ")).trim();
					}
					
					// Exactly 12 characters are required; on any other length a dialog is shown
					// and the break leaves the switch without writing.
					if (keyValue.length() != 12)
					{
						startDialogBox("Key length is not correct");
						break;
					}
					
					// The key is uppercased before it is passed on, so lowercase hex input is
					// accepted.
					cardDispenserManager3.writeSectorKey(keyType, sectorString, keyValue.toUpperCase(), 10000);

				}
				catch (ServerException e2)
				{
					e2.printStackTrace();
					startDialogBox("Writing the sector key failed: " + e2.getMessage());
				}
				break;

		}

	}

	/**
	 * Saves the form before acting, so the new check box state is already stored when the controls
	 * are toggled or permission is requested.
	 */
	public void onCheckboxClicked(View view)
	{
		boolean checked = ((CheckBox) view).isChecked();
		saveForm();
		// Check which checkbox was clicked
		switch (view.getId())
		{
			// The activate check box enables or disables all dependent controls but is not itself
			// in that list, so the admin can always turn it back on.
			case R.id.chk_admin_card_dispenser_activate:
				activateUiElements(checked);
				break;
			// Checking the permission box asks for USB permission; unchecking it only saves the
			// form.
			case R.id.chk_admin_card_dispenser_premission:
				if (checked)
				{
					try
					{
						requestCardDispenserPermission(this);
					}
					catch (Exception e)
					{
						startDialogBox(e.getMessage());
					}
				}
				break;
		}

	}

	/**
	 * Passes the message through Errormessage, with the application context, and writes the
	 * resulting text into the error text view; no dialog is opened.
	 */
	public void showErrorDialogBox(String errorMessage)
	{
		Errormessage msg = new Errormessage(errorMessage, getApplicationContext());
		String newErrorMessage = msg.get_errorText();
		error.setText(newErrorMessage);
	}

	/**
	 * Enables or disables the 15 dependent controls together. The back button, the activate check
	 * box and the web socket address field are not in this list and stay usable.
	 */
	public void activateUiElements(boolean active)
	{
		CheckBox chk_admin_card_dispenser_permission_status = (CheckBox) findViewById(R.id.chk_admin_card_dispenser_premission);
		NumberPicker numPickerAccessCardCount = (NumberPicker) findViewById(R.id.numPickerAccessCardCount);
		NumberPicker numPickerAccessSystemWaitTime = (NumberPicker) findViewById(R.id.numPickerAccessSystemWaitTime);
		Button btn_admin_access_card_lookup = (Button) findViewById(R.id.btn_admin_access_card_lookup);
		Spinner spinnerCardReaderType = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReader);
		Spinner spinnerMifareSectors = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReaderSector);
		Spinner spinnerReadFormat = (Spinner) findViewById(R.id.spinnerAdminCardDispensertReadFormat);
		EditText et_admin_card_dispenser_key = (EditText) findViewById(R.id.et_admin_card_dispenser_key);
		Button btn_admin_access_card_load_keys = (Button) findViewById(R.id.btn_admin_access_card_load_keys);
		CheckBox checkboxCardProcessorIsActive = (CheckBox) findViewById(R.id.chk_admin_card_processor_active);
		EditText et_card_processor = (EditText) findViewById(R.id.et_card_processor);
		Spinner spinnerSerialNumbers = (Spinner) findViewById(R.id.spinnerAdminCardDispensertSerialNumbers);
		EditText et_admin_card_dispenser_serial_number = (EditText) findViewById(R.id.et_admin_card_dispenser_serial_number);
		Button btn_admin_card_dispenser_led_red = (Button) findViewById(R.id.btn_admin_card_dispenser_led_red);
		Button btn_admin_card_dispenser_reset = (Button) findViewById(R.id.btn_admin_card_dispenser_reset);
		

		chk_admin_card_dispenser_permission_status.setEnabled(active);
		numPickerAccessCardCount.setEnabled(active);
		numPickerAccessSystemWaitTime.setEnabled(active);
		btn_admin_access_card_lookup.setEnabled(active);
		spinnerCardReaderType.setEnabled(active);
		spinnerMifareSectors.setEnabled(active);
		spinnerReadFormat.setEnabled(active);
		et_admin_card_dispenser_key.setEnabled(active);
		btn_admin_access_card_load_keys.setEnabled(active);
		checkboxCardProcessorIsActive.setEnabled(active);
		et_card_processor.setEnabled(active);
		spinnerSerialNumbers.setEnabled(active);
		et_admin_card_dispenser_serial_number.setEnabled(active);
		btn_admin_card_dispenser_led_red.setEnabled(active);
		btn_admin_card_dispenser_reset.setEnabled(active);
		

	}

	/**
	 * Rebuilds the complete settings object from the current widget values and stores it in the
	 * singleton, replacing the previous object. Spinners with no selection or empty text fall back
	 * to defaults from CardDispenserSettings, and the sector falls back to 0.
	 */
	private void saveForm()
	{
		CheckBox chk_admin_card_dispenser_activate = (CheckBox) findViewById(R.id.chk_admin_card_dispenser_activate);
		boolean isActive = chk_admin_card_dispenser_activate.isChecked();

		// Picker Access Card Count
		NumberPicker accessCardCountNumPicker = (NumberPicker) findViewById(R.id.numPickerAccessCardCount);
		int cardCount = accessCardCountNumPicker.getValue();

		// Picker Wait time
		NumberPicker accessSystemWaitTimeNumPicker = (NumberPicker) findViewById(R.id.numPickerAccessSystemWaitTime);
		int server_status_wait_screen_time = accessSystemWaitTimeNumPicker.getValue();

		// spinner Card Reader Type
		Spinner spinnerCardReaderType = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReader);
		String cardReaderType = CardDispenserSettings.defaultCardReaderType;
		if (spinnerCardReaderType != null && spinnerCardReaderType.getSelectedItem() != null && !TextUtils.isEmpty(spinnerCardReaderType.getSelectedItem().toString()))
		{
			SpinnerElement se = (SpinnerElement) spinnerCardReaderType.getSelectedItem();
			// The key of the selected element is stored, which is what loadForm later searches
			// for.
			cardReaderType = se.getKey();
		}
		
		// Mifare_Sector
		Spinner spinnerMifareSector = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReaderSector);
		String sector = "0";
		if (spinnerMifareSector != null && spinnerMifareSector.getSelectedItem() != null && !TextUtils.isEmpty(spinnerMifareSector.getSelectedItem().toString()))
		{
			SpinnerElement se = (SpinnerElement) spinnerMifareSector.getSelectedItem();
			sector = se.getKey();
		}
		
		// card reader read format
		Spinner spinnerCardReaderReadFormat = (Spinner) findViewById(R.id.spinnerAdminCardDispensertReadFormat);
		String readFormat = CardDispenserSettings.defaultReadFormat;
		if (spinnerCardReaderReadFormat != null && spinnerCardReaderReadFormat.getSelectedItem() != null && !TextUtils.isEmpty(spinnerCardReaderReadFormat.getSelectedItem().toString()))
		{
			SpinnerElement se = (SpinnerElement) spinnerCardReaderReadFormat.getSelectedItem();
			readFormat = se.getKey();
		}
		
		// card processor is activ
		CheckBox chk_admin_card_processor_active= (CheckBox) findViewById(R.id.chk_admin_card_processor_active);
		boolean isCardProcessorActive = chk_admin_card_processor_active.isChecked();
		
		// et_card_processor
		EditText et_card_processor = (EditText) findViewById(R.id.et_card_processor);
		String cardProcessor = et_card_processor.getText().toString();

		// Serial number is taken from the text field, which the serial spinner or the admin may
		// have filled.
		EditText et_admin_card_dispenser_serial_number = (EditText) findViewById(R.id.et_admin_card_dispenser_serial_number);
		String serialNumber = et_admin_card_dispenser_serial_number.getText().toString();
		
		//et_websocket_ip
		EditText et_websocket_ip = (EditText) findViewById(R.id.et_websocket_ip);
		String websocketIp = et_websocket_ip.getText().toString();
		
		// authtype
		String authtype = CardDispenserSettings.defaultAuthType;

		// create object
		CardDispenserSettings cardDispenserSettings = new CardDispenserSettings(
					isActive,
					cardCount,
					server_status_wait_screen_time,
					cardReaderType,
					sector,
					readFormat,
					isCardProcessorActive,
					cardProcessor,
					serialNumber,
					websocketIp,
					authtype);

		// save to settings in singelton
		ApplicationSingelton.getInstance().setCardDispenserSettings(cardDispenserSettings, this);
	}

	/**
	 * Order matters: the settings are stored before the next screen starts.
	 */
	private void saveFormGoBack()
	{
		saveForm();
		goBack();
	}

	/**
	 * Opens DeviceTesting with FLAG_ACTIVITY_CLEAR_TOP, so an existing instance of it in the task
	 * is brought forward with the activities above it removed.
	 */
	private void goBack()
	{
		Intent i = new Intent(getApplicationContext(), DeviceTesting.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	/**
	 * Sets the permission check box when permission is present. When it is missing, the first call
	 * in this activity instance requests it and later calls clear the check box. Exceptions are
	 * only printed.
	 */
	public void checkPermissions()
	{
		CheckBox chk_admin_card_dispenser_permission_status = (CheckBox) findViewById(R.id.chk_admin_card_dispenser_premission);
		try
		{
			if (PermissionRequestor.hasCardDispenserPermission(this))
			{
				chk_admin_card_dispenser_permission_status.setChecked(true);
			}
			else
			{
				if (retryPermission < 1)
				{
					retryPermission++;
					requestCardDispenserPermission(this);
				}
				else
				{
					chk_admin_card_dispenser_permission_status.setChecked(false);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Asks PermissionRequestor for USB permission using the device definition from
	 * KioskCardDispenser. A false result clears the permission check box and tells the admin to
	 * check power and the USB connection.
	 */
	public void requestCardDispenserPermission(Context context)
	{
		// Permission has not been granted and must be requested.
		Log.i("", "CAMERA permission has NOT been granted. Requesting permission.");


		boolean hasCardDispenserPermission = PermissionRequestor.requestCardDispenserPermission(context, KioskCardDispenser.getCardDispenserDefinition());
		if(!hasCardDispenserPermission){
			CheckBox chk_admin_card_dispenser_permission_status = (CheckBox) findViewById(R.id.chk_admin_card_dispenser_premission);
			chk_admin_card_dispenser_permission_status.setChecked(false);
			startDialogBox("Cannot find card dispenser, please check the power and the USB connection");
		}

	}

	/**
	 * Shows a modal alert with the given text and a single Ok button whose listener does nothing,
	 * so pressing it only closes the dialog.
	 */
	public void startDialogBox(String text)
	{
		new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("InfoBox")
					.setMessage(text)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					})
					.show();

	}
	
	/**
	 * Makes the CRT and test buttons visible; nothing in this activity hides them again.
	 */
	public void showHiddenElements()
	{
		Button btn_admin_access_card_crt = (Button) findViewById(R.id.btn_admin_access_card_crt);
		btn_admin_access_card_crt.setVisibility(View.VISIBLE);
		
		Button btn_admin_access_card_testing = (Button) findViewById(R.id.btn_admin_access_card_testing);
		btn_admin_access_card_testing.setVisibility(View.VISIBLE);
	}
}
