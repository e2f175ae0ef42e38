/*
 * Decides at start whether the login can be skipped, then offers two ways to log in: reopening a
 * stored account with its saved password, or the form. Leaving the server field, its keyboard
 * action or a button fetches that server's database names into the picker; the login button checks
 * the fields and runs AuthTask. On success the licence policy is set up and the pending link or
 * the home screen opens. mDatabases backs the picker adapter and is saved with the selected
 * position across recreation, and mLoginRunning allows only one login at a time.
 */
package com.bririzo.merp.ui.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.bririzo.merp.R;
import com.bririzo.merp.enterprise.IPolicyManager;
import com.bririzo.merp.orm.DatabaseHelper;
import com.bririzo.merp.orm.UserService;
import com.bririzo.merp.orm.entity.SaasEntity;
import com.bririzo.merp.orm.entity.UserAccountEntity;
import com.bririzo.merp.remote.ConnectionFailure;
import com.bririzo.merp.remote.ERPBaseService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.ErpSession;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.tasks.AuthTask;
import com.bririzo.merp.ui.ErpBaseActivity;
import com.bririzo.merp.ui.login.adapters.FakeSpinnerAdapter;
import com.bririzo.merp.ui.login.adapters.UserAccountAdapter;
import com.bririzo.merp.ui.saas.remote.SaasService;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.util.Config;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.LoadHelper;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;

/**
 * The launcher and login screen. It lists the stored accounts (open one with its stored password,
 * delete one, open or delete its online instances) and has the login form: server address,
 * database of that server, login and password.
 * <p>
 * Started by the system (launcher or a link) while a session is live, it goes straight to the
 * home screen, or hands the link to {@link DeepLinkActivity}. Started from a home screen to switch
 * account, it shows the accounts with the active one locked.
 */
public class SwitchUserActivity extends ErpBaseActivity {

    /**
     * Keys for the saved instance state: the pending link, the loaded database names and the
     * picked position survive recreation, so the list need not be fetched again.
     */
    private static final String STATE_PENDING_LINK = "SwitchUserActivity.STATE_PENDING_LINK";
    private static final String STATE_DATABASES = "SwitchUserActivity.STATE_DATABASES";
    private static final String STATE_DATABASE = "SwitchUserActivity.STATE_DATABASE";
    /**
     * Put in front of an address that was typed without any scheme; see getServerUrl.
     */
    private static final String HTTPS_PREFIX = "https://";

    private UserAccountAdapter mAccountsAdapter;
    private FakeSpinnerAdapter mDatabaseAdapter;
    /**
     * The picker adapter is built over this same list, so it is filled in place and the adapter
     * notified; the final field is never replaced.
     */
    private final ArrayList<String> mDatabases = new ArrayList<>();

    private TextView mAccountsTitle;
    private ExpandableListView mAccountsList;
    private EditText mServerUrl;
    private Spinner mDatabase;
    private EditText mLogin;
    private EditText mPassword;
    private Button mLoginButton;

    /**
     * A link that Android handed over before anyone was logged in; it opens after the login.
     */
    private Uri mPendingLink;
    /**
     * Set while an AuthTask runs so a second tap, keyboard action or account open cannot start a
     * parallel login; both result callbacks clear it.
     */
    private boolean mLoginRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Only a VIEW intent carries a link; any other action leaves link null.
        Uri link = Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData() : null;
        // MAIN is a launcher start; any other action counts as a deliberate visit, so the screen
        // is shown even while a session is live.
        boolean startedBySystem = link != null || Intent.ACTION_MAIN.equals(intent.getAction());

        // The skip happens only on a fresh start; after recreation the screen stays even when a
        // session exists.
        if (savedInstanceState == null && startedBySystem && hasLiveSession()) {
            if (link != null) {
                startActivity(DeepLinkActivity.newInstance(this, link));
            } else {
                startActivity(new Intent(this, Config.HOME_ACTIVITY));
            }
            // Finishing before setContentView leaves the view fields and mAccountsAdapter null,
            // which onDestroy and onSaveInstanceState check for.
            finish();
            return;
        }

