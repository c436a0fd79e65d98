/*
 * A scrollable selection drum whose fractional position indexF picks one of selectRange
 * consecutive entries in ProgArea.slotParamPairTable, starting at column paramIndexY. The
 * constructor sizes the drum sprite from the widest label. setVelocity picks a target index and
 * starts turning, and each later Draw call runs stepDrum to ease indexF toward that target and
 * refresh the texture UVs. addIndexF and setIndex clamp indexF with a small overhang past either
 * end and set a flag that isIndexChange reads and clears. getParam maps the settled index back to
 * the table's param value.
 */
package jp.co.galbevel.myapplicationgl2;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

public class Slot {
    public static float          SIZE_RATE = 0.9f;
    public static float          SLOT_MARGINE = 15.0f;
    public static int            SLOT_TEXT_TEXTURE_NUM = 2;
    public static int            SLOT_TEX_LINES = 2;
    public final PointF         size;
    public float                stringMaxLengthRate;
    private float               maxVec;
    /**
     * Per-step cap on how far stepDrum moves indexF; MAX_V/20 is also the threshold below which
     * the drum starts snapping to an index.
     */
    public static float         MAX_V = 0.15f;//[-];drumの最高速度
    /**
     * Subtracted from maxVec on each fast step, so the cap shrinks while the drum keeps spinning.
     */
    public static float         FRICTION = 0.001f;//[-];
    /**
     * How far indexF may go past 0 or selectRange-1, giving a slight visible overshoot; getIndex
     * still clamps back into range.
     */
    private static float        OVERHANG = 0.085f;
    public final int            paramIndexY;
    public final int            paramIndexX;

    public float          indexF;//スロットindexの情報
    int         indexTg;//回転し終わり停止するindex
    public final int             selectRange; //[-];スロットが選択できる数
    public float                r;
    public float                g;
    public float                b;
    public float                a;
    public boolean              enable;
    public boolean              isCol = false;
    final float                 addLength;
    public boolean              isCommon = false;

    public static class SlotParamPair{
        public final String text;
        public final int param;
        public final float addLength;
        public SlotParamPair(String str, int p){
            this(str, p, 0.f);
        }
        public SlotParamPair(String str, int p, float l){
            text = str;
            param = p;
            addLength = l;
        }
    }

    public static String[]              TAG_LIST = {        "OUTPUT_A_TYPE",
            "OUTPUT_B_TYPE",
            "OUTPUT_C_TYPE",
            "INPUT_A_TYPE",
            "INPUT_B_TYPE",
            "INPUT_C_TYPE",
            "INPUT_A_PARAM",
            "INPUT_B_PARAM",
            "INPUT_C_PARAM"};

    public Sprite drum;

