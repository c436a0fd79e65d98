/*
 * Runs a GLSurfaceView frame loop that advances a GUI model, packs each object's vertex, UV and
 * colour arrays into three flat arrays, and passes them with texture ids and a background colour
 * to native code for drawing. On surface creation it compiles two shader programs and gives the
 * image program's attribute and uniform locations to native code. On surface change it builds an
 * orthographic projection-view matrix from a 600-unit base width, creates or resizes the GUI, and
 * reloads every texture. Textures are two drawable resources plus one text atlas bitmap drawn with
 * Canvas, each on its own texture unit. Static helpers map atlas cells to UV rectangles and
 * convert between screen and physics-world coordinates.
 */
package jp.co.galbevel.myapplicationgl2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.jbox2d.common.Vec2;

public class GLRenderer implements GLSurfaceView.Renderer {

    /**
     * Atlas layout: each cell holds STRING_LENGTH characters, in 3 columns by 108 rows of cells.
     */
    public static int
            STRING_LENGTH = 8,
            STRING_X_CELLS = 3,
            STRING_Y_CELLS = 108;
    static float TEXT_SIZE = 24,
            TEXT_BLANK_DOWN = 3,
            TEXT_BLANK_UP = 3;

    /**
     * Width is 0.538461538 times the height, so with a height of 24 a character is about 12.92 px
     * wide.
     */
    public static float text_height = TEXT_SIZE,
            text_width = text_height * 0.538461538f;
    /**
     * Static initializers run in textual order, so these read the values declared above: the cell
     * is 8*16 = 128 px wide and (int)(24+3+3) = 30 px tall.
     */
    public static int
            STRING_CELL_WIDTH = STRING_LENGTH * 16,
            STRING_CELL_HEIGHT = (int) (text_height + TEXT_BLANK_UP + TEXT_BLANK_DOWN);
    static float text_width_rate = 0.538461538f;

    /**
     * Atlas bitmap size: 128*3 = 384 px wide and 30*108 = 3240 px tall.
     */
    public static int
            BMP_W = STRING_CELL_WIDTH * STRING_X_CELLS,
            BMP_H = STRING_CELL_HEIGHT * STRING_Y_CELLS;
    private final float[] mtrxProjection = new float[16];
    private final float[] mtrxView = new float[16];
    private final float[] mtrxProjectionAndView = new float[16];
    public HumanGUI gui;
    /**
     * Replaced on each drawn frame with the GUI's current list, then read by Render.
     */
    public  volatile List<Vertex_struct> vertex_structs = null;
    /**
     * Scale from base coordinates to device pixels; set in onSurfaceChanged and handed to the GUI.
     */
    float ctrl_rate_w = 1, ctrl_rate_h = 1;

    /**
     * Logical screen size in base units: the width is fixed at X_BASE_WIDTH and the height follows
     * the device aspect ratio.
     */
    float mScreenWidth = X_BASE_WIDTH, mScreenHeight = Y_BASE_WIDTH;
    Context mContext;

    /**
     * onDrawFrame skips frames while this lies in the future, which is true for the first 33 ms
     * after construction.
     */
    long mLastTime;

    /**
     * SetupImage loads these in order onto units GL_TEXTURE0 and GL_TEXTURE1, so the text atlas
     * added after them gets GL_TEXTURE0 + TEX_LIST.length.
     */
    public static int TEX_LIST[] = {
            R.drawable.human_skins,
            R.drawable.human_skins_512x512
    };

    static int X_BASE_WIDTH = 600, Y_BASE_WIDTH = 1024;
    int mtrxhandle, mPositionHandle, mTexCoordLoc, mVertexColorHandle, mSamplerLoc;
    private int textTextureID;

    Paint paint;
    Canvas canvas;

    Bitmap bitmap;
    /**
     * Font metrics of the text paint; top lies above the baseline, so font_top_offset is negative.
     */
    int font_top_offset, font_bottom_offset;


    public GLRenderer(Context c) {
        super();

        this.mContext = c;
        mLastTime = System.currentTimeMillis() + 33;
        InitTextCanvas();
    }

