package com.dalnovex.visitme.android.checkinterminal.models;

/**
 * One entry of a spinner: the key that is stored and the label that is shown. toString gives the
 * label, which is what an ArrayAdapter displays.
 */
public class SpinnerElement {

    private String key;
    private String label;

    public SpinnerElement(String key, String label) {
        this.key = key;
        this.label = label;
    }

    public String getKey() {
        return this.key;
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public String toString() {
        return label;
    }
}
