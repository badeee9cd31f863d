// Stand-in for the Google Maps SDK (not served here): only what the app calls; it keeps what a screen draws.
package com.google.android.gms.maps.model;

public final class TextureStyle {
	public final BitmapDescriptor stamp;

	private TextureStyle(BitmapDescriptor stamp) {
		this.stamp = stamp;
	}

	public static Builder newBuilder(BitmapDescriptor stamp) {
		return new Builder(stamp);
	}

	public static final class Builder {
		private final BitmapDescriptor stamp;

		Builder(BitmapDescriptor stamp) {
			this.stamp = stamp;
		}

		public TextureStyle build() {
			return new TextureStyle(stamp);
		}
	}
}
