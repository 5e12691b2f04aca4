/*
 * Tests the core settings screen that MainActivity opens on the first start of a corePricing app.
 * Before each test, a local server is started, HTTPS traffic is routed through it as a proxy, and
 * a TLS context that trusts its certificate replaces the default. restore undoes all of this and
 * clears the shared static credentials, because MainActivity's static state outlives a test. One
 * test saves good credentials and checks the search address, the reload and that the next start
 * opens nothing; the other checks the empty-field and wrong-password dialogs and that nothing is
 * saved.
 */
package com.dalvilia.base.activity;

import static com.dalvilia.base.activity.AppDriver.open;
import static com.dalvilia.base.activity.AppDriver.startServer;
import static com.dalvilia.base.activity.AppDriver.tap;
import static com.dalvilia.base.activity.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.EditText;

import com.dalvilia.base.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** Job 14: the core settings, opened by the main screen of a corePricing app on its first start */
@RunWith(RobolectricTestRunner.class)
public class CoreSettingsActivityTest {

    /**
     * Captured when the class loads, so that restore can put the device's own socket factory back
     * after each test swaps it.
     */
    private static final SSLSocketFactory DEVICE_TLS = HttpsURLConnection.getDefaultSSLSocketFactory();
    private CoreSettingsActivity core;

    @Before
    public void openCoreSettings() throws Exception {
        // the search hosts search<ID>.vendor.example reach the server stand-in as their proxy,
        // and the device trusts the stand-in's certificate for them
        startServer();
        Uri server = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.serverUrl));
        // These system properties make HttpsURLConnection connect through the local server as a
        // proxy for every HTTPS host.
        System.setProperty("https.proxyHost", server.getHost());
        System.setProperty("https.proxyPort", Integer.toString(server.getPort()));
        // Starts an empty keystore that will hold only the certificate from vendor.pem, so the
        // test's TLS context trusts that certificate alone.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (FileInputStream pem = new FileInputStream("stubs/server/vendor.pem")) {
            trusted.setCertificateEntry("vendor", CertificateFactory.getInstance("X.509").generateCertificate(pem));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        // The factory is set process-wide, so it also covers connections the app opens; restore
        // must reset it.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // appType is set before MainActivity is created, because onCreate opens the settings
        // screen only for corePricing when no settings file exists.
        MainActivity.appType = "corePricing";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        core = open(main, CoreSettingsActivity.class).get();
    }

    @After
    public void restore() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(DEVICE_TLS);
        MainActivity.appType = "";
        MainActivity.coreUserID = "";
        MainActivity.coreUsername = "";
        MainActivity.corePassword = "";
    }

    /**
     * Fills the three fields, then taps the view showing Save so that the screen's own click
     * handler runs.
     */
    private void save(String id, String user, String pass) {
        ((EditText) core.findViewById(R.id.etUserID)).setText(id);
        ((EditText) core.findViewById(R.id.etUsername)).setText(user);
        ((EditText) core.findViewById(R.id.etPassword)).setText(pass);
        tap(core, "Save");
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog has been shown yet.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Good credentials are checked against the server, saved, and load back at the next start */
    @Test
    public void goodCredentialsAreSavedAndLoadBack() throws Exception {
        save("123", "coreuser", "corepass");
        // The credential check does not finish inside the tap, so the test runs the looper until
        // the screen finishes.
        waitFor(core::isFinishing);
        assertEquals("https://search123.vendor.example/cgi-bin/reportAccess.cgi/coreprice", MainActivity.searchUrl);

        // restore clears the static credentials, so loadSettings has to read them back from the
        // saved file.
        restore();
        CoreSettingsActivity.loadSettings(core);
        assertEquals("123", MainActivity.coreUserID);
        assertEquals("coreuser", MainActivity.getUsername());
        assertEquals("corepass", MainActivity.getPassword());

        MainActivity.appType = "corePricing";
        // With the settings file now present, a corePricing main screen starts no other screen.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity());
    }

    /** Each field is required; bad credentials get the error dialog and are not saved */
    @Test
    public void emptyFieldsAndBadCredentialsGetTheirDialogs() throws Exception {
        // An empty password is rejected straight away, so its dialog is checked without waiting.
        save("123", "coreuser", "");
        assertEquals("All fields are required. Please enter your information and try again.", dialogMessage());

        save("123", "coreuser", "wrong");
        // The wrong password needs the server's answer, so the test waits for the second dialog's
        // message.
        waitFor(() -> "There was a problem with your username or password. Please verify they are correct.".equals(dialogMessage()));
        assertFalse(core.isFinishing());
        assertFalse(core.getFileStreamPath(MainActivity.coreSettingsFile).exists());
    }
}
