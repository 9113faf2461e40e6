/*
 * Scans QR codes with the camera, looks up the orders behind each scanned text and passes the
 * outcome to HomeActivity; it also offers a text search over a cached order list and a popup that
 * records audio and uploads it. Scanning runs one decode at a time: reLaunchBarcode arms
 * decodeSingle with callback, and barcodeResult shows the progress overlay, stores the text in
 * DataManager, beeps and asks Manager for matching orders. handleQRScanned then reports the first
 * order and may rearm the camera after a delay. The static cameraState flag, shared by every path
 * that pauses or rearms the camera, must be false before reLaunchBarcode will arm again. Search
 * runs separately: onCreateView loads the full list into original, and setOrderList filters that
 * cache into the adapter.
 */
package com.miralia.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.miralia.app.managers.APImanager;
import com.miralia.app.managers.DataManager;
import com.miralia.app.managers.IResponse;
import com.miralia.app.managers.Manager;
import com.miralia.app.managers.Usermanager;
import com.miralia.app.models.QRS;
import com.miralia.app.miralia.data.LiCoreDBmanager;

import java.util.ArrayList;
import java.util.List;

/**
 * A Fragment that is its own listener for view clicks, dialog buttons, keys, dialog dismissals and
 * focus changes, so each handler below tells its sources apart by view id, dialog identity or
 * button constant.
 */
public class QRCodeScannerActivity extends Fragment implements View.OnClickListener, DialogInterface.OnClickListener, View.OnKeyListener, Dialog.OnDismissListener, View.OnFocusChangeListener {
    /**
     * Request code sent with the microphone permission request in onCreate.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    /**
     * True while a single decode is armed by reLaunchBarcode; reLaunchBarcode leaves the camera
     * alone while it is true, so any path that wants to rearm clears it first. Being static, it is
     * shared by every instance of this class.
     */
    static boolean cameraState;
    /**
     * Cached result of the unfiltered load; filter searches this list, and setData copies from it
     * rather than handing it to the adapter.
     */
    ArrayList<QRS> original;
    ListView listView;
    public TextView timerTextView;
    public RelativeLayout qrCameraLayout;
    public CompoundBarcodeView barcodeView;
    public LinearLayout listViewLayout;
    public AlertDialog.Builder alertDialogBuilder;
    private BeepManager beepManager;
    private static String mFileName;
    /**
     * Written both by the QR lookup reply and by setData, so it holds either the latest scan's
     * orders or the list currently shown, whichever was written last.
     */
    ArrayList<QRS> ordersResults;
    OrderAdapter adapter;
    EditText editText;
    Dialog dialog;
    Dialog dialog_record;
    LinearLayout timer_layout;
    TickRippleBackground rippleBackground;
    View view;
    private String[] permissions;
    private View no_result_back_to_scanner;
    String search_string;
    private boolean flag_loading;
    private boolean isRecording;
    protected LinearLayout search_layout;
    private View back_btn_wrapper;
    VoiceRecorder voiceRecorder;

    /**
     * True until the search field first gains focus, when the full list is shown; showCameraView
     * sets it back to true.
     */
    boolean firstTouch  = true;
    /**
     * Uptime in milliseconds at which the current recording started; updateTimerThread measures
     * elapsed time from it.
     */
    private long startHTime = 0L;
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L;
    /**
     * Stays 0 in this class, so updatedTime equals the time elapsed since startHTime.
     */
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    /**
     * Appended in onCreate to the external cache directory path to form mFileName, the path the
     * recorder writes and the send button uploads.
     */
    private final String FILE_NAME = "audiorecord.3gp";
    /**
     * Set by onCreate to the fragment being created, so getInstance returns the live fragment once
     * one exists.
     */
    public static QRCodeScannerActivity qrCodeScannerActivity;

    /**
     * Sets defaults only; the recorder itself is created later in initDialogRecord.
     */
    public QRCodeScannerActivity() {
        isRecording = false;
        search_string = "";
        permissions = new String[]{
                Manifest.permission.RECORD_AUDIO
        };
        voiceRecorder = null;
    }

