/*
 * Drives MainActivity under Robolectric to check the speedometer screen: the countdown with its
 * sounds, how GPS fixes turn into current speed, maximum speed and band splits, unit switching,
 * reset, location listeners, the GPS-off dialog, the navigation drawer and page changes. The
 * helpers build on one another: granted() starts the activity with location permission, go() taps
 * START and waits out the countdown, and fix() and simulate() feed fixes through the shadow
 * LocationManager and then run the main looper so the activity handles them before any view is
 * read. The players list and the fixes counter are instance state that go() and simulate() fill
 * in; JUnit makes a new instance for each test, so both start empty and at zero.
 */
package max.acceleration.sokrush.acceleration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * ARGB colours that background() reads back: CHOSEN on the selected unit view and OTHER on the
     * other two, as launch() and the units test check.
     */
    static final int CHOSEN = 0xffcc0000, OTHER = 0xFF303F9F;

    /**
     * Split-time views: each shows "-" at launch, after reset and after a unit change, and after a
     * full run each holds seconds with a comma and three decimals.
     */
    static final int[] SPLITS = {R.id.textView11, R.id.textView19, R.id.textView13, R.id.textView17, R.id.textView15};
    /**
     * Every MediaPlayer created once go() has set the create listener, in creation order, so
     * indexes 0 to 2 are the countdown beeps and 3 is the GO sound.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Counts the fixes simulate() has delivered; each one moves the latitude 0.001 degrees
     * further, so two fixes never share a position.
     */
    private int fixes;

    /** MainActivity as Android starts it once a location permission is granted. */
    static MainActivity granted() {
        // The grant must come before buildActivity, because setup() is where the activity
        // registers its location listeners, as locationUpdatesFollowResumeAndPause shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps START and waits for GO on real time, as the countdown runs; returns what the button showed. */
    List<String> go(MainActivity activity) throws InterruptedException {
        // Robolectric's MediaPlayer takes only sources that it knows: it learns every one, named by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        // Each source reports a 500 ms duration and no preparation delay, so prepare() returns
        // without waiting on the looper.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        List<String> shown = new ArrayList<>();
        activity.findViewById(R.id.textView22).performClick();
        // A 20 m/s fix during the countdown would read 72 km/h if it were taken; the assert checks
        // that the speed is still 0.
        fix(activity, 20);
        assertEquals("fixes before GO are ignored", "0", text(activity, R.id.textView4));
        // Polls for up to six seconds of wall time, every 10 ms running whatever is due on the
        // main looper and keeping a button text only when it differs from the last one kept, so
        // repeats collapse; it stops at GO!!!, or returns what it saw if GO never comes.
        for (long end = System.currentTimeMillis() + 6000; !shown.contains("GO!!!") && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            String now = text(activity, R.id.textView22);
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(now)) shown.add(now);
        }
        return shown;
    }

    /** A GPS fix at the given speed. */
    void fix(MainActivity activity, float metresPerSecond) {
        // A new Location has no speed until setSpeed is called, which is what sets it apart from
        // the speedless network fix in countdownBeepsThenGoStartsMeasuring.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setSpeed(metresPerSecond);
        simulate(activity, location);
    }

    /** Delivers a fix a second after the last one and 100 m further on. */
    void simulate(MainActivity activity, Location location) {
        // Moves the looper clock on by one second first, so each fix lands a second after the one
        // before it on the clock that the activity's posted work runs on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Prefix increment: the first fix is at 55.001, the second at 55.002, and so on.
        location.setLatitude(55 + ++fixes * 0.001);
        location.setLongitude(37);
        // Both timestamps come from the current clocks, so the fix is current by wall time and by
        // elapsed realtime.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the listeners the activity registered, and the idle
        // after it runs anything they posted before the test reads the views.
        locations(activity).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The source that Robolectric's MediaPlayer sees for an asset, named as go() names them. */
    static DataSource source(MainActivity activity, String asset) throws Exception {
        // Passing the asset's descriptor, start offset and length through toDataSource applies the
        // transform set in go(), so the result equals the source the player recorded;
        // try-with-resources closes the descriptor afterwards.
        try (AssetFileDescriptor afd = activity.getAssets().openFd(asset)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    static ShadowLocationManager locations(MainActivity activity) {
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    static String text(MainActivity activity, int id) {
        // Casts to TextView, so the id must name one; the text is turned into a String so
        // assertEquals can compare it.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int background(MainActivity activity, int id) {
        // Expects a plain ColorDrawable background; any other background type throws
        // ClassCastException here.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void launch() {
        // Built without granting a permission, so the activity asks for fine location, which the
        // last asserts check.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        for (int id : new int[] {R.id.drawer_layout, R.id.toolbar, R.id.nav_view, R.id.adView}) {
            assertNotNull(activity.findViewById(id));
        }
        assertNotNull(activity.getSupportActionBar());
        assertEquals("0", text(activity, R.id.textView4));
        assertEquals("0", text(activity, R.id.textView6));
        for (int id : SPLITS) {
            assertEquals("-", text(activity, id));
        }
        assertEquals(View.GONE, activity.findViewById(R.id.textView21).getVisibility());
        assertEquals("START", text(activity, R.id.textView22));
        assertEquals("km/h", text(activity, R.id.textView10));
        assertEquals(CHOSEN, background(activity, R.id.textView10));
        assertEquals(OTHER, background(activity, R.id.textView9));
        assertEquals(OTHER, background(activity, R.id.textView8));
        // Tested with a mask, because other window flags may be set as well.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
    }

    @Test
    public void countdownBeepsThenGoStartsMeasuring() throws Exception {
        MainActivity activity = granted();
        // Five distinct button texts, one for each step of the countdown.
        assertEquals(List.of("START", "3", "2", "1", "GO!!!"), go(activity));
        // Three beeps and the GO sound; a repeated count would add a player.
        assertEquals(4, players.size());
        DataSource beep = source(activity, "mysound.mp3"), goSound = source(activity, "mysounds.mp3");
        for (int i = 0; i < 3; i++) {
            assertEquals(beep, shadowOf(players.get(i)).getDataSource());
            // END is the state after release(), so every beep player has been released by the time
            // GO shows, while the GO player is still STARTED.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(i)).getState());
        }
        assertEquals(goSound, shadowOf(players.get(3)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(3)).getState());
        // Once measuring, 20 m/s shows as 72, that is 20 × 3.6 km/h.
        fix(activity, 20);
        assertEquals("72", text(activity, R.id.textView4));
        // a network fix has no speed: it neither shows 0 nor stops the run
        simulate(activity, new Location(LocationManager.NETWORK_PROVIDER));
        assertEquals("72", text(activity, R.id.textView4));
        assertEquals("GO!!!", text(activity, R.id.textView22));
    }

    @Test
    public void tapAfterGoStopsAndKeepsResults() throws Exception {
        MainActivity activity = granted();
        go(activity);
        fix(activity, 20);
        activity.findViewById(R.id.textView22).performClick();
        assertEquals("START", text(activity, R.id.textView22));
        // A faster fix after the stop changes nothing: current and maximum stay at 72 and the
        // third split stays unset.
        fix(activity, 30);
        assertEquals("72", text(activity, R.id.textView4));
        assertEquals("72", text(activity, R.id.textView6));
        assertEquals("-", text(activity, R.id.textView13));
    }

    @Test
    public void measuringStampsEachBandOnce() throws Exception {
        MainActivity activity = granted();
        go(activity);
        // A 0 m/s fix leaves textView21 empty and stamps no split.
        fix(activity, 0);
        assertEquals("", text(activity, R.id.textView21));
        // 46 km/h: the first movement, stamped at once in 40-60, whose split needs padding
        fix(activity, 13);
        assertTrue(text(activity, R.id.textView21).length() > 0);
        // The text itself is the assert message, so a failure shows what was read.
        assertTrue(text(activity, R.id.textView11), text(activity, R.id.textView11).matches("0,\\d{3}"));
        // Real time passes before the next fixes, which brings the split in textView19 to 1,ddd,
        // as checked below.
        Thread.sleep(1100);
        // The values are cut, not rounded: 13 × 3.6 = 46.8 shows as 46, and 44 × 3.6 = 158.4 shows
        // as 158.
        for (float speed : new float[] {20, 30, 37, 44}) fix(activity, speed); // 72, 108, 133, 158
        for (int id : SPLITS) assertTrue(text(activity, id), text(activity, id).matches("\\d+,\\d{3}"));
        assertTrue(text(activity, R.id.textView19).matches("1,\\d{3}"));
        // Kept to show that a later, slower fix leaves a stamped split alone.
        String band120 = text(activity, R.id.textView17);
        assertEquals("158", text(activity, R.id.textView6));
        assertEquals("GO!!!", text(activity, R.id.textView22));
        // 40 × 3.6 = 144 is below the 158 maximum, so the current speed drops while the maximum
        // and splits hold, and the button switches to STOP.
        fix(activity, 40); // 144: slower
        assertEquals("144", text(activity, R.id.textView4));
        assertEquals("158", text(activity, R.id.textView6));
        assertEquals(band120, text(activity, R.id.textView17));
        assertEquals("STOP", text(activity, R.id.textView22));
        // the network provider comes on with no last fix
        locations(activity).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Idling lets the provider change reach the activity, which then shows 0 as the current
        // speed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", text(activity, R.id.textView4));
    }

    @Test
    public void unitsSetFactorHighlightAndClear() throws Exception {
        MainActivity activity = granted();
        go(activity);
        fix(activity, 13);
        // Each row is the view to click followed by the two that must lose the highlight; the rows
        // cycle through all three unit views.
        int[][] units = {{R.id.textView9, R.id.textView10, R.id.textView8}, {R.id.textView8, R.id.textView10, R.id.textView9},
                {R.id.textView10, R.id.textView9, R.id.textView8}};
        // The shown speed for a 13 m/s fix after each click: a factor of 1, about 2.24 and 3.6,
        // each result cut to a whole number (46.8 to 46).
        String[] speeds = {"13", "29", "46"};
        for (int i = 0; i < units.length; i++) {
            activity.findViewById(units[i][0]).performClick();
            assertEquals(CHOSEN, background(activity, units[i][0]));
            assertEquals(OTHER, background(activity, units[i][1]));
            assertEquals(OTHER, background(activity, units[i][2]));
            // A unit change clears the maximum and the splits as well as changing the highlight.
            assertEquals("0", text(activity, R.id.textView6));
            assertEquals("-", text(activity, R.id.textView11));
            fix(activity, 13);
            assertEquals(speeds[i], text(activity, R.id.textView4));
        }
    }

    @Test
    public void resetClearsMaxAndSplitsOnly() throws Exception {
        MainActivity activity = granted();
        go(activity);
        fix(activity, 13);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // action_settings in the toolbar menu acts as a reset: it clears the maximum, textView21
        // and all splits, but leaves the current speed from the last fix, 13 m/s shown as 46.
        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals("46", text(activity, R.id.textView4));
        assertEquals("0", text(activity, R.id.textView6));
        assertEquals("", text(activity, R.id.textView21));
        for (int id : SPLITS) assertEquals("-", text(activity, id));
    }

    @Test
    public void locationUpdatesFollowResumeAndPause() {
        ActivityController<MainActivity> denied = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(locations(denied.get()).getLocationUpdateListeners().isEmpty());
        // pause() on the denied activity must run through even though it has no listener to
        // remove.
        denied.pause();

        // Coarse permission alone is enough for the activity to register one listener on GPS and
        // one on the network provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLocationManager locations = locations(controller.get());
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        // Pausing removes every listener, so location updates follow the resume and pause cycle.
        controller.pause();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void gpsOffShowsDialogThatOpensLocationSettings() {
        MainActivity activity = granted();
        assertNull("GPS on: no dialog", ShadowDialog.getLatestDialog());
        // Turning GPS off and idling lets the activity react with an AlertDialog, whose title,
        // message and icon are checked below.
        locations(activity).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Важное сообщение!", shadowOf(dialog).getTitle().toString());
        assertEquals("Не включена навигация ", shadowOf(dialog).getMessage().toString());
        assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
        // The positive button opens the system location settings and dismisses the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());

        // off at resume
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Draws frames on the looper's clock, so that the drawer slides as it does on a device. */
    static void frames(MainActivity activity) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Forty steps of 20 ms give 800 ms of looper time, drawing the window once per step so the
        // drawer finishes sliding open or shut.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    static DrawerLayout openDrawer(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clicks every ImageButton in the toolbar; the drawer toggle is one of them, which the
        // isDrawerOpen assert below relies on.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        frames(activity);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        return drawer;
    }

    static void select(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // The frames let the drawer's closing slide finish before callers check isDrawerOpen.
        frames(activity);
    }

    @Test
    public void drawerShares() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = openDrawer(activity);
        select(activity, R.id.nav_share);
        // The share item starts a chooser that wraps an ACTION_SEND text intent; its subject and
        // text come from string resources, with the text followed by the app's store link.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(activity.getString(R.string.subjectforshere), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.candownload)
                + " https://play.google.com/store/apps/details?id=max.acceleration.sokrush.acceleration",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // Picking an item also closes the drawer.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void drawerOpensStoreElseItsWebPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = openDrawer(activity);
        select(activity, R.id.nav_send);
        // By default Robolectric starts any intent without resolving it, so the first select opens
        // the market URI directly.
        assertEquals(Uri.parse("market://details?id=max.acceleration.sokrush.acceleration"),
                shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // no app takes market: only a browser is there
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=max.acceleration.sokrush.acceleration");
        // A fake browser that resolves only the web URI.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        // checkActivities(true) makes startActivity throw ActivityNotFoundException for an intent
        // that nothing resolves, so the market intent fails and the activity falls back to the web
        // page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        select(activity, R.id.nav_send);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void backClosesDrawerElseLeaves() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = openDrawer(activity);
        // With the drawer open, back only closes it and the activity stays.
        activity.onBackPressed();
        frames(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        // With the drawer shut, back falls through to the default handling and finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changepageStartsActionAndFinishesOnlyForOne() {
        MainActivity activity = granted();
        // With 2, nothing is started and the activity keeps running.
        activity.changepage("max.acceleration.sokrush.acceleration.PAGE", 2);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        activity.changepage("max.acceleration.sokrush.acceleration.PAGE", 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("max.acceleration.sokrush.acceleration.PAGE", intent.getAction());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK;
        // Masked compare: all three flags must be set, and other flags may be set too.
        assertEquals(flags, intent.getFlags() & flags);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adBannerLoads() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // isLoading is already true right after setup, so the banner request starts while the
        // activity is being created.
        assertTrue(((com.google.android.gms.ads.AdView) activity.findViewById(R.id.adView)).isLoading());
    }
}
