/*
 * Creates and upgrades the SQLite schema through OrmLite and hands out DAOs over the helper's
 * connection source. onCreate creates every table in TABLES and then seeds the built-in sync
 * models, while onUpgrade only repeats the create-if-missing pass. Each DAO is built on its first
 * request under the helper's lock and kept until close drops all of them, so a getter called after
 * close builds a new one.
 */
package com.bririzo.merp.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.bririzo.merp.R;
import com.bririzo.merp.orm.dao.LookupFieldsDao;
import com.bririzo.merp.orm.dao.MenuDao;
import com.bririzo.merp.orm.dao.SaasDao;
import com.bririzo.merp.orm.dao.SaasDaoImpl;
import com.bririzo.merp.orm.dao.SyncCalendarSettingsDao;
import com.bririzo.merp.orm.dao.SyncFieldDao;
import com.bririzo.merp.orm.dao.SyncFieldDaoImpl;
import com.bririzo.merp.orm.dao.SyncModelDao;
import com.bririzo.merp.orm.dao.SyncModelDaoImpl;
import com.bririzo.merp.orm.dao.TranslationsDao;
import com.bririzo.merp.orm.dao.TranslationsDaoImpl;
import com.bririzo.merp.orm.dao.UserAccountDao;
import com.bririzo.merp.orm.entity.LookupField;
import com.bririzo.merp.orm.entity.MenuEntity;
import com.bririzo.merp.orm.entity.SaasEntity;
import com.bririzo.merp.orm.entity.SyncCalendarSettings;
import com.bririzo.merp.orm.entity.SyncFieldEntity;
import com.bririzo.merp.orm.entity.SyncModelEntity;
import com.bririzo.merp.orm.entity.TranslationEntity;
import com.bririzo.merp.orm.entity.UserAccountEntity;
import com.bririzo.merp.orm.entity.cache.CachedPickingType;
import com.bririzo.merp.orm.entity.cache.CachedUoM;
import com.bririzo.merp.orm.entity.cache.CachedWarehouse;
import com.bririzo.merp.sync.SyncType;

import java.sql.SQLException;

