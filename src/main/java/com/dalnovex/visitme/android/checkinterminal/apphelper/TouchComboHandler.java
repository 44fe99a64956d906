package com.dalnovex.visitme.android.checkinterminal.apphelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Check if a combination was pressed by a visitor. Currently the combo has to be
 * touched in the following order:
 * <p/>
 * 1. LEFT KEY
 * 2. LEFT KEY
 * 3. RIGHT KEY
 * 4. RIGHT KEY
 * 5. LEFT KEY
 * 6. RIGHT KEY
 */
public class TouchComboHandler {
    private static TouchComboHandler instance = new TouchComboHandler();

    /**
     * Number of touches in the combo; the checks read indices 0 to 5.
     */
    private int listSize = 6;
    private List<TouchCombo> touchComboList = new ArrayList<>(listSize);
    /**
     * Milliseconds, compared against Date.getTime() differences, so the six touches must fall
     * within 10 seconds.
     */
    private int timeToFinishCombination = 10000;

    private TouchComboHandler() {
        resetComboEntries();
    }

    public static synchronized TouchComboHandler getInstance() {
        return instance;
    }

    /**
     * This Method should be called when LEFT KEY was touched.
     * @return true if the combo was completed with this touch
     */
    public boolean touchLeft(){
        addNewTouch(new TouchCombo(new Date(), true));
        return isComboCorrectCombo();
    }

    /**
     * This Method should be called when RIGHT KEY was touched.
     * @return true if the combo was completed with this touch
     */
    public boolean touchRight(){
        addNewTouch(new TouchCombo(new Date(), false));
        return isComboCorrectCombo();
    }

    /**
     * Save the new key that was touched into the cache.
     */
    private void addNewTouch(TouchCombo touchCombo){
        // Shifts every entry one slot back and drops the last, so index 0 always holds the newest
        // touch and the list keeps its length.
        for (int i = touchComboList.size()-1; i >= 1; i--) {
            TouchCombo prev = touchComboList.get(i-1);
            touchComboList.set(i, prev);
        }
        touchComboList.set(0, touchCombo);
    }

    /**
     * Check if the correct combination has been pressed within timeToFinishCombination
     * @return if true the combo was pressed
     */
    private boolean isComboCorrectCombo(){
        // Read from index 5 (oldest) to 0 (newest), the checks require left, left, right, right,
        // left, right. A null slot passes its check.
        if(touchComboList.get(0) != null && touchComboList.get(0).isLeftKey()) return false;
        if(touchComboList.get(1) != null && !touchComboList.get(1).isLeftKey()) return false;
        if(touchComboList.get(2) != null && touchComboList.get(2).isLeftKey()) return false;
        if(touchComboList.get(3) != null && touchComboList.get(3).isLeftKey()) return false;
        if(touchComboList.get(4) != null && !touchComboList.get(4).isLeftKey()) return false;
        if(touchComboList.get(5) != null && !touchComboList.get(5).isLeftKey()) return false;

        Date date = new Date();

        // Time is measured from the touch at index 5. The constructor's dummy entries are left
        // keys, so right, right, left, right within 10 seconds of construction already matches.
        if ( touchComboList.get(0) != null && (date.getTime() - touchComboList.get(5).getTime().getTime()) > timeToFinishCombination){
            return false;
        }

        resetComboEntries();
        return true;
    }

    /**
     * Add dummy combo entries to the touch list, so that the combination can be checked properly.
     */
    private void resetComboEntries(){
        // All slots share one left-key entry. The loop runs listSize + 1 times, so it appends 7 of
        // them, after the previous entries have been removed.
        touchComboList.clear();
        TouchCombo dummyCombo = new TouchCombo(new Date(), true);
        for (int i = 0; i <= listSize; i++) {
            touchComboList.add(dummyCombo);
        }
    }
}
