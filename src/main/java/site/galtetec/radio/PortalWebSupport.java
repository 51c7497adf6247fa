/*
 * Backs a WebView's uploads, downloads, camera and microphone requests, location prompts and
 * fullscreen video, and allows each only while the page shown is on the portal origin. Each kind
 * of pending request is held in its own field; a second request of that kind is refused, or for
 * the file chooser replaces the first. The activity has to pass its activity results to result and
 * its permission results to permissions, which finish the pending requests. Downloads are fetched
 * again with OkHttp, using the WebView's portal cookie, and written to a document the user picks.
 * navigated and destroy answer every pending request negatively.
 */
package site.galtetec.radio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** WebChromeClient helpers for uploads, downloads, permissions and fullscreen video. */
class PortalWebSupport extends WebChromeClient {
    /**
     * Request codes for startActivityForResult and requestPermissions; result and permissions
     * dispatch on them, so the activity's other codes must not reuse them.
     */
    private static final int FILE = 40, MEDIA = 41, GEO = 42, DOWNLOAD = 43;
    private final Activity activity;
    private final WebView web;
    private final Consumer<String> message;
    /**
     * Automatic redirects are off so that save can check each hop itself; the 60 second read
     * timeout limits each read, not the whole download.
     */
    private final OkHttpClient http = new OkHttpClient.Builder().followRedirects(false)
            .followSslRedirects(false).connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS).build();
    /**
     * Each pending callback is non-null only while its request waits for the user, and is cleared
     * once answered.
     */
    private ValueCallback<Uri[]> files;
    private PermissionRequest media;
    private GeolocationPermissions.Callback geo;
    private String geoOrigin;
    private View fullscreen;
    private CustomViewCallback fullscreenCallback;
    /**
     * Set when the save dialog opens and cleared by result; while downloadUrl is set, new
     * downloads are refused.
     */
    private String downloadUrl, downloadCookie;

    PortalWebSupport(Activity activity, WebView web, Consumer<String> message) {
        this.activity = activity;
        this.web = web;
        this.message = message;
        web.setDownloadListener((url, agent, disposition, type, length) -> {
            if (!PortalPolicy.trusted(url)) { message.accept("Ce téléchargement doit être ouvert dans le navigateur du téléphone."); return; }
            if (downloadUrl != null) { message.accept("Terminez le téléchargement en cours."); return; }
            downloadUrl = url;
            // The cookie is captured at click time because the OkHttp client does not share the
            // WebView's cookie store.
            downloadCookie = CookieManager.getInstance().getCookie(PortalPolicy.ORIGIN);
            Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(type == null || type.isEmpty() ? "application/octet-stream" : type);
            // The suggested name has backslashes, slashes and control characters replaced, e.g.
            // "a/b.pdf" becomes "a_b.pdf".
            save.putExtra(Intent.EXTRA_TITLE, URLUtil.guessFileName(url, disposition, type).replaceAll("[\\\\/\\p{Cntrl}]", "_"));
            // If no app handles the save intent, both download fields are reset so that later
            // downloads are not blocked.
            try { activity.startActivityForResult(save, DOWNLOAD); }
            catch (ActivityNotFoundException e) { downloadUrl = null; downloadCookie = null; message.accept("Aucun gestionnaire de fichiers disponible."); }
        });
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // An earlier unanswered chooser is completed with null first, so its callback is not left
        // waiting.
        if (files != null) { files.onReceiveValue(null); files = null; }
        // Returning true after passing null reports the chooser as handled and cancelled.
        if (!PortalPolicy.trusted(web.getUrl())) { callback.onReceiveValue(null); return true; }
        files = callback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        ArrayList<String> mime = new ArrayList<>();
        for (String accept : params.getAcceptTypes()) if (accept != null && accept.contains("/")) mime.add(accept);
        if (!mime.isEmpty()) intent.putExtra(Intent.EXTRA_MIME_TYPES, mime.toArray(new String[0]));
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        try { activity.startActivityForResult(intent, FILE); }
        catch (ActivityNotFoundException e) { files.onReceiveValue(null); files = null; message.accept("Aucun sélecteur de fichiers disponible."); }
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // The dialog and the media field are handled on the UI thread.
        activity.runOnUiThread(() -> {
            // Both the requesting origin and the page currently shown must be on the portal.
            if (!PortalPolicy.trusted(request.getOrigin().toString()) || !PortalPolicy.trusted(web.getUrl())) {
                request.deny();
                return;
            }
            ArrayList<String> needed = new ArrayList<>();
            for (String resource : request.getResources()) {
                // Only audio and video capture map to runtime permissions, so a request made only
                // of other resources leaves needed empty and is denied.
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) needed.add(Manifest.permission.RECORD_AUDIO);
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) needed.add(Manifest.permission.CAMERA);
            }
            // One media request at a time: a new one arriving while a dialog is pending is denied.
            if (needed.isEmpty() || media != null) {
                request.deny();
                return;
            }
            media = request;
            new AlertDialog.Builder(activity).setTitle("Autoriser la communication ?")
                    .setMessage("Cette page ACME demande l’accès au micro ou à la caméra du téléphone.")
                    .setNegativeButton("Refuser", (dialog, which) -> denyMedia())
                    .setOnCancelListener(dialog -> denyMedia())
                    .setPositiveButton("Continuer", (dialog, which) -> {
                        // media may have been cleared by navigation or cancellation while the
                        // dialog was open.
                        if (media == null) return;
                        ArrayList<String> missing = new ArrayList<>();
                        for (String permission : needed) if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
                        // When a permission is missing, the outcome arrives later through
                        // permissions(MEDIA), which calls grantMedia.
                        if (missing.isEmpty()) grantMedia();
                        else activity.requestPermissions(missing.toArray(new String[0]), MEDIA);
                    }).show();
        });
    }

    private void denyMedia() { if (media != null) { media.deny(); media = null; } }

    /**
     * Grants only the resources whose Android permission is held now, so a request for audio and
     * video with only the microphone allowed gets audio alone, and none held means deny. The page
     * is checked again because the system prompt may outlast a navigation.
     */
    private void grantMedia() {
        if (media == null) return;
        if (!PortalPolicy.trusted(web.getUrl())) { denyMedia(); return; }
        ArrayList<String> granted = new ArrayList<>();
        for (String resource : media.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) granted.add(resource);
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) granted.add(resource);
        }
        if (granted.isEmpty()) media.deny(); else media.grant(granted.toArray(new String[0]));
        media = null;
    }

    /**
     * WebView has withdrawn the request, so it is dropped without an answer, and only if it is the
     * pending one.
     */
    @Override public void onPermissionRequestCanceled(PermissionRequest request) { if (media == request) media = null; }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Off-portal origins, off-portal pages and a second prompt while one is pending are
        // refused at once, and the answer is not retained.
        if (!PortalPolicy.trusted(origin) || !PortalPolicy.trusted(web.getUrl()) || geo != null) { callback.invoke(origin, false, false); return; }
        geo = callback; geoOrigin = origin;
        new AlertDialog.Builder(activity).setTitle("Partager votre position ?")
                .setMessage("Votre portail pourra utiliser la position pendant cette session. Android vous laisse choisir la précision.")
                .setNegativeButton("Refuser", (dialog, which) -> finishGeo(false)).setOnCancelListener(dialog -> finishGeo(false))
                .setPositiveButton("Continuer", (dialog, which) -> {
                    if (geo == null) return;
                    // Coarse permission is enough because the user may allow only approximate
                    // location in the system dialog.
                    if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) finishGeo(true);
                    else activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, GEO);
                }).show();
    }

    private void finishGeo(boolean allow) {
        if (geo != null) {
            // Allowing still needs the current page on the portal; retain is false, so WebView
            // asks again next time.
            geo.invoke(geoOrigin, allow && PortalPolicy.trusted(web.getUrl()), false);
            geo = null; geoOrigin = null;
        }
    }

    @Override public void onGeolocationPermissionsHidePrompt() { finishGeo(false); }

    /**
     * Returns true when the code belongs to this class so the caller knows it was handled; the
     * outcome is read from the current permission state, not from the result arrays.
     */
    boolean permissions(int code) {
        if (code == MEDIA) { grantMedia(); return true; }
        if (code == GEO) {
            finishGeo(activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            return true;
        }
        return false;
    }

    /**
     * Results arriving with no matching pending request are ignored.
     */
    void result(int code, int result, Intent data) {
        if (code == FILE && files != null) {
            ArrayList<Uri> selected = new ArrayList<>();
            if (result == Activity.RESULT_OK && data != null && PortalPolicy.trusted(web.getUrl())) {
                // At most 20 picked items are passed on; choosing 25 yields the first 20.
                if (data.getClipData() != null) for (int i = 0; i < Math.min(20, data.getClipData().getItemCount()); i++) selected.add(data.getClipData().getItemAt(i).getUri());
                else if (data.getData() != null) selected.add(data.getData());
            }
            selected.removeIf(uri -> uri == null || !"content".equals(uri.getScheme()));
            files.onReceiveValue(selected.isEmpty() ? null : selected.toArray(new Uri[0]));
            files = null;
        }
        if (code == DOWNLOAD && downloadUrl != null) {
            // The fields are cleared before saving, so a new download may start while this one is
            // still running.
            String url = downloadUrl, cookie = downloadCookie;
            downloadUrl = null; downloadCookie = null;
            if (result == Activity.RESULT_OK && data != null && data.getData() != null && "content".equals(data.getData().getScheme())) save(url, cookie, data.getData());
        }
    }

    /**
     * Runs the transfer on its own thread and reports every outcome through message on the UI
     * thread.
     */
    private void save(String firstUrl, String cookie, Uri output) {
        message.accept("Téléchargement en cours…");
        new Thread(() -> {
            try {
                String url = firstUrl;
                // Redirects are followed by hand so every hop is checked against the trusted origin.
                for (int hop = 0; hop < 4; hop++) {
                    // Allows at most four requests, e.g. three redirects and then the file; a
                    // fourth redirect leaves the loop and fails.
                    if (!PortalPolicy.trusted(url)) throw new IOException();
                    Request.Builder request = new Request.Builder().url(url);
                    if (cookie != null) request.header("Cookie", cookie);
                    try (Response response = http.newCall(request.build()).execute()) {
                        if (response.isRedirect()) {
                            String next = response.header("Location");
                            if (next == null) throw new IOException();
                            // A relative Location is resolved against the URL just requested, and
                            // the next pass checks the result against the portal.
                            HttpUrl resolved = response.request().url().resolve(next);
                            if (resolved == null) throw new IOException();
                            url = resolved.toString();
                            continue;
                        }
                        // HTML replies count as failures, so a page such as a login screen is not
                        // saved in place of the file.
                        if (!response.isSuccessful() || response.body() == null || response.header("Content-Type", "").contains("text/html")) throw new IOException();
                        // "wt" truncates the chosen document, so bytes from an older, longer file
                        // do not remain.
                        try (InputStream in = response.body().byteStream(); OutputStream out = activity.getContentResolver().openOutputStream(output, "wt")) {
                            if (out == null) throw new IOException();
                            byte[] buffer = new byte[32768]; int read;
                            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                        }
                        activity.runOnUiThread(() -> message.accept("Fichier enregistré dans l’emplacement choisi."));
                        return;
                    }
                }
                throw new IOException();
            } catch (Exception e) {
                // Every failure, including calls cancelled by destroy, ends with this same
                // message.
                activity.runOnUiThread(() -> message.accept("Téléchargement interrompu. Vérifiez la connexion et réessayez."));
            }
        }, "AcmeDownload").start();
    }

    @Override public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one fullscreen view at a time; a second one is dismissed at once.
        if (fullscreen != null) { callback.onCustomViewHidden(); return; }
        // Adding the view to the decor view makes it cover the whole window.
        fullscreen = view; fullscreenCallback = callback;
        ((FrameLayout) activity.getWindow().getDecorView()).addView(view,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override public void onHideCustomView() { exitFullscreen(); }

    /**
     * Returns whether a fullscreen view was showing, so the caller can tell if anything was
     * closed.
     */
    boolean exitFullscreen() {
        if (fullscreen == null) return false;
        ((ViewGroup) fullscreen.getParent()).removeView(fullscreen);
        // Cleared before the callback runs, so a call made from inside it returns false.
        fullscreen = null;
        if (fullscreenCallback != null) fullscreenCallback.onCustomViewHidden();
        fullscreenCallback = null;
        return true;
    }

    /**
     * Answers every pending request negatively and leaves fullscreen, so nothing requested on one
     * page carries over to the next.
     */
    void navigated() {
        denyMedia(); finishGeo(false);
        if (files != null) { files.onReceiveValue(null); files = null; }
        exitFullscreen();
    }

    /**
     * Cancelling the dispatcher aborts a running download, which then reports the interrupted
     * message.
     */
    void destroy() { navigated(); http.dispatcher().cancelAll(); }
}
