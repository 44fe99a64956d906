/*
 * Admin screen for the host-authentication card dispenser settings, stored through
 * ApplicationSingelton. onCreate builds two number pickers and five spinners, and onResume fills
 * every widget from the stored settings in loadForm. It then checks the USB permission and enables
 * the editing widgets only when the stored settings are active. Each later user change calls
 * saveForm, which rebuilds a complete CardDispenserSettings from the current widget values and
 * stores it, so the widgets are the single source for what is saved. Button handlers save first,
 * then open other screens or talk to the dispenser through CardDispenserFactory or
 * CardDispenserManager.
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

public class AdminCardDispenserHostAuthenticationActivity extends Activity {
	private Context context;
	ArrayAdapter<SpinnerElement> spinnerArrayAdapterCardType;
	ArrayAdapter<SpinnerElement> spinnerArrayAdapterReadFormat;
	ArrayAdapter<SpinnerElement> spinnerArrayAdapterSerialNumber;
	ArrayAdapter<SpinnerElement> spinnerArrayAdapterMifareSector;
	ArrayAdapter<SpinnerElement> spinnerArrayAdapterAuthType;
	TextView error;
	/**
	 * Each spinner listener treats the first selection callback it receives, which Android
	 * delivers after setAdapter, as initialization and flips its flag instead of saving, so
	 * opening the screen does not write back half-loaded values.
	 */
	boolean initReadFormat = true;
	boolean initCardReaderType = true;
	boolean initSerialNumber = true;
	boolean initSector = true;
	boolean initAuthType = true;
	/**
	 * Shared singleton that counts the taps on the two invisible buttons; showHiddenElements runs
	 * only when it reports a completed combination.
	 */
	private TouchComboHandler comboHandler = TouchComboHandler.getInstance();
	/**
	 * Counts the automatic permission requests made since the last onResume; checkPermissions
	 * requests only while it is below 1.
	 */
	private int retryPermission = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.admin_card_dispenser_host_authentication);
		error = (TextView) findViewById(R.id.txtError);
		context = this;
		// The stored values seed the pickers here; onResume later sets them again through
		// loadForm.
		int cardCount = ApplicationSingelton.getInstance()
				.getCardDispenserHostAuthenticationSettings(getApplicationContext()).getCardCount();
		NumberPicker countCard = (NumberPicker) findViewById(R.id.numPickerAccessCardCount);
		// Card count is limited to 0..130 and wait time to 5..30, so saveForm can only read values
		// within these ranges.
		countCard.setMinValue(0);
		countCard.setMaxValue(130);
		countCard.setValue(cardCount);
		countCard.setWrapSelectorWheel(true);
		int systemWaitTime = ApplicationSingelton.getInstance()
				.getCardDispenserHostAuthenticationSettings(getApplicationContext()).getAccessSystemWaitTime();
		NumberPicker numPickerAccessSystemWaitTime = (NumberPicker) findViewById(R.id.numPickerAccessSystemWaitTime);
		numPickerAccessSystemWaitTime.setMinValue(5);
		numPickerAccessSystemWaitTime.setMaxValue(30);
		numPickerAccessSystemWaitTime.setValue(systemWaitTime);
		numPickerAccessSystemWaitTime.setWrapSelectorWheel(true);

		Spinner spinner = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReader);
		ArrayList<SpinnerElement> spinnerCardType = CardDispenserSettings.getCardReaderTypes();
		spinnerArrayAdapterCardType = new ArrayAdapter<SpinnerElement>(this,
				R.layout.spinner_item, spinnerCardType);
		spinnerArrayAdapterCardType.setDropDownViewResource(R.layout.spinner_item);
		spinner.setAdapter(spinnerArrayAdapterCardType);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// The layout toggle runs on every callback, including the first one, so the right
				// settings block shows as soon as the stored type is selected; only the save is
				// skipped on the first call.
				SpinnerElement rVal = (SpinnerElement) adapterView.getSelectedItem();
				if (rVal != null) {
					LinearLayout linMifareSettings = (LinearLayout) findViewById(R.id.linMifareSettings);
					LinearLayout linWebSocketSettings = (LinearLayout) findViewById(R.id.linWebSocketSettings);
					// Each of the three known keys shows at most one of the Mifare or WebSocket
					// blocks; for any other key both blocks keep their current visibility.
					if (rVal.getKey() == "mifare_1k") {
						linMifareSettings.setVisibility(View.VISIBLE);
						linWebSocketSettings.setVisibility(View.GONE);
					}

					else if (rVal.getKey() == "rf_ideas_keystroke") {
						linMifareSettings.setVisibility(View.GONE);
						linWebSocketSettings.setVisibility(View.GONE);
					} else if (rVal.getKey() == "web_socket") {
						linMifareSettings.setVisibility(View.GONE);
						linWebSocketSettings.setVisibility(View.VISIBLE);
					}
				}
				if (initCardReaderType != true) {
					saveForm();
				}
				initCardReaderType = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		Spinner spinnerReadFormat = (Spinner) findViewById(R.id.spinnerAdminCardDispensertReadFormat);
		ArrayList<SpinnerElement> readFormats = CardDispenserSettings.getReadFormats();
		spinnerArrayAdapterReadFormat = new ArrayAdapter<SpinnerElement>(this,
				R.layout.spinner_item, readFormats);
		spinnerArrayAdapterReadFormat.setDropDownViewResource(R.layout.spinner_item);
		spinnerReadFormat.setAdapter(spinnerArrayAdapterReadFormat);
		spinnerReadFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				if (initReadFormat != true) {
					SpinnerElement rVal = (SpinnerElement) adapterView.getSelectedItem();
					saveForm();
				} else {
					initReadFormat = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		Spinner spinnerCardReaderSecotr = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReaderSector);
		ArrayList<SpinnerElement> spinnerCardReaderSector = CardDispenserSettings.getMifareSectorList(ApplicationSingelton
				.getInstance().getCardDispenserHostAuthenticationSettings(this).getSector());
		spinnerArrayAdapterMifareSector = new ArrayAdapter<SpinnerElement>(this,
				R.layout.spinner_item, spinnerCardReaderSector);
		spinnerArrayAdapterMifareSector.setDropDownViewResource(R.layout.spinner_item);
		spinnerCardReaderSecotr.setAdapter(spinnerArrayAdapterMifareSector);
		spinnerCardReaderSecotr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				if (initSector != true) {
					SpinnerElement rVal = (SpinnerElement) adapterView.getSelectedItem();
					saveForm();
				} else {
					initSector = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		Spinner spinnerAdminCardDispensertSerialNumbers = (Spinner) findViewById(R.id.spinnerAdminCardDispensertSerialNumbers);
		// The first entry is always a "none" choice, so the spinner is never empty even when no
		// matching device is attached.
		ArrayList<SpinnerElement> spinner_items = new ArrayList<SpinnerElement>();
		spinner_items.add(new SpinnerElement("", "none"));
		UsbManager usbManager = (UsbManager) context.getSystemService(USB_SERVICE);
		if (usbManager != null) {
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			if (!deviceList.isEmpty()) {
				StringBuffer buffer = new StringBuffer();
				for (UsbDevice usbDevice : deviceList.values()) {
					buffer.append(usbDevice.toString());
					buffer.append("\n");
					// only list the card dispenser devices by vendor and product id
					if ((usbDevice.getVendorId() == 9176) && (usbDevice.getProductId() == 1425)) {
						spinner_items.add(new SpinnerElement(usbDevice.getSerialNumber(), usbDevice.getSerialNumber()));
					}
				}
			}
		}
		spinnerArrayAdapterSerialNumber = new ArrayAdapter<SpinnerElement>(this,
				R.layout.spinner_item, spinner_items);
		spinnerArrayAdapterSerialNumber.setDropDownViewResource(R.layout.spinner_item);
		spinnerAdminCardDispensertSerialNumbers.setAdapter(spinnerArrayAdapterSerialNumber);
		spinnerAdminCardDispensertSerialNumbers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				if (initSerialNumber != true) {
					SpinnerElement rVal = (SpinnerElement) adapterView.getSelectedItem();
					EditText serialNumber = (EditText) findViewById(R.id.et_admin_card_dispenser_serial_number);
					// Copies the chosen key into the serial number field before saving, because
					// saveForm reads the serial from that field and not from the spinner.
					serialNumber.setText(rVal.getKey());
					saveForm();
				} else {
					initSerialNumber = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		// authType
		Spinner spinnerAuthType = (Spinner) findViewById(R.id.spinnerAuthType);
		ArrayList<SpinnerElement> authTypes = CardDispenserSettings.getAuthenticationTypes();
		spinnerArrayAdapterAuthType = new ArrayAdapter<SpinnerElement>(this,
				R.layout.spinner_item, authTypes);
		spinnerArrayAdapterAuthType.setDropDownViewResource(R.layout.spinner_item);
		spinnerAuthType.setAdapter(spinnerArrayAdapterAuthType);
		spinnerAuthType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				if (initAuthType != true) {
					SpinnerElement rVal = (SpinnerElement) adapterView.getSelectedItem();
					saveForm();
				} else {
					initAuthType = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		// end authType
		activateUiElements(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// get the shared preferances
		CardDispenserSettings settings = ApplicationSingelton.getInstance()
				.getCardDispenserHostAuthenticationSettings(this);

		// Reset before loadForm so this resume may request the permission once more. loadForm runs
		// checkPermissions with the reset counter.
		retryPermission = 0;
		loadForm(this);
		checkPermissions();
		// Uses the settings read before loadForm, which matches the activate checkbox that
		// loadForm has just set.
		activateUiElements(settings.isActive());
	}

	private void loadForm(Context context) {
		// get the shared preferances
		CardDispenserSettings settings = ApplicationSingelton.getInstance()
				.getCardDispenserHostAuthenticationSettings(this);
		CheckBox activate = (CheckBox) findViewById(R.id.chk_admin_card_dispenser_activate);
		// add the data to the fields
		activate.setChecked(settings.isActive());
		NumberPicker countCard = (NumberPicker) findViewById(R.id.numPickerAccessCardCount);
		countCard.setValue(settings.getCardCount());
		NumberPicker numPickerAccessSystemWaitTime = (NumberPicker) findViewById(R.id.numPickerAccessSystemWaitTime);
		numPickerAccessSystemWaitTime.setValue(settings.getAccessSystemWaitTime());

		// how to load spinner
		Spinner sCardType = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReader);
		ArrayAdapter<SpinnerElement> myCardType = (ArrayAdapter<SpinnerElement>) sCardType.getAdapter();
		// Spinners are positioned by looking up the stored key in each adapter. Calling
		// setSelection with a new position can fire the listener again, and after initialization
		// that triggers saveForm with the widget values set so far.
		int cardPosition = ApplicationSingelton.getInstance().getPositioninArrayAdapterByKey(myCardType,
				settings.getCardReaderType());
		sCardType.setSelection(cardPosition);
		Spinner sSector = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReaderSector);
		ArrayAdapter<SpinnerElement> mySector = (ArrayAdapter<SpinnerElement>) sSector.getAdapter();
		int sctorPosition = ApplicationSingelton.getInstance().getPositioninArrayAdapterByKey(mySector,
				settings.getSector());
		sSector.setSelection(sctorPosition);
		Spinner sReadFormat = (Spinner) findViewById(R.id.spinnerAdminCardDispensertReadFormat);
		ArrayAdapter<SpinnerElement> myReadFormat = (ArrayAdapter<SpinnerElement>) sReadFormat.getAdapter();
		int readFormatPostion = ApplicationSingelton.getInstance().getPositioninArrayAdapterByKey(myReadFormat,
				settings.getReadFormat());
		sReadFormat.setSelection(readFormatPostion);
		Spinner sSerialNumber = (Spinner) findViewById(R.id.spinnerAdminCardDispensertSerialNumbers);
		ArrayAdapter<SpinnerElement> mySerialNumber = (ArrayAdapter<SpinnerElement>) sSerialNumber.getAdapter();
		int serialPostion = ApplicationSingelton.getInstance().getPositioninArrayAdapterByKey(mySerialNumber,
				settings.getSerialNumber());
		sSerialNumber.setSelection(serialPostion);
		// load the key Type
		Spinner sAuthType = (Spinner) findViewById(R.id.spinnerAuthType);
		ArrayAdapter<SpinnerElement> mySAuthType = (ArrayAdapter<SpinnerElement>) sAuthType.getAdapter();
		int authPostion = ApplicationSingelton.getInstance().getPositioninArrayAdapterByKey(mySAuthType,
				settings.getAuthType());
		sAuthType.setSelection(authPostion);
		// The serial field is only overwritten when a serial is stored, so an empty stored value
		// leaves whatever text the field already holds.
		if (!TextUtils.isEmpty(settings.getSerialNumber())) {
			EditText serialNumber = (EditText) findViewById(R.id.et_admin_card_dispenser_serial_number);
			serialNumber.setText(settings.getSerialNumber());
		}

		// default key
		EditText fieldkey = (EditText) findViewById(R.id.et_admin_card_dispenser_key);
		// The key field is reset to this fixed 12-character default on every load because saveForm
		// never stores the key; it only feeds the load-keys button.
		fieldkey.setText("FFFFFFFFFFFF");

		// card reader
		EditText fieldCardReader = (EditText) findViewById(R.id.et_card_processor);
		fieldCardReader.setText(settings.getCardProcessor());
		CheckBox activateCardReader = (CheckBox) findViewById(R.id.chk_admin_card_processor_active);
		activateCardReader.setChecked(settings.isCardProcessorActive());
		checkPermissions();
	}

	public void onButtonClick(View v) {
		// Handles the android:onClick buttons of this layout; ids not listed here are ignored.
		switch (v.getId()) {
		case R.id.btnCardDispenserInvisibleLeft: // Handle clicks for btnInvisbleLeft
			if (comboHandler.touchLeft()) {
				showHiddenElements();
			}
			break;
		case R.id.btnCardDispenserInvisibleRight: // Handle clicks for btnInvisbleRight
			if (comboHandler.touchRight()) {
				showHiddenElements();
			}
			break;
		case R.id.btn_admin_access_card_back:
			saveFormGoBack();
			break;
		case R.id.btn_admin_access_card_lookup:
			// Saves before leaving so the next screen reads the current widget values from the
			// stored settings; CLEAR_TOP removes activities above an existing instance of the
			// target.
			saveForm();
			Intent intentShowMifareKey = new Intent(getApplicationContext(), ShowMifareKey.class);
			// close all other activitys
			intentShowMifareKey.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentShowMifareKey);
			break;
		case R.id.btn_admin_access_card_crt:
			saveForm();
			Intent intentCrt = new Intent(getApplicationContext(), Crt.class);
			// close all other activitys
			intentCrt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentCrt);
			break;
		case R.id.btn_admin_access_card_testing:
			// test led off
			CardDispenser dispenserLedOff = CardDispenserFactory.getCardDispenser(CardDispenserType.CardDispenser310N,
					this, ApplicationSingelton.getInstance().getCardDispenserHostAuthenticationSettings(this));
			try {
				dispenserLedOff.ledOff();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_admin_access_card_load_keys:
			// The manager is built from the stored settings, while key type, key and sector below
			// come straight from the widgets.
			CardDispenserManager dispenser = new CardDispenserManager(this, CardDispenserType.CardDispenser310N,
					ApplicationSingelton.getInstance().getCardDispenserHostAuthenticationSettings(this));
			try {
				// only load keys on to the reader
				RadioGroup radioGroupKeyType = (RadioGroup) findViewById(R.id.radio_group_mifare_keys);
				// get selected radio button from radioGroup
				int selectedId = radioGroupKeyType.getCheckedRadioButtonId();
				// find the radiobutton by returned id
				View radioKeyTypeButton = radioGroupKeyType.findViewById(selectedId);
				// get the index of the selected radio button
				int radioKeyTypButton = radioGroupKeyType.indexOfChild(radioKeyTypeButton);
				String keyType = "A";
				if (radioKeyTypButton > 0) {
					keyType = "B";
				}
				// get the key
				EditText editTextKey = (EditText) findViewById(R.id.et_admin_card_dispenser_key);
				String key = editTextKey.getText().toString();
				// get the sector number from a label like "sector <n> ..."
				Spinner spin = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReaderSector);
				String sector = CardDispenserSettings.defaultCardReaderType;
				// Example: a label "Sector 3 Data" becomes "sector 3 data", then "3 data", then
				// "3". The label must have a space after the number, since the substring ends at
				// the first space.
				if (spin != null && spin.getSelectedItem() != null && !TextUtils.isEmpty(spin.getSelectedItem().toString())) {
					SpinnerElement sp = (SpinnerElement) spin.getSelectedItem();
					sector = sp.getLabel().toLowerCase();
					sector = sector.replace("sector ", "").trim();
					sector = sector.substring(0, sector.indexOf(" ")).trim();
				}
				// check key
				if ((key.length() != 12)) {
					startDialogBox("Key length is not correct");
					break;
				}
				// Writes the key to the reader for the parsed sector, with 10000 as the final
				// argument. Only ServerException is caught and shown in a dialog.
				dispenser.writeSectorKey(keyType, sector, key.toUpperCase(), 10000);
			} catch (ServerException exeption) {
				exeption.printStackTrace();
				startDialogBox(exeption.getMessage());
			}
			break;
		}
	}

	public void onCheckboxClicked(View view) {
		boolean checked = ((CheckBox) view).isChecked();
		// Check which checkbox was clicked
		saveForm();
		switch (view.getId()) {
		case R.id.chk_admin_card_dispenser_activate:
			activateUiElements(checked);
			break;

		case R.id.chk_admin_card_dispenser_premission:
			// Only checking the permission box triggers a request; unchecking it just saves the
			// unchecked state.
			if (checked) {
				try {
					requestCardDispenserPermission(this);
				} catch (Exception exeption) {
					// alert for the error text
					startDialogBox(exeption.getMessage());
				}
			}
			break;

		}
	}

	// error text
	public void showErrorDialogBox(String error_text) {
		// Shows the text that Errormessage returns for the given text in the txtError view; no
		// dialog is opened.
		error.setText(new Errormessage(error_text, getApplicationContext()).get_errorText());
	}

	// activate ui element after activate the checkbox
	public void activateUiElements(boolean activate) {
		// The activate checkbox and the navigation buttons are not in this list, so they stay
		// usable while the rest is disabled and the screen can be turned back on.
		CheckBox checkboxPermission = (CheckBox) findViewById(R.id.chk_admin_card_dispenser_premission);
		NumberPicker countCard = (NumberPicker) findViewById(R.id.numPickerAccessCardCount);
		NumberPicker accessSystemWaitTime = (NumberPicker) findViewById(R.id.numPickerAccessSystemWaitTime);
		Button buttonWriteCard = (Button) findViewById(R.id.btn_admin_access_card_lookup);
		Spinner spinnerCardReaderType = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReader);
		Spinner spinnerCardReaderSector = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReaderSector);
		Spinner spinnerReadFormat = (Spinner) findViewById(R.id.spinnerAdminCardDispensertReadFormat);
		EditText editTextMifareKey = (EditText) findViewById(R.id.et_admin_card_dispenser_key);
		Button btnAdminAccessCardLoadKeys = (Button) findViewById(R.id.btn_admin_access_card_load_keys);
		CheckBox checkboxCardReader = (CheckBox) findViewById(R.id.chk_admin_card_processor_active);
		EditText fieldCardReader = (EditText) findViewById(R.id.et_card_processor);
		Spinner spinnerSerialNumber = (Spinner) findViewById(R.id.spinnerAdminCardDispensertSerialNumbers);
		EditText editSerialNumber = (EditText) findViewById(R.id.et_admin_card_dispenser_serial_number);
		Spinner spinnerAuthenticationType = (Spinner) findViewById(R.id.spinnerAuthType);
		checkboxPermission.setEnabled(activate);
		countCard.setEnabled(activate);
		accessSystemWaitTime.setEnabled(activate);
		buttonWriteCard.setEnabled(activate);
		spinnerCardReaderType.setEnabled(activate);
		spinnerCardReaderSector.setEnabled(activate);
		spinnerReadFormat.setEnabled(activate);
		editTextMifareKey.setEnabled(activate);
		btnAdminAccessCardLoadKeys.setEnabled(activate);
		checkboxCardReader.setEnabled(activate);
		fieldCardReader.setEnabled(activate);
		spinnerSerialNumber.setEnabled(activate);
		editSerialNumber.setEnabled(activate);
		spinnerAuthenticationType.setEnabled(activate);
	}

	// read out the dta an save it to the shared preferances
	private void saveForm() {
		CheckBox chkActivate = (CheckBox) findViewById(R.id.chk_admin_card_dispenser_activate);
		boolean active = chkActivate.isChecked();
		NumberPicker countCard = (NumberPicker) findViewById(R.id.numPickerAccessCardCount);
		int cardCount = countCard.getValue();
		NumberPicker accessSystemWaitTime = (NumberPicker) findViewById(R.id.numPickerAccessSystemWaitTime);
		int accessSystemWaitTimeValue = accessSystemWaitTime.getValue();
		Spinner spinnerCardReader = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReader);
		// Each spinner value falls back to a default when nothing is selected or the selected item
		// has empty text. The sector falls back to "0".
		String cardReader = CardDispenserSettings.defaultCardReaderType;
		if (spinnerCardReader != null && spinnerCardReader.getSelectedItem() != null && !TextUtils.isEmpty(spinnerCardReader.getSelectedItem().toString())) {
			SpinnerElement spinnerElement = (SpinnerElement) spinnerCardReader.getSelectedItem();
			cardReader = spinnerElement.getKey();
		}
		Spinner spinnerReaderSector = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReaderSector);
		String readerSector = "0";
		if (spinnerReaderSector != null && spinnerReaderSector.getSelectedItem() != null
				&& !TextUtils.isEmpty(spinnerReaderSector.getSelectedItem().toString())) {
			SpinnerElement spinnerElement = (SpinnerElement) spinnerReaderSector.getSelectedItem();
			readerSector = spinnerElement.getKey();
		}
		Spinner spinnerReadFormat = (Spinner) findViewById(R.id.spinnerAdminCardDispensertReadFormat);
		String readFormat = CardDispenserSettings.defaultReadFormat;
		if (spinnerReadFormat != null && spinnerReadFormat.getSelectedItem() != null
				&& !TextUtils.isEmpty(spinnerReadFormat.getSelectedItem().toString())) {
			SpinnerElement spinnerElement = (SpinnerElement) spinnerReadFormat.getSelectedItem();
			readFormat = spinnerElement.getKey();
		}
		// authntication Type
		Spinner spinnerAuthenticationType = (Spinner) findViewById(R.id.spinnerAuthType);
		String authType = CardDispenserSettings.defaultAuthType;
		if (spinnerAuthenticationType != null && spinnerAuthenticationType.getSelectedItem() != null && !TextUtils.isEmpty(spinnerAuthenticationType.getSelectedItem().toString())) {
			SpinnerElement spinnerElement = (SpinnerElement) spinnerAuthenticationType.getSelectedItem();
			authType = spinnerElement.getKey();
		}
		// end Authentication Type
		CheckBox chkActivateCardReader = (CheckBox) findViewById(R.id.chk_admin_card_processor_active);
		boolean activeCardReader = chkActivateCardReader.isChecked();
		EditText fieldCardReader = (EditText) findViewById(R.id.et_card_processor);
		// The driver text and the serial number are stored exactly as typed, with no validation.
		String driver = fieldCardReader.getText().toString();
		EditText fieldSerialNumber = (EditText) findViewById(R.id.et_admin_card_dispenser_serial_number);
		String serialNumber = fieldSerialNumber.getText().toString();
		// Creates a new settings object from all current widget values and replaces the stored
		// one, so a field missing here would be reset on every save.
		CardDispenserSettings dispenserSettings = new CardDispenserSettings(active, cardCount, accessSystemWaitTimeValue, cardReader,
				readerSector, readFormat, activeCardReader, driver, serialNumber, "",authType);
		// save the shared Preferences
		ApplicationSingelton.getInstance().setCardDispenserHostAuthenticationSettings(dispenserSettings, this);
	}

	// save and exit the activity and show the DeviceTesting activity
	private void saveFormGoBack() {
		saveForm(); // save the form data before going to the previous activity
		// Saving happens before the navigation so DeviceTesting sees the final values.
		goBack();
	}

	private void goBack() {
		// Opens DeviceTesting with CLEAR_TOP rather than calling finish, so an existing
		// DeviceTesting instance in the back stack is reused and the screens above it are cleared.
		Intent intentKioskMenu = new Intent(getApplicationContext(), DeviceTesting.class);
		// close all other activitys
		intentKioskMenu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intentKioskMenu);
	}

	// check premissions
	public void checkPermissions() {
		CheckBox checkboxPermission = (CheckBox) findViewById(R.id.chk_admin_card_dispenser_premission);
		// get the permission
		try {
			// Called from both loadForm and onResume. An existing permission checks the box;
			// otherwise the shared counter allows one request, and later calls only uncheck the
			// box.
			boolean hasCardDispenserPermission = PermissionRequestor.hasCardDispenserPermission(this);
			if (hasCardDispenserPermission) {
				checkboxPermission.setChecked(true);
			} else {
				if (retryPermission < 1) {
					retryPermission = retryPermission + 1;
					requestCardDispenserPermission(this);
				} else {
					checkboxPermission.setChecked(false);
				}
			}
		} catch (Exception e) {
			// Any exception from the permission check is printed only, leaving the checkbox
			// unchanged.
			e.printStackTrace();
		}
	}

	public void requestCardDispenserPermission(Context context) {
		Log.i("", "CAMERA permission has NOT been granted. Requesting permission.");
		// Asks for access to the device described by KioskCardDispenser's definition. A false
		// result means no request could be made, so the box is unchecked and the user is told to
		// check power and USB.
		boolean request_result = PermissionRequestor.requestCardDispenserPermission(context,
				KioskCardDispenser.getCardDispenserDefinition());
		if (!request_result) {
			CheckBox checkboxPermission = (CheckBox) findViewById(R.id.chk_admin_card_dispenser_premission);
			checkboxPermission.setChecked(false);
			startDialogBox("Cannot find card dispenser, please check the power and the USB connection");
		}
	}

	// create the InfoBox
	public void startDialogBox(String s) {
		CharSequence errorMessage = s;
		// The OK listener does nothing; the dialog is simply dismissed, and the caller continues
		// without waiting for it.
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("InfoBox").setMessage(errorMessage).setPositiveButton(
				"Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	public void showHiddenElements() {
		// Reveals two buttons that stay hidden until the touch combination succeeds; nothing in
		// this class hides them again.
		Button buttonCrt = (Button) findViewById(R.id.btn_admin_access_card_crt);
		buttonCrt.setVisibility(View.VISIBLE);
		Button buttonTest = (Button) findViewById(R.id.btn_admin_access_card_testing);
		buttonTest.setVisibility(View.VISIBLE);
	}
}
