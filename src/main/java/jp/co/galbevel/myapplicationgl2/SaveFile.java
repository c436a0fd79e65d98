/*
 * Finds numbered program save files, PROGRAM01.SEQ through PROGRAM99.SEQ, in the app's private
 * files directory and formats one display line per slot. getFiles returns a map that has a key for
 * every slot, null where no file exists. getFileTextList turns that map into labels showing each
 * file's modification time or a no-file string from resources.
 */
package jp.co.galbevel.myapplicationgl2;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class SaveFile {
    public static int FILE_NUM = 99;
    public static String FNAME_BASE = "PROGRAM";
    public static String FEXT = "SEQ";
    public static String TEMPLETE_FNAME = "TEMPLETE."+FEXT;
    public Context context;

    public static String SCALE_ID = "SCALE_ID";
    public static String FOCUS_X_ID = "FOCUS_X_ID";
    public static String FOCUS_Y_ID = "FOCUS_Y_ID";

    public static String SELECTED_PROG_NUM_ID = "SELECTED_PROG_NUM";
    public static String ISDIRTY_ID = "ISDIRTY_ID";

    public SaveFile(Context con){
        this.context = con;
    }

    /**
     * Slots are read by rebuilt name, not map order: i=0 looks up "PROGRAM01.SEQ" and yields
     * "No.01:\t" followed by its date or the no-file text.
     */
    public String[] getFileTextList(HashMap<String, File> filelist){
        int size = filelist.size();
        String[] strList = new String[size];
        for(int i=0; i<size; i++){
            String fi = FNAME_BASE + String.format("%02d",(i+1)) + "." + FEXT; //ファイル名
            strList[i] = "No." + String.format("%02d",(i+1)) + ":\t";          //先頭:
            if(filelist.get(fi) != null){
                // The date pattern comes from the string resource file_datefmt.
                SimpleDateFormat sdf = new SimpleDateFormat(context.getResources().getString(R.string.file_datefmt));
                strList[i]+= sdf.format(filelist.get(fi).lastModified());                  //更新日時
            }else{
                strList[i]+=context.getResources().getString(R.string.nofile); //ファイルなし
            }
        }
        return strList;
    }



    public HashMap<String, File> getFiles(){
        FilenameFilter filter = new FilenameFilter(){
            @Override
            public boolean accept(File dir, String filename) {
                // Whole-name match: "PROGRAM07.SEQ" passes, while "PROGRAM7.SEQ" and
                // "PROGRAM07.seq" do not.
                if(filename.matches(FNAME_BASE+"[0-9]{2}[\\.]"+FEXT)){
                    return true;
                }else{
                    return false;
                }
            }
        };

        HashMap<String, File> result = new HashMap<>();
        File fcl = context.getFilesDir();
        File[] thisFiles = fcl.listFiles(filter);

        for (File f: thisFiles){
            result.put(f.getName(), f);
        }

        // Missing slots get null values, so callers see keys for all 99 slots.
        for(int i=1; i<=FILE_NUM; i++){
            String fi = FNAME_BASE + String.format("%02d",(i)) + "." + FEXT;
            if(!result.containsKey(fi)){
                result.put(fi, null);
            }
        }
        return result;
    }
}
