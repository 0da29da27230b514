package tamir.simpleeco;

/** The packet-independent core of the anti-cheat movement checks. */
final class MovementCheck {
	private int speedSamples;
	private int hoverSamples;

	/**
	 * One positional sample. Returns the offending check, if any, failed checks reset their counter.
	 */
	String sample(
			double horizontal, double vertical, double limit, boolean protectedPos, int speedSamplesLimit, int hoverSamplesLimit) {
		// Speeding decays by one per normal sample instead of resetting, so intermittent bursts
		// still add up.
		speedSamples = horizontal > limit ? speedSamples + 1 : Math.max(0, speedSamples - 1);
		// unsupported and barely moving vertically counts as hovering
		hoverSamples = !protectedPos && Math.abs(vertical) < 0.025 ? hoverSamples + 1 : 0;
		if (speedSamples >= speedSamplesLimit) {
			speedSamples = 0;
			return "speed";
		}
		// Speed is checked first. An unreset hover counter still fires on the next sample.
		if (hoverSamples >= hoverSamplesLimit) {
			hoverSamples = 0;
			return "hover";
		}
		return null;
	}

	/** Clears both counters. */
	void reset() {
		speedSamples = 0;
		hoverSamples = 0;
	}
}
