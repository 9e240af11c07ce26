/*
 * Plans an automix transition by decoding a short stretch of each track into mono floats, running
 * BeatAnalyzer on both, and turning the two BPMs into a playback-speed ratio for B. planAsync runs
 * the blocking plan on a daemon thread and always calls the callback, passing null when planning
 * failed or threw. plan analyses A's outgoing zone and B's incoming zone, folds B's BPM into A's
 * octave, clamps the ratio, then scans B's opening through findIntroLanding and detectIntroLanding
 * for a landing offset. Each helper opens and closes its own PcmSource, so the passes share no
 * state.
 */
package yun.shan.musicplayer.music;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.util.Log;

/**
 * Background analyser for automix transitions.
 *
 * <p>Given the two tracks being blended it produces a {@link Plan}: a
 * slight beat-matching tempo for the incoming deck plus an
 * <em>intro-landing</em> position &mdash; a point inside B's opening where
 * something musical is already happening.
 *
 * <p>Everything here is best-effort. If either beat grid cannot be analysed
 * the plan is {@code null}; a failed intro-landing scan falls back to 0.
 */
@Environment(EnvType.CLIENT)
final class AutomixPlanner {
	private AutomixPlanner() {}

	/** Analysis window at each zone, enough for BeatAnalyzer to lock a tempo. */
	private static final long ANALYSIS_WINDOW_MS = 12_000L;
	/** Slight-tempo band: never retime further than these ratios. */
	private static final float MIN_RATIO = 0.80f;
	/**
	 * 0.80 and 1.25 are reciprocals, so the band allows the same proportional change whether B is
	 * slowed or sped up.
	 */
	private static final float MAX_RATIO = 1.25f;
	/** How far into B the intro-landing scan looks when no boundary is known. */
	private static final long FALLBACK_INTRO_SCAN_MS = 20_000L;

	/** Result of planning. */
	@Environment(EnvType.CLIENT)
	record Plan(float tempo, float bpmA, float bpmB, float phaseMsA, float introLandingMs) {}

	/**
	 * Receives either a finished Plan or null, once per planAsync call.
	 */
	@Environment(EnvType.CLIENT)
	interface Callback { void onPlan(Plan plan); }

	/**
	 * Analyse both zones on a daemon thread and deliver a plan to {@code cb}.
	 * {@code cb} is invoked from that daemon thread, never the render thread.
	 *
	 * @param introBoundaryMs intro boundary for <em>B</em>; 0 or less = unknown,
	 *        fall back to a fixed {@link #FALLBACK_INTRO_SCAN_MS} window
	 */
	static void planAsync(String urlA, long aOutStartMs, String urlB, long bInStartMs,
			long introBoundaryMs, Callback cb) {
		Thread t = new Thread(() -> {
			Plan plan = null;
			try { plan = plan(urlA, aOutStartMs, urlB, bInStartMs, introBoundaryMs); }
			catch (Throwable e) { Log.error("automix planning failed", e); }
			cb.onPlan(plan);
		}, "automix-plan");
		// As a daemon, an unfinished analysis does not keep the JVM alive at exit.
		t.setDaemon(true);
		t.start();
	}

	/** Blocking variant of {@link #planAsync}. */
	static Plan plan(String urlA, long aOutStartMs, String urlB, long bInStartMs,
			long introBoundaryMsB) {
		BeatAnalyzer.BeatGrid gridA = analyzeZone(urlA, aOutStartMs);
		BeatAnalyzer.BeatGrid gridB = analyzeZone(urlB, bInStartMs);
		// A blank URL, a decode error or a missing grid on either side means there is no plan at
		// all, not a partial one.
		if (gridA == null || gridB == null) return null;

		float bpmA = gridA.bpm();
		// Fold B's guess into A's octave first so e.g. a B at 70 BPM vs an A
		// at 140 BPM gets treated as the same tempo, not a 2:1 difference.
		float bpmB = octaveNormalise(gridB.bpm(), bpmA);

		// Example: A at 128 with B folded to 120 gives 1.067, which is kept; A at 128 with B at
		// 100 gives 1.28, which is above 1.25 and so resets to 1.
		float tempo = bpmA / bpmB;
		// Outside the slight-tempo band the match is not trusted: play at unity speed.
		if (tempo < MIN_RATIO || tempo > MAX_RATIO) tempo = 1f;

		float bestIntroMs = findIntroLanding(urlB, bInStartMs, introBoundaryMsB);
		// A -1 from a failed scan becomes 0, meaning B starts from its in-point.
		if (bestIntroMs < 0) bestIntroMs = 0f;

		Plan plan = new Plan(tempo, bpmA, bpmB, gridA.phaseMs(), bestIntroMs);
		Log.d("automix plan: bpmA=" + bpmA + " bpmB=" + bpmB + " tempo=" + tempo
				+ " introLandingMs=" + bestIntroMs + " (boundary=" + introBoundaryMsB + ")");
		return plan;
	}

