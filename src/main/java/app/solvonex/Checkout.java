/*
 * The payment page: shows the checkout URL from the "url" extra in a WebView and finishes with
 * RESULT_OK once the payment service sends the browser to its success page ("/paid").
 */
package app.solvonex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Checkout extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
                String path = Uri.parse(url).getPath();
                if (path != null && path.endsWith("/paid")) { setResult(RESULT_OK); finish(); }
            }
        });
        setContentView(web);
        web.loadUrl(getIntent().getStringExtra("url"));
    }
}
