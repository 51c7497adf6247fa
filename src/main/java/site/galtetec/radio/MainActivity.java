package site.galtetec.radio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.function.Consumer;

/** The one screen: a WebView on the portal, with PortalWebSupport as its WebChromeClient. */
public class MainActivity extends Activity {
    private WebView web;
    private PortalWebSupport support;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        // The pages' uploads and their camera, microphone and location requests come from script.
        web.getSettings().setJavaScriptEnabled(true);
        Consumer<String> message = text -> Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        support = new PortalWebSupport(this, web, message);
        web.setWebChromeClient(support);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links off the portal go to the phone's browser and are not loaded here.
                if (PortalPolicy.trusted(url)) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (ActivityNotFoundException e) { message.accept("Aucun navigateur disponible."); }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) { support.navigated(); }
        });
        setContentView(web);
        web.loadUrl(PortalPolicy.home(getIntent().getDataString()));
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) { support.result(code, result, data); }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        if (!support.permissions(code)) super.onRequestPermissionsResult(code, permissions, results);
    }

    @Override
    public void onBackPressed() {
        // Full screen is left first, then the WebView's history, then the screen closes.
        if (support.exitFullscreen()) return;
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        support.destroy();
        super.onDestroy();
    }
}
