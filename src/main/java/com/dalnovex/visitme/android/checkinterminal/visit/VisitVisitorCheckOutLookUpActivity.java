/*
 * Lets a visitor check out by typing part of a name. An autocomplete field, given a minimum string
 * length of 2, uses a custom adapter that queries the backend's visitor/autocomplete_terminal
 * endpoint and lists matching visitors with name and picture. The adapter's Filter fetches results
 * in performFiltering and hands them to the adapter's result list and the error label in
 * publishResults. An empty result shows a translated "no active visits" message. Picking an item
 * clears the field and calls checkoutVisitor on the ServerManager with the visitor's entity id.
 * Theme colors are applied once in onCreate; views, the server manager and the countdown are set
 * up again on each resume, and the server manager is dropped in onPause.
 */
package com.dalnovex.visitme.android.checkinterminal.visit;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.AndroidBug5497Workaround;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.Base64Helper;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.components.DelayAutoCompleteTextView;
import com.dalnovex.visitme.android.checkinterminal.fontawsome.FontCache;
import com.dalnovex.visitme.android.checkinterminal.models.Visitor;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;
import com.dalnovex.visitme.android.checkinterminal.services.ServerManager;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Also serves as the lookup field's item click listener, so picking a suggestion runs onItemClick.
 */
public class VisitVisitorCheckOutLookUpActivity extends WorkflowActivity implements AdapterView.OnItemClickListener {

	private static final String LOG_TAG = "Dalnovex Autocomplete";

	/**
	 * Built with this activity at construction, replaced in every onResume and set to null in
	 * onPause; onItemClick uses it, so check-out depends on the activity being resumed.
	 */
	private ServerManager sManager = new ServerManager(this);
	
