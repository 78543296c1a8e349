package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

/**
 * Full page view of the analysis web page that Section4Fragment embeds. Extras: "params" (the
 * query string appended to the page) and "lang" ("en" picks the English page).
 */
public class WebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String params = getIntent().getStringExtra("params");
        String lang = getIntent().getStringExtra("lang");

        String page = "en".equalsIgnoreCase(lang) ? "/foodbank_hk/appView1.php" : "/foodbank_cn/appView1_cn.php";

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getResources().getString(R.string.domain_url) + page + params);
    }
}
