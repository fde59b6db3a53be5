// Stand-in for MPAndroidChart 2.x, written for this project: only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * A plain view that keeps the data it is given and draws each data set as a simple line. A tap highlights the nearest
 * point: the marker view is refreshed with it and drawn above it.
 */
public class LineChart extends View {
    private final Legend legend = new Legend();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float offsetLeft, offsetTop, offsetRight, offsetBottom;
    private String description = "";
    private boolean touchEnabled = true;
    private MarkerView markerView;
    private LineData data;
    private Entry highlighted;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(String desc) {
        description = desc;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setMarkerView(MarkerView v) {
        markerView = v;
    }

    public MarkerView getMarkerView() {
        return markerView;
    }

    /**
     * Unlike MPAndroidChart, this stub has no legend, axes or description drawing, so the settings
     * made through getLegend, getXAxis, getAxisLeft/Right (apart from the left axis's custom
     * minimum) and setDescription have no visible effect.
     */
    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void clear() {
        data = null;
        highlighted = null;
        invalidate();
    }

    /**
     * Both durations are ignored: the chart redraws at once, while MPAndroidChart animates the
     * values in over the given time.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    /** min, max of the values and the highest x-index, or null when there is nothing to draw. */
    private float[] bounds() {
        if (data == null) {
            return null;
        }
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        int maxX = data.getXValCount() - 1;
        for (ILineDataSet set : data.getDataSets()) {
            for (Entry e : ((LineDataSet) set).getYVals()) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
                maxX = Math.max(maxX, e.getXIndex());
            }
        }
        if (max < min) {
            return null;
        }
        if (axisLeft.isAxisMinCustom()) {
            min = axisLeft.getAxisMinimum();
        }
        if (max <= min) {
            max = min + 1f;
        }
        return new float[]{min, max, maxX};
    }

    private float pointX(Entry e, float[] b) {
        float width = getWidth() - offsetLeft - offsetRight;
        return offsetLeft + (b[2] > 0 ? width * e.getXIndex() / b[2] : width / 2f);
    }

    private float pointY(Entry e, float[] b) {
        float height = getHeight() - offsetTop - offsetBottom;
        return offsetTop + height - height * (e.getVal() - b[0]) / (b[1] - b[0]);
    }

    /**
     * In this stub a tap picks the point at the smallest straight-line distance across all data
     * sets, and only on ACTION_UP.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float[] b = bounds();
        if (!touchEnabled || b == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            double best = Double.MAX_VALUE;
            int bestSet = 0;
            for (int i = 0; i < data.getDataSets().size(); i++) {
                for (Entry e : ((LineDataSet) data.getDataSets().get(i)).getYVals()) {
                    double d = Math.hypot(pointX(e, b) - event.getX(), pointY(e, b) - event.getY());
                    if (d < best) {
                        best = d;
                        highlighted = e;
                        bestSet = i;
                    }
                }
            }
            if (highlighted != null && markerView != null) {
                markerView.refreshContent(highlighted, new Highlight(highlighted.getXIndex(), bestSet));
            }
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] b = bounds();
        if (b == null) {
            return;
        }
        paint.setStrokeWidth(3f);
        paint.setTextSize(24f);
        for (ILineDataSet s : data.getDataSets()) {
            LineDataSet set = (LineDataSet) s;
            List<Entry> entries = set.getYVals();
            float prevX = 0f, prevY = 0f;
            for (int k = 0; k < entries.size(); k++) {
                Entry e = entries.get(k);
                float x = pointX(e, b);
                float y = pointY(e, b);
                if (k > 0) {
                    paint.setColor(set.getColor());
                    canvas.drawLine(prevX, prevY, x, y, paint);
                }
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, 6f, paint);
                if (set.isDrawValuesEnabled()) {
                    ValueFormatter f = set.getValueFormatter();
                    canvas.drawText(f != null ? f.getFormattedValue(e.getVal(), e, 0, null) : String.valueOf(e.getVal()), x, y - 12f, paint);
                }
                prevX = x;
                prevY = y;
            }
        }
        if (highlighted != null && markerView != null) {
            float x = pointX(highlighted, b), y = pointY(highlighted, b);
            markerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
            canvas.save();
            canvas.translate(x + markerView.getXOffset(x), y + markerView.getYOffset(y));
            markerView.draw(canvas);
            canvas.restore();
        }
    }
}
