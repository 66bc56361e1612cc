/*
 * Builds a line chart inside a RelativeLayout and animates it segment by segment. createView must
 * come first, since it sets the context, sizes and color list; setData then computes pixel points
 * in the background and posts to handler to draw the grid and labels and to start the animation.
 * Each AnimatedLine draws one segment and, when its animation ends, segmentEndListener advances
 * currentIndex and calls animateNext for the next one. The animating flag, cleared after the last
 * segment, makes a later setData wait until the running animation has finished.
 */
package com.melrara.wifimaster.Native.Activity.View.common;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.ThreadUtils;

import java.util.ArrayList;

public class TimelineChart {
    private Context context;
    /**
     * Each entry pairs a point's pixel position in the container with the value it labels; setData
     * fills it, drawBars and the segments read it.
     */
    private ArrayList<Pair<Point, Integer>> points = new ArrayList<>();

    private int startX;
    private int endX;
    private int topY;
    private int bottomY;
    private int chartHeight;
    /**
     * chartHeight and padding are pixels set by createView; padding is 20dp and also spaces labels
     * and the base line.
     */
    private int padding;

    private RelativeLayout container;
    private ArrayList<Pair<Integer, Integer>> colorPairs;

    /**
     * The no-argument constructor binds this handler to the looper of the thread that creates the
     * chart, where all view work below is posted.
     */
    private Handler handler = new Handler();

    /**
     * Must run before setData, which reads context, padding, chartHeight and container; the
     * container is chartHeight tall and padded on left, top and right.
     */
    public View createView(Context context, int chartHeightDp, int containerColor) {
        this.context = context;

        chartHeight = dpToPx(context, chartHeightDp);
        padding = dpToPx(context, 20);

        container = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, chartHeight);
        container.setLayoutParams(params);
        container.setPadding(padding, padding, padding, 0);
        container.setBackgroundColor(containerColor);

        // Six begin and end gradient colors; segment i uses pair i, and later segments reuse the
        // last.
        colorPairs = new ArrayList<>();
        colorPairs.add(new Pair<>(R.color.line_1_begin, R.color.line_1_end));
        colorPairs.add(new Pair<>(R.color.line_2_begin, R.color.line_2_end));
        colorPairs.add(new Pair<>(R.color.line_3_begin, R.color.line_3_end));
        colorPairs.add(new Pair<>(R.color.line_4_begin, R.color.line_4_end));
        colorPairs.add(new Pair<>(R.color.line_5_begin, R.color.line_5_end));
        colorPairs.add(new Pair<>(R.color.line_6_begin, R.color.line_6_end));

