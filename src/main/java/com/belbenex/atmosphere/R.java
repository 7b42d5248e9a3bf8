package com.belbenex.atmosphere;

public final class R {
	public static final class attr {
    }
	public static final class drawable {
		public static final int close=0x7f020000;
		public static final int facebook_icon=0x7f020001;
		public static final int icon=0x7f020002;
    }
	public static final class id {
		public static final int mainView=0x7f060000;
    }
	public static final class layout {
		public static final int main=0x7f030000;
    }
	public static final class raw {
		public static final int capture=0x7f040000;
		public static final int crash=0x7f040001;
		public static final int damage_ship=0x7f040002;
		public static final int ding=0x7f040003;
		public static final int explode_ship=0x7f040004;
		public static final int flag_dropoff=0x7f040005;
		public static final int flag_pickup=0x7f040006;
		public static final int hit_indicator=0x7f040007;
		public static final int laser=0x7f040008;
		public static final int music=0x7f040009;
		public static final int music_loop=0x7f04000a;
		public static final int ship_docking=0x7f04000b;
    }
	public static final class string {
		public static final int app_name=0x7f050000;
		public static final int menu_font_color=0x7f050001;
    }
}
