/*
 * Abstract base for a rectangular screen area: it builds a colored background sprite from the
 * rectangle, runs half-open hit tests, and tints one chosen button in the btns map. Subclasses
 * must fill btns before any SetButtonPushMode call. getVertex_structs returns the background first
 * so subclasses can append to it.
 */
package jp.co.galbevel.myapplicationgl2;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BGArea {
    /**
     * AREA_RECT_W and AREA_RECT_H are used as the right and bottom edges, not as sizes.
     */
    public int AREA_RECT_X;
    public int AREA_RECT_Y;
    public int AREA_RECT_W;
    public int AREA_RECT_H;
    public final int PRIORITY_BASE;
    Sprite AreaBG;     // 背景
    Sprite icon; // ドラッグ中の表示
    Context mContext;
    HashMap<String, Sprite> btns;

    public final float alpha_r;
    public final float alpha_g;
    public final float alpha_b;

    public BGArea(Context ctx, int x, int y, int w, int h, int color, int baseprio) {
        mContext = ctx;
        AREA_RECT_X = x;
        AREA_RECT_Y = y;
        AREA_RECT_W = w;
        AREA_RECT_H = h;
        PRIORITY_BASE = baseprio;
        AreaBG = new Sprite();
        AreaBG.tex_id = 1;
        AreaBG.setUV(new RectF(
                540f / BodySprite.MAINICONSKIN_W,
                540f / BodySprite.MAINICONSKIN_H,
                580f / BodySprite.MAINICONSKIN_W,
                580f / BodySprite.MAINICONSKIN_H));
        AreaBG.base.left = AREA_RECT_X;
        AreaBG.base.top = AREA_RECT_Y;
        AreaBG.base.right = AREA_RECT_W;
        AreaBG.base.bottom = AREA_RECT_H;
        // Unpacks 0xRRGGBB and ignores the top byte: 0x336699 gives 0.2, 0.4, 0.6, with alpha
        // fixed at 1.
        AreaBG.setRGBA(((color >> 16) & 0xff) / 255f, ((color >> 8) & 0xff) / 255f, ((color) & 0xff) / 255f, 1);
        // Highlight tint (1, 1, 0) applied to the pushed button.
        alpha_r = 1f;
        alpha_g = 1f;
        alpha_b = 0f;
    }

    public abstract Sprite CollosionCheck_Point(PointF tmppoint);

    /**
     * Every button goes back to white except the one whose key equals buttonname, which gets the
     * highlight tint; null resets all of them.
     */
    public void SetButtonPushMode(String buttonname) {
        Iterator iterator = btns.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Sprite> data = (Map.Entry<String, Sprite>) iterator.next();
            Sprite resbtn = data.getValue();
            if (buttonname == null) {
                resbtn.setRGBA(1, 1, 1, 1);
                continue;
            }
            if (!data.getKey().contentEquals(buttonname)) {
                resbtn.setRGBA(1, 1, 1, 1);
                continue;
            }
            resbtn.setRGBA(alpha_r, alpha_g, alpha_b, 1);
        }
    }

    public List<Vertex_struct> getVertex_structs() {
        List<Vertex_struct> res = new ArrayList<>();
        res.add(AreaBG.getVertex_struct());
        return res;
    }

    /**
     * Half-open test: with X=0 and W=100, x=99 is inside and x=100 is outside; y works the same
     * way against Y and H.
     */
    public boolean isThisArea(PointF point) {
        if (point.x < AREA_RECT_X) {
            return false;
        }
        if (point.x >= AREA_RECT_W) {
            return false;
        }
        if (point.y < AREA_RECT_Y) {
            return false;
        }
        if (point.y >= AREA_RECT_H) {
            return false;
        }
        return true;
    }
}