        setContentView(R.layout.activity_switch_user);
        setTitle(hasLiveSession() ? R.string.switch_user_title : R.string.login_title);

        // On recreation the link and database names come from the saved state; the names are added
        // before initLoginForm builds the adapter over mDatabases.
        if (savedInstanceState != null) {
            mPendingLink = savedInstanceState.getParcelable(STATE_PENDING_LINK);
            ArrayList<String> databases = savedInstanceState.getStringArrayList(STATE_DATABASES);
            if (databases != null) {
                mDatabases.addAll(databases);
            }
        } else {
            mPendingLink = link;
        }

        initAccounts();
        initLoginForm();

        if (savedInstanceState != null) {
            // The selection is restored only after initLoginForm set the adapter, and only for a
            // position inside the restored list; -1, the default when nothing was saved, fails the
            // check.
            int position = savedInstanceState.getInt(STATE_DATABASE, -1);
            if (position >= 0 && position < mDatabases.size()) {
                mDatabase.setSelection(position);
                mDatabaseAdapter.setActiveItem(position);
            }
        } else if (!ValueHelper.isEmpty(mServerUrl.getText().toString())) {
            // A fresh start with an address already filled fetches the list quietly, so a start
            // without network shows no toast.
            loadDatabases(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_PENDING_LINK, mPendingLink);
        // A copy is saved, so later changes to mDatabases do not alter the saved list.
        outState.putStringArrayList(STATE_DATABASES, new ArrayList<>(mDatabases));
        // mDatabase is still null when onCreate finished early.
        if (mDatabase != null) {
            outState.putInt(STATE_DATABASE, mDatabase.getSelectedItemPosition());
        }
    }

    @Override
    protected void onDestroy() {
        // The helper is released only when the accounts adapter was built, which is the case only
        // when onCreate got past the early finish.
        if (mAccountsAdapter != null) {
            OpenHelperManager.releaseHelper();
        }
        super.onDestroy();
    }

    /**
     * True when a session with the server is stored and an account is active.
     */
    private boolean hasLiveSession() {
        ErpSession session = ErpService.getInstance().getSession();
        // All three must hold: a stored session, a non-empty session id and an active account.
        return session != null && !ValueHelper.isEmpty(session.getSessionId())
                && UserService.getUserAccount(this) != null;
    }

    // ------------------------------------------------------------------ stored accounts

    private void initAccounts() {
        mAccountsTitle = findViewById(R.id.accounts_title);
        mAccountsList = findViewById(R.id.accounts_list);

        // While a session is live the active account cannot be opened again or deleted.
        mAccountsAdapter = new UserAccountAdapter(this, !hasLiveSession());
        // Opening an account logs in again; deleting an account or an instance asks for
        // confirmation first.
        mAccountsAdapter.setOpenUserListener(new UserAccountAdapter.UserAccountSelectListener() {
            @Override
            public void userSelected(UserAccountEntity entity) {
                openAccount(entity);
            }

            @Override
            public void deleteUser(UserAccountEntity entity) {
                confirmDeleteAccount(entity);
            }
        });
        mAccountsAdapter.setOpenInstanceListener(new UserAccountAdapter.SaasInstanceSelectListener() {
            @Override
            public void instanceSelected(SaasEntity entity) {
                openInstance(entity);
            }

            @Override
            public void deleteInstance(SaasEntity entity) {
                confirmDeleteInstance(entity);
            }
        });
        mAccountsList.setAdapter(mAccountsAdapter);
        updateAccountsVisibility();
    }

    private void updateAccountsVisibility() {
        // Title and list are hidden together when no account is stored, leaving only the form.
        int visibility = mAccountsAdapter.getGroupCount() > 0 ? View.VISIBLE : View.GONE;
        mAccountsTitle.setVisibility(visibility);
        mAccountsList.setVisibility(visibility);
    }

