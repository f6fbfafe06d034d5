// Replacement for the puzzle (collage) library's PuzzleView, written for this project.
// Lays its pieces out in the areas of a PuzzleLayout, one piece per area in the order added,
// draws the lines between them, and lets a tap select a piece to turn, flip or replace.
package com.xiaopo.flying.puzzle;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PuzzleView extends View {

    public interface OnPieceSelectedListener {
        void onPieceSelected(PuzzlePiece puzzlePiece, int position);
    }

    private PuzzleLayout puzzleLayout;
    private final List<PuzzlePiece> pieces = new ArrayList<>();
    private PuzzlePiece selectedPiece;
    private OnPieceSelectedListener onPieceSelectedListener;
    private int lineSize = 4;
    private int lineColor = Color.WHITE;
    private int selectedLineColor = Color.BLUE;
    private int handleBarColor = Color.BLUE;
    private boolean needDrawLine = true;
    private boolean needDrawOuterLine = true;
    private int piecePadding;
    private float pieceRadian;
    private int animateDuration = 300;
    private boolean touchEnable = true;
    // the selection frame fades in over animateDuration
    private int selectionAlpha = 255;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PuzzleView(Context context) {
        this(context, null);
    }

    public PuzzleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    public void setPuzzleLayout(PuzzleLayout puzzleLayout) {
        this.puzzleLayout = puzzleLayout;
        invalidate();
    }

    public void addPiece(Bitmap bitmap) {
        pieces.add(new PuzzlePiece(bitmap));
        invalidate();
    }

    public void setOnPieceSelectedListener(OnPieceSelectedListener onPieceSelectedListener) {
        this.onPieceSelectedListener = onPieceSelectedListener;
    }

    // Whether a piece is selected
    public boolean getSelectedPiece() {
        return selectedPiece != null;
    }

    public void clearHandling() {
        selectedPiece = null;
        invalidate();
    }

    public void rotate(float degrees) {
        selectedPiece.orientation.postRotate(degrees);
        invalidate();
    }

    public void flipHorizontally() {
        selectedPiece.orientation.postScale(-1, 1);
        invalidate();
    }

    public void flipVertically() {
        selectedPiece.orientation.postScale(1, -1);
        invalidate();
    }

    public void replace(Bitmap bitmap) {
        selectedPiece.bitmap = bitmap;
        selectedPiece.orientation.reset();
        invalidate();
    }

    public int getLineSize() {
        return lineSize;
    }

    public void setLineSize(int lineSize) {
        this.lineSize = lineSize;
        invalidate();
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
        invalidate();
    }

    public void setSelectedLineColor(int selectedLineColor) {
        this.selectedLineColor = selectedLineColor;
        invalidate();
    }

    public void setHandleBarColor(int handleBarColor) {
        this.handleBarColor = handleBarColor;
        invalidate();
    }

    public void setNeedDrawLine(boolean needDrawLine) {
        this.needDrawLine = needDrawLine;
        invalidate();
    }

    public void setNeedDrawOuterLine(boolean needDrawOuterLine) {
        this.needDrawOuterLine = needDrawOuterLine;
        invalidate();
    }

    public void setPiecePadding(int piecePadding) {
        this.piecePadding = piecePadding;
        invalidate();
    }

    public void setPieceRadian(float pieceRadian) {
        this.pieceRadian = pieceRadian;
        invalidate();
    }

    public void setAnimateDuration(int animateDuration) {
        this.animateDuration = animateDuration;
    }

    public void setTouchEnable(boolean touchEnable) {
        this.touchEnable = touchEnable;
    }

    // The area of the piece at index, in view coordinates
    private RectF areaRect(int index) {
        RectF area = puzzleLayout.getArea(index);
        return new RectF(area.left * getWidth(), area.top * getHeight(), area.right * getWidth(), area.bottom * getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < pieces.size(); i++) {
            RectF rect = areaRect(i);
            rect.inset(piecePadding, piecePadding);
            pieces.get(i).draw(canvas, rect, pieceRadian, bitmapPaint);
        }
        linePaint.setStrokeWidth(lineSize);
        linePaint.setColor(lineColor);
        if (needDrawLine) {
            for (int i = 0; i < puzzleLayout.getAreaCount(); i++) {
                RectF rect = areaRect(i);
                if (rect.left > 0) canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, linePaint);
                if (rect.top > 0) canvas.drawLine(rect.left, rect.top, rect.right, rect.top, linePaint);
            }
        }
        if (needDrawOuterLine) {
            float half = lineSize / 2f;
            canvas.drawRect(half, half, getWidth() - half, getHeight() - half, linePaint);
        }
        if (selectedPiece != null) {
            RectF rect = areaRect(pieces.indexOf(selectedPiece));
            rect.inset(piecePadding, piecePadding);
            linePaint.setColor(selectedLineColor);
            linePaint.setAlpha(selectionAlpha);
            canvas.drawRoundRect(rect, pieceRadian, pieceRadian, linePaint);
            // a bar in the middle of each edge
            float bar = Math.min(rect.width(), rect.height()) / 8;
            linePaint.setColor(handleBarColor);
            linePaint.setAlpha(selectionAlpha);
            linePaint.setStrokeWidth(lineSize * 3);
            canvas.drawLine(rect.centerX() - bar, rect.top, rect.centerX() + bar, rect.top, linePaint);
            canvas.drawLine(rect.centerX() - bar, rect.bottom, rect.centerX() + bar, rect.bottom, linePaint);
            canvas.drawLine(rect.left, rect.centerY() - bar, rect.left, rect.centerY() + bar, linePaint);
            canvas.drawLine(rect.right, rect.centerY() - bar, rect.right, rect.centerY() + bar, linePaint);
        }
    }

    /**
     * Only a tap that selects a piece is handled here. The library's view also lets pieces be
     * dragged, zoomed and swapped and lets the lines between them be moved, and this stub does
     * none of these.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnable) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            selectedPiece = null;
            for (int i = 0; i < pieces.size(); i++) {
                if (areaRect(i).contains(event.getX(), event.getY())) {
                    selectedPiece = pieces.get(i);
                    if (onPieceSelectedListener != null) {
                        onPieceSelectedListener.onPieceSelected(selectedPiece, i);
                    }
                    ValueAnimator fade = ValueAnimator.ofInt(0, 255).setDuration(animateDuration);
                    fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            selectionAlpha = (Integer) animation.getAnimatedValue();
                            invalidate();
                        }
                    });
                    fade.start();
                }
            }
            invalidate();
        }
        return true;
    }
}
