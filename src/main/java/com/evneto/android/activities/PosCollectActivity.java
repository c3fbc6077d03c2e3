/*
 * Collects a point-of-sale bill for the app's current merchant and, once the server creates it,
 * hands the returned payment to PosGenerateCodeActivity and closes. onCreate fills the merchant
 * header and, for merchants that use tips, shows the tip and total fields seeded with the
 * merchant's default percentage. Two text watchers keep bill, tip, percentage and total in step.
 * Editing the tip recomputes the percentage through setTipAmount. Editing the bill or picking a
 * percentage recomputes the tip through setTipPercentage, with the tip watcher detached. The Next
 * action validates the fields and sends the bill with or without tip figures.
 */
package com.evneto.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evneto.android.Constants;
import com.evneto.android.AsyncRemoteImageViewLoader;
import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.domain.Merchant;
import com.evneto.android.domain.MerchantItem;
import com.evneto.android.response.AppRunnable;
import com.evneto.android.response.CreatePosBillResponse;
import com.evneto.android.widgets.LogWrapper;
import com.evneto.android.widgets.NavigationAdapter;

import java.util.List;

public class PosCollectActivity extends EvnetoActivity {
  @SuppressWarnings("hiding")
  private static final String TAG = PosCollectActivity.class.getName();
  /**
   * Read once in onCreate; choosing another merchant relaunches the activity rather than updating
   * this field.
   */
  Merchant currentMerchant;
  EditText _billAmount;
  EditText _billSubject;
  EditText _billMerchantTransactionId;
  TextView _billMerchantTransactionIdLabel;
  ImageView _merchantImageView;
  LinearLayout _tipWrapper;
  LinearLayout _totalWrapper;
  EditText _tipAmount;
  EditText _tipPercentaje;
  EditText _totalAmount;
  TextView _merchantName;
  TextView _merchantBankAccountInfo;
  LinearLayout _merchantInfo;
  TextView _chooseMerchantLink;
  /**
   * Kept in a field so it can be removed and re-added around code that writes the tip field
   * itself.
   */
  TextWatcher tipAmounChangetWatcher;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.pos_collect);
    _billAmount = (EditText) findViewById(R.id.posBillAmount);
    _billSubject = (EditText) findViewById(R.id.posBillSubject);
    _tipWrapper = (LinearLayout) findViewById(R.id.tipWrapper);
    _totalWrapper = (LinearLayout) findViewById(R.id.totalWrapper);
    _tipAmount = (EditText) findViewById(R.id.posBillTipAmount);
    _tipPercentaje = (EditText) findViewById(R.id.posBillTipPercentage);
    _billMerchantTransactionId = (EditText) findViewById(R.id.posBillMerchantTransactionId);
    _billMerchantTransactionIdLabel = (TextView) findViewById(R.id.posBillMerchantTransactionIdLabel);
    _totalAmount = (EditText) findViewById(R.id.posBillTotal);
    _merchantName = (TextView) findViewById(R.id.merchantNameTitle);
    _merchantImageView = (ImageView) findViewById(R.id.merchantImage);
    _merchantBankAccountInfo = (TextView) findViewById(R.id.merchantBankAccountInfo);
    _merchantInfo = (LinearLayout) findViewById(R.id.merchantInfo);  
    _chooseMerchantLink = (TextView) findViewById(R.id.chooseMerchantLink); 

    final ActionBar ab = getSupportActionBar();
    ab.setDisplayUseLogoEnabled(true);
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setDisplayShowTitleEnabled(true);
    ab.setTitle(R.string.posCollect);
    currentMerchant = app.getCurrentMerchant();
    
    changePicture(currentMerchant);
    displayMerchantInfo(currentMerchant);  
    enableMerchantChooser();
    _billMerchantTransactionIdLabel.setText(currentMerchant.getMerchantTransactionIdLabel());
    
    // The default tip is rounded to a whole percent, so 12.5 shows as "13%". This runs before the
    // tip watcher is registered below, so the tip it writes is not read back as a user edit.
    if (currentMerchant.isUseTip()) {
    	_tipWrapper.setVisibility(TextView.VISIBLE);
    	_totalWrapper.setVisibility(TextView.VISIBLE);
    	
    	setTipPercentage(Math.round(currentMerchant.getDefaultTip()) + "%");
    }
    
    tipAmounChangetWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		
		// Tip text that is empty or not a number leaves the percentage and total as they were.
		public void afterTextChanged(final Editable s) { 
		  try {
			setTipAmount(Double.parseDouble(s.toString()));
		  } 
		  catch(NumberFormatException nfe) {		  
		  }
		}
      };
    
    _tipAmount.addTextChangedListener(tipAmounChangetWatcher);
    // A bill change reapplies the shown percentage with the tip watcher off. Otherwise the rounded
    // tip would be turned back into a percentage: with a bill of 7 at 15%, the tip rounds to 1,
    // and 1 of 7 would come back as 14%.
    _billAmount.addTextChangedListener(new TextWatcher() {

  		  public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
  		
  		  public void afterTextChanged(final Editable s) { 
  			try {    	  
  				_tipAmount.removeTextChangedListener(tipAmounChangetWatcher);
  				setTipPercentage(_tipPercentaje.getText().toString());  	
  				_tipAmount.addTextChangedListener(tipAmounChangetWatcher);
  			} 
  		  	catch(NumberFormatException nfe) {		  
  		  	}
        	}
  		  			  			  
  		  public void onTextChanged(CharSequence s, int start, int before, int count) { }
    });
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
  public boolean onCreateOptionsMenu(Menu menu) {
    // The empty item is added disabled, so it cannot be selected; only Next is acted on in
    // onOptionsItemSelected.
    MenuItemCompat.setShowAsAction(
      menu.add(0, R.id.empty, 0, R.string.empty).setEnabled(false),
      MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

    MenuItemCompat.setShowAsAction(
      menu.add(0, R.id.next, 0, R.string.next),
      MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
	boolean retval = false;
    final int itemId = item.getItemId();

    // Next starts bill creation; any other item, such as the home/up button, is left to the parent
    // class.
    if (itemId == R.id.next) {
      createBillAndContinue();
      retval = true;
    } 
    else {
      retval = super.onOptionsItemSelected(item);
    }

    return retval;
  }

  private void createBillAndContinue() 
  {
	// An empty amount, or an empty tip with tips on, is rejected. A mandatory transaction id counts
	// as missing when it is only whitespace.
	if (_billAmount.length() == 0 || (currentMerchant.isUseTip() && _tipAmount.length() == 0)) {
	  Evneto.upperToast(getString(R.string.posBillInvalidDataText));	
	}
	else if (currentMerchant.isMerchantTransactionIdMandatory()  &&  
	         "".equals(_billMerchantTransactionId.getText().toString().trim())) {
	  Evneto.upperToast(getString(R.string.posBillMtiMandatory, currentMerchant.getMerchantTransactionIdLabel()));	  
	}
	else {
	  // The trimmed id is sent whether or not it is mandatory, so an unfilled optional field is
	  // sent as an empty string.
	  final String mti = _billMerchantTransactionId.getText().toString().trim();
	  
	  if (currentMerchant.isUseTip()) {
	    // The bill, tip and total are parsed as whole numbers; the total sent is whatever
	    // setTipPercentage or setTipAmount last wrote into the total field.
	    restClient.createPosBill(Long.valueOf(_billAmount.getText().toString()),
			  				 Long.valueOf(_tipAmount.getText().toString()),
			  				 Long.valueOf(_totalAmount.getText().toString()),
			  				 mti,
			  				 new AppRunnable<CreatePosBillResponse>(this) {
			  					  @Override
			  					  public void doSuccess(CreatePosBillResponse result) {
			  						  // On success the payment travels as an extra to the code
			  						  // screen and this form is finished, so going back does not
			  						  // return to a bill already created.
			  						  final Intent intent = new Intent(getReferencedActivity(), PosGenerateCodeActivity.class);
			  						  intent.putExtra(Constants.EXTRA_PAYMENT, result.getPayment());
			  						  PosCollectActivity.this.startActivity(intent);
			  						  PosCollectActivity.this.finish();
			  					  }
			  				 });
	  }
	  else {
		restClient.createPosBill(Long.valueOf(_billAmount.getText().toString()),
				 				 mti,
				 				 new AppRunnable<CreatePosBillResponse>(this) {
									 @Override
									 public void doSuccess(CreatePosBillResponse result) {
										final Intent intent = new Intent(getReferencedActivity(), PosGenerateCodeActivity.class);
										intent.putExtra(Constants.EXTRA_PAYMENT, result.getPayment());
										PosCollectActivity.this.startActivity(intent);
										PosCollectActivity.this.finish();
									 }
				 				 });		  		    		    		  
	  }
	}
  }
  
  /**
   * Preselects the entry equal to the shown percentage. A typed tip that yields a value not in the
   * list, such as 12%, leaves the first entry, 0%, preselected.
   */
  public void showTipPercentageDialog(final View view) {
	final AlertDialog.Builder adb = new AlertDialog.Builder(this);
	final String[] items = {"0%", "5%", "10%", "15%", "20%", "25%"};
	int selected = 0;
	
	// Determine which one is currently selected
	for (int i = 0; i < items.length; i++) {
		if (items[i].equals(_tipPercentaje.getText().toString())) { 
		  selected = i; 
		}
	}
   
	adb.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
		public void onClick(final DialogInterface d, final int n) {
		  // Detached as in the bill watcher, so the rounded tip does not rewrite the percentage.
		  _tipAmount.removeTextChangedListener(tipAmounChangetWatcher);
		  setTipPercentage(items[n]);
		  _tipAmount.addTextChangedListener(tipAmounChangetWatcher);
		  d.dismiss();
		}   	    
	});
   
	adb.setNegativeButton(getString(R.string.cancel), null);
	adb.setTitle(getString(R.string.pickTipPercentage));
	adb.show();   
  }  

  /**
   * Sets the percentage text, then derives tip and total from the bill: a bill of 47 at "15%"
   * gives 7.05, rounded to a tip of 7, and a total of 54. When the bill is empty or not a number,
   * only the percentage text changes. Writing the tip field fires the tip watcher unless the
   * caller has detached it.
   */
  private void setTipPercentage(String item) {
	_tipPercentaje.setText(item);
	
	try {
	  double amount = Double.parseDouble(_billAmount.getText().toString());
	  long tipAmount = Math.round(amount * Double.parseDouble(item.replace("%", "")) / 100);
	  _tipAmount.setText(tipAmount + "");
	  _totalAmount.setText(String.valueOf((int)(amount + tipAmount)));
	}
	catch(NumberFormatException nfe) {		  		
	}
  }
  
  /**
   * Inverse of setTipPercentage: a tip of 6 on a bill of 40 shows "15%" and a total of 46. The
   * total is cast to int, so a fractional sum is truncated.
   */
  private void setTipAmount(double tipAmount) {
	try {
	  double amount = Double.parseDouble(_billAmount.getText().toString());
	  _tipPercentaje.setText(Math.round(tipAmount * 100 / amount) + "%");
	  _totalAmount.setText(String.valueOf((int)(amount + tipAmount)));
	}
    catch(NumberFormatException nfe) {		  		
	}
  }
  
  /**
   * The chooser is enabled only when there are at least two merchants; otherwise the header stays
   * unclickable and the link keeps its layout visibility.
   */
  public void enableMerchantChooser() {
    final List<MerchantItem> merchantItems = app.getMerchantItems();
    
    if (merchantItems.size() > 1) {
      _chooseMerchantLink.setVisibility(ImageView.VISIBLE);	  
	  _merchantInfo.setClickable(true);
	  _merchantInfo.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(final View view) {
	      final AlertDialog.Builder adb = new AlertDialog.Builder(view.getContext());
	      final NavigationAdapter<MerchantItem> _navigationAdapter =  new NavigationAdapter<MerchantItem>(getBaseContext(), merchantItems);
	      
	      // The list opens with the first merchant selected, not necessarily the current one.
	      adb.setSingleChoiceItems(_navigationAdapter, 0, new DialogInterface.OnClickListener() {
	        public void onClick(final DialogInterface dialogInterface, final int i) {
	          // Stores the choice app-wide, then starts this activity with CLEAR_TOP so that
	          // onCreate rebuilds the form from the new current merchant.
	          app.setCurrentMerchantId(merchantItems.get(i).getMerchant().getId());
	          final Intent intent = new Intent(getBaseContext(), PosCollectActivity.class);
	          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	          dialogInterface.dismiss();
	          startActivity(intent);
	        }
	      });
	      
	      adb.setNegativeButton(getString(R.string.cancel), null);
	      adb.setTitle(getString(R.string.merchantSelectMessage));
	      adb.show();
	    }
	  });
    }
  }
}
