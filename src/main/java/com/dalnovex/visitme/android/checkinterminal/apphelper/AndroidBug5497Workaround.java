/*
 * Keeps the activity's content child sized to the part of the window that is currently visible,
 * which shrinks when something such as the soft keyboard covers the screen. assistActivity
 * registers a global layout listener on the content view's first child. Each layout pass compares
 * the visible height with the last height saved in SharedPreferences and, when they differ, sets
 * the child's layout height and saves the new value. One shared instance holds the current
 * activity, child and layout params, and each assistActivity call overwrites them.
 */
package com.dalnovex.visitme.android.checkinterminal.apphelper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AndroidBug5497Workaround {
    private View mChildOfContent;
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;
    /**
     * Created when the class loads, so getInstance normally returns this object and its null
     * branch only matters if the field is ever cleared.
     */
    private static AndroidBug5497Workaround instance = new AndroidBug5497Workaround();

    /**
     * Preferences file and key under which the last applied height is kept, so the comparison
     * carries over between activities and launches.
     */
    private String HEIGHT_DATA_PREFERENCES = "HEIGHT_DATA_PREFERENCES";
    private String KEY_HEIGHT = "KEY_WORKFLOW_DATA_HOST";

    private Activity activity;

    public static synchronized AndroidBug5497Workaround getInstance() {
        if (instance == null) {
            instance = new AndroidBug5497Workaround();
        }
        return instance;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Cloning is refused so the single shared instance cannot be duplicated.
        throw new CloneNotSupportedException("Clone is not allowed.");
    }

    private AndroidBug5497Workaround() {
    }


    /**
     * Needs setContentView to have run already: the content frame must have a child at index 0, or
     * the later calls fail with a NullPointerException. The front desk background color must be a
     * string Color.parseColor accepts, or it throws after both listeners are already registered.
     */
    public void assistActivity(Activity activity) {
        this.activity = activity;
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        // Final local copies let each listener restore its own activity and child, even after a
        // later call has pointed the shared fields at another screen.
        final Activity owner = activity;
        final View child = content.getChildAt(0);
        mChildOfContent = child;
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // The shared fields may belong to a newer activity by now, so they are reset to
                // this listener's own before the resize check reads them.
                AndroidBug5497Workaround.this.activity = owner;
                mChildOfContent = child;
                frameLayoutParams = (FrameLayout.LayoutParams) child.getLayoutParams();
                possiblyResizeChildOfContent();
            }
        };
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        child.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
            }

            // Removes both listeners. The shared fields are cleared only if they still point at
            // this child, so a newer registration is left intact.
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                v.removeOnAttachStateChangeListener(this);
                if (mChildOfContent == child) {
                    AndroidBug5497Workaround.this.activity = null;
                    mChildOfContent = null;
                    frameLayoutParams = null;
                }
            }
        });
        String backgroundColor = ApplicationSingelton.getInstance().getFrontDesk(activity).getFrontDeskTerminalSettings().getBackgroundColor();

        mChildOfContent.setBackgroundColor(Color.parseColor(backgroundColor));
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    /**
     * Example: the root view is 1920 px high, the keyboard leaves 1200 px visible and the stored
     * height is 1920, so heightDifference is 720 and the child is set to 1920 - 720 = 1200.
     */
    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // Reads the stored value with a default of 0, so on first use any nonzero visible height
        // counts as a change and is applied.
        int usableHeightPrevious = getPreviousHeight(activity);
        Log.i("", "----------------------------");
        Log.i("", "usableHeightNow " + usableHeightNow);
        Log.i("", "usableHeightPrevious " + usableHeightPrevious);
        Log.i("", "----------------------------");

        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            Log.i("", "----------------------------");
            Log.i("", "heightDifference " + heightDifference);
            Log.i("", "usableHeightSansKeyboard " + usableHeightSansKeyboard);
            Log.i("", "----------------------------");
            frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            mChildOfContent.requestLayout();

            // Saved only after the resize, so a later layout pass at the same height changes
            // nothing and does not request another layout.
            saveHeight(activity, usableHeightNow);
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);

        return (r.bottom - r.top);
    }


    /**
     * Mode 0 is Context.MODE_PRIVATE. commit writes synchronously, so getPreviousHeight sees the
     * value on the next layout pass.
     */
    public void saveHeight(Context context, int aHeight) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(HEIGHT_DATA_PREFERENCES, 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_HEIGHT, aHeight);
        editor.commit();
    }

    private int getPreviousHeight(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(HEIGHT_DATA_PREFERENCES, 0);
        return sharedPreferences.getInt(KEY_HEIGHT, 0);
    }
}
