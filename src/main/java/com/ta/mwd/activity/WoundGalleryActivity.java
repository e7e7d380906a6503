/*
 * Shows a swipeable gallery of one wound's evaluation images, fetched from the server in two
 * stages. onCreate builds a request container for the wound id from the intent, and getGalleryData
 * sends it. woundGalleryResponse stores the returned evaluations in a static list shared with the
 * pager adapter, then sets up the ViewPager and its navigation buttons. Each page selection reuses
 * the same container to ask for that evaluation's image. woundGalleryImageResponse copies the
 * Base64 image into the matching list entry and refreshes the adapter, which decodes it for
 * display. Session-expired or session-invalid faults in either response show a dialog instead.
 */
package com.ta.mwd.activity;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ta.mwd.R;
import com.ta.mwd.application.AsyncHttpRequest;
import com.ta.mwd.application.IAsyncHttpRequest;
import com.ta.mwd.application.IdleTimeoutHandler;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.logic.Utils;
import com.ta.mwd.model.FaultCode;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.OkCancelEnum;
import com.ta.mwd.model.OpEnum;
import com.ta.mwd.model.Wound;
import com.ta.mwd.model.WoundEvaluation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * show the current wound gallery
 */
public class WoundGalleryActivity extends AppCompatActivity {

    /**
     * Used both as the log tag and as the fragment tag for every dialog this activity shows.
     */
    private static final String TAG = "JDH";

    private ViewPager     mViewPager;
    private CustomPagerAdapter mCustomPagerAdapter;

    /**
     * Built once in onCreate and reused for every request. getWoundImage overwrites its operation
     * and the wound's evaluation, so after the first image request it no longer asks for the
     * gallery.
     */
    private MWCContainer wgContainer;

    private int woundId = 0;

    /**
     * Filled by woundGalleryResponse and indexed by page position everywhere, so a pager position
     * is always an index into this list. Image data is written into its entries in place.
     */
    private static List<WoundEvaluation> evalList;
    /**
     * Time zone setting value that getPageTitle uses to format each evaluation's creation time.
     */
    private String timeZone;

    @Override
    public void onUserInteraction() {
        // THIS WILL BE CALLED EVERY TIME THE USER TOUCHES THE SCREEN !!!
        // RESET THE TIMER FOR A USERS INACTIVITY TIME.
        IdleTimeoutHandler.get().resetIdleTimeout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wound_gallery);

        Intent intent = getIntent();
        
        timeZone = MwcApplication.get().settingMap.get("timezone").getSettingValue();
        
        // An absent extra yields 0, which is treated as no wound to show and closes the activity.
        woundId = intent.getIntExtra("woundId", 0);
        if (woundId == 0) {
            finish();
        }

        // add toolbar to activity
        Toolbar toolbar = findViewById(R.id.wound_gallery2_toolbar);
        toolbar.setLogo(R.drawable.icon_white);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(" Wound Gallery");

        // construct initial gallery request
        Wound w = new Wound();
        w.setWoundId(woundId);
        // Carries the session user, session, installation, source and device size from the
        // application, along with the wound whose gallery is requested.
        wgContainer = new MWCContainer();
        wgContainer.setUser(MwcApplication.get().sessionUser);
        wgContainer.setSession(MwcApplication.get().sessionSession);
        wgContainer.setModule(ModuleEnum.WOUND);
        wgContainer.setOperation(OpEnum.GET_WOUND_GALLERY_WITH_DATA);
        wgContainer.setWound(w);
        wgContainer.setInstallation(MwcApplication.get().sessionInstallation);
        wgContainer.setSource(MwcApplication.get().source);
        wgContainer.setDeviceSize(MwcApplication.get().deviceSize);
        wgContainer.setApp(getString(R.string.Android_MWD_Provider));

