/*
 * Runs the phone step of registration. A tap on the send button posts the number to the server's
 * Registration endpoint. Once the server accepts it, a one-second countdown opens a window in
 * which typing a full SMS code posts it to Confirmation with a freshly generated password. The
 * field secLeft is shared state: onClick reads it to refuse a resend, RefreshTimerTask updates it
 * each tick, and the code watcher posts only while it is positive. Registration stores temp_phone
 * through Utils.savePref, and confirmation reads it back. On success the host activity moves to
 * the next page.
 */
package com.ixveza.visakapital;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixveza.visakapital.model.ConfirmationIn;
import com.ixveza.visakapital.model.ConfirmationOut;
import com.ixveza.visakapital.model.RegistrationIn;
import com.ixveza.visakapital.model.RegistrationOut;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

public class PhonePageActivity extends Fragment implements View.OnClickListener {
	/**
	 * Non-null only while a registration post is in flight. The countdown cancels it if it is
	 * still running when the window ends, and both of its finish paths set it back to null.
	 */
	private RegistrationTask mRegistrationTask = null;
	private ConfirmationTask mConfirmationTask = null;
	/**
	 * Non-null while the countdown runs, which is what keeps startTimer from starting a second
	 * one.
	 */
	private RefreshTimerTask mTimerTask = null;

	private static Locale myLocale;
	
