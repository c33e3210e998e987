/*
 * WebView client that decides which links stay in the WebView and which go to other apps, and
 * saves cookies after good page loads. The reference host comes from the stored "default_link"
 * when the client is built. onPageStarted clears an error flag and onReceivedError sets it.
 * onPageFinished saves the cookie manager's cookies for the page under "cookies" only if no error
 * was flagged and the loaded host contains the reference host.
 */
package app.launch;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.main.forabet.presentation.MainActivity;

public final class LinkWebViewClient extends WebViewClient {
    public boolean pageError = false;
    public final String host;
    public final MainActivity activity;

    public LinkWebViewClient(MainActivity activity) {
        this.activity = activity;
        this.host = Uri.parse(this.activity.storage.getString("default_link")).getHost();
    }

    // Web links stay in the WebView unless they carry _o=b; everything else goes to another app
    public final boolean handleUrl(WebView view, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme.startsWith("http") || scheme.startsWith("https")) {
            String o = uri.getQueryParameter("_o");
            if (o == null || !o.equals("b")) return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Clearing component and selector leaves the intent to be resolved only by its action,
        // data and browsable category.
        intent.setComponent(null);
        intent.setSelector(null);
        boolean handled = true;
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException exc) {
            handled = false;
        }
        if (!handled) {
            // If nothing takes the direct intent, a chooser is tried and a failure there is
            // dropped. Either way true is returned, so the WebView never loads the link.
            Intent chooseIntent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), "Choose application");
            try {
                this.activity.startActivity(chooseIntent);
            } catch (ActivityNotFoundException ignored) {
            }
        }
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return this.handleUrl(view, request.getUrl());
    }

    @Override
    @SuppressWarnings("deprecation")
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        return this.handleUrl(view, Uri.parse(url));
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        this.pageError = true;
    }

    @Override
    public final void onPageFinished(WebView view, String loadedUrl) {
        super.onPageFinished(view, loadedUrl);
        String host = Uri.parse(loadedUrl).getHost();
        // The check uses contains, so a loaded host m.example.com matches a stored host
        // example.com.
        if (!this.pageError && host != null && host.contains(this.host)) {
            MainActivity activity = this.activity;
            activity.storage.putString("cookies", activity.cookieManager.getCookie(loadedUrl));
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        this.pageError = false;
    }
}
