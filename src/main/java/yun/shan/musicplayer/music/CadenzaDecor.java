/*
 * Draws a backdrop of fifteen filled shapes and twenty small square dots whose layout is generated
 * once in the constructor from a fixed-seed Random, so every instance places them identically.
 * draw keeps no state between frames: each position, angle and alpha is recomputed from the time
 * in seconds and the clamped beat level. Shapes go through drawShape, which builds an outline as a
 * point list and fills it as a triangle fan; dots are single RenderUtil rectangles. The base
 * colours and pageAlpha only tint and fade, never change geometry.
 */
package yun.shan.musicplayer.music;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_7833;

import yun.shan.musicplayer.render.RenderUtil;

/**
 * Backdrop decor: large soft geometric shapes drifting slowly plus tiny
 * sparkle dots.
 *
 * <p><b>Beat reactivity</b> ({@code beat} in [0,1] drives it):
 * <ul>
 *   <li><b>brighter</b> - shape and dot alpha rise with the beat;</li>
 *   <li><b>pushed outward</b> - each shape is shifted along its own fixed
 *       direction in proportion to the beat;</li>
 *   <li>a size pulse and an extra rotation too. The drift motion & fade
 *       timing stay intact.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
final class CadenzaDecor {
	/** One drifting shape. */
	@Environment(EnvType.CLIENT)
	private static final class Shape {
		/**
		 * Chooses which outline drawShape builds; x and y are fractions of the screen size, not
		 * pixels.
		 */
		Kind kind;
		float x, y;        // position (0..1, 0..1)
		float size;        // px at scale 1
		float duration;    // seconds per drift loop
		float delay;       // seconds offset
		float opacity;     // base alpha (0..1)
		boolean reverse;   // drift and spin in the opposite direction
		float rotation;    // base rotation in degrees
		/**
		 * Radians in [0, 2π); cos and sin of it give the unit vector that draw scales by the beat.
		 */
		float pushAng;     // direction the beat swell shifts this shape
	}

	@Environment(EnvType.CLIENT)
	private enum Kind { CIRCLE, SQUARE, TRIANGLE, CROSS }

	/** One fading dot. */
	@Environment(EnvType.CLIENT)
	private static final class Particle {
		float size;        // px at scale 1
		float left, top;   // position (0..1)
		float opacity;     // peak alpha (0..1)
		float duration;    // seconds per rise/fade loop
		float delay;       // seconds offset
	}

	private static final int SHAPE_COUNT = 15;
	private static final int PARTICLE_COUNT = 20;
	private final Shape[] shapes = new Shape[SHAPE_COUNT];
	private final Particle[] particles = new Particle[PARTICLE_COUNT];

	CadenzaDecor() {
		// deterministic layout: same spots every session (no flicker/pop-in).
		Random r = new Random(0xCADE_2A11L);
		Kind[] kinds = Kind.values();
		for (int i = 0; i < SHAPE_COUNT; i++) {
			// sizes 40-140 px
			Shape s = new Shape();
			s.kind = kinds[r.nextInt(kinds.length)];
			s.x = r.nextFloat();
			s.y = r.nextFloat();
			s.size = 40 + r.nextFloat() * 100;
			// Each drift loop lasts 7 to 15 s, and the delay of 0 to 5 s staggers the loops so
			// shapes do not move in step.
			s.duration = 7 + r.nextFloat() * 8;
			s.delay = r.nextFloat() * 5;
			// kept soft; scaled further by pageAlpha at draw time.
			s.opacity = 0.14f + r.nextFloat() * 0.10f;
			s.reverse = r.nextBoolean();
			s.rotation = r.nextFloat() * 360f;
			s.pushAng = r.nextFloat() * (float) (Math.PI * 2);
			shapes[i] = s;
		}
		for (int i = 0; i < PARTICLE_COUNT; i++) {
			Particle p = new Particle();
			// Dots are 1 to 5 px with a peak alpha of 0 to 0.3.
			p.size = 1 + r.nextFloat() * 4;
			p.left = r.nextFloat();
			p.top = r.nextFloat();
			p.opacity = r.nextFloat() * 0.3f;
			// each dot rises and fades over 15-35 s
			p.duration = 15 + r.nextFloat() * 20;
			p.delay = r.nextFloat() * 10;
			particles[i] = p;
		}
	}

	/**
	 * Draw the backdrop. {@code time} = seconds. {@code beat} (0..1) = the
	 * beat level. {@code shapeBase}/{@code dotBase} are the flat tints for
	 * shapes and dots. {@code pageAlpha} = 0..1 page fade multiplier.
	 */
	void draw(float scrW, float scrH, float time, float beat,
			Color shapeBase, Color dotBase, float pageAlpha) {
		float b = Math.max(0f, Math.min(1f, beat));
		// soft beat pulse: size breathes with the beat.
		float scale = 0.95f + b * 0.55f;
		for (Shape s : shapes) {
			// One full cycle every duration seconds; the drift traces an ellipse of 55 by 70 px,
			// and reverse flips its direction.
			float ph = (time + s.delay) / s.duration * (float) (Math.PI * 2);
			float dir = s.reverse ? -1f : 1f;
			float dx = -dir * (float) Math.sin(ph) * 55f;
			float dy = dir * (float) Math.cos(ph) * 70f;
			// outward push on the beat.
			float push = b * 42f;
			dx += (float) Math.cos(s.pushAng) * push;
			dy += (float) Math.sin(s.pushAng) * push;
			// The shape spins a full turn per drift loop, plus up to 40 degrees on the beat.
			float rot = s.rotation + dir * (time + s.delay) / s.duration * 360f
					+ dir * b * 40f;
			float cx = s.x * scrW + dx;
			float cy = s.y * scrH + dy;
			float half = s.size * scale * 0.5f;
			// The beat scales alpha by 0.85 to 1.25; opacity 0.2, pageAlpha 1 and beat 1 give
			// 0.25, which becomes alpha 64 of 255.
			float a = s.opacity * pageAlpha * (0.85f + b * 0.4f);
			// Anything at or below 0.004 would round to an alpha of at most 1 of 255, so it is
			// skipped.
			if (a <= 0.004f) continue;

			Color col = new Color(shapeBase.getRed(), shapeBase.getGreen(),
					shapeBase.getBlue(), Math.round(255f * Math.min(1f, a)));
			drawShape(s.kind, cx, cy, half, rot, col);
		}

		// fading dots: rise slowly and fade in and out.
		for (Particle p : particles) {
			// cyc is the 0..1 position within the dot's loop; the dot rises 120 px per loop, plus
			// up to 90 px on the beat.
			float cyc = ((time + p.delay) % p.duration) / p.duration;
			float py = p.top * scrH - cyc * (120f + b * 90f); // gentle upward travel + beat rise
			// The half-sine envelope is zero at both ends of the loop and peaks halfway, so a dot
			// fades in, then out, before it jumps back down.
			float env = (float) Math.sin(cyc * Math.PI);
			float a = p.opacity * env * pageAlpha * (0.8f + b * 0.6f);
			if (a <= 0.004f) continue;

			// A full beat enlarges a dot by up to 60%; its horizontal position never moves.
			float sz = p.size * (1f + b * 0.6f);
			int argb = new Color(dotBase.getRed(), dotBase.getGreen(),
					dotBase.getBlue(), Math.round(255f * Math.min(1f, a))).getRGB();
			RenderUtil.drawRect(p.left * scrW, py, sz, sz, argb);
		}
	}

	/** Triangle-fan one shape in a flat colour. A noticeable rotation is
	 * applied as a modelview rotation around the shape centre; otherwise the
	 * points are simply offset by {@code cx,cy}. */
    private void drawShape(Kind kind, float cx, float cy, float half,
            float rot, Color col) {
		// Points are built around 0,0 and are placed at the centre afterwards.
		List<Float> xs = new ArrayList<>();
		List<Float> ys = new ArrayList<>();
		switch (kind) {
			case CIRCLE: {
				// The loop runs to i == n, so the first point is repeated and closes the outline.
				int n = 24;
				for (int i = 0; i <= n; i++) {
					double ang = Math.PI * 2 * i / n;
					addPt(xs, ys,
							(float) Math.cos(ang) * half, (float) Math.sin(ang) * half);
				}
				break;
			}
			case SQUARE:
				addPt(xs, ys, -half, -half);
				addPt(xs, ys, half, -half);
				addPt(xs, ys, half, half);
				addPt(xs, ys, -half, half);
				addPt(xs, ys, -half, -half);
				break;
			case TRIANGLE:
				addPt(xs, ys, 0, -half);
				addPt(xs, ys, -half, half);
				addPt(xs, ys, half, half);
				addPt(xs, ys, 0, -half);
				break;
			case CROSS: {
				// Twelve corners of an X outline in units of the full size, because half * 2 is
				// the size, so ±0.5 reaches the edges; the point added after the loop closes it.
				float[][] pts = {
						{-0.3f,-0.5f},{-0.5f,-0.3f},{-0.2f,0f},{-0.5f,0.3f},{-0.3f,0.5f},
						{0f,0.2f},{0.3f,0.5f},{0.5f,0.3f},{0.2f,0f},
						{0.5f,-0.3f},{0.3f,-0.5f},{0f,-0.2f}};
				for (float[] pt : pts) addPt(xs, ys, pt[0] * half * 2, pt[1] * half * 2);
				addPt(xs, ys, pts[0][0] * half * 2, pts[0][1] * half * 2);
				break;
			}
			default: break;
		}
		// Angles within 0.05 degrees of a multiple of 360, including negative ones, skip the
		// matrix path entirely.
		boolean rotate = Math.abs(rot % 360f) > 0.05f;
		if (rotate) {
			RenderSystem.getModelViewStack().method_22903();
			RenderSystem.getModelViewStack().method_46416(cx, cy, 0f);
			RenderSystem.getModelViewStack().method_22907(
					class_7833.field_40718.rotationDegrees(rot));
			RenderSystem.applyModelViewMatrix();
			// The fan is built around the origin because the model-view transform set up above
			// supplies the centre and rotation.
			RenderUtil.fillTriangleFan(0, 0, xs, ys, col);
			RenderSystem.getModelViewStack().method_22909();
			// The matrix is reapplied after the stack call so drawing after this shape is not
			// rotated.
			RenderSystem.applyModelViewMatrix();
		} else {
			// no rotation: offset the points to the shape centre directly.
			List<Float> ax = new ArrayList<>(xs.size());
			List<Float> ay = new ArrayList<>(ys.size());
			for (int i = 0; i < xs.size(); i++) {
				ax.add(xs.get(i) + cx);
				ay.add(ys.get(i) + cy);
			}
			// Here the centre is the fan hub itself, and the points are shifted by the same
			// amount.
			RenderUtil.fillTriangleFan(cx, cy, ax, ay, col);
		}
	}

	private static void addPt(List<Float> xs, List<Float> ys, float x, float y) {
		xs.add(x); ys.add(y);
	}
}
