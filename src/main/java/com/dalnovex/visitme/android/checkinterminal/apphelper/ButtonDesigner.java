/*
 * Builds the background drawables for the terminal's buttons from the front desk's main color.
 * Each builder returns a StateListDrawable with three entries: pressed, enabled and not enabled.
 * StateListDrawable picks the first entry whose states all match, so the pressed entry has to be
 * added before the enabled one, or an enabled button pressed down would never show it. Fills use
 * GradientDrawable with the same color at both ends, so they draw as a flat color. Every color
 * string goes through Color.parseColor, which throws IllegalArgumentException for a format it does
 * not accept.
 */
package com.dalnovex.visitme.android.checkinterminal.apphelper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.dalnovex.visitme.android.checkinterminal.models.FrontDesk;

public class ButtonDesigner {

    /**
     * Shared hex color. Most builders here use it as the fill of the disabled state.
     */
    public static String BUTTON_TEXT_COLOR_DISABLED = "#bcbcbc";

    /**
     * Pressed uses the color from ApplicationSingelton.colorLuminance with factor -0.36. Enabled
     * fills with the main color itself, and disabled fills with BUTTON_TEXT_COLOR_DISABLED.
     * Corners are square and every stroke has width 0.
     */
    public static StateListDrawable buildStateListDrawableButtonWelcome(Context context, FrontDesk frontDesk) {
        String mainColor = frontDesk.getFrontDeskTerminalSettings().getMainColor();

        StateListDrawable states = new StateListDrawable();

        // Computed once and reused for both ends of the pressed gradient.
        String darkColor = ApplicationSingelton.colorLuminance(mainColor, -0.36);
        int[] colors = new int[]{Color.parseColor(darkColor), Color.parseColor(darkColor)};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0);
        gradientDrawable.setStroke(0, Color.parseColor(mainColor));
        // Added first so a pressed button, which is also enabled, matches this entry before the
        // plain enabled one.
        states.addState(new int[]{android.R.attr.state_pressed}, gradientDrawable);


