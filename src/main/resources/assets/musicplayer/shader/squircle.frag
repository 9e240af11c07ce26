#version 150

// A filled rounded rectangle whose corners are superellipses of exponent power (2 = circular),
// in framebuffer pixels: location is the bottom-left corner, rectSize the size. Pixels outside the shape are
// discarded, so the shape also works as a stencil mask (the lyric panel's rounded corners).
uniform vec2 location;
uniform vec2 rectSize;
uniform float radius;
uniform float power;
uniform vec4 color;

out vec4 fragColor;

float squircleDist(vec2 p, vec2 hs, float r, float n) {
    r = min(r, min(hs.x, hs.y));
    vec2 q = abs(p) - hs + r;
    vec2 m = max(q, 0.0);
    return pow(pow(m.x, n) + pow(m.y, n), 1.0 / n) + min(max(q.x, q.y), 0.0) - r;
}

void main() {
    vec2 hs = rectSize * 0.5;
    float d = squircleDist(gl_FragCoord.xy - location - hs, hs, radius, power);
    float a = clamp(0.5 - d, 0.0, 1.0);
    if (a <= 0.0) discard;
    fragColor = vec4(color.rgb, color.a * a);
}
