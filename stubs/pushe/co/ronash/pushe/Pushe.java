// Stand-in for the Pushe push-notification library, which no registry serves: it keeps whether it
// was initialised and sends, receives and subscribes nothing.
package co.ronash.pushe;

import android.content.Context;

public class Pushe {
    private static boolean initialized;

    public static void initialize(Context context, boolean showDialog) {
        initialized = true;
    }

    public static boolean isPusheInitialized(Context context) {
        return initialized;
    }

    public static void subscribe(Context context, String topic) {
    }

    public static void unsubscribe(Context context, String topic) {
    }
}
