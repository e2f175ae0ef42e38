package com.bririzo.merp.ui.util;

/**
 * A fragment that wants to handle the back key before its host activity does. Hosts find it under
 * the tag {@link #TAG_BACK_LISTENER}.
 */
public interface BackListenerFragment {

    /**
     * Tag under which hosts add the fragment so they can find it again on back presses.
     */
    String TAG_BACK_LISTENER = "com.bririzo.merp.ui.util.BackListenerFragment#TAG_BACK_LISTENER";

    /**
     * @return true when the fragment handled the back press and the host must do nothing more.
     */
    boolean onBackPressed();
}
