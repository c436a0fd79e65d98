/*
 * Shows a settings panel tied to one block (targetBlock), drawn above or below that block's banner
 * point with a tail shape joining the two. The constructor sizes four stacked rows (icon, slots,
 * threshold gauge, OK/cancel buttons), picks the side that fits the drawable height and fixes
 * AREA_Y. updateHeight lays every sprite out from that Y. Touches go through SendActionDown,
 * sendActionMove and sendActionUp: down records which element was hit, move drags a slot index or
 * the threshold, and up commits OK/cancel, flips the reverse flag or steps IR calibration from
 * black to white. getVertex_structs rebuilds the draw list on each call and may queue a toast that
 * callers drain with getToastText and getToastSound.
 */
package jp.co.galbevel.myapplicationgl2;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 個別トップレベルブロックの設定エリア
 */
public class SettingArea extends BGArea {
    //******************************
    //固定値
    private float AREA_MARGINE = 5;//表示エリアのTOPとBOTTOMの余白
    /**
     * Half of the area width; sprites centred horizontally are placed at AREA_RECT_X + W.
     */
    private final float W;//幅

    /**
     * Selects which banner point of the block tgPoint reads; the constructor inverts the caller's
     * choice when the block's slot sits on the downside.
     */
    private final boolean BannerUpper; //上(true)か下(false)か
    /**
     * May be flipped by the constructor's fitting logic; makeVertex uses it to attach the tail to
     * the top edge (panel below) or the bottom edge (panel above).
     */
    private boolean isUpper;//上(true)か下(false)か
    /**
     * Top Y of the panel, fixed once in the constructor; updateHeight derives every row centre
     * from it.
     */
    private final float AREA_Y;//表示エリアのYposition

    private static float SLOT_SCALE = 0.7f;//スロットフレームのスケール
    private static float ICON_SCALE = 0.7f;//アイコンのスケール
    private static float TH_GAGE_SCALE = 1.25f;//閾値調整バーのスケール
    private static float BTN_W = 100;//ボタン幅
    /**
     * Height follows width by a fixed ratio: 100 * 0.5065789 gives a height of about 50.66.
     */
    private static float BTN_H = BTN_W * 0.5065789f;//ボタン高さ
    private static float TH_ARROW_WIDTH = 45;//閾値アイコンの幅
    private static float TH_ARROW_HEIGHT = TH_ARROW_WIDTH * 1.2470589f;//閾値アイコンの高さ
    /**
     * Equal to the full thickness of the threshold gauge (twice its scaled half-height), so the
     * reverse button matches the bar.
     */
    private static float TH_REVERSE_HEIGHT = BodySprite.SEESAW_GAGE_HEIGHT * TH_GAGE_SCALE * 2;//閾値反転アイコンの高さ
    private static float TH_REVERSE_WIDTH = TH_REVERSE_HEIGHT * 1.1086956f;//閾値反転アイコンの幅
    /**
     * Half-width of the tail's base at the panel edge: the base runs from edge x - 25 to edge x +
     * 25.
     */
    private static float FUKIDASHI_WIDTH = 25;//吹き出しの頂点座標の幅
    private static float TH_ARROW_OFS = 6;//閾値アイコンの表示オフセット

    /**
     * Row centre Ys, all recomputed in updateHeight from AREA_Y.
     */
    private float Button_Y;      //ボタンのY座標
    private float TH_Y;             //閾値調整バーのY座標
    private float slot_y;           //スロットフレームのY座標
    private float iconY;            //ブロックアイコンのY座標

    /**
     * Compact-UI factors: setUIMiniFlag applies the margin and size rates, and the constructor
     * replaces drawRate with MINI_TALE_HEIGHT_RATE when mini is set.
     */
    static float MINI_MARGIN_RATE = 0.1f;
    static float MINI_TALE_HEIGHT_RATE = 0.2f;
    static float MINI_SIZE_RATE = 0.8f;

    //******************************
    //Entity
    private Sprite areaTop;
    private Sprite areaBottom;
    private Sprite areaCenter;
    private Sprite trueSprite;
    private Sprite falseSprite;
    private Sprite spriteOK;
    private Sprite spriteNG;
    private Sprite icon;
    private Sprite calibButton;
    private Sprite calibBaseMess;
    private Sprite calibMessBlack;
    /**
     * NORM is plain white. CALIB keeps red at 1 and lowers green and blue to 0.8. makeVertex picks
     * between them for the tail, and getVertex_structs uses the same values for the frame sprites.
     */
    static final float BGCOL_NORM_A = 1.0f, BGCOL_NORM_R = 1.0f, BGCOL_NORM_G = 1.0f, BGCOL_NORM_B = 1.0f;
    static final float BGCOL_CALIB_A = 1.0f, BGCOL_CALIB_R = 1.0f, BGCOL_CALIB_G = 0.8f, BGCOL_CALIB_B = 0.8f;
    private Sprite calibMessWhite;
    /**
     * Read from resources in the constructor and added to the message sprite's position relative
     * to the area centre and slot_y.
     */
    private final float BLACK_AND_WHITE_COLOR_PUT_X_OFS;
    private final float BLACK_AND_WHITE_COLOR_PUT_Y_OFS;

    private Sprite arrowHand;
    private Sprite arrow;
    private Sprite THReverseBtn;
    /**
     * Set by an OK/cancel release outside calibration or by closeFromOuter; it is never cleared
     * again here.
     */
    private boolean isDead;                         //タッチ動作をしていない(ActionUpした)判定

    //******************************
    //Values
    private boolean isClickRev;
    /**
     * Row heights. Each one includes 2 * AREA_MARGINE, and TOTAL_HEIGHT is their sum, computed
     * once in the constructor.
     */
    private float iconH;
    private float slot_h;
    private float TH_H;
    private float Button_H;
    private float TOTAL_HEIGHT;

    //******************************
    //閾値の調整関連
    private PointF scrollPoint;//初回タッチ座標
    private PointF movePoint;//フリック計算用座標
    /**
     * Holds the last per-move delta. Before any move it holds the down coordinates, and
     * sendActionUp derives the slot velocity from its y.
     */
    private PointF flicSpeed;//フリック速度
    private float baseIndexF;//初回スロットindex座標(float)
    /**
     * Set by SendActionDown, consumed by sendActionUp and reset together at the end of each
     * release; getVertex_structs also reads them to highlight the pressed element.
     */
    private boolean isTouchOK;
    private boolean isTouchNG;
    private boolean isTouchTH;
    private boolean isTouchCalib;
    private boolean isTouchTHReverse;
    /**
     * 閾値アイコン座標
     */
    private PointF thPoint;

