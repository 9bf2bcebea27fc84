package com.obrevel.paipan;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
	public static final class anim {
		public static final int fade_in=0x7f050000;
		public static final int fade_out=0x7f050001;
		public static final int left_in=0x7f050002;
		public static final int left_out=0x7f050003;
		public static final int right_in=0x7f050004;
		public static final int right_out=0x7f050005;
	}
	public static final class attr {
	}
	public static final class color {
		public static final int bg_dark_1=0x7f060000;
		public static final int bg_dark_2=0x7f060001;
		public static final int bg_light_1=0x7f060002;
		public static final int bg_light_2=0x7f060003;
		public static final int bg_light_3=0x7f060004;
		public static final int c_blue_1=0x7f060005;
		public static final int c_dark_1=0x7f060006;
		public static final int c_dark_2=0x7f060007;
		public static final int c_dark_3=0x7f060008;
		public static final int c_green_1=0x7f060009;
		public static final int c_green_2=0x7f06000a;
		public static final int c_light_1=0x7f06000b;
		public static final int c_light_2=0x7f06000c;
		public static final int c_red_1=0x7f06000d;
		public static final int c_red_2=0x7f06000e;
		public static final int c_yellow_1=0x7f06000f;
		public static final int c_yellow_2=0x7f060010;
		public static final int c_yellow_3=0x7f060011;
		public static final int c_yellow_4=0x7f060012;
		public static final int c_yellow_5=0x7f060013;
		public static final int color_state_button=0x7f060014;
	}
	public static final class drawable {
		public static final int radius_button=0x7f020000;
		public static final int radius_edit=0x7f020001;
		public static final int radius_image=0x7f020002;
		public static final int radius_item=0x7f020003;
		public static final int radius_layout=0x7f020004;
		public static final int radius_tip=0x7f020005;
		public static final int radius_view=0x7f020006;
	}
	public static final class id {
		public static final int about_email=0x7f090013;
		public static final int about_header=0x7f090011;
		public static final int about_qq=0x7f090014;
		public static final int about_version=0x7f090012;
		public static final int base_layout_container=0x7f090016;
		public static final int base_layout_tabbar_1=0x7f090017;
		public static final int base_layout_tabbar_2=0x7f090019;
		public static final int base_layout_tabbar_3=0x7f09001b;
		public static final int base_layout_title=0x7f090015;
		public static final int item_cache_body=0x7f090001;
		public static final int item_cache_title=0x7f090000;
		public static final int item_script_preview_brief=0x7f090008;
		public static final int item_script_preview_checkbox=0x7f090003;
		public static final int item_script_preview_head=0x7f090002;
		public static final int item_script_preview_owner=0x7f090006;
		public static final int item_script_preview_progress=0x7f090005;
		public static final int item_script_preview_retry=0x7f090004;
		public static final int item_script_preview_title=0x7f090007;
		public static final int item_script_result_content=0x7f09000a;
		public static final int item_script_result_title=0x7f090009;
		public static final int item_storage_body=0x7f09000f;
		public static final int item_storage_checkbox=0x7f09000c;
		public static final int item_storage_left_layout=0x7f09000b;
		public static final int item_storage_pic=0x7f09000d;
		public static final int item_storage_timediff=0x7f090010;
		public static final int item_storage_title=0x7f09000e;
		public static final int layout_loading_progress=0x7f09001d;
		public static final int layout_refresh_header_arrow=0x7f090028;
		public static final int layout_refresh_header_date=0x7f09002b;
		public static final int layout_refresh_header_progress=0x7f090029;
		public static final int layout_refresh_header_tip=0x7f09002a;
		public static final int layout_save_button=0x7f09002d;
		public static final int layout_save_edit=0x7f09002c;
		public static final int layout_shotcut_cancel=0x7f090031;
		public static final int layout_shotcut_horizontal=0x7f09002f;
		public static final int layout_shotcut_title=0x7f09002e;
		public static final int layout_shotcut_vertical=0x7f090030;
		public static final int layout_update_cancel=0x7f09003d;
		public static final int layout_update_confirm=0x7f09003c;
		public static final int layout_update_content=0x7f090039;
		public static final int layout_update_progress=0x7f09003b;
		public static final int layout_update_size=0x7f09003a;
		public static final int layout_update_title=0x7f090038;
		public static final int mingpan_header_bottom=0x7f090041;
		public static final int mingpan_header_jiaoyun=0x7f090049;
		public static final int mingpan_header_kongwang=0x7f090043;
		public static final int mingpan_header_minggong=0x7f090045;
		public static final int mingpan_header_nayin=0x7f090042;
		public static final int mingpan_header_next_jieqi=0x7f09004b;
		public static final int mingpan_header_prev_jieqi=0x7f09004a;
		public static final int mingpan_header_qiyun=0x7f090048;
		public static final int mingpan_header_shotcut=0x7f090040;
		public static final int mingpan_header_taiyuan=0x7f090044;
		public static final int mingpan_header_title=0x7f09003f;
		public static final int mingpan_header_top=0x7f09003e;
		public static final int mingpan_header_yangli=0x7f090046;
		public static final int mingpan_header_yinli=0x7f090047;
		public static final int multi_detail_checkbox_show_top=0x7f09001f;
		public static final int multi_detail_checkbox_show_yunpan=0x7f090021;
		public static final int multi_detail_layout=0x7f09001e;
		public static final int multi_detail_shotcut=0x7f090023;
		public static final int multi_detail_show_top=0x7f090020;
		public static final int multi_detail_show_yunpan=0x7f090022;
		public static final int notification_body=0x7f09004e;
		public static final int notification_icon=0x7f09004c;
		public static final int notification_title=0x7f09004d;
		public static final int paipan_confirm=0x7f090058;
		public static final int paipan_date=0x7f090053;
		public static final int paipan_date_layout=0x7f090052;
		public static final int paipan_detail_layout=0x7f090027;
		public static final int paipan_diff_layout=0x7f090056;
		public static final int paipan_header_view=0x7f090024;
		public static final int paipan_script_listview=0x7f090026;
		public static final int paipan_script_search_edit=0x7f090025;
		public static final int paipan_sex_layout=0x7f09004f;
		public static final int paipan_sex_man=0x7f090050;
		public static final int paipan_sex_woman=0x7f090051;
		public static final int paipan_time=0x7f090055;
		public static final int paipan_time_layout=0x7f090054;
		public static final int paipan_timediff=0x7f090057;
		public static final int pop_choose_date_cancel=0x7f09005e;
		public static final int pop_choose_date_day=0x7f09005c;
		public static final int pop_choose_date_layout=0x7f090059;
		public static final int pop_choose_date_month=0x7f09005b;
		public static final int pop_choose_date_ok=0x7f09005d;
		public static final int pop_choose_date_year=0x7f09005a;
		public static final int pop_choose_time_cancel=0x7f090064;
		public static final int pop_choose_time_hour=0x7f090060;
		public static final int pop_choose_time_layout=0x7f09005f;
		public static final int pop_choose_time_minute=0x7f090061;
		public static final int pop_choose_time_ok=0x7f090063;
		public static final int pop_choose_time_second=0x7f090062;
		public static final int storage_delete_button=0x7f090036;
		public static final int storage_header=0x7f090033;
		public static final int storage_listview=0x7f090037;
		public static final int storage_multi_button=0x7f090034;
		public static final int storage_search_edit=0x7f090032;
		public static final int storage_space_view=0x7f090035;
		public static final int tabbar_text_1=0x7f090018;
		public static final int tabbar_text_2=0x7f09001a;
		public static final int tabbar_text_3=0x7f09001c;
	}
	public static final class layout {
		public static final int item_cache=0x7f040000;
		public static final int item_script_preview=0x7f040001;
		public static final int item_script_result=0x7f040002;
		public static final int item_storage=0x7f040003;
		public static final int layout_about=0x7f040004;
		public static final int layout_base=0x7f040005;
		public static final int layout_loading=0x7f040006;
		public static final int layout_multi_detail=0x7f040007;
		public static final int layout_paipan=0x7f040008;
		public static final int layout_paipan_detail=0x7f040009;
		public static final int layout_refresh_header=0x7f04000a;
		public static final int layout_save=0x7f04000b;
		public static final int layout_shotcut=0x7f04000c;
		public static final int layout_storage=0x7f04000d;
		public static final int layout_update=0x7f04000e;
		public static final int mingpan_header=0x7f04000f;
		public static final int notification=0x7f040010;
		public static final int paipan_header_view=0x7f040011;
		public static final int pop_choose_date=0x7f040012;
		public static final int pop_choose_time=0x7f040013;
	}
	public static final class mipmap {
		public static final int checkbox1_normal=0x7f030000;
		public static final int checkbox1_selected=0x7f030001;
		public static final int checkbox2_normal=0x7f030002;
		public static final int checkbox2_selected=0x7f030003;
		public static final int delete_normal=0x7f030004;
		public static final int delete_selected=0x7f030005;
		public static final int email=0x7f030006;
		public static final int ic_launcher=0x7f030007;
		public static final int man=0x7f030008;
		public static final int qq=0x7f030009;
		public static final int refresh_arrow=0x7f03000a;
		public static final int search=0x7f03000b;
		public static final int search_red=0x7f03000c;
		public static final int woman=0x7f03000d;
	}
	public static final class string {
		public static final int app_name=0x7f070000;
	}
	public static final class style {

		public static final int AppTheme=0x7f080000;
		public static final int line_horizontal=0x7f080001;
		public static final int line_vertical=0x7f080002;

	}
}
