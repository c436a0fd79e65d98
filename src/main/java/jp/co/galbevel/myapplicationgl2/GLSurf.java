/*
 * Hosts an OpenGL ES 2.0 view whose renderer draws a block-programming GUI, and connects that GUI
 * to a USB board reached through either a serial driver or HID. Touches are handled by the
 * renderer on the GL thread. The UI thread then reads back a menu command and opens the file,
 * buzzer-volume or build-and-write flows. Programs are saved as serialized UndoBuffer arrays in
 * app files, and the selected slot, dirty flag and view focus are kept in default shared
 * preferences. A Handler probes for a device every four seconds, and a Timer polls board memory
 * every 150 ms; polling pauses while writeProgram streams a built binary to RAM or flash on a
 * worker thread. Replies from either transport are parsed into analog inputs, voltage, execution
 * state and flash status.
 */
package jp.co.galbevel.myapplicationgl2;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.galbevel.myapplicationgl2.usb.Build;
import jp.co.galbevel.myapplicationgl2.usb.Config;
import jp.co.galbevel.myapplicationgl2.usb.ConvertUtil;
import jp.co.galbevel.myapplicationgl2.usb.DeviceManager;
import jp.co.galbevel.myapplicationgl2.usb.MemMap;

import usbhid.UsbHid;

/**
 * Acts as its own device listener and gesture listener. Dialog handlers cast the context to
 * MainActivity to reach its window, so the context passed in must be one.
 */
public class GLSurf extends GLSurfaceView implements DeviceManager.DeviceListener,GestureDetector.OnGestureListener{

    private static final String TAG = "GLSurf";
	private final GLRenderer mRenderer;

    /**
     * Five selectable buzzer percentages; a list position is also the dialog choice index, and
     * openBuzVolDialog preselects the first entry at or above buzzerVol.
     */
    static int[] buzVolIndex = {0,25,50,75,100};


	//GestureDetector
	private GestureDetector gestureDetector;
	  
	 
	/**
	 * Volume passed to Build with every program; the volume dialog changes it as soon as a choice
	 * is tapped.
	 */
	private int buzzerVol =  75; 	//0-100
	private Context context;

	/**
	 * Period in ms of ReadTimer, and also how long writeProgram waits after stopping reads so that
	 * a tick already posted can finish.
	 */
	private static final int READ_SENSOR_TERM=150;

    /**
     * Result of the last renderer touch processing; written on the GL thread and read on the UI
     * thread after the wait loop in onTouchEvent.
     */
    private boolean  isErr;

    private static final int MESSAGE_POLLING_DEVICE = 101;
    private static final long REFRESH_TIMEOUT_MILLIS = 4000;
    private static final int MESSAGE_LOAD_BUILD =102;
    /**
     * Bound to the looper of the constructing thread. The polling message re-posts itself, so
     * probing continues every REFRESH_TIMEOUT_MILLIS until onDestroy removes it;
     * MESSAGE_LOAD_BUILD is accepted and does nothing.
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case MESSAGE_LOAD_BUILD:
                    break;
                case MESSAGE_POLLING_DEVICE:
                    // Probing depends only on the serial manager's state; checkDevice itself
                    // avoids reopening an HID device that is already open.
                    if (!deviceManager.isOpened()) {
                        checkDevice();
                    }
                    mHandler.sendEmptyMessageDelayed(
                            MESSAGE_POLLING_DEVICE, REFRESH_TIMEOUT_MILLIS);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }

        }
    };
    private static final String ACTION_USB_PERMISSION = "jp.co.galbevel.USB_PERMISSION";
    private DeviceManager deviceManager;
    private UsbHid usbHid;
    /**
     * While false, ReadTimer ticks still show toasts but send no reads; it is guarded by the
     * GLSurf monitor through setReadData.
     */
    private boolean readData = false;
    private UsbManager mUsbManager;
    private PendingIntent mPermissionIntent;

	/**
	 * Builds the permission intent before both transports, because each of them receives it. Both
	 * transports exist before the first poll at 4000 ms and the first timer tick at 2000 ms, since
	 * both of those paths call into them.
	 */
	public GLSurf(Context context){
		super(context);

        this.context = context;
	    
	    gestureDetector = new GestureDetector(context, this);
		
		// Create an OpenGL ES 2.0 context
		setEGLContextClientVersion(2);

		mRenderer = new GLRenderer(context);

		// Set the Renderer for drawing on the GLSurfaceView
		setRenderer(mRenderer);

		// Render the view continuously
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        // One broadcast intent serves both the serial manager and the HID wrapper for USB
        // permission requests.
        mPermissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        deviceManager = new DeviceManager(this.context, mPermissionIntent);
        deviceManager.setDeviceListener(this);

        mUsbManager=(UsbManager)this.context.getSystemService(Context.USB_SERVICE);

        usbHid =  new UsbHid(this.context, new UsbHid.Listener() {

            @Override
            public void onNewData(byte[] data) {
                // HID replies arrive here and are parsed as binary packets, while serial replies
                // come as text through onNewData.
                onNewDataBin(data);
            }

            @Override
            public void onRunError(Exception e) {
                Log.d(TAG, "connection error occured");
                // A run error only closes the HID device; a later polling tick finds it closed,
                // and checkDevice can open it again.
                usbHid.closeDevice();
            }
        },mPermissionIntent);

        mHandler.sendEmptyMessageDelayed(
                MESSAGE_POLLING_DEVICE, REFRESH_TIMEOUT_MILLIS);

        readTimer = new Timer();
        // First tick after 2000 ms, then one every READ_SENSOR_TERM ms. Ticks fire on the timer
        // thread, but ReadTimer forwards their work to the main looper.
        readTimer.schedule(new ReadTimer(this.context), 2000, READ_SENSOR_TERM);
        setReadData(true);

    }

