/*
 * Adapts an array of Country objects to a phone-code spinner. Drop-down rows show each country's
 * phone code key and its flag. The closed spinner shows the phone code alone. Background and font
 * colors come from the front desk terminal settings, which are looked up again on every call.
 * getPosition finds a country's index by its code key. The context must be an Activity, because
 * both view methods cast it.
 */
package com.dalnovex.visitme.android.checkinterminal.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.models.Country;
import com.dalnovex.visitme.android.checkinterminal.models.FrontDesk;

public class PhoneNumerSpinnerAdapter extends ArrayAdapter<Country> {

	Context context;
    Country[] key_names;
    int[]	images;

    private LayoutInflater mLayoutInflater;

    public PhoneNumerSpinnerAdapter(Context context, Country[] _names, int[] _images ) {
		super(context, R.layout.spinner_phone_item, _names);
        mLayoutInflater = LayoutInflater.from(context);
		this.context=context;
		this.key_names=_names;
		this.images=_images;
	}
    
    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {

        // Color.parseColor below throws IllegalArgumentException if a stored color string is not
        // in a recognised format such as "#RRGGBB".
        FrontDesk frontDesk = ApplicationSingelton.getInstance().getFrontDesk(context);
        String mainColor = frontDesk.getFrontDeskTerminalSettings().getMainColor();
        String backColor = frontDesk.getFrontDeskTerminalSettings().getBackgroundColor();

        String fontColor = frontDesk.getFrontDeskTerminalSettings().getFontColor();
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view =  mInflater.inflate(R.layout.spinner_phone_item, null);

        view.setBackgroundColor(Color.parseColor(backColor));

        TextView textView = (TextView)view.findViewById(R.id.spinnerPhoneCode);
        ImageView ivFlag = (ImageView)view.findViewById(R.id.spinnerPhoneCountryFlag);
        // The drop-down shows getPhoneCodeKey, and getPosition matches on the same value. The
        // closed view shows getPhoneCode instead.
        textView.setText(key_names[position].getPhoneCodeKey());

        textView.setTextColor(Color.parseColor(fontColor));

        Activity activity = (Activity) context;
        // The flag drawable is named after the lowercased country code, so "SE" looks up "se".
        int imageId = activity.getResources().getIdentifier(key_names[position].getCountryCode().toLowerCase(), "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable has that name, so a missing flag falls back to
        // the "no_flag" drawable.
        if (imageId == 0) imageId = activity.getResources().getIdentifier("no_flag", "drawable", context.getPackageName());
        ivFlag.setImageResource(imageId);

		float x = view.getX();
		float y = view.getY();

		return view;
    }
    
    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
    	    
    	Activity activity=(Activity) context;
        FrontDesk frontDesk = ApplicationSingelton.getInstance().getFrontDesk(context);
        String mainColor = frontDesk.getFrontDeskTerminalSettings().getMainColor();
        String backColor = frontDesk.getFrontDeskTerminalSettings().getBackgroundColor();
        String fontColor = frontDesk.getFrontDeskTerminalSettings().getFontColor();
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view =  mInflater.inflate(R.layout.spinner_phone_button, null);
        view.setBackgroundColor(Color.parseColor(backColor));
        TextView textview  = (TextView)view.findViewById(R.id.spinnerCountryPhoneCodeFlagButton);
		// The closed button shows only the code text, with no flag image.
		textview.setText(key_names[pos].getPhoneCode());
		textview.setTextColor(Color.parseColor(fontColor));
	    return view;
    }


	/**
	 * This overloads ArrayAdapter.getPosition with a String parameter. It searches linearly and
	 * returns the index of the first country whose key equals phoneCode, or -1 if none does. For
	 * example, keys [A, B, B] searched for B give 1. A null key on any country checked before the
	 * match throws NullPointerException.
	 */
	public int getPosition(String phoneCode){
		int count = 0;
		for (Country n: key_names){
			if(n.getPhoneCodeKey().equals(phoneCode)){
				return count;
			}
			count++;
		}
		return -1;
	}
	
}
