package com.bririzo.merp.orm;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.bririzo.merp.orm.dao.SaasDao;
import com.bririzo.merp.orm.entity.SaasEntity;
import com.bririzo.merp.orm.entity.TranslationEntity;
import com.bririzo.merp.orm.entity.UserAccountEntity;
import com.bririzo.merp.remote.dto.response.model.Translation;
import com.bririzo.merp.util.ErpPreference;

import java.util.List;

/**
 * Static access to the stored accounts and the data kept per account (SaaS instances, menus,
 * translations). The active account is the one whose UUID is the active-user hash preference; it
 * is cached until that hash changes or an account is stored or deleted.
 */
public final class UserService {
    private static UserAccountEntity sActiveUser;
    private static String sActiveUserHash;

    private UserService() {
    }

    private static DatabaseHelper helper(Context context) {
        return OpenHelperManager.getHelper(context.getApplicationContext() != null
                ? context.getApplicationContext() : context, DatabaseHelper.class);
    }

    /**
     * The active account, or null when no account is active (or context is null).
     */
    public static synchronized UserAccountEntity getUserAccount(Context context) {
        if (context == null) {
            return null;
        }
        String hash = ErpPreference.getActiveUserHash(context);
        if (hash == null || hash.isEmpty()) {
            sActiveUser = null;
            sActiveUserHash = null;
            return null;
        }
        if (sActiveUser == null || !hash.equals(sActiveUserHash)) {
            sActiveUser = helper(context).getUserAccountDao().getActiveUser(hash);
            sActiveUserHash = sActiveUser != null ? hash : null;
        }
        return sActiveUser;
    }

    /**
     * Stores a login. An account already stored for the same server, database and login keeps its
     * UUID and gets the new password. The active-user hash is not changed here.
     *
     * @return the stored account, or null when it could not be stored
     */
    public static synchronized UserAccountEntity storeUserAccount(Context context, String serverUri, String database,
                                                                  String userName, String password) {
        UserAccountEntity stored = helper(context).getUserAccountDao()
                .storeUser(new UserAccountEntity(serverUri, database, userName, password, null));
        invalidate();
        return stored;
    }

    /**
     * Deletes an account with its SaaS instances, menus and translations.
     */
    public static synchronized void deleteUserAccount(Context context, UserAccountEntity account) {
        if (account == null) {
            return;
        }
        DatabaseHelper helper = helper(context);
        SaasDao saasDao = helper.getSaasDao();
        List<SaasEntity> instances = saasDao.findSaasInstances(account);
        saasDao.deleteInstances(instances.toArray(new SaasEntity[0]));
        helper.getMenuDao().deleteUserMenus(account);
        try {
            helper.getTranslationsDao().delete(helper.getTranslationsDao().queryForEq(TranslationEntity.FIELD_USER, account));
        } catch (Exception e) {
            Log.e("mERP", "Unable to delete translations of " + account, e);
        }
        helper.getUserAccountDao().deleteUser(account);
        invalidate();
    }

    /**
     * Stores a SaaS instance, or returns the stored one that matches it (host, database, client
     * id and account).
     */
    public static SaasEntity storeSaasInstance(Context context, SaasEntity instance) {
        return helper(context).getSaasDao().storeSaas(instance);
    }

    /**
     * Stores the server's language settings for the active account and this locale, replacing
     * what was stored for them. Nothing is stored when no account is active.
     */
    public static void storeTranslation(Context context, String locale, Translation translation) {
        UserAccountEntity user = getUserAccount(context);
        if (user == null || translation == null) {
            Log.w("mERP", "Translation not stored: no active user");
            return;
        }
        TranslationEntity entity = new TranslationEntity(locale, translation);
        entity.setUser(user);
        helper(context).getTranslationsDao().createTranslation(entity);
    }

    /**
     * The stored language settings of the active account for this locale, or null.
     */
    public static TranslationEntity getUserTranslation(Context context, String locale) {
        UserAccountEntity user = getUserAccount(context);
        if (user == null) {
            return null;
        }
        return helper(context).getTranslationsDao().getUserTranslation(user, locale);
    }

    private static void invalidate() {
        sActiveUser = null;
        sActiveUserHash = null;
    }
}
