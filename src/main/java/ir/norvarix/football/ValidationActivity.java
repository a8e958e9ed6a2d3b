/*
 * Verifies the four-digit code sent to the mobile number passed in the "mobile" extra, and signs
 * the user in. The submit button checks the length and starts VerifyCodeTask, which posts command,
 * code and mobile as a UTF-8 form to the profile script and branches on the JSON "result" string.
 * On success it saves the user id, a per-mobile arrival value and the list of known mobiles to
 * shared preferences, copies the profile fields into MainActivity statics and opens
 * ProfileActivity. Other results show a toast and either close this screen or leave it open for a
 * retry.
 */
package ir.norvarix.football;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

public class ValidationActivity extends AppCompatActivity {

    EditText codeInput;
    AppCompatButton submitButton;

    /**
     * mobile comes from the intent and code from the text field at submit time; VerifyCodeTask
     * reads both later on its worker thread.
     */
    String mobile, code;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validation);

        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // One editor serves the whole activity; its puts take effect only at the commit in
        // VerifyCodeTask.
        prefsEditor = prefs.edit();

        codeInput = (EditText) findViewById(R.id.txt_code);
        submitButton = (AppCompatButton) findViewById(R.id.btn_submit);

        Intent myIntent = getIntent();
        mobile = myIntent.getStringExtra("mobile");

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                code = codeInput.getText().toString().trim();
                // Length is checked after trim, so " 1234 " passes, while "123" only shows the
                // error toast and sends no request.
                if (code.length() == 4) {
                    new VerifyCodeTask().execute();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.code_number_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public class VerifyCodeTask extends AsyncTask<Void, Void, String> {

        /**
         * Created with the task, so each execute gets its own dialog. It is not cancelable, so it
         * stays up until onPostExecute.
         */
        ProgressDialog progressDialog = new ProgressDialog(ValidationActivity.this);
        String profileUrl = SplashActivity.apiBaseUrl + "user/profile.php";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Please wait ...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {

            try {
                List<NameValuePair> nameValue = new ArrayList<>();
                nameValue.add(new BasicNameValuePair("command", "verify_code"));
                nameValue.add(new BasicNameValuePair("code", code));
                nameValue.add(new BasicNameValuePair("mobile", mobile));

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(profileUrl);
                httpPost.setEntity(new UrlEncodedFormEntity(nameValue, "UTF-8"));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                String httpResponseString = EntityUtils.toString(httpResponse.getEntity());

                JSONObject json = new JSONObject(httpResponseString);
                String result = json.getString("result");

                // Only "verify code" signs the user in. "blocked" and "expired code" close this
                // screen, and any other value keeps it open for another try.
                if(result.equals("verify code")) {

                    String user_id = json.getString("user_id");
                    String userMobile = json.getString("mobile");
                    String arrival = json.getString("arrival");

                    prefsEditor.putString("USERID", user_id);
                    // The arrival value is keyed by mobile, so several users on one device keep
                    // separate entries.
                    prefsEditor.putString("ARRIVAL" + userMobile, arrival);

                    // OLDUSER is a dash-joined list of mobiles: empty becomes "A", and adding B to
                    // "A" gives "A-B". A mobile the list already contains is not added again.
                    String previous_users = prefs.getString("OLDUSER", "");
                    if (previous_users.equals("")) {
                        prefsEditor.putString("OLDUSER", userMobile);
                    } else if (!previous_users.contains(userMobile)) {
                        previous_users = previous_users + "-" + userMobile;
                        prefsEditor.putString("OLDUSER", previous_users);
                    }

                    // commit writes synchronously on this worker thread, so the values are stored
                    // before ProfileActivity starts.
                    prefsEditor.commit();

                    // Copies the response into MainActivity statics; name, city, sex and status
                    // are kept only there and are not saved to preferences.
                    MainActivity.userId = user_id;
                    MainActivity.lastArrival = arrival;
                    MainActivity.userMobile = userMobile;
                    MainActivity.userName = json.getString("name");
                    MainActivity.userCity = json.getString("city");
                    MainActivity.userSex = json.getString("sex");
                    MainActivity.userStatus = json.getString("status");

                    Intent i = new Intent(ValidationActivity.this, ProfileActivity.class);
                    startActivity(i);
                    finish();

                } else if(result.equals("blocked")) {
                    // Toasts are posted with runOnUiThread because doInBackground runs on a worker
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.code_number_blocked, Toast.LENGTH_LONG).show();
                        }
                    });
                    finish();
                } else if(result.equals("expired code")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.code_number_expired, Toast.LENGTH_LONG).show();
                        }
                    });
                    finish();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.code_number_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }

            } catch (IOException | JSONException except) {
                except.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);
            progressDialog.hide();
            progressDialog.dismiss();
        }
    }
}
