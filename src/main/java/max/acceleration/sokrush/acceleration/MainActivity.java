/*
 * Measures a vehicle's acceleration from location fixes. A tap on the start label runs a 3-2-1-GO
 * countdown with sounds. After GO, each fix's speed is shown in the chosen unit, the maximum is
 * kept, and the time from the first non-zero speed to 40, 60, 100, 120 and 150 is recorded. The
 * start tap handler, a background countdown thread that posts to the UI thread, managerOfSound and
 * showLocation all share the startclick state. The TextViews double as state: maxSpeedView holds
 * the maximum as text, startTimeView holds the start instant, and each split view reads "-" until
 * it is filled; location updates are registered in onResume and removed in onPause.
 */
package max.acceleration.sokrush.acceleration;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Views found in onCreate. Each split view holds "-" until its speed band is reached, then the
     * elapsed time as seconds,milliseconds.
     */
    TextView speedView,maxSpeedView,kmhView,msView,mphView,split40View,startTimeView,startView
            ,split100View,split120View,split150View,split60View;
    /**
     * startclick is 0 while idle, 2 while counting down and 1 once GO has played; showLocation
     * ignores fixes unless it is 1.
     */
    int hourtime,maxspeedck,minuttime,sekuntime,msekuntime,startclick=0,alltime;
    /**
     * Formats the current time as hours:minutes:seconds:milliseconds so showLocation can split it
     * on ':' and sum the parts into milliseconds since midnight.
     */
    SimpleDateFormat df;
    /**
     * Multiplier from the m/s that Location.getSpeed reports to the shown unit: 3.6 for km/h, 1
     * for m/s, 2.23694 for mph. The split thresholds compare against the converted value, so in
     * mph the 60 split means 60 mph.
     */
    double unitFactor;
     /**
      * Player of the latest countdown sound; managerOfSound stops and releases it before making a
      * new one.
      */
     MediaPlayer mp=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Asks for fine location only when it is missing on Android 6 and later. The answer is not
        // handled here; updates are registered in onResume once either location permission is
        // granted.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Speeds are shown in km/h until a unit view is tapped.
        unitFactor=3.6;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        speedView=findViewById(R.id.textView4);
        maxSpeedView=findViewById(R.id.textView6);
        kmhView=findViewById(R.id.textView10);
        msView=findViewById(R.id.textView9);
        mphView=findViewById(R.id.textView8);
        startTimeView=findViewById(R.id.textView21);
        split40View=findViewById(R.id.textView11);
        split60View=findViewById(R.id.textView19);
        split100View=findViewById(R.id.textView13);
        split120View=findViewById(R.id.textView17);
        split150View=findViewById(R.id.textView15);
        startView=findViewById(R.id.textView22);
        df = new SimpleDateFormat("HH:mm:ss:SS");
        // The start label toggles. From idle it clears the readings and starts the countdown;
        // while measuring, a tap returns to idle, so later fixes are ignored.
        startView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(startclick==0)
                {
                    // Taps during the countdown are ignored, so only one countdown runs.
                    startclick=2;
                    kmhView.setBackgroundColor(Color.parseColor("#ffcc0000"));
                    msView.setBackgroundColor(Color.parseColor("#FF303F9F"));
                    mphView.setBackgroundColor(Color.parseColor("#FF303F9F"));
                    speedView.setText("0");
                    maxSpeedView.setText("0");
                    startTimeView.setText("");
                    split40View.setText("-");
                    split60View.setText("-");
                    split100View.setText("-");
                    split120View.setText("-");
                    split150View.setText("-");
                    // Countdown 3-2-1-GO before the measurement starts
                    Thread countdown = new Thread() {
                    public void run() {
                        try {
                            for (int start = 0; start < 3000; ) {
                                sleep(100);
                                start=start+100;
                                if(start==100){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            managerOfSound(3);
                                        }
                                    });
                                }
                                if(start==1100){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            managerOfSound(2);
                                        }
                                    });
                                }
                                if(start==2100){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            managerOfSound(1);
                                        }
                                    });
                                }
                                if(start==3000){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            managerOfSound(4);
                                        }
                                    });
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                    countdown.start();
                }
                else if(startclick==1)
                {
                    startclick=0;
                    startView.setText("START");
                }
            }
        });
        // Each unit view sets unitFactor, highlights itself and clears the max speed, start time
        // and splits. Values recorded in the old unit would otherwise be compared against speeds
        // in the new one. The current speed stays until the next fix.
        kmhView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unitFactor=3.6;
                kmhView.setBackgroundColor(Color.parseColor("#ffcc0000"));
                msView.setBackgroundColor(Color.parseColor("#FF303F9F"));
                mphView.setBackgroundColor(Color.parseColor("#FF303F9F"));
                maxSpeedView.setText("0");
                startTimeView.setText("");
                split40View.setText("-");
                split60View.setText("-");
                split100View.setText("-");
                split120View.setText("-");
                split150View.setText("-");
            }
        });
        msView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unitFactor=1;
                msView.setBackgroundColor(Color.parseColor("#ffcc0000"));
                kmhView.setBackgroundColor(Color.parseColor("#FF303F9F"));
                mphView.setBackgroundColor(Color.parseColor("#FF303F9F"));
                maxSpeedView.setText("0");
                startTimeView.setText("");
                split40View.setText("-");
                split60View.setText("-");
                split100View.setText("-");
                split120View.setText("-");
                split150View.setText("-");
            }
        });
        mphView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Converts m/s to mph: 27.7 m/s gives 61.96, shown as 61.
                unitFactor=2.23694;
                mphView.setBackgroundColor(Color.parseColor("#ffcc0000"));
                kmhView.setBackgroundColor(Color.parseColor("#FF303F9F"));
                msView.setBackgroundColor(Color.parseColor("#FF303F9F"));
                 maxSpeedView.setText("0");
                 startTimeView.setText("");
                 split40View.setText("-");
                 split60View.setText("-");
                 split100View.setText("-");
                 split120View.setText("-");
                 split150View.setText("-");
            }
        });
        // Keeps the display lit during a run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }



    /**
     * Builds the GPS-off dialog for any id; checkEnabled asks for id 1111. The Activity keeps the
     * dialog made for an id and shows it again on later calls. Its single button opens the system
     * location settings, then cancels the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Важное сообщение!")
                .setMessage("Не включена навигация ")
                .setIcon(R.drawable.satelit)
                .setPositiveButton("Включить GPS",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                dialog.cancel();

                            }
                        });
        return builder.create();
    }
    private LocationManager locationManager;

    /**
     * Receives fixes from both the GPS and network providers. Because they were requested from
     * onResume without a looper, they arrive on the main thread, so showLocation may update views
     * directly.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            showLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Turning any provider off or on checks GPS only, so the dialog appears whenever GPS
            // is off.
            checkEnabled();
        }

        @Override
        public void onProviderEnabled(String provider) {
            checkEnabled();
            // Shows the provider's last known fix at once. It may be null, which showLocation
            // shows as 0 while measuring.
            if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                showLocation(locationManager.getLastKnownLocation(provider));
            }

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                if (status != LocationProvider.TEMPORARILY_UNAVAILABLE) {
                }

            }

        }
    };
    /**
     * Registers both providers with minimums of 1000 ms and 1 m on the same listener. Without
     * either location permission nothing is registered and no speeds arrive. The permission prompt
     * from onCreate pauses this activity, so granting it leads back here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){

            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000,1,locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,1000,1,locationListener);
            checkEnabled();
        }

    }
    @Override
    protected void onPause() {
        super.onPause();
        // Fixes stop while paused, so a run left in the background gets no readings until onResume
        // registers the listener again.
        locationManager.removeUpdates(locationListener);
    }
    /**
     * Converts each fix's speed, updates the current and maximum speed, stamps the start time at
     * the first non-zero speed, and fills each split once its band is reached.
     */
    private void showLocation(Location location) {
        if(startclick==1) {
               if (location == null) {
                speedView.setText("0");
            } else if (location.hasSpeed()) {
                // A fix without speed (network fixes usually have none) would read as 0, so it is
                // skipped.
                // Truncated, not rounded: 27.7 m/s in km/h is 99.72, shown as 99.
                int speed = (int) (location.getSpeed() * unitFactor);
                String speedText = Integer.toString(speed);
                // Both providers update speedView alike. A fix from any other provider leaves it
                // unchanged but still feeds the maximum and the splits.
                if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                    speedView.setText(speedText);
                } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                    speedView.setText(speedText);
                }
                // maxSpeedView must always hold an integer string; every reset writes "0" to it.
                int maxspeed=Integer.parseInt(maxSpeedView.getText().toString());
                // An equal speed also rewrites the maximum. Once a fix falls below the recorded
                // maximum, the start label turns to STOP, and a tap then ends the run through the
                // start handler.
                if(speed>=maxspeed){
                    maxSpeedView.setText(speedText);
                }
                else
                {
                    startView.setText("STOP");
                    mphView.setBackgroundColor(Color.parseColor("#fff444"));
                }
                if (speed > 0) {
                    // startTimeView is empty until the first non-zero speed; it then holds the start
                    // time as milliseconds since midnight.
                    if(startTimeView.getText().toString().length()==0)
                    {
                        // Milliseconds since midnight: 10:15:30:250 gives 36000000 + 900000 +
                        // 30000 + 250 = 36930250.
                        String ary[]=df.format(new Date()).split(":");
                        hourtime=Integer.parseInt(ary[0])*60*60000;
                        minuttime=Integer.parseInt(ary[1])*60000;
                        sekuntime=Integer.parseInt(ary[2])*1000;
                        msekuntime=Integer.parseInt(ary[3]);
                        alltime=hourtime+minuttime+sekuntime+msekuntime;
                        startTimeView.setText(""+alltime);
                    }
                    // A split is filled only while its view still holds the one-character "-", and
                    // only if the speed lies in its band. Fixes jumping from 35 straight to 65
                    // never fall in 40 to 59, so split40View stays "-".
                    if(speed>=40&&speed<60&&split40View.getText().toString().length()==1)
                    {
                        int startTime=Integer.parseInt(startTimeView.getText().toString());
                        String ary[]=df.format(new Date()).split(":");
                        hourtime=Integer.parseInt(ary[0])*60*60000;
                        minuttime=Integer.parseInt(ary[1])*60000;
                        sekuntime=Integer.parseInt(ary[2])*1000;
                        msekuntime=Integer.parseInt(ary[3]);
                        alltime=hourtime+minuttime+sekuntime+msekuntime;
                        alltime=alltime-startTime;
                        // Elapsed time as seconds and zero-padded milliseconds: a start of
                        // 36930250 and a fix at 36934750 give 4500, shown as 4,500; 4050 would
                        // show as 4,050.
                        split40View.setText(String.format("%d,%03d", alltime/1000, alltime%1000));
                    }
                    if(speed>=60&&speed<100&&split60View.getText().toString().length()==1)
                    {
                        int startTime=Integer.parseInt(startTimeView.getText().toString());
                        String ary[]=df.format(new Date()).split(":");
                        hourtime=Integer.parseInt(ary[0])*60*60000;
                        minuttime=Integer.parseInt(ary[1])*60000;
                        sekuntime=Integer.parseInt(ary[2])*1000;
                        msekuntime=Integer.parseInt(ary[3]);
                        alltime=hourtime+minuttime+sekuntime+msekuntime;
                        alltime=alltime-startTime;
                        split60View.setText(String.format("%d,%03d", alltime/1000, alltime%1000));
                    }
                    if(speed>=100&&speed<120&&split100View.getText().toString().length()==1)
                    {
                        int startTime=Integer.parseInt(startTimeView.getText().toString());
                        String ary[]=df.format(new Date()).split(":");
                        hourtime=Integer.parseInt(ary[0])*60*60000;
                        minuttime=Integer.parseInt(ary[1])*60000;
                        sekuntime=Integer.parseInt(ary[2])*1000;
                        msekuntime=Integer.parseInt(ary[3]);
                        alltime=hourtime+minuttime+sekuntime+msekuntime;
                        alltime=alltime-startTime;
                        split100View.setText(String.format("%d,%03d", alltime/1000, alltime%1000));
                    }
                    if(speed>=120&&speed<150&&split120View.getText().toString().length()==1)
                    {
                        int startTime=Integer.parseInt(startTimeView.getText().toString());
                        String ary[]=df.format(new Date()).split(":");
                        hourtime=Integer.parseInt(ary[0])*60*60000;
                        minuttime=Integer.parseInt(ary[1])*60000;
                        sekuntime=Integer.parseInt(ary[2])*1000;
                        msekuntime=Integer.parseInt(ary[3]);
                        alltime=hourtime+minuttime+sekuntime+msekuntime;
                        alltime=alltime-startTime;
                        split120View.setText(String.format("%d,%03d", alltime/1000, alltime%1000));
                    }
                    // The last band ends at 170; a speed at or above it records no split.
                    if(speed>=150&&speed<170&&split150View.getText().toString().length()==1)
                    {
                        int startTime=Integer.parseInt(startTimeView.getText().toString());
                        String ary[]=df.format(new Date()).split(":");
                        hourtime=Integer.parseInt(ary[0])*60*60000;
                        minuttime=Integer.parseInt(ary[1])*60000;
                        sekuntime=Integer.parseInt(ary[2])*1000;
                        msekuntime=Integer.parseInt(ary[3]);
                        alltime=hourtime+minuttime+sekuntime+msekuntime;
                        alltime=alltime-startTime;
                        split150View.setText(String.format("%d,%03d", alltime/1000, alltime%1000));
                    }
                }
            }
        }

    }
    /**
     * Shows managed dialog 1111 when GPS is off, even if the network provider is on.
     */
    private void checkEnabled() {

        if (!locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
               showDialog(1111);

        }

    }
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the screen only when the drawer is already
        // shut.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item clears the readings without touching startclick, so a running
        // measurement goes on with a zero maximum and takes a fresh start time at the next
        // non-zero speed.
        if (id == R.id.action_settings) {
            maxSpeedView.setText("0");
            startTimeView.setText("");
            split40View.setText("-");
            split60View.setText("-");
            split100View.setText("-");
            split120View.setText("-");
            split150View.setText("-");

        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Share sends the store link as plain text through a chooser, and send opens the app's own
        // store page. The drawer closes for any item, and returning true marks the item handled.
        int id = item.getItemId();
         if (id == R.id.nav_share) {
             Intent sharingIntent = new Intent(Intent.ACTION_SEND);
             sharingIntent.setType("text/plain");
             String shareBody =getResources().getString(R.string.candownload)+" https://play.google.com/store/apps/details?id=max.acceleration.sokrush.acceleration";
             String shareSub =getResources().getString(R.string.subjectforshere);
             sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
             sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
             startActivity(Intent.createChooser(sharingIntent, "Share using"));
        } else if (id == R.id.nav_send) {
             gotoplaymarket("max.acceleration.sokrush.acceleration");

        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Tries the store app's market: link first. If no activity handles it, the same page opens as
     * a web link. The flags keep the store out of this task's history and open it as a separate
     * document task.
     */
    void gotoplaymarket(String adress)
    {Uri uri = Uri.parse("market://details?id="+adress);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" +adress)));
        }
    }
    /**
     * Only adsno 1 does anything. It starts the activity for the action name pagename, clearing
     * activities above an existing instance, then fades between screens and finishes this one;
     * other values are ignored.
     */
    public void changepage(String pagename, int adsno) {
        if (adsno == 1) {
            Intent intent = new Intent(pagename);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            finish();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The last sound's player is released with the screen.
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }
    /**
     * Sets the start label for step 3, 2, 1 or 4 (GO); step 4 also starts measurement by setting
     * startclick to 1. The previous player is stopped and released first so only one sound plays.
     * GO uses mysounds.mp3 and the beeps use mysound.mp3. A failure is only printed, and the label
     * and state set before it stay.
     */
    protected void managerOfSound(int step) {
        if(step==1){startView.setText("1");}if(step==2){startView.setText("2");}if(step==3){startView.setText("3");}if(step==4){ startclick=1;startView.setText("GO!!!");}
        try {
            if (mp != null) {
                mp.stop();
                mp.release();
            }
            mp = new MediaPlayer();
            AssetFileDescriptor afd;
            if (step == 4) {
                afd = getAssets().openFd("mysounds.mp3");
            } else {afd = getAssets().openFd("mysound.mp3");}
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor may be closed once setDataSource has taken its offset and length.
            afd.close();
            // prepare blocks the UI thread until the asset is ready to play.
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
