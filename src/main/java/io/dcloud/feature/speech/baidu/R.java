package io.dcloud.feature.speech.baidu;

public final class R {

    public static final class drawable {
        public static int browser_voice_dialog_content_bg = 2131165269;
        public static int default_ptr_rotate = 2131165415;
        public static int voice_dialog_voice_icon = 2131165511;

        private drawable() {
        }
    }

    public static final class id {
        public static int voiceDialogContent = 2131231209;
        public static int voiceDialogRootView = 2131231210;
        public static int voiceDialogTitle = 2131231211;
        public static int voiceToTextAnimationIV = 2131231212;
        public static int voiceToTextAnimationLayout = 2131231213;

        private id() {
        }
    }

    public static final class layout {
        public static int speech_dialog = 2131427427;

        private layout() {
        }
    }

    private R() {
    }

    public static final class string {
        public static int dcloud_feature_speech_baidu_error_appkey_message_format = 2131689656;
        public static int dcloud_feature_speech_baidu_error_appkey_not_match = 2131689657;
        public static int dcloud_feature_speech_baidu_error_no_audio_voice_assistant_get = 2131689658;
        public static int dcloud_feature_speech_baidu_error_no_network = 2131689659;
        public static int dcloud_feature_speech_baidu_exception_distinguish = 2131689660;
        public static int dcloud_feature_speech_baidu_exception_distinguish_engine_idle = 2131689661;
        public static int dcloud_feature_speech_baidu_exception_long_voice_distinguish_done = 2131689662;
        public static int dcloud_feature_speech_baidu_exception_not_call_release = 2131689663;
        public static int dcloud_feature_speech_baidu_fixmessage_check_appid_appkey_again = 2131689664;
        public static int dcloud_feature_speech_baidu_msg_asset_check_done = 2131689665;
        public static int dcloud_feature_speech_baidu_msg_asset_file_loss = 2131689666;
        public static int dcloud_feature_speech_baidu_msg_asset_file_loss_fix = 2131689667;
        public static int dcloud_feature_speech_baidu_msg_file_path_check_done = 2131689668;
        public static int dcloud_feature_speech_baidu_msg_file_path_not_exist = 2131689669;
        public static int dcloud_feature_speech_baidu_msg_file_path_not_exist_fix = 2131689670;
        public static int dcloud_feature_speech_baidu_msg_listening_now = 2131689671;
        public static int dcloud_feature_speech_baidu_msg_param_error_format = 2131689673;
        public static int dcloud_feature_speech_baidu_msg_param_error_format_fix = 2131689674;
        public static int dcloud_feature_speech_baidu_msg_param_error_format_fix_two = 2131689675;
        public static int dcloud_feature_speech_baidu_msg_res_check_done = 2131689676;
        public static int dcloud_feature_speech_baidu_msg_res_file_loss = 2131689677;
        public static int dcloud_feature_speech_baidu_msg_res_file_loss_fix = 2131689678;
        public static int dcloud_feature_speech_baidu_sb_text_check_again = 2131689679;
        public static int dcloud_feature_speech_baidu_sb_text_error = 2131689680;
        public static int dcloud_feature_speech_baidu_sb_text_fix_method = 2131689681;
        public static int dcloud_feature_speech_baidu_sb_text_no_error_report = 2131689682;
        public static int dcloud_feature_speech_baidu_sb_text_success_no_error = 2131689683;
        public static int dcloud_feature_speech_baidu_sdk_fix_message_step = 2131689684;
        public static int dcloud_feature_speech_baidu_text_appid_empty = 2131689685;
        public static int dcloud_feature_speech_baidu_text_appid_fill = 2131689686;
        public static int dcloud_feature_speech_baidu_text_appkey_empty = 2131689687;
        public static int dcloud_feature_speech_baidu_text_appkey_fill = 2131689688;
        public static int dcloud_feature_speech_baidu_text_check_android_permission = 2131689689;
        public static int dcloud_feature_speech_baidu_text_check_android_so = 2131689690;
        public static int dcloud_feature_speech_baidu_text_check_appid_appkey = 2131689691;
        public static int dcloud_feature_speech_baidu_text_check_package_name = 2131689692;
        public static int dcloud_feature_speech_baidu_text_copy_permission_from_manifest = 2131689693;
        public static int dcloud_feature_speech_baidu_text_jni_dir = 2131689694;
        public static int dcloud_feature_speech_baidu_text_jni_error_msg_one = 2131689695;
        public static int dcloud_feature_speech_baidu_text_jni_error_msg_three = 2131689696;
        public static int dcloud_feature_speech_baidu_text_jni_error_msg_two = 2131689697;
        public static int dcloud_feature_speech_baidu_text_jni_fix_message = 2131689698;
        public static int dcloud_feature_speech_baidu_text_loss_permission = 2131689699;
        public static int dcloud_feature_speech_baidu_text_recognition = 2131689700;
        public static int dcloud_feature_speech_baidu_text_secretkey_empty = 2131689701;
        public static int dcloud_feature_speech_baidu_text_secretkey_fill = 2131689702;
        public static int dcloud_feature_speech_baidu_text_vertify_offline_bsg = 2131689703;
        public static int dcloud_feature_speech_baidu_text_vertify_out_audio = 2131689704;

        private string() {
        }
    }
}
