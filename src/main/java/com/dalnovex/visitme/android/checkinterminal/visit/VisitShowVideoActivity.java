/*
 * Shows one workflow step that plays a configured YouTube video and keeps the Next button disabled
 * until the visitor has watched enough of it. onResume loads the current workflow element and sets
 * the caption, then initViews resets the countdown, and then initVideoPlaying asks
 * YouTubeExtractor for a stream URL and plays it. Next becomes enabled when the video completes,
 * when the minimum-watch countdown finishes, or at once if the step allows skipping. Back, Next
 * and Skip share one click timestamp, so they ignore taps that come within 1500 ms of the last
 * accepted tap.
 */
package com.dalnovex.visitme.android.checkinterminal.visit;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalnovex.visitme.android.checkinterminal.LoginActivity;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.admin.ManufacturerTesting;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.components.youtubeurl.VideoMeta;
import com.dalnovex.visitme.android.checkinterminal.components.youtubeurl.YouTubeExtractor;
import com.dalnovex.visitme.android.checkinterminal.components.youtubeurl.YtFile;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBWorkflowResourceData;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

import java.util.concurrent.TimeUnit;

public class VisitShowVideoActivity extends WorkflowActivity {

  /**
   * Tracks whether the countdown is running; startStop switches between the two values, and
   * onFinish and resetCountDownTimer set STOPPED.
   */
  protected enum TimerStatus {
    STARTED, STOPPED
  }

  DBWorkflowResourceData element = null;

  VideoView videoView;
  /**
   * Static, so it is shared by all instances; it is true between onStart and onStop.
   */
  static boolean activeityActive;
  /**
   * Shared debounce time for Back, Next and Skip; Cancel does not read or update it.
   */
  private long mLastClickTime = 0;

  private Context context;

  private ProgressBar progressBarCircle;
  private TextView textViewTime;
  private CountDownTimer countDownTimer;
  /**
   * Countdown length in milliseconds, 20000 by default. initViews replaces it when a positive
   * minimum watch time is configured, and setProgressBarValues divides it by 1000 to get whole
   * seconds.
   */
  private int timeCountInMilliSeconds = 20000;
  private VisitShowVideoActivity.TimerStatus timerStatus = VisitShowVideoActivity.TimerStatus.STOPPED;

