/*
 * Builds the host JSON to submit by reading the hosts stored in the local database, taking the
 * first one and dropping its two picture fields. A single instance is created eagerly when the
 * class loads and handed out by getInstance.
 */
package com.dalnovex.visitme.android.checkinterminal.workflow;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBHostEntity;
import com.dalnovex.visitme.android.checkinterminal.services.db.DatabaseHandler;

import java.util.List;

import org.json.JSONObject;

public class HostDataWorkflowSingeltonPref {
    public static final String KEY_WORKFLOW_DATA_HOST = "KEY_WORKFLOW_DATA_HOST";

    private static final String WORKFLOW_HOST_DATA_PREFERENCES = "WORKFLOW_HOST_DATA_PREFERENCES";

    private static HostDataWorkflowSingeltonPref instance;



    //constructor
    private HostDataWorkflowSingeltonPref()
    {

    }

    static
    {
        instance = new HostDataWorkflowSingeltonPref();
    }

    /* Static 'instance' method */
    public static synchronized HostDataWorkflowSingeltonPref getInstance( )
    {
        return instance;
    }


    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone is not allowed.");
    }

    public JSONObject getHostDataToSubmit( Context ctx ) {

        JSONObject jsonObj = new JSONObject();

        try {

            DatabaseHandler db = new DatabaseHandler(ctx);
            List<DBHostEntity> hosts = db.getAllHosts();
            // Only the first stored host is used; with no hosts, get(0) throws, the catch logs it,
            // and the caller receives the empty object created above.
            DBHostEntity host = hosts.get(0);
            jsonObj = host.toJSONObject();
            // Both picture keys are removed, so the result carries only the host's other fields.
            jsonObj.remove("picture");
            jsonObj.remove("host_picture");

            return jsonObj;

        } catch (Exception e) {
            e.printStackTrace();
            ApplicationSingelton.getInstance().logException(e);
        }

        return jsonObj;
    }

}
