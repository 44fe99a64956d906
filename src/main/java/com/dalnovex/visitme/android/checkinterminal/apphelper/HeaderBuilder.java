/*
 * Fills the header of workflow screens with a logo and a row of dots marking the current step.
 * Both parts look up their views by id in the given context, which must be an Activity, and skip
 * the work when the view is absent. The logo is the bitmap held by ApplicationSingelton, or a
 * bundled drawable when none is loaded. The dot count and current position come from
 * VisitorWorkflowSingelton. The highlight colour comes from the front desk's main colour setting.
 */
package com.dalnovex.visitme.android.checkinterminal.apphelper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorWorkflowSingelton;

public class HeaderBuilder {
    /**
     * The context is cast to Activity by the helpers, so a non-Activity context throws
     * ClassCastException.
     */
    public static void buildHeader(Context context){
        Activity activity = (Activity) context;

            setHeaderLogo(context);

        buildPageStatus(context);
    }
    public static void buildHeaderNoPageStatus(Context context){
        Activity activity = (Activity) context;

        setHeaderLogo(context);

    }
    private static void setHeaderLogo(Context context){
        Activity activity = (Activity) context;
        ImageView logoView = (ImageView)activity.findViewById(R.id.imgCustomerLogo);
        if(logoView != null){
            Drawable drawable = activity.getResources().getDrawable(R.drawable.dalnovex_logo);

            // check if stored logo is present
            Bitmap tmpBitmap = ApplicationSingelton.getInstance().getLoadedLogoBitmap();
            if(tmpBitmap != null){
                logoView.setImageBitmap(tmpBitmap);
            }else{
                logoView.setImageDrawable(drawable);
            }
        }
    }
    private static void buildPageStatus(Context context){
        Activity activity = (Activity) context;
        // One dot fewer than the workflow length. For example, a length of 5 gives 4 dots, indices
        // 0 to 3. A position of 4 or more then matches no dot and nothing is highlighted.
        int numDots = VisitorWorkflowSingelton.getInstance().getWorkflowLength(activity) - 1;
        int pageNr = VisitorWorkflowSingelton.getInstance().getCurrentPosition(context);

        LinearLayout dotsLayout = (LinearLayout)activity.findViewById(R.id.sliderDots);
        if(dotsLayout != null){

            // Clearing first keeps a repeated call from appending a second row of dots.
            if (dotsLayout.getChildCount() > 0) {
                dotsLayout.removeAllViews();
            }
            for (int i = 0; i < numDots; i++) {

                ImageView dotImageView = new ImageView(activity);
                if(i == pageNr){
                    //Build the dot
                    String hexColorFore = ApplicationSingelton.getInstance().getFrontDesk(context).getFrontDeskTerminalSettings().getMainColor();
                    GradientDrawable dotDrawable = new GradientDrawable();
                    // The size is in pixels. With wrap_content layout params, this intrinsic size
                    // sets how big the ImageView shows the dot.
                    int width = 30;
                    int height = 30;

                    dotDrawable.setShape(GradientDrawable.OVAL);
                    dotDrawable.setSize(width, height);

                    // Set the fill color
                    dotDrawable.setColor(Color.parseColor(hexColorFore));
                    dotImageView.setImageDrawable(dotDrawable);

                }else{
                    //Build the dot
                    String hexColorFore = "#bebebe";
                    GradientDrawable dotDrawable = new GradientDrawable();
                    int width = 30;
                    int height = 30;

                    dotDrawable.setShape(GradientDrawable.OVAL);
                    dotDrawable.setSize(width, height);

                    // Set the fill color
                    dotDrawable.setColor(Color.parseColor(hexColorFore));
                    dotImageView.setImageDrawable(dotDrawable);
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // Margins are in pixels, 8 on each side between dots.
                params.setMargins(8, 0, 8, 0);
                dotsLayout.addView(dotImageView, params);

            }
        }
    }
}