  /**
   * Workflow Component: plays a YouTube video in the App
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.visit_view_youtube_video);
    // Must run after setContentView, because it themes views that it looks up by id in the
    // inflated layout.
    transFormComponents();
    this.context = this;
  }

  public void transFormComponents() {

    ApplicationSingelton.getInstance().setCurrentUI(this.getClass().getSimpleName(),
        getApplicationContext());
    ApplicationSingelton.getInstance().changeThemeColor(this,
        R.id.btnVisitVisitorYoutubeVideoNext, "btnNext", ComponentType.BUTTON_NEXT);
    ApplicationSingelton.getInstance().changeThemeColor(this,
        R.id.btnVisitVisitorYoutubeVideoCancel, "btnCancel", ComponentType.BUTTON_CANCEL);
    ApplicationSingelton.getInstance().changeThemeColor(this,
        R.id.btnVisitVisitorYoutubeVideoBack, "btnBack", ComponentType.BUTTON_BACK);
    ApplicationSingelton.getInstance().changeThemeColor(this,
        R.id.btnVisitVisitorYoutubeVideoSkip, "btnSkip", ComponentType.BUTTON_BACK);
    ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtVisitorYoutubeVideo,
        "txtVisitorYoutubeVideo", ComponentType.TEXT_VIEW_TOP);
    ApplicationSingelton.getInstance().changeThemeColor(this, R.id.background, "background",
        ComponentType.BACKGROUND);
    ApplicationSingelton.getInstance().changeThemeColor(this,
        R.id.visit_visitor_youtube_progressBarCircle, "visit_visitor_youtube_progressBarCircle",
        ComponentType.PROGRESSBAR);
    ApplicationSingelton.getInstance().changeThemeColor(this, R.id.textViewTimerVisitor,
        "textViewTimerVisitor", ComponentType.TEXT_VIEW);
  }

  @Override
  protected void onResume() {
    super.onResume();
    hideToolbar();
    HeaderBuilder.buildHeader(this);
    // Workflow Element
    element =
        VisitorWorkflowSingelton.getInstance().getCurrentWorkflowListElement(
            getApplicationContext());

    boolean manufacturerTesting = LoginActivity.MANUFACTURER_TESTING;

    // Header Text
    String caption = TranslateCache.getInstance().get(element.getHash() + "_caption");
    // An empty or missing translation keeps the layout's own header text.
    if (!TextUtils.isEmpty(caption)) {
      TextView txtTopText = (TextView) findViewById(R.id.txtVisitorYoutubeVideo);
      txtTopText.setText(caption);
    }
    // Prepare Button View
    initViews();
    // Load Video and prepare the timer
    initVideoPlaying();
  }


  @Override
  public void onDestroy() {
    super.onDestroy();

    // Cancelling here stops further onTick and onFinish calls from updating this activity's views
    // after it is destroyed.
    if (countDownTimer != null) {
      countDownTimer.cancel();
      countDownTimer = null;
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    activeityActive = true;
  }

  @Override
  public void onStop() {
    super.onStop();
    activeityActive = false;
  }

  // Button behaviour
  public void onButtonClick(View v) {

    switch (v.getId()) {
      case R.id.btnVisitVisitorYoutubeVideoBack:

        // Ignores a tap that comes within 1500 ms of the last accepted one. For example, a tap at
        // 10000 ms followed by one at 11000 ms gives a difference of 1000, so the second tap
        // returns.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
          return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        // In manufacturer testing mode, Back leaves the workflow and returns to
        // ManufacturerTesting, clearing activities above it, instead of stepping back one
        // component.
        if (LoginActivity.MANUFACTURER_TESTING) {
          startActivity(new Intent(getApplicationContext(), ManufacturerTesting.class)
              .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
          break;
        }

        startActivity(VisitorWorkflowSingelton.getInstance().backWorkflowComponent(this));
        break;

      case R.id.btnVisitVisitorYoutubeVideoCancel:
        // Not debounced, unlike the other three buttons.
        showCancelDialogBox();
        break;

      case R.id.btnVisitVisitorYoutubeVideoNext:

        if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
          return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        startActivity(VisitorWorkflowSingelton.getInstance().nextWorkflowComponent(this));
        break;

      case R.id.btnVisitVisitorYoutubeVideoSkip:

        if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
          return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        // Skip moves forward like Next, but first checks for testing mode, as Back does.
        if (LoginActivity.MANUFACTURER_TESTING) {
          startActivity(new Intent(getApplicationContext(), ManufacturerTesting.class)
              .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
          break;
        }
        startActivity(VisitorWorkflowSingelton.getInstance().nextWorkflowComponent(this));
        break;
    }

  }

  /**
   * Initial Setting
   */
  private void initViews() {
    // Next starts disabled on every resume; only video completion, the end of the countdown or the
    // skip option enables it again.
    changeNextButtonStatusActive(false);

    progressBarCircle = (ProgressBar) findViewById(R.id.visit_visitor_youtube_progressBarCircle);
    textViewTime = (TextView) findViewById(R.id.textViewTimerVisitor);

    // Cancels a timer left from an earlier resume and marks it STOPPED, so the later startStop
    // call starts a new countdown instead of stopping one.
    resetCountDownTimer();

    // A minimum of 30 seconds, for example, gives 30000 ms. With zero or less, the timer views are
    // hidden and initVideoPlaying never starts the countdown.
    if (element.getYoutubeVideoConfiguration().getMinSecondsToWatch() > 0) {
      this.timeCountInMilliSeconds = element.getYoutubeVideoConfiguration().getMinSecondsToWatch() * 1000;
    } else {
      progressBarCircle.setVisibility(View.GONE);
      textViewTime.setVisibility(View.GONE);
    }

    // When skipping is allowed, Next is enabled at once and Skip is shown, so no watching is
    // needed.
    if (element.getYoutubeVideoConfiguration().isSkipVideo()) {
      Button buttonSkip = (Button) findViewById(R.id.btnVisitVisitorYoutubeVideoSkip);
      buttonSkip.setVisibility(View.VISIBLE);
      changeNextButtonStatusActive(true);
    }
  }

