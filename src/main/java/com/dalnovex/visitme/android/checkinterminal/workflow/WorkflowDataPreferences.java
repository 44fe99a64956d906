package com.dalnovex.visitme.android.checkinterminal.workflow;

import android.content.Context;

/**
 * The visit's data, in a preferences file of its own.
 */
public class WorkflowDataPreferences extends WorkflowPreferences {

    private static final String PREFERENCES_NAME = "WORKFLOW_DATA_PREFERENCES";

    public WorkflowDataPreferences(Context context) {
        super(context, PREFERENCES_NAME);
    }
}