    /**
     * Returns the instance stored by onCreate, or creates a new one when none exists yet; a newly
     * created one has no views until it is attached and inflated.
     */
    public static QRCodeScannerActivity getInstance() {
        if (qrCodeScannerActivity == null) {
            qrCodeScannerActivity = new QRCodeScannerActivity();
        }
        return qrCodeScannerActivity;
    }

    /**
     * Passed to decodeSingle, so barcodeResult fires at most once per arming and every branch must
     * rearm or leave the camera stopped on purpose.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            Log.d("barcode","result!!!");
            Log.i("QRSCANNE","SCANNED QR");
            if (barcodeView != null) {
                // A null text, or text equal ignoring case to the last scanned text in
                // DataManager, only rearms after 333 ms, so a code held in front of the camera is
                // looked up once; for example "ABC" then "abc" sends one request.
                if(result.getText() != null && !result.getText().equalsIgnoreCase(DataManager.getInstance().getCurrentTiclie())) {
                    showDialog(true);
                    // Stored before the request goes out, so a repeat decode arriving while the
                    // reply is pending is also skipped.
                    DataManager.getInstance().setCurrentTicli(result.getText());
                    Log.i("QRSCANNE","SEND REQUEST");
                    beepManager.playBeepSound();
                    // The reply goes to the inner iresponse below, not to the fragment's search
                    // iresponse.
                    Manager.getInstance(getActivity()).findOrdersByQRCodeString(getActivity(), HomeActivity.current_event, result.getText(), iresponse);
                }else {
                    // if we got same result we will just relaunch again the barcode but after a short delay
                    relaunchBarcodeWithDelay(333);
                }
            }
        }
        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }

        // Reply handler for QR lookups; it overwrites ordersResults, the same field the search
        // list writes.
        IResponse iresponse = new IResponse() {
            @Override
            public void actionCompletedResponse(Response response) {
                ordersResults = response.ordersResults;
                Log.i("QRSCANNE","RECEIVED RESPONSE");
                handleQRScanned();
            }
        };
    };

    /**
     * Default one-second rearm, used when the exit dialog is cancelled.
     */
    public void relaunchBarcodeWithDelay(){
        relaunchBarcodeWithDelay(1000);
    }

    /**
     * Hides the progress overlay and decides by the first returned order only; the empty and
     * non-zero enter cases report without rearming, so the camera stays stopped after them.
     */
    private void handleQRScanned(){
        showDialog(false);
        if(ordersResults.size() > 0) {
            // When the first order's qid matches the current QR ignoring case and HomeActivity
            // does not allow rescans, scanning rearms after 333 ms and nothing is reported.
            if(DataManager.getInstance().getCurrentQr()!= null && DataManager.getInstance().getCurrentQr().qid.equalsIgnoreCase(ordersResults.get(0).qid )) {
                if(!HomeActivity.homeActivity.allowReScan || !DataManager.getInstance().getCurrentQr().qid.equalsIgnoreCase(ordersResults.get(0).qid)) {
                    relaunchBarcodeWithDelay(333);
                    return;
                }
            }

            // An enter value of 0 stores the order, reports it through onHitMade and rearms after
            // 900 ms; any other value stores it and reports it through onHitBurnedQRMade with no
            // rearm here.
            if(ordersResults.get(0).enter == 0){
                DataManager.getInstance().setCurrentQR(ordersResults.get(0));
                HomeActivity.homeActivity.onHitMade(ordersResults.get(0));
                relaunchBarcodeWithDelay(900);
                return;
            }else {
                DataManager.getInstance().setCurrentQR(ordersResults.get(0));
                HomeActivity.homeActivity.onHitBurnedQRMade(ordersResults.get(0));
                return;
            }
        } else{
            // No orders found is reported as null through the same method as a non-zero enter
            // value.
            HomeActivity.homeActivity.onHitBurnedQRMade(null);
        }
    }