	/**
	 * Where in B to start so the crossfade hears something musical on
	 * arrival. Reads up to {@code maxMs} of B from {@code startMs} and hands
	 * the mono signal to {@link #detectIntroLanding}.
	 *
	 * @return offset ms within the scanned window, or {@code -1} if
	 *         detection failed outright (callers treat that as 0)
	 */
	private static float findIntroLanding(String url, long startMs, long maxMs) {
		// maxMs is B's intro boundary; zero or less means unknown, so a fixed 20 s window is
		// scanned instead.
		if (maxMs <= 0) maxMs = FALLBACK_INTRO_SCAN_MS;
		if (maxMs < 1000) return 0f;
		PcmSource pcm = null;
		try {
			pcm = AudioPlayer.openPcm(url);
			int sr = pcm.sampleRate();
			int ch = Math.max(1, Math.min(2, pcm.channels()));
			if (startMs > 0) pcm.seek(startMs);

			int frameBytes = ch * 2;
			// Example: 44100 Hz and a 20000 ms window give 882000 mono frames.
			long wantFrames = sr * maxMs / 1000L;
			if (wantFrames < sr) return 0f; // not enough to mean anything
			float[] mono = new float[(int) wantFrames];
			byte[] buf = new byte[16384 - (16384 % frameBytes)];
			int monoLen = 0;
			while (monoLen < mono.length) {
				int got = pcm.read(buf, 0, buf.length);
				if (got <= 0) break;
				int frames = got / frameBytes;
				for (int f = 0; f < frames && monoLen < mono.length; f++) {
					int b = f * frameBytes;
					int sum = 0;
					for (int c = 0; c < ch; c++) {
						int bi = b + c * 2;
						// Samples are 16-bit little-endian: the low byte is masked so it is not
						// sign-extended, and the short cast restores the sign of the combined
						// value.
						sum += (short) ((buf[bi + 1] << 8) | (buf[bi] & 0xFF));
					}
					// Channels are averaged, and dividing by 32768 scales the result into [-1, 1).
					mono[monoLen++] = (sum / ch) / 32768f;
				}
			}
			int validLen = Math.min(monoLen, (int) (sr * maxMs / 1000L));
			// Less than 250 ms of audio past startMs can't meaningfully be
			// analysed for a swell -- leave the offset at 0.
			if (validLen < sr / 4) return 0f;

			return detectIntroLanding(mono, validLen, sr);
		} catch (Throwable e) {
			Log.error("intro landing detection failed for " + url, e);
			// -1 marks outright failure, which plan maps to 0.
			return -1f;
		} finally {
			// Errors from close are swallowed so they cannot replace the result already returned.
			if (pcm != null) try { pcm.close(); } catch (Throwable ignored) {}
		}
	}

