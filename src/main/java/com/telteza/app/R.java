package com.telteza.app;

public final class R {
    private R() {}

    public static final class anim {
        public static int sheet_in = 0x7f010019;
        public static int sheet_out = 0x7f01001a;

        private anim() {}
    }

    public static final class color {
        public static int bg = 0x7f060021;
        public static int black = 0x7f060022;
        public static int brand = 0x7f060023;
        public static int brand_dark = 0x7f060024;
        public static int brand_soft = 0x7f060025;
        public static int divider = 0x7f060036;
        public static int surface = 0x7f060061;
        public static int surface2 = 0x7f060062;
        public static int text = 0x7f060069;
        public static int text_dim = 0x7f06006a;
        public static int text_mute = 0x7f06006b;

        private color() {}
    }

    public static final class drawable {
        public static int bg_badge = 0x7f080056;
        public static int bg_banner_scrim = 0x7f080057;
        public static int bg_card = 0x7f080058;
        public static int bg_chip = 0x7f080059;
        public static int bg_chip_on = 0x7f08005a;
        public static int bg_dot = 0x7f08005b;
        public static int bg_dot_on = 0x7f08005c;
        public static int bg_duration = 0x7f08005d;
        public static int bg_earth = 0x7f08005e;
        public static int bg_glass_dark = 0x7f08005f;
        public static int bg_input = 0x7f080060;
        public static int bg_nav_pill = 0x7f080061;
        public static int bg_search_pill = 0x7f080062;
        public static int bg_splash = 0x7f080063;
        public static int bg_top_scrim = 0x7f080064;
        public static int ic_article = 0x7f0800be;
        public static int ic_back = 0x7f0800bf;
        public static int ic_back_white = 0x7f0800c0;
        public static int ic_cast = 0x7f0800c1;
        public static int ic_fullscreen = 0x7f0800c2;
        public static int ic_home = 0x7f0800c3;
        public static int ic_play = 0x7f0800c4;
        public static int ic_search = 0x7f0800c5;
        public static int ic_video = 0x7f0800c6;
        public static int splash_logo = 0x7f0800d3;
        public static int splash_mascot = 0x7f0800d4;
        public static int splash_popcorn = 0x7f0800d5;
        public static int splash_ui = 0x7f0800d6;

        private drawable() {}
    }

