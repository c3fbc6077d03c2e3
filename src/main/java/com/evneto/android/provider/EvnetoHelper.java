/*
 * Maps the app's domain objects to rows of the Evneto content provider and back, scoped by an app
 * token for users and merchants, by user id for payments and by merchant id for bills. Reads run a
 * ContentResolver query and copy each cursor row into a new domain object by column position, so
 * projection order and the indices in the private readers must agree. Writes build ContentValues
 * and upsert: they try an update with a key selection and insert only when no row changed. Each
 * write that runs ends with notifyChange on its table's URI, and the two last-info tables keep one
 * date per user or merchant.
 */
package com.evneto.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evneto.android.Evneto;
import com.evneto.android.domain.BillAbstract;
import com.evneto.android.domain.Merchant;
import com.evneto.android.domain.MerchantItem;
import com.evneto.android.domain.PaymentAbstract;
import com.evneto.android.domain.Picture;
import com.evneto.android.domain.User;
import com.evneto.android.widgets.LogWrapper;

import java.util.LinkedList;
import java.util.List;

/**
 * Reads and writes users, merchants, payments and bills through the Evneto content provider.
 */
public class EvnetoHelper {
	private static String TAG = EvnetoHelper.class.getSimpleName();

	/**
	 * Used only to get the ContentResolver again on every call; the helper keeps no other state
	 * and caches no rows.
	 */
	private Context _context;

	public EvnetoHelper(Context context) {
		this._context = context;
	}

	/**
	 * Returns null when appToken is null or no user row has that token; otherwise only the first
	 * matching row is read.
	 */
	public User getUser(String appToken) {
		User result = null;
		if (appToken != null) {
			LogWrapper.d(TAG, "GET USER: "+appToken);
			ContentResolver resolver = _context.getContentResolver();
			Uri uri = EvnetoContract.User.CONTENT_URI;
			// The projection order fixes the indices read below: 0 is the id, 3 the current
			// merchant, and 4 to 6 the three picture sizes.
			Cursor cursor = resolver.query(uri, new String[] {"USER_ID", "NAME", "USERNAME", "CURRENT_MERCHANT"
					, "PICTURE_SMALL", "PICTURE_MEDIUM", "PICTURE_BIG" }, "APP_TOKEN = ?", new String[] { appToken }, null);

			// The cursor is closed on both branches, so it is released whether or not a row was
			// found.
			if (cursor.moveToFirst()) {
				result = new User();
				result.setId(cursor.getLong(0));
				result.setName(cursor.getString(1));
				result.setUsername(cursor.getString(2));
				result.setCurrentMerchant(cursor.getLong(3));
				Picture picture = new Picture();
				picture.setSmall(cursor.getString(4));
				picture.setMedium(cursor.getString(5));
				picture.setBig(cursor.getString(6));
				result.setPicture(picture);
				cursor.close();
			} else {
				cursor.close();
			}
		}
		return result;
	}

	
	/**
	 * Looks up one merchant by token and id and returns null when no row matches; merchantId must
	 * be non-null because its toString becomes the second selection argument.
	 */
	public Merchant getMerchant(String appToken, Long merchantId) {
		ContentResolver resolver = _context.getContentResolver();
		Uri uri = EvnetoContract.Merchant.CONTENT_URI;
		Cursor cursor = resolver.query(uri, EvnetoContract.Merchant.ALL_COLUMNS, "APP_TOKEN = ? AND MERCHANT_ID = ?", new String[] { appToken,
				merchantId.toString() }, null);
		Merchant result;
		if (cursor.moveToFirst()) {
			result = getMerchant(cursor);
			cursor.close();
		} else {
			result = null;
			cursor.close();
		}
		return result;
	}

