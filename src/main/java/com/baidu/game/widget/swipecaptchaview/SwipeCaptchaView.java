/*
 * Draws a slide puzzle over an ImageView's picture. On a size change it builds the piece outline
 * and the light band. createCaptcha picks a hole and cuts the matching piece bitmap, and onDraw
 * paints the hole, the piece at dragOffset and the band. A caller moves the piece with
 * setCurrentSwipeValue and ends the swipe with matchCaptcha, which starts one of two animators
 * whose listeners are handed this view. Sizes scale with screen density, and a captcha requested
 * before layout waits for the first size.
 */
package com.baidu.game.widget.swipecaptchaview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Random;

import app.dialog.captcha.ResetAnimListener;
import app.dialog.captcha.SwipeEndListener;
import app.dialog.captcha.SwipeFlagListener;
import app.dialog.captcha.SwipeValueListener;

/**
 * Slide captcha: an ImageView that cuts a puzzle piece out of its image at a random place, leaves
 * a dark hole there, and draws the piece at the current swipe value on the same row. Matching
 * (matchCaptcha()) succeeds when the piece lies within a few dp of the hole: a light band sweeps
 * over the image (SwipeValueListener / SwipeEndListener). Otherwise the piece blinks
 * (SwipeFlagListener) and matchListener is told (ResetAnimListener).
 */
public class SwipeCaptchaView extends ImageView {

    public static final String TAG = "SwipeCaptchaView";

    /** The match listener's type (CaptchaDialog.MatchListener). */
    public interface OnMatchListener {
    }

    /** The match listener; the animation listeners cast it to CaptchaDialog.MatchListener. */
    public OnMatchListener matchListener;
    /** Left edge of the light band of the success animation. */
    public int shineLeft;

    private int viewWidth;
    private int viewHeight;
    /** Side of the piece's square; its tabs stick out by tabRadius on the top and the right. */
    private int pieceSize;
    private int tabRadius;
    /**
     * Cap on the piece side: 50 dp in pixels, rounded, e.g. 100 px at density 2.
     */
    private final int maxPieceSize;
    /**
     * Width of the slanted band's top and bottom edges: 20 dp in pixels.
     */
    private final int shineWidth;
    /**
     * Largest gap in px between piece and hole that still matches: 3 dp, e.g. 6 at density 2; the
     * gap must be strictly less than this.
     */
    private final float matchDeviation;
    /** Top-left of the hole's square. */
    private int captchaX;
    private int captchaY;
    /** Left edge of the piece: the current swipe value. */
    private int dragOffset;

    /** Outline of the piece, with its bounding box at (0, 0). */
    private final Path piecePath = new Path();
    /**
     * Slanted band, twice shineWidth wide and as tall as the view, with its box starting at x 0.
     */
    private final Path shinePath = new Path();
    /**
     * Recycled and replaced by each createCaptcha; null until the first captcha is made.
     */
    private Bitmap pieceBitmap;
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();

    /** Whether the piece is drawn; the fail animation flips it to make the piece blink. */
    private boolean drawPiece = true;
    /** Whether the success band is drawn. */
    private boolean showSuccess;
    /** Whether a captcha is set up (hole and piece drawn, swipes matched). */
    private boolean matchMode;
    /** createCaptcha() was called before the view had a size; the captcha is made once it has one. */
    private boolean pendingCreate;

    private final ValueAnimator failAnim;
    private final ValueAnimator successAnim;

    public SwipeCaptchaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        maxPieceSize = (int) (50 * density + 0.5f);
        shineWidth = (int) (20 * density + 0.5f);
        matchDeviation = 3 * density;

        holePaint.setStyle(Paint.Style.FILL);
        holePaint.setColor(0x99000000);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(Math.max(1f, density));
        outlinePaint.setColor(0xCCFFFFFF);
        shinePaint.setStyle(Paint.Style.FILL);
        shinePaint.setColor(0x88FFFFFF);

        // Blinks the piece: 0 -> 1 and back, five runs, ending at 1 (piece shown).
        failAnim = ValueAnimator.ofFloat(0f, 1f);
        failAnim.setDuration(100);
        failAnim.setRepeatCount(4);
        failAnim.setRepeatMode(ValueAnimator.REVERSE);
        failAnim.addUpdateListener(new SwipeFlagListener(this));
        failAnim.addListener(new ResetAnimListener(this));

