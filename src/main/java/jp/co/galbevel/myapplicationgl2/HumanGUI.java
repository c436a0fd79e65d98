/*
 * Turns raw Android touch events into edits of a block program, split over a menu strip along the
 * top, a block palette on the left, a scrollable program canvas and a modal settings area that can
 * open over them. Each ACTION_DOWN picks a CTRL_STATUS by hit-testing the areas. Later move, up
 * and pointer events, plus pushOnLongPress and pushOnScroll, act on that status and on shared
 * fields such as touch_target, drag, connectTarget, scrollPoint and baseScale. getVertex_structs
 * is meant to run once per frame: it assembles the draw list and advances the fade, cursor-ripple
 * and hammer counters, while updateWorld steps the canvas physics. Commands and toast texts are
 * handed out through getters that clear them once read.
 */
package jp.co.galbevel.myapplicationgl2;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.dynamics.Body;

/**
 * ユーザの操作を扱うクラス
*/
public class HumanGUI {
    /**
     * Set in the constructor to the last index of SOUND_FILE, which is 16 for its 17 entries. That
     * entry is the sound the load listener loops quietly.
     */
    final int SND_NOSOUND; //サウンド無し音の添え字
    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param width 幅
     * @param height 高さ
     */
    public HumanGUI(Context context, int width, int height){
        mContext = context;
        this.width = width;
        this.height = height;

        // Two ripple cursors: index 0 follows the first pointer and index 1 marks the second
        // finger of a pinch.
        cursors = new Cursor[2];
        for(int i=0; i<cursors.length; i++) {
            cursors[i]=new Cursor();
            cursors[i].cursor = new Sprite();
            // Each corner is divided by BodySprite.MAINICONSKIN_W or MAINICONSKIN_H, so the
            // rectangle is expressed relative to those skin sizes.
            cursors[i].cursor.setUV(new RectF(390 / BodySprite.MAINICONSKIN_W, 665 / BodySprite.MAINICONSKIN_H, 546 / BodySprite.MAINICONSKIN_W, 823 / BodySprite.MAINICONSKIN_H));
        }
        back = new Sprite();
        back.setUV(new RectF(65/ BodySprite.MAINICONSKIN_W, 547/ BodySprite.MAINICONSKIN_H, 126/ BodySprite.MAINICONSKIN_W, 599/ BodySprite.MAINICONSKIN_H));
        // width/80 and height/80 are integer divisions, so a width of 1080 gives a factor of 13
        // and the remainder is dropped. The sprite is then centred on the screen.
        back.scale(width/80,height/80);
        back.translate(width/2,height/2);
        // Starts at the full overlay alpha of 0.4. getVertex_structs rewrites the alpha during
        // each fade.
        back.setRGBA(0.0f, 0.0f, 0.0f, BLACK_OUT_GAIN);

        hummer = new Sprite();
        hummer.setUV(new RectF(1100 / BodySprite.MAINICONSKIN_W, 209 / BodySprite.MAINICONSKIN_H, 1187 / BodySprite.MAINICONSKIN_W, 292 / BodySprite.MAINICONSKIN_H));
        // The sprite is centred on its position and is 50 by about 47.7 units.
        hummer.base = new RectF(-HUMMER_WIDTH/2,-HUMMER_HEIGHT/2,HUMMER_WIDTH/2,HUMMER_HEIGHT/2);

        // The menu strip takes the top 1/14 of the height, for example 100 of 1400. The palette
        // takes the left 1/7 of the width below it, and the program area takes the remaining
        // rectangle.
        menu_area = new MenuArea(mContext,0,0,this.width,this.height/14,0xe9e9d9,4096);//(1/14)
        menu_area.setProgIndex(GLSurf.loadSelectedProgNum(mContext));
        block_area = new BlockArea(mContext,0,menu_area.AREA_RECT_H,this.width/7,this.height,0xe9e9d9,8192);//(1/7)
        prog_area =  new ProgArea(mContext,this.width/7,this.height/14,this.width,this.height,1,12288, GLSurf.loadTempleteProgramFile(mContext));

        // This must be assigned before loadSounds, because the load listener compares against
        // soundIds[SND_NOSOUND].
        SND_NOSOUND=SOUND_FILE.length-1;
        loadSounds();
    }
    /**
     * ハンマーモードを取得
     * @return true:ハンマーモード/false:通常モード
     */
    public boolean isHummerMode(){
        return isHummerMode;
    }

    /**
     * ハンマーモードを設定
     * @param flag true:ハンマーモード/false:通常モード
     */
    private void SetHummerMode(boolean flag){
        // While the mode is on, the palette's hammer button is shown as pushed. Passing null
        // clears that highlight.
        isHummerMode=flag;
        if(block_area!=null){
            if(flag){
                block_area.SetButtonPushMode(TAG.HUMMMER_MODE_TAG);
            }else{
                block_area.SetButtonPushMode(null);
            }
        }
    }

    /**
     * コネクション確立のステータスを設定
     * @param isConnect コネクション確立->true
     */
    public void setConnectStatus(boolean isConnect){
        // Forwards the status to the menu and program areas. Either call is skipped if its area is
        // null.
        if(menu_area!=null){
            menu_area.setConnectStatus(isConnect);
        }
        if(prog_area!=null){
            prog_area.setConnectStatus(isConnect);
        }
    }

    /**
     * コマンド文字列を取得
     * @return コマンド文字列
     */
    public String getMenuCommandString(){
        // One-shot read: a pending command is returned once and then reset to "". A caller polling
        // with no new command gets "".
        String ret= menuCommandString;
        menuCommandString="";
        return ret;
    }

