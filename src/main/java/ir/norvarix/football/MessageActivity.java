package ir.norvarix.football;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists admin messages for MainActivity.userId, loaded by MessageTask.
 */
public class MessageActivity extends android.support.v7.app.AppCompatActivity
        implements AdapterView.OnItemClickListener, MessageTask.MessageListener {

    private ListView messageListView;
    private String messagesUrl;
    private ArrayList<DataMessage> messages = new ArrayList<>();
    public static CustomMessageAdapter messageAdapter;

    @Override
    public void onMessagesLoaded(List<DataMessage> newMessages) {

        // Each result is copied keeping only url and icons, then appended; a fresh adapter is set
        // on every call.
        for (DataMessage message : newMessages) {

            DataMessage dataMessage = new DataMessage(message.getUrl(), message.getIcons());
            messages.add(dataMessage);
        }
        messageAdapter = new CustomMessageAdapter(this, messages);
        messageListView.setAdapter(messageAdapter);
    }

    @Override
    public void onMessagesFailed() {

        Toast.makeText(this, "error ...", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(SplashActivity.themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        // Saving lastMessageId as READID marks the reported messages as read, so MainActivity's
        // next check counts only newer ones.
        SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
        editor.putString("READID", MainActivity.lastMessageId);
        editor.commit();

        // Stops the blinking badge that MainActivity set up, if one was shown.
        if (MainActivity.newMessageItem != null) {
            MainActivity.newMessageItem.getActionView().clearAnimation();
            MainActivity.newMessageItem.setVisible(false);
        }
        messagesUrl = SplashActivity.apiBaseUrl + "user/profile.php?command=admin_message&user_id="+MainActivity.userId;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_message);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        messageListView = (ListView) findViewById(R.id.message_listview);
        messageListView.setOnItemClickListener(this);
        new MessageTask(this).execute(new String[]{messagesUrl});
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