    /**
     * タッチ開始時の閾値
     */
    private float baseTH;
    /**
     * Stays false when the panel closes with OK, so callers combine it with isDead to tell OK from
     * cancel.
     */
    private boolean isCanceled;//キャンセルボタンで終了の判定

    //******************************
    //キャリブレーション関連
    private int calibStep;
    /**
     * rangeMax is the reading taken at the black step and rangeMin the reading at the white step.
     */
    private int rangeMax;
    private int rangeMin;


    /**
     * Order matters: calibStep is compared with these ordinals, and SET_BLACK (0) is always
     * followed by SET_WHITE (1).
     */
    enum CALIB_STEP {
        SET_BLACK,
        SET_WHITE
    }

    /**
     * Recomputed on every getVertex_structs call from the block's tag and input type; controls
     * whether the button is drawn and can be hit.
     */
    private boolean isPutCalibButton = false;
    private boolean isCalibrationMode = false;
    /**
     * Filled from the first slot's index when calibration starts and used as the index into
     * inputParamClass.AN.
     */
    public int targetPort = 0;
    private final InputParams inputParamClass;


    /**
     * Non-null only between a down that hit a slot and the following up.
     */
    private Slot targetSlot = null;                 //タッチ動作中のスロット
    /**
     * Remembers the last dragged slot so OK can snap its fractional index after the drag ends.
     */
    private Slot lastTargetSlot = null;             //最後に移動させたスロット
    private PointF pointOfs = new PointF(0, 0);
    private final BodySprite targetBlock;           //設定対象のブロック

    /**
     * Read again on every call, so the tail tip follows the block if its banner point moves.
     */
    private PointF tgPoint() {
        return (BannerUpper) ? targetBlock.getUpsideBannerPos() : targetBlock.getDownsideBannerPos();
    }

    /**
     * Four-vertex tail shape rebuilt by makeVertex; getVertex_structs refreshes only its tip
     * before adding it.
     */
    private Vertex_struct fukidashi;

    /**
     * Pending toast. It is filled by toast and cleared when read through the getters.
     */
    private String toastText = null;
    private Integer toastSound = null;
    private int textColor;
    /**
     * Both stay 1 unless mini mode is on; they scale row heights and sprite sizes.
     */
    private float hMarginRate = 1.0f;   //UIサイズ変更派に使用
    private float hSizeRate = 1.0f;     //UIサイズ変更派に使用


    final int COLOR_ERR = Color.rgb(255, 128, 128);


    /**
     * Only sets the rates; the constructor calls it before any height is computed and applies the
     * margin rate to AREA_MARGINE just once.
     */
    public void setUIMiniFlag(boolean enable) {
        hMarginRate = enable ? MINI_MARGIN_RATE : 1.0f;
        hSizeRate = enable ? MINI_SIZE_RATE : 1.0f;
    }


