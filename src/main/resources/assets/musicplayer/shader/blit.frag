#version 150

// Copies inTexture unchanged.
uniform sampler2D inTexture;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    fragColor = texture(inTexture, texCoord);
}
