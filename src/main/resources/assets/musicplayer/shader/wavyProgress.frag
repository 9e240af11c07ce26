#version 150

// A progress bar in the quad's own pixel space (rectSize): a sine wave of amp/waveK/phase around
// centerY from activeStart to activeEnd, a straight track from trackStart to trackEnd, both
// halfThick thick with round ends, and a stop dot of radius stopR at stopCx.
uniform vec2 rectSize;
uniform float halfThick;
uniform float centerY;
uniform float amp;
uniform float waveK;
uniform float phase;
uniform float activeStart;
uniform float activeEnd;
uniform float trackStart;
uniform float trackEnd;
uniform float stopCx;
uniform float stopR;
uniform vec4 activeColor;
uniform vec4 trackColor;

in vec2 texCoord;
out vec4 fragColor;

float cover(float d) { return clamp(0.5 - d, 0.0, 1.0); }

void main() {
    vec2 p = texCoord * rectSize;

    float aCov = 0.0;
    if (activeEnd >= activeStart) {
        float x = clamp(p.x, activeStart, activeEnd);
        float y = centerY + amp * sin(waveK * x + phase);
        float slope = amp * waveK * cos(waveK * x + phase);
        aCov = cover(length(vec2(p.x - x, (p.y - y) / sqrt(1.0 + slope * slope))) - halfThick);
    }
    if (stopR > 0.0) aCov = max(aCov, cover(length(p - vec2(stopCx, centerY)) - stopR));

    float tCov = 0.0;
    if (trackEnd >= trackStart) {
        float x = clamp(p.x, trackStart, trackEnd);
        tCov = cover(length(p - vec2(x, centerY)) - halfThick);
    }

    vec4 a = vec4(activeColor.rgb, activeColor.a * aCov);
    vec4 t = vec4(trackColor.rgb, trackColor.a * tCov);
    float outA = a.a + t.a * (1.0 - a.a);
    vec3 rgb = (a.rgb * a.a + t.rgb * t.a * (1.0 - a.a)) / max(outA, 1e-4);
    fragColor = vec4(rgb, outA);
}
