package com.taltato.cardwidget;

public final class R {

    private R() {}

    public static final class anim {
        public static final int page_indicator_fade_out;

        private anim() {}

        static {
            page_indicator_fade_out = 2130772008;
        }
    }

    public static final class attr {
        public static final int aodPermissionDrawable;
        public static final int chargingDrawable;
        public static final int containerCornerRadius;
        public static final int goalNotReachedShape; 
        public static final int rawCount;
         
        public static final int columnCount;

        public static final int progress;
        public static final int isSupportAod;
        public static final int guideNotifAuth;
        public static final int animBatteryEnter;
        public static final int animBatteryExit;
        public static final int animChargingEnter;
        public static final int animChargingExit;
        public static final int animDeviceEnter;
        public static final int animDeviceExit;
        public static final int powerSaveDrawable;
        public static final int clockFormat12Hour;
        public static final int clockFormat24Hour;
        public static final int containerUiType;
        public static final int cornersRadius;
        public static final int batteryLevelTvColor;
        public static final int commonTextColor;
        public static final int openMusicTip;
        public static final int isAod;
        public static final int lowBatteryLevelColor;
        public static final int normalLevelColor;
        public static final int aod_dial;
        public static final int aod_hand_hour;
        public static final int aod_hand_minute;
        public static final int aod_timeZone;
        public static final int clockTimeZone;
        public static final int currentDayColor;
        public static final int goalNotReachedColor;
        public static final int permissionBgDrawable;
        public static final int permissionStr;
        public static final int permissionTvColor;
        public static final int currentDayShape;
        public static final int goalReachedColor;
        public static final int goalReachedShape;
        public static final int dotAppearBegin;
        public static final int dotDefaultColor;
        public static final int dotFadeDelay;
        public static final int dotFadeDots;
        public static final int dotMargin;
        public static final int dotOrientation;
        public static final int dotRadius;
        public static final int dotSelectColor;
        public static final int sevenDayAverageDes;
        public static final int totalTodayDes;
        public static final int walkingAnimRes;
        public static final int weeklyDesColor;
        public static final int maxProgress;
        public static final int noDataDes;
        public static final int noPermissionDes;
        public static final int rightDotColor;
        public static final int human;

        // CompassView
        public static final int animDuration;
        public static final int arrow;
        public static final int arrowNorth;
        public static final int compassBg;
        public static final int directionAll;
        public static final int directionEast;
        public static final int directionNorth;
        public static final int directionSouth;
        public static final int directionWest;

        public static final int progressColor;
        public static final int leftCircleColor;
        public static final int reachGoalAnimRes;
        public static final int trackColor;
        public static final int react_delay;

        private attr() {}

        static {
            animBatteryEnter = 2130968629;
            animBatteryExit = 2130968630;
            animChargingEnter = 2130968631;
            animChargingExit = 2130968632;
            animDeviceEnter = 2130968633;
            animDeviceExit = 2130968634;
            animDuration = 2130968635;
            aodPermissionDrawable = 2130968639;
            aod_dial = 2130968640;
            aod_hand_hour = 2130968641;
            aod_hand_minute = 2130968642;
            aod_timeZone = 2130968643;
            arrow = 2130968647;
            arrowNorth = 2130968650;
            batteryLevelTvColor = 2130968685;
            chargingDrawable = 2130968754;
            clockFormat12Hour = 2130968797;
            clockFormat24Hour = 2130968798;
            clockTimeZone = 2130968802;
            columnCount = 2130968864;
            commonTextColor = 2130968866;
            compassBg = 2130968867;
            containerCornerRadius = 2130968875;
            containerUiType = 2130968876;
            cornersRadius = 2130968912;
            currentDayColor = 2130968920;
            currentDayShape = 2130968921;
            directionAll = 2130968953;
            directionEast = 2130968954;
            directionNorth = 2130968955;
            directionSouth = 2130968956;
            directionWest = 2130968957;
            dotAppearBegin = 2130968968;
            dotDefaultColor = 2130968969;
            dotFadeDelay = 2130968970;
            dotFadeDots = 2130968971;
            dotMargin = 2130968972;
            dotOrientation = 2130968973;
            dotRadius = 2130968974;
            dotSelectColor = 2130968975;
            goalNotReachedColor = 2130969122;
            goalNotReachedShape = 2130969123;
            goalReachedColor = 2130969124;
            goalReachedShape = 2130969125;
            guideNotifAuth = 2130969129;
            human = 2130969152;
            isAod = 2130969187;
            isSupportAod = 2130969193;
            leftCircleColor = 2130969304;
            lowBatteryLevelColor = 2130969351;
            maxProgress = 2130969401;
            noDataDes = 2130969462;
            noPermissionDes = 2130969463;
            normalLevelColor = 2130969464;
            openMusicTip = 2130969474;
            permissionBgDrawable = 2130969503;
            permissionStr = 2130969504;
            permissionTvColor = 2130969505;
            powerSaveDrawable = 2130969520;
            progress = 2130969539;
            progressColor = 2130969542;
            rawCount = 2130969553;
            reachGoalAnimRes = 2130969554;
            react_delay = 2130969555;
            rightDotColor = 2130969564;
            sevenDayAverageDes = 2130969592;
            totalTodayDes = 2130969817;
            trackColor = 2130969822;
            walkingAnimRes = 2130969853;
            weeklyDesColor = 2130969860;
        }
    }