    /**
     * スクレーン座標の変換係数を設定
     * @param w 横方向の係数
     * @param h 縦方向の係数
     */
    public void setmCtrl_rate(float w,float h){
        // These rates are the divisors in getEventPoint. For example, with a rate of 2, a touch at
        // pixel x=2000 becomes x=1000.
        ctrl_rate_w=w;
        ctrl_rate_h=h;
    }

    /**
     * スクロールイベントを処理
     * @param event タッチイベント
     */
    public void pushOnScroll(MotionEvent event){
        // Scrolling after a block was touched cancels the touch and sets the status to NONE, so
        // the later ACTION_UP does not open the settings area.
        if(ctrl_status==CTRL_STATUS.TOUCH_BLOCK){
            ((BodySprite)drag.getUserData()).isTouchBanner=false;
            ctrl_status=CTRL_STATUS.NONE;
        }
    }

    /**
     * 長押しイベントを処理
     * @param event タッチイベント
     */
    public void pushOnLongPress(MotionEvent event){
        // A long press on a block turns the touch into a drag of body.bodyUp. dragMoveUndoFlag is
        // cleared so the first move pushes exactly one undo step, and cutBlock is set so that
        // first move also cuts the block out of its chain.
        if(ctrl_status==CTRL_STATUS.TOUCH_BLOCK){
            dragMoveUndoFlag=false;//スクロースされた後に移動操作があれば、アンドゥをプッシュ
            scrollPoint=getEventPoint(event,0);
            BodySprite body=(BodySprite)drag.getUserData();
            drag=body.bodyUp;
            prog_area.startDrug(drag,new PointF(scrollPoint.x,scrollPoint.y));
            cutBlock=drag;//ドラッグを即切り取るように設定
            body.isTouchBanner=false;//通常スクロースに設定
            playSound(SND_START_DRAG);
            ctrl_status=CTRL_STATUS.DRAG_BLOCK;
        }else if(ctrl_status==CTRL_STATUS.PUSH_MENU_BUTON){
            if(touch_target!=null){//パスワード確認
                if((buzVolUnlockStep>=0)&&buzVolUnlockStep < MenuArea.btns_taglist.length){
                    if(touch_target.TAG.contentEquals(MenuArea.btns_taglist[buzVolUnlockStep])){
                        buzVolUnlockStep++;
                        if(buzVolUnlockStep==MenuArea.btns_taglist.length){
                            menuCommandString=MenuArea.BUZZERVOL_TAG;
                        }
                    }
                }
            }
            // The status drops to NONE, so the following ACTION_UP does not also issue this
            // button's normal command.
            touch_target=null;
            menu_area.SetButtonPushMode(null);
            ctrl_status=CTRL_STATUS.NONE;
        }
    }
    /**
     * タッチイベントを処理
     * @param event タッチイベント
     */
    public synchronized void pushTouchEvent(MotionEvent event){


    }

    /**
     * リソースから文字列を取得
     * @param resid リソース添え字
     * @return 文字列
     */
    public String getStringFromResource(int resid){
        // Returns "" when no context is held.
        if(mContext!=null){
            return mContext.getResources().getString(resid);
        }else {
            return "";
        }
    }


    /**
     * タッチから座標を取得
     * @param event タッチイベント
     * @param pn ポインターナンバー
     * @return 座標点
     */
    public PointF getEventPoint(MotionEvent event,int pn) {
        // pn is a pointer index, not a pointer id. Raw pixels are divided by the rates from
        // setmCtrl_rate.
        return new PointF(event.getX(pn) / ctrl_rate_w, event.getY(pn) / ctrl_rate_h);
    }

    /**
     * タッチイベントを処理
     * @param event タッチイベント
     * @return true：完了/false：未完了
     */
    public boolean processTouchEvent(MotionEvent event) {
        // The masked action lets ACTION_POINTER_DOWN and ACTION_POINTER_UP be told apart. pindex
        // is the pointer that caused this event.
        final int action = event.getActionMasked();
        int pindex = event.getActionIndex();
        int pnum=event.getPointerCount();

        //座標変換（スクリーン座標->　UVマップ座標
        PointF ptouch=getEventPoint(event,pindex);

        // While a settings area exists it receives every event and the other areas see nothing. A
        // returned soundID below 0 means no sound is played.
        if(setting_area!=null){
            int soundID=-1;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    cursors[0].cursor.translate(getEventPoint(event, 0).x,getEventPoint(event, 0).y);
                    cursors[0].cursor_cnt=CURSOR_TIME;
                    soundID=setting_area.SendActionDown(ptouch);
                    break;
                case MotionEvent.ACTION_MOVE:
                    soundID=setting_area.sendActionMove(ptouch);
                    break;
                case MotionEvent.ACTION_UP:
                    soundID=setting_area.sendActionUp(ptouch);
                    // After a rotation click, the block widths are recomputed and the flag is
                    // reset so this runs once per click.
                    if(setting_area.isClickRev()){ //回転の前後でブロック幅が変わらないようにする
                        prog_area.UpdateWidth();
                        setting_area.setIsClickRev(false);
                    }
                    break;
            }
            if(soundID >=0){
                playSound(soundID);
            }
            return true;
        }

