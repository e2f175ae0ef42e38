package com.bririzo.merp.orm.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One server menu item stored for a user account. The tree is kept through the parent column;
 * the submenu list is filled by MenuDao when items are read and is not a column itself.
 */
@DatabaseTable(tableName = "menu")
public class MenuEntity extends BaseEntity {
    public static final String FIELD_ERP_ID = "erp_id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_SEQUENCE = "sequence";
    public static final String FIELD_ICON_ID = "icon_id";
    public static final String FIELD_ICON_MODULE = "icon_module";
    public static final String FIELD_WEB_ICON = "web_icon";
    public static final String FIELD_PARENT = "parent_id";
    public static final String FIELD_USER = "user";

    /**
     * Id of the menu record on the server, handed to the menu action call.
     */
    @DatabaseField(columnName = FIELD_ERP_ID)
    private Integer mErpId;

    @DatabaseField(columnName = FIELD_NAME)
    private String mName;

    @DatabaseField(columnName = FIELD_SEQUENCE)
    private int mSequence;

    /**
     * Key of the menu icon in the bitmap cache; also the record id the icon image is read from.
     */
    @DatabaseField(columnName = FIELD_ICON_ID)
    private String mIconId;

    /**
     * External id of the menu (for example "sales_team.menu_base_partner"), mapped to a bundled
     * drawable by IconGrid.
     */
    @DatabaseField(columnName = FIELD_ICON_MODULE)
    private String mIconModule;

    @DatabaseField(columnName = FIELD_WEB_ICON)
    private String mWebIcon;

    /**
     * Only the parent's id is loaded; null for root items.
     */
    @DatabaseField(columnName = FIELD_PARENT, foreign = true)
    private MenuEntity mParent;

    @DatabaseField(columnName = FIELD_USER, foreign = true)
    private UserAccountEntity mUser;

    private Collection<MenuEntity> mSubmenuList = new ArrayList<>();

    /**
     * ORMLite needs a no-argument constructor to build rows from query results.
     */
    public MenuEntity() {
    }

    public MenuEntity(Integer erpId, String name, int sequence, String iconId, String iconModule,
                      String webIcon, MenuEntity parent) {
        mErpId = erpId;
        mName = name;
        mSequence = sequence;
        mIconId = iconId;
        mIconModule = iconModule;
        mWebIcon = webIcon;
        mParent = parent;
    }

    public Integer getErpId() {
        return mErpId;
    }

    public void setErpId(Integer erpId) {
        mErpId = erpId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getSequence() {
        return mSequence;
    }

    public void setSequence(int sequence) {
        mSequence = sequence;
    }

    public String getIconId() {
        return mIconId;
    }

    public void setIconId(String iconId) {
        mIconId = iconId;
    }

    public String getIconModule() {
        return mIconModule;
    }

    public void setIconModule(String iconModule) {
        mIconModule = iconModule;
    }

    public String getWebIcon() {
        return mWebIcon;
    }

    public void setWebIcon(String webIcon) {
        mWebIcon = webIcon;
    }

    public MenuEntity getParent() {
        return mParent;
    }

    public void setParent(MenuEntity parent) {
        mParent = parent;
    }

    public UserAccountEntity getUser() {
        return mUser;
    }

    public void setUser(UserAccountEntity user) {
        mUser = user;
    }

    /**
     * Direct children, in server order. Never null.
     */
    public Collection<MenuEntity> getSubmenuList() {
        return mSubmenuList;
    }

    public void setSubmenuItemsList(Collection<MenuEntity> submenuList) {
        mSubmenuList = submenuList != null ? submenuList : new ArrayList<MenuEntity>();
    }

    @Override
    public String toString() {
        return "MenuEntity(id=" + getId() + ", erp_id=" + mErpId + ", name=" + mName + ")";
    }
}