        colors = new int[]{Color.parseColor(mainColor), Color.parseColor(mainColor)};
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0);
        gradientDrawable.setStroke(0, Color.parseColor("#878787"));
        states.addState(new int[]{android.R.attr.state_enabled}, gradientDrawable);


        colors = new int[]{Color.parseColor(BUTTON_TEXT_COLOR_DISABLED), Color.parseColor(BUTTON_TEXT_COLOR_DISABLED)};
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0);
        gradientDrawable.setStroke(0, Color.parseColor("#878787"));
        // The minus sign means "not enabled". This entry is reached only when the button is
        // disabled, because an enabled button matches an earlier entry.
        states.addState(new int[]{-android.R.attr.state_enabled}, gradientDrawable);


        return states;
    }


    /**
     * White fill with a 2 px main-color border when enabled, the colorLuminance color when
     * pressed, and a flat ColorDrawable in BUTTON_TEXT_COLOR_DISABLED with no border when
     * disabled. No corner radius is set on these drawables.
     */
    public static StateListDrawable buildStateListDrawableButtonMainSub(Context context, FrontDesk frontDesk) {
        String mainColor = frontDesk.getFrontDeskTerminalSettings().getMainColor();
        String buttonTextColor = frontDesk.getFrontDeskTerminalSettings().getMainColor();

        StateListDrawable states = new StateListDrawable();

        String darkColor = ApplicationSingelton.colorLuminance(mainColor, -0.36);
        int[] colors = new int[]{Color.parseColor(darkColor), Color.parseColor(darkColor)};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setStroke(2, Color.parseColor(mainColor));
        states.addState(new int[]{android.R.attr.state_pressed}, gradientDrawable);


        colors = new int[]{Color.parseColor("#ffffff"), Color.parseColor("#ffffff")};
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setStroke(2, Color.parseColor(mainColor));
        states.addState(new int[]{android.R.attr.state_enabled}, gradientDrawable);


        // A ColorDrawable instead of a GradientDrawable, so the disabled look has no stroke at
        // all.
        states.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(Color.parseColor(BUTTON_TEXT_COLOR_DISABLED)));


        return states;
    }


    /**
     * All three states fill with "#00ffffff", white with alpha 00, so nothing is drawn behind the
     * button's content in any state. The main color is used only as the pressed entry's width-0
     * stroke color.
     */
    public static StateListDrawable buildStateListDrawableButtonCancel(Context context, FrontDesk frontDesk) {
        String mainColor = frontDesk.getFrontDeskTerminalSettings().getMainColor();

        StateListDrawable states = new StateListDrawable();

        ApplicationSingelton.colorLuminance(mainColor, -0.36);
        // The leading 00 is the alpha byte in Color.parseColor's #AARRGGBB form, so this fill is
        // fully transparent.
        int[] colors = new int[]{Color.parseColor("#00ffffff"), Color.parseColor("#00ffffff")};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0);
        gradientDrawable.setStroke(0, Color.parseColor(mainColor));
        states.addState(new int[]{android.R.attr.state_pressed}, gradientDrawable);


        colors = new int[]{Color.parseColor("#00ffffff"), Color.parseColor("#00ffffff")};
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0);
        gradientDrawable.setStroke(0, Color.parseColor("#878787"));
        states.addState(new int[]{android.R.attr.state_enabled}, gradientDrawable);


        colors = new int[]{Color.parseColor("#00ffffff"), Color.parseColor("#00ffffff")};
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0);
        gradientDrawable.setStroke(0, Color.parseColor("#878787"));
        states.addState(new int[]{-android.R.attr.state_enabled}, gradientDrawable);


        return states;
    }


    /**
     * Builds the same three transparent entries as the cancel builder, so changing one does not
     * change the other.
     */
    public static StateListDrawable buildStateListDrawableButtonEdit(Context context, FrontDesk frontDesk) {
        String mainColor = frontDesk.getFrontDeskTerminalSettings().getMainColor();

        StateListDrawable states = new StateListDrawable();

        ApplicationSingelton.colorLuminance(mainColor, -0.36);
        int[] colors = new int[]{Color.parseColor("#00ffffff"), Color.parseColor("#00ffffff")};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0);
        gradientDrawable.setStroke(0, Color.parseColor(mainColor));
        states.addState(new int[]{android.R.attr.state_pressed}, gradientDrawable);


        colors = new int[]{Color.parseColor("#00ffffff"), Color.parseColor("#00ffffff")};
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0);
        gradientDrawable.setStroke(0, Color.parseColor("#878787"));
        states.addState(new int[]{android.R.attr.state_enabled}, gradientDrawable);


        colors = new int[]{Color.parseColor("#00ffffff"), Color.parseColor("#00ffffff")};
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0);
        gradientDrawable.setStroke(0, Color.parseColor("#878787"));
        states.addState(new int[]{-android.R.attr.state_enabled}, gradientDrawable);


        return states;
    }


    /**
     * Also builds three transparent entries, with the same layout as the cancel and edit builders.
     */
    public static StateListDrawable buildStateListDrawableButtonClear(Context context, FrontDesk frontDesk) {
        String mainColor = frontDesk.getFrontDeskTerminalSettings().getMainColor();

        StateListDrawable states = new StateListDrawable();

        ApplicationSingelton.colorLuminance(mainColor, -0.36);
        int[] colors = new int[]{Color.parseColor("#00ffffff"), Color.parseColor("#00ffffff")};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0);
        gradientDrawable.setStroke(0, Color.parseColor(mainColor));
        states.addState(new int[]{android.R.attr.state_pressed}, gradientDrawable);


        colors = new int[]{Color.parseColor("#00ffffff"), Color.parseColor("#00ffffff")};
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0);
        gradientDrawable.setStroke(0, Color.parseColor("#878787"));
        states.addState(new int[]{android.R.attr.state_enabled}, gradientDrawable);


        colors = new int[]{Color.parseColor("#00ffffff"), Color.parseColor("#00ffffff")};
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0);
        gradientDrawable.setStroke(0, Color.parseColor("#878787"));
        states.addState(new int[]{-android.R.attr.state_enabled}, gradientDrawable);


        return states;
    }

    /**
     * Pressed fills with the colorLuminance color and a 2 px main-color border. Enabled and
     * disabled both use a white fill with a 2 px "#878787" border, so the disabled button looks
     * the same as the enabled one.
     */
    public static StateListDrawable buildStateListDrawableButtonNext(Context context, FrontDesk frontDesk) {
        String mainColor = frontDesk.getFrontDeskTerminalSettings().getMainColor();

        StateListDrawable states = new StateListDrawable();

        String darkColor = ApplicationSingelton.colorLuminance(mainColor, -0.36);
        int[] colors = new int[]{Color.parseColor(darkColor), Color.parseColor(darkColor)};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0);
        // Stroke widths are in pixels, so the 2 px border looks thinner on higher-density screens.
        gradientDrawable.setStroke(2, Color.parseColor(mainColor));
        states.addState(new int[]{android.R.attr.state_pressed}, gradientDrawable);


        colors = new int[]{Color.parseColor("#ffffff"), Color.parseColor("#ffffff")};
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0);
        gradientDrawable.setStroke(2, Color.parseColor("#878787"));
        states.addState(new int[]{android.R.attr.state_enabled}, gradientDrawable);


        colors = new int[]{Color.parseColor("#ffffff"), Color.parseColor("#ffffff")};
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0);
        gradientDrawable.setStroke(2, Color.parseColor("#878787"));
        states.addState(new int[]{-android.R.attr.state_enabled}, gradientDrawable);


        return states;
    }


    /**
     * Builds the same set of entries as buildStateListDrawableButtonNext, so back and next buttons
     * look alike in every state.
     */
    public static StateListDrawable buildStateListDrawableButtonBack(Context context, FrontDesk frontDesk) {
        String mainColor = frontDesk.getFrontDeskTerminalSettings().getMainColor();

        StateListDrawable states = new StateListDrawable();

        String darkColor = ApplicationSingelton.colorLuminance(mainColor, -0.36);
        int[] colors = new int[]{Color.parseColor(darkColor), Color.parseColor(darkColor)};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0);
        gradientDrawable.setStroke(2, Color.parseColor(mainColor));
        states.addState(new int[]{android.R.attr.state_pressed}, gradientDrawable);


        colors = new int[]{Color.parseColor("#ffffff"), Color.parseColor("#ffffff")};
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0);
        gradientDrawable.setStroke(2, Color.parseColor("#878787"));
        states.addState(new int[]{android.R.attr.state_enabled}, gradientDrawable);


        colors = new int[]{Color.parseColor("#ffffff"), Color.parseColor("#ffffff")};
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0);
        gradientDrawable.setStroke(2, Color.parseColor("#878787"));
        states.addState(new int[]{-android.R.attr.state_enabled}, gradientDrawable);


        return states;
    }


    /**
     * Like the welcome builder for pressed and enabled: the colorLuminance color, then the main
     * color. Its disabled entry is plain white instead of BUTTON_TEXT_COLOR_DISABLED.
     */
    public static StateListDrawable buildStateListDrawableButtonEnd(Context context, FrontDesk frontDesk) {
        String mainColor = frontDesk.getFrontDeskTerminalSettings().getMainColor();

        StateListDrawable states = new StateListDrawable();

        String darkColor = ApplicationSingelton.colorLuminance(mainColor, -0.36);
        int[] colors = new int[]{Color.parseColor(darkColor), Color.parseColor(darkColor)};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0);
        gradientDrawable.setStroke(0, Color.parseColor(mainColor));
        states.addState(new int[]{android.R.attr.state_pressed}, gradientDrawable);


        colors = new int[]{Color.parseColor(mainColor), Color.parseColor(mainColor)};
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0);
        gradientDrawable.setStroke(0, Color.parseColor("#878787"));
        states.addState(new int[]{android.R.attr.state_enabled}, gradientDrawable);


        // White here, so a disabled end button shows a white background with no visible border.
        colors = new int[]{Color.parseColor("#ffffff"), Color.parseColor("#ffffff")};
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0);
        gradientDrawable.setStroke(0, Color.parseColor("#878787"));
        states.addState(new int[]{-android.R.attr.state_enabled}, gradientDrawable);


        return states;
    }


}
