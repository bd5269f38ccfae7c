package com.jcodecraeer.pulltorefreshlistview;

public final class R {

	public static final class style {
		public static final int AppBaseTheme = 0x7f0a0003;
		public static final int AppTheme = 0x7f0a0006;
	}
	public static final class id {

		public static final int listview_foot_more = 0x7f090117;
		public static final int listview_foot_progress = 0x7f090116;
		public static final int listview_header_content = 0x7f090118;
		public static final int listview_header_hint_textview = 0x7f09011a;
		public static final int listview_header_time = 0x7f09011b;
		public static final int listview_header_arrow = 0x7f09011c;
		public static final int listview_header_progressbar = 0x7f09011d;
		public static final int listview_header_text = 0x7f090119;
		public static final int head_arrowImageView =0x7f09012f;
		public static final int head_contentLayout =0x7f09012e;
		public static final int head_progressBar =0x7f090130;
		public static final int head_tipsTextView =0x7f090131;
		public static final int head_lastUpdatedTextView =0x7f090132;

		
	}
	
	public static final class drawable {
		
		public static final int ic_loading_rotate=0x7f0200a3;
        public static final int ic_pulltorefresh_arrow=0x7f0200a9;

        public static final int loading_01=0x7f0200d3;
        public static final int loading_02=0x7f0200d4;
		public static final int loading_03=0x7f0200d5;
		public static final int loading_04=0x7f0200d6;
		public static final int loading_05=0x7f0200d7;
		public static final int loading_06=0x7f0200d8;
		public static final int loading_07=0x7f0200d9;
		public static final int loading_08=0x7f0200da;
		public static final int loading_09=0x7f0200db;
		public static final int loading_10=0x7f0200dc;
		public static final int loading_11=0x7f0200dd;
		public static final int loading_12=0x7f0200de;
		public static final int progressbar=0x7f02010c;
		public static final int progressloading=0x7f02010d;

		
	}
	
	public static final class layout {
		public static final int listview_footer=0x7f030056;
        public static final int listview_header=0x7f030057;
		public static final int pull_to_refresh_head=0x7f03005d;
		
	}
	
	
	public static final class string {
		
		public static final int app_name=0x7f08001a;
		public static final int listview_footer_hint_normal=0x7f08001f;
		public static final int listview_header_hint_loading=0x7f08001d;
		public static final int listview_header_hint_normal =0x7f08001b;
		public static final int listview_header_hint_release=0x7f08001c;
		public static final int listview_header_last_time=0x7f08001e;
		
	}

}
