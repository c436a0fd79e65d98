/*
 * Builds a menu bar drawn over a background area: six command buttons laid out left to right, a
 * stacked connection and power indicator, a program-number label with two digit sprites, and a
 * separator line. Each sprite takes its texture coordinates from fixed rectangles in the main icon
 * skin, and the setters swap those coordinates to reflect connection, execution and power state.
 * getVertex_structs appends every sprite's vertices to the base area's list, and
 * CollosionCheck_Point hit-tests only the buttons. Setting the program index also hands it to
 * GLSurf for saving.
 */
package jp.co.galbevel.myapplicationgl2;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.galbevel.myapplicationgl2.usb.MemMap;

public class MenuArea extends BGArea {
    private int progIndex = 0;
    /**
     * Button edge length; sprites are centred on their origin, so a button's base spans ±25.08.
     */
    static float BTN_SIZE_W = 50.160004f;
    static float BTN_SIZE_H = 50.160004f;
    static float STATUS_SIZE_W = 50.160004f;
    /**
     * Half a button high, so the two status sprites centred at height/2 ∓ BTN_SIZE_H/4 together
     * fill exactly one button height.
     */
    static float STATUS_SIZE_H = 0.5f*BTN_SIZE_H;

    static float PROGNAMR_SIZE_H = BTN_SIZE_H *0.4f;
    /**
     * Label width keeps a fixed aspect ratio to its height.
     */
    static float PROGNAMR_SIZE_W = PROGNAMR_SIZE_H *6.1896553f;

    /**
     * Size of one digit cell in texture space, as a fraction of the skin size.
     */
    static PointF PROGNUM_NUM_SIZE = new PointF((22f/BodySprite.MAINICONSKIN_W), (52f/BodySprite.MAINICONSKIN_H));
    static PointF PROGNUM_NUM_LU = new PointF((913f/BodySprite.MAINICONSKIN_W), (569f/BodySprite.MAINICONSKIN_H));
    static float PROGNUM_SCALE_RATE = 1.4f;

    static float BTN_SIZE_OFS = 5f;
    /**
     * Order sets both the left-to-right slot and the texture: entry i uses BUTTON_UV_LIST[i], and
     * index 4 is the test button whose look changes while executing.
     */
    public static String[] btns_taglist = {"menu_open", "menu_save","menu_undo", "menu_redo","menu_test", "menu_build"};
    public static String BUZZERVOL_TAG = "BUZZER_VOLUME";
    public static String IR_RANGE_TAG = "IR_RANGE";

