package jp.co.galbevel.myapplicationgl2;

/**
 * Loading the class loads libgl2jni. All of these calls are expected on the GL thread.
 */
public final class JniBridge {
    private static final String LIBRARY_NAME = "gl2jni";

    static {
        System.loadLibrary(LIBRARY_NAME);
    }

    /**
     * Initializes native data.
     *
     * @param samplerLoc
     */
    public static native void nativePutShaderPointer(int samplerLoc,
                                                     int locPosition,
                                                     int locTexCoord,
                                                     int locColor,
                                                     int locProjection);

    public static native void nativeSetViewMatrix(float[] mtrx);

    /**
     * Draws objects.
     *
     * @param count           object数
     * @param vLength         頂点ベクター長
     * @param uvLength        UVベクター長
     * @param cLength         color ベクター長
     * @param vArray          頂点ベクター配列
     * @param uvArray         UVベクター配列
     * @param cArray          color ベクター配列
     * @param r               background color r value
     * @param g               background color g value
     * @param b               background color b value
     */
    public static native void nativeOnDrawFrame(float r, float g, float b, int count,
                                                int vLength, int uvLength, int cLength,
                                                float[] vArray, float[] uvArray, float[] cArray,
                                                int[] drawTextureIds);
}
