/*
 * Exercises MainActivity's scan flow under Robolectric. The scan button opens
 * BarcodeCaptureActivity once camera permission is granted. The scanner's Base64 result comes back
 * and is looked up with get_code, then shown as purchase rows with a consume button that calls
 * consume_code. Other tests cover error messages, Done resetting the screen, logout on a 401 and
 * the logout confirmation. Each test starts from a remembered login passed through SplashActivity
 * and talks to the mock server rule.
 */
package io.belrenix.wave_scan.views;

import static io.belrenix.wave_scan.ScanApiTestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import io.belrenix.wave_scan.R;
import io.belrenix.wave_scan.ScanApiTestServer;
import io.belrenix.wave_scan.VcpScannerApp;

import java.time.Duration;
import java.util.Date;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Base64 text the scanner must accept; the scanner test asserts its decoded form.
     */
    private static final String CODE = "VElDS0VULTAwMQ==";
    /**
     * The empty date checks the not available fallback, and the two people_details entries check
     * the joined breakdown.
     */
    private static final String PURCHASE = "{\"provider\": \"Harbour Tours\", \"product\": \"Sunset cruise\", \"date\": \"\","
            + " \"name\": \"Ana Diaz\", \"people\": 3, \"people_details\": [{\"quantity\": 2, \"name\": \"adults\"}, {\"quantity\": 1, \"name\": \"child\"}]}";
    /**
     * Status ok marks a valid, unconsumed code.
     */
    private static final String VALID = "{\"status\": \"ok\", \"message\": \"Code is valid\", \"purchase\": " + PURCHASE + "}";
    /**
     * Same purchase with status consumed, so the purchase shows but consuming is refused.
     */
    private static final String CONSUMED = "{\"status\": \"consumed\", \"message\": \"Already consumed\", \"purchase\": " + PURCHASE + "}";

    @Rule
    public final ScanApiTestServer api = new ScanApiTestServer();

    private MainActivity activity;

    /** Opens MainActivity from the splash screen with a remembered login, as the app does */
    @Before
    public void setUp() {
        // A timestamp of now keeps the login inside the splash screen's age limit, so the splash
        // opens MainActivity.
        VcpScannerApp.storeLoginData("staff", "wave-2026", "s3ss10n", new Date().getTime());
        // Reusing the splash's intent gives MainActivity the same token and username extras that
        // the app passes.
        Intent intent = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private BarcodeCaptureActivity startScanner() {
        // Granting the camera first makes the scan button open the scanner at once instead of
        // asking for permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.scan_code_button).performClick();
        // The scanner is started for a result; its intent is used to build a real
        // BarcodeCaptureActivity.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup().get();
    }

    /** Scans text with the scanner that the scan button opens and hands its result back */
    private void scan(String text) throws InterruptedException {
        BarcodeCaptureActivity scanner = startScanner();
        // Feeds a QR result straight to the scanner, with no camera involved.
        scanner.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        // Robolectric does not route results between activities, so the scanner's result code and
        // intent are delivered to MainActivity by hand.
        shadowOf(activity).receiveResult(new Intent(activity, BarcodeCaptureActivity.class),
                shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        waitForAnswer();
    }

    private void waitForAnswer() throws InterruptedException {
        // The code-info progress view going GONE marks that the API reply was handled.
        idleUntil(() -> activity.barcodeTokenProgress.getVisibility() == View.GONE);
    }

    private String row(int position) {
        // Rows off screen may not be laid out yet. The list is scrolled to the position and the
        // looper run for 100 ms before the row is looked up.
        activity.purchaseDetailsView.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = activity.purchaseDetailsView.getLayoutManager().findViewByPosition(position);
        // Builds key: value, the form the tests compare against.
        return ((TextView) row.findViewById(R.id.purchase_detail_key_view)).getText() + ": "
                + ((TextView) row.findViewById(R.id.purchase_detail_value_view)).getText();
    }

    private void assertMessage(String text, int color) {
        assertEquals(text, activity.barcodeTokenInfoView.getText().toString());
        // Colors compare as resolved ints, so the resource is resolved against the activity first.
        assertEquals(ContextCompat.getColor(activity, color), activity.barcodeTokenInfoView.getCurrentTextColor());
    }

    private void assertLoggedOut() {
        assertNull(VcpScannerApp.fetchUserToken());
        // A logout both clears the stored token and opens LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scannerReturnsOnlyBase64Codes() {
        BarcodeCaptureActivity scanner = startScanner();

        // Text that is not Base64 shows a toast and leaves the scanner open for another try.
        scanner.handleResult(new Result("ABCDE", null, null, BarcodeFormat.QR_CODE));
        assertEquals("String is not Base64 encoded", ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());

        scanner.handleResult(new Result(CODE, null, null, BarcodeFormat.QR_CODE));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The result carries the raw code and its decoded text under separate extras.
        assertEquals(CODE, shadowOf(scanner).getResultIntent().getStringExtra(MainActivity.ENCODED_BARCODE_TOKEN));
        assertEquals("TICKET-001", shadowOf(scanner).getResultIntent().getStringExtra(MainActivity.DECODED_BARCODE_TOKEN));
    }

    @Test
    public void deniedCameraShowsAToast() {
        String permissionRequired = activity.getString(R.string.AlertDesc_CameraPermissionRequired);
        String[] camera = {Manifest.permission.CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // No permission is granted yet, so the click requests the camera permission.
        activity.findViewById(R.id.scan_code_button).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Answers that request with a denial under request code 2.
        activity.onRequestPermissionsResult(2, camera, denied);
        assertEquals(permissionRequired, ShadowToast.getTextOfLatestToast());
        // Robolectric records the permission request as a started activity with this action;
        // nothing else, such as the scanner, is opened after it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The scanner handles a denial itself too: a toast, then finish.
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        // The reset makes the next assert see the scanner's own toast, not the earlier one.
        ShadowToast.reset();
        scanner.onRequestPermissionsResult(2, camera, denied);
        assertEquals(permissionRequired, ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void validCodeShowsItsPurchase() throws Exception {
        api.answer(200, VALID);
        scan(CODE);

        RecordedRequest request = api.server.takeRequest();
        // The code travels in the token query parameter, with each = escaped as %3D.
        assertEquals("GET /scan_api/v1/scans/get_code?token=VElDS0VULTAwMQ%3D%3D HTTP/1.1", request.getRequestLine());
        // The session token is sent in the Authorization header in the form Token token=...
        assertEquals("Token token=s3ss10n", request.getHeader("Authorization"));
        // Status ok shows Valid in green_blue.
        assertMessage("Valid", R.color.green_blue);
        assertEquals("Provider: Harbour Tours", row(0));
        // Row 2 is the date; the empty string shows not available.
        assertEquals("Date: not available", row(2));
        assertEquals("People: 3", row(4));
        // The breakdown joins quantity and name for each entry, comma separated.
        assertEquals("People Details: 2 adults, 1 child", row(5));
        assertEquals(View.VISIBLE, activity.barcodeTokenConsumeButton.getVisibility());
    }

    @Test
    public void codeIsConsumedOnce() throws Exception {
        api.answer(200, VALID);
        scan(CODE);
        // A 500 on consume shows the generic error in red and keeps the button enabled for a
        // retry.
        api.answer(500, "");
        activity.barcodeTokenConsumeButton.performClick();
        waitForAnswer();
        assertMessage("Sorry, an error occurred", R.color.coral_red);
        assertTrue(activity.barcodeTokenConsumeButton.isEnabled());

        api.answer(200, "{\"status\": \"ok\", \"message\": \"Code consumed\"}");
        activity.barcodeTokenConsumeButton.performClick();
        waitForAnswer();
        assertMessage("Consumed", R.color.green_blue);
        assertEquals(View.GONE, activity.barcodeTokenConsumeButton.getVisibility());
        // Drops the get_code request, so the next request taken is the first consume attempt.
        api.server.takeRequest();
        assertEquals("PATCH /scan_api/v1/scans/consume_code?token=VElDS0VULTAwMQ%3D%3D HTTP/1.1", api.server.takeRequest().getRequestLine());

        api.answer(200, VALID);
        scan(CODE);
        // A consume reply with status consumed shows the server's message in red and hides the
        // button.
        api.answer(200, CONSUMED);
        activity.barcodeTokenConsumeButton.performClick();
        waitForAnswer();
        assertMessage("Already consumed", R.color.coral_red);
        assertEquals(View.GONE, activity.barcodeTokenConsumeButton.getVisibility());
    }

    @Test
    public void doneBringsBackTheScanScreen() throws Exception {
        api.answer(200, CONSUMED);
        scan(CODE);
        // A lookup that reports consumed still lists the purchase but offers no consume button.
        assertMessage("Already consumed", R.color.coral_red);
        assertEquals(View.VISIBLE, activity.purchaseDetailsView.getVisibility());
        assertEquals(View.GONE, activity.barcodeTokenConsumeButton.getVisibility());

        // Done restores the scan layout and clears the message, the list and the done button.
        activity.barcodeTokenDoneButton.performClick();
        assertEquals(View.VISIBLE, activity.scanCodeLayout.getVisibility());
        assertEquals(View.GONE, activity.barcodeTokenLayout.getVisibility());
        assertEquals(View.GONE, activity.purchaseDetailsView.getVisibility());
        assertEquals(View.INVISIBLE, activity.barcodeTokenDoneButton.getVisibility());
        assertEquals("", activity.barcodeTokenInfoView.getText().toString());
    }

    @Test
    public void failedCodeInfoShowsTheError() throws Exception {
        // A 404 lookup shows the generic error and no purchase list.
        api.answer(404, "");
        scan(CODE);
        assertMessage("Sorry, an error occurred", R.color.coral_red);
        assertEquals(View.GONE, activity.purchaseDetailsView.getVisibility());

        activity.barcodeTokenDoneButton.performClick();
        // With the server down, the connection failure gives the same message.
        api.server.shutdown();
        scan(CODE);
        assertMessage("Sorry, an error occurred", R.color.coral_red);

        activity.barcodeTokenDoneButton.performClick();
        // The result has no decoded extra and is checked at once without waiting, so the error
        // must appear synchronously and Done stays visible.
        shadowOf(activity).receiveResult(new Intent(activity, BarcodeCaptureActivity.class), Activity.RESULT_OK,
                new Intent().putExtra(MainActivity.ENCODED_BARCODE_TOKEN, CODE));
        assertMessage("Sorry, an error occurred", R.color.coral_red);
        assertEquals(View.VISIBLE, activity.barcodeTokenDoneButton.getVisibility());
    }

    @Test
    public void unknownSessionLogsOut() throws Exception {
        // A 401 on lookup shows the unauthorized toast and logs out.
        api.answer(401, "");
        scan(CODE);
        assertEquals(activity.getString(R.string.unauthorized), ShadowToast.getTextOfLatestToast());
        assertLoggedOut();

        activity.barcodeTokenDoneButton.performClick();
        api.answer(200, VALID);
        scan(CODE);
        // A 401 on consume logs out the same way.
        api.answer(401, "");
        activity.barcodeTokenConsumeButton.performClick();
        waitForAnswer();
        assertLoggedOut();
    }

    @Test
    public void exitAsksBeforeLoggingOut() {
        // RoboMenu lets the options menu be inflated without a real action bar.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Log out", menu.findItem(R.id.item_exit).getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.item_exit);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt names the username passed in by the splash intent.
        assertEquals("Log out staff?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button cancels: the token stays and no screen is opened.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // AlertDialog delivers button clicks through a handler message, so the looper is drained
        // before checking.
        ShadowLooper.idleMainLooper();
        assertEquals("s3ss10n", VcpScannerApp.fetchUserToken());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity).clickMenuItem(R.id.item_exit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertLoggedOut();
    }
}
