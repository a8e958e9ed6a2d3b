/*
 * Lists the signed-in user's leagues and opens a league's prediction screen when one is tapped.
 * onCreate builds the request URL from the user id and starts a LeagueTask; the task answers
 * through onLeaguesLoaded or onLeagueFailed. Loaded leagues are copied into the leagues list,
 * which the static adapter displays, so list positions in onItemClick index the same list. A
 * navigation drawer and an options menu lead to the other screens or close this one.
 */
package ir.norvarix.football;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ProfileActivity extends android.support.v7.app.AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, AdapterView.OnItemClickListener
        , LeagueTask.LeagueListener {

    /**
     * Holds this activity so code inside listeners can reach it as a Context.
     */
    final Context context = this;

    private ListView listView;
    /**
     * Public static, so any class can reach the league list adapter; onDestroy clears it.
     */
    public static CustomLeagueAdapter leagueAdapter;

    String url;
    /**
     * It backs the list adapter, so index i here is row i on screen.
     */
    ArrayList<DataLeague> leagues = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(SplashActivity.themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        url = SplashActivity.apiBaseUrl + "user/json_league.php?user_id=" + MainActivity.userId;
        // A user id of "None" sends the user to the login screen instead; finish() only asks for
        // this screen to close, so the rest of onCreate, including the league request, still runs.
        if (MainActivity.userId.equals("None")) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        }

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_profile);
        this.setSupportActionBar(mToolbar);

        DrawerLayout mDrawer = (DrawerLayout) findViewById(R.id.drawer_Layout_profile);
        android.support.v7.app.ActionBarDrawerToggle mDrawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, mDrawer, mToolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Registering the toggle and calling syncState lets the toolbar's drawer icon open the
        // drawer and match its open or closed state.
        mDrawer.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        NavigationView view = (NavigationView) findViewById(R.id.nav_view_profile);
        view.setNavigationItemSelectedListener(this);

        listView = (ListView) findViewById(R.id.list_view1);
        listView.setOnItemClickListener(this);

        // The task reports back through the LeagueListener methods below, which fill the list or
        // show an error.
        new LeagueTask(this).execute(new String[]{url});

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_exit:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        if (id == R.id.nav_User_ranking) {
            intent = new Intent(ProfileActivity.this, ContentActivity.class);
            intent.putExtra("frag", "userranking");
            intent.putExtra("fragtitle", "رنکینگ کاربران");
            startActivity(intent);
        } else if (id == R.id.nav_User_ranking_periodic) {
            intent = new Intent(ProfileActivity.this, ContentActivity.class);
            intent.putExtra("frag", "userrankingperiodic");
            intent.putExtra("fragtitle", "رنکینگ دوره ای کاربران");
            startActivity(intent);
        } else if (id == R.id.nav_Message) {
            intent = new Intent(ProfileActivity.this, MessageActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_Edit) {
            intent = new Intent(ProfileActivity.this, EditActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_Contact) {
            intent = new Intent(ProfileActivity.this, ContactActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_Exit) {
            // Opens the login screen and closes this one, so back does not return to the profile.
            intent = new Intent(ProfileActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_Layout_profile);
        // The drawer is closed after any item, including ids that match none of the branches
        // above.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_Layout_profile);
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A league with status "3" opens a NewsActivity page instead of predictions, with the
        // title and URL taken from the first row of the matrix built from
        // SplashActivity.vipUserArr.
        if (leagues.get(position).getStatus().equals("3")) {
            String[][] items = SplashActivity.toStringMatrix(SplashActivity.vipUserArr);
            Intent intent = new Intent(ProfileActivity.this, NewsActivity.class);
            intent.putExtra("fragtitle", items[0][0]);
            intent.putExtra("url", items[0][1]);
            startActivity(intent);
        } else {
            // PredictionActivity reads these three league values as its page list, its opening
            // stage and its request parameter.
            Intent intent = new Intent(ProfileActivity.this, PredictionActivity.class);
            intent.putExtra("fragtitle", "مسابقه پیش بینی");
            intent.putExtra("leag_id", leagues.get(position).getId());
            intent.putExtra("leag_stage", leagues.get(position).getStage());
            intent.putExtra("leag_show", leagues.get(position).getShow());
            startActivity(intent);
        }
    }

    @Override
    public void onLeaguesLoaded(List<DataLeague> leagueList) {
        // Each league is copied field by field into a new DataLeague and appended, and leagues is
        // not cleared first, so a second call would add its items after the first set.
        for (DataLeague each: leagueList) {
            DataLeague tmpLeague = new DataLeague(each.getName(), each.getScore(), each.getRank(),
                    each.getLogo(), each.getId(), each.getStage(),
                    each.getShow(), each.getStatus());
                leagues.add(tmpLeague);
        }
        // A new adapter is built over the shared list each time, and the static field now points
        // to it.
        leagueAdapter = new CustomLeagueAdapter(this ,leagues);
        listView.setAdapter(leagueAdapter);
    }


    @Override
    public void onLeagueFailed() {
        // A failed load only shows a long toast and leaves the list empty.
        Toast.makeText(this, R.string.restart, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static field would otherwise keep this finished screen through its adapter.
        leagueAdapter = null;
    }

}
