/*
 * When clicked, resets the capture screen's pending RUT association: it clears the shared
 * association flag, hides the clear button and the captured RUT text, and restores the waiting
 * message.
 */
package lanraren.accessmanager.activity;

import android.view.View;

import lanraren.helper.GlobalVar;

class ClearRutListener implements View.OnClickListener
{
    final CaptureActivity activity;

    ClearRutListener(final CaptureActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view)
    {
        GlobalVar.midleAsociationCheck = false;
        this.activity.clearRutButton.setVisibility(View.INVISIBLE);
        this.activity.asociationRutText.setText("");
        this.activity.asociationRutText.setVisibility(View.INVISIBLE);
        this.activity.waitingAsociationText.setText("Esperando RUT");
    }
}
