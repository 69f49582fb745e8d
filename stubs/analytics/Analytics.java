// Stand-in for the project's analytics service: start() sends nothing.
package analytics;

import android.app.Activity;

public class Analytics {

    public static void start(Activity activity) {
    }
}