        // The pager and buttons are set up only once this request's response arrives.
        getGalleryData();
    }	

    /**
     * Execute a command to get the gallery for the current wound
     */
    private void getGalleryData() {
        IAsyncHttpRequest req = new IAsyncHttpRequest() {
            @Override
            public void onResponse(MWCContainer cont) {
                woundGalleryResponse(cont);
            }
        };

        AsyncHttpRequest ahttp = new AsyncHttpRequest(req);
        // When there is no connection nothing is sent, and only the no-connection dialog appears.
        if (ahttp.isConnected()) {
          ahttp.execute(wgContainer);
        } else {
          Utils.showNoConnectionDialog(getFragmentManager(), TAG);
        }
    }

    /**
     * Process gallery response
     * @param cont the mwc container returned from server
     */
    private void woundGalleryResponse(MWCContainer cont) {
        // error checking
        FaultCode fc = cont.getFaultCode();
        // Only these two fault codes are handled here; any other code, or none, falls through and
        // the response is treated as gallery data.
        if (fc != null &&
                (fc == FaultCode.SESSION_EXPIRED || fc == FaultCode.SESSION_INVALID)) {
            FragmentManager fragmentManager = getFragmentManager();
            OkCancelDialogFragment dialog = new OkCancelDialogFragment();

            Bundle args = new Bundle();
            args.putString("title", OkCancelEnum.SESSION_BAD_OR_EXPIRED.name());
            args.putString("message", "Your user session has expired or is invalid. Please login to establish a new session.");

            dialog.setArguments(args);
            dialog.show(fragmentManager, TAG);
        }
        else {
            // show viewpager with data
            evalList = cont.getWound().getWoundEvaluationList();

            Log.i(TAG,"woundGalleryResponse, evalListSize: " + evalList.size());
            mCustomPagerAdapter = new CustomPagerAdapter(this);
            mViewPager = findViewById(R.id.pager);
            mViewPager.setAdapter(mCustomPagerAdapter);

            // The listener is added before setCurrentItem below, so that the jump to the last page
            // fires onPageSelected and loads that page's image.
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int currentPage) {
                    // currentPage is the list index of the page now shown, and is passed on so the
                    // image response fills the right entry.
                    WoundEvaluation eval = WoundGalleryActivity.evalList.get(currentPage);
                    Log.i(TAG,"woundGalleryResponse.addOnPageChangeListener.onPageSelected, eval id: " + eval.getWoundEvaluationId());

                    getWoundImage(eval.getWoundEvaluationId(),currentPage);
                }
            });

            // With 5 evaluations this selects index 4; the selection moves away from page 0, so
            // onPageSelected fires. With one evaluation the index is 0, which is already current,
            // so no event fires.
            mViewPager.setCurrentItem(WoundGalleryActivity.evalList.size()-1);
            Log.i(TAG,"woundGalleryResponse, setting current item to index: " + (WoundGalleryActivity.evalList.size() - 1));
            // A wound without evaluations has no last item.
            if (!WoundGalleryActivity.evalList.isEmpty()) {
                WoundEvaluation we = WoundGalleryActivity.evalList.get(WoundGalleryActivity.evalList.size()-1);
                Log.i(TAG,"that item's eval id is: " + we.getWoundEvaluationId());
            }

            // no page change event fires for a single item, so load its image directly
            if (WoundGalleryActivity.evalList.size() == 1) {
                WoundEvaluation onlyWe = WoundGalleryActivity.evalList.get(0);
                getWoundImage(onlyWe.getWoundEvaluationId(),0);
            }

            /**
             * Setup for button clicks
             */
            final ImageButton gotoFirst = findViewById(R.id.goto_first2);
            gotoFirst.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Changing the page fires onPageSelected, which requests that page's image.
                    mViewPager.setCurrentItem(0);
                }
            });

            final ImageButton gotoLast = findViewById(R.id.goto_last2);
            gotoLast.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mViewPager.setCurrentItem(WoundGalleryActivity.evalList.size() -1);
                }
            });
            final ImageButton gotoNext = findViewById(R.id.goto_next);
            gotoNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // ViewPager clamps the index to the page range, and no selection event fires
                    // when the clamped page equals the current one.
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                }
            });
            final ImageButton gotoPrior = findViewById(R.id.goto_prior);
            gotoPrior.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                }
            });
        }
    }

    /**
     * Points the shared container at one evaluation and requests its image. page is captured so
     * the response writes into the entry that asked for it, even if the user has moved on.
     */
    private void getWoundImage(int eId, final int page) {
        wgContainer.setOperation(OpEnum.GET_WOUND_GALLERY_IMAGE);
        WoundEvaluation we = new WoundEvaluation();
        we.setWoundEvaluationId(eId);
        wgContainer.getWound().setWoundEvaluation(we);


        // display a progress dialog
        showProgressDialog();

        // The response is handed over together with the page index captured above.
        IAsyncHttpRequest req = new IAsyncHttpRequest() {
            @Override
            public void onResponse(MWCContainer cont) {
                woundGalleryImageResponse(cont, page);
            }};

        AsyncHttpRequest ahttp = new AsyncHttpRequest(req);
        if (ahttp.isConnected()) {
            ahttp.execute(wgContainer);
        } else {
            Utils.showNoConnectionDialog(getFragmentManager(), TAG);
            // No response will arrive to close the dialog shown above, so it is closed here.
            pd.dismiss();
        }
    }

    /**
     * private variable used with the progress dialog
     */
    private ProgressDialog pd = null;
    /**
     * The dialog cannot be cancelled by the user. It closes only on a response, a missing
     * connection, or when a newer dialog replaces it.
     */
    private void showProgressDialog() {
        // A new dialog replaces pd on each image request, and only the one held in pd is
        // dismissed, so the one it replaces is dismissed first.
        if (pd != null) {
            pd.dismiss();
        }
        pd = new ProgressDialog(this, R.style.progressSpinner);
        pd.setCancelable(false);
        pd.setProgressStyle(android.R.style.Widget_Material_ProgressBar_Large);
        pd.show();
    }

    /**
     * The dialog is closed before the fault check, so it closes whatever the outcome.
     */
    private void woundGalleryImageResponse(MWCContainer cont, int page) {
        if (pd != null) {
            pd.dismiss();
        }
        FaultCode fc = cont.getFaultCode();
        if (fc != null &&
                (fc == FaultCode.SESSION_EXPIRED || fc == FaultCode.SESSION_INVALID)) {
            FragmentManager fragmentManager = getFragmentManager();
            OkCancelDialogFragment dialog = new OkCancelDialogFragment();

            Bundle args = new Bundle();
            args.putString("title", OkCancelEnum.SESSION_BAD_OR_EXPIRED.name());
            args.putString("message", "Your user session has expired or is invalid. Please login to establish a new session.");

            dialog.setArguments(args);
            dialog.show(fragmentManager, TAG);
        }
        else {
            WoundEvaluation we = cont.getWound().getWoundEvaluation();
            // Only the image string is copied into the existing entry; the other fields from the
            // gallery response are kept.
            WoundEvaluation weOld = WoundGalleryActivity.evalList.get(page);
            weOld.setGalleryImageBase64(we.getGalleryImageBase64());
            // Because getItemPosition returns POSITION_NONE, this makes the pager rebuild its page
            // views, and instantiateItem then decodes the new image.
            mCustomPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * convert a base64 string back to a bitmap image
     * @param input encoded string
     * @return Bitmap representation
     */
    private Bitmap decodeBase64(String input) {
        // BitmapFactory returns null when the bytes are not a decodable image, and
        // setImageBitmap(null) then clears the view.
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
        // Decodes the whole byte array, from offset 0 through its full length.
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu_wound_gallery, menu);
        // The menu holds close and logout actions, which onOptionsItemSelected handles.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_wound_gallery_close:
                finish();
                break;
            case R.id.action_wound_gallery_logout:
                // DIALOG TO CONFIRM LOGOUT
                logout();
                break;
        }
        // Returns true for every item, including ids matched by neither case.
        return true;
    }

    /**
     * ask the user to confirm logout
     */
    private void logout() {
        // Only shows the confirmation dialog, titled with the LOGOUT name and with no message;
        // nothing is logged out in this method.
        FragmentManager fragmentManager = getFragmentManager();
        OkCancelDialogFragment dialog = new OkCancelDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", OkCancelEnum.LOGOUT.name());

        dialog.setArguments(args);
        dialog.show(fragmentManager, TAG);
    }

    /**
     * Simple inner class used to provide viewpager items
     */
    class CustomPagerAdapter extends PagerAdapter {

        /**
         * Keeps no list of its own. Every method reads the static evalList at call time, so a new
         * list is seen once the pager is told to refresh.
         */
        Context mContext;
        LayoutInflater mLayoutInflater;

        public CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return WoundGalleryActivity.evalList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is inflated without attaching and then added explicitly. The returned view
            // is also the page key that isViewFromObject compares.
            View pg = mLayoutInflater.inflate(R.layout.pager_item, container, false);
            WoundEvaluation we = WoundGalleryActivity.evalList.get(position);

            // The image stays null until its request returns, and the layout's ImageView keeps its
            // default content until then.
            if (we.getGalleryImageBase64() != null) {
                Bitmap b = decodeBase64(we.getGalleryImageBase64());
                ImageView imageView = pg.findViewById(R.id.imageView);
                imageView.setImageBitmap(b);
            }
            container.addView(pg);
            return pg;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned as the key; the cast expects the root
            // of pager_item to be a LinearLayout.
            container.removeView((LinearLayout) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            WoundEvaluation we = WoundGalleryActivity.evalList.get(position);
            // Date takes milliseconds since the epoch, so getCreated is read in those units.
            Date d = new Date(we.getCreated());
            // hh is the 12-hour clock with an AM/PM marker, so 13:05 is shown as "01:05 PM" in the
            // configured zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
            sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
            return sdf.format(d);
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as changed, so notifyDataSetChanged destroys and re-creates them
            // all rather than keeping stale views.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches the key returned by instantiateItem, which is the page view itself.
            return view == object;
        }
    }
}