	/**
	 * Picks the hop where loudness (RMS) times sample-to-sample change (flux)
	 * peaks, damped in the first second and the last 300 ms, and lands
	 * about 400 ms before it. Returns a ms offset within the window, clamped
	 * to at least 500 ms, or {@code 0} when the window is too short or
	 * effectively silent.
	 */
	private static float detectIntroLanding(float[] mono, int len, int sr) {
		// 512 samples per hop is about 11.6 ms at 44100 Hz.
		int hop = 512;
		int numHops = len / hop;
		// Fewer than ten hops (5120 samples) is too short to pick a peak from.
		if (numHops < 10) return 0f;

		float[] rms = new float[numHops];
		float[] flux = new float[numHops];
		// Flux compares each sample with the sample at the same index in the previous hop, so the
		// first hop is measured against zeros.
		float[] prevFrame = new float[hop];
		for (int h = 0; h < numHops; h++) {
			int base = h * hop;
			float sumSq = 0f;
			float fluxVal = 0f;
			for (int i = 0; i < hop && base + i < len; i++) {
				float s = mono[base + i];
				sumSq += s * s;
				fluxVal += Math.abs(s - prevFrame[i]);
				prevFrame[i] = s;
			}
			rms[h] = (float) Math.sqrt(sumSq / hop);
			flux[h] = fluxVal / hop;
		}

		float maxRms = 0f;
		float maxFlux = 0f;
		for (int h = 0; h < numHops; h++) {
			if (rms[h] > maxRms) maxRms = rms[h];
			if (flux[h] > maxFlux) maxFlux = flux[h];
		}
		// Both measures are normalised by their maxima below, so a near-zero maximum would divide
		// noise by almost nothing.
		if (maxRms < 1e-3f || maxFlux < 1e-3f) return 0f; // effectively silent

		float bestScore = -1f;
		int bestHop = 0;
		float totalSec = (float) len / sr;
		for (int h = 0; h < numHops; h++) {
			float normRms = rms[h] / maxRms;
			float normFlux = flux[h] / maxFlux;
			float s = normRms * normFlux;
			float timeSec = (float) (h * hop) / sr;
			// fade the score in over the first second and out over the last 300 ms
			if (timeSec < 1f) s *= timeSec / 1f;
			if (timeSec > totalSec - 0.3f) s *= (totalSec - timeSec) / 0.3f;
			if (s > bestScore) {
				bestScore = s;
				bestHop = h;
			}
		}

		// land a little early rather than just after the peak
		int offsetHop = (int) (0.4f * sr / hop);
		int landingHop = Math.max(0, bestHop - offsetHop);
		float landingMs = landingHop * hop * 1000f / sr;
		// Example at 44100 Hz: a peak at hop 200 lands at hop 166, i.e. 84992 samples, about 1927
		// ms, which lies inside the [500 ms, total minus 100 ms] range.
		float maxMs = Math.max(500f, (totalSec - 0.1f) * 1000f);
		return Math.max(500f, Math.min(maxMs, landingMs));
	}

	/** Analyse a short window starting at {@code startMs} in {@code url}. */
	private static BeatAnalyzer.BeatGrid analyzeZone(String url, long startMs) {
		// A null or blank URL returns null before any source is opened.
		if (url == null || url.isBlank()) return null;
		PcmSource pcm = null;
		try {
			pcm = AudioPlayer.openPcm(url);
			int sr = pcm.sampleRate();
			int ch = Math.max(1, Math.min(2, pcm.channels()));
			if (startMs > 0) pcm.seek(startMs);

			int frameBytes = ch * 2;
			// Computed in long; at 44100 Hz the 12 s window is 529200 frames.
			long wantFrames = (long) sr * ANALYSIS_WINDOW_MS / 1000L;
			float[] mono = new float[(int) wantFrames];
			byte[] buf = new byte[16384 - (16384 % frameBytes)];
			int monoLen = 0;
			while (monoLen < mono.length) {
				int got = pcm.read(buf, 0, buf.length);
				if (got <= 0) break;
				int frames = got / frameBytes;
				for (int f = 0; f < frames && monoLen < mono.length; f++) {
					int b = f * frameBytes;
					int sum = 0;
					for (int c = 0; c < ch; c++) {
						int bi = b + c * 2;
						sum += (short) ((buf[bi + 1] << 8) | (buf[bi] & 0xFF));
					}
					mono[monoLen++] = (sum / ch) / 32768f;
				}
			}
			// Trimming when the stream ends early keeps trailing zeros out of the beat analysis.
			if (monoLen < mono.length) mono = Arrays.copyOf(mono, monoLen);
			return BeatAnalyzer.analyze(mono, sr);
		} catch (Throwable e) {
			Log.error("automix zone analysis failed for " + url, e);
			return null;
		} finally {
			if (pcm != null) try { pcm.close(); } catch (Throwable ignored) {}
		}
	}

	/**
	 * Fold {@code bpm} into the same octave as {@code refBpm} (within a
	 * factor of about sqrt(2)), since a short analysis window may lock onto a
	 * half- or double-time grid.
	 */
	private static float octaveNormalise(float bpm, float refBpm) {
		// A zero or negative BPM is returned unchanged, since doubling zero would never leave the
		// first loop.
		if (bpm <= 0) return bpm;
		float b = bpm;
		while (b < refBpm / 1.414f) b *= 2f;
		while (b > refBpm * 1.414f) b /= 2f;
		return b;
	}
}
