package com.bririzo.merp.remote.dto.response.v6.model;

import java.util.ArrayList;

/**
 * The reply of /web/session/get_lang_list (6.x): the installed languages as [code, name] pairs,
 * e.g. [["en_US", "English"], ["fr_FR", "French"]].
 */
public class Languages extends ArrayList<ArrayList<String>> {
}
