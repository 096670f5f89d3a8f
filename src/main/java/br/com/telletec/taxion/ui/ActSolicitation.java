/*
 * Runs the form where a passenger checks a pickup address, fills in contact, destination, schedule
 * and payment details, and sends a ride request. onCreate reads the screen type from the Intent,
 * picks the layout and binds the views. It then builds the dialog and the dispatch controller,
 * either from the Intent or from a saved Bundle, and only after that attaches the listeners.
 * Confirming builds a ClsDispatch from the fields and passes it to CtrDispatch.getTaxiPost. The
 * onGetTaxiPost callback then opens the dispatch screen for an immediate ride, or shows a notice
 * for a scheduled one. A shared ActDialog carries every prompt, and the integer code given to each
 * of its buttons is the code that comes back to onButton1 or onButton2.
 */
package br.com.telletec.taxion.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.adapter.AdpMenu;
import br.com.telletec.taxion.adapter.AdpMenuPGTO;
import br.com.telletec.taxion.control.CtrConfig;
import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.model.ClsAddress;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsBusiness;
import br.com.telletec.taxion.model.ClsCustomScrollView;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.ClsDispatch;
import br.com.telletec.taxion.model.ClsFormaPGTO;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneDialogDemo;
import br.com.telletec.taxion.model.IneDispatch;
import br.com.telletec.taxion.util.ClsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Single Activity that owns the whole request form; all views, controllers and timers live in its
 * fields and are rebuilt on each onCreate.
 */
public class ActSolicitation extends Activity {

    private RelativeLayout lytCodeName;
    private RelativeLayout lytCode;
    private RelativeLayout lytTopBar;
    private ImageButton btnBack;
    private ImageButton imgSearch;
    private Button btnConfirm;
    private TextView txtAdvanced;
    private TextView txtCodeName;
    private EditText txtAddress;
    private EditText txtNumber;
    private EditText txtComplement;
    private EditText txtNeighborhood;
    private EditText txtCity;
    private EditText txtPassenger;
    private EditText txtCellphone;
    private EditText txtDestination;
    private EditText txtDestinationCustom;
    private EditText txtScheduled;
    private EditText txtFormaPGTO;
    private EditText txtCode;
    private EditText txtETicket;
    private EditText txtPasswordETicket;
    private EditText txtEVoucher;
    private EditText txtPasswordEVoucher;
    private EditText txtPromotionalCode;
    private EditText txtReference;
    /**
     * Shared prompt dialog. restoreDialog may swap it for a new instance, so listeners must be
     * added only after restoreActivity has run.
     */
    private ActDialog loadingDialog;
    private CtrDispatch ctrDisp;
    /**
     * Pickup address taken from the Intent extra "obj", or from the saved Bundle; its state,
     * latitude and longitude go into the dispatch.
     */
    private ClsAddress address;
    private CtrConfig ctrConf;
    private AlertDialog alert;
    private ActDialogDemo demo;
    /**
     * Fallback passenger name and phone from the Intent, kept across recreation through
     * onSaveInstanceState.
     */
    private String passenger;
    private String cellphone;
    public enum TypeScreen {
        OLD, BASIC, FULL}

    /**
     * Starts as OLD but is replaced in loadDataScreen before any layout is inflated; it picks the
     * layout file and several background variants.
     */
    private TypeScreen typeScreen = TypeScreen.OLD;
    private ClsCustomScrollView svSolicitation;
    /**
     * Holds the pending top-bar visibility check; AniMenu cancels the previous one before
     * scheduling, so at most one is pending.
     */
    private Timer timerAniMenu;
    /**
     * True once the demo has been seen or dismissed. A recreated Activity shows the demo again
     * only while this is false.
     */
    private boolean viewDemo = false;
    /**
     * 0 is the simple layout and 1 the advanced layout with passenger, phone and neighborhood rows
     * visible; it is toggled by the advanced label and forced to 1 by some validation errors.
     */
    private int modoLayout = 0;

    /**************************************************************************
     * CRIAR OS MÉTODOS DE CONTROLE
     *************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Keeps the form usable over the lock screen and stops the display from sleeping while it
        // is open.
        super.onCreate(savedInstanceState);

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        /* Animar abertura da tela */
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

        /* Carregar dados */
        loadDataScreen();

        /* Carregar idioma */
        ClsUtil.setLanguage();

        /* Seta o layout */
        if( typeScreen == TypeScreen.OLD ) setContentView( R.layout.lyt_act_solicitation );
        else setContentView( R.layout.lyt_act_solicitation_new );

        /* Inicializar os objetos */
        initializeObjects();

        /* Carregar os eventos dos objetos */
        loadListeners();

		/* Restaurar algumas atividades */
        restoreActivity(savedInstanceState);

		/* Escutar dialog */
        dialogListeners();

