/*
 * Admin screen for the card-replacement card dispenser: it shows the stored settings in pickers,
 * spinners, check boxes and text fields, and writes them back through ApplicationSingelton
 * whenever an entry changes. onCreate builds the widgets and disables them, and onResume loads the
 * stored settings, checks USB permission and enables the controls if the dispenser is marked
 * active. Spinner changes, check box clicks and navigation buttons all go through saveForm, which
 * rebuilds the whole settings object from the current widget state. Hardware buttons (reset, red
 * LED, key loading, LED off) each build a fresh manager or dispenser from the stored settings, so
 * unsaved edits do not reach them.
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

/**
 * Activity wired to its layout's onClick handlers onButtonClick and onCheckboxClicked; all
 * persisted state lives in the card-replacement settings held by ApplicationSingelton, not in this
 * class.
 */
public class AdminCardDispenserCardReplacementActivity extends Activity {

	/**
	 * Adapters for the four spinners; saveForm and loadForm read each spinner's adapter from the
	 * view rather than these fields.
	 */
	ArrayAdapter<SpinnerElement> spinnerArrayAdapterCardType;
	ArrayAdapter<SpinnerElement> spinnerArrayAdapterReadFormat;
	ArrayAdapter<SpinnerElement> spinnerArrayAdapterMifareSector;
	ArrayAdapter<SpinnerElement> spinnerArrayAdapterSerialNumber;
	/**
	 * Each spinner's first onItemSelected callback only clears its flag, so the selection the
	 * framework reports when the spinner is first laid out does not trigger saveForm; every later
	 * callback saves.
	 */
	boolean initReadFormat = true;
	boolean initCardReaderType = true;
	boolean initSerialNumber = true;
	boolean initSector = true;
	private Context context;
	TextView error;
	/**
	 * Shared handler that tracks touches on the two invisible buttons; when touchLeft or
	 * touchRight reports a completed sequence, the hidden CRT and testing buttons are shown.
	 */
	private TouchComboHandler comboHandler = TouchComboHandler.getInstance();
	/**
	 * Counts automatic permission requests made by checkPermissions; it is never reset, so the
	 * request fires at most once per activity instance and later checks just clear the box.
	 */
	private int retryPermission = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.admin_card_dispenser_card_replacement);
		error = (TextView) findViewById(R.id.txtError);
		context = this;

		// Stored values are read here to seed the pickers; onResume sets them again through
		// loadForm, so these reads only cover the time before the first resume.
		int cardMaxAmount = ApplicationSingelton.getInstance().getCardDispenserCardReplacementSettings(getApplicationContext()).getCardCount();

		final NumberPicker aNumberPicker = (NumberPicker) findViewById(R.id.numPickerAccessCardCount);
		// Card count ranges 0 to 130; NumberPicker clamps a stored value outside this range, so a
		// stored 150 would show as 130 and be saved back as 130 by the next saveForm.
		aNumberPicker.setMinValue(0);

		aNumberPicker.setMaxValue(130);

		aNumberPicker.setValue(cardMaxAmount);

		// With wrapping on, scrolling past the maximum continues at the minimum, so 130 plus one
		// step shows 0.
		aNumberPicker.setWrapSelectorWheel(true);

		int accessSystemWaitTime = ApplicationSingelton.getInstance().getCardDispenserCardReplacementSettings(getApplicationContext()).getAccessSystemWaitTime();
		final NumberPicker accessSystemWaitTimePicker = (NumberPicker) findViewById(R.id.numPickerAccessSystemWaitTime);
		// Wait time ranges 5 to 30, so a stored 2 shows and saves as 5.
		accessSystemWaitTimePicker.setMinValue(5);

		accessSystemWaitTimePicker.setMaxValue(30);

		accessSystemWaitTimePicker.setValue(accessSystemWaitTime);

		accessSystemWaitTimePicker.setWrapSelectorWheel(true);

		// Spinner element
		final Spinner spinnerCartReaderType = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReader);

		// The card reader type spinner lists the keys and labels supplied by
		// CardDispenserSettings; saveForm stores the selected key.
		final ArrayList<SpinnerElement> cardReaderTypes = CardDispenserSettings.getCardReaderTypes();

		// Spinner adapter
		spinnerArrayAdapterCardType = new ArrayAdapter<SpinnerElement>(this, R.layout.spinner_item, cardReaderTypes);

		// Drop down layout style
		spinnerArrayAdapterCardType.setDropDownViewResource(R.layout.spinner_item);

		// attaching data adapter to spinner
		spinnerCartReaderType.setAdapter(spinnerArrayAdapterCardType);

		// Spinner click listener
		spinnerCartReaderType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// Panel visibility is updated on every callback, including the first, so the panels
			// match the selection as soon as the spinner reports it; saving is skipped only on
			// that first call.
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				SpinnerElement item = (SpinnerElement) arg0.getSelectedItem();
				if (item != null) {
					LinearLayout mifareSattings = (LinearLayout) findViewById(R.id.linMifareSettings);
					LinearLayout webSocketSattings = (LinearLayout) findViewById(R.id.linWebSocketSettings);
					// The keys decide which extra panel is shown: the sector panel for one key,
					// the socket address panel for the two socket keys, neither for the keystroke
					// key; a key outside these four leaves both panels unchanged.
					if (item.getKey() == "mifare_1k") {
						mifareSattings.setVisibility(View.VISIBLE);
						webSocketSattings.setVisibility(View.GONE);
					} else if (item.getKey() == "rf_ideas_keystroke") {
						mifareSattings.setVisibility(View.GONE);
						webSocketSattings.setVisibility(View.GONE);
					} else if (item.getKey() == "web_socket") {
						mifareSattings.setVisibility(View.GONE);
						webSocketSattings.setVisibility(View.VISIBLE);
					} else if (item.getKey() == "web_socket_external") {
						mifareSattings.setVisibility(View.GONE);
						webSocketSattings.setVisibility(View.VISIBLE);
					}
				}
				if (!initCardReaderType) {
					saveForm();
				} else {
					initCardReaderType = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> view) {
			}
		});

		// Spinner element
		final Spinner spinnerCardReadFormat = (Spinner) findViewById(R.id.spinnerAdminCardDispensertReadFormat);

		final ArrayList<SpinnerElement> readFormats = CardDispenserSettings.getReadFormats();

		// Spinner adapter
		spinnerArrayAdapterReadFormat = new ArrayAdapter<SpinnerElement>(this, R.layout.spinner_item, readFormats);

		// Drop down layout style
		spinnerArrayAdapterReadFormat.setDropDownViewResource(R.layout.spinner_item);

		// attaching data adapter to spinner
		spinnerCardReadFormat.setAdapter(spinnerArrayAdapterReadFormat);

		// Spinner click listener
		spinnerCardReadFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				// The selected item is read but the saved read format comes from saveForm, which
				// reads the spinner itself.
				if (!initReadFormat) {
					// On selecting a spinner item
					SpinnerElement item = (SpinnerElement) arg0.getSelectedItem();

					saveForm();
				} else {
					initReadFormat = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> view) {
			}
		});

		// Spinner element
		final Spinner spinnerMifareSector = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReaderSector);

		// The sector list is built from the currently stored sector, and loadForm later selects
		// that sector by key.
		final ArrayList<SpinnerElement> mifareSectors = CardDispenserSettings.getMifareSectorList(ApplicationSingelton.getInstance()
				.getCardDispenserCardReplacementSettings(this).getSector());

		// Spinner adapter
		spinnerArrayAdapterMifareSector = new ArrayAdapter<SpinnerElement>(this, R.layout.spinner_item, mifareSectors);

		// Drop down layout style
		spinnerArrayAdapterMifareSector.setDropDownViewResource(R.layout.spinner_item);

		// attaching data adapter to spinner
		spinnerMifareSector.setAdapter(spinnerArrayAdapterMifareSector);

		// Spinner click listener
		spinnerMifareSector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				if (!initSector) {
					// On selecting a spinner item
					SpinnerElement item = (SpinnerElement) arg0.getSelectedItem();

					saveForm();
				} else {
					initSector = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> view) {
			}
		});

		// Spinner element
		final Spinner spinnerSerialNumber = (Spinner) findViewById(R.id.spinnerAdminCardDispensertSerialNumbers);

		// The first entry has an empty key and the label none, so choosing it clears the serial
		// number text field through the listener below.
		final ArrayList<SpinnerElement> serialnumbers = new ArrayList<SpinnerElement>();
		serialnumbers.add(new SpinnerElement("", "none"));

		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (manager != null) {

			// Every attached USB device is visited; only those matching the vendor and product id
			// pair tested below add their serial number as both key and label, so with no matching
			// device the list holds only the none entry.
			HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
			if (!deviceList.isEmpty()) {
				StringBuffer sb = new StringBuffer();
				for (UsbDevice device : deviceList.values()) {
					sb.append(device.toString());
					sb.append("\n");

					// only offer the serial numbers of connected card dispensers
					if (device.getVendorId() == 9176 && device.getProductId() == 1425) {
						serialnumbers.add(new SpinnerElement(device.getSerialNumber(), device.getSerialNumber()));
					}

				}

			}

		}

		// Spinner adapter
		spinnerArrayAdapterSerialNumber = new ArrayAdapter<SpinnerElement>(this, R.layout.spinner_item, serialnumbers);

		// Drop down layout style
		spinnerArrayAdapterSerialNumber.setDropDownViewResource(R.layout.spinner_item);

		// attaching data adapter to spinner
		spinnerSerialNumber.setAdapter(spinnerArrayAdapterSerialNumber);

		// Spinner click listener
		spinnerSerialNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				// Picking a serial number copies its key into the editable serial field, which is
				// the value saveForm stores; typing into the field directly also works and is
				// saved on the next save.
				if (!initSerialNumber) {
					// On selecting a spinner item
					SpinnerElement item = (SpinnerElement) arg0.getSelectedItem();

					EditText serialText = (EditText) findViewById(R.id.et_admin_card_dispenser_serial_number);
					serialText.setText(item.getKey());

					saveForm();
				} else {
					initSerialNumber = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> view) {
			}
		});

		// Controls start disabled; onResume enables them only when the stored settings say the
		// dispenser is active.
		this.activateUiElements(false);

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onResume() {

		super.onResume();

		// Settings are read before loadForm so the enable state below uses the stored active flag
		// rather than the check box.
		CardDispenserSettings settings = ApplicationSingelton.getInstance().getCardDispenserCardReplacementSettings(this);

		this.loadForm(this);

		// loadForm already calls checkPermissions, so this is the second check on each resume;
		// with permission missing on first resume, the first call uses up the single retry and
		// requests, and this call then clears the permission box.
		checkPermissions();

		this.activateUiElements(settings.isActive());

	}

	/**
	 * Pushes stored settings into every widget. Spinner selections are found by key through
	 * getPositioninArrayAdapterByKey, so a stored key absent from a list leaves that spinner at
	 * whatever position that helper returns.
	 */
	private void loadForm(Context context) {

		CardDispenserSettings settings = ApplicationSingelton.getInstance().getCardDispenserCardReplacementSettings(this);

		final CheckBox checkBoxActive = (CheckBox) findViewById(R.id.chk_admin_card_dispenser_activate);
		checkBoxActive.setChecked(settings.isActive());

		NumberPicker aNumberPicker = (NumberPicker) findViewById(R.id.numPickerAccessCardCount);
		aNumberPicker.setValue(settings.getCardCount());

		NumberPicker accessSystemWaitTimePicker = (NumberPicker) findViewById(R.id.numPickerAccessSystemWaitTime);
		accessSystemWaitTimePicker.setValue(settings.getAccessSystemWaitTime());

		// Spinner element
		Spinner spinnerCartReadType = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReader);
		// Spinner adapter
		ArrayAdapter<?> spinnerArrayAdapterCardType = (ArrayAdapter<?>) spinnerCartReadType.getAdapter();
		spinnerCartReadType.setSelection(ApplicationSingelton.getInstance().getPositioninArrayAdapterByKey((ArrayAdapter<SpinnerElement>) spinnerArrayAdapterCardType, settings.getCardReaderType()));

		// Spinner element
		Spinner spinnerSectorNumber = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReaderSector);
		// Spinner adapter
		ArrayAdapter<?> spinnerArrayAdapterSectorType = (ArrayAdapter<?>) spinnerSectorNumber.getAdapter();
		spinnerSectorNumber.setSelection(ApplicationSingelton.getInstance().getPositioninArrayAdapterByKey((ArrayAdapter<SpinnerElement>) spinnerArrayAdapterSectorType, settings.getSector()));

		// Spinner element
		Spinner spinnerReadFormatType = (Spinner) findViewById(R.id.spinnerAdminCardDispensertReadFormat);
		// Spinner adapter
		ArrayAdapter<?> spinnerArrayAdapterReadFormatType = (ArrayAdapter<?>) spinnerReadFormatType.getAdapter();
		spinnerReadFormatType.setSelection(ApplicationSingelton.getInstance().getPositioninArrayAdapterByKey((ArrayAdapter<SpinnerElement>) spinnerArrayAdapterReadFormatType, settings.getReadFormat()));

		// Spinner element
		Spinner spinnerSerialNumberType = (Spinner) findViewById(R.id.spinnerAdminCardDispensertSerialNumbers);
		// Spinner adapter
		ArrayAdapter<?> spinnerArrayAdapterSerialNumberType = (ArrayAdapter<?>) spinnerSerialNumberType.getAdapter();
		spinnerSerialNumberType.setSelection(ApplicationSingelton.getInstance().getPositioninArrayAdapterByKey((ArrayAdapter<SpinnerElement>) spinnerArrayAdapterSerialNumberType, settings.getSerialNumber()));

		// An empty stored serial number leaves the text field untouched instead of clearing it.
		if (!TextUtils.isEmpty(settings.getSerialNumber())) {
			EditText textSerial = (EditText) findViewById(R.id.et_admin_card_dispenser_serial_number);
			textSerial.setText(settings.getSerialNumber());
		}
		EditText keyText = (EditText) findViewById(R.id.et_admin_card_dispenser_key);
		// The key field is always reset to this fixed twelve-character value on load; saveForm
		// does not store the key, so edits to it last only until the next resume.
		keyText.setText("FFFFFFFFFFFF");

		EditText cardProccText = (EditText) findViewById(R.id.et_card_processor);
		cardProccText.setText(settings.getCardProcessor());

		CheckBox activeCardProccess = (CheckBox) findViewById(R.id.chk_admin_card_processor_active);
		activeCardProccess.setChecked(settings.isCardProcessorActive());

		EditText webSocketIp = (EditText) findViewById(R.id.et_websocket_ip);
		webSocketIp.setText(settings.getWebSocketIp());

		checkPermissions();

	}

	/**
	 * Dispatches every button of the layout by view id; ids not listed fall through without
	 * action.
	 */
	public void onButtonClick(View v) {

		switch (v.getId()) {

			// The two invisible buttons feed the touch combo handler; only a completed sequence
			// reveals the hidden buttons.
			case R.id.btnCardDispenserInvisibleLeft:
				if (comboHandler.touchLeft()) {
					showHiddenElements();
				}
				break;

			case R.id.btnCardDispenserInvisibleRight:
				if (comboHandler.touchRight()) {
					showHiddenElements();
				}
				break;

			case R.id.btn_admin_card_dispenser_replacement_reset:

				// A new manager with the 310N type and the stored settings is created per click;
				// any exception is only printed, so a failed reset gives the user no feedback.
				CardDispenserManager resetManager = new CardDispenserManager(AdminCardDispenserCardReplacementActivity.this, CardDispenserType.CardDispenser310N, ApplicationSingelton.getInstance()
						.getCardDispenserCardReplacementSettings(AdminCardDispenserCardReplacementActivity.this));
				try {
					resetManager.resetDevice();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.btn_admin_card_dispenser_replacement_led_red:

				CardDispenserManager ledRedManager = new CardDispenserManager(AdminCardDispenserCardReplacementActivity.this, CardDispenserType.CardDispenser310N, ApplicationSingelton.getInstance()
						.getCardDispenserCardReplacementSettings(AdminCardDispenserCardReplacementActivity.this));
				try {
					ledRedManager.flashRed();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			// Saves first so the lookup screen sees the current form values, then opens it with
			// CLEAR_TOP, which removes activities above an existing instance in the task.
			case R.id.btn_admin_access_card_lookup:
				saveForm();
				Intent intent = new Intent(getApplicationContext(), ShowMifareKey.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("card_dispenser_type", "card_replacement");
				startActivity(intent);
				break;
			case R.id.btn_admin_access_card_load_keys:
				CardDispenserManager loadKeysManager = new CardDispenserManager(AdminCardDispenserCardReplacementActivity.this, CardDispenserType.CardDispenser310N, ApplicationSingelton.getInstance()
						.getCardDispenserCardReplacementSettings(AdminCardDispenserCardReplacementActivity.this));
				try {
					// The checked radio button's index picks the key type: index 0 gives A, any
					// later button gives B, and with nothing checked indexOfChild returns -1,
					// which also gives A.
					RadioGroup rg = (RadioGroup) findViewById(R.id.radio_group_mifare_keys);
					View radioButton = rg.findViewById(rg.getCheckedRadioButtonId());
					int selectedIndex = rg.indexOfChild(radioButton);
					String keyType = "A";
					if (selectedIndex > 0) {
						keyType = "B";
					}
					String keyValue = ((EditText) findViewById(R.id.et_admin_card_dispenser_key)).getText().toString();
					Spinner spinnerMifareSector = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReaderSector);
					// The sector key starts from the default card reader type constant and is
					// replaced whenever the sector spinner has a non-empty selection.
					String sectorKey = CardDispenserSettings.defaultCardReaderType;
					if (spinnerMifareSector != null && spinnerMifareSector.getSelectedItem() != null && !TextUtils.isEmpty(spinnerMifareSector.getSelectedItem().toString())) {
						SpinnerElement item = (SpinnerElement) spinnerMifareSector.getSelectedItem();
						// Example: a label "Sector 3 block 12" becomes "3 block 12" and then "3";
						// the label must still contain a space after the number, because indexOf
						// returning -1 makes substring throw.
						String sector = item.getLabel().toLowerCase().replace("sector ", "").trim();
						sectorKey = sector.substring(0, sector.indexOf(" ")).trim();
					}
					// The key must be exactly 12 characters; otherwise a dialog is shown and break
					// leaves the switch without writing anything.
					if (keyValue.length() != 12) {
						startDialogBox("Key length is not correct");
						break;
					}
					// The key is uppercased before writing and a 10000 timeout is passed; only
					// ServerException is caught here, so other exceptions propagate out of the
					// click handler.
					loadKeysManager.writeSectorKey(keyType, sectorKey, keyValue.toUpperCase(), 10000);
				} catch (ServerException e) {
					e.printStackTrace();
				}
				break;
			case R.id.btn_admin_access_card_testing:

				// Uses the factory instead of the manager, with the same type and stored settings,
				// and switches the dispenser LED off.
				CardDispenser cardDispenser = CardDispenserFactory.getCardDispenser(CardDispenserType.CardDispenser310N, AdminCardDispenserCardReplacementActivity.this, ApplicationSingelton.getInstance()
						.getCardDispenserCardReplacementSettings(AdminCardDispenserCardReplacementActivity.this));
				try {
					cardDispenser.ledOff();
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case R.id.btn_admin_access_card_crt:
				// Saves the form before opening the Crt activity so the stored settings match what
				// is on screen.
				saveForm();
				startActivity(new Intent(getApplicationContext(), Crt.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;
			case R.id.btn_admin_access_card_back:
				saveFormGoBack();
				break;
		}

	}

	/**
	 * Shared click handler for the check boxes; saving happens before the switch so the new
	 * checked state of either box is already stored.
	 */
	public void onCheckboxClicked(View view) {
		// Is the view now checked?
		boolean checked = ((CheckBox) view).isChecked();
		this.saveForm();
		// Check which checkbox was clicked

		switch (view.getId()) {
			case R.id.chk_admin_card_dispenser_activate:
				this.activateUiElements(checked);
				break;
			// Only a transition to checked triggers a permission request; unchecking does nothing
			// beyond the save, and a request failure is shown in a dialog.
			case R.id.chk_admin_card_dispenser_premission:
				if (checked) {
					try {
						this.requestCardDispenserPermission(this);
					} catch (Exception e) {
						startDialogBox(e.getMessage());
					}
				}
				break;

		}
	}

	/**
	 * Writes the text produced by Errormessage into the error TextView; no dialog is opened.
	 */
	public void showErrorDialogBox(String errortext) {

		Errormessage err_mess = new Errormessage(errortext, getApplicationContext());
		error.setText(err_mess.get_errorText());

	}

	/**
	 * Enables or disables the editable settings controls together. The active check box, back,
	 * reset and LED buttons are not touched, so they stay usable while the rest is locked.
	 */
	public void activateUiElements(boolean activate) {
		final CheckBox checkboxPermission = (CheckBox) findViewById(R.id.chk_admin_card_dispenser_premission);

		final NumberPicker aNumberPicker = (NumberPicker) findViewById(R.id.numPickerAccessCardCount);

		final NumberPicker accessSystemWaitTimePicker = (NumberPicker) findViewById(R.id.numPickerAccessSystemWaitTime);

		final Button btnCardLookUp = (Button) findViewById(R.id.btn_admin_access_card_lookup);

		final Spinner spinnerCardReadType = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReader);

		final Spinner spinnerSectorType = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReaderSector);

		final Spinner spinnerReadFormatType = (Spinner) findViewById(R.id.spinnerAdminCardDispensertReadFormat);

		final EditText keyText = (EditText) findViewById(R.id.et_admin_card_dispenser_key);

		final Button loadKeys = (Button) findViewById(R.id.btn_admin_access_card_load_keys);

		final CheckBox activeCardProccess = (CheckBox) findViewById(R.id.chk_admin_card_processor_active);

		final EditText cardProccText = (EditText) findViewById(R.id.et_card_processor);

		final Spinner spinnerSerialTextType = (Spinner) findViewById(R.id.spinnerAdminCardDispensertSerialNumbers);

		final EditText serialNumberText = (EditText) findViewById(R.id.et_admin_card_dispenser_serial_number);

		final EditText webSocketText = (EditText) findViewById(R.id.et_websocket_ip);

		checkboxPermission.setEnabled(activate);
		aNumberPicker.setEnabled(activate);
		accessSystemWaitTimePicker.setEnabled(activate);
		btnCardLookUp.setEnabled(activate);
		spinnerCardReadType.setEnabled(activate);
		spinnerSectorType.setEnabled(activate);
		spinnerReadFormatType.setEnabled(activate);
		keyText.setEnabled(activate);
		loadKeys.setEnabled(activate);
		activeCardProccess.setEnabled(activate);
		cardProccText.setEnabled(activate);
		spinnerSerialTextType.setEnabled(activate);
		serialNumberText.setEnabled(activate);
		webSocketText.setEnabled(activate);

	}

	/**
	 * Builds a new settings object from every widget and replaces the stored one, so any field not
	 * read here, such as the key text, is not kept. Missing spinner selections fall back to
	 * defaults: default reader type, sector "0" and default read format.
	 */
	private void saveForm() {
		final CheckBox checkboxPermission = (CheckBox) findViewById(R.id.chk_admin_card_dispenser_activate);
		boolean activeValue = checkboxPermission.isChecked();
		NumberPicker aNumberPicker = (NumberPicker) findViewById(R.id.numPickerAccessCardCount);
		int cardCount = aNumberPicker.getValue();

		NumberPicker accessSystemWaitTimePicker = (NumberPicker) findViewById(R.id.numPickerAccessSystemWaitTime);
		int accessSystemWaitTime = accessSystemWaitTimePicker.getValue();

		// Spinner element
		Spinner spinnerCardReadType = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReader);

		String cardReaderType = CardDispenserSettings.defaultCardReaderType;
		if (spinnerCardReadType != null && spinnerCardReadType.getSelectedItem() != null && !TextUtils.isEmpty(spinnerCardReadType.getSelectedItem().toString())) {
			SpinnerElement item = (SpinnerElement) spinnerCardReadType.getSelectedItem();
			cardReaderType = item.getKey();
		}

		// Spinner element
		Spinner spinnerMifareSector = (Spinner) findViewById(R.id.spinnerAdminCardDispensertCardReaderSector);

		String sector = "0";
		if (spinnerMifareSector != null && spinnerMifareSector.getSelectedItem() != null && !TextUtils.isEmpty(spinnerMifareSector.getSelectedItem().toString())) {
			SpinnerElement item = (SpinnerElement) spinnerMifareSector.getSelectedItem();
			sector = item.getKey();
		}

		// Spinner element
		Spinner spinnerReadFormat = (Spinner) findViewById(R.id.spinnerAdminCardDispensertReadFormat);

		String readFormat = CardDispenserSettings.defaultReadFormat;
		if (spinnerReadFormat != null && spinnerReadFormat.getSelectedItem() != null && !TextUtils.isEmpty(spinnerReadFormat.getSelectedItem().toString())) {
			SpinnerElement item = (SpinnerElement) spinnerReadFormat.getSelectedItem();
			readFormat = item.getKey();
		}

		CheckBox activeCardProccess = (CheckBox) findViewById(R.id.chk_admin_card_processor_active);
		boolean activeCardProcess = activeCardProccess.isChecked();

		EditText cardProccText = (EditText) findViewById(R.id.et_card_processor);
		String cardProcess = cardProccText.getText().toString();

		// The serial number comes from the text field, not the serial spinner, so a typed value
		// wins over the spinner.
		EditText serialNumberText = (EditText) findViewById(R.id.et_admin_card_dispenser_serial_number);
		String serialNumber = serialNumberText.getText().toString();

		EditText webSocketText = (EditText) findViewById(R.id.et_websocket_ip);
		String webSocketIp = webSocketText.getText().toString();

		// The auth type is always the default constant; no widget on this screen sets it.
		CardDispenserSettings settings = new CardDispenserSettings(activeValue, cardCount, accessSystemWaitTime, cardReaderType, sector, readFormat, activeCardProcess, cardProcess, serialNumber, webSocketIp,
				CardDispenserSettings.defaultAuthType);

		ApplicationSingelton.getInstance().setCardDispenserCardReplacementSettings(settings, (Context) this);
	}

	/**
	 * Save must run before navigation so the next screen reads the updated settings.
	 */
	private void saveFormGoBack() {
		this.saveForm();
		this.goBack();
	}

	/**
	 * Navigates to DeviceTesting with CLEAR_TOP instead of finishing, so an existing DeviceTesting
	 * instance in the task is brought forward with this activity cleared above it.
	 */
	private void goBack() {
		startActivity(new Intent(getApplicationContext(), DeviceTesting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * Syncs the permission check box with the actual USB permission and, once per activity
	 * instance, requests it when missing; exceptions are only printed.
	 */
	public void checkPermissions() {
		final CheckBox checkboxPermission = (CheckBox) findViewById(R.id.chk_admin_card_dispenser_premission);

		try {
			if (PermissionRequestor.hasCardDispenserPermission(this)) {
				checkboxPermission.setChecked(true);
			} else {
				// The first missing-permission check requests it without changing the box; every
				// later check clears it.
				if (retryPermission < 1) {
					retryPermission++;
					requestCardDispenserPermission(this);
				} else {
					checkboxPermission.setChecked(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests the USB permission for the card dispenser and shows an info box if no card
	 * dispenser could be found.
	 */
	public void requestCardDispenserPermission(Context context) {

		Log.i("", "CAMERA permission has NOT been granted. Requesting permission.");

		// A false result means the request could not be made, so the box is cleared and the user
		// is asked to check power and USB.
		boolean requestSucceeded = PermissionRequestor.requestCardDispenserPermission(context, KioskCardDispenser.getCardDispenserDefinition());

		if (!requestSucceeded) {
			final CheckBox checkboxPermission = (CheckBox) findViewById(R.id.chk_admin_card_dispenser_premission);
			checkboxPermission.setChecked(false);
			startDialogBox("Cannot find card dispenser, please check the power and the USB connection");
		}

	}

	/**
	 * Simple modal notice; the OK listener does nothing, so the button only dismisses the dialog.
	 */
	public void startDialogBox(String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("InfoBox").setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		}).show();
	}

	/**
	 * Makes the CRT and testing buttons visible; nothing here hides them again.
	 */
	public void showHiddenElements() {
		final Button buttonCrt = (Button) findViewById(R.id.btn_admin_access_card_crt);
		buttonCrt.setVisibility(View.VISIBLE);
		final Button buttonTesting = (Button) findViewById(R.id.btn_admin_access_card_testing);
		buttonTesting.setVisibility(View.VISIBLE);
	}
}
