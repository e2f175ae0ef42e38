package com.bririzo.merp.ui.warehouse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.ErpBaseActivity;
import com.bririzo.merp.ui.warehouse.framents.FeedbackFragment;

/**
 * Feedback from the warehouse home: the user picks "feedback" or "report a problem", then writes
 * it in {@link FeedbackFragment} (which sends it by mail, a problem report optionally with a
 * screen recording). Back from the form returns to the choice.
 */
public class FeedbackActivity extends ErpBaseActivity {

    private static final String EXTRA_IS_LOGGED_IN = "FeedbackActivity.EXTRA_IS_LOGGED_IN";

    /**
     * Java access in the form Kotlin callers know: {@code FeedbackActivity.Companion.newInstance}.
     */
    public static final Companion Companion = new Companion();

    private boolean mIsLoggedIn;
    private View mTypeSection;

    /**
     * Makes the intents of this screen.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * @param isLoggedIn whether a user is logged in (only then a problem report may record the
         *                   screen)
         */
        public Intent newInstance(Context context, boolean isLoggedIn) {
            Intent intent = new Intent(context, FeedbackActivity.class);
            intent.putExtra(EXTRA_IS_LOGGED_IN, isLoggedIn);
            return intent;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setDisplayHomeEnabled(true);
        setTitle(R.string.title_leave_feedback_main_menu);

        mIsLoggedIn = getIntent().getBooleanExtra(EXTRA_IS_LOGGED_IN, false);
        mTypeSection = findViewById(R.id.feedback_type_section);
        findViewById(R.id.btn_feedback_type_feedback).setOnClickListener(v -> openForm(FeedBackType.FEEDBACK));
        findViewById(R.id.btn_feedback_type_bug).setOnClickListener(v -> openForm(FeedBackType.BUG));

        getSupportFragmentManager().addOnBackStackChangedListener(this::updateTypeSection);
        updateTypeSection();
    }

    private void openForm(FeedBackType type) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.feedback_content, FeedbackFragment.newInstance(type, mIsLoggedIn))
                .addToBackStack(type.name())
                .commit();
    }

    /**
     * The choice shows only while no form is open.
     */
    private void updateTypeSection() {
        boolean formOpen = getSupportFragmentManager().getBackStackEntryCount() > 0;
        mTypeSection.setVisibility(formOpen ? View.GONE : View.VISIBLE);
    }
}