    public SettingArea(Context context, int Left, int Top, int Right, int Bottom, int color, int baseprio, BodySprite target, PointF thisPos, boolean isUpper, RectF CamRect, float drawRate, float drawableTop, float drawableHeight, boolean isUpperBanner, InputParams inputParamClass, boolean mini) {
        super(context, Left, Top, Right, Bottom, color, baseprio);

        this.isUpper = isUpper;
        this.fukidashi = new Vertex_struct();
        this.inputParamClass = inputParamClass;
        setUIMiniFlag(mini);
        // Scaled once here: the 5-unit margin becomes 0.5 in mini mode.
        AREA_MARGINE = AREA_MARGINE * hMarginRate;

        this.W = (Right - Left) / 2f;

        this.targetBlock = target;
        // Blocks whose slot is on the downside have their banner side swapped before it is stored.
        if (targetBlock.isDownSideSlot) {
            isUpperBanner = !isUpperBanner;
        }
        this.BannerUpper = isUpperBanner;

        this.areaTop = new Sprite();
        this.areaTop.setUV(new RectF(374f / BodySprite.MAINICONSKIN_W, 494f / BodySprite.MAINICONSKIN_H, 888f / BodySprite.MAINICONSKIN_W, 510f / BodySprite.MAINICONSKIN_H));
        this.areaTop.base = new RectF();
        this.areaTop.base.left = -W;
        this.areaTop.base.right = +W;
        // Cap height is proportional to the width: with W = 256, top = -256 * 0.029296875 * 2 =
        // -15.
        this.areaTop.base.top = -(areaTop.base.right) * 0.029296875f * 2f;
        this.areaTop.base.bottom = 0;

        this.areaBottom = new Sprite();
        this.areaBottom.setUV(new RectF(374f / BodySprite.MAINICONSKIN_W, 636f / BodySprite.MAINICONSKIN_H, 888f / BodySprite.MAINICONSKIN_W, 652f / BodySprite.MAINICONSKIN_H));
        this.areaBottom.base = new RectF(areaTop.base);
        // Mirrors the top cap downward, so the bottom cap has the same height below its anchor.
        this.areaBottom.base.bottom = -areaTop.base.top;
        this.areaBottom.base.top = 0;

        this.areaCenter = new Sprite();
        this.areaCenter.setUV(new RectF(374f / BodySprite.MAINICONSKIN_W, 530f / BodySprite.MAINICONSKIN_H, 888f / BodySprite.MAINICONSKIN_W, 534f / BodySprite.MAINICONSKIN_H));
        this.areaCenter.base = new RectF(areaTop.base);
        // Unit-height strip that is reused for every row: getVertex_structs moves it and stretches
        // scale_h to the row height.
        this.areaCenter.base.bottom = -0.5f;
        this.areaCenter.base.top = 0.5f;

        this.trueSprite = new Sprite();
        this.falseSprite = new Sprite();
        trueSprite.setUV(new RectF(762f / BodySprite.MAINICONSKIN_W, 681f / BodySprite.MAINICONSKIN_H, 1007f / BodySprite.MAINICONSKIN_W, 739f / BodySprite.MAINICONSKIN_H));
        falseSprite = new Sprite();
        falseSprite.setUV(new RectF(1017f / BodySprite.MAINICONSKIN_W, 681f / BodySprite.MAINICONSKIN_H, 1262f / BodySprite.MAINICONSKIN_W, 739f / BodySprite.MAINICONSKIN_H));
        // Frame and value bars share one base; only trueSprite is later scaled horizontally by the
        // threshold.
        falseSprite.base = new RectF(-BodySprite.SEESAW_GAGE_WIDTH, -BodySprite.SEESAW_GAGE_HEIGHT, BodySprite.SEESAW_GAGE_WIDTH, BodySprite.SEESAW_GAGE_HEIGHT);//枠
        trueSprite.base = new RectF(falseSprite.base);//値

        this.spriteOK = new Sprite();
        spriteOK.setUV(new RectF(21f / BodySprite.MAINICONSKIN_W, 198f / BodySprite.MAINICONSKIN_H, 174f / BodySprite.MAINICONSKIN_W, 278f / BodySprite.MAINICONSKIN_H));
        spriteOK.base = new RectF(-BTN_W / 2f, -BTN_H / 2f, BTN_W / 2f, BTN_H / 2f);
        this.spriteNG = new Sprite();
        spriteNG.setUV(new RectF(205f / BodySprite.MAINICONSKIN_W, 198f / BodySprite.MAINICONSKIN_H, 358f / BodySprite.MAINICONSKIN_W, 278f / BodySprite.MAINICONSKIN_H));
        spriteNG.base = new RectF(-BTN_W / 2f, -BTN_H / 2f, BTN_W / 2f, BTN_H / 2f);

        this.icon = new Sprite();
        // Copies the block's UV and base into new RectF objects, so later edits to this icon leave
        // the block's own rectangles unchanged.
        icon.setUV(new RectF(target.icon.getUV()));
        icon.base = new RectF(target.icon.base);
        icon.baseScale = ICON_SCALE;


        this.calibButton = new Sprite();
        calibButton.setUV(new RectF(18f / BodySprite.MAINICONSKIN_W, 300f / BodySprite.MAINICONSKIN_H, 174f / BodySprite.MAINICONSKIN_W, 380f / BodySprite.MAINICONSKIN_H));
        calibButton.base = new RectF(-BTN_W / 2f, -BTN_H / 2f, BTN_W / 2f, BTN_H / 2f);
        calibButton.tex_id = 0;


        // The calibration button is offered only for IR inputs; getVertex_structs re-evaluates
        // this on each call.
        isPutCalibButton = (target.THParamDiv != null) ? (target.THParamDiv.type == InputParams.INPUT_TYPE.INPUT_IR) : false;

        calibBaseMess = new Sprite();
        calibBaseMess.setUV(new RectF(391f / BodySprite.MAINICONSKIN_W, 1019f / BodySprite.MAINICONSKIN_H, 913f / BodySprite.MAINICONSKIN_W, 1153f / BodySprite.MAINICONSKIN_H));
        calibBaseMess.base = new RectF(-BTN_W * 4 / 2f, -BTN_H * 2 / 2f, BTN_W * 4 / 2f, BTN_H * 2 / 2f);

        //テキスト
        Resources res = mContext.getResources();
        // Each TypedArray is recycled right after its four floats are read, before the next one is
        // obtained.
        TypedArray r = res.obtainTypedArray(R.array.black_color_tex_uv);

        this.calibMessBlack = new Sprite();
        calibMessBlack.setUV(new RectF(r.getFloat(0, 0), r.getFloat(1, 0), r.getFloat(2, 0), r.getFloat(3, 0)));
        r.recycle();

        r = res.obtainTypedArray(R.array.white_color_tex_uv);
        this.calibMessWhite = new Sprite();
        calibMessWhite.setUV(new RectF(r.getFloat(0, 0), r.getFloat(1, 0), r.getFloat(2, 0), r.getFloat(3, 0)));
        r.recycle();

        TypedArray s = res.obtainTypedArray(R.array.black_and_white_color_tex_size);
        calibMessBlack.base = new RectF(-s.getFloat(0, 0), -s.getFloat(1, 0), s.getFloat(0, 0), s.getFloat(1, 0));
        // Both messages share the same base RectF object, so changing one base changes the other.
        calibMessWhite.base = calibMessBlack.base;
        s.recycle();

        s = res.obtainTypedArray(R.array.black_and_white_color_put_xyofs);
        BLACK_AND_WHITE_COLOR_PUT_X_OFS = s.getFloat(0, 0);
        BLACK_AND_WHITE_COLOR_PUT_Y_OFS = s.getFloat(1, 0);
        s.recycle();


        //閾値言う調整関連
        this.arrowHand = new Sprite();
        arrowHand.setUV(new RectF(1013f / BodySprite.MAINICONSKIN_W, 380f / BodySprite.MAINICONSKIN_H, 1098f / BodySprite.MAINICONSKIN_W, 489f / BodySprite.MAINICONSKIN_H));
        arrowHand.base = new RectF(-TH_ARROW_WIDTH / 2f, -TH_ARROW_HEIGHT / 2f, TH_ARROW_WIDTH / 2f, TH_ARROW_HEIGHT / 2f);
        arrowHand.tex_id = 1;
        // The hand is drawn rotated by half a turn.
        arrowHand.angle = (float) Math.PI;

        this.arrow = new Sprite();
        arrow.setUV(new RectF(1111f / BodySprite.MAINICONSKIN_W, 840f / BodySprite.MAINICONSKIN_H, 1197f / BodySprite.MAINICONSKIN_W, 917f / BodySprite.MAINICONSKIN_H));
        arrow.base = new RectF(-TH_ARROW_WIDTH / 2f, -TH_ARROW_WIDTH / 2f, TH_ARROW_WIDTH / 2f, TH_ARROW_WIDTH / 2f);
        arrow.tex_id = 1;
        // The live-value arrow is half-transparent green.
        arrow.setRGBA(0f, 1f, 0f, 0.5f);

        // The reverse button exists only for BTN_IFLOOP_TAG blocks; every later use checks it for
        // null.
        if (target.tag.contentEquals(TAG.BTN_IFLOOP_TAG)) {
            this.THReverseBtn = new Sprite();
            THReverseBtn.setUV(new RectF(933f / BodySprite.MAINICONSKIN_W, 413f / BodySprite.MAINICONSKIN_H, 984f / BodySprite.MAINICONSKIN_W, 463f / BodySprite.MAINICONSKIN_H));
            THReverseBtn.base = new RectF(-TH_REVERSE_WIDTH / 2f, -TH_REVERSE_HEIGHT / 2f, TH_REVERSE_WIDTH / 2f, TH_REVERSE_HEIGHT / 2f);
        }

        // Example: icon base bottom 40 at normal size gives 40 * 2 * 0.7 + 2 * 5 = 66.
        iconH = icon.base.bottom * 2 * ICON_SCALE * hSizeRate + AREA_MARGINE * 2f;
        // Uses the first slot's height for the whole row, so slots[0] must be present whenever
        // slots is non-null.
        slot_h = (target.slots != null) ? (target.slots[0].size.y * 2 * SLOT_SCALE * hSizeRate + AREA_MARGINE * 2f) : 0;
        // The gauge row is reserved when the block has a threshold input or is a loop block. It
        // holds the gauge plus room for one arrow above and one hand below.
        if (target.THParamDiv != null || target.tag.contentEquals(TAG.BTN_IFLOOP_TAG)) {
            // Each arrow adds 45 * 1.2470589 ≈ 56.1, so the two arrows contribute about 112.2
            // before the margins.
            TH_H = (BodySprite.SEESAW_GAGE_HEIGHT * TH_GAGE_SCALE * 2 + TH_ARROW_HEIGHT * 2) * hSizeRate + AREA_MARGINE * 2f;
        } else {
            TH_H = 0;
        }

        Button_H = BTN_H * hSizeRate + AREA_MARGINE * 2f;

        TOTAL_HEIGHT = iconH + slot_h + TH_H + Button_H;


        float targetY;
        float BASE_MARGINE = 0;
        if (mini) {
            //かなり狭いの

            drawRate = MINI_TALE_HEIGHT_RATE;

        }
        // Gap between the banner point and the panel, scaled from the template block's height;
        // mini mode uses the fixed 0.2 rate.
        BASE_MARGINE = target.templeteBlock.BaseWidth.y * 2 * BodySprite.RATIO * drawRate;

        // Keeps the side the caller asked for, so the second check can tell a forced move from an
        // original request.
        boolean TMPUPPER = this.isUpper;
        //センサーブロック等はUIサイズが大きいため、上に出しても出しきれない場合はもとに戻す
        if (this.isUpper) {
            // If the panel would start above y = 0, move it below and widen the gap by the camera
            // rect height. Example: y 100, total 300, gap 20 gives 100 - 320 < 0, so the panel
            // goes below.
            if (tgPoint().y - TOTAL_HEIGHT - BASE_MARGINE < 0) {
                this.isUpper = false;
                BASE_MARGINE += (CamRect.bottom - CamRect.top);
            }
        }
        if (!this.isUpper) {
            // A panel that overflows below is moved above if it was asked to be below. If it was
            // already pushed down from above, it stays below and the gap drops back to its base
            // value.
            if (tgPoint().y + BASE_MARGINE + TOTAL_HEIGHT > drawableHeight) {
                if (!TMPUPPER) {
                    this.isUpper = true;

                } else {
                    BASE_MARGINE = target.templeteBlock.BaseWidth.y * 2 * BodySprite.RATIO * drawRate;
                }
            }
        }

        if (this.isUpper) {//上に生成
            // The int cast snaps the panel's top Y to a whole unit.
            targetY = (int) (tgPoint().y - TOTAL_HEIGHT - BASE_MARGINE);
        } else {//下に生成
            targetY = (int) (tgPoint().y + BASE_MARGINE);
        }

        this.AREA_Y = targetY;


        // Lays out all sprites from the chosen AREA_Y; the tail is built at the end of that.
        updateHeight();


    }