        // blackCnt counts down once per getVertex_structs call, so input stays blocked for 5
        // frames after the settings area closes.
        if(blackCnt>0){//セッティングから復帰時のディレイ中は無視
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:{
                // Every new first touch starts from NONE, so a state left over from an earlier
                // gesture cannot leak into this one.
                ctrl_status= CTRL_STATUS.NONE;

                // Areas are tested in the order menu, palette, canvas, and only the first match is
                // handled.
                if(menu_area.isThisArea(ptouch)){//メニュー領域か？
                    touch_target =menu_area.CollosionCheck_Point(ptouch);
                    if(touch_target !=null){//あった

                        ctrl_status=CTRL_STATUS.PUSH_MENU_BUTON;

                        menu_area.SetButtonPushMode(touch_target.TAG);
                        playSound(SND_CLICK_MENU);

                    }
                    preArea=AREANAME.MENU_AREA;
                }else if(block_area.isThisArea(ptouch)){//ブロックエリアか？
                    buzVolUnlockStep=0;
                    touch_target =block_area.CollosionCheck_Point(ptouch);
                    if(touch_target!=null){
                        // The hammer button toggles hammer mode. Any other palette button turns
                        // the mode off and starts dragging a new block.
                        if(TAG.HUMMMER_MODE_TAG.contentEquals(touch_target.TAG)){//　ハンマーモード
                            if(isHummerMode){
                                playSound(SND_HUMMER_END);
                            }else {
                                playSound(SND_HUMMER_START);
                            }
                            SetHummerMode(!isHummerMode);//モード入れ替え
                        }else {
                            playSound(SND_HUMMER_END);
                            SetHummerMode(false);
                            //ドラッグモードに切り替える
                            if (prog_area.isMaximumBlockNum()) {
                                errMsg = getStringFromResource(R.string.err_5);
                                playSound(SND_ERROR_SOUND);
                                return false;
                            }
                            // The drag icon first appears at the pressed button's own position,
                            // not at the finger.
                            block_area.SetDragIcon(touch_target.TAG);
                            block_area.MoveDragIcon(touch_target.translation.x, touch_target.translation.y);
                            block_area.SetButtonPushMode(touch_target.TAG);
                            ctrl_status = CTRL_STATUS.DRAG_ADDBLOCK;
                        }
                    }
                    preArea=AREANAME.BLOCK_AREA;//前回の処理領域を保存
                }else if(prog_area.isThisArea(ptouch)){//プログラムエリアか？

                    buzVolUnlockStep=0;
                    // The scale at touch-down is kept as the base for a pinch and for the settings
                    // geometry.
                    baseScale=prog_area.getScale();
                    if(isHummerMode){//ハンマーモード
                        // isClashHummer with a count of 1 starts the swing animation in
                        // getVertex_structs. The sprite is placed 15 units (0.3 × 50) to the right
                        // of the finger.
                        ctrl_status= CTRL_STATUS.HUMMER;
                        isClashHummer=true;
                        hummerSwingCnt=1;
                        hummer.translate(getEventPoint(event,0).x+HUMMER_WIDTH*0.3f,getEventPoint(event,0).y);
                        playSound(SND_HUMMER_SWING);
                    }else if(prog_area.CollosionCheck_PointBody(ptouch)){//衝突判定

                        Body selected=prog_area.getSelectedBody();
                        if(selected!=null){
                            BodySprite body=(BodySprite)selected.getUserData();
                            // Only a hit on a block's banner, where the block is not the top one,
                            // becomes a block touch. Any other hit scrolls.
                            if((!body.isTop)&&prog_area.isColBanner()){//押された箇所が最上段だったら、モーションなし
                                ctrl_status= CTRL_STATUS.TOUCH_BLOCK;
                                drag=selected;
                                ((BodySprite)selected.getUserData()).isTouchBanner=true;
                                scrollPoint=getEventPoint(event,0);
                                playSound(SND_CLICK_BLOCK);
                            }else {
                                scrollPoint=getEventPoint(event,0);
                                ctrl_status = CTRL_STATUS.SCROLLMODE;
                                prog_area.setIsScrollMode(true);
                            }
                        }
                    }else{//通常スクロール
                        scrollPoint=getEventPoint(event,0);
                        ctrl_status= CTRL_STATUS.SCROLLMODE;
                        prog_area.setIsScrollMode(true);
                    }
                    preArea=AREANAME.PROG_AREA;//前回の処理領域を保存
                }
                // The ripple is shown for every accepted touch-down, whichever area was hit.
                cursors[0].cursor.translate(getEventPoint(event,0).x,getEventPoint(event,0).y);
                cursors[0].cursor_cnt=CURSOR_TIME;
            }
            break;
            case MotionEvent.ACTION_MOVE:
                if(ctrl_status== CTRL_STATUS.DRAG_ADDBLOCK){//ドラッグ中
                    // The area is classified again on each move, checking palette, then canvas,
                    // then menu. Outside all of them it is NONE.
                    AREANAME pos_area=AREANAME.NONE;
                    if(block_area.isThisArea(ptouch)){
                        pos_area=AREANAME.BLOCK_AREA;
                    }else if(prog_area.isThisArea(ptouch)){
                        pos_area=AREANAME.PROG_AREA;
                    }else if(menu_area.isThisArea(ptouch)){
                        pos_area=AREANAME.MENU_AREA;
                    }
                    if(pos_area==AREANAME.BLOCK_AREA){//ブロック領域メニュー
                        block_area.SetButtonPushMode(null);
                        block_area.SetDragIcon(touch_target.TAG);
                        block_area.MoveDragIcon(ptouch.x,ptouch.y);
                        if(connectTarget!=null){
                            connectTarget.isCol=false;
                        }
                        connectTarget=null;
                    }else if(pos_area==AREANAME.PROG_AREA){//プログラムエリア
                        try {
                            //自身のアイコンをタッチしていた場合(ブロック領域では無い)アイコンの生成は行わない、位置だけ変更
                            if (preArea != AREANAME.PROG_AREA) {
                                prog_area.MakeIcon(touch_target.TAG, ptouch);
                            } else {
                                prog_area.moveDrag(ptouch);
                            }
                            if (connectTarget != null) {
                                connectTarget.isCol=false;
                            }
                            // The previous highlight is cleared before a new one is set, so at
                            // most one block has isCol true. A block marked isBottom is never
                            // accepted as a target.
                            if (prog_area.CollosionCheck_PointBody(ptouch)) {
                                connectTarget = (BodySprite) prog_area.getSelectedBody().getUserData();
                                if(connectTarget.isBottom){ // 一番最後のブロックだったら接続不可
                                    connectTarget=null;
                                }else {
                                    connectTarget.isCol=true;
                                }
                            } else {
                                connectTarget = null;
                            }
                        }catch (Exception e){
                            ctrl_status= CTRL_STATUS.NONE;
                            prog_area.releaseDrug();
                            setToastMessage(getStringFromResource(R.string.err_8));
                        }
                    }
                    // The palette's drag icon is shown only while the finger is over the palette.
                    if(pos_area!=AREANAME.BLOCK_AREA){
                        block_area.SetDragIcon(null);
                    }
                    if(preArea==AREANAME.PROG_AREA&&pos_area!=AREANAME.PROG_AREA){//領域外にドラッグ移動
                        prog_area.DelIcon();
                    }
                    preArea=pos_area;//前回の処理領域を保存

                }else if(ctrl_status== CTRL_STATUS.SIZECHANGEMODE){
                    // The new scale is baseScale × current distance ÷ start distance. For example,
                    // 300 ÷ 200 × 1.0 gives 1.5. At least two pointers and a positive start length
                    // are required.
                    if((pinchBaseLength>0)&&(pnum>=2)){
                        float dx=getEventPoint(event,0).x-getEventPoint(event,1).x;
                        float dy=getEventPoint(event,0).y-getEventPoint(event,1).y;
                        float dist=(float)Math.sqrt(dx*dx+dy*dy);
                        centerPoint=new PointF(0.5f*(getEventPoint(event,0).x+getEventPoint(event,1).x),0.5f*(getEventPoint(event,0).y+getEventPoint(event,1).y));
                        prog_area.setCenterPosRate(centerPoint);
                        prog_area.updateScale(dist/pinchBaseLength*baseScale);
                    }

                }else if(ctrl_status== CTRL_STATUS.DRAG_BLOCK){
                    // Undo is pushed on the first move of each long-press drag only; the flag
                    // stays true until the next long press.
                    if(!dragMoveUndoFlag){//ムーブ操作をアンドゥバッファに保存、動いたらフラグ変更
                        prog_area.pushUndo();
                    }
                    dragMoveUndoFlag=true;
                    prog_area.setAutoAcroll(ptouch);//自動スクロール
                    // The first move cuts the block out and plays the disconnect sound. Later
                    // moves move the cut group and update the highlighted target.
                    if(cutBlock!=null){
                        prog_area.cutDrugBlock(cutBlock);
                        cutBlock=null;
                        playSound(SND_DISCONNECT);
                    }else {
                        if (prog_area.isDrug()) {
                            prog_area.moveDrag(ptouch);
                            if (connectTarget != null) {
                                connectTarget.isCol=false;
                            }
                            if (prog_area.CollosionCheck_PointBody(ptouch)) {
                                connectTarget = (BodySprite) prog_area.getSelectedBody().getUserData();
                                if (connectTarget.isBottom) {
                                    connectTarget = null;
                                } else {
                                    connectTarget.isCol=true;
                                }
                            }else{
                                connectTarget = null;
                            }
                        }
                    }

                }else if(ctrl_status==CTRL_STATUS.SCROLLMODE) {
                    // The delta is the previous point minus the current one, so the content
                    // follows the finger. movePoint keeps the last step so it can serve as the
                    // fling velocity on release.
                    PointF pt=getEventPoint(event,0);
                    prog_area.addScroll(scrollPoint.x-pt.x,scrollPoint.y-pt.y);
                    movePoint=new PointF(scrollPoint.x-ptouch.x,scrollPoint.y-ptouch.y);
                    scrollPoint=pt;
                }else if(ctrl_status==CTRL_STATUS.HUMMER){
                    hummer.translate(getEventPoint(event,0).x+HUMMER_WIDTH*0.3f,getEventPoint(event,0).y);//ハンマーイメージをタッチポイントに合わせる
                }
                break;
            case MotionEvent.ACTION_OUTSIDE:
                break;
            // A cancelled gesture is finished exactly like a lift, so a pending drop or
            // settings-open still happens.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if(ctrl_status == CTRL_STATUS.DRAG_ADDBLOCK){//touchup

                    // Undo is pushed before the icon becomes a block, so undoing removes the new
                    // block. When a target is highlighted, the new block is attached to it and
                    // whatever ConnectToChild returns is attached below the new block.
                    boolean inprogArea= prog_area.isThisArea(ptouch);
                    touch_target=null;
                    block_area.SetDragIcon(null);
                    ctrl_status= CTRL_STATUS.NONE;
                    if(inprogArea){
                        prog_area.pushUndo();
                        BodySprite obj=prog_area.ChangeIconToBlock();
                        if(connectTarget!=null){
                            BodySprite target=null;
                            if((obj!=null)&&(connectTarget!=null)){
                                connectTarget.isCol=false;
                                CONNECTTG conn=prog_area.getConnecttg();
                                target= connectTarget.ConnectToChild(obj,prog_area._myWorld,conn.type== CONNECTTG.CONNECT_TARGET.CHILD,conn.childNum);
                                if((obj!=null)&&(target!=null)){
                                    obj.ConnectToChild(target,prog_area._myWorld,false,0);
                                }
                                prog_area.UpdateWidth();
                            }
                            playSound(SND_CONNECT);
                        }

                    }else{
                        // A drop outside the canvas deletes the icon and plays the cancel sound.
                        prog_area.DelIcon();//ブロックアイコンではなく、ヘッダを選択した為、ブロック生成をキャンセル
                        playSound(SND_CANCEL);
                    }
                    if(connectTarget!=null){
                        connectTarget.isCol=false;
                    }
                    connectTarget=null;
                }else if(ctrl_status== CTRL_STATUS.PUSH_MENU_BUTON){//touchup
                    // The released button's TAG becomes the pending command. Entries 2 and 3 of
                    // btns_taglist are also run here as undo and redo, with 3 meaning redo. A
                    // failure shows err_6 for redo or err_7 for undo.
                    menuCommandString = touch_target.TAG;
                    if(menuCommandString.contentEquals(MenuArea.btns_taglist[2])||
                       menuCommandString.contentEquals(MenuArea.btns_taglist[3])){
                        boolean isRedo=menuCommandString.contentEquals(MenuArea.btns_taglist[3]);
                        if(!prog_area.UndoRedo(isRedo)){
                            setToastMessage(isRedo?getStringFromResource(R.string.err_6):getStringFromResource(R.string.err_7));
                            playSound(SND_ERROR_SOUND);
                        }
                    }
                    touch_target=null;
                    menu_area.SetButtonPushMode(null);
                    ctrl_status= CTRL_STATUS.NONE;
                }else if(ctrl_status== CTRL_STATUS.SIZECHANGEMODE){//pinchin終了時

                    // A pinch that ends with no finger left ends the gesture.
                    ctrl_status= CTRL_STATUS.NONE;
                } else if(ctrl_status== CTRL_STATUS.SCROLLMODE) {//トップアップ時に慣性を与える

                    // The last movement step is passed as the fling velocity. If ACTION_POINTER_UP
                    // zeroed it just before, there is no fling.
                    prog_area.setScrollVelocity(movePoint);
                    prog_area.setIsScrollMode(false);
                } else if(ctrl_status== CTRL_STATUS.DRAG_BLOCK){
                    // If cutBlock is still set, the block never moved, so the target is dropped
                    // and the block is only released. Otherwise the group is attached under the
                    // target, and the block ConnectToChild returns is re-attached below the
                    // group's last block, found by getEndBodySprite.
                    if(prog_area.isDrug()){//ドラッグ後はカット状態に戻す
                        if(cutBlock!=null){
                            connectTarget=null;
                        }
                        BodySprite obj=prog_area.releaseDrug();
                        if(connectTarget!=null){
                            playSound(SND_CONNECT);
                            connectTarget.isCol=false;
                            BodySprite endObj=obj.getEndBodySprite(obj);//子アイテムにイテレート
                            if(connectTarget!=null){
                                connectTarget.isCol=false;
                                CONNECTTG conn=prog_area.getConnecttg();
                                //トップ側と一番下を連結
                                BodySprite target= connectTarget.ConnectToChild(obj,prog_area._myWorld,conn.type== CONNECTTG.CONNECT_TARGET.CHILD,conn.childNum);
                                if((endObj!=null)&&(target!=null)){
                                    endObj.ConnectToChild(target,prog_area._myWorld,false,0);
                                }
                                prog_area.UpdateWidth();
                            }
                        }
                        connectTarget = null;
                    }
                    ctrl_status= CTRL_STATUS.NONE;
                }else if(ctrl_status== CTRL_STATUS.TOUCH_BLOCK){
                    // A plain tap on a block opens the settings area at 80% of the screen width,
                    // centred. For a width of 1080, w is 864, h is (int)(864 × 0.49607843) = 428,
                    // and the left edge is 108.
                    ctrl_status= CTRL_STATUS.NONE;

                    //セッティングエリア生成
                    float steg_w=0.8f;
                    int w=(int)(width*steg_w);
                    int h=(int)(w*0.49607843f);//横に対する割合

                    BodySprite body=(BodySprite)drag.getUserData();

                    PointF basePoint=new PointF(prog_area.AREA_RECT_X, prog_area.AREA_RECT_Y);
                    // The group's screen rectangle uses the canvas origin shifted by the scroll
                    // offset, both scaled by baseScale.
                    RectF selectedRange= body.getGroupRangeScreen(baseScale,new PointF(basePoint.x-prog_area.scroll.x*baseScale,basePoint.y-prog_area.scroll.y*baseScale));//ブロック塊のサイズをスクリーンで取得
                    boolean topBody,isBottom;
                    if(body.bodyDown!=null){//ブロックが一個もった塊ではない
                        // For a group of several blocks, topBody and isBottom are equal and are
                        // true when bodyUp is the touched body. A single block counts as top when
                        // the touch was in the lower half of the screen.
                        topBody=body.bodyUp.equals(drag);//場所から選択したブロックが頭か後ろか
                        isBottom=topBody;
                    }else{
                        topBody=scrollPoint.y>height/2;//上を選択したか下を選択したか
                        isBottom=true;
                    }
                    Log.d("called onSurfaceChanged","asasa width:"+width+"/height:"+height+"="+((float)width/height)+"isTrue=?"+(APP_WH_RATE_TH <((float)width/height)));
                    // Example: 1080×1920 gives 0.5625, not mini; 1920×1080 gives 1.78, mini.
                    boolean isMiniSize=isMiniSettingRate(width,height);
                    setting_area =new SettingArea(mContext,(width-w)/2,(height-h)/2,(width-w)/2+w,(height-h)/2+h,0,0,
                            (BodySprite)drag.getUserData(),scrollPoint,topBody,selectedRange,baseScale,prog_area.AREA_RECT_Y,prog_area.AREA_RECT_H,isBottom,prog_area.inputParamClass,isMiniSize);
                    // Starting the fade and pushing undo here lets a cancelled settings session be
                    // reverted by one UndoRedo(false) in getVertex_structs.
                    blackCnt=BLACK_OUT_COUNT;
                    prog_area.pushUndo();
                    playSound(SND_OPEN_MENU);
                }else if(ctrl_status== CTRL_STATUS.HUMMER) {//ハンマーはマニュアルに関係なく振る
                    // The hit test takes an extra 0.1f argument. Only a successful KillBlock plays
                    // the hit sound and pushes undo; a miss plays the cancel sound.
                    int soundID=SND_CANCEL;
                    if (prog_area.CollosionCheck_PointBody(ptouch,0.1f)) {
                        BodySprite target=null;
                        Body obj=prog_area.getSelectedBody();
                        if(obj!=null){
                            target=(BodySprite)obj.getUserData();
                            if(prog_area.KillBlock(target)){//崩壊
                                soundID=SND_HUMMER_HIT;
                                prog_area.pushUndo();
                            }
                        }
                    }
                    isClashHummer=false;
                    // Setting the count to 10 with isClashHummer false makes getVertex_structs
                    // count it back down to 1, where the hammer stops being drawn.
                    hummerSwingCnt=HUMMER_SWING_TIME;
                    hummer.translate(getEventPoint(event,0).x+HUMMER_WIDTH*0.3f,getEventPoint(event,0).y);//ハンマーイメージをタッチポイントに合わせる
                    playSound(soundID);
                    ctrl_status=CTRL_STATUS.NONE;
                }
                break;
            // A second finger during a scroll starts a pinch only when the fingers are more than
            // 30 units apart. pinchBaseLength is updated even when the pinch does not start.
            case MotionEvent.ACTION_POINTER_DOWN://pinchIn開始
                if(pnum>=2){//２点あるか
                    if(ctrl_status== CTRL_STATUS.SCROLLMODE||ctrl_status== CTRL_STATUS.SIZECHANGEMODE)//ドラッグモード中にサイズ変更モードに
                    {
                        float dx=getEventPoint(event,0).x-getEventPoint(event,1).x;
                        float dy=getEventPoint(event,0).y-getEventPoint(event,1).y;
                        pinchBaseLength=(float)Math.sqrt(dx*dx+dy*dy);
                        if(pinchBaseLength>30){//サイズ変更モードへ
                            ctrl_status= CTRL_STATUS.SIZECHANGEMODE;
                            baseScale=prog_area.getScale();
                            centerPoint=new PointF(0.5f*(getEventPoint(event,0).x+getEventPoint(event,1).x),0.5f*(getEventPoint(event,0).y+getEventPoint(event,1).y));
                            prog_area.setCenterPosRate(centerPoint);
                            prog_area.setIsScrollMode(false);
                        }
                        cursors[1].cursor.translate(getEventPoint(event,1).x,getEventPoint(event,1).y);
                        cursors[1].cursor_cnt=CURSOR_TIME;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if(ctrl_status== CTRL_STATUS.SIZECHANGEMODE){
                    // When one finger of a pinch lifts, the gesture returns to scrolling, so the
                    // remaining finger keeps scrolling from where it is.
                    ctrl_status= CTRL_STATUS.SCROLLMODE;
                    prog_area.setIsScrollMode(true);
                    scrollPoint=getEventPoint(event,pindex==0?1:0);
                    // A zero movePoint means lifting the last finger right after this gives no
                    // fling.
                    movePoint=new PointF();
                }
                break;
        }


        // Every path except the full-canvas rejection reports the event as handled.
        return true;
    }
    /**
     * SoundPool ids in the same order as SOUND_FILE; null once releaseSound has run.
     */
    private int[] soundIds;
    private boolean isHummerMode=false;//ハンマーモードか（通常ブロック移動と分岐）
    /**
     * ダーティかを取得
     * @return true:ダーティ/false:非ダーティ
     */
    public boolean isDirty(){
        // Dirtiness is read from the program area's undo buffer.
        return prog_area.undo.isDirty();
    }
    /**
     * Does nothing while a pool exists. Loading is asynchronous: playSound calls made before a
     * sample finishes loading can fail, which is logged. Once the last entry loads, the listener
     * loops it forever (-1) at volume 0.1.
     */
    public void loadSounds(){
        if(soundPool!=null){
            return;
        }
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(aa)
                .setMaxStreams(10)
                .build();
        soundPool.setOnLoadCompleteListener(new  SoundPool.OnLoadCompleteListener(){
            @Override
            public void onLoadComplete(SoundPool pool, int soundid, int status) {
                if((status==0)&&(soundIds!=null)&&(soundid==soundIds[SND_NOSOUND])){
                    Log.i("LoadComplete","ID:" +soundid);
                    soundPool.play(soundIds[SND_NOSOUND],0.1f,0.1f,0,-1,1);
                }
            }
        });
        soundIds = new int[SOUND_FILE.length];
        for(int i=0;i<SOUND_FILE.length;i++){
            soundIds[i]=soundPool.load(mContext,SOUND_FILE[i],1);
        }

    }
    /**
     * Nulling both fields lets a later loadSounds build a new pool.
     */
    public void releaseSound(){
        if((soundPool!=null)&&(soundIds!=null)){
            soundPool.release();
            soundIds=null;
            soundPool=null;
        }
    }
    public void playSound(int id){
        // Negative ids such as the -1 "no sound" from the settings area are skipped. The pool
        // check comes first, so soundIds is not read after a release.
        if((soundPool!=null)&&(id< soundIds.length)&&(id>=0)){
            //再生（ストラップID、左音量、右音量、優先度、繰り返し設定、再生速度） 繰り返し設定： 再生回数： 繰り返しなし ０ 無限ループ −１
            int ret=soundPool.play(soundIds[id],1,1,0,0,1);
            if(ret==0){
                Log.i("soundPool.play","play failed:ID=" +id);
            }
        }
    }
    /**
     * True when the width-to-height ratio is above 0.75.
     */
    private boolean isMiniSettingRate(float w,float h){
        return APP_WH_RATE_TH <(w/h);
    }
    /**
     * ディスプレイのサイズを更新
     * @param w 横幅
     * @param h 高さ
     */
    public void updateScreenSize(int w,int h){
        // A resize closes any open settings area from outside, because its layout was computed for
        // the old size.
        this.width=w;this.height=h;
        prog_area.updateScrollSize(width,height);
        if(setting_area!=null){
            setting_area.closeFromOuter();
        }
    }