    /**
     * Logs in again with the account's stored password.
     */
    private void openAccount(UserAccountEntity account) {
        // Uses the same path as the form, so mLoginRunning also blocks this while a login runs;
        // the form's field checks are skipped.
        login(account.getServerUri(), account.getDatabase(), account.getUserName(), account.getPassword());
    }

    private void confirmDeleteAccount(final UserAccountEntity account) {
        DialogUtil.confirmDialog(this)
                .setMessage(getString(R.string.login_message_delete_account, account.getUserName(),
                        account.getServerUri() + "@" + account.getDatabase()))
                .setOkAction(R.string.login_action_delete, () -> {
                    // The account counts as active when its UUID equals the stored active user
                    // hash; that hash is then cleared, so no deleted account stays active.
                    boolean wasActive = account.getUUID() != null
                            && account.getUUID().equals(ErpPreference.getActiveUserHash(this));
                    UserService.deleteUserAccount(this, account);
                    if (wasActive) {
                        ErpPreference.setActiveUserHash(this, null);
                    }
                    // The adapter reloads from storage, and the section hides when the last
                    // account is gone.
                    refreshAccounts();
                })
                .setNegativeAction(android.R.string.cancel, () -> {
                })
                .show();
    }

    /**
     * Opens an online instance: the owning account logs in with its stored password, then the
     * instance itself; the home screen opens when both succeed.
     */
    private void openInstance(SaasEntity instance) {
        // refreshAccounts is handed to the instance load as its callback.
        SaasService.shared().loadInstance(this, instance, this::refreshAccounts);
    }

    private void confirmDeleteInstance(final SaasEntity instance) {
        DialogUtil.confirmDialog(this)
                .setMessage(getString(R.string.login_message_delete_instance, instance.getDatabase()))
                .setOkAction(R.string.login_action_delete, () -> {
                    // getHelper and releaseHelper form a pair around the delete, so the helper is
                    // released even when the delete throws.
                    DatabaseHelper helper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
                    try {
                        helper.getSaasDao().deleteInstances(instance);
                    } finally {
                        OpenHelperManager.releaseHelper();
                    }
                    refreshAccounts();
                })
                .setNegativeAction(android.R.string.cancel, () -> {
                })
                .show();
    }

    private void refreshAccounts() {
        // Login and instance callbacks can arrive while the screen is closing; the views are left
        // alone then.
        if (isFinishing()) {
            return;
        }
        mAccountsAdapter.reset();
        updateAccountsVisibility();
    }

    // ------------------------------------------------------------------ login form

