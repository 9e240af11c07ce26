#version 150

// A glass capsule over the snapshot uTex: its rim bends the picture behind it like a lens and
// catches light from the top left, and the pointer adds a soft glow. Positions are framebuffer
// pixels counted from the top: uBlob holds the capsule's centre and half extents.
uniform sampler2D uTex;
uniform vec2 uRes;
uniform vec2 uTexSize;
uniform vec4 uBlob;
uniform float uHeight;   // width of the curved rim
uniform float uRefract;  // largest shift of the picture, at the outer edge
uniform float uHlAmt;    // rim highlight strength
uniform float uAb;       // chromatic spread of the shift
uniform float uDpr;
uniform float uTint;     // share of white mixed into the glass
uniform float uAlpha;
uniform vec2 uMouse;
uniform float uMouseAmt;

out vec4 fragColor;

float capsuleDist(vec2 p) {
    vec2 h = uBlob.zw;
    float r = min(h.x, h.y);
    vec2 q = abs(p - uBlob.xy) - h + r;
    return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;
}

vec3 behind(vec2 p) {
    return texture(uTex, vec2(p.x, uRes.y - p.y) / uTexSize, 1.5).rgb;
}

void main() {
    vec2 p = vec2(gl_FragCoord.x, uRes.y - gl_FragCoord.y);
    float d = capsuleDist(p);
    float aa = clamp(0.5 - d, 0.0, 1.0);
    if (aa <= 0.0) discard;

    vec2 e = vec2(1.0, 0.0);
    vec2 n = normalize(vec2(capsuleDist(p + e.xy) - capsuleDist(p - e.xy),
                            capsuleDist(p + e.yx) - capsuleDist(p - e.yx)) + 1e-6);
    float rim = 1.0 - clamp(-d / max(uHeight, 1.0), 0.0, 1.0);
    vec2 shift = -n * uRefract * rim * rim;
    vec3 col = vec3(behind(p + shift * (1.0 + uAb)).r, behind(p + shift).g, behind(p + shift * (1.0 - uAb)).b);
    col = mix(col, vec3(1.0), uTint * 0.2);

    float hl = uHlAmt * 0.25 * pow(rim, 3.0) * (0.5 + 0.5 * dot(n, normalize(vec2(-1.0, -1.0))));
    float glow = uMouseAmt * 0.2 * exp(-length(p - uMouse) / (30.0 * uDpr));
    fragColor = vec4(min(col + hl + glow, 1.0), uAlpha * aa);
}