    /**
     * The canvas scale captured at the start of a touch or pinch.
     */
    private float baseScale;
    /**
     * False until the first move of a long-press drag has pushed its undo step.
     */
    public boolean dragMoveUndoFlag=false;
    private String menuCommandString="";
    private PointF centerPoint=new PointF();
    private PointF scrollPoint=new PointF();//移動の起点
    private PointF movePoint=new PointF();//移動量がある
    /**
     * The finger distance when the pinch began; the divisor for the pinch scale.
     */
    private float pinchBaseLength;//ピンチイン開始時の長さが
    private enum AREANAME{
        NONE,
        MENU_AREA,
        BLOCK_AREA,
        PROG_AREA,
    }
    /**
     * The area handled by the previous add-drag event, used to detect when the finger enters or
     * leaves the canvas.
     */
    private AREANAME preArea= AREANAME.NONE;
    /**
     * The menu or palette sprite pressed at touch-down. Its TAG drives commands and the drag icon.
     */
    Sprite touch_target;
    private Body drag;//ドラッグ中のボディ
    /**
     * The block whose isCol highlight is set. The code clears the old flag before replacing or
     * nulling it.
     */
    public BodySprite connectTarget=null;//接続ターゲット　ハイライト表示された子へのポインタ
    /**
     * Set by a long press and consumed by the first drag move, which cuts the block out.
     */
    private Body cutBlock;//ブロックを切り離して、ドラッグ移動する
    /**
     * Frames left in the dim fade. While it is positive, touches outside a settings area are
     * ignored.
     */
    private int blackCnt;

