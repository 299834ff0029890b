/*
 * Shows a web page in a WebView under a toolbar, with the page address looked up by resource name
 * at runtime and an optional message extra kept in a field. If the named string resource does not
 * exist, setup stops after logging. The page is then left unloaded, the button has no listener and
 * the message stays at its empty default.
 */
package jp.co.obraria.android.comicviewer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.log.Logger2;
import app.res.IdRes;
import app.ids.LayoutIds;
import util.ResourceUtil;

public class ComicCommentActivity extends AppCompatActivity implements View.OnClickListener {
    View contentView;
    String message = "";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.activityComicComment);
        this.contentView = findViewById(IdRes.content);
        setSupportActionBar((Toolbar) findViewById(IdRes.toolbar));
        WebView webView = (WebView) findViewById(IdRes.webView);
        int resId = ResourceUtil.getStringId(getApplicationContext(), "url_comic_comment");
        // A lookup result of 0 means no string resource has that name.
        if (resId == 0) {
            Logger2.log("ComicCommentActivity:onCreate:url_comic_comment\u304c\u6587\u5b57\u5217\u30ea\u30bd\u30fc\u30b9\u306b\u5b9a\u7fa9\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
            return;
        }
        String url = getString(resId);
        Logger2.log("url_comic_comment=" + url);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        ((Button) findViewById(IdRes.button)).setOnClickListener(this);
        Intent intent = getIntent();
        // Only replaces the empty default when the extra was actually supplied.
        if (intent.hasExtra("message")) {
            this.message = intent.getStringExtra("message");
        }
    }

    @Override
    public void onClick(View view) {
    }
}
