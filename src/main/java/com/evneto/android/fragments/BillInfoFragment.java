package com.evneto.android.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evneto.android.Bill;
import com.evneto.android.BillDestinatary;
import com.evneto.android.FileUtils;
import com.evneto.android.R;
import com.evneto.android.activities.SendPaymentByEmailActivity;
import com.evneto.android.view.OnBillDataListener;
import com.evneto.android.view.OnSaveDataListener;
import com.evneto.android.view.RightDrawableOnTouchListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;


/**
 * Form fragment for a bill's subject, body, expiration date, merchant transaction id, picture and
 * attachment. The host activity receives the picked files through OnBillDataListener and collects
 * the typed fields through onSaveData.
 */
public class BillInfoFragment extends EvnetoFragment implements OnSaveDataListener {
	private static final int SELECT_ATTACHMENT = 101;
	private static final int SELECT_PHOTO = 100;
	private TextView			_billAttachmentFile;
	private TextView			_billPictureFile;
	private EditText			_body;
	private EditText			_expirationDate;
	private ImageButton			_imageSource;
	/**
	 * Set each time the image-source chooser opens. A camera result is read back from this file,
	 * so it must still be set when onActivityResult runs; the saved state keeps it for that.
	 */
	File						_lastImage;
	private EditText			_merchantTransactionId;
	OnBillDataListener			_billDataListener;
	private EditText			_subject;
	private ImageButton			_uploadBillAttachment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bill_info, container, false);
		_subject = (EditText) view.findViewById(R.id.bill_subject);
		_merchantTransactionId = (EditText) view.findViewById(R.id.bill_merchant_transaction_id);
		_body = (EditText) view.findViewById(R.id.bill_body);
		_expirationDate = (EditText) view.findViewById(R.id.bill_expiration_date);
		_uploadBillAttachment = (ImageButton) view.findViewById(R.id.uploadBillAttachment);
		_billPictureFile = (TextView) view.findViewById(R.id.billPictureFile);
		_billAttachmentFile = (TextView) view.findViewById(R.id.billAttachmentFile);
		_imageSource = (ImageButton) view.findViewById(R.id.imageSource);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState != null) {
			_lastImage = (File) savedInstanceState.getSerializable("lastImage");
		}
		// Only the exact class matches, not subclasses. In this activity the expiration field
		// stays hidden and empty, so onSaveData applies its default date.
		if (getActivity().getClass().equals(SendPaymentByEmailActivity.class)) {
			_expirationDate.setVisibility(View.GONE);
			_merchantTransactionId.setVisibility(View.GONE);
		} else {
			_expirationDate.setVisibility(View.VISIBLE);
			_merchantTransactionId.setVisibility(View.VISIBLE);
			// Both focus and click open the picker. In touch mode the first tap only gives focus
			// to an EditText, and later taps fire click.
			_expirationDate.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						DatePickerFragment newFragment = new DatePickerFragment();
						newFragment.setWidget(_expirationDate);
						newFragment.show(getFragmentManager(), "datePicker");
					}
				}
			});
			_expirationDate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					DatePickerFragment newFragment = new DatePickerFragment();
					newFragment.setWidget(_expirationDate);
					newFragment.show(getFragmentManager(), "datePicker");
				}
			});
			// No keyboard opens, so the date can only come from the picker and keeps the format
			// onSaveData parses.
			_expirationDate.setInputType(android.text.InputType.TYPE_NULL);
			// A picker brought back after a rotation has lost its field, so it gets this one.
			DatePickerFragment picker = (DatePickerFragment) getFragmentManager().findFragmentByTag("datePicker");
			if (picker != null) {
				picker.setWidget(_expirationDate);
			}
		}

		_uploadBillAttachment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent filePickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
				filePickerIntent.setType("*/*");

				// set category
				filePickerIntent.addCategory(Intent.CATEGORY_OPENABLE);

				// request activity to open file picker
				startActivityForResult(filePickerIntent, SELECT_ATTACHMENT);
			}
		});
		_imageSource.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Camera output goes to a "evneto" folder under the public Pictures directory,
				// created on first use.
				File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "evneto");
				if (!dir.exists()) {
					dir.mkdirs();
				}

				// Locale.US keeps the timestamp digits ASCII in the file name.
				_lastImage = new File(dir, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg");
				List<Intent> cameraIntents = new ArrayList<Intent>();
				Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				// Filtramos solo las apps que estén disponibles para
				// captura de imágenes
				List<ResolveInfo> listCam = getActivity().getPackageManager().queryIntentActivities(captureIntent, 0);

				// One explicit intent per camera app, each told to write to _lastImage.
				for (ResolveInfo res : listCam) {
					String packageName = res.activityInfo.packageName;
					Intent intent = new Intent(captureIntent);
					intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
					intent.setPackage(packageName);
					// Al iniciar una intención para capturar la
					// imagen le
					// pasamos la imagen que se quiere crear
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(_lastImage));
					cameraIntents.add(intent);
				}

				Intent galleryIntent = new Intent();
				galleryIntent.setType("image/*");
				galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

				Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.selectImageSource));
				// Camera entries are offered only on devices that report a camera. Otherwise the
				// chooser lists gallery apps alone.
				if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));
				}
				startActivityForResult(chooserIntent, SELECT_PHOTO);
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("lastImage", _lastImage);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Uri selectedFile;
		String path;
		switch (requestCode) {
		case SELECT_PHOTO:
			if (resultCode == Activity.RESULT_OK) {
				boolean isCamera = true;
				// A null result intent is treated as a camera capture, whose image is already at
				// _lastImage. An intent with no action is a gallery pick when it carries the picked
				// image's Uri, and a camera capture when it carries none.
				if (intent == null) {
					// Tomamos la foto.
					isCamera = true;
				} else {
					String action = intent.getAction();
					if (action == null) {
						isCamera = intent.getData() == null;
					} else {
						isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
					}
				}
				if (isCamera) {
					showPictureFileName(_lastImage.getName());
					_billDataListener.onPictureSelected(_lastImage.getAbsolutePath());
				} else {
					// Es imagen de galeria.
					selectedFile = intent.getData();
					// The content URI is resolved to a file path so the picked file can be shown
					// by name and copied later.
					path = FileUtils.getPath(getActivity(), selectedFile);
					// No path when the picked content cannot be read; then nothing is selected.
					if (path != null) {
						showPictureFileName(new File(path).getName());
						_billDataListener.onPictureSelected(path);
					}
				}

			}
			break;
		case SELECT_ATTACHMENT:
			if (resultCode == Activity.RESULT_OK) {
				selectedFile = intent.getData();
				path = FileUtils.getPath(getActivity(), selectedFile);
				if (path != null) {
					showAttachmentFileName(new File(path).getName());
					_billDataListener.onAttachmentSelected(path);
				}
			}
			break;
		default:
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// Fails fast if the host does not implement OnBillDataListener, because every file
			// pick and removal is reported through it.
			_billDataListener = (OnBillDataListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnBillInfoDataListener");
		}
	}

	/**
	 * setWidget must be called before the dialog reports a date, since onDateSet writes into that
	 * field.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		private EditText	_widget;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Calendar c = Calendar.getInstance();
			c.setTime(new Date());
			// Create a new instance of DatePickerDialog and return
			// it
			int year = c.get(Calendar.YEAR);
			// Calendar months are 0-based here and in DatePickerDialog, so this opens two months
			// ahead. For example, 10 March (index 2) opens on 11 May (index 4).
			int month = c.get(Calendar.MONTH) + 2;
			int day = c.get(Calendar.DAY_OF_MONTH) + 1; // always tomorrow

			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		public void setWidget(EditText w) {
			_widget = w;
		}

		/**
		 * Example: day 5, month index 2 gives "5/3/<year>", which the dd/MM/yyyy formatter in
		 * onSaveData reads back.
		 */
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Monthly of Calendar is base 0, so must sum 1
			// when
			// displaying, subtracting 1 when parsing.
			_widget.setText(day + "/" + (month + 1) + "/" + year);
		}
	}

	private void showPictureFileName(String fileName) {
		_billPictureFile.setText(fileName);
		_billPictureFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_delete, 0);
		_billPictureFile.setGravity(Gravity.CENTER_VERTICAL);
		_billPictureFile.setVisibility(View.VISIBLE);

		// Touching the delete icon clears the selection by reporting null to the listener and
		// hides the label.
		_billPictureFile.setOnTouchListener(new RightDrawableOnTouchListener(_billPictureFile) {
			@Override
			public boolean onDrawableTouch(final MotionEvent event) {
				_billDataListener.onPictureSelected(null);
				_billPictureFile.setText("");
				_billPictureFile.setVisibility(View.GONE);
				// Returning false lets the touch event continue to other handlers.
				return false;
			}

		});
	}

	private void showAttachmentFileName(String fileName) {
		_billAttachmentFile.setText(fileName);
		_billAttachmentFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_delete, 0);
		_billAttachmentFile.setGravity(Gravity.CENTER_VERTICAL);
		_billAttachmentFile.setVisibility(View.VISIBLE);
		_billAttachmentFile.setOnTouchListener(new RightDrawableOnTouchListener(_billAttachmentFile) {
			@Override
			public boolean onDrawableTouch(final MotionEvent event) {
				_billDataListener.onAttachmentSelected(null);
				_billAttachmentFile.setText("");
				_billAttachmentFile.setVisibility(View.GONE);
				return false;
			}

		});
	}

	@Override
	public boolean onSaveData(Bill bill) {
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
			bill.setSubject(_subject.getText().toString());
			bill.setMerchantTransactionId(_merchantTransactionId.getText().toString());
			bill.setBody(_body.getText().toString());
			// An empty field defaults to two months plus one day ahead. Calendar is lenient, so
			// overflow rolls over: 15 November becomes 16 January of the next year. This matches
			// the date the picker opens on.
			if (_expirationDate.length() == 0) {
				Calendar c = Calendar.getInstance();
				c.setTime(new Date());
				c.set(Calendar.MONTH, c.get(Calendar.MONTH) + 2);
				c.set(Calendar.DATE, c.get(Calendar.DATE) + 1);

				bill.setExpirationDate(c.getTime());
			} else {
				bill.setExpirationDate(formatter.parse(_expirationDate.getText().toString()));
			}

			// Generamos archivos temporales con nombre ASCII
			createTmpFiles(bill);

			// Eliminamos campo si tiene datos vacios
			Iterator<BillDestinatary> destinataries = bill.getDestinataries().iterator();
			// A destinatary is dropped only when amount, email and name are all null. Any one
			// non-null field keeps it.
			while (destinataries.hasNext()) {
				BillDestinatary billDestinatary = destinataries.next();
				if (billDestinatary.getAmount() == null && billDestinatary.getEmail() == null && billDestinatary.getName() == null) {
					destinataries.remove();
				}
			}
			return bill.isValid();
		} catch (ParseException e) {
			return false;
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copia la imagen y el adjunto de la factura al <code>cache dir</code>
	 * con un nombre sin caracteres no ASCII.
	 * 
	 * @param bill
	 *            - El bean con los datos.
	 * @throws FileNotFoundException
	 *             - Para los filestream.
	 * @throws IOException
	 *             - Para los filestream
	 */
	private void createTmpFiles(Bill bill) throws FileNotFoundException, IOException {
		// Copies go to the external cache dir, or the internal one while shared storage is
		// unavailable. An existing copy with the same stripped name is overwritten.
		File cacheDir = getActivity().getBaseContext().getExternalCacheDir();
		if (cacheDir == null) {
			cacheDir = getActivity().getBaseContext().getCacheDir();
		}

		if (bill.getAttachmentPath() != null) {
			File attachment = new File(bill.getAttachmentPath());
			// Removes every character above 0x7F, so "año.jpg" becomes "ao.jpg".
			String attachmentAsciiName = attachment.getName().replaceAll("[^\\x00-\\x7F]", "");

			// A name made only of non-ASCII characters before a 4-character extension, such as
			// "ñ.pdf", reduces to ".pdf". The underscore turns it into "_.pdf" so the copy does
			// not start with a dot.
			if (attachmentAsciiName.length() == 4) {
				attachmentAsciiName = "_" + attachmentAsciiName;
			}

			File tmpAttachment = new File(cacheDir + File.separator + attachmentAsciiName);
			// A bill saved before already points at its copy, which a copy onto itself would empty.
			if (!tmpAttachment.equals(attachment)) {
				// commons-io's copy closes both streams.
				org.apache.commons.io.FileUtils.copyFile(attachment, tmpAttachment);
			}
			// The bill now points at the cache copy, not the picked file.
			bill.setAttachmentPath(tmpAttachment.getAbsolutePath());
		}

		if (bill.getPicturePath() != null) {
			File picture = new File(bill.getPicturePath());
			String pictureAsciiName = picture.getName().replaceAll("[^\\x00-\\x7F]", "");

			if (pictureAsciiName.length() == 4) {
				pictureAsciiName = "_" + pictureAsciiName;
			}

			File tmpPicture = new File(cacheDir + File.separator + pictureAsciiName);
			// A bill saved before already points at its copy, which a copy onto itself would empty.
			if (!tmpPicture.equals(picture)) {
				// commons-io's copy closes both streams.
				org.apache.commons.io.FileUtils.copyFile(picture, tmpPicture);
			}
			bill.setPicturePath(tmpPicture.getAbsolutePath());
		}
	}
}
