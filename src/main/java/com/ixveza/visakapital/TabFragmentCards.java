/*
 * Shows the signed-in user's payment cards and lets the user act on each one through a popup menu.
 * onCreateView loads the cards from the local DBHelper store into a CardListAdapter, so the list
 * appears before any network call. Lock, unlock, risk-level and remove actions each start an
 * AsyncTask that posts a JSON body with the session id to the server. On success those tasks call
 * getCards, whose task replaces the local cards table, after which updateList reloads the list
 * from the database. The "sid" preference decides whether the list or an authorize button is
 * shown, and server codes 400 and 401 clear it and send the user to the PIN screen.
 */
package com.ixveza.visakapital;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixveza.visakapital.model.AddCardIn;
import com.ixveza.visakapital.model.CardItem;
import com.ixveza.visakapital.model.GetCardsIn;
import com.ixveza.visakapital.model.GetCardsOut;
import com.ixveza.visakapital.model.LockCardIn;
import com.ixveza.visakapital.model.LogoffOut;
import com.ixveza.visakapital.model.SetRiskIn;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The field cards is shared by the adapter, the item click handler and updateList. Every network
 * call runs in one of the four inner tasks, each started on the thread pool from Honeycomb onward.
 */
public class TabFragmentCards extends Fragment
{
	private Context context;
	private DBHelper dbHelper;
	/**
	 * Always the list most recently read from dbHelper. Positions from item clicks index into it,
	 * so it must stay in step with the adapter.
	 */
	private ArrayList<CardItem> cards;
	CardListAdapter cardListAdapter;

    private SwipeRefreshLayout mSwipeRefreshLayout;
	private View mProgressView;

    /**
     * Each field refers to the last task started by the matching method below.
     */
    private GetCardsTask mGetCardsTask = null;
    private LockCardTask mLockCardTask = null;
    private SetRiskTask mSetRiskTask = null;
    private RemoveCardTask mRemoveCardTask = null;

    TextView lbFio, lbBalance, lbAmount;
    /**
     * Menu and dialog labels, filled by onConfigurationChanged for the current locale. They stay
     * null until it runs while the fragment is added.
     */
    String ministatement, unlock_card, lock_card, show_closed, hide_closed, transfer;
    String set_risk_level, set_risk_a, set_risk_i, set_risk_n, show_pan, remove_card;
    String warning, block_card_warning, remove_card_warning, yes;

	Button btAuthorize;
	ListView lvCards;
	View rootView;
	private ImageView imgAdd;

	/**
	 * Created and registered in onCreateView, and unregistered and cleared in onDestroyView.
	 */
	BroadcastReceiver br;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		// This context is also handed to every task and used for all preference reads and writes
		// in the fragment.
		context = getContext();
		dbHelper = new DBHelper(context);

		rootView = inflater.inflate(R.layout.activity_tab_cards, container, false);
		rootView.setBackgroundColor(getResources().getColor(R.color.white));

        mSwipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh);

		lbFio = (TextView) rootView.findViewById(R.id.lbFio);
		lbBalance = (TextView) rootView.findViewById(R.id.lbBalance);
		lbAmount = (TextView) rootView.findViewById(R.id.lbAmount);

		mProgressView = rootView.findViewById(R.id.progress);

		lvCards = (ListView)rootView.findViewById(R.id.lvCards);
		TextView tvNoAccounts = (TextView)rootView.findViewById(R.id.tvNoAccounts);
		// The empty view appears whenever the adapter has no cards; it is hidden below when there
		// is no session.
		lvCards.setEmptyView(tvNoAccounts);

		// Reads the cards saved by the last successful GetCardsTask, so the list is filled even
		// when the device is offline.
		cards = dbHelper.getCards(context);
		cardListAdapter = new CardListAdapter(context, cards);
		lvCards.setAdapter(cardListAdapter);
		
		lvCards.setOnItemClickListener(new AdapterView.OnItemClickListener()
           {
			   public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			   {
				   PopupMenu popup = new PopupMenu(context, view);
				   // The card is read from this fragment's list at click time. updateList swaps
				   // that list for a new one, so the position always refers to the list last given
				   // to the adapter.
				   final CardItem card = cards.get(pos);
				   // The disabled first item shows the card number as a header. The order
				   // arguments sort the items: header 1, ministatement 2, transfer 3, lock or
				   // unlock 5, set risk 8, remove 10, show number 11.
				   popup.getMenu().add(1, R.id.miCard, 1, card.card).setEnabled(false);
				   popup.getMenu().add(2, R.id.miMinistatement, 2, ministatement);
				   
				   // Status "0" offers lock, set risk unless risk is "TR", and transfer for three
				   // number prefixes. Status "1" offers unlock. Any other status gets only the
				   // header, ministatement, show number and remove.
				   if (card.status.equalsIgnoreCase("0"))
				   {
					   popup.getMenu().add(2, R.id.miLockCard, 5, lock_card); 
					   if (card.card.startsWith("4278 31") || 
						   card.card.startsWith("4278 32") ||
						   card.card.startsWith("4278 33"))
					   {
						   popup.getMenu().add(2, R.id.miTransfer, 3, transfer); 
					   }
					   if (!card.risk.equalsIgnoreCase("TR")) 
					   {
						   popup.getMenu().add(2, R.id.miSetRiskLevel, 8, set_risk_level); 
					   }
				   }
				   if (card.status.equalsIgnoreCase("1"))
					   popup.getMenu().add(2, R.id.miUnlockCard, 5, unlock_card); 
				   popup.getMenu().add(2, R.id.miShowPan, 11, show_pan); 
				   popup.getMenu().add(2, R.id.miRemove, 10, remove_card); 
				   // Setting Listener
				    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
			    	{
							public boolean onMenuItemClick(MenuItem item) 
							{
								switch (item.getItemId()) 
								{
								// Clicking the header does nothing, but the click is still
								// reported as handled.
								case R.id.miCard: return true;
								
								case R.id.miHideClosed:
									Utils.savePref(context, "showClosedCards", false);
									updateList();
								    return true;
								    
								case R.id.miLockCard:
									lockCard(card.card, true);
								    return true;

								case R.id.miMinistatement:
									// Opens the ministatement screen with this card's number as
									// its argument.
									BaseNavActivity.goTo(context, "TransActivity", card.card);
									return true;

								case R.id.miRemove:
									// Removal needs a confirmation. Only the positive button calls
									// removeCard; cancel just closes the dialog.
									AlertDialog.Builder dialog = new AlertDialog.Builder(context);
									dialog.setTitle(warning);
									dialog.setMessage(remove_card_warning);
									dialog.setPositiveButton(yes, new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface d, int which) 
										{
											removeCard(card.card);
											d.dismiss();
										}
									});
									dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface d, int which) 
										{
											d.dismiss();
										}
									});
									dialog.create().show();
								    return true;
								    
								case R.id.miSetRiskLevel:
									int cur = 0;
									switch (card.risk.toUpperCase())
									{
									case "A": cur = 0; break;
									case "I": cur = 1; break;
									case "N": cur = 2; break;
									}
									// riskCard and newRisk are fields because riskClickListener is
									// shared and reads them when the button is pressed. newRisk
									// starts as the preselected option and changes when the user
									// taps another.
									riskCard = card.card;
									newRisk = new String[]{"A", "I", "N"}[cur];
									// The label order must match the index mapping in both
									// switches, because the chosen index is turned back into a
									// letter.
									CharSequence[] riskItems = new CharSequence[]{
												set_risk_a, set_risk_i, set_risk_n};
									AlertDialog.Builder riskDialog = new AlertDialog.Builder(context);
									riskDialog.setTitle(set_risk_level);
									riskDialog.setSingleChoiceItems(riskItems, cur, new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface d, int which)
										{
											switch (which)
											{
											case 0: newRisk = "A"; break;
											case 1: newRisk = "I"; break;
											case 2: newRisk = "N"; break;
											}
										}
									});
									// Both buttons share riskClickListener, which only sends the
									// change for the positive button.
									riskDialog.setPositiveButton(R.string.change, riskClickListener);
									riskDialog.setNegativeButton(R.string.cancel, riskClickListener);
									riskDialog.show();
									return true;
									
								case R.id.miShowClosed:
									Utils.savePref(context, "showClosedCards", true);
									updateList();
								    return true;
								    
								case R.id.miShowPan:
									AlertDialog.Builder panDialog = new AlertDialog.Builder(context);
									// The dialog title is the card's real_pan. Copy puts that same
									// value on the clipboard as plain text.
									panDialog.setTitle(card.real_pan);
									panDialog.setPositiveButton(android.R.string.copy, new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface d, int which) 
										{
											ClipboardManager clipboard = 
													(ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
											ClipData clip = ClipData.newPlainText("label", card.real_pan);
											clipboard.setPrimaryClip(clip);
											d.dismiss();
										}
									});
									panDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface d, int which) 
										{
											d.dismiss();
										}
									});
									panDialog.create().show();
								    return true;

								case R.id.miTransfer:
									// Empties the transfer preferences and keeps only the sender
									// card's name, so TransferActivity does not start with values
									// left over from an earlier transfer.
									Utils.savePref(context, "trans_id", "");
									Utils.savePref(context, "card1", "");
									Utils.savePref(context, "amount", "");
									Utils.savePref(context, "comis", "");
									Utils.savePref(context, "card2_name", "");
									Utils.savePref(context, "card1_name", card.name);
									Utils.savePref(context, "card2", "");
									BaseNavActivity.goTo(context, "TransferActivity", card.card);
									return true;
									
								case R.id.miUnlockCard:
									lockCard(card.card, false);
									return true;
								}
								return true;
							}
	                 });
				   popup.show();
			   }
			});
	    registerForContextMenu(lvCards);
	    
	    btAuthorize = (Button)rootView.findViewById(R.id.btAuthorize);
		btAuthorize.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view) 
			{
				// A stored phone shorter than 12 characters sends the user to registration;
				// otherwise it goes to PIN entry.
				if (Utils.getPref(context, "phone").length() < 12)
					BaseNavActivity.goTo(context, "RegistrationPagesActivity");
				else
					BaseNavActivity.goTo(context, "Pin");
			}
        });
	    
	    imgAdd = (ImageView)rootView.findViewById(R.id.imgAdd);
	    imgAdd.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view) 
			{
				AddCardDialog dlg = new AddCardDialog();
		        // Request code 1 matches the check in onActivityResult, which reloads the cards
		        // when it receives result code 1 for it.
		        dlg.setTargetFragment(TabFragmentCards.this, 1);
				dlg.show(getFragmentManager(), "dlg1");
			}
        });
	    
	    // An empty session id means the user is not signed in. The list, the add icon and the
	    // empty text are hidden, and the highlighted authorize button is shown instead.
	    if (Utils.getPref(context, "sid").length() == 0)
	    {
			btAuthorize.setVisibility(View.VISIBLE);
			btAuthorize.setTextColor(Color.WHITE);
			btAuthorize.setBackgroundResource(R.drawable.selector_button_warning);
			lvCards.setVisibility(View.GONE);
			imgAdd.setVisibility(View.INVISIBLE);
            tvNoAccounts.setVisibility(View.GONE);
	    }
	    else
	    {
			btAuthorize.setVisibility(View.GONE);
			lvCards.setVisibility(View.VISIBLE);
			imgAdd.setVisibility(View.VISIBLE);
	    }
	
	    // This must come after lbFio and btAuthorize are found, because it calls
	    // onConfigurationChanged, which sets the title and button text and loads every menu label.
	    setLocale(Utils.getLang(context));
		// Any broadcast with this action shows its result text and reloads the cards. It is
		// unregistered in onDestroyView, against the same context it was registered on.
		br = new BroadcastReceiver()
        {
			  public void onReceive(Context context, Intent intent)
              {
				  String result = intent.getStringExtra("result");
				  Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
				  getCards();
			  }
		};
		IntentFilter filter = new IntentFilter("com.lexaat22.infinvisa.exchangeresult");
		// Registered on the context taken from getContext, which onDestroyView uses again to
		// unregister.
		context.registerReceiver(br, filter);
		return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The pull gesture only starts getCards. The spinner stops in GetCardsTask.onPostExecute,
        // and only if the fragment is still added.
        mSwipeRefreshLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getCards();
                }
            }
        );
    }


    @Override
    public void onResume()
	{
        super.onResume();
        try {
        // Fetches when the last update is more than 60 seconds old, or the list is empty, and a
        // session exists. For example, an update 90 seconds ago gives 90 > 60, so it fetches. A
        // ParseException on the stored time skips the fetch.
        if ((Utils.secondsGoneFromDate(dbHelper.getParam("cardsUpdateTime")) > 60 || cards.size() == 0) &&
        	Utils.getPref(context, "sid") != null && !Utils.getPref(context, "sid").equalsIgnoreCase(""))
        		getCards();
		} catch (ParseException e) {e.printStackTrace();}
    }
		
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Clearing br after unregistering means a second call does not try to unregister the same
		// receiver again.
		if (br != null)
		{
			context.unregisterReceiver(br);
			br = null;
		}
	}

	DialogInterface.OnClickListener riskClickListener = new DialogInterface.OnClickListener() 
    {
		public void onClick(DialogInterface dialog, int which)
		{
			// Any other button, such as cancel, closes the dialog without a request.
			if (which == DialogInterface.BUTTON_POSITIVE)
				setRisk(riskCard, newRisk);
		}
    };
	String riskCard, newRisk;
	
	/**
	 * Changes the locale on the shared Resources configuration, so later resource lookups in the
	 * process use this language, not just this fragment.
	 */
	public void setLocale(String lang) 
    {
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        // Called directly so the labels and title reload right away, without waiting for a system
        // configuration change.
        onConfigurationChanged(conf);
    }

    public void onConfigurationChanged(Configuration newConfig) 
    {
        // getString needs an attached fragment, so the labels are left untouched while it is not
        // added.
        if (isAdded()) 
        {
            setTitle();
            ministatement = getString(R.string.ministatement);
            lock_card = getString(R.string.lock_card);
            unlock_card = getString(R.string.unlock_card);
            transfer = getString(R.string.transfer);
            show_closed = getString(R.string.show_closed);
            hide_closed = getString(R.string.hide_closed);
            set_risk_a = getString(R.string.set_risk_a);
            set_risk_i = getString(R.string.set_risk_i);
            set_risk_n = getString(R.string.set_risk_n);
            set_risk_level = getString(R.string.set_risk_level);
            show_pan = getString(R.string.show_pan);
            remove_card = getString(R.string.remove_card);
            warning = getString(R.string.warning);
            block_card_warning = getString(R.string.block_card_warning);
            remove_card_warning = getString(R.string.remove_card_warning);
            yes = getString(R.string.yes);
        }
        super.onConfigurationChanged(newConfig);
    }
	
	/**
	 * An empty sid with a phone shorter than 12 characters shows the registration title. An empty
	 * sid with a longer or null phone shows the authorization title. A non-empty or null sid shows
	 * the stored fio. The lbFio check covers calls before the view exists.
	 */
	private void setTitle() {
        if (Utils.getPref(context, "sid") != null && Utils.getPref(context, "sid").length() == 0) {
            if (Utils.getPref(context, "phone") != null && Utils.getPref(context, "phone").length() < 12) {
                if (lbFio != null) {
                    lbFio.setText("");
                    btAuthorize.setText(R.string.registration_title);
                }
            } else {
                if (lbFio != null) {
                    lbFio.setText("");
                    btAuthorize.setText(R.string.authorization);
                }
            }
        } else {
            if (lbFio != null)
                lbFio.setText(Utils.getPref(context, "fio"));
        }
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == 1)
			if (resultCode == 1)
				getCards();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) 
	{
	    // Before this API level the view only switches visibility, with no fade.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) 
	    {
	        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
	        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
	        mProgressView.animate().setDuration(shortAnimTime)
	                .alpha(show ? 1 : 0)
	                .setListener(new AnimatorListenerAdapter()
	                {
	                    @Override
	                    public void onAnimationEnd(Animator animation) 
	                    {
	                        // Reapplies the final visibility once the alpha animation finishes.
	                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
	                    }
	                });
	    } 
	    else 
	    {
	        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
	    }
	}
	
	private void getCards()
	{
        // The spinner is turned off only in GetCardsTask.onPostExecute.
        mSwipeRefreshLayout.setRefreshing(true);
        mGetCardsTask = new GetCardsTask(context);
	    // From Honeycomb on, executeOnExecutor lets this task run alongside the other tasks
	    // instead of queueing behind them.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mGetCardsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    else
	    	mGetCardsTask.execute();
	}

	/**
	 * Also used for unlocking: lock true calls the LockCard endpoint and false calls UnlockCard.
	 */
	private void lockCard(String card, boolean lock)
	{
		showProgress(true);
        mLockCardTask = new LockCardTask(context, card, lock);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    	mLockCardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    else
	    	mLockCardTask.execute();
	}

	private void setRisk(String card, String risk)
	{
		showProgress(true);
        mSetRiskTask = new SetRiskTask(context, card, risk);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    	mSetRiskTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    else
	    	mSetRiskTask.execute();
	}

	private void removeCard(String card)
	{
		showProgress(true);
        mRemoveCardTask = new RemoveCardTask(context, card);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    	mRemoveCardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    else
	    	mRemoveCardTask.execute();
	}

	/**
	 * Replaces the field with a fresh list from the database and hands it to the adapter, so click
	 * positions and adapter rows refer to the same list. The title is refreshed too, because the
	 * fio may have changed.
	 */
	public void updateList()
    {
		setTitle();
        cards.clear();
        cards = dbHelper.getCards(context);
        cardListAdapter.refresh(cards);
    }
	
    /**
     * Posts the session id to GetCards2. On success it replaces the local cards table and stores
     * fio, balance and the update times read by onResume.
     */
    public class GetCardsTask extends AsyncTask<Void, Void, Boolean>
	{
		private Context mContext;
    	String errorMessage = "";
    	int errorCode = 0;

    	GetCardsTask(Context context)
		{
    		mContext = context;
		}

		/**
		 * Runs on the UI thread after publishProgress, so the list shows the saved cards as soon
		 * as the database is written.
		 */
		@Override
    	protected void onProgressUpdate(Void... progress) 
    	{
    		super.onProgressUpdate(progress);
    		updateList();
    	}
    	
    	@Override
		protected void onPreExecute() {	}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				// Without a network connection the task fails at once with a fixed message and
				// sends no request.
				if (!Utils.isNetworkConnected(mContext))
				{
					errorMessage = "Проверьте подключение к сети интернет";
					return false;
				}

		        GetCardsIn in = new GetCardsIn();
		        in.session = Utils.getPref(mContext, "sid");

		        String json = Utils.ObjectToJson(in);

				try 
				{
		            HttpPost request = new HttpPost(Utils.getURL() + "GetCards2");
		            StringEntity entity = new StringEntity(json, "UTF-8");
		            request.setEntity(entity);
		            request.setHeader("Accept", "application/json");
		            request.setHeader("Content-type", "application/json");
		            HttpResponse response = new DefaultHttpClient().execute(request);
	            	String responseValue = Utils.getResponseBody(response);
					try
					{
						Gson gson = new GsonBuilder().create();
			            GetCardsOut out = gson.fromJson(responseValue, GetCardsOut.class);
		            	// Gson returns null for an empty body, which is reported with its own
		            	// message.
		            	if (out == null)
		            	{
		            		errorMessage = "Ошибка. Пустой ответ.";
		            		return false;
		            	}
		            	else if (out.error == null)
		                {
		            		// The table is cleared before saving, so it holds exactly the server's
		            		// result with no stale cards.
		            		dbHelper.clearTable("cards");
			            	dbHelper.saveCards(out.result);
			            	Utils.savePref(mContext, "fio", out.fio);
			            	Utils.savePref(mContext, "balance", out.balance);
			            	dbHelper.setParam("cardsUpdateTime", Utils.todayWithSeconds());
			                dbHelper.setParam("lastConnectionTime", Utils.todayWithSeconds());
			                publishProgress();
		                }
		                else 
		                {
		                	errorMessage = out.error.message;
		                	errorCode = out.error.code;
		            		// Code 410 empties the local cards. onPostExecute then calls
		            		// updateList, so the list goes empty, and the toast is still shown
		            		// because that case breaks out of the switch.
		            		if (out.error.code == 410)
		            			dbHelper.clearTable("cards");
		                	return false;
		                }
					}
					catch (Exception e)
					{
						// Any failure while parsing or saving becomes false. The toast then shows
						// the exception message, which may be null.
						errorMessage = e.getMessage();
	                	return false;
					}
	            } 
				catch (UnsupportedEncodingException e)
				{
					errorMessage = e.getMessage();
					return false;
				} 
				catch (ClientProtocolException e)
				{
					errorMessage = e.getMessage();
					return false;
				} 
				catch (IOException e)
				{
					errorMessage = e.getMessage();
					return false;
				} catch (ParseException e) {errorMessage = e.getMessage(); return false;}
			}
			catch (Exception e)
			{
				errorMessage = e.getMessage();
        		return false;
			}
            // Reached only when the response had no error object, after the data was saved.
            return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) 
		{
			// The task can finish after the fragment is detached; then none of the views or
			// dialogs are touched.
			if (TabFragmentCards.this.isAdded())
			{
				mSwipeRefreshLayout.setRefreshing(false);
				if (success)
				{
					updateList();
				}
				else
				{
					switch(errorCode)
					{
					case 410: updateList(); break;
					// A rejected session clears sid and opens PIN entry without a toast. The
					// return skips the toast below.
					case 400:
					case 401:
						Utils.savePref(mContext, "sid", "");
						BaseNavActivity.goTo(mContext, "Pin"); return;
					}
					Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
				}
			}
		}
    }

    /**
     * Sends the session id and card number to LockCard or UnlockCard; the response is checked only
     * for an error object.
     */
    public class LockCardTask extends AsyncTask<Void, Void, Boolean>
	{
		private Context mContext;
		private String mCard;
		private boolean mLock;
    	String errorMessage = "";
    	int errorCode = 0;
    	
		LockCardTask(Context context, String card, boolean lock) 
		{
			mContext = context;
			mCard = card;
			mLock = lock;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				if (!Utils.isNetworkConnected(mContext))
				{
					errorMessage = "Проверьте подключение к сети интернет";
					return false;
				}

				LockCardIn in = new LockCardIn();
		        in.session = Utils.getPref(mContext, "sid");
		        in.card = mCard;

		        String json = Utils.ObjectToJson(in);

				try 
				{
					String url = mLock ? "LockCard" : "UnlockCard";
		            HttpPost request = new HttpPost(Utils.getURL() + url);
		            StringEntity entity = new StringEntity(json, "UTF-8");
		            request.setEntity(entity);
		            request.setHeader("Accept", "application/json");
		            request.setHeader("Content-type", "application/json");
		            HttpResponse response = new DefaultHttpClient().execute(request);
	            	String responseValue = Utils.getResponseBody(response);
					try
					{
						Gson gson = new GsonBuilder().create();
			            // Only the error field of the response is read; no other result data is
			            // used.
			            LogoffOut out = gson.fromJson(responseValue, LogoffOut.class);
		            	if (out == null)
		            	{
		            		errorMessage = "Ошибка. Пустой ответ.";
		            		return false;
		            	}
		            	else if (out.error != null)
		                {
		                	errorMessage = out.error.message;
		                	errorCode = out.error.code;
		                	return false;
		                }
					}
					catch (Exception e)
					{
						errorMessage = e.getMessage();
	                	return false;
					}
	            } 
				catch (UnsupportedEncodingException e)
				{
					errorMessage = e.getMessage();
					return false;
				} 
				catch (ClientProtocolException e)
				{
					errorMessage = e.getMessage();
					return false;
				} 
				catch (IOException e)
				{
					errorMessage = e.getMessage();
					return false;
				} catch (ParseException e) {errorMessage = e.getMessage(); return false;}
			}
			catch (Exception e)
			{
				errorMessage = e.getMessage();
        		return false;
			}
            return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) 
		{
			if (TabFragmentCards.this.isAdded())
			{
				showProgress(false);
				// Success triggers a full reload so the card's new status, and with it the menu,
				// comes from the server.
				if (success)
					getCards();
				else
				{
					switch(errorCode)
					{
					case 400:
					case 401:
						Utils.savePref(mContext, "sid", "");
						BaseNavActivity.goTo(mContext, "Pin");
						return;
					default:Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
    }
	
    public class SetRiskTask extends AsyncTask<Void, Void, Boolean>
	{
		private Context mContext;
		private String mCard;
		private String mRisk;
    	String errorMessage = "";
    	int errorCode = 0;

		SetRiskTask(Context context, String card, String risk)
		{
			mContext = context;
			mCard = card;
			mRisk = risk;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				if (!Utils.isNetworkConnected(mContext))
				{
					errorMessage = "Проверьте подключение к сети интернет";
					return false;
				}

				SetRiskIn in = new SetRiskIn();
		        in.session = Utils.getPref(mContext, "sid");
		        in.card = mCard;
		        // Upper-casing makes the sent value match the letters the menu code compares
		        // against.
		        in.risk = mRisk.toUpperCase();

		        String json = Utils.ObjectToJson(in);

				try 
				{
		            HttpPost request = new HttpPost(Utils.getURL() + "SetRisk");
		            StringEntity entity = new StringEntity(json, "UTF-8");
		            request.setEntity(entity);
		            request.setHeader("Accept", "application/json");
		            request.setHeader("Content-type", "application/json");
		            HttpResponse response = new DefaultHttpClient().execute(request);
	            	String responseValue = Utils.getResponseBody(response);
					try
					{
						Gson gson = new GsonBuilder().create();
			            LogoffOut out = gson.fromJson(responseValue, LogoffOut.class);
		            	if (out == null)
		            	{
		            		errorMessage = "Ошибка. Пустой ответ.";
		            		return false;
		            	}
		            	else if (out.error != null)
		                {
		                	errorMessage = out.error.message;
		                	errorCode = out.error.code;
		                	return false;
		                }
					}
					catch (Exception e)
					{
						errorMessage = e.getMessage();
	                	return false;
					}
	            } 
				catch (UnsupportedEncodingException e)
				{
					errorMessage = e.getMessage();
					return false;
				} 
				catch (ClientProtocolException e)
				{
					errorMessage = e.getMessage();
					return false;
				} 
				catch (IOException e)
				{
					errorMessage = e.getMessage();
					return false;
				} catch (ParseException e) {errorMessage = e.getMessage(); return false;}
			}
			catch (Exception e)
			{
				errorMessage = e.getMessage();
        		return false;
			}
            return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) 
		{
			if (TabFragmentCards.this.isAdded())
			{
				showProgress(false);
				// The refreshed list carries the new risk, which the next menu preselects.
				if (success)
					getCards();
				else
				{
					switch(errorCode)
					{
					case 400:
					case 401:
						Utils.savePref(mContext, "sid", "");
						BaseNavActivity.goTo(mContext, "Pin");
						return;
					default:Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
    }
	
    /**
     * Removes a card on the server. The request body reuses AddCardIn, filled with the session id
     * and card number.
     */
    public class RemoveCardTask extends AsyncTask<Void, Void, Boolean>
	{
		private Context mContext;
		private String mCard;
    	String errorMessage = "";
    	int errorCode = 0;

		RemoveCardTask(Context context, String card)
		{
			mContext = context;
			mCard = card;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				if (!Utils.isNetworkConnected(mContext))
				{
					errorMessage = "Проверьте подключение к сети интернет";
					return false;
				}

				AddCardIn in = new AddCardIn();
		        in.session = Utils.getPref(mContext, "sid");
		        in.card = mCard;

		        String json = Utils.ObjectToJson(in);

				try 
				{
		            HttpPost request = new HttpPost(Utils.getURL() + "RemoveCard");
		            StringEntity entity = new StringEntity(json, "UTF-8");
		            request.setEntity(entity);
		            request.setHeader("Accept", "application/json");
		            request.setHeader("Content-type", "application/json");
		            HttpResponse response = new DefaultHttpClient().execute(request);
	            	String responseValue = Utils.getResponseBody(response);
					try
					{
						Gson gson = new GsonBuilder().create();
			            LogoffOut out = gson.fromJson(responseValue, LogoffOut.class);
		            	if (out == null)
		            	{
		            		errorMessage = "Ошибка. Пустой ответ.";
		            		return false;
		            	}
		            	else if (out.error != null)
		                {
		                	errorMessage = out.error.message;
		                	errorCode = out.error.code;
		                	return false;
		                }
					}
					catch (Exception e)
					{
						errorMessage = e.getMessage();
	                	return false;
					}
	            } 
				catch (UnsupportedEncodingException e)
				{
					errorMessage = e.getMessage();
					return false;
				} 
				catch (ClientProtocolException e)
				{
					errorMessage = e.getMessage();
					return false;
				} 
				catch (IOException e)
				{
					errorMessage = e.getMessage();
					return false;
				} catch (ParseException e) {errorMessage = e.getMessage(); return false;}
			}
			catch (Exception e)
			{
				errorMessage = e.getMessage();
        		return false;
			}
            return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) 
		{
			if (TabFragmentCards.this.isAdded())
			{
				showProgress(false);
				// The removed card leaves the list only when the reload from GetCardsTask replaces
				// the local table.
				if (success)
					getCards();
				else
				{
					switch(errorCode)
					{
					case 400:
					case 401:
						Utils.savePref(mContext, "sid", "");
						BaseNavActivity.goTo(mContext, "Pin");
						return;
					default:Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
    }

}
