#version 150

// Sharp glyphs inside the band between bandTop and bandBot (v coordinates, either order),
// blurred glyphs outside it, blended over ramp. Both textures hold premultiplied colour.
uniform sampler2D sharpTex;
uniform sampler2D blurTex;
uniform float bandTop;
uniform float bandBot;
uniform float ramp;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    float lo = min(bandTop, bandBot);
    float hi = max(bandTop, bandBot);
    float r = max(ramp, 1e-5);
    float k = smoothstep(lo - r, lo, texCoord.y) * (1.0 - smoothstep(hi, hi + r, texCoord.y));
    fragColor = mix(texture(blurTex, texCoord), texture(sharpTex, texCoord), k);
}
