package com.dalnovex.visitme.android.checkinterminal.admin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.keyevents.DalnovexKeyEvent;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserManager;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserSettings;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserType;

/**
 * Admin: shows the value that a card inserted at the front of a dispenser gives, read as that
 * dispenser's settings say. The extra "card_dispenser_type" names the dispenser
 * ("visitor_management", "card_replacement", else the host authentication one).
 */
public class ShowMifareKey extends Activity {

    private CardDispenserManager cardDispenser;
    private String cardDispenserType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_mifare_key);
        cardDispenserType = getIntent().getStringExtra("card_dispenser_type");
    }

    @Override
    protected void onResume() {
        super.onResume();
        readCard();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cardDispenser != null) {
            cardDispenser.interrupReading();
        }
    }

    private CardDispenserSettings getSettings() {
        if ("visitor_management".equals(cardDispenserType))
            return ApplicationSingelton.getInstance().getCardDispenserSettings(getApplicationContext());
        if ("card_replacement".equals(cardDispenserType))
            return ApplicationSingelton.getInstance().getCardDispenserCardReplacementSettings(getApplicationContext());
        return ApplicationSingelton.getInstance().getCardDispenserHostAuthenticationSettings(getApplicationContext());
    }

    /** Waits for a card at the front; the manager answers through showAccesscardValue. */
    private void readCard() {
        ((TextView) findViewById(R.id.txtShowMifareKeyValue)).setText("");
        cardDispenser = new CardDispenserManager(this, CardDispenserType.CardDispenser310N, getSettings());
        try {
            cardDispenser.readFromFrontDispenseAccessCardReturnKey(0);
        } catch (ServerException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void showAccesscardValue(String accessCard) {
        ((TextView) findViewById(R.id.txtShowMifareKeyValue)).setText(accessCard);
    }

    /** A keystroke card reader types the card's value. */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (cardDispenser != null && keyCode != KeyEvent.KEYCODE_ENTER
                && keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT) {
            cardDispenser.addKeyEvent(new DalnovexKeyEvent(keyCode, (char) event.getUnicodeChar(), true, event));
        }
        return super.onKeyUp(keyCode, event);
    }

    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.btnShowMifareKeyRead:
                if (cardDispenser != null) {
                    cardDispenser.interrupReading();
                }
                readCard();
                break;
            case R.id.btnShowMifareKeyBack:
                Class<?> back = "visitor_management".equals(cardDispenserType) ? AdminCardDispenserActivity.class
                        : "card_replacement".equals(cardDispenserType) ? AdminCardDispenserCardReplacementActivity.class
                        : AdminCardDispenserHostAuthenticationActivity.class;
                startActivity(new Intent(getApplicationContext(), back).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
        }
    }
}
