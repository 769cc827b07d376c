/*
 * Shows the load-error layout and wires its reload and home buttons so a click ends the activity
 * with a result naming the chosen action.
 */
package com.am.php.sharetreats;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Shown when the WebView fails to load a page. It answers MainActivity with RESULT_OK and the
 * extra "handle": RELOAD to load the page again, GOHOME to load the home URL.
 */
public class WebErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_error);
        findViewById(R.id.button_reload).setOnClickListener(new HandleClickListener("RELOAD"));
        findViewById(R.id.button_home).setOnClickListener(new HandleClickListener("GOHOME"));
    }

    /**
     * One listener class serves both buttons; only the handle string it carries differs.
     */
    private class HandleClickListener implements View.OnClickListener {
        private final String handle;

        HandleClickListener(String handle) {
            this.handle = handle;
        }

        @Override
        public void onClick(View view) {
            // The result is set before finish so the caller receives it; leaving by back instead
            // gives the default cancelled result with no handle.
            setResult(RESULT_OK, new Intent().putExtra("handle", handle));
            finish();
        }
    }
}
