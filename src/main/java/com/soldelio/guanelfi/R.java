package com.soldelio.guanelfi;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static int black = 0x7f050021;

        public static int purple_200 = 0x7f05005b;

        public static int purple_500 = 0x7f05005c;

        public static int purple_700 = 0x7f05005d;

        public static int teal_200 = 0x7f05006a;

        public static int teal_700 = 0x7f05006b;

        public static int white = 0x7f050070;
    }

    public static final class drawable {
        private drawable() {}

        public static int background_image = 0x7f070054;

        public static int background_image1 = 0x7f070055;

        public static int background_image3 = 0x7f070056;

        public static int background_image31 = 0x7f070057;

        public static int enemy_ship = 0x7f070073;

        public static int enemy_ship1 = 0x7f070074;

        public static int explosion = 0x7f070075;

        public static int explosion1 = 0x7f070076;

        public static int flipped_futuristic_spaceship_3 = 0x7f070077;

        public static int flipped_futuristic_spaceship_31 = 0x7f070078;

        public static int flipped_futuristic_spaceship_8 = 0x7f070079;

        public static int hermosoespacio = 0x7f07007c;

        public static int ic_help = 0x7f070083;

        public static int ic_launcher_background = 0x7f070084;

        public static int ic_launcher_foreground = 0x7f070085;

        public static int ic_settings = 0x7f070086;

        public static int ic_sound_off = 0x7f070087;

        public static int ic_sound_on = 0x7f070088;

        public static int icon = 0x7f070089;

        public static int level13_background = 0x7f07008a;

        public static int level13_boss = 0x7f07008b;

        public static int level13_enemy_bullet = 0x7f07008c;

        public static int level13_enemy_new = 0x7f07008d;

        public static int level13_enemy_normal = 0x7f07008e;

        public static int level13_enemy_special = 0x7f07008f;

        public static int level13_enemy_spiral = 0x7f070090;

        public static int level13_enemy_zigzag = 0x7f070091;

        public static int level13_life = 0x7f070092;

        public static int level13_missile = 0x7f070093;

        public static int level13_player = 0x7f070094;

        public static int level13_prize = 0x7f070095;

        public static int level13_shield = 0x7f070096;

        public static int level14_background = 0x7f070097;

        public static int level14_boss = 0x7f070098;

        public static int level14_enemy_bullet = 0x7f070099;

        public static int level14_enemy_new = 0x7f07009a;

        public static int level14_enemy_normal = 0x7f07009b;

        public static int level14_enemy_special = 0x7f07009c;

        public static int level14_enemy_spiral = 0x7f07009d;

        public static int level14_enemy_zigzag = 0x7f07009e;

        public static int level14_life = 0x7f07009f;

        public static int level14_missile = 0x7f0700a0;

        public static int level14_player = 0x7f0700a1;

        public static int level14_prize = 0x7f0700a2;

        public static int level14_shield = 0x7f0700a3;

        public static int level15_background = 0x7f0700a4;

        public static int level15_boss = 0x7f0700a5;

        public static int level15_enemy_bullet = 0x7f0700a6;

        public static int level15_enemy_new = 0x7f0700a7;

        public static int level15_enemy_normal = 0x7f0700a8;

        public static int level15_enemy_special = 0x7f0700a9;

        public static int level15_enemy_spiral = 0x7f0700aa;

        public static int level15_enemy_zigzag = 0x7f0700ab;

        public static int level15_life = 0x7f0700ac;

        public static int level15_missile = 0x7f0700ad;

        public static int level15_player = 0x7f0700ae;

        public static int level15_prize = 0x7f0700af;

        public static int level15_shield = 0x7f0700b0;

        public static int madre10 = 0x7f0700b1;

        public static int madre11 = 0x7f0700b2;

        public static int madre5 = 0x7f0700b3;

        public static int madre6 = 0x7f0700b4;

        public static int madre7 = 0x7f0700b5;

        public static int madre8 = 0x7f0700b6;

        public static int madre9 = 0x7f0700b7;

        public static int misil10 = 0x7f0700b8;

        public static int misil_6 = 0x7f0700b9;

        public static int misil_6_madre = 0x7f0700ba;

        public static int misil_7_player = 0x7f0700bb;

        public static int misil_9 = 0x7f0700bc;

        public static int mother_bullet = 0x7f0700bd;

        public static int mothership = 0x7f0700be;

        public static int mothership1 = 0x7f0700bf;

        public static int mundo10 = 0x7f0700c0;

        public static int mundo11 = 0x7f0700c1;

        public static int mundo12 = 0x7f0700c2;

        public static int mundo13 = 0x7f0700c3;

        public static int mundo14 = 0x7f0700c4;

        public static int mundo15 = 0x7f0700c5;

        public static int mundo16 = 0x7f0700c6;

        public static int mundo3 = 0x7f0700c7;

        public static int mundo3_0 = 0x7f0700c8;

        public static int mundo5 = 0x7f0700c9;

        public static int mundo6 = 0x7f0700ca;

        public static int mundo7 = 0x7f0700cb;

        public static int mundo8 = 0x7f0700cc;

        public static int mundo9 = 0x7f0700cd;

        public static int mundop = 0x7f0700ce;

        public static int player7 = 0x7f0700de;

        public static int player9 = 0x7f0700df;

        public static int player_ship = 0x7f0700e0;

        public static int player_ship1 = 0x7f0700e1;

        public static int prize = 0x7f0700e2;

        public static int shield_item = 0x7f0700e3;

        public static int space_view = 0x7f0700e4;

        public static int vida = 0x7f0700e8;

        public static int vida1 = 0x7f0700e9;

        public static int villain_image = 0x7f0700ea;

        public static int villain_image1 = 0x7f0700eb;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_foreground = 0x7f0c0001;

        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class raw {
        private raw() {}

        public static int defeat_sound = 0x7f0d0000;

        public static int explosion_final_sound = 0x7f0d0001;

        public static int explosion_sound = 0x7f0d0002;

        public static int mother_shot = 0x7f0d0003;

        public static int player_shot = 0x7f0d0004;

        public static int victory_song = 0x7f0d0005;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_Guanelfi = 0x7f0f010f;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f110000;

        public static int data_extraction_rules = 0x7f110001;
    }
}
