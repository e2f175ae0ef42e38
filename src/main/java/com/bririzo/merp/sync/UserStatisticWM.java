package com.bririzo.merp.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.bririzo.merp.orm.DatabaseHelper;
import com.bririzo.merp.orm.entity.UserAccountEntity;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.ErpPreference;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Periodic WorkManager job (scheduled by the warehouse home every two days) that reports usage
 * statistics of this install to analytics: how many accounts are stored, on how many servers, and
 * whether an account is active.
 */
public class UserStatisticWM extends Worker {

    public UserStatisticWM(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            List<UserAccountEntity> accounts = helper.getUserAccountDao().getAll();
            Set<String> servers = new HashSet<>();
            for (UserAccountEntity account : accounts) {
                if (account.getServerUri() != null) {
                    servers.add(account.getServerUri());
                }
            }
            UserAccountEntity activeUser = helper.getUserAccountDao()
                    .getActiveUser(ErpPreference.getActiveUserHash(context));

            AnalyticsUtil analytics = AnalyticsUtil.shared();
            analytics.getFirebaseAnalytics().setUserProperty("stored_accounts", String.valueOf(accounts.size()));
            analytics.getFirebaseAnalytics().setUserProperty("stored_servers", String.valueOf(servers.size()));
            analytics.logEvent("STATISTIC", "User_Statistic", activeUser != null ? "Active_User" : "No_Active_User");
            return Result.success();
        } catch (RuntimeException e) {
            // The next period runs it again; a failed run only loses this report.
            AnalyticsUtil.shared().logError("Unable to report user statistic.", e);
            return Result.failure();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