    /**
     * Returns normalised atlas coordinates for a run of word_count cells starting at (x_index,
     * y_index); for example (1, 2, 1) gives left 128, top 60, right 256, bottom 90 px, which
     * becomes RectF(0.333, 0.0185, 0.667, 0.0278).
     */
    public static RectF getUVFromTextIndex(float x_index, float y_index, float word_count) {
        float left = STRING_CELL_WIDTH * x_index,
                top = STRING_CELL_HEIGHT * y_index,
                right = left + STRING_CELL_WIDTH * word_count,
                bottom = top + STRING_CELL_HEIGHT;

        return new RectF(left / BMP_W, top / BMP_H, right / BMP_W, bottom / BMP_H);
    }

    /**
     * Deletes the GL textures first, then releases sound, saves the template file and destroys the
     * world.
     */
    public void onDestroy() {
        releaseTexture();
        if (gui != null) {
            gui.releaseSound();
            gui.prog_area.saveTempleteFile();
            gui.prog_area.destroyWorld();
            Log.i("GLRenderer", "onDestroy called");
        }
    }

    /**
     * Textures are kept here; SetupImage rebuilds them when the surface is created again.
     */
    public void onPause() {
        if (gui != null) {
            gui.releaseSound();
            gui.prog_area.saveTempleteFile();
            Log.i("GLRenderer", "onPause called");
        }
    }

    /**
     * Resetting the timestamp to now lets the next frame pass the guard in onDrawFrame.
     */
    public void onResume() {
        mLastTime = System.currentTimeMillis();
        if (gui != null) {
            gui.loadSounds();
            Log.i("GLRenderer", "onResume called");
        }
    }

    @Override
    public void onDrawFrame(GL10 glUnused) {


        long curTime = System.currentTimeMillis();
        // Draws nothing until the start delay from the constructor has passed; after each draw
        // mLastTime equals the frame time, so later frames pass.
        if (mLastTime > curTime)
            return;

        if (gui != null)
            gui.updateWorld();

        vertex_structs = gui.getVertex_structs();

        Render(mtrxProjectionAndView);

        mLastTime = curTime;
    }


    public void setInputParams(int[] value, int v) {
        if (gui != null) {
            gui.setInputParams(value, v);
        }
    }

    /**
     * Copies each object's buffers back to back, using the first object's buffer lengths as the
     * stride for all of them; for example 3 objects with 12 vertex floats each fill vArray[0..35],
     * with the third object starting at offset 24.
     */
    private void Render(float[] m) {
        int count = vertex_structs.size();
        Vertex_struct vs = vertex_structs.get(0);
        int vLegth = vs.vertexBuffer.length, uvLength = vs.uvBuffer.length, cLength = vs.mColorBuffer.length;
        int[] texID_array = new int[count];
        float vArray[] = new float[vLegth * count], uvArray[] = new float[uvLength * count], cArray[] = new float[cLength * count];

        float r, g, b;
        // The background colour is chosen by the GUI's mode, with each 0..255 component divided by
        // 256.
        if (gui.isHummerMode()) {
            r = 222.0f / 256.0f;
            g = 81.0f / 256.0f;
            b = 69.0f / 256.0f;
        } else {
            r = 254.0f / 256.0f;
            g = 243.0f / 256.0f;
            b = 225.0f / 256.0f;
        }

        int index = 0;
        for (Vertex_struct vtx : vertex_structs) {
            System.arraycopy(vtx.vertexBuffer, 0, vArray, index * vLegth, vLegth);
            System.arraycopy(vtx.uvBuffer, 0, uvArray, index * uvLength, uvLength);
            System.arraycopy(vtx.mColorBuffer, 0, cArray, index * cLength, cLength);
            texID_array[index] = vtx.tex_id;
            ++index;
        }
        // r, g and b are the background colour; texID_array[i] pairs with the i-th object's slice
        // of each array.
        JniBridge.nativeOnDrawFrame(r, g, b, count, vLegth, uvLength, cLength, vArray, uvArray, cArray, texID_array);
    }