    /**
     * Set in onResume; autocomplete passes it to getBackendUrl.
     */
    private Context context;
    DelayAutoCompleteTextView autoCompView;
    /**
     * Passed to setmMinStringLength on the lookup field in onResume.
     */
    private final int minEnteredLetters = 2;
    /**
     * Filled from TranslateCache in onResume, with an English fallback, and shown under the field
     * when a lookup finds no visitors.
     */
    private String msgCheckOutNoActive = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit_visitor_lookup);
        transFormComponents();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Cancels and clears the countdown so it does not keep running for a destroyed activity.
        if(countDownTimerSomeBodyThere != null){
        	countDownTimerSomeBodyThere.cancel();
        	countDownTimerSomeBodyThere = null;
        }
    }
    
    public void transFormComponents(){
		ApplicationSingelton.getInstance().setCurrentUI(getClass().getSimpleName(),getApplicationContext());
	    ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtCheckOutVisitor,"txtCheckOutVisitor", ComponentType.TEXT_VIEW_TOP);
	    ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtRegisterHostInfo,"lblRegisterHostInfo", ComponentType.TEXT_VIEW_TOP);
	    ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnHostDataCancel,"btnCancel", ComponentType.BUTTON_CANCEL);
	    ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnHostDataNext,"btnNext", ComponentType.BUTTON_NEXT);
	    ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnHostDataBack,"btnBack", ComponentType.BUTTON_BACK);
	    ApplicationSingelton.getInstance().changeThemeColor(this, R.id.background,"background", ComponentType.BACKGROUND);
	    ApplicationSingelton.getInstance().changeThemeColor(this, R.id.et_visitor_lookup_field,"et_visitor_lookup_field", ComponentType.DELAY_AUTO_COMPLETE_TEXT_VIEW);
 	}
    
    @Override
    public void onResume() {
        super.onResume();
        hideToolbar();
        HeaderBuilder.buildHeader(this);   
        AndroidBug5497Workaround.getInstance().assistActivity(this);
        this.context = this;
        // A fresh ServerManager is needed here because onPause set the field to null.
        sManager = new ServerManager(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        msgCheckOutNoActive = TranslateCache.getInstance().get("msgCheckOutNoActive",
				"No active visits found for provided visitor.");
        
        autoCompView = (DelayAutoCompleteTextView) findViewById(R.id.et_visitor_lookup_field);
        TextView errorText = (TextView) findViewById(R.id.txtCheckOutVisitorError);
        // The adapter is rebuilt on every resume, so results from before the pause start out
        // empty.
        autoCompView.setAdapter(new DalnovexAutocompleteAdapter(this, R.layout.visit_visitor_lookup_list_item, errorText));
        autoCompView.setLoadingIndicator((ProgressBar)findViewById(R.id.loading_indicator));
        autoCompView.setOnItemClickListener(this);
        autoCompView.setmMinStringLength(minEnteredLetters);
        
	    String fontColor = ApplicationSingelton.getInstance().getFrontDesk(this).getFrontDeskTerminalSettings().getFontColor();
	    // Color.parseColor throws IllegalArgumentException if the configured font color is not in
	    // a form it accepts, such as "#RRGGBB"; the same color is used for the search icon.
	    autoCompView.setHintTextColor(Color.parseColor(fontColor));
	    
	    TextView txtHostSearchIcon = (TextView) findViewById(R.id.txtHostSearchIcon);
	    
	    txtHostSearchIcon.setTypeface(FontCache.get(context, "fontawesome-webfont.ttf"));
	    txtHostSearchIcon.setTextColor(Color.parseColor(fontColor));
        
        autoCompView.requestFocus();
        // The countdown is restarted on every resume, stopped in onButtonClick and cancelled in
        // onDestroy.
        restartCountDownTimerSomebodyThere();
    }


    @Override
	protected void onPause() {
		super.onPause();
		if(sManager != null){
			// onResume creates a new manager, so each resumed period works with its own
			// ServerManager.
			sManager = null;
		}
	}

	/**
     * Button caller and event listener for the several button within the
     * application.
     * 
     * @param view
     *            View | the current view.
     */
    public void onButtonClick(View view) {
        // The countdown stops before any button action, including Next, which starts the activity
        // returned by VisitorWorkflowSingelton.
        stopCountDownTimerSomebodyThere();

        switch (view.getId()) {
            // Back and cancel both lead to the same home navigation.
            case R.id.btnHostDataBack:
                this.cancelClickedBackHome();
                break;
            case R.id.btnHostDataCancel:
                this.cancelClickedBackHome();
                break;
            case R.id.btnHostDataNext:
                startActivity(VisitorWorkflowSingelton.getInstance().nextWorkflowComponent(this));
                break;
        }
    }
    
    @Override
    public void onBackPressed() {
       
    }
    

    /**
     * Keeps the latest matches in resultList instead of ArrayAdapter's own storage; getCount,
     * getItem and getView all read that list, which only the filter replaces.
     */
    class DalnovexAutocompleteAdapter extends ArrayAdapter implements	Filterable {
    	private boolean doAutoComplete = true;
    	private ArrayList<Visitor> resultList;
    	private Context mContext;
    	private TextView errorText;
    	public DalnovexAutocompleteAdapter(Context context, int textViewResourceId, TextView errorText) {
    		super(context, textViewResourceId);
    		this.mContext = context;
    		this.errorText = errorText;
    	    
    	}    	
    	
    	@Override
    	public int getCount() {
    		// A null list, as stored by publishResults when nothing matched, is replaced by an
    		// empty one, so later calls see size 0.
    		if(this.resultList == null){
    			this.resultList = new ArrayList<Visitor>();
    			return 0;
    		}else{
    			if(this.resultList.size() > 0){
    				return this.resultList.size();
    			}else{
    				return 0;
    			}
    		}
    	}

    	@Override
    	public Visitor getItem(int position) {
    		// Empty lists and out-of-range positions yield null and clear the error label; getView
    		// skips null items.
    		if(this.resultList == null || this.resultList.size() <= 0 || this.resultList.size() <= position){
    			this.errorText.setText("");
    			return null;
    		}else{
    			return this.resultList.get(position);    
    		}
    	}
    	
    	
    	@Override
    	public Filter getFilter() {
    	    // A new Filter is created on each call; it writes through to the enclosing adapter's
    	    // resultList.
    	    Filter filter = new Filter() {
    	        @Override
    	        protected FilterResults performFiltering(CharSequence constraint) {
    	        	FilterResults filterResults = new FilterResults();
    	            if (constraint != null) {
    	            	// Retrieve the autocomplete results. They reach the list and the error text
    	            	// in publishResults, on the UI thread.
    	            	ArrayList<Visitor> visitors = autocomplete(constraint.toString());

    	            	// Assign the data to the FilterResults
    	            	if(visitors != null && visitors.size() > 0){
    	            		// When autocomplete returns null or an empty list, values stays null
    	            		// and count stays 0.
    	            		filterResults.values = visitors;
    	            		filterResults.count = visitors.size();    
    	            	}
    	            }
    	            return filterResults;
    	        }
    	 
    	        @Override
    	        protected void publishResults(CharSequence constraint, FilterResults results) {
    	            if (constraint != null) {
    	            	// With no matches this stores null, which getCount later turns into an
    	            	// empty list.
    	            	this.setResultList((ArrayList<Visitor>) results.values);
    	            	// With 3 visitors found the label is cleared; with 0 found the
    	            	// msgCheckOutNoActive text is shown.
    	            	this.setError(results.count > 0 ? "" : msgCheckOutNoActive);
    	            }
    	            // A zero count invalidates the data set instead of reporting a change.
    	            if (results != null && results.count > 0) {
    	                notifyDataSetChanged();
    	            }
    	            else {
    	                notifyDataSetInvalidated();
    	            }
    	        }

				public void setError(String errorMsg) {
					errorText.setText(errorMsg);	                    	 
				}
				
				public void setResultList(ArrayList<Visitor> resultList) {
					DalnovexAutocompleteAdapter.this.resultList = resultList;
				}

				public ArrayList<Visitor> getResultList() {
					return DalnovexAutocompleteAdapter.this.resultList;
				}
    	        
    	    };
            return filter;
    	}
    	
    
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    	    // A recycled row view is reused, and a new row is inflated only when none is supplied.
    	    View v = convertView;
    	    if (v == null) {
    	        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	        v = vi.inflate(R.layout.visit_visitor_lookup_list_item, parent, false);
    	    }
    	    Visitor p = getItem(position); 
    	    if (p != null) {
    	        TextView tt = (TextView) v.findViewById(R.id.txt_visit_visitor_list_otem);
    	        
    	        // Shown as the first name, a space, then the last name.
    	        tt.setText(p.getFirst_name()+ " " + p.getLast_name() );

    	        CircleImageView civ = (CircleImageView) v.findViewById(R.id.img_visit_visitor_list_item);

				// The picture's border color comes from the front desk's main color and is looked
				// up again for every row.
				civ.setBorderColor(
						Color.parseColor(
								ApplicationSingelton.getInstance().getFrontDesk(VisitVisitorCheckOutLookUpActivity.this.getApplicationContext())
										.getFrontDeskTerminalSettings().getMainColor()
						)
				);
    	        civ.setImageBitmap(
    	        		Base64Helper.base64ToBitmap(
							p.getPictureBase64(VisitVisitorCheckOutLookUpActivity.this.getApplicationContext())
							, VisitVisitorCheckOutLookUpActivity.this.getApplicationContext()
						)
				);

    	    }
    	    return v;
    	}
    	
    	@Override
    	public View getDropDownView(int position, View convertView, ViewGroup parent) {
    	    return super.getDropDownView(position, convertView, parent);
    	}
    	
    	
        /**
         * Returns the visitors matching the input, or null when the URL or connection fails, the
         * status is not 200, the body is not a JSON object, or it lacks "success", "total_count"
         * or "data".
         */
        public ArrayList<Visitor> autocomplete(String input) {
        	this.errorText.setText("");
            JSONObject jsonObj = new JSONObject();
            ArrayList<Visitor> resultPagesList;
            try {
                StringBuilder urlString = new StringBuilder();
                String restUrl = "visitor/autocomplete_terminal";
				String backendUrl = ApplicationSingelton.getInstance().
						getBackendUrl(context);
				// The backend URL is joined directly to the path, so it must end with "/" for the
				// path to follow correctly.
				urlString.append(backendUrl + restUrl);
				input = input.trim();
				int limit = 30;
				// Example: the input " Ann Lee " is trimmed to "Ann Lee" and URL-encoded as
				// "Ann+Lee", giving "?query=Ann+Lee&limit=30".
				urlString.append("?query=" + URLEncoder.encode(input,"utf8"));
				urlString.append("&limit=" + limit);
                URL url = new URL(urlString.toString());
                // The cast requires the backend URL to use https.
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                String auth_token = ApplicationSingelton.getInstance().getAuthToken(getApplicationContext());
                // Authenticates with the terminal's auth token in an X-API-Key header.
                conn.setRequestProperty("X-API-Key", auth_token);
                conn.setRequestProperty ("Content-Type", "text/plain; charset=utf-8");
                conn.setRequestMethod("GET");
                // Connecting gives up after 8000 ms with an IOException, which makes the method
                // return null.
                conn.setConnectTimeout(8000);
                conn.connect();
                
                int HttpResult = conn.getResponseCode();
                
                // Any other status leaves jsonObj as the empty object, so the check below returns
                // null.
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    String editedString = null;
                    String contentType = conn.getContentType();
                    InputStream input2 = null;
                    input2 = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(input2));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // Lines are joined with "\n", and the reader decodes with the platform default
                    // charset.
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    editedString = sb.toString();

	                JSONTokener tokener = new JSONTokener(editedString);
	                jsonObj = new JSONObject(tokener); 
                }
            } catch (MalformedURLException e) {
                Log.e(LOG_TAG, "Error processing Places API URL", e);
                return null;
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error connecting to Places API", e);
                return null;
            } catch (JSONException e) {
				// A body that is not a JSON object is printed and leaves jsonObj empty, so null is
				// returned below.
				e.printStackTrace();
			}
			
			try {
            	// Only the presence of "success" is checked, not its value.
            	if(jsonObj.has("success")){
		    		// A missing or non-numeric total_count throws JSONException here, which
		    		// returns null.
		    		jsonObj.getInt("total_count");
		    	    JSONArray jsonDataArray = jsonObj.getJSONArray("data");
		    	    resultPagesList = new ArrayList<Visitor>(jsonDataArray.length());

		    	    try {
						for (int i = 0; i < jsonDataArray.length(); i++) {
							// Each element needs visitorId, firstname, lastname and picture;
							// getJSONObject(i) is looked up again for each field.
							resultPagesList.add(
									new Visitor(
											jsonDataArray.getJSONObject(i).getInt("visitorId"),
											jsonDataArray.getJSONObject(i).getString("firstname"),
											jsonDataArray.getJSONObject(i).getString("lastname"),
											jsonDataArray.getJSONObject(i).getString("picture")
									));
						}
					} catch (JSONException e) {
						// keep the visitors parsed so far
					}
					return resultPagesList; 
        		}else{
        			return null;
        		}
			} catch(JSONException e){
					return null;
			}
        	
        }

    }
    

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    	// getItemAtPosition goes to the adapter's getItem, which returns the Visitor from
    	// resultList.
    	Visitor visitor = (Visitor) adapterView.getItemAtPosition(position);
    	// The field is emptied before the check-out call is made.
    	autoCompView.setText("");
		try {
			// Checks out by the visitor's entity id; a ServerException is only printed, with no
			// message shown to the visitor.
			this.sManager.checkoutVisitor(visitor.getEntityId());

		} catch (ServerException e) {
			e.printStackTrace();
		}
    }
}
