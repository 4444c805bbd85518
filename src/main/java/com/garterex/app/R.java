package com.garterex.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bg_notification_button_green = 0x7f07004f;
        public static int bg_notification_button_yellow = 0x7f070050;
        public static int ic_map_destino = 0x7f070075;
        public static int ic_map_partida = 0x7f070076;
        public static int ic_platform_99pop = 0x7f07007a;
        public static int ic_platform_ifood = 0x7f07007b;
        public static int ic_platform_indrive = 0x7f07007c;
        public static int ic_platform_keeta = 0x7f07007d;
        public static int ic_platform_lalamove = 0x7f07007e;
        public static int ic_platform_ligacoop = 0x7f07007f;
        public static int ic_platform_particular = 0x7f070080;
        public static int ic_platform_rappi = 0x7f070081;
        public static int ic_platform_uber = 0x7f070082;
        public static int ic_platform_urbanonorte = 0x7f070083;
        public static int launch_background = 0x7f070084;

        private drawable() {}
    }

    public static final class id {
        public static int addresses_slot_1 = 0x7f08003b;
        public static int addresses_slot_2 = 0x7f08003c;
        public static int addresses_slot_3 = 0x7f08003d;
        public static int btn_destino = 0x7f080052;
        public static int btn_destino_slot_1 = 0x7f080053;
        public static int btn_destino_slot_2 = 0x7f080054;
        public static int btn_destino_slot_3 = 0x7f080055;
        public static int btn_partida = 0x7f080056;
        public static int btn_partida_slot_1 = 0x7f080057;
        public static int btn_partida_slot_2 = 0x7f080058;
        public static int btn_partida_slot_3 = 0x7f080059;
        public static int btn_record_action = 0x7f08005a;
        public static int btn_turn_action = 0x7f08005b;
        public static int btn_turn_stop = 0x7f08005c;
        public static int dismiss_slot_1 = 0x7f080070;
        public static int dismiss_slot_2 = 0x7f080071;
        public static int dismiss_slot_3 = 0x7f080072;
        public static int logo_slot_1 = 0x7f080093;
        public static int logo_slot_2 = 0x7f080094;
        public static int logo_slot_3 = 0x7f080095;
        public static int notification_title = 0x7f0800a0;
        public static int platform_logo = 0x7f0800a5;
        public static int slot_1 = 0x7f0800c9;
        public static int slot_2 = 0x7f0800ca;
        public static int slot_3 = 0x7f0800cb;
        public static int text_destino_address = 0x7f0800ec;
        public static int text_destino_slot_1 = 0x7f0800ed;
        public static int text_destino_slot_2 = 0x7f0800ee;
        public static int text_destino_slot_3 = 0x7f0800ef;
        public static int text_partida_address = 0x7f0800f0;
        public static int text_partida_slot_1 = 0x7f0800f1;
        public static int text_partida_slot_2 = 0x7f0800f2;
        public static int text_partida_slot_3 = 0x7f0800f3;
        public static int text_turn_time = 0x7f0800f4;
        public static int text_turn_title = 0x7f0800f5;
        public static int title_slot_1 = 0x7f0800f9;
        public static int title_slot_2 = 0x7f0800fa;
        public static int title_slot_3 = 0x7f0800fb;
        public static int toggle_slot_1 = 0x7f0800fd;
        public static int toggle_slot_2 = 0x7f0800fe;
        public static int toggle_slot_3 = 0x7f0800ff;

        private id() {}
    }

    public static final class layout {
        public static int notification_foreground = 0x7f0b0025;
        public static int notification_foreground_collapsed = 0x7f0b0026;
        public static int notification_offer = 0x7f0b0027;
        public static int notification_offer_collapsed = 0x7f0b0028;
        public static int notification_offer_expanded = 0x7f0b0029;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int launcher_icon = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class raw {
        public static int aceite = 0x7f0d0000;
        public static int boas_vindas = 0x7f0d0001;
        public static int clique = 0x7f0d0002;
        public static int corrida_boa = 0x7f0d0003;
        public static int corrida_ruim = 0x7f0d0004;
        public static int falha = 0x7f0d0005;
        public static int nao_aceito = 0x7f0d0007;
        public static int sucesso = 0x7f0d0008;
        public static int turno = 0x7f0d0009;

        private raw() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f110000;

        private xml() {}
    }

    public static final class string {
        public static int accessibility_service_description = 0x7f0e001b;
        public static int app_name = 0x7f0e001f;
        public static int gcm_defaultSenderId = 0x7f0e0040;
        public static int google_api_key = 0x7f0e0041;
        public static int google_app_id = 0x7f0e0042;
        public static int google_crash_reporting_api_key = 0x7f0e0043;
        public static int google_storage_bucket = 0x7f0e0044;
        public static int project_id = 0x7f0e0047;

        private string() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f0f00a2;
        public static int NormalTheme = 0x7f0f00a3;

        private style() {}
    }
}
