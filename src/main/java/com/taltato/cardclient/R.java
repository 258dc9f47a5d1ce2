package com.taltato.cardclient;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int alarmType = 2130968616;
        public static final int cardFeatures = 2130968737;
        public static final int cardMaxHeight = 2130968740;
        public static final int cardMaxWidth = 2130968741;
        public static final int cardMinHeight = 2130968742;
        public static final int cardMinWidth = 2130968743;
        public static final int cardName = 2130968744;
        public static final int cardWidgetType = 2130968748;
        public static final int cellHeight = 2130968749;
        public static final int cellWidth = 2130968750;
        public static final int configure = 2130968868;
        public static final int groupIcon = 2130969126;
        public static final int groupId = 2130969127;
        public static final int groupName = 2130969128;
        public static final int initLayout = 2130969179;
        public static final int minSdk = 2130969412;
        public static final int multiPreviewDesc = 2130969448;
        public static final int multiPreviewRes = 2130969449;
        public static final int multiPreviewSizes = 2130969450;
        public static final int previewImage = 2130969536;
        public static final int previewImageDesc = 2130969537;
        public static final int resizeMode = 2130969562;

        private attr() {
        }
    }

    public static final class id {
        public static final int all = 2131361891;
        public static final int both = 2131361941;
        public static final int normal = 2131362431;

        private id() {
        }
    }

    public static final class string {
        public static final int whitelist_callers = 2131822535;

        private string() {
        }
    }

    public static final class styleable {
        public static final int CardInfo_alarmType = 0;
        public static final int CardInfo_cardFeatures = 1;
        public static final int CardInfo_cardMaxHeight = 2;
        public static final int CardInfo_cardMaxWidth = 3;
        public static final int CardInfo_cardMinHeight = 4;
        public static final int CardInfo_cardMinWidth = 5;
        public static final int CardInfo_cardName = 6;
        public static final int CardInfo_cardWidgetType = 7;
        public static final int CardInfo_cellHeight = 8;
        public static final int CardInfo_cellWidth = 9;
        public static final int CardInfo_configure = 10;
        public static final int CardInfo_groupIcon = 11;
        public static final int CardInfo_groupId = 12;
        public static final int CardInfo_groupName = 13;
        public static final int CardInfo_initLayout = 14;
        public static final int CardInfo_minSdk = 15;
        public static final int CardInfo_multiPreviewDesc = 16;
        public static final int CardInfo_multiPreviewRes = 17;
        public static final int CardInfo_multiPreviewSizes = 18;
        public static final int CardInfo_previewImage = 19;
        public static final int CardInfo_previewImageDesc = 20;
        public static final int CardInfo_resizeMode = 21;
        public static final int[] CardInfo = new int[]{2130968616, 2130968737, 2130968740, 2130968741, 2130968742,
                2130968743, 2130968744, 2130968748, 2130968749, 2130968750, 2130968868, 2130969126, 2130969127,
                2130969128, 2130969179, 2130969412, 2130969448, 2130969449, 2130969450, 2130969536, 2130969537,
                2130969562};

        private styleable() {
        }
    }

    public static final class xml {
        public static final int ntwidget_fileprovider = 2132017156;

        private xml() {
        }
    }
}
