/*
 * Stand-in for Firebase's FirebaseOptions: the project id is the app's string resource
 * "project_id", as Firebase's build step writes it, or null without one.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseOptions {
    private final String projectId;

    FirebaseOptions(Context context) {
        int id = context.getResources().getIdentifier("project_id", "string", context.getPackageName());
        projectId = id == 0 ? null : context.getString(id);
    }

    public String getProjectId() {
        return projectId;
    }
}