    /**
     * Recomputes row centres and sprite positions from AREA_Y and rescales the sprites;
     * sendActionMove calls it on every slot drag. Here TH_H depends only on THParamDiv.
     */
    public void updateHeight() {

        float tgY = AREA_Y;

        TH_H = (targetBlock.THParamDiv != null) ? (BodySprite.SEESAW_GAGE_HEIGHT * TH_GAGE_SCALE * 2 + TH_ARROW_HEIGHT * 2) * hSizeRate + AREA_MARGINE * 2f : 0;
        //Y座標計算
        iconY = tgY + iconH / 2f;
        slot_y = iconY + iconH / 2f + slot_h / 2f;
        TH_Y = tgY + (iconH + slot_h) + TH_H / 2f;
        Button_Y = tgY + (iconH + slot_h + TH_H) + Button_H / 2f;

        areaTop.translate(AREA_RECT_X + W, tgY);
        // Bottom cap sits at the panel's lower edge; areaCenter starts there but is moved to each
        // row before it is drawn.
        areaBottom.translate(AREA_RECT_X + W, tgY + (iconH + slot_h + TH_H + Button_H));
        areaCenter.translate(AREA_RECT_X + W, tgY + (iconH + slot_h + TH_H + Button_H));

        // OK sits one button width left of centre and NG one button width right.
        spriteOK.translate(AREA_RECT_X + W - BTN_W, Button_Y);
        spriteNG.translate(AREA_RECT_X + W + BTN_W, Button_Y);
        icon.translate(AREA_RECT_X + W, iconY);
        // Calibration button shares the icon row at 7/8 of the panel width.
        calibButton.translate(AREA_RECT_X + W * 1.75f, iconY);

        if (THReverseBtn != null)
            THReverseBtn.translate(AREA_RECT_X + W * 2 - AREA_MARGINE - TH_REVERSE_WIDTH / 2f, TH_Y);

        spriteOK.scale(hSizeRate, hSizeRate);
        spriteNG.scale(hSizeRate, hSizeRate);
        trueSprite.scale(1, hSizeRate);
        falseSprite.scale(1, hSizeRate);
        icon.scale(hSizeRate, hSizeRate);
        arrow.scale(hSizeRate, hSizeRate);
        arrowHand.scale(hSizeRate, hSizeRate);
        if (calibButton != null)
            calibButton.scale(hSizeRate, hSizeRate);
        if (THReverseBtn != null)
            THReverseBtn.scale(hSizeRate, hSizeRate);

        calibBaseMess.scale(hSizeRate, hSizeRate);
        calibMessWhite.scale(hSizeRate, hSizeRate);
        calibMessBlack.scale(hSizeRate, hSizeRate);

        // Rebuilds the tail so it attaches to the caps at their new positions.
        makeVertex();
    }

