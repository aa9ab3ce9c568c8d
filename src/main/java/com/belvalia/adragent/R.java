package com.belvalia.adragent;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int connect=0x7f020000;
        public static final int disconnect=0x7f020001;
    }
    public static final class id {
        public static final int imgConnectState=0x7f090001;
        public static final int lblDeviceNum=0x7f090002;
        public static final int lblSendVal=0x7f090003;
        public static final int mainview=0x7f090000;
        public static final int textVerTitle=0x7f090004;
        public static final int textVersion=0x7f090005;
    }
    public static final class layout {
        public static final int activity_main=0x7f040000;
    }
    public static final class menu {
        public static final int menu_main=0x7f080000;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }
    public static final class string {
        public static final int Version=0x7f050000;
        public static final int app_name=0x7f050001;
        public static final int device_connected=0x7f050002;
        public static final int device_disconnected=0x7f050003;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
    }

    
}
