/*
 * Collects a donor's name, email and amount, validates them in that order, and builds a UPI
 * payment URI to a fixed payee in INR that the user opens through an app chooser. Preset chips
 * only fill the amount field, so every path to payment goes through submitDonate's checks.
 */
package com.cyrizo.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

public class DonateActivity extends Activity {

    private static final String UPI_ID   = "examplepayee@bank";
    private static final String PAYEE_NAME = "Example Payee";

    /**
     * Bound in onCreate and read later by the chip listeners and submitDonate.
     */
    private EditText etName, etEmail, etAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#6C63FF"));
        window.setNavigationBarColor(Color.parseColor("#F0F4FF"));
        // Clearing all system UI flags resets any light status-bar styling from the theme.
        window.getDecorView().setSystemUiVisibility(0);
        // Must run before the findViewById calls below, which would otherwise return null.
        setContentView(R.layout.activity_donate);

        etName   = findViewById(R.id.et_name);
        etEmail  = findViewById(R.id.et_email);
        etAmount = findViewById(R.id.et_amount);

        // Back button
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){ finish(); }
        });

        // Quick amount chips
        setAmountChip(R.id.amt_51, "51");
        setAmountChip(R.id.amt_101, "101");
        setAmountChip(R.id.amt_501, "501");
        setAmountChip(R.id.amt_1001, "1001");

        // UPI Donate button
        findViewById(R.id.btn_donate).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){ submitDonate(); }
        });
    }

    /**
     * The amount is captured by the listener and replaces any typed value; it is still parsed and
     * checked on submit.
     */
    private void setAmountChip(int resId, final String amount){
        findViewById(resId).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){ etAmount.setText(amount); }
        });
    }

    private void submitDonate(){
        String name   = etName.getText().toString().trim();
        String email  = etEmail.getText().toString().trim();
        String amount = etAmount.getText().toString().trim();

        // Checks stop at the first failure, which shows a toast, focuses the offending field where
        // one is focused, and returns.
        if(TextUtils.isEmpty(name)){
            Toast.makeText(this, R.string.enter_name, Toast.LENGTH_SHORT).show();
            etName.requestFocus();
            return;
        }
        if(TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            Toast.makeText(this, R.string.enter_email, Toast.LENGTH_SHORT).show();
            etEmail.requestFocus();
            return;
        }
        if(TextUtils.isEmpty(amount)){
            Toast.makeText(this, R.string.enter_amount, Toast.LENGTH_SHORT).show();
            etAmount.requestFocus();
            return;
        }
        double amtVal = 0;
        try { amtVal = Double.parseDouble(amount); }
        catch(NumberFormatException e){
            Toast.makeText(this, R.string.enter_amount, Toast.LENGTH_SHORT).show();
            return;
        }
        // Rejects amounts below one rupee, e.g. "0.5", as well as anything that failed to parse
        // above.
        if(amtVal < 1){
            Toast.makeText(this, R.string.enter_amount, Toast.LENGTH_SHORT).show();
            return;
        }

        // Build UPI deep link and let the user pick a UPI app
        String note = "Donation from " + name + " (" + email + ")";
        // Locale.US forces a dot decimal, so "51" is sent as "51.00" whatever the device locale.
        String upiUri = "upi://pay?pa=" + Uri.encode(UPI_ID)
            + "&pn=" + Uri.encode(PAYEE_NAME)
            + "&am=" + Uri.encode(String.format(Locale.US, "%.2f", amtVal))
            + "&cu=INR"
            + "&tn=" + Uri.encode(note);

        try {
            Intent upiIntent = new Intent(Intent.ACTION_VIEW);
            upiIntent.setData(Uri.parse(upiUri));
            startActivity(Intent.createChooser(upiIntent, "Pay with UPI"));
            // Shown as soon as the chooser launches; no payment result is received, so it does not
            // mean payment succeeded.
            Toast.makeText(this, R.string.thank_you, Toast.LENGTH_SHORT).show();
        } catch(Exception e){
            // Reached when starting the chooser throws.
            Toast.makeText(this, R.string.no_upi, Toast.LENGTH_LONG).show();
        }
    }
}
