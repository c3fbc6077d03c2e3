/*
 * Holds an email address, its active and principal flags and a linked BankAccount, and can be
 * passed as either Serializable or Parcelable. The Parcel constructor reads the fields in exactly
 * the order writeToParcel writes them, and Android rebuilds instances through CREATOR.
 */
package com.evneto.android.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Email implements Serializable, Parcelable {
	
	/**
	 * This must keep the name CREATOR, because Android looks up that static field to unparcel an
	 * Email.
	 */
	public static Parcelable.Creator<Email> CREATOR = new Parcelable.Creator<Email>() {

		@Override
		public Email createFromParcel(Parcel source) {
			return new Email(source);
		}

		@Override
		public Email[] newArray(int size) {
			return new Email[size];
		}
	};

	String _email;
	boolean _active;
	boolean _principal;
	BankAccount _bankAccount;

	public String getEmail() {
		return _email;
	}

	public void setEmail(String email) {
		this._email = email;
	}

	public boolean isActive() {
		return _active;
	}

	public void setActive(boolean active) {
		this._active = active;
	}

	public boolean isPrincipal() {
		return _principal;
	}

	public void setPrincipal(boolean principal) {
		this._principal = principal;
	}

	public BankAccount getBankAccount() {
		return _bankAccount;
	}

	public void setBankAccount(BankAccount bankAccount) {
		this._bankAccount = bankAccount;
	}
	
	/**
	 * Leaves every field at its default, for code that fills the object through setters.
	 */
	public Email(){
		
	}
	
	public Email(Parcel source) {
		_email = source.readString();
		// Booleans cross the parcel as ints, 1 for true and 0 for false, so any value other than 1
		// reads back as false.
		_active = source.readInt() == 1;
		_principal = source.readInt() ==1;
		// The account is read last because writeToParcel writes it last; changing either order
		// shifts every later read.
		_bankAccount = (BankAccount) source.readSerializable();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_email);
		dest.writeInt(_active?1:0);
		dest.writeInt(_principal?1:0);
		dest.writeSerializable(_bankAccount);
	}

}