    public static final class id {
        public static int actor = 0x7f0a0043;
        public static int artLabel = 0x7f0a004e;
        public static int attachBox = 0x7f0a0051;
        public static int bannerBox = 0x7f0a0056;
        public static int bannerDots = 0x7f0a0057;
        public static int bannerImg = 0x7f0a0058;
        public static int bannerTags = 0x7f0a0059;
        public static int bannerTitle = 0x7f0a005a;
        public static int barTitle = 0x7f0a005b;
        public static int btnBack = 0x7f0a0067;
        public static int btnCast = 0x7f0a0068;
        public static int btnClose = 0x7f0a0069;
        public static int btnExpand = 0x7f0a006a;
        public static int btnFull = 0x7f0a006b;
        public static int btnIntro = 0x7f0a006c;
        public static int btnNext = 0x7f0a006d;
        public static int btnPlay = 0x7f0a006e;
        public static int btnPrev = 0x7f0a006f;
        public static int btnRankBack = 0x7f0a0070;
        public static int btnSearch = 0x7f0a0071;
        public static int btnSource = 0x7f0a0072;
        public static int card = 0x7f0a0077;
        public static int carouselBox = 0x7f0a0078;
        public static int carouselDots = 0x7f0a0079;
        public static int carouselImg = 0x7f0a007a;
        public static int carouselTitle = 0x7f0a007b;
        public static int chips = 0x7f0a0084;
        public static int content = 0x7f0a008a;
        public static int cover = 0x7f0a008e;
        public static int desc = 0x7f0a0098;
        public static int empty = 0x7f0a00ad;
        public static int epChips = 0x7f0a00b0;
        public static int epName = 0x7f0a00b1;
        public static int epScroll = 0x7f0a00b2;
        public static int filterRows = 0x7f0a00e8;
        public static int filterScroll = 0x7f0a00e9;
        public static int guessTitle = 0x7f0a00f8;
        public static int heroBadge = 0x7f0a00f9;
        public static int heroCard = 0x7f0a00fa;
        public static int heroImg = 0x7f0a00fb;
        public static int heroMeta = 0x7f0a00fc;
        public static int heroPlay = 0x7f0a00fd;
        public static int heroTitle = 0x7f0a00fe;
        public static int hotArea = 0x7f0a0103;
        public static int hotLoading = 0x7f0a0104;
        public static int hotWords = 0x7f0a0105;
        public static int input = 0x7f0a010f;
        public static int loadSpin = 0x7f0a011e;
        public static int loadText = 0x7f0a011f;
        public static int loading = 0x7f0a0120;
        public static int meta = 0x7f0a0126;
        public static int name = 0x7f0a012a;
        public static int navArt = 0x7f0a012b;
        public static int navArtText = 0x7f0a012c;
        public static int navHome = 0x7f0a012d;
        public static int navHomeText = 0x7f0a012e;
        public static int navMovie = 0x7f0a012f;
        public static int navMovieText = 0x7f0a0130;
        public static int navPill = 0x7f0a0131;
        public static int navShort = 0x7f0a0132;
        public static int navShortText = 0x7f0a0133;
        public static int pager = 0x7f0a0144;
        public static int player = 0x7f0a014b;
        public static int playerBox = 0x7f0a014c;
        public static int poster = 0x7f0a0150;
        public static int rankChips = 0x7f0a0154;
        public static int rankFeatured = 0x7f0a0155;
        public static int rankGrid = 0x7f0a0156;
        public static int rankList = 0x7f0a0157;
        public static int refresh = 0x7f0a015a;
        public static int relatedHero = 0x7f0a015b;
        public static int relatedHeroImg = 0x7f0a015c;
        public static int relatedHeroTitle = 0x7f0a015d;
        public static int relatedTitle = 0x7f0a015e;
        public static int remarks = 0x7f0a015f;
        public static int resultLabel = 0x7f0a0160;
        public static int rv = 0x7f0a0165;
        public static int rvArt = 0x7f0a0166;
        public static int rvArtGrid = 0x7f0a0167;
        public static int rvEpisodes = 0x7f0a0168;
        public static int rvGuess = 0x7f0a0169;
        public static int rvHot = 0x7f0a016a;
        public static int rvRelated = 0x7f0a016b;
        public static int rvResult = 0x7f0a016c;
        public static int rvSheetEpisodes = 0x7f0a016d;
        public static int rvSheetRelated = 0x7f0a016e;
        public static int rvToday = 0x7f0a016f;
        public static int scroll = 0x7f0a0172;
        public static int secGuess = 0x7f0a0180;
        public static int secHero = 0x7f0a0181;
        public static int secHot = 0x7f0a0182;
        public static int secRand = 0x7f0a0183;
        public static int secToday = 0x7f0a0184;
        public static int secWf = 0x7f0a0185;
        public static int sectionMore = 0x7f0a0186;
        public static int sectionTitle = 0x7f0a0187;
        public static int sheetDesc = 0x7f0a018b;
        public static int sheetTitle = 0x7f0a018c;
        public static int splashImg = 0x7f0a0197;
        public static int splashProgress = 0x7f0a0198;
        public static int splashRoot = 0x7f0a0199;
        public static int tabBackToFilter = 0x7f0a01af;
        public static int tabFilter = 0x7f0a01b0;
        public static int tabRank = 0x7f0a01b2;
        public static int tags = 0x7f0a01c0;
        public static int tip = 0x7f0a01c7;
        public static int title = 0x7f0a01c8;
        public static int videoLoading = 0x7f0a01d6;
        public static int wfColA = 0x7f0a01df;
        public static int wfColB = 0x7f0a01e0;
        public static int wfLoading = 0x7f0a01e1;

        private id() {}
    }

    public static final class layout {
        public static int activity_article_detail = 0x7f0d001c;
        public static int activity_article_list = 0x7f0d001d;
        public static int activity_filter = 0x7f0d001e;
        public static int activity_main = 0x7f0d001f;
        public static int activity_movie_detail = 0x7f0d0020;
        public static int activity_movie_list = 0x7f0d0021;
        public static int activity_player = 0x7f0d0022;
        public static int activity_search = 0x7f0d0023;
        public static int activity_short_video = 0x7f0d0024;
        public static int activity_splash = 0x7f0d0025;
        public static int item_article = 0x7f0d0031;
        public static int item_article_cell = 0x7f0d0032;
        public static int item_episode = 0x7f0d0033;
        public static int item_hero_card = 0x7f0d0034;
        public static int item_movie = 0x7f0d0035;
        public static int item_movie_tall = 0x7f0d0036;
        public static int item_movie_wide = 0x7f0d0037;
        public static int item_short_page = 0x7f0d0038;
        public static int item_waterfall_article = 0x7f0d0039;
        public static int sheet_short = 0x7f0d004c;
        public static int view_bottom_nav = 0x7f0d004e;
        public static int view_section_header = 0x7f0d004f;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_maskable = 0x7f0e0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001b;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f110005;
        public static int PlayerTheme = 0x7f1100d0;
        public static int SheetAnim = 0x7f1100e2;
        public static int SplashTheme = 0x7f1100e3;

        private style() {}
    }
}
