package com.dalnovex.visitme.android.checkinterminal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;
import com.dalnovex.visitme.android.checkinterminal.services.ServerManager;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;


public class ShowMessageActivity extends WorkflowActivity {

    private BackgroundTask backgroundTask;
    /**
     * Display time in seconds. It is used when the "time" extra is missing or 0.
     */
    public static final Integer timeScondsDefault = 6;
    private ServerManager sManager;
    private ApplicationSingelton applicationSingelton = ApplicationSingelton.getInstance();
    Integer time = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.show_message);
        hideToolbar();
        sManager = new ServerManager(this);

        // Get the Intent that started this activity and extract the string
        Bundle extras = getIntent().getExtras();
        String message = "Thank you";
        if (extras != null) {
            if (extras.containsKey("time"))
                this.time = extras.getInt("time", timeScondsDefault);
            if (extras.containsKey("message"))
                message = extras.getString("message");
        }


        // An explicit 0 in the extras also falls back to the default.
        if (time == 0)
            time = timeScondsDefault;

        WebView textView = findViewById(R.id.textViewShowMesasage);
        ApplicationSingelton.getInstance().setWebViewValue(textView, getApplicationContext(), message);


        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.background, "background", ComponentType.BACKGROUND_IMAGE);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.time == 0)
            this.time = timeScondsDefault;
        // A new countdown starts on every resume, so returning to the screen restarts it. Seconds
        // become milliseconds, e.g. 6 becomes 6000.
        if (backgroundTask != null)
            backgroundTask.cancel(true);
        backgroundTask = new BackgroundTask(this.time * 1000, this);
        backgroundTask.execute();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After cancel, AsyncTask does not call onPostExecute, so no config hash request follows
        // destroy.
        if (backgroundTask != null)
            backgroundTask.cancel(true);
        if (sManager != null) {
            sManager = null;
        }
    }

    // Ask the server for the last config hash code
    public void loadConfigHashCode() {
        try {
            sManager.loadLastConfigHash();
        } catch (ServerException e) {
            applicationSingelton.logException(e);
            goBackHome();
        }
    }

    // Here the new settings will be download
    public void loadNewConfigDown() {
        try {
            sManager.initDeviceData();
        } catch (ServerException e) {
            applicationSingelton.logException(e);
            goBackHome();
        }
    }

    public void goBackHome() {
        startActivity(new Intent(getApplicationContext(), WelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    // Use AsyncTask if you need to perform background tasks, but also need to
    // change components on the GUI.
    // Put the background operations in doInBackground, and put the GUI changes
    // in onPostExecute

    private static class BackgroundTask extends AsyncTask<Void, Void, String> {
        private final Integer mProcessTime;
        private Activity activity;
        private Context context;

        /*
            Construct the object with the sleep time in milliseconds
         */
        private BackgroundTask(int processTimeMillis, Context context) {
            this.mProcessTime = processTimeMillis;
            this.context = context;
            // Must be a ShowMessageActivity, because onPostExecute casts to it.
            this.activity = (Activity) context;
        }


        /*
            The code to be executed in a background thread.
         */
        @Override
        protected String doInBackground(Void... params) {
            // A null or non-positive value skips the wait, and onPostExecute follows at once.
            Integer processTime = mProcessTime;
            if (processTime != null && processTime > 0) {
                // Sleeps in 500 ms steps, rounding down: 6000 ms gives 12 steps, and 1250 ms gives
                // 2 steps (1000 ms).
                for (int i = 0; i < processTime / 500; i++) {
                    try {
                        // An interrupt from cancel(true) ends the wait early.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            return "The task is completed!";
        }

        /*
            after the background thread is executed
            check the server for a new config hash code
         */
        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            ShowMessageActivity showMessageActivity = (ShowMessageActivity) activity;
            // When the countdown ends, this only asks the server for the last config hash.
            showMessageActivity.loadConfigHashCode();
        }

    }

    /**
     * Left empty so the back button cannot leave this screen.
     */
    @Override
    public void onBackPressed() {
    }
}