        // Sweeps the light band from the right edge to past the left one; the values are set
        // when the animation starts, as they depend on the width.
        successAnim = ValueAnimator.ofInt(0, 0);
        successAnim.setDuration(500);
        successAnim.addUpdateListener(new SwipeValueListener(this));
        successAnim.addListener(new SwipeEndListener(this));
    }

    /**
     * Static setters for the private flags, used by code outside the class that holds the view;
     * none of them redraws by itself.
     */
    public static void setDrawPiece(SwipeCaptchaView view, boolean drawPiece) {
        view.drawPiece = drawPiece;
    }

    public static void setShowSuccess(SwipeCaptchaView view, boolean showSuccess) {
        view.showSuccess = showSuccess;
    }

    public static void setMatchMode(SwipeCaptchaView view, boolean matchMode) {
        view.matchMode = matchMode;
    }

    public SwipeCaptchaView setOnMatchListener(OnMatchListener listener) {
        this.matchListener = listener;
        return this;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // The piece side is a third of the shorter side, capped at maxPieceSize and never below 1.
        // For example, 600x300 at density 2 gives min(100, 100) = 100, with a tab radius of 20.
        pieceSize = Math.max(1, Math.min(maxPieceSize, Math.min(w, h) / 3));
        tabRadius = Math.max(1, pieceSize / 5);
        // The outline depends on both values, so it is rebuilt after they are set.
        buildPiecePath();

        // The band is rebuilt for the new height.
        shinePath.reset();
        shinePath.moveTo(shineWidth, 0);
        shinePath.lineTo(2 * shineWidth, 0);
        shinePath.lineTo(shineWidth, h);
        shinePath.lineTo(0, h);
        shinePath.close();

        // A new size means a new layout of the image: the piece is cut again.
        if (pendingCreate || matchMode) {
            createCaptcha();
        }
    }

    /** A square with a round tab on the top side and one on the right side. */
    private void buildPiecePath() {
        // The box is s + r square: the top tab spans y 0 to 2r, the square spans y r to r + s, and
        // the right tab reaches x s + r. With s 100 and r 20, the box is 120 x 120.
        int s = pieceSize;
        int r = tabRadius;
        piecePath.reset();
        piecePath.moveTo(0, r);
        piecePath.lineTo(s / 2f - r, r);
        // A half circle centred on the top edge, swept clockwise from its left end over the top,
        // so the tab bulges upward.
        piecePath.arcTo(new RectF(s / 2f - r, 0, s / 2f + r, 2 * r), 180, 180, false);
        piecePath.lineTo(s, r);
        // r + s/2 - r equals s/2, the top of the right tab's circle, which is centred at y r +
        // s/2.
        piecePath.lineTo(s, r + s / 2f - r);
        // Starts at the circle's top and sweeps clockwise through its right end, so the tab bulges
        // out of the right side.
        piecePath.arcTo(new RectF(s - r, r + s / 2f - r, s + r, r + s / 2f + r), 270, 180, false);
        piecePath.lineTo(s, r + s);
        piecePath.lineTo(0, r + s);
        piecePath.close();
    }

    /**
     * Sets up a new captcha from the image shown now: a random hole in the right two thirds and
     * the piece cut from there, back at the start of the swipe.
     */
    public void createCaptcha() {
        // Without a size nothing can be cut; onSizeChanged calls this again once a size arrives.
        if (viewWidth <= 0 || viewHeight <= 0) {
            pendingCreate = true;
            return;
        }
        pendingCreate = false;
        // Running animations are stopped before the state they draw is replaced.
        failAnim.cancel();
        successAnim.cancel();

        int pieceWidth = pieceSize + tabRadius;
        int pieceHeight = pieceSize + tabRadius;
        // Hole x runs from a third of the width up to the largest swipe value. For example, width
        // 600 and max 480 give 200 + nextInt(281), which is 200 to 480. The min keeps minX in
        // range on narrow views, and max(1, ...) keeps nextInt's bound positive.
        int minX = Math.min(viewWidth / 3, getMaxSwipeValue());
        captchaX = minX + random.nextInt(Math.max(1, getMaxSwipeValue() - minX + 1));
        // Hole y keeps the whole piece box inside the height: with height 300 and a 120 px box, y
        // is 0 to 180.
        captchaY = random.nextInt(Math.max(1, viewHeight - pieceHeight + 1));

        // The old bitmap's memory is freed before the new bitmap replaces it.
        if (pieceBitmap != null) {
            pieceBitmap.recycle();
        }
        pieceBitmap = cutPiece(pieceWidth, pieceHeight);
        // The new piece starts at the left edge, visible, with no success band.
        dragOffset = 0;
        drawPiece = true;
        showSuccess = false;
        matchMode = true;
        invalidate();
    }

    /** The image as drawn on the view, masked by the piece outline at the hole. */
    private Bitmap cutPiece(int pieceWidth, int pieceHeight) {
        // A full-view bitmap is drawn with the same padding and image matrix the ImageView uses,
        // so its pixels line up with what is on screen at the hole.
        Bitmap image = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Drawable drawable = getDrawable();
        // With no drawable, the piece comes out fully transparent.
        if (drawable != null) {
            Canvas imageCanvas = new Canvas(image);
            imageCanvas.translate(getPaddingLeft(), getPaddingTop());
            imageCanvas.concat(getImageMatrix());
            drawable.draw(imageCanvas);
        }

        Bitmap piece = Bitmap.createBitmap(pieceWidth, pieceHeight, Bitmap.Config.ARGB_8888);
        Canvas pieceCanvas = new Canvas(piece);
        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The outline is filled first as a mask; SRC_IN then keeps image pixels only where the
        // mask is, shifted so the hole's corner lands at the piece's origin.
        pieceCanvas.drawPath(piecePath, maskPaint);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        pieceCanvas.drawBitmap(image, -captchaX, -captchaY, maskPaint);
        // The full-view copy is needed only for the cut.
        image.recycle();
        return piece;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (matchMode) {
            canvas.save();
            // The hole stays at the captcha position, and the piece is drawn on the same row
            // shifted by dragOffset.
            canvas.translate(captchaX, captchaY);
            canvas.drawPath(piecePath, holePaint);
            canvas.restore();
            if (drawPiece && pieceBitmap != null) {
                canvas.save();
                canvas.translate(dragOffset, captchaY);
                canvas.drawBitmap(pieceBitmap, 0, 0, null);
                canvas.drawPath(piecePath, outlinePaint);
                canvas.restore();
            }
        }
        // The band is drawn whether or not a captcha is set up.
        if (showSuccess) {
            canvas.save();
            canvas.translate(shineLeft, 0);
            canvas.drawPath(shinePath, shinePaint);
            canvas.restore();
        }
    }

    /** Moves the piece to value pixels from the left edge (kept within the view). */
    public void setCurrentSwipeValue(int value) {
        // Clamped between 0 and the largest swipe value; with a max of 480, -10 gives 0 and 1000
        // gives 480.
        dragOffset = Math.max(0, Math.min(value, getMaxSwipeValue()));
        invalidate();
    }

    /** The largest swipe value: the piece then touches the right edge. */
    public int getMaxSwipeValue() {
        // Width minus the piece box width: 600 - 100 - 20 = 480. It is zero before layout.
        return Math.max(0, viewWidth - pieceSize - tabRadius);
    }

    /**
     * Checks the swipe: a piece within the deviation of the hole starts the success animation,
     * any other place the blink that reports the failure. Nothing happens without a captcha.
     */
    public void matchCaptcha() {
        // Ignored while an animation runs, so one swipe end cannot start two results.
        if (!matchMode || failAnim.isRunning() || successAnim.isRunning()) {
            return;
        }
        // With a deviation of 6 and the hole at 300, an offset of 295 matches and 294 does not.
        if (Math.abs(dragOffset - captchaX) < matchDeviation) {
            // The band starts at the right edge and ends at -2 * shineWidth, where its box lies
            // wholly to the left of the view.
            successAnim.setIntValues(viewWidth, -2 * shineWidth);
            successAnim.start();
        } else {
            failAnim.start();
        }
    }

    /** Puts the piece back at the start of the swipe. */
    public void resetCaptcha() {
        // Animations are left as they are, and the hole stays where it is; only the piece moves
        // back.
        dragOffset = 0;
        drawPiece = true;
        invalidate();
    }
}
