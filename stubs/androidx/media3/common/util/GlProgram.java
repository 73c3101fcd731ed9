// Stand-in for media3's GlProgram: takes its shader sources and values; keeps, compiles and draws nothing.
package androidx.media3.common.util;

public final class GlProgram {
    /**
     * This never throws here; media3 compiles and links the shaders and throws GlException when
     * that fails.
     */
    public GlProgram(String vertexShaderGlsl, String fragmentShaderGlsl) throws GlUtil.GlException {}

    public void setBufferAttribute(String name, float[] values, int elementSize) {}

    public void setSamplerTexIdUniform(String name, int texId, int texUnitIndex) {}

    public void setFloatsUniform(String name, float[] value) {}

    public void setFloatUniform(String name, float value) {}

    public void setIntUniform(String name, int value) {}

    public void use() throws GlUtil.GlException {}

    public void bindAttributesAndUniforms() throws GlUtil.GlException {}

    public void delete() throws GlUtil.GlException {}
}