    /**
     * Example at 1080x1920: tmp_ratio_w = 0.5859 and tmp_ratio_h = 0.5625, so mScreenHeight =
     * 1066.67, and both ctrl_rate_w and ctrl_rate_h come to 1.8, the same scale on both axes.
     */
    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        Log.d("called onSurfaceChanged", "width:" + width + " / height:" + height);
        // ビューポートをディスプレイのサイズに合わせる
        float
                tmp_ratio_w = X_BASE_WIDTH / (float) Y_BASE_WIDTH, tmp_ratio_h = width / (float) height;

        mScreenWidth = X_BASE_WIDTH;
        mScreenHeight = Y_BASE_WIDTH * tmp_ratio_w / tmp_ratio_h;


        ctrl_rate_w = width / mScreenWidth;
        ctrl_rate_h = height / (float) Y_BASE_WIDTH * tmp_ratio_h / tmp_ratio_w;

        GLES20.glViewport(0, 0, width, height);

        for( int i=0; i<16; i++){
            mtrxProjection[i] = 0.0f;
            mtrxView[i] = 0.0f;
            mtrxProjectionAndView[i] = 0.0f;
        }
        // x runs from 0 to the width and y from -height to 0; with the image vertex shader
        // negating y, the origin is the top-left corner and positive y goes down the screen.
        Matrix.orthoM(mtrxProjection, 0,        0,            mScreenWidth,
                         -mScreenHeight,    0,           -50.0f,   50.0f);
        // Eye at z = 1 looking at the origin with +y up.
        Matrix.setLookAtM(mtrxView, 0, 0, 0, 1f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
        Matrix.multiplyMM(mtrxProjectionAndView, 0, mtrxProjection, 0, mtrxView, 0);
        JniBridge.nativeSetViewMatrix(mtrxProjectionAndView);

        // The GUI is built once, on the first surface change, and the text is drawn into the atlas
        // bitmap here so that SetupImage below uploads it; on later size changes the bitmap is not
        // redrawn.
        if (gui == null) {
            //画面ができたら作成
            gui = new HumanGUI(mContext, (int) mScreenWidth, (int) mScreenHeight);
            gui.setmCtrl_rate(ctrl_rate_w, ctrl_rate_h);
            DrawTextTexture(gui.prog_area.slotParamPairTable,
                    gui.prog_area.slotParamPairTableWidth,
                    gui.prog_area.slotParamPairTableHeight);
        } else {
            //画面が回転した場合も考慮
            gui.updateScreenSize((int) mScreenWidth, (int) mScreenHeight);
            gui.setmCtrl_rate(ctrl_rate_w, ctrl_rate_h);
        }

        // Releases and re-uploads all textures, so on first start textures are loaded twice: once
        // in onSurfaceCreated and again here.
        SetupImage();
    }

    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        // At this point the atlas bitmap has not yet been drawn on; the upload in onSurfaceChanged
        // replaces it.
        SetupImage();
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        int vertexShader, fragmentShader;

        // shader
        String vertexShaderCode =
                // This matrix member variable provides a hook to manipulate
                // the coordinates of the objects that use this vertex shader
                "uniform \tmat4 \t\tuMVPMatrix;" +
                        "attribute \tvec4 \t\tvPosition;" +
                        "void main() {" +
                        // the matrix must be included as a modifier of gl_Position
                        "  gl_Position = uMVPMatrix * vPosition;" +
                        "}";

        // Colours every fragment with one constant colour; only the program handle is stored.
        String fragmentShaderCode =
                "precision mediump float;" +
                        "void main() {" +
                        "  gl_FragColor = vec4(0.5,0,0,1);" +
                        "}";

        vertexShader = riGraphicTools.loadShader(GLES20.GL_VERTEX_SHADER,
                vertexShaderCode);
        fragmentShader = riGraphicTools.loadShader(GLES20.GL_FRAGMENT_SHADER,
                fragmentShaderCode);

        // create empty OpenGL ES Program
        riGraphicTools.sp_SolidColor = GLES20.glCreateProgram();
        // add the vertex shader to program
        GLES20.glAttachShader(riGraphicTools.sp_SolidColor, vertexShader);
        // add the fragment shader to program
        GLES20.glAttachShader(riGraphicTools.sp_SolidColor, fragmentShader);
        // creates OpenGL ES program executables
        GLES20.glLinkProgram(riGraphicTools.sp_SolidColor);


