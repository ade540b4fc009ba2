/*
 * Implements a floating action button menu: a main button expands and collapses a fixed set of
 * buttons (push history, settings, QR login, share) plus buttons built at runtime from JSON. init
 * inflates the layout, wires each listener and leaves the whole view hidden. initWebview must then
 * supply the host MainActivity, the WebView and an optional dimming background, because the fixed
 * buttons' listeners read the activity and the share and dynamic buttons read the WebView. open
 * and close keep isFabOpen, visibility, animations and clickability in step, and toggleFab chooses
 * between them from that flag.
 */
package com.jalverel.app.mobile.android.postbox.View;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalverel.app.mobile.android.postbox.Activity.ConfigActivity;
import com.jalverel.app.mobile.android.postbox.Activity.MainActivity;
import com.jalverel.app.mobile.android.postbox.Activity.PushHistoryActivity;
import com.jalverel.app.mobile.android.postbox.Activity.QrScanActivity;
import com.jalverel.app.mobile.android.postbox.R;
import com.jalverel.app.mobile.android.postbox.Support.PermissionSupport;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonAlert;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonUtil;
import com.jalverel.app.mobile.android.postbox.Util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the menu state; its children come from view_fab plus rows created by setDynamicFab.
 */
public class FabView extends LinearLayout { // 플로팅 액션 버튼 View
    /**
     * Each constructor assigns this before calling init, because init inflates the layout and
     * loads animations through it.
     */
    private Context context;
    /**
     * Host activity that launches the target screens and supplies the database helper; null until
     * initWebview runs.
     */
    private MainActivity activity;
    /**
     * Read when sharing and when a dynamic button is tapped; both paths check it for null first.
     */
    private WebView webView;
    /**
     * Optional overlay shown while the menu is open; touching it closes the menu.
     */
    private LinearLayout backgroundLayout;
    private LinearLayout baseFabLayout;
    /**
     * Holds one horizontal row per quick-menu entry and is emptied at the start of every
     * setDynamicFab call.
     */
    private LinearLayout dynamicFabLayout;
    private FloatingActionButton mainFab, noticeFab, configFab, qrLoginFab, shareFab;
    private TextView noticeTv, configTv, qrLoginTv, shareTv;
    private Animation fabOpen, fabClose;
    /**
     * Null until the first setDynamicFab call, and open and close skip it while null; entries
     * arrive only when the delayed posts in setDynamicFab run.
     */
    private List<DynamicComponent> dynamicComponentList;

    /**
     * True while the menu is expanded; only open and close change it.
     */
    private boolean isFabOpen = false;
    /**
     * Pairs a runtime-created label with its button so open and close can animate both and switch
     * the button's clickability.
     */
    public class DynamicComponent{
        TextView dynamicTv;
        FloatingActionButton dynamicFab;

        public DynamicComponent(TextView dynamicTv, FloatingActionButton dynamicFab){
            this.dynamicTv = dynamicTv;
            this.dynamicFab = dynamicFab;
        }
        public TextView getDynamicTv(){
            return this.dynamicTv;
        }
        public FloatingActionButton getDynamicFab(){
            return this.dynamicFab;
        }
    }

