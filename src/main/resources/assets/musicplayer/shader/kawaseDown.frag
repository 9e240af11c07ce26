#version 150

// Dual-Kawase downsample: the centre plus four diagonal taps, offset * texelSize apart.
uniform sampler2D inTexture;
uniform vec2 offset;
uniform vec2 texelSize;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec2 o = texelSize * offset;
    vec4 sum = texture(inTexture, texCoord) * 4.0;
    sum += texture(inTexture, texCoord - o);
    sum += texture(inTexture, texCoord + o);
    sum += texture(inTexture, texCoord + vec2(o.x, -o.y));
    sum += texture(inTexture, texCoord - vec2(o.x, -o.y));
    fragColor = sum / 8.0;
}
