/*
 * Robolectric tests of the field record: GPS fixes, the map page, the photo sequence that ends in
 * zip files, cancelling, resuming an unfinished record, lamp-label scans and the position kept
 * across starts. AddressGeocoder replaces the platform geocoder so every fix resolves to one
 * settable address, fix() feeds locations through the shadow LocationManager, and takePhoto()
 * plays the camera app by writing a small file and answering the capture request. Tests share the
 * static time counter and geocoder line, so setUp resets the line and each fix moves time forward.
 */
package tw.prisazo.ledlight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tw.prisazo.ledlight.App.*;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// Jobs 3 (location), 4 (map), 5 (photo record), 6 (cancel a record), 7 (resume an unfinished record),
// 8 (scan a lamp label) and 16 (remember position).
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordTest.AddressGeocoder.class)
public class RecordTest {
    static final String ADDRESS = "彰化縣彰化市中山路二段1號";
    static final File PHOTO = new File(JPG, "ledlight.jpg");

    // The phone's geocoder: one address for every position (a new Geocoder is made for each fix).
    @Implements(Geocoder.class)
    public static class AddressGeocoder {
        /**
         * Static so a test can change it before the activity builds its Geocoder; setUp restores
         * ADDRESS after a test such as recordNeedsAnAddress sets it empty.
         */
        static String line = ADDRESS;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address a = new Address(Locale.TRADITIONAL_CHINESE);
            a.setAddressLine(0, line);
            return Collections.singletonList(a);
        }
    }

    @Before
    public void setUp() throws Exception {
        phone();
        licensed();
        AddressGeocoder.line = ADDRESS;
    }

    /**
     * Shared by every test in the JVM and never reset; each fix adds 60000 ms, so fix times keep
     * rising within and across tests.
     */
    static long time = System.currentTimeMillis();

    static void fix(ledlight a, double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(35.5);
        l.setAccuracy(4.5f);
        // Only a fix newer than the last one accepted changes the display, as the end of the first
        // test shows.
        l.setTime(time += 60000);
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    static String loadedUrl(ledlight a) {
        return shadowOf((WebView) a.findViewById(R.id.mybrowser)).getLastLoadedUrl();
    }

    @Test
    public void fixShowsPositionPoleNumberAndAddressAndReloadsTheMapAfterAMove() {
        ledlight a = start();
        fix(a, 24.08, 120.54);
        assertEquals("緯度:24.080000", text(a, R.id.TextView1));
        assertEquals(" / 經度:120.540000", text(a, R.id.TextView2));
        assertEquals("精度:\n4.5m", text(a, R.id.txtGPSacc));
        assertEquals(" / 高度:35.50 m", text(a, R.id.TextView3));
        // The pole number follows from the coordinates; other tests expect the same G4028DB9694
        // for 24.08, 120.54.
        assertEquals("G4028DB9694", text(a, R.id.btnSN));
        assertEquals(ADDRESS, text(a, R.id.editText1));

        // After two more fixes the map URL must carry the last position, written unpadded (24.082,
        // not 24.082000).
        fix(a, 24.081, 120.541);
        fix(a, 24.082, 120.542);
        assertEquals("http://map.ledlight.example/MuseDoc/musemap.asp?N=24.082&E=120.542&T=0&Z=17", loadedUrl(a));

        // After the third fix time is T+180000; minus 600000 and plus the 60000 that fix adds
        // gives T-360000, 540000 ms older than the last fix.
        time -= 600000; // a fix older than the last one is not taken
        fix(a, 23.5, 120.3);
        assertEquals("緯度:24.082000", text(a, R.id.TextView1));
    }

    @Test
    public void mapButtonLoadsTheMapOfThePosition() {
        ledlight a = start();
        fix(a, 24.08, 120.54);
        click(a, R.id.btn01);
        assertEquals("http://map.ledlight.example/MuseDoc/musemap.asp?N=24.08&E=120.54&T=0&Z=17", loadedUrl(a));
    }

    // The camera app takes a photo into the file that the app gave it.
    static void takePhoto(ledlight a, int button) throws Exception {
        click(a, button);
        // A few bytes suffice; the tests check only file names in the zips, never the image
        // content.
        try (FileOutputStream out = new FileOutputStream(PHOTO)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9});
        }
        // Registering the supplier makes openInputStream on this file Uri return the written bytes
        // under Robolectric.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(Uri.fromFile(PHOTO), () -> {
            try {
                return new FileInputStream(PHOTO);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        });
        // The answer carries no data Intent, as from a camera that writes into the file it was
        // given.
        assertEquals("android.media.action.IMAGE_CAPTURE", otherAppAnswers(a, null).getAction());
    }

    @Test
    public void photoRecordIsZippedIntoUploadAndBackupFolders() throws Exception {
        ledlight a = start();
        fix(a, 24.08, 120.54);
        // The pole's photo comes from btn03; after 確定 the buttons become the work-photo steps, and
        // 完成 appears only once all three are taken.
        takePhoto(a, R.id.btn03);
        assertEquals("確定", text(a, R.id.btn04));
        click(a, R.id.btn04);
        assertEquals("施工前", text(a, R.id.btn01));
        takePhoto(a, R.id.btn01);
        takePhoto(a, R.id.btn02);
        takePhoto(a, R.id.btn03);
        assertEquals("完成", text(a, R.id.btn04));
        click(a, R.id.btn04);

        assertEquals("上傳照片:", title(dialog()));
        assertEquals("上傳(1)", text(a, R.id.btn02));
        // One zip goes to the upload folder and a copy to backup subfolder "2"; each must hold
        // photos 0 to 3 and the note, in that entry order.
        File[] zips = new File(ZIP, "ledlight").listFiles((d, n) -> n.endsWith(".zip"));
        File[] backups = new File(ZIP, "ledlight/2").listFiles((d, n) -> n.endsWith(".zip"));
        assertEquals(1, zips.length);
        assertEquals(1, backups.length);
        for (File zip : new File[]{zips[0], backups[0]}) {
            List<String> names = new ArrayList<>();
            try (ZipFile z = new ZipFile(zip)) {
                for (ZipEntry e : Collections.list(z.entries())) names.add(e.getName());
            }
            assertEquals(List.of("G4028DB9694-0.jpg", "G4028DB9694-1.jpg", "G4028DB9694-2.jpg",
                    "G4028DB9694-3.jpg", "G4028DB9694.txt"), names);
        }
        // Once zipped, the record's photos are removed from the photo folder.
        assertEquals(0, new File(JPG, "ledlight").listFiles((d, n) -> n.startsWith("G4028DB9694")).length);
    }

    @Test
    public void recordNeedsAnAddress() {
        // A blank geocoder line leaves the address field empty, which must block the camera
        // request.
        AddressGeocoder.line = "";
        ledlight a = start();
        fix(a, 24.08, 120.54);
        click(a, R.id.btn03);
        assertEquals("地址不可空白，請手動輸入！", message(dialog()));
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void lastPositionAndPoleNumberComeBackAtTheNextStart() {
        ledlight a = start();
        fix(a, 24.08, 120.54);
        // Running the full lifecycle to destroy lets the activity save its position for the next
        // start to read.
        controller.pause().stop().destroy();
        ledlight b = start();
        assertEquals("緯度:24.080000", text(b, R.id.TextView1));
        assertEquals(" / 經度:120.540000", text(b, R.id.TextView2));
        assertEquals("G4028DB9694", text(b, R.id.TextViewSN));
    }

    // Starts a record: a fix, the pole's photo, 確定; the page of the three work photos is open.
    static ledlight recordPage() throws Exception {
        ledlight a = start();
        fix(a, 24.08, 120.54);
        takePhoto(a, R.id.btn03);
        click(a, R.id.btn04);
        return a;
    }

    @Test
    public void cancelDeletesTheRecordAndGoesBackToTheStart() throws Exception {
        ledlight a = recordPage();
        takePhoto(a, R.id.btn01);
        File record = new File(JPG, "ledlight");
        // The negative answer must leave all three files in place; the positive one empties the
        // folder and restores the start buttons.
        assertEquals(3, record.list().length);
        assertEquals("取消", text(a, R.id.btn04));
        click(a, R.id.btn04);
        answer(dialog(), null, android.content.DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, record.list().length);
        click(a, R.id.btn04);
        answer(dialog(), null, android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, record.list().length);
        assertEquals("地圖", text(a, R.id.btn01));
        assertEquals("上傳(0)", text(a, R.id.btn02));
        assertEquals("電桿號", text(a, R.id.btn03));
    }

    // What an earlier start left: the note and the pole's and the first work photo.
    static void leftRecord() throws Exception {
        // The note's CRLF lines are what the app reads back on resume; the test checks the
        // address, serial, watt, number and tag it restores.
        File record = new File(JPG, "ledlight");
        record.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(record, "G4028DB9694.txt"))) {
            out.write(("王小明\r\n2026/12/16,10:00:00\r\nG4028DB9694,01234,4.5\r\n24.080000,120.540000\r\n"
                    + ADDRESS + "\r\n示範\r\nLM2016009\r\n彰化縣水銀路燈落日計畫工程\r\n150\r\nhttp://tag.example/t?SID=TC0012345\r\n")
                    .getBytes("UTF-8"));
        }
        for (String n : new String[]{"G4028DB9694-0.jpg", "G4028DB9694-1.jpg"}) {
            // Empty photo files are enough; resume only has to show the latest one, -1.jpg, in the
            // browser.
            new FileOutputStream(new File(record, n)).close();
        }
    }

    @Test
    public void unfinishedRecordIsResumedOrDeleted() throws Exception {
        leftRecord();
        ledlight a = start();
        assertEquals("上次作業尚未完成：", title(dialog()));
        answer(dialog(), null, android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(ADDRESS, text(a, R.id.editText1));
        assertEquals("LM2016009", text(a, R.id.etLampSN));
        assertEquals("150", text(a, R.id.etWatt));
        assertEquals("01234", text(a, R.id.etNumber));
        assertEquals("http://tag.example/t?SID=TC0012345", text(a, R.id.etTAG));
        assertEquals("施工前", text(a, R.id.btn01));
        assertTrue(a.findViewById(R.id.btn02).isEnabled());
        assertFalse(a.findViewById(R.id.btn03).isEnabled());
        assertTrue(shadowOf((WebView) a.findViewById(R.id.mybrowser)).getLastLoadDataWithBaseURL().data
                .contains("G4028DB9694-1.jpg"));

        controller.pause().stop().destroy();
        start();
        // On the next start the same question's negative button deletes everything left in the
        // folder.
        answer(dialog(), null, android.content.DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, new File(JPG, "ledlight").list().length);
    }

    static void scanLabel(ledlight a, String label) {
        click(a, R.id.scanQR);
        otherAppAnswers(a, new android.content.Intent().putExtra("SCAN_RESULT", label));
    }

    @Test
    public void lampLabelFillsSerialAndWatt() throws Exception {
        ledlight a = recordPage();
        // A "serial-watt" label splits at the dash; a label without one changes only the serial;
        // the 26-letter label leaves the serial as it was.
        scanLabel(a, "LM2016001-150");
        assertEquals("LM2016001", text(a, R.id.etLampSN));
        assertEquals("150", text(a, R.id.etWatt));
        scanLabel(a, "LM2016002");
        assertEquals("LM2016002", text(a, R.id.etLampSN));
        assertEquals("150", text(a, R.id.etWatt));
        scanLabel(a, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        assertEquals("LM2016002", text(a, R.id.etLampSN));
    }
}
