/*
 * Lets the user pick a bank from a server-provided list and then starts the payment flow for that
 * bank. When the view is created, getBanks loads the list into banks, and only then are the picker
 * and the pay button wired up. The picker opens a single-choice dialog, and choosing a row stores
 * the bank's id in selectedBankId and enables the pay button. The pay button's onClick sends that
 * id to getPaymentId and passes the returned payment id to the application's
 * fetchAndStartAutomaton with CompleteMerchantActivity.
 */
package com.evneto.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.Util;
import com.evneto.android.activities.CompleteMerchantActivity;
import com.evneto.android.response.AppRunnable;
import com.evneto.android.response.Bank;
import com.evneto.android.response.BankListResponse;
import com.evneto.android.response.VerifyPaymentResponse;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BankSelectFragment extends EvnetoFragment implements View.OnClickListener {

    private EditText _bankPicker;

    private Button _payVerifyButton;

    /**
     * Id of the chosen bank, 0 until a choice is made; the dialog uses it to preselect the same
     * bank when it opens again.
     */
    Long selectedBankId = 0L;

    /**
     * Read by both the dialog builder and its click handler, so dialog positions index straight
     * into this list.
     */
    List<Bank> banks = new ArrayList<Bank>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bank_select, container, false);

        _bankPicker = (EditText) v.findViewById(R.id.bankPicker);
        _payVerifyButton = (Button) v.findViewById(R.id.payVerifyButton);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        restClient.getBanks(new AppRunnable<BankListResponse>(getActivity()) {
            @Override
            public void doSuccess(BankListResponse result) {

                // Each load replaces the list: the view is rebuilt (and the banks loaded again)
                // when this step comes back from the back stack.
                banks.clear();
                banks.addAll(result.getBanks());

                // The listener is attached only after the list arrives, so tapping the picker
                // before then opens no dialog.
                _bankPicker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(view.getContext());

                        List<String> bankNames = new LinkedList<String>();
                        // Falls back to the first row when no bank matches selectedBankId, as on
                        // the first opening.
                        int selected = 0;
                        for (int i = 0; i < banks.size(); i++) {
                            bankNames.add(banks.get(i).getName() + " - "
                                    + Util.formatCurrency(banks.get(i).getMinAmount()));
                            // Finds the row of the previously chosen bank; for example, ids [4, 7]
                            // with selectedBankId 7 give selected = 1.
                            if (banks.get(i).getId().equals(selectedBankId)) selected = i;
                        }
                        adb.setSingleChoiceItems(bankNames.toArray(new String[]{}), selected,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        // The tapped position lines up with banks because
                                        // bankNames was built in the same order.
                                        Bank bank = banks.get(i);
                                        selectedBankId = bank.getId();
                                        _bankPicker.setText(bank.getName() + " - "
                                                + Util.formatCurrency(bank.getMinAmount()));
                                        _payVerifyButton.setEnabled(true);
                                        dialogInterface.dismiss();
                                    }
                                });
                        adb.setNegativeButton(getString(R.string.cancel), null);
                        adb.setTitle(getString(R.string.posBankSelectMessage));
                        adb.show();
                    }
                });

                // After each load the pay button starts disabled; only the dialog's choice handler
                // enables it.
                _payVerifyButton.setEnabled(false);

                _payVerifyButton.setOnClickListener(BankSelectFragment.this);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Sends the stored bank id; the button is enabled only after a dialog choice has set it.
        restClient.getPaymentId(selectedBankId, new AppRunnable<VerifyPaymentResponse>(getActivity()) {
            @Override
            public void doSuccess(VerifyPaymentResponse result) {
                // The referenced activity's Application is cast to Evneto to start the automaton
                // for the new payment id.
                Evneto app = (Evneto)getReferencedActivity().getApplication();
                app.fetchAndStartAutomaton(result.getPaymentId().toString(),
                        CompleteMerchantActivity.class, null, true, null, null);
            }
        });
    }
}
