package com.weldabex.avar;

import android.app.Application;

import com.weldabex.ttssetup.AndyUtil;
import com.weldabex.ttssetup.CldWrapper;
import com.weldabex.ttssetup.LangSupport;
import com.weldabex.ttssetup.artstates.ArticleStates;

import java.io.File;

/**
 * The app's start: hands the context to AndyUtil, loads the native library, opens the article
 * states for the config and documents folders under the app's own files folder and hands the
 * config folder to LangSupport.
 */
public class AvarApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndyUtil.init(this);
        CldWrapper.initNativeLibSmall(this);
        File docs = new File(getFilesDir(), "Documents");
        File config = new File(docs, ".config");
        config.mkdirs();
        ArticleStates.getInstance(this, config.getAbsolutePath(), docs.getAbsolutePath());
        LangSupport.setConfigDir(config.getAbsolutePath());
    }
}
