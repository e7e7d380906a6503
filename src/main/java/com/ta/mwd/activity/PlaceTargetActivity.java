/*
 * Lets the user mark a wound position on a body model image, either by tapping the model or by
 * dragging a marker and dropping it in the surrounding container. Both views' sizes are read in
 * one-shot pre-draw listeners because the placement maths needs them. Every placement goes through
 * finalizePlacement. It moves the marker, turns the marker's top-left corner into fractions of the
 * model size rounded to two places, stores them on the application object and opens the
 * capture-continue dialog. onTouch starts a drag on the marker, and the container's drag listener
 * finishes the drag or undoes it.
 */
package com.ta.mwd.activity;

import android.app.FragmentManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ta.mwd.R;
import com.ta.mwd.application.IdleTimeoutHandler;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.DefaultExceptionHandler;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.model.ModelViewDimesions;
import com.ta.mwd.model.OkCancelEnum;

import java.math.BigDecimal;

public class PlaceTargetActivity extends AppCompatActivity implements View.OnTouchListener {

    private ImageView targetImageView;
    private static final String TAG = "JDH";

    /**
     * Measured size of the model view in pixels, set on the first pre-draw and 0 before it;
     * finalizePlacement divides by these and outsideModel uses them as upper bounds.
     */
    private int modelImageViewHeight;
    private int modelImageViewWidth;


    /**
     * Half the marker's measured size, set on the first pre-draw. It is used three ways: as the
     * offset that centres a dropped marker on the drop point, as the lower bound in outsideModel,
     * and as the spot the marker returns to after a drag ends outside the model.
     */
    private int x0;
    private int y0;
    final ModelViewDimesions modelViewDimensions = new ModelViewDimesions();