    /**
     * Removing any queued relaunch first keeps only one pending, so the latest delay wins; for
     * example 333 followed within 333 ms by 900 runs once, at 900 ms. Clearing cameraState makes
     * the queued reLaunchBarcode actually arm the camera.
     */
    private void relaunchBarcodeWithDelay(long millis) {
        handler.removeCallbacks(relaunchRunnable);
        cameraState = false;
        handler.postDelayed(relaunchRunnable,millis);
    }

    Runnable relaunchRunnable = new Runnable() {
        @Override
        public void run() {
            reLaunchBarcode();
        }
    };
    /**
     * Bound to the looper of the thread that constructs the fragment; only relaunchRunnable is
     * posted to it.
     */
    final Handler handler = new Handler();

    /**
     * Registers this fragment as the static instance, builds the recording path, asks for
     * microphone permission and creates both popups empty; onCreateView fills them, so it must run
     * first.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        qrCodeScannerActivity = this;
        beepManager = new BeepManager(getActivity());
        mFileName = getActivity().getExternalCacheDir().getAbsolutePath();
        mFileName += FILE_NAME;
        ActivityCompat.requestPermissions(getActivity(), permissions, REQUEST_RECORD_AUDIO_PERMISSION);


        // Created here because initDialog and initDialogRecord each test whether the other popup
        // is showing, which needs both objects to exist.
        dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Panel);
        dialog_record = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Panel);
        HomeActivity.currentState = HomeActivity.STATE_QR;
    }

    /**
     * Inflates the layout, wires every listener to this fragment and starts the unfiltered load
     * whose reply fills original.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_qrcodescanner, container,false);

        barcodeView = view.findViewById(R.id.barcode_scanner);
        // An empty status text removes the prompt text the barcode view shows over the preview.
        barcodeView.setStatusText("");
        initDialog();
        initDialogRecord();

        qrCameraLayout = view.findViewById(R.id.qrcamera);
        listViewLayout = view.findViewById(R.id.list_view_wrapper);
        search_layout = view.findViewById(R.id.search_layout);
        editText = view.findViewById(R.id.search_str);
        no_result_back_to_scanner = view.findViewById(R.id.go_to_scanner);
        no_result_back_to_scanner.setOnClickListener(this);
        ImageButton searchButton = view.findViewById(R.id.search_client);
        editText.setOnKeyListener(this);
        view.findViewById(R.id.exit_search).setOnClickListener(this);
        editText.setOnFocusChangeListener(this);
        editText.addTextChangedListener(textWatcher);
        back_btn_wrapper = view.findViewById(R.id.back_btn_wrapper);
        back_btn_wrapper.setVisibility(View.GONE);
        back_btn_wrapper.setOnClickListener(this);
        listView = view.findViewById(R.id.ticketslist);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
        searchButton.setOnClickListener(this);
        // Empty query; the reply goes to the fragment-level iresponse, which caches it in
        // original.
        Manager.getInstance(getActivity()).findOrdersByString(getActivity(),HomeActivity.current_event,"",0,iresponse);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    private boolean stateSaved = false;
    /**
     * Replaces the cache only when none is loaded yet or the reply is non-empty, so an empty
     * refresh never wipes a loaded list; for example, 50 cached orders and a reply of 0 keeps the
     * 50.
     */
    IResponse iresponse = new IResponse() {
        @Override
        public void actionCompletedResponse(IResponse.Response response) {
            if(original == null || original.isEmpty() || !response.ordersResults.isEmpty()) {
                original = response.ordersResults;
            }
            showDialog(false);
            // A search opened before the load answered is filled now.
            if (listViewLayout.getVisibility() == View.VISIBLE) {
                setOrderList(editText.getText().toString());
            }
        }
    };

