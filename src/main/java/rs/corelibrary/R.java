package rs.corelibrary;

/**
 * Wrapper for the library's resource ids.
 */
public final class R {

    private R() {
        // no-op just to prevent instantiation of the wrapper
    }

    public static final class drawable {
        private drawable() {
            // no-op
        }

        public static final int ic_launcher = 2131034128;
        public static final int custom_nfc = 2131034119;
        public static final int browse = 2131034113;
    }

    public static final class id {
        private id() {
            // no-op
        }

        public static final int lv_extensions = 2131099699;
        public static final int pb_wait = 2131099718;
        public static final int ed_filename = 2131099669;
        public static final int lv_folders = 2131099701;
        public static final int progressBar1 = 2131099719;
    }

    public static final class layout {
        private layout() {
            // no-op
        }

        public static final int main = 2131230727;
        public static final int file_browser = 2131230724;
        public static final int nfc_reading = 2131230729;
        public static final int nfc_reader_dialog = 2131230728;
    }

    public static final class string {
        private string() {
            // no-op
        }

        public static final int printer_driver = 2131427375;
        public static final int app_name = 2131427333;
        public static final int reading_nfc = 2131427379;
        public static final int waiting_nfc = 2131427400;
        public static final int reload = 2131427380;
        public static final int extensions = 2131427349;
    }

    public static final class style {
        private style() {
            // no-op
        }

        public static final int AppBaseTheme = 2131492864;
        public static final int AppTheme = 2131492865;
    }

}