    @Override
    public void onPause(){
        super.onPause();
        mRenderer.onPause();
	}

	@Override
	public void onResume(){
		super.onResume();
        mRenderer.onResume();

        //在开始画面显示后，开 500毫秒后检查 FileOpen Error ，并显示错误信息
        //0.5秒后检查 FileOpen Error ，并显示错误信息
        if (!putResumeError)
        {
            // Runs once per view instance, guarded by putResumeError. The runnable re-posts itself
            // every 500 ms until the renderer has built its GUI, then reports a program-area
            // opening error with a toast and the error sound.
            final Handler handler = new Handler();
            final Runnable checkRunnable = new Runnable() {
                @Override
                public void run() {
                    // Drops any pending copy of itself before possibly re-posting, so at most one
                    // check stays queued.
                    handler.removeCallbacks(this);
                    if (mRenderer.gui==null)
                    {
                        handler.postDelayed(this, 500);
                        return;
                    }
                    if (mRenderer.gui.prog_area.isOpeningError())
                    {
                        toast(getStringFromResource(R.string.err_1));
                        mRenderer.gui.playSound(HumanGUI.SND_ERROR_SOUND);
                    }
                }
            };
            putResumeError=true;
            handler.postDelayed(checkRunnable, 500);
        }
    }
    /**
     * Set before the first post, so later resumes skip the check even if the GUI never appeared.
     */
    private boolean putResumeError=false;


    // 获取资源中的字符串
    public String getStringFromResource(int id)
    {
        // Returns an empty string when no context is held, so callers that build messages by
        // concatenation never get null.
        if (context!=null)
            return context.getResources().getString(id);
        else
            return "";
    }

	/**
	 * Not a View callback, so the owner has to call it. It stops the read timer and device polling
	 * before closing both transports, so neither can fire against a closed device.
	 */
	public void onDestroy()
	{
        readTimer.cancel();

        mHandler.removeMessages(MESSAGE_POLLING_DEVICE);

		// Destroy
		mRenderer.onDestroy();

        if(deviceManager != null){
            deviceManager.closeUsbSerial();
        }
        if(usbHid != null)
        {
            usbHid.closeDevice();
        }
	}
	/**
	 * Static, so all instances share one visible toast. Each new toast cancels the previous one
	 * instead of queueing behind it.
	 */
	private static Toast sharedToast;
	public void toast(String str){
		if(sharedToast != null)
			sharedToast.cancel();
		sharedToast = Toast.makeText(context, str, Toast.LENGTH_LONG);
		sharedToast.show();
	}

	/**
	 * Shows a centered custom toast: size-30 text in the given color on a dark, semi-transparent
	 * rounded panel with a 3-pixel black border. A non-null sound is played first, which requires
	 * the renderer's GUI to exist.
	 */
	public void specialToast(String txt, Integer sound, int textColor)
	{
        if(sharedToast != null)
            sharedToast.cancel();

		if (sound!=null)
		{
            mRenderer.gui.playSound(sound);
		}

		final TextView tv=new TextView(context);
		tv.setText(txt);
		tv.setTextSize(30);
        tv.setTextColor(textColor);
		tv.setPadding(10, 10, 10, 10);
		
		GradientDrawable gd=new GradientDrawable();
		gd.setStroke(3, Color.parseColor("#FF000000"));
		gd.setCornerRadius(25);
        gd.setColor(Color.parseColor("#c0202020"));
		tv.setBackground(gd);

        sharedToast = new Toast(context);
        sharedToast.setView(tv);
        sharedToast.setDuration(Toast.LENGTH_LONG);
        sharedToast.setGravity(Gravity.CENTER, 0, 0);
        sharedToast.show();
    }
	

