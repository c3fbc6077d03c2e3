/*
 * Shows a time-limited payment code for a POS payment passed in as an extra, and watches that
 * payment until it is confirmed. fetchAndDisplayCode asks the server for a code, and displayCode
 * runs a 115-second countdown whose bar drops one step per half second. When the countdown runs
 * out and no client has started paying, expireCodeUI blanks the code and enables regeneration.
 * Separately, scheduleCheckPaymentStatus polls the payment status every two seconds while the
 * activity is resumed, updating the screen and setting _clientPaying so that expiry no longer
 * applies. The code and its absolute deadline are saved across recreation; the countdown is
 * cancelled on stop and resumed on restart.
 */
package com.evneto.android.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evneto.android.Evneto;
import com.evneto.android.Constants;
import com.evneto.android.AsyncRemoteImageViewLoader;
import com.evneto.android.R;
import com.evneto.android.domain.Merchant;
import com.evneto.android.response.AppRunnable;
import com.evneto.android.response.Payment;
import com.evneto.android.response.PaymentCodeResponse;
import com.evneto.android.response.PosPaymentStatusResponse;
import com.evneto.android.widgets.LogWrapper;

public class PosGenerateCodeActivity extends EvnetoActivity
{
  @SuppressWarnings("hiding")
  private static final String TAG = PosGenerateCodeActivity.class.getName();
  /**
   * A run of dashes as long as a payment code, shown in place of an expired code; the char array
   * starts as NUL characters, each of which is replaced by a dash.
   */
  private String _nullCode = new String(new char[Constants.PAYMENT_CODE_LENGTH]).replace("\0", "-");
  private CountDownTimer _codeTimer;
  ProgressBar _codeProgress;
  TextView _paymentCode;
  TextView _paymentCodeText;
  TextView _merchantName;
  TextView _merchantBankAccountInfo;
  TextView _generatedCodeText;
  ImageView _merchantImageView;
  Button regeneratePaymentCode;
  LinearLayout regeneratePaymentCodeWrapper;
  Button _backFromPaymentCode;
  TextView payBillHere;
  Payment payment;
  /**
   * Absolute deadline of the shown code in epoch milliseconds, saved in onSaveInstanceState and
   * reused by onRestart.
   */
  private long _codeTimeout;
  /**
   * Set when the countdown ends while no client is paying. Poll results are ignored while it is
   * set, and onResume uses it to show an expiry that happened off screen.
   */
  private boolean _codeExpired = false;
  /**
   * Set by a poll once the payment has started; from then on the countdown ending no longer
   * expires the code.
   */
  private boolean _clientPaying = false;
  private CountDownTimer _checkPaymentTimer;

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    // Must come before setContentView; it enables the window progress indicator that the poll
    // later toggles with setProgressBarIndeterminate.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

    super.onCreate(savedInstanceState);

    setContentView(R.layout.pos_generate_code);

    _paymentCode = (TextView) findViewById(R.id.paymentCode);
    _generatedCodeText = (TextView) findViewById(R.id.generatedCodeText);
    regeneratePaymentCode = (Button) findViewById(R.id.regeneratePaymentCode);
    payBillHere = (TextView) findViewById(R.id.payBillHere);
    regeneratePaymentCodeWrapper = (LinearLayout) findViewById(R.id.regeneratePaymentCodeWrapper);
    _backFromPaymentCode = (Button) findViewById(R.id.backFromPaymentCode);
    _paymentCodeText = (TextView) findViewById(R.id.paymentCodeText);
    _codeProgress = (ProgressBar) findViewById(R.id.codeProgress);
    _merchantName = (TextView) findViewById(R.id.merchantNameTitle);
    _merchantImageView = (ImageView) findViewById(R.id.merchantImage);
    _merchantBankAccountInfo = (TextView) findViewById(R.id.merchantBankAccountInfo);
    // The payment id in this extra drives every server call here, and its merchant fills the
    // header.
    payment = (Payment) getExtraSerializable(Constants.EXTRA_PAYMENT);
    
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayUseLogoEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setIcon(android.R.color.transparent);
    actionBar.setTitle(R.string.posCollect);
    

    // After recreation, the saved code and its absolute deadline are reused instead of requesting
    // a new code. A code still empty (its reply had not come) is requested again.
    if (savedInstanceState == null || TextUtils.isEmpty(savedInstanceState.getCharSequence("paymentCode"))) {
      fetchAndDisplayCode();
    }
    else {
      displayCode(savedInstanceState.getCharSequence("paymentCode"), savedInstanceState.getLong("codeTimeout"));
    }
    