    /**
     * Every edit copies the text into search_string and refilters; non-empty text shows the back
     * and clear buttons and hides the search button, empty text reverses this and shows the full
     * list.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            search_string = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            if(search_string.length() > 0) {
                back_btn_wrapper.setVisibility(View.VISIBLE);
                view.findViewById(R.id.exit_search).setVisibility(View.VISIBLE);
                view.findViewById(R.id.search_client).setVisibility(View.GONE);
                setOrderList(search_string);
            }
            else {
                back_btn_wrapper.setVisibility(View.GONE);
                view.findViewById(R.id.exit_search).setVisibility(View.GONE);
                view.findViewById(R.id.search_client).setVisibility(View.VISIBLE);
                setOrderList(search_string);
            }
        }
    };

    /**
     * Arms only when the view exists and cameraState is false: pauses the inner view, stops any
     * decode, requests one decode with callback, resumes, then marks the camera armed. While
     * armed, a call leaves the camera untouched.
     */
    public void reLaunchBarcode(){
        if (barcodeView != null && !cameraState) {
            barcodeView.getBarcodeView().pause();
            barcodeView.getBarcodeView().stopDecoding();
            barcodeView.decodeSingle(callback);
            barcodeView.resume();
            cameraState = true;
         }

        // With the camera layout hidden, the list or order page is showing, so search_string is
        // resynced from the field.
        if(qrCameraLayout.getVisibility() == View.GONE) {
            search_string = editText.getText().toString();
        }
    }