    /**
     * Entries 0 to 5 pair with btns_taglist; entry 6 is the alternate test button look, used only
     * by setConnectStatus.
     */
    private static RectF[] BUTTON_UV_LIST = {
            new RectF(19f / BodySprite.MAINICONSKIN_W, 835f / BodySprite.MAINICONSKIN_H, 175f / BodySprite.MAINICONSKIN_W, 991f / BodySprite.MAINICONSKIN_H),      //[0] open
            new RectF(205f / BodySprite.MAINICONSKIN_W, 835f / BodySprite.MAINICONSKIN_H, 361f / BodySprite.MAINICONSKIN_W, 991f / BodySprite.MAINICONSKIN_H),     //[1] save
            new RectF(391f / BodySprite.MAINICONSKIN_W, 835f / BodySprite.MAINICONSKIN_H, 547f / BodySprite.MAINICONSKIN_W, 991f / BodySprite.MAINICONSKIN_H),     //[2] undo
            new RectF(19f / BodySprite.MAINICONSKIN_W, 1019f / BodySprite.MAINICONSKIN_H, 175f / BodySprite.MAINICONSKIN_W, 1175f / BodySprite.MAINICONSKIN_H),   //[3] redo
            new RectF(574f / BodySprite.MAINICONSKIN_W, 835f / BodySprite.MAINICONSKIN_H, 730f / BodySprite.MAINICONSKIN_W, 991f / BodySprite.MAINICONSKIN_H),   //[4] test
            new RectF(757f / BodySprite.MAINICONSKIN_W, 835f / BodySprite.MAINICONSKIN_H, 913f / BodySprite.MAINICONSKIN_W, 991f / BodySprite.MAINICONSKIN_H),   //[5] build
            new RectF(204f / BodySprite.MAINICONSKIN_W, 1019f / BodySprite.MAINICONSKIN_H, 360f / BodySprite.MAINICONSKIN_W, 1175f / BodySprite.MAINICONSKIN_H),   //[6] test while executing
    };
    /**
     * Ten digit cells for 0 to 9, side by side from PROGNUM_NUM_LU; some edges are pulled in by
     * 0.99 or 0.995, and each cell starts exactly where the previous one ends.
     */
    private static RectF[] NUMBER_UV = {
            new RectF(PROGNUM_NUM_LU.x+PROGNUM_NUM_SIZE.x*0f, PROGNUM_NUM_LU.y, PROGNUM_NUM_LU.x+PROGNUM_NUM_SIZE.x*1f, PROGNUM_NUM_LU.y+PROGNUM_NUM_SIZE.y),     //[0]
            new RectF(PROGNUM_NUM_LU.x+PROGNUM_NUM_SIZE.x*1f, PROGNUM_NUM_LU.y, PROGNUM_NUM_LU.x+PROGNUM_NUM_SIZE.x*2f, PROGNUM_NUM_LU.y+PROGNUM_NUM_SIZE.y),
            new RectF(PROGNUM_NUM_LU.x+PROGNUM_NUM_SIZE.x*2f, PROGNUM_NUM_LU.y, PROGNUM_NUM_LU.x+PROGNUM_NUM_SIZE.x*3f, PROGNUM_NUM_LU.y+PROGNUM_NUM_SIZE.y),
            new RectF(PROGNUM_NUM_LU.x+PROGNUM_NUM_SIZE.x*3f, PROGNUM_NUM_LU.y, PROGNUM_NUM_LU.x+PROGNUM_NUM_SIZE.x*4f * 0.99f, PROGNUM_NUM_LU.y+PROGNUM_NUM_SIZE.y),
            new RectF(PROGNUM_NUM_LU.x+PROGNUM_NUM_SIZE.x*4f*0.99f, PROGNUM_NUM_LU.y, PROGNUM_NUM_LU.x+PROGNUM_NUM_SIZE.x*5f, PROGNUM_NUM_LU.y+PROGNUM_NUM_SIZE.y),
            new RectF(PROGNUM_NUM_LU.x+PROGNUM_NUM_SIZE.x*5f, PROGNUM_NUM_LU.y, PROGNUM_NUM_LU.x+PROGNUM_NUM_SIZE.x*6f*0.995f, PROGNUM_NUM_LU.y+PROGNUM_NUM_SIZE.y),
            new RectF(PROGNUM_NUM_LU.x+PROGNUM_NUM_SIZE.x*6f*0.995f, PROGNUM_NUM_LU.y, PROGNUM_NUM_LU.x+PROGNUM_NUM_SIZE.x*7f*0.995f, PROGNUM_NUM_LU.y+PROGNUM_NUM_SIZE.y),
            new RectF(PROGNUM_NUM_LU.x+PROGNUM_NUM_SIZE.x*7f*0.995f, PROGNUM_NUM_LU.y, PROGNUM_NUM_LU.x+PROGNUM_NUM_SIZE.x*8f*0.99f, PROGNUM_NUM_LU.y+PROGNUM_NUM_SIZE.y),
            new RectF(PROGNUM_NUM_LU.x+PROGNUM_NUM_SIZE.x*8f*0.99f, PROGNUM_NUM_LU.y, PROGNUM_NUM_LU.x+PROGNUM_NUM_SIZE.x*9f*0.99f, PROGNUM_NUM_LU.y+PROGNUM_NUM_SIZE.y),
            new RectF(PROGNUM_NUM_LU.x+PROGNUM_NUM_SIZE.x*9f*0.99f, PROGNUM_NUM_LU.y, PROGNUM_NUM_LU.x+PROGNUM_NUM_SIZE.x*10f*0.99f, PROGNUM_NUM_LU.y+PROGNUM_NUM_SIZE.y),     //[9]
    };

    /**
     * Connection state; while false, isExec() reports false whatever the stored execution flag is.
     */
    private boolean isOpen = false;
    private boolean isPow=false;
    private boolean isExec=false;

