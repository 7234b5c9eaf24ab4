package androidx.viewpager;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int alpha = 2131558439;

    public static int font = 2131558526;

    public static int fontProviderAuthority = 2131558528;

    public static int fontProviderCerts = 2131558529;

    public static int fontProviderFetchStrategy = 2131558531;

    public static int fontProviderFetchTimeout = 2131558532;

    public static int fontProviderPackage = 2131558533;

    public static int fontProviderQuery = 2131558534;

    public static int fontStyle = 2131558536;

    public static int fontVariationSettings = 2131558537;

    public static int fontWeight = 2131558538;

    public static int ttcIndex = 2131558677;
  }

  public static final class color {
    private color() {}

    public static int notification_action_color_filter = 2131099739;

    public static int notification_icon_bg_color = 2131099740;

    public static int ripple_material_light = 2131099750;

    public static int secondary_text_default_material_light = 2131099752;
  }

  public static final class dimen {
    private dimen() {}

    public static int compat_button_inset_horizontal_material = 2131689550;

    public static int compat_button_inset_vertical_material = 2131689551;

    public static int compat_button_padding_horizontal_material = 2131689552;

    public static int compat_button_padding_vertical_material = 2131689553;

    public static int compat_control_corner_material = 2131689554;

    public static int compat_notification_large_icon_max_height = 2131689555;

    public static int compat_notification_large_icon_max_width = 2131689556;

    public static int notification_action_icon_size = 2131689567;

    public static int notification_action_text_size = 2131689568;

    public static int notification_big_circle_margin = 2131689569;

    public static int notification_content_margin_start = 2131689570;

    public static int notification_large_icon_height = 2131689571;

    public static int notification_large_icon_width = 2131689572;

    public static int notification_main_column_padding_top = 2131689573;

    public static int notification_media_narrow_margin = 2131689574;

    public static int notification_right_icon_size = 2131689575;

    public static int notification_right_side_padding_top = 2131689576;

    public static int notification_small_icon_background_padding = 2131689577;

    public static int notification_small_icon_size_as_large = 2131689578;

    public static int notification_subtext_size = 2131689579;

    public static int notification_top_pad = 2131689580;

    public static int notification_top_pad_large_text = 2131689581;
  }

  public static final class drawable {
    private drawable() {}

    public static int notification_action_background = 2130837639;

    public static int notification_bg = 2130837640;

    public static int notification_bg_low = 2130837641;

    public static int notification_bg_low_normal = 2130837642;

    public static int notification_bg_low_pressed = 2130837643;

    public static int notification_bg_normal = 2130837644;

    public static int notification_bg_normal_pressed = 2130837645;

    public static int notification_icon_background = 2130837646;

    public static int notification_template_icon_bg = 2130837648;

    public static int notification_template_icon_low_bg = 2130837649;

    public static int notification_tile_bg = 2130837650;

    public static int notify_panel_notification_icon_bg = 2130837651;
  }

  public static final class id {
    private id() {}

    public static int action_container = 2131361854;

    public static int action_divider = 2131361856;

    public static int action_image = 2131361857;

    public static int action_text = 2131361863;

    public static int actions = 2131361864;

    public static int async = 2131361872;

    public static int blocking = 2131361875;

    public static int chronometer = 2131361881;

    public static int forever = 2131361901;

    public static int icon = 2131361907;

    public static int icon_group = 2131361908;

    public static int info = 2131361912;

    public static int italic = 2131361913;

    public static int line1 = 2131361915;

    public static int line3 = 2131361916;

    public static int normal = 2131361924;

    public static int notification_background = 2131361925;

    public static int notification_main_column = 2131361926;

    public static int notification_main_column_container = 2131361927;

    public static int right_icon = 2131361934;

    public static int right_side = 2131361935;

    public static int tag_transition_group = 2131361974;

    public static int tag_unhandled_key_event_manager = 2131361975;

    public static int tag_unhandled_key_listeners = 2131361976;

    public static int text = 2131361978;

    public static int text2 = 2131361979;

    public static int time = 2131361982;

    public static int title = 2131361983;
  }

  public static final class integer {
    private integer() {}

    public static int status_bar_notification_info_maxnum = 2131755013;
  }

  public static final class layout {
    private layout() {}

    public static int notification_action = 2130968610;

    public static int notification_action_tombstone = 2130968611;

    public static int notification_template_custom_big = 2130968612;

    public static int notification_template_icon_group = 2130968613;

    public static int notification_template_part_chronometer = 2130968614;

    public static int notification_template_part_time = 2130968615;
  }

  public static final class string {
    private string() {}

    public static int status_bar_notification_info_overflow = 2131165277;
  }

  public static final class style {
    private style() {}

    public static int TextAppearance_Compat_Notification = 2131230959;

    public static int TextAppearance_Compat_Notification_Info = 2131230960;

    public static int TextAppearance_Compat_Notification_Line2 = 2131230961;

    public static int TextAppearance_Compat_Notification_Time = 2131230962;

    public static int TextAppearance_Compat_Notification_Title = 2131230963;

    public static int Widget_Compat_NotificationActionContainer = 2131231072;

    public static int Widget_Compat_NotificationActionText = 2131231073;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] ColorStateListItem = new int[] {
      16843173,
      16843551,
      16844359,
      2131558439,
      2131558556
    };

    public static int ColorStateListItem_alpha = 3;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_color = 0;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_lStar = 4;

    public static int[] FontFamily = new int[] {
      2131558528,
      2131558529,
      2131558530,
      2131558531,
      2131558532,
      2131558533,
      2131558534,
      2131558535
    };

    public static int[] FontFamilyFont = new int[] {
      16844082,
      16844083,
      16844095,
      16844143,
      16844144,
      2131558526,
      2131558536,
      2131558537,
      2131558538,
      2131558677
    };

    public static int FontFamilyFont_android_font = 0;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int FontFamily_fontProviderAuthority = 0;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFallbackQuery = 2;

    public static int FontFamily_fontProviderFetchStrategy = 3;

    public static int FontFamily_fontProviderFetchTimeout = 4;

    public static int FontFamily_fontProviderPackage = 5;

    public static int FontFamily_fontProviderQuery = 6;

    public static int FontFamily_fontProviderSystemFontFamily = 7;

    public static int[] GradientColor = new int[] {
      16843165,
      16843166,
      16843169,
      16843170,
      16843171,
      16843172,
      16843265,
      16843275,
      16844048,
      16844049,
      16844050,
      16844051
    };

    public static int[] GradientColorItem = new int[] {
      16843173,
      16844052
    };

    public static int GradientColorItem_android_color = 0;

    public static int GradientColorItem_android_offset = 1;

    public static int GradientColor_android_centerColor = 7;

    public static int GradientColor_android_centerX = 3;

    public static int GradientColor_android_centerY = 4;

    public static int GradientColor_android_endColor = 1;

    public static int GradientColor_android_endX = 10;

    public static int GradientColor_android_endY = 11;

    public static int GradientColor_android_gradientRadius = 5;

    public static int GradientColor_android_startColor = 0;

    public static int GradientColor_android_startX = 8;

    public static int GradientColor_android_startY = 9;

    public static int GradientColor_android_tileMode = 6;

    public static int GradientColor_android_type = 2;
  }
}
