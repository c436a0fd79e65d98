/*
 * Holds the latest analog readings for four ports plus a voltage, per-port sensor parameters that
 * convert between raw readings clamped to 0..1023 and 0..1 slider values, and per-port IR
 * calibration ranges saved to a file in app storage with Java serialization. The constructor links
 * each SensorParam back to this object, sets the readings to zero and loads the IR ranges, using
 * 75..360 defaults when the file is missing or cannot be read. For IR-type parameters, the IR
 * conversion methods first copy the port's saved range into min and max, and later plain
 * conversions keep using that range.
 */
package jp.co.galbevel.myapplicationgl2;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class InputParams {

    public static enum INPUT_TYPE {INPUT_SW, INPUT_IR, INPUT_MIC};
    /**
     * Sets the size of AN and of the default irRanges array.
     */
    public static int AN_PORTS = 4;

    public Integer[] AN = new Integer[AN_PORTS];
    public Integer Voltage;

    /**
     * Upper clamp for thresholds and for min and max.
     */
    public static int MAX_TH = 1023;
    public SensorParam [] AN_Param;


    public final static int IR_SENSOR_DEFAULT_MIN =75,
                            IR_SENSOR_DEFAULT_MAX=360,
                            IR_SENSOR_ERROR_RANGE=11;
    public final static String IR_SENSOR_RANGE_FILENAME="IR_SENSOR_RANGE.CSV";
    public IrRange [] irRanges;

    /**
     * `in` must hold at least AN.length values, or indexing throws ArrayIndexOutOfBoundsException.
     */
    public void updateParams(int[] in, int vol){
        for(int i=0; i<AN.length; i++) {
            AN[i] = in[i];
        }
        Voltage = vol;
    }



    /**
     * `sp` must be non-null; parent has to be set here before any IR conversion, because those
     * methods read parent.irRanges.
     */
    public InputParams(Context context, SensorParam [] sp) {
        AN_Param = sp;



        for(SensorParam p : AN_Param){
            p.setParent(this);
        }
        for( int i = AN.length-1; i >= 0; --i ){
            AN[i] = new Integer(0);
        }
        Voltage = new Integer(0);

        initIrRanges(context);
    }

    /**
     * Only loads when irRanges is still null; read or cast errors are printed and then replaced by
     * default ranges.
     */
    private void initIrRanges(Context context){
        if(irRanges==null){
            try{
                String filePath = context.getFilesDir()+"/"+IR_SENSOR_RANGE_FILENAME;
                File file = new File(filePath);
                if(file.exists()){
                    try (FileInputStream fis = new FileInputStream(filePath);
                         ObjectInputStream ois = new ObjectInputStream(fis)) {
                        irRanges = (IrRange[]) ois.readObject();
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            if(irRanges==null){
                irRanges = new IrRange[AN_PORTS];
                for(int i=0; i<irRanges.length; i++){
                    irRanges[i] = new IrRange();
                }
            }
            for(IrRange p:irRanges){
                Log.i("IRRange","min:"+p.getMin()+"～"+p.getMax()+":max");
            }


        }

    }
    /**
     * With isAll every port is replaced, otherwise only portIndex; a portIndex out of range
     * changes nothing but still rewrites the file. A failed save is logged, and the new values
     * stay in memory.
     */
    public void updateIrRanges(Context context, int minVal, int maxVal, int portIndex, boolean isAll){
        if(irRanges!=null){
            for(int i=0; i<irRanges.length; i++){
                if(isAll || i==portIndex){
                    irRanges[i] = new IrRange(minVal, maxVal);
                    Log.i("IRRange","update Port"+i+"IrRange");
                }
            }
            //debug
            for(IrRange p:irRanges){
                Log.i("IRRange","min:"+p.getMin()+"～"+p.getMax()+":max");
            }

            try{
                String filePath = context.getFilesDir()+"/"+IR_SENSOR_RANGE_FILENAME;
                try (FileOutputStream fos = new FileOutputStream(filePath);
                     ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                    oos.writeObject(irRanges);
                }
                Log.i("IRRange","ファイルに保存した");


            }catch(Exception e){
                e.printStackTrace();

                Log.i("IRRange","ファイルに保存できなかった");
            }
        }
    }

    /**
     * After updateMinMax, min and max lie within 0..MAX_TH and max >= min.
     */
    public static class SensorParam {
        private InputParams parent;
        public final INPUT_TYPE type;
        final int div;
        private int min, max;
        public final boolean isFlip ;//スライダーで0を左にするか
        final boolean enableChange;
        /**
         * portIndex is not range-checked here, so it must be a valid index into irRanges.
         */
        public int getNormToRawIR(float val, int portIndex){
            if(type==INPUT_TYPE.INPUT_IR){
                updateMinMax(parent.irRanges[portIndex].getMin(), parent.irRanges[portIndex].getMax() );
            }
            return getNormToRaw(val);
        }
        /**
         * Example with min 75 and max 360: 0.5 gives (int)142.5 + 75 = 217; with isFlip, 0.2
         * becomes 0.8 and gives 228 + 75 = 303; values outside 0..1 are clamped to min or max.
         */
        public int getNormToRaw(float f_val){
            if(isFlip){
                f_val=1.0f - f_val;
            }

            int cur_val = (int)((max - min) * f_val) + min;
            if( cur_val < min )
            {
                cur_val = min;
            }
            else
            if( cur_val > max )
            {
                cur_val = max;
            }
            return cur_val;
        }

        public void setParent(InputParams p_param){
            parent = p_param;
        }

        /**
         * Ports out of range, and non-IR types, keep the current min and max.
         */
        public  float getLimDividedParamIR(int val, int portIndex){
            if(type== INPUT_TYPE.INPUT_IR && portIndex>=0 && portIndex<parent.irRanges.length){
                updateMinMax(parent.irRanges[portIndex].getMin(), parent.irRanges[portIndex].getMax() );
            }
            return getLimDividedParam(val);
        }
        /**
         * Inverse of getNormToRaw: with min 75 and max 360, 217 gives 142/285 = 0.498; values at
         * or above max give 1 and values at or below min give 0. When max equals min the float
         * division is 0/0 and gives NaN.
         */
        public float getLimDividedParam(int val){
            final int minRound = 0;

            int dividedVal = ((val > max)? max : val) - min;
            if( dividedVal < minRound )
            {
                dividedVal = minRound;
            }
            float ret = (float)dividedVal/(max - min);

            if(isFlip){
                ret = 1f - ret;
            }
            return ret;
        }

        /**
         * Example: (-5, 2000) becomes min 0 and max 1023; (500, 100) becomes min 500 and max 500.
         */
        public void updateMinMax(int p_min, int p_max){
            min = p_min;
            max = p_max;
            if( min < 0 )
            {
                min = 0;
            }
            else if( min > MAX_TH )
            {
                min = MAX_TH;
            }

            if( max < min )
            {
                max = min;
            }
            else if( max > MAX_TH )
            {
                max = MAX_TH;
            }
        }
        /**
         * th is clamped to 0..MAX_TH before it is stored in div.
         */
        public SensorParam( INPUT_TYPE type, int th, int p_min, int p_max, boolean isFlip, boolean enableChange){
            this.type = type;
            if( th < 0 )
            {
                th = 0;
            }
            else if( th > MAX_TH )
            {
                th = MAX_TH;
            }
            this.div = th;
            updateMinMax(p_min, p_max);

            this.isFlip = isFlip;
            this.enableChange = enableChange;
        }
    }
    /**
     * The fixed serialVersionUID lets a saved range file be read back while the fields stay
     * compatible; neither constructor clamps its values.
     */
    public static class IrRange implements java.io.Serializable{
        private static final long serialVersionUID = 6255752248513019020L;
        int min, max;
        public IrRange(){
            min = IR_SENSOR_DEFAULT_MIN;
            max = IR_SENSOR_DEFAULT_MAX;
        }
        public IrRange(int p_min, int p_max){
            min = p_min;
            max = p_max;
        }
        public int getMin(){
            return min;
        }
        public int getMax(){
            return max;
        }
        public void setMin(int p_min){
            min=p_min;
        }
        public void setMax(int p_max){
            max=p_max;
        }
    }

}