    private void initLoginForm() {
        mServerUrl = findViewById(R.id.server_url);
        mDatabase = findViewById(R.id.database);
        mLogin = findViewById(R.id.login);
        mPassword = findViewById(R.id.password);
        mLoginButton = findViewById(R.id.btn_login);

        String storedUrl = ErpPreference.getServerUrl(this);
        // The stored address only fills an empty field, so text the system restored after
        // recreation is kept.
        if (!ValueHelper.isEmpty(storedUrl) && ValueHelper.isEmpty(mServerUrl.getText().toString())) {
            mServerUrl.setText(storedUrl);
        }

        // The adapter reads mDatabases directly, which is why setDatabases changes the list in
        // place and then notifies.
        mDatabaseAdapter = new FakeSpinnerAdapter(this, mDatabases);
        mDatabase.setAdapter(mDatabaseAdapter);
        mDatabase.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every change of selection is also passed to the adapter as its active item, here
                // and in setDatabases and onCreate.
                mDatabaseAdapter.setActiveItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Leaving the address field fetches quietly; the keyboard action and the button fetch with
        // errors shown.
        mServerUrl.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && !ValueHelper.isEmpty(mServerUrl.getText().toString())) {
                loadDatabases(false);
            }
        });
        mServerUrl.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                loadDatabases(true);
            }
            // Returning false lets the keyboard still move focus or close as usual.
            return false;
        });
        findViewById(R.id.btn_load_databases).setOnClickListener(v -> loadDatabases(true));

        mPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onLoginClicked();
                // Done on the password field is consumed and submits like the login button.
                return true;
            }
            return false;
        });
        mLoginButton.setOnClickListener(v -> onLoginClicked());
    }

    /**
     * The typed server address without trailing slashes; https is assumed when no scheme is
     * given. Empty when nothing is typed.
     */
    private String getServerUrl() {
        String url = mServerUrl.getText().toString().trim();
        if (url.isEmpty()) {
            return "";
        }
        // Any text containing :// counts as having a scheme, so an address typed with http is kept
        // as typed; only bare addresses get the https prefix.
        if (!url.contains("://")) {
            url = HTTPS_PREFIX + url;
        }
        // The text was trimmed of spaces above; trimUrl is applied to the prefixed address.
        return ERPBaseService.trimUrl(url);
    }

    /**
     * Reads the database list of the typed server into the database picker.
     *
     * @param reportErrors true to show why the list could not be read
     */
    private void loadDatabases(final boolean reportErrors) {
        final String serverUrl = getServerUrl();
        if (serverUrl.isEmpty()) {
            if (reportErrors) {
                mServerUrl.setError(getString(R.string.login_error_empty_server));
                mServerUrl.requestFocus();
            }
            return;
        }
        // The current choice is remembered so the new list can keep it selected when it still
        // holds that name.
        final String selected = getSelectedDatabase();
        ErpService.getInstance().getAuthService().loadDatabaseList(serverUrl,
                new JsonResponseHandler<ErpGenericResponse<ArrayList<String>>>(true) {
                    @Override
                    public void onSuccess(ErpGenericResponse<ArrayList<String>> response) {
                        // Replies are dropped when the screen is closing or the address changed
                        // since the request, so a late answer for an earlier server cannot fill
                        // the picker.
                        if (isFinishing() || !serverUrl.equals(getServerUrl())) {
                            return;
                        }
                        // A null response or result gives an empty picker.
                        setDatabases(response != null ? response.result : null, selected);
                        // An empty list is reported only when the user asked for the fetch.
                        if (reportErrors && mDatabases.isEmpty()) {
                            Toast.makeText(SwitchUserActivity.this, R.string.login_error_no_databases,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        super.onFail(response);
                        if (isFinishing() || !serverUrl.equals(getServerUrl())) {
                            return;
                        }
                        // The picker is emptied on a refusal, so no database of a previous server
                        // stays selectable.
                        setDatabases(null, null);
                        if (reportErrors) {
                            // The server's own error message is shown when it has one, otherwise a
                            // generic text.
                            String message = response != null && response.getError() != null
                                    ? response.getError().getErrorMessage() : null;
                            Toast.makeText(SwitchUserActivity.this, !ValueHelper.isEmpty(message)
                                    ? message : getString(R.string.login_error_databases_failed),
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        if (isFinishing() || !serverUrl.equals(getServerUrl())) {
                            return;
                        }
                        setDatabases(null, null);
                        if (reportErrors) {
                            // Connection failures, as ConnectionFailure tells them apart, get
                            // their own message.
                            Toast.makeText(SwitchUserActivity.this, ConnectionFailure.isConnectionFailure(error)
                                            ? R.string.auth_error_connection : R.string.login_error_databases_failed,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }, true);
    }

    /**
     * Fills the picker, keeping the given database selected when the new list has it.
     */
    private void setDatabases(ArrayList<String> databases, String keepSelected) {
        // Example: with b selected, a new list a, b, c keeps b at position 1; a list a, c gives
        // -1, then 0, so a is picked; an empty list leaves -1 and sets no selection.
        mDatabases.clear();
        if (databases != null) {
            mDatabases.addAll(databases);
        }
        mDatabaseAdapter.notifyDataSetChanged();
        int position = keepSelected != null ? mDatabases.indexOf(keepSelected) : -1;
        if (position < 0 && !mDatabases.isEmpty()) {
            position = 0;
        }
        if (position >= 0) {
            mDatabase.setSelection(position);
            mDatabaseAdapter.setActiveItem(position);
        }
    }

    private String getSelectedDatabase() {
        int position = mDatabase.getSelectedItemPosition();
        // The spinner can report -1 or a position past a list that shrank; both give null, which
        // onLoginClicked treats as no database.
        if (position < 0 || position >= mDatabases.size()) {
            return null;
        }
        return mDatabaseAdapter.getItem(position);
    }

    /**
     * Checks that every field is filled, then logs in.
     */
    private void onLoginClicked() {
        hideKeyboard(null);
        String serverUrl = getServerUrl();
        String database = getSelectedDatabase();
        String login = mLogin.getText().toString().trim();
        // The login is trimmed but the password is not, so leading or trailing spaces stay part of
        // the password.
        String password = mPassword.getText().toString();

        // Checks run in field order and stop at the first gap, so one error shows at a time.
        if (serverUrl.isEmpty()) {
            showFieldError(mServerUrl, R.string.login_error_empty_server);
            return;
        }
        if (ValueHelper.isEmpty(database)) {
            Toast.makeText(this, R.string.login_error_empty_database, Toast.LENGTH_LONG).show();
            // With no database picked, the list is fetched again with errors shown, giving an
            // empty or failed picker another try.
            loadDatabases(true);
            return;
        }
        if (login.isEmpty()) {
            showFieldError(mLogin, R.string.login_error_empty_login);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showFieldError(mPassword, R.string.login_error_empty_password);
            return;
        }
        login(serverUrl, database, login, password);
    }

    private void showFieldError(EditText field, int message) {
        field.setError(getString(message));
        field.requestFocus();
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs the login; AuthTask shows its progress and the reason of a failure (wrong login or
     * password, server not reachable).
     */
    private void login(String serverUrl, String database, String login, String password) {
        // Ignores calls while a login runs.
        if (mLoginRunning) {
            return;
        }
        mLoginRunning = true;
        // The button stays disabled on success, as the screen then finishes; only a failure
        // enables it again.
        mLoginButton.setEnabled(false);
        new AuthTask(this, true, serverUrl, database, login, password, new LoadHelper.LoadListener() {
            @Override
            public void onSuccess(Object result) {
                mLoginRunning = false;
                onLoggedIn();
            }

            @Override
            public void onFail() {
                mLoginRunning = false;
                // On failure the password is cleared and the accounts reloaded, unless the screen
                // is already closing.
                if (!isFinishing()) {
                    mLoginButton.setEnabled(true);
                    mPassword.setText("");
                    refreshAccounts();
                }
            }
        }).execute();
    }

    /**
     * The account is stored and active: the licence policy of this build runs (it re-checks a
     * stored licence with the licence server in the background), then the home screen opens, or
     * the link that started this screen.
     */
    private void onLoggedIn() {
        // The policy manager is created and initialised before any navigation, on every successful
        // login.
        IPolicyManager policyManager = Config.License.policyManager.createManager();
        policyManager.init(this);
        LoadHelper.applyPostLoginSentryTags(this);

        if (mPendingLink != null) {
            Intent intent = DeepLinkActivity.newInstance(this, mPendingLink);
            // NEW_TASK with CLEAR_TASK starts the link screen in a fresh task with nothing below
            // it, so back does not return to this login.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Cleared before starting, so a state save after this no longer carries the link.
            mPendingLink = null;
            startActivity(intent);
        } else {
            LoadHelper.openClearHomeScreen(this);
        }
        // Both branches end here, removing the login screen.
        finish();
    }
}
