package com.bririzo.merp.util;

import android.app.Activity;

import com.annimon.stream.function.Function;
import com.bririzo.merp.R;
import com.bririzo.merp.ui.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Print options offered on a long press of a print button: the number of copies to print.
 */
public class PrintUtils {

    private static final int MAX_COPIES = 5;

    private final Activity mActivity;

    public PrintUtils(Activity activity) {
        mActivity = activity;
    }

    /**
     * Asks for the number of copies, then prints them one after the other.
     *
     * @param printFactory given the action to run after one print, returns the action that prints
     *                     one copy
     */
    public void onLongClick(Function<Runnable, Runnable> printFactory) {
        List<String> entries = new ArrayList<>();
        for (int i = 1; i <= MAX_COPIES; i++) {
            entries.add(mActivity.getResources().getQuantityString(R.plurals.print_copies, i, i));
        }
        DialogUtil.showChooseOneDialog(mActivity, mActivity.getString(R.string.print_options), entries,
                position -> printCopies(printFactory, position + 1), () -> { });
    }

    private void printCopies(Function<Runnable, Runnable> printFactory, int copies) {
        if (copies <= 0) {
            return;
        }
        Runnable next = copies > 1 ? () -> printCopies(printFactory, copies - 1) : null;
        Runnable print = printFactory.apply(next);
        if (print != null) {
            print.run();
        }
    }
}
