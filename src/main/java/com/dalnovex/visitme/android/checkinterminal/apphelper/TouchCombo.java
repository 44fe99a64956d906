/*
 * A mutable holder that pairs a Date with the leftKey flag. The setters replace either field, and
 * the Date reference is stored and returned as given, not copied.
 */
package com.dalnovex.visitme.android.checkinterminal.apphelper;

import java.util.Date;

public class TouchCombo {

    private Date time;
    private boolean leftKey;

    public TouchCombo(Date time, boolean leftKey) {
        this.time = time;
        this.leftKey = leftKey;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public boolean isLeftKey() {
        return leftKey;
    }

    public void setLeftKey(boolean leftKey) {
        this.leftKey = leftKey;
    }
}
