// Stand-in for media3's GlProgram: keeps its shader sources and the values set on it; compiles and draws nothing.
package androidx.media3.common.util;

import java.util.HashMap;
import java.util.Map;

public final class GlProgram {
    public final String vertexShaderGlsl;
    public final String fragmentShaderGlsl;
    /** Stand-in only: each attribute and uniform by name, as last set. */
    public final Map<String, Object> values = new HashMap<>();

    public GlProgram(String vertexShaderGlsl, String fragmentShaderGlsl) throws GlUtil.GlException {
        this.vertexShaderGlsl = vertexShaderGlsl;
        this.fragmentShaderGlsl = fragmentShaderGlsl;
    }

    public void setBufferAttribute(String name, float[] values, int elementSize) { this.values.put(name, values.clone()); }

    public void setSamplerTexIdUniform(String name, int texId, int texUnitIndex) { values.put(name, texId); }

    public void setFloatsUniform(String name, float[] value) { values.put(name, value.clone()); }

    public void setFloatUniform(String name, float value) { values.put(name, value); }

    public void setIntUniform(String name, int value) { values.put(name, value); }

    public void use() throws GlUtil.GlException {}

    public void bindAttributesAndUniforms() throws GlUtil.GlException {}

    public void delete() throws GlUtil.GlException {}
}
