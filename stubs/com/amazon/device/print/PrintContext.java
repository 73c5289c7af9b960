// Stand-in for the Fire OS print service SDK's PrintContext: a print session for files is an intent
// for PrintActivity, which hands the pages to the platform's print framework.
package com.amazon.device.print;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class PrintContext {
    static final String EXTRA_PAGES = "com.amazon.device.print.PAGES";
    static final String EXTRA_JOB_NAME = "com.amazon.device.print.JOB_NAME";

    private Activity activity;
    private final String jobName;

    /** @param jobName the print job's name; null names it after the application */
    public PrintContext(final Activity activity, final String jobName) {
        this.activity = activity;
        this.jobName = jobName != null ? jobName : activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }

    /** The intent that opens the print dialog for every page of the documents, in order. */
    public Intent startFilePrintSession(final ArrayList<DocumentInfo> documents) {
        final ArrayList<String> pages = new ArrayList<>();
        for (final DocumentInfo document : documents) {
            for (final PageInfo page : document.pages) {
                pages.add(page.file.getPath());
            }
        }
        return new Intent(activity, PrintActivity.class).putStringArrayListExtra(EXTRA_PAGES, pages)
                .putExtra(EXTRA_JOB_NAME, jobName);
    }

    public void destroyPrintContext() {
        activity = null;
    }
}