    public static final class color {
        public static final int color_album_artist_text;
        public static final int color_album_small_cover_bg;
        public static final int color_album_small_cover_icon;
        public static final int color_album_text_cover_end;
        public static final int color_album_text_cover_start;
        public static final int color_app_icon_default;
        public static final int color_media_album_icon_default;
        public static final int color_media_container_bg;
        public static final int color_media_initial_music_cover_bg;
        public static final int color_media_initial_music_cover_icon;
        public static final int color_media_initial_play_bg;
        public static final int page_indicator_selected_color;
        public static final int page_indicator_default_color;
        public static final int pedometer_walking_circle_color;
        public static final int color_media_page_indicator_default;
        public static final int color_media_page_indicator_selected;
        public static final int color_media_switch_icon;
        public static final int color_media_switch_icon_bg;
        public static final int color_music_progress_bar;
        public static final int color_music_progress_bar_bg;
        public static final int color_music_waveform_default;
        public static final int color_play_pause_cover_bg;
        public static final int color_play_small_icon;
        public static final int color_play_small_icon_bg;
        public static final int color_text_enable_authorize_tips;

        private color() {}

        static {
            color_album_artist_text = 2131099727;
            color_album_small_cover_bg = 2131099728;
            color_album_small_cover_icon = 2131099729;
            color_album_text_cover_end = 2131099730;
            color_album_text_cover_start = 2131099731;
            color_app_icon_default = 2131099732;
            color_media_album_icon_default = 2131099733;
            color_media_container_bg = 2131099734;
            color_media_initial_music_cover_bg = 2131099735;
            color_media_initial_music_cover_icon = 2131099736;
            color_media_initial_play_bg = 2131099737;
            color_media_page_indicator_default = 2131099738;
            color_media_page_indicator_selected = 2131099739;
            color_media_switch_icon = 2131099740;
            color_media_switch_icon_bg = 2131099741;
            color_music_progress_bar = 2131099742;
            color_music_progress_bar_bg = 2131099743;
            color_music_waveform_default = 2131099744;
            color_play_pause_cover_bg = 2131099745;
            color_play_small_icon = 2131099746;
            color_play_small_icon_bg = 2131099747;
            color_text_enable_authorize_tips = 2131099748;
            page_indicator_default_color = 2131100338;
            page_indicator_selected_color = 2131100339;
            pedometer_walking_circle_color = 2131100340;
        }
    }

    public static final class drawable {
        public static final int album_cover_small_icon;
        public static final int anim_human_walking;
        public static final int color_media_container_bg;
        public static final int color_media_second_item_bg;
        public static final int ic_human_walking_1;
        public static final int ic_human_walking_2;
        public static final int ic_human_walking_3;
        public static final int ic_human_walking_4;
        public static final int media_initial_music_cover;
        public static final int media_initial_play_cover;
        public static final int media_initial_play_icon;
        public static final int media_play_next_icon;
        public static final int media_play_previous_icon;
        public static final int media_player_page_view_bg;
        public static final int music_album_cover_icon_default;
        public static final int music_cover_default;
        public static final int music_first_item_pause_icon;
        public static final int music_first_item_play_icon;
        public static final int music_pause_small_icon;
        public static final int music_play_small_icon;
        public static final int music_progressbar;

