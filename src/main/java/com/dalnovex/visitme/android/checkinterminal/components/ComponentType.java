/*
 * Lists the kinds of interface element, such as button variants, text views, pickers, web and
 * progress views and backgrounds, as plain constants with no fields or behavior.
 */
package com.dalnovex.visitme.android.checkinterminal.components;

public enum ComponentType {
    BUTTON,
    BUTTON_NEXT,
    BUTTON_BACK,
    BUTTON_CANCEL,
    BUTTON_CLEAR,
    BUTTON_END,
    BUTTON_EDIT,
    BUTTON_WELCOME,
    BUTTON_MAIN_SUB,
    BUTTON_ROUND_ICON,
    CANCEL,
    CHECKBOX,
    DATEPICKER,
    NUMBERPICKER,
    SPINNER,
    CIRCLE_IMAGE_VIEW,
    TEXT_VIEW,
    TEXT_VIEW_BLACK,
    TEXT_VIEW_TOP,
    TEXT_VIEW_WELCOME,
    WEB_VIEW,
    DELAY_AUTO_COMPLETE_TEXT_VIEW,
    PROGRESSBAR,
    EDIT_TEXT,
    BACKGROUND,
    BACKGROUND_IMAGE
}
