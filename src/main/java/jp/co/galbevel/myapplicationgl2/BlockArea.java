/*
 * Block palette panel with a banner on top, a column of five block buttons, a hammer-mode toggle
 * and a thin divider at the right edge, all sized from the area width. CollosionCheck_Point
 * resolves a touch to a button sprite. SetDragIcon then clones that button into a translucent
 * icon, which MoveDragIcon moves until SetDragIcon(null) clears it. getVertex_structs emits the
 * background, banner, buttons, divider and, while dragging, the icon.
 */
package jp.co.galbevel.myapplicationgl2;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BlockArea extends BGArea {
    public final float BTN_H_OFFSET;
    public final float BTN_SIZE_WIDTH;
    public final float BTN_SIZE_HEIGHT;
    public final float BANNER_SIZE_WIDTH;
    public final float BANNER_SIZE_HEIGHT;
    /**
     * The last tag must stay the hammer toggle: the constructor loops over all tags but the last
     * and builds the last one separately.
     */
    public final String[] btns_taglist = {
            TAG.BTN_WAIT_TAG,
            TAG.BTN_OUTPUT_TAG,
            TAG.BTN_IF_TAG,
            TAG.BTN_IFLOOP_TAG,
            TAG.BTN_END_TAG,
            TAG.HUMMMER_MODE_TAG
    };
    /**
     * Indices 0 to 4 match the first five tags in order; 5 and 6 are the hammer button's off and
     * on faces.
     */
    private static RectF[] BUTTON_UV_LIST;

    public Sprite line;
    public Sprite banner;


    static {
        BUTTON_UV_LIST = new RectF[]{
                new RectF(21f / BodySprite.MAINICONSKIN_W, 53f / BodySprite.MAINICONSKIN_H, 174f / BodySprite.MAINICONSKIN_W, 128f / BodySprite.MAINICONSKIN_H),
                new RectF(205f / BodySprite.MAINICONSKIN_W, 53f / BodySprite.MAINICONSKIN_H, 359f / BodySprite.MAINICONSKIN_W, 128f / BodySprite.MAINICONSKIN_H),
                new RectF(389f / BodySprite.MAINICONSKIN_W, 53f / BodySprite.MAINICONSKIN_H, 543f / BodySprite.MAINICONSKIN_W, 128f / BodySprite.MAINICONSKIN_H),
                new RectF(753f / BodySprite.MAINICONSKIN_W, 53f / BodySprite.MAINICONSKIN_H, 907f / BodySprite.MAINICONSKIN_W, 128f / BodySprite.MAINICONSKIN_H),
                new RectF(932f / BodySprite.MAINICONSKIN_W, 53f / BodySprite.MAINICONSKIN_H, 1086f / BodySprite.MAINICONSKIN_W, 128f / BodySprite.MAINICONSKIN_H),
                new RectF(1102f / BodySprite.MAINICONSKIN_W, 53f / BodySprite.MAINICONSKIN_H, 1256f / BodySprite.MAINICONSKIN_W, 128f / BodySprite.MAINICONSKIN_H),
                new RectF(1102f / BodySprite.MAINICONSKIN_W, 129f / BodySprite.MAINICONSKIN_H, 1256f / BodySprite.MAINICONSKIN_W, 203f / BodySprite.MAINICONSKIN_H)
        };
    }

    public BlockArea(Context ctx, int x, int y, int w, int h, int color, int baseprio) {
        super(ctx, x, y, w, h, color, baseprio);
        // Example w=200: offset 10, buttons 190 by 95, banner 200 by about 70.9.
        BTN_H_OFFSET = w * 0.05f;
        BTN_SIZE_WIDTH = w * 0.95f;
        BTN_SIZE_HEIGHT = BTN_SIZE_WIDTH / 2;
        BANNER_SIZE_WIDTH = w;
        BANNER_SIZE_HEIGHT = BANNER_SIZE_WIDTH * 0.35443038f;

        banner = new Sprite();
        banner.setUV(new RectF(
                391f / BodySprite.MAINICONSKIN_W,
                210f / BodySprite.MAINICONSKIN_H,
                549f / BodySprite.MAINICONSKIN_W,
                266f / BodySprite.MAINICONSKIN_H
        ));
        banner.base = new RectF(
                -BANNER_SIZE_WIDTH / 2f,
                -BANNER_SIZE_HEIGHT / 2f,
                BANNER_SIZE_WIDTH / 2f,
                BANNER_SIZE_HEIGHT / 2f
        );
        // The banner's top lines up with the area top, since its center sits half a height below
        // it; w / 2 is integer division, so odd widths round down.
        banner.translation = new PointF(w / 2, AREA_RECT_Y + BANNER_SIZE_HEIGHT / 2f);

        //ボタンの作成
        float current_btnY = AREA_RECT_Y + BTN_SIZE_HEIGHT / 2f + (BTN_H_OFFSET * 3) + BANNER_SIZE_HEIGHT / 2f;
        HashMap<String, Sprite> btnmaps = new HashMap<>();
        // With w=200 and Y=0 the first button center is 47.5+30+35.4≈112.9, and each later one is
        // 95+5=100 lower.
        for (int i = 0; i < btns_taglist.length - 1; i++) {
            Sprite resbtn = new Sprite();
            resbtn.TAG = btns_taglist[i];
            resbtn.base = new RectF(
                    -BTN_SIZE_WIDTH / 2f,
                    -BTN_SIZE_HEIGHT / 2f,
                    BTN_SIZE_WIDTH / 2f,
                    BTN_SIZE_HEIGHT / 2f
            );
            resbtn.tex_id = 0;
            resbtn.translation = new PointF(w / 2, current_btnY);
            resbtn.setUV(BUTTON_UV_LIST[i]);
            btnmaps.put(btns_taglist[i], resbtn);
            current_btnY = current_btnY + BTN_SIZE_HEIGHT + (BTN_H_OFFSET / 2);
        }

        //ハンマーモードのボタン
        {
            Sprite resbtn = new Sprite();
            resbtn.TAG = btns_taglist[btns_taglist.length - 1];
            resbtn.base = new RectF(
                    -BTN_SIZE_WIDTH / 2f,
                    -BTN_SIZE_HEIGHT / 2f,
                    BTN_SIZE_WIDTH / 2f,
                    BTN_SIZE_HEIGHT / 2f
            );
            resbtn.tex_id = 0;
            // After the loop, current_btnY already points at the next slot's center, so adding
            // half a height leaves an extra gap above the hammer button.
            resbtn.translation = new PointF(w / 2, current_btnY + BTN_SIZE_HEIGHT / 2);
            resbtn.setUV(BUTTON_UV_LIST[5]);
            btnmaps.put(btns_taglist[btns_taglist.length - 1], resbtn);
        }
        btns = btnmaps;
        // Must run after btns is assigned; it starts the hammer button on its dimmed off face.
        SetButtonPushMode(null);

        line = new Sprite();
        line.tex_id = 1;
        line.setUV(new RectF(
                540f / BodySprite.MAINICONSKIN_W,
                540f / BodySprite.MAINICONSKIN_H,
                580f / BodySprite.MAINICONSKIN_W,
                580f / BodySprite.MAINICONSKIN_H
        ));
        // Three units wide, straddling the right edge from W-2 to W+1, over the full area height.
        line.base.left = AREA_RECT_W - 2;
        line.base.top = AREA_RECT_Y;
        line.base.right = AREA_RECT_W + 1;
        line.base.bottom = AREA_RECT_H;
    }

    /**
     * Only the hammer button changes: it shows face 6 at full opacity when buttonname is the
     * hammer tag, and face 5 at 0.4 alpha otherwise; unlike the base version, no button gets the
     * highlight tint.
     */
    @Override
    public void SetButtonPushMode(String buttonname) {
        if (buttonname == null) {
            btns.get(TAG.HUMMMER_MODE_TAG).setUV(BUTTON_UV_LIST[5]);
            btns.get(TAG.HUMMMER_MODE_TAG).setRGBA(1, 1, 1, 0.4f);
            return;
        }
        if (!buttonname.contentEquals(TAG.HUMMMER_MODE_TAG)) {
            btns.get(TAG.HUMMMER_MODE_TAG).setUV(BUTTON_UV_LIST[5]);
            btns.get(TAG.HUMMMER_MODE_TAG).setRGBA(1, 1, 1, 0.4f);
            return;
        }
        btns.get(TAG.HUMMMER_MODE_TAG).setUV(BUTTON_UV_LIST[6]);
        btns.get(TAG.HUMMMER_MODE_TAG).setRGBA(1, 1, 1, 1);
    }

    @Override
    public Sprite CollosionCheck_Point(PointF tmppoint) {
        /* ボタンのあたり判定 */
        Iterator iterator = btns.entrySet().iterator();
        // HashMap order is unspecified, so if buttons overlapped, the one returned would be
        // arbitrary; null means no button was hit.
        while (iterator.hasNext()) {
            Map.Entry<String, Sprite> data = (Map.Entry<String, Sprite>) iterator.next();
            Sprite resbtn = data.getValue();
            if (resbtn.CollisionCheck_pt(tmppoint)) {
                return resbtn;
            }
        }
        return null;
    }

    public void MoveDragIcon(float x, float y) {
        if (icon == null) {
            return;
        }
        icon.translate(x, y);
    }

    /**
     * Copies the source button's shape, scale, texture, color and UV with alpha 0.3. Its
     * translation is not copied, so placement comes from MoveDragIcon. A null or unknown tag
     * clears the icon.
     */
    public void SetDragIcon(String tag) {
        if (tag == null) {
            icon = null;
            return;
        }
        if (btns.containsKey(tag)) {
            Sprite copyfrom = btns.get(tag);
            icon = new Sprite();
            icon.base = new RectF(copyfrom.base);
            icon.scale_w = copyfrom.scale_w;
            icon.scale_h = copyfrom.scale_h;
            icon.tex_id = copyfrom.tex_id;
            icon.setRGBA(copyfrom.colors[0], copyfrom.colors[1], copyfrom.colors[2], 0.3f);
            icon.setUV(new RectF(copyfrom.getUV()));
        } else {
            icon = null;
        }
    }

    /**
     * Starts from the base list so the background comes first; button order follows HashMap
     * iteration, and the icon is appended last, only while a drag is active.
     */
    @Override
    public List<Vertex_struct> getVertex_structs() {
        List<Vertex_struct> res = super.getVertex_structs();
        res.add(banner.getVertex_struct());
        Iterator iterator = btns.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Sprite> data = (Map.Entry<String, Sprite>) iterator.next();
            Sprite resbtn = data.getValue();
            res.add(resbtn.getVertex_struct());
        }
        res.add(line.getVertex_struct());
        if (icon != null) {
            res.add(icon.getVertex_struct());
        }
        return res;
    }
}
