/*
 * Groups fixed Android resource ids by kind (styles, layouts, views) in nested classes so that
 * code can use them as int constants. The values are plain literals and not references to R, so
 * they do not follow changes to the resources.
 */
package com.melrolor.weblib;

public final class ResourceIds{
        public static final class StyleIds{
                /**
                 * Used as a style resource id; each value in this class is a compile-time constant
                 * that gets inlined where it is used.
                 */
                public static final int    app_start                                  = 2131361810;
                public static final int    base_theme                                 = 2131361811;
                public static final int    gz_dialog_fullscreen                       = 2131361812;
                public static final int    ver_base_theme                             = 2131361792;
        }
        public static final class LayoutIds{
                public static final int    dialog_web                                 = 2130968577;
                public static final int    fragment_load                              = 2130968578;
        }
        public static final class ViewIds{
                public static final int    gz_fl_content                              = 2131492875;
                public static final int    gz_iv_back                                 = 2131492874;
        }
}