    /**
     * Fills four x,y,z vertices: vertex 0 is the banner point, and vertices 1 to 3 lie on the
     * attached panel edge at its centre, +FUKIDASHI_WIDTH and -FUKIDASHI_WIDTH. Colour follows the
     * calibration state.
     */
    public void makeVertex() {

        float[] fukiUV = {73f / BodySprite.MAINICONSKIN_W, 556f / BodySprite.MAINICONSKIN_H, 83f / BodySprite.MAINICONSKIN_W, 556f / BodySprite.MAINICONSKIN_H, 83f / BodySprite.MAINICONSKIN_W, 566f / BodySprite.MAINICONSKIN_H, 73f / BodySprite.MAINICONSKIN_W, 566f / BodySprite.MAINICONSKIN_H};

        float g = (isCalibrationMode) ? BGCOL_CALIB_G : BGCOL_NORM_G;
        float b = (isCalibrationMode) ? BGCOL_CALIB_B : BGCOL_NORM_B;
        // Alpha is 0.9 at the tip vertex and 1 at the three edge vertices.
        float fukiRGBA[] = {BGCOL_NORM_R, g, b, 0.9f, BGCOL_NORM_R, g, b, 1f, BGCOL_NORM_R, g, b, 1f, BGCOL_NORM_R, g, b, 1f,};

        float fukiData[] = new float[12];

        fukiData[0] = tgPoint().x;

        fukiData[1] = tgPoint().y;
        // A panel below the block attaches to its top cap; a panel above attaches to its bottom
        // cap.
        if (!isUpper) {
            fukiData[3] = areaTop.translation.x;
            fukiData[4] = areaTop.translation.y;
        } else {
            fukiData[3] = areaBottom.translation.x;
            fukiData[4] = areaBottom.translation.y;
        }
        fukiData[6] = fukiData[3] + FUKIDASHI_WIDTH;
        fukiData[7] = fukiData[4];

        fukiData[9] = fukiData[3] - FUKIDASHI_WIDTH;
        fukiData[10] = fukiData[4];

        // All z components are 0.
        fukiData[11] = fukiData[8] = fukiData[5] = fukiData[2] = 0;

        this.fukidashi.mColorBuffer = fukiRGBA;
        this.fukidashi.vertexBuffer = fukiData;
        this.fukidashi.uvBuffer = fukiUV;
        this.fukidashi.tex_id = 0;
    }

    /**
     * @return 画面外からの自動操作でActionUpしたか否か<br>
     * isCanceledと併用用途
     */
    public boolean isDead() {
        return isDead;
    }


    /**
     * @return Cancel動作か否か
     */
    public boolean isCanceled() {
        return isCanceled;
    }

    public boolean isClickRev() {
        return isClickRev;
    }

    public void setIsClickRev(boolean rev) {
        isClickRev = rev;
    }

    /**
     * 設定完了を強制する(画面外からの処理用)
     */
    public void closeFromOuter() {
        // Forces the panel to close as a cancel and releases the block's banner touch state.
        this.isCanceled = true;
        this.isDead = true;
        this.targetBlock.isTouchBanner = false;
    }


    /**
     * Hit-tests in order NG, OK, calibration button, then (outside calibration) threshold hand,
     * reverse button and slots; the first match wins. Only hand, reverse and slot hits return a
     * sound id; every other path returns -1.
     */
    public int SendActionDown(PointF touchPoint) {
        // Button hit boxes are BTN_W by BTN_H around each button's translated centre.
        if (Math.abs(touchPoint.x - spriteNG.translation.x) <= BTN_W / 2f &&
                Math.abs(touchPoint.y - spriteNG.translation.y) <= BTN_H / 2f) {//N
            isTouchNG = true;
        } else if (Math.abs(touchPoint.x - spriteOK.translation.x) <= BTN_W / 2f &&
                Math.abs(touchPoint.y - spriteOK.translation.y) <= BTN_H / 2f) {//O
            isTouchOK = true;
        } else if (!isCalibrationMode && isPutCalibButton &&
                Math.abs(touchPoint.x - calibButton.translation.x) <= BTN_W / 2f &&
                Math.abs(touchPoint.y - calibButton.translation.y) <= BTN_H / 2f) {
            isTouchCalib = true;
        } else if (!isCalibrationMode) {

            // thPoint stays null until getVertex_structs has drawn the hand once, so the hand
            // cannot be grabbed before the first draw.
            if (thPoint != null && Math.abs(touchPoint.x - thPoint.x) <= TH_ARROW_WIDTH / 2f &&
                    Math.abs(touchPoint.y - thPoint.y) <= TH_ARROW_HEIGHT / 2f) {

                isTouchTH = true;
                scrollPoint = new PointF(touchPoint.x, touchPoint.y);
                // Snapshot of the threshold, so moves apply an offset from the value at
                // touch-down.
                baseTH = targetBlock.THParam;
                return HumanGUI.SND_TOUCH_SETTING_UI;
            } else if (THReverseBtn != null && Math.abs(touchPoint.x - THReverseBtn.translation.x) <= TH_REVERSE_WIDTH / 2f &&
                    Math.abs(touchPoint.y - THReverseBtn.translation.y) <= TH_REVERSE_HEIGHT / 2f) {
                isTouchTHReverse = true;
                return HumanGUI.SND_TOUCH_SETTING_UI;
            } else if (targetBlock.slots != null && Math.abs(slot_y - touchPoint.y) <= targetBlock.slots[0].size.y * SLOT_SCALE) {

                //各スロットの幅、マージン分を足す(SLOT_SCALE考慮)
                //各スロットのエリア設定をする
                float sum_slot_w = 0;//slotを並べた時のトータル幅
                // Total row width uses the same formula as the drawing loop, so hits line up with
                // what is drawn. Example: two enabled slots with size.x 40 give 2 * (80 +
                // SLOT_MARGINE) * 0.7.
                for (int i = 0; i < targetBlock.slots.length; i++) {
                    if (targetBlock.slots[i] != null && targetBlock.slots[i].enable) {
                        sum_slot_w += (targetBlock.slots[i].size.x * 2 + Slot.SLOT_MARGINE) * SLOT_SCALE;
                    }
                }
                // Left edge of the centred slot row.
                float stagePos = AREA_RECT_X + (W * 2 - sum_slot_w) / 2f;

                for (int i = 0; i < targetBlock.slots.length; i++) {
                    if (targetBlock.slots[i] == null || !targetBlock.slots[i].enable) {
                        continue;
                    }

                    // A slot is hit only inside its own scaled width; the margin after it belongs
                    // to no slot.
                    if (touchPoint.x >= stagePos && touchPoint.x <= (stagePos + (targetBlock.slots[i].size.x * SLOT_SCALE) * 2)) {

                        targetSlot = targetBlock.slots[i];
                        lastTargetSlot = targetSlot;
                        targetSlot.isCol = true;

                        scrollPoint = new PointF(touchPoint.x, touchPoint.y);
                        movePoint = new PointF(touchPoint.x, touchPoint.y);
                        flicSpeed = new PointF(touchPoint.x, touchPoint.y);
                        // Drag offsets are applied to this starting index.
                        baseIndexF = targetSlot.indexF;
                        return HumanGUI.SND_TOUCH_SETTING_UI;
                    }
                    stagePos += (targetBlock.slots[i].size.x * 2 + Slot.SLOT_MARGINE) * SLOT_SCALE;

                }
            }
        }
        return -1;
    }

