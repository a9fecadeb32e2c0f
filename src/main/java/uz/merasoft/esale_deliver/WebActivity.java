/*
 * Shows a server page in a WebView with JavaScript on. The URL is server + url_php +
 * ".php?deliver_id=…&imei=…" + url_param, so url_param must start with "&", e.g. "&type=2".
 */
package uz.merasoft.esale_deliver;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class WebActivity extends AppCompatActivity {

    WebView webView = null;
    String url_php = "";
    String url_param = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        webView = (WebView) findViewById(R.id.web);
        url_php = getIntent().getExtras().getString("url_php");
        url_param = getIntent().getExtras().getString("url_param");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(MainActivity.getServer(this) + url_php + ".php?deliver_id=" + MainActivity.deliver_id + "&imei=" + MainActivity.imei + url_param);
    }
}
