package com.telnovo.hebe.lenovo;

/**
 * Resource-id constant groups for dimensions, colors, attributes and
 * animations.
 */
public final class R {

	public static final class dimen {

		public static final int gl_icon_size = 0x7f070000; // 图标大小
		public static final int gl_general_item_margin = 0x7f070001; // 左侧边距
		public static final int gl_general_item_spacing = 0x7f070002; // 中间元素的间距
		public static final int gl_general_item_height = 0x7f070003; // 条目高度
		public static final int gl_list_item_margin_left = 0x7f070005; // 列表主标题左侧间距
		public static final int gl_list_item_margin_right = 0x7f070006; // 列表副标题右侧间距
		public static final int gl_list_item_height = 0x7f070004; // 列表条目高度
		public static final int gl_list_item_height_with_message = 0x7f070007; // 列表带消息的条目高度
		public static final int gl_line_width = 0x7f070008; // 分隔线
		public static final int gl_listdrive_width = 0x7f070009;
		public static final int gl_name_panel_width = 0x7f07000a;
		public static final int gl_table_cell_height = 0x7f07000b;
		public static final int gl_table_grouped_margin_horizontal = 0x7f07000c;// 分组后水平边距
		public static final int gl_table_grouped_margin_vertical = 0x7f07000d; // 分组后垂直边距

		public static final int gl_table_grouped_margin_vertical_normal = 0x7f07000e; // 分组后垂直边距
		// 较大
		public static final int gl_table_grouped_margin_vertical_short = 0x7f07000f; // 分组后垂直边距
		// 较小
		public static final int gl_table_grouped_corner_radius = 0x7f070010; // 圆角半径
		public static final int gl_table_grouped_corner_radius_small = 0x7f070011; // 较小圆角半径
		public static final int gl_game_recommend_button_height = 0x7f070012; // 推荐游戏按钮高度
		public static final int gl_leaderboard_headbuttons_height = 0x7f070013; // 排行榜顶部按钮高度
		public static final int gl_tab_height = 0x7f070014; // 标签高度
		public static final int gl_model_notice_textsize = 0x7f070015;
		public static final int gl_list_maintextsize = 0x7f070016; // 主要文本尺寸
		public static final int gl_list_othertextsize = 0x7f070017; // 次要文本尺寸
		public static final int gl_more_iconsize = 0x7f070018; // 更多图标大小
		public static final int gl_table_padding_horizontal = 0x7f070019; // 分组两边的间距
		public static final int gl_navigator_titlebar_padding_vertical = 0x7f07001a;
		public static final int gl_navigator_titlebar_height = 0x7f07001b; // 导航
		public static final int gl_navigator_title_height = 0x7f07001c;
		public static final int gl_ic_size = 0x7f07001d;
		public static final int gl_navigator_line_width = 0x7f07001e;// 导航

		public static final int gl_second_pag_title_height = 0x7f070022; // 条目小标题高度
		public static final int gl_second_pag_title_textssize = 0x7f070023; // 条目小标题文字大小
		public static final int gl_general_list_icon_size = 0x7f070020; // 列表图标大小
		public static final int gl_findfriend_widget_height = 0x7f07001f; // 查找朋友小部件

		public static final int gl_findicon_size = 0x7f070021;
		public static final int gl_list_nickname_width = 0x7f070024; // 默认昵称的宽度

		public static final int gl_button_padding_horizontal = 0x7f070025; // 按钮的水平间距
		public static final int gl_button_padding_vertical = 0x7f070026; // 按钮的垂直间距
		public static final int gl_checkbox_left_margin = 0x7f070027; // 检查框的左边距

		public static final int gl_button_height = 0x7f070028; // 按钮高度
		public static final int gl_list_imagewidget_size = 0x7f070029; // 列表里图片部件大小
		public static final int gl_adv_height = 0x7f07002a;
		public static final int gl_adv_foot_height = 0x7f07002b;
		public static final int gl_game_small_button_height = 0x7f07002c; // 游戏界面小按钮高度
		public static final int gl_map_detail_height = 0x7f07002d; // 地图详情界面高度
		public static final int gl_map_detail_width = 0x7f07002e; // 地图详情界面宽度