    // Clears the expired flag so that poll results count again, and restarts polling, because the
    // poll chain stops rescheduling itself once the code has expired.
    regeneratePaymentCode.setOnClickListener(new View.OnClickListener() {    
      @Override
      public void onClick(final View v) {
        regeneratePaymentCode.setEnabled(false);
        _codeExpired = false;
        fetchAndDisplayCode();
        scheduleCheckPaymentStatus();
      }
    });
    
    _backFromPaymentCode.setOnClickListener(new View.OnClickListener() {    
      @Override
      public void onClick(final View v) {
        goHome();
      }
    });
    
    payBillHere.setOnClickListener(new View.OnClickListener() {    
      @Override
      public void onClick(final View view) {
		// Hands the same payment to bank selection, marked as started in the app, and closes this
		// screen.
		final Intent intent = new Intent(PosGenerateCodeActivity.this, PosBankSelectActivity.class);
        intent.putExtra(Constants.EXTRA_PAYMENT, payment);
        intent.putExtra(Constants.EXTRA_PAYMENT_STARTED_IN_APP, true);
        startActivity(intent);
		finish();
      }
    });
    
    // Supplies the inline icon referenced by the generatedCodeText HTML
    final Html.ImageGetter imgGetter = new Html.ImageGetter() {
        @SuppressWarnings("deprecation")
        public Drawable getDrawable(final String source) {
          final Drawable drawable = getResources().getDrawable(R.drawable.ic_people_no_padding);
          // A drawable's bounds start empty, so it is sized to its intrinsic dimensions to be
          // drawn; the source is ignored, so every image tag in the text gets this icon.
          drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
          return drawable;            
        }
    };

