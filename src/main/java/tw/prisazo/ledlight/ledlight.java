/*
 * Records street-light replacement work in the field. Location updates feed a TM projection and a
 * grid-style pole serial, and an embedded WebView shows maps and status pages. For each site the
 * user takes one locating photo and three construction photos; SaveNote writes a matching text
 * note, and SaveZip packs all five files into a timestamped zip and puts a copy in a rotating
 * daily backup folder. FtpTask uploads the zips, and a daily web registration check sets sysValid,
 * which gates photos, viewing and upload. State lives in activity fields; OPinx picks each
 * button's action, and loadSettings must run before setPath and ChkReg.
 */
package tw.prisazo.ledlight;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tw.prisazo.ledlight.analyzer.TextRecognitionActivity;

/**
 * The activity registers itself as a SensorEventListener, but its own sensor callbacks at the end
 * are empty. Orientation is tracked by the separate acc_listener field instead.
 */
public class ledlight extends Activity implements SensorEventListener {
    /**
     * Offsets added to Menu.FIRST, which is 1, so the edit, about and exit items get item ids 1, 2
     * and 3. onOptionsItemSelected matches on the same sums.
     */
    private  static  final  int MANU01 = 0;
    private  static  final  int MANU02 = 1;
    private  static  final  int MANU03 = 2;
    private  static  final  int MANU04 = 3;

    private static final  int GALLERY = 0;
    /**
     * Thirty seconds in milliseconds. isBetterLocation treats a fix more than this much newer than
     * the current best as better outright, and one more than this much older as worse outright.
     */
    private static  final  int CHECK_INTERVAL = 1000 * 30;
    private static final String MY_AD_UNIT_ID ="YOUR_AD_UNIT_ID";

    int screenHeight,screenWidth;
    /**
     * Produces the timestamp that SaveNote writes as the second line of every site note, for
     * example "yyyy/MM/dd,HH:mm:ss" filled in with the current time.
     */
    public static final SimpleDateFormat DATE_TIME_FORMAT =
            new SimpleDateFormat("yyyy/MM/dd,HH:mm:ss");
    /**
     * Compact timestamp used three ways: in zip file names in SaveZip, as a cache-busting query in
     * showURL, and, cut to its first eight characters (yyyyMMdd), as the day key that ChkReg
     * compares with CopyDate and ValidDate.
     */
    public static final SimpleDateFormat Zip_DATE_TIME =
            new SimpleDateFormat("yyyyMMdd_HHmmss");

    /**
     * Name of the SharedPreferences file. The string constants that follow are its keys; CopyDate
     * and backupInx are stored under literal keys instead.
     */
    public static final String SETTING_PREF = "SETTING_LedLight";

    public static final String USER = "User";
    public static final String ENGR = "Engr";
    public static final String LAMPSN = "LampSN";
    public static final String WATT = "Watt";
    public static final String Valid_Date="ValidDate";
    public static final String SN = "Sn";
    public static final String LONX = "LonX";
    public static final String LATX = "LatX";
    public static final String VALID_CNT = "Valid_Cnt";
    public static final String HOST="HOST" ;
    public static final String XDB="XDB"  ;
    public static final String PHONEX ="Phone";
    public static final String PIDX ="PIDX";
    public static final String LINENUMBER ="lineNumber";
    /**
     * Request code for the text-recognition activity. The other request codes are literals: 0 is
     * the locating photo, 1 to 3 are the construction photos, 4 is the WebView file chooser, 5 is
     * the lamp QR scan, 6 is the tag QR scan and 13 is the backup file pick. launchGPSOptions also
     * uses 0.
     */
    static final int NEW_TEXT_RECOGNITION_REQUEST_CODE = 21;
    int inxOCR;
    String OCRvalue;
    String xRCV;
    Button button01,button02,button03,button04 ,btnTAG;
    /**
     * These defaults are replaced in loadSettings by saved preferences. PID and xDBname become
     * empty strings there until a successful registration stores real values.
     */
    String PID = "示範科技";
    String xDBname = "ledlight";
    public SharedPreferences settings;
    String ValidDate = "";
    String CopyDate = "";
    String imei = "";
    String myMAC = "";
    String myID = "";
    String User = "" ;
    String Watt = "100";
    String Engr = "彰化縣";
    String LampSN = "LM2016001";
    String EngrX = "水銀路燈落日計畫工程";
    String xDate = "";
    public String format;
    String zipPath = "";
    String bkPath ="";
    String jpgPath = "";
    String jpg_Path = "";
    String txtFile = "";
    String tmpGPS = "";
    String lineNumber = "";
    /**
     * Set to 1 when a batch FTP upload is started from the upload dialog and reset to 0 by
     * MyTransferListener.completed once all files are done. completed() aborts the transfer when
     * it finds the value 2.
     */
    int Uploading = 0;
    /**
     * totalFiles is the number of .zip files in zipPath, shown on button02 as 上傳(n). uploadOK
     * counts the uploads finished in the current batch and is compared with totalFiles to decide
     * when the batch is complete.
     */
    int totalFiles=0;
    int uploadCount=0;
    long uploadSize=0;
    int uploadOK=0;
    /**
     * Tells HttpAsyncTask.onPostExecute how to read its JSON reply: 1 is registration, 2 is an SID
     * tag lookup and 3 is an slsn tag lookup. It must be set before execute is called, because the
     * reply is interpreted with whatever value the field holds when it arrives.
     */
    int webInx = 0;
    /**
     * Set to 1 by ErrPage and to 0 by getURL when a network is available. While it is 1, the
     * location listener skips reverse geocoding.
     */
    int weberr = 0;
    int selinx = 0;
    int fileOK = 0;
    /**
     * Backup zips go into numbered subfolders 1 to backupMax under zipPath. ChkReg advances
     * backupInx once per calendar day, and after 7 the next day wraps back to 1.
     */
    int backupMax=7;
    int backupInx=0;
    /**
     * Text of the last QR scan after spaces and line breaks are removed. It is reused as a scratch
     * value by the tag-scan branch.
     */
    public String contents = "";
    ImageView ImageView;
    /**
     * Default coordinates used until loadSettings restores the last saved position or the first
     * location fix arrives.
     */
    double lonX = 121.54061094; //經度 E
    double latX = 25.00404171; //緯度 N
    public String picFile = "";
    FTPClient client = null ;
    boolean WebBusy = false;
    private SensorManager sensorManager;
    double altX = 0;
    String strSN = "B6733BA4401";
    String strLatLon = "";
    String strAddr = "";
    String GPS_SN;
    String GPS_Addr="";
    String GPS_LatLon="";
    String GPS_Acc="99.0";
    String WebURL;
    String zipFile = "";
    String Phone = "";
    String AppName = "施工日誌";
    /**
     * Photo flags for the current site: index 0 is the locating photo and indexes 1 to 3 are
     * before, during and after construction. A flag is set to 1 when that photo is saved; SaveZip
     * and the request-3 result require all four to be set. OPinit clears them.
     */
    int[] Camera = {0, 0, 0, 0};
    String Btn_Title = "";
    int Upload_Inx = 0;
    int Upload_DB = 0;
    /**
     * Set by showLocation when a fix has been displayed and cleared by btnView before it loads the
     * report page.
     */
    public boolean GPSok = false;
    /**
     * When true, location callbacks stop updating the coordinates and address, so the site stays
     * fixed during photo work. It is set when the locating photo starts or a note is resumed, and
     * cleared by OPinit.
     */
    boolean AddrOK = false;
    /**
     * True once the registration check passes for today. It gates the locating photo, the web
     * report and uploading; when it is false those actions show the authorization dialog (InputBox
     * 12).
     */
    boolean sysValid = false;
    String tmp = "";
    /**
     * A null listener means it is not registered. onResume uses this to decide whether to call
     * registerLocationListener again.
     */
    private LocationListener gpsListener = null;
    private LocationListener networkListner = null;
    /**
     * Best fix so far. It is replaced only when isBetterLocation prefers the new fix, or on the
     * first fix.
     */
    Location currentLocation;
    private LocationManager mLocationManager;
    EditText etLampSN;
    EditText etWatt;
    EditText etNumber;
    EditText etTAG;
    EditText et;
    TextView TValt;
    /**
     * Counts consecutive fixes whose pole serial, or truncated latitude, differs from the stored
     * baseline. showLocation uses it to reload the map only after the change persists.
     */
    int SNerr = 0;
    int GPS1st = 0;
    /**
     * Selects what the four buttons do. 0 is the location page set by OPinit, 1 means the locating
     * photo has been taken, and 2 is the construction-photo page set by ShowPage.
     */
    int OPinx = 0;
    /**
     * Server host name. loadSettings replaces it with the saved host and copies it into FTP_HOST,
     * so uploads and the web pages use the same server.
     */
    String Host="www.ledlight.example" ;
    String FTP_HOST = "www.ledlight.example";
    String FTP_USER = "YOUR_FTP_USER";
    String FTP_PASS = "YOUR_FTP_PASSWORD";
    /**
     * Base URLs completed at run time. loadSettings rebuilds UploadDB and UploadURI for the saved
     * Host; onCreate then appends the device id to UploadDB and Apply and builds RegURL from
     * Reg_URL. A scanned tag URL is appended to ledNumber or ledNumberTN before the lookup is
     * requested.
     */
    String UploadDB = "http://www.ledlight.example/ledweb/DBUpload.ashx?PID=LedLight&imei=";
    String UploadURI = "http://www.ledlight.example/ledweb/QRUpload.aspx?";
    String Reg_URL = "http://www.ledlight.example/MxWeb/MxRegID.ashx?PID=LedLight&imei=";
    String RegURL = "http://www.ledlight.example/MxWeb/MxRegID.ashx?PID=LedLight&imei=";
    String Apply = "http://www.ledlight.example/MxWeb/apply.ashx?PID=LedLight&imei=";
    String ledNumber = "http://www.ledlight.example/ledweb/ledNumber.ashx?URL=";
    String ledNumberTN = "http://www.ledlight.example/leotek/led_Number.ashx?URL=";
    String xNote = "";
    TextView mTextView01,mTextView02,mTV001;
    TextView mTextViewSN;
    /**
     * This view also carries data: getURL reads its text as the address to load, so setting its
     * text chooses the next page getURL shows.
     */
    TextView textView5 ; // web html page
    TextView txtGPSacc;
    WebView WebView ;
    CheckBox chkPIC;
    Uri uri ;
    Button btnSN;Button scanQR;
    /**
     * Shared between ChooseDate and SelList. ChooseDate stores the chosen backup folder in
     * Sel_Path, and the SelList click handler builds the file path from it and from Sel_List.
     */
    String[] Sel_List;
    String Sel_Path;
    static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    File tmpFile;
    String SDCARD = "/sdcard/_MuseZIP";
    WebView myBrowser;
    int xHeight = 0;
    String myVerName = "1.0.0";
    /**
     * Set to 1 by acc_listener when the device is held upright. SaveFile rotates a landscape
     * bitmap by 90 degrees when this is 1.
     */
    int phonedirect = 0;
    boolean needRotation = false;
    /**
     * Pending WebView file-input callback stored by openFileChooser and answered in
     * onActivityResult under request code 4.
     */
    private ValueCallback<Uri> mUploadMessage;
    Bitmap bm = null;

