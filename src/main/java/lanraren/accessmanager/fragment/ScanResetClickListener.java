package lanraren.accessmanager.fragment;

import android.view.View;

import lanraren.helper.GlobalVar;

/**
 * Puts the scan screen back to its waiting state: clears the association flag, resets the
 * background and hides the captured RUT.
 */
class ScanResetClickListener implements View.OnClickListener {
    final ScanFragment fragment;

    ScanResetClickListener(ScanFragment f) {
        this.fragment = f;
    }

    public void onClick(View v) {
        GlobalVar.midleAsociationCheck = false;
        // -1 is the int form of opaque white (0xFFFFFFFF).
        GlobalVar.rootView.setBackgroundColor(-1);
        // 4 is View.INVISIBLE, so the views keep their layout space.
        this.fragment.setVisibilityElement(4, "clearRutButton");
        this.fragment.setTextRutLabel("");
        this.fragment.setVisibilityElement(4, "rutLabel");
        ScanFragment scanFragment = this.fragment;
        scanFragment.setTextScanStatus("Esperando " + this.fragment.idCardTextU);
    }
}