	/**
	 * Reads by position, so the order of EvnetoContract.Merchant.ALL_COLUMNS must match indices 0
	 * to 13. Booleans are stored as integers, and only 1 counts as true.
	 */
	private Merchant getMerchant(Cursor cursor) {
		Merchant merchant = new Merchant();
		merchant.setId(cursor.getLong(0));
		merchant.setName(cursor.getString(1));
		merchant.setBankName(cursor.getString(2));
		merchant.setBankAccountNumber(cursor.getString(3));
		merchant.setHasBankAccount(cursor.getInt(4) == 1);
		merchant.setHasAcceptedTerms(cursor.getInt(5) == 1);
		merchant.setHasStarted(cursor.getInt(6) == 1);
		Picture picture = new Picture();
		picture.setSmall(cursor.getString(7));
		picture.setMedium(cursor.getString(8));
		picture.setBig(cursor.getString(9));
		merchant.setPicture(picture);
		merchant.setUseTip(cursor.getInt(10) == 1);
		merchant.setDefaultTip(cursor.getDouble(11));
		merchant.setMerchantTransactionIdMandatory(cursor.getInt(12) == 1);
		merchant.setMerchantTransactionIdLabel(cursor.getString(13));
		return merchant;
	}

	/**
	 * Lists every merchant stored under the token, sorted by NAME, and flags the one whose id
	 * equals currentMerchantId, which must be non-null since equals is called on it. Example: with
	 * merchants of ids 5 and 9 and currentMerchantId 9, only the item for id 9 is marked current.
	 */
	public List<MerchantItem> getMerchantItems(String appToken, Long currentMerchantId) {
		ContentResolver resolver = _context.getContentResolver();
		Uri uri = EvnetoContract.Merchant.CONTENT_URI;
		Cursor cursor = resolver.query(uri, EvnetoContract.Merchant.ALL_COLUMNS, "APP_TOKEN = ?",
				new String[] { appToken }, "NAME");

		// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop never
		// runs and an empty list is returned.
		cursor.moveToFirst();
		List<MerchantItem> merchantItems = new LinkedList<MerchantItem>();
		while (!cursor.isAfterLast()) {
			Merchant merchant = getMerchant(cursor);
			merchantItems.add(new MerchantItem(merchant, currentMerchantId.equals(merchant.getId())));
			cursor.moveToNext();
		}
		cursor.close();
		return merchantItems;
	}

	/**
	 * Upserts each non-null merchant under the token, keyed by APP_TOKEN and MERCHANT_ID, then
	 * sends one change notification for the whole batch. Rows for merchants missing from the list
	 * stay in place; deleteMerchants removes every row for the token.
	 */
	public void updateMerchants(String appToken, List<Merchant> merchantList) {
		ContentResolver resolver = _context.getContentResolver();
		Uri uri = EvnetoContract.Merchant.CONTENT_URI;
		for (Merchant merchant : merchantList) {
			if (merchant != null) {
				ContentValues values = new ContentValues();
				values.put("APP_TOKEN", appToken);
				values.put("MERCHANT_ID", merchant.getId());
				values.put("NAME", merchant.getName());
				values.put("BANK_NAME", merchant.getBankName());
				values.put("ACCOUNT_NUMBER", merchant.getBankAccountNumber());
				values.put("HAS_BANK_ACCOUNT", merchant.isHasBankAccount());
				values.put("HAS_ACCEPTED_TERMS", merchant.hasAcceptedTerms());
				// Each call here stores the started flag as false, whatever the Merchant holds;
				// setMerchantStarted is the only method in this class that can set it to true.
				values.put("HAS_STARTED_MERCHANT", false);
				// Each merchant's getPicture must be non-null, or these three calls throw.
				values.put("PICTURE_SMALL", merchant.getPicture().getSmall());
				values.put("PICTURE_MEDIUM", merchant.getPicture().getMedium());
				values.put("PICTURE_BIG", merchant.getPicture().getBig());
				values.put("USE_TIP", merchant.isUseTip());
				values.put("DEFAULT_TIP", merchant.getDefaultTip());
				values.put("MTI_MANDATORY", merchant.isMerchantTransactionIdMandatory());
				values.put("MTI_LABEL", merchant.getMerchantTransactionIdLabel());
				
				LogWrapper.d(TAG, "MERCHANT TO UPDATE: "+values.toString());
				// update returns the number of changed rows; zero means no row has this token and
				// id yet, so the same values are inserted instead.
				int updateCount = resolver.update(uri, values, "APP_TOKEN = ? AND MERCHANT_ID = ?", new String[] { appToken,
						"" + merchant.getId() });
				if (updateCount == 0) {
					resolver.insert(uri, values);
				}
			}
		}
		// With syncToNetwork false, observers of the merchant URI are told to reload without a
		// network sync being requested.
		resolver.notifyChange(uri, null, false);
	}