        return container;
    }

    /**
     * Runs the computation through ThreadUtils.runInBackground; once points are built, grid
     * drawing and the first segment are posted to handler. An empty list clears the points and
     * returns, leaving the old views in place.
     */
    public void setData(final ArrayList<Integer> values) {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Polls every 100 ms until a running animation finishes, so points is not cleared
                // while segments still read it, and until the container has been laid out.
                while (animating || container.getWidth() <= 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                points.clear();

                if (values.size() == 0) {
                    return;
                } else {
                    // Reads the container's size from this background thread, once it is laid out.
                    // The points are in the container's own coordinates, where its views draw.
                    startX = padding / 2;
                    endX = container.getWidth() - padding / 2;
                    bottomY = container.getHeight();
                    topY = 0;

                    if (values.size() == 1) {
                        // A single value sits at the left edge on the base line, 3 × padding above
                        // the bottom.
                        Pair<Point, Integer> point = new Pair<>(new Point(startX, bottomY - padding * 3), values.get(0));
                        points.add(point);
                    } else {
                        // Example: width 400 px with padding 20 gives startX 10, endX 390 and gapX
                        // (390 - 10 - 40) / 2 = 170 for three values.
                        int gapX = (endX - startX - padding * 2) / (values.size() - 1);

                        int pad = 0;
                        int maxVal = Integer.MIN_VALUE;
                        for (int value : values) {
                            if (value > maxVal) {
                                maxVal = value;
                            }
                        }

                        // With a largest value of 0 every point sits on the base line, and the
                        // division below is never reached.
                        if (maxVal == 0) {
                            for (int i = 0; i < values.size(); i++) {
                                Pair<Point, Integer> point = new Pair<>(new Point(i * gapX + startX, bottomY - padding * 3), values.get(i));
                                points.add(point);
                            }
                        } else {
                            for (int i = 0; i < values.size(); i++) {
                                // Heights scale so maxVal spans chartHeight - 4 × padding above
                                // the base line; with chartHeight and bottomY 200, padding 20 and
                                // values 0, 50, 100, y is 0, 60 and 120, so the points land at y
                                // 140, 80 and 20.
                                double y = 1.0 * (chartHeight - padding * 4) * (values.get(i) - pad) / (maxVal + pad);
                                Pair<Point, Integer> point = new Pair<>(new Point(i * gapX + startX, (int) (bottomY - y - padding * 3)), values.get(i));
                                points.add(point);
                            }
                        }
                    }
                }

                // Set before anything is posted, so a second setData waits from here until
                // animateNext clears it after the last segment.
                animating = true;

                // Spacing for the vertical grid lines; a 400 px wide container with padding 20
                // gives (400 - 60) / 6 = 56.
                final int gap = (container.getMeasuredWidth() - padding - padding * 2) / 6;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        container.removeAllViews();
                        drawBars(gap);
                    }
                });

                if (points.size() == 0) {
                    return;
                }

                currentIndex = 0;
                // The first segment starts 200 ms after the grid is posted, from currentIndex 0.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateNext();
                    }
                }, 200);
            }
        });
    }

    /**
     * Replaces the container's children with the grid and axis labels on handler's thread; nothing
     * is drawn when there are no points.
     */
    private void drawBars(int gap) {
        if (points.size() == 0) {
            return;
        }

        container.removeAllViews();

        int minY = Integer.MAX_VALUE;
        // maxY ends up as the largest y, the lowest point on screen, which anchors the horizontal
        // grid lines.
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < points.size(); i++) {
            RelativeLayout bar = new RelativeLayout(context);
            // One vertical line per point, 1dp wide and 60dp shorter than the chart, placed at
            // padding / 2 + i × gap.
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dpToPx(context, 1), chartHeight - dpToPx(context, 60));
            params.setMargins(padding/2 + i * gap, 0, 0, 0);
            bar.setLayoutParams(params);
            bar.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_gray_light2));
            container.addView(bar);

            Point point = points.get(i).first;
            if (point.y > maxY) {
                maxY = point.y;
            }

            if (point.y < minY) {
                minY = point.y;
            }
        }

        // Six horizontal lines, the first at maxY and each next one 100 px higher.
        for (int i = 0; i < 6; i++) {
            RelativeLayout bar = new RelativeLayout(context);
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(container.getMeasuredWidth() - padding - padding * 2, dpToPx(context, 1));
            params.setMargins(padding / 2, maxY - 100 * i, 0, 0);
            bar.setLayoutParams(params);
            bar.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_gray_light2));
            container.addView(bar);
        }

        // A strip 2 × padding tall along the bottom holding one label in the left corner and one
        // in the right.
        RelativeLayout xAxis = new RelativeLayout(context);
        RelativeLayout.LayoutParams xAxisParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padding * 2);
        xAxisParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        xAxis.setLayoutParams(xAxisParams);
        xAxis.setGravity(12);

        TextView label2 = new TextView(context);
        RelativeLayout.LayoutParams label2Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(context, 18));
        label2Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        label2Params.setMargins(0, 10, 10, 0);
        label2.setTextColor(ContextCompat.getColor(context, R.color.text_gray));
        label2.setLayoutParams(label2Params);
        label2.setGravity(Gravity.CENTER);
        label2.setText("昨天");
        label2.setTextSize(12);
        xAxis.addView(label2);

        TextView label1 = new TextView(context);
        RelativeLayout.LayoutParams label1Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(context, 18));
        label1Params.setMargins(10, 10, 0, 0);
        label1.setTextColor(ContextCompat.getColor(context, R.color.text_gray));
        label1.setLayoutParams(label1Params);
        label1.setGravity(Gravity.CENTER);
        label1.setText("一周前");
        label1.setTextSize(12);
        xAxis.addView(label1);

        container.addView(xAxis);
    }

    /**
     * Draws one segment between two points, growing it from the start point as its animator
     * advances, and notifies listener when the full length is reached.
     */
    private class AnimatedLine extends View {
        private float startX;
        private float startY;
        private float endX;
        private float endY;
        private int startValue;
        private int endValue;
        private float progress;
        private boolean showLabels;

        private Paint linePaint;
        private Paint textPaint;

        private AnimationListener listener;

        public AnimatedLine(Context context, Pair<Integer, Integer> colorPair, Pair<Point, Integer> start, Pair<Point, Integer> end, boolean showLabels, AnimationListener listener) {
            super(context);

            this.startX = start.first.x;
            this.startY = start.first.y;
            this.startValue = start.second;
            this.endX = end.first.x;
            this.endY = end.first.y;
            this.endValue = end.second;
            this.listener = listener;
            this.showLabels = showLabels;

            linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setStrokeWidth(10);
            linePaint.setStyle(Paint.Style.STROKE);
            // The gradient runs along the segment from the pair's first color to its second.
            LinearGradient shader = new LinearGradient(startX, startY, endX, endY, ContextCompat.getColor(TimelineChart.this.context, colorPair.first), ContextCompat.getColor(TimelineChart.this.context, colorPair.second), Shader.TileMode.MIRROR);
            linePaint.setShader(shader);

            textPaint = new Paint(Paint.DEV_KERN_TEXT_FLAG);
            textPaint.setColor(ContextCompat.getColor(TimelineChart.this.context, R.color.text_blue));
            textPaint.setStrokeWidth(4);
            textPaint.setTextSize(dpToPx(TimelineChart.this.context, 12));
            textPaint.setAntiAlias(true);
        }

        public void start() {
            startAnimation();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // All three end fields at Integer.MAX_VALUE mark a single-point chart: only a dot and
            // its label are drawn.
            if (endX == Integer.MAX_VALUE && endY == Integer.MAX_VALUE && endValue == Integer.MAX_VALUE) {
                canvas.drawCircle(startX, startY, 6, linePaint);

                drawLabel(canvas, startX, startY, startValue);
                return;
            }

            // progress is the x distance covered so far and y follows the segment's slope; from
            // (10, 140) to (180, 80), progress 85 ends the line at (95, 110).
            canvas.drawLine(startX, startY, startX + progress, startY + progress * (endY - startY) / (endX - startX), linePaint);

            // At full length the ends get dots and labels; the start label appears only when
            // showLabels is set, which animateNext passes for the first segment, so each point is
            // labelled once.
            if (progress == endX - startX) {
                canvas.drawCircle(startX, startY, 1, linePaint);
                canvas.drawCircle(endX, endY, 1, linePaint);

                if (showLabels) {
                    drawLabel(canvas, startX, startY, startValue);
                }
                drawLabel(canvas, endX, endY, endValue);
            }
        }

        private void drawLabel(Canvas canvas, float x, float y, int value) {
            // Places the text padding / 2 above the point, or padding below it when that would be
            // above the chart top (bottomY - chartHeight), and centers it on x unless that passes
            // the chart's endX.
            float labelY = y - padding / 2;
            if (labelY < bottomY - chartHeight) {
                labelY = y + padding;
            }

            float labelX = x - textPaint.measureText(String.valueOf(value)) / 2;
            if (labelX > TimelineChart.this.endX) {
                labelX = x - padding;
            }

            canvas.drawText("" + value, labelX, labelY, textPaint);
        }

        private void startAnimation() {
            // The evaluator yields the distance from startX, not an x value, so progress goes from
            // 0 to endX - startX over 100 ms.
            ValueAnimator valueAnimator = ValueAnimator.ofObject(new EaseEvaluator(), this.startX, this.endX);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (float) animation.getAnimatedValue();
                    invalidate();

                    // Fires listener once progress equals the full distance, which the evaluator
                    // returns when the fraction reaches 1.
                    if (progress == endX - startX) {
                        listener.onAnimationEnd();
                    }
                }
            });
            valueAnimator.setDuration(100);
            valueAnimator.start();
        }
    }

    private boolean animating = false;
    private int currentIndex;
    /**
     * Picks the pair at currentIndex, or the last pair once currentIndex reaches the list size:
     * the seventh segment (currentIndex 6) reuses the line_6 colors.
     */
    private Pair<Integer, Integer> getColorPair(int index) {
        Pair<Integer, Integer> colorPair;
        if (currentIndex >= colorPairs.size()) {
            colorPair = colorPairs.get(colorPairs.size() - 1);
        } else {
            colorPair = colorPairs.get(currentIndex);
        }

        int colorIdBegin = colorPair.first;
        int colorIdEnd = colorPair.second;
        return new Pair<>(colorIdBegin, colorIdEnd);
    }

    /**
     * Posts the segment from currentIndex to currentIndex + 1 to handler, or clears animating when
     * no segment is left; segmentEndListener calls it again after each segment.
     */
    private void animateNext() {
        // A single point gets one pass with a sentinel end point; currentIndex 1 means that pass
        // is done.
        if (points.size() == 1) {
            if (currentIndex >= 1) {
                animating = false;
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Pair<Integer, Integer> colorPair = getColorPair(currentIndex);

                    Pair<Point, Integer> endPoint = new Pair<>(new Point(Integer.MAX_VALUE, Integer.MAX_VALUE), Integer.MAX_VALUE);
                    AnimatedLine animatedLine = new AnimatedLine(context, colorPair, points.get(currentIndex), endPoint, currentIndex == 0, segmentEndListener);
                    container.addView(animatedLine);
                    animatedLine.start();
                }
            });

            return;
        }

        if (currentIndex + 1 >= points.size()) {
            animating = false;
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                Pair<Integer, Integer> colorPair = getColorPair(currentIndex);

                AnimatedLine animatedLine = new AnimatedLine(context, colorPair, points.get(currentIndex), points.get(currentIndex+1), currentIndex == 0, segmentEndListener);
                container.addView(animatedLine);
                animatedLine.start();
            }
        });
    }

    /**
     * Shared by every segment: advances to the next point and continues the chain from the
     * animator's callback.
     */
    private AnimationListener segmentEndListener = new AnimationListener() {
        @Override
        public void onAnimationEnd() {
            currentIndex++;
            animateNext();
        }
    };

    private interface AnimationListener {
        void onAnimationEnd();
    }

    /**
     * Returns eased progress as a distance, eased fraction × (end - start), rather than a position
     * between start and end.
     */
    private class EaseEvaluator implements TypeEvaluator<Object> {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            return easing(fraction) * (((Number) endValue).floatValue() - ((Number) startValue).floatValue());
        }

        private float easing(float progress) {
            // Cosine ease-in-out: fraction 0 gives 0, 0.5 gives 0.5 and 1 gives 1, moving slowest
            // at both ends.
            return (float) (Math.cos(Math.PI * (progress + 1)) / 2) + 0.5f;
        }
    }

    private int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round: 20dp at density 1.33 is 26.6, stored as 27.
        return (int) (dp * scale + 0.5f);
    }
}