    /**
     * Reads labels from slotParamPairTable[i][j..j+range-1], so the table must hold those entries.
     * For example, a widest label measuring 6 plus addLength 2 gives a width rate of
     * 8/STRING_LENGTH, capped at 1.
     */
    public Slot(String tag, int index, int i, int j, int range, float addLength, boolean isCommon){
        super();
        this.tag = tag;
        this.addLength = addLength;
        selectRange = range; //スロットの取りうる値の数
        indexF = index; //スロットの初期値
        indexTg = getIndex();
        paramIndexX = i;
        paramIndexY = j;
        String[] s = new String[range];
        for(int k=0; k<range; k++) {
            s[k] = ProgArea.slotParamPairTable[paramIndexX][paramIndexY + k].text;
        }
        this.isCommon = isCommon;
        enable = true;
        //選択肢の幅が最も長い選択肢に合わせる
        int maxLength = -1;
        for(int k=0; k<range; k++){
            int l = getLength(s[k]);
            if(maxLength<l) maxLength = l;
        }
        stringMaxLengthRate = (maxLength+this.addLength) / GLRenderer.STRING_LENGTH;
        if(stringMaxLengthRate>1.)stringMaxLengthRate=1.f;

        size = new PointF(   (BodySprite.DEFAULT_BLOCK_HEIGHT/4.f*GLRenderer.text_width_rate*GLRenderer.STRING_LENGTH)*BodySprite.RATIO,
                BodySprite.DEFAULT_BLOCK_HEIGHT/4.f*BodySprite.RATIO);
        size.x = size.x*SIZE_RATE;
        size.y = size.y*SIZE_RATE;

        // Only the width follows the label length; the height stays fixed.
        size.x *= stringMaxLengthRate;

        drum = new Sprite();
        drum.tex_id = SLOT_TEXT_TEXTURE_NUM;
        // The quad starts at x=0 and is 2*size.x wide, so it extends to the right of the
        // translation point and vertically from -size.y to size.y.
        drum.base = new RectF(0.f, -size.y, 2*size.x, size.y);
        makeUVParamFromIndex();
    }
    /**
     * Truncates, then clamps. With range 3, an overhang value of -0.05 gives 0 and 2.9 gives 2.
     */
    public int getIndex(){
        int i = (int)indexF;
        if(i<0)i=0;
        else if(i>=selectRange)i = selectRange-1;
        return i;
    }
    public int getThisIndex(float f){
        int i = (int)f;
        if(i<0)i=0;
        else if(i>=selectRange)i = selectRange-1;
        return i;
    }
    /**
     * Counts a character as 1 when its default-charset encoding is one byte and as 1.8 otherwise,
     * then truncates the sum. Two one-byte plus two multibyte characters give 2+3.6=5.6, returned
     * as 5.
     */
    private int getLength(String s){
        char[] ch = s.toCharArray();
        float l = 0.f;
        for(int i=0; i<ch.length; i++){
            byte[] bytes = String.valueOf(ch[i]).getBytes();
            if (bytes.length < 2) l+=1.0f; //半角文字なら文字の長さを1とする
            else            l+=1.8f; //全角文字なら文字の長さを1.8とする
        }
        return (int)l;
    }
    /**
     * Treats v as an index offset, not a speed. With indexF 2.7 and v 1, the fraction 0.7 rounds
     * up, so the target is 2+2=4, clamped to selectRange-1. It also resets the speed cap to MAX_V.
     */
    public void setVelocity(float v){
        maxVec = MAX_V;

        //5捨6入
        if(indexF-getIndex()>0.5) v+=1;

        indexTg = getIndex()+(int)v;
        if(indexTg<0)indexTg=0;
        else if(indexTg>=selectRange)indexTg = selectRange-1;
        isTurning = true;
        Log.i("Slot.setVelocity", "offset:"+(indexTg-getIndex()));
    }
    public int getParam(){
        return ProgArea.slotParamPairTable[paramIndexX][paramIndexY +getIndex()].param;
    }
    /**
     * Passes the fractional index, so a partly scrolled drum shows the texture between two labels.
     */
    public void makeUVParamFromIndex(){
        RectF f = GLRenderer.getUVFromTextIndex(paramIndexX, paramIndexY+indexF, stringMaxLengthRate);
        drum.setUV(f);
    }
        /**
         * Clamps to the overhang range and flags a change only when the integer index differs.
         */
        public void addIndexF(float f){
        float newf = indexF+f;
        if(newf<0-OVERHANG)newf = 0-OVERHANG;
        else if(newf>selectRange-1+OVERHANG)newf = selectRange-1+OVERHANG;

        if(getIndex()!=getThisIndex(newf))isIndexChanged = true;
        indexF = newf;
        makeUVParamFromIndex();
    }
    /**
     * Stops turning and sets the target to the truncated value, so stepDrum has nothing left to
     * move toward.
     */
    public void setIndex(float f){
        isTurning = false;
        if(f<0-OVERHANG)f = 0-OVERHANG;
        else if(f>selectRange-1+OVERHANG)f = selectRange-1+OVERHANG;


        if(getIndex()!=getThisIndex(f))isIndexChanged = true;
        indexF = f;
        indexTg = (int)f;
        makeUVParamFromIndex();
    }
    /**
     * Speed is the remaining distance times maxVec, clamped to maxVec. With target 4, indexF 2 and
     * maxVec 0.15, v=0.3 is clamped to 0.15.
     */
    public void stepDrum(){
        float v = (indexTg-indexF)*maxVec;

        if(v>maxVec) v = maxVec;
        else if(v<-maxVec) v = -maxVec;
        int in = getIndex();
        addIndexF(v);
        // Nearly stopped: snaps to the nearest index by rounding the fraction.
        if(Math.abs(v)<0.001f){//動かなくなった
            int iF = getIndex();
            if(indexF-iF>0.5)iF+=1;
            setIndex(iF);
        }
        else if(Math.abs(v)<MAX_V/20.f){//動かなくなるまで減速
            if(in!=getIndex()) {
                int iF = getIndex();
                if (v < 0) iF += 1;
                setIndex(iF);
            }
        }
        else{//動く
            if(maxVec>0)maxVec-=FRICTION;
            else if(maxVec<0)maxVec+=FRICTION;
        }
    }
    private boolean isIndexChanged = false;
    private boolean isTurning = false;
    /**
     * Read-and-clear, so each change is reported once.
     */
    public boolean isIndexChange(){
        boolean b = isIndexChanged;
        isIndexChanged = false;
        return b;
    }
    public String tag;
    /**
     * Advances the animation before building the vertices, so the drum's speed follows the draw
     * rate. isCol lowers green to 0.8 of alpha.
     */
    public Vertex_struct Draw(PointF p, float a, float alpha){
        if(isTurning)stepDrum();

        if(isCol)drum.setRGBA(alpha, 0.8f*alpha, alpha, alpha);
        else    drum.setRGBA(alpha, alpha, alpha, alpha);
        drum.baseScale = a;
        drum.translate(p.x, p.y);
        return drum.getVertex_struct();
    }
}
