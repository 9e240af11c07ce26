#version 150

// Dual-Kawase upsample: eight taps on a diamond around the pixel. With check == 1 the alpha
// comes from the mask textureToCheck, so only the masked area is composited afterwards.
uniform sampler2D inTexture;
uniform sampler2D textureToCheck;
uniform int check;
uniform vec2 offset;
uniform vec2 texelSize;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec2 o = texelSize * offset;
    vec4 sum = texture(inTexture, texCoord + vec2(-o.x * 2.0, 0.0));
    sum += texture(inTexture, texCoord + vec2(-o.x, o.y)) * 2.0;
    sum += texture(inTexture, texCoord + vec2(0.0, o.y * 2.0));
    sum += texture(inTexture, texCoord + vec2(o.x, o.y)) * 2.0;
    sum += texture(inTexture, texCoord + vec2(o.x * 2.0, 0.0));
    sum += texture(inTexture, texCoord + vec2(o.x, -o.y)) * 2.0;
    sum += texture(inTexture, texCoord + vec2(0.0, -o.y * 2.0));
    sum += texture(inTexture, texCoord + vec2(-o.x, -o.y)) * 2.0;
    vec4 c = sum / 12.0;
    if (check == 1) c = vec4(c.rgb, texture(textureToCheck, texCoord).a);
    fragColor = c;
}