    /**
     * A null order is ignored. Otherwise it replaces the scanner with an OrderFragment for this
     * order, looking the full record up through DataManager and the local database; qrs.gift must
     * be non-null unless isGiftBlocked, which uses gift id -1 instead.
     */
    public void goToOrderPage(QRS qrs, boolean isGiftBlocked)
    {
        if(qrs == null){
            return;
        }
        HomeActivity.currentState = HomeActivity.STATE_ORDER;
        OrderFragment orderFragment = OrderFragment.getInstance();
        orderFragment.isGiftBlocked = isGiftBlocked;
        int giftId;
        if(isGiftBlocked){
            giftId = -1;
        }else{
            giftId = qrs.gift.gid;
        }
        OrderFragment.qr = DataManager.getInstance().getQRByCode(null, null, qrs.oid, giftId, LiCoreDBmanager.getLiCoreDBmanager(getActivity()));

        FragmentManager fm = HomeActivity.homeActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.fragment_place, orderFragment);
        ft.addToBackStack(null);
        // commitAllowingStateLoss lets the transaction run even after onSaveInstanceState, where
        // commit would throw IllegalStateException; the trade-off is that the change can be lost
        // if the state is restored.
        ft.commitAllowingStateLoss();
        search_layout.setVisibility(View.INVISIBLE);
        qrCameraLayout.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("before","pause camera");
        // A relaunch still queued from the last scan would resume the camera in the background;
        // onResume rearms it.
        handler.removeCallbacks(relaunchRunnable);
        // Only an armed camera is paused; cameraState is cleared either way so that
        // reLaunchBarcode in onResume arms again.
        if (barcodeView != null && cameraState) {
            barcodeView.getBarcodeView().pause();
            barcodeView.getBarcodeView().stopDecoding();
            barcodeView.pause();
        }
        cameraState = false;
    }
    /**
     * Resumes the preview and arms a fresh decode every time the fragment returns to the
     * foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Views not created means the fragment is not usable, so the host activity is finished.
        if(barcodeView == null && HomeActivity.homeActivity != null){
            // we might think that homeActivity ended so we want to end this fragment
            HomeActivity.homeActivity.finish();
        }
        barcodeView.resume();
        reLaunchBarcode();
    }


    /**
     * Toggles the progress overlay inside the layout; despite the name, no Dialog is involved.
     */
    private void showDialog(boolean visibility) {
        if(visibility) {
            view.findViewById(R.id.progressBarHolder).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.progressBarHolder).setVisibility(View.GONE);
        }
    }

    /**
     * Splits on single spaces and keeps orders matching every word. Names, full names and gift
     * name are compared in lower case; email, tz and oid are compared with the lowered word
     * against unlowered values; phone drops one leading 0 from the word, so "052" is looked for as
     * "52". Two spaces give an empty word, which every non-null field contains, so it removes
     * nothing.
     */
    private ArrayList<QRS> filter(String text) {
        ArrayList<QRS> list = new ArrayList<>();
        String[] words = text.split(" ");
        for (String keyword: words) {
            String lowerKeyword = keyword.toLowerCase();
            ArrayList<QRS> temp = new ArrayList<>();
            for (int i = 0; i < original.size(); i++) {
                QRS item = original.get(i);
                if ((item.order.firstname != null && item.order.firstname.toLowerCase().contains(lowerKeyword)) ||
                        (item.order.lastname != null && item.order.lastname.toLowerCase().contains(lowerKeyword)) ||
                        (item.order.phone != null && (item.order.phone.contains(lowerKeyword.replaceFirst("^0","")))) ||
                        (item.order.fullname != null && item.order.fullname.toLowerCase().contains(lowerKeyword))    ||
                        (item.order.re_fullname != null && item.order.re_fullname.toLowerCase().contains(lowerKeyword)) ||
                        (item.order.email != null && item.order.email.contains(lowerKeyword)) ||
                        (item.order.tz != null && item.order.tz.contains(lowerKeyword))   ||
                        (item.gift != null && item.gift.name != null && item.gift.name.toLowerCase().contains(lowerKeyword)) ||
                        String.valueOf(item.oid).contains(lowerKeyword)) {
                    // An order joins temp once per word even if several fields match, since the
                    // conditions are joined by a short-circuit or.
                    temp.add(item);
                }
            }

            // Only the first word starts the list; a later word intersects, even with an empty list.
            if (list.isEmpty() && keyword.equals(words[0])) {
                list = temp;
            }
            else {
                list.retainAll(temp);
            }
        }
        return list;
    }

    /**
     * Filters the cached full list. An empty filter shows everything, and a loaded empty list shows
     * the no-result view. Before the load started in onCreateView answers, it only shows the
     * progress view; the load's answer then fills the list.
     */
    public void setOrderList(String filter) {
        ArrayList<QRS> data;

        if (original != null) {
            if (filter.isEmpty()) {
                data = original;
            }
            else {
                data = filter(filter);
            }
        }
        else if (ordersResults == null || ordersResults.size() == 0){
            showDialog(true);
            return;
        }
        else {
            // No cache but ordersResults already holds data, for example from a QR lookup: the
            // shown list is left unchanged.
            return;
        }

        setData(data);
    }

    /**
     * Makes data the shown list. The first call creates the adapter over a copy; later calls clear
     * it and add a copy, so an empty result shows no rows, and the list view and the no-result
     * view are swapped to match.
     */
    private void setData(ArrayList<QRS> data) {
        ordersResults = data;
        if(adapter == null) {
            ArrayList<QRS> filtered = new ArrayList<>();
            if(ordersResults.size() > 0) {
                 filtered = new ArrayList<>(ordersResults);
                no_result_back_to_scanner.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }else{
                listView.setVisibility(View.GONE);
                no_result_back_to_scanner.setVisibility(View.VISIBLE);
            }


            adapter = new OrderAdapter(getActivity(), filtered);
            listView.setAdapter(adapter);
        } else {
            adapter.clear();
            adapter.notifyDataSetChanged();
            if(ordersResults.size() > 0) {
                adapter.addAll(new ArrayList<QRS>(ordersResults));
                no_result_back_to_scanner.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }else{
                listView.setVisibility(View.GONE);
                no_result_back_to_scanner.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Dismisses the other popup if it is showing, then sets up the recording popup: full width,
     * transparent background, and this fragment as dismiss listener, so any way of closing it
     * stops the recording. Buttons are wired only when present in the layout.
     */
    private void initDialogRecord() {
        if(dialog!= null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog_record.setContentView(R.layout.send_record_popup);
        dialog_record.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog_record.setCanceledOnTouchOutside(true);

        final WindowManager.LayoutParams params = dialog_record.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog_record.getWindow().setAttributes(params);
        dialog_record.setOnDismissListener(this);

        voiceRecorder = new VoiceRecorder();
        rippleBackground = dialog_record.findViewById(R.id.content);
        ImageView imageView = dialog_record.findViewById(R.id.centerImage);

        if (imageView != null) imageView.setOnClickListener(this);

        LinearLayout mSend = dialog_record.findViewById(R.id.send);
        if (mSend != null) mSend.setOnClickListener(this);

        LinearLayout closeButton =  dialog_record.findViewById(R.id.close_btn);
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
            // The camera button is looked up and wired only when the close button exists.
            dialog_record.findViewById(R.id.camera).setOnClickListener(this);
        }

    }

    /**
     * Any way of closing the exit dialog clears cameraState and arms a decode at once, undoing the
     * pause done in showPrevPage.
     */
    DialogInterface.OnDismissListener alertOnDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            cameraState = false;
            reLaunchBarcode();
        }
    };

    /**
     * Sets up the not-found popup the same way as the recording popup, with the error text fixed
     * to ticket_not_found and its three buttons wired when present.
     */
    private void initDialog() {
        if (dialog_record!= null && dialog_record.isShowing()) {
            dialog_record.dismiss();
        }

        dialog.setContentView(R.layout.order_not_found_popup);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);

        final WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);
        dialog.setOnDismissListener(this);
        TextView textView = dialog.findViewById(R.id.error_text);
        textView.setText(R.string.ticket_not_found);
        LinearLayout closeDialog = dialog.findViewById(R.id.not_found_close_btn);
        if (closeDialog != null) closeDialog.setOnClickListener(this);

        LinearLayout errorCamera = dialog.findViewById(R.id.error_camera);
        if (errorCamera != null) errorCamera.setOnClickListener(this);

        LinearLayout errorRecorder = dialog.findViewById(R.id.recorder);
        if (errorRecorder != null) errorRecorder.setOnClickListener(this);

        // Looked up in the host activity's views; the fragment's own back_btn_wrapper is wired
        // separately in onCreateView.
        RelativeLayout backButton = getActivity().findViewById(R.id.back_btn_wrapper);
        if (backButton != null) backButton.setOnClickListener(this);
    }

    /**
     * Restores the idle circle, stops the ripple and the recorder, and stops timer updates only
     * once the timer has been started, which is when timer_layout is first set.
     */
    public void stopRecording() {
        LinearLayout mAudio_circle = dialog_record.findViewById(R.id.circle_wrap);
        mAudio_circle.setBackgroundResource(R.drawable.white_border_circle);
        rippleBackground.stopRippleAnimation();
        voiceRecorder.stopRecording();
        if (timer_layout != null) {
            customHandler.removeCallbacks(updateTimerThread);
        }
    }

    /**
     * Closes any open order page, resets the search field and list, shows the camera and arms a
     * decode; firstTouch is reset so the next focus on the field shows the full list again.
     */
    public void showCameraView(){
        if (OrderFragment.orderFragment != null) {
            getParentFragmentManager().popBackStack();
        }
        back_btn_wrapper.setVisibility(View.GONE);
        view.findViewById(R.id.exit_search).setVisibility(View.GONE);
        // Setting empty text runs the TextWatcher, which hides the back and clear buttons and
        // refills the list with every cached order.
        editText.setText("");
        search_string = "";
        qrCameraLayout.setVisibility(View.VISIBLE);
        listViewLayout.setVisibility(View.GONE);
        HomeActivity.currentState = HomeActivity.STATE_QR;
        reLaunchBarcode();
        firstTouch = true;
        editText.clearFocus();
        view.invalidate();

    }

    /**
     * In the list state this returns to the camera view; in any other state it stops decoding and
     * asks whether to exit.
     */
    public void showPrevPage() {
        if(HomeActivity.currentState == HomeActivity.STATE_LIST) {
            showCameraView();
        }else {
            // Marked armed while actually paused, so other reLaunchBarcode calls leave the camera
            // stopped until the dialog's dismissal clears the flag and rearms.
            cameraState = true;
            barcodeView.getBarcodeView().pause();
            barcodeView.getBarcodeView().stopDecoding();
            alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage(getActivity().getResources().getString(R.string.sure_exit));
            // Both buttons are handled by onClick(DialogInterface, int) in this fragment.
            alertDialogBuilder.setPositiveButton("\u05db\u05df, \u05ea\u05d5\u05d3\u05d4", this);
            alertDialogBuilder.setOnDismissListener(alertOnDismissListener);
            alertDialogBuilder.setNegativeButton("\u05d1\u05d9\u05d8\u05d5\u05dc", this);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Any exception is swallowed, such as when no view has focus and getCurrentFocus returns null.
     */
    public void closeKeyBoard(){
        try {

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }catch (Exception e){

        }


    }

    /**
     * Focusing the search field switches to the list state and stops decoding; only the first
     * focus since the camera view was shown also opens the list with all cached orders.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if( v.getId() == R.id.search_str && hasFocus) {
            qrCameraLayout.setVisibility(View.GONE);
            HomeActivity.currentState = HomeActivity.STATE_LIST;
            if (barcodeView != null && cameraState) {
                barcodeView.getBarcodeView().pause();
                barcodeView.getBarcodeView().stopDecoding();
                cameraState = false;
            }
            if(firstTouch) {
                listViewLayout.setVisibility(View.VISIBLE);
                qrCameraLayout.setVisibility(View.GONE);
                setOrderList("");
                firstTouch = false;
            }
        }
    }

    /**
     * Enter pressed down in the search field filters by its text, shows the list, stops the camera
     * and hides the keyboard. True is returned only for that key-down, so the key-up and other
     * keys pass through.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (v.getId() == R.id.search_str && event.getAction() == KeyEvent.ACTION_DOWN &&  keyCode == KeyEvent.KEYCODE_ENTER) {
            if (search_string != null) {
                search_string = editText.getText().toString();
                setOrderList(search_string);
                listViewLayout.setVisibility(View.VISIBLE);
                HomeActivity.currentState = HomeActivity.STATE_LIST;
                if (barcodeView != null && cameraState) {
                    barcodeView.getBarcodeView().pause();
                    barcodeView.getBarcodeView().stopDecoding();
                    // Unlike onFocusChange, the outer view is paused too, which stops the preview
                    // as well as decoding.
                    barcodeView.pause();
                    cameraState = false;
                }
                closeKeyBoard();
            }else {
                Log.d("from here","9999");
            }
            return true;
        }

        return false;
    }

    /**
     * Both popups use this listener, but only closing the recording popup stops the recording and
     * resets the toggle.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dialog == dialog_record) {
            stopRecording();
            isRecording = false;
        }
    }

    /**
     * Handles the exit dialog. Positive pauses the camera, finishes HomeActivity, starts an events
     * download whose result is ignored and clears the static activity reference. Negative queues a
     * one-second rearm and closes the dialog, whose dismiss listener rearms at once; the queued
     * relaunch then finds cameraState true and leaves the camera as is.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                barcodeView.getBarcodeView().pause();
                HomeActivity.homeActivity.finish();
                DataManager.getInstance().downloadMyEvents(getContext(), Usermanager.getInstance().getToken(getContext()), new ICallback() {
                    @Override
                    public void onAPICompleted(API_CALSS api_class, boolean success, boolean isAdmin, String data) {

                    }
                });
                HomeActivity.homeActivity = null;
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                cameraState = false;
                relaunchBarcodeWithDelay();
                dialog.dismiss();
                break;
        }
    }

    /**
     * Releases the recorder whenever the fragment stops, and pauses the inner view if a decode is
     * armed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (voiceRecorder != null) voiceRecorder.release();
        if (barcodeView != null && cameraState) {
            barcodeView.getBarcodeView().pause();
            cameraState = false;
        }
    }

    /**
     * Shows elapsed recording time as mm:ss; for example 75,400 ms gives 75 seconds, then 1 minute
     * and 15 seconds, shown as "01:15". It reposts itself until stopRecording removes it.
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startHTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            if (timerTextView != null) {
                timerTextView.setText("" + String.format("%02d", mins) + ":"
                        + String.format("%02d", secs));
                Log.d("after","set timer");

            }
            customHandler.postDelayed(this, 0);
        }
    };

    /**
     * One handler for the fragment's buttons and both popups' buttons, dispatched by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_client: {
                search_string = editText.getText().toString();
                setOrderList(search_string);
                closeKeyBoard();
                break;
            }
            case R.id.exit_search: {
                search_string = "";
                editText.setText("");
                setOrderList(search_string);
                closeKeyBoard();
                break;
            }
            // Swaps the not-found popup for the recording popup.
            case R.id.recorder: {
                dialog.dismiss();
                dialog_record.show();
                break;
            }
            case R.id.error_camera: {
                dialog.dismiss();
                break;
            }
            // Closes the recording popup first if it is showing, stopping the recording; otherwise
            // it closes the not-found popup.
            case R.id.not_found_close_btn: {
                if (dialog_record.isShowing()) {
                    stopRecording();
                    dialog_record.dismiss();
                } else if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;
            }
            case R.id.send: {
                // Uploads the file at mFileName. Success and failure each show a message through
                // HomeActivity.
                String recordBytes = voiceRecorder.getRecordBytes(mFileName);
                // The callbacks are passed in error-then-success order; both show their message
                // through HomeActivity.
                APImanager.getInstance().uploadRecordfile(getActivity(), Usermanager.getInstance().getToken(getActivity()), "0", recordBytes, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("error", error.getMessage() + "!!");
                        HomeActivity.homeActivity.showErrorAlert("Error", getResources().getString(R.string.no_server_error));
                    }
                }, new com.android.volley.Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        Log.d("response", response.toString());
                        String message = getResources().getString(R.string.send_success);
                        HomeActivity.homeActivity.showErrorAlert("",message);

                    }
                });

                break;
            }
            case R.id.close_btn: {

                if (dialog_record.isShowing()) {
                    stopRecording();
                    dialog_record.dismiss();
                } else if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;
            }
            case R.id.camera:
                dialog_record.dismiss();
                break;
            // Toggles recording: the first tap turns the circle green, starts the timer, ripple
            // and recorder writing to mFileName; the next tap stops them through stopRecording.
            case R.id.centerImage: {
                LinearLayout mAudio_circle = dialog_record.findViewById(R.id.circle_wrap);
                if (!isRecording) {
                    mAudio_circle.setBackgroundResource(R.drawable.green_circle);
                    startHTime = SystemClock.uptimeMillis();
                    timer_layout = dialog_record.findViewById(R.id.timer);
                    timer_layout.setVisibility(View.VISIBLE);
                    timerTextView= dialog_record.findViewById(R.id.record_timer);
                    customHandler.postDelayed(updateTimerThread, 0);
                    rippleBackground.startRippleAnimation();
                    isRecording = true;
                    voiceRecorder.startRecording(mFileName);
                } else {
                    stopRecording();
                    isRecording = false;
                }
                break;
            }
            case R.id.go_to_scanner:
            case R.id.back_btn_wrapper: {
                // showPrevPage either returns to the camera view in the list or order state, or asks
                // whether to exit.
                showPrevPage();
                // Acts only when the list is hidden, so after showPrevPage closes the list it
                // rearms the camera.
                goBackToQRFragment();
                search_string = "";
                // Setting empty text runs the TextWatcher, which restores the search button and
                // the full list.
                editText.setText(search_string);
                closeKeyBoard();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Forwards the flash state to the camera of the barcode view.
     */
    public void setTourch(boolean isFlashOn) {
        barcodeView.getBarcodeView().setTorch(isFlashOn);
    }


    /**
     * Rearms scanning and sets currentState to STATE_QR only when the list is hidden.
     */
    public void goBackToQRFragment() {
        if (listViewLayout.getVisibility() == View.GONE) {
            if (barcodeView != null) {
                barcodeView.resume();
            }
            search_string = "";
            // Goes through getInstance, which returns the fragment stored by onCreate.
            QRCodeScannerActivity.getInstance().reLaunchBarcode();
            HomeActivity.currentState = HomeActivity.STATE_QR;

        }

    }

    /**
     * Reloads the unfiltered list into the cache through iresponse; an empty reply keeps the
     * cached list.
     */
    public void updateList()
    {
        Manager.getInstance(getActivity()).findOrdersByString(getActivity(),HomeActivity.current_event,"",0,iresponse);
    }

}