        private drawable() {}

        static {
            album_cover_small_icon = 2131230867;
            anim_human_walking = 2131230868;
            color_media_container_bg = 2131231084;
            color_media_second_item_bg = 2131231085;
            ic_human_walking_1 = 2131231341;
            ic_human_walking_2 = 2131231342;
            ic_human_walking_3 = 2131231343;
            ic_human_walking_4 = 2131231344;
            media_initial_music_cover = 2131231729;
            media_initial_play_cover = 2131231730;
            media_initial_play_icon = 2131231731;
            media_play_next_icon = 2131231732;
            media_play_previous_icon = 2131231733;
            media_player_page_view_bg = 2131231734;
            music_album_cover_icon_default = 2131231751;
            music_cover_default = 2131231752;
            music_first_item_pause_icon = 2131231753;
            music_first_item_play_icon = 2131231754;
            music_pause_small_icon = 2131231755;
            music_play_small_icon = 2131231756;
            music_progressbar = 2131231757;
        }
    }

    public static final class id {
        public static final int rv_battery_cell;
        public static final int layout_battery_aod_permission;
        public static final int layout_battery_permission;
        public static final int iv_battery_aod_permission;
        public static final int iv_battery_permission;
        public static final int iv_battery_device;
        public static final int iv_battery_indicator;
        public static final int tv_battery_permission;
        public static final int battery_container;

          public static final int ll_today_steps;
        public static final int ll_seven_day_average_steps;
        public static final int today_steps_des_txt;
        public static final int today_steps_value_txt;
        public static final int today_steps_reach_percent_txt;
        public static final int seven_day_average_des_txt;
        public static final int seven_day_average_value_txt;
        public static final int seven_day_average_reach_percent_txt;
        public static final int human_view;
        public static final int walking_bg_view;  
        public static final int abnormal_txt;
        public static final int iv_directions;
        public static final int iv_arrow;
 
        public static final int media_player_album_view;
        public static final int music_album_cover_default;
        public static final int second_music_app_icon;
        public static final int artist_album_name;
        public static final int music_name;
        public static final int music_position_bar;
        public static final int music_album_cover_state_0;
        public static final int music_album_cover_state_1;
        public static final int startup_cover;
        public static final int authorize_guide_cover;
        public static final int music_album_small_icon;
        public static final int music_name_layout;
        public static final int music_album_small_icon_layout;
        public static final int music_waveform;
        public static final int play_pause_cover;
        public static final int play_pause_icon;
        public static final int play_pause_cover_layout;
        public static final int music_default_icon;
        public static final int media_player_viewpager2;
        public static final int media_player_pager_view;
        public static final int media_player_indicator;
        public static final int media_play_previous_icon;
        public static final int media_play_next_icon;
        public static final int pedometer_anim_iv;
        public static final int pedometer_page_indicator;
        public static final int pedometer_calendar;
        public static final int pedometer_viewpager;

        public static final int horizontal;
        public static final int normal;
        public static final int vertical;
        public static final int tv_battery_level;
        public static final int battery_view;
        public static final int battery_small_view;
        public static final int battery_view_top_left;
        public static final int battery_view_top_right;
        public static final int battery_view_bottom_left;
        public static final int battery_view_bottom_right;
        public static final int iv_battery_level;
        public static final int tv_today_percent;
        public static final int pedometer_container;
        public static final int circle;
        public static final int rectangle;
        public static final int ring;
        public static final int dot;
        public static final int aod;

        private id() {}