    public int sendActionUp(PointF touchPoint) {

        int res = -1;
        if (isTouchOK || isTouchNG) {
            if (isCalibrationMode) {
                if (isTouchOK) {
                    // First OK while calibrating stores the current reading at the black step as
                    // the maximum.
                    if (calibStep == CALIB_STEP.SET_BLACK.ordinal()) {
                        res = HumanGUI.SND_START_IRRANGE_NEXT;
                        this.rangeMax = inputParamClass.AN[targetPort];
                        Log.i("setting range", "rangeMax:" + rangeMax);
                    } else if (calibStep == CALIB_STEP.SET_WHITE.ordinal()) {
                        this.isCalibrationMode = false;
                        // The second OK leaves calibration mode and stores the reading at the
                        // white step as the minimum.
                        this.rangeMin = inputParamClass.AN[targetPort];
                        Log.i("setting range", "rangeMin:" + rangeMin);

                        // A black/white spread of IR_SENSOR_ERROR_RANGE or less is too narrow. This
                        // is checked before the ordering check, so a small reversed range reports
                        // the range error.
                        if (Math.abs(rangeMax - rangeMin) <= InputParams.IR_SENSOR_ERROR_RANGE) {
                            toast(getStringFromResource(R.string.sn_setting_err_range), HumanGUI.SND_ERROR_SOUND, COLOR_ERR);
                        } else if (rangeMin >= rangeMax) {
                            toast(getStringFromResource(R.string.sn_setting_rev), HumanGUI.SND_ERROR_SOUND, COLOR_ERR);
                        } else {
                            // Ranges reach inputParamClass only when both checks pass.
                            this.inputParamClass.updateIrRanges(mContext, rangeMin, rangeMax, targetPort, false);
                            toast(getStringFromResource(R.string.sn_setting_ok), HumanGUI.SND_WRITE_PROG, Color.YELLOW);
                        }
                    } else {
                        // Reached only when calibStep has passed SET_WHITE.
                        isCalibrationMode = false;
                        toast(getStringFromResource(R.string.sn_setting_ok), HumanGUI.SND_WRITE_PROG, Color.YELLOW);
                    }
                    calibStep++;
                } else if (isTouchNG) {
                    // Cancel during calibration only leaves calibration mode; the panel stays open
                    // and isDead is unchanged.
                    res = HumanGUI.SND_CANCEL_BUTTON;
                    isCalibrationMode = false;
                }
            } else {
                if (isTouchOK) {
                    res = HumanGUI.SND_OK_BUTTON;
                    if (lastTargetSlot != null) {
                        int index = lastTargetSlot.getIndex();
                        float indexF = lastTargetSlot.indexF;
                        // Rounding the fractional index on OK. A slot at index 2 with indexF 2.6
                        // gives 0.6 > 0.5, so it snaps to 3. An exact 0.5 keeps the lower integer
                        // index.
                        float sub_indexF = indexF - index;
                        if (sub_indexF > 0.5f)
                            index++;
                        lastTargetSlot.setIndex(index);
                    }
                } else if (isTouchNG) {
                    res = HumanGUI.SND_CANCEL_BUTTON;
                }
                isCanceled = isTouchNG;     //キャンセルボタンの場合のみキャンセルとする
                // Any OK or NG release outside calibration closes the panel.
                isDead = true;
                targetBlock.isTouchBanner = false;
            }
        }

        if (isTouchTHReverse) {
            // Each release on the reverse button toggles the block's flag once.
            targetBlock.useOutFalse = !targetBlock.useOutFalse;
            isClickRev = true;
        }

        if (isTouchTH) {
            res = HumanGUI.SND_TOUCH_SETTING_UI;
        }
        if (isTouchCalib) {
            // The IR port is taken from the first slot's current index when calibration starts.
            this.targetPort = targetBlock.slots[0].getIndex();
            isCalibrationMode = true;
            calibStep = CALIB_STEP.SET_BLACK.ordinal();
            res = HumanGUI.SND_IRRANGE_OVERWRITE;
        }
        // Clearing all flags here means the next getVertex_structs draws every control
        // unhighlighted.
        isTouchCalib = isTouchNG = isTouchOK = isTouchTH = isTouchTHReverse = false;

        if (targetSlot != null) {
            targetSlot.isCol = false;//衝突判定解除
            // Velocity is the last move's y delta times -0.3: a final delta of +10 gives -3, the
            // same sign convention as setIndex(base - difMove).
            float velocity = flicSpeed.y * (-0.3f);//速度設定
            targetSlot.setVelocity(velocity);
        }
        targetSlot = null;

        return res;
    }

    /**
     * Always returns -1; only the down and up handlers produce sound ids.
     */
    public int sendActionMove(PointF touchPoint) {
        if (targetSlot != null) {
            float stackMagni = 0.02f;
            // 0.02 index per unit of drag: dragging 50 units downward lowers the index by 1 from
            // baseIndexF.
            float difMove = (touchPoint.y - scrollPoint.y) * stackMagni;//移動距離

            //初回スロットindex + 移動距離分
            targetSlot.setIndex(baseIndexF - difMove);

            flicSpeed.x = touchPoint.x - movePoint.x;
            flicSpeed.y = touchPoint.y - movePoint.y;
            movePoint = new PointF(touchPoint.x, touchPoint.y);
            // Relayout after every slot change.
            updateHeight();


        } else if (isTouchTH) {
            //新しいTH値
            float newBaseTH = (touchPoint.x - scrollPoint.x) / (BodySprite.SEESAW_GAGE_WIDTH * TH_GAGE_SCALE * 2);
            // Offset is the drag length as a fraction of the full gauge width (SEESAW_GAGE_WIDTH *
            // 1.25 * 2). It is added to baseTH and then clamped to 0..1 before it is stored on the
            // block.
            newBaseTH += baseTH;

            //範囲外の値にならないように設定
            if (newBaseTH < 0)
                newBaseTH = 0;
            else if (newBaseTH > 1)
                newBaseTH = 1;

            //ブロックに格納
            targetBlock.THParam = newBaseTH;

        }
        return -1;
    }


