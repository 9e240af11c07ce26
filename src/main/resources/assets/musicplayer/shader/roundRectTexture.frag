#version 150

// textureIn over the quad, cut to a rectangle with circular corners (framebuffer pixels,
// location = bottom-left corner), faded by alpha.
uniform sampler2D textureIn;
uniform vec2 location;
uniform vec2 rectSize;
uniform float radius;
uniform float alpha;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec2 hs = rectSize * 0.5;
    float r = min(radius, min(hs.x, hs.y));
    vec2 q = abs(gl_FragCoord.xy - location - hs) - hs + r;
    float d = length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;
    vec4 c = texture(textureIn, texCoord);
    fragColor = vec4(c.rgb, c.a * alpha * clamp(0.5 - d, 0.0, 1.0));
}