	@Override
	public void onLongPress(final MotionEvent e) {
		// Gesture callbacks arrive on the UI thread; queueEvent hands the event to the GL thread,
		// where the renderer state lives.
		queueEvent(new Runnable(){
			@Override
			public void run(){
				mRenderer.pushOnLongPress(e);
			}
		});
	}
	@Override
	public boolean onScroll(final MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		queueEvent(new Runnable(){
			@Override
			public void run(){
				// Only the gesture's starting event is forwarded and the distances are dropped;
				// returning false reports the scroll as unhandled.
				mRenderer.pushOnScroll(e1);
			}
		});
		return false;
	}
	/**
	 * These remaining gesture callbacks do nothing and report unhandled.
	 */
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}
	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent arg0) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}



    //一時的にテンプレートプログラムを保存する
    public static boolean saveTempleteProgramFile(Undo.UndoBuffer[] block,Context context)
    {
        // Serializes the whole UndoBuffer array to SaveFile.TEMPLETE_FNAME in the app files
        // directory, replacing any earlier copy. Any exception is printed and reported as false;
        // loadTempleteProgramFile reads the same file back.
        try {
            try (FileOutputStream outFile = new FileOutputStream(context.getFilesDir() + "/" +SaveFile.TEMPLETE_FNAME);
                 ObjectOutputStream objOut = new ObjectOutputStream(outFile)) {
                objOut.writeObject(block);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //今選んでいるファイル番号を取得する
    public static int loadSelectedProgNum(Context context)
    {
        // Clamps the stored number into 0..FILE_NUM-1: a stored -3 gives 0, and a stored
        // FILE_NUM+2 gives FILE_NUM-1. With nothing stored the result is 0.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int n;
        n=pref.getInt(SaveFile.SELECTED_PROG_NUM_ID, 0);
        if (n<0)
            n=0;
        else if (n>=SaveFile.FILE_NUM)
            n=SaveFile.FILE_NUM-1;
        return n;
    }

    //今選んでいるファイルがストアされているか
    public static boolean loadDirtyFlag(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns false when the flag was never written.
        return pref.getBoolean(SaveFile.ISDIRTY_ID, false);
    }

    //今選んでいるファイルがストアされているか
    public static boolean saveDirtyFlag(Context context, boolean isDirty)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(SaveFile.ISDIRTY_ID,isDirty);
        // commit writes synchronously, but its result is ignored, so this method returns true in
        // every case; the other savers here do the same.
        editor.commit();
        return true;
    }

    //今選んでいるファイル番号を保存する
    public static boolean saveSelectedProgNum(Context context,int no)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(SaveFile.SELECTED_PROG_NUM_ID, no);
        // Stored without a range check; loadSelectedProgNum clamps it when reading.
        editor.commit();
        return true;
    }

    //ユーザ表示ビューのFocus位置(-1〜1)とズーム倍率を保存する
    public static boolean saveFocusSetting(Context context,PointF focusPt,float scale)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // The point's two components and the zoom scale are stored as three separate floats.
        editor.putFloat(SaveFile.FOCUS_X_ID, focusPt.x);
        editor.putFloat(SaveFile.FOCUS_Y_ID, focusPt.y);
        editor.putFloat(SaveFile.SCALE_ID, scale);
        editor.commit();
        return true;
    }

    //ユーザ表示ビューのFocus位置(-1〜1)とズーム倍率をロードする
    public static float loadFocusSetting(Context context,PointF focus)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        float scale;
        // Fills the caller's PointF in place and returns only the scale. Defaults apply when
        // nothing is stored: x 0.5, y 0.0, and ProgArea.DEFAULTSCALE for the scale.
        focus.x=pref.getFloat(SaveFile.FOCUS_X_ID, 0.5f);
        focus.y=pref.getFloat(SaveFile.FOCUS_Y_ID, 0.0f);
        scale  =pref.getFloat(SaveFile.SCALE_ID, ProgArea.DEFAULTSCALE);
        return scale;
    }

    //テンプレートが呼び出されていたらロードする
    public static Undo.UndoBuffer[] loadTempleteProgramFile(Context context)
    {
        // Starts as a one-element array holding an empty buffer. It is returned unchanged when the
        // file is missing or when reading or the cast fails.
        Undo.UndoBuffer blocks[]={new Undo.UndoBuffer(),};

        try {
            String path=context.getFilesDir()  + "/" + SaveFile.TEMPLETE_FNAME;
            File f=new File(path);
            if(f.exists()) {
                try (FileInputStream inFile = new FileInputStream(path);
                     ObjectInputStream objIn = new ObjectInputStream(inFile)) {
                    blocks = (Undo.UndoBuffer[]) objIn.readObject();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return blocks;
    }




    /**
     * Maps a dialog index to its percentage, e.g. 2 gives 50; any index outside the table yields
     * 4.
     */
    private static int indexToBuzVol(int index)
    {
        if (index>=0 && index<buzVolIndex.length)
            return buzVolIndex[index];
        return 4;
    }

    public void openBuzVolDialog()
    {

        // Preselection starts at the last entry and moves to the first step not below buzzerVol:
        // 60 selects index 3 (75%), and 0 selects index 0.
        int defaultVol=buzVolIndex.length-1; //デフォルトは100%
        boolean isSearch=false;
        List<String> items = new ArrayList<String>();
        for(int i = 0; i < buzVolIndex.length; i++) {
            items.add(Integer.toString(buzVolIndex[i]) + "%");
            if (buzzerVol<=buzVolIndex[i] && !isSearch)
            {
                defaultVol=i;
                isSearch=true;
            }
        }
        String[] itemsStr = items.toArray(new String[0]);

        final int defaultVol2=defaultVol;
        // After show, the dialog's own window is set to full-screen immersive mode, so opening the
        // dialog does not bring back the system bars.
        new AlertDialog.Builder(context)
                .setTitle(getStringFromResource(R.string.buz_setting1))
                .setSingleChoiceItems(itemsStr, defaultVol, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        buzzerVol = indexToBuzVol(which);    //0-100
                    }
                })
                .setPositiveButton(getStringFromResource(R.string.str_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK keeps the chosen value. It re-applies the full-screen flags to the
                        // activity window only if immersive sticky was already active.
                        toast(getStringFromResource(R.string.buz_setting2) + String.format("%d%%", buzzerVol) + getStringFromResource(R.string.buz_setting3));
                        View decorView = ((MainActivity) context).getWindow().getDecorView();
                        int uiOption = decorView.getSystemUiVisibility();
                        if ((uiOption & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0) {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        }
                    }
                })
                .setNegativeButton(getStringFromResource(R.string.str_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel resets buzzerVol to the value of the step that was preselected
                        // when the dialog opened.
                        buzzerVol = indexToBuzVol(defaultVol2);    //0-100
                        View decorView = ((MainActivity) context).getWindow().getDecorView();
                        int uiOption = decorView.getSystemUiVisibility();
                        if ((uiOption & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0) {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        }
                    }
                })
                .show()
            .getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);


    }




    /**
     * Short form for a dialog that does not chain into an open dialog after saving.
     */
    public void openFileDialog(final SaveFile f, final String title, final boolean isSave) {
        openFileDialog(f,title,isSave,false);
    }

    /**
     * Lists the save slots; tapping position which selects slot which+1 with a two-digit name,
     * e.g. which 2 gives FNAME_BASE + "03." + FEXT in the files directory. File I/O runs on the UI
     * thread, while every change to the program area is queued to the GL thread. With isPreOpen, a
     * save is followed by an open dialog whether or not the save succeeded.
     */
    public void openFileDialog(final SaveFile f, final String title, final boolean isSave, final boolean isPreOpen)
    {
        final String fileTextList[]=f.getFileTextList(f.getFiles());
        new AlertDialog.Builder(context).setTitle(title).setItems(fileTextList, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final int no=which+1;
                String fname=context.getFilesDir() + "/" + SaveFile.FNAME_BASE + String.format("%02d", no)+"."+SaveFile.FEXT;
                if (isSave)
                {
                    // Each sprite is wrapped in a new UndoBuffer, the form the slot file holds.
                    BodySprite block_array[]=mRenderer.gui.prog_area.getBlocks();
                    final Undo.UndoBuffer[] b=new Undo.UndoBuffer[block_array.length];
                    for(int i=0;i<block_array.length;i++)
                    {
                        b[i]=new Undo.UndoBuffer(block_array[i]);
                    }

                    try {
                        try (FileOutputStream outFile = new FileOutputStream(fname);
                             ObjectOutputStream objOut = new ObjectOutputStream(outFile)) {
                            objOut.writeObject(b);
                        }

                        // Reached only after a successful write. It clears the undo dirty state,
                        // marks the slot in the menu, stores dirty=false, and makes this program
                        // the template that loadTempleteProgramFile restores.
                        queueEvent((new Runnable() {
                            @Override
                            public void run() {
                                mRenderer.gui.prog_area.undo.clearDirty();
                                mRenderer.gui.menu_area.setProgIndex(which);
                                saveDirtyFlag(context,false);   //dirty=falseと記憶する
                                saveTempleteProgramFile(b,context);
                            }
                        }));

                        toast(getStringFromResource(R.string.save_str1) + String.format("%02d", no) + getStringFromResource(R.string.save_str2));
                        mRenderer.gui.playSound(HumanGUI.SND_WRITE_PROG);

                    }catch(Exception e){
                        e.printStackTrace();
                        toast(getStringFromResource(R.string.err_2));
                        mRenderer.gui.playSound(HumanGUI.SND_ERROR_SOUND);
                    }
                    if (isPreOpen)
                    {
                        //開くダイアログを出す
                        openFileDialog(f,getStringFromResource(R.string.str_open),false);
                    }
                }
                else
                {
                    try{
                        //load
                        final Undo.UndoBuffer block[];
                        // A missing slot file loads as one empty buffer, so opening an unused slot
                        // clears the program instead of failing.
                        File file=new File(fname);
                        if(file.exists()) {
                            try (FileInputStream inFile = new FileInputStream(fname);
                                 ObjectInputStream objIn = new ObjectInputStream(inFile)) {
                                block =(Undo.UndoBuffer[])objIn.readObject();
                            }
                        }
                        else
                        {
                            block=new Undo.UndoBuffer[]{new Undo.UndoBuffer(),};
                        }
                        // On the GL thread, this replaces the blocks, resets undo history and
                        // scroll, and updates the slot index and width. It then records the
                        // program as clean and as the template.
                        queueEvent((new Runnable() {
                            @Override
                            public void run() {

                                mRenderer.gui.prog_area.undobufferToBodySprite(block);
                                mRenderer.gui.prog_area.initUndo();
                                mRenderer.gui.prog_area.initScroll();
                                mRenderer.gui.menu_area.setProgIndex(which);
                                mRenderer.gui.prog_area.UpdateWidth();
                                saveDirtyFlag(context,false); //dirty=falseと記憶する
                                saveTempleteProgramFile(block,context);
                            }
                        }));
                        // The toast appears once the file has been read; the renderer update may
                        // still be waiting on the GL thread.
                        toast(getStringFromResource(R.string.load_str1) + String.format("%02d", no) + getStringFromResource(R.string.load_str2));
                    }catch(Exception e){
                        e.printStackTrace();
                        toast(getStringFromResource(R.string.err_3));
                        mRenderer.gui.playSound(HumanGUI.SND_ERROR_SOUND);
                    }
                }
                // Both outcomes restore immersive mode on the activity window if it was active;
                // the Cancel button does the same.
                View decorView = ((MainActivity) context).getWindow().getDecorView();
                int uiOption = decorView.getSystemUiVisibility();
                if ((uiOption & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
        } ).setNegativeButton(getStringFromResource(R.string.str_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                View decorView = ((MainActivity) context).getWindow().getDecorView();
                int uiOption = decorView.getSystemUiVisibility();
                if ((uiOption & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
        }).show().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Formats a byte as two lowercase hex digits, high nibble first. The masks keep each nibble in
     * 0..15 even for negative bytes: (byte)0xA5 gives "a5", and 0x07 gives "07".
     */
    private String itoh(byte data)
    {
        String flt="";
        int hex=(data&0x0f);
        int hex2 = ((data&0xf0)>>4);

        switch(hex2) {
            case 0:
                flt += "0";
                break;
            case 1:
                flt += "1";
                break;
            case 2:
                flt += "2";
                break;
            case 3:
                flt += "3";
                break;
            case 4:
                flt += "4";
                break;
            case 5:
                flt += "5";
                break;
            case 6:
                flt += "6";
                break;
            case 7:
                flt += "7";
                break;
            case 8:
                flt += "8";
                break;
            case 9:
                flt += "9";
                break;
            case 10:
                flt += "a";
                break;
            case 11:
                flt += "b";
                break;
            case 12:
                flt += "c";
                break;
            case 13:
                flt += "d";
                break;
            case 14:
                flt += "e";
                break;
            case 15:
                flt += "f";
                break;
            }
            switch (hex) {
                case 0:
                    flt += "0";
                    break;
                case 1:
                    flt += "1";
                    break;
                case 2:
                    flt += "2";
                    break;
                case 3:
                    flt += "3";
                    break;
                case 4:
                    flt += "4";
                    break;
                case 5:
                    flt += "5";
                    break;
                case 6:
                    flt += "6";
                    break;
                case 7:
                    flt += "7";
                    break;
                case 8:
                    flt += "8";
                    break;
                case 9:
                    flt += "9";
                    break;
                case 10:
                    flt += "a";
                    break;
                case 11:
                    flt += "b";
                    break;
                case 12:
                    flt += "c";
                    break;
                case 13:
                    flt += "d";
                    break;
                case 14:
                    flt += "e";
                    break;
                case 15:
                    flt += "f";
                    break;
            }
        return flt;
    }

    /**
     * Handshake between the UI thread and the GL thread; it is volatile so the busy-wait sees the
     * reset made on the GL thread.
     */
    private volatile boolean synchTouch=false;
    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        synchTouch=true;

        // When the detector reports the event as handled, the renderer's own touch processing is
        // skipped for that event.
        if (gestureDetector.onTouchEvent(event))
        {
            return true;
        }
        //queueEventを使って独自に拡張。
        queueEvent((new Runnable() {
            @Override
            public void run() {
                isErr=mRenderer.processTouchEvent(event);
                synchTouch=false;
        }
        }));

        //処理完了の同期を取る
        while(true)
        {
            // The UI thread spins in 1 ms sleeps until the GL thread has run processTouchEvent.
            // This way isErr and the GUI's pending command read below belong to this same event.
            if (!synchTouch)
                break;

            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (mRenderer.gui==null)
            return true;
        boolean isRAM=true;
        // Read only after the renderer has handled the touch; an empty string means no menu button
        // fired.
        String command=mRenderer.gui.getMenuCommandString();
        if (isErr) {
            // Shows the error message at most once: it is cleared after display, or discarded when
            // empty.
            if (mRenderer.gui.errMsg.length() > 0) {
                toast(mRenderer.gui.errMsg);
            }
            mRenderer.gui.errMsg="";
        }
        if (command.length()>0)
        {


            // Tags 4 and 5 both build the program, tag 4 for RAM and tag 5 for flash. Pressing tag
            // 4 while the board reports execution stops the program instead, and any stop failure
            // is ignored.
            if (command.contentEquals(MenuArea.btns_taglist[4]) ||  command.contentEquals(MenuArea.btns_taglist[5]))
            {
                if (command.contentEquals(MenuArea.btns_taglist[4]) && mRenderer.gui.menu_area.isExec())
                {
                    try {
                        stopCode();
                    } catch (Exception e) {

                    }
                    toast(getStringFromResource(R.string.prog_stop));
                    mRenderer.gui.playSound(HumanGUI.SND_STOP_PROG);
                    return true;    //動作中に実行キーを押したらストップ
                }
                isRAM=command.contentEquals(MenuArea.btns_taglist[4]);
                boolean bError=false;
                // The buzzer volume is built into the binary. The built size is checked against
                // MemMap's RAM or ROM limit before anything is sent; an oversized program only
                // produces a toast and the error sound.
                Build build=new Build(isRAM,buzzerVol);

                final byte[] block=build.build(mRenderer.gui.prog_area.getEntryBlock());
                if (isRAM && block.length>MemMap.MAX_BIN_RAM_SIZE)
                {

                    toast(getStringFromResource(R.string.buiid_err1) + "1024" + getStringFromResource(R.string.buiid_err2));
                    mRenderer.gui.playSound(HumanGUI.SND_ERROR_SOUND);
                    bError=true;
                }
                else if (!isRAM && block.length>MemMap.MAX_BIN_ROM_SIZE)
                {
                    toast(getStringFromResource(R.string.buiid_err3) + "12288" + getStringFromResource(R.string.buiid_err4));
                    mRenderer.gui.playSound(HumanGUI.SND_ERROR_SOUND);
                    bError=true;
                }
                if (!bError) {
                    writeProgram(block, isRAM);
                }
            }
            else if (command.contentEquals(MenuArea.btns_taglist[0])||
                    command.contentEquals(MenuArea.btns_taglist[1]))
            {
                // Opening with unsaved changes asks first. Yes saves and then chains into the open
                // dialog, No opens directly, and Cancel only restores immersive mode.
                if (mRenderer.gui.isDirty()&&command.contentEquals(MenuArea.btns_taglist[0]))
                {
                    //開く場合、ダーティの場合、保存するか問い合わせ
                    final SaveFile f=new SaveFile(context);
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle(getStringFromResource(R.string.open_file))
                            .setMessage(getStringFromResource(R.string.dirty_check1))
                            .setPositiveButton(getStringFromResource(R.string.str_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    openFileDialog(f,getStringFromResource(R.string.str_save),true,true);

                                }
                            })
                            .setNeutralButton(getStringFromResource(R.string.str_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    View decorView = ((MainActivity) context).getWindow().getDecorView();
                                    int uiOption = decorView.getSystemUiVisibility();
                                    if ((uiOption & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0) {
                                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                                    }
                                }
                            })
                            .setNegativeButton(getStringFromResource(R.string.str_no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openFileDialog(f,getStringFromResource(R.string.str_open),false);
                                }
                            })
                            .show();
                    // Applied after show, so the question dialog itself stays full screen.
                    dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

                }
                else if (command.contentEquals(MenuArea.btns_taglist[0]))
                {
                    //ファイルを開くダイアログを出す。
                    final SaveFile f=new SaveFile(context);
                    openFileDialog(f,getStringFromResource(R.string.str_open),false);
                }
                else if (command.contentEquals(MenuArea.btns_taglist[1]))
                {
                    //ファイルに保存するダイアログを出す。
                    final SaveFile f=new SaveFile(context);
                    openFileDialog(f,getStringFromResource(R.string.str_save),true);
                }

            }
            else if (command.contentEquals(MenuArea.BUZZERVOL_TAG))
            {
                openBuzVolDialog();
            }

        }
        return true;
    }


    /**
     * Passes parsed analog values and voltage to the renderer; skipped when there is no renderer.
     */
    public void setInputParams(int[] ports, int vol) {
        if(mRenderer != null) {
            mRenderer.setInputParams(ports, vol);
        }
    }

    /**
     * Shows the board's execution state in the menu; the renderer's GUI must already exist when
     * this runs.
     */
    public void setExecParams(boolean on) {
        if(mRenderer != null) {
            mRenderer.gui.menu_area.setExecStatus(on);
        }
    }

    /**
     * Polling task. Each tick posts its work to the main looper through a Handler created along
     * with the task, so GUI toasts and device reads run on that thread rather than on the timer
     * thread.
     */
    class ReadTimer extends TimerTask {

        /**
         * Every rate-th tick reads the execution flag instead of the sensors. Ticks 0, 5 and 10
         * read 1 byte at MU8_EXECCTRL, and ticks 1-4 and 6-9 read 16 bytes from MU16_AN0, so
         * execution state is refreshed every 750 ms at the 150 ms period.
         */
        private final int rate=5;
        private       int interLeave=0;
        private Context context;
        private int   pollCount=0;
        private Handler handler=new Handler();

        public ReadTimer(Context context){
            this.context = context;
        }

        public void run(){
            handler.post(new Runnable() {
                public void run() {

                    // Toasts and dead-block cleanup are handled on every tick, even while readData
                    // is false during a program write.
                    if (mRenderer!=null && mRenderer.gui!=null) {
                        if (mRenderer.gui.setting_area != null) {
                            String msg = mRenderer.gui.setting_area.getToastText();
                            Integer sound = mRenderer.gui.setting_area.getToastSound();
                            int textColor = mRenderer.gui.setting_area.getTextColor();
                            if (msg != null) {
                                specialToast(msg, sound, textColor);
                            }
                        }
                        if (mRenderer.gui.prog_area.isExistDeadBlock())
                        {
                            //ここから呼ばれると、onDrawFrameは止まるので、ProgAreaやMenuAreaのonDrawFrameを
                            //呼ぶためには、クリアを別スレッドで行う必要がある。
                            //そうでないとonDrawFrameで考えられているように配列のコンカレントのアクセスが発生して落ちる。
                            queueEvent((new Runnable() {
                                @Override
                                public void run() {
                                    mRenderer.gui.prog_area.ClearBlocks();
                                }
                            }));
                        }

                        String command = mRenderer.gui.getToastMessage();
                        if (command!=null && command.length() > 0) {
                            toast(command);
                        }
                    }

                    // Reads the flag under the same monitor as setReadData, so from this point a
                    // write started by writeProgram stops further reads.
                    synchronized (GLSurf.this) {
                        if (!readData)
                            return;
                    }

                    // Connection status is refreshed only while reading is enabled.
                    boolean open = isOpened();
                    setConnectStatus(open);
                    if (open) {

                        if ((interLeave++) % rate != 0)
                            readRAM(MemMap.MU16_AN0, 16);
                        else {
                            readRAM(MemMap.MU8_EXECCTRL, 1);
                        }
                    }
                }
            });
        }
    }

    /**
     * Caches the combined state of both transports and forwards it to the renderer.
     */
    public void setConnectStatus(boolean bConnect){
        isOpen = bConnect;
        if(mRenderer != null) {
            mRenderer.setConnectStatus(bConnect);
        }
    }

    /**
     * USB2Seral経由で受信したセンサデータを処理(Text型)
     * @param data　センサデータ
     */
    @Override
    public void onNewData(final byte[] data)
    {
        // Handles text replies from the serial manager. Each line containing '#' is split on
        // spaces after the '#', and the first token names the address in ConvertUtil.ToHEX form. A
        // sensor line needs at least 17 tokens: pairs 1-2 through 7-8 give AN[0..3], pair 15-16
        // gives voltage, and each is masked to 10 bits (0..1023). Lines for MU8_EXECCTRL or
        // MU8_FW_CTRL need at least two tokens, and an execution value of 0 means stopped.
        try {
        String text = new String(data,"UTF-8");

        String[] lineText = text.split("\\n");
        for (String s : lineText) {
            s = s.trim();
            if(s.contains("#")) {
                int idx = s.indexOf("#")+1;
                String [] readTextHex = s.substring(idx).split(" ");
                if(readTextHex[0].equals(ConvertUtil.ToHEX(MemMap.MU16_AN0)) && readTextHex.length > 16){

                    voltage = ConvertUtil.fromHEX(new String[]{readTextHex[15],readTextHex[16]}) & 0x03FF;
                    AN[0] = ConvertUtil.fromHEX(new String[]{readTextHex[1],readTextHex[2]}) & 0x03FF;
                    AN[1] = ConvertUtil.fromHEX(new String[]{readTextHex[3],readTextHex[4]}) & 0x03FF;
                    AN[2] = ConvertUtil.fromHEX(new String[]{readTextHex[5],readTextHex[6]}) & 0x03FF;
                    AN[3] = ConvertUtil.fromHEX(new String[]{readTextHex[7],readTextHex[8]}) & 0x03FF;
                    setInputParams(AN, voltage);

                }
                else if(readTextHex[0].equals(ConvertUtil.ToHEX(MemMap.MU8_EXECCTRL)) && readTextHex.length > 1){

                    int tmp_flg = ConvertUtil.fromHEX(new String[]{readTextHex[1]}) & 0x03FF;

                    if(tmp_flg == 0)
                        setExecParams(false);
                    else
                        setExecParams(true);
                }
                else if(readTextHex[0].equals(ConvertUtil.ToHEX(MemMap.MU8_FW_CTRL)) && readTextHex.length > 1){
                    int flashStatus=ConvertUtil.fromHEX(new String[]{readTextHex[1]}) & 0x03FF;
                    setFlashStatus(flashStatus);
                }

            }
        }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Latest analog readings; both parsers write indices 0-3, so InputParams.AN_PORTS must be at
     * least 4.
     */
    private int[] AN =new int[InputParams.AN_PORTS];
    private int voltage=0;
    private boolean			isOpen=false;
    /**
     * Parses binary HID packets and stops at the first zero byte. A header with bit 0x40 set is
     * followed by a little-endian 16-bit address, and its low six bits give the payload length
     * (0..63), which is skipped after handling. Any other nonzero byte consumes only itself.
     */
    private void onNewDataBin(byte[] dataBin) {
        //解析
        int index = 0;
        while (dataBin[index] != 0){//読み込むデータがなくなるまで
            int schar = dataBin[index++]; // s : 先頭文字
            int resbit = schar & 0xc0; //受信パケット : %11000000 (id=0, type=1, neg=1, bit-end=0 : %10010000の場合)
            if(resbit != 0){
                if((schar & 0x40) != 0 ){ //descriptor
                    // The low address byte comes first: 0x10 followed by 0x02 gives 0x0210.
                    int add =dataBin[index++] & 0xFF; //下位
                    add |= (dataBin[index++] & 0xFF) << 8; //上位
                    int size = schar&0x3F;//length
                    // Branches are tried in order and compare with >=, so the first matching range
                    // wins. Sensor values are little-endian pairs, e.g. payload bytes 0xFF then
                    // 0x03 give 3*256+255 = 1023; voltage sits at payload offsets 14-15.
                    if(add >= MemMap.MU16_AN0 && size >=16) { //sensor
                        if(size >=2) AN[0] = (dataBin[index + 1] & 0xFF) * 256 + (dataBin[index + 0] & 0xFF);
                        if(size >=4) AN[1] = (dataBin[index + 3] & 0xFF) * 256 + (dataBin[index + 2] & 0xFF);
                        if(size >=6) AN[2] = (dataBin[index + 5] & 0xFF) * 256 + (dataBin[index + 4] & 0xFF);
                        if(size >=8) AN[3] = (dataBin[index + 7] & 0xFF) * 256 + (dataBin[index + 6] & 0xFF);
                        if(size >=16) voltage = (dataBin[index + 15] & 0xFF) * 256 + (dataBin[index + 14] & 0xFF);
                        setInputParams(AN, voltage);
                    }
                    else if(add >=MemMap.MU8_EXECCTRL && size == 1) { //実行ステータス

                        // Uses the raw signed payload byte: zero means stopped, and any other
                        // value means running.
                        int tmp_flg = dataBin[index];
                        if(tmp_flg == 0) {
                            this.setExecParams(false);
                        } else {
                            this.setExecParams(true);
                        }
                    }
                    else if(add >=MemMap.MU8_FW_CTRL && size == 1)
                     {
                        setFlashStatus(dataBin[index]);
                    }

                    index = index + size;
                }
            }
        }

    }
    /**
     * Serial drivers take priority; only when the prober finds none is an HID device looked up
     * and, if not already open, opened. Otherwise, the first driver whose device matches Config's
     * vendor and product IDs has its first port opened, and if none matches, the serial manager is
     * closed. Returns true when a usable device was found.
     */
    private boolean checkDevice() {
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);
        if (drivers.size()==0) {
            UsbDevice dev=usbHid.listUpUsbDevices(mUsbManager);
            if (dev!=null) {
                if (!usbHid.isOpened())
                    usbHid.openDevice(dev);
                return true;
            }
        }
        else {
            if (!isOpened()) {
                for (UsbSerialDriver driver : drivers) {
                    List<UsbSerialPort> ports = driver.getPorts();
                    //VID/PIDが一致しないデバイスは弾く
                    UsbDevice nowdev = driver.getDevice();

                    if (nowdev.getVendorId() != Config.VendoerId || nowdev.getProductId() != Config.ProductId) {
                        continue;
                    }
                    if (!deviceManager.isOpened()){
                        deviceManager.setPort(ports.get(0));
                        deviceManager.openUsbSerial();
                    }
                    return true;
                }

                deviceManager.closeUsbSerial();
            }
        }
        return false;
    }


    /**
     * Carry the block and its target from writeProgram to its worker thread.
     */
    private byte[] writeBlock;
    private boolean isRAM;

    /**
     * Refuses with an error toast and sound when neither transport is open. Otherwise it pauses
     * polling, shows a non-cancelable spinner and streams the block on a new thread. UI work is
     * posted back through handler, which is created here on the calling thread's looper, and
     * polling resumes whatever the outcome.
     */
    public void writeProgram(final byte[] block, boolean isRAMflag)
    {
        writeBlock=block;
        isRAM=isRAMflag;

        Log.d(TAG, "program size : " + block.length);
        if (deviceManager==null || !isOpened()) {
            mRenderer.gui.playSound(HumanGUI.SND_ERROR_SOUND);
            toast(getStringFromResource(R.string.err_4));
            return;
        }

        setReadData(false);
        handler = new Handler();
        final ProgressDialog dialog = new ProgressDialog(context);
        Thread thread = new Thread(new Runnable(){
            public void run(){

                //ダイアログ表示
                handler.post(new Runnable() {
                    public void run() {
                        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        dialog.setMessage(getStringFromResource(R.string.write_prog));
                        dialog.setCancelable(false);
                        dialog.show();
                        View decorView = dialog.getWindow().getDecorView();
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                });

                try {
                    // Gives a ReadTimer tick posted before setReadData(false) time to finish its
                    // read.
                    Thread.sleep(READ_SENSOR_TERM);//読み取り停止待
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                // Each chunk is staged in board RAM at offset writeSize (1024), then copied to
                // flash from that same source offset.
                int writeSize = 1024;
                boolean sts=false;
                final boolean write = !isRAM; // 基本的にFLASHへの書き込み、RAMは特殊用途として用意。

                if (writeBlock!=null) {
                    if (write) {
                        // For each 1024-byte chunk: set the flash status to MemMap.FW_START, stage
                        // the chunk, wait 1.5 s, then copy it to MemMap.ROM_START + i. A 2048-byte
                        // block lands at ROM_START and ROM_START + 1024, and the first failed step
                        // ends the loop with sts false.
                        for (int i = 0; i < writeBlock.length; i += writeSize) {

                                //bufferにセット
                                setFlashStatus(MemMap.FW_START); // 1でプログラム領域へアクセス
                                byte[] buffer = new byte[writeSize];
                                System.arraycopy(writeBlock, i, buffer, 0, writeSize);

                                //RAMへ書き込み
                                sts = writeRAM(buffer, writeSize);
                                if (!sts)
                                    break;

                                try {
                                    Thread.sleep(1500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // A failed transfer stops the write, so isSuccess holds it.
                                sts = transToROM(writeSize, MemMap.ROM_START + i, writeSize);//new Flash
                                if (!sts)
                                    break;
                        }
                    } else { //RAMの時のみ特別
                    	// 1Kを書き込む
                        sts = writeRAM(writeBlock, writeSize);
                        // The whole block was written at offset 1024 in one call. After a 1.5 s
                        // wait the board is told to execute it; the result of executeCode does not
                        // change sts, so success here means the write succeeded.
                        if (sts) {
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            try {
                                executeCode(writeSize);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // A null writeBlock leaves sts false, which is reported as a failure.
                isSuccess=sts;
                setReadData(true);

                //ダイアログ削除
                //UI描画はこちらで
                handler.post(new Runnable() {
                    // Runs on the handler's thread. It dismisses the spinner and reports success
                    // with a flash- or RAM-specific message, or reports failure, then restores
                    // immersive mode if it was active.
                    public void run() {
                        dialog.dismiss();
                        if (isSuccess) {
                            String str;
                            if (write)
                                str = getStringFromResource(R.string.testplay1);
                            else
                                str = getStringFromResource(R.string.testplay2);
                            mRenderer.gui.playSound(HumanGUI.SND_WRITE_PROG);
                            toast(getStringFromResource(R.string.testplay3) + str);
                        } else {
                            toast(getStringFromResource(R.string.testplay4));
                            mRenderer.gui.playSound(HumanGUI.SND_ERROR_SOUND);
                        }
                        View decorView = ((MainActivity) context).getWindow().getDecorView();
                        int uiOption = decorView.getSystemUiVisibility();
                        if ((uiOption & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0) {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        }
                    }
                });
            } // run()
        });
        thread.start();
    }
    private Timer 	readTimer;

    private Handler handler ;
    private boolean isSuccess;

    /**
     * Synchronized to match the check in ReadTimer, so the task running on the main looper sees
     * the change.
     */
    synchronized void setReadData(boolean read){
        this.readData = read;
    }

    // Usb HID用



    public void readRAM(int offset, int length) {
        // These transport helpers all try the serial manager first and fall back to HID. With
        // neither open, reads and status changes do nothing and the boolean helpers return false.
        if(deviceManager.isOpened()) {
            deviceManager.readRAM(offset, length);
        } else if(usbHid.isOpened()) {
            usbHid.readRAM(offset, length);
        }
    }

    /**
     * Serial writes go out in one call. HID writes are split into packets of at most 60 bytes at
     * increasing offsets: 1024 bytes become 17 packets of 60 plus a final one of 4, at offset+0
     * through offset+1020. The first failed packet returns false, and the packets before it have
     * already been written.
     */
    public boolean writeRAM(byte[] data, int offset) {
        if(deviceManager.isOpened()) {
            return deviceManager.writeRAM(data, offset);
        }
        else if(usbHid.isOpened()) {
            
            int len = data.length;
            int dataSize = 60;
            byte[] sendData;

            // 60バイトずつ分割して送る
            for(int pos = 0; pos < len; pos += dataSize) {
                int sendSize = len - pos;
                if(sendSize > dataSize) {
                    sendSize = dataSize;
                }
                sendData = new byte[sendSize];
                System.arraycopy(data, pos, sendData, 0, sendSize);

                boolean success = usbHid.writeRAM(sendData, offset + pos);
                if(!success) {
                    return false;
                }
            }
            return true;
        }


        return false;
    }

    public void setFlashStatus(int status)
    {
        if(deviceManager.isOpened()) {
            deviceManager.setFlashStatus(status);
        } else if(usbHid.isOpened()) {
            usbHid.setFlashStatus(status);
        }
    }


    /**
     * @param source : 転送元
     * @param dest ：転送先
     * @param size 　：サイズ
     * @return : 書き込み結果
     */
    public boolean transToROM(int source, int dest, int size) {

        if(deviceManager.isOpened()) {
            return deviceManager.transToROM(source, dest, size);
        }
        else if(usbHid.isOpened()) {

            return usbHid.transToROM(source, dest, size);
        }
        else {
            return false;
        }
    }

    public boolean executeCode(int size) throws InterruptedException
    {
        if(deviceManager.isOpened()) {
            return deviceManager.executeCode(size);
        }
        else if(usbHid.isOpened()) {
            return usbHid.executeCode(size);
        }
        else {
            return false;
        }
    }

    public boolean stopCode() throws InterruptedException
    {
        if(deviceManager.isOpened()) {
            return deviceManager.stopCode();
        }
        else if(usbHid.isOpened()) {
            return usbHid.stopCode();
        }
        else {
            return false;
        }
    }

    /**
     * True when either transport is open; the polling handler and writeProgram use it to decide
     * whether to probe or to refuse.
     */
    public boolean isOpened() {
        return deviceManager.isOpened()||usbHid.isOpened();
    }

    /**
     * Callbacks from the serial manager are ignored; writeProgram uses the return values of
     * writeRAM, transToROM and executeCode instead.
     */
    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onWriteFinished(boolean sucsess) {

    }

    @Override
    public void onTransFinished(boolean sucsess) {

    }
}