    @Override
    public Sprite CollosionCheck_Point(PointF TouchPos) {
        // Hit testing for this panel is done by the SendAction methods instead.
        return null;
    }//ここでは未使用

    @Override
    public List<Vertex_struct> getVertex_structs() {

        // Without a parameter pointer, calibration cannot continue: it ends with an error toast.
        if (targetBlock.THParamPointer == null) {
            if (this.isCalibrationMode) {
                toast(getStringFromResource(R.string.err_4), HumanGUI.SND_ERROR_SOUND, COLOR_ERR);
                this.isCalibrationMode = false;
            }
        }

        if (this.isCalibrationMode) {

            //色色変えるの
            areaBottom.setRGBA(1, 0.8f, 0.8f, 1);
            areaCenter.setRGBA(1, 0.8f, 0.8f, 1);
            areaTop.setRGBA(1, 0.8f, 0.8f, 1);

            // The calibration button shows a different texture region while calibration runs.
            calibButton.setUV(new RectF(202f / BodySprite.MAINICONSKIN_W, 300f / BodySprite.MAINICONSKIN_H, 360f / BodySprite.MAINICONSKIN_W, 380f / BodySprite.MAINICONSKIN_H));
        } else {
            areaBottom.setRGBA(1, 1, 1, 1);
            areaCenter.setRGBA(1, 1, 1, 1);
            areaTop.setRGBA(1, 1, 1, 1);
            calibButton.setUV(new RectF(18f / BodySprite.MAINICONSKIN_W, 300f / BodySprite.MAINICONSKIN_H, 174f / BodySprite.MAINICONSKIN_W, 380f / BodySprite.MAINICONSKIN_H));
        }
        // Re-runs makeVertex so the tail colour matches the current mode.
        makeVertex();


        if (targetBlock.tag.contentEquals(TAG.BTN_IFLOOP_TAG) || targetBlock.tag.contentEquals(TAG.BTN_IF_TAG)) {
            // Only IF and loop blocks with an IR threshold input get the calibration button.
            isPutCalibButton = targetBlock.THParamDiv != null ? (targetBlock.THParamDiv.type == InputParams.INPUT_TYPE.INPUT_IR) : false;
        } else {
            isPutCalibButton = false;
        }

        // Loop blocks get a relayout on every call.
        if (targetBlock.tag.contentEquals(TAG.BTN_IFLOOP_TAG))
            updateHeight();


        List<Vertex_struct> data = new ArrayList<>();

        data.add(this.areaTop.getVertex_struct());
        data.add(this.areaBottom.getVertex_struct());

        // Only the tail tip is refreshed here; its base points were set by the last makeVertex.
        fukidashi.vertexBuffer[0] = tgPoint().x;
        fukidashi.vertexBuffer[1] = tgPoint().y;
        data.add(fukidashi);

        // areaCenter is reused for each row: moved to the row centre and stretched to its height
        // before each getVertex_struct call.
        areaCenter.translate(areaCenter.translation.x, iconY);
        areaCenter.scale_h = iconH;
        data.add(areaCenter.getVertex_struct());

        data.add(icon.getVertex_struct());

        if (isPutCalibButton) {
            if (isTouchCalib) {
                calibButton.setRGBA(1, 1, 1, 0.5f);
            } else {
                calibButton.setRGBA(1, 1, 1, 1);
            }
            data.add(calibButton.getVertex_struct());
        }

        if (targetBlock.slots != null) {

            areaCenter.translate(areaCenter.translation.x, slot_y);
            areaCenter.scale_h = slot_h;

            data.add(areaCenter.getVertex_struct());

            // Slots are hidden during calibration, and the calibration message takes their place.
            if (!isCalibrationMode) {

                float totalSlotWidth = 0;
                float slotStartX = 0;
                {
                    for (int i = 0; i < targetBlock.slots.length; i++) {
                        if (targetBlock.slots[i] != null && targetBlock.slots[i].enable) {
                            totalSlotWidth += (targetBlock.slots[i].size.x * 2 + Slot.SLOT_MARGINE) * SLOT_SCALE;
                        }

                    }
                }

                // Same centring as in SendActionDown; drawing scales by hSizeRate as well, while
                // the step between slots uses SLOT_SCALE only.
                slotStartX = AREA_RECT_X + (W * 2 - totalSlotWidth) / 2f;
                for (int i = 0; i < targetBlock.slots.length; i++) {
                    if (targetBlock.slots[i] == null || !targetBlock.slots[i].enable) {
                        continue;
                    }
                    data.add(targetBlock.slots[i].Draw(new PointF(slotStartX, slot_y), SLOT_SCALE * hSizeRate, 1));

                    slotStartX += (targetBlock.slots[i].size.x * 2 + Slot.SLOT_MARGINE) * SLOT_SCALE;
                }
            }
        }//閾値やりゃ枠
        // -1 means no live reading; the live arrow is drawn only when RawPos is 0 or more.
        float RawPos = -1;
        if (targetBlock.THParamDiv != null) {

            areaCenter.translate(areaCenter.translation.x, TH_Y);
            areaCenter.scale_h = TH_H;
            data.add(areaCenter.getVertex_struct());

            if (isCalibrationMode) {
                // Message panel sits roughly over the slot row while calibrating.
                calibBaseMess.translate(areaCenter.translation.x, slot_y + 10);
                data.add(calibBaseMess.getVertex_struct());
                Sprite messSprite = null;
                // The black or white instruction is chosen by the current calibStep; no message is
                // added for any other value.
                if (calibStep == CALIB_STEP.SET_BLACK.ordinal()) {
                    messSprite = calibMessBlack;
                } else if (calibStep == CALIB_STEP.SET_WHITE.ordinal()) {
                    messSprite = calibMessWhite;
                }
                if (messSprite != null) {
                    messSprite.translate(areaCenter.translation.x + BLACK_AND_WHITE_COLOR_PUT_X_OFS, slot_y + BLACK_AND_WHITE_COLOR_PUT_Y_OFS);
                    data.add(messSprite.getVertex_struct());
                }
            }

            if (targetBlock.THParamPointer != null) {
                if (targetBlock.THParamDiv.type == InputParams.INPUT_TYPE.INPUT_IR) {
                    // IR inputs read through the port given by the first slot's index.
                    RawPos = targetBlock.THParamDiv.getLimDividedParamIR(targetBlock.THParamPointer, targetBlock.slots[0].getIndex());
                    RawPos = targetBlock.getTHParam(RawPos, true);
                } else {
                    RawPos = targetBlock.THParamDiv.getLimDividedParam(targetBlock.THParamPointer);
                    RawPos = targetBlock.getTHParam(RawPos, true);//指定ポートの現値を設定・乗算補正していなければ、ここでセンサ情報を補正
                }
            }


            // Display value of the stored threshold, passed through the block's correction.
            float newBaseTH = targetBlock.getTHParam(targetBlock.THParam, false);//乗算補正を加える

            falseSprite.baseScale = TH_GAGE_SCALE;//横用
            this.falseSprite.translate(AREA_RECT_X + W, TH_Y);

            float scaleW = BodySprite.SEESAW_GAGE_WIDTH * TH_GAGE_SCALE;//横用

            // The value bar's width scales with the threshold and it is shifted to stay
            // left-aligned. At t = 0.5 its centre is at frame centre - scaleW / 2, so it covers
            // the left half.
            trueSprite.scale(newBaseTH, hSizeRate);
            trueSprite.translate(falseSprite.translation.x - scaleW + (scaleW * newBaseTH), falseSprite.translation.y);
            // UV right edge is trimmed by the same fraction of the 245-texel bar, so the texture
            // is cropped instead of squeezed.
            trueSprite.getUV().right = 762f / BodySprite.MAINICONSKIN_W + ((245f * (newBaseTH)) / BodySprite.MAINICONSKIN_W);
            trueSprite.setUV(trueSprite.getUV());
            trueSprite.baseScale = TH_GAGE_SCALE;

            data.add(falseSprite.getVertex_struct());
            data.add(trueSprite.getVertex_struct());

            if (RawPos >= 0) {
                // Live-value arrow above the gauge, at RawPos times the full gauge width from its
                // left end.
                this.arrow.translate(falseSprite.translation.x - scaleW + (BodySprite.SEESAW_GAGE_WIDTH * TH_GAGE_SCALE * 2) * RawPos, falseSprite.translation.y - ((slot_h + TH_ARROW_WIDTH) / 2f) * hSizeRate);
                data.add(arrow.getVertex_struct());
            }

            // The hand sits below the gauge at the threshold position, shifted right by
            // TH_ARROW_OFS.
            this.arrowHand.translate(falseSprite.translation.x - scaleW + scaleW * (newBaseTH) * 2 + TH_ARROW_OFS,
                    falseSprite.translation.y + ((slot_h + TH_ARROW_WIDTH) / 2f) * hSizeRate + 3);
            if (isTouchTH) {
                arrowHand.setRGBA(1, 0.5f, 0.5f, 1f);
            } else {
                if (isCalibrationMode)
                    arrowHand.setRGBA(1, 1, 1, 0.1f);
                else
                    arrowHand.setRGBA(1, 1, 1, 1f);
            }

            data.add(arrowHand.getVertex_struct());
            // Saved for the next SendActionDown hit test on the hand.
            thPoint = new PointF(arrowHand.translation.x, arrowHand.translation.y);

            if (THReverseBtn != null) {
                if (targetBlock.useOutFalse) {
                    // Rotation shows the block's useOutFalse state.
                    THReverseBtn.angle = 0;
                } else {
                    THReverseBtn.angle = (float) Math.PI;
                }
                if (isTouchTHReverse) {
                    THReverseBtn.setRGBA(1, 1, 0, 1);
                } else {
                    if (isCalibrationMode)
                        THReverseBtn.setRGBA(1, 1, 1, 0.1f);
                    else
                        THReverseBtn.setRGBA(1, 1, 1, 1);
                }
                data.add(THReverseBtn.getVertex_struct());
            }


        }

        // Button row background; it is added before the buttons in the list.
        areaCenter.translate(areaCenter.translation.x, Button_Y);
        areaCenter.scale_h = Button_H;
        data.add(areaCenter.getVertex_struct());


        // A pressed button is tinted yellow until the release clears its flag.
        if (isTouchNG) {
            spriteNG.setRGBA(1, 1, 0, 1);
        } else {
            spriteNG.setRGBA(1, 1, 1, 1);
        }
        if (isTouchOK) {
            spriteOK.setRGBA(1, 1, 0, 1);
        } else {
            spriteOK.setRGBA(1, 1, 1, 1);
        }

        data.add(spriteOK.getVertex_struct());
        data.add(spriteNG.getVertex_struct());


        return data;
    }

    /**
     * 保留しているトースト表示用Stringを取得する<br>
     * このメソッドで取得すると、次回の呼び出し時にStringはnullを返す
     *
     * @return トースト通知すべき文字列
     */
    public String getToastText() {
        // Read-and-clear: a second call returns null until toast queues a new message.
        String res = this.toastText;
        this.toastText = null;
        return res;
    }

    /**
     * トースト時に鳴らすべきSE
     */
    public Integer getToastSound() {
        Integer res = this.toastSound;
        this.toastSound = null;
        return res;
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * Replaces any toast that has not been read yet; sound and colour are stored with it.
     */
    public void toast(String text, int sound, int col) {
        this.toastText = text;
        this.toastSound = new Integer(sound);
        this.textColor = col;
    }


    /**
     * Returns an empty string when no Context is available.
     */
    public String getStringFromResource(int Res) {
        if (mContext != null)
            return mContext.getResources().getString(Res);
        else
            return "";
    }

    /**
     * Returns the resource dimension as a float, or 0 when no Context is available.
     */
    public float getFloatFromResource(int Res) {
        if (mContext != null)
            return mContext.getResources().getDimension(Res);
        else
            return 0;
    }
}
