/*
 * When the attached view is clicked, finishes the history detail activity it was built with,
 * returning to the previous screen.
 */
package lanraren.accessmanager.activity;

import android.view.View;

class CloseHistoryListener implements View.OnClickListener
{
    final HistoryDetailActivity activity;

    CloseHistoryListener(final HistoryDetailActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view)
    {
        this.activity.finish();
    }
}
