/*
 * Resets the scan screen when tapped: clears GlobalVar.midleAsociationCheck, paints the shared
 * root view white, empties and hides the RUT label, hides the clear button and sets the status
 * back to "Esperando" plus idCardTextU.
 */
package lanraren.accessmanager.fragment;

import android.graphics.Color;
import android.view.View;

import lanraren.helper.GlobalVar;

class ScanResetClickListener implements View.OnClickListener {
    final ScanFragment fragment;

    ScanResetClickListener(ScanFragment f) {
        this.fragment = f;
    }

    public void onClick(View v) {
        GlobalVar.midleAsociationCheck = false;
        GlobalVar.rootView.setBackgroundColor(Color.WHITE);
        this.fragment.setVisibilityElement(View.INVISIBLE, "clearRutButton");
        this.fragment.setTextRutLabel("");
        this.fragment.setVisibilityElement(View.INVISIBLE, "rutLabel");
        this.fragment.setTextScanStatus("Esperando " + this.fragment.idCardTextU);
    }
}