        static {
            abnormal_txt = 2131361825;
            artist_album_name = 2131361900;
            authorize_guide_cover = 2131361907;
            rv_battery_cell = 2131362576;
            layout_battery_aod_permission = 2131362267;
            layout_battery_permission = 2131362268;
            iv_battery_aod_permission = 2131362256;
            iv_battery_permission = 2131362260;
            iv_battery_device = 2131362257;
            iv_battery_indicator = 2131362258;
            tv_battery_permission = 2131362791;
            battery_container = 2131361916;  

            battery_small_view = 2131361917;
            battery_view = 2131361918;
            battery_view_bottom_left = 2131361919;
            battery_view_bottom_right = 2131361920;
            battery_view_top_left = 2131361921;
            battery_view_top_right = 2131361922;

            ll_seven_day_average_steps = 2131362285;
            ll_today_steps = 2131362286;
            today_steps_des_txt = 2131362764;
            today_steps_value_txt = 2131362766;
            today_steps_reach_percent_txt = 2131362765;
            seven_day_average_des_txt = 2131362620;
            seven_day_average_value_txt = 2131362622;
            seven_day_average_reach_percent_txt = 2131362621;
            human_view = 2131362223;
            walking_bg_view = 2131362835;   
            iv_directions = 2131362261;
            iv_arrow = 2131362255;

            media_player_album_view = 2131362326;
            music_album_cover_default = 2131362411;
            music_album_cover_state_0 = 2131362412;
            music_album_cover_state_1 = 2131362413;
            music_album_small_icon = 2131362414;
            music_name = 2131362417;
            music_position_bar = 2131362419;
            music_waveform = 2131362420;
            play_pause_cover = 2131362485;
            play_pause_icon = 2131362487;
            play_pause_cover_layout = 2131362486;
            second_music_app_icon = 2131362603;
            startup_cover = 2131362671;
            music_album_small_icon_layout = 2131362415;
            music_name_layout = 2131362418;
            music_default_icon = 2131362416;
            media_player_viewpager2 = 2131362329;
            media_player_pager_view = 2131362328;
            media_player_indicator = 2131362327;
            media_play_previous_icon = 2131362325;
            media_play_next_icon = 2131362324;
            pedometer_anim_iv = 2131362471;
            pedometer_page_indicator = 2131362474;
            pedometer_viewpager = 2131362475;
            pedometer_calendar = 2131362472;

            horizontal = 2131362221;
            normal = 2131362431;
            vertical = 2131362813;
            tv_battery_level = 2131362790;
            iv_battery_level = 2131362259;
            tv_today_percent = 2131362799;

            pedometer_container = 2131362473;
            circle = 2131362032;
            rectangle = 2131362530;
            ring = 2131362561;
            dot = 2131362097;
            aod = 2131361896;
         }
    }

    public static final class layout {
        public static final int battery_small_container;
        public static final int mediaplayer_widget_container;
        public static final int battery_cell;
        public static final int battery_container;
        public static final int pedometer_container;
        public static final int pedometer_digital;
        public static final int pedometer_walking;
        public static final int compass;
        public static final int mediaplayer_first_item;
        public static final int mediaplayer_second_item;
        public static final int pedometer_calendar;

        private layout() {}

        static {
            battery_cell = 2131558432;
            battery_container = 2131558433;
            battery_small_container = 2131558434;
            compass = 2131558472;
            mediaplayer_first_item = 2131558527;
            mediaplayer_second_item = 2131558528;
            mediaplayer_widget_container = 2131558529;
            pedometer_calendar = 2131558592;
            pedometer_container = 2131558593;
            pedometer_digital = 2131558594;
            pedometer_walking = 2131558595;
        }
    }

    public static final class raw {
        public static final int music_enter_initial_state_dark;
        public static final int music_enter_initial_state_light;
        public static final int music_waveform_pause_dark;
        public static final int music_waveform_pause_light;
        public static final int music_waveform_play_dark;
        public static final int music_waveform_play_light;

        private raw() {}

        static {
            music_enter_initial_state_dark = 2131755016;
            music_enter_initial_state_light = 2131755017;
            music_waveform_pause_dark = 2131755018;
            music_waveform_pause_light = 2131755019;
            music_waveform_play_dark = 2131755020;
            music_waveform_play_light = 2131755021;
        }
    }

    public static final class string {
        public static final int battery_content_desc;
        private string() {}
        static {
            battery_content_desc = 2131820659;
        }
    }
    public static final class style {
        public static final int BatteryLevelTextStyle;
        public static final int MediaProgressBar;

        private style() {}

