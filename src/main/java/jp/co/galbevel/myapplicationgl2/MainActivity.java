/*
 * Runs a full-screen activity that hosts a GLSurf view, and on creation copies bundled sample
 * assets into private storage when they are absent. Each instance records its creation time in
 * default shared preferences, and a timer polls that entry every two seconds. Once a later
 * instance overwrites the entry, the older one cancels its timer and finishes, so only the newest
 * instance stays open. Immersive flags are set on resume and reapplied after each key release.
 */
package jp.co.galbevel.myapplicationgl2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
    /**
     * Creation time in milliseconds, fixed per instance; it serves as this instance's token in
     * shared preferences.
     */
    private final long start_mills = Calendar.getInstance().getTimeInMillis();
    private GLSurf glSurfaceView;
    Timer readTimer;


    /**
     * Preference key under which the newest instance's start time is stored.
     */
    private static String MUTEX_DATA = "START_DATETIME";

    /**
     * Polling task; run executes on the Timer's background thread, so the actual check is posted
     * to the handler.
     */
    class ReadTimer extends TimerTask{
        /**
         * Created in the constructor, which is called from onCreate on the main thread, so posted
         * work runs on the UI thread where finish may be called.
         */
        private Handler handler = new Handler();
        private Context context;

        public ReadTimer(Context context){
            super();
            this.context = context;
        }

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    // -1 is returned when nothing is stored, which differs from any real start
                    // time, so the instance also closes in that case.
                    long start_mills_latest = sp.getLong(MUTEX_DATA, -1);
                    // A mismatch means another instance wrote its own start time after this one,
                    // e.g. stored 5000 against this instance's 1000, so this one stops polling and
                    // closes.
                    if(start_mills!=start_mills_latest){
                        readTimer.cancel();
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){

        // Only on release, so each key press reapplies the fullscreen flags once.
        if(event.getAction()==KeyEvent.ACTION_UP){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        return super.dispatchKeyEvent(event);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //Wait start
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Writing this instance's start time claims the preference entry; commit writes
        // synchronously, so the value is stored before the first poll two seconds later.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong(MUTEX_DATA, start_mills);
        edit.commit();
        //Wait End

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        glSurfaceView = new GLSurf(this);

        AssetManager assets = getResources().getAssets();
        try {
            String[] sampleFiles = assets.list("sample");

            // Listed once before copying, so each sample is compared against the files present at
            // startup.
            String[] oldfiles = getFilesDir().list();
            if(sampleFiles!=null) {
                if (sampleFiles.length > 0) {
                    for (String sampleFile : sampleFiles) {
                        // A sample is copied only when no file of the same name exists, so a saved
                        // file with that name is left as it is.
                        boolean isCopy = true;
                        if (oldfiles != null) {
                            if (oldfiles.length > 0) {
                                for (String oldFile : oldfiles) {
                                    if (oldFile.contentEquals(sampleFile)) {
                                        isCopy = false;
                                        break;
                                    }
                                }
                            }
                        }
                        if (isCopy) {
                            try (InputStream ins = assets.open("sample" + "/" + sampleFile);
                                 FileOutputStream out = openFileOutput(sampleFile, MODE_PRIVATE)) {
                                byte[] b = new byte[1024 * 4];
                                while (true) {
                                    int r = ins.read(b);
                                    if (-1 == r) break;
                                    out.write(b, 0, r);    //writeするバイト数(r)に注意
                                }
                            } catch (IOException e) {
                                // A partial copy is removed, so the next start copies it again.
                                deleteFile(sampleFile);
                                // Rethrowing leaves the sample loop; the outer catch ignores the
                                // error, so remaining samples are skipped and startup goes on to
                                // build the view.
                                throw e;
                            }
                        }
                    }
                }
            }
        } catch (IOException e){}

        setContentView(R.layout.activity_main);
        RelativeLayout rl = this.findViewById(R.id.activity_main);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        rl.addView(glSurfaceView, rlp);

        readTimer = new Timer();
        // First check after two seconds, then every two seconds.
        readTimer.schedule(new ReadTimer(this), 2000L, 2000L);
    }

    @Override
    protected void onPause() {
        super.onPause();
        glSurfaceView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        glSurfaceView.onResume();
    }

    @Override
    protected void onDestroy(){
        // Cancelled before teardown so no further polls are scheduled for this instance.
        readTimer.cancel();
        super.onDestroy();
        glSurfaceView.onDestroy();
    }

}
