/*
 * Looks up a view by the string name of its id resource, resolved at run time in the context's own
 * package.
 */
package com.velvavex.core.app;

import android.content.Context;
import android.view.View;

public class ResourceUtils {
    /**
     * Finds the view below the given one whose id has the given resource name in the app's
     * package.
     */
    public static View findViewByName(View view, String name) {
        Context context = view.getContext();
        // getIdentifier gives 0 for an unknown name.
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return view.findViewById(id);
    }
}
