/*
 * Collects a subject and a message from two text fields and posts them, with the current user id,
 * as a URL-encoded form to the server's user profile endpoint. The click handler copies the fields
 * into the activity's subject and message fields, and the background task then reads them. Both
 * fields must be non-empty before the task starts. The task parses the JSON reply and sends its UI
 * work back to the main thread. It closes the screen with a toast for the two success-like
 * results, and otherwise shows an error toast.
 */
package ir.norvarix.football;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Written on the UI thread in onClick just before the task starts, then read by
     * SendMessageTask.doInBackground; they hold the last values submitted.
     */
    String subject;
    String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView so the inflated
        // layout picks it up.
        setTheme(SplashActivity.themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_profile);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText txtSubject = (EditText) findViewById(R.id.txt_subject);
                subject = txtSubject.getText().toString();
                EditText txtMessage = (EditText) findViewById(R.id.txt_message);
                message = txtMessage.getText().toString();

                // No trimming is done, so a field holding only spaces counts as filled and is
                // sent.
                if (subject.equals("") || message.equals(""))
                    Toast.makeText(getApplicationContext(), R.string.fill_contact, Toast.LENGTH_LONG).show();
                else
                    new SendMessageTask().execute();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes the screen; the call still falls through so the base class supplies
        // the return value.
        if(id == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Declared as an inner, non-static class so it can read subject and message and call
     * runOnUiThread and finish on the enclosing activity.
     */
    public class SendMessageTask extends AsyncTask<Void, Void, String> {
        /**
         * Built when the task is constructed, by appending "user/profile.php" to
         * SplashActivity.apiBaseUrl.
         */
        String profileUrl = SplashActivity.apiBaseUrl + "user/profile.php";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            // The "command" value tells the shared profile endpoint which action to run; the other
            // three pairs carry the sender and the text.
            nameValuePairs.add(new BasicNameValuePair("command", "user_message"));
            nameValuePairs.add(new BasicNameValuePair("user_id", MainActivity.userId));
            nameValuePairs.add(new BasicNameValuePair("subject", subject));
            nameValuePairs.add(new BasicNameValuePair("message", message));

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(profileUrl);
                // UTF-8 is passed so non-ASCII subject and message text is percent-encoded as
                // UTF-8 bytes.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity resultEntity = httpResponse.getEntity();
                String result = EntityUtils.toString(resultEntity);
                JSONObject json = new JSONObject(result);

                // "message sent" and "message overflow" both close the screen; any other result
                // only shows an error and keeps the form open. A missing "result" key throws
                // JSONException, which shows the same error.
                if (json.getString("result").equals("message sent")) {
                    // doInBackground runs off the main thread, so finish and the toast are posted
                    // through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            // The application context is used for the toast, so it still shows
                            // after finish has closed the activity.
                            Toast.makeText(getApplicationContext(), R.string.send_contact, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (json.getString("result").equals("message overflow")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            Toast.makeText(getApplicationContext(), R.string.overflow_contact, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.error_contact, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (IOException | JSONException e) {
                // Both network failures and unparseable replies end here and show the same error
                // toast as an unknown result.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.error_contact, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // The return value is not used, and onPostExecute only calls super.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}
