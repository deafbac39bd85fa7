/*
 * Takes a code typed into the field and sent with Done or Enter, or read by the camera after it
 * starts CaptureActivity (asking for camera permission first). Both paths use the static
 * handleCode. It checks the code in this order: empty input, a validation already running,
 * MeVacuno links, coupon lookup for box validators, the first step of an association, and the
 * local banned list. Only then does it run CaptureData.validationRoute on a worker thread and post
 * the result back to the main thread. showResult paints the outcome and reloads MainActivity's
 * lists. The shared state lives in GlobalVar: isValidating, midleAsociationCheck and
 * tempAsociationRut.
 */
package lanraren.accessmanager.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Consumer;

import lanraren.accessmanager.R;
import lanraren.accessmanager.activity.CaptureActivity;
import lanraren.accessmanager.activity.CouponDetailActivity;
import lanraren.accessmanager.activity.MainActivity;
import lanraren.helper.CaptureData;
import lanraren.helper.DNIParser;
import lanraren.helper.DbHandler;
import lanraren.helper.FeedbackHelper;
import lanraren.helper.GlobalVar;
import lanraren.helper.MeVacunoParser;
import lanraren.helper.RutParser;
import lanraren.helper.ValidationHelper;
import lanraren.model.Coupon;
import lanraren.model.Rut;
import lanraren.model.ValidationResult;

/**
 * The scan section: a code typed or sent by a scanner (Enter or Done), or read by the camera,
 * is validated and its outcome shown.
 */
public class ScanFragment extends Fragment {
    /**
     * Used as both the activity request code and the permission request code for the camera.
     */
    private static final int CAPTURE_REQUEST = 2;
    /**
     * Opaque ARGB colour used as the background of the rejections built in handleCode.
     */
    private static final int RED = 0xFFEF5350;