        // Negates y before projection, matching the top-left origin set up in onSurfaceChanged.
        String vsImage =
                "uniform mat4 uMVPMatrix;" +
                        "attribute vec4 vPosition;" +
                        "attribute vec4 vColor;" +
                        "attribute vec2 a_texCoord;" +	//UV座標
                        "varying vec2 v_texCoord;" +
                        "varying vec4 v_color;" +
                        "void main() {" +
                        // flip Y so the vertices match the screen orientation
                        "  vec4 vPosition_VFlip = vec4(vPosition.x,-vPosition.y,vPosition.z,vPosition.w);" +
                        "  gl_Position = uMVPMatrix * vPosition_VFlip;" +
                        "  v_texCoord = a_texCoord;" +
                        "  v_color = vColor;" +
                        "}";

        // Multiplies the texel by the per-vertex colour, so vertex colour tints the image and
        // scales its alpha.
        String fsImage =
                "precision mediump float;" +
                        "varying vec2 v_texCoord;" +
                        "uniform sampler2D s_texture;" +
                        "varying vec4 v_color;" +
                        "void main() {" +
                        "  gl_FragColor = texture2D( s_texture, v_texCoord ) * v_color;" +
                        "}";

        vertexShader = riGraphicTools.loadShader(GLES20.GL_VERTEX_SHADER,
                vsImage);
        fragmentShader = riGraphicTools.loadShader(GLES20.GL_FRAGMENT_SHADER,
                fsImage);
        riGraphicTools.sp_Image = GLES20.glCreateProgram();
        GLES20.glAttachShader(riGraphicTools.sp_Image, vertexShader);
        GLES20.glAttachShader(riGraphicTools.sp_Image, fragmentShader);
        GLES20.glLinkProgram(riGraphicTools.sp_Image);

        GLES20.glUseProgram(riGraphicTools.sp_Image);
        mPositionHandle = GLES20.glGetAttribLocation(riGraphicTools.sp_Image, "vPosition");
        mTexCoordLoc = GLES20.glGetAttribLocation(riGraphicTools.sp_Image, "a_texCoord");
        mVertexColorHandle = GLES20.glGetAttribLocation(riGraphicTools.sp_Image, "vColor");