    /**
     * Reads the orientation sensor, whose values[1] is pitch and values[2] is roll in degrees. For
     * example, pitch -80 and roll 3 give phonedirect = 1; pitch 2 or roll 40 give 0.
     */
    private SensorEventListener acc_listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // 依感測值判斷手機方向
            if (Math.abs(event.values[1]) >= 5 && Math.abs(event.values[2]) <= 10)
                phonedirect = 1;
            else
                phonedirect = 0;}

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {    }
    };


    /**
     * Returns the hardware address of the interface named wlan0 as lowercase hex with no
     * separators. It returns an empty string if no such interface exists, if it has no address, or
     * if enumeration throws.
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0"))
                    continue;
                // Returns immediately instead of looking further, because only one interface name
                // can match.
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }
                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two hex digits. Formatter treats a Byte as 8-bit unsigned
                    // for %x, so bytes 0x0A and 0xF3 give "0af3".
                    res1.append(String.format("%02x", b));
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        return "";
    }
    /**
     * Returns Settings.Secure.ANDROID_ID, or an empty string for a null context or an empty value.
     * onCreate uses it as the device id when no telephony id is available.
     */
    public static String getAndroidId(Context context) {
        if (context == null) {return "";}
        String ANDROID_ID = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
        if (!TextUtils.isEmpty(ANDROID_ID)) { return ANDROID_ID;}
        return "";
    }

    /**
     * Builds the UI and starts location updates. It resolves the device id, builds the
     * registration URL and runs the daily check. On first run it asks for user details; otherwise
     * it shows the map for the saved position and offers to resume unfinished work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView, so this call comes first.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.main);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The orientation listener stays registered for the life of the activity and is removed in
        // onDestroy.
        sensorManager.registerListener(acc_listener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), sensorManager.SENSOR_DELAY_NORMAL);
        Display display   = getWindowManager().getDefaultDisplay();
        // A fixed 25 pixels is subtracted from the height. xHeight becomes 1 when the screen is
        // taller than wide.
        screenHeight = display.getHeight()-25 ;
        screenWidth = display.getWidth();
        if (screenHeight>screenWidth) xHeight = 1;
        etLampSN = (EditText) findViewById(R.id.etLampSN);
        etWatt = (EditText) findViewById(R.id.etWatt);
        etTAG = (EditText) findViewById(R.id.etTAG);
        etNumber = (EditText) findViewById(R.id.etNumber);
        ImageView = (ImageView) findViewById(R.id.imageView1);
        et = (EditText) findViewById(R.id.editText1);
        etWatt.setTextColor(Color.BLUE);
        etTAG.setTextColor(Color.BLUE);
        etNumber.setVisibility(View.GONE);
        etTAG.setVisibility(View.GONE);
        // loadSettings must run before LampSN and Watt are copied into the edit fields below and
        // before setPath, because both depend on saved values such as xDBname.
        loadSettings();
        // Every camera request writes its full-size shot to this one file. SaveFile then copies or
        // scales it into a file named after the site and slot, so each new photo overwrites the
        // previous temporary one.
        tmpFile = new File("/sdcard/_MuseJPG/ledlight.jpg");
// TextView --------------------------------------------
        mTextView01 = (TextView) findViewById(R.id.TextView1);
        mTextView02 = (TextView) findViewById(R.id.TextView2);
        TValt = (TextView) findViewById(R.id.TextView3);
        TValt.setVisibility(View.VISIBLE);
        mTextViewSN = (TextView) findViewById(R.id.TextViewSN);
        txtGPSacc  = (TextView) findViewById(R.id.txtGPSacc);
        chkPIC  = (CheckBox) findViewById(R.id.chkPIC);
        chkPIC.setVisibility(View.GONE);
        mTextView01.setTextSize(20);
        mTextView02.setTextSize(20);
        txtGPSacc.setTextSize(16);
        TValt.setTextSize(18);
        etLampSN.setText(LampSN.toString());
        etWatt.setText(Watt.toString());
        try {
            // Any failure while reaching the location service or registering listeners is reported
            // as "NO GPS" rather than stopping start-up.
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                buildAlertMessageNoGps();
            }
            // Passing 1 registers both the network and the GPS listener.
            registerLocationListener(1);
        } catch (Exception e) {
            MessageBox("無 GPS !", 0);
            TValt.setText("NO GPS !");
        }
        try {
            myVerName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The title starts in the "authorizing" state; ChkReg or the registration reply changes it
        // to authorized or unauthorized.
        AppName = "施工日誌 - " + myVerName.toString()+"<授權中>";
        setTitle(AppName);
        btnSN = (Button) findViewById(R.id.btnSN);
        btnSN.setTextSize(18);
        button01 = (Button) findViewById(R.id.btn01);
        button01.setTextSize(20);
        button02 = (Button) findViewById(R.id.btn02);
        button02.setTextSize(20);
        button03 = (Button) findViewById(R.id.btn03);
        button03.setTextSize(20);
        button03.setVisibility((View.VISIBLE));
        button04 = (Button) findViewById(R.id.btn04);
        button04.setTextSize(20);
        button04.setVisibility(View.INVISIBLE);
        scanQR = (Button) findViewById(R.id.scanQR);
        scanQR.setTextSize(20);
        scanQR.setVisibility(View.INVISIBLE);
        btnTAG = (Button) findViewById(R.id.btnTAG);
        btnTAG.setTextSize(20);
        btnTAG.setVisibility(View.GONE);
        etTAG.setVisibility(View.GONE);
        etNumber.setVisibility(View.GONE);
        etLampSN.setVisibility(View.GONE);
        etWatt.setVisibility(View.GONE);
        myBrowser = (WebView) findViewById(R.id.mybrowser);
        WebSettings webSettings = myBrowser.getSettings();
        webSettings.setSupportZoom(true);//可設定可否縮放
        webSettings.setBuiltInZoomControls(true);//可設定可否使用縮放機制
        webSettings.setJavaScriptEnabled(true);
        // Loads the address that loadSettings put in textView5, using the full WebView client from
        // webview_client(1).
        getURL();
        // setPath reads xDBname and backupInx, so it must follow loadSettings.
        setPath();
        myMAC = getMacAddr();
        myID = getAndroidId(this);
        // Devices without a phone radio use ANDROID_ID as the device id. On phones, any exception
        // from getDeviceId, such as a missing permission, also falls back to ANDROID_ID.
        TelephonyManager mTelMag = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelMag.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            imei = myID;
        } else {
            TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            try {
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
                imei = mTelephonyMgr.getDeviceId();
            } catch (Exception EX) {
                imei = myID;
            }
        }

        try {
            // An empty telephony id is replaced as well, so the registration and upload URLs
            // always carry some device id string.
            if (TextUtils.isEmpty(imei)) {imei  = myID;}
            // RegURL sends the device id, the phone number and the user name. It is built only
            // after the id is resolved and loadSettings has restored lineNumber and User.
            RegURL = Reg_URL.toString() + imei + "&Phone=" + lineNumber.toString()+"&UID=" + User.toString();
            Apply = Apply.toString() + imei ;
            UploadDB = UploadDB.toString() + imei ;
            // Rotates the daily backup folder and either confirms today's authorization or asks
            // the registration service.
            ChkReg();
        } catch (Exception e) {
            MessageBox("Err =" + e.toString(), 0);
        }

        setTitle(AppName);
        // Shows the number of zips waiting in zipPath on the upload button.
        totalFiles = getZipFileCnt(zipPath.toString());
        button02.setText("上傳("+totalFiles+")");
        get_URL();

        // An empty saved user name means first run. A default name is set, and the phone, region
        // and name dialogs are shown. Each show() stacks a new window, so the name dialog
        // (InputBox 0), shown last, is answered first.
        if (User.equals(""))
        {
            User = "User1";
            InputBox(2); InputBox(10); InputBox(0);
        }
        else
        {
            // Otherwise the map is opened at the last saved coordinates, and chkNotYet looks for a
            // note left from an unfinished site.
            WebURL = "http://map.ledlight.example/MuseDoc/musemap.asp?N="+latX+"&E="+lonX + "&T=0&Z=17";
            textView5.setText(WebURL.toString());
            getURL();
            chkNotYet();
        }

    }

    /**
     * Creates the base JPEG and ZIP folders. If xDBname names a direct child of both base folders,
     * it switches to per-project folders. For example, xDBname "ledlight" gives zipPath
     * "/sdcard/_MuseZIP/ledlight/" and bkPath ".../ledlight/3/" when backupInx is 3. It finishes
     * the activity when a needed folder cannot be created.
     */
    void setPath()
    {
        try{
            jpgPath = "/sdcard/_MuseJPG/";
            File curDir = new File(jpgPath.toString());
            if (!curDir.isDirectory()) {
                if(!curDir.mkdirs()){
                    Log.e("ledlight", "Create dir in sdcard failed");
                    MessageBox("記憶卡錯誤(0) !", 0);
                    finish();
                }
            }
            zipPath = "/sdcard/_MuseZIP/";
            curDir = new File(zipPath.toString());
            if (!curDir.isDirectory()){
                if(!curDir.mkdirs()){
                    Log.e("ledlight", "Create dir in sdcard failed");
                    MessageBox("記憶卡錯誤(1) !", 0);
                    finish();
                }}
            // isInsideDir is checked against both base folders, so names such as "../x" or an
            // empty name keep the base paths instead of escaping them or collapsing onto them.
            if (!xDBname.equals("") && isInsideDir("/sdcard/_MuseZIP/", xDBname)
                    && isInsideDir("/sdcard/_MuseJPG/", xDBname)){
                prjBTN(xDBname.toString().toLowerCase());
                zipPath = "/sdcard/_MuseZIP/"+xDBname.toString()+"/";
                jpgPath = "/sdcard/_MuseJPG/"+xDBname.toString()+"/";
                curDir = new File(zipPath.toString());
                if (!curDir.isDirectory()){
                    if(!curDir.mkdirs()){
                        Log.e("ledlight", "Create dir in sdcard failed");
                        MessageBox("記憶卡錯誤(2) !", 0);
                        finish();
                    }}
                curDir = new File(jpgPath.toString());
                if (!curDir.isDirectory()){
                    if(!curDir.mkdirs()){
                        Log.e("ledlight", "Create dir in sdcard failed");
                    }}
                // Path relative to the external storage root. SaveFile, ChgFile and SelFile prefix
                // it with Environment.getExternalStorageDirectory() to build photo file names.
                jpg_Path = "/_MuseJPG/"+xDBname.toString()+"/";
                // Today's backup slot. SaveZip copies each new zip here, so the folder must exist
                // before the first zip is saved.
                bkPath = zipPath.toString()+String.valueOf(backupInx)+"/";
                curDir = new File(bkPath);
                if (!curDir.isDirectory()){
                    if(!curDir.mkdirs()){ MessageBox("記憶卡錯誤(2) !", 0); finish();}
                }
            }

        }
        catch (Exception  e){ MessageBox("Err!"+e.toString(), 0);  }
        // Recounts the zips after the folder switch so button02 shows the count for the project
        // folder.
        totalFiles = getZipFileCnt(zipPath.toString()); button02.setText("上傳("+totalFiles+")");
    }


    /**
     * Resolves both paths canonically and requires the child to lie strictly below the base. For
     * example, base "/sdcard/_MuseZIP/" with name "abc" passes, while "../abc" or "" fails because
     * the result either leaves the base or equals it without a trailing separator. I/O errors
     * count as outside.
     */
    private static boolean isInsideDir(String base, String name) {
        try {
            File dir = new File(base).getCanonicalFile();
            File child = new File(dir, name).getCanonicalFile();
            return child.getPath().startsWith(dir.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Static availability check used by getURL. It returns false when the connectivity service or
     * the active network is missing; isConnected, by contrast, checks isConnected on the active
     * network.
     */
    public static boolean isNetwork(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn == null) return false;
        NetworkInfo networkinfo = conn.getActiveNetworkInfo();
        if (networkinfo == null) return false;
        return networkinfo.isAvailable();
    }




    /**
     * Maps a lower-cased project database name to the project title shown in dialogs. An unknown
     * name leaves Btn_Title as it was.
     */
    void prjBTN(String xDBx)
    {
        if (xDBx.toString().equals("leotektyc"))
        {
            Btn_Title = "桃園市";
        }
        else if (xDBx.toString().equals("led8669tc"))
        {
            Btn_Title = "彰化縣";
        }
        else if (xDBx.toString().equals("leotektc"))
        {
            Btn_Title = "台中市";
        }
        else if (xDBx.toString().equals("leotechy"))
        {
            Btn_Title = "嘉義縣";
        }
        else if (xDBx.toString().equals("leotepch"))
        {
            Btn_Title = "屏東縣";
        }
        else if (xDBx.toString().equals("ledlight"))
        {
            Btn_Title = "示範";
        }
    }

    /**
     * Looks in jpgPath for a .txt note left by an unfinished site. The first one found is stored
     * in txtFile and the resume dialog (InputBox 7) is shown; later notes are not considered in
     * the same call.
     */
    void chkNotYet()
    {
        File curDir = new File(jpgPath);
        File files[] = curDir.listFiles();
        for(File f : files)
        {
            String xFile = f.getName();
            if (xFile.endsWith(".txt"))
            {
                try {
                    txtFile = xFile.toString();
                    InputBox(7);
                    return;
                } catch (Exception e) {
                    Toast.makeText(getBaseContext(), "delete error" + e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Points bkPath at backup slot xInx, creates it if missing and deletes any .zip files already
     * in it. A slot reused after seven days therefore starts empty.
     */
    void newBackupPath(int xInx)
    {
        bkPath = zipPath.toString()+String.valueOf(xInx)+"/";
        File curDir = new File(bkPath.toString());
        if (!curDir.isDirectory()) { curDir.mkdirs();}
        killFiles(bkPath.toString(),0);
    }

    /**
     * Runs once per start. On a new calendar day it advances and persists the backup slot. If
     * ValidDate equals today it marks the app authorized locally; otherwise it clears the stored
     * ValidDate and asks the registration service, whose reply is handled with webInx 1.
     */
    void ChkReg()
    {
        Date now = new Date();
        xDate = Zip_DATE_TIME.format(now);
        // Keeps the yyyyMMdd prefix, so each comparison below works per calendar day.
        xDate = xDate.substring(0,8);
        try {
            if (!xDate.equals(CopyDate.toString())){
                CopyDate = xDate.toString();
                backupInx++;
                // For example, a new day with backupInx 7 gives 8, which exceeds backupMax and
                // wraps to 1. Slot 1 is then emptied by newBackupPath.
                if (backupInx>backupMax) backupInx=1;
                settings = getSharedPreferences(SETTING_PREF, 0);
                settings.edit().putString("CopyDate", CopyDate).putInt("backupInx", backupInx).commit();
                newBackupPath(backupInx);
            }
            // A matching date means registration already succeeded today, so no network call is
            // made.
            if (xDate.equals(ValidDate.toString()))
            {
                sysValid = true;
                AppName = "施工日誌 - " + myVerName.toString()+ "<已授權>";
                setTitle(AppName);
            }
            else
            {
                Toast.makeText(getApplicationContext(), "<授權中>", Toast.LENGTH_LONG).show();
                settings = getSharedPreferences(SETTING_PREF, 0);
                // Clearing ValidDate first means that if the request fails, the next start asks
                // again.
                settings.edit().putString("ValidDate", "").commit();
                // webInx must be set before execute, because onPostExecute reads it to choose the
                // registration branch.
                webInx =1;
                isConnected();
                new HttpAsyncTask().execute(RegURL);
            }
        }
        catch (Exception e) {
            ErrPage();
        }
    }

    /**
     * Starts a QR scan through the SCAN intent action; the result comes back as request 5 and
     * fills the lamp serial and wattage fields.
     */
    public void scanQR(View v){
        Intent intent = new Intent(ACTION_SCAN);
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        startActivityForResult(intent, 5);
    }

    /**
     * Same scan as scanQR, but under request 6. That result fills the tag field and may start a
     * pole-number lookup.
     */
    public void btnTAG(View v) {
        Intent intent = new Intent(ACTION_SCAN);
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        startActivityForResult(intent, 6);
    }

    public boolean isConnected(){
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
            return true;
        else
            return false;
    }

    /**
     * Performs a blocking HTTP GET, so it must run off the UI thread, as HttpAsyncTask does. It
     * returns the body on status 200, "Err=" plus the status code otherwise, and an empty string
     * if the request throws.
     */
    public static String GET(String url){
        String result = "";
        try {
            // create HttpClient
            HttpClient httpclient = new DefaultHttpClient();
            // make GET request to the given URL
            HttpResponse httpResponse = httpclient.execute(new HttpGet(url));
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                result =  EntityUtils.toString(httpResponse.getEntity());}
            else {result = "Err="+ httpResponse.getStatusLine().getStatusCode()  ;}
        } catch (Exception e) {
            Log.d("InputStream", e.getLocalizedMessage());
        }
        return result;
    }




    /**
     * Runs GET in the background and parses the reply as JSON on the UI thread. webInx decides
     * which keys are read and which fields are updated.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            return GET(urls[0]);
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            try {
                // Neither an empty result from a failed request nor an "Err=..." string is valid
                // JSON, so both end in the JSONException branch and show ErrPage.
                JSONObject jsonPara = new JSONObject(result.toString());
                if(webInx==1)
                {
                    // A Phone value containing '@' is the server's sign of a valid registration.
                    // Any other value leaves sysValid as it was and gives the unauthorized title
                    // unless sysValid was already true.
                    Phone = jsonPara.getString("Phone");
                    // Every '#' in the returned phone value is replaced with 'p' before it is
                    // stored.
                    Phone = Phone.replace("#","p");
                    if (Phone.indexOf("@")>=0)
                    {
                        sysValid = true;
                        PID = jsonPara.getString("Company");
                        xDBname= jsonPara.getString("DBname");
                        Host = jsonPara.getString("Host");
                        // ValidDate takes the day key that ChkReg computed, which marks today as
                        // authorized for later starts.
                        ValidDate= xDate.toString();
                        settings = getSharedPreferences(SETTING_PREF, 0);
                        settings.edit().putString("Phone", Phone.toString())
                                .putString("PIDX", PID.toString())
                                .putString("XDB",xDBname.toString())
                                .putString("HOST",Host.toString())
                                .putString("ValidDate", ValidDate.toString())
                                .commit();
                        // Reloading settings and then rerunning setPath applies the new host and
                        // project folder at once. prjBTN then sets the project title.
                        loadSettings();
                        setPath();
                        prjBTN(xDBname.toString().toLowerCase());
                    }
                    if (sysValid) {AppName = "施工日誌 - " + myVerName.toString()+ "<已授權>"; }
                    else {AppName = "施工日誌 - " + myVerName.toString()+ "<未授權>";}
                    setTitle(AppName);
                }
                else if (webInx==2)
                {
                    Phone = jsonPara.getString("rtn");
                    // For example, rtn "SLSN=12345" is split on '=' and "12345" goes into the
                    // pole-number field; replies without "SLSN=" change nothing.
                    if (Phone.indexOf("SLSN=") >=0){
                        String[] p = Phone.split("=");
                        etNumber.setText(p[1].toString());
                    }

                }
                else if (webInx==3) {
                    Phone = jsonPara.getString("rtn");
                    // An rtn of "xxx" leaves the pole-number field untouched; any other value is
                    // copied into it.
                    if (Phone.toString().equals("xxx")){}
                    else{
                        etNumber.setText(Phone.toString()) ;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ErrPage();
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, Menu.FIRST + MANU01, 0, "修改").setShortcut('1', 'm').setIcon(R.drawable.file_edit);
        menu.add(0, Menu.FIRST + MANU02, 0, "關於").setShortcut('2', 'a').setIcon(R.drawable.icon);
        menu.add(0, Menu.FIRST + MANU03, 0, "離開").setShortcut('3', 'q').setIcon(R.drawable.exit);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items outside group 0 go to the default handling. Within group 0 the item id selects the
        // action.
        if (menuItem.getGroupId() != 0)
            return super.onOptionsItemSelected(menuItem);
        switch (menuItem.getItemId()) {
            // An item with id 0 shows the local upload-links page.
            case 0:
                XUpload();
                break;
            case Menu.FIRST + MANU01:
                // Shows the phone, region and name dialogs, stacked so the name dialog appears on
                // top.
                InputBox(2);
                InputBox(10);
                InputBox(0);
                break;
            case Menu.FIRST + MANU02:
                // Opening About also clears the stored ValidDate, so the next start asks the
                // registration service again.
                settings = getSharedPreferences(SETTING_PREF, 0);
                settings.edit().putString("ValidDate", "").commit();
                String vmsg = "專案="+Btn_Title.toString()+ " , " + String.valueOf(backupInx) + "\n姓名="+User.toString()+"\n地區=" +Engr.toString()+
                        "\n手機="+lineNumber.toString()+"\nimei="+imei+
                        "\nmac="+myMAC+
                        "\nID="+myID;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("施工日誌 - " + myVerName.toString());
                String vState;
                if (sysValid)
                {vState = "<已授權>" + "\n";}
                else
                {vState = "<未授權>" + "\n";}
                builder.setMessage(vState+
                        "本系統最主要的目的是路燈更新裝設時，將施工前、施工中、施工後照片上傳"+
                        "\n整合【示範圖文】雲端主機\n"+
                        vmsg.toString()
                );
                builder.setPositiveButton("OK", null);
                builder.show();
                break;
            case Menu.FIRST + MANU03:
                finish();
                break;
        }
        return true;
    }

    /**
     * Uploads one file synchronously over FTP on port 21, reporting through MyTransferListener.
     * Every failure is shown as a toast rather than thrown, and the client is stored in the client
     * field so the listener can abort the transfer.
     */
    public void uploadFile(File f) {
        // Records the stage for the FTPException message: 1 during login, 2 after login and 3 once
        // binary mode is set.
        int k = 2;
        client  = new FTPClient() ;
        try {
            client.connect(FTP_HOST, 21);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(), "err=" + e.toString(),
                    Toast.LENGTH_LONG).show();
        }
        try {
            if (!client.isConnected()) {
                Toast.makeText(getBaseContext(), "not connect",
                        Toast.LENGTH_LONG).show();
            } else {
                k = 1;
                client.login(FTP_USER, FTP_PASS);
                k = 2;
                if (!client.isAuthenticated()) {
                    Toast.makeText(getBaseContext(), "not isAuthenticated",
                            Toast.LENGTH_LONG).show();
                }
                else {
                    // Set binary mode.
                    client.setType(FTPClient.TYPE_BINARY);
                    k = 3;
                    // mkdirs both creates the project folder and, through its changeDirectory
                    // calls, leaves the session inside it, so the upload that follows lands there.
                    // A failure there is only logged and the upload still runs.
                    try {mkdirs(client, xDBname.toString() + "/");}
                    catch (Exception e) { e.printStackTrace();}
                    client.upload(f,new MyTransferListener());
                    client.logout();

                }
            }
        }
        catch (IOException e) {
            e.printStackTrace(); Toast.makeText(getBaseContext(), "IOException" + e.toString(),  Toast.LENGTH_LONG).show();
        } catch (FTPIllegalReplyException e) {
            e.printStackTrace(); Toast.makeText(getBaseContext(), "FTPIllegal" + e.toString(), Toast.LENGTH_LONG).show();
        } catch (FTPException e) {
            e.printStackTrace(); Toast.makeText(getBaseContext(), "err=" + Integer.toString(k) + "." + e.toString(),      Toast.LENGTH_LONG).show();
        } catch (FTPAbortedException e) {
            e.printStackTrace(); Toast.makeText(getBaseContext(), "FTPAborted" + e.toString(), Toast.LENGTH_LONG).show();
        } catch (FTPDataTransferException e) {
            e.printStackTrace();  Toast.makeText(getBaseContext(), "FTPDataTransfer" + e.toString(), Toast.LENGTH_LONG).show();
        }
        try {
            // Runs after success and after caught failures alike; disconnect(true) sends QUIT
            // before closing.
            client.disconnect(true);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(), "err=" + e.toString(),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Walks the path one segment at a time, entering each directory and creating it first when it
     * cannot be entered. For "ledlight/" the only segment gives p = "ledlight/". Doubled slashes
     * are collapsed first.
     */
    private void mkdirs(FTPClient f, String path) throws Exception {
        if (path == null || path == "") {
            return;
        }
        String p = "";
        path = path.replace("//", "/");
        String[] pathArray = path.split("/");
        for (int i = 0; i < pathArray.length; i++) {
            p += pathArray[i] + "/";
            if (!isDirExist(f, p)) {
                f.createDirectory(p);f.changeDirectory(p);
            }
        }
    }
    /**
     * A directory counts as existing if the server lets the session change into it. The session's
     * working directory therefore moves as a side effect.
     */
    private static boolean isDirExist(FTPClient f, String dirName) {
        boolean isdir = false;
        try {f.changeDirectory(dirName);  isdir = true;} catch (Exception e) {isdir = false;}
        return isdir;
    }

    /**
     * Deletes files in xPath by extension: 0 for .zip, 1 for .txt, 2 for .jpg. Any other code
     * gives an empty suffix, which every name ends with, so all files in the folder are deleted.
     */
    void killFiles(String xPath,int xChk) //0: *.zip 1: *.txt 2: *.jpg
    {
        String xFile="";
        String chkPoint="";
        switch (xChk)
        {
            case 1:
                chkPoint=".txt";
                break;
            case 2:
                chkPoint=".jpg";
                break;
            case 0:
                chkPoint=".zip";
                break;
            default:
                chkPoint="";
                break;
        }
        File curDir = new File(xPath);
        File files[] = curDir.listFiles();
        for(File f : files)
        {
            xFile = f.getName();
            if (xFile.endsWith(chkPoint))
            {
                try{
                    // The file is rebuilt from xPath plus its name, so xPath must end with a
                    // separator. The callers pass jpgPath, zipPath or bkPath, all of which end in
                    // "/".
                    f = new File(xPath.toString()+xFile.toString());
                    f.delete();
                }
                catch (Exception e) {
                    Toast.makeText(getBaseContext(), "delete error" + e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Builds a local HTML page with two links: the web upload page, carrying the database, company
     * and user as query parameters, and the project's report page on Host.
     */
    void XUpload()
    {
        String xURL = UploadURI +"DB="+xDBname.toString()+"&PID="+PID.toString()+"&User=" + User.toString();
        String DBURI = "http://"+Host+"/ledweb/"+xDBname.toString()+".asp?User="+ User.toString();
        // With no WebViewClient set, the WebView hands clicked links to the system rather than
        // loading them itself, so these links leave the app. Pages loaded through getURL keep
        // links inside the view.
        myBrowser.setWebViewClient(null);
        myBrowser.setBackgroundColor(Color.LTGRAY);
        String vHead ="";
        vHead += "<html>" + "<head>" + "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\"" +
                " />";
        vHead +="</head>";
        vHead += "<BODY style=\"height:100%;\" topMargin=0 background=\"file:///android_res/raw/bgnb1.jpg\" >";
        vHead += "<TABLE border=0 width=\"100%\">";
        vHead += "<TBODY>";
        vHead += "<br><br><br><br><font size=5>";
        vHead +="<TR>";
        vHead +="<center><a href=\""+ xURL +"\">上傳照片壓縮檔</a></center>";
        vHead += "<br>";
        vHead +="</TR>";
        vHead +="<TR>";
        vHead +="<center><a href=\""+ DBURI +"\">施工日誌記錄</a></center>";
        vHead += "<br>";
        vHead +="</TR>";
        vHead +="</font>";
        vHead +="</TBODY></TABLE></BODY>";
        vHead +="</html>";
        myBrowser.loadDataWithBaseURL("file://android_res/raw/", vHead, "text/html", "utf-8", "");

    }

    /**
     * Copies text through the older text-based ClipboardManager. It is used for the device id and
     * the authorization details.
     */
    @SuppressWarnings("deprecation")
    private void copyToClipboard(String message){
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(CLIPBOARD_SERVICE);
        clipboard.setText(message);
        Log.e("version", "1 version");
    }

    /**
     * Builds and shows one dialog selected by xInx; most cases edit a saved field or confirm an
     * action. Several calls in a row stack their dialogs, so the one shown last is answered first.
     * An unmatched xInx still shows an empty dialog.
     */
    void InputBox(int xInx)
    {
        final   EditText  etInput = new    EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (xInx){
            case 0: //Show First Page..
                String va = "";
                if (Btn_Title.toString().equals("")) builder.setTitle("請輸入上傳者名稱：");
                else
                {va = "專案="+Btn_Title.toString()+ " , " + String.valueOf(backupInx) + "\n"+"請輸入上傳者名稱：";builder.setTitle(va);}
                va  = "imei="+imei+"\n手機="  +lineNumber.toString() + "\n上傳者名稱 :" ;
                builder.setMessage(va);
                builder.setView(etInput);
                etInput.setText(User.toString());
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            tmp = etInput.getText().toString();
                            // An empty answer keeps the previous value. Line breaks are removed
                            // before saving, because the name is later written into note lines and
                            // URLs.
                            if (tmp.length()==0) {tmp = User.toString();}
                            User = tmp.toString().replaceAll("(\r\n|\r|\n|\n\r)","");
                            settings = getSharedPreferences(SETTING_PREF, 0);
                            settings.edit().putString("User",User.toString()).commit();
                        } catch (Exception e) {
                            Toast.makeText(null,"ERR:" +e.getLocalizedMessage(),Toast. LENGTH_LONG).show();
                        }
                    }
                });
                break;
            case 1: //Upload Image files
                // Counts the zips again right before the batch so the dialog and the completion
                // checks use the current number.
                totalFiles = getZipFileCnt(zipPath.toString());
                uploadOK=0;
                builder.setTitle("批次上傳檔案:");
                builder.setMessage("檔案數="+totalFiles );
                // With nothing to upload, only an OK button is offered; it restores the upload
                // button and the status text. The method returns early so the dialog is not shown
                // a second time at the end.
                if (totalFiles==0) {
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            button02.setText("上傳(0)");
                            TValt.setText(tmpGPS.toString());
                            button02.setVisibility(View.VISIBLE);
                            OPinit(1);
                        }
                    });
                    builder.show();
                    return;
                }
                builder.setPositiveButton("Ok",    new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            // Marks the batch as running and clears the upload counters before
                            // queuing the zips.
                            Uploading=1;
                            File curDir = new File(zipPath);
                            File files[] = curDir.listFiles();
                            String xFile="";
                            int k=0;
                            Upload_Inx = 0;
                            Upload_DB = 0;
                            // Queues one FtpTask per .zip, each given its own full path. zipFile
                            // and uploadCount hold only the values for the last zip queued.
                            for(File f : files)
                            {
                                xFile = f.getName();
                                if (xFile.endsWith(".zip"))
                                {
                                    k++;
                                    try{
                                        zipFile=xFile.toString();
                                        uploadCount=k;
                                        new FtpTask().execute(zipPath.toString()+zipFile.toString());
                                    }
                                    catch (Exception e) {
                                        Toast.makeText(getBaseContext(), "upload error"+e.toString(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            Toast.makeText(null,"ERR:" +e.getLocalizedMessage(),Toast. LENGTH_LONG).show();
                        }
                    }
                });
                // Declining restores the upload count, the saved status text and the location
                // page.
                builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        totalFiles = getZipFileCnt(zipPath.toString());
                        button02.setText("上傳("+totalFiles+")");
                        TValt.setText(tmpGPS.toString());
                        button02.setVisibility(View.VISIBLE);
                        OPinit(1);
                    }
                });
                break;
            case 2: //Input PhoneNumber..
                builder.setTitle("請輸入手機號碼");
                builder.setMessage("手機號碼:");
                builder.setView(etInput);
                etInput.setText(lineNumber.toString());
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            tmp = etInput.getText().toString();
                            if (tmp.length()==0)
                            {tmp = lineNumber.toString();}
                            lineNumber = tmp.toString().replaceAll("(\r\n|\r|\n|\n\r)","");
                            settings = getSharedPreferences(SETTING_PREF, 0);
                            settings.edit().putString("lineNumber",lineNumber.toString()).commit();
                        } catch (Exception e) {
                            Toast.makeText(null,"ERR:" +e.getLocalizedMessage(),Toast. LENGTH_LONG).show();
                        }
                    }
                });
                break;
            // Shown after a site zip is saved: one button starts the upload flow through
            // UploadZip, the other leaves the zip queued for later.
            case 6: //Upload Now?
                builder.setTitle("上傳照片:");
                builder.setMessage("是否現在上傳照片？");
                builder.setPositiveButton("現在上傳", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        UploadZip();
                    }
                });
                builder.setNegativeButton("下次上傳", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                break;
            // Offered when chkNotYet finds a leftover note. Yes reloads the note and photos with
            // ReadNote; No deletes every .txt and .jpg in jpgPath, which discards that site's
            // work.
            case 7: //Contine chkNotYet
                builder.setTitle("上次作業尚未完成：");
                builder.setMessage( "是否繼續？");
                builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ReadNote();
                    }
                });
                builder.setNegativeButton("否(刪除暫存檔)", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        killFiles(jpgPath.toString(),1);
                        killFiles(jpgPath.toString(),2);
                    }
                });
                break;

            // Confirms abandoning the current site's photos. Yes deletes the notes and photos in
            // jpgPath and returns to the location page.
            case 8://請確認檔案
                builder.setTitle("詢問：");
                builder.setMessage( "是否取消拍照作業？");
                builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        killFiles(jpgPath.toString(),1);
                        killFiles(jpgPath.toString(),2);
                        OPinit(1);
                    }
                });
                builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                break;
            // Clears the stored ValidDate and closes the app, so the next start's ChkReg sees no
            // valid date and registers again.
            case 9: //重新取得授權
                builder.setTitle("重新取得授權:");
                builder.setMessage("是否現在重新取得授權？\n(將關閉App)");
                builder.setPositiveButton("重新取得授權", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        settings = getSharedPreferences(SETTING_PREF, 0);
                        settings.edit().putString("ValidDate","").commit();
                        finish();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                break;
            // Edits the region name the same way as the user name. The value goes into every saved
            // note together with EngrX.
            case 10: //Input b Engr form.
                builder.setTitle("請輸入工程地區");
                builder.setMessage("工程地區 :");
                builder.setView(etInput);
                etInput.setText(Engr.toString());
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        try{
                            tmp = etInput.getText().toString();
                            if (tmp.length()==0)
                            {tmp = Engr.toString();}
                            Engr = tmp.toString().replaceAll("(\r\n|\r|\n|\n\r)","");
                            settings = getSharedPreferences(SETTING_PREF, 0);
                            settings.edit().putString("Engr",Engr.toString()).commit();
                        } catch (Exception e) {
                            Toast.makeText(null,"ERR:" +e.getLocalizedMessage(),Toast. LENGTH_LONG).show();
                        }
                    }
                });
                break;
            // The positive button shows a page with a store link for a file manager. The negative
            // button opens a generic content picker at today's backup folder, whose choice returns
            // under request 13 and is copied back into zipPath.
            case 11: //Install ES File Browser
                builder.setTitle("需安裝【ES檔案瀏覽器】");
                builder.setMessage( "是否下載安裝？");
                builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getCGMH("安裝【ES檔案瀏覽器】", "https://play.google.com/store/apps/details?id=com.estrongs.android.pop&hl=zh_TW");
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setDataAndType(Uri.fromFile(new File(bkPath.toString())), "file/*");
                        startActivityForResult(intent, 13);
                    }
                });
                break;
            // Shown wherever sysValid is false. It fills an editable box with the name, region,
            // phone and device id so the user can copy them to the clipboard and send them for
            // registration.
            case 12://請提供imei
                try {
                    builder.setTitle("請取得授權：");
                    builder.setMessage(  "請提供imei,手機號碼與姓名");
                    builder.setView(etInput);
                    String vx = "姓名="+User.toString()+"\n地區="+Engr.toString()+"\n手機="+lineNumber.toString()+ "\nimei="+imei;
                    etInput.setText(vx.toString());
                } catch (Exception e) {
                    Toast.makeText(null,"ERR:" +e.toString(),Toast. LENGTH_LONG).show();
                }
                builder.setPositiveButton("複製到剪貼簿", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        tmp = etInput.getText().toString();
                        copyToClipboard(tmp.toString());
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                break;
            default: break;
        }
        // Every case except the zero-file upload case reaches this single show call.
        builder.show();
    }

    // Ftp_Upload runs in FtpTask's background thread: a toast is shown on the UI thread.
    void ShowToast(final String xStr)
    {
        runOnUiThread(new Runnable() {
            public void run() { Toast.makeText(getBaseContext(), xStr, Toast.LENGTH_LONG).show(); }
        });
    }

    /**
     * Runs on an FtpTask background thread, so user messages go through ShowToast. It connects,
     * logs in, switches to binary mode, enters the project folder, uploads, and on success deletes
     * the local zip and increments uploadOK. It always returns null.
     */
    String  Ftp_Upload(String FN)
    {
        FTPClient client  = new FTPClient() ;
        try {client.connect(FTP_HOST,21);
            if (client.isConnected())
            {
                client.login(FTP_USER,FTP_PASS);
                if (client.isAuthenticated()){
                    client.setType(FTPClient.TYPE_BINARY);
                    // As in uploadFile, mkdirs leaves the session in the project folder before the
                    // upload.
                    try {mkdirs(client, xDBname.toString()+"/");}
                    catch (Exception e) {e.printStackTrace();}
                    File f = new File(FN);
                    client.upload(f);
                    client.logout();
                    client.disconnect(true);
                    // Deleting the local zip right after a successful upload keeps a later batch
                    // from sending it again. The increment that follows lets FtpTask decide when
                    // the batch is done.
                    f.delete();
                    uploadOK++;
                }
                else
                {ShowToast("not isAuthenticated");}
            }
            else
            {ShowToast("not connect");}
        }
        catch (IOException e) {
            e.printStackTrace(); ShowToast("IOException"+e.toString());
        } catch (FTPIllegalReplyException e) {
            e.printStackTrace();ShowToast("FTPIllegal"+e.toString());
        } catch (FTPException e) {
            e.printStackTrace();ShowToast("err="+ e.toString());
        } catch (FTPAbortedException e) {
            e.printStackTrace();ShowToast("FTPAborted" + e.toString());
        } catch (FTPDataTransferException e) {
            e.printStackTrace(); ShowToast("FTPDataTransfer"+e.toString());}
        catch (Exception e){ e.printStackTrace();}
        finally {
            // After an error the session may still be open; disconnect(false) closes it without
            // sending QUIT. On the success path it was already closed with QUIT.
            try {if (client.isConnected()) client.disconnect(false);} catch (Exception e) {}
        }
        return null;
    }

    /**
     * Counts the .zip files in a folder, the same count that getZipFileCnt produces.
     */
    int getZipFileList(String FileDir){
        File[] files = new File(FileDir).listFiles();
        int x  = 0;
        File file;
        for (int i = 0; i < files.length; i++) {
            file = files[i];
            if (file.getName().endsWith(".zip")) {
                x++;
            }
        }
        return x;
    }
    /**
     * Counts the names ending in ".zip" directly in xPath; subfolders such as the backup slots are
     * not searched.
     */
    int getZipFileCnt(String xPath) {
        int iCnt = 0;
        File curDir = new File(xPath);
        File files[] = curDir.listFiles();
        String xFile = "";
        for (File f : files) {
            xFile = f.getName();
            if (xFile.endsWith(".zip")) {
                iCnt++;
            }
        }
        return iCnt;
    }


    /**
     * Only shows a toast naming the camera function.
     */
    public void chkFile(View view)
    {
        Toast.makeText(getBaseContext(),"照相功能", Toast.LENGTH_LONG).show();
    }

    public void btnMdf(View view)
    {
        InputList();
    }

    /**
     * Opens the project's report page on Host for the current user with the current coordinates as
     * saddr. When unauthorized it shows the authorization dialog instead.
     */
    public void btnView(View view)
    {
        String vURL = "http://"+Host+"/ledweb/"+xDBname.toString()+".asp?User="+ User.toString()+"&saddr="+latX+","+lonX;
        if (!sysValid)
        { InputBox(12); }
        else {
            GPSok = false;
            myBrowser.setWebViewClient(null);
            myBrowser.loadUrl(vURL.toString());
        }

    }

    /**
     * On the location page it resets the pole-serial tracking and reloads the map. On the photo
     * page it saves the note and takes the before-construction photo (request 1).
     */
    public void btnCamera01(View view)
    {
        switch (OPinx)
        {
            case 0: //選定位置
                // Zeroing the baselines makes the next fixes count as changed, so SNerr starts
                // again and the map follows the new position.
                SNold = SNnew;
                SNold = 0;
                latXold = 0;
                GPS1st = 0;
                OPinit(0);
                WebURL = "http://map.ledlight.example/MuseDoc/musemap.asp?N="+latX+"&E="+lonX + "&T=0&Z=17";
                textView5.setText(WebURL.toString());
                getURL();
                break;
            case 1: // 原拍照照片;
                break;
            case 2: // 施工前
                // SaveNote runs before the camera opens so the note on disk matches the fields if
                // the activity is stopped while the camera is in front.
                SaveNote();
                try{
                    Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
                    // The authority must match the FileProvider declared for the app. The camera
                    // writes the full-size image to tmpFile through this content URI.
                    Uri photoUri = FileProvider.getUriForFile(ledlight.this,"tw.prisazo.ledlight.provider" , tmpFile);
                    i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(i, 1);
                }
                catch (Exception e)
                {
                    Toast.makeText(this,"ERR:" + e.toString(),Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                break;
            case 3:
                // When authorized, it resets to the location page and starts the batch upload
                // dialog, hiding the upload and pole buttons while the dialog is open.
                if (sysValid)
                {
                    OPinit(1);
                    AddrOK = true;
                    button02.setTextColor(Color.RED);
                    button02.setText("取消");
                    button02.setVisibility(View.INVISIBLE);
                    button03.setVisibility(View.INVISIBLE);
                    tmpGPS = TValt.getText().toString();
                    TValt.setText(" / 傳送中");
                    InputBox(1);
                }
                else
                {InputBox(12);}
                break;
        } //switch
    }

    /**
     * On the location page it starts the upload flow; on the photo page it saves the note and
     * takes the during-construction photo (request 2).
     */
    public void btnCamera02(View view)
    {

        switch (OPinx)
        {
            case 0: //
                UploadZip();
                break;
            case 1: // 原拍照照片;
                break;
            case 2: // 施工中
                SaveNote();
                try{
                    Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
                    Uri photoUri = FileProvider.getUriForFile(ledlight.this,"tw.prisazo.ledlight.provider" , tmpFile);
                    i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(i, 2);
                }
                catch (Exception e)
                {
                    Toast.makeText(this,"ERR:" + e.toString(),Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                break;
            case 3:
                OPinit(1);
                break;
        } //switch
    }

    /**
     * Asks for authorization when needed. When button02 shows the cancel label it restores the
     * location page; otherwise it switches the button to cancel, saves the status text in tmpGPS
     * and opens the batch upload dialog.
     */
    void UploadZip()
    {
        if (!sysValid)
        {
            InputBox(12);
        }
        else{
            if (button02.getText() == "取消") //cancel ...
            {
                button02.setText("上傳("+totalFiles+")");
                TValt.setText(tmpGPS.toString());
                button02.setVisibility(View.VISIBLE);
                OPinit(1);
            }
            else{
                button02.setTextColor(Color.RED);
                button02.setText("取消");
                button02.setVisibility(View.VISIBLE);
                button03.setVisibility(View.INVISIBLE);
                tmpGPS = TValt.getText().toString();
                TValt.setText(" / 傳送中");
                InputBox(1);
            }
        }
    }

    /**
     * On the location page it fixes the site identity and takes the locating photo. After a
     * locating photo it retakes it. On the photo page it takes the after-construction photo
     * (request 3).
     */
    public void btnCamera03(View view)
    {

        switch (OPinx)
        {
            case 0: //
                if (!sysValid)
                { InputBox(12); return; }
                button02.setTextColor(Color.BLUE);
                // The site id comes from the current pole serial. When ConvertSN could not produce
                // one, strSN is "0" and the id becomes the coordinates with the comma replaced,
                // for example "25.004042,121.540611" becomes "25.004042_121.540611".
                GPS_SN = strSN.toString();
                GPS_LatLon = strLatLon.toString();
                if (GPS_SN.toString().equals("0")) GPS_SN=GPS_LatLon.toString().replace(",","_");
                GPS_Addr = strAddr.toString();
                // The geocoded address is preferred; otherwise the typed address is used. With
                // neither, the photo is refused, because the note needs an address line.
                if (GPS_Addr.equals(""))
                {
                    GPS_Addr = et.getText().toString();
                    if (GPS_Addr.equals("")) {   MessageBox("地址不可空白，請手動輸入！",0);  return;}
                }
                // Set before the camera starts so location updates cannot change the coordinates
                // or address while the user is away. It is cleared again if the camera cannot be
                // started.
                AddrOK = true;
                try{
                    Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
                    Uri photoUri = FileProvider.getUriForFile(ledlight.this,"tw.prisazo.ledlight.provider" , tmpFile);
                    i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(i, 0);
                }
                catch (Exception e)
                {
                    Toast.makeText(this,"ERR:" + e.toString(),Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    AddrOK =false;
                }
                break;
            case 1: // 原拍照照片;
                try{
                    Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
                    Uri photoUri = FileProvider.getUriForFile(ledlight.this,"tw.prisazo.ledlight.provider" , tmpFile);
                    i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(i, 0);
                }
                catch (Exception e)
                {
                    Toast.makeText(this,"ERR:" + e.toString(),Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    AddrOK =false;
                }
                break;
            case 2: // 施工後
                SaveNote();
                try{
                    Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
                    Uri photoUri = FileProvider.getUriForFile(ledlight.this,"tw.prisazo.ledlight.provider" , tmpFile);
                    i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(i, 3);
                }
                catch (Exception e)
                {
                    Toast.makeText(this,"ERR:" + e.toString(),Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                break;
        } //switch
    }

    /**
     * After the locating photo it saves the note and opens the construction-photo page. On that
     * page it saves the note and zips the site when the button reads 完成; otherwise it asks whether
     * to abandon the site.
     */
    public void btnCamera04(View view)
    {

        switch (OPinx)
        {
            case 1: // 原拍照完成
                SaveNote();
                ShowPage(0);
                break;
            case 2: //照片存檔
                if (button04.getText().equals("完成"))
                {
                    SaveNote();
                    SaveZip();
                }
                else InputBox(8);
                break;
        }
    }

    /**
     * Index 0 switches to the construction-photo page. It sets OPinx to 2, relabels the four
     * buttons, shows the lamp, wattage, tag and number fields, and copies the current pole serial
     * into the number field.
     */
    void ShowPage(int xInx)
    {
        if (xInx==0)
        {
            OPinx = 2;
            txtGPSacc.setVisibility(View.GONE);
            button01.setTextColor(Color.BLUE);
            button02.setTextColor(Color.BLUE);
            button03.setTextColor(Color.BLUE);
            button04.setTextColor(Color.BLUE);
            button01.setText("施工前");
            button02.setText("施工中");
            // The during and after buttons start disabled. Saving photo 1 enables during and
            // saving photo 2 enables after, so photos are taken in the order before, during,
            // after.
            button02.setEnabled(false);
            button03.setText("施工後");
            button03.setEnabled(false);
            button04.setText("取消");
            button01.setVisibility(View.VISIBLE);
            button02.setVisibility(View.VISIBLE);
            button03.setVisibility(View.VISIBLE);
            button04.setVisibility(View.VISIBLE);
            btnSN.setVisibility(View.GONE);
            TValt.setVisibility(View.GONE);

            etLampSN.setVisibility(View.VISIBLE);
            etWatt.setVisibility(View.VISIBLE);
            scanQR.setVisibility(View.VISIBLE);
            btnTAG.setVisibility(View.VISIBLE);
            etTAG.setVisibility(View.VISIBLE);
            etTAG.setBackgroundColor(Color.WHITE);

            etNumber.setVisibility(View.VISIBLE);
            etNumber.setBackgroundColor(Color.WHITE);
            etLampSN.setBackgroundColor(Color.WHITE);
            etWatt.setBackgroundColor(Color.WHITE);
            etNumber.setText(btnSN.getText());
        }
    }

    /**
     * Makes a view blink by fading alpha from 0 to 1 over 500 ms and back, without end; passing
     * false stops the animation.
     */
    void flashTextView(TextView name, boolean xTag) {
        Animation animation = new AlphaAnimation(0.0f,1.0f);
        animation.setDuration(500);
        animation.setStartOffset(20);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);

        if (xTag)
            name.startAnimation(animation);
        else
            name.clearAnimation();
    }


    /**
     * The first Back press (repeat count 0) opens an exit confirmation instead of the default
     * finish. Repeats and other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK &&event.getRepeatCount() == 0) {
            show(1);
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Confirming exit stops location updates before finishing.
     */
    public void show(int i) {
        if (i==1)
        {
            new AlertDialog.Builder(this).setTitle("離開系統") .setMessage("請確定？ ").setPositiveButton("是",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    removeUPD();
                    finish();
                }
            }).setNegativeButton("否",new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int i) {
                }
            }
            ).show();
        }
    }
    /**
     * Returns the screen to the location page: OPinx 0, default labels and visibilities, an upload
     * count taken from zipPath, cleared photo flags, an empty address, and accuracy shown as 99.0
     * m until the next fix.
     */
    void OPinit(int xInx)
    {

        OPinx = 0;
        txtGPSacc.setVisibility(View.VISIBLE);
        AddrOK =false;
        button01.setTextColor(Color.BLUE);
        button02.setTextColor(Color.BLUE);
        button03.setTextColor(Color.BLUE);
        button04.setTextColor(Color.BLUE);
        button01.setText("地圖");
        totalFiles = getZipFileCnt(zipPath.toString());
        button02.setText("上傳("+totalFiles+")");
        button03.setText("電桿號");
        txtGPSacc.setText("精度:\n99.0m");
        GPS_Acc = "99.0";
        txtGPSacc.setVisibility(View.VISIBLE);
        button04.setText("確定");
        button01.setVisibility(View.VISIBLE);
        button02.setVisibility(View.VISIBLE);
        button03.setVisibility(View.VISIBLE);
        button04.setVisibility(View.INVISIBLE);
        // Clearing the flags means SaveZip cannot zip a partial set left from an earlier site.
        for (int i = 0; i < 4; i++) {Camera[i]=0;}
        button02.setEnabled(true);
        button03.setEnabled(true);
        btnSN.setVisibility(View.VISIBLE);
        TValt.setVisibility(View.VISIBLE);
        TValt.setText(" / 定位中 !");
        etLampSN.setVisibility(View.INVISIBLE);
        etWatt.setVisibility(View.INVISIBLE);
        scanQR.setVisibility(View.INVISIBLE);
        btnTAG.setVisibility(View.GONE);
        etTAG.setVisibility(View.GONE);
        etTAG.setText("");
        etTAG.setBackgroundColor(Color.WHITE);
        etNumber.setVisibility(View.GONE);
        etNumber.setText("");
        etNumber.setBackgroundColor(Color.WHITE);
        etLampSN.setBackgroundColor(Color.WHITE);
        etWatt.setBackgroundColor(Color.WHITE);
        et.setText("");
        strAddr = "";
        GPS_Addr="";
        // textView5 is pointed at the logo image on Host so the next getURL loads it. get_URL then
        // shows the local start page right away.
        textView5.setText("http://"+ Host +"/ledweb/_WebImg/ledlight.png");
        get_URL();
    }

    /**
     * Saves the lamp serial and wattage to preferences and overwrites the site note
     * jpgPath/<GPS_SN>.txt with ten CRLF-separated lines: user, timestamp, "serial,pole
     * number,accuracy", coordinates, address, company, lamp serial, region with project name,
     * wattage, and tag.
     */
    void SaveNote()
    {
        Date now = new Date();
        GPS_Addr = et.getText().toString();
        LampSN = etLampSN.getText().toString();
        Watt = etWatt.getText().toString();
        settings = getSharedPreferences(SETTING_PREF, 0);
        settings.edit().putString(LAMPSN, LampSN.toString())
                .putString(WATT, Watt.toString()).commit();
        try {
            // boolean = true  是 Append , false是从头写入!
            FileWriter fw = new FileWriter(jpgPath.toString()+GPS_SN.toString()+".txt", false);
            BufferedWriter bw = new BufferedWriter(fw);
            // For example, the third line reads like "D1546DE4556,12345,5.0". ReadNote parses the
            // lines back by their position, so the order must stay the same.
            xNote = User.toString()+"\r\n" +
                    DATE_TIME_FORMAT.format(now) + "\r\n" +
                    GPS_SN.toString()+","+etNumber.getText()+","+ GPS_Acc.toString()+"\r\n" +
                    GPS_LatLon.toString()+"\r\n"+
                    GPS_Addr.toString()+ "\r\n"+PID.toString()+ "\r\n"+
                    LampSN.toString()+"\r\n"+Engr.toString()+EngrX.toString()+ "\r\n"+Watt.toString()+"\r\n"+
                    etTAG.getText();
            bw.write(xNote.toString());
            bw.newLine();
            bw.close();

        } catch (IOException e){
            e.printStackTrace();
        }
    }
    /**
     * Rebuilds an unfinished site from its note and photos. It opens the photo page, restores
     * fields by line position, shows photo 0, then checks photos 1 to 3 in turn and re-enables the
     * matching buttons.
     */
    void ReadNote()
    {
        try {
            ShowPage(0);
            // The site id is the note's file name without ".txt", so the photo names below are
            // built to match.
            GPS_SN = txtFile.toString().replace(".txt","");
            FileReader fis = new FileReader(jpgPath.toString()+ txtFile.toString());
            BufferedReader bis = new BufferedReader(fis);
            String lineTxt = bis.readLine();
            int countx = 0;
            while (lineTxt != null) {
                switch (countx)
                {
                    case 0: //User
                        User = lineTxt.toString();
                        break;
                    case 1: //
                        break;
                    case 2: //
                        if (lineTxt.toString().indexOf(',')>0)
                        {
                            String[] fields = lineTxt.toString().split(",");
                            if (fields.length>1)
                            {
                                etNumber.setText(fields[1].toString());
                                try{
                                    GPS_Acc = fields[2].toString();
                                    txtGPSacc.setText("精度:\n"+fields[2].toString()+"m");
                                }   catch (Exception e) {}
                            }
                        }
                        break;
                    case 3: //
                        strLatLon = lineTxt.toString();
                        GPS_LatLon = strLatLon.toString();
                        break;
                    case 4: //
                        strAddr = lineTxt.toString();
                        GPS_Addr = strAddr.toString();
                        break;
                    case 5: //
                        PID = lineTxt.toString();
                        break;
                    case 6: //
                        LampSN = lineTxt.toString();
                        break;
                    case 7: //
                        break;
                    case 8: //
                        Watt = lineTxt.toString();
                        break;
                    case 9: //TAG
                        etTAG.setText(lineTxt.toString());
                        break;
                }
                countx++;
                lineTxt = bis.readLine();
            }
            bis.close();
            // The locating photo is marked done without checking that its file exists; SaveZip
            // later refuses to zip if it is empty or missing.
            AddrOK = true;
            Camera[0] = 1;
            et.setText(GPS_Addr.toString());
            etLampSN.setText(LampSN.toString());
            etWatt.setText(Watt.toString());
            picFile = jpgPath + GPS_SN.toString() + "-0.jpg";
            showURL(picFile.toString());
            // Stops at the first missing photo. For example, if -1 and -2 exist but -3 does not,
            // the after button is enabled but the last button keeps the cancel label, so the site
            // cannot be zipped yet.
            for (int Inx=1; Inx<4; Inx++)
            {
                picFile = jpgPath + GPS_SN.toString() + "-" + Inx + ".jpg";
                File chkFile = new File(picFile.toString());
                if (chkFile.exists())
                {
                    switch (Inx)
                    {
                        case 1:
                            txtGPSacc.setVisibility(View.GONE);
                            Camera[1] = 1;
                            button02.setEnabled(true);
                            button01.setTextColor(Color.RED);
                            showURL(picFile.toString());
                            break;
                        case 2:
                            Camera[2] = 1;
                            button03.setEnabled(true);
                            button02.setTextColor(Color.RED);
                            showURL(picFile.toString());
                            break;
                        case 3:
                            Camera[3] = 1;
                            button03.setTextColor(Color.RED);
                            showURL(picFile.toString());
                            button04.setText("完成");
                            break;
                    } //switch

                }
                else { return;}
            } //for

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }




    /**
     * Remembers which field the OCR result is meant for and starts the text-recognition activity;
     * the text returns under NEW_TEXT_RECOGNITION_REQUEST_CODE.
     */
    void OCRmlkit(int xInx){
        inxOCR = xInx;
        Intent intent = new Intent(this, TextRecognitionActivity.class);
        startActivityForResult(intent, NEW_TEXT_RECOGNITION_REQUEST_CODE);
    }


    /**
     * Copies src to dst in 1 KB chunks. I/O errors are shown as a toast instead of being thrown.
     */
    public void copy(File src, File dst) throws IOException {
        try{
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close(); }
        catch (IOException e)
        {
            Toast.makeText(getBaseContext(),"Err="+e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the photo at uri and stores it as GPS_SN-<xFn>.jpg under jpg_Path on external storage.
     * An image smaller than the xWinx by xHinx box is copied unchanged; a larger one is scaled
     * uniformly to fit, rotated 90 degrees when needed, and written as JPEG. picFile ends up
     * holding the target path.
     */
    void SaveFile(String xFn,int xWinx,int xHinx)
    {
        try{
            Bitmap bit  =  MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            int w = bit.getWidth();
            int h = bit.getHeight();
            needRotation = false;
            // Rotation applies only when the phone was held upright (phonedirect 1) and the bitmap
            // is wider than tall.
            if (phonedirect == 1 && w>h ) needRotation = true;
            Matrix m = new Matrix();
            float sWinx = (float)xWinx/w;
            float sHinx = (float)xHinx/h;
            String existingImageName = Environment.getExternalStorageDirectory().toString() +
                    jpg_Path.toString() + GPS_SN.toString() +"-"+xFn.toString() + ".jpg";
            File image = new File(Environment.getExternalStorageDirectory().toString()+jpg_Path.toString(),
                    GPS_SN.toString()+"-"+xFn.toString() + ".jpg");
            // Both ratios above 1 mean both sides are smaller than the box, so no scaling is
            // needed.
            if (sWinx> 1 && sHinx > 1)
            {
                picFile = image.toString();
                GoCopyFile(uri.getPath(), existingImageName.toString());
                Toast.makeText(getBaseContext(),"no change檔案copy=" + uri.toString(), Toast.LENGTH_LONG).show();
            }
            else
            {
                // The smaller ratio keeps the whole image inside the box. For example, a 3264 by
                // 2448 photo with an 800 by 800 box gives 0.245 and 0.327; 0.245 is used and the
                // result is about 800 by 600.
                if (sWinx<sHinx)
                    sHinx = sWinx;
                picFile = image.toString();
                if (image.exists()) image.delete();
                m.postScale(sHinx, sHinx);
                if (needRotation) m.postRotate(90);
                // One createBitmap call applies both the scale and the optional rotation from the
                // matrix.
                Bitmap bMapRotate = Bitmap.createBitmap(bit, 0, 0, w, h, m, true);
                OutputStream stream = null;
                try {
                    stream = new FileOutputStream(image);
                    bMapRotate.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    stream.flush();
                }   catch (Exception ee)
                {Toast.makeText(this,"請重照,err ="+ee.toString(), Toast.LENGTH_LONG).show();
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(this,"請重照,err ="+e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }catch (FileNotFoundException e){
            e.printStackTrace();
            Toast.makeText(getBaseContext(),"請重照," + e.getMessage(), Toast.LENGTH_LONG).show();
        }catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(),"檔案刪除失敗.", Toast.LENGTH_LONG).show();
        }catch(Exception e){
            Toast.makeText(getBaseContext(),"請重照,Err=" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same fit-to-box scaling as SaveFile, but without rotation. A small image is copied from
     * pFile instead of from uri, and the result is written to GPS_SN-<xFn>.jpg.
     */
    void ChgFile(String xFn,int xWinx,int xHinx,String pFile)
    {
        try{
            Bitmap bit  =  MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            int w = bit.getWidth();
            int h = bit.getHeight();
            Matrix m = new Matrix();
            float sWinx = (float)xWinx/w;
            float sHinx = (float)xHinx/h;
            String existingImageName = Environment.getExternalStorageDirectory().toString() +
                    jpg_Path.toString() + GPS_SN.toString() +"-"+xFn.toString() + ".jpg";
            File image = new File(existingImageName);
            if (sWinx> 1 && sHinx > 1)
            {
                GoCopyFile(pFile, existingImageName.toString());
                Toast.makeText(getBaseContext(),"copy=" + existingImageName.toString(), Toast.LENGTH_LONG).show();
            }
            else
            {
                if (sWinx<sHinx)
                    sHinx = sWinx;
                picFile = existingImageName.toString();
                m.postScale(sHinx, sHinx);
                Bitmap bMapRotate = Bitmap.createBitmap(bit, 0, 0, w, h, m, true);
                OutputStream stream = null;
                try {
                    stream = new FileOutputStream(image);
                    bMapRotate.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    stream.flush();
                }   catch (Exception ee)
                {Toast.makeText(this,"save err =" + ee.toString(), Toast.LENGTH_LONG).show();
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }catch (FileNotFoundException e){
            e.printStackTrace();
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }catch (IOException e) {
            e.printStackTrace(); Toast.makeText(getBaseContext(),"檔案刪除失敗.", Toast.LENGTH_LONG).show();
        }catch(Exception e){
            Toast.makeText(getBaseContext(),"Err=" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Routes each returned request: camera shots are saved into their slot and displayed, a backup
     * pick is copied into zipPath, a chosen file goes back to the WebView, and QR scans fill the
     * lamp or tag fields.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String Fc[];
        Fc = new String[5];
        switch (requestCode) {
            case NEW_TEXT_RECOGNITION_REQUEST_CODE: // 文字辨識
                if (resultCode == Activity.RESULT_OK){
                    OCRvalue = data.getStringExtra("textresult");
                    Log.d("textresult", OCRvalue);
                    Toast.makeText(getBaseContext(),"辯識結果: "+ OCRvalue, Toast.LENGTH_LONG).show();
                }
                break;
            case 0: // 原拍照照片
                picFile = "";
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // SaveFile reads the uri field, so it is pointed at the temporary camera
                        // file before the call.
                        uri = Uri.fromFile(tmpFile);
                        picFile = uri.toString();
                        // Slot "0" is the locating photo. On success OPinx becomes 1, so the
                        // fourth button now leads to the construction-photo page.
                        SaveFile("0",800,800);
                        showURL(picFile.toString());
                        button03.setTextColor(Color.RED);
                        txtGPSacc.setVisibility(View.GONE);
                        button04.setVisibility(View.VISIBLE);
                        OPinx = 1;
                        Camera[0] = 1;
                    } catch (Exception e) {
                        Toast.makeText(getBaseContext(), "拍照失敗," + picFile.toString(), Toast.LENGTH_LONG).show();
                    }
                }
                super.onActivityResult(requestCode, resultCode, data);
                break;
            case 1: // 施工前
                picFile = "";
                if (resultCode == Activity.RESULT_OK) {
                    // Enabling the during button only after a successful before photo keeps the
                    // photos in order.
                    button02.setEnabled(true);
                    try {
                        uri = Uri.fromFile(tmpFile);
                        picFile = uri.toString();
                        SaveFile("1", 800, 800);
                        showURL(picFile.toString());
                        button01.setTextColor(Color.RED);
                        Camera[1] = 1;
                    } catch (Exception e) {
                        Toast.makeText(getBaseContext(), "拍照失敗," + picFile.toString(), Toast.LENGTH_LONG).show();
                    }
                }
                super.onActivityResult(requestCode, resultCode, data);
                break;
            case 2: // 施工中
                picFile = "";
                if (resultCode == Activity.RESULT_OK) {
                    button03.setEnabled(true);
                    try {
                        uri = Uri.fromFile(tmpFile);
                        picFile = uri.toString();
                        SaveFile("2", 800, 800);
                        showURL(picFile.toString());
                        button02.setTextColor(Color.RED);
                        Camera[2] = 1;
                    } catch (Exception e) {
                        Toast.makeText(getBaseContext(), "拍照失敗," + picFile.toString(), Toast.LENGTH_LONG).show();
                    }
                }
                super.onActivityResult(requestCode, resultCode, data);
                break;
            case 3: // 施工後
                picFile = "";
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        uri = Uri.fromFile(tmpFile);
                        picFile = uri.toString();
                        SaveFile("3", 800, 800);
                        showURL(picFile.toString());
                        button03.setTextColor(Color.RED);
                        Camera[3] = 1;
                        fileOK = 0;
                        int xInx = 0;
                        // A value above 3 means all four flags are set. The five site files are
                        // then checked, and any empty or missing one is reported, because
                        // File.length returns 0 for a missing file.
                        for (int i = 0; i < 4; i++) if (Camera[i]==1) xInx++;
                        if (xInx>3) {
                            Fc[0] = jpgPath.toString()+GPS_SN.toString()+"-0.jpg";
                            Fc[1] = jpgPath.toString()+GPS_SN.toString()+"-1.jpg";
                            Fc[2] = jpgPath.toString()+GPS_SN.toString()+"-2.jpg";
                            Fc[3] = jpgPath.toString()+GPS_SN.toString()+"-3.jpg";
                            Fc[4] = jpgPath.toString()+GPS_SN.toString()+".txt";
                            button04.setText("完成");
                            for (int inx=0;inx<5;inx++)
                            {
                                File filetoWrite = new File(Fc[inx].toString());
                                if (filetoWrite.length()>0){}
                                else {   fileOK=1; MessageBox("File Err=" + Fc[inx].toString(),0); }
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(getBaseContext(), "拍照失敗," + picFile.toString(), Toast.LENGTH_LONG).show();
                    }
                }
                super.onActivityResult(requestCode, resultCode, data);
                break;
            case 13: // 複製備份檔
                picFile = "";
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The picked path is cut from its first "/sdcard" onward and copied into
                        // zipPath under the same file name. A path without "/sdcard" throws in
                        // substring and is reported as a failed copy.
                        String filepath = data.getDataString();
                        int Inx = filepath.indexOf("/sdcard");
                        File fileFr = new File(filepath.toString());
                        String sPath = filepath.substring(Inx, filepath.length());
                        picFile = fileFr.getName();
                        GoCopyFile(sPath.toString(), zipPath.toString() + picFile.toString());
                        totalFiles = getZipFileCnt(zipPath.toString());
                        button02.setText("上傳(" + totalFiles + ")");
                        Toast.makeText(getBaseContext(), "複製檔案=" + sPath.toString(), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(getBaseContext(), "複製備份檔失敗," + picFile.toString(), Toast.LENGTH_LONG).show();
                    }
                }
                super.onActivityResult(requestCode, resultCode, data);
                break;
            case 4: //File Upload
                // The chosen URI, or null when the picker was cancelled, is passed to the waiting
                // file input. The callback is then dropped so the next chooser starts fresh.
                if (mUploadMessage == null) return;
                Uri result = null;
                if (data != null && resultCode == Activity.RESULT_OK) {
                    result = data.getData();
                }
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
                break;
            case 5:
                if (resultCode == RESULT_OK) {
                    contents = data.getStringExtra("SCAN_RESULT");
                    format = data.getStringExtra("SCAN_RESULT_FORMAT");
                    contents = contents.replace(" ", "");
                    contents = contents.replaceAll("(\r\n|\r|\n|\n\r)", "");
                    // A dash after the first character splits serial and wattage; for example
                    // "LM2016001-100" gives serial "LM2016001" and wattage "100". Yellow marks
                    // scanned values.
                    if (contents.indexOf('-')>0)
                    {
                        String[] sample = contents.split("-", -1);
                        etLampSN.setText(sample[0].toString());
                        etWatt.setText(sample[1].toString());
                        Watt = sample[1].toString();
                        etLampSN.setBackgroundColor(Color.YELLOW);
                        etWatt.setBackgroundColor(Color.YELLOW);
                    }
                    else {
                        // Codes longer than 20 characters without such a dash are ignored; shorter
                        // ones become the lamp serial.
                        if (contents.length()>20) return;
                        etLampSN.setText(contents);
                        etLampSN.setBackgroundColor(Color.YELLOW);
                        etWatt.setBackgroundColor(Color.YELLOW);
                    }

                }
                break;
            case 6:
                if (resultCode == RESULT_OK) {
                    contents = data.getStringExtra("SCAN_RESULT");
                    format = data.getStringExtra("SCAN_RESULT_FORMAT");
                    contents = contents.replace(" ", "");
                    contents = contents.replaceAll("(\r\n|\r|\n|\n\r)", "");
                    etTAG.setText(contents);
                    etTAG.setBackgroundColor(Color.YELLOW);
                    etNumber.setBackgroundColor(Color.YELLOW);
                    WebURL =  contents;
                    // Tag URLs containing "?SID" or "?slsn=" are sent to the matching lookup
                    // service through HttpAsyncTask with webInx 2 or 3, and the reply fills the
                    // pole number later.
                    if (WebURL.indexOf("?SID")>0){
                        webInx = 2;
                        isConnected();
                        new HttpAsyncTask().execute(ledNumber.toString()+WebURL.toString());
                    }
                    else
                    {
                        // For "&id=" URLs the part after the last '=' is used; an 8-character id
                        // keeps its last five characters, so "AB123456" becomes "23456". Other tag
                        // texts go into the field unchanged.
                        if (WebURL.indexOf("&id=")>0) {
                            String sample[] = WebURL.split("=");
                            contents = sample[sample.length-1].toString();
                            if (contents.length()==8) etNumber.setText(contents.toString().substring(3,8));
                            else etNumber.setText(contents.toString());
                        }
                        else {
                            if (WebURL.indexOf("?slsn=")>0) {
                                webInx = 3;
                                isConnected();
                                new HttpAsyncTask().execute(ledNumberTN.toString() + WebURL.toString());
                            }
                            else etNumber.setText(contents.toString());
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Shows an image URI in the ImageView and makes the view visible.
     */
    void ImgView(Uri ixx)
    {
        ImageView.setImageURI(ixx);
        ImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Requires all four photo flags. It checks that the four JPEGs and the note are non-empty,
     * zips them into zipPath/<yyyyMMdd_HHmmss>-<deviceid>.zip, deletes the five source files, and
     * copies the zip to bkPath's slot as <stamp>-<deviceid>-<slot>.zip. It then returns to the
     * location page and offers to upload.
     */
    void SaveZip()
    {
        Date now = new Date();
        String[] Fc;
        Fc = new String[5];
        int xInx = 0;
        for (int i = 0; i < 4; i++) if (Camera[i]==1) xInx++;
        if (xInx>3) {
            String curDate = Zip_DATE_TIME.format(now);
            String oFile = zipPath.toString()+String.valueOf(backupInx)+"/"+curDate.toString()+"-"+imei.toString()+"-"+String.valueOf(backupInx)+".zip";
            String sFile = zipPath.toString()+curDate.toString()+"-"+imei.toString()+".zip";
            Fc[0] = jpgPath.toString()+GPS_SN.toString()+"-0.jpg";
            Fc[1] = jpgPath.toString()+GPS_SN.toString()+"-1.jpg";
            Fc[2] = jpgPath.toString()+GPS_SN.toString()+"-2.jpg";
            Fc[3] = jpgPath.toString()+GPS_SN.toString()+"-3.jpg";
            Fc[4] = jpgPath.toString()+GPS_SN.toString()+".txt";
            for (int inx=0;inx<5;inx++)
            {
                File filetoWrite = new File(Fc[inx].toString());
                if (filetoWrite.length()>0) {
                }
                else
                {
                    fileOK=1;
                    MessageBox("File Err=" + Fc[inx].toString(),0);
                    // One empty or missing file stops the whole save, so an incomplete site is
                    // never zipped.
                    return;
                }
            }
            Compress c = new Compress(Fc,sFile.toString());
            c.zip();

            // With the note deleted, chkNotYet no longer offers to resume this site on the next
            // start.
            for (int inx=0;inx<5;inx++) {
                File cFile = new File(Fc[inx].toString());
                cFile.delete();
            }
            try {
                // The backup copy lets the zip be re-uploaded from the slot after the original is
                // deleted by a successful upload.
                GoCopyFile(sFile,oFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            OPinit(1);
            InputBox(6);
        }
    }

    /**
     * Looks up the file path behind a media URI through the DATA column of a managed query. It
     * also decodes the image into bm. A failure is shown as a toast and returns an empty string.
     */
    String getFile(Uri uri) {
        String sReturn = "";
        if (uri == null)
        {
            Toast.makeText(getBaseContext(),"無效的檔案路徑,"+uri,Toast. LENGTH_LONG).show();
            return "";
        }
        try{
            bm  =  MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(uri, projection, null, null, null);
            int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            sReturn = cursor.getString(column_index_data);
        }
        catch(Exception e)
        {
            Toast.makeText(getBaseContext(),"選檔失敗," +e.toString(), Toast.LENGTH_LONG).show();
        }
        return sReturn;
    }


    /**
     * Puts a picked image into slot xFn of the current site. Unless it is already that file,
     * ChgFile writes it into the slot and the picked original is deleted. picFile is set to the
     * slot path either way.
     */
    void SelFile(String xFn,Uri uri) {
        if (uri == null)
        {
            Toast.makeText(getBaseContext(),"無效的檔案路徑,"+picFile.toString(),Toast. LENGTH_LONG).show();
            return;
        }
        String pFile = "";
        try{
            pFile = getFile(uri);
            String existingImageName = Environment.getExternalStorageDirectory().toString() +
                    jpg_Path.toString() + GPS_SN.toString() +"-"+xFn.toString() + ".jpg";
            if (pFile.equals(existingImageName))
            {
                // same file!
                Toast.makeText(getBaseContext(),"相同檔案", Toast.LENGTH_LONG).show();
            }
            else{
                ChgFile(xFn,800,800,pFile);
                File cFile = new File(pFile.toString());
                cFile.delete();
            }
            picFile = existingImageName;
        }
        catch(Exception e)
        {
            Toast.makeText(getBaseContext(),"選檔失敗," +e.toString(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Copies src to dest through FileChannel.transferTo. Both streams are closed in finally, and
     * I/O errors propagate to the caller.
     */
    public void GoCopyFile(String src, String dest) throws IOException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try{
            File  Sfile = new File(src);
            File Dfile = new File(dest);
            fis = new FileInputStream(Sfile);
            fos = new FileOutputStream(Dfile);
            FileChannel fcin =  fis.getChannel();
            FileChannel fcout = fos.getChannel();
            // do the file copy
            fcin.transferTo(0, fcin.size(), fcout);
        }
        finally
        {
            if (fis != null) fis.close();
            if (fos != null) fos.close();
        }
    }

    /**
     * Reverse-geocodes one fix with the traditional Chinese locale and returns the first address
     * line. A null location, an empty result list or a geocoder error all give an empty string.
     */
    public String getAddressByLocation(Location location) {

        String gpsAddr = "";
        try {
            if (location != null) {
                Double longitude = location.getLongitude();
                Double latitude = location.getLatitude();
                //取得全球地址
                Geocoder gc = new Geocoder(this, Locale.TRADITIONAL_CHINESE);
                //取得地址清單
                List<Address> lstAddress = gc.getFromLocation(latitude, longitude, 1);
                gpsAddr = lstAddress.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gpsAddr;
    }

    /**
     * Argument 0 removes the WebViewClient. Any other value enables JavaScript and installs a
     * chrome client for file inputs and a WebViewClient that shows a loading dialog, keeps links
     * inside the view and shows ErrPage on load errors.
     */
    void webview_client(int x) {
        myBrowser.getSettings().setDefaultFontSize(18);
        if (x==0) myBrowser.setWebViewClient(null);
        else{
            myBrowser.getSettings().setJavaScriptEnabled(true);
            myBrowser.setWebChromeClient(new WebChromeClient(){
                // Older WebViews call these openFileChooser overloads for file inputs. All three
                // end in the single-argument version, which stores the callback and opens a
                // chooser returning under request 4.
                @SuppressWarnings( "unused" )
                public void openFileChooser(ValueCallback<Uri> uploadMsg){
                    mUploadMessage = uploadMsg;
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    startActivityForResult(Intent.createChooser(intent, "Image Chooser"),      4);
                }
                @SuppressWarnings( "unused" )
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType){
                    openFileChooser(uploadMsg);
                }
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
                    openFileChooser(uploadMsg);
                }
                public void onProgressChanged(WebView view, int progress) { }
            });
            final Activity MyActivity = this;
            myBrowser.setWebViewClient(new WebViewClient()
            {
                // One progress dialog per installed client, shown at each page start and dismissed
                // when the page finishes.
                ProgressDialog dialog = new ProgressDialog(ledlight.this);
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    dialog.setTitle("");
                    dialog.setMessage("載入中");
                    dialog.show();
                }
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    dialog.dismiss();
                    super.onPageFinished(view, url);
                }

                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    ErrPage();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView  view, String  url){
                    // Returning true after loading the URL in the same view keeps navigation
                    // inside the app.
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm) {
                    Toast.makeText(MyActivity, "request id/pwd !", Toast.LENGTH_LONG).show();
                    // HTTP authentication requests are answered with an empty user name and
                    // password.
                    handler.proceed("", "");
                }
            });
        }
    }

    /**
     * Shows a local "connection lost" page and sets weberr, which also stops reverse geocoding
     * until getURL finds a network again.
     */
    void ErrPage()
    {
        weberr = 1;
        myBrowser.setBackgroundColor(Color.LTGRAY);
        String vHead ="";
        vHead += "<html>" + "<head>" + "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\"" +
                " />";
        vHead +="</head>";
        vHead += "<BODY style=\"height:100%;\" topMargin=0 >";
        vHead += "<TABLE border=0 width=\"100%\">";
        vHead += "<TBODY>";
        vHead +="<TR>";
        vHead +="</TR>";
        vHead +="<TR>";
        vHead +="<center><br><br><font color=\"red\">網路連線中斷 ！<br><br>";
        vHead +="<img src=\"file:///android_res/raw/errpage.png\">";
        vHead +="<br><br>請檢查設定或稍後再試...</font></center>";
        vHead +="</TR>";
        vHead +="</TBODY></TABLE></BODY>";
        vHead +="</html>";
        myBrowser.loadDataWithBaseURL("file://android_res/raw/", vHead, "text/html", "utf-8", "");
    }

    /**
     * Shows a local image file at full width. The timestamp query makes each call's URL differ, so
     * a photo rewritten under the same name is loaded again rather than taken from cache.
     */
    void showURL(String xFile)
    {
        myBrowser.setWebViewClient(null);
        Date now = new Date();
        String vHead ="";
        vHead += "<html>"
                + "<BODY style=\"height:100%;\" topMargin=0 >";
        vHead += "<TABLE border=0 width=\"100%\">";
        vHead += "<TBODY>";
        vHead += "<TR>";
        String aFile = "file://"+xFile.toString()+"?"+Zip_DATE_TIME.format(now);
        vHead += "<img src=\""+ aFile +"\" width=100%>";
        vHead += "</TR>";
        vHead += "</TBODY></TABLE>";
        vHead += "</BODY>";
        vHead +="</html>";
        myBrowser.loadDataWithBaseURL("file://android_res/raw/", vHead, "text/html", "utf-8", "");
    }

    /**
     * Registers a network listener (3 s minimum interval) and, when gpsTracking is 1, a GPS
     * listener (5 s). Each gets its own MyLocationListner instance. Failures show "GPS busy" and
     * "NO GPS".
     */
    private void registerLocationListener(int gpsTracking) {
        try {
            networkListner = new MyLocationListner();
            //我們可更改網路定位廣播更新時間
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    3000 , 0, networkListner);
            if (gpsTracking == 1) {
                gpsListener = new MyLocationListner();
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, gpsListener);
            }
            Log.v("GPSTEST", "registerLocationListener");
        } catch (Exception ee){
            MessageBox("GPS busy!", 0);
            TValt.setText("NO GPS !");
        }
    }



    /**
     * Stores and displays the fix's coordinates, altitude and accuracy, builds the map URL for it,
     * and updates the pole serial. The map reloads only after the serial, or the truncated
     * latitude, has differed for several consecutive fixes.
     */
    private void showLocation(Location xLocation) {

        double latitude = xLocation.getLatitude();
        double longitude= xLocation.getLongitude();

        // 高度取到小數 3 位
        double altitude = ((long)(xLocation.getAltitude()*1000))/1000.0 ;
        // altX keeps the value truncated to three decimals, for example 12.34567 m becomes 12345
        // and then 12.345.
        altX = altitude;
        latX = latitude;
        lonX = longitude;
        mTextView01.setText("緯度:"+String.format("%8.6f",latX));
        mTextView02.setText(" / 經度:"+String.format("%8.6f",lonX));

        // Accuracy is kept as text with one decimal, for example "5.0". SaveNote and the note's
        // third line reuse it.
        GPS_Acc = String.format("%3.1f",xLocation.getAccuracy());
        txtGPSacc.setText("精度:\n"+GPS_Acc.toString()+"m");
        WebURL = "http://map.ledlight.example/MuseDoc/musemap.asp?N="+latX+"&E="+lonX + "&T=0&Z=17";
        textView5.setText(WebURL.toString());

        // When the position converts to a serial, SNerr counts fixes whose SNnew differs from
        // SNold. It goes 1, 2, 3, and on the third the map reloads; from 4 it is pinned at 5, so
        // the reload happens once until a matching fix resets it to 0.
        if (ConvertSN())
        {
            if (SNnew!=SNold)
            {
                SNerr++;
                if (SNerr==3) getURL();
                if (SNerr>3) SNerr = 5;
            }
            else
            {SNerr = 0;}
        }
        else
        {
            // Outside the serial grid, the latitude is compared to four decimals, for example
            // 25.00404171 becomes 250040. After three consecutive differing fixes the map reloads,
            // and the new value becomes the baseline.
            latXnew = ((long)(latX*10000));
            if (latXold != latXnew)
            {
                SNerr++;
                if (SNerr > 2)
                {
                    SNerr = 0;
                    WebURL = "http://map.ledlight.example/MuseDoc/musemap.asp?N="+latX+"&E="+lonX + "&T=0&Z=17";
                    textView5.setText(WebURL.toString());
                    getURL();
                    latXold = latXnew ;
                }
            }
            else {SNerr = 0; }
            strLatLon = String.format("%8.6f",latX)+","+String.format("%8.6f",lonX);
        }
        TValt.setTextColor(0xff0f6900);
        // An altitude of exactly 0 is labelled as a network fix, since network fixes normally
        // carry no altitude.
        if (altX == 0) TValt.setText(" / "+"網路定位");
        else TValt.setText(" / 高度:"+String.format("%5.2f",altitude)+" m");
        GPSok = true;
    }


    /**
     * Shared by the GPS and network providers. It keeps the better fix in currentLocation and,
     * unless AddrOK freezes the site, shows it and fills the address field from reverse geocoding
     * when the web is reachable.
     */
    private class MyLocationListner implements LocationListener
    {
        @Override
        public void onLocationChanged(Location location) {
            Log.v("GPSTEST", "Got New Location of provider:" + location.getProvider());
            try {
                if (currentLocation != null) {
                    //比較新舊的Location最好的方式
                    //當下的location與前一次的currentLocation
                    if (isBetterLocation(location, currentLocation)) {
                        Log.v("GPSTEST", "It's a better location");
                        // Before the address is touched, the fix is shown through showLocation,
                        // which also updates the serial and map state.
                        currentLocation = location;
                        //寫入座標到Text View
                        if (!AddrOK)
                        {
                            showLocation(location);
                            if (weberr==0)
                            {
                                String mAddress = getAddressByLocation(location);
                                // Only an address of at least five characters that differs from
                                // the current one replaces the field, so short or repeated results
                                // do not overwrite a typed address.
                                if (mAddress.toString().length()>=5 && !strAddr.equals(mAddress.toString()))
                                {
                                    et.setText(mAddress.toString());
                                    strAddr = mAddress.toString();
                                }
                            }
                        }
                    } else {
                        Log.v("GPSTEST", "Not very good!");
                    }
                } else {
                    //當前定位為空，立刻更新定位資訊
                    Log.v("GPSTEST", "It's first location");
                    currentLocation = location;
                    if (!AddrOK)
                    {
                        showLocation(location);
                        if (weberr==0)
                        {
                            String mAddress = getAddressByLocation(location);
                            if (mAddress.toString().length()>=5 && !strAddr.equals(mAddress.toString()))
                            {
                                et.setText(mAddress.toString());
                                strAddr = mAddress.toString();
                            }
                        }
                    }
                }
                //只要有網路即可停止
                if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
                    // After the first network fix, network updates stop and GPS alone continues.
                    mLocationManager.removeUpdates(networkListner);
                    networkListner = null;
                }
            } catch (Exception ee){
                // Any exception while handling a fix only resets the status text to "locating".
                TValt.setText(" / 定位中 !");
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE are shown in the status text; AVAILABLE
            // is only logged.
            switch (status) {
                case LocationProvider.AVAILABLE:
                    Log.v("Status", "AVAILABLE");
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    Log.v("Status", "OUT_OF_SERVICE");
                    TValt.setText(" /GPS:OutOfService");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    TValt.setText(" /GPS:Unavailable");
                    Log.v("Status", "TEMPORARILY_UNAVAILABLE");
                    break;
            }
        }
    }

    /**
     * Prefers a fix that is more than 30 s newer, rejects one more than 30 s older, and otherwise
     * compares accuracy and provider. For example, current 20 m, new 25 m from the same provider
     * and 10 s newer gives delta 5: not more accurate and less accurate, but within 200 m from the
     * same provider, so it returns true.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null)
        {
            //還沒有過去的座標來比較
            return true;
        }
        //檢查新資訊比較舊。
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > CHECK_INTERVAL;
        boolean isSignificantlyOlder = timeDelta < -CHECK_INTERVAL;
        boolean isNewer = timeDelta > 0;
        //如果超過一定時間
        if (isSignificantlyNewer) {
            return true;
        }
        //如果是舊的資訊那就不回傳
        else if (isSignificantlyOlder) {
            return false;
        }
        //精準度比較
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        //如果比較精準，回傳true，比較不精準則為false
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        //檢查兩次定位是否從同樣的服務提供者
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
        //最後來比較吧！
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Compares provider names; two nulls count as the same provider.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Lists the seven backup slots with today's slot in the title. A choice opens that slot's file
     * list in SelList.
     */
    void ChooseDate()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Sel_List = new String[]{"1", "2", "3", "4", "5", "6", "7"};
        builder.setTitle("選擇備份目錄\n" + "今日目錄=" + String.valueOf(backupInx));
        builder.setItems(Sel_List, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Sel_Path = zipPath + Sel_List[which] + "/";
                SelList(Sel_Path.toString());
            }
        });
        builder.show();
    }

    /**
     * Lists the .zip files in one backup slot. Choosing one copies it back into zipPath under the
     * same name and refreshes the upload count, so it is sent again with the next batch. An empty
     * slot shows a message instead.
     */
    void SelList(String FileDir)
    {
        File[] files = new File(FileDir).listFiles();
        int x  = 0;
        File file;
        String xFile,xList="";
        try {
            for (int i = 0; i < files.length; i++) {
                file = files[i];
                xFile = file.getName();
                if (xFile.endsWith(".zip")) {
                    // Names are joined with commas and split again below to build the item array.
                    if (xList.toString().length() > 0) xList += ",";
                    xList += xFile.toString();
                    x++;
                }
            }
        } catch (Exception e){}
        if (x==0) {
            MessageBox("備份目錄下無檔案 !",0); return;}
        Sel_List = xList.split(",");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(Sel_List, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getBaseContext(),"選擇="+Sel_List[which], Toast. LENGTH_SHORT).show();
                try{
                    String filepath = Sel_Path+Sel_List[which];
                    // The path is cut from its first "/sdcard" onward before copying; without that
                    // text substring throws and the copy failure is reported.
                    int Inx = filepath.indexOf("/sdcard");
                    String sPath = filepath.substring(Inx, filepath.length());
                    picFile = Sel_List[which];
                    String existingImageName = zipPath.toString() + picFile.toString();
                    GoCopyFile(sPath.toString(), existingImageName.toString());
                    totalFiles = getZipFileCnt(zipPath.toString());
                    button02.setText("上傳("+totalFiles+")");
                }
                catch (Exception e)
                {
                    Toast.makeText(getBaseContext(),"複製備份檔失敗," +picFile.toString(), Toast. LENGTH_LONG).show();
                }
            }
        });
        builder.show();
    }

    /**
     * Shows the settings menu. Without a project name it offers only editing the user details and
     * copying the device id. With one it adds re-registration and a backup item that shows today's
     * slot and its zip count.
     */
    void InputList()
    {
        String[] Sel;
        if (xDBname.toString().toLowerCase().equals(""))
        {Sel = new String[]{"1.修改上傳者資料","2.複製 imei"};}
        else{
            Sel = new String[]{"1.修改上傳者資料","2.複製imei",
                    "3.重新取得授權","4.備份目錄名稱=[" + String.valueOf(backupInx)+"],\n  今日已上傳數量="+getZipFileCnt(bkPath.toString())+"\n  選擇備份檔重新上傳"};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ledlight.this);
        builder.setTitle("功能選項：");
        builder.setItems(Sel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case 0: //修改使用者資料
                        // These dialogs stack, so the name dialog appears first, then region, then
                        // phone, with the re-registration prompt at the bottom.
                        InputBox(9); InputBox(2); InputBox(10);
                        InputBox(0);
                        break;
                    case 1:
                        String ax = "imei="+imei;
                        copyToClipboard(ax.toString());
                        break;
                    case 2: //REG
                        InputBox(9);
                        break;
                    case 3: //Get backup file
                        ChooseDate();
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Saves the last coordinates and pole serial so the next start opens the map and serial at the
     * same place.
     */
    @Override
    protected void onStop() {
        super.onStop();
        String tmp_Lon = String.valueOf(lonX);
        String tmp_Lat = String.valueOf(latX);
        settings = getSharedPreferences(SETTING_PREF, 0);
        settings.edit().putString(LONX, tmp_Lon.toString())
                .putString(LATX, tmp_Lat.toString())
                .putString(SN, strSN.toString())
                .commit();
    }

    /**
     * With xInx 0, shows xStr in a dialog that cannot be cancelled by touching outside and closes
     * with OK.
     */
    void MessageBox(String xStr,int xInx)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (xInx==0) {
            builder.setMessage(xStr.toString()).setCancelable(
                    false).setPositiveButton("OK",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int id)
                        {dialog.cancel();}});}
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Restores every saved field with defaults and shows the saved position and serial. Line
     * breaks are removed from text values, and the server URLs are rebuilt for the saved host. It
     * is called at start-up and again after a successful registration.
     */
    void loadSettings() {
        TextView tvLat, tvLon;
        tvLat = (TextView) findViewById(R.id.TextView1);
        tvLon = (TextView) findViewById(R.id.TextView2);
        textView5 = (TextView) findViewById(R.id.TextView5);
        TextView tvSN = (TextView) findViewById(R.id.TextViewSN);
        settings = getSharedPreferences(SETTING_PREF, 0);
        lonX = 121.54061094;
        lonX = Double.parseDouble(settings.getString(LONX, String.valueOf(lonX)));
        latX = 25.00404171;
        latX = Double.parseDouble(settings.getString(LATX, String.valueOf(latX)));
        strSN = "B6733BA4401";
        strSN = settings.getString(SN,strSN);
        strLatLon = String.format("%8.6f",latX)+","+ String.format("%8.6f",lonX);
        tvSN.setText(strSN.toString());
        tvLat.setText("緯度:" + String.format("%8.6f", latX));
        tvLon.setText(" / 經度:" + String.format("%8.6f", lonX));
        User = settings.getString(USER, "");
        User = User.replaceAll("(\r\n|\r|\n|\n\r)","");
        lineNumber = settings.getString(LINENUMBER, lineNumber.toString());
        lineNumber = lineNumber.replaceAll("(\r\n|\r|\n|\n\r)","");
        Engr = settings.getString(ENGR, Engr.toString());
        Engr = Engr.replaceAll("(\r\n|\r|\n|\n\r)","");
        // A fixed project-name text is removed from the saved region.
        Engr = Engr.replace("水銀路燈落日計畫汰換工程","");
        Watt = settings.getString(WATT, Watt.toString());
        Watt = Watt.replaceAll("(\r\n|\r|\n|\n\r)","");
        LampSN = settings.getString(LAMPSN, LampSN.toString());
        etLampSN.setText(LampSN.toString());
        etWatt.setText(Watt.toString());
        PID = settings.getString(PIDX,"");
        // The backup slot defaults to 1 on first run.
        backupInx   = settings.getInt("backupInx",1);
        xDBname = settings.getString(XDB,"");
        Host = settings.getString(HOST,"www.ledlight.example");
        Phone = settings.getString(PHONEX,"");
        CopyDate = settings.getString("CopyDate","");
        ValidDate = settings.getString(Valid_Date,"");
        // Without a project name a saved ValidDate is ignored, so ChkReg asks the registration
        // service.
        if (xDBname.equals("")){ValidDate ="";}
        // FTP uploads go to the same host as the web pages.
        FTP_HOST = Host;
        UploadDB = "http://"+Host+"/ledweb/DBUpload.ashx?PID=LedLight&imei=";
        UploadURI = "http://"+Host+"/ledweb/QRUpload.aspx?";
        RegURL = "http://www.ledlight.example/MxWeb/MxRegID.ashx?PID=LedLight&imei=";
        textView5.setText("http://"+ Host +"/ledweb/_WebImg/ledlight.png");
    }

    /**
     * Offers to open the location settings when the GPS provider is disabled; the dialog cannot be
     * dismissed by touching outside it.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("GPS尚未開啟,是否前往設定?")
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                launchGPSOptions();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        }
                );
        builder.create().show();
    }

    /**
     * Opens the system location settings; the result returns under request code 0.
     */
    private void launchGPSOptions() {
        final Intent intent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, 0);
    }

    /**
     * Shows the local start page with the app image and a link, without network access. Links open
     * outside the app because no WebViewClient is set.
     */
    void get_URL()
    {
        myBrowser.setWebViewClient(null);
        String vHead ="";
        vHead += "<html>"
                + "<BODY style=\"height:100%;\" topMargin=0 >";
        vHead += "<TABLE border=0 width=\"100%\">";
        vHead += "<TBODY>";
        vHead += "<TR>";
        vHead += "<font color=red>建議安裝 :<a href=\"https://play.google.com/store/apps/details?id=tw.com.quickmark\">QuickMark QRCode</a><br>";
        vHead += "<img src=\"file:///android_res/raw/ledlight.png\" width=100%>";
        vHead += "</TR>";
        vHead += "</TBODY></TABLE>";
        vHead += "</BODY>";
        vHead +="</html>";
        myBrowser.loadDataWithBaseURL("file://android_res/raw/", vHead, "text/html", "utf-8", "");
    }

    /**
     * Loads the address held in textView5 with the full WebView client. When no network is
     * available ErrPage replaces the page and sets weberr; otherwise weberr is cleared, which
     * re-enables geocoding.
     */
    void getURL()
    {
        String url = textView5.getText().toString();
        myBrowser.getSettings().setDefaultFontSize(18);
        WebView tv = (WebView) findViewById(R.id.mybrowser);
        webview_client(1);
        tv.loadUrl(url);
        if (!isNetwork(this)) {
        ErrPage();
        } else {
            weberr = 0;
        }
    }
    /**
     * A1 is the column letter chosen by ChkA1; the longs are working values for the serial
     * computation and SNerr's baselines.
     */
    char A1;
    long latXnew, latXold,SNnew,SNold,X0,Y0,X00,Y00;

    /**
     * Re-requests updates for any listener still held, with the GPS listener now using no minimum
     * time or distance. If either listener is null, which is always the case after onPause, both
     * are registered again through registerLocationListener.
     */
    @Override
    protected void onResume() {
        if (mLocationManager != null) {
            if (gpsListener != null)
            {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,gpsListener);}
            if (networkListner != null)
            {mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, networkListner);}
        }
        if (gpsListener == null || networkListner == null) { registerLocationListener(1); }
        super.onResume();
    }

    /**
     * Stops location updates while the activity is not in front; onResume starts them again.
     */
    @Override
    protected void onPause() {
        removeUPD();
        super.onPause();
    }

    /**
     * Unregisters the orientation listener registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        sensorManager.unregisterListener(acc_listener);
        super.onDestroy();
    }

    /**
     * Removes each listener still registered and nulls it, which tells onResume to register fresh
     * ones.
     */
    void removeUPD(){
        if (gpsListener != null) {
            mLocationManager.removeUpdates(gpsListener);
            gpsListener = null;
        }
        if (networkListner != null) {
            mLocationManager.removeUpdates(networkListner);
            networkListner = null;
        }
    }

    /**
     * Given the row from TMtoSN, picks the column letter from X0's band and leaves the offset
     * within the band in X0. Bands start at 90000, 170000, 250000 and 330000; values below 90000
     * or above 410000 set X0 to 0, which marks the position as outside the grid. For example, X0
     * 260000 with row 2 gives 'E' and X0 10000.
     */
    void ChkA1(int xInx)
    {
        long xVal = 0;
        xVal = X0;
        if (xVal >= 330000 ) {
            if (xVal > 410000 ) {
                X0 = 0;
                return;
            }
            else {
                switch (xInx)
                {
                    case 1: A1 = 'C' ;
                        break;
                    case 2: A1 = 'F' ;
                        break;
                    default: A1 = 0 ;
                        break;
                } //s
                X0 = xVal - 330000 ;
            } //if
        }
        else{
            if (xVal >= 250000) {
                switch (xInx)
                {
                    case 1: A1 = 'B' ;
                        break;
                    case 2: A1 = 'E' ;
                        break;
                    case 3: A1 = 'H' ;
                        break;
                    case 4: A1 = 'L' ;
                        break;
                    case 5: A1 = 'O' ;
                        break;
                    case 6: A1 = 'R' ;
                        break;
                    case 7: A1 = 'U' ;
                        break;
                    case 8: A1 = 'W' ;
                        break;
                    default: A1 = 0 ;
                        break;
                    } //s
                X0 = xVal - 250000;
            }
            else
            {
                if (xVal >= 170000 ) {
                    switch (xInx)
                    {
                        case 1: A1 = 'A' ;
                            break;
                        case 2: A1 = 'D' ;
                            break;
                        case 3: A1 = 'G' ;
                            break;
                        case 4: A1 = 'K' ;
                            break;
                        case 5: A1 = 'N' ;
                            break;
                        case 6: A1 = 'Q' ;
                            break;
                        case 7: A1 = 'T' ;
                            break;
                        case 8: A1 = 'V' ;
                            break;
                        default: A1 = 0 ;
                            break;
                    } //s
                    X0 = xVal - 170000;
                }
                else {
                    if (xVal >= 90000 ) {
                        switch (xInx)
                        {
                            // In the lowest band only rows 4 to 6 have letters; other rows leave
                            // A1 as 0 but still subtract the band start.
                            case 1: A1 = 0 ;
                                break;
                            case 2: A1 = 0 ;
                                break;
                            case 3: A1 = 0 ;
                                break;
                            case 4: A1 = 'J' ;
                                break;
                            case 5: A1 = 'M' ;
                                break;
                            case 6: A1 = 'P' ;
                                break;
                            case 7: A1 = 0 ;
                                break;
                            case 8: A1 = 0 ;
                                break;
                            default: A1 = 0 ;
                                break;
                        } //s
                        X0 = xVal - 90000;
                    }
                    else {
                        X0 = 0;
                    }
                } //if

            } //if

        } //if


    } //function..


    /**
     * Picks the grid row from the northing Y0 in 50000 m steps starting at 2450000. Values below
     * 2450000 or above 2800000 set Y0 to 0. For the first threshold not above Y0 it calls ChkA1
     * with the row and keeps the remainder in Y0.
     */
    public void TMtoSN()
    {
        long[] bInx = new long[7];
        bInx[0] = 2750000;
        bInx[1] = 2700000;
        bInx[2] = 2650000;
        bInx[3] = 2600000;
        bInx[4] =  2550000;
        bInx[5] =  2500000;
        bInx[6] =  2450000;
        long xVal = 0;
        xVal = Y0;
        if (xVal > 2800000 ){
            Y0 = 0 ; return;
        }
        if (xVal < 2450000 ) { Y0 = 0 ; return;}
        // For example, Y0 2723456 first meets 2700000 at index 1, so ChkA1(2) runs and Y0 becomes
        // 23456.
        for (int xInx=0; xInx<7 ;xInx++)
        {
            if (Y0 >= bInx[xInx])
            {
                ChkA1( xInx+1); Y0 = Y0 - bInx[xInx]  ; break;
            }
        }
    }

    /**
     * Projects the current position, applies fixed offsets, reduces it to a row, a column letter
     * and offsets, and formats the pole serial shown on btnSN. It returns false, with strSN "0"
     * and the coordinates on the button, when the position falls outside the grid.
     */
    boolean ConvertSN()
    {
        long X,Y,m,n,a,b,p,q;
        NumberFormat formatter = new DecimalFormat("00");
        long[] lonlatB = LatLonToTM(lonX,latX);
        X00 = lonlatB[0]-828;
        Y00 = lonlatB[1]+207;
        X0 = X00 ;
        Y0 = Y00;
        TMtoSN();
        if (X0 == 0 || Y0 == 0 ){btnSN.setText(strLatLon.toString());  btnSN.setTextSize(16); strSN = "0" ; return false;}
        // Tracing X0 12345 and Y0 23456 with A1 'D': a=5, b=6, m=4, n=5, X=15, Y=46, p=3, q=4.
        // SNnew is 15*800 + 46*500 + 300 + 400 = 35700, and strSN is "D1546DE4556".
        a = X0 % 10 ;
        b = Y0 % 10 ;
        X0 = (X0 - a) ;
        Y0 = (Y0 - b) ;
        m = X0 %100 /10;
        n = Y0 %100 /10;
        X0 = X0 - (m * 10);
        Y0 = Y0 - (n * 10);
        // The band offsets are split into 800 by 500 blocks, then 100 m cells, then tens and units
        // digits. X and Y stay below 100, so the "00" format always gives two digits, and p and q
        // give letters A to H and A to E.
        X  = X0 / 800 ;
        Y  = Y0 / 500 ;
        X0 = X0 - (X * 800);
        Y0 = Y0 - (Y * 500);
        p = X0  / 100 ;
        q = Y0  / 100 ;
        SNnew = (X*800 + Y*500 + 100 * p + 100 * q);
        strSN = A1+formatter.format(X) + formatter.format(Y)+(char) (65+p)+(char) (65+q)+ String.valueOf(m) + String.valueOf(n)+ String.valueOf(a)+String.valueOf(b);
        strLatLon = String.format("%8.6f",latX)+","+String.format("%8.6f",lonX);
        btnSN.setText(strSN.toString());
        return true;
    }


    // 經緯度換算成 TWD97 TM2 平面座標 (中央經線 121 度)
    public   static  long []  LatLonToTM(double lon, double lat) {
        // Transverse Mercator on the GRS80 ellipsoid, using a meridian-arc series with scale
        // factor 0.9999 and a 250000 m false easting. It returns {easting, northing} in metres,
        // truncated to whole metres.
        long [] xy =   new  long [ 2 ]  ;
        double a = 6378137.0;  double b = 6356752.314245;
        double n = (a - b) / (a + b);
        double phi = lat /180.0* 3.1415926;
        double e = Math.pow(1.0 - Math.pow(b, 2.0) / Math.pow(a, 2.0), 0.5);
        double e1 = Math.pow(e, 2.0)/(1.0-Math.pow(e, 2.0));
        double N = a / Math.pow(1.0-Math.pow(e, 2.0)*Math.pow(Math.sin(phi), 2.0), 0.5 );
        double A0 = (1.0 - n
                + (Math.pow(n, 2.0) - Math.pow(n, 3.0)) * 1.0
                + (Math.pow(n, 4.0) - Math.pow(n, 5.0)) * 1.0) * a;
        double A2 = 3.0 * a * n / 2.0 * (1.0 - n
                + (Math.pow(n, 2.0) - Math.pow(n, 3.0)) * 0.875
                + (Math.pow(n, 4.0) - Math.pow(n, 5.0)) * 0.859375);
        double A4 = 15.0 * a * Math.pow(n, 2.0) / 16.0 * (1.0 - n
                + (Math.pow(n, 2.0) - Math.pow(n, 3.0)) * 0.75);
        double A6 = 35.0 * a * Math.pow(n, 3.0) / 48.0 * (1.0 - n
                + (Math.pow(n, 2.0) - Math.pow(n, 3.0)) * 0.6875);
        double A8 = 315.0 * a * Math.pow(n, 4.0) / 51.0 * (1.0 - n);
        double phi2 = phi * 2.0;
        double M = (A0 * phi - A2 * Math.sin(phi2) + A4 * Math.sin(phi * 4.0) - A6 * Math.sin(phi * 6.0)
                + A8 * Math.sin(8.0 * phi)) * 0.9999;
        double kN = N * 0.9999;
        double T2 = Math.sin(phi2) * kN / 4.0;
        double T4 = Math.sin(phi) * kN * Math.pow(Math.cos(phi), 3.0) / 24.0 * (5.0 - Math.pow(Math.tan(phi), 2.0)
                + 9.0 * e1 * Math.pow(Math.cos(phi), 2.0) + Math.pow(e1, 2.0) * 4.0 * Math.pow(Math.cos(phi), 4.0));
        // The longitude difference is measured from 121 degrees in radians, so positions east of
        // it give positive offsets from the false easting.
        double dL = lon / 180.0 * 3.1415926 - 121.0 / 180.0 * 3.1415926;
        double y = M + T2 * Math.pow(dL, 2.0) + T4 * Math.pow(dL, 4.0);
        double x = Math.cos(phi) * kN * dL + Math.pow(Math.cos(phi), 3.0) * kN / 6.0
                * (1.0 - Math.pow(Math.tan(phi), 2.0) + e1 * Math.pow(Math.cos(phi), 2.0)) * Math.pow(dL, 3.0) + 250000.0;
        xy[ 0 ] = (long) x;
        xy[ 1 ] = (long) y;
        return  xy;
    }

    /**
     * Callbacks of the SensorEventListener interface the activity implements; they do nothing.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Shows a local page with a single centered link titled xTitle. Clicking it leaves the app,
     * because no WebViewClient is set.
     */
    void getCGMH(String xTitle, String xURL)
    {
        myBrowser.setWebViewClient(null);
        myBrowser.getSettings().setDefaultFontSize(25);
        myBrowser.setBackgroundColor(Color.LTGRAY);
        String vHead ="";
        vHead += "<html>" + "<head>" + "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\"" +
                " />";
        vHead +="</head>";
        vHead += "<BODY style=\"height:100%;\" topMargin=0 background=\"file:///android_res/raw/bgnb1.jpg\" >";
        vHead += "<TABLE border=0 width=\"100%\">";
        vHead += "<TBODY>";
        vHead += "<br><br><br><br>";
        vHead +="<TR>";
        vHead +="</TR>";
        vHead +="<TR>";
        vHead +="<center><a href=\""+ xURL +"\">" + xTitle + "</a></center>";
        vHead +="</TR>";
        vHead +="</TBODY></TABLE>";
        vHead +="</BODY></html>";
        myBrowser.loadDataWithBaseURL("file://android_res/raw/", vHead, "text/html", "utf-8", "");
    }

    /**
     * Runs one Ftp_Upload per zip in the background. Back on the UI thread each finished task
     * checks whether uploadOK has reached totalFiles. If any upload fails, uploadOK stays short
     * and no completion message appears.
     */
    private class FtpTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... param) {
            try{
                // A task cancelled before it starts skips the upload.
                if (isCancelled()) return null;
                Ftp_Upload(param[0].toString());
            }catch (Exception e) {ErrPage();
            }
            return "";
        }

        public void onProgressUpdate(File... f) {
            if (isCancelled()) {
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Only the task that brings uploadOK up to totalFiles resets the page and reports the
            // number of files sent.
            if (uploadOK>=totalFiles)
            {
                OPinit(1);
                MessageBox("傳送完成！\n(檔案數目="+uploadOK+")",0);}
        }
    }

    /**
     * Progress listener used by uploadFile. On completion, failure or abort it restores the upload
     * button's count, and when the last file completes it deletes the local zips and returns to
     * the location page.
     */
    public class MyTransferListener implements FTPDataTransferListener {
        long percent = 0;
        @Override
        public void aborted() {
            totalFiles = getZipFileCnt(zipPath.toString());
            button02.setText("上傳("+totalFiles+")");
            button02.setVisibility(View.VISIBLE);
            TValt.setText(tmpGPS.toString());
            Toast.makeText(getBaseContext(), " transfer aborted , please try again...", Toast.LENGTH_SHORT).show();
        }
        @Override
        public void completed() {
            uploadSize = 0;
            // Counts one finished file. Reaching totalFiles ends the batch; otherwise the next
            // file is awaited unless Uploading is 2, which aborts the current transfer.
            uploadOK++;
            if (uploadOK>=totalFiles)
            {
                Toast.makeText(getBaseContext(), " 傳送完成 ...", Toast.LENGTH_LONG).show();
                totalFiles = getZipFileCnt(zipPath.toString());
                button02.setText("上傳("+totalFiles+")");
                TValt.setText(" / 傳送完成");
                button02.setVisibility(View.VISIBLE);
                Uploading = 0;
                // Every .zip left in zipPath is deleted once all transfers complete.
                killFiles(zipPath.toString(),0);
                OPinit(1);
                MessageBox("傳送完成！\n(檔案數目="+totalFiles+")",0);
            }
            else{
                if (Uploading==2) {
                    try {client.abortCurrentDataTransfer(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (FTPIllegalReplyException e) {
                        e.printStackTrace();
                    }
                    Uploading = 0;
                    totalFiles = getZipFileCnt(zipPath.toString());
                    button02.setText("上傳("+totalFiles+")");
                    TValt.setText(" / 傳送中止");
                }
            }
        }
        @Override
        public void failed() {
            totalFiles = getZipFileCnt(zipPath.toString());
            button02.setText("上傳("+totalFiles+")");
            button02.setVisibility(View.VISIBLE);
            TValt.setText(tmpGPS.toString());
            System.out.println(" failed ...");
        }
        @Override
        public void started() {
            button02.setText("取消");}
        @Override
        public void transferred(int length) {
            // Yet other length bytes has been transferred since the last time this
            // method was called
            if (length == 65536) length = 0;
            button02.setText("取消");
            // Adds each reported chunk to the running byte total; a chunk reported as exactly
            // 65536 bytes is counted as zero.
            uploadSize += length;
        }
    }

}
