package com.garvibex.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2130968631;
        public static int ic_launcher_background = 2130968629;
        public static int login_logo = 2130968694;
        public static int login_logo_steering = 2130968695;
        public static int ic_leap_logo = 2130968632;
        public static int ic_launcher_fg_steering = 2130968630;
        public static int ic_key = 2130968628;
        
        public static int ic_nav_car = 2130968642;
        public static int ic_nav_map = 2130968643;
        public static int ic_nav_person = 2130968644;
        public static int ic_playbook = 2130968654;
        public static int ic_health = 2130968626;
        public static int ic_stat_control = 2130968675;
        public static int bg_ownership_desert = 2130968598;
        public static int bg_ownership_city = 2130968597;
        public static int bg_ownership_grassland = 2130968599;
        public static int bg_ownership_mountain = 2130968600;
        public static int bg_ownership_seaside = 2130968601;
        public static int bg_ownership_autumn = 2130968596;
        public static int car_three_quarter = 2130968604;
        public static int car_three_quarter_suv = 2130968605;
        public static int ic_range_ev = 2130968668;
        public static int ic_range_fuel = 2130968669;
        
        public static int pay_qr_wechat = 2130968720;
        public static int pay_qr_alipay = 2130968719;
        
        // Phosphor Icons
        public static int ic_phosphor_key = 2130968648;
        public static int ic_phosphor_lock = 2130968649;
        public static int ic_phosphor_lock_open = 2130968650;
        public static int ic_phosphor_wind = 2130968653;
        public static int ic_phosphor_sun = 2130968651;
        public static int ic_phosphor_fan = 2130968647;
        public static int ic_phosphor_trunk_open = 2130968652;
        public static int ic_phosphor_bell_ringing = 2130968646;

        public static int ic_door_lock = 2130968620;
        public static int ic_ac_fan = 2130968609;
        public static int ic_charge_plug = 2130968617;
        public static int ic_sentry = 2130968671;
        public static int ic_window_vent = 2130968693;
        public static int ic_window_half = 2130968692;
        public static int ic_send_to_car = 2130968670;
        public static int ic_skin = 2130968674;
        public static int ic_shovel = 2130968673;
        public static int ic_barrier = 2130968610;
        public static int ic_charge_station = 2130968618;
        public static int ic_fan_blade = 2130968622;

        public static int ic_settings = 2130968672;
        public static int ic_edit = 2130968621;
        public static int ic_support = 2130968681;
        public static int ic_feedback = 2130968623;
        public static int ic_system_update = 2130968682;
        public static int ic_info = 2130968627;
        public static int ic_privacy = 2130968655;
        public static int ic_disclaimer = 2130968619;
        public static int ic_opensource = 2130968645;
        public static int ic_github = 2130968624;

        // Mod tile icons
        public static int ic_mic = 2130968637;
        public static int ic_mod_tire = 2130968641;
        public static int ic_mod_seat = 2130968640;
        public static int ic_mod_fridge = 2130968638;
        public static int ic_mod_mileage = 2130968639;

        // Quick Control icons
        public static int ic_qc_lock = 2130968660;
        public static int ic_qc_unlock = 2130968666;
        public static int ic_qc_window = 2130968667;
        public static int ic_qc_trunk = 2130968665;
        public static int ic_qc_frunk = 2130968658;
        public static int ic_qc_sunroof = 2130968663;
        public static int ic_qc_sunshade = 2130968664;
        public static int ic_qc_ac = 2130968656;
        public static int ic_qc_preheat = 2130968661;
        public static int ic_qc_horn = 2130968659;
        public static int ic_qc_custom = 2130968657;
        public static int ic_qc_sentry = 2130968662;
        public static int ic_grid = 2130968625;

        // Sunroof and sunshade icons
        public static int ic_sunroof = 2130968676;
        public static int ic_sunroof_open = 2130968678;
        public static int ic_sunroof_close = 2130968677;
        public static int ic_sunshade_open = 2130968680;
        public static int ic_sunshade_close = 2130968679;

        // Avatar presets
        public static int avatar_01 = 2130968576;
        public static int avatar_02 = 2130968577;
        public static int avatar_03 = 2130968578;
        public static int avatar_04 = 2130968579;
        public static int avatar_05 = 2130968580;
        public static int avatar_06 = 2130968581;
        public static int avatar_07 = 2130968582;
        public static int avatar_08 = 2130968583;
        public static int avatar_09 = 2130968584;
        public static int avatar_10 = 2130968585;
        public static int avatar_11 = 2130968586;
        public static int avatar_12 = 2130968587;
        public static int avatar_13 = 2130968588;
        public static int avatar_14 = 2130968589;
        public static int avatar_15 = 2130968590;
        public static int avatar_16 = 2130968591;
        public static int avatar_17 = 2130968592;
        public static int avatar_18 = 2130968593;
        public static int avatar_19 = 2130968594;
        public static int avatar_20 = 2130968595;

        // Widget assets
        public static int widget_bar_ev = 2130968742;
        public static int widget_bar_ev_glass = 2130968743;
        public static int widget_bar_fuel = 2130968744;
        public static int widget_bar_fuel_glass = 2130968745;
        public static int widget_card_dark = 2130968746;
        public static int widget_card_light = 2130968747;
        public static int widget_cell_a = 2130968748;
        public static int widget_cell_a_dark = 2130968749;
        public static int widget_cell_d = 2130968750;
        public static int widget_time_pill = 2130968753;

        public static int widget_d_scrim = 2130968752;
        public static int widget_d_fallback = 2130968751;

        // Widget car art
        public static int car_widget_sedan = 2130968606;
        public static int car_widget_suv = 2130968607;

        // Quick-control tile glyphs
        public static int ic_tile_lock = 2130968686;
        public static int ic_tile_unlock = 2130968689;
        public static int ic_tile_ac = 2130968683;
        public static int ic_tile_window = 2130968690;
        public static int ic_tile_trunk = 2130968688;
        public static int ic_tile_horn = 2130968685;
        public static int ic_tile_sunshade = 2130968687;
        public static int ic_tile_battery_heat = 2130968684;

        // Refresh button glyph
        public static int ic_widget_refresh = 2130968691;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230723;
        public static int ic_launcher_official = 2131230721;
        public static int ic_launcher_official_round = 2131230722;

        private mipmap() {
        }
    }

    public static final class layout {
        // Widget layouts
        public static int widget_a = 2131165204;
        public static int widget_d = 2131165205;
        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131296259;
        public static int widget_description = 2131296408;
        public static int relogin_title = 2131296409;
        public static int relogin_body = 2131296410;
        public static int relogin_confirm = 2131296411;
        public static int relogin_cancel = 2131296412;
        private string() {
        }
    }

    public static final class array {
        public static int car_colors = 2130837504;
        private array() {
        }
    }

    public static final class style {
        public static int PWKPlateInputStyle = 2131361805;
        public static int Theme_GarviBex = 2131361816;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131492866;
        public static int data_extraction_rules = 2131492865;
        public static int backup_rules = 2131492864;
        public static int widget_info = 2131492867;
        private xml() {
        }
    }

    public static final class id {
        // Widget view IDs
        public static int wg_root = 2131034263;
        public static int wg_bg = 2131034237;
        public static int wg_scrim = 2131034264;
        public static int wg_logo = 2131034261;
        public static int wg_title = 2131034267;
        public static int wg_info = 2131034260;
        public static int wg_refresh = 2131034262;
        public static int wg_time = 2131034266;
        public static int wg_car_box = 2131034239;
        public static int wg_car = 2131034238;
        public static int wg_hero = 2131034254;
        public static int wg_status_row = 2131034265;
        public static int wg_act_row = 2131034236;
        public static int wg_ev_icon = 2131034246;
        public static int wg_ev_value = 2131034248;
        public static int wg_fuel_row = 2131034252;
        public static int wg_fuel_icon = 2131034250;
        public static int wg_fuel_value = 2131034253;
        public static int wg_ev_bar = 2131034245;
        public static int wg_ev_pct = 2131034247;
        public static int wg_fuel_bar = 2131034249;
        public static int wg_fuel_pct = 2131034251;
        public static int wg_cell_lock = 2131034242;
        public static int wg_cell_unlock = 2131034244;
        public static int wg_cell_ac = 2131034240;
        public static int wg_cell_trunk = 2131034243;
        public static int wg_cell_horn = 2131034241;
        public static int wg_icon_lock = 2131034257;
        public static int wg_icon_unlock = 2131034259;
        public static int wg_icon_ac = 2131034255;
        public static int wg_icon_trunk = 2131034258;
        public static int wg_icon_horn = 2131034256;
        public static int wg_text_unlock = 2131034268;
        public static int wg_text_lock = 2131034269;
        public static int wg_text_ac = 2131034270;
        public static int wg_text_trunk = 2131034271;
        public static int wg_text_horn = 2131034272;
        private id() {
        }
    }
}
