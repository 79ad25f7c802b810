/*
 * Full-screen home screen that opens other apps from tiles and shows a clock, network, Bluetooth
 * and USB status, weather and a speed test. onCreate binds the views and click and focus
 * listeners, loads MAC-dependent artwork through loadImages, and registers timeReceiver so that
 * time ticks redraw the clock and connectivity or Bluetooth broadcasts redraw the status icons. A
 * Timer runs WeatherRefreshTask, whose result is posted back to the UI thread. The static
 * usbConnected is seeded in onCreate, written by UsbReceiver and read by isUsbConnectedNow.
 * onDestroy unregisters the receivers and cancels the timer that onCreate created.
 */
package com.pelleren.launcher.view.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelleren.launcher.R;
import com.pelleren.launcher.network.service.CityPreferences;
import com.pelleren.launcher.network.service.ConfigStorage;
import com.pelleren.launcher.network.service.MacPreferences;
import com.pelleren.launcher.network.service.MacValidator;
import com.pelleren.launcher.network.service.ResultCallback;
import com.pelleren.launcher.network.service.SpeedTestTask;
import com.pelleren.launcher.network.service.UpdateCheckTask;
import com.pelleren.launcher.network.service.WeatherData;
import com.pelleren.launcher.network.service.WeatherTask;
import com.pelleren.launcher.view.DownloadImageTask;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class LauncherActivity  extends BaseActivity implements View.OnClickListener{

    /**
     * Target of the background image download; loadImages picks BG_LAUNCHER or BG_LAUNCHER_BASIC
     * for it depending on which tile apps are installed.
     */
    LinearLayout rootLayout;
    private ImageView iptvImage;
    private ImageView zvodImage;
    private ImageView moviesImage;
    private ImageView wifiImage;
    private ImageView bluetoothImage;
    private ImageView usbImage;
    private ImageView ethernetImage;
    private ImageView appsImage;
    private ImageView settingsImage;
    private ImageView youtubeImage;
    private ImageView netflixImage;
    private ImageView logoImage;
    private ImageView weatherImage;
    private ImageView speedImage;
    private TextView speedText;
    private TextView appsText;
    private TextView settingsText;
    private SharedPreferences preferences;
    /**
     * Stays null until the first status refresh calls isUsbConnectedNow, which creates and
     * registers it once; onDestroy unregisters it only when it is non-null.
     */
    private UsbReceiver mediaReceiver;
    /**
     * Last MAC passed to loadImages; onPostResume reloads the artwork with it, so it stays null,
     * and nothing loads, when no MAC was stored.
     */
    private String macAddress;
    /**
     * Set from the stored flag in onCreate and flipped there; loadImages skips loading only when
     * both this field and its own argument are true.
     */
    private boolean macRegistered;

    // Usb last state
    private static boolean usbConnected;

    public static boolean autoRefresh = true;

    /**
     * Static, so the count survives activity recreation within the same process; timeReceiver
     * keeps it between 0 and refreshLimit - 1.
     */
    private static int tickCount = 0;
    /**
     * Created in onCreate and reused by the city dialog for a one-shot refresh; after onDestroy
     * cancels it, any further schedule call would throw.
     */
    private Timer refreshTimer;

    /**
     * Persists the city typed in the weather dialog and supplies it once at start.
     */
    private CityPreferences locationProvider;
    public String city;

    private final String sdCardPath = "/storage/external_storage/sdcard1";
    private final String storagePath = "/storage/external_storage";

    /**
     * These actions all go into the onCreate filter; timeReceiver compares only the time actions
     * and weatherInfoAction by name, so every other one falls through to refreshAll.
     */
    private final String connectivityAction = "android.net.conn.CONNECTIVITY_CHANGE";
    private final String rssiAction = "android.net.wifi.RSSI_CHANGED";
    private final String weatherRequestAction = "android.amlogic.launcher.REQUEST_WEATHER";
    private final String weatherInfoAction = "android.amlogic.settings.WEATHER_INFO";
    private final String outputModeAction = "android.amlogic.settings.CHANGE_OUTPUT_MODE";
    private final String bluetoothStateAction = BluetoothAdapter.ACTION_STATE_CHANGED;



    // Time ticks (one per minute) before the counter resets
    private final int refreshLimit = 180;

    /**
     * Reapplies the immersive full-screen flags every time the window regains focus, for example
     * after the city dialog closes, because the flags set in onCreate are applied only once.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Passing false as the second argument makes the first condition in loadImages always true, so
     * artwork reloads on every resume whenever macAddress is non-null.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        loadImages(macAddress,false);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.activity_launcher);
        // Runs before anything below builds a ConfigStorage URI or starts the update check, so
        // those see the cache directory already set.
        ConfigStorage.setDirectory(getApplicationContext().getCacheDir());

        iptvImage = (ImageView) findViewById(R.id.imagen_ztv);
        zvodImage = (ImageView) findViewById(R.id.imagen_zvod);
        rootLayout = (LinearLayout) findViewById(R.id.launcher_layout);
        moviesImage = (ImageView) findViewById(R.id.imagen_peliculas);
        // moviesImage is bound on the line above and the activity is attached before execute,
        // because the task's background work calls back into this activity and writes that view.
        pendingMovieTask = new MovieImageTask();
        pendingMovieTask.activity = this;
        pendingMovieTask.execute();

        // REGISTRO DE MAC
        this.preferences = this.getSharedPreferences("macAddress", MODE_PRIVATE);

        // When data is non-null, index 0 holds the stored registration flag as text and index 1
        // the MAC; a null result skips the whole block and leaves macRegistered false.
        String[] data = MacPreferences.loadMacs(this.preferences);
        if(data != null){
            // Stored {"false", mac}: loadImages runs with the field still false and stores mac in
            // the field, then the field becomes true. Stored {"true", mac}: nothing loads here and
            // the field becomes false, so onPostResume has no MAC to use.
            macRegistered = Boolean.parseBoolean(data[0]);
            // This local shadows the macAddress field; only loadImages copies it into the field.
            String macAddress = data[1];
            if(!macRegistered){
                this.loadImages(macAddress, false);
                macRegistered = true;
            } else {
                macRegistered = false;
            }
        }
        MacValidator validator = new MacValidator();
        validator.init(this);

        getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        wifiImage = (ImageView) findViewById(R.id.status_wifi);
        bluetoothImage = (ImageView) findViewById(R.id.status_bluethoot);
        usbImage = (ImageView) findViewById(R.id.status_usb);
        ethernetImage = (ImageView) findViewById(R.id.status_rj45);

        appsImage = (ImageView) findViewById(R.id.imagen_aplicativos);
        settingsImage = (ImageView) findViewById(R.id.imagen_configuraciones);

        netflixImage = (ImageView) findViewById(R.id.imagen_netflix);
        youtubeImage = (ImageView) findViewById(R.id.imagen_youtube);
        speedImage = (ImageView) findViewById(R.id.imagen_velocidad);
        speedText = (TextView) findViewById(R.id.tx_speed);

        weatherImage = (ImageView) findViewById(R.id.imagen_clima);
        appsText = (TextView) findViewById(R.id.texto_aplicativos);
        settingsText = (TextView) findViewById(R.id.text_configuracion);
        logoImage = (ImageView) findViewById(R.id.logo_full);
        ImageView googlePlayImage = (ImageView)findViewById(R.id.imagen_googleplay);

        // Each tile and its caption share one open method, so apps and settings open from either
        // the image or the text.
        iptvImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openIptv();
            }
        });

        zvodImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openZvod();
            }
        });

        appsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openApps();
            }
        });

        appsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openApps();
            }
        });

        settingsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSettings();
            }
        });

        settingsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSettings();
            }
        });

        netflixImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNetflix();
            }
        });

        youtubeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openYoutube();
            }
        });

        googlePlayImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPlayStore();
            }
        });

        // Both speed views go to this activity's onClick, which starts the test only for these two
        // views.
        speedImage.setOnClickListener(this);
        speedText.setOnClickListener(this);

        // The city is read once at start. While it is null, WeatherRefreshTask sends no request.
        locationProvider = new CityPreferences(this);
        city = locationProvider.getCity();

        // Clicking the weather tile asks for a city in a dialog with an EditText; OK saves it and
        // schedules a refresh, Cancel closes the dialog.
        weatherImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.support.v7.app.b.a builder = new android.support.v7.app.b.a(LauncherActivity.this);
                builder.a(R.string.text_city);
                final EditText cityInput = new EditText(LauncherActivity.this);
                cityInput.setInputType(InputType.TYPE_CLASS_TEXT);
                cityInput.setTextColor(getResources().getColor(R.color.colorAccent));
                builder.b(cityInput);

                builder.a(R.string.text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getText().toString() never yields null, so even an empty entry makes
                        // city non-null and the scheduled WeatherRefreshTask sends a request with
                        // it.
                        city = cityInput.getText().toString();
                        locationProvider.setCity(city);
                        Log.d("DialogCity", city);
                        // A one-shot refresh 2000 ms later on the same timer, separate from the
                        // periodic four-hour task.
                        refreshTimer.schedule(new WeatherRefreshTask(), 2000);
                    }
                });
                builder.b(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.c();
            }});

        // Seeds the static flag from the USB device list before refreshAll, since
        // isUsbConnectedNow only returns this cached value until UsbReceiver receives a media
        // broadcast.
        usbConnected = isUsbConnected();
        this.refreshAll();

        // One shared listener for every tile; it casts the focused view to ImageView, so only
        // ImageViews may be registered here.
        FocusHighlighter focusHighlighter = new FocusHighlighter();
        moviesImage.setOnFocusChangeListener(focusHighlighter);
        iptvImage.setOnFocusChangeListener(focusHighlighter);
        appsImage.setOnFocusChangeListener(focusHighlighter);
        settingsImage.setOnFocusChangeListener(focusHighlighter);
        netflixImage.setOnFocusChangeListener(focusHighlighter);
        youtubeImage.setOnFocusChangeListener(focusHighlighter);
        speedImage.setOnFocusChangeListener(focusHighlighter);
        weatherImage.setOnFocusChangeListener(focusHighlighter);
        zvodImage.setOnFocusChangeListener(focusHighlighter);
        googlePlayImage.setOnFocusChangeListener(focusHighlighter);

        IntentFilter timeFilter = new IntentFilter();
        timeFilter.addAction(connectivityAction);
        timeFilter.addAction(rssiAction);
        timeFilter.addAction(Intent.ACTION_TIME_TICK);
        timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeFilter.addAction(weatherInfoAction);
        timeFilter.addAction(outputModeAction);
        timeFilter.addAction(bluetoothStateAction);
        // timeReceiver must be registered here for onDestroy to unregister it.
        this.registerReceiver(timeReceiver, timeFilter);

        refreshTimer = new Timer();
        // First weather refresh after 5000 ms, then every 4 * 60 * 60 * 1000 = 14,400,000 ms, that
        // is four hours, on the Timer's own thread.
        refreshTimer.schedule(new WeatherRefreshTask(),
                5000,
                4 * 60 * 60 * 1000);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Log.d("Metrics", "Density: " + metrics.density+ " , " + metrics.widthPixels + " , "+ metrics.heightPixels);

        // Runs last, so the update check it may start sees a fully built screen.
        this.requestStoragePermission();
    }



    /**
     * Loads unless both the macRegistered field and the argument are true; a null MAC loads
     * nothing. Each installed tile app gets its own icon, the background is BG_LAUNCHER_BASIC when
     * neither app is installed and otherwise BG_LAUNCHER with the logo hidden, and the movies
     * cover loads in every case. Example: only the IPTV package installed gives the IPTV icon,
     * BG_LAUNCHER and the cover.
     */
    public void loadImages(String macAddress, boolean macRegistered){
        this.macAddress = macAddress;
        if(!this.macRegistered || !macRegistered){
            if(macAddress != null){
                if(isAppInstalled("com.pelleren.iptv")){
                    new DownloadImageTask(iptvImage, getApplicationContext(), macAddress)
                            .execute(ConfigStorage.buildPreferencesUri("IC_IPTV"));
                }
                if(isAppInstalled("com.pelleren.zvod")){
                    new DownloadImageTask(zvodImage, getApplicationContext(), macAddress)
                            .execute(ConfigStorage.buildPreferencesUri("IC_FILMES"));
                }

                if(!isAppInstalled("com.pelleren.iptv") && !isAppInstalled("com.pelleren.zvod")){
                    new DownloadImageTask(rootLayout, getApplicationContext(), macAddress)
                            .execute(ConfigStorage.buildPreferencesUri("BG_LAUNCHER_BASIC"));
                } else {
                    if(logoImage != null){
                        logoImage.setVisibility(View.INVISIBLE);
                    }
                    new DownloadImageTask(rootLayout, getApplicationContext(), macAddress)
                            .execute(ConfigStorage.buildPreferencesUri("BG_LAUNCHER"));
                }

                new DownloadImageTask(moviesImage, getApplicationContext(), macAddress)
                        .execute(ConfigStorage.buildPreferencesUri("CV_LAUNCHER"));
            }
        }

    }

    /**
     * True when UsbManager lists any attached USB device of any kind; used only to seed
     * usbConnected at start.
     */
    public boolean isUsbConnected(){
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        return deviceList.size() > 0;
    }

    public void requestStoragePermission(){
        int permissionCheck = android.support.v4.app.a.a(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When the returned value is not PERMISSION_GRANTED, both storage permissions go out with
        // request code 1, and the update check waits for onRequestPermissionsResult; otherwise it
        // runs at once.
        if(permissionCheck != PackageManager.PERMISSION_GRANTED){
            String perms[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            android.support.v4.app.a.a(this, perms, 1);
        } else {
            new UpdateCheckTask(this).execute();
        }

    }

    // Cuando los permisos se han respondido
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches requestStoragePermission; the update check starts whatever grantResults
        // holds, and other codes are ignored.
        switch (requestCode){
            case 1:
                new UpdateCheckTask(this).execute();
                break;
        }
    }


    /**
     * Darkens a tile while it has focus and clears the filter when focus leaves, so exactly the
     * focused tile appears dimmed.
     */
    class FocusHighlighter implements View.OnFocusChangeListener{
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            ImageView imageView = (ImageView) view;
            if(hasFocus){
                Log.d("Focus", imageView.toString());
                imageView.setColorFilter(new ColorMatrixColorFilter(createGrayMatrix()));
            } else {
                imageView.setColorFilter(null);
            }
        }
    }

    /**
     * A new matrix is built on every focus gain; its last call scales red, green and blue by 0.5
     * and keeps alpha at 1, so a channel value of 200 draws as 100.
     */
    private ColorMatrix createGrayMatrix(){
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        colorMatrix.setScale(0.5f, 0.5f, 0.5f, 1f );
        return colorMatrix;
    }

    /**
     * Starts an explicit component in a new task; any exception, such as the one thrown when the
     * component does not exist, shows an "Error" toast instead of crashing.
     */
    private void launchActivity(String myPackage, String myClass){
        try {
            Intent intent = new Intent();
            ComponentName cn = new ComponentName(myPackage, myClass);
            intent.setComponent(cn);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which is logged and
     * turned into false.
     */
    private boolean isAppInstalled(String packagename){
        boolean isInstalled = false;
        PackageManager pm = this.getPackageManager();
        try {
            pm.getPackageInfo(packagename, 0);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("insn't installed",e.getMessage());
        }
        return isInstalled;
    }

    /**
     * Falls back to the music player component when the package is missing; launchActivity handles
     * the case where that is missing too.
     */
    public void openZvod(){
        if(isAppInstalled("com.pelleren.zvod")){
            launchActivity("com.pelleren.zvod", "com.pelleren.zvod.Splash");
        } else {
            openMusicPlayer();
        }
    }

    /**
     * Falls back to openKodi when the IPTV package is not installed.
     */
    public void openIptv(){
        if(isAppInstalled("com.pelleren.iptv")){
            launchActivity("com.pelleren.iptv", "com.pelleren.iptv.PrincipalActivity");
        } else {
            openKodi();
        }
    }

    public void openKodi(){
        launchActivity("org.xbmc.kodi", "org.xbmc.kodi.Splash");
    }

    public void openMusicPlayer(){
        launchActivity("media.music.musicplayer", "com.ijoysoft.music.activity.WelcomeActivity");
    }

    /**
     * Opens this app's own app list screen.
     */
    public void openApps(){
        try {
            Intent intent = new Intent(this, AplicacionActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike launchActivity, this start sets no NEW_TASK flag.
     */
    public void openSettings(){
        try {
            Intent intent = new Intent();
            ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.Settings");
            intent.setComponent(cn);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * getLaunchIntentForPackage returns null when the package has no launch activity; the
     * exception startActivity then throws becomes the "Error" toast, as in the two methods below.
     */
    public void openNetflix(){
        try {
            startActivity(getPackageManager().getLaunchIntentForPackage("com.netflix.mediaclient"));
        } catch (Exception e) {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }
    }

    public void openYoutube(){
        try {
            startActivity(getPackageManager().getLaunchIntentForPackage("com.google.android.youtube"));
        } catch (Exception e) {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }
    }

    public void openPlayStore(){
        try {
            startActivity(getPackageManager().getLaunchIntentForPackage("com.android.vending"));
        } catch (Exception e) {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Both the receiver and the timer always exist after onCreate; mediaReceiver is
        // conditional because isUsbConnectedNow creates it lazily.
        unregisterReceiver(timeReceiver);
        refreshTimer.cancel();
        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
        }
        super.onDestroy();
    }

    /**
     * Runs once in onCreate and again for every registered broadcast that is neither a tick nor
     * weather info.
     */
    public void refreshAll() {
        this.updateStatusIcons();
        this.updateClock();
    }

    /**
     * Rewritten from the system setting on every updateClock and formatTime call, so a change in
     * the 12/24-hour setting shows on the next redraw.
     */
    private boolean is24Hour = false;

    private BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                // ACTION_TIME_CHANGED is not a tick or weather info, so it also reaches the final
                // else and refreshAll, redrawing the clock twice.
                if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                    updateClock();
                }
                if (action.equals(Intent.ACTION_TIME_TICK)) {
                    updateClock();
                    tickCount++;

                    // Wraps at 180 ticks, one per minute, so the counter runs 0 to 179 and resets
                    // every three hours.
                    if(tickCount >= refreshLimit){
                        tickCount = 0;
                    }

                } else if(action.equals(weatherInfoAction)){
                    // Weather info arrives as a broadcast extra under the key "weather_today".
                    Bundle bundle = intent.getExtras();
                    String weatherInfo = bundle.getString("weather_today");

                } else{
                    refreshAll();
                }
            }

        }
    };

    /**
     * The clock view is looked up again on every call and made bold each time.
     */
    private void updateClock(){
        this.is24Hour = DateFormat.is24HourFormat(this);
        TextView textView = (TextView) findViewById(R.id.txt_hora);
        String formattedHour = formatTime();
        textView.setText(formattedHour);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * Returns zero-padded "HH:mm" with no AM/PM marker. In 12-hour mode, hours above 12 drop by
     * 12 and hour 0 shows as 12, so 13:05 becomes "01:05", 00:30 becomes "12:30" and 12:30 stays.
     */
    public String formatTime() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        String formattedTime = "";
        this.is24Hour = DateFormat.is24HourFormat(this);
        if(!this.is24Hour && hour > 12){
            hour = hour - 12;
        } else if(!this.is24Hour && hour == 0){
            hour = 12;
        }
        if(hour >= 10){
            formattedTime += Integer.toString(hour);
        } else {
            formattedTime += "0" + Integer.toString(hour);
        }

        formattedTime += ":";

        if(minute >= 10){
            formattedTime += Integer.toString(minute);
        } else {
            formattedTime +=  "0" + Integer.toString(minute);
        }
        return formattedTime;
    }

    /**
     * Called on every refreshAll; each icon is recomputed from the current system state except
     * USB, which comes from the cached flag.
     */
    public void updateStatusIcons(){
        //WIFI
        wifiImage.setImageDrawable(getDrawable(this.wifiIcon(this.getWifiLevel())));

        // Bluetooth
        if(this.isBluetoothEnabled()){
            bluetoothImage.setImageResource(R.mipmap.ic_bluetooth_2);
        } else {
            bluetoothImage.setImageResource(R.mipmap.ic_bluetooth);
        }

        // USB
        if(isUsbConnectedNow()){
            usbImage.setImageResource(R.mipmap.usb_c);
        } else {
            usbImage.setImageResource(R.mipmap.usb_s);
        }

        // Ethernet
        if(isEthernetConnected()){
            ethernetImage.setImageResource(R.mipmap.rj45c);
        } else {
            ethernetImage.setImageResource(R.mipmap.rj45a);
        }
    }

    /**
     * Runs on MovieImageTask's background thread, so only setImageBitmap is posted to the UI
     * thread. The drawable is found by the name held in a string resource, then encoded to PNG,
     * where the quality of 100 has no effect because PNG is lossless, and decoded again.
     */
    public void loadMoviesImage(){
        int peliculas = getResources().getIdentifier(getString(R.string.item_menu_movie_imagen), "drawable",getPackageName());
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), peliculas);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        final Bitmap decodedBytes = BitmapFactory.decodeByteArray(byteArray,0, byteArray.length );
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                moviesImage.setImageBitmap(decodedBytes);
            }
        });
    }

    /**
     * The level is shifted by one so -1 (not connected) hits default. Levels 0 to 3 map to wifi2
     * to wifi5, for example level 3 gives case 4 and wifi5.
     */
    public Integer wifiIcon(int level){
        switch (level + 1){
            case 1:
                return R.drawable.wifi2;
            case 2:
                return R.drawable.wifi3;
            case 3:
                return R.drawable.wifi4;
            case 4:
                return R.drawable.wifi5;
            default:
                return R.drawable.wifi1;
        }
    }

    /**
     * Returns -1 when Wi-Fi is not connected, otherwise the RSSI bucketed into four levels, 0 to
     * 3.
     */
    private int getWifiLevel() {
        ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (!netInfo.isConnected()) {
            return -1;
        } else {
            WifiManager wifiManager = (WifiManager) this.getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 4);
        }
    }

    /**
     * getNetworkInfo returns null on devices without an ethernet network type, which counts as not
     * connected.
     */
    private boolean isEthernetConnected(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        if ((netInfo == null) || (!netInfo.isConnected())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * getDefaultAdapter returns null on devices without Bluetooth, which counts as disabled.
     */
    public Boolean isBluetoothEnabled(){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(bluetoothAdapter == null){
            return false;
        } else {
            if(!bluetoothAdapter.isEnabled()){
                return false;
            } else {
                return true;
            }
        }
    }


    /**
     * Mounted or checking media marks USB as connected; eject, removed and unmounted mark it
     * disconnected. It updates the icon at once and the static flag that later refreshAll calls
     * read.
     */
    private class UsbReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED) ||
               intent.getAction().equals(Intent.ACTION_MEDIA_CHECKING)){
                usbConnected = true;
                usbImage.setImageResource(R.mipmap.usb_c);
            } else {
                usbImage.setImageResource(R.mipmap.usb_s);
                usbConnected = false;
            }
        }
    }

    // Registers the media receiver on the first call and returns the last known USB state
    private boolean isUsbConnectedNow(){
        try{
            IntentFilter usbFilter = new IntentFilter();
            usbFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            usbFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            usbFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            usbFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            usbFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
            // Media broadcasts carry a file: URI, so without this data scheme the filter would
            // match none of them.
            usbFilter.addDataScheme("file");
            // The filter is rebuilt on every call, but registration happens only on the first,
            // keeping one receiver for onDestroy to remove.
            if (mediaReceiver == null) {
                mediaReceiver = new UsbReceiver();
                this.registerReceiver(mediaReceiver, usbFilter);
            }
            return usbConnected;
        }catch (Exception e) {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }
        return false;
    }


    @Override
    public void onClick(View v) {
        // Only the two speed views use this activity as their click listener.
        if(v == speedText || v == speedImage){
            loadSpeedTest();
        }
    }

    /**
     * Thresholds in the units the measured value has after dividing by 1000: below 2 shows reloj1,
     * below 5 reloj2, otherwise reloj3.
     */
    private BigDecimal[] speedThresholds = { new BigDecimal(2), new BigDecimal(5) };

    public void loadSpeedTest(){

        // Placeholder shown until the callback replaces it.
        speedText.setText("...");

        SpeedTestTask task = new SpeedTestTask(new SpeedTestTask.SpeedCallback() {
            @Override
            public void onSpeedMeasured(double speed) {
                // Divides by 1000 and rounds half up to two places: 4567 becomes 4.57, between 2
                // and 5, so reloj2; 1999 becomes 2.00, which is not below 2, so also reloj2.
                BigDecimal mbpsSpeed = new BigDecimal(speed / 1000).setScale(2, RoundingMode.HALF_UP);
                speedText.setText(mbpsSpeed.toString());
                if(mbpsSpeed.compareTo(speedThresholds[0]) < 0){
                    speedImage.setImageResource(R.drawable.reloj1);
                } else if (mbpsSpeed.compareTo(speedThresholds[1]) < 0){
                    speedImage.setImageResource(R.drawable.reloj2);
                } else {
                    speedImage.setImageResource(R.drawable.reloj3);
                }
            }
        });

        task.execute("http://cfg.launcher-test.example/speed-test.png");
    }

    /**
     * Runs on the Timer thread and does nothing while city is null; a non-null result is drawn on
     * the UI thread and a null one only logged.
     */
    class WeatherRefreshTask extends TimerTask{
        @Override
        public void run() {
            if(city != null){
                WeatherTask weatherTask = new WeatherTask();
                weatherTask.setCallback(new ResultCallback<WeatherData>() {
                    @Override
                    public void onResult(WeatherData data) {
                        if(data != null){
                            runOnUiThread(new Runnable() {
                                @SuppressLint("SetTextI18n")
                                @Override
                                public void run() {
                                    TextView temp = (TextView) findViewById(R.id.tx_temp);
                                    // The (int) cast truncates, so 23.8 shows as "23°C".
                                    temp.setText(String.valueOf((int)data.getTemp()) + "°C");
                                    // This local TextView shadows the city field for the rest of
                                    // this block.
                                    TextView city = (TextView) findViewById(R.id.tx_city);
                                    city.setText(data.getName());

                                    ImageView imageView = (ImageView) findViewById(R.id.img_weather);
                                    imageView.bringToFront();
                                    Log.d("Icon", "" + data.getWeathers().get(0).getIconRes());
                                    // The icon comes from the first weather entry of the result.
                                    imageView.setImageResource(data.getWeathers().get(0).getIconRes());
                                }});
                        } else {
                            Log.w("Weather", "No pudo obtener información.");
                        }
                    }
                });

                weatherTask.execute(city);
            }
        }
    }

    /**
     * Loads the movies cover off the UI thread and clears the activity's pendingMovieTask when it
     * finishes or is cancelled.
     */
    public class MovieImageTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Must be set before execute, because doInBackground calls loadMoviesImage on it.
         */
        LauncherActivity activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            activity.loadMoviesImage();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            this.clearPendingTask(result);
        }

        /**
         * result is not used; the pending reference is cleared whatever it holds.
         */
        protected void clearPendingTask(Boolean result){
            activity.pendingMovieTask = null;
        }

        @Override
        protected void onCancelled() {
            activity.pendingMovieTask = null;
        }
    }

    /**
     * Its null initializer runs when the activity is constructed, before onCreate assigns the
     * task, so it does not overwrite that assignment; it stays non-null only while the task is
     * pending.
     */
    private MovieImageTask pendingMovieTask = null;

}