    @Override
    public void onUserInteraction() {
        // Every touch or key event on this screen restarts the shared idle timeout.
        IdleTimeoutHandler.get().resetIdleTimeout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_target);
        int modelId;
        // Custom exception handler
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(PlaceTargetActivity.this));
        Toolbar toolbar = findViewById(R.id.place_target_toolbar);
        toolbar.setLogo(R.drawable.icon_white);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(" Wound Location");
        Intent myIntent = getIntent();
        // getExtras() is read without a null check, so the activity must be started with a
        // "modelId" int extra; it keys the application's model map to a drawable.
        modelId = myIntent.getExtras().getInt("modelId");
        final ImageView modelImageView = findViewById(R.id.place_target_model);
        Drawable modelImage = getResources().getDrawable(MwcApplication.get().getModelMap().get(modelId), null);
        modelImageView.setImageDrawable(modelImage);
        /*
            The measured size of the model image is only known once it has been laid out,
            so it is read in onPreDraw() before the first draw.
         */
        ViewTreeObserver vto = modelImageView.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so the size is captured once, on the first pre-draw
                // after layout; returning true lets that draw go ahead.
                modelImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                int modelViewHeight = modelImageView.getMeasuredHeight();
                int modelViewWidth = modelImageView.getMeasuredWidth();
                setModelImageViewDims(modelViewWidth, modelViewHeight);
                return true;
            }
        });
        targetImageView = findViewById(R.id.place_target_target);
        Drawable targetImage = getResources().getDrawable(R.drawable.place_target_target, null);
        targetImageView.setImageDrawable(targetImage);
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                targetImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                int targetImageHeight = targetImageView.getMeasuredHeight();
                int targetImageWidth = targetImageView.getMeasuredWidth();
                setTargetImageViewDims(targetImageWidth, targetImageHeight);
                return true;
            }
        });
        targetImageView.setOnTouchListener(this);
        modelImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    // A press on the model puts the marker's top-left corner at the touch point,
                    // in model-view coordinates, with no centring offset. Move, up and cancel do
                    // nothing, and returning false leaves the event unconsumed.
                    case MotionEvent.ACTION_DOWN:
                        float x = event.getX();
                        float y = event.getY();
                        finalizePlacement("touch", v, x, y);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_CANCEL: {
                        break;
                    }
                }
                return false;
            }
        });


        final FrameLayout frameLayout = findViewById(R.id.place_target_container);

        frameLayout.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                View view = (View) event.getLocalState();
                ViewGroup owner = (ViewGroup) v.getParent();


                final float x = event.getX();
                final float y = event.getY();

                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        view.invalidate();
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        view.invalidate();
                        break;
                    case DragEvent.ACTION_DROP:
                        // Drop coordinates are relative to the container. finalizePlacement
                        // subtracts x0 and y0 so the marker's centre lands on the drop point. A
                        // drop that ACTION_DRAG_ENDED would send back home places nothing.
                        if (!outsideModel(x - x0, y - y0))
                            finalizePlacement("drag", v, x, y);
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:

                        // After the drag, a marker whose top-left lies outside the model bounds
                        // goes back to (x0, y0), and the marker hidden in onTouch is shown again.
                        if (outsideModel(targetImageView.getX(), targetImageView.getY())) {
                            targetImageView.setX(x0);
                            targetImageView.setY(y0);
                        }
                        if (targetImageView.getVisibility() == View.INVISIBLE) {
                            targetImageView.setVisibility(View.VISIBLE);
                        }
                        view.invalidate();
                        break;
                    default:
                        break;
                }
                // Returning true, including for DRAG_STARTED, keeps the container receiving the
                // rest of the drag's events.
                return true;
            }
        });

    }

    /**
     * Whether a marker whose top-left corner is at (x, y) lies outside x0 to the model width and
     * y0 to the model height, where a drag may not leave it.
     */
    private boolean outsideModel(float x, float y) {
        // Example: with x0 = 40 and a model width of 400, a marker at x = 30 or x = 410 is
        // outside, while one at x = 40 or x = 400 is inside; y is checked the same way against y0
        // and the height.
        return x < x0 || y < y0 || x > modelImageViewWidth || y > modelImageViewHeight;
    }

    private void setModelImageViewDims(int width, int height) {
        modelImageViewWidth = width;
        modelImageViewHeight = height;

    }

    private void setTargetImageViewDims(int width, int height) {

        // width / 2 is integer division before rounding, so an odd width of 81 gives x0 = 40.
        x0 = Math.round(width / 2);
        y0 = Math.round(height / 2);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The clip carries no data; the marker view travels as local state, and the drop
                // listener takes its position from the event.
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    v.startDragAndDrop(data, shadowBuilder, v, 0);
                } else {
                    v.startDrag(data, shadowBuilder, v, 0);
                }
                // Only the shadow moves during the drag; the marker itself stays hidden until a
                // placement or DRAG_ENDED shows it.
                v.setVisibility(View.INVISIBLE);
                return true;
            default:
                return false;
        }
    }

    private void finalizePlacement(String motionType, View v, float x, float y) {
        // Only drags are shifted. A tap at (100, 60) puts the top-left corner there, while a drop
        // at (220, 100) with x0 = 40 and y0 = 20 puts it at (180, 80).
        if (motionType.equals("drag")) {
            x = x - x0;
            y = y - y0;
        }

        targetImageView.setX(x);
        targetImageView.setY(y);

        // Example: x = 180 on a 400-pixel-wide model gives 0.45, and x = 133 gives 0.3325, which
        // HALF_UP at scale 2 stores as 0.33.
        float relativeX = x / modelImageViewWidth;
        float relativeY = y / modelImageViewHeight;

        BigDecimal roundedX = BigDecimal.valueOf(relativeX)
                .setScale(2, BigDecimal.ROUND_HALF_UP); // 2 decimal places
        BigDecimal roundedY = BigDecimal.valueOf(relativeY)
                .setScale(2, BigDecimal.ROUND_HALF_UP); // 2 decimal places
        targetImageView.setVisibility(View.VISIBLE);
        MwcApplication.get().setTargetX(roundedX);
        MwcApplication.get().setTargetY(roundedY);
        showAlert();
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    private void showAlert() {
        final FragmentManager fm = getFragmentManager();
        OkCancelDialogFragment cndf = new OkCancelDialogFragment();
        Bundle args = new Bundle();
        // The dialog is set up only through its "title" argument, here the CAPTURE_CONTINUE name,
        // and is shown under TAG.
        args.putString("title", OkCancelEnum.CAPTURE_CONTINUE.name());
        cndf.setArguments(args);
        cndf.show(fm, TAG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu_place_target, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item is reported as handled; only the logout item acts, and it opens the LOGOUT
        // dialog.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement

        if (id == R.id.action_place_target_logout) {
            logout();
        }
        return true;
    }

    private void logout() {
        final FragmentManager fm = getFragmentManager();
        OkCancelDialogFragment cndf = new OkCancelDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", OkCancelEnum.LOGOUT.name());
        cndf.setArguments(args);
        cndf.show(fm, TAG);
    }

    private final Context getContext() {
        return this;
    }


}
