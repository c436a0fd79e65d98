/*
 * Holds GLES 2.0 shader sources and a compile helper. The image shader negates vertex y before
 * applying uMVPMatrix and multiplies each sampled texel by the per-vertex colour. The solid-colour
 * shader outputs a fixed dark red.
 */
package jp.co.galbevel.myapplicationgl2;

import android.opengl.GLES20;

public class riGraphicTools {
    // Holds the locations of our shader variables.
    public static int sp_Image;
    public static int sp_SolidColor;
    /**
     * The y flip happens in the shader, so vertex data reaches the matrix with y negated.
     */
    public final static String vs_Image = "" +
            "uniform mat4 uMVPMatrix;" +
            "attribute vec4 vPosition;" +
            "attribute vec4 vColor;" +
            "attribute vec2 a_texCoord;" +
            "varying vec2 v_texCoord;" +
            "varying vec4 v_color;" +
            "void main() {" +
            "  vec4 vPosition_VFlip = vec4(vPosition.x,-vPosition.y,vPosition.z,vPosition.w);" +
            "  gl_Position = uMVPMatrix * vPosition_VFlip;" +
            "  v_texCoord = a_texCoord;" +
            "  v_color = vColor;" +
            "}";

    /**
     * Multiplying by v_color lets setRGBA tint the texture and fade it through alpha.
     */
    public final static String fs_Image = "" +
            "precision mediump float;" +
            "varying vec2 v_texCoord;" +
            "uniform sampler2D s_texture;" +
            "varying vec4 v_color;" +
            "void main() {" +
            "  gl_FragColor = texture2D( s_texture, v_texCoord ) * v_color;" +
            "}";

    // Simple vertex / fragment shader source.
    public final static String vs_SolidColor = "" +
            "uniform \tmat4 \t\tuMVPMatrix;" +
            "attribute \tvec4 \t\tvPosition;" +
            "void main() {" +
            "  gl_Position = uMVPMatrix * vPosition;" +
            "}";
    public final static String fs_SolidColor = "" +
            "precision mediump float;" +
            "void main() {" +
            "  gl_FragColor = vec4(0.5,0,0,1);" +
            "}";

    /**
     * Expects a GL_VERTEX_SHADER or GL_FRAGMENT_SHADER type. Returns the handle without checking
     * compile status.
     */
    public static int loadShader(int type, String shaderCode){
        // create a vertex shader type (GLES20.GL_VERTEX_SHADER) or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
        int shader = GLES20.glCreateShader(type);

        // add the source code to the shader and compile it
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);

        return shader;
    }
}
