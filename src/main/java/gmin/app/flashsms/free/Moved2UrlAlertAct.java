/*
 * Shows a title-less notice with two buttons. One opens the link held in string resource
 * text_move2url_ref through ACTION_VIEW and returns RESULT_OK. The other returns RESULT_CANCELED.
 * Either button closes the screen.
 */
package gmin.app.flashsms.free;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class Moved2UrlAlertAct extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeHelper.applyDialogTheme(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE); // must be preformed before call to setContentView()
        setContentView(R.layout.moved2url_info);

        findViewById(R.id.url_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.text_move2url_ref))));
                // The result is set before finish() so that the calling activity receives it.
                setResult(RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The caller can tell a cancel apart from the link choice by this result code.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

    }
}
