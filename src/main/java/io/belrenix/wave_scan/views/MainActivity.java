/*
 * Runs the scan-and-redeem screen. The scan button checks the camera permission and opens
 * BarcodeCaptureActivity. The capture result is stored in encodedBarcodeToken, and getCodeInfo
 * sends it to the API to show the code's status and purchase. If the code is valid, consumeToken
 * sends the same token again to redeem it, and the Done button calls resetLayout to return to
 * scanning. Each request is authorized with the userToken received from the launching intent. A
 * 401 from either call clears the stored login and goes back to LoginActivity. Two layouts take
 * turns: scanCodeLayout while idle, barcodeTokenLayout while a scanned code is shown.
 */
package io.belrenix.wave_scan.views;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.belrenix.wave_scan.R;
import io.belrenix.wave_scan.VcpScannerApp;
import io.belrenix.wave_scan.adapters.PurchaseDetailsAdapter;
import io.belrenix.wave_scan.api.ApiClient;
import io.belrenix.wave_scan.data.AppPrefs;
import io.belrenix.wave_scan.model.CodeInfoResponse;
import io.belrenix.wave_scan.model.PeopleDetails;
import io.belrenix.wave_scan.model.Purchase;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity
{
    /**
     * Intent extra keys. USER_TOKEN and USERNAME are put by SplashActivity and read in onCreate;
     * the two barcode keys are read from the capture activity's result.
     */
    public static final String USER_TOKEN = "user_token";
    public static final String USERNAME = "username";
    public static final String ENCODED_BARCODE_TOKEN = "encoded_barcode_token";
    public static final String DECODED_BARCODE_TOKEN = "decoded_barcode_token";

    /**
     * Request codes used to filter onRequestPermissionsResult and onActivityResult so that only
     * this screen's own requests are handled.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    private static final int RC_BARCODE_CAPTURE = 111;

    Button barcodeTokenDoneButton;
    Button barcodeTokenConsumeButton;

    ProgressBar barcodeTokenProgress;

    TextView barcodeTokenInfoView;
    RecyclerView purchaseDetailsView;

    View barcodeTokenLayout;
    View scanCodeLayout;

    private String username;
    private String userToken;
    /**
     * Set only in onActivityResult and sent by both getCodeInfo and consumeToken, so consuming
     * always refers to the most recently scanned code.
     */
    private String encodedBarcodeToken;

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.activity_main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both values come from the intent extras that SplashActivity.goToMainScreen puts; the
        // token is later sent as the "Token token=" authorization header.
        userToken = getIntent().getStringExtra(USER_TOKEN);
        username = getIntent().getStringExtra(USERNAME);

        // UI Views
        scanCodeLayout = findViewById(R.id.scan_code_layout);
        barcodeTokenLayout = findViewById(R.id.barcode_token_layout);

        barcodeTokenProgress = findViewById(R.id.barcode_token_progress);
        barcodeTokenInfoView = findViewById(R.id.barcode_token_info_view);
        purchaseDetailsView = findViewById(R.id.purchase_details_view);

        // Done hands the screen back to scanning; consume starts the redemption request for the
        // code currently shown.
        barcodeTokenDoneButton = findViewById(R.id.barcode_token_done_button);
        barcodeTokenDoneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                resetLayout();
            }
        });
        barcodeTokenConsumeButton = findViewById(R.id.barcode_token_consume_button);
        barcodeTokenConsumeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                consumeToken();
            }
        });

        // QR Code scanner
        Button scanCodeButton = findViewById(R.id.scan_code_button);
        scanCodeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                scanQrCode();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.item_exit)
        {
            showLogoutConfirmationAlert();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When permission is missing, the scanner is not started here; it starts later from
     * onRequestPermissionsResult, once the user grants it.
     */
    public void scanQrCode()
    {
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc != PackageManager.PERMISSION_GRANTED)
        {
            final String[] permissions = new String[] { Manifest.permission.CAMERA };
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
        }
        else
        {
            startScanner();
        }
    }

    /**
     * Both buttons are disabled while the request is in flight, which prevents a second consume or
     * a reset of the layout mid-request.
     */
    public void consumeToken()
    {
        barcodeTokenProgress.setVisibility(View.VISIBLE);

        barcodeTokenConsumeButton.setEnabled(false);
        barcodeTokenDoneButton.setEnabled(false);

        showBarcodeTokenProgressMessage(R.string.consuming_code);

        AppPrefs appPrefs = new AppPrefs(this);
        // The outcome decides the button states: on any HTTP response Done is re-enabled. After a
        // successful body the consume button is hidden, whatever the status, so the code cannot be
        // sent twice. After an HTTP error or a network failure the consume button is re-enabled so
        // the user can retry.
        ApiClient.getInstance(appPrefs.isStaging()).consumeCode("Token token=" + userToken, encodedBarcodeToken, new Callback<CodeInfoResponse>()
        {
            @Override
            public void onResponse(Call<CodeInfoResponse> call, Response<CodeInfoResponse> response)
            {
                barcodeTokenProgress.setVisibility(View.GONE);
                barcodeTokenDoneButton.setEnabled(true);

                // Checked before isSuccessful because a 401 is also unsuccessful and would
                // otherwise only show the generic error instead of logging out.
                if (response.code() == 401) // Unauthorized
                {
                    showUnauthorizedError();
                    goToLogin();
                    return;
                }

                if (response.isSuccessful() && response.body() != null)
                {
                    barcodeTokenConsumeButton.setVisibility(View.GONE);
                    // Any status other than "ok" shows the server's own message in red.
                    if (response.body().getStatus().equals("ok"))
                    {
                        showBarcodeTokenPositiveMessage(R.string.code_consumed);
                    }
                    else
                    {
                        showBarcodeTokenNegativeMessage(response.body().getMessage());
                    }
                }
                else
                {
                    barcodeTokenConsumeButton.setEnabled(true);

                    // Error
                    showBarcodeTokenError();
                }
            }

            @Override
            public void onFailure(Call<CodeInfoResponse> call, Throwable t)
            {
                barcodeTokenProgress.setVisibility(View.GONE);
                showBarcodeTokenError();

                barcodeTokenConsumeButton.setEnabled(true);
                barcodeTokenDoneButton.setEnabled(true);
            }
        });
    }

    /**
     * Puts every view changed by a scan, a lookup or a consume back to its starting state, so the
     * next scan starts clean. Done becomes INVISIBLE rather than GONE, so it keeps its space in
     * the layout.
     */
    public void resetLayout()
    {
        barcodeTokenLayout.setVisibility(View.GONE);
        barcodeTokenProgress.setVisibility(View.GONE);

        // Reset message view
        barcodeTokenInfoView.setText("");
        // Creating a NORMAL typeface undoes the bold style set by the positive, negative and error
        // messages.
        barcodeTokenInfoView.setTypeface(Typeface.create(barcodeTokenInfoView.getTypeface(), Typeface.NORMAL));
        barcodeTokenInfoView.setTextColor(Color.BLACK);

        purchaseDetailsView.setVisibility(View.GONE);
        barcodeTokenConsumeButton.setVisibility(View.GONE);
        barcodeTokenConsumeButton.setEnabled(true);

        barcodeTokenDoneButton.setEnabled(true);
        barcodeTokenDoneButton.setVisibility(View.INVISIBLE);

        scanCodeLayout.setVisibility(View.VISIBLE);
    }

    private void startScanner()
    {
        Intent intent = new Intent(this, BarcodeCaptureActivity.class);
        startActivityForResult(intent, RC_BARCODE_CAPTURE);
    }

    /**
     * Results for other request codes are ignored. An empty grantResults, which can happen when
     * the request is interrupted, is treated the same as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode != RC_HANDLE_CAMERA_PERM)
        {
            return;
        }

        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) // Camera permission is granted, therefore start the scanner.
        {
            startScanner();
        }
        else
        {
            Toast.makeText(this, getString(R.string.AlertDesc_CameraPermissionRequired), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only a RESULT_OK from the capture request is handled; a cancelled scan leaves the scan
     * layout as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == RC_BARCODE_CAPTURE)
        {
            // The decoded token is only used in the null check below; the encoded token is what
            // gets sent to the API.
            encodedBarcodeToken = data.getStringExtra(ENCODED_BARCODE_TOKEN);
            String barcodeToken = data.getStringExtra(DECODED_BARCODE_TOKEN);

            // Layouts are switched before the lookup so the progress bar and message are visible
            // while it runs.
            barcodeTokenLayout.setVisibility(View.VISIBLE);
            scanCodeLayout.setVisibility(View.GONE);

            if (null != encodedBarcodeToken && null != barcodeToken)
            {
                getCodeInfo();
            }
            else
            {
                showBarcodeTokenError();
                // getCodeInfo is not called on this path and will not reveal Done, so it is shown
                // here to give the user a way back.
                barcodeTokenDoneButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills the list with six rows in a fixed order: provider, product, date, name, quantity,
     * people details. A null purchase leaves the list hidden.
     */
    private void showPurchaseDetails(Purchase purchase)
    {
        if (purchase != null)
        {
            String provider = purchase.getProvider();
            String product = purchase.getProduct();
            String date = purchase.getDate();
            String name = purchase.getName();
            String quantity = String.valueOf(purchase.getPeople());

            // Joins the entries as "quantity name". For example, entries (2, "adult") and (1,
            // "child") become "2 adult, 1 child"; null or empty details give an empty row.
            StringBuilder peopleDetailsBuilder = new StringBuilder();
            if (purchase.getPeopleDetails() != null)
            {
                for (int i = 0; i < purchase.getPeopleDetails().size(); i++)
                {
                    PeopleDetails peopleDetails = purchase.getPeopleDetails().get(i);
                    peopleDetailsBuilder.append(peopleDetails.getQuantity() + " " + peopleDetails.getName());
                    // The separator goes only between entries, never after the last one.
                    if (i < purchase.getPeopleDetails().size() - 1)
                    {
                        peopleDetailsBuilder.append(", ");
                    }
                }
            }
            String peopleDetails = peopleDetailsBuilder.toString();

            // The list of rows
            String rows[] = { provider, product, date, name, quantity, peopleDetails };

            PurchaseDetailsAdapter adapter = new PurchaseDetailsAdapter(this, rows);
            // A new layout manager and adapter are attached on every call, replacing the rows from
            // any earlier lookup.
            purchaseDetailsView.setLayoutManager(new LinearLayoutManager(this));
            purchaseDetailsView.setAdapter(adapter);

            purchaseDetailsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Done is made visible on every outcome. With status "ok" the message turns green, the
     * purchase rows appear and the consume button is revealed. With any other status the purchase,
     * if present, is still listed and the server message is shown in red. HTTP errors and network
     * failures show the generic error.
     */
    private void getCodeInfo()
    {
        barcodeTokenProgress.setVisibility(View.VISIBLE);
        showBarcodeTokenProgressMessage(R.string.getting_code_info);

        // The isStaging preference is passed to ApiClient.getInstance to choose the client
        // instance used for this call.
        AppPrefs appPrefs = new AppPrefs(getApplicationContext());
        ApiClient.getInstance(appPrefs.isStaging()).getCodeInfo("Token token=" + userToken, encodedBarcodeToken, new Callback<CodeInfoResponse>()
        {
            @Override
            public void onResponse(Call<CodeInfoResponse> call, Response<CodeInfoResponse> response)
            {
                barcodeTokenProgress.setVisibility(View.GONE);
                barcodeTokenDoneButton.setVisibility(View.VISIBLE);

                if (response.code() == 401) // Unauthorized
                {
                    showUnauthorizedError();
                    goToLogin();
                    return;
                }

                if (response.isSuccessful() && response.body() != null)
                {
                    if (response.body().getStatus().equals("ok"))
                    {
                        // Valid
                        showBarcodeTokenPositiveMessage(R.string.code_valid);

                        Purchase purchase = response.body().getPurchase();
                        showPurchaseDetails(purchase);

                        // Show consume button
                        barcodeTokenConsumeButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        Purchase purchase = response.body().getPurchase();
                        showPurchaseDetails(purchase);

                        showBarcodeTokenNegativeMessage(response.body().getMessage());
                    }
                }
                else
                {
                    // Error
                    showBarcodeTokenError();
                }
            }

            @Override
            public void onFailure(Call<CodeInfoResponse> call, Throwable t)
            {
                barcodeTokenProgress.setVisibility(View.GONE);
                showBarcodeTokenError();

                barcodeTokenDoneButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Resets the text to normal black, because a previous result may have left it bold and
     * colored.
     */
    private void showBarcodeTokenProgressMessage(int message)
    {
        barcodeTokenInfoView.setTypeface(Typeface.create(barcodeTokenInfoView.getTypeface(), Typeface.NORMAL));
        barcodeTokenInfoView.setTextColor(Color.BLACK);
        barcodeTokenInfoView.setText(message);
    }

    private void showBarcodeTokenPositiveMessage(int message)
    {
        // The two-argument setTypeface applies the bold style on top of the current typeface.
        barcodeTokenInfoView.setTypeface(barcodeTokenInfoView.getTypeface(), Typeface.BOLD);
        barcodeTokenInfoView.setTextColor(ContextCompat.getColor(this, R.color.green_blue));
        barcodeTokenInfoView.setText(message);
    }

    private void showBarcodeTokenNegativeMessage(String message)
    {
        barcodeTokenInfoView.setTypeface(barcodeTokenInfoView.getTypeface(), Typeface.BOLD);
        barcodeTokenInfoView.setTextColor(ContextCompat.getColor(this, R.color.coral_red));
        barcodeTokenInfoView.setText(message);
    }

    private void showBarcodeTokenError()
    {
        barcodeTokenInfoView.setTypeface(barcodeTokenInfoView.getTypeface(), Typeface.BOLD);
        barcodeTokenInfoView.setTextColor(ContextCompat.getColor(this, R.color.coral_red));
        barcodeTokenInfoView.setText(R.string.sorry_error_occurred);
    }

    private void showUnauthorizedError()
    {
        Toast.makeText(this, R.string.unauthorized, Toast.LENGTH_SHORT).show();
    }

    /**
     * The message is confirm_exit formatted with the username. Yes logs out; No has an empty
     * handler, so the dialog just closes.
     */
    private void showLogoutConfirmationAlert()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(String.format(getString(R.string.confirm_exit), username));
        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                goToLogin();
            }
        });

        alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        alertDialog.create().show();
    }

    /**
     * Clears the saved login data, then starts LoginActivity with NEW_TASK and CLEAR_TASK so this
     * screen is dropped from the back stack and Back cannot return to it.
     */
    private void goToLogin()
    {
        // Logout here
        VcpScannerApp.clearLoginData();

        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