    public FabView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public FabView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public FabView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    public FabView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        init();
    }

    /**
     * Inflates view_fab with attachToRoot false so every child can be looked up and wired first,
     * then adds the inflated tree to this layout and hides the whole view until show() is called.
     */
    public void init() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_fab, this, false);

        baseFabLayout = view.findViewById(R.id.baseFabLayout);
        dynamicFabLayout = view.findViewById(R.id.dynamicFabLayout);

        fabOpen = AnimationUtils.loadAnimation(context, R.anim.fab_open); //애니메이션 open
        fabClose = AnimationUtils.loadAnimation(context, R.anim.fab_close); // 애니메이션 close

        mainFab = view.findViewById(R.id.mainFab);
        ViewUtils.setComponentElevation(context, mainFab);
        // The main button only expands or collapses the menu.
        mainFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFab();
            }
        });

        noticeFab = view.findViewById(R.id.noticeFab);
        ViewUtils.setComponentElevation(context, noticeFab);
        noticeTv = view.findViewById(R.id.noticeTv);
        noticeFab.setOnClickListener(new OnClickListener() { // 알림내역 페이지 이동
            @Override
            public void onClick(View view) {
                // The notice, settings and QR buttons collapse the menu before anything else, so
                // it ends up closed whether or not navigation goes ahead.
                toggleFab();
                // A member sequence of -1 is treated as not logged in and produces an alert
                // instead of opening the history screen.
                if(getMemberSeq() == -1 ){
                    CommonAlert.show(context, "로그인 후 이용하세요");
                } else {
                    Intent intent = new Intent(context, PushHistoryActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Started for a result, so the outcome returns to MainActivity tagged with
                    // this request code.
                    activity.startActivityForResult(intent, MainActivity.REQUEST_PUSH_HISTORY_ACTIVITY);
                }
            }
        });

        configFab = view.findViewById(R.id.configFab);
        ViewUtils.setComponentElevation(context, configFab);
        configTv = view.findViewById(R.id.configTv);
        configFab.setOnClickListener(new OnClickListener() { // 설정 페이지로 이동
            @Override
            public void onClick(View view) {
                toggleFab();

                // IS_CONFIG is stored as true before each launch of ConfigActivity from this view,
                // here and in the camera-permission dialog below.
                CommonUtil.setSharedPreference(context, "IS_CONFIG", true);
                Intent intent = new Intent(context, ConfigActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivityForResult(intent, MainActivity.REQUEST_CONFIG_ACTIVITY);
            }
        });

        qrLoginFab = view.findViewById(R.id.qrLoginFab);
        ViewUtils.setComponentElevation(context, qrLoginFab);
        qrLoginTv = view.findViewById(R.id.qrLoginTv);
        qrLoginFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFab();
                // getUserId turns a missing ID into an empty string, so an absent ID and an empty
                // one both count as logged out here.
                if("".equals(getUserId())){
                    CommonAlert.show(context, "로그인 후 이용하세요.");
                } else {
                    PermissionSupport permission = new PermissionSupport(context);
                    // Only the camera permission is checked; when it is missing, the dialog's
                    // positive button opens settings the same way configFab does and its negative
                    // button only dismisses.
                    boolean isPermission = permission.checkPermission(context, new String[]{Manifest.permission.CAMERA});
                    if (!isPermission) {
                        CommonAlert.showConfirm(context, "카메라 권한이 없습니다.\n설정에서 권한을 확인 하세요.",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        CommonUtil.setSharedPreference(context, "IS_CONFIG", true);
                                        Intent intent = new Intent(context, ConfigActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        activity.startActivityForResult(intent, MainActivity.REQUEST_CONFIG_ACTIVITY);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }
                        );
                    } else {
                        Intent intent = new Intent(context, QrScanActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The scanner receives the current user ID as the USER_ID extra.
                        intent.putExtra("USER_ID", getUserId());
                        activity.startActivityForResult(intent, MainActivity.REQUEST_QRSCAN_ACTIVITY);
                    }
                }
            }
        });

        shareFab = view.findViewById(R.id.shareFab);
        ViewUtils.setComponentElevation(context, shareFab);
        shareTv = view.findViewById(R.id.shareTv);
        shareFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before initWebview supplies a WebView, tapping share does nothing, not even
                // toggling the menu.
                if(webView == null){ return;}
                String webUrl = webView.getUrl();
                // Sharing is allowed only for pages whose URL contains "jalverel". Other pages get a
                // notice and the menu stays open.
                if(webUrl.indexOf("jalverel") == -1){
                    CommonAlert.show(context, context.getResources().getString(R.string.notice), "사용 하실 수 없습니다.",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                    });
                    return;
                }

                // Shares the current page URL as plain text through the system chooser, whose
                // title is the URL as well; the menu collapses only after the chooser is started.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
                context.startActivity(Intent.createChooser(intent, webView.getUrl()));
                toggleFab();
            }
        });

        // Attached only after all lookups and listeners are set; hide() then keeps the view GONE.
        addView(view);

        hide();
    }

    /**
     * Decides from isFabOpen rather than from visibility, so the flag must stay in step with what
     * open and close display.
     */
    private void toggleFab(){
        if(isFabOpen){
            close();
        } else {
            open();
        }
    }

    /**
     * Rebuilds the dynamic buttons from JSON shaped like
     * {"quickmenu":[{"menu":..,"imgA":..,"url":..}]}; each entry becomes a row with a label from
     * menu, a button whose icon Glide loads from imgA, and a click that loads url into the
     * WebView.
     */
    @SuppressLint("RestrictedApi")
    public void setDynamicFab(String json){
        // Old rows are removed even if parsing then fails, which leaves no dynamic buttons.
        dynamicFabLayout.removeAllViews(); // 기존 생성된 FAB 컴포넌트 제거
        try {
            JSONObject jsonObject = new JSONObject(json);
            // The list is replaced rather than cleared, and fills only as the delayed posts below
            // run.
            dynamicComponentList = new ArrayList<DynamicComponent>();
            JSONArray quickmenu = jsonObject.getJSONArray("quickmenu");
            for(int i = 0, selectableLen = quickmenu.length(); i < selectableLen; i++){
                JSONObject jsonData = quickmenu.getJSONObject(i);
                // getString throws JSONException when a key is missing, which ends the loop at
                // that entry; rows already posted for earlier entries are still added.
                String menu = jsonData.getString("menu");
                String imgA = jsonData.getString("imgA");
                String url = jsonData.getString("url");

                LinearLayout containerLayout = new LinearLayout(context);
                LinearLayout.LayoutParams containerLayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                containerLayout.setLayoutParams(containerLayoutParam);
                containerLayout.setOrientation(HORIZONTAL);

                TextView dynamicTv = new TextView(context, null, 0, R.style.fab_text_style);
                dynamicTv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                LayoutParams dynamicTvParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                dynamicTv.setLayoutParams(dynamicTvParam);
                dynamicTv.setText(menu);

                FloatingActionButton dynamicFab = new FloatingActionButton(context);
                // A single empty state set matches every state, so the tint is white whether the
                // button is pressed, focused or idle.
                dynamicFab.setBackgroundTintList(new ColorStateList(
                        new int[][]{
                                new int[0],
                        },
                        new int[] {
                                Color.WHITE
                        }
                ));
                dynamicFab.setForegroundGravity(Gravity.CENTER);
                LinearLayout.LayoutParams fabParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                // 4 dp converted to pixels gives the same margin on all four sides.
                int viewSize = ViewUtils.dpToPx(context, 4);
                fabParam.setMargins(viewSize, viewSize, viewSize, viewSize);
                ViewUtils.setComponentElevation(context, dynamicFab);
                dynamicFab.setLayoutParams(fabParam);
                dynamicFab.setBackgroundResource(R.color.transparent);

                // Glide loads the image from the imgA value into the button without blocking this
                // loop.
                Glide.with(context).load(imgA).into(dynamicFab);

                dynamicFab.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // url is the value captured for this entry; without a WebView the tap only
                        // toggles the menu.
                        if(webView != null){
                            webView.loadUrl(url);
                        }
                        toggleFab();
                    }
                });


                // new Handler() binds to the calling thread's Looper, so this method needs a
                // thread that has one. Each row is attached and registered after 100 ms, so open
                // or close called before then will not animate or enable it; the posts run in loop
                // order, keeping the JSON order on screen.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        containerLayout.addView(dynamicTv);
                        containerLayout.addView(dynamicFab);
                        dynamicFabLayout.addView(containerLayout);
                        dynamicComponentList.add(new DynamicComponent(dynamicTv, dynamicFab));
                    }
                }, 100);
            }


        } catch (JSONException e) {
            // A parse failure is only logged; the previous rows are already gone by this point.
            e.printStackTrace();
        }
    }

    /**
     * Must run before the notice, settings and QR buttons are tapped, since their listeners read
     * activity. The background listener closes the menu and returns true, so the touch is consumed
     * by the overlay instead of reaching views beneath it.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void initWebview(MainActivity activity, WebView webView, LinearLayout backgroundLayout){
        this.activity = activity;
        this.webView = webView;
        this.backgroundLayout = backgroundLayout;

        if(this.backgroundLayout != null){
            this.backgroundLayout.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    close();
                    return true;
                }
            });
        }
    }

    /**
     * Reports whether the menu is expanded, unlike isShow, which reports whether the whole view is
     * visible.
     */
    public boolean isOpen(){ return this.isFabOpen;}

    /**
     * Hides the overlay and both button layouts, restores the fab_open icon with a white filter,
     * plays the close animation on every fixed and registered dynamic button and label, and makes
     * them unclickable. It does not check isFabOpen, so calling it while closed replays the
     * animation.
     */
    public void close(){
        if(this.backgroundLayout != null){
            this.backgroundLayout.setVisibility(GONE);
        }
        baseFabLayout.setVisibility(GONE);
        dynamicFabLayout.setVisibility(GONE);
        mainFab.setImageResource(R.drawable.fab_open);
        mainFab.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.MULTIPLY);
        noticeFab.startAnimation(fabClose);
        noticeTv.startAnimation(fabClose);
        noticeFab.setClickable(false);
        configFab.startAnimation(fabClose);
        configTv.startAnimation(fabClose);
        configFab.setClickable(false);
        qrLoginFab.startAnimation(fabClose);
        qrLoginTv.startAnimation(fabClose);
        qrLoginFab.setClickable(false);
        shareFab.startAnimation(fabClose);
        shareTv.startAnimation(fabClose);
        shareFab.setClickable(false);
        if(dynamicComponentList != null) {
            for (int i = 0; i < dynamicComponentList.size(); i++) {
                dynamicComponentList.get(i).getDynamicFab().startAnimation(fabClose);
                dynamicComponentList.get(i).getDynamicTv().startAnimation(fabClose);
                dynamicComponentList.get(i).getDynamicFab().setClickable(false);
            }
        }

        isFabOpen = false;
    }

    /**
     * Mirrors close: shows the layouts, switches to the fab_close icon with the
     * popup_confirm_btn_normal filter, animates and enables the same buttons, then sets isFabOpen.
     */
    public void open(){
        if(this.backgroundLayout != null){
            this.backgroundLayout.setVisibility(VISIBLE);
        }
        baseFabLayout.setVisibility(VISIBLE);
        dynamicFabLayout.setVisibility(VISIBLE);
        mainFab.setImageResource(R.drawable.fab_close);
        mainFab.setColorFilter(ContextCompat.getColor(context, R.color.popup_confirm_btn_normal), PorterDuff.Mode.MULTIPLY);
        noticeFab.startAnimation(fabOpen);
        noticeTv.startAnimation(fabOpen);
        noticeFab.setClickable(true);
        configFab.startAnimation(fabOpen);
        configTv.startAnimation(fabOpen);
        configFab.setClickable(true);
        qrLoginFab.startAnimation(fabOpen);
        qrLoginTv.startAnimation(fabOpen);
        qrLoginFab.setClickable(true);
        shareFab.startAnimation(fabOpen);
        shareTv.startAnimation(fabOpen);
        shareFab.setClickable(true);
        if(dynamicComponentList != null) {
            for (int i = 0; i < dynamicComponentList.size(); i++) {
                dynamicComponentList.get(i).getDynamicFab().startAnimation(fabOpen);
                dynamicComponentList.get(i).getDynamicTv().startAnimation(fabOpen);
                dynamicComponentList.get(i).getDynamicFab().setClickable(true);
            }
        }

        isFabOpen = true;
    }

    /**
     * show and hide change only the whole view's visibility and leave isFabOpen as it was.
     */
    public void show(){
        this.setVisibility(VISIBLE);
    }

    public boolean isShow(){
        return this.getVisibility() == VISIBLE;
    }

    public void hide(){
        this.setVisibility(GONE);
    }

    /**
     * Reads USER_ID from the activity's database helper and turns null into an empty string so
     * callers never receive null.
     */
    private String getUserId(){
        String userId = activity.getDbHelper().getEnvironmentField("USER_ID");
        if(userId == null){userId = "";}
        return userId;
    }

    /**
     * Reads the member sequence from the activity's database helper; the notice button treats -1
     * as logged out.
     */
    private int getMemberSeq(){
        return activity.getDbHelper().getMemberSeq();
    }
}
