/*
 * A textured quad described by a base rectangle, width and height scales, baseScale, rotation
 * angle, translation, and per-vertex colour and UV arrays. getTransformedVertices scales the base
 * rectangle, rotates it about the origin, then translates it into four xyz vertices.
 * getVertex_struct packs the colours, freshly transformed vertices, UVs and texture id for
 * drawing. Callers set state through setUV, setRGBA, translate or scale, then fetch the struct
 * each frame.
 */
package jp.co.galbevel.myapplicationgl2;

import android.graphics.PointF;
import android.graphics.RectF;

public class Sprite{
    static float                SPRITE_BASE_SIZE = 100.f;
    float                       uvs[];
    float                       vertices[];
    float[]                     colors;
    RectF                       base;
    PointF                      translation;
    float                       scale_w;
    float                       scale_h;
    boolean                     isAlpha = false;
    float                       angle = 0.f;
    float                       baseScale = 1.f;
    float                       z = 0.f;
    int                         tex_id=0;
    String TAG = "";

    public Sprite(){
        super();
        colors = new float[] {
                //R G   B F
                1.f, 1.f,   1.f  ,  1.f,
                1.f, 1.f,   1.f  ,  1.f,
                1.f, 1.f,   1.f  ,  1.f,
                1.f, 1.f,   1.f  ,  1.f,
        };
        // Default base is a 100-unit square centred on the origin, with top at +50 and bottom at
        // -50.
        base = new RectF(-SPRITE_BASE_SIZE/2.f,SPRITE_BASE_SIZE/2.f,SPRITE_BASE_SIZE/2.f,-SPRITE_BASE_SIZE/2.f);

        translation = new PointF(0.f, 0.f);
        scale_w = 1.f;
        scale_h = 1.f;
        setUV(new RectF(0.f,0.f,1.f,1.f));
    }
    public RectF getUV() {
        return uv;
    }

    private RectF uv;
    public void setUV(RectF rectF) {

        uv = rectF;
        // UV order is (left,top), (left,bottom), (right,bottom), (right,top), matching the vertex
        // order built in getTransformedVertices.
        uvs = new float[] {rectF.left,uv.top,   rectF.left,uv.bottom,   rectF.right,uv.bottom,   rectF.right,uv.top,};
    }
    /**
     * Uses the vertices from the last getTransformedVertices call, so that must run first. The
     * bounds come from the first and third vertex x and the first and second vertex y, which form
     * the box only while angle is 0.
     */
    public boolean CollisionCheck_pt(PointF pt){
        if(pt.x<vertices[0]) return false;
        else if(pt.x>vertices[6]) return false;
        else if(pt.y<Math.min(vertices[1],vertices[4])) return false;
        else if(pt.y>Math.max(vertices[1],vertices[4])) return false;
        else return true;
    }
    public void setRGBA(float r, float g, float b, float a){
        colors = new float[] {
                //R G   B F
                r, g,   b  ,  a,
                r, g,   b  ,  a,
                r, g,   b  ,  a,
                r, g,   b  ,  a,
        };
        // Marks the sprite translucent whenever alpha is not exactly 1.
        if(a!=1.f) isAlpha = true;
        else isAlpha = false;
    }

    public void translate(float x, float y) {
        translation.x = x;
        translation.y = y;
    }

    public void basescale(float s) {
        baseScale = s;
    }
    public void scale(float scale_w, float scale_h) {
        this.scale_w = scale_w;
        this.scale_h = scale_h;
    }
    public void addtranslate(float x, float y) {
        translation.x += x;
        translation.y += y;
    }

    public float[] getVertexColors() {
        return colors.clone();
    }
    /**
     * Returns the internal colour array itself; the clone made by getVertexColors is discarded.
     */
    public float[] getVerticesColorBuffer() {
        getVertexColors();
        return colors;
    }
    public float[] getTransformedVerticesBuffer() {
        getTransformedVertices();
        return vertices;
    }

    public float[] getTextureCoordBuffer() {
        return uvs;
    }

    /**
     * Example: a 100-unit base square with scale 1, baseScale 2, angle 0 and translation (10,0)
     * gives l=-100, t=100, so the first vertex is (-90, 100, z).
     */
    public float[] getTransformedVertices() {
        float l = base.left*scale_w*baseScale;
        float r = base.right*scale_w*baseScale;
        float b = base.bottom*scale_h*baseScale;
        float t = base.top*scale_h*baseScale;
        PointF lb = new PointF(l, t);
        PointF lt = new PointF(l, b);
        PointF rt = new PointF(r, b);
        PointF rb = new PointF(r, t);
        float angle = this.angle;
        if (angle != 0.0f) {
            float sin = (float) Math.sin(angle);
            float cos = (float) Math.cos(angle);
            lb.x = l * cos - t * sin;
            lb.y = l * sin + t * cos;
            lt.x = l * cos - b * sin;
            lt.y = l * sin + b * cos;
            rt.x = r * cos - b * sin;
            rt.y = r * sin + b * cos;
            rb.x = r * cos - t * sin;
            rb.y = r * sin + t * cos;
        }
        lb.x += translation.x;
        lb.y += translation.y;
        lt.x += translation.x;
        lt.y += translation.y;
        rt.x += translation.x;
        rt.y += translation.y;
        rb.x += translation.x;
        rb.y += translation.y;
        vertices = new float[] {
                lb.x, lb.y, z,
                lt.x, lt.y, z,
                rt.x, rt.y, z,
                rb.x, rb.y, z,
        };
        return vertices;
    }

    /**
     * Colours and UVs are shared by reference; only the vertex array is rebuilt on each call.
     */
    public Vertex_struct getVertex_struct(){
        Vertex_struct p = new Vertex_struct();
        p.mColorBuffer = colors;
        p.vertexBuffer = getTransformedVertices();
        p.uvBuffer = uvs;
        p.tex_id = tex_id;
        return p;
    }
}