    private class Cursor{
        private Sprite cursor;
        /**
         * Frames of the ripple left, counting down from 10.
         */
        private int cursor_cnt;//エフェクト
    }
    private Cursor[] cursors;
    private Sprite back;
    private Sprite hummer;//叩くアイコン
    /**
     * True while a finger is down in hammer mode.
     */
    private boolean isClashHummer;
    /**
     * Ranges from 1 to 10 and drives the hammer angle.
     */
    private int hummerSwingCnt;
    /**
     * How many menu buttons of the unlock sequence have been long-pressed in order so far.
     */
    private int buzVolUnlockStep;

    /**
     * Indices into SOUND_FILE. Several names share an index, for example 12 for both cancel and
     * the OK button.
     */
    static int SND_CANCEL=12;
    static int SND_HUMMER_START=10;
    static int SND_HUMMER_END=5;
    static int SND_HUMMER_SWING=11;
    static int SND_HUMMER_HIT=2;
    static int SND_CLICK_BLOCK=5;
    static int SND_CONNECT=3;
    static int SND_DISCONNECT=9;
    static int SND_ROTATE_SLOT=4;
    static int SND_OPEN_MENU=1;
    static int SND_START_DRAG=8;
    static int SND_TOUCH_SETTING_UI=8;
    static int SND_OK_BUTTON=12;
    static int SND_CLICK_MENU=9;
    static int SND_CANCEL_BUTTON=1;
    static int SND_WRITE_PROG=6;
    static int SND_STOP_PROG=7;
    static int SND_ERROR_SOUND=0;
    static int SND_IRRANGE_OVERWRITE=13;
    static int SND_START_IRRANGE_SETTING=14;
    static int SND_START_IRRANGE_NEXT=15;
    static float APP_WH_RATE_TH =0.75f;
    /**
     * The SND_ constants index this array, and the looping entry must stay last because
     * SND_NOSOUND is length - 1.
     */
    static int[] SOUND_FILE={
            R.raw.beep00,//0:error
            R.raw.pi79,//1
            R.raw.hit_p02_a,//2
            R.raw.call05,//3//ブロック接続
            R.raw.clock02,//4//ロータリスイッチ動作
            R.raw.cursor00_a,//5//クリック動作
            R.raw.cursor09,//6
            R.raw.cursor10,//7
            R.raw.weapon05,//8
            R.raw.kachi04,//9//メニュークリック
            R.raw.push13,//10
            R.raw.swing25_b,//11//ハンマー移動
            R.raw.sha00,//12//キャンセル
            R.raw.cursor32,//13
            R.raw.fm012,//14
            R.raw.cursor05,//15
            R.raw.nosound,//16
    };
    /**
     * Default rates of 1 leave coordinates in raw pixels.
     */
    private float ctrl_rate_w=1;
    private float ctrl_rate_h=1;
    /**
     * The fade lasts 5 frames, and the overlay's alpha peaks at 0.4.
     */
    private static int BLACK_OUT_COUNT=5;
    private static float BLACK_OUT_GAIN=0.4f;
    private static int CURSOR_TIME=10;
    private static float HUMMER_WIDTH=50;
    private static float HUMMER_HEIGHT=HUMMER_WIDTH*0.954023f;
    private static int HUMMER_SWING_TIME=10;

