/*
 * Drives the account screens under Robolectric against ScoresServer: login, SMS-code validation,
 * starting with a stored user, profile, predictions, messages, contact and profile editing. Each
 * test checks the screens and also what the server, the shared preferences and MainActivity's
 * static user fields hold afterwards. Those statics, SplashActivity.apiBaseUrl,
 * PredictionActivity.backLocked and the latest toast are shared across tests, so tests reset what
 * they depend on and restore apiBaseUrl in finally blocks. Helpers create users by direct server
 * calls, start the app already signed in through the USERID and ARRIVAL preferences, and wait on
 * background tasks with waitFor instead of fixed sleeps.
 */
package ir.norvarix.football;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import scoresstub.ScoresServer;

import static ir.norvarix.football.Screens.next;
import static ir.norvarix.football.Screens.prefs;
import static ir.norvarix.football.Screens.server;
import static ir.norvarix.football.Screens.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs, run from SplashActivity against the stand-in server, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /** Lets what the test started end before the next test begins. */
    @After
    public void settle() throws Exception {
        Screens.settle();
    }

    // ---- 1. login ----

    @Test
    public void loginItemSignsInMobileUsedBeforeStraightToProfile() throws Exception {
        String[] user = newUser();
        // Puts user[1] in OLDUSER after another mobile, marking it as used on this phone before,
        // so login skips the SMS code and opens the profile directly.
        prefs().edit().putString("OLDUSER", "09120000000-" + user[1]).commit();
        MainActivity main = Screens.startApp();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_login));
        LoginActivity login = next(main);
        // This number has ten digits, one fewer than the 11 of a mobile from newMobile, so it is
        // rejected with mobile_number_error.
        submit(login, R.id.txt_mobile, "0912345678");
        toast(R.string.mobile_number_error);
        submit(login, R.id.txt_mobile, user[1]);
        assertTrue(next(login) instanceof ProfileActivity);
        assertTrue(login.isFinishing());
        assertEquals(user[0], prefs().getString("USERID", null));
        // newUser already signed in once, so this second sign-in leaves the arrival count at 2.
        assertEquals("2", prefs().getString("ARRIVAL" + user[1], null));
        assertEquals(user[1], MainActivity.userMobile);
        assertEquals(user[0], MainActivity.userId);
    }

    @Test
    public void loginRejectsNon09MobileSignsOutBlockedAndReportsError() throws Exception {
        // The server is started here because this test makes no user through newUser.
        ScoresServer.startOnce();
        // Sets up a signed-in user 101 so the blocked answer can be seen signing it out.
        prefs().edit().putString("USERID", "101").commit();
        MainActivity.userId = "101";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Eleven digits, but not starting with 09, so it is refused like the short number.
        submit(login, R.id.txt_mobile, "08121234567");
        toast(R.string.mobile_number_error);
        // The server answers this number as blocked; besides the toast, both the stored and the
        // static user ids are cleared.
        submit(login, R.id.txt_mobile, "09129999999");
        toast(R.string.blocked_user);
        assertNull(prefs().getString("USERID", null));
        assertEquals("None", MainActivity.userId);
        // This passes the local format check, since the toast is not mobile_number_error, and the
        // server's reply then gives connection_error.
        submit(login, R.id.txt_mobile, "0912345678x");
        toast(R.string.connection_error);
        // None of the three failures opens another screen or closes the login.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    // ---- 2. validation ----

    @Test
    public void newMobileGetsCodeAndValidationSignsIn() throws Exception {
        MainActivity main = Screens.startApp();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_login));
        LoginActivity login = next(main);
        // This mobile was never registered, so the server sends a code and login moves on to
        // validation.
        String mobile = newMobile();
        submit(login, R.id.txt_mobile, mobile);
        ValidationActivity validation = next(login);
        assertEquals(mobile, validation.getIntent().getStringExtra("mobile"));
        // A two-digit code is refused on the screen with code_number_error.
        submit(validation, R.id.txt_code, "12");
        toast(R.string.code_number_error);
        // The code is read back from the server log line written for this mobile.
        submit(validation, R.id.txt_code, smsCode(mobile));
        next(validation);
        String id = prefs().getString("USERID", null);
        assertEquals(mobile, server("user/profile.php?command=show_profile&user_id=" + id).get("mobile").getAsString());
        // Shared preferences start empty in each Robolectric test, so the first arrival is 1 and
        // OLDUSER holds just this mobile.
        assertEquals("1", prefs().getString("ARRIVAL" + mobile, null));
        assertEquals(mobile, prefs().getString("OLDUSER", null));
        assertEquals(id, MainActivity.userId);
        assertEquals(mobile, MainActivity.userMobile);
        assertEquals("1", MainActivity.userStatus);
    }

    @Test
    public void validationRefusesWrongExpiredAndBlockedCodes() throws Exception {
        // A fresh mobile with a wrong code gets code_number_error and may try again.
        ValidationActivity wrong = validation(newMobile(), "1234");
        toast(R.string.code_number_error);
        assertFalse(wrong.isFinishing());
        // The server treats this number's code as expired and the number below as blocked; both
        // cases close the screen.
        ValidationActivity expired = validation("09123333333", "1111");
        toast(R.string.code_number_expired);
        assertTrue(expired.isFinishing());
        ValidationActivity blocked = validation("09129999999", "1234");
        toast(R.string.code_number_blocked);
        assertTrue(blocked.isFinishing());
        // No validation attempt stored a user.
        assertNull(prefs().getString("USERID", null));
    }

    // ---- 3. start with a stored user ----

    @Test
    public void storedUserIsLoadedAndNewMessagesBlink() throws Exception {
        String[] user = newUser();
        // Arrival "1" matches the server's count after newUser's single sign-in, so the stored
        // user stays signed in.
        MainActivity main = startSignedIn(user, "1");
        // The profile arrives in the background, so the mobile is awaited rather than read at
        // once.
        waitFor(() -> user[1].equals(MainActivity.userMobile));
        assertEquals(user[0], MainActivity.userId);
        // Waits until the new-message menu item exists and is visible, then takes its action view
        // as the badge. startSignedIn reset lastMessageId to "0", so the server's messages count
        // as unread.
        View badge = waitFor(() -> MainActivity.newMessageItem != null && MainActivity.newMessageItem.isVisible()
                ? MainActivity.newMessageItem.getActionView() : null);
        assertNotNull(badge.getAnimation());
        main.onOptionsItemSelected(MainActivity.newMessageItem);
        assertEquals(MessageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // For a signed-in user the login item opens the profile instead of login.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_login));
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSilentServerDoesNotHoldUpTheMainScreenOfAStoredUser() throws Exception {
        Screens.startApp();
        // Kept so the working URL can be restored in finally, as later tests need it.
        String base = SplashActivity.apiBaseUrl;
        // Port 0 binds any free port; nothing reads from the socket, so requests connect but never
        // get a reply.
        try (ServerSocket silent = new ServerSocket(0)) {
            SplashActivity.apiBaseUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            prefs().edit().putString("USERID", "101").commit();
            // Should the screen wait for the profile, the socket closes after 5 s and lets it go on.
            Thread closer = new Thread(() -> {
                try {
                    Thread.sleep(5000);
                    silent.close();
                } catch (Exception ignored) {
                }
            });
            closer.start();
            long start = System.currentTimeMillis();
            Robolectric.buildActivity(MainActivity.class).setup();
            // Setup finishing in under 5000 ms shows that the activity's create, start and resume
            // steps do not wait for the profile.
            assertTrue(System.currentTimeMillis() - start < 5000);
            // Closing the socket now fails the waiting requests, which settle() sees handled.
            closer.interrupt();
        } finally {
            SplashActivity.apiBaseUrl = base;
        }
    }

    @Test
    public void newerArrivalOnAnotherDeviceSignsOutAndReadMessagesShowNoBadge() throws Exception {
        String[] user = newUser();
        // A second sign-in elsewhere raises the server's arrival to 2, while this phone keeps 1.
        signIn(user[1]);
        // READID equals the newest id the app fetches, 3 as awaited below, so no message is
        // unread.
        prefs().edit().putString("READID", "3").commit();
        MainActivity main = startSignedIn(user, "1");
        toast(R.string.arrive_on_another_device);
        assertEquals("None", MainActivity.userId);
        assertNull(prefs().getString("USERID", null));
        waitFor(() -> "3".equals(MainActivity.lastMessageId));
        // Runs what is queued on the main thread, so the menu reflects the fetched id before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.optionsMenu.findItem(R.id.action_newmessage).isVisible());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_login));
        // After the sign-out, the login item opens login again.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- 4. profile ----

    @Test
    public void profileListsLeaguesAndOpensPredictionsOnTheirStage() throws Exception {
        // User 102 already exists on the server with its leagues.
        ProfileActivity profile = profile(new String[]{"102", "09122222222"});
        ListView list = (ListView) profile.findViewById(R.id.list_view1);
        // The expected rows are fetched straight from the server for comparison.
        JsonArray leagues = server("user/json_league.php?user_id=102").getAsJsonArray("league");
        waitFor(() -> list.getChildCount() == leagues.size());
        int special = profile.getResources().getColor(R.color.specialBack);
        // Pass 0 checks server order; pass 1 checks after profile.leagues was reversed, so with 3
        // leagues row 0 shows league 2.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < leagues.size(); i++) {
                JsonObject league = leagues.get(pass == 0 ? i : leagues.size() - 1 - i).getAsJsonObject();
                View row = list.getChildAt(i);
                assertEquals(league.get("name").getAsString(), text(row, R.id.name));
                assertEquals(league.get("score").getAsString(), text(row, R.id.score));
                assertEquals(league.get("rank").getAsString(), text(row, R.id.rank));
                ImageView logo = (ImageView) row.findViewById(R.id.logo);
                // Waits until the row's image is no longer the teamlogo drawable, that is, until
                // the logo has been loaded into it.
                waitFor(() -> shadowOf(logo.getDrawable()).getCreatedFromResId() != R.drawable.teamlogo);
                boolean isSpecial = row.getBackground() instanceof ColorDrawable
                        && ((ColorDrawable) row.getBackground()).getColor() == special;
                // A row has the specialBack colour exactly when its status is not "1".
                assertEquals(!league.get("status").getAsString().equals("1"), isSpecial);
            }
            // Reordered rows are recycled, each into a row of its own kind.
            Collections.reverse(profile.leagues);
            ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
            // Waits for the relayout after notifyDataSetChanged before reading the rows again.
            waitFor(() -> !list.isLayoutRequested());
        }
        // The second reverse restored server order, so row 0 is the first league: id 1, stage 3,
        // show "1,2,3".
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent prediction = shadowOf(profile).getNextStartedActivity();
        assertEquals(PredictionActivity.class.getName(), prediction.getComponent().getClassName());
        assertEquals("1", prediction.getStringExtra("leag_id"));
        assertEquals("3", prediction.getStringExtra("leag_stage"));
        assertEquals("1,2,3", prediction.getStringExtra("leag_show"));
    }

    @Test
    public void profileOpensVipLinkAndDrawerScreensAndExits() throws Exception {
        ProfileActivity profile = profile(newUser());
        ListView list = (ListView) profile.findViewById(R.id.list_view1);
        // A new user's profile has 3 rows, and the third opens the VIP page.
        waitFor(() -> list.getChildCount() == 3);
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent vip = shadowOf(profile).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals(SplashActivity.vipUserArr.getJSONArray(0).getString(1), vip.getStringExtra("url"));
        // Both ranking items open a ContentActivity whose current page's "Url" argument carries
        // the user id; only the periodic one ends with "&periodic".
        for (String frag : new String[]{"userranking", "userrankingperiodic"}) {
            ContentActivity ranking = drawer(profile, frag.equals("userranking") ? R.id.nav_User_ranking : R.id.nav_User_ranking_periodic);
            ViewPager pager = (ViewPager) ranking.findViewById(R.id.viewpager);
            String url = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getArguments().getString("Url");
            assertTrue(url, url.contains("&user_id=" + MainActivity.userId));
            assertEquals(frag.endsWith("periodic"), url.endsWith("&periodic"));
        }
        assertTrue(drawer(profile, R.id.nav_Message) instanceof MessageActivity);
        assertTrue(drawer(profile, R.id.nav_Edit) instanceof EditActivity);
        assertTrue(drawer(profile, R.id.nav_Contact) instanceof ContactActivity);
        // Exit opens login and closes the profile.
        assertTrue(drawer(profile, R.id.nav_Exit) instanceof LoginActivity);
        assertTrue(profile.isFinishing());
        // A fresh profile also closes itself through the action_exit menu item.
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
        assertTrue(again.isFinishing());
    }

    // ---- 5. predictions ----

    @Test
    public void predictionOpensOnStageAndTakesAPrediction() throws Exception {
        // backLocked is static and may be left set by an earlier test.
        PredictionActivity.backLocked = 0;
        ProfileActivity profile = profile(newUser());
        ListView leagues = (ListView) profile.findViewById(R.id.list_view1);
        waitFor(() -> leagues.getChildCount() == 3);
        leagues.performItemClick(leagues.getChildAt(0), 0, 0);
        PredictionActivity prediction = next(profile);
        TabLayout tabs = (TabLayout) prediction.findViewById(R.id.tabs);
        // There is one tab per stage in "1,2,3", and the screen opens on the league's stage "3".
        assertEquals(3, tabs.getTabCount());
        assertEquals("3", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        ListView matches = page(prediction, "3");
        // Stage 3 has 4 matches, so row 3 is the last one.
        assertEquals(4, matches.getAdapter().getCount());
        View row = matches.getChildAt(3);
        Dialog dialog = pick(matches, 3);
        // This match has no prediction yet, so the first picker starts at 0; goals go up to 9.
        assertEquals(0, picker(dialog, R.id.numberP1).getValue());
        assertEquals(9, picker(dialog, R.id.numberP2).getMaxValue());
        picker(dialog, R.id.numberP1).setValue(3);
        picker(dialog, R.id.numberP2).setValue(1);
        dialog.findViewById(R.id.buttonOk).performClick();
        // The dialog stays open while the prediction is sent and closes once the server takes it.
        assertTrue(dialog.isShowing());
        Dialog sent = dialog;
        waitFor(() -> !sent.isShowing());
        assertEquals("3", text(row, R.id.pred1));
        assertEquals("1", text(row, R.id.pred2));
        JsonObject stored = server("user/prediction.php?command=show&leag_id=1&stage=3&user_id=" + MainActivity.userId)
                .getAsJsonArray("match").get(3).getAsJsonObject();
        // The server keeps match 3's prediction as 3 and 1.
        assertEquals("3-1", stored.get("pred1").getAsString() + "-" + stored.get("pred2").getAsString());
        // Reopening the dialog starts the pickers from the saved prediction.
        dialog = pick(matches, 3);
        assertEquals(3, picker(dialog, R.id.numberP1).getValue());
        assertEquals(1, picker(dialog, R.id.numberP2).getValue());
    }

    @Test
    public void playedMatchesShowGainForTheirPrediction() throws Exception {
        PredictionActivity prediction = prediction("102", "2");
        // One row per stage and match for user 102. An empty entry means no prediction and expects
        // the fixed no-prediction text; any other entry expects that gain followed by a fixed
        // suffix, so stage 2, row 1 expects "10" with the suffix.
        String[][] expected = {{"7", "2"}, {"", "10"}, {"", "5"}};
        for (int stage = 1; stage <= 3; stage++) {
            ListView matches = page(prediction, String.valueOf(stage));
            for (int i = 0; i < 2; i++) {
                String gain = text(matches.getChildAt(i), R.id.gainText);
                String want = expected[stage - 1][i];
                assertEquals(want.isEmpty() ? "\u0628\u062f\u0648\u0646 \u067e\u06cc\u0634 \u0628\u06cc\u0646\u06cc"
                        : want + " \u0627\u0645\u062a\u06cc\u0627\u0632", gain);
            }
        }
    }

    @Test
    public void predictionOfPlayedMatchTimesOutAndFailedOneMayBeSentAgain() throws Exception {
        PredictionActivity prediction = prediction("101", "3");
        ListView matches = page(prediction, "3");
        // Row 0's match no longer takes predictions: OK shows set_prediction, disables itself and
        // changes its label.
        Dialog dialog = pick(matches, 0);
        Button ok = (Button) dialog.findViewById(R.id.buttonOk);
        ok.performClick();
        toast(R.string.set_prediction);
        assertFalse(ok.isEnabled());
        assertEquals(prediction.getString(R.string.btn_finish_prediction), ok.getText().toString());
        dialog.findViewById(R.id.buttonCancel).performClick();
        // Row 2 already holds the prediction 2-1, so the pickers start there.
        dialog = pick(matches, 2);
        assertEquals(2, picker(dialog, R.id.numberP1).getValue());
        assertEquals(1, picker(dialog, R.id.numberP2).getValue());
        // With no signed-in user the send fails; the button returns to its normal state, and the
        // dialog and the row keep the old values.
        MainActivity.userId = "None";
        ok = (Button) dialog.findViewById(R.id.buttonOk);
        ok.performClick();
        toast(R.string.connection_error);
        assertTrue(ok.isEnabled());
        assertEquals(prediction.getString(R.string.btn_prediction), ok.getText().toString());
        assertTrue(dialog.isShowing());
        assertEquals("2", text(matches.getChildAt(2), R.id.pred1));
    }

    @Test
    public void loadingMatchesLocksBackAndFailedLoadOffersRetry() throws Exception {
        String base = SplashActivity.apiBaseUrl;
        // Clears the adapter that this static field may still hold from an earlier test.
        PredictionFragment.matchAdapter = null;
        PredictionActivity prediction;
        try (ServerSocket silent = new ServerSocket(0)) {
            SplashActivity.apiBaseUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            // The silent server keeps the load open, so the progress dialog shows and both back
            // and home are ignored.
            prediction = prediction("101", "3");
            assertTrue(PredictionActivity.progressDialog.isShowing());
            prediction.onBackPressed();
            prediction.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertFalse(prediction.isFinishing());
        } finally {
            SplashActivity.apiBaseUrl = base;
        }
        waitFor(() -> PredictionActivity.backLocked == 0);
        assertFalse(PredictionActivity.progressDialog.isShowing());
        assertEquals(prediction.getString(R.string.connection_error_message),
                text(prediction.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
        NewsJobsTest.refresh(prediction.findViewById(R.id.refresh2));
        // The snackbar's retry action restarts the screen on the same stage and closes this one.
        prediction.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertTrue(prediction.isFinishing());
        Intent again = shadowOf(prediction).getNextStartedActivity();
        assertEquals(PredictionActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("3", again.getStringExtra("leag_stage"));
    }

    // ---- 6. messages ----

    @Test
    public void badgeOpensMessagesWhichAreMarkedRead() throws Exception {
        MainActivity main = startSignedIn(newUser(), "1");
        View badge = waitFor(() -> MainActivity.newMessageItem != null && MainActivity.newMessageItem.isVisible()
                ? MainActivity.newMessageItem.getActionView() : null);
        // Clicking the badge marks messages read up to id 3, hides the item and stops its
        // animation.
        badge.performClick();
        MessageActivity messages = next(main);
        assertEquals("3", prefs().getString("READID", null));
        assertFalse(MainActivity.newMessageItem.isVisible());
        assertNull(badge.getAnimation());
        ListView list = (ListView) messages.findViewById(R.id.message_listview);
        // Messages are compared with the server's admin_message list, and row 0 shows the first
        // url.
        JsonArray expected = server("user/profile.php?command=admin_message").getAsJsonArray("message");
        waitFor(() -> list.getChildCount() == expected.size());
        assertTrue(list.getAdapter() instanceof CustomMessageAdapter);
        assertEquals(expected.get(0).getAsJsonObject().get("url").getAsString(), text(list.getChildAt(0), R.id.url));
    }

    @Test
    public void failedMessageLoadShowsToast() throws Exception {
        String base = SplashActivity.apiBaseUrl;
        // A host that cannot be reached makes the message load fail.
        SplashActivity.apiBaseUrl = "http://no-backend.example/";
        try {
            Robolectric.buildActivity(MessageActivity.class).setup();
            // The literal "error ..." is the toast text here, not a string resource.
            toast("error ...");
        } finally {
            SplashActivity.apiBaseUrl = base;
        }
    }

    // ---- 7. contact ----

    @Test
    public void contactFromProfileSendsMessage() throws Exception {
        ProfileActivity profile = profile(newUser());
        ContactActivity contact = drawer(profile, R.id.nav_Contact);
        // An empty subject is refused with fill_contact.
        send(contact, "", "Hello");
        toast(R.string.fill_contact);
        // nanoTime makes the subject unique, so the log line below can only come from this send.
        String subject = "Subject " + System.nanoTime();
        send(contact, subject, "Hello");
        toast(R.string.send_contact);
        assertTrue(contact.isFinishing());
        String line = "message from user " + MainActivity.userId + ": " + subject + " / Hello";
        // The server logs each contact as "message from user <id>: <subject> / <message>".
        assertTrue(Files.readAllLines(Path.of("target", "stub-server.log")).contains(line));
    }

    @Test
    public void contactReportsErrorAndOverflow() throws Exception {
        MainActivity.userId = newUser()[0];
        // Three messages are sent directly first, so the next accepted one is reported as
        // overflow.
        for (int i = 0; i < 3; i++)
            server("user/profile.php?command=user_message&user_id=" + MainActivity.userId + "&subject=s&message=m");
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        // A one-space subject passes the empty check that gives fill_contact, gets error_contact
        // instead and leaves the screen open.
        send(contact, " ", "Hello");
        toast(R.string.error_contact);
        assertFalse(contact.isFinishing());
        send(contact, "Subject", "Hello");
        toast(R.string.overflow_contact);
        assertTrue(contact.isFinishing());
    }

    // ---- 8. edit ----

    @Test
    public void editChangesProfileOnServerAndInMain() throws Exception {
        String[] user = newUser();
        // Sets the profile on the server first, so the form is expected to open with the name
        // already filled.
        server("user/profile.php?command=edit_profile&user_id=" + user[0] + "&name=Ali&city=Qom&sex=x");
        EditActivity edit = drawer(profile(user), R.id.nav_Edit);
        assertEquals("Ali", text(edit.getWindow().getDecorView(), R.id.txt_name));
        ((TextView) edit.findViewById(R.id.txt_name)).setText("Sara");
        ((TextView) edit.findViewById(R.id.txt_city)).setText("Shiraz");
        submit(edit, R.id.txt_sex, "female");
        // The screen closes only after the server answers "profile edited".
        waitFor(edit::isFinishing);
        JsonObject stored = server("user/profile.php?command=show_profile&user_id=" + user[0]);
        assertEquals("Sara Shiraz female", stored.get("name").getAsString() + " " + stored.get("city").getAsString()
                + " " + stored.get("sex").getAsString());
        assertEquals("Sara Shiraz female", MainActivity.userName + " " + MainActivity.userCity + " " + MainActivity.userSex);
    }

    // ---- helpers ----

    private static String newMobile() {
        // "0935" plus 7 digits of the time in microseconds: nanoTime 123456789012345 gives
        // 123456789012, % 10000000 gives 6789012, and the result is "09356789012".
        return String.format("0935%07d", (System.nanoTime() / 1000) % 10000000);
    }

    /** A user of the stand-in, signed in once on "another" phone: {user_id, mobile}. */
    private static String[] newUser() throws Exception {
        ScoresServer.startOnce();
        String mobile = newMobile();
        return new String[]{signIn(mobile), mobile};
    }

    /** Signs mobile in on "another" phone and gives its user_id. */
    private static String signIn(String mobile) throws Exception {
        // register_user gives the user id, and verify_code with the code from the log finishes the
        // sign-in, leaving the server's arrival at 1.
        String id = server("user/profile.php?command=register_user&mobile=" + mobile).get("user_id").getAsString();
        server("user/profile.php?command=verify_code&mobile=" + mobile + "&code=" + smsCode(mobile));
        return id;
    }

    private static MainActivity startSignedIn(String[] user, String arrival) throws Exception {
        // These statics survive between tests; resetting them makes the badge reflect only this
        // start, with every server message newer than id "0".
        MainActivity.newMessageItem = null;
        MainActivity.lastMessageId = "0";
        // USERID signs the user in at startup, and ARRIVAL must match the server's count or the
        // user is signed out, as the newer-arrival test shows.
        prefs().edit().putString("USERID", user[0]).putString("ARRIVAL" + user[1], arrival).commit();
        return Screens.startApp();
    }

    private static ProfileActivity profile(String[] user) throws Exception {
        ScoresServer.startOnce();
        // Reads the server's current arrival so the stored one matches it and the user stays
        // signed in.
        String arrival = server("user/profile.php?command=show_profile&user_id=" + user[0]).get("arrival").getAsString();
        MainActivity main = startSignedIn(user, arrival);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_login));
        return next(main);
    }

    private static <T extends Activity> T drawer(ProfileActivity profile, int item) throws Exception {
        NavigationView nav = (NavigationView) profile.findViewById(R.id.nav_view_profile);
        // Calls the drawer's handler directly, without opening the drawer.
        profile.onNavigationItemSelected(nav.getMenu().findItem(item));
        return next(profile);
    }

    private static PredictionActivity prediction(String userId, String stage) {
        ScoresServer.startOnce();
        PredictionActivity.backLocked = 0;
        MainActivity.userId = userId;
        // Opens league 1 with stages "1,2,3", on the given stage.
        return Robolectric.buildActivity(PredictionActivity.class, new Intent().putExtra("leag_id", "1")
                .putExtra("leag_stage", stage).putExtra("leag_show", "1,2,3")).setup().get();
    }

    private static ListView page(PredictionActivity prediction, String stage) throws Exception {
        ViewPager pager = (ViewPager) prediction.findViewById(R.id.predviewpager);
        FragmentStatePagerAdapter pages = (FragmentStatePagerAdapter) pager.getAdapter();
        // The loop below stops at the first tab titled with stage, so for "3" among "1,2,3" i ends
        // at 2.
        int i = 0;
        while (!pages.getPageTitle(i).equals(stage)) i++;
        Fragment page = pages.getItem(i);
        return waitFor(() -> {
            // Waits until the page has a view and its list has rows, because matches load in the
            // background.
            ListView list = page.getView() == null ? null : (ListView) page.getView().findViewById(R.id.list_view);
            return list != null && list.getChildCount() > 0 ? list : null;
        });
    }

    private static Dialog pick(ListView matches, int row) {
        matches.performItemClick(matches.getChildAt(row), row, row);
        // The row click opens a dialog, which is the latest one Robolectric has seen.
        return ShadowDialog.getLatestDialog();
    }

    private static NumberPicker picker(Dialog dialog, int id) {
        return (NumberPicker) dialog.findViewById(id);
    }

    private static void send(ContactActivity contact, String subject, String message) {
        ((TextView) contact.findViewById(R.id.txt_subject)).setText(subject);
        submit(contact, R.id.txt_message, message);
    }

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    private static ValidationActivity validation(String mobile, String code) {
        ScoresServer.startOnce();
        ValidationActivity v = Robolectric.buildActivity(ValidationActivity.class,
                new Intent().putExtra("mobile", mobile)).setup().get();
        submit(v, R.id.txt_code, code);
        return v;
    }

    private static void submit(Activity a, int field, String text) {
        ((TextView) a.findViewById(field)).setText(text);
        // Every form used here submits through a btn_submit button.
        a.findViewById(R.id.btn_submit).performClick();
    }

    private static void toast(int res) throws Exception {
        toast(RuntimeEnvironment.getApplication().getString(res));
    }

    private static void toast(String text) throws Exception {
        // The toast is reset after a match, so a later toast() call cannot match it again.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    private static String smsCode(String mobile) throws Exception {
        String prefix = "SMS to " + mobile + ": ";
        return waitFor(() -> {
            // The last matching line wins, so a code sent again replaces an earlier one; a null
            // result keeps waitFor waiting until a line appears.
            String code = null;
            for (String l : Files.readAllLines(Path.of("target", "stub-server.log")))
                if (l.startsWith(prefix)) code = l.substring(prefix.length()).trim();
            return code;
        });
    }
}
