package com.pedro.library;

public final class R {
    private R() {}

    public static final class attr {
        public static int aspectRatioMode = 2130903087;
        public static int isFlipHorizontal = 2130903210;
        public static int isFlipVertical = 2130903211;

        private attr() {}
    }

    public static final class styleable {
        public static int[] OpenGlView = {2130903087, 2130903210, 2130903211};
        public static int OpenGlView_aspectRatioMode = 0;
        public static int OpenGlView_isFlipHorizontal = 1;
        public static int OpenGlView_isFlipVertical = 2;

        private styleable() {}
    }

    public static final class id {
        public static int adjust = 2131230780;
        public static int fill = 2131230826;
        public static int none = 2131230865;

        private id() {}
    }
}
