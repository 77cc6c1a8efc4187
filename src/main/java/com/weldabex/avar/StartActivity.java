package com.weldabex.avar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weldabex.ttssetup.VoiceSelectorActivity;
import com.weldabex.ttssetup.artstates.ArticleStates;

/**
 * Launcher: opens the voice selector with the app's config folder, as the reading app does.
 */
public class StartActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = new Intent(this, VoiceSelectorActivity.class);
        i.putExtra(VoiceSelectorActivity.CONFIG_DIR, ArticleStates.getConfigPath());
        startActivity(i);
        finish();
    }
}
