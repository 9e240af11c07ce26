#version 150

// The squircle.frag shape filled with the bilinear blend of its four corner colours.
uniform vec2 location;
uniform vec2 rectSize;
uniform float radius;
uniform float power;
uniform vec4 colorTL;
uniform vec4 colorBL;
uniform vec4 colorTR;
uniform vec4 colorBR;

out vec4 fragColor;

float squircleDist(vec2 p, vec2 hs, float r, float n) {
    r = min(r, min(hs.x, hs.y));
    vec2 q = abs(p) - hs + r;
    vec2 m = max(q, 0.0);
    return pow(pow(m.x, n) + pow(m.y, n), 1.0 / n) + min(max(q.x, q.y), 0.0) - r;
}

void main() {
    vec2 hs = rectSize * 0.5;
    vec2 local = gl_FragCoord.xy - location;
    float d = squircleDist(local - hs, hs, radius, power);
    // st.y is 0 at the bottom edge (gl_FragCoord counts upward).
    vec2 st = clamp(local / rectSize, 0.0, 1.0);
    vec4 c = mix(mix(colorBL, colorBR, st.x), mix(colorTL, colorTR, st.x), st.y);
    fragColor = vec4(c.rgb, c.a * clamp(0.5 - d, 0.0, 1.0));
}
