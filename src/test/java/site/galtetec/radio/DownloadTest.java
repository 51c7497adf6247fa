package site.galtetec.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.KeyStore;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Job 4 against the stand-in portal: MockWebServer on portal.example:443, which stubs/hosts points at this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String FAILED = "Téléchargement interrompu. Vérifiez la connexion et réessayez.";
    private final MockWebServer portal = new MockWebServer();
    private final ByteArrayOutputStream saved = new ByteArrayOutputStream();
    private MainActivity activity;

    @Before
    public void startPortal() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("portal.example").build();
        portal.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        portal.start(InetAddress.getByName("portal.example"), 443);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("portal", certificate.certificate());
        File store = File.createTempFile("portal", ".p12");
        store.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(store)) { trusted.store(out, "portal".toCharArray()); }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "portal");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        CookieManager.getInstance().setCookie(PortalPolicy.ORIGIN, "session=abc");
        activity = MainActivityTest.launch(null).get();
    }

    @After
    public void stopPortal() throws Exception { portal.shutdown(); }

    /** Fires a download through the WebView, answers the save dialog and waits for the last message. */
    private String download(String url) throws InterruptedException {
        shadowOf(MainActivityTest.web(activity)).getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=\"rapport\\\u0007.pdf\"", "application/pdf", 0);
        ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        if (save == null) return ShadowToast.getTextOfLatestToast();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals("rapport__.pdf", save.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://documents/rapport.pdf");
        shadowOf(activity.getContentResolver()).registerOutputStream(document, saved);
        shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(document));
        for (int i = 0; i < 1000 && ShadowToast.getTextOfLatestToast().startsWith("Téléchargement en cours"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void savesThePortalFileThroughARedirectWithTheCookie() throws Exception {
        byte[] file = {'%', 'P', 'D', 'F', 0, 1, 2, (byte) 255};
        portal.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/files/rapport.pdf"));
        portal.enqueue(new MockResponse().setHeader("Content-Type", "application/pdf").setBody(new Buffer().write(file)));
        assertEquals("Fichier enregistré dans l’emplacement choisi.", download("https://portal.example/client/download.php?id=7"));
        assertArrayEquals(file, saved.toByteArray());
        assertEquals("session=abc", portal.takeRequest().getHeader("Cookie"));
        assertEquals("/files/rapport.pdf", portal.takeRequest().getPath());
    }

    @Test
    public void refusesHtmlRepliesAndDownloadsOffThePortal() throws Exception {
        portal.enqueue(new MockResponse().setHeader("Content-Type", "text/html").setBody("<html>login</html>"));
        assertEquals(FAILED, download("https://portal.example/client/download.php?id=8"));
        assertEquals(0, saved.size());
        assertEquals("Ce téléchargement doit être ouvert dans le navigateur du téléphone.", download("https://evil.example/rapport.pdf"));
    }
}
