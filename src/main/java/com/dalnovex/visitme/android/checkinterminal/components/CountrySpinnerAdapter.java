/*
 * Adapts an array of country code strings to a spinner that shows flags. Open drop-down rows show
 * the name and the flag. The closed spinner shows only the flag, sized to match the spinner's
 * current size. Flags are found at run time as drawables named after the lowercased code, with
 * "sv" mapped to "se". The context given to the constructor is cast to Activity, so it must be
 * one.
 */
package com.dalnovex.visitme.android.checkinterminal.components;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovex.visitme.android.checkinterminal.R;

public class CountrySpinnerAdapter extends ArrayAdapter<String> {

	Context context;
    String[] names;
    int[]	images;
	/**
	 * Read in getView for its laid-out size, so that the closed view fills the spinner.
	 */
	SquareSpinner spinner;

    private LayoutInflater mLayoutInflater;

    public CountrySpinnerAdapter (Context context, String[] _names, int[] _images, SquareSpinner _spinner ) {
		super(context, R.layout.spinner_country_item, _names);
        mLayoutInflater = LayoutInflater.from(context);
		this.context=context;
		this.names=_names;
		this.images=_images;
		this.spinner = _spinner;
	}
    
    @Override
    public View getDropDownView(int pos, View cnvtView, ViewGroup prnt) {
    	
    	LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    	View view = mInflater.inflate(R.layout.spinner_country_item, null);
	    TextView textview = (TextView) view.findViewById(R.id.spinnerCountryName);
	    ImageView ivImage=(ImageView) view.findViewById(R.id.spinnerCountryFlag);
	    
	    textview.setText(names[pos]);
	    
	    // This cast throws ClassCastException if the adapter was built with a context that is not
	    // an Activity.
	    Activity activity = (Activity) context;
	    
	    String countryID;
	    
	    // A code of "sv" uses the "se" drawable. Any other code is used lowercased as the drawable
	    // name, so "DE" becomes "de".
	    if (names[pos].toLowerCase().equals("sv")) {
	    	countryID = "se";
	    } else {
	    	countryID=names[pos].toLowerCase();
	    }
	    
	    // getIdentifier looks the flag up by name and returns 0 when no drawable has that name.
	    int imageId=activity.getResources().getIdentifier(countryID.toLowerCase(), "drawable", context.getPackageName());
	    ivImage.setImageResource(imageId);
        return view;
    }
    
    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
    	    
    	Activity activity=(Activity) context;
    	
		// Before layout the spinner reports 0 for both values, and the check below then keeps the
		// inflated layout's own parameters.
		int width = spinner.getWidth();
	    int height = spinner.getHeight();

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    	View view =  mInflater.inflate(R.layout.spinner_country_button, null);
    	
	    ImageView ivImage=(ImageView) view.findViewById(R.id.spinnerCountryFlagButton);
	    String countryID;
	    	    
	    if (names[pos].toLowerCase().equals("sv")) {
	    	countryID = "se";
	    } else {
	    	countryID=names[pos].toLowerCase();
	    }	    
	    int imageId=activity.getResources().getIdentifier(countryID.toLowerCase(), "drawable", context.getPackageName());
	    ivImage.setImageResource(imageId);


        // The size is applied only once both values are known, which avoids a 0×0 view on the
        // first draw.
        if (width > 0 && height > 0) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
            view.setLayoutParams(lp);
        }        
	    
    	return view;
    }
	
}
