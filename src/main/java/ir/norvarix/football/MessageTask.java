/*
 * Fetches messages on an AsyncTask worker thread and reports them to a MessageListener.
 * doInBackground reads the URL's JSON through SplashActivity's helpers and has Gson parse it into
 * a Response. onPostExecute, on the main thread, passes on the message list, or a failure when
 * nothing was parsed.
 */
package ir.norvarix.football;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.util.List;

public class MessageTask extends AsyncTask {
    private MessageListener listener;

    public MessageTask(MessageListener _listener) {
        listener = _listener;
    }

    /**
     * Only urls[0] is read. Null is returned after a caught JsonSyntaxException.
     */
    protected Response fetchMessages(String... urls) {
        try {
            String Url = urls[0];
            InputStream is = SplashActivity.fetchStream(Url, "GET");
            String json = SplashActivity.readAll(is);
            Response response = new Gson().fromJson(json, Response.class);
            return response;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void deliverMessages(Response response) {
        // Exactly one callback fires for each task: the message list on success, onMessagesFailed
        // on a null Response.
        if (response != null)
            listener.onMessagesLoaded(response.getMessage());
        else
            listener.onMessagesFailed();
    }

    public static interface MessageListener {
        public void onMessagesLoaded(List<DataMessage> messages);

        public void onMessagesFailed();
    }


    @Override
    protected Object doInBackground(Object[] params) {
        // The cast requires the argument array itself to be a String[], not an Object[] of
        // strings.
        return fetchMessages((String[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverMessages((Response) o);
    }
}
