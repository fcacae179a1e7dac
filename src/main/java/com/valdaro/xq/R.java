package com.valdaro.xq;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230840;
        public static int ic_launcher_foreground = 2131230841;
        public static int ic_launcher_nandu_background = 2131230842;
        public static int ic_launcher_nandu_foreground = 2131230843;
        public static int logo_nandu_icono = 2131230844;
        public static int logo_nandu_texto = 2131230845;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689504;
        public static int default_web_client_id = 2131689537;
        public static int gcm_defaultSenderId = 2131689550;
        public static int google_api_key = 2131689554;
        public static int google_app_id = 2131689555;
        public static int google_crash_reporting_api_key = 2131689556;
        public static int google_storage_bucket = 2131689557;
        public static int project_id = 2131689628;

        private string() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int foto_perfil_paths = 2131886082;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_XQGestionAcademica = 2131755280;

        private style() {
        }
    }
}