        mtrxhandle = GLES20.glGetUniformLocation(riGraphicTools.sp_Image, "uMVPMatrix");
        mSamplerLoc = GLES20.glGetUniformLocation(riGraphicTools.sp_Image, "s_texture");
        // Passes the locations in the order sampler, position, UV, colour, matrix, matching the
        // native parameter order.
        JniBridge.nativePutShaderPointer(mSamplerLoc, mPositionHandle, mTexCoordLoc, mVertexColorHandle, mtrxhandle);
    }

    /**
     * Returns false while the GUI has not been built.
     */
    public boolean processTouchEvent(MotionEvent e) {
        return gui != null && gui.processTouchEvent(e);
    }

    public void pushOnScroll(MotionEvent ev) {
        if (gui != null)
            gui.pushOnScroll(ev);
    }

    public void pushOnLongPress(MotionEvent ev) {
        if (gui != null)
            gui.pushOnLongPress(ev);
    }

    /**
     * Records a texture's tag (the resource id as text, or "TEXTTEXTURE") and the texture unit
     * constant it was bound on.
     */
    public class TextureData {
        int textureIndex;
        String TAG;

        public TextureData(String tagname, int index) {
            TAG = tagname;
            textureIndex = index;
        }

    }

    /**
     * Keyed by the GL texture name returned from glGenTextures.
     */
    private HashMap<Integer/*gl id*/, TextureData> textureMap;

    /**
     * The canvas draws straight into the atlas bitmap, which SetupImage later uploads;
     * DrawTextTexture resets the paint colour to black before drawing.
     */
    public void InitTextCanvas() {
        paint = new Paint();

        bitmap = Bitmap.createBitmap(BMP_W, BMP_H, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        paint.setTextSize(TEXT_SIZE);
        paint.setAntiAlias(true);
        paint.setARGB(255, 0, 0, 0);


        Paint.FontMetrics metrics = paint.getFontMetrics();

        font_top_offset = (int) Math.ceil(0 + metrics.top);
        font_bottom_offset = (int) Math.ceil(0 + metrics.bottom);

        paint.setColor(Color.argb(255, 255, 255, 255));
    }

    /**
     * Deletes every recorded texture and sets the map to null, so addTextrure cannot be called
     * again until SetupImage creates a new map.
     */
    public void releaseTexture() {
        if (textureMap == null) return;

        Iterator it = textureMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            int[] id = {(int) pair.getKey()};
            GLES20.glDeleteTextures(1, id, 0);
            GLES20.glFlush();

        }
        textTextureID = 0;
        textureMap.clear();
        textureMap = null;
    }

    /**
     * Requires textureMap to be non-null; it returns the texture unit constant, not the GL texture
     * name.
     */
    private int addTextrure(int[] texIds, final Bitmap bmp, String resID, String[] temp_view) {
        // Each added texture gets the next texture unit after GL_TEXTURE0, in insertion order.
        int texture_index = textureMap.size() + GLES20.GL_TEXTURE0;
        GLES20.glActiveTexture(texture_index);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texIds[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Uploads the bitmap as mip level 0 into the bound texture, which uses linear filtering
        // with no mipmaps.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
        textureMap.put(texIds[0], new TextureData(resID, texture_index));
        GLES20.glFlush();

        return texture_index;
    }

    /**
     * param_strings is indexed [column][row]; the atlas is filled with white and each cell's text
     * is drawn in black, for example cell (1,2) at x = 128 and y = 3 + 60 = 63.
     */
    public void DrawTextTexture(Slot.SlotParamPair[][] param_strings,
                                int XCells, int YCells) {
        if (canvas == null || paint == null || param_strings == null) return;

        canvas.drawColor(Color.WHITE);

        paint.setColor(Color.BLACK);

        for (int i = 0; i < XCells; ++i) {
            float x = 0 + STRING_CELL_WIDTH * i;

            for (int j = 0; j < YCells; ++j) {
                float y = TEXT_BLANK_UP + STRING_CELL_HEIGHT * j;
                String word = param_strings[i][j].text;

                float[] charWidth = new float[word.length()];

                paint.getTextWidths(word, charWidth);

                // Subtracting the negative top offset moves the baseline down so the tallest
                // glyphs start at y; it is then raised by half the bottom offset.
                canvas.drawText(word, x, y - font_top_offset - (font_bottom_offset / 2), paint);
            }
        }
    }

    /**
     * The decoded bitmap is recycled after upload; the return value is the GL texture name.
     */
    public int CreateTextureFromResource(int resId, String[] temp_view) {
        int[] texIds = new int[1];
        GLES20.glGenTextures(1, texIds, 0);

        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
        addTextrure(texIds, bitmap, Integer.toString(resId), temp_view);
        bitmap.recycle();
        return texIds[0];
    }


    public void setConnectStatus(boolean b) {
        if (gui != null)
            gui.setConnectStatus(b);
    }

    /**
     * Any existing textures are released first, so this can run on every surface creation or
     * change.
     */
    public void SetupImage() {

        if (textureMap != null) {
            releaseTexture();
        }

        textureMap = new HashMap<Integer, TextureData>();

        for (int i = 0; i < TEX_LIST.length; ++i) {
            CreateTextureFromResource(TEX_LIST[i], null);

        }
        //for text resources
        int[] texIds = new int[1];
        GLES20.glGenTextures(1, texIds, 0);
        addTextrure(texIds, bitmap, "TEXTTEXTURE", null);
        // Keeps the GL name of the text atlas texture.
        textTextureID = texIds[0];
    }

    /**
     * Divides by BodySprite.RATIO and by zoom; WorldToScreen multiplies by the same factors, so
     * each undoes the other for the same zoom.
     */
    public static Vec2 ScreenToWorld(PointF p, float zoom) {
        float mx = p.x / BodySprite.RATIO / zoom;
        float my = p.y / BodySprite.RATIO / zoom;

        return new Vec2(mx, my);
    }

    public static PointF WorldToScreen(Vec2 v, float zoom) {
        float x = v.x * BodySprite.RATIO * zoom;
        float y = v.y * BodySprite.RATIO * zoom;

        return new PointF(x, y);
    }


}
