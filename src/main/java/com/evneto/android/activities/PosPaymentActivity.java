/*
 * Lets a user enter a payment code, looks the payment up through the REST client and, once it is
 * found, passes it to the bank selection screen and closes itself. The Next menu item runs
 * doMainAction. Back and Up both go to the payments tab of home when the user is logged in, or to
 * the welcome screen otherwise.
 */
package com.evneto.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.evneto.android.Constants;
import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.response.AppRunnable;
import com.evneto.android.response.PaymentByCodeResponse;

public class PosPaymentActivity extends EvnetoActivity implements SingleActionActivity {

	EditText _paymentCode;
	
	private String TAG = PosPaymentActivity.class.getSimpleName();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pos_payment);
		
		_paymentCode = (EditText) findViewById(R.id.paymentCodeField);
		
        final ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(R.string.paymentCodeTitle);
        
        // The listener receives this activity, which is a SingleActionActivity, together with the
        // send IME action id.
        _paymentCode.setOnEditorActionListener(new EvnetoOnEditorActionListener(
                this, EditorInfo.IME_ACTION_SEND));
	}
	
	/**
	 * Back never just finishes this screen. A logged-in user lands on the payments tab of home;
	 * anyone else lands on the welcome screen, and CLEAR_TOP drops any activities stacked above an
	 * existing welcome instance.
	 */
	public void onBackPressed() {
        if(app.isLoggedIn()) {            
            goHome(Constants.HOME_TAB_PAYMENTS, null);
        } else {
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Up repeats the Back logic above, so both exits have to be changed together.
		case android.R.id.home:
			if(app.isLoggedIn()) {            
	            goHome(Constants.HOME_TAB_PAYMENTS, null);
	        } else {
	            Intent intent = new Intent(this, WelcomeActivity.class);
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	        }
			break;
		case R.id.next:
			doMainAction(null);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	public void doMainAction(View view) {
		// An empty field stops here with a toast and sends no request. Any non-empty text, even
		// whitespace alone, is sent to the server unchanged.
		if(_paymentCode.length() < 1) {
			Evneto.upperToast(getString(R.string.invalidCode));
        }
		else {
			restClient.getPaymentByCode(_paymentCode.getText().toString(), new AppRunnable<PaymentByCodeResponse>(this) {

                @Override
                public void doSuccess(PaymentByCodeResponse result) {
                    Intent intent = new Intent(getReferencedActivity(), PosBankSelectActivity.class);
                    intent.putExtra(Constants.EXTRA_PAYMENT_STARTED_IN_APP, true);
                    intent.putExtra(Constants.EXTRA_PAYMENT, result.getPayment());
                    // The payment and the in-app flag travel as extras. Finishing afterwards means
                    // Back on the bank screen does not return to code entry.
                    PosPaymentActivity.this.startActivity(intent);
                    PosPaymentActivity.this.finish();
                    
                }
                
            });
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The disabled placeholder is added before Next. Since both are always shown, it sits
        // ahead of Next in the action bar.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, R.id.empty,
                Menu.NONE, R.string.empty).setEnabled(false),
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, R.id.next,
                Menu.NONE, R.string.next),
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }
	
}