  public void initVideoPlaying() {

    videoView = (VideoView) findViewById(R.id.videoMediaPlayer);

    // Completing playback enables Next even if the countdown is still running; the timer is not
    // stopped here.
    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

      @Override
      public void onCompletion(MediaPlayer arg0) {
        try {
          changeNextButtonStatusActive(true);
        } catch (Exception e) {
          Log.e("", e.toString());
        }
      }
    });

    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

      @Override
      public void onPrepared(MediaPlayer mp) {
        // The player is muted by setting both channels to 0 when the step's configuration turns
        // volume off.
        if (!element.getYoutubeVideoConfiguration().isVolumeOn()) {
          mp.setVolume(0, 0);
        }
      }
    });

    // Builds the watch URL from the configured video id; YouTubeExtractor resolves it into
    // playable streams.
    String youtubeLink = "http://youtube.com/watch?v=" + element.getYoutubeVideoConfiguration().getYoutubeVideoId();

    new YouTubeExtractor(this) {

      @Override
      public void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta vMeta) {
        if (ytFiles != null) {
          // Only the stream stored under key 22 is used. If ytFiles is null or has no entry for
          // 22, nothing plays and the countdown never starts, so Next stays disabled unless
          // skipping is allowed.
          int itag = 22;
          if (ytFiles.get(itag) == null) {
            return;
          }
          String downloadUrl = ytFiles.get(itag).getUrl();
          System.out.println(downloadUrl);

          videoView.setVideoPath(downloadUrl);
          videoView.start();

          // The countdown starts only after playback has been started, so the required time is
          // measured from that point.
          if (element.getYoutubeVideoConfiguration().getMinSecondsToWatch() > 0) {
            startStop();
          }
        }
      }

    }.extract(youtubeLink, true, true);

  }

  /**
   * method to start and stop count down timer
   */
  private void startStop() {
    // Always STOPPED when called from the extraction callback, because initViews reset the timer
    // just before, so this branch starts the countdown.
    if (timerStatus == VisitShowVideoActivity.TimerStatus.STOPPED) {

      // call to initialize the progress bar values
      setProgressBarValues();
      // changing the timer status to started
      timerStatus = VisitShowVideoActivity.TimerStatus.STARTED;
      // call to start the count down timer
      startCountDownTimer();

    } else {

      // changing the timer status to stopped
      timerStatus = VisitShowVideoActivity.TimerStatus.STOPPED;
      stopCountDownTimer();

    }

  }

  /**
   * method to start count down timer
   */
  private void startCountDownTimer() {
    // Ticks once a second. The progress is the remaining whole seconds; for example, 30000 ms
    // total with 12400 ms left shows progress 12 and the text "12".
    countDownTimer = new CountDownTimer(timeCountInMilliSeconds, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {

        textViewTime.setText(hmsTimeFormatter(millisUntilFinished));

        progressBarCircle.setProgress((int) (millisUntilFinished / 1000));

      }

      @Override
      public void onFinish() {

        // Resets the text and progress to the full duration, but the lines below hide both views
        // right after that, and they also enable Next.
        textViewTime.setText(hmsTimeFormatter(timeCountInMilliSeconds));

        // call to initialize the progress bar values
        setProgressBarValues();

        // changing the timer status to stopped
        timerStatus = VisitShowVideoActivity.TimerStatus.STOPPED;
        changeNextButtonStatusActive(true);
        // Looks up the views again by id before hiding them.
        progressBarCircle = (ProgressBar) findViewById(R.id.visit_visitor_youtube_progressBarCircle);
        textViewTime = (TextView) findViewById(R.id.textViewTimerVisitor);
        progressBarCircle.setVisibility(View.GONE);
        textViewTime.setVisibility(View.GONE);

      }

    };
    countDownTimer.start();
  }

  /**
   * method to stop count down timer
   */
  private void stopCountDownTimer() {
    if (countDownTimer != null) {
      countDownTimer.cancel();
    }
  }

  /**
   * Method to reset the countdown timer
   */
  public void resetCountDownTimer() {
    stopCountDownTimer();
    timerStatus = VisitShowVideoActivity.TimerStatus.STOPPED;
  }

  /**
   * method to set circular progress bar values
   */
  private void setProgressBarValues() {

    // Max and progress are both in whole seconds, so 20000 ms gives 20 and the bar starts full.
    progressBarCircle.setMax(timeCountInMilliSeconds / 1000);
    progressBarCircle.setProgress(timeCountInMilliSeconds / 1000);

  }

  /**
   * method to convert millisecond to time format
   * 
   * @param milliSeconds
   * @return two-digit seconds part of the given time
   */
  protected String hmsTimeFormatter(long milliSeconds) {

    // Keeps only the seconds within the current minute, padded to two digits. For example, 75000
    // ms gives 75 - 60 = 15, shown as "15", and 5000 ms gives "05". Whole minutes are dropped.
    String hms = String.format("%02d",
        TimeUnit.MILLISECONDS.toSeconds(milliSeconds)
            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds)));
    return hms;
  }

  /**
   * Both branches apply the Next button theme again after changing its enabled state.
   */
  private void changeNextButtonStatusActive(boolean active) {
    Button btnNext = (Button) findViewById(R.id.btnVisitVisitorYoutubeVideoNext);

    if (active) {
      btnNext.setEnabled(true);
      // change Button
      ApplicationSingelton.getInstance().changeThemeColor(this,
          R.id.btnVisitVisitorYoutubeVideoNext, "btnNext", ComponentType.BUTTON_NEXT);
    } else {
      btnNext.setEnabled(false);
      ApplicationSingelton.getInstance().changeThemeColor(this,
          R.id.btnVisitVisitorYoutubeVideoNext, "btnNext", ComponentType.BUTTON_NEXT);
    }
  }

  /**
   * The empty override means the hardware back key does nothing, so the visitor can only move
   * through the workflow with the on-screen buttons.
   */
  @Override
  public void onBackPressed() {
    // Disable physical back button
  }

}
