/*
 * Provides a swipe-to-decide control: a draggable image that the user slides toward an accept zone
 * on one side or a reject zone on the other. Construction inflates the layout, binds the image and
 * both zone views, measures the screen width and starts a shake animation on the image. The
 * image's touch handler drives everything else. A press reveals both zones and captures their
 * edges. A move drags the image and highlights the zone under the finger. A release reports
 * "right", "left" or "nothing" to the registered listener, then recentres the image and hides the
 * zones.
 */
package com.sysadex.amantaxidriver.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sysadex.amantaxidriver.R;

public class ImageTouchSlider extends RelativeLayout implements View.OnTouchListener {
    private ImageView mImage;
    /**
     * Usable slider width in dp: the screen width in dp minus the padding on both sides, set in
     * createView.
     */
    private int mLengthOfSlider;
    private int mPaddingInDp = 15;
    private int mScreenWidthInDp;
    private int mPaddingInPixel;
    private int mScreenWidthInPixel;
    private OnImageSliderChangedListener mOnImageSliderChangedListener;
    private float mDensity;
    static final int MIN_DISTANCE = 150;
    private float x1;
    private float x2;
    private View acceptLayout;
    private View acceptLayoutMain;
    private View rejectLayout;
    private View rejectLayoutMain;
    private float firstPosition;
    /**
     * X at which the accept zone begins; a release to the right of it counts as accept. Refreshed
     * on every press.
     */
    private float acceptLayoutStartPosition;
    /**
     * X of the reject zone's right edge (its left X plus its width); a release to the left of it
     * counts as reject.
     */
    private float rejectLayoutEndPosition;
    private Context mContext;
    private Animation shakeAnimation;

    public ImageTouchSlider(Context context) {
        super(context);
        mContext = context;
        createView();
    }

    public ImageTouchSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        createView();
    }

    public ImageTouchSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        createView();
    }

    /**
     * Every constructor calls this after super, so mContext must already be assigned. Attaching
     * the inflated layout to this view is what lets the findViewById lookups below succeed.
     */
    public void createView() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.image_touch_slider, this, true);
        mImage = (ImageView) findViewById(R.id.slider);
        acceptLayoutMain = findViewById(R.id.accept_layout_main);
        acceptLayout = findViewById(R.id.accept_layout);
        rejectLayoutMain = findViewById(R.id.reject_layout_main);
        rejectLayout = findViewById(R.id.reject_layout);
        // Only the image takes touches, so a drag starts from the slider handle rather than from
        // anywhere in the row.
        mImage.setOnTouchListener(this);

        Display display = ((WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        mDensity = getResources().getDisplayMetrics().density;
        int dpWidth = metrics.widthPixels;

        mScreenWidthInPixel = metrics.widthPixels;
        // Example: a screen 1080 px wide at density 3.0 gives 360 dp, and with 15 dp of padding on
        // each side the slider length is 360 - 30 = 330 dp.
        mScreenWidthInDp = (int) (mScreenWidthInPixel / mDensity);
        mLengthOfSlider = mScreenWidthInDp - (2 * mPaddingInDp);
        shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        // The shake plays once when the view is built; nothing in this class restarts it.
        mImage.startAnimation(shakeAnimation);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        int viewWidth = view.getWidth();

        // Absolute screen X of the touch point
        float xPosition = event.getRawX();

        // Returning true at the end claims the whole gesture, so MOVE and UP events keep arriving
        // after DOWN.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                x1 = event.getRawX();

                // The zones are visible only while a finger is down, and their positions are only
                // current after a layout pass that follows this change.
                acceptLayoutMain.setVisibility(VISIBLE);
                rejectLayoutMain.setVisibility(VISIBLE);

                // Recompute the accept/reject bounds once the now-visible layouts are laid out
                ViewTreeObserver vto3 = acceptLayoutMain.getViewTreeObserver();
                // Each listener re-reads both bounds after the next layout pass, then removes
                // itself so it fires once per press.
                vto3.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        acceptLayoutStartPosition = acceptLayoutMain.getX();
                        rejectLayoutEndPosition = rejectLayoutMain.getX() + rejectLayoutMain.getWidth();
                        acceptLayoutMain.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

                ViewTreeObserver vto = rejectLayoutMain.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        acceptLayoutStartPosition = acceptLayoutMain.getX();
                        rejectLayoutEndPosition = rejectLayoutMain.getX() + rejectLayoutMain.getWidth();
                        rejectLayoutMain.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
                // The bounds are also read right away, so a move or release that arrives before
                // the layout callbacks still has values; these come from the last completed layout
                // until the callbacks replace them.
                acceptLayoutStartPosition = acceptLayoutMain.getX();
                rejectLayoutEndPosition = rejectLayoutMain.getX() + rejectLayoutMain.getWidth();

                break;
            case MotionEvent.ACTION_UP:
                // The accept test runs first, so a release inside both zones reports "right". Only
                // positions between the two edges report "nothing".
                if (xPosition > acceptLayoutStartPosition) {
                    mOnImageSliderChangedListener.onChanged("right");
                } else {
                    if (xPosition < rejectLayoutEndPosition) {
                        mOnImageSliderChangedListener.onChanged("left");
                    } else {
                        mOnImageSliderChangedListener.onChanged("nothing");
                    }

                }
                // Recentres the image horizontally: on a 1080 px screen with a 120 px image, X
                // becomes 540 - 60 = 480. Integer division drops any odd half pixel.
                mImage.setX((mScreenWidthInPixel / 2) - (mImage.getWidth() / 2));
                acceptLayoutMain.setVisibility(GONE);
                rejectLayoutMain.setVisibility(GONE);
                break;

            case MotionEvent.ACTION_MOVE:
                // Keeps the image centred under the finger: a touch at X 700 on a 120 px image
                // sets X to 640.
                mImage.setX(xPosition - (viewWidth / 2));
                // Uses the same rules as the release, so the highlighted zone is the one a release
                // at this point would report.
                if (xPosition > acceptLayoutStartPosition) {
                    acceptLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_round_background));
                    rejectLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.round_no_background));
                } else {
                    if (xPosition < rejectLayoutEndPosition) {
                        acceptLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.round_no_background));
                        rejectLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.red_ground_background));
                    } else {
                        acceptLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.round_no_background));
                        rejectLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.round_no_background));
                    }

                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Must be called before the user can finish a drag, because ACTION_UP calls the listener
     * without a null check.
     */
    public void setOnImageSliderChangedListener(OnImageSliderChangedListener onImageSliderChangedListener) {
        mOnImageSliderChangedListener = onImageSliderChangedListener;
    }

    /**
     * Receives "right" for a release past the accept edge, "left" for one before the reject edge,
     * and "nothing" otherwise.
     */
    public interface OnImageSliderChangedListener {
        void onChanged(String status);
    }

}
