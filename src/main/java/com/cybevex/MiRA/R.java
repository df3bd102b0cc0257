package com.cybevex.MiRA;

public final class R
{
    
    private R() {}
    
    public static final class color
    {
        public static int cdv_splashscreen_background = 2131099689;
        public static int ic_launcher_background = 2131099713;
        private color() {}
    }
    public static final class drawable
    {
        public static int ic_cdv_splashscreen = 2131230831;
        public static int ic_launcher_background = 2131230832;
        private drawable() {}
    }
    public static final class mipmap
    {
        public static int ic_launcher = 2131623936;
        private mipmap() {}
    }
    public static final class string
    {
        public static int activity_name = 2131755035;
        public static int app_name = 2131755037;
        public static int default_web_client_id = 2131755087;
        public static int firebase_database_url = 2131755089;
        public static int gcm_defaultSenderId = 2131755090;
        public static int google_api_key = 2131755091;
        public static int google_app_id = 2131755092;
        public static int google_crash_reporting_api_key = 2131755093;
        public static int google_storage_bucket = 2131755094;
        public static int launcher_name = 2131755102;
        public static int project_id = 2131755176;
        private string() {}
    }
    public static final class style
    {
        public static int Theme_App_SplashScreen = 2131820803;
        private style() {}
    }
    public static final class xml
    {
        public static int camera_provider_paths = 2131951616;
        public static int cdv_core_file_provider_paths = 2131951617;
        public static int config = 2131951618;
        public static int opener_paths = 2131951619;
        public static int sharing_paths = 2131951621;
        private xml() {}
    }
}
