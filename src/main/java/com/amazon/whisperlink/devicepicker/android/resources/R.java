package com.amazon.whisperlink.devicepicker.android.resources;

public final class R {
  public static final class attr {
    public static final int compactMode = 0x7f0100f1;
    public static final int compactMode_rows = 0x7f0100f2;
    public static final int compactMode_x = 0x7f0100f3;
    public static final int compactMode_y = 0x7f0100f4;
    public static final int multiSelect = 0x7f0100f0;
    public static final int playNowSubTitle = 0x7f0100ef;
    public static final int playNowTitle = 0x7f0100ee;
    public static final int showIconOnPlayNowButton = 0x7f0100ed;
    public static final int showPlayNowButton = 0x7f0100ec;
  }
  public static final class drawable {
    public static final int btn_check_buttonless_off_amazon_dark = 0x7f0200ca;
    public static final int divider_color = 0x7f0200d6;
    public static final int wp_fling_white = 0x7f020185;
    public static final int wp_pull_white = 0x7f020189;
  }
  public static final class id {
    public static final int deviceList = 0x7f0d00a0;
    public static final int divider = 0x7f0d003f;
    public static final int title_text1 = 0x7f0d00a1;
    public static final int title_text2 = 0x7f0d00a2;
  }
  public static final class layout {
    public static final int devicepicker_list = 0x7f03005d;
    public static final int devicepicker_row = 0x7f03005e;
    public static final int devicepicker_title = 0x7f03005f;
  }
  public static final class string {
    public static final int fling_button_content_description = 0x7f0901ec;
    public static final int no_device_label = 0x7f0901e8;
    public static final int play_now_title = 0x7f0901eb;
    public static final int selected = 0x7f0901ed;
    public static final int title_description = 0x7f0901ea;
    public static final int title_text = 0x7f0901e9;
  }
  public static final class style {
    public static final int AppBaseTheme = 0x7f0a00ab;
    public static final int AppTheme = 0x7f0a00ac;
  }
  public static final class styleable {
    public static final int[] WhisperPlayDevicePicker = {0x7f0100ec, 0x7f0100ed, 0x7f0100ee, 0x7f0100ef, 0x7f0100f0, 0x7f0100f1, 0x7f0100f2, 0x7f0100f3, 0x7f0100f4};
    public static final int WhisperPlayDevicePicker_compactMode = 5;
    public static final int WhisperPlayDevicePicker_compactMode_rows = 6;
    public static final int WhisperPlayDevicePicker_compactMode_x = 7;
    public static final int WhisperPlayDevicePicker_compactMode_y = 8;
    public static final int WhisperPlayDevicePicker_multiSelect = 4;
    public static final int WhisperPlayDevicePicker_playNowSubTitle = 3;
    public static final int WhisperPlayDevicePicker_playNowTitle = 2;
    public static final int WhisperPlayDevicePicker_showIconOnPlayNowButton = 1;
    public static final int WhisperPlayDevicePicker_showPlayNowButton = 0;
  }
}
