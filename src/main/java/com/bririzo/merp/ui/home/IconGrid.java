/*
 * Maps menu identifiers to the drawable used for each home-grid icon. Each constant carries one
 * identifier, or two where a menu can appear under either name, plus a drawable resource.
 * getDrawableInt compares the given string against both names of every constant, ignoring case,
 * and returns DEFAULT's drawable when nothing matches.
 */
package com.bririzo.merp.ui.home;

import com.bririzo.merp.R;

public enum IconGrid {
    ACCOUNTING          ("account.menu_finance", R.drawable.ic_menu_accounting2),
    MARKETING           ("base.marketing_menu", R.drawable.ic_menu_marketing),
    ASSOCIATION         ("base.menu_association", R.drawable.ic_menu_association),
    SALES               ("base.menu_base_partner", "sales_team.menu_base_partner", R.drawable.ic_menu_sales2),
    PROJECT             ("base.menu_main_pm", "project.menu_main_pm", R.drawable.ic_menu_project),
    SETTINGS            ("base.menu_administration", R.drawable.ic_menu_settings),
    MANUFACTURING       ("base.menu_mrp_root", R.drawable.ic_menu_manufacturing),
    PURCHASES           ("base.menu_purchase_root", "purchase.menu_purchase_root", R.drawable.ic_menu_purchases),
    REPORTING           ("base.menu_reporting", "base.menu_board_root", R.drawable.ic_menu_dashboards),
    FLEET               ("fleet.menu_root", R.drawable.ic_menu_fleet),
    HUMAN_RESOURCES     ("hr.menu_hr_root", R.drawable.ic_menu_badge),
    KNOWLEDGE           ("knowledge.menu_document", R.drawable.ic_menu_knowledge),
    LUNCH               ("lunch.menu_lunch", R.drawable.ic_menu_lunch),
    MESSAGING           ("mail.mail_feeds_main", "mail.mail_channel_menu_root_chat", R.drawable.ic_menu_messaging),
    POINTS_OF_SALE      ("point_of_sale.menu_point_root", R.drawable.ic_menu_pointofsale),
    STOCK               ("stock.menu_stock_root", R.drawable.ic_menu_warehouse2),
    WEBSITE             ("website.menu_website", R.drawable.ic_menu_site),
    DEFAULT             ("", R.drawable.ic_menu_module);

    private final String module;
    private final int drawablePath;
    /**
     * Set only by the three-argument constructor; constants built with two arguments keep the
     * initializer.
     */
    private String moduleNew = "";

    IconGrid(String module, int drawablePath) {
        this.module = module;
        this.drawablePath = drawablePath;
    }
    IconGrid(String module, String module_new, int drawablePath) {
        this.module = module;
        this.moduleNew = module_new;
        this.drawablePath = drawablePath;
    }

    private String module() { return module; }
    private String moduleNew() { return moduleNew; }

    private int drawablePath() { return drawablePath; }

    /**
     * Scans every constant without stopping, so if several constants matched, the last in
     * declaration order would win. For example, "HR.MENU_HR_ROOT" matches HUMAN_RESOURCES despite
     * the case and gives ic_menu_badge, and "sales_team.menu_base_partner" matches SALES through
     * its second name. A null argument matches nothing, since equalsIgnoreCase(null) is false, so
     * it gives DEFAULT's drawable.
     */
    public static int getDrawableInt(String s) {
        int drawableInt = DEFAULT.drawablePath();

        for (IconGrid i : IconGrid.values()) {
            if(i.module().equalsIgnoreCase(s) || i.moduleNew().equalsIgnoreCase(s)) {
                drawableInt = i.drawablePath();
            }
        }

        return drawableInt;
    }

}