        static {
            BatteryLevelTextStyle = 2131886350;
            MediaProgressBar = 2131886384;
        }
    }
    public static final class styleable {
        public static final int[] BatteryContainerView;
        public static final int[] CompassView;
        public static final int[] MediaPlayerContainerView;
        public static final int[] NTPageIndicatorDot;
        public static final int[] NTSeekBar;
        public static final int[] NTTextClock;
        public static final int[] AodAnalogClock;
        public static final int[] PointsProgressView;
        public static final int[] RoundCornersFrameLayout;
        public static final int[] PedometerContainer;
        // PedometerContainer
        public static final int PedometerContainer_commonTextColor;
        public static final int PedometerContainer_containerUiType;
        public static final int PedometerContainer_currentDayColor;
        public static final int PedometerContainer_currentDayShape;
        public static final int PedometerContainer_goalNotReachedColor;
        public static final int PedometerContainer_goalNotReachedShape;
        public static final int PedometerContainer_goalReachedColor;
        public static final int PedometerContainer_goalReachedShape;
        public static final int PedometerContainer_human;
        public static final int PedometerContainer_isSupportAod;
        public static final int PedometerContainer_leftCircleColor;
        public static final int PedometerContainer_noDataDes;
        public static final int PedometerContainer_noPermissionDes;
        public static final int PedometerContainer_reachGoalAnimRes;
        public static final int PedometerContainer_rightDotColor;
        public static final int PedometerContainer_sevenDayAverageDes;
        public static final int PedometerContainer_totalTodayDes;
        public static final int PedometerContainer_walkingAnimRes;
        public static final int PedometerContainer_weeklyDesColor;

        // AodAnalogClock
        public static final int AodAnalogClock_aod_dial;
        public static final int AodAnalogClock_aod_hand_hour;
        public static final int AodAnalogClock_aod_hand_minute;
        public static final int AodAnalogClock_aod_timeZone;
        // PointsProgressView
        public static final int PointsProgressView_columnCount;
        public static final int PointsProgressView_maxProgress;
        public static final int PointsProgressView_progress;
        public static final int PointsProgressView_progressColor;
        public static final int PointsProgressView_rawCount;
        public static final int PointsProgressView_trackColor;

        // BatteryContainerView
        public static final int BatteryContainerView_animBatteryEnter;
        public static final int BatteryContainerView_animBatteryExit;
        public static final int BatteryContainerView_animChargingEnter;
        public static final int BatteryContainerView_animChargingExit;
        public static final int BatteryContainerView_animDeviceEnter;
        public static final int BatteryContainerView_animDeviceExit;
        public static final int BatteryContainerView_aodPermissionDrawable;
        public static final int BatteryContainerView_chargingDrawable;
        public static final int BatteryContainerView_powerSaveDrawable;
        public static final int BatteryContainerView_batteryLevelTvColor;

        public static final int BatteryContainerView_isAod;
        public static final int BatteryContainerView_lowBatteryLevelColor;
        public static final int BatteryContainerView_normalLevelColor;
        public static final int BatteryContainerView_permissionBgDrawable;
        public static final int BatteryContainerView_permissionStr;
        public static final int BatteryContainerView_permissionTvColor;

        // CompassView
        public static final int CompassView_animDuration;
        public static final int CompassView_arrow;
        public static final int CompassView_arrowNorth;
        public static final int CompassView_compassBg;
        public static final int CompassView_directionAll;
        public static final int CompassView_directionEast;
        public static final int CompassView_directionNorth;
        public static final int CompassView_directionSouth;
        public static final int CompassView_directionWest;

        // MediaPlayerContainerView
        public static final int MediaPlayerContainerView_containerCornerRadius;
        public static final int MediaPlayerContainerView_guideNotifAuth;
        public static final int MediaPlayerContainerView_openMusicTip;

        // NTPageIndicatorDot
        public static final int NTPageIndicatorDot_dotAppearBegin;
        public static final int NTPageIndicatorDot_dotDefaultColor;
        public static final int NTPageIndicatorDot_dotFadeDelay;
        public static final int NTPageIndicatorDot_dotFadeDots;
        public static final int NTPageIndicatorDot_dotMargin;
        public static final int NTPageIndicatorDot_dotOrientation;
        public static final int NTPageIndicatorDot_dotRadius;
        public static final int NTPageIndicatorDot_dotSelectColor;

