/*
 * Lets the keyboard's Done action on the validator code field submit the login form, then hides
 * the soft keyboard.
 */
package lanraren.accessmanager.activity;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class ValidatorEditorActionListener implements TextView.OnEditorActionListener
{
    final LoginActivity activity;

    ValidatorEditorActionListener(final LoginActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
    {
        // Only Done is consumed; any other action returns false so the default handling still
        // runs.
        if (i == EditorInfo.IME_ACTION_DONE) {
            this.activity.btnLogin.performClick();
            InputMethodManager imm = (InputMethodManager)this.activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
            return true;
        }
        return false;
    }
}