    public String idCardTextU;
    private View clearRutButton;
    private TextView rutLabel;
    private TextView scanStatus;
    private FeedbackHelper feedbackHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_scan, container, false);
        GlobalVar.rootView = root;
        // Read once when the view is created, so a card type changed later shows here only once
        // the view is made again.
        idCardTextU = ValidationHelper.getIdCardName(true);
        feedbackHelper = new FeedbackHelper(getContext());
        clearRutButton = root.findViewById(R.id.clear_rut_button);
        rutLabel = (TextView) root.findViewById(R.id.rut_label);
        scanStatus = (TextView) root.findViewById(R.id.scan_status_text_view);
        clearRutButton.setOnClickListener(new ScanResetClickListener(this));
        final EditText codeInput = (EditText) root.findViewById(R.id.code_input);
        codeInput.setOnEditorActionListener((view, actionId, event) -> {
            // Accepts the keyboard's Done action, or an Enter key-down; ignoring the key-up keeps
            // one Enter from handling the code twice.
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                String code = codeInput.getText().toString();
                // Cleared before handling so the next scan starts from an empty field.
                codeInput.setText("");
                handleCode(getActivity(), code, this::showResult);
                return true;
            }
            return false;
        });
        root.findViewById(R.id.camera_button).setOnClickListener(view -> {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(new Intent(getActivity(), CaptureActivity.class), CAPTURE_REQUEST);
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAPTURE_REQUEST);
            }
        });
        showAssociation();
        return root;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A single permission is requested, so only the first result is checked; on denial nothing
        // happens.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(getActivity(), CaptureActivity.class), CAPTURE_REQUEST);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The labels are refreshed whatever the result, because the camera screen may have stored
        // an association ID card.
        showAssociation();
        if (requestCode == CAPTURE_REQUEST && resultCode == Activity.RESULT_OK) {
            // RESULT_OK comes only from CaptureActivity with a non-null result.
            showResult((ValidationResult) data.getParcelableExtra("result"));
        }
    }

    /**
     * Routes one scanned text as the scan screen and the camera share it. The outcome goes to
     * onResult on the main thread; it is null when the text opened another screen or was taken as
     * the ID card of an association.
     */
    public static void handleCode(Activity activity, String text, Consumer<ValidationResult> onResult) {
        // Trimmed first, so "  ABC \n" is handled as "ABC" and blank input counts as empty.
        final String code = text.trim();
        if (code.isEmpty()) {
            Toast.makeText(activity, "Debe Ingresar un Código", Toast.LENGTH_SHORT).show();
            onResult.accept(null);
            return;
        }
        // While a worker thread is validating, new codes are dropped with a null outcome.
        if (GlobalVar.isValidating) {
            onResult.accept(null);
            return;
        }
        MeVacunoParser meVacuno = new MeVacunoParser(code);
        // A MeVacuno code opens its URL in another app instead of being validated.
        if (meVacuno.isValid()) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, meVacuno.getURL()));
            onResult.accept(null);
            return;
        }
        DbHandler db = DbHandler.getInstance(activity);
        // Box validators only look the code up as a coupon; a found coupon opens its detail
        // screen.
        if (GlobalVar.APP_TYPE.equals("box_validator_code/")) {
            Coupon coupon = db.getCouponByCoupon(code);
            if (coupon == null) {
                onResult.accept(new ValidationResult(false, "Cupón no encontrado", code, RED));
            } else {
                activity.startActivity(new Intent(activity, CouponDetailActivity.class).putExtra("id", coupon.getCouponId()));
                onResult.accept(null);
            }
            return;
        }
        // Null when the code does not parse as the configured ID card type.
        String idCard = readIdCard(code);
        // First step of an association: only an ID card is accepted. A ticket code is rejected
        // with "Esperando …", and a card is stored while the ticket is awaited.
        if (GlobalVar.VALIDATION_OPTION.equals("asociada") && !GlobalVar.midleAsociationCheck) {
            if (idCard == null) {
                onResult.accept(new ValidationResult(false, "Esperando " + ValidationHelper.getIdCardName(true),
                        "Escanee primero el " + ValidationHelper.getIdCardName(true), RED));
            } else {
                GlobalVar.tempAsociationRut = idCard;
                GlobalVar.midleAsociationCheck = true;
                onResult.accept(null);
            }
            return;
        }
        // Any code that parses as an ID card is checked against the local banned table before
        // reaching the server route.
        Rut banned = idCard == null ? null : db.getRutByName(idCard);
        if (banned != null) {
            onResult.accept(new ValidationResult(false, "Acceso prohibido", banned.getProhibitionString(), RED));
            return;
        }
        // Set before the thread starts and cleared in the posted Runnable, so the flag is only
        // read and written on the main thread.
        GlobalVar.isValidating = true;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // validationRoute runs on the worker thread and fills captureData.result, which is
            // read only after the post returns to the main thread.
            CaptureData captureData = new CaptureData();
            captureData.validationRoute(code);
            main.post(() -> {
                GlobalVar.isValidating = false;
                // An association ends with its ticket; the next scan is an ID card again.
                GlobalVar.midleAsociationCheck = false;
                onResult.accept(captureData.result);
            });
        }).start();
    }

    private static String readIdCard(String code) {
        // Only the exact type "DNI" uses DNIParser; every other card type is read as a RUT.
        if (GlobalVar.idCardType.equals("DNI")) {
            DNIParser dni = new DNIParser(code);
            return dni.isValid() ? dni.getRut() : null;
        }
        RutParser rut = new RutParser(code);
        return rut.isValid() ? rut.getRut() : null;
    }

    /**
     * Shows an outcome: background colour, title and text, feedback, and the history reloaded.
     */
    void showResult(ValidationResult result) {
        showAssociation();
        // The labels are updated even when there is no outcome to show or the view is no longer
        // attached.
        if (result == null || getView() == null) {
            return;
        }
        getView().setBackgroundColor(result.getBackgroundColor());
        ((TextView) getView().findViewById(R.id.result_title)).setText(result.getTitle());
        ((TextView) getView().findViewById(R.id.result_text)).setText(result.getMessage());
        feedbackHelper.playFeedback(result.isValid());
        // Lists are reloaded only when hosted by MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).reloadLists();
        }
    }

    private void showAssociation() {
        // With a card held, it and the clear button are shown. In "asociada" mode without one,
        // both are hidden and the card is awaited. In other modes nothing here changes.
        if (GlobalVar.midleAsociationCheck) {
            setTextRutLabel(idCardTextU + ": " + GlobalVar.tempAsociationRut);
            setVisibilityElement(View.VISIBLE, "rutLabel");
            setVisibilityElement(View.VISIBLE, "clearRutButton");
            setTextScanStatus("Esperando entrada");
        } else if (GlobalVar.VALIDATION_OPTION.equals("asociada")) {
            setVisibilityElement(View.INVISIBLE, "rutLabel");
            setVisibilityElement(View.INVISIBLE, "clearRutButton");
            setTextScanStatus("Esperando " + idCardTextU);
        }
    }

    public void setVisibilityElement(int visibility, String element) {
        (element.equals("clearRutButton") ? clearRutButton : rutLabel).setVisibility(visibility);
    }

    public void setTextRutLabel(String text) {
        rutLabel.setText(text);
    }

    public void setTextScanStatus(String text) {
        scanStatus.setText(text);
    }
}
