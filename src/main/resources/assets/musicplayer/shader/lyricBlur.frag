#version 150

// One separable Gaussian pass along dir; taps are texelSize * scale apart.
uniform sampler2D inTexture;
uniform vec2 texelSize;
uniform vec2 dir;
uniform float scale;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec2 stepUv = dir * texelSize * scale;
    float w[5] = float[](0.2270270, 0.1945946, 0.1216216, 0.0540541, 0.0162162);
    vec4 sum = texture(inTexture, texCoord) * w[0];
    for (int i = 1; i < 5; i++) {
        sum += texture(inTexture, texCoord + stepUv * float(i)) * w[i];
        sum += texture(inTexture, texCoord - stepUv * float(i)) * w[i];
    }
    fragColor = sum;
}