        // NTSeekBar
        public static final int NTSeekBar_react_delay;

        // NTTextClock
        public static final int NTTextClock_clockFormat12Hour;
        public static final int NTTextClock_clockFormat24Hour;
        public static final int NTTextClock_clockTimeZone;

        // RoundCornersFrameLayout
        public static final int RoundCornersFrameLayout_cornersRadius;

        private styleable() {}

        static {
            // AodAnalogClock: aod_dial, aod_hand_hour, aod_hand_minute, aod_timeZone
            AodAnalogClock = new int[]{
                    2130968640,
                    2130968641,
                    2130968642,
                    2130968643
            };
            AodAnalogClock_aod_dial = 0;
            AodAnalogClock_aod_hand_hour = 1;
            AodAnalogClock_aod_hand_minute = 2;
            AodAnalogClock_aod_timeZone = 3;

            // PointsProgressView: columnCount, maxProgress, progress, progressColor, rawCount, trackColor
            PointsProgressView = new int[]{
                    2130968864,
                    2130969401,
                    2130969539,
                    2130969542,
                    2130969553,
                    2130969822
            };

            PointsProgressView_columnCount = 0;
            PointsProgressView_maxProgress = 1;
            PointsProgressView_progress = 2;
            PointsProgressView_progressColor = 3;
            PointsProgressView_rawCount = 4;
            PointsProgressView_trackColor = 5;

            // BatteryContainerView
            BatteryContainerView = new int[]{
                    2130968629,  // animBatteryEnter
                    2130968630,  // animBatteryExit
                    2130968631,  // animChargingEnter
                    2130968632,  // animChargingExit
                    2130968633,  // animDeviceEnter
                    2130968634,  // animDeviceExit
                    2130968639,  // aodPermissionDrawable
                    2130968685,  // batteryLevelTvColor
                    2130968754,  // chargingDrawable
                    2130969187,  // isAod
                    2130969351,  // lowBatteryLevelColor
                    2130969464,  // normalLevelColor
                    2130969503,  // permissionBgDrawable
                    2130969504,  // permissionStr
                    2130969505,  // permissionTvColor
                    2130969520   // powerSaveDrawable
            };

            // BatteryContainerView 属性索引 - 动画效果
            BatteryContainerView_animBatteryEnter = 0;
            BatteryContainerView_animBatteryExit = 1;
            BatteryContainerView_animChargingEnter = 2;
            BatteryContainerView_animChargingExit = 3;
            BatteryContainerView_animDeviceEnter = 4;
            BatteryContainerView_animDeviceExit = 5;

            // BatteryContainerView 属性索引 - 设备图标和权限
            BatteryContainerView_aodPermissionDrawable = 6;
            BatteryContainerView_chargingDrawable = 8;
            BatteryContainerView_powerSaveDrawable = 15;

            // BatteryContainerView 属性索引 - 文字颜色
            BatteryContainerView_batteryLevelTvColor = 7;

            // BatteryContainerView 属性索引 - 状态和配置
            BatteryContainerView_isAod = 9;
            BatteryContainerView_lowBatteryLevelColor = 10;
            BatteryContainerView_normalLevelColor = 11;
            BatteryContainerView_permissionBgDrawable = 12;
            BatteryContainerView_permissionStr = 13;
            BatteryContainerView_permissionTvColor = 14;


            // CompassView: animDuration, arrow, arrowNorth, compassBg, directionAll, directionEast, directionNorth, directionSouth, directionWest
            CompassView = new int[]{
                    2130968635,  // animDuration
                    2130968647,  // arrow
                    2130968650,  // arrowNorth
                    2130968867,  // compassBg
                    2130968953,  // directionAll
                    2130968954,  // directionEast
                    2130968955,  // directionNorth
                    2130968956,  // directionSouth
                    2130968957   // directionWest
            };
            CompassView_animDuration = 0;
            CompassView_arrow = 1;
            CompassView_arrowNorth = 2;
            CompassView_compassBg = 3;
            CompassView_directionAll = 4;
            CompassView_directionEast = 5;
            CompassView_directionNorth = 6;
            CompassView_directionSouth = 7;
            CompassView_directionWest = 8;

            // MediaPlayerContainerView: containerCornerRadius, guideNotifAuth, openMusicTip
            MediaPlayerContainerView = new int[]{
                    2130968875,
                    2130969129,
                    2130969474
            };
            MediaPlayerContainerView_containerCornerRadius = 0;
            MediaPlayerContainerView_guideNotifAuth = 1;
            MediaPlayerContainerView_openMusicTip = 2;

            // NTPageIndicatorDot: dotAppearBegin, dotDefaultColor, dotFadeDelay, dotFadeDots, dotMargin, dotOrientation, dotRadius, dotSelectColor
            NTPageIndicatorDot = new int[]{
                    2130968968,
                    2130968969,
                    2130968970,
                    2130968971,
                    2130968972,
                    2130968973,
                    2130968974,
                    2130968975
            };
            NTPageIndicatorDot_dotAppearBegin = 0;
            NTPageIndicatorDot_dotDefaultColor = 1;
            NTPageIndicatorDot_dotFadeDelay = 2;
            NTPageIndicatorDot_dotFadeDots = 3;
            NTPageIndicatorDot_dotMargin = 4;
            NTPageIndicatorDot_dotOrientation = 5;
            NTPageIndicatorDot_dotRadius = 6;
            NTPageIndicatorDot_dotSelectColor = 7;

            // NTSeekBar: react_delay
            NTSeekBar = new int[]{
                    2130969555
            };
            NTSeekBar_react_delay = 0;

            // NTTextClock: clockFormat12Hour, clockFormat24Hour, clockTimeZone
            NTTextClock = new int[]{
                    2130968797,
                    2130968798,
                    2130968802
            };
            NTTextClock_clockFormat12Hour = 0;
            NTTextClock_clockFormat24Hour = 1;
            NTTextClock_clockTimeZone = 2;

            // PedometerContainer: commonTextColor, containerUiType, currentDayColor, currentDayShape, goalNotReachedColor,
            // goalNotReachedShape, goalReachedColor, goalReachedShape, human, isSupportAod,
            // leftCircleColor, noDataDes, noPermissionDes, reachGoalAnimRes,
            // rightDotColor, sevenDayAverageDes, totalTodayDes, walkingAnimRes, weeklyDesColor
            PedometerContainer = new int[]{
                    2130968866, // commonTextColor
                    2130968876, // containerUiType
                    2130968920, // currentDayColor
                    2130968921, // currentDayShape
                    2130969122, // goalNotReachedColor
                    2130969123, // goalNotReachedShape
                    2130969124, // goalReachedColor
                    2130969125, // goalReachedShape
                    2130969152, // human
                    2130969193, // isSupportAod
                    2130969304, // leftCircleColor
                    2130969462, // noDataDes
                    2130969463, // noPermissionDes
                    2130969554, // reachGoalAnimRes
                    2130969564, // rightDotColor
                    2130969592, // sevenDayAverageDes
                    2130969817, // totalTodayDes
                    2130969853, // walkingAnimRes
                    2130969860  // weeklyDesColor
            };

            // 索引常量（按字母顺序）
            PedometerContainer_commonTextColor = 0;
            PedometerContainer_containerUiType = 1;
            PedometerContainer_currentDayColor = 2;
            PedometerContainer_currentDayShape = 3;
            PedometerContainer_goalNotReachedColor = 4;
            PedometerContainer_goalNotReachedShape = 5;
            PedometerContainer_goalReachedColor = 6;
            PedometerContainer_goalReachedShape = 7;
            PedometerContainer_human = 8;
            PedometerContainer_isSupportAod = 9;
            PedometerContainer_leftCircleColor = 10;
            PedometerContainer_noDataDes = 11;
            PedometerContainer_noPermissionDes = 12;
            PedometerContainer_reachGoalAnimRes = 13;
            PedometerContainer_rightDotColor = 14;
            PedometerContainer_sevenDayAverageDes = 15;
            PedometerContainer_totalTodayDes = 16;
            PedometerContainer_walkingAnimRes = 17;
            PedometerContainer_weeklyDesColor = 18;

            // RoundCornersFrameLayout: cornersRadius
            RoundCornersFrameLayout = new int[]{
                    2130968912
            };
            RoundCornersFrameLayout_cornersRadius = 0;
        }
    }
}