    _generatedCodeText.setText(Html.fromHtml(getString(R.string.generatedCodeText), imgGetter, null));
    changePicture(payment.getMerchant());
    displayMerchantInfo(payment.getMerchant());
  }
  
  private void changePicture(Merchant currentMerchant) {
	_merchantImageView.setImageDrawable(null);
	LogWrapper.d(TAG, "GETTING IMAGE FOR " + currentMerchant);
	AsyncRemoteImageViewLoader.executeInThreadPool(_merchantImageView, currentMerchant.getPicture().getBig());
  }
	  
  private void displayMerchantInfo(Merchant currentMerchant) {
    _merchantName.setText(currentMerchant.getName());
	_merchantBankAccountInfo.setText(getString(R.string.bankAccountInfoMessage,
											   currentMerchant.getBankAccountNumber(),
											   currentMerchant.getBankName()));
  }
  
  @Override
  protected void onSaveInstanceState(final Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // An expired code is saved as its dashes, which are not empty. After recreation they come back
    // with a past deadline, so the countdown finishes at once and the expired state returns.
    outState.putCharSequence("paymentCode", _paymentCode.getText());
    outState.putLong("codeTimeout", _codeTimeout);
  }

  @Override
  protected void onStop() 
  {
    super.onStop();
    // The timer only exists once a code has been displayed
    if (_codeTimer != null) {
      _codeTimer.cancel();
    }
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // The countdown that onStop cancelled goes on from the code's deadline while the code is shown.
    if (_codeTimer != null && _codeProgress.getVisibility() == ProgressBar.VISIBLE) {
      displayCode(_paymentCode.getText(), _codeTimeout);
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Polling runs only while the activity is resumed; setting the timer to null is what lets
    // onResume start it again.
    _checkPaymentTimer.cancel();
    _checkPaymentTimer = null;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    if (!_clientPaying && _codeExpired) {
      expireCodeUI();
    }
    if (_checkPaymentTimer == null) {
      scheduleCheckPaymentStatus();
    }
  }

  private void displayCode(final CharSequence code, final long timeout) {
    // Code
    _paymentCode.setText(code);
    // 230 steps of 500 ms make the 115 s below.
    _codeProgress.setMax(230);
    _codeProgress.setProgress(230);
    _codeProgress.setVisibility(ProgressBar.VISIBLE);
    _paymentCodeText.setText(R.string.paymentCodeText);

    // Timer
    long millisInFuture = 115000L; // 115 seconds
    // timeout is an absolute deadline; 0 means a fresh code with the full 115 s. A deadline 40 s
    // ahead gives 40000 ms and a bar at 80 of 230. A deadline already past makes the timer finish
    // at once.
    if (timeout > 0) {
      millisInFuture = timeout - System.currentTimeMillis();
      _codeProgress.setProgress((int) (millisInFuture / 500));
    }
    
    _codeTimer = new CountDownTimer(millisInFuture, 500)
    {
      int _progress;

      @Override
      public void onTick(final long millisUntilFinished)
      {
        // Each tick removes one step from the bar's current value instead of computing it from
        // millisUntilFinished; the bar is only written while isRunning() is true.
        _progress = _codeProgress.getProgress() - 1;
        if (isRunning()) {
          _codeProgress.setProgress(_progress);
        }
      }

      @Override
      public void onFinish()
      {
        // A client who is already paying keeps the code on screen. Otherwise the flag is set even
        // when the screen is not updated, so that onResume can apply the expiry later.
        if (!_clientPaying) {
          if (isRunning()) {
            expireCodeUI();
          }
          _codeExpired = true;
        }
      }
    }.start();

    // For a restored code this reproduces the given deadline; for a fresh one it starts the 115 s
    // from now.
    _codeTimeout = System.currentTimeMillis() + millisInFuture;
  }

  private void fetchAndDisplayCode() {
    restClient.getPaymentCode(payment.getPaymentId(),
      new AppRunnable<PaymentCodeResponse>(this) {
        @Override
        public void doSuccess(final PaymentCodeResponse result) {
          // The numeric code is zero-padded to four digits, so 42 shows as "0042"; the 0 asks
          // displayCode for a full countdown.
          PosGenerateCodeActivity.this.displayCode(String.format("%04d", result.getCode()), 0);
        }
      }
    );
  }

  private void expireCodeUI() {
    _codeProgress.setVisibility(ProgressBar.INVISIBLE);
    regeneratePaymentCode.setEnabled(true);
    _paymentCodeText.setText(R.string.paymentExpiredCodeText);
    _paymentCode.setText(_nullCode);
  }

  private void scheduleCheckPaymentStatus() {
    // Polls the payment status after two seconds; a successful check re-schedules it
    _checkPaymentTimer = new CountDownTimer(2000, 1000)
    {
      @Override
      public void onTick(final long millisUntilFinished)
      {
      }

      @Override
      public void onFinish()
      {
        // The next poll is scheduled only from a successful reply, so the checks in one chain
        // never overlap.
        restClient.getPosPaymentStatus(payment.getPaymentId(),
          new AppRunnable<PosPaymentStatusResponse>(PosGenerateCodeActivity.this) {
            @Override
            public void doSuccess(final PosPaymentStatusResponse result) {
              // Ignore results once the code has expired or the activity is no longer running
              if (!_codeExpired && isRunning()) {
                if (result.isStarted()) {
                  payBillHere.setVisibility(Button.GONE);
                  regeneratePaymentCode.setVisibility(Button.GONE);
                  _codeProgress.setVisibility(ProgressBar.INVISIBLE);
                  _paymentCode.setText(null);
                  if (result.getStatus().equals(Evneto.PAYMENT_STATUS_CONCILIATED)) {
                    // Payment confirmed: show a check mark and stop checking
                    _paymentCodeText.setText(R.string.paymentVerifiedText);
                    // A text size of zero hides the emptied text, leaving only the check mark
                    // drawn below it; the return skips the rescheduling at the end.
                    _paymentCode.setTextSize(0);
                    _paymentCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,  R.drawable.ic_transfer_ok);
                    setProgressBarIndeterminate(false);
                    return;
                  }

                  else if (result.getStatus().equals(Evneto.PAYMENT_STATUS_PRE_CONCILIATION) || result.getStatus().equals(Evneto.PAYMENT_STATUS_CONCILIATING)) {
                    _clientPaying = true; // Keeps the code from being shown as expired
                    _paymentCodeText.setText(R.string.paymentVerifyingText);
                    // Discard buttons no longer needed, leave only the exit button
                    regeneratePaymentCodeWrapper.setVisibility(LinearLayout.GONE);
                    _backFromPaymentCode.setVisibility(Button.VISIBLE);
                  }

                  else  {
                    // Payment is in process
                    _clientPaying = true;
                    _paymentCodeText.setText(R.string.paymentPayingText);
                    setProgressBarIndeterminate(true);
                    _paymentCodeText.setTextSize(20);
                  }
                }
                else {
                  // Not started yet: regeneration and in-app payment are offered again, and the
                  // code prompt is restored only for the pending status.
                  regeneratePaymentCode.setVisibility(Button.VISIBLE);
                  payBillHere.setVisibility(Button.VISIBLE);
                  if (result.getStatus().equals(Evneto.PAYMENT_STATUS_PENDING)) {
                    _paymentCodeText.setText(R.string.paymentCodeText);
                  }
                }

                _paymentCodeText.refreshDrawableState();

                // Re-schedule checker
                scheduleCheckPaymentStatus();
              }
            }
          }
        );
      }
    };

    _checkPaymentTimer.start();
  }
}
