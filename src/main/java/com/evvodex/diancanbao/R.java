package com.evvodex.diancanbao;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
	public static final class array {
		public static final int clear_history = 0x7f080000;
	}
	public static final class attr {
		public static final int auto = 0x7f010011;
		public static final int behindOffset = 0x7f010003;
		public static final int behindScrollScale = 0x7f010005;
		public static final int behindWidth = 0x7f010004;
		public static final int colonEnabled = 0x7f01000f;
		public static final int fadeDegree = 0x7f01000b;
		public static final int fadeEnabled = 0x7f01000a;
		public static final int hint = 0x7f010010;
		public static final int leftTitle = 0x7f01000e;
		public static final int selectorDrawable = 0x7f01000d;
		public static final int selectorEnabled = 0x7f01000c;
		public static final int shadowDrawable = 0x7f010008;
		public static final int shadowWidth = 0x7f010009;
		public static final int touchModeAbove = 0x7f010006;
		public static final int touchModeBehind = 0x7f010007;
		public static final int viewAbove = 0x7f010001;
		public static final int viewBehind = 0x7f010002;
		public static final int mode = 0x7f010000;
	}
	public static final class color {
		public static final int blue = 0x7f040001;
		public static final int transparent = 0x7f040000;
	}
	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f050000;
		public static final int activity_vertical_margin = 0x7f050001;
		public static final int shadow_width = 0x7f050002;
	}
	public static final class drawable {
		public static final int ic_launcher = 0x7f020000;
		public static final int land = 0x7f020001;
		public static final int progress_bar_horizontal = 0x7f020002;
		public static final int resorder = 0x7f020003;
		public static final int transparent_background = 0x7f020004;
	}
	public static final class id {
		public static final int BTConnectTextView = 0x7f060012;
		public static final int auto_focus = 0x7f060000;
		public static final int btListItemPrinterIcon = 0x7f060014;
		public static final int decode = 0x7f060001;
		public static final int decode_failed = 0x7f060002;
		public static final int decode_succeeded = 0x7f060003;
		public static final int error_textview = 0x7f060017;
		public static final int flush_btn = 0x7f060018;
		public static final int fullscreen = 0x7f060008;
		public static final int left = 0x7f060006;
		public static final int listView1 = 0x7f06000d;
		public static final int main_liner = 0x7f06000e;
		public static final int main_progressBar = 0x7f060019;
		public static final int margin = 0x7f060009;
		public static final int my_profile_tracker = 0x7f06001a;
		public static final int pariedButton = 0x7f06000b;
		public static final int progressBar1 = 0x7f06000a;
		public static final int quit = 0x7f060005;
		public static final int restart_preview = 0x7f060004;
		public static final int right = 0x7f060007;
		public static final int searchButton = 0x7f06000c;
		public static final int start_rel = 0x7f060011;
		public static final int textView2 = 0x7f060013;
		public static final int tvListItemPrinterMac = 0x7f060015;
		public static final int tvListItemPrinterName = 0x7f060016;
		public static final int update_progress = 0x7f06001b;
		public static final int webView1 = 0x7f060010;
		public static final int web_layout = 0x7f06000f;
	}
	public static final class layout {
		public static final int activity_connectbtpaired = 0x7f030000;
		public static final int activity_main = 0x7f030001;
		public static final int activity_start = 0x7f030002;
		public static final int list_item_printernameandmac = 0x7f030003;
		public static final int network_error = 0x7f030004;
		public static final int progress_circel = 0x7f030005;
		public static final int progress_horizontal = 0x7f030006;
		public static final int softupdate_progress = 0x7f030007;
	}
	public static final class string {
		public static final int app_name = 0x7f070000;
		public static final int contentdescription = 0x7f070006;
		public static final int error_desc = 0x7f070004;
		public static final int flush = 0x7f070003;
		public static final int network_error = 0x7f070005;
		public static final int search = 0x7f070007;
		public static final int url_index = 0x7f070001;
		public static final int url_updata = 0x7f070002;
	}
	public static final class style {
		public static final int AppBaseTheme = 0x7f090000;
		public static final int AppTheme = 0x7f090001;
		public static final int activityTheme = 0x7f090003;
		public static final int mainActivityTheme = 0x7f090004;
		public static final int notitle = 0x7f090002;
	}
	public static final class styleable {
		public static final int[] MyEditText = {
			0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011
		};
		public static final int MyEditText_auto = 3;
		public static final int MyEditText_colonEnabled = 1;
		public static final int MyEditText_hint = 2;
		public static final int MyEditText_leftTitle = 0;
		public static final int[] SlidingMenu = {
			0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d
		};
		public static final int SlidingMenu_behindOffset = 3;
		public static final int SlidingMenu_behindScrollScale = 5;
		public static final int SlidingMenu_behindWidth = 4;
		public static final int SlidingMenu_fadeDegree = 11;
		public static final int SlidingMenu_fadeEnabled = 10;
		public static final int SlidingMenu_mode = 0;
		public static final int SlidingMenu_selectorDrawable = 13;
		public static final int SlidingMenu_selectorEnabled = 12;
		public static final int SlidingMenu_shadowDrawable = 8;
		public static final int SlidingMenu_shadowWidth = 9;
		public static final int SlidingMenu_touchModeAbove = 6;
		public static final int SlidingMenu_touchModeBehind = 7;
		public static final int SlidingMenu_viewAbove = 1;
		public static final int SlidingMenu_viewBehind = 2;
	}
}
