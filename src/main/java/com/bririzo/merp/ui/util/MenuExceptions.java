/*
 * Returns false for three exact menu names and true for any other name.
 */
package com.bririzo.merp.ui.util;

public class MenuExceptions {
    public static boolean checkMenuExeptions(String menuName) {
        switch (menuName) {
            case "Point of Sale":
            case "Discuss":
            case "Website":
                return false;
            default:
                return true;
        }
    }
}
