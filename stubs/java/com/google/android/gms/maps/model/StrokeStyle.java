// Stand-in for the Google Maps SDK (not served here): only what the app calls; it keeps what a screen draws.
package com.google.android.gms.maps.model;

public final class StrokeStyle {
	public final int color;
	public final TextureStyle stamp;

	private StrokeStyle(int color, TextureStyle stamp) {
		this.color = color;
		this.stamp = stamp;
	}

	public static Builder colorBuilder(int color) {
		return new Builder(color);
	}

	public static final class Builder {
		private final int color;
		private TextureStyle stamp;

		Builder(int color) {
			this.color = color;
		}

		public Builder stamp(TextureStyle stamp) {
			this.stamp = stamp;
			return this;
		}

		public StrokeStyle build() {
			return new StrokeStyle(color, stamp);
		}
	}
}