	public void deleteMerchants(String appToken) {
		ContentResolver resolver = _context.getContentResolver();
		Uri uri = EvnetoContract.Merchant.CONTENT_URI;
		resolver.delete(uri, "APP_TOKEN = ?", new String[] { appToken });
		resolver.notifyChange(uri, null, false);
	}


	/**
	 * Changes only the started flag of one merchant and leaves other columns as they are. No
	 * insert follows, so nothing is stored if that row does not exist.
	 */
	public void setMerchantStarted(String appToken, Long merchantId, boolean started) {
		ContentResolver resolver = _context.getContentResolver();
		Uri uri = EvnetoContract.Merchant.CONTENT_URI;
		ContentValues values = new ContentValues();
		values.put("HAS_STARTED_MERCHANT", started);
		resolver.update(uri, values, "APP_TOKEN = ? and MERCHANT_ID = ?", new String[] { appToken,
				"" + merchantId });
		resolver.notifyChange(uri, null, false);
	}

	public void deleteUser(String appToken) {
		ContentResolver resolver = _context.getContentResolver();
		Uri uri = EvnetoContract.User.CONTENT_URI;
		resolver.delete(uri, "APP_TOKEN = ?", new String[] { appToken });
		resolver.notifyChange(uri, null, false);
	}

	/**
	 * Upserts the user keyed by token and user id; a null user is ignored and sends no
	 * notification. The user's picture must be non-null.
	 */
	public void updateUser(String appToken, User user) {
		if (user != null) {
			ContentResolver resolver = _context.getContentResolver();
			Uri uri = EvnetoContract.User.CONTENT_URI;
			ContentValues values = new ContentValues();
			values.put("APP_TOKEN", appToken);
			values.put("USER_ID", user.getId());
			values.put("NAME", user.getName());
			values.put("USERNAME", user.getUsername());
			values.put("CURRENT_MERCHANT", user.getCurrentMerchant());
			values.put("PICTURE_SMALL", user.getPicture().getSmall());
			values.put("PICTURE_MEDIUM", user.getPicture().getMedium());
			values.put("PICTURE_BIG", user.getPicture().getBig());
			int updateCount = resolver.update(uri, values, "APP_TOKEN = ? AND USER_ID = ?", new String[] { appToken,
					String.valueOf(user.getId()) });
			if (updateCount == 0) {
				resolver.insert(uri, values);
			}
			resolver.notifyChange(uri, null, false);
		}
	}

	/**
	 * Returns just the merchant ids for the token, in the same NAME order that getMerchantItems
	 * uses.
	 */
	public List<Long> getMerchantIds(String appToken) {
		ContentResolver resolver = _context.getContentResolver();
		Uri uri = EvnetoContract.Merchant.CONTENT_URI;
		Cursor cursor = resolver.query(uri, new String[] { "MERCHANT_ID" }, "APP_TOKEN = ?", new String[] { appToken },
				"NAME");

		cursor.moveToFirst();
		List<Long> merchantIds = new LinkedList<Long>();
		while (!cursor.isAfterLast()) {
			merchantIds.add(cursor.getLong(0));
			cursor.moveToNext();
		}
		cursor.close();
		return merchantIds;
	}

