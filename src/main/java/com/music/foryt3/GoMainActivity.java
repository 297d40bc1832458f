/*
 * Shows a blocking loading dialog, downloads a JSON settings object for this package on a
 * background thread, copies each recognized key into AppPreferences, and then opens one of three
 * main screens. The worker thread reports back through a Handler message with the value 1, which
 * dismisses the dialog and picks the next activity from the stored main screen type. Separately,
 * another thread resets cached video entries that fail validation, so the cache is repaired while
 * settings load.
 */
package com.music.foryt3;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.music.foryt3.object.VideoObject;

import org.json.JSONObject;

import unnamed.AppPreferences;
import unnamed.AppSetup;
import unnamed.ApiEndpoints;
import unnamed.AppUtils;
import unnamed.HttpUtil;
import unnamed.VideoRepository;

public class GoMainActivity extends AppCompatActivity {
    private AppPreferences prefs;
    private VideoRepository videoRepository;
    private String versionApp = "";
    ProgressDialog progressDialog;
    /**
     * The handler is created during construction on the main thread, so handleMessage runs there
     * and can touch the dialog and start activities that the worker thread must not.
     */
    final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            final int intMessage = msg.getData().getInt("message1");
            // Only the value 1 causes any action, and it is the only value posted in this
            // activity; any other value is ignored and the dialog stays up.
            if(intMessage==1){
                dismissLoadingDialog();
                openMainScreen();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.touch_main_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        prefs = new AppPreferences(getApplicationContext());
        videoRepository = new VideoRepository(getApplicationContext());
        // The cache reset runs on its own thread and is not awaited, so the main screen may open
        // before it finishes.
        resetVideoStates();
        AppSetup.apply(this);
        AppUtils.init();
        fetchSettings();

        // These run on the main thread immediately after the fetch thread starts, not after the
        // settings arrive.
        prefs.setPlayerMode(0);
        prefs.setSavedToken("");
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the menu key so the framework never handles it.
        if(keyCode == KeyEvent.KEYCODE_MENU){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    public void fetchSettings() {
        showLoadingDialog();
        new Thread(new Runnable() {
            public void run() {
                JSONObject jObject = null;
                // A network failure or malformed JSON lands in the outer catch, leaving every
                // previously stored preference untouched.
                try {
                    String strResponse = HttpUtil.get(ApiEndpoints.baseUrl + getPackageName());
                    // an empty response keeps the stored settings
                    if (!TextUtils.isEmpty(strResponse)) {
                        jObject = new JSONObject(strResponse);
                        //app version
                        try{versionApp = jObject.getString("versionApp");} catch (Exception e) {}
                        //admob enable flag
                        try{prefs.setInterstitialMode(jObject.getInt("admobEnable"));} catch (Exception e) {}
                        //youtube api key
                        try{prefs.setYoutubeApiKey(jObject.getString("youtube_api_key"));}catch (Exception e) {}
                        //player enable flag
                        try{prefs.setMainScreenType(jObject.getInt("isEnablePlayer"));}catch (Exception e) {}
                        //if download is enabled
                        try{prefs.setDownloadEnabled(jObject.getInt("isDownload"));}catch (Exception e) {}
                        //if hd download is enabled
                        try{prefs.setHdEnabled(jObject.getInt("isHD"));}catch (Exception e) {}
                        //package name marketing
                        try{prefs.setMarketingPackageName(jObject.getString("packageNameMarketing"));}catch (Exception e) {}
                        //separator symbol
                        try{prefs.setSeparatorYt(jObject.getString("strSeparatorYT"));}catch (Exception e) {}
                        //admob large ad
                        try{prefs.setAdmobLargeUnit(jObject.getString("admodLarge"));}catch (Exception e) {}
                        //developer mode
                        try{prefs.setDeveloperMode(jObject.getInt("developer"));}catch (Exception e) {}
                        //ad space id
                        try{prefs.setAdspaceId(jObject.getInt("adspaceid"));}catch (Exception e) {}
                        //admob small ad
                        try{prefs.setAdmobSmall(jObject.getInt("admodSmall"));}catch (Exception e) {}

                        //tag1 param
                        try{prefs.setBaseUrl(jObject.getString("tag1"));}catch (Exception e) {}
                        //tag2 param
                        try{prefs.setTag2(jObject.getString("tag2"));}catch (Exception e) {}
                        //tag3 param
                        try{prefs.setTag3(jObject.getInt("tag3"));}catch (Exception e) {}
                        //tag4 param
                        try{prefs.setTag4(jObject.getInt("tag4"));}catch (Exception e) {}
                        //tag5 param
                        try{prefs.setTag5(jObject.getString("tag5"));}catch (Exception e) {}
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Placed after the catch so the dialog is dismissed and navigation happens even
                // when the request or parsing fails; versionApp is written before this post, so
                // the main thread reads it afterwards.
                postMessage(1);
            }
        }).start();
    }
    public void postMessage(int status) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("message1", status); // 1 = loading finished
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
    private void showLoadingDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        // Non-cancelable so the user cannot leave the dialog before the settings thread reports
        // back.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    private void dismissLoadingDialog() {
        // Guards against a dialog that was never created or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    private void resetVideoStates() {
        new Thread(new Runnable() {
            public void run() {
                for (VideoObject video : videoRepository.getCachedIds()) {
                    if (!AppUtils.isVideoValid(video)) {
                        // Invalid cached entries get a cleared local path and a cached flag of 0 rather
                        // than being removed.
                        video.setLocalPath("");
                        video.setCached(0);
                        videoRepository.updateCache(video);
                    }
                }
            }
        }).start();
    }
    private void openMainScreen() {
        // Type 0 opens MainActivity, 1 opens MainActivityFloating, and any other value, such as 2,
        // falls to MainActivityFloatingWebview; each receives the same version string.
        if(prefs.getMainScreenType()==0){
            Intent in = new Intent(getApplicationContext(), MainActivity.class);
            in.putExtra("strVersionApp",versionApp);
            startActivity(in);
        }else if(prefs.getMainScreenType()==1){
            Intent in = new Intent(getApplicationContext(), MainActivityFloating.class);
            in.putExtra("strVersionApp",versionApp);
            startActivity(in);
        }else{
            Intent in = new Intent(getApplicationContext(), MainActivityFloatingWebview.class);
            in.putExtra("strVersionApp",versionApp);
            startActivity(in);
        }
        // Finishing removes this loader from the back stack, so Back from the main screen does not
        // return here and refetch.
        finish();
    }
}
