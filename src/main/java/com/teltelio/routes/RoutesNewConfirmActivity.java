/*
 * Confirmation screen for a new route. Its title comes from the "title_name" extra, or a default
 * text if that extra is missing. OK sends the "Parcelable" extra it was launched with back to the
 * caller with RESULT_OK and closes. The finish button closes without setting a result, so the
 * caller sees RESULT_CANCELED. Browse opens the map without closing this screen.
 */
package com.teltelio.routes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioDefs;

public class RoutesNewConfirmActivity extends Activity implements View.OnClickListener, TeltelioDefs {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_newconfirm_activity);

        init();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivFinish:
                finish();
                break;
            case R.id.ivBrowser:
                Intent intent = new Intent(this, ExploreMapActivity.class);
                startActivity(intent);
                break;
            case R.id.ivOK:
                Intent it = new Intent();
                // The parcel is handed back unchanged; if the launching intent had none, the
                // result carries a null extra under the same key.
                it.putExtra("Parcelable", (Parcelable) getIntent().getParcelableExtra("Parcelable"));
                setResult(RESULT_OK, it);
                finish();
                break;
            default:
                break;
        }
    }

    private void init() {
        String title = null;

        Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra("title_name");
        }

        if (title != null) {
            ((TextView) findViewById(R.id.tvHeaderTitle)).setText(title);
        } else {
            ((TextView) findViewById(R.id.tvHeaderTitle)).setText(R.string.route_new);
        }

        findViewById(R.id.ivFinish).setOnClickListener(this);
        findViewById(R.id.ivBrowser).setOnClickListener(this);
        findViewById(R.id.ivOK).setOnClickListener(this);
    }
}