	/**
	 * Builds the column values shared by insert and update of a payment; the owner id comes from
	 * userId, not from the payment.
	 */
	private ContentValues paymentAbstractContentValue(Long userId, PaymentAbstract payment) {
		ContentValues values = new ContentValues();
		values.put("USER_ID", userId);
		values.put("AMOUNT", payment.getAmount());
		values.put("SUBJECT", payment.getSubject());
		values.put("EXTERNAL_ID", payment.getExternalId());
		values.put("TO_FIELD", payment.getTo());
		values.put("PAYED", payment.getPayed());
		values.put("CURRENCY", payment.getCurrency());
		values.put("STATUS", payment.getStatus());
		values.put("LAST_UPDATED", payment.getLastUpdated());
		values.put("UPDATED", payment.getUpdated());
		// getPaymentAbstract reads this column back as an int and treats only 1 as true.
		values.put("ARCHIVED", payment.isArchived());
		values.put("EXPIRES_DATE", payment.getExpiresDate());
		values.put("BILL_TYPE", payment.getBillType());
		return values;
	}

	/**
	 * Upserts each payment keyed by USER_ID and EXTERNAL_ID, then notifies once after the loop.
	 * Example: three payments of which one external id is already stored give one update and two
	 * inserts.
	 */
	public void updatePayments(Long userId, List<PaymentAbstract> payments) {
		ContentResolver resolver = _context.getContentResolver();
		Uri uri = EvnetoContract.PaymentAbstract.CONTENT_URI;
		for (PaymentAbstract payment : payments) {
			ContentValues values = paymentAbstractContentValue(userId, payment);
			int updateCount = resolver.update(uri, values, "USER_ID = ? and EXTERNAL_ID = ?", new String[] { userId + "",
					payment.getExternalId() });
			if (updateCount == 0) {
				resolver.insert(uri, values);
			}
		}
		resolver.notifyChange(uri, null, false);
	}

