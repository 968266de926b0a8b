/*
 * Keeps a local SQLite cache of cards, transactions, transfer checks, map places, card image
 * settings and name/value parameters, and gives read and write methods over it. Each data method
 * gets its connection from the DatabaseManager singleton, which the constructor registers this
 * helper with, and hands it back with closeDatabase when done; for getSelectedData the caller does
 * the closing. Writers put all their inserts in one transaction and rely on each table's ON
 * CONFLICT REPLACE key, so saving a row with an existing key overwrites it. Readers turn cursors
 * into model objects one column at a time. A higher schema version drops every table and rebuilds
 * it empty.
 */
package com.ixveza.visakapital;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixveza.visakapital.model.CardImgItem;
import com.ixveza.visakapital.model.CardItem;
import com.ixveza.visakapital.model.ParamItem;
import com.ixveza.visakapital.model.PlaceItem;
import com.ixveza.visakapital.model.TransCheck;
import com.ixveza.visakapital.model.TransItem;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper{

	private static final String DATABASE_NAME = "db.sqlite";
	/**
	 * Raising this number makes onUpgrade run on the next open, which drops and recreates every
	 * table, so all cached rows are lost.
	 */
	private static final int DATABASE_VERSION = 46;
	/**
	 * Each data method reassigns this on entry, so between calls it holds only the handle that was
	 * opened last.
	 */
	SQLiteDatabase db;
	
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// The data methods get connections from DatabaseManager.getInstance() rather than from
		// this helper, so they depend on this registration having run.
		DatabaseManager.initializeInstance(this);
	}	
    
	@Override
    public void onOpen(SQLiteDatabase db){
		super.onOpen(db);
		// SQLite keeps foreign key enforcement off for each new connection, so it is turned on at
		// every open; without it the ON DELETE CASCADE on maccess.client_id would do nothing.
		db.execSQL("PRAGMA foreign_keys=ON");
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	    // The key (card, exp) uses REPLACE, so inserting a card with the same number and expiry
	    // deletes the old row and writes the new one; saveCards updates cards this way. Balance
	    // and status are stored as text.
	    db.execSQL(
	    		"CREATE TABLE cards ( " +
		    	    "    card    VARCHAR," +
		    	    "    exp     VARCHAR," +
		    	    "    balance VARCHAR," +
		    	    "    name    VARCHAR," +
		    	    "    status  VARCHAR," +
		    	    "    valuta  VARCHAR," +
		    	    "    design  VARCHAR," +
		    	    "    risk    VARCHAR," +
		    	    "    real_pan    VARCHAR," +
		    	    "    PRIMARY KEY ( card, exp )  ON CONFLICT REPLACE " +
		    	");"
	    );
	    	
	    // places has no key or unique constraint, so every insert adds a new row, including exact
	    // copies of rows already stored.
	    db.execSQL(
	    		"CREATE TABLE places ( " +
		    	    "    name VARCHAR," +
		    	    "    des  VARCHAR," +
		    	    "    lat  VARCHAR," +
		    	    "    lon  VARCHAR " +
		    	");"
	    );

	    // Rows are keyed by (card, num) with REPLACE, so a transaction saved again under the same
	    // card and number overwrites the earlier copy.
	    db.execSQL(
	    		"CREATE TABLE trans ( " +
		    	    "    card        VARCHAR," +
		    	    "    num         NUMERIC," +
		    	    "    apr         VARCHAR," +
		    	    "    date_time   VARCHAR," +
		    	    "    merchant    VARCHAR," +
		    	    "    tran_amount VARCHAR," +
		    	    "    tran_val    VARCHAR," +
		    	    "    acc_amount  VARCHAR," +
		    	    "    acc_val     VARCHAR," +
		    	    "    com         VARCHAR," +
		    	    "    tran_type   VARCHAR," +
		    	    "    status      VARCHAR," +
		    	    "    code        VARCHAR," +
		    	    "    offer       VARCHAR," +
		    	    "    PRIMARY KEY ( card, num )  ON CONFLICT REPLACE " +
		    	");"
	    );

	    // action is written in brackets because ACTION is an SQLite keyword; SQLite accepts
	    // brackets as identifier quotes.
	    db.execSQL(
	    		"CREATE TABLE maccess (" +
	    			"    client_id      NUMERIC REFERENCES clients ( client_id ) ON DELETE CASCADE," +
	    			"    module   INTEGER," +
	    			"    [action] INTEGER" +
	    			");"
	    );

	    // name is both the primary key and UNIQUE with REPLACE, so inserting an existing name
	    // replaces its value; setParam and setParams have no separate update path. value is NOT
	    // NULL, so an insert with a bound null value fails.
	    db.execSQL(
	    		"CREATE TABLE params (" +
	    			"    name  VARCHAR PRIMARY KEY" +
	    			"                  NOT NULL" +
	    			"                  UNIQUE ON CONFLICT REPLACE," +
	    			"    value VARCHAR NOT NULL" +
	    			");"
	    );
	    
	    // The key (ver, bin) uses REPLACE. The DEFAULT values apply only to inserts that leave
	    // those columns out; saveCardImgs leaves out only dld, so dld is 0 on every row it writes.
	    db.execSQL(
	    		"CREATE TABLE img ( " +
	    			"    dld    INTEGER NOT NULL" +
	    			"                   DEFAULT ( 0 )," +
	    			"    ver    INTEGER NOT NULL," +
	    			"    bin    VARCHAR NOT NULL," +
	    			"    url    VARCHAR NOT NULL," +
	    			"    palete INTEGER DEFAULT ( 0 )," +
	    			"    color1 VARCHAR DEFAULT ( '000000' )," +
	    			"    color2 VARCHAR DEFAULT ( 'f3ca30' )," +
	    			"    PRIMARY KEY ( ver, bin )  ON CONFLICT REPLACE " +
	    			");"
	    );
	    
	    // The UNIQUE (date, card) constraint with REPLACE keeps at most one marker per card per
	    // day, however many times saveTrans records it.
	    db.execSQL(
	    		"CREATE TABLE trans_history ( " +
	    			"     date CHAR( 10 )  NOT NULL," +
	    			"     card VARCHAR     NOT NULL," +
	    			"     UNIQUE ( date, card )  ON CONFLICT REPLACE  " +
	    			");"
		);
	    // num is UNIQUE with REPLACE, so a check saved again under the same num overwrites the
	    // earlier one. SQLite treats NULLs as distinct, so rows with a null num never replace each
	    // other.
	    db.execSQL(
	    		"CREATE TABLE trans_check ( " +
	    			"    amount     VARCHAR, " +
	    			"    card1      VARCHAR, " +
	    			"    card2      VARCHAR, " +
	    			"    ccy1       VARCHAR, " +
	    			"    ccy2       VARCHAR, " +
	    			"    comis      VARCHAR, " +
	    			"    ddate      VARCHAR, " +
	    			"    err_code   VARCHAR, " +
	    			"    err_msg    VARCHAR, " +
	    			"    ldate      VARCHAR, " +
	    			"    num        VARCHAR UNIQUE ON CONFLICT REPLACE, " +
	    			"    phone      VARCHAR, " +
	    			"    recv_name  VARCHAR, " +
	    			"    rid        VARCHAR, " +
	    			"    state      VARCHAR, " +
	    			"    state_name VARCHAR" +
	    			"  );"
	    ); 
	    
	    // The UNIQUE date with REPLACE keeps at most one marker per day.
	    db.execSQL(
	    		"CREATE TABLE trans_check_history ( " +
	    			"    date CHAR( 10 )  NOT NULL\n" +
        			"                     UNIQUE ON CONFLICT REPLACE " +
	    			");"
		);


	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// All nine tables are dropped whatever oldVersion is, then recreated. IF EXISTS lets this
		// run even when a table was never created.
		db.execSQL("drop TABLE if exists cards");
	    db.execSQL("drop TABLE if exists places");
	    db.execSQL("drop TABLE if exists trans");
	    db.execSQL("drop TABLE if exists maccess");
	    db.execSQL("drop TABLE if exists params");
	    db.execSQL("drop TABLE if exists img");
	    db.execSQL("drop TABLE if exists trans_history");
	    db.execSQL("drop TABLE if exists trans_check");
	    db.execSQL("drop TABLE if exists trans_check_history");
	    onCreate(db);
	}
	
    /**
     * Returns the cursor positioned on its first row, or null if the query throws; the exception
     * is swallowed. The connection stays open: the caller must close the cursor, then call
     * closeDatabase.
     */
    public Cursor getSelectedData(String sqlQuery){
    	db = DatabaseManager.getInstance().openDatabase();
    	Cursor cr = null;
        try{            
        	cr = db.rawQuery(sqlQuery, null);
        	// The cursor is left on its first row. On an empty result moveToFirst returns false
        	// and leaves the cursor after the last row, so the callers' isAfterLast loops stop at
        	// once.
        	cr.moveToFirst(); 
        }catch (Exception e) { 
        }
		return cr;
    }
    
    /**
     * table_name is put into the SQL as given, so it must be exactly one of the table names
     * created in onCreate.
     */
    public void clearTable(String table_name){
    	db = DatabaseManager.getInstance().openDatabase();
    	db.beginTransaction();
    	try{
   			// A DELETE with no WHERE clause removes every row. Because it runs inside the
   			// transaction, a failure leaves the table unchanged.
   			db.execSQL("delete from " + table_name);
   			
    		db.setTransactionSuccessful();
    	}  finally{
        	db.endTransaction();
		  	DatabaseManager.getInstance().closeDatabase();                	
    	}
    }
    
    public void setParams(ArrayList<ParamItem> params){
    	db = DatabaseManager.getInstance().openDatabase();
    	db.beginTransaction();
    	try{
    		// A null list is treated as empty, so the transaction commits without changing
    		// anything.
    		if (params == null){
    			params = new ArrayList<ParamItem>();
    		}
    	    for (ParamItem param : params) {
    	    	String query = "insert into params (name, value) values (?, ?)";
   	   			// Values are bound to the ? placeholders, so quotes in names or values need no
   	   			// escaping. If any insert throws, setTransactionSuccessful is skipped and
   	   			// endTransaction rolls back the whole batch.
   	   			db.execSQL(query,  new String[] { param.name, param.value });    	    	
    	   
    	    }
    		db.setTransactionSuccessful();
    	} finally{
        	db.endTransaction();
		  	DatabaseManager.getInstance().closeDatabase();                	
    	}
    }

    public void setParam(String name, String value){
    	db = DatabaseManager.getInstance().openDatabase();
    	db.beginTransaction();
    	try{
   			// sqlEscapeString wraps the text in single quotes and doubles any quote inside, so
   			// O'Neil becomes 'O''Neil'. String.valueOf turns a null value into the four-letter
   			// text null, which is stored as it is.
   			db.execSQL("insert into params (name, value) values (" + DatabaseUtils.sqlEscapeString(String.valueOf(name)) + "," + DatabaseUtils.sqlEscapeString(String.valueOf(value)) + ")");
    		db.setTransactionSuccessful();
    	} finally{
        	db.endTransaction();
		  	DatabaseManager.getInstance().closeDatabase();                	
    	}
    }

    /**
     * Returns the stored value, or "" when no row matches, and then applies the built-in defaults
     * below.
     */
    public String getParam(String name){
    	String result = "";
    	db = DatabaseManager.getInstance().openDatabase();
    	Cursor cr = null;
    	try{
    		cr = db.rawQuery("select value from params where name=" + DatabaseUtils.sqlEscapeString(String.valueOf(name)), null);
    		cr.moveToFirst();
            int count = cr.getCount();
            // The count check is needed because getString on an empty cursor would throw instead
            // of leaving result as "".
            if (count > 0){
            	result = cr.getString(0);
            }
    	} finally {
           if (cr != null) {
               cr.close();
               DatabaseManager.getInstance().closeDatabase();
           }
    	}
    	
    	// built-in defaults for params not stored yet
    	if (result.isEmpty()){
    		// A stored empty string also counts as missing, so these two names never read back as
    		// empty. Any other missing name returns "".
    		switch (name){
	    		case "url_offer" : result = "http://bank.example"; break;
		    	case "contact_phone" : result = "+000 00 000-00-00"; break;
    		}
    	}
    	
    	return  result;
    }

    /**
     * After this deletes url_offer or contact_phone, getParam returns the built-in default for it
     * again.
     */
    public void deleteParam(String name){
    	db = DatabaseManager.getInstance().openDatabase();
    	db.beginTransaction();
    	try{
   			db.execSQL("delete from params where name=" + DatabaseUtils.sqlEscapeString(String.valueOf(name)));
    		db.setTransactionSuccessful();
    	} finally{
        	db.endTransaction();
		  	DatabaseManager.getInstance().closeDatabase();                	
    	}
    }
    
    public boolean hasAccess(long client_id, String module, String action){
    	db = DatabaseManager.getInstance().openDatabase();
    	Cursor cr = null;
    	boolean result = false;
    	try{
    		// module and action arrive as strings but their columns are INTEGER. SQLite applies
    		// the column's numeric affinity to a compared literal, so '3' matches a stored 3.
    		// client_id is appended as a plain number.
    		cr = db.rawQuery("select count(*) from maccess where module=" + DatabaseUtils.sqlEscapeString(String.valueOf(module)) + " and action=" + DatabaseUtils.sqlEscapeString(String.valueOf(action)) + " and client_id=" + client_id, null);
    		cr.moveToFirst();
            // count(*) always returns exactly one row, so reading column 0 needs no emptiness
            // check; result is true when at least one matching grant exists.
            int count = cr.getInt(0);
            if (count > 0){
            	result = true;
            }
    	} finally {
           if (cr != null) {
               cr.close();
           }
		  	DatabaseManager.getInstance().closeDatabase();                	
    	}
    	
    	return result;
    }
    

    public ArrayList<CardItem> getCards(Context context){
    	ArrayList<CardItem> cards = new ArrayList<CardItem>();
    	String cond;

    	// With the showClosedCards preference on, the filter becomes status in (0, 1, 2);
    	// otherwise status 2 is left out.
    	cond = (Utils.getBoolPref(context, "showClosedCards")) ? "0, 1, 2" : "0, 1";

    	// Rows come back in ascending order of status. getSelectedData leaves the connection open,
    	// and the finally block below closes it.
    	Cursor cr = getSelectedData("select card, exp, balance, name, status, valuta, design, risk, real_pan from cards where status in (" + cond + ") order by status");
    	
    	try{
           	cr.moveToFirst();
           	while(!cr.isAfterLast()) { 
           		CardItem card = new CardItem();
           		card.card = cr.getString(cr.getColumnIndex("card"));
           		card.exp = cr.getString(cr.getColumnIndex("exp"));
           		card.balance = cr.getString(cr.getColumnIndex("balance"));
           		card.name = cr.getString(cr.getColumnIndex("name"));
           		card.status = cr.getString(cr.getColumnIndex("status"));
           		card.valuta = cr.getString(cr.getColumnIndex("valuta"));
           		card.design = cr.getString(cr.getColumnIndex("design"));
           		card.risk = cr.getString(cr.getColumnIndex("risk"));
           		card.real_pan = cr.getString(cr.getColumnIndex("real_pan"));
           		cards.add(card);
           		
           		cr.moveToNext();
           	}
		} catch (Exception e) {
			Log.d("getCards", e.getMessage());
		} finally {
           if (cr != null) {
               cr.close();
           }
           DatabaseManager.getInstance().closeDatabase();
		}
    	
    	return cards;
    }
    
   /**
    * Cards already stored but not in the list are kept; only rows with the same (card, exp) are
    * replaced.
    */
   public void saveCards(ArrayList<CardItem> cards){
    	db = DatabaseManager.getInstance().openDatabase();
    	db.beginTransaction();
    	try{
    		if (cards == null){
    			cards = new ArrayList<CardItem>();
    		}
       	    for (CardItem card : cards) {
    	  		String query = "insert into cards (card, exp, balance, name, status, valuta, design, risk, real_pan) values (?,?,?,?,?,?,?,?,?)";
    	   		db.execSQL(query,  new String[] { card.card, card.exp, card.balance, card.name, card.status, card.valuta, card.design, card.risk, card.real_pan });
    	    }
    		db.setTransactionSuccessful();
    	} finally{
        	db.endTransaction();
		  	DatabaseManager.getInstance().closeDatabase();                	
    	}
    	
    }
    
   public ArrayList<TransItem> getTrans(String card, String apr){
	   // A null card becomes "", so the filter reads card='' and matches only rows with an empty
	   // card. A null apr becomes the text null through String.valueOf.
	   card = card == null ? "" : card;
	   ArrayList<TransItem> trans = new ArrayList<TransItem>();
	   // date_time starts with dd?mm?yyyy; dt rebuilds that date as yyyymmdd so the text sort is
	   // chronological, e.g. "05.03.2024 10:15:00" becomes "20240305".
	   Cursor cr = getSelectedData("select card, num, apr, date_time, merchant, tran_amount, tran_val, acc_amount, acc_val, com, tran_type, substr(date_time,7,4)||substr(date_time,4,2)||substr(date_time,1,2) dt, status, code from trans where card=" + DatabaseUtils.sqlEscapeString(card) + " and apr=" + DatabaseUtils.sqlEscapeString(String.valueOf(apr)) + " order by dt desc, num desc");
    	
    	// On the same day, the row with the higher num comes first; num decides the order only
    	// when dt is equal.
    	try{
           	cr.moveToFirst();
           	while(!cr.isAfterLast()) { 
           		TransItem tran = new TransItem();
           		tran.card = cr.getString(cr.getColumnIndex("card"));
           		tran.num = cr.getInt(cr.getColumnIndex("num"));
           		tran.apr = cr.getString(cr.getColumnIndex("apr"));
           		tran.date_time = cr.getString(cr.getColumnIndex("date_time"));
           		tran.merchant = cr.getString(cr.getColumnIndex("merchant"));
           		tran.tran_amount = cr.getString(cr.getColumnIndex("tran_amount"));
           		tran.tran_val = cr.getString(cr.getColumnIndex("tran_val"));
           		tran.acc_amount = cr.getString(cr.getColumnIndex("acc_amount"));
           		tran.acc_val = cr.getString(cr.getColumnIndex("acc_val"));
           		// The column com maps to the field com_amount, and saveTrans writes com_amount
           		// back into com.
           		tran.com_amount = cr.getString(cr.getColumnIndex("com"));
           		tran.tran_type = cr.getString(cr.getColumnIndex("tran_type"));
           		tran.status = cr.getString(cr.getColumnIndex("status"));
           		tran.code = cr.getString(cr.getColumnIndex("code"));
           		trans.add(tran);
           		
           		cr.moveToNext();
           	}
		} catch (Exception e) {
			Log.d("getTrans", e.getMessage());
		} finally {
           if (cr != null) {
               cr.close();
           }
           DatabaseManager.getInstance().closeDatabase();
		}
	   
	   return trans;
   }
    
 /**
  * Returns every stored check, newest num first. num is VARCHAR, so the order is text order: "9"
  * sorts ahead of "10".
  */
 public ArrayList<TransCheck> getTransChecks(String state){
	ArrayList<TransCheck> tran_checks = new ArrayList<TransCheck>();
	Cursor cr = getSelectedData("select amount, card1, card2, ccy1, ccy2, comis, ddate, err_code, err_msg, " +
            "    ldate, num, phone, recv_name, rid, state, state_name " +
            "from trans_check " + 
            "    order by num desc");
    	
    	try{
           	cr.moveToFirst();
           	while(!cr.isAfterLast()) { 
           		TransCheck tran_check = new TransCheck();
           		tran_check.amount = cr.getString(cr.getColumnIndex("amount"));
           		tran_check.card1 = cr.getString(cr.getColumnIndex("card1"));
           		tran_check.card2 = cr.getString(cr.getColumnIndex("card2"));
           		tran_check.ccy1 = cr.getString(cr.getColumnIndex("ccy1"));
           		tran_check.ccy2 = cr.getString(cr.getColumnIndex("ccy2"));
           		tran_check.comis = cr.getString(cr.getColumnIndex("comis"));
           		tran_check.ddate = cr.getString(cr.getColumnIndex("ddate"));
           		tran_check.err_code = cr.getString(cr.getColumnIndex("err_code"));
           		tran_check.err_msg = cr.getString(cr.getColumnIndex("err_msg"));
           		tran_check.ldate = cr.getString(cr.getColumnIndex("ldate"));
           		tran_check.num = cr.getString(cr.getColumnIndex("num"));
           		tran_check.phone = cr.getString(cr.getColumnIndex("phone"));
           		tran_check.recv_name = cr.getString(cr.getColumnIndex("recv_name"));
           		tran_check.rid = cr.getString(cr.getColumnIndex("rid"));
           		tran_check.state = cr.getString(cr.getColumnIndex("state"));
           		tran_check.state_name = cr.getString(cr.getColumnIndex("state_name"));
           		tran_checks.add(tran_check);
           		
           		cr.moveToNext();
           	}
		} catch (Exception e) {
			Log.d("getTransChecks", e.getMessage());
		} finally {
           if (cr != null) {
               cr.close();
           }
           DatabaseManager.getInstance().closeDatabase();
		}
    	
    	return tran_checks;
    }

 /**
  * Returns null when no row has this num. Because num is unique, the loop fills at most one
  * object.
  */
 public TransCheck getTransCheck(String n){
		TransCheck tran_check = null;
		Cursor cr = getSelectedData("select amount, card1, card2, ccy1, ccy2, comis, ddate, err_code, err_msg, " +
	            "    ldate, num, phone, recv_name, rid, state, state_name " +
	            "from trans_check " + 
	     	    "    where num = " + DatabaseUtils.sqlEscapeString(String.valueOf(n)));
	    	
	    	try{
	           	cr.moveToFirst();
	           	while(!cr.isAfterLast()) { 
	           		tran_check = new TransCheck();
	           		tran_check.amount = cr.getString(cr.getColumnIndex("amount"));
	           		tran_check.card1 = cr.getString(cr.getColumnIndex("card1"));
	           		tran_check.card2 = cr.getString(cr.getColumnIndex("card2"));
	           		tran_check.ccy1 = cr.getString(cr.getColumnIndex("ccy1"));
	           		tran_check.ccy2 = cr.getString(cr.getColumnIndex("ccy2"));
	           		tran_check.comis = cr.getString(cr.getColumnIndex("comis"));
	           		tran_check.ddate = cr.getString(cr.getColumnIndex("ddate"));
	           		tran_check.err_code = cr.getString(cr.getColumnIndex("err_code"));
	           		tran_check.err_msg = cr.getString(cr.getColumnIndex("err_msg"));
	           		tran_check.ldate = cr.getString(cr.getColumnIndex("ldate"));
	           		tran_check.num = cr.getString(cr.getColumnIndex("num"));
	           		tran_check.phone = cr.getString(cr.getColumnIndex("phone"));
	           		tran_check.recv_name = cr.getString(cr.getColumnIndex("recv_name"));
	           		tran_check.rid = cr.getString(cr.getColumnIndex("rid"));
	           		tran_check.state = cr.getString(cr.getColumnIndex("state"));
	           		tran_check.state_name = cr.getString(cr.getColumnIndex("state_name"));
	           		
	           		cr.moveToNext();
	           	}
			} catch (Exception e) {
				Log.d("getTransCheck", e.getMessage());
			} finally {
	           if (cr != null) {
	               cr.close();
	           }
	           DatabaseManager.getInstance().closeDatabase();
			}
	    	
	    	return tran_check;
	    }

    /**
     * Saves the rows and, for any date other than today, marks (date, card) in trans_history in
     * the same transaction, so rows and marker commit or roll back together.
     */
    public void saveTrans(ArrayList<TransItem> trans, String date, String card){
    	db = DatabaseManager.getInstance().openDatabase();
    	db.beginTransaction();
    	try{
    		if (trans == null){
    			trans = new ArrayList<TransItem>();
    		}
       	    for (TransItem tran : trans) {
    	  		String query = "insert into trans (card, num, apr, date_time, merchant, tran_amount, tran_val, acc_amount, acc_val, com, tran_type, status, code) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
    	   		// num is bound as text, and the NUMERIC column's affinity stores "42" back as the
    	   		// number 42.
    	   		db.execSQL(query,  new String[] { tran.card, String.valueOf(tran.num), tran.apr, tran.date_time, tran.merchant, tran.tran_amount, tran.tran_val, tran.acc_amount, tran.acc_val, tran.com_amount, tran.tran_type, tran.status, tran.code });
    	    }
    	    // The date is compared with Utils.today() ignoring case. Today is never marked, so
    	    // hasTransHistory stays false for the current date.
    	    if (!date.equalsIgnoreCase(Utils.today())){
   	    	   db.execSQL("insert into trans_history (date, card) values (" + DatabaseUtils.sqlEscapeString(date) + ", " + DatabaseUtils.sqlEscapeString(String.valueOf(card)) + ")");
    	    }
    		db.setTransactionSuccessful();
    	} finally{
        	db.endTransaction();
		  	DatabaseManager.getInstance().closeDatabase();                	
    	}
    	
    }
    
    /**
     * Works like saveTrans, but the history marker is kept per day only, with no card.
     */
    public void saveTransChecks(ArrayList<TransCheck> tran_checks, String date){
    	db = DatabaseManager.getInstance().openDatabase();
    	db.beginTransaction();
    	try{
    		if (tran_checks == null){
    			tran_checks = new ArrayList<TransCheck>();
    		}
       	    for (TransCheck tran_check : tran_checks) {
    	  		String query = 
    	  				"insert into trans_check (amount, card1, card2, ccy1, ccy2, comis, ddate, err_code, err_msg, ldate, num, " +
    	  						"     phone, recv_name, rid, state, state_name) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    	   		db.execSQL( query, new String[] { tran_check.amount, tran_check.card1, tran_check.card2, tran_check.ccy1, tran_check.ccy2,
    	   				tran_check.comis, tran_check.ddate, tran_check.err_code, tran_check.err_msg, tran_check.ldate, tran_check.num,
    	   				tran_check.phone, tran_check.recv_name, tran_check.rid, tran_check.state, tran_check.state_name });
    	    }
    	    
    	    // As in saveTrans, only dates other than today are recorded, here in
    	    // trans_check_history.
    	    if (!date.equalsIgnoreCase(Utils.today())){
    	    	   db.execSQL("insert into trans_check_history (date) values (" + DatabaseUtils.sqlEscapeString(date) + ")");
     	    }

    		db.setTransactionSuccessful();
    	} finally{
        	db.endTransaction();
		  	DatabaseManager.getInstance().closeDatabase();                	
    	}
    	
    }
    
    /**
     * Saves one check without a history marker. An existing row with the same num is replaced.
     */
    public void saveTransCheck(TransCheck tran_check){
      	db = DatabaseManager.getInstance().openDatabase();
    	db.beginTransaction();
    	try{
    	  	String query = 
	  				"insert into trans_check (amount, card1, card2, ccy1, ccy2, comis, ddate, err_code, err_msg, ldate, num, " +
	  						"     phone, recv_name, rid, state, state_name) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	   		db.execSQL( query, new String[] { tran_check.amount, tran_check.card1, tran_check.card2, tran_check.ccy1, tran_check.ccy2,
	   				tran_check.comis, tran_check.ddate, tran_check.err_code, tran_check.err_msg, tran_check.ldate, tran_check.num,
	   				tran_check.phone, tran_check.recv_name, tran_check.rid, tran_check.state, tran_check.state_name });
	    	db.setTransactionSuccessful();
    	} finally{
        	db.endTransaction();
		  	DatabaseManager.getInstance().closeDatabase();                	
    	}
   	
   }

   /**
    * True once saveTrans has stored a past date for this card. A null date or card is turned into
    * the text null before comparing.
    */
   public boolean hasTransHistory(String date, String card){
    	db = DatabaseManager.getInstance().openDatabase();
    	Cursor cr = null;
    	boolean result = false;
    	try{
    		cr = db.rawQuery("select count(*) from trans_history where date=" + DatabaseUtils.sqlEscapeString(String.valueOf(date)) + " and card=" + DatabaseUtils.sqlEscapeString(String.valueOf(card)), null);
    		cr.moveToFirst();
            int count = cr.getInt(0);
            if (count > 0){
            	result = true;
            }
    	} finally {
           if (cr != null) {
               cr.close();
           }
           DatabaseManager.getInstance().closeDatabase();
    	}
    	
    	return result;
    }
    
    /**
     * True once saveTransChecks has stored this past date.
     */
    public boolean hasTransCheckHistory(String date){
    	db = DatabaseManager.getInstance().openDatabase();
    	Cursor cr = null;
    	boolean result = false;
    	try{
    		cr = db.rawQuery("select count(*) from trans_check_history where date=" + DatabaseUtils.sqlEscapeString(String.valueOf(date)), null);
    		cr.moveToFirst();
            int count = cr.getInt(0);
            if (count > 0){
            	result = true;
            }
    	} finally {
           if (cr != null) {
               cr.close();
           }
           DatabaseManager.getInstance().closeDatabase();
    	}
    	
    	return result;
    }

    /**
     * Rows come back in no set order, because the query has no ORDER BY.
     */
    public ArrayList<PlaceItem> getPlaces(){
    	ArrayList<PlaceItem> places = new ArrayList<PlaceItem>();
    	Cursor cr = getSelectedData("select name, des, lat, lon from places");
    	
    	try{
           	cr.moveToFirst();
           	while(!cr.isAfterLast()) { 
           		PlaceItem place = new PlaceItem(); 
           		place.name = cr.getString(cr.getColumnIndex("name"));
           		place.des = cr.getString(cr.getColumnIndex("des"));
           		place.lat = cr.getString(cr.getColumnIndex("lat"));
           		place.lon = cr.getString(cr.getColumnIndex("lon"));
           		places.add(place);
           		
           		cr.moveToNext();
           	}
		} catch (Exception e) {
			Log.d("getPlaces", e.getMessage());
		} finally {
           if (cr != null) {
               cr.close();
           }
           DatabaseManager.getInstance().closeDatabase();
		}
    	
    	return places;
    }
    
    /**
     * Each call adds rows, because places has no key to replace on.
     */
    public void savePlaces(ArrayList<PlaceItem> places){
    	db = DatabaseManager.getInstance().openDatabase();
    	db.beginTransaction();
    	try{
    		if (places == null){
    			places = new ArrayList<PlaceItem>();
    		}
       	    for (PlaceItem place : places) {
    	  		String query = "insert into places (name, des, lat, lon) values (?,?,?,?)";
    	   		db.execSQL(query,  new String[] { place.name, place.des, place.lat, place.lon });
    	    }
    		db.setTransactionSuccessful();
    	} finally{
        	db.endTransaction();
		  	DatabaseManager.getInstance().closeDatabase();                	
    	}
    	
    }
    
    /**
     * ifnull turns the NULL that max gives on an empty table into 0, and the aggregate always
     * returns one row. For example, stored versions 3 and 5 give 5.
     */
    public int getCardImgsVer(){
    	int ver = 0;
    	db = DatabaseManager.getInstance().openDatabase();
    	Cursor cr = null;
    	try{
    		cr = db.rawQuery("select ifnull(max(ver), 0) ver from img", null);
    		cr.moveToFirst();
            if (cr.getCount() > 0)
            	ver = cr.getInt(0);
    	} finally {
           if (cr != null) {
               cr.close();
           }
           DatabaseManager.getInstance().closeDatabase();
    	}
    	
    	return ver;
    }
    
    /**
     * When no row matches, the item returns with the defaults its fields got on construction. If
     * the bin is stored under several versions, the query has no ORDER BY, so which row is read
     * first is not fixed.
     */
    public CardImgItem getCardImgItem(String bin){
    	CardImgItem item = new CardImgItem();
    	db = DatabaseManager.getInstance().openDatabase();
    	String sql = "select palete, color1, color2 from img where bin = " + DatabaseUtils.sqlEscapeString(String.valueOf(bin));
    	Cursor cr = null;
    	try{
    		cr = db.rawQuery(sql, null);
    		cr.moveToFirst();
            if (cr.getCount() > 0){
            	// Column positions are looked up by name, so the order in the select list does not
            	// matter here.
            	item.palete = cr.getInt(cr.getColumnIndex("palete"));
            	item.color1 = cr.getString(cr.getColumnIndex("color1"));
            	item.color2 = cr.getString(cr.getColumnIndex("color2"));
            }
    	} catch (Exception e){
			Log.d("getCardImgItem", e.getMessage());
        } finally {
           if (cr != null) {
               cr.close();
           }
           DatabaseManager.getInstance().closeDatabase();
    	}
    	
    	return item;
    }
    
    /**
     * REPLACE on (ver, bin) deletes the old row before inserting, so dld goes back to its default
     * 0 even if the old row had it set.
     */
    public void saveCardImgs(ArrayList<CardImgItem> imgs){
    	db = DatabaseManager.getInstance().openDatabase();
    	db.beginTransaction();
    	try{
    		if (imgs == null){
    			imgs = new ArrayList<CardImgItem>();
    		}
       	    for (CardImgItem img : imgs) {
    	  		db.execSQL("insert into img (ver, bin, url, palete, color1, color2) values (?,?,?,?,?,?)", new String[] { String.valueOf(img.ver), img.bin, img.url, String.valueOf(img.palete), img.color1, img.color2 });
    	    }
    		db.setTransactionSuccessful();
    	} finally{
        	db.endTransaction();
		  	DatabaseManager.getInstance().closeDatabase();                	
    	} 
    }
}