		// 任务详情界面
		public static final int gl_task_detail_dialog_text_size = 0x7f07002f;
		public static final int gl_task_detail_dialog_money_icon_size = 0x7f070030;
		public static final int gl_task_detail_dialog_btn_height = 0x7f070031;
		public static final int gl_task_detail_dialog_btn_width = 0x7f070032;
		public static final int gl_task_detail_dialog_button_text_size = 0x7f070033;
		public static final int gl_task_detail_dialog_btn_small_width = 0x7f070034;

	}

	public static final class color {
		public static final int com_lenovo_lsf_transparent = 0x7f050000; // 透明色
		public static final int com_lenovo_lsf_appcolor = 0x7f050001; /* App内统一的背景色 */

		public static final int gl_background = 0x7f050002;/* 背景颜色 */
		public static final int gl_stroke = 0x7f050003;/* 边框颜色 */
		public static final int gl_selected_start_color = 0x7f050004;/* 各类按钮按下或选择的颜色 */
		public static final int gl_selected_end_color = 0x7f050005;/* 各类按钮按下或选择的颜色 */
		public static final int gl_selected_gray_color = 0x7f050006;/* 选中灰色 */
		public static final int gl_home_text_color_black = 0x7f050007;/* 首页黑色文字 */
		public static final int gl_table_grouped_normal = 0x7f050008; // 分组默认颜色
		public static final int gl_find_widget_stroke = 0x7f050009; // 找朋友小部件边框
		public static final int gl_find_widget_gradient_start = 0x7f05000a; // 找朋友小部件渐变色开始
		public static final int gl_find_widget_gradient_end = 0x7f05000b; // 找朋友小部件渐变色结束
		public static final int gl_second_title_background = 0x7f05000c; // 条目中小标题的颜色

		public static final int gl_tab_background_pressed = 0x7f05000d; // tab条按下颜色
		public static final int gl_tab_background_normal = 0x7f05000e; // tab条一般颜色
		public static final int gl_text_color_blue = 0x7f05000f; // 文字颜色
		public static final int gl_text_color_gray = 0x7f050010; // 文字颜色
		public static final int gl_text_color_black = 0x7f050011; // 文字颜色
		public static final int gl_text_color_white = 0x7f050012; // 文字颜色
		public static final int gl_text_color_red = 0x7f050013; // 文字颜色
		public static final int gl_message_content_color_mine = 0x7f050014; // 聊天消息颜色
		public static final int gl_message_content_color_friend = 0x7f050015; // 聊天消息颜色
		public static final int gl_data_text_color = 0x7f050016; // 数据文字颜色
		public static final int gl_adv_foot_color = 0x7f050017;
		public static final int gl_button_choose_color = 0x7f050019; // 按钮选中颜色
		public static final int gl_list_choose_color = 0x7f050018; // 列表选中项颜色
		public static final int gl_list_normal_color_start = 0x7f05001a; // 列表默认渐变开始色
		public static final int gl_list_normal_color_end = 0x7f05001b; // 列表默认渐变结束色
		public static final int gl_map_grid = 0x7f05001c; // 地图网格颜色
		public static final int gl_map_grid_line = 0x7f05001d; // 地图网格线颜色
		public static final int gl_text_color_mobile = 0x7f05001e; // 电话号码颜色
		public static final int gl_edittext_color_account = 0x7f05001f; // 输入框颜色

		public static final int rc_black = 0x7f050020;
		public static final int rc_white = 0x7f050021;
		public static final int rc_red = 0x7f050022;
		public static final int rc_detailblackground = 0x7f050023;
		public static final int rc_detailtitle = 0x7f050024;
		public static final int rc_detailcontent = 0x7f050025;
		public static final int rc_gray = 0x7f050026;
		public static final int rc_itemblackground1 = 0x7f050027;
		public static final int rc_itemblackground2 = 0x7f050028;
		public static final int rc_littlegray = 0x7f050029;
	}

	public static final class attr {

	}

	public static final class anim {
		public static final int gl_left_in = 0x7f040000; /* 切换左入 */
		public static final int gl_right_out = 0x7f040003;/* 切换右出 */
		public static final int gl_left_out = 0x7f040001; /* 切换左出 */
		public static final int gl_right_in = 0x7f040002;/* 切换右入 */
		public static final int gl_task_finished_ani = 0x7f040004; /* 任务完成动画 */
	}

}