	/**
	 * Filters by owner and archived flag, optionally drops conciliated payments and matches a
	 * subject substring, newest UPDATED first. Example: showOnlyPending true and query "tax" give
	 * "USER_ID = ? and ARCHIVED = ? and STATUS != ? and SUBJECT LIKE ?" with four arguments.
	 */
	public List<PaymentAbstract> getPayments(Long userId, boolean archived, boolean showOnlyPending, int limit, int offset, String query) {
		ContentResolver resolver = _context.getContentResolver();
		Uri uri = EvnetoContract.PaymentAbstract.CONTENT_URI;
		String sqlQuery = "USER_ID = ? and ARCHIVED = ?";
		List<String> args = new LinkedList<String>();
		args.add(String.valueOf(userId));
		// Arguments are appended in the same order as their placeholders are added to sqlQuery,
		// which keeps each ? bound to its own value.
		args.add(archived ? "1" : "0");
		
		if (showOnlyPending) {
			sqlQuery += " and STATUS != ?";
			args.add(Evneto.PAYMENT_STATUS_CONCILIATED);
		}
		if (query != null) {
			sqlQuery += " and SUBJECT LIKE ?";
			// The search text is wrapped in % so LIKE matches it anywhere in the subject; any % or
			// _ inside the text also acts as a wildcard.
			args.add("%" + query + "%");
		}
		// Paging rides on the sort argument: limit 20 and offset 40 give "UPDATED DESC LIMIT 20
		// OFFSET 40".
		Cursor cursor = resolver.query(uri, EvnetoContract.PaymentAbstract.ALL_FIELDS, sqlQuery, args.toArray(new String[0]), "UPDATED DESC LIMIT " + limit
				+ " OFFSET " + offset);

		cursor.moveToFirst();
		List<PaymentAbstract> paymentAbstracts = new LinkedList<PaymentAbstract>();
		while (!cursor.isAfterLast()) {
			paymentAbstracts.add(getPaymentAbstract(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return paymentAbstracts;
	}

	/**
	 * Reads by position, starting at index 1; index 0 of ALL_FIELDS is never read. Keep these
	 * indices in step with the order of EvnetoContract.PaymentAbstract.ALL_FIELDS.
	 */
	private PaymentAbstract getPaymentAbstract(Cursor cursor) {
		PaymentAbstract payment = new PaymentAbstract();
		payment.setAmount(cursor.getDouble(1));
		payment.setSubject(cursor.getString(2));
		payment.setExternalId(cursor.getString(3));
		payment.setTo(cursor.getString(4));
		payment.setPayed(cursor.getDouble(5));
		payment.setCurrency(cursor.getString(6));
		payment.setStatus(cursor.getString(7));
		payment.setLastUpdated(cursor.getLong(8));
		payment.setUpdated(cursor.getLong(9));
		payment.setArchived(cursor.getInt(10) == 1);
		payment.setExpiresDate(cursor.getLong(11));
		payment.setBillType(cursor.getString(12));
		return payment;
	}

	/**
	 * Keeps one DATE row per user: the row is updated when present and inserted otherwise.
	 */
	public void updatePaymentLastInfoDate(Long userId, Long newDate) {
		ContentResolver resolver = _context.getContentResolver();
		Uri uri = EvnetoContract.PaymentAbstractLastInfo.CONTENT_URI;
		ContentValues values = new ContentValues();
		values.put("USER_ID", userId);
		values.put("DATE", newDate);
		int cnt = resolver.update(uri, values, "USER_ID = ?", new String[] { String.valueOf(userId) });
		if (cnt == 0) {
			resolver.insert(uri, values);
		}
		resolver.notifyChange(uri, null, false);
	}

	/**
	 * Returns the stored DATE for the user, or 0 when there is none, so callers always get a
	 * non-null value.
	 */
	public Long getPaymentLastInfoDate(Long userId) {

		ContentResolver resolver = _context.getContentResolver();
		Uri uri = EvnetoContract.PaymentAbstractLastInfo.CONTENT_URI;
		Cursor cursor = resolver.query(uri, new String[] { "DATE" }, "USER_ID = ?", new String[] { String.valueOf(userId) }, null);
		final Long result;
		if (cursor.moveToFirst()) {
			result = cursor.getLong(0);
			cursor.close();
		} else {
			result = 0L;
			cursor.close();
		}
		return result;
	}

	/**
	 * Same steps as getPayments but keyed by merchant and without a status filter; filterArchived
	 * true selects archived bills rather than hiding them.
	 */
	public List<BillAbstract> getBills(Long merchantId, boolean filterArchived, int limit, int offset, String query) {
		ContentResolver resolver = _context.getContentResolver();
		Uri uri = EvnetoContract.BillAbstract.CONTENT_URI;
		String sqlQuery = EvnetoContract.BillAbstract.COLUMN_NAME_MERCHANT_ID + " = ? and " + EvnetoContract.BillAbstract.COLUMN_NAME_ARCHIVED + " = ? ";
		List<String> args = new LinkedList<String>();
		args.add(String.valueOf(merchantId));
		args.add(filterArchived ? "1" : "0");
		if (query != null) {
			sqlQuery += " and " + EvnetoContract.BillAbstract.COLUMN_NAME_SUBJECT + " LIKE ? ";
			args.add("%" + query + "%");
		}
		// Column names here come from EvnetoContract constants, while the payment queries use
		// literal names.
		Cursor cursor = resolver.query(uri, EvnetoContract.BillAbstract.ALL_FIELDS, sqlQuery, args.toArray(new String[0]), EvnetoContract.BillAbstract.COLUMN_NAME_UPDATED + " DESC LIMIT " + limit
				+ " OFFSET " + offset);

		cursor.moveToFirst();
		List<BillAbstract> billAbstracts = new LinkedList<BillAbstract>();
		while (!cursor.isAfterLast()) {
			billAbstracts.add(getBillAbstract(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return billAbstracts;
	}

	/**
	 * Reads by position, starting at index 1, so the field order of
	 * EvnetoContract.BillAbstract.ALL_FIELDS must match indices 1 to 16 here.
	 */
	private BillAbstract getBillAbstract(Cursor cursor) {

		BillAbstract bill = new BillAbstract();
		bill.setAmount(cursor.getDouble(1));
		bill.setSubject(cursor.getString(2));
		bill.setExternalId(cursor.getString(3));
		bill.setParticipants(cursor.getString(4));
		bill.setPaymentCount(cursor.getLong(5));
		bill.setPaymentsReady(cursor.getLong(6));
		bill.setPayed(cursor.getDouble(7));
		bill.setCurrency(cursor.getString(8));
		bill.setType(cursor.getString(9));
		bill.setLastUpdated(cursor.getLong(10));
		bill.setUpdated(cursor.getLong(11));
		bill.setExpiresDate(cursor.getLong(12));
		bill.setArchived(cursor.getInt(13) == 1);
		bill.setPaymentsRejected(cursor.getLong(14));
		bill.setRejected(cursor.getDouble(15));
		bill.setWarning(cursor.getString(16));
		return bill;
	}

	/**
	 * Returns 0 when no date is stored for the merchant.
	 */
	public Long getBillLastInfoDate(Long merchantId) {
		ContentResolver resolver = _context.getContentResolver();
		Uri uri = EvnetoContract.BillAbstractLastInfo.CONTENT_URI;
		Cursor cursor = resolver.query(uri, new String[] { "DATE" }, "MERCHANT_ID = ?",
				new String[] { String.valueOf(merchantId) }, null);
		final Long result;
		if (cursor.moveToFirst()) {
			result = cursor.getLong(0);
			cursor.close();
		} else {
			result = 0L;
			cursor.close();
		}
		return result;
	}

	/**
	 * Upserts the single date row for the merchant.
	 */
	public void updateBillLastInfoDate(Long merchantId, Long newDate) {
		ContentResolver resolver = _context.getContentResolver();
		Uri uri = EvnetoContract.BillAbstractLastInfo.CONTENT_URI;
		ContentValues values = new ContentValues();
		values.put("MERCHANT_ID", merchantId);
		values.put("DATE", newDate);
		int cnt = resolver.update(uri, values, "MERCHANT_ID = ?", new String[] { String.valueOf(merchantId) });
		if (cnt == 0) {
			resolver.insert(uri, values);
		}
		resolver.notifyChange(uri, null, false);
	}

	/**
	 * Upserts each bill for the merchant keyed by merchant id and external id, then sends one
	 * notification after the loop.
	 */
	public void updateBills(Long merchantId, List<BillAbstract> billAbstracts) {
		ContentResolver resolver = _context.getContentResolver();
		Uri uri = EvnetoContract.BillAbstract.CONTENT_URI;
		for (BillAbstract bill : billAbstracts) {
			ContentValues values = billAbstractContentValue(merchantId, bill);
			int updateCount = resolver.update(uri, values, "MERCHANT_ID = ? and " + EvnetoContract.BillAbstract.COLUMN_NAME_EXTERNAL_ID + " = ?", new String[] {
					String.valueOf(merchantId), bill.getExternalId() });
			if (updateCount == 0) {
				resolver.insert(uri, values);
			}
		}
		resolver.notifyChange(uri, null, false);
	}

	/**
	 * Fills every bill column from the bill, with merchantId stored as the owner; these are the
	 * columns getBillAbstract reads back by position.
	 */
	private ContentValues billAbstractContentValue(Long merchantId, BillAbstract bill) {
		ContentValues values = new ContentValues();
		values.put(EvnetoContract.BillAbstract.COLUMN_NAME_MERCHANT_ID, merchantId);
		values.put(EvnetoContract.BillAbstract.COLUMN_NAME_AMOUNT, bill.getAmount());
		values.put(EvnetoContract.BillAbstract.COLUMN_NAME_SUBJECT, bill.getSubject());
		values.put(EvnetoContract.BillAbstract.COLUMN_NAME_EXTERNAL_ID, bill.getExternalId());
		values.put(EvnetoContract.BillAbstract.COLUMN_NAME_PARTICIPANTS, bill.getParticipants());
		values.put(EvnetoContract.BillAbstract.COLUMN_NAME_PAYMENTS_COUNT, bill.getPaymentCount());
		values.put(EvnetoContract.BillAbstract.COLUMN_NAME_PAYMENTS_READY, bill.getPaymentsReady());
		values.put(EvnetoContract.BillAbstract.COLUMN_NAME_PAYED, bill.getPayed());
		values.put(EvnetoContract.BillAbstract.COLUMN_NAME_CURRENCY, bill.getCurrency());
		values.put(EvnetoContract.BillAbstract.COLUMN_NAME_TYPE, bill.getType());
		values.put(EvnetoContract.BillAbstract.COLUMN_NAME_LAST_UPDATED, bill.getLastUpdated());
		values.put(EvnetoContract.BillAbstract.COLUMN_NAME_UPDATED, bill.getUpdated());
		values.put(EvnetoContract.BillAbstract.COLUMN_NAME_EXPIRES_DATE, bill.getExpiresDate());
		values.put(EvnetoContract.BillAbstract.COLUMN_NAME_ARCHIVED, bill.isArchived());
		values.put(EvnetoContract.BillAbstract.COLUMN_NAME_PAYMENTS_REJECTED, bill.getPaymentsRejected());
		values.put(EvnetoContract.BillAbstract.COLUMN_NAME_REJECTED, bill.getRejected());
		values.put(EvnetoContract.BillAbstract.COLUMN_NAME_WARNING, bill.getWarning());
		return values;
	}

	/**
	 * Archive and unarchive share one setter that differs only in the flag written.
	 */
	public void archivePaymentAbstract(String paymentExternalId) {
		setArchivedPaymentAbstract(paymentExternalId, true);

	}

	public void unArchivePaymentAbstract(String paymentExternalId) {
		setArchivedPaymentAbstract(paymentExternalId, false);
	}

	/**
	 * Selects on EXTERNAL_ID alone, so every stored payment row with that id changes, whatever its
	 * USER_ID. Only ARCHIVED is written, as 1 or 0, and other columns keep their values.
	 */
	private void setArchivedPaymentAbstract(String paymentExternalId, boolean archived) {
		ContentResolver resolver = _context.getContentResolver();
		Uri uri = EvnetoContract.PaymentAbstract.CONTENT_URI;
		ContentValues values = new ContentValues();
		values.put("ARCHIVED", archived ? 1 : 0);
		resolver.update(uri, values, "EXTERNAL_ID = ?", new String[] { paymentExternalId });
		resolver.notifyChange(uri, null, false);
	}

	public void archiveBillAbstract(String billExternalId, Long merchantId) {
		setArchivedBillAbstract(billExternalId, merchantId, true);

	}

	public void unArchiveBillAbstract(String billExternalId, Long merchantId) {
		setArchivedBillAbstract(billExternalId, merchantId, false);
	}

	/**
	 * Matches both external id and merchant id, so only that merchant's bill changes; like the
	 * payment setter, it writes ARCHIVED alone.
	 */
	private void setArchivedBillAbstract(String billExternalId, Long merchantId, boolean archived) {
		ContentResolver resolver = _context.getContentResolver();
		Uri uri = EvnetoContract.BillAbstract.CONTENT_URI;
		ContentValues values = new ContentValues();
		values.put(EvnetoContract.BillAbstract.COLUMN_NAME_ARCHIVED, archived ? 1 : 0);
		resolver.update(uri, values, EvnetoContract.BillAbstract.COLUMN_NAME_EXTERNAL_ID + " = ? AND " + EvnetoContract.BillAbstract.COLUMN_NAME_MERCHANT_ID + " = ?", new String[] { billExternalId,
				String.valueOf(merchantId) });
		resolver.notifyChange(uri, null, false);
	}

}
