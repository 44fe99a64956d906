/*
 * Shows a fullscreen list of three fixed menu entries built from string resources, each with an id
 * from 0 to 2, a name and a description. An ArrayAdapter shows each Menu through its toString in
 * the spinner_item layout. The back and logout icons both kill the app process, and the hardware
 * back key is ignored.
 */
package com.dalnovex.visitme.android.checkinterminal;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.view.View;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.models.Menu;

import java.util.ArrayList;

public class MainViewActivity extends Activity {
    /**
     * Filled once in onCreate and handed to the adapter; entries are added in id order, which is
     * also the list order.
     */
    private ArrayList<Menu> m_menu = null;
    private ApplicationSingelton applicationSingelton = ApplicationSingelton.getInstance();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainscreen);

        // Immersive flags hide both system bars while keeping the layout stable.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);

        m_menu = new ArrayList<Menu>();

        Menu item_0 = new Menu();
        item_0.setMenuId(0);
        item_0.setMenuName(getResources().getString(
                R.string.mainlist_cardw));
        item_0.setMenuDescription(getResources().getString(
                R.string.mainlist_cardw_descr));
        m_menu.add(item_0);

        Menu item_1 = new Menu();
        item_1.setMenuId(1);
        item_1.setMenuName(getResources().getString(
                R.string.mainlist_cardr));
        item_1.setMenuDescription(getResources().getString(
                R.string.mainlist_cardr));
        m_menu.add(item_1);

        Menu item_2 = new Menu();

        item_2.setMenuId(2);
        item_2.setMenuName(getResources().getString(
                R.string.mainlist_devices));
        item_2.setMenuDescription(getResources().getString(
                R.string.mainlist_devices_descr));
        m_menu.add(item_2);
        ((ListView) findViewById(R.id.mainlist)).setAdapter(new ArrayAdapter<Menu>(this, R.layout.spinner_item, m_menu));

    }

    /**
     * Kills this process; the back icon and the logout icon behave the same way.
     */
    public void OnBackIconClick(View v) {
        android.os.Process.killProcess(android.os.Process.myPid());
        finish();
    }

    public void OnLogoutClick(View v) {
        android.os.Process.killProcess(android.os.Process.myPid());
        finish();
    }

    public void OnSettingsClick(View V) {
    }
    /**
     * Left empty so the back key does not leave this screen.
     */
    @Override
    public void onBackPressed() {
    }
}