		/* Escutar controle dispatch */
        dispListeners();

    }

    /**
     * Binds every view field to its id in whichever layout was inflated. Any exception is
     * swallowed, so an id missing from a layout leaves that field null rather than stopping
     * creation.
     */
    private void initializeObjects() {
        try{

            lytTopBar = (RelativeLayout) findViewById(R.id.lytTopBar);
            btnBack = (ImageButton) findViewById( R.id.imgBack );
            svSolicitation = (ClsCustomScrollView) findViewById(R.id.svSolicitation);
            txtAdvanced = (TextView) findViewById( R.id.txtAdvance );
            txtAddress = (EditText) findViewById( R.id.txtAddress );
            txtNumber = (EditText) findViewById( R.id.txtNumber );
            txtComplement = (EditText) findViewById( R.id.txtComplement);
            txtNeighborhood = (EditText) findViewById( R.id.txtNeighborhood );
            txtCity = (EditText) findViewById( R.id.txtCity );
            txtPassenger = (EditText) findViewById( R.id.txtPassenger );
            txtCellphone = (EditText) findViewById( R.id.txtCellphone );
            txtDestination = (EditText) findViewById( R.id.txtDestination );
            txtDestinationCustom = (EditText) findViewById(R.id.txtDestinationCustom);
            txtScheduled = (EditText) findViewById( R.id.txtScheduled );
            txtReference = (EditText) findViewById( R.id.txtReference );
            txtFormaPGTO = (EditText) findViewById( R.id.txtFormaPGTO );
            lytCodeName = (RelativeLayout) findViewById( R.id.lytCodeName );
            lytCode = (RelativeLayout) findViewById( R.id.lytCode );
            txtCode = (EditText) findViewById( R.id.txtCode );
            txtCodeName = (TextView) findViewById( R.id.lblCodeName );
            imgSearch = (ImageButton) findViewById( R.id.imgSearch );
            txtETicket = (EditText) findViewById( R.id.txtETicket );
            txtPasswordETicket = (EditText) findViewById( R.id.txtPasswordETicket ) ;
            txtEVoucher = (EditText) findViewById( R.id.txtEVoucher );
            txtPasswordEVoucher = (EditText) findViewById( R.id.txtPasswordEVoucher );
            txtPromotionalCode = (EditText) findViewById( R.id.txtPromotionalCode);
            btnConfirm = (Button) findViewById( R.id.btnConfirm );

        }catch (Exception e){
        }
    }

    /**
     * Wires every tap, focus, editor and text listener; it must run after initializeObjects. An
     * exception at any step is ignored, so the listeners after it stay unattached.
     */
    private void loadListeners() {
        try{

            // Only the FULL layout has the simple/advanced toggle, so other layouts keep
            // modoLayout at 0.
            if( typeScreen == TypeScreen.FULL ){

                txtAdvanced.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        // Flips between 0 and 1 on each tap, e.g. 0 becomes 1 and shows the extra
                        // rows, and a second tap returns to 0 and hides them.
                        if(modoLayout == 0) modoLayout = 1;
                        else modoLayout = 0;
                        setLayoutComplete(modoLayout);

                    }
                });

            }

            /* Menu */
            svSolicitation.setEventChangedListener(new ClsCustomScrollView.EventScrollChangeListener()
            {
                // Called when the custom scroll view reports a size change; 600 ms later AniMenu
                // re-checks its height to show or hide the top bar.
                public void onSize()
                {
                    AniMenu( 600 );
                }
            });

            btnBack.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    // Back arrow closes with a value other than 0, so the caller receives
                    // RESULT_CANCELED.
                    closeActivity(1);

                }
            });

            btnConfirm.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    callSolicitation();

                }
            });

            // Each focus listener below swaps the row between its selected and normal background
            // and text color through customLayoutSelected.
            txtNumber.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (hasFocus) {
                        customLayoutSelected(R.id.lytNumber, R.id.txtNumber, R.drawable.mol_middle_cornes_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytNumber, R.id.txtNumber, R.drawable.mol_middle_cornes, R.color.gray_dark);
                    }

                }
            });

            txtComplement.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (hasFocus) {
                        customLayoutSelected(R.id.lytComplement, R.id.txtComplement, R.drawable.mol_middle_cornes_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytComplement, R.id.txtComplement, R.drawable.mol_middle_cornes, R.color.gray_dark);
                    }

                }
            });

            txtNeighborhood.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (hasFocus) {
                        customLayoutSelected(R.id.lytNeighborhood, R.id.txtNeighborhood, R.drawable.mol_middle_cornes_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytNeighborhood, R.id.txtNeighborhood, R.drawable.mol_middle_cornes, R.color.gray_dark);
                    }

                }
            });

            txtPassenger.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (hasFocus) {
                        customLayoutSelected(R.id.lytPassenger, R.id.txtPassenger, R.drawable.mol_middle_cornes_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytPassenger, R.id.txtPassenger, R.drawable.mol_middle_cornes, R.color.gray_dark);
                    }

                }
            });

            txtCellphone.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (hasFocus) {
                        customLayoutSelected(R.id.lytCellphone, R.id.txtCellphone, R.drawable.mol_middle_cornes_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytCellphone, R.id.txtCellphone, R.drawable.mol_middle_cornes, R.color.gray_dark);
                    }

                }
            });

            // On BASIC the schedule row sits in the middle of a group and uses the middle-corner
            // shape; other layouts use the bottom-corner shape.
            txtScheduled.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (hasFocus) {
                        if( typeScreen == TypeScreen.BASIC ) customLayoutSelected(R.id.lytScheduled, R.id.txtScheduled, R.drawable.mol_middle_cornes_select, R.color.black);
                        else customLayoutSelected(R.id.lytScheduled, R.id.txtScheduled, R.drawable.mol_bottom_cornes_select, R.color.black);

                    } else {
                        if( typeScreen == TypeScreen.BASIC ) customLayoutSelected(R.id.lytScheduled, R.id.txtScheduled, R.drawable.mol_middle_cornes, R.color.gray_dark);
                        else customLayoutSelected(R.id.lytScheduled, R.id.txtScheduled, R.drawable.mol_bottom_cornes, R.color.gray_dark);
                    }

                }
            });

            // Same rule for the destination row: middle-corner shape on BASIC, the rounded
            // single-field shape on the other layouts.
            txtDestination.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                        if (hasFocus) {
                            if( typeScreen == TypeScreen.BASIC ) customLayoutSelected(R.id.lytDestination, R.id.txtDestination, R.drawable.mol_middle_cornes_select, R.color.black);
                            else customLayoutSelected(R.id.lytDestination, R.id.txtDestination, R.drawable.mol_login_select, R.color.black);
                        } else {
                            if( typeScreen == TypeScreen.BASIC ) customLayoutSelected(R.id.lytDestination, R.id.txtDestination, R.drawable.mol_middle_cornes, R.color.gray_dark);
                            else customLayoutSelected(R.id.lytDestination, R.id.txtDestination, R.drawable.mol_login, R.color.gray_dark);
                        }

                }
            });

            // The custom destination field shares the lytDestination row with the plain
            // destination field; only one of the two is visible at a time.
            txtDestinationCustom.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (hasFocus) {
                        if( typeScreen == TypeScreen.BASIC ) customLayoutSelected(R.id.lytDestination, R.id.txtDestinationCustom, R.drawable.mol_middle_cornes_select, R.color.black);
                        else customLayoutSelected(R.id.lytDestination, R.id.txtDestinationCustom, R.drawable.mol_login_select, R.color.black);
                    } else {
                        if( typeScreen == TypeScreen.BASIC ) customLayoutSelected(R.id.lytDestination, R.id.txtDestinationCustom, R.drawable.mol_middle_cornes, R.color.gray_dark);
                        else customLayoutSelected(R.id.lytDestination, R.id.txtDestinationCustom, R.drawable.mol_login, R.color.gray_dark);
                    }

                }
            });

            txtPromotionalCode.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (hasFocus) {
                        customLayoutSelected(R.id.lytPromotionalCode, R.id.txtPromotionalCode, R.drawable.mol_login_promo_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytPromotionalCode, R.id.txtPromotionalCode, R.drawable.mol_login_promo, R.color.gray_dark);
                    }

                }
            });

            txtReference.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (hasFocus) {
                        customLayoutSelected(R.id.lytReference, R.id.txtReference, R.drawable.mol_middle_cornes_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytReference, R.id.txtReference, R.drawable.mol_middle_cornes, R.color.gray_dark);
                    }

                }
            });

            // Applies the shared phone-formatting watcher; the separators it adds are removed
            // again in validateOperation and before sending.
            ClsUtil.setPhoneTextWatcher(txtCellphone);

            // Turning off touch focus makes a tap fire the click listener instead of opening the
            // keyboard; the same is done for payment and custom destination.
            txtScheduled.setFocusableInTouchMode(false);
            txtScheduled.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // The date-time picker opens only when the client flag isNaoProgramar is
                    // false; otherwise the schedule text cannot be changed.
                    if (!App.getAppStatus().getCli().isNaoProgramar()) {
                        callActDateTimePicker();
                    }
                }
            });

            txtFormaPGTO.setFocusableInTouchMode(false);
            txtFormaPGTO.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    menuFormaPGTO();
                }
            });

            txtDestinationCustom.setFocusableInTouchMode(false);
            txtDestinationCustom.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    menuDestination();
                }
            });

            imgSearch.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    // With a code typed and no business name shown yet, moving focus to the top
                    // bar is enough: the code field loses focus and its focus listener starts the
                    // name lookup.
                    if( txtCode.getText().toString().trim().length() > 0 && lytCodeName.getVisibility() == View.GONE ){

                        ClsUtil.hideKeyboard(ActSolicitation.this, txtCode);
                        lytTopBar.requestFocusFromTouch();

                    }else{

                        /* Abrir a tela de consulta */
                        Intent i = new Intent(v.getContext(), ActSearchBusiness.class);
                        // A numeric entry is a code, not a name, so the search screen opens with
                        // an empty query. Text such as "taxi" is passed on as the query.
                        if( ClsUtil.isNumeric( txtCode.getText().toString()) ) i.putExtra("search", "");
                        else i.putExtra("search", txtCode.getText().toString() );
                        // Request code 101 is matched in onActivityResult, which fills in the
                        // chosen business code and name.
                        startActivityForResult(i, 101);

                    }

                }
            });

            // Pressing done or next on the promotional code opens the payment menu as the next
            // step.
            txtPromotionalCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        menuFormaPGTO();
                        handled = true;
                    }
                    return handled;
                }
            });

            // Sets only the raw input type to numeric, so the keyboard shows digits while the
            // field keeps its other settings.
            txtCode.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            txtCode.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // Gaining focus always clears the code and the looked-up name, so the user
                    // re-enters the code from scratch.
                    if (hasFocus) {

                        // With e-voucher rows below it, the code row is a middle row; otherwise it
                        // is the last row and uses the bottom-corner shape.
                        if( txtFormaPGTO.getText().toString().toUpperCase(Locale.getDefault()).equals("E-VOUCHER") ) customLayoutSelected(R.id.lytCode, R.id.txtCode, R.drawable.mol_middle_cornes_select, R.color.black);
                        else customLayoutSelected(R.id.lytCode, R.id.txtCode, R.drawable.mol_bottom_cornes_select, R.color.black);

                        txtCode.setText("");
                        txtCodeName.setText("");
                        lytCodeName.setVisibility(View.GONE);

                    } else {

                        // Losing focus with a code entered starts the business-name lookup and
                        // shows the progress bar until onGetBusinessName succeeds.
                        customLayoutSelected(R.id.lytCode, R.id.txtCode, R.drawable.mol_middle_cornes, R.color.gray_dark);

                        if( !txtCode.getText().toString().equals("") ){

                            getBusinessNameControl(txtCode.getText().toString());
                            lytCodeName.setVisibility( View.VISIBLE );

                            if( txtFormaPGTO.getText().toString().toUpperCase(Locale.getDefault()).equals("E-VOUCHER") ) findViewById(R.id.lytCodeName).setBackgroundResource(R.drawable.mol_middle_cornes);
                            else findViewById(R.id.lytCodeName).setBackgroundResource(R.drawable.mol_bottom_cornes);


                            // The name label stays hidden while the progress bar runs;
                            // onGetBusinessName reverses both on success.
                            txtCodeName.setVisibility(View.GONE);
                            ((ProgressBar) findViewById(R.id.pbProgress)).setVisibility(View.VISIBLE);

                        }

                    }

                }
            });

            txtCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Done hides the keyboard and moves focus to the top bar, which takes focus
                    // from the code field and so starts the lookup.
                    if(actionId == EditorInfo.IME_ACTION_DONE) {
                        ClsUtil.hideKeyboard(ActSolicitation.this, txtCode);
                        lytTopBar.requestFocusFromTouch();
                        handled = true;
                    }
                    return handled;
                }
            });

            txtCode.addTextChangedListener(new TextWatcher() {

                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if( !s.equals( "" ) ){}
                }

                @Override public void beforeTextChanged(CharSequence s,int start, int count, int after) { }

                @Override
                public void afterTextChanged(Editable s) {

                    // Reaching 6 characters ends entry automatically: focus leaves the field and
                    // the lookup starts, as it does on done.
                    if( txtCode.getText().length() == 6 ) {

                        ClsUtil.hideKeyboard(ActSolicitation.this, txtCode);
                        lytTopBar.requestFocusFromTouch();

                    }

                }
            });

            txtETicket.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if( hasFocus ) customLayoutSelected(R.id.lytETicket, R.id.txtETicket, R.drawable.mol_middle_cornes_select, R.color.black);
                    else customLayoutSelected( R.id.lytETicket, R.id.txtETicket, R.drawable.mol_middle_cornes, R.color.gray_dark);

                }
            });

            // Password fields for e-ticket and e-voucher also get a numeric keyboard through the
            // raw input type.
            txtPasswordETicket.setRawInputType( InputType.TYPE_CLASS_NUMBER );
            txtPasswordETicket.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if( hasFocus ) customLayoutSelected(R.id.lytPasswordETicket, R.id.txtPasswordETicket, R.drawable.mol_bottom_cornes_select, R.color.black);
                    else customLayoutSelected( R.id.lytPasswordETicket, R.id.txtPasswordETicket, R.drawable.mol_bottom_cornes, R.color.gray_dark);
                }
            });

            txtEVoucher.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if( hasFocus ) customLayoutSelected(R.id.lytEVoucher, R.id.txtEVoucher, R.drawable.mol_middle_cornes_select, R.color.black);
                    else customLayoutSelected( R.id.lytEVoucher, R.id.txtEVoucher, R.drawable.mol_middle_cornes, R.color.gray_dark);

                }
            });

            txtPasswordEVoucher.setRawInputType( InputType.TYPE_CLASS_NUMBER );
            txtPasswordEVoucher.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if( hasFocus ) customLayoutSelected(R.id.lytPasswordEVoucher, R.id.txtPasswordEVoucher, R.drawable.mol_bottom_cornes_select, R.color.black);
                    else customLayoutSelected( R.id.lytPasswordEVoucher, R.id.txtPasswordEVoucher, R.drawable.mol_bottom_cornes, R.color.gray_dark);

                }
            });

        }catch (Exception e){
        }
    }

    /**
     * Shows the advanced rows for modo 1 and hides them for any other value, and switches the
     * toggle label to match.
     */
    private void setLayoutComplete(int modo) {

        if( modo == 1){

            txtAdvanced.setText( getString( R.string.lbl_simple ));
            findViewById(R.id.lytPassenger).setVisibility(View.VISIBLE);
            findViewById(R.id.lytCellphone).setVisibility(View.VISIBLE);
            findViewById(R.id.lytNeighborhoodCity).setVisibility(View.VISIBLE);

        }else{

            txtAdvanced.setText( getString( R.string.lbl_advanced ));
            findViewById(R.id.lytPassenger).setVisibility(View.GONE);
            findViewById(R.id.lytCellphone).setVisibility(View.GONE);
            findViewById(R.id.lytNeighborhoodCity).setVisibility(View.GONE);

        }

    }

    /**
     * Posts the change to the top bar's UI queue, because AniMenu calls it from a Timer thread
     * where views must not be touched.
     */
    private void setVisibleMenu(final int visible) {

        lytTopBar.post(new Runnable() {
            public void run() {

                lytTopBar.setVisibility(visible);

            }
        });

    }

    /**
     * Routes the shared dialog's callbacks by the code passed to setPositiveButton1 or
     * setPositiveButton2: 1 confirms the request, 2 closes after a scheduled request, 3 handles a
     * missing street number, and 4 handles the PayPal signup prompt.
     */
    private void dialogListeners(){
        loadingDialog.addListener(new IneDialog() {

            @Override
            public void onDismiss(int value, Object result) {

                // A dismissed dialog closes the screen with the dialog's value; closeActivity
                // reports 0 as success and anything else as cancelled.
                closeActivity( value );

            }

            @Override
            public void onButton1(int code, Object value) {

                // Every button first closes the dialog; a case may then open it again with a new
                // prompt.
                loadingDialog.dismiss();

                switch ( code ) {

                    case 1: /* Confirmar */

                        // Code 1 is the yes button of the confirmation. It copies the form into a
                        // ClsDispatch and sends it through dispatchControl.
                        ClsDispatch dis = new ClsDispatch();
                        // The payment tag holds the chosen ClsFormaPGTO; its numeric code becomes
                        // the letter code sent to the service, e.g. code 8 gives "R".
                        String formaPgto = getCodeFormaPGTO( ((ClsFormaPGTO) txtFormaPGTO.getTag()).getCode() );

                        dis.setPassenger( txtPassenger.getText().toString() );
                        dis.setAddress( txtAddress.getText().toString() );
                        dis.setAddressNumber( txtNumber.getText().toString() );

                        dis.setComplement( txtComplement.getText().toString() );
                        dis.setNeighborhood( txtNeighborhood.getText().toString() );
                        dis.setCity( txtCity.getText().toString() );
                        dis.setState( address.getState().toString() );
                        dis.setReference( txtReference.getText().toString() );

                        dis.setPhone1( null );
                        dis.setPhone2( null );

                        // Sends digits only, e.g. "(12) 345-678" becomes "12345678".
                        dis.setCellphone(  txtCellphone.getText().toString().trim().replace( "(", "" ).replace( ")", "" ).replace( "-", "" ).replace( " ", "" ) );

                        // When the code_business string resource equals B5 the destination comes
                        // from the picker field, otherwise from the free-text field; the same test
                        // chooses the visible field in restoreActivity.
                        if( App.getContext().getString(R.string.code_business).toUpperCase().equals("B5") ) dis.setDestination( txtDestinationCustom.getText().toString() );
                        else dis.setDestination( txtDestination.getText().toString() );

                        dis.setCodClienteVoucher( null );
                        dis.setPayment( formaPgto );
                        dis.setcC( null );
                        dis.setRegistration( null );

                        // The schedule field holds the word for immediate in one of three
                        // languages when no time was chosen. In that case the expected time and
                        // the request time are both the current moment.
                        if( txtScheduled.getText().toString().trim().equals( "IMEDIATO" ) || txtScheduled.getText().toString().trim().equals( "IMMEDIATE" ) || txtScheduled.getText().toString().trim().equals( "INMEDIATO" ) ) {

                            Date date = new Date();
                            dis.setDatePrev( ClsUtil.convertDateTimeToString(date, "dd/MM/yyyy HH:mm:ss" ) );
                            dis.setqTRSolic( ClsUtil.convertDateTimeToString(date, "dd/MM/yyyy HH:mm:ss" ) );

                        }else{
                            // A picked time is stored without seconds, so ":00" is appended to
                            // match the dd/MM/yyyy HH:mm:ss pattern used for the request time.
                            dis.setDatePrev( txtScheduled.getText().toString() + ":00" );
                            dis.setqTRSolic( ClsUtil.dateTime( "dd/MM/yyyy HH:mm:ss" ) );
                        }

                        // Coordinates are cut by ClsUtil.limitedNumber with 6, and the dot in
                        // their string form becomes a comma.
                        dis.setLat( String.valueOf( ClsUtil.limitedNumber(address.getLat(), 6) ).replace( ".", "," ) );
                        dis.setLng( String.valueOf( ClsUtil.limitedNumber(address.getLng(), 6)).replace( ".", "," ) );

                        dis.setCodCoop( null );
                        // The business code field goes into the company id; it is empty unless a
                        // voucher-type payment showed that row.
                        dis.setCompanyID( txtCode.getText().toString() );
                        dis.setToken( App.getAppStatus().getCrypto().getTokenSalt() );

                        // Only e-ticket ("E") and e-voucher ("R") carry a password and voucher
                        // number; every other payment sends null for both.
                        if( formaPgto.equals( "E" ) ) dis.setPassword( txtPasswordETicket.getText().toString() );
                        else if( formaPgto.equals( "R" ) ) dis.setPassword( txtPasswordEVoucher.getText().toString() );
                        else dis.setPassword( null );

                        // Dots and dashes are removed from the e-voucher number before sending;
                        // the e-ticket number is sent as typed.
                        if( formaPgto.equals( "E" ) ) dis.setVoucher( txtETicket.getText().toString() );
                        else if( formaPgto.equals( "R" ) ) dis.setVoucher( txtEVoucher.getText().toString().replace(".", "").replace("-", "") );
                        else dis.setVoucher( null );

                        dis.setPromotionalCode( txtPromotionalCode.getText().toString().trim() );

                        dispatchControl( dis );

                        break;

                    case 3: /* Solicitar somente a correção */

                        // Code 3 first button (labelled no): the user did not confirm the missing
                        // number, so focus returns to the number field.
                        txtNumber.requestFocus();

                        break;

                    case 4: /* Cadastrar PayPal */

                        // Code 4 first button opens the PayPal signup page in a browser.
                        callRegisterPayPal();

                        break;
                }
            }

            @Override
            public void onButton2(int code, Object value) {

                // Second buttons also dismiss first. Codes without a case here, such as the no
                // answer of the confirmation (1), only close the dialog.
                loadingDialog.dismiss();

                switch ( code ) {

                    // Code 2 is the OK of the scheduled notice and closes the screen as
                    // successful.
                    case 2: /* Close activity */

                        closeActivity( 0 );

                        break;

                    // Code 3 second button accepts an address without a number and goes straight
                    // to the code 1 confirmation, without the checks that validateOperation would
                    // run after the number check.
                    case 3: /* Pedir a confirmação da solicitação */

                        loadingDialog.show( R.drawable.ic_notice, false, false );
                        loadingDialog.setText( getString( R.string.msg_solicitation_1 ) );
                        loadingDialog.setPositiveButton1(1, getString( R.string.lbl_yes ) );
                        loadingDialog.setPositiveButton2(1, getString( R.string.lbl_no ) );

                        break;
                }

            }

            @Override
            public void onScan(int value, Object result) {

            }

            @Override
            public void onActionCode(int value) {}

            @Override
            public void onDismiss(Object result, Object typeResp, Object typeAction, String messageController) {}

            @Override
            public void onCancel(int value) {}
        });
    }

    private void dispListeners(){
        // Only onGetTaxiPost and onGetBusinessName act on responses; the other dispatch callbacks
        // are left empty on this screen.
        ctrDisp.addListener(new IneDispatch() {

            @Override
            public void onGetInfoDispatch(TypeRespInfoDispatch typeRespInfoDispatch, String result) {}

            @Override
            public void onSetDispatchStatusRenew(TypeRespInfoDispatch typeRespInfoDispatch) {}

            @Override
            public void onGetVtrsPerimeter(TypeRespInfoDispatch typeRespInfoDispatch, List<ClsMarkerTaxi> makers) {}

            @Override
            public void onGetTaxiPost(String corridaId) {

                // A null id or "LIMIT_EXCEEDED" means no ride was created, and nothing happens
                // here in that case.
                if( corridaId != null && !corridaId.equals( "LIMIT_EXCEEDED" ) ){

                    // An immediate request moves on to the dispatch screen with the returned ride
                    // id; a scheduled one only shows a notice, whose OK closes this screen.
                    if( txtScheduled.getText().toString().equals( "IMEDIATO" ) || txtScheduled.getText().toString().trim().equals( "IMMEDIATE" ) || txtScheduled.getText().toString().trim().equals( "INMEDIATO" ) ) callActDispatch( corridaId );
                    else { showDialogScheduled(); }

                }

            }

            @Override
            public void onSetCancelDispatch( TypeRespInfoDispatch typeRespInfoDispatch) { }

            @Override
            public void onSetDispatchTripulado(TypeRespInfoDispatch typeRespInfoDispatch) {  }

            @Override
            public void onGetLastCorrida(TypeRespInfoDispatch typeRespInfoDispatch){  }

            @Override
            public void onGetInfoLastDispatch(TypeRespInfoDispatch typeRespInfoDispatch) { }

            @Override
            public void onSetRating(TypeRespInfoDispatch typeRespInfoDispatch, Object dispatch) {  }

            @Override
            public void onGetLstMessage(TypeRespInfoDispatch typeRespInfoDispatch, boolean messageNew) {  }

            @Override
            public void onGetBusinessName(TypeRespInfoDispatch typeRespInfoDispatch, String business) {

                // On success the progress bar gives way to the business name. Focus then moves to
                // the next input: the e-voucher number when e-voucher is chosen, or the txtFocus
                // view otherwise.
                if( typeRespInfoDispatch == TypeRespInfoDispatch.SUCCESS ){

                    txtCodeName.setVisibility(View.VISIBLE);
                    ((ProgressBar) findViewById(R.id.pbProgress)).setVisibility(View.GONE);

                    txtCodeName.setText( business );

                    if( txtFormaPGTO.getText().toString().toUpperCase(Locale.getDefault()).equals("E-VOUCHER") ) setScrollViewFinal(R.id.txtEVoucher);
                    else setScrollViewFinal(R.id.txtFocus);

                }

            }

            @Override
            public void onGetListBusinessName(TypeRespInfoDispatch typeRespInfoDispatch, Object cli) {}

            @Override
            public void onGetLastOS(TypeRespInfoDispatch typeRespInfoDispatch, String typeShowOS, String os) {}

            @Override
            public void onSetRemoveDispatch(TypeRespInfoDispatch typeRespInfoDispatch) {}


            @Override
            public void onDownloadPhotoDispatch(TypeRespInfoDispatch typeRespInfoDispatch) {

            }

            @Override
            public void onSetPayment(TypeRespInfoDispatch typeRespInfoDispatch, Object dispatch) { }
        });
    }

    /**
     * Persists the demo's do-not-show-again checkbox in both the in-memory config and saved
     * preferences, using the name of the demo as the key.
     */
    private void demoListeners(){

        /* Events */
        demo.addListener(new IneDialogDemo() {

            public void onClickLayout( String nameDemo ) {

                // Any tap on the demo layout marks it as seen, so it is not shown again after a
                // rotation.
                viewDemo = true;
            }

            @Override
            public void onClickCheck( String nameDemo, boolean value ) {

                // A checked box stores "1", which stops callDemo from showing the demo again;
                // unchecking stores "0".
                if( value ){
                    App.getAppStatus().getConf().setDemoSolicitation("1");
                    ctrConf.savePreferences( nameDemo, "1"  );
                }
                else{
                    App.getAppStatus().getConf().setDemoSolicitation("0");
                    ctrConf.savePreferences( nameDemo, "0" );
                }
            }
        });

    }

    /**
     * Sets the row background, or removes it when the resource id is 0. Only the OLD layout uses
     * the given text color; the newer layouts keep text black.
     */
    @SuppressLint("NewApi")
    private void customLayoutSelected( int layout, int editView, int colorBackground, int colorFont ){

        if( colorBackground == 0 ) findViewById( layout).setBackground(null);
        else findViewById( layout ).setBackgroundResource( colorBackground );

        if( typeScreen == TypeScreen.OLD ) ( (EditText) findViewById( editView ) ).setTextColor( getResources().getColor( colorFont ) );
        else ( (EditText) findViewById( editView ) ).setTextColor( getResources().getColor( R.color.black ) );

    }

    /**
     * Builds the dialog and the config controller, then either loads fresh data from the Intent or
     * rebuilds everything from the Bundle. It must run before dialogListeners and dispListeners,
     * which attach to the objects it creates.
     */
    private void restoreActivity(Bundle savedInstanceState) {

		/* Instanciar o dialog */
        loadingDialog = new ActDialog( ActSolicitation.this, this );

        /* Instanciar o controller */
        ctrConf = new CtrConfig( this );

        // An exception anywhere in this block is caught and ignored, so later steps, including the
        // destination field switch, are skipped.
        try {
			/* Carregar dados na criação do objeto */
            if( savedInstanceState == null ){

                /* Carregar os dados */
                loadData();

                /* Instanciar o controller */
                ctrDisp = new CtrDispatch( this );

                /* Chamar demonstração  */
                viewDemo = callDemo();

                /* Carregar os dados nos objetos */
                loadDataActivity();

            }else{

                // The saved app status replaces the global one only when there is none or the
                // saved copy has a larger restore time, so newer live state is never overwritten.
                ClsAppStatus appStatus = (ClsAppStatus) savedInstanceState.getSerializable( "appStatus" );
                if ( App.getAppStatus() == null || appStatus.getTimeRestore() > App.getAppStatus().getTimeRestore() ) App.setAppStatus( appStatus ) ;

				/* Restaurar o status do Dialog */
                restoreDialog( (ClsDialog) savedInstanceState.getSerializable( "dialogMain" ) );

				/* Recuperar o controller */
                ctrDisp = (CtrDispatch) savedInstanceState.getSerializable("ctrDisp" );
                // The controller comes back from the Bundle and is re-bound to this Activity
                // together with its own saved dialog state.
                ctrDisp.restoreClass( this , this, (ClsDialog) savedInstanceState.getSerializable( "dialog" ) );

				/* Carregar os dados */
                address = (ClsAddress) savedInstanceState.getSerializable( "address" );
                passenger = savedInstanceState.getString( "passenger" );
                cellphone = savedInstanceState.getString( "cellphone" );

				/* Forma de pagamento */
                ClsFormaPGTO pgto = (ClsFormaPGTO) savedInstanceState.getSerializable("payment");
                // A null payment (none chosen yet) leaves the field empty.
                if( pgto != null ){
                    txtFormaPGTO.setTag(pgto);
                    txtFormaPGTO.setText( pgto.getFormaPgto().toString() );

                    /* Layout */
                    layoutFormaPGTO( pgto.getCode(), false );
                }

                /* EVOuCHER */
                txtCode.setText( savedInstanceState.getString( "codeBusiness" ) );
                txtCodeName.setText( savedInstanceState.getString( "nameBusiness" ) );
                txtETicket.setText( savedInstanceState.getString( "eTicket" ) );
                txtPasswordETicket.setText( savedInstanceState.getString( "passwordETicket" ) );
                txtEVoucher.setText( savedInstanceState.getString( "eVoucher" ) );
                txtPasswordEVoucher.setText( savedInstanceState.getString( "passwordEVoucher" ) );

                /* Promotional code */
                txtPromotionalCode.setText( savedInstanceState.getString( "promotionalCode" ) );

                // A saved business name means the lookup had finished, so the code row gets its
                // normal style and the name row is shown again.
                if( !savedInstanceState.getString( "nameBusiness" ).equals( "" ) ){
                    customLayoutSelected(R.id.lytCode, R.id.txtCode, R.drawable.mol_middle_cornes, R.color.gray_dark);
                    lytCodeName.setVisibility(View.VISIBLE);
                }

                // Focus may be restored onto the number field without a focus event, so its
                // selected style is applied here by hand.
                if( txtNumber.isFocused() ) customLayoutSelected(R.id.lytNumber, R.id.txtNumber, R.drawable.mol_middle_cornes_select, R.color.black);

                // modoLayout is saved only for the FULL layout, so it is read back only there.
                if( typeScreen == TypeScreen.FULL ){
                    modoLayout = savedInstanceState.getInt("modoLayout");
                    setLayoutComplete( modoLayout );
                }

                viewDemo = savedInstanceState.getBoolean("viewDemo");

				/* Iniciar a animação */
                AniMenu( 2000 );

                // Shows the demo again only if it was not seen before the Activity was recreated.
                if( !viewDemo ) callDemo();

            }

            // With code_business equal to B5, the free-text destination is hidden and the picker
            // field shown, on both fresh and restored screens.
            if( App.getContext().getString(R.string.code_business).toUpperCase().equals("B5") ){
                txtDestination.setVisibility( View.GONE );
                txtDestinationCustom.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
        }

    }

    /**
     * Returns false and shows the demo when the stored demo setting is "0"; returns true without
     * showing anything for any other value.
     */
    private boolean callDemo() {

        boolean result = false;

        if( App.getAppStatus().getConf().getDemoSolicitation().equals( "0" ) ) {

            demo = new ActDialogDemo( this, R.layout.lyt_demo_solicitation,"demoSolicitation" );
            demoListeners();
            demo.show();

        }else result = true;

        return result;

    }

    /**
     * Returns payment display names in sorted order. ClsFormaPGTO serves as its own comparator,
     * and the client's list is sorted in place.
     */
    public static String[] getFormaPGTO() {

        int i = 0;

		/* Ordernar os elementos */
        List<ClsFormaPGTO> lstPgto = App.getAppStatus().getCli().getFormaPGTO();
        Collections.sort(lstPgto, new ClsFormaPGTO() );

        // The array is sized from the sorted list; the loop then fills it from the same getter,
        // which returns that list already sorted.
        String[] names = new String[lstPgto.size()];

        for (ClsFormaPGTO value : App.getAppStatus().getCli().getFormaPGTO()) {
            names[i] = value.getFormaPgto().toString();
            i++;
        }

        return names;
    }

    /**
     * Sorts the client's payment list the same way and returns it inside a new ArrayList for the
     * menu adapter.
     */
    public static ArrayList<ClsFormaPGTO> getFormaPGTO2() {

		/* Ordernar os elementos */
        List<ClsFormaPGTO> lstPgto = App.getAppStatus().getCli().getFormaPGTO();
        Collections.sort( lstPgto, new ClsFormaPGTO() );

        return new ArrayList<>( lstPgto );
    }

    /**
     * Restores the dialog only if it was visible: one that was closing is dismissed, any other is
     * rebuilt with its saved icon, progress and cancel flags.
     */
    private void restoreDialog( ClsDialog stateDialog) {

        if( stateDialog != null && stateDialog.isVisible()){

            if( stateDialog.getStatusDialog() == ClsDialog.TypeStatusDialog.CLOSING ) loadingDialog.dismiss();
            else{

                // A new ActDialog replaces the one built in restoreActivity; listeners are added
                // after this by dialogListeners, so they reach the new instance.
                loadingDialog = new ActDialog(this, this );
                loadingDialog.show( stateDialog.getIco(), stateDialog.isVisibleProgress(), stateDialog.isAtiveCancel() );
                loadingDialog.setDlg( stateDialog );

            }
        }
    }

    /**
     * Each key written here is read back in restoreActivity under the same name, so a change to
     * one side must be matched on the other.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

		/* Salvar o status do aplicativo */
        outState.putSerializable("appStatus", App.getAppStatus() );

		/* Salvar o status do dialog */
        outState.putSerializable("dialogMain", loadingDialog.getDlg() );

		/* Controller da classe dispatch */
        outState.putSerializable("dialog", ctrDisp.getStateBoxDialog() );
        // The controller is stored whole, and its dialog state under "dialog", so restoreClass can
        // re-bind it after recreation.
        outState.putSerializable("ctrDisp", ctrDisp );

        /* Dados para serem salvos */
        outState.putSerializable("address", address );
        outState.putString("passenger", passenger );
        outState.putString("cellphone", cellphone );

        /* Forma de pagamento */
        outState.putSerializable("payment", (ClsFormaPGTO) txtFormaPGTO.getTag());

        /* EVOCHER */
        outState.putString("codeBusiness", txtCode.getText().toString() );
        outState.putString("nameBusiness", txtCodeName.getText().toString() );
        outState.putString("eTicket", txtETicket.getText().toString() );
        outState.putString("passwordETicket", txtPasswordETicket.getText().toString() );
        outState.putString("eVoucher", txtEVoucher.getText().toString() );
        outState.putString("passwordEVoucher", txtPasswordEVoucher.getText().toString() );

        /* Promotional code */
        outState.putString("promotionalCode", txtPromotionalCode.getText().toString() );

        /* Tipo de exibição */
        if( typeScreen == TypeScreen.FULL ){
            // Stored only for the FULL layout, matching the read in restoreActivity.
            outState.putInt( "modoLayout", modoLayout );
        }

        outState.putBoolean("viewDemo", viewDemo);

    }

    /**
     * Schedules a single check after the given delay. A new call cancels the pending timer, so a
     * burst of size changes leads to one check, the last.
     */
    private void AniMenu(long time) {

        if (timerAniMenu != null) timerAniMenu.cancel();
        timerAniMenu = new Timer();
        timerAniMenu.schedule(new TimerTask() {
            @Override
            public void run() {

                // Runs on the Timer thread and records when the scroll view was last handled,
                // before the visibility change is posted to the UI.
                svSolicitation.setTimeLastModification( System.currentTimeMillis() );

                // The top bar shows only while the scroll view is taller than 200 pixels, e.g. 150
                // hides it and 800 shows it.
                if (svSolicitation.getHeight() > 200) setVisibleMenu( View.VISIBLE );
                else setVisibleMenu( View.GONE );

            }
        }, time);
    }

    /**
     * Fills the form from the address and Intent values on first creation, then hands off to
     * directControl for focus.
     */
    private void loadDataActivity() {

        /* Carregar os dados nos objetos */
        txtAddress.setText( address.getAddress() );
        txtNumber.setText( address.getNumber() );
        txtComplement.setText( address.getComplement() );
        txtNeighborhood.setText( address.getNeighborhood() );
        txtCity.setText( address.getCity() );
        // The address's passenger name wins; an empty one falls back to the passenger extra from
        // the Intent.
        txtPassenger.setText( address.getPassenger().equals("") ? passenger : address.getPassenger() );
        txtCellphone.setText( cellphone );

        // When the client does not require a payment choice, it defaults to the first type, code
        // 0, which getCodeFormaPGTO sends as "D".
        if( !App.getAppStatus().getCli().isObrigarFormaPGTO() ){
            txtFormaPGTO.setTag( new ClsFormaPGTO(0, 0, ClsFormaPGTO.TypeFormaPgto.DINHEIRO ));
            txtFormaPGTO.setText( ClsFormaPGTO.namesTypeFormaPGTO[0] );
        }

        if( App.getContext().getString(R.string.code_business).toUpperCase().equals("B5") ) txtDestinationCustom.setText( address.getDestination() );
        else txtDestination.setText( address.getDestination() );

        txtReference.setText( address.getReference() );

        /* Controlar o direcionamento */
        directControl();

    }

    /**
     * Runs before setContentView because typeScreen decides which layout file is inflated.
     */
    private void loadDataScreen() {

		/*Recuperar os dados passados */
        Intent intent = getIntent();
        this.typeScreen = (TypeScreen) intent.getExtras().getSerializable("typeScreen");
    }

    /**
     * Reads the address, passenger and phone extras; used only on first creation, since a restore
     * takes them from the Bundle.
     */
    private void loadData() {

		/*Recuperar os dados passados */
        Intent intent = getIntent();
        // With the client's isNumeroNull flag set, the street number is cleared, so directControl
        // focuses the number field for the user to enter it.
        this.address = (ClsAddress) intent.getExtras().getSerializable("obj");

		/* parâmetro para controla o campo numero */
        if( this.address != null && App.getAppStatus().getCli().isNumeroNull() ) this.address.setNumber("");

        this.passenger = intent.getExtras().getString("passenger");
        this.cellphone = intent.getExtras().getString("cellphone");

    }

    /**
     * Starts the business-name lookup on the UI thread; the result comes back in
     * onGetBusinessName.
     */
    private void getBusinessNameControl( final String code ) {

        runOnUiThread(new Runnable() {
            public void run() {

                /* Chamar o servico que busca o nome da cooperativa */
                ctrDisp.getBusinessName(0, code, false);

            }
        });

    }

    /**
     * Scrolls to the bottom of the form after one second, then focuses the given EditText with the
     * keyboard hidden.
     */
    private void setScrollViewFinal(final int idView) {

        final Timer timerScrollView = new Timer();
        // A new Timer is created on each call, fires once after 1000 ms and then ends its thread.
        // The scroll, focus and keyboard calls are posted back to the UI thread because TimerTask
        // runs on a background thread.
        timerScrollView.schedule( new TimerTask() {

            public void run() {

                svSolicitation.post( new Runnable() {
                    public void run() {

                        svSolicitation.fullScroll( View.FOCUS_DOWN );
                        ((EditText) (ActSolicitation.this).findViewById( idView) ).requestFocus();
                        ClsUtil.hideKeyboard(ActSolicitation.this, ((EditText) ActSolicitation.this.findViewById( idView )));

                    }
                });
                timerScrollView.cancel();
            }
        }, 1000 );
    }

    /**
     * Maps the numeric payment code to the string code the service expects, e.g. 4 gives "E" and 9
     * gives "VA". A code with no branch, such as 13, gives an empty string.
     */
    @SuppressLint("DefaultLocale")
    private String getCodeFormaPGTO(int formaPGTO) {

        String result = "";

        /* Código da forma de pagamento enviado ao serviço */
        if (formaPGTO == 0)  result = "D";
        else if (formaPGTO == 3)  result = "V";
        else if (formaPGTO == 2) result = "M";
        else if (formaPGTO == 1) result = "I";
        else if (formaPGTO == 4) result = "E";
        else if (formaPGTO == 5) result = "W";
        else if (formaPGTO == 6) result = "A";
        else if (formaPGTO == 7) result = "X";
        else if (formaPGTO == 8) result = "R";
        else if (formaPGTO == 9) result = "VA";
        else if (formaPGTO == 10) result = "CH";
        else if (formaPGTO == 11) result = "11";
        else if (formaPGTO == 12) result = "PP";

        return result;

    }

    /**
     * Puts the cursor at the end of each filled field, then focuses the first field that still
     * needs input, in priority order: number, complement, neighborhood, destination.
     */
    private void directControl() {

        /* Posicionar o cursor no final do texto */
        txtAddress.setSelection( txtAddress.length() );
        txtNumber.setSelection( txtNumber.length() );
        txtComplement.setSelection( txtComplement.length() );
        txtNeighborhood.setSelection( txtNeighborhood.length() );
        txtCity.setSelection( txtCity.length() );
        txtPassenger.setSelection( txtPassenger.length() );
        txtCellphone.setSelection( txtCellphone.length() );
        // The free-text destination is skipped for B5 because it is hidden there.
        if( !App.getContext().getString(R.string.code_business).toUpperCase().equals("B5") ) txtDestination.setSelection( txtDestination.length() );
        txtReference.setSelection( txtReference.length() );

        /** Foco: número **/
        if( txtNumber.getText().toString().equals( "" ) ){
            // An empty number gets focus, a numeric keyboard and the selected style by hand, since
            // requestFocus during setup may not fire its focus listener.
            txtNumber.setRawInputType( InputType.TYPE_CLASS_NUMBER );
            ClsUtil.showKeyboard(this, txtNumber);
            txtNumber.requestFocus();
            customLayoutSelected(R.id.lytNumber, R.id.txtNumber, R.drawable.mol_middle_cornes_select, R.color.black);
        }
        else if( txtNumber.getText().toString().contains( "-" ) ){
            // A number containing "-" is treated as not final: all of it is selected, so the first
            // key typed replaces it.
            txtNumber.selectAll();
            txtNumber.setRawInputType( InputType.TYPE_CLASS_NUMBER );
            ClsUtil.showKeyboard(this, txtNumber);
            txtNumber.requestFocus();
            customLayoutSelected(R.id.lytNumber, R.id.txtNumber, R.drawable.mol_middle_cornes_select, R.color.black);
        }
        /** Foco: complemento **/
        else if( txtComplement.getText().toString().equals( "" ) ){
            txtComplement.requestFocus();
            ClsUtil.showKeyboard(this, txtComplement);
        }
        /** Foco: bairro **/
        else if( txtNeighborhood.getText().toString().equals( "" ) ){
            txtNeighborhood.requestFocus();
            ClsUtil.showKeyboard(this, txtNeighborhood);
        }
        /** Foco: destino **/
        else if( !App.getContext().getString(R.string.code_business).toUpperCase().equals("B5") && txtDestination.getText().toString().equals( "" ) ){
            txtDestination.requestFocus();
            ClsUtil.showKeyboard(this, txtDestination);
        }

        /* Ativar o timer Menu */
        AniMenu( 2000 );


    }

    /**
     * Opens the ride tracking screen with the new ride id and zero coordinates, then closes this
     * screen as successful.
     */
    private void callActDispatch( String corridaId ) {

        /* Definir os Intent */
        Intent intent = new Intent(this, ActDispatch.class);
        intent.putExtra("corridaId", corridaId);
        intent.putExtra("latitude", 0);
        intent.putExtra("longitude", 0);

        /* Chamar a activity */
        startActivityForResult(intent, 310);

        /* Fechar a activity atual */
        closeActivity( 0 );

    }

    /**
     * Opens the PayPal signup page in the browser; the second button of the code 4 dialog leads
     * here.
     */
    private void callRegisterPayPal() {

        Intent intent = new Intent (Intent.ACTION_VIEW , Uri.parse( "https://www.paypal.com/signup/account?country.x=BR&locale.x=pt_BR" ) );
        startActivity( intent );

    }

    /**
     * Posts the request to the UI thread; the result arrives in onGetTaxiPost.
     */
    private void dispatchControl( final ClsDispatch dip) {

        runOnUiThread(new Runnable() {
            public void run() {

                /* Chamar o serviço dispatch */
                ctrDisp.getTaxiPost(0, dip, true);

            }
        });

    }

    /**
     * Shows the sorted payment types as a list. A choice sets the field text, keeps the object in
     * the tag for the confirm step and updates the dependent rows.
     */
    @SuppressLint("DefaultLocale")
    private void menuFormaPGTO() {

        /* Ocultar o teclado */
        ClsUtil.hideKeyboard( ActSolicitation.this, txtFormaPGTO);

        /* Menu */
        AlertDialog.Builder builder = new AlertDialog.Builder(ActSolicitation.this);
        final ListAdapter adapter = new AdpMenuPGTO(this, getFormaPGTO2());
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                ClsFormaPGTO value = (ClsFormaPGTO) adapter.getItem(which);

                txtFormaPGTO.setText( value.getFormaPgto().toString() );
                // The tag, not the text, is what the confirm step reads to get the payment code.
                txtFormaPGTO.setTag( value );

                /* Layout  */
                layoutFormaPGTO( value.getCode(), true );

            }
        });

        alert = builder.create();
        alert.show();

    }

    /**
     * Offers two fixed destination names. Choosing one fills the field and opens the payment menu
     * as the next step.
     */
    private void menuDestination() {

        /* Ocultar o teclado */
        ClsUtil.hideKeyboard( ActSolicitation.this, txtDestinationCustom);

        /* Menu */
        AlertDialog.Builder builder = new AlertDialog.Builder(ActSolicitation.this);
        // The names are fixed strings, so the destination list is the same on every call.
        final ListAdapter adapter = new AdpMenu(this, new String[]{ "Aeroporto Confins", "Aeroporto Pampulha"});
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                String value = (String) adapter.getItem(which);

                txtDestinationCustom.setText( value );

                /* Call forma PGTO */
                menuFormaPGTO();

            }
        });

        alert = builder.create();
        alert.show();

    }

    /**
     * Shows only the input rows the chosen payment needs and clears the fields of the hidden ones.
     * With setFocusCode true the first new field gets focus and the keyboard; restores pass false.
     */
    private void layoutFormaPGTO( int value, boolean setFocusCode ) {

        /* Formas com código da empresa: 3, 9 e 6 */
        if( value == 3 || value == 9 || value == 6 ){

            /* Eticket */
            findViewById(R.id.lytETicket).setVisibility(View.GONE);
            findViewById(R.id.lytPasswordETicket).setVisibility(View.GONE);
            txtETicket.setText( "" );
            txtPasswordETicket.setText( "" );

            /* E-Voucher */
            findViewById(R.id.lytEVoucher).setVisibility(View.GONE);
            findViewById(R.id.lytPasswordEVoucher).setVisibility(View.GONE);
            txtEVoucher.setText( "" );
            txtPasswordEVoucher.setText( "" );

            if( typeScreen == TypeScreen.BASIC ) customLayoutSelected(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_middle_cornes, R.color.gray_dark);
            else customLayoutSelected(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_top_cornes, R.color.gray_dark);

            // Codes 3, 9 and 6 need only the business code row, e.g. switching from e-ticket (4)
            // to 3 hides and clears the e-ticket rows.
            lytCode.setVisibility(View.VISIBLE);
            if( setFocusCode ) {

                txtCode.requestFocus();
                ClsUtil.showKeyboard(ActSolicitation.this, txtCode);

            }

        }else if (value == 8) {

            /* Code */
            txtCode.setText( "" );
            // Code 8 (e-voucher) clears any earlier business code and shows the code row together
            // with the voucher number and password rows.
            txtCodeName.setText( "" );

            /* Eticket */
            findViewById(R.id.lytETicket).setVisibility(View.GONE);
            findViewById(R.id.lytPasswordETicket).setVisibility(View.GONE);
            txtETicket.setText( "" );
            txtPasswordETicket.setText( "" );

            if( typeScreen == TypeScreen.BASIC ) customLayoutSelected(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_middle_cornes, R.color.gray_dark);
            else customLayoutSelected(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_top_cornes, R.color.gray_dark);

            lytCode.setVisibility(View.VISIBLE);
            findViewById(R.id.lytEVoucher).setVisibility(View.VISIBLE);
            findViewById(R.id.lytPasswordEVoucher).setVisibility(View.VISIBLE);

            /* lytCode */
            customLayoutSelected(R.id.lytCode, R.id.txtCode, R.drawable.mol_middle_cornes, R.color.gray_dark);
            // With the voucher rows below it, the name row also takes the middle-corner shape.
            findViewById(R.id.lytCodeName).setBackgroundResource(R.drawable.mol_middle_cornes);
            
            if( setFocusCode ) {

                txtCode.requestFocus();
                ClsUtil.showKeyboard(ActSolicitation.this, txtCode);

            }

        }else if (value == 4) {

            /* Code */
            txtCode.setText( "" );
            txtCodeName.setText( "" );

            /* Evoucher */
            findViewById(R.id.lytEVoucher).setVisibility(View.GONE);
            findViewById(R.id.lytPasswordEVoucher).setVisibility(View.GONE);
            txtEVoucher.setText( "" );
            txtPasswordEVoucher.setText( "" );

            if( typeScreen == TypeScreen.BASIC ) customLayoutSelected(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_middle_cornes, R.color.gray_dark);
            else customLayoutSelected(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_top_cornes, R.color.gray_dark);

            // Code 4 (e-ticket) uses its own number and password rows and hides the business code
            // and name rows.
            lytCode.setVisibility(View.GONE);
            lytCodeName.setVisibility(View.GONE);

            findViewById(R.id.lytETicket).setVisibility(View.VISIBLE);
            findViewById(R.id.lytPasswordETicket).setVisibility(View.VISIBLE);

            if( setFocusCode ) {

                txtETicket.requestFocus();
                ClsUtil.showKeyboard(ActSolicitation.this, txtETicket);

            }

        }else{

            // Any other code needs no extra input; the payment row becomes the last row of its
            // group and every dependent row is hidden.
            if( typeScreen == TypeScreen.BASIC ) customLayoutSelected(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_middle_cornes, R.color.gray_dark);
            else customLayoutSelected(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_login, R.color.gray_dark);

            /* Code */
            lytCode.setVisibility(View.GONE);
            lytCodeName.setVisibility(View.GONE);

            /* Eticket */
            findViewById(R.id.lytETicket).setVisibility(View.GONE);
            findViewById(R.id.lytPasswordETicket).setVisibility(View.GONE);

            /* Evoucher */
            findViewById(R.id.lytEVoucher).setVisibility(View.GONE);
            findViewById(R.id.lytPasswordEVoucher).setVisibility(View.GONE);

            // Clears every dependent field, so values from an earlier voucher choice are not sent
            // with this payment.
            txtCode.setText( "" );
            txtCodeName.setText( "" );
            txtETicket.setText( "" );
            txtPasswordETicket.setText( "" );
            txtEVoucher.setText( "" );
            txtPasswordEVoucher.setText( "" );

            // Paypal
            if( App.getAppStatus().getCli().getViewUserPayPal() == 0 && value == 12 ) showDialogRegisterPayPal();

        }
    }

    /**
     * Opens the yes/no confirmation only when validateOperation passes; its yes button (code 1)
     * sends the request.
     */
    private void callSolicitation() {

        if( validateOperation() ){

            loadingDialog.show( R.drawable.ic_notice, false, false );
            loadingDialog.setText( getString( R.string.msg_solicitation_1 ) );
            loadingDialog.setPositiveButton1(1, getString( R.string.lbl_yes ) );
            loadingDialog.setPositiveButton2(1, getString( R.string.lbl_no ) );

        }

    }

    private void showDialogRegisterPayPal() {

        loadingDialog.show( R.drawable.ic_notice, false, false );
        loadingDialog.setText( getString( R.string.msg_register_paypal ));
        // Code 4 buttons: the first opens the signup page, the second only dismisses.
        loadingDialog.setPositiveButton1(4, getString( R.string.lbl_come_on ) );
        loadingDialog.setPositiveButton2(4, getString( R.string.lbl_have_joined ) );

    }

    /**
     * Checks fields in a fixed order and stops at the first problem, showing a timed alert and
     * focusing the field. Returns true only when no check fails; the missing-number question also
     * returns false and carries on through its own dialog.
     */
    private boolean validateOperation() {

        boolean valid = false;

        // A "-" in the number marks it as not final and fails the same way as a missing number.
        if( txtNumber.getText().toString().contains( "-" ) ){
            loadingDialog.show( R.drawable.ic_alert, false, false );
            loadingDialog.dismissTime( getString( R.string.msg_solicitation_2 ), -1, 3000, null);
            txtNumber.requestFocus();
        }
        else if( txtNumber.getText().toString().trim().length() == 0 ){

            // An empty number is refused outright if the complement is also empty. With a
            // complement, the user is asked through the code 3 dialog whether to go ahead.
            if( txtComplement.getText().toString().trim().length() == 0 ){

                loadingDialog.show( R.drawable.ic_alert, false, false );
                loadingDialog.dismissTime( getString( R.string.msg_solicitation_2 ), -1, 3000, null);
                txtNumber.requestFocus();

            }else{

                loadingDialog.show( R.drawable.ic_notice, false, false );
                loadingDialog.setText( getString( R.string.msg_solicitation_13 ) );
                loadingDialog.setPositiveButton1( 3, getString( R.string.lbl_no ) );
                loadingDialog.setPositiveButton2( 3, getString( R.string.lbl_yes ) );

            }

        } else if( txtNeighborhood.getText().toString().equals( "" ) ) {

            loadingDialog.show( R.drawable.ic_alert, false, false );
            loadingDialog.dismissTime( getString( R.string.msg_solicitation_9 ), -1, 3000, null);

            // Errors in rows hidden by the simple layout switch to the advanced layout first, so
            // the focused field is visible.
            if( modoLayout == 0 ){

                modoLayout = 1;
                setLayoutComplete( modoLayout );

            }

            txtNeighborhood.requestFocus();

        } else if( txtNeighborhood.getText().toString().trim().length() < 3 ) {

            loadingDialog.show( R.drawable.ic_alert, false, false );
            loadingDialog.dismissTime( getString( R.string.msg_solicitation_8 ), -1, 3000, null);

            if( modoLayout == 0 ){

                modoLayout = 1;
                setLayoutComplete( modoLayout );

            }

            txtNeighborhood.requestFocus();

        } else if( ClsUtil.checkTextRepeated( txtNeighborhood.getText().toString().trim() ) == false ) {

            // checkTextRepeated returning false fails with the same message as a name shorter than
            // 3 characters.
            loadingDialog.show( R.drawable.ic_alert, false, false );
            loadingDialog.dismissTime( getString( R.string.msg_solicitation_8 ), -1, 3000, null);

            if( modoLayout == 0 ){

                modoLayout = 1;
                setLayoutComplete( modoLayout );

            }

            txtNeighborhood.requestFocus();

        }else if( txtPassenger.getText().toString().trim().equals( "" ) ){

            loadingDialog.show( R.drawable.ic_alert, false, false );
            loadingDialog.dismissTime( getString( R.string.msg_solicitation_14 ), -1, 3000, null);

            if( modoLayout == 0 ){

                modoLayout = 1;
                setLayoutComplete( modoLayout );

            }

            txtPassenger.requestFocus();

        } else if( txtCellphone.getText().toString().trim().replace( "(", "" ).replace( ")", "" ).replace( "-", "" ).replace( " ", "" ).equals( "" )
                || txtCellphone.getText().toString().trim().replace( "(", "" ).replace( ")", "" ).replace( "-", "" ).replace( " ", "" ).length() < 8 ) {

            // Counts digits only, after removing the separators added by the phone watcher, e.g.
            // "(12) 345-67" leaves 7 digits and fails, while 8 or more pass.
            loadingDialog.show( R.drawable.ic_alert, false, false );
            loadingDialog.dismissTime( getString( R.string.msg_solicitation_3 ), -1, 3000, null);

            if( modoLayout == 0 ){

                modoLayout = 1;
                setLayoutComplete( modoLayout );

            }

            txtCellphone.requestFocus();

        }else{

            /* Destination */
            if( App.getAppStatus().getCli().isObrigarDestino() ){

                // The destination is checked only when the client requires it: free text needs at
                // least 3 characters passing checkTextRepeated, and the B5 picker only needs a
                // choice.
                if( !App.getContext().getString(R.string.code_business).toUpperCase().equals("B5") ){

                    if( txtDestination.getText().toString().equals("" ) ) {

                        loadingDialog.show( R.drawable.ic_alert, false, false );
                        loadingDialog.dismissTime( getString( R.string.msg_solicitation_4 ), -1, 3000, null);
                        txtDestination.requestFocus();
                        return valid;

                    } else if( txtDestination.getText().toString().trim().length() < 3 ) {

                        loadingDialog.show( R.drawable.ic_alert, false, false );
                        loadingDialog.dismissTime( getString( R.string.msg_solicitation_6 ), -1, 3000, null);
                        txtDestination.requestFocus();
                        return valid;

                    } else if( ClsUtil.checkTextRepeated(txtDestination.getText().toString().trim()) == false ) {

                        loadingDialog.show( R.drawable.ic_alert, false, false );
                        loadingDialog.dismissTime( getString( R.string.msg_solicitation_6 ), -1, 3000, null);
                        txtDestination.requestFocus();
                        return valid;


                    }

                }else{

                    // For B5 an empty destination opens the picker directly, with the alert shown
                    // alongside it.
                    if( txtDestinationCustom.getText().toString().equals("" ) ) {

                        menuDestination();
                        loadingDialog.show(R.drawable.ic_alert, false, false);
                        loadingDialog.dismissTime(getString(R.string.msg_solicitation_6), -1, 3000, null);

                        return valid;
                    }

                }
            }

            // A missing payment opens the payment menu along with the alert.
            if( txtFormaPGTO.getText().toString().equals("") ) {

                menuFormaPGTO();

                loadingDialog.show( R.drawable.ic_alert, false, false );
                loadingDialog.dismissTime( getString( R.string.msg_solicitation_7 ), -1, 3000, null);


            }else if(( txtFormaPGTO.getText().toString().toUpperCase(Locale.getDefault()).equals("VOUCHER") ||
                    txtFormaPGTO.getText().toString().toUpperCase(Locale.getDefault()).equals("VOUCHER AVULSO") ||
                    txtFormaPGTO.getText().toString().toUpperCase(Locale.getDefault()).equals("COOPATAXI CARD")) &&
                    txtCode.getText().toString().trim().equals( "" )){

                // The payment checks compare the upper-cased display text, not the numeric code,
                // so they depend on the exact names shown in the menu.
                loadingDialog.show( R.drawable.ic_alert, false, false );
                loadingDialog.dismissTime( getString( R.string.msg_solicitation_10 ), -1, 3000, null);
                txtCode.requestFocus();

            }else if( txtFormaPGTO.getText().toString().toUpperCase(Locale.getDefault()).equals("E-VOUCHER") ){

                // E-voucher needs the business code, the voucher number and its password, checked
                // in that order.
                if( txtCode.getText().toString().trim().equals( "" ) ){

                    loadingDialog.show( R.drawable.ic_alert, false, false );
                    loadingDialog.dismissTime( getString( R.string.msg_solicitation_10 ), -1, 3000, null);
                    txtCode.requestFocus();

                }else if( txtEVoucher.getText().toString().trim().equals( "" ) ){

                    loadingDialog.show( R.drawable.ic_alert, false, false );
                    loadingDialog.dismissTime( getString( R.string.msg_solicitation_11 ), -1, 3000, null);
                    txtEVoucher.requestFocus();

                }else if( txtPasswordEVoucher.getText().toString().trim().equals( "" ) ){

                    loadingDialog.show( R.drawable.ic_alert, false, false );
                    loadingDialog.dismissTime( getString( R.string.msg_solicitation_12 ), -1, 3000, null);
                    txtPasswordEVoucher.requestFocus();

                }else valid = true;

            }else valid = true;
        }

        return valid;
    }

    /**
     * Shown after a scheduled request is accepted; its OK carries code 2, which closes the screen
     * as successful.
     */
    private void showDialogScheduled() {

        loadingDialog.show( R.drawable.ic_info, false, false );
        loadingDialog.setText( getString( R.string.msg_solicitation_5 ) );
        loadingDialog.setPositiveButton2(2, "OK" );

    }

    /**
     * Every exit path comes through here: pending controller commands are cancelled, the result is
     * set and the reverse slide animation plays.
     */
    private void closeActivity( int value ) {

        // Hides the keyboard through the free-text destination field, which is hidden for B5 and
        // therefore skipped there.
        if( !App.getContext().getString(R.string.code_business).toUpperCase().equals("B5") ) ClsUtil.hideKeyboard(ActSolicitation.this, txtDestination );

        /* Cancelar os comandos */
        ctrDisp.setCancelCommand( true );

        /* 0 indica sucesso; qualquer outro valor, cancelamento */
        if( value == 0 ) setResult( RESULT_OK );
        else setResult( RESULT_CANCELED );

        // setResult runs before finish so the caller receives the result code.
        finish();

        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    /**
     * Handles the business search (101) and the date-time picker (102); cancelled results leave
     * the form unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 101) {

            if (resultCode == RESULT_OK) {

                /* Cooperativa selecionada */
                ClsBusiness bus = (ClsBusiness) data.getExtras().getSerializable("business" );
                // The chosen business fills both code and name, so no lookup is needed and the
                // code row keeps its normal style.
                txtCode.setText( bus.getCode() );
                txtCodeName.setText( bus.getName() );
                customLayoutSelected(R.id.lytCode, R.id.txtCode, R.drawable.mol_middle_cornes, R.color.gray_dark);

                // Moves on to the txtFocus view after one second, as after a successful lookup.
                setScrollViewFinal(R.id.txtFocus);

            }

        } else if (requestCode == 102) {

            if (resultCode == RESULT_OK) {

                /* Definir a data no text */
                txtScheduled.setText( data.getExtras().getString("dateTime") );

            }

        }

    }

    /**
     * Passes the current schedule text so the picker can start from it; the chosen value returns
     * under the same "dateTime" key with request code 102.
     */
    private void callActDateTimePicker() {

        /* Definir os Intent */
        Intent intent = new Intent(this, ActDateTimePicker.class);
        intent.setFlags(android.R.id.background);
        intent.putExtra("dateTime", txtScheduled.getText().toString());

        /* Chamar a activity */
        startActivityForResult(intent, 102);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

        boolean handled = true;

        // Back closes the screen as cancelled and consumes the key; other keys keep their default
        // handling.
        if( keyCode == KeyEvent.KEYCODE_BACK ) closeActivity( 1 );
        else handled = super.onKeyDown( keyCode, keyEvent );

        return handled;
    }

    /**
     * Closes any open menu and prompt and stops the menu timer, so no dialog window or pending
     * timer outlives the Activity.
     */
    @Override
    protected void onDestroy() {

        if( alert != null ){

            if( alert.isShowing()) alert.dismiss();

        }

        if( loadingDialog != null ){

            // dismissForce is used so that the dialog closes as the Activity goes away.
            if( loadingDialog.isShowing()) loadingDialog.dismissForce();

        }

        if (timerAniMenu != null) timerAniMenu.cancel();

        super.onDestroy();

    }

}