    public MenuArea(Context con, int origin_x, int origin_y, int width, int height, int color, int baseprio) {
        super(con, origin_x,origin_y, width, height, color, baseprio);


        HashMap<String, Sprite> btnlist = new HashMap<>();
        for(int i=0; i<btns_taglist.length; i++){
            Sprite sprt = new Sprite();
            sprt.TAG = btns_taglist[i];
            sprt.base = new RectF(-BTN_SIZE_W/2f, -BTN_SIZE_H/2f, BTN_SIZE_W/2f, BTN_SIZE_H/2f);
            sprt.tex_id = 1;
            // x for button i is 50.16*(i+0.5)+5*(i+1), giving 30.08 for i=0 and 85.24 for i=1, a
            // 55.16 pitch; y is the area's middle, from integer division of height.
            sprt.translation = new PointF(BTN_SIZE_W *(i+0.5f) + BTN_SIZE_OFS*(i+1), height/2);
            sprt.setUV(BUTTON_UV_LIST[i]);
            btnlist.put(btns_taglist[i], sprt);
        }
        this.btns = btnlist;

        connectStatus = new Sprite();
        connectStatus.base = new RectF(-STATUS_SIZE_W/2f, -STATUS_SIZE_H/2f, STATUS_SIZE_W/2f, STATUS_SIZE_H/2f);
        // One slot past the last button: with six buttons x = 50.16*7 + 5*7 = 386.12; this sprite
        // takes the upper half and powerStatus the lower.
        connectStatus.translation = new PointF(BTN_SIZE_W *(btns.size()+1) + BTN_SIZE_OFS*(btns.size()+1) , height/2 - BTN_SIZE_H /4);
        uvDisconnect = new RectF(760f/BodySprite.MAINICONSKIN_W, 200f/BodySprite.MAINICONSKIN_H, 912f/BodySprite.MAINICONSKIN_W, 275f/BodySprite.MAINICONSKIN_H);  //disconnect
        uvConnect = new RectF(933f/BodySprite.MAINICONSKIN_W, 200f/BodySprite.MAINICONSKIN_H, 1089f/BodySprite.MAINICONSKIN_W, 275f/BodySprite.MAINICONSKIN_H);  //connect
        uvExec = new RectF(1112f/BodySprite.MAINICONSKIN_W, 743f/BodySprite.MAINICONSKIN_H, 1268f/BodySprite.MAINICONSKIN_W, 822f/BodySprite.MAINICONSKIN_H);  //Run
        connectStatus.tex_id = 1;

        powerStatus = new Sprite();
        powerStatus.base = new RectF(-STATUS_SIZE_W/2f, -STATUS_SIZE_H/2f, STATUS_SIZE_W/2f, STATUS_SIZE_H/2f);
        powerStatus.translation = new PointF(BTN_SIZE_W *(btns.size()+1) + BTN_SIZE_OFS*(btns.size()+1), height/2 + BTN_SIZE_H /4);
        uvPowOff = new RectF(765f/BodySprite.MAINICONSKIN_W, 743f/BodySprite.MAINICONSKIN_H, 919f/BodySprite.MAINICONSKIN_W, 823f/BodySprite.MAINICONSKIN_H);  //Battery off
        uvPowOn = new RectF(939f/BodySprite.MAINICONSKIN_W, 743f/BodySprite.MAINICONSKIN_H, 1095f/BodySprite.MAINICONSKIN_W, 823f/BodySprite.MAINICONSKIN_H);  //Battery on
        powerStatus.tex_id = 1;

        progNameBase = new Sprite();
        progNameBase.base = new RectF(-PROGNAMR_SIZE_W/2f, -PROGNAMR_SIZE_H*0.5f*1.5f, PROGNAMR_SIZE_W/2f, PROGNAMR_SIZE_H*0.5f*1.5f);
        progNameBase.setUV( new RectF(895f/BodySprite.MAINICONSKIN_W, 500f/BodySprite.MAINICONSKIN_H, 1256f/BodySprite.MAINICONSKIN_W, 562f/BodySprite.MAINICONSKIN_H));
        // The label's left edge sits a status width plus one gap past the indicators, and its
        // centre is half its own width further right.
        progNameBase.translation = new PointF(powerStatus.translation.x + STATUS_SIZE_W + BTN_SIZE_OFS + PROGNAMR_SIZE_W/2, height/2f);
        progNameBase.baseScale = PROGNUM_SCALE_RATE;
        progNum = new Sprite();
        // Digit width is the label height times the cell's width-to-height ratio in texture space;
        // its height is 0.8 of the label's.
        progNum.base = new RectF(-PROGNAMR_SIZE_H*(PROGNUM_NUM_SIZE.x/PROGNUM_NUM_SIZE.y)*0.5f, -PROGNAMR_SIZE_H*0.8f*0.5f*1.5f, PROGNAMR_SIZE_H*(PROGNUM_NUM_SIZE.x/PROGNUM_NUM_SIZE.y)*0.5f, PROGNAMR_SIZE_H*0.8f*0.5f*1.5f);
        progNum.baseScale = PROGNUM_SCALE_RATE;

        // Must run after btns, connectStatus and powerStatus exist, since it sets textures on all
        // three; it also starts the power indicator as off.
        setConnectStatus(false);

        line = new Sprite();
        line.tex_id = 1;
        line.setUV(new RectF(540f/BodySprite.MAINICONSKIN_W, 540f/BodySprite.MAINICONSKIN_H, 580f/BodySprite.MAINICONSKIN_W, 580f/BodySprite.MAINICONSKIN_H));
        // The line spans AREA_RECT_X to AREA_RECT_W horizontally and AREA_RECT_H-2 to
        // AREA_RECT_H+1 vertically, a 3-unit strip, using the inherited area values.
        line.base.left = AREA_RECT_X;
        line.base.top = AREA_RECT_H - 2;
        line.base.right = AREA_RECT_W;
        line.base.bottom = AREA_RECT_H + 1;
    }

