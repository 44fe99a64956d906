package com.dalnovex.visitme.android.checkinterminal.visit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.dalnovex.visitme.android.checkinterminal.Kiosk;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.ShowMessageActivity;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.components.DelayAutoCompleteTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CheckOutTest {

    @Test
    public void visitorChecksOutByName() throws Exception {
        BackendServer backend = Kiosk.start();
        Kiosk.register(backend);
        WelcomeActivity welcome = Kiosk.home();
        Kiosk.press(welcome, R.id.btnCheckOut);

        Intent lookUp = shadowOf(welcome).getNextStartedActivity();
        assertEquals(VisitVisitorCheckOutLookUpActivity.class.getName(), lookUp.getComponent().getClassName());
        ActivityController<VisitVisitorCheckOutLookUpActivity> controller = Robolectric.buildActivity(VisitVisitorCheckOutLookUpActivity.class, lookUp).setup();
        controller.pause().resume();                       // still works after a pause
        VisitVisitorCheckOutLookUpActivity screen = controller.get();

        DelayAutoCompleteTextView name = screen.findViewById(R.id.et_visitor_lookup_field);
        name.setText("Ch");                                // two letters are enough
        Kiosk.waitFor("visitors offered", () -> name.getAdapter() != null && name.getAdapter().getCount() == 1);
        ListView list = new ListView(screen);
        list.setAdapter(name.getAdapter());
        screen.onItemClick(list, null, 0, 0);

        assertEquals(ShowMessageActivity.class.getName(), Kiosk.nextScreen(screen));
        assertEquals("checked_out", backend.visitor(502).getString("state"));
    }
}
