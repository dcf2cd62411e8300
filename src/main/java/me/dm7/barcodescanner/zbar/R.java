package me.dm7.barcodescanner.zbar;

public final class R {
	private R() {}

	public static final class attr {
		private attr() {}

		public static final int borderAlpha = 0x7f030058;
		public static final int borderColor = 0x7f030059;
		public static final int borderLength = 0x7f03005a;
		public static final int borderWidth = 0x7f03005b;
		public static final int cornerRadius = 0x7f0300ea;
		public static final int finderOffset = 0x7f030152;
		public static final int laserColor = 0x7f0301b9;
		public static final int laserEnabled = 0x7f0301ba;
		public static final int maskColor = 0x7f030219;
		public static final int roundedCorner = 0x7f030292;
		public static final int shouldScaleToFill = 0x7f0302a4;
		public static final int squaredFinder = 0x7f0302b9;
	}

	public static final class color {
		private color() {}

		public static final int viewfinder_border = 0x7f05010b;
		public static final int viewfinder_laser = 0x7f05010c;
		public static final int viewfinder_mask = 0x7f05010d;
	}

	public static final class integer {
		private integer() {}

		public static final int viewfinder_border_length = 0x7f090018;
		public static final int viewfinder_border_width = 0x7f090019;
	}

	public static final class styleable {
		private styleable() {}

		public static final int[] BarcodeScannerView = {
			0x7f030058, 0x7f030059, 0x7f03005a, 0x7f03005b,
			0x7f0300ea, 0x7f030152, 0x7f0301b9, 0x7f0301ba,
			0x7f030219, 0x7f030292, 0x7f0302a4, 0x7f0302b9
		};

		public static final int BarcodeScannerView_borderAlpha = 0;

		public static final int BarcodeScannerView_borderColor = 1;

		public static final int BarcodeScannerView_borderLength = 2;

		public static final int BarcodeScannerView_borderWidth = 3;

		public static final int BarcodeScannerView_cornerRadius = 4;

		public static final int BarcodeScannerView_finderOffset = 5;

		public static final int BarcodeScannerView_laserColor = 6;

		public static final int BarcodeScannerView_laserEnabled = 7;

		public static final int BarcodeScannerView_maskColor = 8;

		public static final int BarcodeScannerView_roundedCorner = 9;

		public static final int BarcodeScannerView_shouldScaleToFill = 10;

		public static final int BarcodeScannerView_squaredFinder = 11;
	}
}
