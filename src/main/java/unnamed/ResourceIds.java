/*
 * Groups fixed integer Android resource ids by kind in nested static holder classes; nothing here
 * computes or changes them.
 */
package unnamed;

/**
 * Resource ids used by the Mixpanel notification views.
*/
public final class ResourceIds {
    /**
     * Each constant is a compile-time constant, so callers inline its value; a changed value takes
     * effect only once dependent classes are recompiled.
     */
    public static final class Layout {
        public static final int com_mixpanel_android_activity_notification_full = 2131361826;
        public static final int com_mixpanel_android_activity_notification_mini = 2131361827;
    }

    public static final class Anim {
        public static final int com_mixpanel_android_fade_in = 2130771982;
        public static final int com_mixpanel_android_fade_out = 2130771983;
    }

    public static final class Drawable {
        /**
         * Written in hex while its neighbours are decimal; both notations give plain int values.
         */
        public static final int com_mixpanel_android_slide_down = 0x7f020000;
    }

    /**
     * The nine prefixed ids run consecutively, from 2131230801 to 2131230809; the group below is
     * not contiguous.
     */
    public static final class Id {
        public static final int com_mixpanel_android_button_exit_wrapper = 2131230801;
        public static final int com_mixpanel_android_image_close = 2131230802;
        public static final int com_mixpanel_android_notification_bottom_wrapper = 2131230803;
        public static final int com_mixpanel_android_notification_button = 2131230804;
        public static final int com_mixpanel_android_notification_gradient = 2131230805;
        public static final int com_mixpanel_android_notification_image = 2131230806;
        public static final int com_mixpanel_android_notification_second_button = 2131230807;
        public static final int com_mixpanel_android_notification_subtext = 2131230808;
        public static final int com_mixpanel_android_notification_title = 2131230809;

        /**
         * These ids lack the prefix of the group above and share this class only by kind.
         */
        public static final int adjust_height = 2131230754;
        public static final int adjust_width = 2131230755;
        public static final int auto = 2131230761;
        public static final int dark = 2131230841;
        public static final int icon_only = 2131230882;
        public static final int light = 2131230891;
        public static final int none = 2131230954;
        public static final int standard = 2131231029;
        public static final int wide = 2131231070;
    }
}