    Sprite connectStatus;
    /**
     * These initial rectangles are replaced in the constructor, because field initialisers run
     * before the rest of the constructor body.
     */
    RectF uvDisconnect = new RectF();
    RectF uvConnect = new RectF();
    RectF uvExec = new RectF();
    Sprite powerStatus;
    RectF uvPowOn = new RectF();
    RectF uvPowOff = new RectF();

    Sprite progNameBase;
    Sprite progNum;

    /**
     * Also passes the index to GLSurf.saveSelectedProgNum with this area's context.
     */
    public void setProgIndex(int progIndex){
        this.progIndex = progIndex;
        GLSurf.saveSelectedProgNum(mContext, progIndex);
    }

    public void setPowerStatus(boolean _isPow){
        isPow = _isPow;
        if(isPow){
            powerStatus.setUV(uvPowOn);
        }else{
            powerStatus.setUV(uvPowOff);
        }
    }

    public void setExecStatus(boolean _isExec){
        // Only stores the flag; the test button and status icon switch to the executing look on
        // the next setConnectStatus(true).
        isExec = _isExec;
    }
    public boolean isExec(){
        if(!isOpen){return false;}
        return isExec;
    }
    /**
     * Texture choice: connected and executing gives BUTTON_UV_LIST[6] and uvExec; connected and
     * idle gives [4] and uvConnect; disconnected gives [4] and uvDisconnect and forces power off.
     */
    public void setConnectStatus(boolean _isopen){
        isOpen = _isopen;
        if(isOpen){
            if(isExec) {
                btns.get(btns_taglist[4]).setUV(BUTTON_UV_LIST[6]);
                connectStatus.setUV(uvExec);
            }else{
                btns.get(btns_taglist[4]).setUV(BUTTON_UV_LIST[4]);
                connectStatus.setUV(uvConnect);
            }
        }else{
            btns.get(btns_taglist[4]).setUV(BUTTON_UV_LIST[4]);
            connectStatus.setUV(uvDisconnect);
            setPowerStatus(false);
        }
    }

    private Sprite line;
    @Override
    public List<Vertex_struct> getVertex_structs(){
        List<Vertex_struct> vslist = super.getVertex_structs();
        // HashMap iteration order, so the buttons' order in the list is unspecified.
        for(Map.Entry<String, Sprite> ent: btns.entrySet()){
            Sprite sp = ent.getValue();
            vslist.add(sp.getVertex_struct());
        }
        vslist.add(connectStatus.getVertex_struct());
        vslist.add(powerStatus.getVertex_struct());

        vslist.add(progNameBase.getVertex_struct());
        // Tens digit of the one-based number: progIndex 11 shows 12, and 12/10 = 1; progIndex must
        // stay within 0 to 98 to keep both indexes inside NUMBER_UV.
        progNum.setUV(NUMBER_UV[(progIndex+1)/10]);
        progNum.translation = new PointF(progNameBase.translation.x+PROGNUM_SCALE_RATE*40f,progNameBase.translation.y);
        vslist.add(progNum.getVertex_struct());
        // The same sprite is reused for the ones digit, 12%10 = 2; its x is the tens digit's x
        // plus one full digit width scaled by PROGNUM_SCALE_RATE, so the tens translation has to
        // be set first.
        progNum.setUV(NUMBER_UV[(progIndex+1)%10]);
        progNum.translation = new PointF(progNum.translation.x + progNum.base.right*2f*PROGNUM_SCALE_RATE, progNameBase.translation.y);
        vslist.add(progNum.getVertex_struct());

        vslist.add(line.getVertex_struct());
        return vslist;
    }


    @Override
    public Sprite CollosionCheck_Point(PointF _cpt){
        for(Map.Entry<String, Sprite> ent: btns.entrySet()){
            Sprite sp = ent.getValue();
            if(sp.CollisionCheck_pt(_cpt)){
                return sp;
            }
        }
        return null;
    }

    /**
     * Compares a raw battery reading with MemMap.VOL_POWER_ON; a reading equal to it counts as not
     * powered.
     */
    public boolean isPowered(int batValue){
        // Strictly above VOL_POWER_ON (310) counts as powered.
        return batValue > MemMap.VOL_POWER_ON;
    }
}
