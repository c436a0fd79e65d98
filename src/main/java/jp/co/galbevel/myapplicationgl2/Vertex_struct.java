/*
 * Bundle of one quad's vertex, UV and colour arrays plus its texture id.
 */
package jp.co.galbevel.myapplicationgl2;

public class Vertex_struct {
    float[] vertexBuffer;
    float[] uvBuffer;
    float[] mColorBuffer;
    int tex_id=0;
}
