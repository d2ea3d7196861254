/*
 * A GPUImage filter that mirrors the picture into a kaleidoscope. The constructor installs the
 * fragment shader that has a "sides" uniform; onInit looks up that uniform once the program
 * exists, and onInitialized pushes the stored side count into it. A value given before
 * initialization is kept in mValue and re-sent by onInitialized.
 */
package com.fenlenia.kaleidoscope;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUImageKaleidoscopeFilter extends GPUImageFilter {


    /**
     * A second shader driven by rotation and viewAngle uniforms; this class binds neither of them.
     */
    public static final String KALEIDOSCOPE_FRAGMENT_SHADER =
            "  varying highp vec2 textureCoordinate;\n"+
                    "  \n"+
                    "  uniform sampler2D inputImageTexture;\n"+
                    "  uniform float rotation;\n"+
                    "  uniform float viewAngle;\n"+
                    "  \n"+
                    "  void main()\n"+
                    "  {\n"+
                    "  vec2 newpos = textureCoordinate.xy - vec2(0.5);\n"+
                    "  float distance = length(newpos.xy);\n"+
                    "  float angle = atan(newpos.y, newpos.x);\n"+
                    "  angle = abs(mod(angle, viewAngle) - viewAngle/2.0);"+
                    "  angle += rotation;\n"+
                    "  newpos = distance * vec2(cos(angle), sin(angle));\n"+
                    "  newpos += vec2(0.5);\n"+
                    "      lowp vec4 textureColor = texture2D(inputImageTexture, newpos);\n"+
                    "      gl_FragColor = vec4(textureColor.rgb, textureColor.w);\n"+
                    "  }\n";




    /**
     * Each pixel is moved to polar form around the centre. Its angle is wrapped into one wedge of
     * width tau/sides and folded about the wedge's middle, then sampled at the same radius. With
     * sides 6 the wedge is about 1.047 rad, so an angle of 1.2 wraps to 0.153 and folds to |0.153
     * - 0.524| = 0.371.
     */
    public static final String KALEIDOSCOPE_FRAGMENT_SHADER2="precision mediump float;\n" +
            "\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "uniform float sides;\n" +
            "\n" +
            "void main() {\n" +
            "  // normalize to the center\n" +
            "  vec2 p = textureCoordinate - 0.5;\n" +
            "  \n" +
            "  // cartesian to polar coordinates\n" +
            "  float r = length(p);\n" +
            "  float a = atan(p.y, p.x);\n" +
            "  \n" +
            "  // kaleidoscope\n" +
            "  float tau = 2. * 3.1416;\n" +
            "  a = mod(a, tau/sides);\n" +
            "  a = abs(a - tau/sides/2.);\n" +
            "  \n" +
            "  // polar to cartesian coordinates\n" +
            "  p = r * vec2(cos(a), sin(a));\n" +
            "  \n" +
            "  // sample the webcam\n" +
            "  vec4 color = texture2D(inputImageTexture, p + 0.5);\n" +
            "  gl_FragColor = color;\n" +
            "}";


    private int mKaleidoscopeLocation;
    private float mValue;

    /**
     * Defaults to 1 side.
     */
    public GPUImageKaleidoscopeFilter() {
        this(1.0f);
    }

    /**
     * value is the side count; it is stored here and sent to the shader in onInitialized.
     */
    public GPUImageKaleidoscopeFilter(float value) {
        super(NO_FILTER_VERTEX_SHADER, KALEIDOSCOPE_FRAGMENT_SHADER2);
        mValue = value;
    }

    @Override
    public void onInit() {
        super.onInit();
        mKaleidoscopeLocation = GLES20.glGetUniformLocation(getProgram(), "sides");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setValue(mValue);
    }

    /**
     * Sets the number of kaleidoscope sides passed to the shader.
     */
    public void setValue(float value) {
        mValue = value;
        setFloat(mKaleidoscopeLocation, mValue);
    }
}
