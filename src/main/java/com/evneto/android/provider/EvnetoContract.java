package com.evneto.android.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class EvnetoContract {
	
	/**
	 * The authority becomes the host part of every URI below, so it must match the one the
	 * provider registers under.
	 */
	public static final String CONTENT_AUTHORITY = "com.evneto.android.content";
	  // The content:// style URL's base for our content provider
	public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
	  // Paths appended to the base URLS for each content type (A table or view in SQLite)
	public static final String PATH_MERCHANTS = "merchants";
	/**
	 * Paths differ from the table names in case and number, for example "bill_abstracts" against
	 * the table BILL_ABSTRACT, so mapping a URI to a table needs both constants.
	 */
	public static final String PATH_BILL_ABSTRACTS = "bill_abstracts";
	/**
	 * Each LAST_INFO path has its own table holding an id column and a DATE column, separate from
	 * the abstract rows they sit beside.
	 */
	public static final String PATH_BILL_ABSTRACTS_LAST_INFO = "bill_abstracts_last_info";
	public static final String PATH_PAYMENT_ABSTRACTS = "payment_abstracts";
	public static final String PATH_PAYMENT_ABSTRACTS_LAST_INFO = "payment_abstracts_last_info";	
	public static final String PATH_USERS = "users";
	  
	/**
	 * These are key names only; the nested constants of the same name hold the strings
	 * BILL_ABSTRACT and PAYMENT_ABSTRACT, equal to those classes' TABLE_NAME values.
	 */
	public static final String 	SYNC_EXTRAS_TARGET = "SYNC_EXTRAS_TARGET";
	public static final String 	SYNC_EXTRAS_TARGET_ID = "SYNC_EXTRAS_TARGET_ID";
	
	/**
	 * _ID and _COUNT come from BaseColumns. CONTENT_TYPE expands to
	 * vnd.android.cursor.dir/vnd.evneto.users and CONTENT_ITEM_TYPE to
	 * vnd.android.cursor.item/vnd.evneto.user, the list and single-row forms.
	 */
	public static class User implements BaseColumns {
		/**
		 * USER_ID is a separate column from the inherited _ID; the same column name appears again
		 * in PaymentAbstract and PaymentAbstractLastInfo.
		 */
		public static final String COLUMN_NAME_USER_ID 		= "USER_ID";		
		public static final String COLUMN_NAME_NAME 		= "NAME";
		public static final String COLUMN_NAME_USERNAME 	= "USERNAME";
		public static final String COLUMN_NAME_APP_TOKEN 	= "APP_TOKEN";
		public static final String COLUMN_NAME_PICTURE_SMALL = "PICTURE_SMALL";
		public static final String COLUMN_NAME_PICTURE_MEDIUM = "PICTURE_MEDIUM";
		public static final String COLUMN_NAME_PICTURE_BIG 	= "PICTURE_BIG";
		public static final String COLUMN_NAME_CURRENT_MERCHANT = "CURRENT_MERCHANT"; 
		
		public static final Uri CONTENT_URI = 
	      BASE_CONTENT_URI.buildUpon().appendPath(PATH_USERS).build();
		  // The MIME type of a directory of items
		public static final String CONTENT_TYPE =
	      ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.evneto.users";
		  // The MIME type of a single item
		public static final String CONTENT_ITEM_TYPE =
	      ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.evneto.user";
	      
	    public static final String TABLE_NAME = "USER";
	}
	
	/**
	 * Merchant shares the NAME and three PICTURE column names with User, but they are separate
	 * constants, so renaming one does not rename the other.
	 */
	public static class Merchant implements BaseColumns {
		public static final String COLUMN_NAME_MERCHANT_ID = "MERCHANT_ID";
		
		public static final String COLUMN_NAME_NAME = "NAME";
		public static final String COLUMN_NAME_BANK_NAME = "BANK_NAME";

		public static final String COLUMN_NAME_ACCOUNT_NUMBER = "ACCOUNT_NUMBER";
		
		public static final String COLUMN_NAME_HAS_BANK_ACCOUNT = "HAS_BANK_ACCOUNT";
		public static final String COLUMN_NAME_HAS_ACCEPTED_TERMS = "HAS_ACCEPTED_TERMS";
		public static final String COLUMN_NAME_HAS_STARTED_MERCHANT = "HAS_STARTED_MERCHANT";
		
		public static final String COLUMN_NAME_PICTURE_SMALL = "PICTURE_SMALL";
		public static final String COLUMN_NAME_PICTURE_MEDIUM = "PICTURE_MEDIUM";
		public static final String COLUMN_NAME_PICTURE_BIG = "PICTURE_BIG";

		public static final String COLUMN_NAME_USE_TIP = "USE_TIP";
		public static final String COLUMN_NAME_DEFAULT_TIP = "DEFAULT_TIP";
		public static final String COLUMN_NAME_MTI_MANDATORY = "MTI_MANDATORY";
		public static final String COLUMN_NAME_MTI_LABEL = "MTI_LABEL";

		
		public static final Uri CONTENT_URI = 
	      BASE_CONTENT_URI.buildUpon().appendPath(PATH_MERCHANTS).build();
		  // The MIME type of a directory of items
		public static final String CONTENT_TYPE =
	      ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.evneto.merchants";
		  // The MIME type of a single item
		public static final String CONTENT_ITEM_TYPE =
	      ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.evneto.merchant";
	      
	    public static final String TABLE_NAME = "MERCHANT";
	    
		/**
		 * Lists all fourteen named columns in declaration order but leaves out _ID, so a cursor
		 * queried with this projection has no _id column, which a CursorAdapter requires.
		 */
		public static String[] ALL_COLUMNS = { 
			COLUMN_NAME_MERCHANT_ID,
			COLUMN_NAME_NAME, COLUMN_NAME_BANK_NAME, COLUMN_NAME_ACCOUNT_NUMBER,
			COLUMN_NAME_HAS_BANK_ACCOUNT, COLUMN_NAME_HAS_ACCEPTED_TERMS,
		    COLUMN_NAME_HAS_STARTED_MERCHANT, COLUMN_NAME_PICTURE_SMALL,
		    COLUMN_NAME_PICTURE_MEDIUM, COLUMN_NAME_PICTURE_BIG, 
		    COLUMN_NAME_USE_TIP, COLUMN_NAME_DEFAULT_TIP, COLUMN_NAME_MTI_MANDATORY,
		    COLUMN_NAME_MTI_LABEL
		};
	}
	
	/**
	 * Inside this class the simple name SYNC_EXTRAS_TARGET means the nested "BILL_ABSTRACT"
	 * string, not the outer key, so write EvnetoContract.SYNC_EXTRAS_TARGET when the key is meant.
	 */
	public static class BillAbstract implements BaseColumns{
		//Bill fields
		public static String COLUMN_NAME_MERCHANT_ID = "MERCHANT_ID";
		public static String COLUMN_NAME_SUBJECT = "SUBJECT";
		public static String COLUMN_NAME_EXTERNAL_ID = "EXTERNAL_ID";
        public static String COLUMN_NAME_PARTICIPANTS = "PARTICIPANTS";
        public static String COLUMN_NAME_PAYMENTS_COUNT = "PAYMENTS_COUNT";
        public static String COLUMN_NAME_PAYMENTS_READY = "PAYMENTS_READY";
        public static String COLUMN_NAME_PAYED = "PAYED";
        public static String COLUMN_NAME_CURRENCY = "CURRENCY";
        public static String COLUMN_NAME_TYPE = "TYPE";
        public static String COLUMN_NAME_LAST_UPDATED = "LAST_UPDATED";
        public static String COLUMN_NAME_UPDATED = "UPDATED";
        public static String COLUMN_NAME_EXPIRES_DATE = "EXPIRES_DATE";
        public static String COLUMN_NAME_ARCHIVED = "ARCHIVED";
        public static String COLUMN_NAME_PAYMENTS_REJECTED = "PAYMENTS_REJECTED";
        public static String COLUMN_NAME_REJECTED = "REJECTED";
        public static String COLUMN_NAME_WARNING = "WARNING";
        /**
         * AMOUNT is declared last here but placed second in ALL_FIELDS.
         */
        public static String COLUMN_NAME_AMOUNT = "AMOUNT";
        //Synchronization
        public static final String SYNC_EXTRAS_TARGET = "BILL_ABSTRACT";
        
        
        public static final Uri CONTENT_URI = 
  	      BASE_CONTENT_URI.buildUpon().appendPath(PATH_BILL_ABSTRACTS).build();
  		  // The MIME type of a directory of items
  		public static final String CONTENT_TYPE =
  	      ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.evneto.billAbstracts";
  		  // The MIME type of a single item
  		public static final String CONTENT_ITEM_TYPE =
  	      ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.evneto.billAbstract";	      
  	    public static final String TABLE_NAME = "BILL_ABSTRACT";
  	    
  	    /**
  	     * Covers all seventeen named columns without _ID. Cursor column indexes follow this order,
  	     * so AMOUNT is index 1 rather than last as declared; read by name or keep index-based code
  	     * in step with this array.
  	     */
  	    public static final String[] ALL_FIELDS = {
  	    	COLUMN_NAME_MERCHANT_ID,
  	    	COLUMN_NAME_AMOUNT, 
  	    	COLUMN_NAME_SUBJECT,
  	    	COLUMN_NAME_EXTERNAL_ID,
  	    	COLUMN_NAME_PARTICIPANTS,
  	    	COLUMN_NAME_PAYMENTS_COUNT,
  	    	COLUMN_NAME_PAYMENTS_READY,
  	    	COLUMN_NAME_PAYED,
  	    	COLUMN_NAME_CURRENCY,
  	    	COLUMN_NAME_TYPE,
  	    	COLUMN_NAME_LAST_UPDATED,
  	    	COLUMN_NAME_UPDATED,
  	    	COLUMN_NAME_EXPIRES_DATE,
  	    	COLUMN_NAME_ARCHIVED,
  	    	COLUMN_NAME_PAYMENTS_REJECTED,
  	    	COLUMN_NAME_REJECTED,
  	    	COLUMN_NAME_WARNING
  	    };
	}
	
	public static class BillAbstractLastInfo implements BaseColumns{
		//Last time synchronization      
	    public static final String COLUMN_NAME_MERCHANT_ID = "MERCHANT_ID";
	    public static final String COLUMN_NAME_DATE = "DATE";
	    public static final Uri CONTENT_URI = 
		      BASE_CONTENT_URI.buildUpon().appendPath(PATH_BILL_ABSTRACTS_LAST_INFO).build();
			  // The MIME type of a directory of items
			public static final String CONTENT_TYPE =
	    	ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.evneto.billAbstractsLastInfo";
			  // The MIME type of a single item
			public static final String CONTENT_ITEM_TYPE =
		      ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.evneto.billAbstractLastInfo";	      
		    public static final String TABLE_NAME = "BILL_ABSTRACT_LAST_INFO";
	}
	
	/**
	 * As in BillAbstract, the nested SYNC_EXTRAS_TARGET here hides the outer key, so inside this
	 * class the simple name means "PAYMENT_ABSTRACT".
	 */
	public static class PaymentAbstract implements BaseColumns{
		//Payment fields
		public static final String COLUMN_NAME_USER_ID = "USER_ID";
		public static final String COLUMN_NAME_AMOUNT = "AMOUNT";
		public static final String COLUMN_NAME_SUBJECT = "SUBJECT";
		public static final String COLUMN_NAME_EXTERNAL_ID = "EXTERNAL_ID";
		public static final String COLUMN_NAME_CURRENCY = "CURRENCY";		
		/**
		 * The constant is named TO but the stored column is TO_FIELD, so hand-written SQL must use
		 * the column text, not the constant's name.
		 */
		public static final String COLUMN_NAME_TO = "TO_FIELD";
		public static final String COLUMN_NAME_PAYED = "PAYED";
		public static final String COLUMN_NAME_STATUS = "STATUS";
		public static final String COLUMN_NAME_LAST_UPDATED = "LAST_UPDATED";
		public static final String COLUMN_NAME_UPDATED = "UPDATED";
		public static final String COLUMN_NAME_ARCHIVED = "ARCHIVED";
		public static final String COLUMN_NAME_EXPIRES_DATE = "EXPIRES_DATE";
		public static final String COLUMN_NAME_BILL_TYPE= "BILL_TYPE";
        //Synchronization
        public static final String SYNC_EXTRAS_TARGET = "PAYMENT_ABSTRACT";
        public static final Uri CONTENT_URI = 
  	      BASE_CONTENT_URI.buildUpon().appendPath(PATH_PAYMENT_ABSTRACTS).build();
  		  // The MIME type of a directory of items
  		public static final String CONTENT_TYPE =
  	      ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.evneto.paymentAbstracts";
  		  // The MIME type of a single item
  		public static final String CONTENT_ITEM_TYPE =
  	      ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.evneto.paymentAbstract";	      
  	    public static final String TABLE_NAME = "PAYMENT_ABSTRACT";
  	  /**
  	   * Thirteen named columns without _ID. CURRENCY sits seventh, after TO and PAYED, not fifth
  	   * as declared, which matters for index-based cursor reads. The trailing comma after the last
  	   * entry is legal Java and adds no element.
  	   */
  	  public static final String[] ALL_FIELDS = {
  		  	COLUMN_NAME_USER_ID,
  	    	COLUMN_NAME_AMOUNT,
  	    	COLUMN_NAME_SUBJECT,
  	    	COLUMN_NAME_EXTERNAL_ID,
  	    	COLUMN_NAME_TO,
  	    	COLUMN_NAME_PAYED,
  	    	COLUMN_NAME_CURRENCY,
  	    	COLUMN_NAME_STATUS,
  	    	COLUMN_NAME_LAST_UPDATED,
  	    	COLUMN_NAME_UPDATED,
  	    	COLUMN_NAME_ARCHIVED,
  	    	COLUMN_NAME_EXPIRES_DATE,
  	    	COLUMN_NAME_BILL_TYPE,
  	    };
	}
	
	/**
	 * Mirrors BillAbstractLastInfo but is keyed by USER_ID, at path payment_abstracts_last_info
	 * and table PAYMENT_ABSTRACT_LAST_INFO.
	 */
	public static class PaymentAbstractLastInfo implements BaseColumns{
		//Last time synchronization      
	    public static final String COLUMN_NAME_USER_ID = "USER_ID";
	    public static final String COLUMN_NAME_DATE = "DATE";
	    public static final Uri CONTENT_URI = 
		      BASE_CONTENT_URI.buildUpon().appendPath(PATH_PAYMENT_ABSTRACTS_LAST_INFO).build();
			  // The MIME type of a directory of items
			public static final String CONTENT_TYPE =
	    	ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.evneto.paymentAbstractsLastInfo";
			  // The MIME type of a single item
			public static final String CONTENT_ITEM_TYPE =
		      ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.evneto.paymentAbstractLastInfo";	      
		    public static final String TABLE_NAME = "PAYMENT_ABSTRACT_LAST_INFO";
	}
	
	
}