	View rootView;
	private TextView tvSetPhone, tvTimer, tvAgreement;
	private TextInputLayout layoutPhone;
	private EditText  edPhone;
	private Button btSendSms;
	private TextInputLayout layoutSmsCode;
	private EditText edSmsCode;
	/**
	 * Holds only the digits from the phone watcher, or "+" and digits after a tap in onClick.
	 */
	private String phone = "";
	private String code = "";
	/**
	 * Zero or less means no confirmation window is open. A tap may then post a new registration,
	 * and typed codes are not posted.
	 */
	long secLeft = 0;
	/**
	 * Compared with the typed code's length in the code watcher. It is reassigned from DBHelper in
	 * onCreateView.
	 */
	int codeLength = 5;
	private String send_sms_wait, url_offer;
	private Context context;
	private DBHelper dbHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.activity_phone, container, false);
		rootView.setBackgroundColor(getResources().getColor(R.color.white));
		context = getContext();
		dbHelper = new DBHelper(context);
		
		tvSetPhone = (TextView) rootView.findViewById(R.id.tvSetPhone);
		layoutPhone = (TextInputLayout) rootView.findViewById(R.id.layoutPhone);
		tvAgreement = (TextView) rootView.findViewById(R.id.tvAgreement);
		tvAgreement.setClickable(true);
		tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
		edPhone = (EditText) rootView.findViewById(R.id.edPhone);
		edPhone.addTextChangedListener(new TextWatcher() {
		    public void  afterTextChanged(Editable s) {
		    	phone = edPhone.getText().toString();  // обязательно код страны в начале, после +
		    	// Keeps only digits and dots, so "+7 (912) 345-67-89" becomes "79123456789". That
		    	// is 11 characters, which enables the button; the plus is not counted here.
		    	phone=phone.replaceAll("[^\\d.]", "");
		    	setButtonLikeActive(phone.length() >= 10);
		    }
		    public  void  beforeTextChanged(CharSequence s,  int  start,  int  count, int  after) { }
		    public  void  onTextChanged(CharSequence s,  int  start,  int  before,  int  count) { }
		});
		btSendSms = (Button) rootView.findViewById(R.id.btSendSms);
		btSendSms.setOnClickListener(this);
		layoutSmsCode = (TextInputLayout) rootView.findViewById(R.id.layoutSmsCode);
		edSmsCode = (EditText) rootView.findViewById(R.id.edSmsCode);
		// Holds a single slot; the field gets it as a length filter only when code_length from
		// DBHelper is positive.
		InputFilter[] FilterArray = new InputFilter[1];
		codeLength = Utils.parceInt(dbHelper.getParam("code_length"));
		if (codeLength > 0) {
			FilterArray[0] = new InputFilter.LengthFilter(codeLength);
			edSmsCode.setFilters(FilterArray);
		}
		edSmsCode.addTextChangedListener(new TextWatcher() {
		    public void  afterTextChanged(Editable s) {
		    	code = edSmsCode.getText().toString();
		    	// Posts automatically once the typed code reaches codeLength, and only during the
		    	// confirmation window. If code_length is not positive, the field has no length
		    	// filter and this length check decides when to post.
		    	if ((secLeft > 0) && (code.length() == codeLength))
		    		postConfirmation();
		    }
		    public  void  beforeTextChanged(CharSequence s,  int  start,  int  count, int  after) { }
		    public  void  onTextChanged(CharSequence s,  int  start,  int  before,  int  count) { }
		});
		tvTimer = (TextView) rootView.findViewById(R.id.tvTimer);

		// phone is still empty at this point, so the button starts disabled until the watcher sees
		// enough digits.
		setButtonLikeActive(phone.length() == 12);
		
		// setOfferLink overwrites this with the language-specific URL once the locale is applied
		// below.
		url_offer = dbHelper.getParam("url_offer");

		setLocale(Utils.getLang(context));
		// Clears the stored waiting value each time the view is created.
		Utils.savePref(context, "waiting", "");
		
		return rootView;
	}
	
	/**
	 * Updates the shared Resources configuration to the given language, then calls
	 * onConfigurationChanged directly. Texts already set on the views are not re-read by
	 * updateConfiguration, so that call re-applies them.
	 */
	public void setLocale(String lang) {
	    myLocale = new Locale(lang);
	    Resources res = getResources();
	    DisplayMetrics dm = res.getDisplayMetrics();
	    Configuration conf = res.getConfiguration();
	    conf.locale = myLocale;
	    res.updateConfiguration(conf, dm);

		onConfigurationChanged(conf);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// getString needs the fragment attached to an activity, so labels are refreshed only then;
		// the super call runs either way.
		if (isAdded()) {
			tvSetPhone.setText(R.string.lb_enter_phone_hint);
			btSendSms.setText(R.string.send_sms);
			layoutPhone.setHint(getString(R.string.ed_phone));
			layoutSmsCode.setHint(getString(R.string.ed_sms_code));
			// Kept for the toast in onClick that asks the user to wait.
			send_sms_wait = getString(R.string.send_sms_wait);
			setOfferLink();
		}

		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Swaps the offer-link phrase inside the agreement text for an HTML anchor to the per-language
	 * URL, e.g. url_offer_en for language en. The LinkMovementMethod set in onCreateView makes it
	 * tappable. If the phrase is not in the agreement text, replace leaves it unchanged and no
	 * link appears.
	 */
	private void setOfferLink() {
        String agree_text = getString(R.string.agree);
        url_offer = dbHelper.getParam("url_offer_" + Utils.getLang(context));
		String link_text = getString(R.string.offer_link);
        agree_text = agree_text.replace(link_text, String.format("<a href='%s'>%s</a>", url_offer, link_text));
        tvAgreement.setText(Html.fromHtml(agree_text));
	}

	/**
	 * Enables or disables the send button and swaps its colours so its look matches its state.
	 */
	private void setButtonLikeActive(boolean active) {
		if (active) {
			btSendSms.setTextColor(Color.WHITE);
			btSendSms.setBackgroundResource(R.drawable.selector_button_warning);
		} else {
			btSendSms.setTextColor(getResources().getColor(R.color.darkGrey));
			btSendSms.setBackgroundResource(R.drawable.selector_button_default);
		}
		btSendSms.setEnabled(active);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btSendSms) {
			// Read fresh from Utils, so the check does not depend on whether a countdown is
			// running in this fragment.
			secLeft = Utils.timeLeftToConfirm(context);
			if (secLeft <= 0) {
				phone = edPhone.getText().toString();  // обязательно код страны в начале, после +
		    	// Here the plus is kept: "+7 912 345-67-89" becomes "+79123456789", 12 characters.
		    	// The length test below counts the plus as one of the ten.
		    	phone = "+" + phone.replaceAll("[^\\d.]", "");
				if (phone.length() >= 10)
					postRegistration();
			} else {
				// Shows the remaining time as currently printed by the countdown.
				Toast.makeText(context, send_sms_wait + " (" + tvTimer.getText() + ")", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Falls back to a throwaway View when nothing has focus, so getWindowToken is never called on
	 * null.
	 */
	public static void hideKeyboard(Activity activity) {
	    InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE); 
	    View currentFocusedView = activity.getCurrentFocus();
	    if (currentFocusedView == null)
	    	currentFocusedView = new View(activity);
	    inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
	}

	/**
	 * The button is disabled first, so a second tap cannot start another registration while this
	 * one runs; failure re-enables it in onPostExecute.
	 */
	private void postRegistration() {
			setButtonLikeActive(false);
			PhonePageActivity.hideKeyboard(getActivity());
			mRegistrationTask = new RegistrationTask(context, phone);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mRegistrationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mRegistrationTask.execute();
			}
	}

	private void postConfirmation() {
		// Disabled while the post runs, so the code cannot be edited or posted again.
		// onPostExecute re-enables it if the fragment is still attached.
		edSmsCode.setEnabled(false);
		// The password is generated fresh for each confirmation attempt, and it is stored in the
		// keychain only after the server accepts the code. The phone is the one the code was sent
		// to, which the phone field's watcher does not change.
		mConfirmationTask = new ConfirmationTask(context, Utils.getPref(context, "temp_phone"), edSmsCode.getText().toString(), generatePassword());
		// The countdown is started with execute(), which from Honeycomb on runs on the serial
		// executor's single thread. A confirmation queued the same way would wait until the
		// countdown ended, so the thread pool is used instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mConfirmationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mConfirmationTask.execute();
		}
	}
	
	/**
	 * Makes 16 random bytes and writes each as two lowercase hex digits, giving a 32-character
	 * string. Formatter treats a negative byte as unsigned, so -1 becomes "ff", and Locale.US
	 * keeps the digits ASCII.
	 */
	static String generatePassword() {
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format(Locale.US, "%02x", b));
		return sb.toString();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The countdown ends with the page.
		if (mTimerTask != null)
			mTimerTask.cancel(true);
	}

	/**
	 * Shows the timer and disables the send button. It does nothing more if a countdown is already
	 * running, so repeated calls keep a single countdown.
	 */
	public void startTimer() {
		tvTimer.setVisibility(View.VISIBLE);
		setButtonLikeActive(false);
        if (mTimerTask == null) {
	        secLeft = Utils.timeLeftToConfirm(context);
	        mTimerTask = new RefreshTimerTask(secLeft);
	        mTimerTask.execute();
        }
	}
	
	/**
	 * Counts down on a background thread and mirrors each remaining second into tvTimer and
	 * secLeft on the UI thread.
	 */
	class RefreshTimerTask extends AsyncTask<Void, Long, Boolean> {
		private long mRemainSec = 0;
		
		RefreshTimerTask(Long remain_seconds) {
			mRemainSec = remain_seconds;
		}

		@Override
		protected void onProgressUpdate(Long ... values) {
			tvTimer.setText(Utils.secondsToString(values[0]));
			// Updating secLeft here, on the UI thread, keeps the code watcher's window check
			// current.
			secLeft = values[0];
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Counts down once per second, publishing the remaining time
			try {
			    // With 3 seconds left it publishes 3, 2 and 1, sleeping a second after each, and
			    // ends about three seconds later. A start value of zero or less ends at once.
			    while(mRemainSec > 0){
			        publishProgress(mRemainSec);
			        Thread.sleep(1000);
			        mRemainSec--;
			    }
			} catch (InterruptedException e) {
				// cancel(true) from onDestroy interrupts the sleep. A cancelled task gets
				// onCancelled rather than onPostExecute, so none of the reset steps below run.
				return false;
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Clearing the reference lets a later startTimer begin a new countdown.
			mTimerTask = null;
			// The window is over, so the code watcher no longer posts.
			secLeft = 0;
			// A registration still in flight when the window closes is cancelled, and its
			// onCancelled clears the reference.
			if (mRegistrationTask != null)
				mRegistrationTask.cancel(true);
			tvTimer.setVisibility(View.INVISIBLE);
			// The button becomes usable whatever the phone field holds; onClick still checks the
			// length before posting.
			setButtonLikeActive(true);
		}
	}

	/**
	 * Posts the phone as JSON to the Registration endpoint. On an accepted reply it stores what
	 * the confirmation step reads.
	 */
	public class RegistrationTask extends AsyncTask<Void, Void, Boolean> {
		private Context mContext;
		private final String mPhone; 
		String errorMessage = "";

		RegistrationTask(Context ctx, String phone) {
			mContext = ctx;
	        mPhone = phone;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Every failure path returns false with errorMessage set, which onPostExecute
				// shows as a toast.
				if (!Utils.isNetworkConnected(mContext)) {
					errorMessage = "Проверьте подключение к сети интернет";
					return false;
				}
		        RegistrationIn registrationIn = new RegistrationIn(mPhone);
		        String jsInput = Utils.ObjectToJson(registrationIn);
		        
		        String resp = "";
		        try {
		            // Utils.getURL supplies the base, and the endpoint name is appended to it.
		            HttpPost post = new HttpPost(Utils.getURL() + "Registration");
		            StringEntity se = new StringEntity(jsInput, HTTP.UTF_8);
		            post.setEntity(se);
		            post.setHeader("Accept", "application/json");
		            post.setHeader("Content-type", "application/json");
		            HttpClient client = new DefaultHttpClient();
		            HttpResponse response = client.execute(post);
		            resp = Utils.getResponseBody(response);
		        } catch (UnsupportedEncodingException e) {
		            errorMessage = e.getMessage();
		            return false;
		        } catch (ClientProtocolException e) {
		            errorMessage = e.getMessage();
		            return false;
		        } catch (IOException e) {
		            errorMessage = e.getMessage();
		            return false;
		        }

		        Gson gson = new GsonBuilder().create();
		        RegistrationOut registrationOut;
		        try {
		            registrationOut = gson.fromJson(resp, RegistrationOut.class);
		        } catch (Exception e) {
		            errorMessage = e.getMessage();
		            return false;
		        }
		        // Gson returns null for an empty body instead of throwing, so that case is checked
		        // separately.
		        if (registrationOut == null) {
		            errorMessage = "Ошибка. Пустой ответ.";
		            return false;
		        }
		        // A reply carrying an error object counts as failure even though it parsed.
		        if (registrationOut.error != null) {
		            errorMessage = registrationOut.error.message;
		            return false;
		        }
				// Saved only after the reply is accepted. temp_phone is the number
				// postConfirmation later sends, and the timestamp is in seconds from
				// Utils.currentSeconds.
				Utils.savePref(mContext, "waiting", registrationOut.waiting);
				Utils.savePref(mContext, "temp_phone", mPhone);
				Utils.savePref(mContext, "register_timestamp", String.valueOf(Utils.currentSeconds()));
		        return true;
			} catch (Exception e) {
	            errorMessage = e.getMessage();
	        }
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared before the isAdded check, so the reference does not outlive the task even
			// when the fragment is gone.
			mRegistrationTask = null;
			// A result that arrives after the fragment is detached is dropped, as in
			// ConfirmationTask.
			if (!isAdded())
				return;

			if (success) {
				// startTimer opens the confirmation window, after which a full typed code is
				// posted.
				startTimer();
			} else {
				setButtonLikeActive(true);
				Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			mRegistrationTask = null;
		}
	}

	/**
	 * Posts phone, SMS code and generated password to Confirmation. On success it saves the
	 * confirmed phone, clears the temporary registration prefs and stores the password in the
	 * keychain.
	 */
	public class ConfirmationTask extends AsyncTask<Void, Void, Boolean> {
		private Context mContext;
		private final String mPhone, mCode, mPass; 
		String errorMessage = "";

		ConfirmationTask(Context ctx, String phone, String code, String pass) {
			mContext = ctx;
	        mPhone = phone;
	        mCode = code;
	        mPass = pass;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				if (!Utils.isNetworkConnected(mContext)) {
					errorMessage = "Проверьте подключение к сети интернет";
					return false;
				}
		        ConfirmationIn confirmationIn = new ConfirmationIn();
		        confirmationIn.phone = mPhone;
		        confirmationIn.code = mCode;
		        confirmationIn.pass = mPass;
		        String jsInput = Utils.ObjectToJson(confirmationIn);
		        
		        String resp = "";
		        try {
		            HttpPost post = new HttpPost(Utils.getURL() + "Confirmation");
		            StringEntity se = new StringEntity(jsInput, HTTP.UTF_8);
		            post.setEntity(se);
		            post.setHeader("Accept", "application/json");
		            post.setHeader("Content-type", "application/json");
		            HttpClient client = new DefaultHttpClient();
		            HttpResponse response = client.execute(post);
		            resp = Utils.getResponseBody(response);
		        } catch (UnsupportedEncodingException e) {
		            errorMessage = e.getMessage();
		            return false;
		        } catch (ClientProtocolException e) {
		            errorMessage = e.getMessage();
		            return false;
		        } catch (IOException e) {
		            errorMessage = e.getMessage();
		            return false;
		        }

		        Gson gson = new GsonBuilder().create();
		        ConfirmationOut confirmationOut;
		        try {
		        	confirmationOut = gson.fromJson(resp, ConfirmationOut.class);
		        } catch (Exception e) {
		            errorMessage = e.getMessage();
		            return false;
		        }
		        if (confirmationOut == null) {
		            errorMessage = "Ошибка. Пустой ответ.";
		            return false;
		        }
		        if (confirmationOut.error != null) {
		            errorMessage = confirmationOut.error.message;
		            return false;
		        }
				// The saved phone is taken from the server's reply, not from mPhone.
				Utils.savePref(mContext, "phone", confirmationOut.phone);
				Utils.savePref(mContext, "waiting", "");
				Utils.savePref(mContext, "temp_phone", "");
				Utils.savePref(mContext, "register_timestamp", "");
				// Runs after the prefs above are cleared; if it throws, the task reports failure
				// and the password is not stored.
				try {
					Utils.keychainSet(mContext, "password", mPass);
				} catch (Exception e) {
		            errorMessage = e.getMessage();
		            return false;
				}
		        return true;
			} catch (Exception e) {
	            errorMessage = e.getMessage();
	        }
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// While attached, the code field is re-enabled whatever the result, so a rejected code
			// can be typed again.
			if (isAdded()) {
				mConfirmationTask = null;
				edSmsCode.setEnabled(true);
				// The host activity is cast to RegistrationPagesActivity to move on to the next
				// page.
				if (success) {
			        ((RegistrationPagesActivity)getActivity()).goToNextPage();
				} else {
					Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Set back to null so the reference does not outlive a cancelled task.
			mConfirmationTask = null;
		}
	}
}