/**
 * Local database of the app: accounts, SaaS instances, menus, translations, sync set-up and the
 * warehouse cache tables. Obtain it through OpenHelperManager or DatabaseTools. The DAO getters
 * throw no checked exception: a DAO that cannot be built is reported as IllegalStateException.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Name of the SQLite file; changing it makes the app open a different, new file.
     */
    public static final String DATABASE_NAME = "merp.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new versions.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Every table, parents before the tables that reference them.
     */
    private static final Class<?>[] TABLES = {
            UserAccountEntity.class,
            SaasEntity.class,
            MenuEntity.class,
            TranslationEntity.class,
            SyncModelEntity.class,
            SyncFieldEntity.class,
            SyncCalendarSettings.class,
            LookupField.class,
            CachedUoM.class,
            CachedWarehouse.class,
            CachedPickingType.class
    };

    /**
     * The application context when there is one, so this long-held helper does not keep an
     * Activity alive. It is used for string resources while seeding and by MenuDao.
     */
    private final Context mContext;

    /**
     * DAO caches, filled lazily by the getters under this helper's monitor and cleared by close.
     */
    private SaasDao mSaasDao;
    private UserAccountDao mUserAccountDao;
    private SyncModelDao mSyncModelDao;
    private SyncFieldDao mSyncFieldDao;
    private SyncCalendarSettingsDao mSyncCalendarSettingsDao;
    private LookupFieldsDao mLookupFieldsDao;
    private MenuDao mMenuDao;
    private TranslationsDao mTranslationsDao;

    public DatabaseHelper(Context context) {
        // A null cursor factory makes SQLite use its default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Tables come first because seeding writes rows into the sync model table.
            createTables(connectionSource);
            seedSyncModels(connectionSource);
        } catch (SQLException e) {
            Log.e("mERP", "Unable to create database", e);
            // Rethrown unchecked because this override cannot declare SQLException.
            throw new IllegalStateException("Unable to create database", e);
        }
    }

    /**
     * Adds the tables a newer version brings; stored rows are kept.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // createTableIfNotExists skips tables that already exist, so only tables added to
            // TABLES get created. Columns of existing tables are not altered.
            createTables(connectionSource);
        } catch (SQLException e) {
            Log.e("mERP", "Unable to upgrade database", e);
            throw new IllegalStateException("Unable to upgrade database", e);
        }
    }

    private static void createTables(ConnectionSource connectionSource) throws SQLException {
        // Tables are created in array order, so a referenced table exists before the tables that
        // point to it.
        for (Class<?> table : TABLES) {
            TableUtils.createTableIfNotExists(connectionSource, table);
        }
    }

    /**
     * The built-in sync models: partners and employees for contacts, meetings for the calendar.
     * They cannot be removed by the user.
     */
    private void seedSyncModels(ConnectionSource connectionSource) throws SQLException {
        // Uses a DAO on the connection source passed to onCreate rather than the cached getter.
        SyncModelDao dao = new SyncModelDaoImpl(connectionSource);
        seedSyncModel(dao, SyncType.CONTACTS, R.string.sync_model_title_partners, "res.partner");
        seedSyncModel(dao, SyncType.CONTACTS, R.string.sync_model_title_employees, "hr.employee");
        seedSyncModel(dao, SyncType.CALENDAR, R.string.sync_model_title_meetings, "calendar.event");
    }

    private void seedSyncModel(SyncModelDao dao, SyncType type, int titleRes, String model) throws SQLException {
        // Looks up the type and model first, so running the seed again adds no duplicate row.
        if (dao.getSyncModel(type, model) == null) {
            // The title is read from resources in the locale active at creation and stored as
            // text, so it keeps that language afterwards.
            dao.create(new SyncModelEntity(type, mContext.getString(titleRes), model, model, false));
        }
    }

    /**
     * Lets buildDao wrap any DAO constructor that throws SQLException; the getters supply it as a
     * lambda.
     */
    private interface DaoFactory<D> {
        D create() throws SQLException;
    }

    private static <D> D buildDao(DaoFactory<D> factory, String name) {
        try {
            return factory.create();
        } catch (SQLException e) {
            // The DAO name goes into the message so a failure shows which DAO could not be built.
            throw new IllegalStateException("Unable to create " + name, e);
        }
    }

    /**
     * All the getters follow this pattern: the synchronized check-then-build means threads calling
     * at once share one instance instead of building two.
     */
    public synchronized SaasDao getSaasDao() {
        if (mSaasDao == null) {
            mSaasDao = buildDao(() -> new SaasDaoImpl(getConnectionSource()), "SaasDao");
        }
        return mSaasDao;
    }

    public synchronized UserAccountDao getUserAccountDao() {
        if (mUserAccountDao == null) {
            mUserAccountDao = buildDao(() -> new UserAccountDao(getConnectionSource()), "UserAccountDao");
        }
        return mUserAccountDao;
    }

    public synchronized SyncModelDao getSyncModelDao() {
        if (mSyncModelDao == null) {
            mSyncModelDao = buildDao(() -> new SyncModelDaoImpl(getConnectionSource()), "SyncModelDao");
        }
        return mSyncModelDao;
    }

    public synchronized SyncFieldDao getSyncFieldDao() {
        if (mSyncFieldDao == null) {
            mSyncFieldDao = buildDao(() -> new SyncFieldDaoImpl(getConnectionSource()), "SyncFieldDao");
        }
        return mSyncFieldDao;
    }

    public synchronized SyncCalendarSettingsDao getSyncCalendarSettingsDao() {
        if (mSyncCalendarSettingsDao == null) {
            mSyncCalendarSettingsDao = buildDao(() -> new SyncCalendarSettingsDao(getConnectionSource()),
                    "SyncCalendarSettingsDao");
        }
        return mSyncCalendarSettingsDao;
    }

    public synchronized LookupFieldsDao getLookupFieldsDao() {
        if (mLookupFieldsDao == null) {
            mLookupFieldsDao = buildDao(() -> new LookupFieldsDao(getConnectionSource()), "LookupFieldsDao");
        }
        return mLookupFieldsDao;
    }

    public synchronized MenuDao getMenuDao() {
        if (mMenuDao == null) {
            // MenuDao is the only DAO that is also given the context.
            mMenuDao = buildDao(() -> new MenuDao(getConnectionSource(), mContext), "MenuDao");
        }
        return mMenuDao;
    }

    public synchronized TranslationsDao getTranslationsDao() {
        if (mTranslationsDao == null) {
            mTranslationsDao = buildDao(() -> new TranslationsDaoImpl(getConnectionSource()), "TranslationsDao");
        }
        return mTranslationsDao;
    }

    @Override
    public void close() {
        // The connection is closed first, then the caches are cleared under the same lock as the
        // getters, so DAOs built on the closed connection are not handed out again.
        super.close();
        synchronized (this) {
            mSaasDao = null;
            mUserAccountDao = null;
            mSyncModelDao = null;
            mSyncFieldDao = null;
            mSyncCalendarSettingsDao = null;
            mLookupFieldsDao = null;
            mMenuDao = null;
            mTranslationsDao = null;
        }
    }
}
