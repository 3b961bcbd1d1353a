package com.renmetro.client;

public final class R {
    private R() {}

    public static final class color {
        public static int mobile2009_launcher_background = 0x7f010000;

        private color() {}
    }

    public static final class drawable {
        public static int hud_icon_boot = 0x7f020000;
        public static int hud_icon_pickup = 0x7f020001;
        public static int hud_icon_sword = 0x7f020002;
        public static int hud_joystick_base = 0x7f020003;
        public static int hud_joystick_knob = 0x7f020004;
        public static int hud_slot_base = 0x7f020005;
        public static int mobile2009_hud_icons = 0x7f020006;
        public static int mobile2009_launcher_foreground = 0x7f020007;
        public static int patch_background = 0x7f020008;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;

        private mipmap() {}
    }
}