    int width,height;
    /**
     * Null until the first ACTION_DOWN, so every status comparison is false before then.
     */
    private CTRL_STATUS ctrl_status;

    enum CTRL_STATUS {
        NONE,//キー何も押していないドラッグ状態などで前状態に戻る
        DRAG_ADDBLOCK,//ブロックのドラッグ
        PUSH_MENU_BUTON,//メニューボタンを押しているか
        HUMMER,//ハンマー振っているのか
        TOUCH_BLOCK,//ブロックをタッチ中（離すと設定メニュー）
        DRAG_BLOCK,//ブロックの移動ドラック
        SIZECHANGEMODE,//画面サイズ変更中（画面重心と変化率だけ考慮)
        SCROLLMODE,//画面スクロール中
    }
    private Context mContext;
    private SoundPool soundPool;

    MenuArea menu_area;
    BlockArea block_area;
    ProgArea prog_area;
    /**
     * Non-null while the settings dialog is open. All input is routed to it, and world updates
     * pause.
     */
    SettingArea setting_area=null ;

    /**
     * 処理アップデート
     */
    public void updateWorld(){
        // The world advances by a fixed 1/60 s per call, and not at all while settings are open.
        if(setting_area==null){
            prog_area.update(0.016666668f);
        }
    }
    private String toastMessage="";
    public String errMsg="";
    /**
     * Read and cleared by getToastMessage, so each message is shown once.
     */
    private void setToastMessage(String msg){
        toastMessage=msg;
    }
    public String getToastMessage(){
        String msg=toastMessage;
        toastMessage="";
        return msg;
    }
    /**
     * 頂点データを取得
     * @return 頂点データ
     */
    public List<Vertex_struct> getVertex_structs(){
        // An exception from the canvas is swallowed, so that frame simply lacks the canvas items.
        // The overlay, settings, cursors and hammer are appended after the areas.
        List<Vertex_struct> allItems = new ArrayList<Vertex_struct>();
        try {
            allItems.addAll(prog_area.getVertex_structs());
        } catch (final Exception e) { /* Ignore */ }
        allItems.addAll(menu_area.getVertex_structs());
        allItems.addAll(block_area.getVertex_structs());
        // alpha is blackCnt/5. With settings open it is inverted so the dim grows: at 1 the
        // overlay alpha is 0.4 × 0.8 = 0.32, which stays once the count ends. After closing, it
        // falls from 0.4 to 0.08 and then the overlay is no longer added.
        if((blackCnt>0)){
            float alpha=(float)blackCnt/BLACK_OUT_COUNT;
            if(setting_area!=null){//表示が消えていく（反転）
                alpha=1-alpha;
            }
            back.setRGBA(0.0f, 0.0f, 0.0f, BLACK_OUT_GAIN*alpha);
            blackCnt--;
        }
        if((setting_area!=null)||(blackCnt>0)){ //セッティング中は背景を少し暗くする
            allItems.add(back.getVertex_struct());
        }

        if(setting_area!=null){
            allItems.addAll(setting_area.getVertex_structs());
            // A finished settings area restarts the fade. When it was cancelled, the undo pushed
            // when it opened is taken back.
            if(setting_area.isDead()){//死んだらセッティングエリアを開放
                blackCnt=BLACK_OUT_COUNT;
                if(setting_area.isCanceled()){//キャンセルで抜けた場合は最後プッシュ処理を変更
                    prog_area.clearNeedPushRedo();
                    prog_area.UndoRedo(false);//最後のプッシュを取り消す
                }
                setting_area=null;
                // drag is cleared so no stale body is used after the dialog.
                drag=null;
            }
        }
        for(Cursor cursor:cursors){
            if(cursor.cursor_cnt>0){
                // For counts 10 down to 1, rate goes 0 to 0.9, scale 0.1 to 0.595 and alpha 0.4 to
                // 0.04.
                float rate=1-(float)cursor.cursor_cnt/CURSOR_TIME;
                float scale=rate*0.55f+0.1f;
                cursor.cursor.setRGBA(1.0f, 1.0f, 1.0f,(1.0f - rate)*0.4f);
                cursor.cursor.scale(scale, scale);
                cursor.cursor_cnt--;
                allItems.add(cursor.cursor.getVertex_struct());
            }
        }
        // angle = (1/count) × π/2 + 4.55531. A count of 1 adds π/2 and a count of 10 adds about
        // 0.157. The count rises while held and falls after release.
        if(isClashHummer||(hummerSwingCnt>1)){
            float baseV=1.0f/hummerSwingCnt;
            hummer.angle=baseV*((float)Math.PI/2)+4.55531f;
            allItems.add(hummer.getVertex_struct());
            if(isClashHummer){
                if(hummerSwingCnt<HUMMER_SWING_TIME){
                    hummerSwingCnt++;
                }
            }else{
                if(hummerSwingCnt>1){
                    hummerSwingCnt--;
                }
            }
        }
        // Plays the rotary-slot sound whenever the canvas reports a text texture update.
        if(prog_area.getUpdateTextTexture()){
            playSound(SND_ROTATE_SLOT);
        }

        return allItems;
    }
    /**
     * 入力端子の状態を設定
     * @param power パワー
     * @param param 状態変数
     */
    public void setInputParams(int[] power,int param){
        // The menu's power indicator comes from menu_area.isPowered(param). Both arguments are
        // forwarded to the canvas.
        if(menu_area!=null){
            boolean flg = menu_area.isPowered(param);
            menu_area.setPowerStatus(flg);
        }
        if(prog_area!=null){
            prog_area.setInputParams(power,param);
        }
    }
}
