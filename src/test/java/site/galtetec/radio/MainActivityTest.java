/*
 * Robolectric tests that drive MainActivity through the same entry points Android would use: a
 * launch intent, the WebViewClient and WebChromeClient read back from the WebView's shadow, dialog
 * buttons, permission results and activity results. Every callback handed to the chrome client
 * records what it receives in the shared answers list, so each test checks the content and order
 * of that list. The permission flows need a fixed order of calls: the chrome client's request
 * opens a dialog, answer(true) clicks it, and permissions(...) then replies to the Android
 * permission request that the click raised.
 */
package site.galtetec.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PAGE = "https://portal.example/client/home.php";
    private final List<Object> answers = new ArrayList<>();

    /**
     * Package-private so DownloadTest can reuse it; a null data string yields an intent with no
     * data, and setup() runs create, start and resume, so onCreate has already loaded the start
     * URL.
     */
    static ActivityController<MainActivity> launch(String data) {
        Intent intent = new Intent(Intent.ACTION_VIEW, data == null ? null : Uri.parse(data));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * MainActivity passes the WebView to setContentView, so it is the first child of the content
     * frame.
     */
    static WebView web(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private WebChromeClient chrome(Activity activity) { return shadowOf(web(activity)).getWebChromeClient(); }

    /**
     * Idling the main looper after the click runs any work the dialog's listener posted before the
     * test asserts.
     */
    private void answer(boolean allow) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(allow ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the permissions that the activity asked for, granting only those given. */
    private void permissions(Activity activity, String... granted) {
        // The granted permissions are also given to the application shadow, so checks on held
        // permissions agree with the results array; for a request of CAMERA and RECORD_AUDIO with
        // RECORD_AUDIO granted, results is {DENIED, GRANTED}.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(granted);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = List.of(granted).contains(request.requestedPermissions[i])
                ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void choose(Activity activity) {
        // The callback answers::add stores the Uri[] or null the chooser is answered with;
        // createIntent returns null, so the picker intent checked later is built by the activity.
        chrome(activity).onShowFileChooser(web(activity), answers::add, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
    }

    @Test
    public void startsOnTheDeepLinkInAnAllowedAreaElseOnTheLoginPage() {
        // A deep link inside an allowed area is loaded as given, while one on another host falls
        // back to the login page.
        assertEquals(PAGE, shadowOf(web(launch(PAGE).get())).getLastLoadedUrl());
        String url = shadowOf(web(launch("https://evil.example/client/").get())).getLastLoadedUrl();
        System.out.println("WebView: " + url);
        assertEquals(PortalPolicy.LOGIN, url);
    }

    @Test
    public void keepsPortalLinksAndSendsOthersToTheBrowser() {
        MainActivity activity = launch(PAGE).get();
        WebView web = web(activity);
        // Returning false lets the WebView load the portal link itself, so no activity may be
        // started.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://portal.example/agent/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://evil.example/"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://evil.example/", browser.getDataString());
        // A location prompt still open when the next page starts is answered no.
        chrome(activity).onGeolocationPermissionsShowPrompt("https://portal.example", (origin, allow, retain) -> answers.add(allow));
        // onPageStarted reaches the chrome client through navigated(), which must answer the open
        // prompt with allow false.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://portal.example/agent/", null);
        assertEquals(List.of(false), answers);
    }

    @Test
    public void uploadsOnlyTheChosenContentUris() {
        MainActivity activity = launch(PAGE).get();
        choose(activity);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Uri first = Uri.parse("content://docs/1"), second = Uri.parse("content://docs/2");
        // Three items with a file URI in the middle; only the two content URIs may reach the page,
        // in their original order.
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/x")));
        clip.addItem(new ClipData.Item(second));
        Intent chosen = new Intent();
        chosen.setClipData(clip);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, chosen);
        // The chooser callback must be answered exactly once, with one array.
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{first, second}, (Uri[]) answers.get(0));
    }

    @Test
    public void grantsOnlyTheMediaWhosePermissionIsHeld() {
        MainActivity activity = launch(PAGE).get();
        // grant records the granted list and deny records the string, so the single answer shows
        // which path was taken.
        chrome(activity).onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://portal.example/"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { answers.add(List.of(resources)); }
            @Override public void deny() { answers.add("deny"); }
        });
        answer(true);
        // Each requested web resource maps to its Android permission, in the same order: video
        // capture to CAMERA, audio capture to RECORD_AUDIO.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        permissions(activity, Manifest.permission.RECORD_AUDIO);
        // With only RECORD_AUDIO held, the page is granted just the audio resource rather than
        // denied outright.
        assertEquals(List.of(List.of(PermissionRequest.RESOURCE_AUDIO_CAPTURE)), answers);
    }

    @Test
    public void sharesLocationOnceCoarseLocationIsHeld() {
        MainActivity activity = launch(PAGE).get();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        chrome(activity).onGeolocationPermissionsShowPrompt("https://portal.example", callback);
        answer(true);
        permissions(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location is shared with allow true and retain false, so the WebView keeps no lasting
        // grant for the origin.
        assertEquals(List.of("https://portal.example true false"), answers);
        // Refuser denies a later prompt without asking Android.
        chrome(activity).onGeolocationPermissionsShowPrompt("https://portal.example", callback);
        answer(false);
        assertEquals("https://portal.example false false", answers.get(1));
    }

    @Test
    public void backLeavesFullScreenThenGoesBackInHistoryThenCloses() {
        MainActivity activity = launch(PAGE).get();
        View video = new View(activity);
        // Showing the custom view must attach it to the window; the hide callback records whether
        // leaving full screen reached the page.
        chrome(activity).onShowCustomView(video, () -> answers.add("hidden"));
        assertTrue(video.isAttachedToWindow());
        // Two history entries make canGoBack true for exactly one step, so the third back press
        // has nothing left to go back to.
        shadowOf(web(activity)).pushEntryToHistory(PAGE);
        shadowOf(web(activity)).pushEntryToHistory("https://portal.example/client/video.php");
        activity.onBackPressed();
        assertFalse(video.isAttachedToWindow());
        assertEquals(List.of("hidden"), answers);
        assertEquals(0, shadowOf(web(activity)).getGoBackInvocations());
        activity.onBackPressed();
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingTheScreenAnswersAPendingChooserWithNull() {
        // Destroying the activity while the chooser is still open must answer it once, with null.
        ActivityController<MainActivity> controller = launch(PAGE);
        choose(controller.get());
        controller.pause().stop().destroy();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }
}
